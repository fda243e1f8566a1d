/*
 * Converts between chars and UTF-16 bytes in either byte order, and handles the two-byte byte
 * order mark (mark) in both directions. On output, CharToByte and setChars put a mark in front
 * once, while BOM_out is true, in the order held in endianness, and they turn unpaired surrogates
 * into U+FFFD. On input, ByteToChar and ByteToByte look at the first two bytes of every call while
 * check_for_BOM is set, and may fix endianness from them. getNextChar and getChars read through
 * the inherited buffer instead: they settle the mark once via checkForBOM, then clear
 * check_for_BOM so every later pair is decoded as data.
 */
package COM.velvivia.io;

import COM.velvivia.util.VelviViaSystem;

import java.io.CharConversionException;
import java.io.IOException;

public class UTF16Encoder extends Encoder
{
   /**
    * Values of endianness; UNDETERMINED means the order is still to be learned from a mark on
    * input, and it is written as big-endian.
    */
   final static byte
      UNDETERMINED  = 0,
      BIG_ENDIAN    = 1,
      LITTLE_ENDIAN = 2;

   /**
    * BOM_required and consume_BOM steer how a leading mark is checked and skipped. check_for_BOM
    * stays true until getNextChar or getChars has examined the first pair; ByteToChar and
    * ByteToByte never clear it.
    */
   boolean
      BOM_required,
      check_for_BOM = true,
      consume_BOM;

   /**
    * Set by the constructors and overwritten by the first input that reveals a byte order.
    */
   byte endianness;
   /**
    * While true, the next CharToByte or setChars call emits a mark and clears this flag, so those
    * calls write at most one mark; subclasses can clear it to write none.
    */
   protected boolean BOM_out = true;

   /**
    * Starts with the byte order unknown, and a leading mark both required and consumed.
    */
   public UTF16Encoder()
   {
      this(UNDETERMINED,true,true);
   }
   
   protected UTF16Encoder(byte e,boolean bom_required,boolean consume_bom)
   {
      endianness = e;
      BOM_required = bom_required;
      consume_BOM  = consume_bom;
   }

   public final byte []CharToByte(String str)
   {
      char []chars = str.toCharArray();
      return CharToByte(chars,0,chars.length);
   }

   public final byte []CharToByte(char []str,int offset,int count)
   {
      checkConversion(str,offset,count);
      
      // Only an empty array returns early; a zero count on a non-empty array still yields the two
      // mark bytes while BOM_out is true.
      if (str.length == 0)
         return new byte[0];
         
      int
         addl = 0,
         i    = offset,
         j    = 0;
      byte []result = null;
      if (BOM_out)
         addl = 2;
      // Two bytes per char plus two for the mark, so 3 chars with BOM_out set give 8 bytes.
      int max = (count*2) + addl;
      result = new byte[max];
      // From here count is the exclusive end index, which isPairedSurrogate also uses as its
      // bound.
      count += offset;
      if (endianness == LITTLE_ENDIAN)
      {
         char c;
         if (BOM_out)
         {
            // FF FE marks little-endian; clearing BOM_out keeps later calls from repeating it.
            result[j++] = (byte)0xFF;
            result[j++] = (byte)0xFE;
            BOM_out = false;
         }
         while (i < count)
         {
            c = str[i++];
            // Unpaired surrogates become U+FFFD, so every char yields exactly two bytes and valid
            // pairs are kept.
            if ((c >= '\uD800') && ( c < '\uE000') && !isPairedSurrogate(str, i - 1, offset, count))
            {
               c = '\uFFFD';
            }
            // Low byte first: 'A' (0x0041) becomes 41 00.
            result[j++] = (byte)c;
            result[j++] = (byte)((c >> 8) & 0xFF);
         }
      }
      else
      {
         // UNDETERMINED also lands here, so output defaults to big-endian with FE FF.
         char c;
         if (BOM_out)
         {
            result[j++] = (byte)0xFE;
            result[j++] = (byte)0xFF;
            BOM_out = false;
         }
         while (i < count)
         {
            c = str[i++];
            if ((c >= '\uD800') && ( c < '\uE000') && !isPairedSurrogate(str, i - 1, offset, count))
            {
               c = '\uFFFD';
            }
            // High byte first: 'A' becomes 00 41.
            result[j++] = (byte)((c >> 8) & 0xFF);
            result[j++] = (byte)c;
         }
      }
      return result;
   }
   
