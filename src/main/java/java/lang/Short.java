/*
 * Wraps one 16-bit signed value in an immutable object and converts it to other numeric types and
 * to and from text. Every string form goes through the private three-argument parseShort. That
 * method adds up digits as a negative total, so -32768 can be reached. The String constructor,
 * decode and the public parse and valueOf methods differ only in the radix and in whether a
 * leading '-' is allowed. valueOf(short) fills a shared 256-slot cache as values are requested;
 * every other factory and constructor builds a new object.
 */
package java.lang;

public final class Short extends Number implements Comparable<Short>
{
/**
 * Cache of Short objects for the values -128 to 127
 */
private final static Short[]  valuesOf = new Short[ 256 ]; 
final static public int SIZE      =             16;
final static public short MAX_VALUE =            32767;
final static public short MIN_VALUE =           -32768;
final static public Class<Short>   TYPE =      getType ();

private static final long serialVersionUID = 7515723908773894738L;

/**
 * Public and final, so the wrapped value can be read directly and never changes after
 * construction.
 */
public final short value;

private  
static
Class<Short>  getType  ()
  {
    return TYPE;
  }

public   Short  ( short   a_short
                )
  {
    this.value     = a_short;
  }



public   Short  ( String   a_String
                )
  throws   NumberFormatException
  {
    this.value = parseShort  ( a_String
                             , 10
                             , true
                             );
  }



public
byte   byteValue  ()
  {
    // Keeps only the low 8 bits, so 300 becomes 44 and -129 becomes 127.
    return (byte) this.value;
  }



public 
int  compareTo  ( Short  another_Short
                )
  {
    // The difference of two shorts lies within -65535..65535, so the int subtraction cannot
    // overflow; for example 5 compared with -3 gives 8.
    return  this.value - another_Short.value;
  }
  


static
public
Short  decode  ( String   a_String
               )
  throws   NumberFormatException
  {
    // "#" and "0x" select hex, and a leading "0" on a longer string selects octal, so "0x7F" gives
    // 127 and "017" gives 15. Only the decimal branch accepts '-', so "-0x10" fails. A null string
    // throws NullPointerException at startsWith.
    return new Short 
     ( a_String.startsWith ( "#" )
        ? parseShort  ( a_String.substring ( 1 ), 16, false )
        : a_String.startsWith ( "0x" )
           ? parseShort  ( a_String.substring ( 2 ), 16, false )
           : ( a_String.startsWith ( "0" ) && 1 < a_String.length () )
              ? parseShort  ( a_String.substring ( 1 ), 8, false )
              : parseShort  ( a_String             , 10, true )
     );
  }



public
double   doubleValue  ()
  {
    return this.value;
  }



public
boolean   equals (Object a_Object)
  {
    if  (   a_Object instanceof Short
        &&  this.value == ((Short) a_Object).value
        )
      {
        return true;
      }
    else
      {
        return false;
      }
    }



public
float  floatValue  ()
  {
    return this.value;
  }



public
int   hashCode  ()
  {
    // Using the value itself means equal objects hash alike and distinct values never collide.
    return this.value;   
  }



public
int   intValue  ()
  {
    return this.value;   
  }



public
long   longValue  ()
  {
    return this.value;   
  }




static
public
short  parseShort  ( String   a_String
                   )
  throws  NumberFormatException
  {
    return parseShort  ( a_String
                       , 10
                       , true
                       );
  }



static
public
short  parseShort  ( String   a_String
                   , int      radix
                   )
  throws  NumberFormatException
  {
    return parseShort  ( a_String
                       , radix
                       , true
                       );
  }




static
public
short
    reverseBytes  (short  s
                   )
  {
        // The 0xFF00 mask removes the sign bits that widening copied in before the high byte
        // shifts down. The cast drops everything above bit 15, so 0x1234 becomes 0x3412.
        return (short) (((s & 0xFF00) >> 8) | (s << 8));
  }




/**
 * Parses a_String in the given radix; a leading '-' is only accepted
 * when is_Positive is true.
 */
static
private
short    parseShort  ( String   a_String
                     , int      radix
                     , boolean  is_Positive
                     )
  throws  NumberFormatException
  {
    if  ( a_String == null ||  a_String.length () == 0 )
      {
        throw new NumberFormatException  ( a_String );
      }   
    else   
      {
        int bound;
        int offset = 0;
        int result = 0;
        int digit;
        boolean is_Neg = false;
        boolean is_OK  = false;
        // With a sign allowed, a leading '-' is skipped and the limit is MIN_VALUE; otherwise the
        // total may not go below -MAX_VALUE.
        if ( is_Positive )
          {
             bound = MIN_VALUE;
             if  (   0 < a_String.length ()
                 &&  a_String.charAt ( 0 ) == '-'
                 )
               {
                 is_Neg = true;
                 bound  = MIN_VALUE;
                 offset++;
               }
             else
               {
                 bound = -MAX_VALUE;
               }
           }
         else
            {
            bound = -MAX_VALUE;
          }
          
          
          
        // the result is accumulated as a negative number to cover MIN_VALUE
        while  (   offset < a_String.length ()
               && (digit = Character.digit(a_String.charAt( offset ), radix) ) >= 0
               && result >= (bound+digit)/radix
               )
          {
            // The loop guard works because Java division truncates toward zero, which rounds the
            // negative limit up. For "32767", -3276 meets (-32767+7)/10 = -3276. For "32768", the
            // limit is -32759/10 = -3275, so the loop stops with a digit left over.
            result = result*radix - digit;
            offset++;
            is_OK = true;
          }
          
          
        // A leftover character, or no digit at all as with "-", makes the parse fail.
        if  (  !is_OK  ||  offset < a_String.length() )
          {
            throw new NumberFormatException ( a_String );
          }
        else
          {
            return  (short) (is_Neg ? result : -result) ;
          }
     }
  }




public
short     shortValue  ()
  {
    return this.value;
  }
  



public
String   toString  ()
    {
        return String.valueOf ( this.value ) ;
    }
    



static
public
String   toString  ( short   a_short
                   )
    {
        return String.valueOf ( a_short );
    }




static
public
Short   valueOf  ( String   a_String
                 )
  throws  NumberFormatException
  {
    return valueOf ( a_String, 10 );
  }
  



static
public
Short   valueOf  ( short   primitive_short
                 )
  {
    // Values -128..127 map to slots 0..255 by adding 128, and each slot is created once. Locking
    // the array keeps two threads from creating different instances for the same slot.
    if (primitive_short>=-128 && primitive_short<128)
    {
      
      synchronized (valuesOf) {
        if (valuesOf[primitive_short+128]==null) {
            valuesOf[primitive_short+128]= new Short(primitive_short);
        }
        return valuesOf[primitive_short+128];
      }
    }
    else 
      return new Short (primitive_short);
  }
  



static
public
Short   valueOf  ( String   a_String
                 , int      radix
                 )
    throws  NumberFormatException
  {
    // This path always allocates and does not use the cache.
    return new Short ( parseShort  ( a_String
                                   , radix
                                   , true
                                   )
                     );
  }
}
