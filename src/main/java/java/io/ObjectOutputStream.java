/*
 * Serializes object graphs and primitive values into the Java object serialization stream format
 * on a wrapped OutputStream. Primitive bytes are staged in a 1024-byte buffer, and drain writes
 * them out, adding a block-data header only while usingBlocks is set. Object tags and descriptors
 * are written with blocks turned off. writeObjectImpl is the central recursive writer: it checks
 * the handle table for back references, applies writeReplace and replaceObject, then emits a
 * string, proxy, array, enum, class, descriptor or ordinary object. It recurses for descriptors,
 * superclass chains and field values. currObj, currOsc and put_field describe the object whose
 * fields are being written, and each nested writeObjectImpl call saves and restores them.
 */
package java.io;

import COM.velvivia.PercClassLoader.PercClass;
import COM.velvivia.util.VelviViaSystem;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

/**
 * Has two construction modes: the public constructor writes the stream header, while the protected
 * one lets writeObject route every call to writeObjectOverride.
 */
public class ObjectOutputStream extends OutputStream implements ObjectOutput, ObjectStreamConstants {
   /**
    * Destination for every drained buffer, and for the few bytes written directly without staging:
    * the reset tag and the externalizable end marker.
    */
   public OutputStream outStream;
   /**
    * Maps objects already written to their handle buckets, which hold the handle, the unshared
    * mark and any replacement; reset and the exception path clear it through discardState.
    */
   private ObjectHandleTable objectHandleBuffer;
   /**
    * Next handle number to assign; each class, descriptor, string, array, enum or object written
    * takes the current value and increments it, and the stream carries it offset by 0x7e0000.
    */
   private int handleIndex;
   /**
    * Class level whose fields are being written; together with currObj it is non-null only inside
    * the field-writing loop of writeObjectImpl, and defaultWriteObject, putFields and writeFields
    * throw NotActiveException when either is null.
    */
   private ObjectStreamClass currOsc;
   private Object currObj;
   /**
    * Staging buffer of BLOCKDATALONG_MAX_LEN bytes; only the first block_data_count entries are
    * pending output.
    */
   byte[] block_data_arr;
   /**
    * Set by putFields and read by writeFields; writeObjectImpl clears it on entry and restores it
    * on exit, so a nested object never sees the outer object's pending values.
    */
   private PutFieldImpl put_field;
   /**
    * Count of pending bytes in block_data_arr, kept between 0 and 1024; each primitive writer
    * drains first when its value would not fit, so a value is never split across two drains.
    */
   int block_data_count;
   /**
    * Either 1 or 2; it selects the descriptor path for subclasses and whether externalizable data
    * is block-framed.
    */
   private int protocolVersion = 2;
   /**
    * Non-zero while an IOException is being written into the stream, which stops a failure during
    * that write from starting another exception write.
    */
   private int exceptionRecursion;
   /**
    * replaceObject is consulted only while this is true; enableReplaceObject sets it.
    */
   private boolean enableReplace;
   /**
    * Whether drain frames pending bytes with a block-data header; change it through setBlockUsage
    * so pending bytes are drained under the old mode first.
    */
   private boolean usingBlocks;
   /**
    * Set only by the protected constructor; writeObject then delegates entirely to
    * writeObjectOverride.
    */
   public boolean enableWriteObjectOverride;
   /**
    * Set by the first writeObject call; from then on useProtocolVersion throws
    * IllegalStateException.
    */
   public boolean cannotSetProtocolVersion;
   /**
    * True when the concrete subclass resolves writeClassDescriptor to a class other than
    * ObjectOutputStream; with protocol 1 this makes descriptors use the default format instead of
    * the hook.
    */
   private boolean hasWriteClassDescriptorImpl;
   /**
    * Largest pending count that fits the one-byte length of a short block header; drain uses a
    * five-byte header above it.
    */
   private static final short BLOCKDATA_MAX_LEN = 255;
   private static final short BLOCKDATALONG_MAX_LEN = 1024;

   /**
    * Wraps the given stream and writes the stream header at once, so construction alone puts bytes
    * on the underlying stream.
    */
   public ObjectOutputStream(OutputStream _outStream) throws IOException {
      this.outStream = _outStream;
      this.block_data_arr = new byte[this.BLOCKDATALONG_MAX_LEN];
      this.objectHandleBuffer = new ObjectHandleTable();
      this.handleIndex = 0;
      this.usingBlocks = false;
      // The header goes out while usingBlocks is false, so its four bytes reach the stream without
      // a block header; blocks are turned on only afterwards.
      this.writeStreamHeader();
      this.usingBlocks = true;
      // Override detection and the permission check run only for subclasses; a plain
      // ObjectOutputStream keeps both flags false.
      Class _class = this.getClass();
      if(_class != ObjectOutputStream.class) {
         try {
            // When the lookup of writeClassDescriptor resolves to a class other than
            // ObjectOutputStream, the subclass counts as overriding it.
            if(PercClass.getPercClass(_class).findMethod("writeClassDescriptor(Ljava/io/ObjectStreamClass;)V").perc_class.jl_class != ObjectOutputStream.class) {
               this.hasWriteClassDescriptorImpl = true;
            }

            // subclasses overriding security-sensitive methods need the subclass permission
            SecurityManager _security_mgr = System.getSecurityManager();
            // Without a security manager no override check is made for putFields or writeUnshared.
            if(_security_mgr != null) {
               boolean _override = false;
               if(PercClass.getPercClass(_class).findMethod("putFields()Ljava/io/ObjectOutputStream$PutField;").perc_class.jl_class != ObjectOutputStream.class) {
                  _override = true;
               } else if(PercClass.getPercClass(_class).findMethod("writeUnshared(Ljava/lang/Object;)V").perc_class.jl_class != ObjectOutputStream.class) {
                  _override = true;
               }

               // One permission check covers both overrides; a failed check throws
               // SecurityException out of the constructor.
               if(_override) {
                  _security_mgr.checkPermission(SUBCLASS_IMPLEMENTATION_PERMISSION);
               }
            }
         } catch (NoSuchMethodError _e) {
            ;
         }
      }

   }

   /**
    * Writes no header and leaves outStream unset; the caller must hold the subclass permission
    * when a security manager is present.
    */
   protected ObjectOutputStream() throws IOException, SecurityException {
      SecurityManager _security_mgr = System.getSecurityManager();
      if(_security_mgr != null) {
         _security_mgr.checkPermission(SUBCLASS_IMPLEMENTATION_PERMISSION);
      }

      Class _class = this.getClass();
      // Only a subclass may use this constructor; calling it for ObjectOutputStream itself throws
      // IOException.
      if(_class == ObjectOutputStream.class) {
         throw new IOException();
      } else {
         try {
            if(PercClass.getPercClass(_class).findMethod("writeClassDescriptor(Ljava/io/ObjectStreamClass;)V").perc_class.jl_class != ObjectOutputStream.class) {
               this.hasWriteClassDescriptorImpl = true;
            }
         } catch (NoSuchMethodError _e) {
            ;
         }

         // From here on, writeObject calls writeObjectOverride and never writeObjectImpl.
         this.enableWriteObjectOverride = true;
      }
   }

   /**
    * Writes the object shared and with replacement allowed, so a repeat of an object already in
    * the handle table becomes a back reference.
    */
   public final void writeObject(Object _obj) throws IOException {
      // Locks the protocol version on the first call, even when the write then fails.
      this.cannotSetProtocolVersion = true;
      if(this.enableWriteObjectOverride) {
         this.writeObjectOverride(_obj);
      } else {
         this.writeObjectImpl(_obj, true, true);
      }

   }

   /**
    * Passes shared as false, which makes writeObjectImpl skip the back-reference path for an
    * object already in the table and mark its bucket unshared. It neither sets
    * cannotSetProtocolVersion nor checks enableWriteObjectOverride.
    */
   public void writeUnshared(Object _obj) throws IOException {
      this.writeObjectImpl(_obj, false, true);
   }