   public void setChars(char []str,int offset,int count)
      throws IOException
   {
      if (outStream == null)
         throw new IOException("No OutputStream Set");
      // The mark goes out as the char U+FEFF ahead of the first data, and BOM_out is cleared
      // before delegating so it is sent only once.
      if (BOM_out)
      {
         char []s = new char[1];
         s[0] = '\uFEFF';
         BOM_out = false;
         super.setChars(s,0,1);
      }
      super.setChars(str,offset,count);
   }

  public final char []ByteToChar(byte[] inBuffer, int offset, int count)
                                 throws CharConversionException
   {
      checkConversion(inBuffer,offset,count);
      
      if ((inBuffer.length == 0) || (count == 0))
         return new char[0];

      // A single byte cannot form a unit, so it decodes to one U+FFFD; this also keeps the
      // two-byte peek below inside the data.
      if (count == 1)
         return new char[] { '\uFFFD' };
      char
         c0 = 0,
         c1 = 0;

      boolean
         found_BOM = false;

      if (check_for_BOM)
      {
         c0 = (char)(inBuffer[offset] & 0xFF);
         c1 = (char)(inBuffer[offset+1] & 0xFF);

         // The first two bytes fix endianness for this call and for every later one.
         if (endianness == UNDETERMINED)
         {
            if ((c0 == 0xFF) && (c1 == 0xFE))
               endianness = LITTLE_ENDIAN;
            else
            if ((c0 == 0xFE) && (c1 == 0xFF))
               endianness = BIG_ENDIAN;
            else // No BOM Character Detected, default to big_endian;
            {   //put the two consumed bytes back into the buffer;
               // Without a mark, the -2/+2 here cancels the +2/-2 below, so the two bytes stay in
               // place to be decoded as data.
               endianness = BIG_ENDIAN;
               offset -= 2;
               count  += 2;
            }
            offset += 2;
            count -= 2;   // if byte-order mark char found, consume it.
         }
         else
         { // endianness already known; determine if next char is BOM
           // Should it be consumed?
            boolean should_consume_BOM = 
               !BOM_required && consume_BOM;
            // When marks are optional and consumed, a mark of the opposite order makes the whole
            // call return no chars, whatever bytes follow it.
            if (endianness == LITTLE_ENDIAN)
            {
               if (should_consume_BOM && (c0 == 0xFE) && (c1 == 0xFF))
                  return new char[0];
               found_BOM = (c0 == 0xFF) && (c1 == 0xFE);
            }
            else if (endianness == BIG_ENDIAN)
            {
               if (should_consume_BOM && (c0 == 0xFF) && (c1 == 0xFE))
                  return new char[0];
               found_BOM = (c0 == 0xFE) && (c1 == 0xFF);
            }

            // A mark that matches the known order is skipped only when consume_BOM is set;
            // otherwise it decodes as U+FEFF.
            if (consume_BOM && found_BOM)
            {
               offset += 2;
               count  -= 2;   // if byte-order mark char found, consume it.
            }
         }
      }

      int
         i = offset,
         max = count+offset;

      // An odd trailing byte is left out of the loop, but result keeps a slot for it: count 5
      // stops the loop after 4 bytes and sizes result at 3 chars, and the last slot is filled
      // below.
      max -= (count % 2);
      char []result = new char[(count+1)/2];
      int r = 0;

      if (endianness == LITTLE_ENDIAN)
      {
         while (i < max)
         {
            // The char cast cuts away the sign-extended high bits, so bytes 41 00 give 0x0041.
            result[r] = (char)(((inBuffer[i+1] << 8) | (inBuffer[i] & 0xFF)));
            // U+FFFE, a byte-swapped mark, is never passed on.
            if (result[r] == '\uFFFE')
               result[r] = '\uFFFD';
            i += 2;
            r++;
         }
      }
      else
      {
         while (i < max)
         {
            result[r] = (char)((((inBuffer[i] << 8)) | (inBuffer[i+1] & 0xFF)));
            if (result[r] == '\uFFFE')
               result[r] = '\uFFFD';
            i += 2;
            r++;
         }
      }
      
      // Reached only when count was odd, since an even count fills every slot.
      if (r == result.length-1) //odd number of bytes passed in
         result[r] = '\uFFFD';
      
      return result;
   }

