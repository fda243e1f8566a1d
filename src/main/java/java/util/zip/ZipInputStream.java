/*
 * Reads the entries of a ZIP stream one after another from their local headers, with all input
 * going through a pushback stream so that bytes read past an entry's end can be returned for the
 * next header. getNextEntry parses the 30-byte header and points inf at a reused StoredInflater
 * for stored entries or a reused Inflater for deflated ones. read then refills buf through fill
 * and readEnd, inflates into the caller's array and updates the CRC, and checkEnd checks the sizes
 * and CRC once the inflater finishes. closeEntry drains what is left of an entry, and a null zeCrc
 * marks the stream as closed.
 */
package java.util.zip;

import COM.velvivia.util.VelviViaSystem;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class ZipInputStream extends InflaterInputStream implements ZipConstants {
   private PushbackInputStream pin;
   private ZipEntry ze;
   private CRC32 zeCrc;
   private StoredInflater sInf;
   private Inflater dInf;
   private boolean useTrailer;
   private boolean returnedTheEnd;
   /**
    * Room for a whole 512-byte buffer of unused input pushed back by readEnd or checkEnd, plus the
    * four probed descriptor bytes that checkEnd may push back after it.
    */
   private static final transient int PUSHBACK_SIZE = 516;

   public ZipInputStream( InputStream in ) {
      // Each entry sets its own inflater; until then an inflater without a native stream.
      super( in, new Inflater( null ), 512 );
      if ( in == null ) {
         throw new NullPointerException( "in is null" );
      }
      else {
         this.pin = new PushbackInputStream( in, PUSHBACK_SIZE );
         // Replacing the inherited in makes every read from InflaterInputStream go through the
         // pushback stream as well.
         this.in = this.pin;
         this.buf = new byte[512];
         this.zeCrc = new CRC32();
      }
   }

   public int read( byte[] b, int off, int len ) throws IOException {
      if ( this.zeCrc == null ) {
         throw new IOException( "Stream closed" );
      }
      else if ( off < 0 ) {
         throw new ArrayIndexOutOfBoundsException( off );
      }
      else if ( off + len >= 0 && off + len <= b.length ) {
         if ( this.inf != null && this.ze != null ) {
            int beforeIn = off;
            int n = 0;

            try {
               // A short read may give the inflater too little to put out anything: it gets more.
               do {
                  this.fill();
                  n = this.inf.inflate( b, off, len );
               } while ( n == 0 && len > 0 && this.inf.needsInput() && !this.inf.finished() && this.len > 0 );
               // With a data descriptor the entry's length is not known up front, so once
               // inflation finishes the unused input is pushed back at once, leaving the
               // descriptor bytes for checkEnd to read.
               if ( this.useTrailer && this.inf.needsInput() && this.inf.finished() ) {
                  this.readEnd();
               }
            }
            catch ( DataFormatException e ) {
               throw new ZipException( e.getMessage() );
            }

            if ( n > 0 ) {
               this.zeCrc.update( b, beforeIn, n );
            }

            // A zero result for a nonzero request means the entry is used up, so it becomes -1; a
            // directory entry reports -1 even for a zero-length request.
            if ( ( len > 0 || this.ze.isDirectory() ) && n == 0 ) {
               n = -1;
            }

            this.checkEnd();
            if ( n == -1 ) {
               this.returnedTheEnd = true;
            }

            return n;
         }
         else {
            return -1;
         }
      }
      else {
         throw new ArrayIndexOutOfBoundsException( off + len );
      }
   }

   public int available() throws IOException {
      if ( this.zeCrc == null ) {
         throw new IOException( "Stream closed" );
      }
      else {
         // Gives 0 only after read has reported the end of the current entry; in every other case
         // it gives 1, with no byte count.
         return this.inf != null && this.ze != null ? ( this.returnedTheEnd ? 0 : 1 ) : 1;
      }
   }

   public void close() throws IOException {
      this.zeCrc = null;
      if ( this.inf != null ) {
         this.inf.end();
      }

      super.close();
      this.pin.close();
   }

   public ZipEntry getNextEntry() throws IOException {
      this.ensureOpen();
      if ( this.ze != null ) {
         this.closeEntry();
      }

      this.zeCrc.reset();
      byte[] header = new byte[30];
      this.readFully( header, 30 );
      // The signature is put together big-endian, the first byte highest, unlike the little-endian
      // header fields parsed below.
      int crc = header[0] & 255;
      crc <<= 8;
      crc |= header[1] & 255;
      crc <<= 8;
      crc |= header[2] & 255;
      crc <<= 8;
      crc |= header[3] & 255;
      // "PK\3\4": local file header
      if ( crc == 1347093252 ) {
         this.ze = new ZipEntry();
         this.ze.version = (short)( header[4] & 255 | ( header[5] & 255 ) << 8 );
         // Flag bit 0 marks an encrypted entry and bit 3 (value 8) a data descriptor after the
         // data that carries the CRC and sizes.
         this.ze.flag = (byte)( header[6] & 255 | ( header[7] & 255 ) << 8 );
         if ( ( this.ze.flag & 1 ) == 1 ) {
            this.ze = null;
            throw new ZipException( "encrypted ZIP entry not supported" );
         }

         this.useTrailer = ( this.ze.flag & 8 ) == 8;
         int method = header[8] & 255 | ( header[9] & 255 ) << 8;
         if ( method != ZipEntry.STORED && method != ZipEntry.DEFLATED ) {
            throw new ZipException( "Unknown compression method" );
         }

         this.ze.method = (byte)method;
         // The 32-bit DOS time and date are kept packed, read little-endian like every header
         // field: bytes 0x34 then 0x12 give 0x1234.
         this.ze.time = header[10] & 255 | ( header[11] & 255 ) << 8 | ( header[12] & 255 ) << 16 | ( header[13] & 255 ) << 24;
         if ( this.useTrailer ) {
            if ( this.ze.method == ZipEntry.STORED ) {
               throw new ZipException( "only DEFLATED entries can have EXT descriptor" );
            }
         }
         else {
            // Without a descriptor the CRC and both sizes come from the header; with one they stay
            // unset until checkEnd reads them.
            this.ze.crc = header[14] & 255 | ( header[15] & 255 ) << 8 | ( header[16] & 255 ) << 16 | ( header[17] & 255 ) << 24;
            this.ze.csize = header[18] & 255 | ( header[19] & 255 ) << 8 | ( header[20] & 255 ) << 16 | ( header[21] & 255 ) << 24;
            this.ze.size = header[22] & 255 | ( header[23] & 255 ) << 8 | ( header[24] & 255 ) << 16 | ( header[25] & 255 ) << 24;
         }

         int nl = header[26] & 255 | ( header[27] & 255 ) << 8;
         if ( nl < 0 ) {
            this.ze = null;
            return this.ze;
         }
         else if ( nl == 0 ) {
            this.ze = null;
            throw new ZipException( "missing entry name" );
         }
         else {
            int el = header[28] & 255 | ( header[29] & 255 ) << 8;
            byte[] name = new byte[nl];
            if ( nl != this.readFully( name, nl ) ) {
               throw new EOFException();
            }
            else {
               // The hibyte constructor with 0 turns each name byte into the char of the same
               // value, so names are read as Latin-1.
               this.ze.name = new String( name, 0 );
               if ( el > 0 ) {
                  byte[] extra = new byte[el];
                  if ( el != this.readFully( extra, el ) ) {
                     throw new EOFException();
                  }
                  else {
                     this.ze.setExtra( extra );
                  }
               }

               if ( this.ze.method == ZipEntry.STORED ) {
                  if ( this.sInf == null ) {
                     this.sInf = new StoredInflater( this.ze.getSize() );
                  }
                  else {
                     this.sInf.setSize( this.ze.getSize() );
                  }

                  this.sInf.setSize( this.ze.size );
                  this.inf = this.sInf;
               }
               else {
                  if ( this.dInf == null ) {
                     // The Inflater gets -1 when the real size only comes later in the descriptor,
                     // and the header size otherwise.
                     this.dInf = new Inflater( this.useTrailer ? -1L : this.ze.getSize() );
                  }
                  else {
                     this.dInf.setSize( this.useTrailer ? -1L : this.ze.getSize() );
                  }

                  this.inf = this.dInf;
               }

               // A new entry clears the end flag, so available gives 1 again.
               this.returnedTheEnd = false;
               return this.ze;
            }
         }
      }
      else if ( crc == -1 ) {
         return null;
      }
      // "PK\1\2": central directory header
      else if ( crc == 1347092738 ) {
         return this.ze;
      }
      else {
         return null;
      }
   }

   public void closeEntry() throws IOException {
      if ( this.zeCrc == null ) {
         throw new IOException( "Stream closed" );
      }
      else if ( this.ze != null ) {
         byte[] tmpbuf = new byte[512];

         // Reading to the end passes the entry's remaining data through read, so its CRC and size
         // checks still run.
         while ( !this.inf.finished() ) {
            this.read( tmpbuf, 0, 512 );
         }

         this.read();
         // The shared inflater and CRC are reset so that the next entry's counts start from zero.
         this.inf.reset();
         this.zeCrc.reset();
         this.useTrailer = false;
         this.len = 0;
         this.ze = null;
      }
   }

   protected ZipEntry createZipEntry( String fileName ) {
      return new ZipEntry( fileName );
   }

   /**
    * When the inflater is out of input, readEnd either reads up to 512 fresh bytes into buf or, if
    * the entry is finished, pushes back the leftovers and sets len to 0, and buf[0..len) then
    * becomes the inflater's input.
    */
   protected void fill() throws IOException {
      if ( this.inf.needsInput() ) {
         this.readEnd();
         this.inf.setInput( this.buf, 0, this.len );
      }
   }

   private void readEnd() throws IOException {
      if ( this.inf.finished() ) {
         // The remaining bytes were handed to the inflater but belong to what follows the entry;
         // with len 512 and 100 remaining, buf[412..512) is pushed back.
         int remains = this.inf.getRemaining();
         if ( remains >= 0 && this.len >= remains ) {
            this.pin.unread( this.buf, this.len - remains, remains );
            this.len = 0;
         }
      }
      else {
         this.len = this.pin.read( this.buf, 0, 512 );
      }

   }

   private void checkEnd() throws IOException {
      if ( this.inf.finished() ) {
         int remains = this.inf.getRemaining();
         if ( remains > 0 && this.len >= remains ) {
            this.pin.unread( this.buf, this.len - remains, remains );
            this.len = 0;
         }

         if ( this.useTrailer ) {
            byte[] tmpBuf = new byte[4];
            int nr = 0;

            int cnt;
            // Up to four bytes are read to probe for the optional descriptor signature; a read of
            // -1 ends the loop early with nr below 4.
            for ( cnt = 0; nr < 4; nr += cnt ) {
               cnt = this.pin.read( tmpBuf, nr, 4 - nr );
               if ( cnt < 0 ) {
                  break;
               }
            }

            // the data descriptor signature is optional; push back anything else
            if ( tmpBuf[0] != 80 || tmpBuf[1] != 75 || tmpBuf[2] != 7 || tmpBuf[3] != 8 ) {
               this.pin.unread( tmpBuf, 0, nr );
            }

            // The descriptor body is 12 bytes, the CRC and then the compressed and uncompressed
            // sizes, each little-endian, read into buf once its input has been used or pushed
            // back.
            for ( int got = 0; got < 12; got += cnt ) {
               cnt = this.pin.read( this.buf, got, 12 - got );
               if ( cnt < 0 ) {
                  throw new EOFException();
               }
            }

            this.ze.crc = this.buf[0] & 255 | ( this.buf[1] & 255 ) << 8 | ( this.buf[2] & 255 ) << 16 | ( this.buf[3] & 255 ) << 24;
            this.ze.csize = this.buf[4] & 255 | ( this.buf[5] & 255 ) << 8 | ( this.buf[6] & 255 ) << 16 | ( this.buf[7] & 255 ) << 24;
            this.ze.size = this.buf[8] & 255 | ( this.buf[9] & 255 ) << 8 | ( this.buf[10] & 255 ) << 16 | ( this.buf[11] & 255 ) << 24;
            this.useTrailer = false;
         }

         if ( this.ze.getSize() != this.inf.getTotalOut() ) {
            throw new ZipException( "invalid entry size (expected " + this.ze.getSize() + " but got " + this.inf.getTotalOut() + " bytes)" );
         }
         else if ( this.ze.getCompressedSize() != this.inf.getTotalIn() ) {
            throw new ZipException( "invalid entry compressed size (expected " + this.ze.getCompressedSize() + " but got " + this.inf.getTotalIn() + " bytes)" );
         }
         else if ( ( this.ze.crc & 4294967295L ) != ( this.zeCrc.getValue() & 4294967295L ) && this.ze.method == ZipEntry.DEFLATED ) {
            throw new ZipException( "invalid entry CRC (expected 0x" + Integer.toHexString( this.ze.crc ) + " but got 0x" + Integer.toHexString( (int)( this.zeCrc.getValue() & 4294967295L ) ) + ")" );
         }
      }
   }

   /**
    * Reads len bytes into b over as many reads as the stream takes; fewer only at its end.
    */
   private int readFully( byte[] b, int len ) throws IOException {
      int got = 0;
      // Stops early when a read gives 0 or -1, so callers compare the count with len to detect a
      // short stream.
      for ( int cnt; got < len && ( cnt = this.pin.read( b, got, len - got ) ) > 0; got += cnt ) {
      }

      return got;
   }

   private final void ensureOpen() throws IOException {
      if ( this.zeCrc == null ) {
         throw new IOException( "Stream closed" );
      }
   }

   /**
    * Acts as the inflater of stored entries: it copies input bytes out unchanged, counting them
    * against the entry size, and reports finished once that many bytes have gone out.
    */
   private final class StoredInflater extends Inflater {
      private long size;
      private long numIn;
      private long numOut;
      private int bufLen;
      private int bufOff;
      private byte[] buf;

      public StoredInflater( long size ) {
         super( null );
         this.size = size;
         this.numOut = 0L;
         this.numIn = 0L;
         this.bufLen = 0;
         this.bufOff = 0;
         this.buf = new byte[0];
      }

      public int getTotalIn() {
         return (int)this.numIn;
      }

      public int getTotalOut() {
         return (int)this.numOut;
      }

      public int getRemaining() {
         // Leftover input counts as remaining only once the entry is finished; before that it is
         // still entry data.
         return this.finished() ? this.bufLen : 0;
      }

      public boolean needsInput() {
         return this.bufLen == 0;
      }

      public boolean needsDictionary() {
         return false;
      }

      public void setDictionary() {
      }

      public boolean finished() {
         return this.numOut == this.size;
      }

      public void end() {
         // Ending goes through setSize, which resets all counts and sets the size to -1.
         this.setSize( -1L );
      }

      public void setSize( long size ) {
         this.reset();
         this.size = size;
      }

      public int getAdler() {
         return -1;
      }

      public void reset() {
         this.size = 0L;
         this.numOut = 0L;
         this.numIn = 0L;
         this.bufLen = 0;
         this.bufOff = 0;
         this.buf = new byte[0];
      }

      int available() {
         return (int)(this.size - this.numOut);
      }

      public int inflate( byte[] buf, int off, int len ) {
         // The output is held both to the bytes left in the entry and to the bytes buffered; with
         // size 1000, 900 out, len 512 and 300 buffered, 100 bytes are copied, 200 stay buffered,
         // finished becomes true and getRemaining gives 200.
         int toCopy = len > this.size - this.numOut ? (int)( this.size - this.numOut ) : len;
         int toCopy2 = toCopy > this.bufLen ? this.bufLen : toCopy;

         VelviViaSystem.arraycopyB( this.buf, this.bufOff, buf, off, toCopy2 );
         if ( toCopy2 == this.bufLen ) {
            this.bufOff = 0;
            this.bufLen = 0;
         }
         else {
            this.bufOff += toCopy2;
            this.bufLen -= toCopy2;
         }

         this.numOut += (long)toCopy2;
         return toCopy2;
      }

      public void setInput( byte[] b, int off, int len ) {
         if ( off + len > b.length ) {
            throw new ArrayIndexOutOfBoundsException( off + len );
         }
         else if ( off < 0 ) {
            throw new ArrayIndexOutOfBoundsException( off );
         }
         else if ( len < 0 ) {
            throw new ArrayIndexOutOfBoundsException( len );
         }
         else {
            // b is kept by reference, not copied, so the caller must not overwrite it until
            // needsInput is true, which is the only time fill refills it.
            this.buf = b;
            this.bufOff = off;
            this.bufLen = len;
            // numIn never grows past the entry size: with size 1000, 900 already counted and 512
            // new bytes, it rises by 100.
            this.numIn += len > this.size - this.numIn ? this.size - this.numIn : (long)len;
         }
      }
   }
}