   /**
    * Writes the current class level's serializable fields of currObj in the order
    * getSerializableFields returns, with blocks off so the values go out unframed as part of the
    * object data. For example, an int field equal to 258 produces 00 00 01 02.
    */
   public synchronized void defaultWriteObject() throws IOException {
      if(this.currObj != null && this.currOsc != null) {
         // Keeps the previous mode so it can be restored after the loop; when an exception skips
         // that restore, the callers' finally blocks reset the mode.
         boolean _original = this.setBlockUsage(false);
         ObjectStreamField[] _fields = this.currOsc.getSerializableFields();

         for(int _x = 0; _x < _fields.length; ++_x) {
            // A field marked invalid or without a backing offset (-1) cannot be read, so the whole
            // write fails with InvalidClassException.
            if(_fields[_x].invalid || _fields[_x].offset == -1) {
               throw new InvalidClassException(new StringBuilder(String.valueOf(this.currOsc.getName())).append("; unmatched serializable field(s) declared").toString());
            }

            // The type code is held in a byte, and masking with 255 recovers the type character
            // before the switch.
            switch((char)(_fields[_x].type & 255)) {
            case 'B':
               this.writeByte(getByte(this.currObj, _fields[_x].offset));
               break;
            case 'C':
               this.writeChar(getChar(this.currObj, _fields[_x].offset));
               break;
            case 'D':
               this.writeDouble(getDouble(this.currObj, _fields[_x].offset));
               break;
            case 'F':
               this.writeFloat(getFloat(this.currObj, _fields[_x].offset));
               break;
            case 'I':
               this.writeInt(getInt(this.currObj, _fields[_x].offset));
               break;
            case 'J':
               this.writeLong(getLong(this.currObj, _fields[_x].offset));
               break;
            case 'L':
            case '[':
               // Object and array fields recurse with the field's own shared flag and with
               // replacement allowed, so they may become back references or null tags.
               this.writeObjectImpl(get(this.currObj, _fields[_x].offset), _fields[_x].shared, true);
               break;
            case 'S':
               this.writeShort(getShort(this.currObj, _fields[_x].offset));
               break;
            case 'Z':
               this.writeBoolean(getBoolean(this.currObj, _fields[_x].offset));
               break;
            default:
               throw new IOException(new StringBuilder("unknown field type ").append(_fields[_x].type).toString());
            }
         }

         this.setBlockUsage(_original);
      } else {
         throw new NotActiveException();
      }
   }

   /**
    * Allowed only between top-level writes. Pending bytes are drained first so they precede the
    * reset tag, which goes straight to outStream, and the handle table is then emptied so later
    * objects are written in full with handles from 0.
    */
   public synchronized void reset() throws IOException {
      if(this.currObj == null && this.currOsc == null) {
         this.drain();
         this.outStream.write(121);
         this.discardState();
      } else {
         throw new IOException("cannot invoke from writeObject method");
      }
   }

   /**
    * Stages one byte and drains first when the buffer is full; with 1024 bytes pending, the drain
    * empties the buffer and the byte lands at index 0.
    */
   public synchronized void write(int _byte) throws IOException {
      if(this.block_data_count + 1 > this.BLOCKDATALONG_MAX_LEN) {
         this.drain();
      }

      this.block_data_arr[this.block_data_count++] = (byte)_byte;
   }

   public synchronized void write(byte[] buf) throws IOException {
      this.write(buf, 0, buf.length);
   }

   /**
    * Fills the free space first and drains when the buffer becomes full. It then copies the rest
    * in chunks of up to 1024 bytes, draining each full chunk, and leaves a final partial chunk
    * pending. For example, 100 pending bytes and len 2000 give 924 copied then drained, then 1024
    * drained, then 52 left pending.
    */
   public synchronized void write(byte[] buf, int off, int len) throws IOException {
      // Negative offset or length, or a range past the end of buf, throws
      // IndexOutOfBoundsException before any byte is staged.
      if(off >= 0 && len >= 0 && buf.length >= off + len) {
         int _copy_size = this.BLOCKDATALONG_MAX_LEN - this.block_data_count;
         if(_copy_size > len) {
            _copy_size = len;
         }

         if(_copy_size > 0) {
            VelviViaSystem.arraycopyB(buf, off, this.block_data_arr, this.block_data_count, _copy_size);
            len -= _copy_size;
            off += _copy_size;
            this.block_data_count += _copy_size;
         }

         if(this.block_data_count == this.BLOCKDATALONG_MAX_LEN) {
            this.drain();
         }

         // The loop runs only when the buffer is empty: the first step either used all of len or
         // filled the buffer and drained it, so copying to index 0 overwrites nothing pending.
         for(_copy_size = 0; len > 0; len -= _copy_size) {
            if(len > this.BLOCKDATALONG_MAX_LEN) {
               _copy_size = this.BLOCKDATALONG_MAX_LEN;
            } else {
               _copy_size = len;
            }

            VelviViaSystem.arraycopyB(buf, off, this.block_data_arr, 0, _copy_size);
            this.block_data_count = _copy_size;
            if(_copy_size == this.BLOCKDATALONG_MAX_LEN) {
               this.drain();
            }

            off += _copy_size;
         }

      } else {
         throw new IndexOutOfBoundsException();
      }
   }

   /**
    * Drains staged bytes before flushing the wrapped stream, so everything written so far reaches
    * it.
    */
   public synchronized void flush() throws IOException {
      this.drain();
      this.outStream.flush();
   }

   /**
    * Flushes first so pending bytes are written before the wrapped stream is closed.
    */
   public void close() throws IOException {
      this.flush();
      this.outStream.close();
   }

   /**
    * Writes 1 for true and 0 for false as a single staged byte.
    */
   public synchronized void writeBoolean(boolean _boolean) throws IOException {
      if(this.block_data_count + 1 > this.BLOCKDATALONG_MAX_LEN) {
         this.drain();
      }

      this.block_data_arr[this.block_data_count++] = (byte)(_boolean?1:0);
   }

   public synchronized void writeByte(int _byte) throws IOException {
      if(this.block_data_count + 1 > this.BLOCKDATALONG_MAX_LEN) {
         this.drain();
      }

      this.block_data_arr[this.block_data_count++] = (byte)_byte;
   }

   /**
    * Only the low 16 bits are written, high byte first; 0x12345 is written as 23 45.
    */
   public synchronized void writeShort(int _short) throws IOException {
      if(this.block_data_count + 2 > this.BLOCKDATALONG_MAX_LEN) {
         this.drain();
      }

      this.block_data_arr[this.block_data_count++] = (byte)(_short >>> 8 & 255);
      this.block_data_arr[this.block_data_count++] = (byte)(_short & 255);
   }

   public synchronized void writeChar(int _char) throws IOException {
      if(this.block_data_count + 2 > this.BLOCKDATALONG_MAX_LEN) {
         this.drain();
      }

      this.block_data_arr[this.block_data_count++] = (byte)(_char >>> 8 & 255);
      this.block_data_arr[this.block_data_count++] = (byte)(_char & 255);
   }

   /**
    * Drains first when four bytes do not fit, so the int stays whole within one block; the bytes
    * go out big-endian, so 0x01020304 becomes 01 02 03 04.
    */
   public synchronized void writeInt(int _int) throws IOException {
      if(this.block_data_count + 4 > this.BLOCKDATALONG_MAX_LEN) {
         this.drain();
      }

      this.block_data_arr[this.block_data_count++] = (byte)(_int >>> 24 & 255);
      this.block_data_arr[this.block_data_count++] = (byte)(_int >>> 16 & 255);
      this.block_data_arr[this.block_data_count++] = (byte)(_int >>> 8 & 255);
      this.block_data_arr[this.block_data_count++] = (byte)(_int & 255);
   }