   public final byte []ByteToByte(byte[] inBuffer, int offset, int count)
   {  
      checkConversion(inBuffer,offset,count);
      
      if ((inBuffer.length == 0) || (count == 0))
         return new byte[0];
         
      // An odd count yields null rather than bytes.
      if ((count & 1) != 0)
         return null;

      char
         c0 = 0,
         c1 = 0;

      boolean
         found_BOM = false;

      // Same mark handling as ByteToChar, including fixing endianness and the empty result for an
      // opposite-order mark.
      if (check_for_BOM)
      {
         c0 = (char)(inBuffer[offset] & 0xFF);
         c1 = (char)(inBuffer[offset+1] & 0xFF);

         if (endianness == UNDETERMINED)
         {
            if ((c0 == 0xFF) && (c1 == 0xFE))
               endianness = LITTLE_ENDIAN;
            else
            if ((c0 == 0xFE) && (c1 == 0xFF))
               endianness = BIG_ENDIAN;
            else // No BOM Character Detected, default to big_endian;
            {   //put the two consumed bytes back into the buffer;
               endianness = BIG_ENDIAN;
               offset -= 2;
               count  += 2;
            }
            offset += 2;
            count -= 2;   // if byte-order mark char found, consume it.
         }
         else
         { // endianness already known; determine if next char is BOM
           // Should it be consumed?
            boolean should_consume_BOM = 
               !BOM_required && consume_BOM;
            if (endianness == LITTLE_ENDIAN)
            {
               if (should_consume_BOM && (c0 == 0xFE) && (c1 == 0xFF))
                  return new byte[0];
               found_BOM = (c0 == 0xFF) && (c1 == 0xFE);
            }
            else if (endianness == BIG_ENDIAN)
            {
               if (should_consume_BOM && (c0 == 0xFF) && (c1 == 0xFE))
                  return new byte[0];
               found_BOM = (c0 == 0xFE) && (c1 == 0xFF);
            }

            if (consume_BOM && found_BOM)
            {
               offset += 2;
               count  -= 2;   // if byte-order mark char found, consume it.
            }
         }
      }

      int
         i   = offset,
         max = count+offset;
      // One output byte per unit, so big-endian 00 41 00 42 gives {0x41, 0x42}.
      byte []result = new byte[count/2];

      if (endianness == LITTLE_ENDIAN)
      {
         char c;
         int r = 0;
         while (i < max)
         {
            c = (char)(((inBuffer[i+1] << 8) | (inBuffer[i] & 0xFF)));
            // Any unit above U+007F makes the whole call return null, so a returned array holds
            // only ASCII.
            if ((c > '\u007f') || (c < 0))
               return null;
            result[r] = (byte)c;
            r++;
            i+=2;
         }
      }
      else
      {
         char c;
         int r = 0;
         while (i < max)
         {
            c = (char)(((inBuffer[i] << 8) | (inBuffer[i+1] & 0xFF)));
            if ((c > '\u007f') || (c < 0))
               return null;
            result[r] = (byte)c;
            r++;
            i+=2;
         }
      }
      return result;
   }

