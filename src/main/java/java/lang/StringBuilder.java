/*
 * Gives the same growable character sequence as the synchronized buffer, but no method here takes
 * a lock. Each method forwards to the inherited storage routines and returns this for chaining.
 * Lengths are read as count & 0x7fffffff because the top bit of count marks char[] storage rather
 * than a packed byte[]. The serial form is an int length followed by a char array, written and
 * read in that order.
 */
package java.lang;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
   Unsynchronized counterpart of java.lang.StringBuffer; this class
   does not support multi-threaded synchronization.
*/
final
public 
class StringBuilder extends AbstractStringBuilder
                    implements Serializable, CharSequence
{   


	
   private static final long serialVersionUID = 4383685877147921099L;

  /**
    * Constructs an empty StringBuilder with a capacity of 16 chars.
    */
public
StringBuilder
    ()
    {
        super ( 16 ); // the same as StringBuffer
    }
    
    
  /**
    * Constructs an empty StringBuilder of a given capacity
    */   
public
StringBuilder
        ( int length
        )
        throws  NegativeArraySizeException
    {
       super ( length );
    }
    
    
  /**
    * Constructs an StringBuilder containing a copy of the
    * contents of the String parameter.
    */ 
public
StringBuilder
        ( String s
        )
        throws  NullPointerException
    {
        // Reserves 16 characters beyond the string; a null string throws NullPointerException at
        // s.length().
        super (s.length()+16); // the same as StringBuffer
        super.append_(s); 
    }
  
    
public
StringBuilder
    (CharSequence chars
    )
    {
        // Converts the sequence with toString and reserves 16 characters beyond its length; a null
        // sequence throws NullPointerException at chars.length().
        super(chars.length()+16);
        super.append_(chars.toString());
    }
  
public 
void
ensureCapacity ( int minimumCapacity) 
        {
	    super.ensureCapacity_(minimumCapacity);
	}
  
 
public 
StringBuilder
    append (Object obj)
	{
	    super.append_( String.valueOf(obj));
            return this;
	}
	
 
public 
StringBuilder
    append (String str)
	{
	  super.append_(str); 
	  return this;
	}
 
 
public
StringBuilder 
append (StringBuffer sb
       )
    {
           super.append_(sb);
	   return this;
    }
  

public 
StringBuilder
   append (CharSequence chars)
	{
	    if (chars == null)
		{
		  // A null sequence appends the four characters "null".
		  super.append_("null");
		}
	    else
		{
		  super.append_(chars.toString());
		}

	    return this;
	}
  

public 
StringBuilder
   append (CharSequence chars, int start, int end)
	{
	    if (chars == null)
		{
		  super.append_("null");
		}
	    else
		{
                  // start and end go straight to subSequence, so its bounds checks apply.
                  super.append_ ( chars.subSequence(start, end).toString() );
		}
	    return this;
	}
	
 
public 
StringBuilder
    append (char[] chars) 
 	{
 	    // A null array throws NullPointerException when its length is read.
 	    super.append_ ( chars
                          , 0
                          , chars.length
                          );
	    return this;
	}
 
  
public 
StringBuilder
    append ( char[  ] chars
           , int      offset
           , int      len
           ) 
	{
	    super.append_(chars, offset, len);
	    return this;
	}
	
  
public  
StringBuilder 
append (boolean
          val)
	{
	    super.append_(String.valueOf(val));
            return this;
	}
        
 
public 
StringBuilder 
append (char
          c)
	{
	    // Inserting at the masked length appends; with length 3 the char lands at index 3.
	    super.insert_(count&0x7fffffff, c );
	    return this;
	}
    
    
    
public 
StringBuilder
    append (int       val)
	{
	    super.append_(val);
	    return this;
	}
    
    
    
public 
StringBuilder
    append (long
              val)
	{
	    super.append_(val);
	    return this;
	}
    
    
    
public 
StringBuilder
    append (float
              val)
	{
	    super.append_(String.valueOf(val));
            return this;
	}
    
    
    
public 
StringBuilder
    append (double
              val)
	{
	    super.append_(String.valueOf(val));
            return this;
	}

public
StringBuilder delete
    (  int    start
    ,  int    end
    )
    {
	  delete_(start, end);
	  return this;
    }
    
public
StringBuilder deleteCharAt(int pos)
    {
          // Only pos >= length is checked here; delete_ removes the range pos..pos+1.
          if ( pos >= (count&0x7fffffff) ) throw new StringIndexOutOfBoundsException(pos);
          super.delete_(pos, pos+1);
          return this;
    }
   
public 
StringBuilder 
    replace (int start, int end, String str) 
	{
            // Validates, deletes start..end, then inserts str at start; for example
            // "abcd".replace(1, 2, "XY") leaves "acd" and then "aXYcd".
            if (start > (count&0x7fffffff)) throw new StringIndexOutOfBoundsException("start > length()");
            if (start > end)                   throw new StringIndexOutOfBoundsException("start > end");
            delete_(start, end);
            super.insert_(start, str);
            return this;
	}
  
public
StringBuilder
    insert (
          int      pos,
          char[ ]  s,
          int      offset,
          int      len
          )
	{
            super.insert_(pos, s, offset, len);
            return this;
	}
    
public
StringBuilder
    insert (
          int     pos,
          Object  obj
          )
	{
	    super.insert_(pos,String.valueOf(obj));   
            return this;
	}
  
public
StringBuilder
    insert (int pos, String str)
	{
	     super.insert_(pos,str);
	     return this;
	}
    
  

public
StringBuilder
    insert (  int     pos
            , char[]  chars
            )
	{
            // A null array is passed on with length 0 rather than failing here.
            super.insert_  ( pos
                           , chars
                           , 0
                           , chars == null ? 0 : chars.length
                           );
            return this;
	}
  

public
StringBuilder
    insert  ( int            pos
            , CharSequence   chars
            )
	{
	    // A null sequence throws NullPointerException at chars.length().
	    super.insert  ( pos
                          , chars
                          , 0
                          , chars.length()
                          );
	    return this;
	}
 
public 
StringBuilder
   insert ( int pos, CharSequence chars, int start, int end )
	{
	  super.insert(pos,chars,start,end);
	  return this;
	}
 
 
public
StringBuilder
    insert  ( int    pos
            , boolean  val
            )
	{
	     super.insert_(pos,String.valueOf(val))
            ;
	    return this;
	}
	
public 
StringBuilder
    insert (int  pos, char   c)
	{
             // Positions 0 through the length are valid, the last one appending; any other
             // position throws before the storage changes.
             if ( (pos < 0)  || ( pos > ( count&0x7fffffff )   )  )
                 throw new ArrayIndexOutOfBoundsException();
	     super.insert_(pos, c);
	     return this;
	}
    
public
StringBuilder
    insert (int pos, int val)
    	{
	    super.insert_(pos,String.valueOf(val))
                ;
              return this;
	}
    

public
StringBuilder
    insert (int pos, long val) 
	{
	    super.insert_(pos,String.valueOf(val)); 
            return this;
	}
    
  
public
StringBuilder
    insert (  int    pos
            , float  val
            )
	{
	    super.insert_(pos,String.valueOf(val))
                ;
            return this;
	}
    
    
public
StringBuilder
    insert  ( int      pos
            , double   val
            )
	{
	    super.insert_(pos,String.valueOf(val)); 
            return this;
	}
	
public
int
    indexOf (String str) 
	{
            // A null str throws NullPointerException when str.buf is read. The search starts at
            // index 0 over the raw count, flag bit included.
            return String.indexOfImpl(super.value,super.count,0,str.buf,str.count,str.offset,0);
	}
    
    
public 
int
    indexOf (String str, int fromIndex) 
    	{
            return String.indexOfImpl(super.value,super.count,0,str.buf,str.count,str.offset,fromIndex);
        }
        
public
String
    substring   ( int  beginIndex
                ) 
    {
	     // Runs from beginIndex to the current length, with the flag bit masked off.
	     return super.substring(beginIndex, super.count&0x7fffffff);
    }
    
public 
CharSequence 
  subSequence (int start, int end)
    {
             return super.substring(start, end);
    }


public
int
    lastIndexOf (String str)
	{
	    return String.lastIndexOfImpl(super.value,super.count,0,str,super.count&Integer.MAX_VALUE-str.length());
        }
  
    
public
int
    lastIndexOf (String str, int fromIndex)
	{
	   return String.lastIndexOfImpl(super.value,super.count,0,str,fromIndex);
        }
     
     
public
StringBuilder
    reverse ()
	{
            reverse_();
            return this;
	}
   
    
public
String
    toString ()
	{
            return new String( this );
	}
  

    /**
   * appends a code point to this StringBuilder
   */
  public StringBuilder appendCodePoint(int cp) {
    // Character.toChars yields one char, or a surrogate pair for a supplementary code point, which
    // append(char[]) adds in order.
    return this.append  (Character.toChars(cp));
  }

    private
    void writeObject(ObjectOutputStream s) throws IOException
	{
		// check if this StringBuilder contains char[]
	    	char[ ] carr;
	    	// A clear flag bit means packed byte[] storage, so it is expanded to give the stream a
	    	// char array.
	    	if ((count&0x80000000) == 0)
	    	{
	    		byte[ ] value = (byte[ ]) super.value; 
	    		carr = makeCharArray(value, 0, value.length);
	    	}
	    	else // we already have the char[ ]
	    		carr = (char[ ]) super.value;
	    	
	    	// readObject expects exactly this order: the int length first, then the array.
	    	s.writeInt( length() );
	    	s.writeObject( carr );
	}

    private
    void readObject(ObjectInputStream s)
    throws IOException, ClassNotFoundException
	{
            int len = s.readInt(  );
            Object obj = s.readObject(  );
            // Rejects a non-char[] object, or a length outside 0 to the array length, before any
            // field is set.
            if (!(obj instanceof char[])
                || len < 0
                || len > ((char[ ])obj).length)
                throw new InvalidObjectException("count value invalid");
            count = len;
            // The stream's array is adopted as it is, so the flag bit is set to mark the storage
            // as char[].
            count |= 0x80000000;
            value = obj;
	}
    
}