   /**
    * Same rule as writeInt for eight bytes: drain first when fewer than eight are free, then write
    * the most significant byte first.
    */
   public synchronized void writeLong(long _long) throws IOException {
      if(this.block_data_count + 8 > this.BLOCKDATALONG_MAX_LEN) {
         this.drain();
      }

      this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 56 & 255L));
      this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 48 & 255L));
      this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 40 & 255L));
      this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 32 & 255L));
      this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 24 & 255L));
      this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 16 & 255L));
      this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 8 & 255L));
      this.block_data_arr[this.block_data_count++] = (byte)((int)(_long & 255L));
   }

   /**
    * Writes the IEEE bit pattern through writeInt; floatToIntBits folds every NaN to one canonical
    * pattern.
    */
   public synchronized void writeFloat(float _float) throws IOException {
      this.writeInt(Float.floatToIntBits(_float));
   }

   /**
    * Writes the IEEE bit pattern through writeLong; doubleToLongBits folds every NaN to one
    * canonical pattern.
    */
   public synchronized void writeDouble(double _double) throws IOException {
      this.writeLong(Double.doubleToLongBits(_double));
   }

   public synchronized void writeBytes(String _string) throws IOException {
      char[] _char_rep = _string.toCharArray();
      int _len = _char_rep.length;
      byte[] _byte_rep = new byte[_len];

      for(int _x = 0; _x < _len; ++_x) {
         _byte_rep[_x] = (byte)(_char_rep[_x] & 255);
      }

      this.write(_byte_rep, 0, _len);
   }

   /**
    * Writes two bytes per char, high byte first, so "AB" becomes 00 41 00 42.
    */
   public synchronized void writeChars(String _string) throws IOException {
      char[] _char_rep = _string.toCharArray();
      int _len = _char_rep.length;
      byte[] _byte_rep = new byte[_len * 2];
      int _x = 0;

      for(int _y = 0; _x < _len; ++_x) {
         _byte_rep[_y++] = (byte)(_char_rep[_x] >>> 8 & 255);
         _byte_rep[_y++] = (byte)(_char_rep[_x] & 255);
      }

      this.write(_byte_rep, 0, _len * 2);
   }

   /**
    * Writes a two-byte length followed by the string in modified UTF-8; getUTFLength sizes the
    * data and fillUTF produces it.
    */
   public synchronized void writeUTF(String str) throws IOException {
      char[] _char_str = str.toCharArray();
      int _utf_len = this.getUTFLength(_char_str);
      // the length prefix is an unsigned 16-bit value
      if(_utf_len > 65535) {
         throw new UTFDataFormatException("UTF data longer than 65536 bytes");
      } else {
         byte[] _utf_buffer = this.fillUTF(_char_str, _utf_len);
         // Drains first when the prefix and data together do not fit, so a short string starts a
         // fresh buffer; longer data is still split by write.
         if(this.block_data_count + _utf_len + 2 > this.BLOCKDATALONG_MAX_LEN) {
            this.drain();
         }

         // The length is cast to short and written as its low 16 bits, so a length of 40000 goes
         // out as 9C 40 and reads back unsigned.
         this.writeShort((short)_utf_len);
         this.write(_utf_buffer, 0, _utf_len);
      }
   }

   /**
    * Accepts only 1 or 2, and only before the first writeObject call.
    */
   public void useProtocolVersion(int version) throws IOException {
      if(this.cannotSetProtocolVersion) {
         throw new IllegalStateException("Must call useProtocolVersion before writing any objects to the stream");
      } else if(version == 1 || version == 2) {
         this.protocolVersion = version;
      } else {
         throw new IllegalArgumentException(new StringBuilder("unknown version:").append(version).toString());
      }
   }

   /**
    * Each call creates a fresh value holder for the current class level and replaces any earlier
    * one; the values reach the stream only when writeFields runs within the same writeObject
    * callback.
    */
   public PutField putFields() throws IOException {
      if(this.currObj != null && this.currOsc != null) {
         this.put_field = new PutFieldImpl(this.currOsc);
         return this.put_field;
      } else {
         throw new NotActiveException();
      }
   }

   /**
    * Writes the descriptor's serializable fields in declared order, taking each value from the
    * holder filled by putFields. A primitive field with no entry writes zero or false; an object
    * field with no entry goes to writeObjectImpl as null, which writes the null tag.
    */
   public void writeFields() throws IOException {
      if(this.currObj != null && this.currOsc != null && this.put_field != null) {
         // Field values go out unframed, as in defaultWriteObject, and the previous mode is
         // restored afterwards.
         boolean _original = this.setBlockUsage(false);
         ObjectStreamField[] _fields = this.currOsc.getSerializableFields();

         for(int _x = 0; _x < _fields.length; ++_x) {
            Object _put_field = this.put_field.fields.get(_fields[_x]);
            switch((char)(_fields[_x].type & 255)) {
            case 'B':
               if(_put_field == null) {
                  this.writeByte(0);
               } else {
                  this.writeByte(((Byte)_put_field).byteValue());
               }
               break;
            case 'C':
               if(_put_field == null) {
                  this.writeChar(0);
               } else {
                  this.writeChar(((Character)_put_field).charValue());
               }
               break;
            case 'D':
               if(_put_field == null) {
                  this.writeDouble(0.0D);
               } else {
                  this.writeDouble(((Double)_put_field).doubleValue());
               }
               break;
            case 'F':
               if(_put_field == null) {
                  this.writeFloat(0.0F);
               } else {
                  this.writeFloat(((Float)_put_field).floatValue());
               }
               break;
            case 'I':
               if(_put_field == null) {
                  this.writeInt(0);
               } else {
                  this.writeInt(((Integer)_put_field).intValue());
               }
               break;
            case 'J':
               if(_put_field == null) {
                  this.writeLong(0L);
               } else {
                  this.writeLong(((Long)_put_field).longValue());
               }
               break;
            case 'L':
            case '[':
               this.writeObjectImpl(_put_field, _fields[_x].shared, true);
               break;
            case 'S':
               if(_put_field == null) {
                  this.writeShort(0);
               } else {
                  this.writeShort(((Short)_put_field).shortValue());
               }
               break;
            case 'Z':
               if(_put_field == null) {
                  this.writeBoolean(false);
               } else {
                  this.writeBoolean(((Boolean)_put_field).booleanValue());
               }
               break;
            default:
               throw new IOException(new StringBuilder("unknown field type ").append(_fields[_x].type).toString());
            }
         }

         this.setBlockUsage(_original);
      } else {
         throw new NotActiveException();
      }
   }

   /**
    * Called with blocks on after a class descriptor, so anything a subclass writes here is framed
    * and followed by the end marker; the default writes nothing.
    */
   protected void annotateClass(Class<?> _cl) throws IOException {
      ;
   }

   /**
    * Called with blocks on after a proxy class's interface list; the default writes nothing.
    */
   protected void annotateProxyClass(Class<?> _cl) throws IOException {
      ;
   }

   /**
    * Default returns the object unchanged; it is called only while enableReplace is true and
    * replacement is allowed for that write.
    */
   protected Object replaceObject(Object _obj) throws IOException {
      return _obj;
   }

   /**
    * The substitution permission is checked only when enabling; disabling never checks. The return
    * value is the previous setting.
    */
   protected boolean enableReplaceObject(boolean _enable) throws SecurityException {
      if(_enable) {
         SecurityManager _security_mgr = System.getSecurityManager();
         if(_security_mgr != null) {
            _security_mgr.checkPermission(SUBSTITUTION_PERMISSION);
         }
      }

      boolean _old_enable_replace = this.enableReplace;
      this.enableReplace = _enable;
      return _old_enable_replace;
   }

   /**
    * As a 16-bit value, -21267 is 0xACED, the protocol's stream magic, followed by version 5; the
    * drain sends both at once.
    */
   protected void writeStreamHeader() throws IOException {
      this.writeShort(-21267);
      this.writeShort(5);
      this.drain();
   }

   /**
    * With blocks on, a pending count up to 255 gets the two-byte header 0x77 plus the count, and a
    * larger count gets 0x7A plus a four-byte big-endian count. For example, 600 bytes give 7A 00
    * 00 02 58 then the data. With blocks off the bytes go out raw, and an empty buffer writes
    * nothing.
    */
   protected synchronized void drain() throws IOException {
      if(this.block_data_count > 0) {
         if(this.usingBlocks) {
            byte[] _header;
            if(this.block_data_count <= BLOCKDATA_MAX_LEN) {
               _header = new byte[]{(byte)119, (byte)this.block_data_count};
               this.outStream.write(_header, 0, 2);
            } else {
               _header = new byte[]{(byte)122, (byte)(this.block_data_count >>> 24 & 255), (byte)(this.block_data_count >>> 16 & 255), (byte)(this.block_data_count >>> 8 & 255), (byte)(this.block_data_count & 255)};
               this.outStream.write(_header, 0, 5);
            }
         }

         this.outStream.write(this.block_data_arr, 0, this.block_data_count);
         this.block_data_count = 0;
      }

   }

   /**
    * Writes nothing by default; writeObject reaches it only after the protected constructor set
    * enableWriteObjectOverride.
    */
   public void writeObjectOverride(Object _obj) throws IOException {
      ;
   }

   /**
    * Hook for the body of a class descriptor; the default writes the standard form, and the
    * constructors record whether a subclass overrides it.
    */
   protected void writeClassDescriptor(ObjectStreamClass _osc) throws IOException {
      this.defaultWriteClassDescriptor(_osc);
   }

   /**
    * The recursive core of serialization. shared false forces a fresh write and marks the object
    * unshared, and replace false skips writeReplace and replaceObject, which the code uses for
    * descriptors and for replacements already chosen. Every exit restores the caller's object
    * context and block mode.
    */
   public final synchronized void writeObjectImpl(Object _obj, boolean _shared, boolean _replace) throws IOException {
      // Tags and descriptors must not be block-framed, so blocks are off for the whole call; the
      // finally block restores the caller's mode.
      boolean _original = this.setBlockUsage(false);
      // The caller's object context is saved because nested field writes overwrite currObj and
      // currOsc, and the finally block puts it back.
      Object _save_currObj = this.currObj;
      ObjectStreamClass _save_currOsc = this.currOsc;
      PutFieldImpl _save_put_field = this.put_field;
      this.put_field = null;

      ObjectHandleBucket _bucket_original;
      ObjectHandleBucket _bucket;
      try {
         // Pending block data is written now so it precedes this object's tag in the stream.
         this.drain();
         if(_obj == null) {
            // Null is the protocol's null tag (0x70) alone; it takes no handle.
            this.writeByte(112);
         } else {
            _bucket = this.objectHandleBuffer.getBucket(_obj);
            _bucket_original = this.objectHandleBuffer.getOriginalBucket(_obj);
            if(_bucket != null) {
               // A fresh write is forced when this write is unshared or the earlier one was; the
               // bucket records the new unshared state, and any replacement chosen earlier is
               // written instead of the object.
               if(!_shared || _bucket.unshared) {
                  _bucket_original.unshared = !_shared;
                  if(_bucket_original.replacement != null) {
                     _obj = _bucket_original.replacement;
                  }
               } else {
                  // back reference; wire handles start at 0x7e0000
                  this.writeByte(113);
                  // For example, handle 2 is written as 0x71 followed by 00 7E 00 02.
                  this.writeInt(_bucket.handle + 8257536);
                  return;
               }
            }

            Class _class = _obj.getClass();
            // A Class object is written as the class tag (0x76) followed by its descriptor. A
            // class without a descriptor gets a placeholder with its name, serial version 0, no
            // fields and flags 0.
            if(_class == Class.class) {
               Class _class_obj = (Class)_obj;
               ObjectStreamClass _osc_obj = null;
               this.writeByte(118);
               _osc_obj = ObjectStreamClass.lookup(_class_obj);
               if(_osc_obj == null) {
                  _osc_obj = new ObjectStreamClass(_class_obj.getName(), 0L, ObjectStreamClass.NO_FIELDS, (byte)0, null);
               }

               this.writeObjectImpl(_osc_obj, true, false);
               // The Class object takes its handle only after its descriptor, matching the order
               // the reader assigns handles.
               this.objectHandleBuffer.put(_obj, this.handleIndex++, true);
            } else if(_class == ObjectStreamClass.class) {
               // Under protocol 1 with a subclass hook, descriptors use the default format and
               // bypass writeClassDescriptor; otherwise the hook runs.
               if(this.protocolVersion == 1 && this.hasWriteClassDescriptorImpl) {
                  this.writeClassDescriptorHierarchy((ObjectStreamClass)_obj, true);
               } else {
                  this.writeClassDescriptorHierarchy((ObjectStreamClass)_obj, false);
               }
            } else {
               // writeReplace is looked up for the object's class and invoked only when
               // replacement is allowed for this write.
               Method writeReplace = ObjectStreamClass.getWriteReplace(_obj.getClass());
               if(_replace && writeReplace != null) {
                  try {
                     Object _replacement = invokeWriteReplace(_obj, writeReplace);
                     if(_obj != _replacement) {
                        // The original object is recorded with handle -1 so a later write of it
                        // finds the replacement through its bucket.
                        _bucket_original = this.objectHandleBuffer.getBucket(_obj);
                        if(_bucket_original == null) {
                           _bucket_original = this.objectHandleBuffer.put(_obj, -1, _shared);
                        }

                        // The replacement takes the original's place in this call only when it is
                        // non-null, not yet in the table, and the original is neither a String,
                        // Class, descriptor nor array. Otherwise it is written by a recursive
                        // call, so a null becomes the null tag and an already-written one becomes
                        // a back reference.
                        if(_replacement != null && this.objectHandleBuffer.getBucket(_replacement) == null && _class != String.class && _class != Class.class && _class != ObjectStreamClass.class && !_class.isArray()) {
                           _obj = _replacement;
                           _class = _replacement.getClass();
                        } else {
                           this.writeObjectImpl(_replacement, true, false);
                           _bucket_original.replacement = _replacement;
                           return;
                        }
                     }
                  } catch (RuntimeException _re) {
                     throw _re;
                  } catch (Error _err) {
                     throw _err;
                  } catch (Throwable _t) {
                     IOException _ioe = new IOException("unexpected exception type");
                     _ioe.initCause(_t);
                     throw _ioe;
                  }
               }

               // replaceObject runs on the result of writeReplace, with the same substitution
               // rule; the original's bucket may already exist from the previous step.
               if(_replace && this.enableReplace) {
                  Object _replacement = this.replaceObject(_obj);
                  if(_obj != _replacement) {
                     // Reuses the bucket found at entry or created for writeReplace, and creates
                     // one with handle -1 only when neither exists.
                     if(_bucket_original == null) {
                        _bucket_original = this.objectHandleBuffer.getBucket(_obj);
                        if(_bucket_original == null) {
                           _bucket_original = this.objectHandleBuffer.put(_obj, -1, _shared);
                        }
                     }

                     if(_replacement != null && this.objectHandleBuffer.getBucket(_replacement) == null && _class != String.class && _class != Class.class && _class != ObjectStreamClass.class && !_class.isArray()) {
                        _obj = _replacement;
                        _class = _replacement.getClass();
                     } else {
                        this.writeObjectImpl(_replacement, true, false);
                        _bucket_original.replacement = _replacement;
                        return;
                     }
                  }
               }

               if(_class == String.class) {
                  char[] _char_str = ((String)_obj).toCharArray();
                  int _utf_len = this.getUTFLength(_char_str);
                  byte[] _utf_buffer = this.fillUTF(_char_str, _utf_len);
                  // Data longer than 65535 bytes gets the long-string tag (0x7C) and an eight-byte
                  // length instead of the two-byte one.
                  if(_utf_len > '\uffff') {
                     if(this.block_data_count + _utf_len + 8 > this.BLOCKDATALONG_MAX_LEN) {
                        this.drain();
                     }

                     this.writeByte(124);
                     this.writeLong((long)_utf_len);
                  } else {
                     if(this.block_data_count + _utf_len + 2 > this.BLOCKDATALONG_MAX_LEN) {
                        this.drain();
                     }

                     this.writeByte(116);
                     this.writeShort((short)_utf_len);
                  }

                  this.write(_utf_buffer, 0, _utf_len);
                  this.objectHandleBuffer.put(_obj, this.handleIndex++, _shared);
               } else{
                  // A proxy is written as an object tag (0x73) followed by an inline proxy class
                  // descriptor (0x7D): the interface count and names, an annotation block and the
                  // end marker. Proxy's own descriptor then serves as the superclass. The
                  // invocation handler is written as the proxy's only state.
                  if(Proxy.isProxyClass(_class)) {
                     _bucket = this.objectHandleBuffer.getBucket(_class);
                     _bucket_original = this.objectHandleBuffer.getOriginalBucket(_class);
                     // When the proxy class was written before, the class is written as a back
                     // reference; the instance takes a handle number without a table entry, and
                     // only the invocation handler follows.
                     if(_bucket != null) {
                        if(!_shared || _bucket.unshared) {
                           _bucket_original.unshared = !_shared;
                           if(_bucket_original.replacement != null) {
                              _obj = _bucket_original.replacement;
                           }
                        } else {
                           ++this.handleIndex;
                           this.writeByte(115);
                           this.writeByte(113);
                           this.writeInt(_bucket.handle + 8257536);
                           this.writeObjectImpl(Proxy.getInvocationHandler(_obj), _shared, _replace);
                           return;
                        }
                     }

                     // The proxy class takes a handle before its descriptor body is written.
                     this.objectHandleBuffer.put(_class, this.handleIndex++, _shared);
                     this.writeByte(115);
                     this.writeByte(125);
                     Class[] _interfaces = _class.getInterfaces();
                     this.writeInt(_interfaces.length);

                     for(int _x = 0; _x < _interfaces.length; ++_x) {
                        this.writeUTF(_interfaces[_x].getName());
                     }

                     // annotateProxyClass runs with blocks on, so its output is framed; the drains
                     // on each side keep that output apart from the interface names and from the
                     // end marker.
                     this.drain();
                     boolean _savedUsingBlocks = this.usingBlocks;
                     this.usingBlocks = true;
                     this.annotateProxyClass(_class);
                     this.drain();
                     this.usingBlocks = _savedUsingBlocks;
                     this.writeByte(120);
                     ObjectStreamClass _osc_obj = ObjectStreamClass.lookup(Proxy.class);
                     // The instance's handle is assigned after Proxy's descriptor is written,
                     // as ObjectInputStream reads it back.
                     this.writeObjectImpl(_osc_obj, _shared, _replace);
                     this.objectHandleBuffer.put(_obj, this.handleIndex++, _shared);
                     this.writeObjectImpl(Proxy.getInvocationHandler(_obj), _shared, _replace);
                  } else if(_class.isArray()) {
                     // Arrays are written as the array tag (0x75), the array class descriptor, the
                     // handle, a four-byte length and then the elements.
                     this.writeByte(117);
                     this.writeObjectImpl(ObjectStreamClass.lookup(_class), true, false);
                     this.objectHandleBuffer.put(_obj, this.handleIndex++, _shared);
                     Class _component_type = _class.getComponentType();
                     int _len;
                     int _bytes;
                     int _ix;
                     int _written;
                     int _end;
                     // primitive arrays are packed directly into the block data buffer
                     if(_component_type == Byte.TYPE) {
                        byte[] _b_arr = (byte[])_obj;
                        _len = _b_arr.length;
                        this.writeInt(_len);
                        this.write(_b_arr, 0, _len);
                     } else if(_component_type == Boolean.TYPE) {
                        boolean[] _bool_arr = (boolean[])_obj;
                        _len = _bool_arr.length;
                        this.writeInt(_len);
                        _ix = 0;
                        // Booleans take one byte each, so no rounding of the free space is needed.
                        _written = this.block_data_arr.length - this.block_data_count;
                        if(_written > _len) {
                           _written = _len;
                        }

                        if(_written > 0) {
                           while(_ix < _written) {
                              this.block_data_arr[this.block_data_count++] = _bool_arr[_ix++] ? (byte)1 : (byte)0;
                           }

                           _len -= _written;
                        }

                        if(this.block_data_count == this.BLOCKDATALONG_MAX_LEN) {
                           this.drain();
                        }

                        for(; _len > 0; _len -= _end) {
                           if(_len > this.BLOCKDATALONG_MAX_LEN) {
                              _end = this.BLOCKDATALONG_MAX_LEN;
                           } else {
                              _end = _len;
                           }

                           while(this.block_data_count < _end) {
                              this.block_data_arr[this.block_data_count++] = _bool_arr[_ix++] ? (byte)1 : (byte)0;
                           }

                           if(_end == this.BLOCKDATALONG_MAX_LEN) {
                              this.drain();
                           }
                        }
                     } else if(_component_type == Character.TYPE) {
                        char[] _c_arr = (char[])_obj;
                        _len = _c_arr.length;
                        this.writeInt(_len);
                        _bytes = _len * 2;
                        _ix = 0;
                        // Masking with -2 rounds the free space down to whole chars, so a char
                        // never straddles a drain; with 1021 bytes pending, 3 are free and 2 are
                        // used.
                        _written = this.block_data_arr.length - this.block_data_count & -2;
                        if(_written > _bytes) {
                           _written = _bytes;
                        }

                        if(_written > 0) {
                           _end = this.block_data_count + _written;
                           while(this.block_data_count < _end) {
                              this.block_data_arr[this.block_data_count++] = (byte)(_c_arr[_ix] >>> 8);
                              this.block_data_arr[this.block_data_count++] = (byte)_c_arr[_ix++];
                           }

                           _bytes -= _written;
                        }

                        // Drains when fewer than two bytes are free, which is the only way the
                        // chunk loop below can be reached with bytes left.
                        if(this.block_data_count >= this.BLOCKDATALONG_MAX_LEN - 1) {
                           this.drain();
                        }

                        for(; _bytes > 0; _bytes -= _end) {
                           if(_bytes > this.BLOCKDATALONG_MAX_LEN) {
                              _end = this.BLOCKDATALONG_MAX_LEN;
                           } else {
                              _end = _bytes;
                           }

                           while(this.block_data_count < _end) {
                              this.block_data_arr[this.block_data_count++] = (byte)(_c_arr[_ix] >>> 8);
                              this.block_data_arr[this.block_data_count++] = (byte)_c_arr[_ix++];
                           }

                           if(_end == this.BLOCKDATALONG_MAX_LEN) {
                              this.drain();
                           }
                        }
                     } else if(_component_type == Float.TYPE) {
                        float[] _float_arr = (float[])_obj;
                        _len = _float_arr.length;
                        this.writeInt(_len);
                        _bytes = _len * 4;
                        _ix = 0;
                        // Rounds free space down to a multiple of 4; for example, with 10 bytes
                        // pending and 300 floats, 1012 bytes (253 floats) go in first, then a
                        // drain, then 188 bytes.
                        _written = this.block_data_arr.length - this.block_data_count & -4;
                        if(_written > _bytes) {
                           _written = _bytes;
                        }

                        if(_written > 0) {
                           _end = this.block_data_count + _written;
                           while(this.block_data_count < _end) {
                              int _bits = Float.floatToIntBits(_float_arr[_ix++]);
                              this.block_data_arr[this.block_data_count++] = (byte)(_bits >>> 24);
                              this.block_data_arr[this.block_data_count++] = (byte)(_bits >>> 16);
                              this.block_data_arr[this.block_data_count++] = (byte)(_bits >>> 8);
                              this.block_data_arr[this.block_data_count++] = (byte)_bits;
                           }

                           _bytes -= _written;
                        }

                        if(this.block_data_count >= this.BLOCKDATALONG_MAX_LEN - (4 - 1)) {
                           this.drain();
                        }

                        for(; _bytes > 0; _bytes -= _end) {
                           if(_bytes > this.BLOCKDATALONG_MAX_LEN) {
                              _end = this.BLOCKDATALONG_MAX_LEN;
                           } else {
                              _end = _bytes;
                           }

                           while(this.block_data_count < _end) {
                              int _bits = Float.floatToIntBits(_float_arr[_ix++]);
                              this.block_data_arr[this.block_data_count++] = (byte)(_bits >>> 24);
                              this.block_data_arr[this.block_data_count++] = (byte)(_bits >>> 16);
                              this.block_data_arr[this.block_data_count++] = (byte)(_bits >>> 8);
                              this.block_data_arr[this.block_data_count++] = (byte)_bits;
                           }

                           if(_end == this.BLOCKDATALONG_MAX_LEN) {
                              this.drain();
                           }
                        }
                     } else if(_component_type == Double.TYPE) {
                        double[] _double_arr = (double[])_obj;
                        _len = _double_arr.length;
                        this.writeInt(_len);
                        _bytes = _len * 8;
                        _ix = 0;
                        // Rounds free space down to a multiple of 8 so each double's eight bytes
                        // stay in one block.
                        _written = this.block_data_arr.length - this.block_data_count & -8;
                        if(_written > _bytes) {
                           _written = _bytes;
                        }

                        if(_written > 0) {
                           _end = this.block_data_count + _written;
                           while(this.block_data_count < _end) {
                              long _long = Double.doubleToLongBits(_double_arr[_ix++]);
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 56));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 48));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 40));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 32));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 24));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 16));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 8));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)_long);
                           }

                           _bytes -= _written;
                        }

                        if(this.block_data_count >= this.BLOCKDATALONG_MAX_LEN - (8 - 1)) {
                           this.drain();
                        }

                        for(; _bytes > 0; _bytes -= _end) {
                           if(_bytes > this.BLOCKDATALONG_MAX_LEN) {
                              _end = this.BLOCKDATALONG_MAX_LEN;
                           } else {
                              _end = _bytes;
                           }

                           while(this.block_data_count < _end) {
                              long _long = Double.doubleToLongBits(_double_arr[_ix++]);
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 56));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 48));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 40));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 32));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 24));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 16));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long >>> 8));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)_long);
                           }

                           if(_end == this.BLOCKDATALONG_MAX_LEN) {
                              this.drain();
                           }
                        }
                     } else if(_component_type == Short.TYPE) {
                        short[] _short_arr = (short[])_obj;
                        _len = _short_arr.length;
                        this.writeInt(_len);
                        _bytes = _len * 2;
                        _ix = 0;
                        // Same scheme as char arrays: two bytes per short, high byte first.
                        _written = this.block_data_arr.length - this.block_data_count & -2;
                        if(_written > _bytes) {
                           _written = _bytes;
                        }

                        if(_written > 0) {
                           _end = this.block_data_count + _written;
                           while(this.block_data_count < _end) {
                              this.block_data_arr[this.block_data_count++] = (byte)(_short_arr[_ix] >>> 8);
                              this.block_data_arr[this.block_data_count++] = (byte)_short_arr[_ix++];
                           }

                           _bytes -= _written;
                        }

                        if(this.block_data_count >= this.BLOCKDATALONG_MAX_LEN - 1) {
                           this.drain();
                        }

                        for(; _bytes > 0; _bytes -= _end) {
                           if(_bytes > this.BLOCKDATALONG_MAX_LEN) {
                              _end = this.BLOCKDATALONG_MAX_LEN;
                           } else {
                              _end = _bytes;
                           }

                           while(this.block_data_count < _end) {
                              this.block_data_arr[this.block_data_count++] = (byte)(_short_arr[_ix] >>> 8);
                              this.block_data_arr[this.block_data_count++] = (byte)_short_arr[_ix++];
                           }

                           if(_end == this.BLOCKDATALONG_MAX_LEN) {
                              this.drain();
                           }
                        }
                     } else if(_component_type == Integer.TYPE) {
                        int[] _int_arr = (int[])_obj;
                        _len = _int_arr.length;
                        this.writeInt(_len);
                        _bytes = _len * 4;
                        _ix = 0;
                        // Same scheme as float arrays, using the int values directly, most
                        // significant byte first.
                        _written = this.block_data_arr.length - this.block_data_count & -4;
                        if(_written > _bytes) {
                           _written = _bytes;
                        }

                        if(_written > 0) {
                           _end = this.block_data_count + _written;
                           while(this.block_data_count < _end) {
                              this.block_data_arr[this.block_data_count++] = (byte)(_int_arr[_ix] >>> 24);
                              this.block_data_arr[this.block_data_count++] = (byte)(_int_arr[_ix] >>> 16);
                              this.block_data_arr[this.block_data_count++] = (byte)(_int_arr[_ix] >>> 8);
                              this.block_data_arr[this.block_data_count++] = (byte)_int_arr[_ix++];
                           }

                           _bytes -= _written;
                        }

                        if(this.block_data_count >= this.BLOCKDATALONG_MAX_LEN - (4 - 1)) {
                           this.drain();
                        }

                        for(; _bytes > 0; _bytes -= _end) {
                           if(_bytes > this.BLOCKDATALONG_MAX_LEN) {
                              _end = this.BLOCKDATALONG_MAX_LEN;
                           } else {
                              _end = _bytes;
                           }

                           while(this.block_data_count < _end) {
                              this.block_data_arr[this.block_data_count++] = (byte)(_int_arr[_ix] >>> 24);
                              this.block_data_arr[this.block_data_count++] = (byte)(_int_arr[_ix] >>> 16);
                              this.block_data_arr[this.block_data_count++] = (byte)(_int_arr[_ix] >>> 8);
                              this.block_data_arr[this.block_data_count++] = (byte)_int_arr[_ix++];
                           }

                           if(_end == this.BLOCKDATALONG_MAX_LEN) {
                              this.drain();
                           }
                        }
                     } else if(_component_type == Long.TYPE) {
                        long[] _long_arr = (long[])_obj;
                        _len = _long_arr.length;
                        this.writeInt(_len);
                        _bytes = _len * 8;
                        _ix = 0;
                        // Same scheme as double arrays, using the long values directly, most
                        // significant byte first.
                        _written = this.block_data_arr.length - this.block_data_count & -8;
                        if(_written > _bytes) {
                           _written = _bytes;
                        }

                        if(_written > 0) {
                           _end = this.block_data_count + _written;
                           while(this.block_data_count < _end) {
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long_arr[_ix] >>> 56));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long_arr[_ix] >>> 48));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long_arr[_ix] >>> 40));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long_arr[_ix] >>> 32));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long_arr[_ix] >>> 24));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long_arr[_ix] >>> 16));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long_arr[_ix] >>> 8));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)_long_arr[_ix++]);
                           }

                           _bytes -= _written;
                        }

                        if(this.block_data_count >= this.BLOCKDATALONG_MAX_LEN - (8 - 1)) {
                           this.drain();
                        }

                        for(; _bytes > 0; _bytes -= _end) {
                           if(_bytes > this.BLOCKDATALONG_MAX_LEN) {
                              _end = this.BLOCKDATALONG_MAX_LEN;
                           } else {
                              _end = _bytes;
                           }

                           while(this.block_data_count < _end) {
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long_arr[_ix] >>> 56));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long_arr[_ix] >>> 48));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long_arr[_ix] >>> 40));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long_arr[_ix] >>> 32));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long_arr[_ix] >>> 24));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long_arr[_ix] >>> 16));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)(_long_arr[_ix] >>> 8));
                              this.block_data_arr[this.block_data_count++] = (byte)((int)_long_arr[_ix++]);
                           }

                           if(_end == this.BLOCKDATALONG_MAX_LEN) {
                              this.drain();
                           }
                        }
                     } else {
                        // Object arrays write each element recursively, shared and with
                        // replacement, so repeats become back references and null elements become
                        // null tags.
                        Object[] _obj_arr = (Object[])_obj;
                        _len = _obj_arr.length;
                        this.writeInt(_len);

                        for(int _x = 0; _x < _len; ++_x) {
                           this.writeObjectImpl(_obj_arr[_x], true, true);
                        }
                     }
                  } else if(_class.isEnum()) {
                     ObjectStreamClass _osc_obj = ObjectStreamClass.lookup(_class);
                     this.writeByte(126);
                     this.writeObjectImpl(_osc_obj, true, false);
                     this.objectHandleBuffer.put(_obj, this.handleIndex++, _shared);
                     String _name = ((Enum)_obj).name();
                     this.writeObject(new String(_name));
                     // When the table holds a bucket for the name, its handle is set to the last
                     // one assigned, which is the handle taken by the name string just written.
                     ObjectHandleBucket _hb = this.objectHandleBuffer.getBucket(_name);
                     if(_hb != null) {
                        _hb.handle = this.handleIndex - 1;
                     }
                  } else {
                     // Ordinary objects need a descriptor; a class for which lookup returns null
                     // fails with NotSerializableException before any tag is written.
                     ObjectStreamClass _osc = ObjectStreamClass.lookup(_class);
                     if(_osc == null) {
                        throw new NotSerializableException(_class.getName());
                     }

                     this.writeByte(115);
                     this.writeObjectImpl(_osc, true, false);
                     this.objectHandleBuffer.put(_obj, this.handleIndex++, _shared);
                     // When this object came in as a replacement, the original's bucket now points
                     // at it, so later writes of the original reuse it.
                     if(_bucket_original != null) {
                        _bucket_original.replacement = _obj;
                     }

                     if(!_osc.isExternalizable()) {
                        // collect the class hierarchy, then write it from the topmost superclass down
                        int _count = 0;
                        // The array starts with room for 10 levels and grows by 10 whenever it
                        // fills, so hierarchies of any depth fit.
                        ObjectStreamClass[] _osc_arr = new ObjectStreamClass[10];
                        ObjectStreamClass _sc = _osc;

                        while(_sc != null) {
                           _osc_arr[_count++] = _sc;
                           if(_count == _osc_arr.length) {
                              ObjectStreamClass[] _osc_tmp = new ObjectStreamClass[_count + 10];
                              System.arraycopy(_osc_arr, 0, _osc_tmp, 0, _count);
                              _osc_arr = _osc_tmp;
                           }

                           _sc = _sc.getSuperclass();
                        }

                        // Setting currObj enables defaultWriteObject, putFields and writeFields
                        // for the callbacks below.
                        this.currObj = _obj;

                        while(_count > 0) {
                           --_count;
                           this.currOsc = _osc_arr[_count];
                           // A level without its own writeObject method writes its fields raw and
                           // gets no end marker.
                           if(!this.currOsc.hasWriteObject()) {
                              this.defaultWriteObject();
                           } else {
                              Method writeObject = this.currOsc.getWriteObject();
                              // The custom writeObject runs with blocks on, so its primitive
                              // output is framed; afterwards the buffer is drained and the
                              // end-block marker (0x78) follows.
                              boolean _saved = this.setBlockUsage(true);

                              try {
                                 this.invokeWriteObject(_obj, writeObject);
                              } catch (IOException _e) {
                                 throw _e;
                              } catch (RuntimeException _re) {
                                 throw _re;
                              } catch (Error _err) {
                                 throw _err;
                              } catch (Throwable _t) {
                                 IOException _ioe = new IOException("unexpected exception type");
                                 _ioe.initCause(_t);
                                 throw _ioe;
                              } finally {
                                 this.setBlockUsage(_saved);
                              }

                              this.drain();
                              this.writeByte(120);
                           }
                        }
                     } else {
                        // writeExternal runs with blocks on only under protocol 2; currObj is not
                        // set for this object.
                        this.setBlockUsage(this.protocolVersion != 1);
                        ((Externalizable)_obj).writeExternal(this);
                        this.drain();
                        this.setBlockUsage(true);
                        // Under protocol 2 the end marker is written straight to outStream after
                        // the drain; protocol 1 writes none.
                        if(this.protocolVersion == 2) {
                           this.outStream.write(120);
                        }
                     }
                  }
               }
            }
         }
      } catch (IOException _ioe) {
         // Runs only when no exception write is already in progress and at least one handle has
         // been assigned. It discards the handle table, writes the exception tag (0x7B) and the
         // IOException itself, then discards again and writes an end marker. The original
         // exception is rethrown afterwards.
         if(this.exceptionRecursion == 0 && this.handleIndex != 0) {
            try {
               // The counter makes any IOException raised while writing the exception skip this
               // block and simply propagate.
               ++this.exceptionRecursion;
               this.setBlockUsage(false);
               this.discardState();
               this.writeByte(123);
               this.writeObjectImpl(_ioe, true, true);
               this.discardState();
               this.writeByte(120);
            } finally {
               --this.exceptionRecursion;
            }
         }

         throw _ioe;
      } finally {
         this.currObj = _save_currObj;
         this.currOsc = _save_currOsc;
         this.put_field = _save_put_field;
         // Back at the top level, with no object context, everything staged is written, so a
         // top-level writeObject leaves nothing pending.
         if(this.currObj == null && this.currOsc == null) {
            this.drain();
         }

         this.setBlockUsage(_original);
      }

   }

   /**
    * Writes the class-descriptor tag (0x72), assigns the descriptor's handle before its body,
    * writes the body and the class annotation, then an end marker. The superclass descriptor
    * follows recursively, and a null superclass ends the chain with the null tag.
    */
   private void writeClassDescriptorHierarchy(ObjectStreamClass _osc, boolean _old_protocol) throws IOException {
      this.writeByte(114);
      this.objectHandleBuffer.put(_osc, this.handleIndex++, true);
      if(_old_protocol) {
         this.defaultWriteClassDescriptor(_osc);
      } else {
         this.writeClassDescriptor(_osc);
      }

      // annotateClass runs with blocks on so its output is framed; the drain before the end marker
      // writes it out under that mode.
      boolean _original = this.setBlockUsage(true);
      this.annotateClass(_osc.forClass());
      this.setBlockUsage(_original);
      this.drain();
      this.writeByte(120);
      this.writeObjectImpl(_osc.getSuperclass(), true, false);
   }

   private int getUTFLength(char[] _char_str) {
      int _utf_len = 0;

      for(int _x = 0; _x < _char_str.length; ++_x) {
         _utf_len += _char_str[_x] == 0?2:((_char_str[_x] & '\uff80') == 0?1:((_char_str[_x] & '\uf800') == 0?2:3));
      }

      return _utf_len;
   }

   private byte[] fillUTF(char[] _char_str, int _utf_len) {
      byte[] _utf_buffer = new byte[_utf_len];
      int _utf_len_pos = 0;

      for(int _x = 0; _x < _char_str.length; ++_x) {
         if(_char_str[_x] > 0 && _char_str[_x] < 128) {
            _utf_buffer[_utf_len_pos++] = (byte)_char_str[_x];
         } else if(_char_str[_x] < 2048 || _char_str[_x] == 0) {
            _utf_buffer[_utf_len_pos++] = (byte)('\u00c0' | _char_str[_x] >> 6);
            _utf_buffer[_utf_len_pos++] = (byte)('\u0080' | _char_str[_x] & 63);
         } else {
            _utf_buffer[_utf_len_pos++] = (byte)('\u00e0' | _char_str[_x] >> 12);
            _utf_buffer[_utf_len_pos++] = (byte)('\u0080' | _char_str[_x] >> 6 & 63);
            _utf_buffer[_utf_len_pos++] = (byte)('\u0080' | _char_str[_x] & 63);
         }
      }

      return _utf_buffer;
   }

   /**
    * Returns the mode in force before the call, so callers can restore it. Switching drains first,
    * so pending bytes go out under the mode they were staged in. For example, with blocks on, a
    * call with false drains a framed block, turns blocks off and returns true.
    */
   private boolean setBlockUsage(boolean _use_blocks) throws IOException {
      if(this.usingBlocks == _use_blocks) {
         return _use_blocks;
      } else {
         this.drain();
         this.usingBlocks = _use_blocks;
         return !_use_blocks;
      }
   }

   /**
    * Drops pending bytes without writing them, empties the handle table and restarts handles at 0.
    */
   private void discardState() {
      this.block_data_count = 0;
      this.objectHandleBuffer.clear();
      this.handleIndex = 0;
   }

   /**
    * Invokes the class's writeObject method on the object; any throwable it raises reaches the
    * caller, which rethrows IOException, runtime exceptions and errors and wraps everything else.
    */
   private native void invokeWriteObject(Object _obj, Method _method) throws Throwable;

   /**
    * Invokes writeReplace and returns its result; checked throwables are wrapped by the caller.
    */
   private static native Object invokeWriteReplace(Object _obj, Method _method) throws Throwable;

   /**
    * Writes the class name, serial version and flags, then the field count. For each field it
    * writes the type code and name, and for object and array fields ('L', '[') also the type name
    * as a string object, so repeated type names become back references.
    */
   private void defaultWriteClassDescriptor(ObjectStreamClass _osc) throws IOException {
      this.writeUTF(_osc.getName());
      this.writeLong(_osc.getSerialVersionUID());
      int _osc_flags = _osc.getFlags();
      // Under protocol 2 an externalizable class also gets flag 8, which tells the reader that its
      // data is block-framed.
      if(this.protocolVersion == 2 && _osc.isExternalizable()) {
         _osc_flags |= 8;
      }

      this.writeByte(_osc_flags);
      ObjectStreamField[] _fields = _osc.getSerializableFields();
      this.writeShort((short)_fields.length);

      for(int _x = 0; _x < _fields.length; ++_x) {
         this.writeByte(_fields[_x].type);
         this.writeUTF(_fields[_x].name);
         if((_fields[_x].type & 255) == 76 || (_fields[_x].type & 255) == 91) {
            this.writeObjectImpl(_fields[_x].typeName, _fields[_x].shared, false);
         }
      }

   }

   /**
    * Native readers for a field value at the offset held in ObjectStreamField.offset;
    * defaultWriteObject picks the one that matches the type code.
    */
   private static native Object get(Object _obj, int _offset);

   private static native boolean getBoolean(Object _obj, int _offset);

   private static native byte getByte(Object _obj, int _offset);

   private static native char getChar(Object _obj, int _offset);

   private static native short getShort(Object _obj, int _offset);

   private static native int getInt(Object _obj, int _offset);

   private static native long getLong(Object _obj, int _offset);

   private static native float getFloat(Object _obj, int _offset);

   private static native double getDouble(Object _obj, int _offset);

   /**
    * Holds values set through PutField, keyed by the field descriptor from the class level that
    * was current when putFields ran. Each put checks that the field exists with the matching type
    * code and throws IllegalArgumentException otherwise.
    */
   private static class PutFieldImpl extends PutField {
      /**
       * Field values are stored boxed; writeFields unboxes them by type code, and a field with no
       * entry is written as zero, false or null.
       */
      private Hashtable fields = new Hashtable();
      private ObjectStreamClass osc;

      PutFieldImpl(ObjectStreamClass _osc) {
         this.osc = _osc;
      }

      public void put(String _name, boolean _val) {
         ObjectStreamField _field = this.osc.getField(_name);
         // 90 is 'Z', the boolean type code.
         if(_field == null || _field.getTypeCode() != 90) {
            throw new IllegalArgumentException("No such boolean field");
         }

         this.fields.put(_field, new Boolean(_val));
      }

      public void put(String _name, char _val) {
         ObjectStreamField _field = this.osc.getField(_name);
         // 67 is 'C', the char type code.
         if(_field == null || _field.getTypeCode() != 67) {
            throw new IllegalArgumentException("No such char field");
         }

         this.fields.put(_field, new Character(_val));
      }

      public void put(String _name, byte _val) {
         ObjectStreamField _field = this.osc.getField(_name);
         // 66 is 'B', the byte type code.
         if(_field == null || _field.getTypeCode() != 66) {
            throw new IllegalArgumentException("No such byte field");
         }

         this.fields.put(_field, new Byte(_val));
      }

      public void put(String _name, short _val) {
         ObjectStreamField _field = this.osc.getField(_name);
         // 83 is 'S', the short type code.
         if(_field == null || _field.getTypeCode() != 83) {
            throw new IllegalArgumentException("No such short field");
         }

         this.fields.put(_field, new Short(_val));
      }

      public void put(String _name, int _val) {
         ObjectStreamField _field = this.osc.getField(_name);
         // 73 is 'I', the int type code.
         if(_field == null || _field.getTypeCode() != 73) {
            throw new IllegalArgumentException("No such int field");
         }

         this.fields.put(_field, new Integer(_val));
      }

      public void put(String _name, long _val) {
         ObjectStreamField _field = this.osc.getField(_name);
         // 74 is 'J', the long type code.
         if(_field == null || _field.getTypeCode() != 74) {
            throw new IllegalArgumentException("No such long field");
         }

         this.fields.put(_field, new Long(_val));
      }

      public void put(String _name, float _val) {
         ObjectStreamField _field = this.osc.getField(_name);
         // 70 is 'F', the float type code.
         if(_field == null || _field.getTypeCode() != 70) {
            throw new IllegalArgumentException("No such float field");
         }

         this.fields.put(_field, new Float(_val));
      }

      public void put(String _name, double _val) {
         ObjectStreamField _field = this.osc.getField(_name);
         // 68 is 'D', the double type code.
         if(_field == null || _field.getTypeCode() != 68) {
            throw new IllegalArgumentException("No such double field");
         }

         this.fields.put(_field, new Double(_val));
      }

      public void put(String _name, Object _val) {
         ObjectStreamField _field = this.osc.getField(_name);
         // Object and array fields ('L' and '[') both accept any value here, with no check against
         // the declared type.
         if(_field == null || _field.getTypeCode() != 76 && _field.getTypeCode() != 91) {
            throw new IllegalArgumentException("No such object field");
         }

         // A null value is not stored; writeFields writes the null tag for a field with no entry.
         if(_val != null) {
            this.fields.put(_field, _val);
         }

      }

      /**
       * Writes nothing; stored values reach the stream only through writeFields.
       */
      @Deprecated
      public void write(ObjectOutput out) throws IOException {
      }
   }

   /**
    * Public view returned by putFields, with one put per primitive type plus one for objects, each
    * taking the field name.
    */
   public abstract static class PutField {
      public abstract void put(String name, boolean val);

      public abstract void put(String name, char val);

      public abstract void put(String name, byte val);

      public abstract void put(String name, short val);

      public abstract void put(String name, int val);

      public abstract void put(String name, long val);

      public abstract void put(String name, float val);

      public abstract void put(String name, double val);

      public abstract void put(String name, Object val);

      @Deprecated
      public abstract void write(ObjectOutput out) throws IOException;
   }
}