   protected int getNextChar(boolean mustStartWithBOM)
     throws IOException
   {
      if (inStream == null)
         throw new IOException("no InputStream set");

      byte []twoBytes = null;
      if (check_for_BOM)
      {
  
         // checkForBOM treats a contradicting mark as an error when a mark is required or
         // consumed, and it fixes endianness if that is still unknown.
         twoBytes = // consume the BOM
            checkForBOM(BOM_required || consume_BOM);
         if (twoBytes == null)
            return -1;
         // Clearing both flags makes this a one-time check and stops ByteToChar below from
         // handling marks again on the pair.
         BOM_required  = false;
         check_for_BOM = false;
      }
      int c;
      // read a fresh pair unless the bytes from the BOM check are to be decoded
      if ((twoBytes == null) || (is_a_BOM(twoBytes) && consume_BOM))
      {
         // A consumed mark is replaced by the following pair; if input ends right after the mark,
         // the result is -1.
         try
         {
            twoBytes = new byte[2];
            if(pos == avail)
            {
               pos   = 0;
               avail = 0;
               refillBuffer();
               if (avail == 0)
                  return -1;
            }
            c = buffer[pos++] & 0xff;

            if(pos == avail)
            {
               pos   = 0;
               avail = 0;
               refillBuffer();
               if (avail == 0)
                  throw new CharConversionException("Missing byte-order mark");
            }
            int c1 = buffer[pos++] & 0xff;
            twoBytes[0] = (byte)c;
            twoBytes[1] = (byte)c1;
         }
         catch (IOException e)
         {
            // Any IOException from the reads, including the one raised above for a lone trailing
            // byte, leaves as a CharConversionException with no message.
            throw new CharConversionException();
         }
      }
      // check_for_BOM is false by now, so the pair is decoded by endianness alone.
      char []chars = ByteToChar(twoBytes,0,2);
      c = (int)chars[0];
      if (c == '\uFFFE')
         c = '\uFFFD';
      return c;
   }

   public int getChars(char[] cbuf, int offset, int len)
     throws IOException
   {
      if ((offset < 0) || (offset + len > cbuf.length))
         throw new ArrayIndexOutOfBoundsException();
         
      if (inStream == null)
         throw new IOException("no InputStream set");

      if (len == 0)
         return 0;

      // l starts at 1 only so the loop is entered; a later l of 0 ends it.
      int
         total = 0,
         l     = 1;
      boolean
         firstfill = true;

      byte []twoBytes = null;

      if (check_for_BOM)
      {
         twoBytes = checkForBOM(BOM_required || consume_BOM);//consume BOM.
         if (twoBytes == null) // no data
            return -1;
         BOM_required  = false;
         check_for_BOM = false;
      }
      // The pair read by the mark check becomes the first char unless it was a mark being
      // consumed; a mark that is not consumed arrives as U+FEFF.
      if ((twoBytes != null) && (!is_a_BOM(twoBytes) || !consume_BOM))
      {
         cbuf[offset++] = ByteToChar(twoBytes,0,2)[0];
         total++;
         len--;
      }

      while ((len > 0) && (l > 0))
      {
         l = (avail - pos);
         if (l == 0)
         {
            pos   = 0;
            avail = 0;
         // This heuristic prevents call to refillBuffer() when
         // there is no more data waiting to improve performance.
            if (firstfill || (inStream.available() > 0))
               refillBuffer();
            // Nothing was added to the buffer, so input is treated as ended for this call.
            if (avail == pos)
               // no more data, leave
               break;
            l = (avail - pos);
         }
         firstfill = false;
         if (l == 1)         // only one byte is available
            refillBuffer();  // try for more, refillBuffer always
         // leaves enough space in buffer for one more character
         l = (avail - pos);
         // Bytes go to the decoder only in whole pairs, capped at two per char still wanted, so a
         // trailing odd byte waits in buffer for the next call.
         if ((l % 2) != 0)
            l--;
         if (l > len*2)
            l = len*2;
         if (l > 0)
         {
            // Mark checks are off after the first pair, so each chunk decodes as plain data into
            // l/2 chars.
            char chunk[] = ByteToChar(buffer, pos, l);
            pos += l;
            VelviViaSystem.arraycopyC(chunk, 0, cbuf, offset,
               chunk.length);
            offset += chunk.length;
            total += chunk.length;
            len -= chunk.length;
         }
      }
      // -1 signals end of input only when nothing at all was decoded.
      if (total == 0)
         return -1;
      return total;
   }
   
