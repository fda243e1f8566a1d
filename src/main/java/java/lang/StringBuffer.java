/*
 * Provides a growable character sequence in which every public method is synchronized on the
 * buffer. Each method delegates to inherited storage routines such as append_, insert_ and
 * delete_, and returns this so calls can be chained. The inherited count field does two jobs. Its
 * low 31 bits hold the length, which is why lengths are read as count & 0x7fffffff. Its top bit,
 * when set, marks the storage array as a char[] rather than a packed byte[]. Serialization always
 * writes a char[] with a plain count; reading sets the flag again and copies a shared array.
 */
package java.lang;

import COM.velvivia.util.VelviViaSystem;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;

public final class StringBuffer extends AbstractStringBuilder
implements Serializable, CharSequence
{   
  
    private static final long serialVersionUID = 3388685877147921107L;
   /**
    * Fixes the stream form as three named fields, which writeObject fills and readObject reads
    * back by name.
    */
   private static final ObjectStreamField[ ] serialPersistentFields =
	{new ObjectStreamField( "value", new char[ 0 ].getClass(  ) )
	,new ObjectStreamField( "count", int.class )
	,new ObjectStreamField( "shared", boolean.class ) 
	};

	
public
StringBuffer
    ()
    {
        // Starts with room for 16 characters.
        super ( 16 );
    }
    
    

public
StringBuffer
        ( int length
        )
        throws  NegativeArraySizeException
    {
       super ( length );
    }
    
    

public
StringBuffer
        ( String s
        )
        throws  NullPointerException
    {
        // Reserves 16 characters beyond the string; a null string throws NullPointerException at
        // s.length().
        super (s.length()+16);
        super.append_(s);
    }
  
    

public
StringBuffer
    (CharSequence chars
    )
    {
        // Sizes storage to exactly the sequence length, then copies the sequence in through the
        // synchronized insert at position 0.
        super(chars.length());
        insert(0, chars);      
    }

  
    
synchronized
public
StringBuffer    append (Object obj)
	{
	    super.append_(String.valueOf(obj));
	    return this;
	}
    
    
    
synchronized
public
StringBuffer    append (StringBuffer sb)
	{
	    super.append_(sb);
	    return this;
	}
    
    
    
synchronized
public
StringBuffer    append (String str)
	{
	    super.append_(str);
	    return this;
	}

  
    
  /**
   * Appends to this StringBuffer the specified CharSequence.
   * 
   * @param chars - Object specifying chars to append to buffer
   * @return this StringBuffer with chars representing by chars appended
   */
synchronized
public
StringBuffer    append (CharSequence chars)
	{
	    // A null sequence appends the four characters "null".
	    if (chars == null)
		{
		  super.append_("null");
		}
	    else
		{
		  super.append_(chars.toString());
		}

	    return this;
	}
  

  /**
   * Appends to this StringBuffer the specified subsequence 
   * of CharSequence.
   * 
   * @param chars - Object specifying chars to append to buffer
   * @param start - index of first char to append
   * @param end - index of first char not to append
   * @return this StringBuffer with chars representing by chars appended
   */
synchronized
public
StringBuffer    append (CharSequence chars, int start, int end)
	{
	    if (chars == null)
		{
                    super.append_("null");
		}
	    else
		{
              // start and end go straight to subSequence, so any bounds exception comes from the
              // source sequence.
              super.append_ ( chars.subSequence(start,end).toString());
		}
	    return this;
	}

 
synchronized
public
StringBuffer  append  ( char[] chars
                      )
  {
    // A null array throws NullPointerException when its length is read.
    super.append_  ( chars
                   , 0
                   , chars.length
                   );
    return this;
  }
 

synchronized
public
StringBuffer  append  ( char[] chars
                      , int offset
                      , int length
                      )
  {
    super.append_  ( chars
                   ,  offset
                   ,  length
                   );
    return this;
  }
 

synchronized 
public 
StringBuffer append (char c)
	{
	    // Inserting at the masked length is an append; with length 5 the char lands at index 5.
	    super.insert_(count&0x7fffffff, c);
	    return this;
	}
    
    
    
synchronized
public
StringBuffer    append (boolean val)
	{
	    super.append_(String.valueOf(val));
	    return this;
	}
    
    
    
synchronized
public
StringBuffer    append (int val)
	{
	    super.append_(val);
	    return this;
	}
    
    
    
synchronized
public
StringBuffer    append (long val)
	{
	    super.append_(val);
	    return this;
	}
    
    
    
synchronized
public
StringBuffer    append (float val)
	{
	    super.append_(String.valueOf(val));
	    return this;
	}
   
    
    
synchronized
public
StringBuffer    append (double val)
	{
	    super.append_(String.valueOf(val));
	    return this;
	}
    
    
    
synchronized
public
int length  ()
	{
	    return super.length();
	}
   
    
    
synchronized
public
int capacity    ()
	{
	    return super.capacity();
	}
    
    
    
synchronized
public
int
    indexOf (String str) 
	{
          // A null str throws NullPointerException when its fields are read. The raw count, flag
          // bit included, is passed to the search, which starts from index 0.
          return String.indexOfImpl(super.value,super.count,0, 
                                    str.buf,str.count,str.offset, 0);
	}
    
    
    
synchronized
public
int
    indexOf (String str, int fromIndex) 
    	{
          return String.indexOfImpl(super.value,super.count,0, 
                                    str.buf,str.count,str.offset, fromIndex);
        }
    
    
    
synchronized
public
int
    lastIndexOf (String str)
	{
        return String.lastIndexOfImpl(super.value,super.count,0,str,
                                    super.count&Integer.MAX_VALUE
                                    -str.length());
        }
    
    
    
synchronized
public
int
    lastIndexOf (String str, int fromIndex)
	{
        return String.lastIndexOfImpl(super.value,super.count,0,str,fromIndex);
        }
    
    
    
synchronized
public
char
    charAt (int pos)
	{
            return super.charAt(pos);
	}
    
    
    
synchronized
public
void
    setLength (int len)
    	{    
            super.setLength(len);
        }
    
    
    
synchronized
public
void
    ensureCapacity (int minimumCapacity)
    	{
            super.ensureCapacity_(minimumCapacity);
        }
        
    
    
synchronized
public
void
    getChars (int srcBegin, int srcEnd, char[] dst, int dstBegin)
	{
            super.getChars(srcBegin, srcEnd, dst, dstBegin);
	}
    
    
    
synchronized
public
StringBuffer
    insert (int pos, Object value)
	{
            super.insert_(pos, String.valueOf(value));
            return this;
	}
    
    
    
synchronized
public
StringBuffer
    insert (int pos, String value)
	{
            super.insert_(pos, value);
            return this;
	}

  
synchronized
public
StringBuffer
    insert  ( int      pos
            , char[  ] value
            , int      offset
            , int      len
            )
	{
            super.insert_  ( pos
                           , value
                           , offset
                           , len
                           );
            return this;
	}

  
synchronized
public
StringBuffer
    insert  ( int      pos
            , char[  ] value
            )
	{
            super.insert_  ( pos
                           , value
                           , 0
                           , value == null 
                             ? 0
                             : value.length
                           );
            return this;
	}
    
    
    
synchronized
public
StringBuffer
    insert (int pos, boolean value) 
	{
            super.insert_(pos, String.valueOf(value));
            return this;
	}
	
    
synchronized
public
StringBuffer
    insert (int pos, char value)
	{
        // Valid positions run from 0 to the length inclusive, the last one appending. Any other
        // position throws before the storage is touched.
        if (pos < 0 || (count&0x7fffffff) < pos) 
                throw new ArrayIndexOutOfBoundsException();

            super.insert_(pos, value);
            return this;
	}
    
    
    
synchronized
public
StringBuffer
    insert (int pos, int value)
    	{
            super.insert_(pos, String.valueOf(value));
            return this;
	}
    
    
    
synchronized
public
StringBuffer
    insert (int pos, long value) 
	{
            super.insert_(pos, String.valueOf(value));
            return this;
	}
    
    
    
synchronized
public
StringBuffer
    insert (int pos, float value)
	{
            super.insert_(pos, String.valueOf(value));
            return this;
	}
    
    
    
synchronized
public
StringBuffer
    insert (int pos, double value) 
	{
            super.insert_(pos, String.valueOf(value));
            return this;
	}
    
    
    
synchronized
public
StringBuffer
    reverse ()
	{
            reverse_();
            return this;
	}
    
    
    
synchronized
public
void
  setCharAt  ( int  index
             , char ch
             )
    {
        super.setCharAt(index, ch);
    }
    
    
    
synchronized
public
String
    substring (int beginIndex) 
	{
	    // Ends at the current length, so substring(2) of "hello" is "llo".
	    return super.substring(beginIndex, super.count&0x7fffffff);
	}
    
  /**
   * Returns a subsequence of this sequence
   * 
   * @param beginIndex - index of first char in the subsequence
   * @param endIndex - index of first char not in the subsequence
   * @return the subsequence
   */
synchronized
public
CharSequence subSequence(int beginIndex, int endIndex)
	{
	    return super.substring(beginIndex, endIndex);
        }

 
synchronized
public
String
    substring (int beginIndex, int endIndex)
	{
	    return super.substring(beginIndex, endIndex);
	}
    
    
    
synchronized
public
StringBuffer
    delete (int start, int end) 
	{
	    super.delete_(start, end);
            return this;
	}
    
    
    
synchronized
public
StringBuffer
    replace (int start, int end, String str) 
	{
            // Checks start against the length and against end, then deletes the range and inserts
            // str at start. For example, "hello".replace(1, 3, "EY") first leaves "hlo" and then
            // yields "hEYlo".
            if (start > (count&0x7fffffff)) throw new StringIndexOutOfBoundsException("start > length()");
            if (start > end)                   throw new StringIndexOutOfBoundsException("start > end");
            delete_(start, end);
            super.insert_(start, str);
            return this;
	}
    
    
    
synchronized
public
StringBuffer
    deleteCharAt (int pos)
	{
            // Only the upper bound is checked here. delete_ removes the range pos..pos+1, so
            // deleteCharAt(0) on "abc" leaves "bc".
            if (pos >= (count&0x7fffffff)) throw new StringIndexOutOfBoundsException(pos);
            super.delete_(pos, pos+1);
            return this;
	}
    
    
    
synchronized
public
String  toString  ()
	{
            return new String( this );
	}
   
    
    
  /**
   * appends a code point to this String Buffer
   */
synchronized
public
StringBuffer
   appendCodePoint (int cp)
	{
	    // Character.toChars gives one char, or a surrogate pair for a supplementary code point.
	    // The synchronized append(char[]) then re-enters the lock this thread already holds.
	    return this.append(Character.toChars(cp));
	}


  /**
   * Inserts chars into this StringBuffer at specified index
   */
synchronized
public
StringBuffer
   insert (int index, CharSequence s)
	{
	  // A null sequence throws NullPointerException at s.length().
	  super.insert( index,s,0,s.length());
	  return this;
	}
    
    
  /**
   * Inserts specified subsequence of chars into this StringBuffer 
   * at specified index
   */
synchronized 
public
StringBuffer
   insert (int index, CharSequence s, int start, int end)
	{
	   super.insert( index,s,start,end);
	   return this;
	}
   
  /**
   * Returns the Unicode code point at specified index. 
   */
synchronized 
public 
int
codePointAt (int index)
	{
	    return super.codePointAt( index);
   	}
  

  /**
   * Returns the Unicode code point before the specified index.
   */
synchronized 
public 
int
codePointBefore (int index)
	{
	    return super.codePointBefore( index);
	}
   
  /**
   * Returns the number of Unicode code points in the specified range. 
   */
synchronized 
public 
int
codePointCount (int start, int end)
	{
	    return super.codePointCount( start,end);   
	}
   
  /**
   *returns the index within this sequence that is offset from the given 
   * index by codePointOffset code points. 
   */
synchronized 
public 
int 
offsetByCodePoints (int start, int end)
	{
	    return super.offsetByCodePoints( start,end);    
	}
    
  /**
    * Attempts to reduce storage used for the character sequence.
    */
synchronized
    public
    void trimToSize()
	{
         super.trimToSize();
	}

  
synchronized
private
void writeObject( ObjectOutputStream s ) throws IOException {
	ObjectOutputStream.PutField fields = s.putFields();
	
	// A clear flag bit means packed byte[] storage. It is expanded so the stream always carries a
	// char array.
	if ( ( count & 0x80000000 ) == 0 ) {
	// need to be char.  packed to byte array
	    byte[ ] bt = (byte [ ]) value;
	    char [ ] carr = makeCharArray(bt, 0, bt.length);
	    fields.put("value",carr);
	} else // char array is there
	    fields.put("value", value );
		
	// The length is written without its flag bit, and shared is written as false.
	fields.put("count",(count & 0x7fffffff));
	fields.put("shared",false);
	s.writeFields();
}
  
  
private
void 
readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
	{
	    char carray[];
	    ObjectInputStream.GetField fields = s.readFields();
	    value = fields.get("value", null);
	    count = fields.get("count", 0);
	    shared = fields.get("shared", true);
	    // Rejects a stream whose value is not a char[] or whose count is negative or beyond the
	    // array, so the length never exceeds the storage.
	    if (!(value instanceof char[])
	        || count < 0
	        || count > ((char [])value).length) {
		throw new InvalidObjectException("count value invalid");
	    }
	    // mark the value as a char array
	    count |= 0x80000000; 
	    // Copying a shared array gives this buffer storage of its own, after which shared is
	    // cleared.
	    if (shared) {
		// need to treat it so it doesn't update the original's.
		carray = new char[((char [])value).length];
		VelviViaSystem.arraycopyC ( (char[])value,0,carray,0,carray.length);
		value = carray;
		shared = false;
	    }
	}
	
}