   public String canonicalName()
   {
      return "UTF-16";
   }

  /**
    * Check for a two-byte Byte Order Mark.
    * 
    * Return a byte array containing the two bytes that may be a byte order
    * mark, or null if no data is available.  If the
    * <code>byte_order_only</code> argument is true, a byte order mark that
    * contradicts the known endianness is an error; otherwise such bytes are
    * altered so that they are no longer taken as a byte order mark.
    **/
   private byte[] checkForBOM(boolean byte_order_only)
     throws IOException
   {
      int c; // temp. buffer
      // With no first byte there is no data and the result is null; a first byte without a second
      // is an error.
      if(pos == avail)
      {
         pos   = 0;
         avail = 0;
         refillBuffer();
         if (avail == 0)
         {
            return null;
         }
      }
      c = buffer[pos++] & 0xff;

      if(pos == avail)
      {
         pos   = 0;
         avail = 0;
         refillBuffer();
         if (avail == 0)
         {
            throw new CharConversionException("Missing byte-order mark");
         }
      }
      int c1 = buffer[pos++] & 0xff;
      byte[] twoBytes = {
         (byte) (c & 0xFF),
         (byte) (c1 & 0xFF)
      };
      boolean
         is_BE_BOM = is_BE_BOM(twoBytes),
         is_LE_BOM = is_LE_BOM(twoBytes);

      if(
         ((endianness == BIG_ENDIAN) && is_LE_BOM) ||
         ((endianness == LITTLE_ENDIAN) && is_BE_BOM))
      {
         if (byte_order_only) // error, because the BOM chars contradict
                              // the endianness of the stream
            throw new CharConversionException("Incorrect byte-order mark");

         // One byte is lowered so that the pair reads as U+FFFD in the stream's order: FF FE in a
         // big-endian stream becomes FF FD, and FE FF in a little-endian one becomes FD FF.
         if ((twoBytes[0] & 0xff) == 0xff)
            twoBytes[1]--;
         else
            twoBytes[0]--;
      }
      
      // An unknown order becomes little-endian only for an FF FE pair; anything else, whether mark
      // or data, selects big-endian. A mark that matches the order comes back unchanged, and the
      // caller decides whether to consume it.
      if (endianness == UNDETERMINED)
      {      
         if (is_LE_BOM)
            endianness = LITTLE_ENDIAN;
         else
            endianness = BIG_ENDIAN;
      }
      return twoBytes;
   }
   private static boolean is_BE_BOM(byte []bytes)
   {
      if  (((bytes[0] & 0xFF) == 0xFE) &&
          ((bytes[1] & 0xFF) == 0xFF))
      {
         return true;
      }
      
      return false;
   }
     
   private static boolean is_LE_BOM(byte []bytes)
   {
      if  (((bytes[0] & 0xFF) == 0xFF) &&
          ((bytes[1] & 0xFF) == 0xFE))
      {
         return true;
      }
      
      return false;
   }
   private static boolean is_a_BOM(byte []bytes)
   {
      if  (is_BE_BOM(bytes) || is_LE_BOM(bytes))
         return true;
      return false;
   }
   /**
    * k indexes a surrogate. A high one (below U+DC00) needs a low one right after it, before end;
    * a low one needs a high one right before it, at or after start. For D83D DE00 both indices
    * count as paired, while a lone DE00 at start does not.
    */
   private static boolean isPairedSurrogate(char []str, int k, int start, int end)
   {
      if (str[k] < '\uDC00')
         return (k + 1 < end) && (str[k+1] >= '\uDC00') && (str[k+1] < '\uE000');
      return (k > start) && (str[k-1] >= '\uD800') && (str[k-1] < '\uDC00');
   }
}
