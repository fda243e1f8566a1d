/*
 * Reads a serialization stream back into objects. readObject and readUnshared go through
 * readValidated to readObjectImpl, which dispatches on each type byte and registers every new
 * object, string, class and descriptor in the objectHandleBuffer handle table so that later back
 * references resolve. Instances are rebuilt class by class, from the topmost resolved class down.
 * Primitive reads made by user code pass through internal_available, which loads each block-data
 * record into blockData on demand and pushes any other type byte back into the pushback stream.
 * While one class's data is read, currObj, currOsc and currOscLocal hold the context that
 * defaultReadObject, readFields and registerValidation need, and they are restored afterwards so
 * nested objects don't disturb it.
 */
package java.io;

import COM.velvivia.PercClassLoader.PercClass;
import COM.velvivia.PercClassLoader.RuntimePercLoader;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

public class ObjectInputStream extends InputStream implements ObjectInput,
        ObjectStreamConstants {
    /**
     * Holds the bytes of the current block-data record. internal_available replaces its buf, count
     * and pos directly when it loads the next record, and readLine steps pos back by one to unread
     * a byte.
     */
    public ByteArrayInputStream blockData;
    /**
     * Reads primitives out of blockData. The public read methods use it while block mode is on and
     * the current block still has bytes.
     */
    public DataInputStream blockDataIn;
    /**
     * Raw reader over the pushback stream. It reads type-byte payloads, descriptors, default field
     * values and array contents, none of which are wrapped in block records.
     */
    public DataInputStream dataIn;
    /**
     * Lets the reader look at the next type byte and put it back when it is not the kind expected,
     * as internal_available, getPotential and skipToBlockEnd do.
     */
    private PushbackInputStream dataInPush;
    /**
     * Handle table: index i holds the object registered by the i-th newHandle call since the last
     * reset. A wire handle maps to index handle - baseWireHandle.
     */
    public Vector objectHandleBuffer;
    /**
     * Pending validation callbacks, kept in descending priority order by registerValidation.
     */
    public Vector validationBuffer;
    /**
     * Object whose class data is being read; readObjectImpl sets it, together with currOsc (stream
     * descriptor) and currOscLocal (local descriptor), and restores the previous values in its
     * finally block.
     */
    private Object currObj;
    private ObjectStreamClass currOsc;
    private ObjectStreamClass currOscLocal;
    /**
     * The GetFieldImpl most recently built by readFields.
     */
    private ObjectInputStream.GetFieldImpl get_field;
    /**
     * Length of a block whose header available() has already consumed, or 0. potential_set tells
     * internal_available to use this length instead of reading another header.
     */
    private int potential_available;
    private boolean potential_set;
    /**
     * When true, each object finished by readObjectImpl is passed through resolveObject. Only
     * enableResolveObject changes it.
     */
    private boolean enableResolve;
    /**
     * Set by the protected constructor so that readObject delegates to readObjectOverride.
     */
    public boolean enableReadObjectOverride;
    /**
     * When true, the primitive read methods take their data from block records. readObjectImpl
     * sets it for each class it reads (on for readObject data, from the descriptor for
     * readExternal) and restores it afterwards.
     */
    private boolean useBlockExtRead;
    /**
     * True while skipField reads an object value, so that a TC_OBJECT whose class didn't resolve
     * is skipped instead of raising ClassNotFoundException.
     */
    private boolean inSkipField;
    /**
     * Nesting depth of readValidated, so that validations run, and are cleared, only at the
     * outermost level.
     */
    private int readDepth;
    /**
     * Stored in GetFieldImpl's table for a field that was read as null. A Hashtable can't hold
     * null values, and a missing entry already means the field was defaulted.
     */
    private static final Object myNull = new Object();
    /**
     * Scratch buffer for decoding primitive arrays in chunks of ARRAYDATA_MAX_LEN bytes.
     */
    byte[] arr_buf;
    /**
     * Chunk size. It is a multiple of 2, 4 and 8, so no char, short, int, float, long or double
     * element straddles two chunks.
     */
    private final static short ARRAYDATA_MAX_LEN = 1024;

    /**
     * Only subclasses are checked for a permission. The streams are then built and the header is
     * read at once, so four bytes are taken from in_stream before the constructor returns, and a
     * wrong header fails here.
     */
    public ObjectInputStream(InputStream in_stream) throws IOException {
        if (getClass() != ObjectInputStream.class) {
            try {
                SecurityManager sm = System.getSecurityManager();

                if (null != sm) {
                    // A subclass that overrides readFields or readUnshared
                    // needs the subclass implementation permission.

                    boolean overriddenMethod = false;

                    PercClass thisPClass = PercClass
                            .getPercClass(getClass());
                    COM.velvivia.PercClassLoader.Method readFieldsMethod = thisPClass
                            .findMethod("readFields()Ljava/io/ObjectInputStream$GetField;");

                    // A declaring class other than ObjectInputStream is taken to mean a subclass
                    // overrides the method.
                    if (readFieldsMethod.perc_class.jl_class != ObjectInputStream.class) {
                        overriddenMethod = true;
                    } else {
                        COM.velvivia.PercClassLoader.Method readUnsharedMethod = thisPClass
                                .findMethod("readUnshared()Ljava/lang/Object;");

                        if (readUnsharedMethod.perc_class.jl_class != ObjectInputStream.class) {
                            overriddenMethod = true;
                        }
                    }
                    if (overriddenMethod) {
                        sm.checkPermission(SUBCLASS_IMPLEMENTATION_PERMISSION);
                    }
                }
            } catch (NoSuchMethodError nsme) {
                // a missing method is ignored
            }
        }
        // Construction order matters: dataIn reads through the pushback stream, so bytes the type
        // checks push back are seen again by dataIn.
        dataInPush = new PushbackInputStream(in_stream);
        dataIn = new DataInputStream(dataInPush);
        validationBuffer = new Vector();
        objectHandleBuffer = new Vector();
        // An empty block buffer makes the first internal_available call read a header from the
        // stream.
        blockData = new ByteArrayInputStream(new byte[0]);
        blockDataIn = new DataInputStream(blockData);
        arr_buf = new byte[ARRAYDATA_MAX_LEN];
        // Top-level primitive reads expect block-data records until readObjectImpl changes the
        // mode for a class.
        useBlockExtRead = true;
        readStreamHeader();
    }

    /**
     * For subclasses that replace reading entirely. It checks SUBCLASS_IMPLEMENTATION_PERMISSION,
     * refuses direct use by ObjectInputStream itself and creates none of the streams, so
     * readObject goes to readObjectOverride.
     */
    protected ObjectInputStream() throws IOException, SecurityException {
        SecurityManager sm = System.getSecurityManager();

        if (null != sm) {
            sm.checkPermission(SUBCLASS_IMPLEMENTATION_PERMISSION);
        }

        if (getClass() == ObjectInputStream.class) {
            throw new IOException();
        }
        enableReadObjectOverride = true;
    }

    /**
     * After the protected constructor, this delegates to readObjectOverride. Otherwise it reads a
     * shared object, which may be a back reference to one read earlier.
     */
    public final Object readObject() throws IOException, ClassNotFoundException {
        if (enableReadObjectOverride == true) {
            return readObjectOverride();
        } else {
            return readValidated(true);
        }
    }

    /**
     * shared=false makes a TC_REFERENCE in this top position an InvalidObjectException. Values
     * nested inside the object are read by the usual rules.
     */
    public Object readUnshared() throws IOException, ClassNotFoundException {
        return readValidated(false);
    }

    // The validations registered while a graph is read run once, when the
    // outermost read returns, and are dropped then or when it fails.
    private synchronized Object readValidated(boolean shared)
            throws IOException, ClassNotFoundException {
        // Incremented before the read, so nested reads made from a class's readObject method see a
        // depth above 1 and leave the validations to the outermost call.
        readDepth++;
        try {
            Object obj = readObjectImpl(shared);
            // Callbacks run in buffer order, highest priority first. An exception from one stops
            // the rest, and the finally block still clears the buffer.
            if (readDepth == 1) {
                for (int i = 0; i < validationBuffer.size(); i++)
                    ((ValidationElem) validationBuffer.elementAt(i)).oiv
                            .validateObject();
            }
            return obj;
        } finally {
            // The depth is decremented on both success and failure. Clearing at zero stops
            // callbacks from one graph leaking into the next.
            if (--readDepth == 0)
                validationBuffer.removeAllElements();
        }
    }

    /**
     * Reads the current class's default field data. It walks the written fields in order and, for
     * each, searches the local fields by name. Example: written [a:I, b:J, c:L] and local [a:I,
     * c:L]: a matches local 0 and i becomes 1, b finds no match so its 8 bytes are skipped, and c
     * matches local 1.
     */
    public synchronized void defaultReadObject() throws IOException,
            ClassNotFoundException {
        // Valid only while readObjectImpl is reading some class's data.
        if ((currObj == null) || (currOsc == null) || (currOscLocal == null))
            throw new NotActiveException();

        // The written fields drive the loop, because their order and types define what is in the
        // stream. The local fields only decide where each value goes.
        ObjectStreamField[] sfs_write = currOsc.getSerializableFields();
        ObjectStreamField[] sfs_read = currOscLocal.getSerializableFields();

        // i is where the next name search starts. After a match it moves past the matched local
        // field, so a local field listed before an earlier match is never found.
        int i = 0;
        int count = sfs_write.length;
        int num_read = sfs_read.length;

        for (int j = 0; j < count; j++) {
            String name_of_field = sfs_write[j].name;
            byte type = sfs_write[j].type;
            int k = i;

            for (; k < num_read; k++) {
                if (!name_of_field.equals(sfs_read[k].name))
                    continue;

                // A local field without a slot (offset -1) is treated like no match, so its value
                // is skipped.
                if (sfs_read[k].offset == -1) {
                    k = num_read; // no field to assign to
                    break;
                }

                // Switching on the written type code keeps the bytes consumed in step with the
                // stream. validateFieldTypes has already rejected primitive type mismatches
                // between same-named fields.
                switch ((char) (type & 0xff)) {
                case 'L':
                case '[':
                    Object obj = null;
                    obj = readObjectImpl(sfs_read[k].shared);

                    // The stream may name any class, so the value's runtime class is checked
                    // against the local field type before it is stored. A null value always
                    // passes.
                    if ((obj != null)
                            && !sfs_read[k].type_class.isAssignableFrom(obj
                                    .getClass())) {
                        throw new ClassCastException("cannot assign instance"
                                + " of " + obj.getClass().getName()
                                + " to field " + currOscLocal.getName() + "."
                                + sfs_read[k].name + " of type "
                                + sfs_read[k].type_class.getName()
                                + " in instance of "
                                + currObj.getClass().getName());
                    }

                    set(currObj, obj, sfs_read[k].offset);
                    break;
                case 'B':
                    // Default field values sit outside block records, so they are read from dataIn
                    // directly.
                    int n1 = dataIn.readByte();
                    setByte(currObj, (byte) n1, sfs_read[k].offset);
                    break;
                case 'C':
                    int n2 = dataIn.readChar();
                    setChar(currObj, (char) n2, sfs_read[k].offset);
                    break;
                case 'S':
                    int n3 = dataIn.readShort();
                    setShort(currObj, (short) n3, sfs_read[k].offset);
                    break;
                case 'D':
                    double n4 = dataIn.readDouble();
                    setDouble(currObj, n4, sfs_read[k].offset);
                    break;
                case 'F':
                    float n5 = dataIn.readFloat();
                    setFloat(currObj, n5, sfs_read[k].offset);
                    break;
                case 'I':
                    int n6 = dataIn.readInt();
                    setInt(currObj, n6, sfs_read[k].offset);
                    break;
                case 'J':
                    long n7 = dataIn.readLong();
                    setLong(currObj, n7, sfs_read[k].offset);
                    break;
                case 'Z':
                    boolean n8 = dataIn.readBoolean();
                    setBoolean(currObj, n8, sfs_read[k].offset);
                    break;
                default:
                    throw new IOException("unknown field type "
                            + sfs_write[j].type);
                }

                // The next written field is searched for after this local field.
                i = k + 1;
                break;
            }

            // k reaches num_read both when no local field has the name and after the offset -1
            // case. skipField then consumes the value so the next written field starts at the
            // right byte.
            if (k == num_read)
                skipField(type);
        }
    }

    public synchronized void registerValidation(ObjectInputValidation oiv,
            int prio) throws NotActiveException, InvalidObjectException {
        // Callbacks may only be registered while a class's data is being read.
        if ((null == currObj) || (null == currOsc) || (null == currOscLocal))
            throw new NotActiveException();

        if (oiv == null)
            throw new InvalidObjectException("Null is not a valid callback"
                    + " object");

        ValidationElem elem = new ValidationElem(oiv, prio);
        int count = validationBuffer.size();

        for (int i = 0; i < count; i++) {
            // Strictly greater keeps earlier registrations ahead of later ones with the same
            // priority. Example: with [5, 3], registering 4 inserts at index 1 giving [5, 4, 3];
            // another 5 then also goes to index 1, after the first 5.
            if (prio > ((ValidationElem) validationBuffer.elementAt(i)).priority) {
                validationBuffer.insertElementAt(elem, i);
                return;
            }
        }

        validationBuffer.addElement(elem);
    }

    /**
     * In block mode a byte comes from the current block, and -1 means end of stream. When the next
     * item is not block data (avail 0), the byte is read from the raw stream instead.
     */
    public synchronized int read() throws IOException {
        if (useBlockExtRead == true) {
            int avail = internal_available();

            if (avail == -1) {
                return -1;
            }

            if (avail > 0) {
                return blockDataIn.read();
            }
        }

        return dataIn.read();
    }

    /**
     * Returns at most the bytes left in the current block, so a short count doesn't mean the data
     * is finished.
     */
    public synchronized int read(byte[] buf, int off, int len)
            throws IOException {
        if (useBlockExtRead == true) {
            int avail = internal_available();

            if (avail == -1) {
                return -1;
            }

            if (avail > 0) {
                return blockDataIn.read(buf, off, len);
            }
        }

        return dataIn.read(buf, off, len);
    }

    public int available() throws IOException {
        // With bytes left in the current block, that count is the answer.
        if (blockData.available() == 0) {
            // Otherwise the next block header is peeked only once. getPotential consumes it, so
            // potential_set tells internal_available to take this length rather than read another
            // header. Example: a short header with length byte 16 makes this return 16.
            if (potential_available == 0) {
                // With nothing buffered in the pushback stream, no header is read and 0 is
                // reported.
                if (dataInPush.available() == 0) {
                    return 0;
                }

                potential_available = getPotential();

                if (potential_available != 0)
                    potential_set = true;
            }

            return potential_available;
        } else
            return blockData.available();
    }

    /**
     * Only the chain under dataIn is closed. The block buffer, handle table and validation list
     * are dropped with it.
     */
    public void close() throws IOException {
        blockData = null;
        blockDataIn = null;
        objectHandleBuffer = null;
        validationBuffer = null;
        dataIn.close();
    }

    /**
     * The typed readers share one pattern: -1 from internal_available is end of stream and raises
     * EOFException, a positive count reads from the current block, and 0 falls through to the raw
     * stream.
     */
    public synchronized boolean readBoolean() throws IOException {
        if (useBlockExtRead == true) {
            int avail = internal_available();

            if (avail == -1)
                throw new EOFException();

            if (avail > 0)
                return blockDataIn.readBoolean();
        }

        return dataIn.readBoolean();
    }

    public synchronized byte readByte() throws IOException {
        if (useBlockExtRead == true) {
            int avail = internal_available();

            if (avail == -1)
                throw new EOFException();

            if (avail > 0)
                return blockDataIn.readByte();
        }

        return dataIn.readByte();
    }

    public synchronized int readUnsignedByte() throws IOException {
        if (useBlockExtRead == true) {
            int avail = internal_available();

            if (avail == -1)
                throw new EOFException();

            if (avail > 0)
                return blockDataIn.readUnsignedByte();
        }

        return dataIn.readUnsignedByte();
    }

    public synchronized short readShort() throws IOException {
        if (useBlockExtRead == true) {
            int avail = internal_available();

            if (avail == -1)
                throw new EOFException();

            if (avail > 0)
                return blockDataIn.readShort();
        }

        return dataIn.readShort();
    }

    public synchronized int readUnsignedShort() throws IOException {
        if (useBlockExtRead == true) {
            int avail = internal_available();

            if (avail == -1)
                throw new EOFException();

            if (avail > 0)
                return blockDataIn.readUnsignedShort();
        }

        return dataIn.readUnsignedShort();
    }

    public synchronized char readChar() throws IOException {
        if (useBlockExtRead == true) {
            int avail = internal_available();

            if (avail == -1)
                throw new EOFException();

            if (avail > 0)
                return blockDataIn.readChar();
        }

        return dataIn.readChar();
    }

    public synchronized int readInt() throws IOException {
        if (useBlockExtRead == true) {
            int avail = internal_available();

            if (avail == -1)
                throw new EOFException();

            if (avail > 0)
                return blockDataIn.readInt();
        }

        return dataIn.readInt();
    }

    public synchronized long readLong() throws IOException {
        if (useBlockExtRead == true) {
            int avail = internal_available();

            if (avail == -1)
                throw new EOFException();

            if (avail > 0)
                return blockDataIn.readLong();
        }

        return dataIn.readLong();
    }

    public synchronized float readFloat() throws IOException {
        if (useBlockExtRead == true) {
            int avail = internal_available();

            if (avail == -1)
                throw new EOFException();

            if (avail > 0)
                return blockDataIn.readFloat();
        }

        return dataIn.readFloat();
    }

    public synchronized double readDouble() throws IOException {
        if (useBlockExtRead == true) {
            int avail = internal_available();

            if (avail == -1)
                throw new EOFException();

            if (avail > 0)
                return blockDataIn.readDouble();
        }

        return dataIn.readDouble();
    }

    public void readFully(byte[] buf) throws IOException {
        readFully(buf, 0, buf.length);
    }

    /**
     * Keeps copying from successive block records until len bytes are in buf. Example: len 100
     * with 60 bytes left in the block copies 60, loads the next record and copies 40 more.
     */
    public synchronized void readFully(byte[] buf, int offset, int len)
            throws IOException {
        if (useBlockExtRead == true) {
            int avail;

            while (((avail = internal_available()) != -1) && (len > 0)) {
                int skipped;

                // avail 0 means the next byte starts a non-block item, and it is read here as raw
                // data.
                if (avail == 0)
                    skipped = dataIn.read(buf, offset, len);
                else
                    skipped = blockDataIn.read(buf, offset, len);

                len -= skipped;
                offset += skipped;
            }

            // The stream ended before len bytes arrived.
            if (len > 0)
                throw new EOFException();
        } else
            dataIn.readFully(buf, offset, len);
    }

    public synchronized int skipBytes(int n) throws IOException {
        if (useBlockExtRead == true) {
            int avail = internal_available();

            // When the current block holds fewer than n bytes, it is drained and skipping
            // continues across the following records. Example: avail 10 and n 25 skip 10, load the
            // next record and skip up to 15 more; the result is the total actually skipped.
            if (avail < n) {
                int skipped = blockDataIn.skipBytes(avail);
                int total = skipped;
                int remaining = n - skipped;
                int x_avail;

                while (((x_avail = internal_available()) != -1)
                        && (remaining > 0)) {
                    int x_skipped;

                    if (x_avail == 0)
                        x_skipped = dataIn.skipBytes(remaining);
                    else
                        x_skipped = blockDataIn.skipBytes(remaining);

                    total += x_skipped;
                    remaining -= x_skipped;
                }

                return total;
            } else {
                return blockDataIn.skipBytes(n);
            }
        } else {
            return dataIn.skipBytes(n);
        }
    }

    @Deprecated
    public synchronized String readLine() throws IOException {
        // Collects bytes as chars up to '\n', '\r' or "\r\n", or end of stream; the terminator
        // isn't returned. Reading starts in the current block and moves to the raw stream when the
        // blocks run out.
        StringBuffer strbuf = new StringBuffer(256);
        InputStream currStream;

        if ((useBlockExtRead == true) && (internal_available() > 0))
            currStream = blockDataIn;
        else
            currStream = dataInPush;

        for (;;) {
            int num_char = currStream.read();

            // At the end of the current source, a newly loaded block lets reading go on, a
            // non-block item switches to the raw stream, and end of stream ends the line.
            if (num_char == -1) {
                int avail = internal_available();

                if (avail == 0)
                    currStream = dataInPush;
                else if (avail < 1)
                    break;
            } else if (num_char == '\n')
                break;
            else {
                // After '\r' one byte is peeked. Anything but '\n' is returned to its source, by
                // unread on the pushback stream or by stepping blockData.pos back, which works
                // because blockDataIn reads straight from blockData.
                if (num_char == '\r') {
                    if (((num_char = currStream.read()) != '\n')
                            && (num_char != -1)) {
                        if (currStream == dataInPush)
                            dataInPush.unread(num_char);
                        else
                            blockData.pos--;
                    }

                    break;
                }

                strbuf.append((char) num_char);
            }
        }

        return strbuf.toString();
    }

    public synchronized String readUTF() throws IOException {
        // The check runs whatever the block mode, and -1 means the stream has ended.
        int avail = internal_available();
        String j_str;

        if (avail == -1)
            throw new EOFException();

        if (avail > 0) {
            // With a block active, a DataInputStream wrapper reads the UTF length and bytes
            // through this stream's own block-aware read methods, so the string may span block
            // records.
            j_str = new DataInputStream(this).readUTF();
        } else
            j_str = dataIn.readUTF();

        return j_str;
    }

    /**
     * Uses the same name matching as defaultReadObject, but values are collected in a new
     * GetFieldImpl keyed by the local field rather than stored in the object. The local offset
     * isn't consulted here, and unmatched written fields are skipped.
     */
    public GetField readFields() throws IOException, ClassNotFoundException {
        if ((currObj == null) || (currOsc == null) || (currOscLocal == null))
            throw new NotActiveException();

        get_field = new GetFieldImpl(currOscLocal);

        ObjectStreamField[] sfs_write = currOsc.getSerializableFields();
        ObjectStreamField[] sfs_read = currOscLocal.getSerializableFields();

        int i = 0;
        int count = sfs_write.length;
        int num_read = sfs_read.length;

        for (int j = 0; j < count; j++) {
            String name_of_field = sfs_write[j].name;
            byte type = sfs_write[j].type;
            int k = i;

            for (; k < num_read; k++) {
                if (!name_of_field.equals(sfs_read[k].name))
                    continue;

                switch ((char) (type & 0xff)) {
                case 'L':
                case '[':
                    Object obj = null;
                    obj = readObjectImpl(sfs_read[k].shared);

                    // A null value is stored as myNull, so GetFieldImpl can tell "read as null"
                    // from "not in the stream".
                    if (obj != null)
                        get_field.fields.put(sfs_read[k], obj);
                    else
                        get_field.fields.put(sfs_read[k], myNull);

                    break;
                case 'B':
                    int n1 = dataIn.readByte();
                    // Primitive values are boxed for the table and unboxed by the typed get
                    // methods.
                    get_field.fields.put(sfs_read[k], new Byte((byte) n1));
                    break;
                case 'C':
                    int n2 = dataIn.readChar();
                    get_field.fields.put(sfs_read[k], new Character((char) n2));
                    break;
                case 'S':
                    int n3 = dataIn.readShort();
                    get_field.fields.put(sfs_read[k], new Short((short) n3));
                    break;
                case 'D':
                    double n4 = dataIn.readDouble();
                    get_field.fields.put(sfs_read[k], new Double(n4));
                    break;
                case 'F':
                    float n5 = dataIn.readFloat();
                    get_field.fields.put(sfs_read[k], new Float(n5));
                    break;
                case 'I':
                    int n6 = dataIn.readInt();
                    get_field.fields.put(sfs_read[k], new Integer(n6));
                    break;
                case 'J':
                    long n7 = dataIn.readLong();
                    get_field.fields.put(sfs_read[k], new Long(n7));
                    break;
                case 'Z':
                    boolean n8 = dataIn.readBoolean();
                    get_field.fields.put(sfs_read[k], new Boolean(n8));
                    break;
                default:
                    throw new IOException("unknown field type "
                            + sfs_write[j].type);
                }

                i = k + 1;
                break;
            }

            if (k == num_read)
                skipField(type);
        }

        return get_field;
    }

    protected Class<?> resolveClass(ObjectStreamClass osc) throws IOException,
            ClassNotFoundException {
        Class resolved_class = null;
        // a private class loader, if there is one, resolves the class
        ClassLoader loader = getClassLoader();
        RuntimePercLoader perc_loader = null;
        String typeName = osc.getName();

        // Names starting with '[' are array descriptors. They are created through the PercClass
        // linker when a runtime loader exists, and taken from the descriptor otherwise.
        if (typeName.charAt(0) == '[') {
            perc_loader = getRuntimePercLoader();

            if (perc_loader == null)
                resolved_class = osc.forClass();
            else
                resolved_class = perc_loader.getLinker().createArray(
                        perc_loader, typeName, true).getJLClass();
        } else if (loader != null) {
            try {
                resolved_class = loader.loadClass(typeName);
            } catch (ClassNotFoundException cnfe) {
                // fall back to the class of the descriptor
                resolved_class = osc.forClass();
            }
        } else {
            resolved_class = osc.forClass();
        }

        // Every path may end in null, which becomes ClassNotFoundException.
        // readClassDescriptorHierarchy catches that and records null as the descriptor's class.
        if (resolved_class == null)
            throw new ClassNotFoundException(osc.getName());

        return resolved_class;
    }

    protected Class<?> resolveProxyClass(String[] interfaces)
            throws IOException, ClassNotFoundException {
        // Interfaces are loaded without initialization through the private loader or, lacking one,
        // the system loader. They are then combined into one proxy class.
        ClassLoader loader = getClassLoader();

        if (loader == null)
            loader = ClassLoader.getSystemClassLoader();

        Class[] clsArr = new Class[interfaces.length];

        for (int i = 0; i < clsArr.length; i++)
            clsArr[i] = Class.forName(interfaces[i], false, loader);

        try {
            return Proxy.getProxyClass(loader, clsArr);
        } catch (IllegalArgumentException iae) {
            // Proxy's IllegalArgumentException is kept as the cause of the ClassNotFoundException.
            throw new ClassNotFoundException(null, iae);
        }
    }

    /**
     * By default each object is kept as it is. This is called only while enableResolve is set, and
     * a different return value also replaces the object in the handle table.
     */
    protected Object resolveObject(Object obj) throws IOException {
        return obj;
    }

    protected boolean enableResolveObject(boolean enable)
            throws SecurityException {
        // Only turning substitution on needs the enableSubstitution permission. The previous
        // setting is returned so the caller can restore it.
        if (enable == true) {
            SecurityManager smngr = System.getSecurityManager();

            if (smngr != null) {
                smngr.checkPermission(new SerializablePermission(
                        "enableSubstitution"));
            }
        }

        boolean oldValue = enableResolve;
        enableResolve = enable;

        return oldValue;
    }

    protected void readStreamHeader() throws IOException,
            StreamCorruptedException {
        // Short-circuit evaluation leaves the version unread when the magic number is wrong.
        if ((dataIn.readShort() != STREAM_MAGIC)
                || (dataIn.readShort() != STREAM_VERSION))
            throw new StreamCorruptedException("invalid stream header");
    }

    /**
     * By default this returns null. Subclasses built with the protected constructor supply the
     * real reading.
     */
    public Object readObjectOverride() throws IOException,
            ClassNotFoundException {
        return null;
    }

    protected ObjectStreamClass readClassDescriptor() throws IOException,
            ClassNotFoundException {
        ObjectStreamField[] fields;
        // Descriptor layout: name (UTF), serialVersionUID (long), flags (byte) and field count
        // (short), then for each field a type code, a name and, for object and array fields, a
        // type string.
        String name = dataIn.readUTF();
        long serialVersionUID = dataIn.readLong();
        byte flags = dataIn.readByte();
        short field_count = dataIn.readShort();

        // A negative count is rejected before it can size an array. Because the count is a short,
        // at most 32767 fields can be described.
        if (field_count < 0)
            throw new StreamCorruptedException("invalid field count "
                    + field_count);

        if (field_count == 0)
            fields = ObjectStreamClass.NO_FIELDS;
        else
            fields = new ObjectStreamField[field_count];

        // The descriptor is created before its fields are read, and the loop below fills the same
        // array that is passed here.
        ObjectStreamClass osc = new ObjectStreamClass(name, serialVersionUID,
                fields, flags, null);

        for (int i = 0; i < fields.length; i++) {
            byte f_type = dataIn.readByte();
            String f_name = dataIn.readUTF();
            String c_name = null;

            // Type strings are read as objects, so each may be a back reference, and each new one
            // takes a handle. readClassDescriptorHierarchy reserves the descriptor's handle first
            // so that numbering follows stream order.
            if (((char) (f_type & 0xff) == '[')
                    || ((char) (f_type & 0xff) == 'L'))
                c_name = (String) readObjectImpl(true);

            fields[i] = new ObjectStreamField(f_name, f_type, c_name);
        }

        return osc;
    }

    /*
     * routine used to skip objects' extra data
     */
    private synchronized void skipToBlockEnd() throws IOException,
            ClassNotFoundException {
        // Drains what is left of the current block first.
        int avail = internal_available();

        if (avail > 0)
            skipBytes(avail);

        // Reads type bytes up to TC_ENDBLOCKDATA. Block records and whole objects are consumed,
        // and objects still receive handles, which keeps later back references aligned; other
        // bytes are dropped one at a time.
        for (int type = dataInPush.read(); type != TC_ENDBLOCKDATA; type = dataInPush.read()) {
            checkResetException(type);

            // The marker is pushed back so that internal_available reads it together with its
            // length and loads the block to be skipped.
            if ((type == TC_BLOCKDATA) || (type == TC_BLOCKDATALONG)) {
                dataInPush.unread(type);
                avail = internal_available();

                if (avail > 0)
                    skipBytes(avail);
            } else if ((type == TC_OBJECT) || (type == TC_CLASSDESC)
                    || (type == TC_REFERENCE) || (type == TC_NULL)
                    || (type == TC_CLASS) || (type == TC_STRING)
                    || (type == TC_ARRAY) || (type == TC_ENUM)
                    || (type == TC_LONGSTRING) || (type == TC_PROXYCLASSDESC)) {
                // The type byte is pushed back so readObjectImpl sees the complete item.
                dataInPush.unread(type);
                readObjectImpl(true);
            }

            else if (type == -1) {
                throw new EOFException();
            }

        }
    }

    /**
     * Consumes a block header and returns its length. When the next item is not block data, its
     * type byte is pushed back and 0 is returned; at end of stream 0 is returned and nothing is
     * pushed back.
     */
    private synchronized int getPotential() throws IOException {
        int val = checkResetException(dataInPush.read());
        int avail = 0;

        if ((val == TC_BLOCKDATA) || (val == TC_BLOCKDATALONG)) {
            // Short records carry a one-byte unsigned length and long records a four-byte int. A
            // negative int length means the stream is corrupt.
            if ((byte) val == TC_BLOCKDATA)
                avail = dataIn.readByte() & 0xff;
            else
                avail = dataIn.readInt();

            if (avail < 0)
                throw new StreamCorruptedException("invalid block data length "
                        + avail);
        } else if (val != -1)
            dataInPush.unread(val);

        return avail;
    }

    /**
     * Returns the bytes left in the current block, loading the next record when the block is
     * empty. It returns -1 at end of stream and 0 when the next item is something else, whose type
     * byte is pushed back.
     */
    private synchronized int internal_available() throws IOException {
        if (blockData.available() == 0) {
            int avail = potential_available;
            byte[] buf = null;

            // potential_set means available() has already consumed the header, so the length it
            // stored is used.
            if (potential_set == false) {
                int type = checkResetException(dataInPush.read());

                if ((type == TC_BLOCKDATA) || (type == TC_BLOCKDATALONG)) {
                    if ((byte) type == TC_BLOCKDATA)
                        avail = dataIn.readByte() & 0xff;
                    else
                        avail = dataIn.readInt();

                    if (avail < 0)
                        throw new StreamCorruptedException(
                                "invalid block data length " + avail);
                } else if (type == -1) {
                    return -1;
                } else {
                    dataInPush.unread(type);
                }
            }

            // A zero-length record or a non-block item leaves blockData empty.
            if (avail == 0)
                return 0;

            // The whole record is read at once and installed by replacing blockData's protected
            // buf, count and pos, which this class can reach from within java.io. Example: a long
            // header with length 3000 loads 3000 bytes.
            buf = new byte[avail];
            dataIn.readFully(buf, 0, avail);
            blockData.buf = buf;
            blockData.count = avail;
            blockData.pos = 0;
            // Clearing the peek state makes the next empty buffer read a fresh header.
            potential_set = false;
            potential_available = 0;
        }

        return blockData.available();
    }

    /**
     * The handle is already offset by baseWireHandle. A handle outside the table raises Vector's
     * ArrayIndexOutOfBoundsException.
     */
    private Object getObject(int handle) {
        return objectHandleBuffer.elementAt(handle);
    }

    /**
     * Returns the new entry's index, so the first registration after a reset gets 0, which matches
     * wire handle baseWireHandle.
     */
    private int newHandle(Object obj) {
        objectHandleBuffer.addElement(obj);
        return objectHandleBuffer.size() - 1;
    }

    /**
     * Applied to type bytes. TC_RESET clears the handle table and returns the byte after it.
     * TC_EXCEPTION reads the writer's exception object into a fresh table and throws it inside
     * WriteAbortedException. Any other value is returned unchanged.
     */
    private int checkResetException(int val) throws IOException {
        if (val == TC_RESET) {
            objectHandleBuffer.removeAllElements();
            // The byte returned here isn't checked for a second reset.
            return dataInPush.read();
        } else if (val == TC_EXCEPTION) {
            objectHandleBuffer.removeAllElements();
            Exception ex;
            try {
                ex = (Exception) readObjectImpl(true);
            } catch (ClassNotFoundException cnfe) {
                throw new IOException();
            }
            // Cleared again so that handles registered while the exception was read don't survive.
            objectHandleBuffer.removeAllElements();
            throw new WriteAbortedException("writing aborted", ex);
        }

        return val;
    }

    /**
     * Consumes the data of an object whose class didn't resolve, guided only by the stream
     * descriptors.
     */
    private void skipObject(ObjectStreamClass osc) throws IOException,
            ClassNotFoundException {
        // superclass data comes first in the stream
        if (osc.getSuperclass() != null)
            skipObject(osc.getSuperclass());
        // Field values are skipped by their written type codes.
        ObjectStreamField[] sfs_write = osc.getSerializableFields();

        for (int i = 0; i < sfs_write.length; i++)
            skipField(sfs_write[i].type);
        // A class with writeObject also wrote optional data, up to an end marker.
        if (osc.hasWriteObject())
            skipToBlockEnd();
    }

    /**
     * Consumes one field value by its type code: 1 byte for B and Z, 2 for C and S, 4 for F and I,
     * 8 for D and J, a whole object for L and [, and 4 bytes for any other code.
     */
    private void skipField(byte type) throws IOException,
            ClassNotFoundException {
        switch (type) {
        case 'B':
        case 'Z':
            dataIn.skip(1);
            break;
        case 'C':
        case 'S':
            dataIn.skip(2);
            break;
        case 'D':
        case 'J':
            dataIn.skip(8);
            break;
        case 'F':
        case 'I':
            dataIn.skip(4);
            break;
        case 'L':
        case '[':
            // The flag is saved and restored rather than cleared, so nested skips keep it set
            // until the outermost one ends.
            boolean saved_state = inSkipField;
            inSkipField = true;
            readObjectImpl(true);
            inSkipField = saved_state;
            break;
        default:
            dataIn.skip(4);
        }
    }

    // calls a class's readObject or readObjectNoData method
    private native void invokeReadObject(Object obj, Method m, boolean no_data)
            throws Throwable;

    /**
     * Returns the class loader of the runtime PercClass loader, or null when there is none.
     * resolveClass and resolveProxyClass each handle null in their own way.
     */
    private ClassLoader getClassLoader() {
        RuntimePercLoader perc_loader = getRuntimePercLoader();

        if (perc_loader != null)
            return perc_loader.getClassLoader();

        return null;
    }

    /**
     * Reads one complete item at the current position, whatever its kind, and returns it after
     * registering its handle. shared=false forbids only a back reference at this position.
     */
    public final synchronized Object readObjectImpl(boolean shared)
            throws IOException, ClassNotFoundException {
        // Each item starts with one type byte, read after any reset or exception markers have been
        // handled.
        byte type = (byte) checkResetException(dataInPush.read());

        // Block data where an object is expected raises OptionalDataException with the block
        // length. The block's bytes stay unread.
        if (type == TC_BLOCKDATA) {
            throw new OptionalDataException(dataIn.readByte() & 0xff);
        } else if (type == TC_BLOCKDATALONG) {
            throw new OptionalDataException(dataIn.readInt());
        } else if (type == TC_NULL) {
            return null;
        } else if (type == TC_REFERENCE) {
            // An unshared read may not return an object that was read before.
            if (shared == false)
                throw new InvalidObjectException("cannot read"
                        + " back reference" + " as unshared");

            // Example: wire handle baseWireHandle + 2 selects the third registered object.
            int handle = dataIn.readInt() - baseWireHandle;
            return getObject(handle);
        } else if (type == TC_CLASS) {
            // The descriptor takes its handle first, and the Class takes the next one.
            ObjectStreamClass osc = (ObjectStreamClass) readObjectImpl(true);
            Class cls = osc.forClass();
            newHandle(cls);
            return cls;
        } else if (type == TC_CLASSDESC) {
            return readClassDescriptorHierarchy();
        } else if (type == TC_PROXYCLASSDESC) {
            // A proxy descriptor is an interface count and that many interface names, followed by
            // an annotation and a superclass descriptor.
            int num_intfs = dataIn.readInt();

            if (num_intfs < 0)
                throw new StreamCorruptedException("invalid interface count "
                        + num_intfs);

            String[] class_names = new String[num_intfs];

            for (int i = 0; i < class_names.length; i++)
                class_names[i] = dataIn.readUTF();

            // The descriptor comes from the local proxy class, not from stream data, and takes the
            // next handle.
            Class proxyclass = resolveProxyClass(class_names);
            ObjectStreamClass proxy_osc = ObjectStreamClass
                    .lookup(proxyclass);
            newHandle(proxy_osc);
            // TC_NULL bytes in the class annotation are passed over; anything other than the end
            // marker is corrupt.
            type = dataIn.readByte();

            while (type == TC_NULL)
                type = dataIn.readByte();

            if (type != TC_ENDBLOCKDATA)
                throw new StreamCorruptedException();

            try {
                // The superclass descriptor is read to keep the stream in step. A
                // ClassNotFoundException there leaves the superclass unset.
                proxy_osc.setSuperclass((ObjectStreamClass) readObjectImpl(true));
            } catch (ClassNotFoundException cnfe) {
            }

            return proxy_osc;
        } else if (type == TC_STRING) {
            String j_str = dataIn.readUTF();
            newHandle(j_str);
            return j_str;
        } else if (type == TC_LONGSTRING) {
            // Long strings carry an 8-byte length, accepted only from 0 to Integer.MAX_VALUE,
            // followed by that many bytes decoded as UTF8.
            long str_len = dataIn.readLong();

            if ((str_len < 0) || (str_len > Integer.MAX_VALUE))
                throw new StreamCorruptedException("invalid string length "
                        + str_len);

            byte[] buf = new byte[(int) str_len];
            dataIn.readFully(buf);
            String j_str = new String(buf, "UTF8");
            newHandle(j_str);
            return j_str;
        } else if ((type == TC_ENUM) || (type == TC_OBJECT)) {
            Class cls = null;
            ObjectStreamClass osc = null;
            // The class part is a descriptor, either new or a back reference.
            Object obj = readObjectImpl(true);

            if (obj instanceof ObjectStreamClass) {
                osc = (ObjectStreamClass) obj;
                cls = osc.forClass();

                // An unresolved class is fatal unless a field is being skipped. In that case a
                // null handle takes the object's place and its data is consumed.
                if (cls == null) {
                    if (inSkipField == true) {
                        newHandle(null);
                        skipObject(osc);
                        return null;
                    }

                    throw new ClassNotFoundException(osc.getName());
                }
            } else {
                // A value that isn't a descriptor provides its own class and local descriptor.
                cls = obj.getClass();
                osc = ObjectStreamClass.lookup(cls);
            }

            if (type == TC_ENUM) {
                // the handle is reserved before the constant name is read
                int n_handle = newHandle(new Object());
                // The constant name is read as an object and takes the next handle. Example: an
                // enum at handle 4 has its name string at handle 5. A name with no matching
                // constant raises InvalidObjectException with the original cause.
                String enumName = (String) readObjectImpl(true);

                try {
                    obj = Enum.valueOf(cls, enumName);
                    objectHandleBuffer.setElementAt((Enum) obj, n_handle);
                    return obj;
                } catch (IllegalArgumentException iae) {
                    InvalidObjectException iox = new InvalidObjectException(
                            "enum constant " + enumName + " does "
                                    + " not exist in " + cls);
                    iox.initCause(iae);
                    throw iox;
                }
            }

            if (Proxy.isProxyClass(cls)) {
                // A proxy instance reserves a handle, reads one object and passes it to the proxy
                // class's InvocationHandler constructor. Any failure becomes InternalError.
                int n_handle = newHandle(new Object());
                Object inv_hand = readObjectImpl(true);
                Object proxy_instance = null;

                try {
                    Constructor cons = cls
                            .getConstructor(new Class[] { InvocationHandler.class });
                    proxy_instance = cons.newInstance(new Object[] { inv_hand });
                    objectHandleBuffer.setElementAt(proxy_instance, n_handle);
                } catch (Exception x) {
                    x.printStackTrace();
                    throw new InternalError(x.getMessage());
                }

                return proxy_instance;
            }

            ObjectStreamClass osc_local = ObjectStreamClass.lookup(cls);

            // Without a local descriptor, control falls to the InvalidClassException at the end of
            // this branch.
            if (osc_local == null) //class didn't implement Serializable
                ;
            else {
                try {
                    // The native newInstance is told whether the class is Externalizable. A null
                    // result is reported as a missing no-arg constructor.
                    obj = newInstance(cls, osc.isExternalizable());

                    if (obj == null)
                        throw new InvalidClassException(cls.getName()
                                + "Missing no-arg constructor for class");
                } catch (InstantiationException ex) {
                    throw new InvalidClassException(cls.getName());
                } catch (IllegalAccessException iex) {
                    throw new InvalidClassException(cls.getName()
                            + "; IllegalAccessException");
                }

                // The handle is taken before any field data is read, so back references inside the
                // object's own data resolve to this instance.
                int handle = newHandle(obj);

                if (osc.isExternalizable()) {
                    boolean temp_blockmode = useBlockExtRead;

                    // During readExternal, block mode follows the descriptor's flag. Afterwards,
                    // any unread block data up to the end marker is skipped.
                    useBlockExtRead = osc.usingBlockMode();
                    ((Externalizable) obj).readExternal(this);

                    if (useBlockExtRead == true)
                        skipToBlockEnd(); // in case the block data wasn't all read
                    useBlockExtRead = temp_blockmode;

                    // readResolve's result replaces the handle entry. IOException,
                    // RuntimeException and Error pass through; other throwables become
                    // IOException.
                    Method meth = osc.getReadResolve();

                    if (meth != null) {
                        try {
                            obj = invokeReadResolve(obj, meth);
                        } catch (IOException | RuntimeException | Error rex) {
                            throw rex;
                        } catch (Throwable unexpected) {
                            throw new IOException("unexpected exception type");
                        }
                        objectHandleBuffer.setElementAt(obj, handle);
                    }
                } else {
                    int index = 0;
                    // Starts with ten slots and grows by ten when full, so ten entries become a
                    // twenty-slot array. Unused slots stay null, and validateFieldTypes treats the
                    // first null as the end.
                    ObjectStreamClass[] hierarchy = new ObjectStreamClass[10];

                    // the hierarchy of stream class descriptors whose
                    // classes resolved locally
                    for (ObjectStreamClass ph = osc; ph != null; ph = ph
                            .getSuperclass()) {
                        // Only stream classes with a resolved local class are collected, subclass
                        // first.
                        if (ph.forClass() != null) {
                            hierarchy[index++] = ph;

                            if (index == hierarchy.length) {
                                ObjectStreamClass[] hierarchy_temp = new ObjectStreamClass[index + 10];
                                System.arraycopy(hierarchy, 0, hierarchy_temp,
                                        0, index);
                                hierarchy = hierarchy_temp;
                            }
                        }
                    }

                    // the local hierarchy, which may differ from the stream's
                    Vector local_hierarchy = new Vector();

                    // The local chain is also subclass first, starting from the descriptor looked
                    // up for the resolved class.
                    for (ObjectStreamClass ph = osc_local; ph != null; ph = ph
                            .getSuperclass()) {
                        local_hierarchy.add(ph);
                    }

                    int hier_len = local_hierarchy.size();
                    ObjectStreamClass[] hierarchy_local = new ObjectStreamClass[hier_len];
                    local_hierarchy.toArray(hierarchy_local);

                    // fields of classes with the same name must have compatible types
                    validateFieldTypes(hierarchy_local, hierarchy);

                    // The context is saved because nested objects read below reuse these fields,
                    // and the finally block restores it.
                    Object curr_obj_temp = currObj;
                    ObjectStreamClass curr_osc_temp = currOsc;
                    ObjectStreamClass curr_osc_local_temp = currOscLocal;
                    currObj = obj;
                    // hierarchy[index - 1] is the topmost resolved stream class. Its superclass is
                    // the first class that receives no stream data.
                    Class firstNonSerializableParentClass = hierarchy[index - 1].forClass()
                            .getSuperclass();

                    // ensures constructor of first non-serializable parent is called
                    PercClass thisPClass = PercClass
                            .getPercClass(firstNonSerializableParentClass);
                    Object[] sOpt = thisPClass.serialization_opt;
                    COM.velvivia.PercClassLoader.Method nonSerializableConstruct = null;

                    // The constructor found is cached in slot 3 of the class's serialization_opt
                    // array, which is created with six slots on first use.
                    if (sOpt == null)
                        thisPClass.serialization_opt = sOpt = new Object[6];
                    else
                        nonSerializableConstruct = (COM.velvivia.PercClassLoader.Method) sOpt[3];

                    if (nonSerializableConstruct == null) {
                        // Only the method at init_index is considered, and only when its signature
                        // is <init>()V.
                        if (thisPClass.methods.length != 0) {
                            nonSerializableConstruct = thisPClass.methods[thisPClass.init_index];

                            if (!nonSerializableConstruct.name
                                    .equals("<init>()V"))
                                nonSerializableConstruct = null;
                        }

                        if (nonSerializableConstruct == null) {
                            throw new InvalidClassException(
                                    firstNonSerializableParentClass.getName()
                                            + "Missing no-arg constructor for class");
                        }

                        sOpt[3] = nonSerializableConstruct;
                    }

                    // A private no-arg constructor is refused.
                    if (Modifier.isPrivate(nonSerializableConstruct.access_flags))
                        throw new InvalidClassException(
                                firstNonSerializableParentClass.getName()
                                        + "; IllegalAccessException");

                    // That constructor runs on the new instance before any class data is assigned.
                    noArgConstruct(firstNonSerializableParentClass, obj,
                            nonSerializableConstruct);

                    try {
                        // Walks both chains from the top down, pairing local and stream classes.
                        // Example: stream [C, A] and local [C, B, A]: A pairs with A; B doesn't
                        // match C, so B gets readObjectNoData or is passed over, and C is retried
                        // and pairs with C.
                        while (hier_len > 0) {
                            currOscLocal = hierarchy_local[--hier_len];

                            long local_uid = currOscLocal.getSerialVersionUID();

                            while (index > 0) {
                                currOsc = hierarchy[--index];

                                // Classes are paired by serialVersionUID alone. A pair reads that
                                // class's data with block mode on, through defaultReadObject or
                                // the class's own readObject, then skips leftover optional data if
                                // the writer used writeObject.
                                if (currOsc.getSerialVersionUID() == local_uid) {
                                    boolean temp_blockmode = useBlockExtRead;
                                    useBlockExtRead = true;

                                    if (currOscLocal.hasReadObject() == false)
                                        defaultReadObject();
                                    else {
                                        Method meth = currOscLocal
                                                .getReadObject();
                                        // The third argument is true here and false for the
                                        // readObjectNoData call below.
                                        invokeReadObject(obj, meth, true);
                                    }

                                    if (currOsc.hasWriteObject()) {
                                        skipToBlockEnd();
                                    }

                                    useBlockExtRead = temp_blockmode;
                                    break;
                                } else if (currOscLocal.hasReadObjectNoData()) {
                                    index++;
                                    Method meth = currOscLocal
                                            .getReadObjectNoData();
                                    invokeReadObject(obj, meth, false);
                                    currOscLocal = hierarchy_local[--hier_len];
                                    local_uid = currOscLocal
                                            .getSerialVersionUID();
                                    continue;
                                } else {
                                    // Otherwise the stream class's UID is looked for among the
                                    // lower local classes. If found, the current local class gets
                                    // no data and the stream class is retried against the next
                                    // one.
                                    boolean version_collision = false;

                                    for (int i = hier_len - 1; i >= 0; i--) {
                                        if (currOsc.getSerialVersionUID() == hierarchy_local[i]
                                                .getSerialVersionUID()) {
                                            index++;
                                            currOscLocal = hierarchy_local[--hier_len];
                                            local_uid = currOscLocal
                                                    .getSerialVersionUID();
                                            version_collision = true;
                                            break;
                                        }
                                    }

                                    if (version_collision == false) //current written class not in this classloaders namespace
                                    {
                                        // No local counterpart remains for this stream class, so
                                        // its field values are skipped and the next stream class
                                        // is tried.
                                        ObjectStreamField[] fields = currOsc
                                                .getSerializableFields();

                                        for (int i = 0; i < fields.length; i++) {
                                            skipField(fields[i].type);
                                        }

                                        continue;
                                    }
                                }
                            }
                        }

                        // A different object returned by readResolve also replaces the entry in
                        // the handle table.
                        Method meth = osc.getReadResolve();

                        if (meth != null) {
                            Object subst = invokeReadResolve(obj, meth);

                            if (obj != subst) {
                                objectHandleBuffer.setElementAt(subst, handle);
                                obj = subst;
                            }
                        }
                    } catch (ClassNotFoundException re) {
                        throw re;
                    } catch (IOException rex) {
                        throw rex;
                    } catch (Error er) {
                        throw er;
                    } catch (RuntimeException rex1) {
                        throw rex1;
                    } catch (Throwable unexpected) {
                        throw new IOException("unexpected exception type");
                    } finally {
                        //restore information
                        currOsc = curr_osc_temp;
                        currOscLocal = curr_osc_local_temp;
                        currObj = curr_obj_temp;
                    }
                }

                // Substitution applies after readResolve and also updates the handle table.
                if (enableResolve == true) {
                    Object resolved_obj = resolveObject(obj);

                    if (obj != resolved_obj) {
                        objectHandleBuffer.setElementAt(resolved_obj, handle);
                        obj = resolved_obj;
                    }
                }

                return obj;
            }

            // Reached when the class has no local descriptor.
            throw new InvalidClassException(osc.getName()
                    + "; is not Serializable");
        } else if (type == TC_ARRAY) {
            // The descriptor comes first, then an int length; a negative length is rejected.
            ObjectStreamClass osc = (ObjectStreamClass) readObjectImpl(true);
            int count = dataIn.readInt();

            if (count < 0)
                throw new StreamCorruptedException("invalid array length "
                        + count);

            Class arr_cls = osc.forClass();
            Class elem_cls;

            if (arr_cls == null) //the array class may not have resolved locally
            {
                elem_cls = Object.class;
            } else {
                elem_cls = arr_cls.getComponentType();
            }

            Object arr_obj = java.lang.reflect.Array.newInstance(elem_cls,
                    count);
            // The array's handle precedes its elements, so elements can refer back to the array.
            newHandle(arr_obj);

            // Byte arrays are read in one call. Other primitive arrays go through arr_buf in
            // chunks.
            if (elem_cls == byte.class) {
                byte[] buf = (byte[]) arr_obj;
                dataIn.readFully(buf);
            } else if (elem_cls == boolean.class) {
                boolean[] barr = (boolean[]) arr_obj;
                int bufbytes;
                int ix = 0;

                // Each byte is one element, and any non-zero byte means true. Example: 2500
                // elements are read as chunks of 1024, 1024 and 452 bytes.
                while (count > 0) {
                    int offset = 0;
                    bufbytes = ARRAYDATA_MAX_LEN;

                    if (bufbytes > count)
                        bufbytes = count;

                    dataIn.readFully(arr_buf, offset, bufbytes);

                    while (offset < bufbytes) {
                        barr[ix++] = (arr_buf[offset++] != 0);
                    }

                    count -= bufbytes;
                }
            } else if (elem_cls == char.class) {
                char[] carr = (char[]) arr_obj;
                int bufbytes;
                int ix = 0;
                // count becomes a byte total, at two bytes per char.
                count *= 2;

                while (count > 0) {
                    int offset = 0;
                    bufbytes = ARRAYDATA_MAX_LEN;

                    if (bufbytes > count)
                        bufbytes = count;

                    dataIn.readFully(arr_buf, offset, bufbytes);

                    while (offset < bufbytes) {
                        // stream data is big-endian
                        carr[ix++] = (char) (((arr_buf[offset++] & 0xff) << 8) | (arr_buf[offset++] & 0xff));
                    }

                    count -= bufbytes;
                }
            } else if (elem_cls == float.class) {
                float[] farr = (float[]) arr_obj;
                int bufbytes;
                int ix = 0;
                // Example: 300 floats are 1200 bytes, read as chunks of 1024 and 176. Each group
                // of four bytes is rebuilt big-endian and converted with Float.intBitsToFloat.
                count *= 4;

                while (count > 0) {
                    int offset = 0;
                    bufbytes = ARRAYDATA_MAX_LEN;

                    if (bufbytes > count)
                        bufbytes = count;

                    dataIn.readFully(arr_buf, offset, bufbytes);

                    while (offset < bufbytes) {
                        // stream data is big-endian
                        int ival = (((arr_buf[offset++] & 0xff) << 24)
                                | ((arr_buf[offset++] & 0xff) << 16)
                                | ((arr_buf[offset++] & 0xff) << 8) | (arr_buf[offset++] & 0xff));

                        farr[ix++] = Float.intBitsToFloat(ival);
                    }

                    count -= bufbytes;
                }
            } else if (elem_cls == double.class) {
                double[] darr = (double[]) arr_obj;
                int bufbytes;
                int ix = 0;
                // Eight bytes per double, converted with Double.longBitsToDouble.
                count *= 8;

                while (count > 0) {
                    int offset = 0;
                    bufbytes = ARRAYDATA_MAX_LEN;

                    if (bufbytes > count)
                        bufbytes = count;

                    dataIn.readFully(arr_buf, offset, bufbytes);

                    while (offset < bufbytes) {
                        // stream data is big-endian
                        long lval = ((((long) arr_buf[offset++] & 0xff) << 56) | (((long) arr_buf[offset++] & 0xff) << 48)
                                | (((long) arr_buf[offset++] & 0xff) << 40)
                                | (((long) arr_buf[offset++] & 0xff) << 32)
                                | (((long) arr_buf[offset++] & 0xff) << 24)
                                | (((long) arr_buf[offset++] & 0xff) << 16)
                                | (((long) arr_buf[offset++] & 0xff) << 8) | ((long) arr_buf[offset++] & 0xff));

                        darr[ix++] = Double.longBitsToDouble(lval);
                    }

                    count -= bufbytes;
                }
            } else if (elem_cls == short.class) {
                short[] sarr = (short[]) arr_obj;
                int bufbytes;
                int ix = 0;
                // Two bytes per short.
                count *= 2;

                while (count > 0) {
                    int offset = 0;
                    bufbytes = ARRAYDATA_MAX_LEN;

                    if (bufbytes > count)
                        bufbytes = count;

                    dataIn.readFully(arr_buf, offset, bufbytes);

                    while (offset < bufbytes) {
                        // stream data is big-endian
                        sarr[ix++] = (short) (((arr_buf[offset++] & 0xff) << 8) | (arr_buf[offset++] & 0xff));
                    }

                    count -= bufbytes;
                }
            } else if (elem_cls == int.class) {
                int[] iarr = (int[]) arr_obj;
                int bufbytes;
                int ix = 0;
                // Four bytes per int; 300 ints take chunks of 1024 and 176 bytes.
                count *= 4;

                while (count > 0) {
                    int offset = 0;
                    bufbytes = ARRAYDATA_MAX_LEN;

                    if (bufbytes > count)
                        bufbytes = count;

                    dataIn.readFully(arr_buf, offset, bufbytes);

                    while (offset < bufbytes) {
                        // stream data is big-endian
                        iarr[ix++] = ((arr_buf[offset++] & 0xff) << 24)
                                | ((arr_buf[offset++] & 0xff) << 16)
                                | ((arr_buf[offset++] & 0xff) << 8)
                                | (arr_buf[offset++] & 0xff);
                    }

                    count -= bufbytes;
                }
            } else if (elem_cls == long.class) {
                long[] larr = (long[]) arr_obj;
                int bufbytes;
                int ix = 0;
                // Eight bytes per long.
                count *= 8;

                while (count > 0) {
                    int offset = 0;
                    bufbytes = ARRAYDATA_MAX_LEN;

                    if (bufbytes > count)
                        bufbytes = count;

                    dataIn.readFully(arr_buf, offset, bufbytes);

                    while (offset < bufbytes) {
                        // stream data is big-endian
                        larr[ix++] = (((long) arr_buf[offset++] & 0xff) << 56)
                                | (((long) arr_buf[offset++] & 0xff) << 48)
                                | (((long) arr_buf[offset++] & 0xff) << 40)
                                | (((long) arr_buf[offset++] & 0xff) << 32)
                                | (((long) arr_buf[offset++] & 0xff) << 24)
                                | (((long) arr_buf[offset++] & 0xff) << 16)
                                | (((long) arr_buf[offset++] & 0xff) << 8)
                                | ((long) arr_buf[offset++] & 0xff);
                    }

                    count -= bufbytes;
                }
            } else {
                // Reference arrays read each element as a shared object. An element of the wrong
                // class for a typed array raises ArrayStoreException on the store.
                Object[] oarr = (Object[]) arr_obj;

                for (int i = 0; i < count; i++) {
                    oarr[i] = readObjectImpl(true);
                }
            }

            return arr_obj;
        }

        else if (type == -1) {
            // End of stream where a type byte was expected.
            throw new EOFException();
        }

        // Any other type byte is corrupt.
        throw new StreamCorruptedException();
    }

    /**
     * Reads one TC_CLASSDESC body and then its superclass chain, recursively, returning the
     * subclass descriptor.
     */
    private ObjectStreamClass readClassDescriptorHierarchy()
            throws IOException, ClassNotFoundException {
        // A placeholder holds the descriptor's handle while its field type strings take later
        // handles.
        int handle = newHandle(new Object());
        ObjectStreamClass osc = readClassDescriptor();
        objectHandleBuffer.setElementAt(osc, handle);
        Class cls = null;

        // A resolution failure is tolerated. The class stays null, and readObjectImpl later throws
        // or skips the data.
        try {
            cls = resolveClass(osc);
        } catch (ClassNotFoundException cnfe) {
        }

        if (cls != null) {
            ObjectStreamClass local_osc = ObjectStreamClass.lookup(cls);

            if (local_osc != null) {
                // A resolved class must have the same serialVersionUID as the stream. A class
                // without a local descriptor is not compared.
                if (local_osc.getSerialVersionUID() != osc
                        .getSerialVersionUID()) {
                    throw new InvalidClassException(osc.getName()
                            + " serialVersionUIDs don't match");
                }
            }
        }

        osc.setClass(cls);

        // The class annotation must be empty, so the next type byte has to be the end marker.
        int type = checkResetException(dataInPush.read());

        if (type != TC_ENDBLOCKDATA)
            throw new StreamCorruptedException();

        type = checkResetException(dataInPush.read());

        // The superclass is none, a new descriptor read recursively, or a back reference to one
        // read earlier.
        if (type == TC_NULL) {
            osc.setSuperclass(null);
        } else if (type == TC_CLASSDESC) {
            ObjectStreamClass super_osc = readClassDescriptorHierarchy();
            osc.setSuperclass(super_osc);
        } else if (type == TC_REFERENCE) {
            ObjectStreamClass super_osc = (ObjectStreamClass) getObject(dataIn
                    .readInt() - baseWireHandle);
            osc.setSuperclass(super_osc);
        } else
            throw new StreamCorruptedException();

        return osc;
    }

    /**
     * Native lookup of the runtime PercClass loader. It may return null, which getClassLoader and
     * resolveClass check for.
     */
    private native RuntimePercLoader getRuntimePercLoader();

    private static native Object invokeReadResolve(Object obj, Method m)
            throws Throwable;

    /**
     * readObjectImpl treats a null result as a class without a usable constructor.
     */
    private static native Object newInstance(Class cls, boolean externalizable)
            throws InstantiationException, IllegalAccessException;

    private static native void noArgConstruct(Class cls, Object obj,
            COM.velvivia.PercClassLoader.Method constructor);

    /**
     * The set natives store a value into obj at the slot given by a local field's offset.
     */
    private static native void set(Object obj, Object val, int offset);

    private static native void setBoolean(Object obj, boolean val,
            int offset);

    private static native void setByte(Object obj, byte val,
            int offset);

    private static native void setChar(Object obj, char val,
            int offset);

    private static native void setShort(Object obj, short val,
            int offset);

    private static native void setInt(Object obj, int val, int offset);

    private static native void setLong(Object obj, long val,
            int offset);

    private static native void setFloat(Object obj, float val,
            int offset);

    private static native void setDouble(Object obj, double val,
            int offset);

    private static void validateFieldTypes(ObjectStreamClass[] local_class,
            ObjectStreamClass[] remote_class) throws InvalidClassException {
        for (int i = 0; i < remote_class.length; i++) {
            ObjectStreamClass remote = remote_class[i];

            if (remote == null) {
                // the remote hierarchy ends at the first empty entry
                break;
            }

            for (int j = 0; j < local_class.length; j++) {
                ObjectStreamClass local = local_class[j];

                if (!remote.getName().equals(local.getName()))
                    continue;

                ObjectStreamField[] remote_fields = remote
                        .getSerializableFields();
                ObjectStreamField[] local_fields = local
                        .getSerializableFields();

                for (int k = 0; k < remote_fields.length; k++) {
                    String name = remote_fields[k].name;

                    for (int l = 0; l < local_fields.length; l++) {
                        if (!name.equals(local_fields[l].name))
                            continue;

                        char typeOne = (char) (remote_fields[k].type & 0xff);
                        char typeTwo = (char) (local_fields[l].type & 0xff);

                        if ((typeOne != typeTwo)
                                && (!((typeOne == 'L') || (typeOne == '['))
                                || !((typeTwo == 'L') || (typeTwo == '[')))) {
                            throw new InvalidClassException(local.getName()
                                    + "; incompatible types for field "
                                    + local_fields[l].name);
                        }

                        break;
                    }
                }
            }
        }
    }

    public static abstract class GetField {
        public abstract ObjectStreamClass getObjectStreamClass();

        public abstract boolean defaulted(String name) throws IOException;

        public abstract boolean get(String name, boolean val)
                throws IOException;

        public abstract char get(String name, char val) throws IOException;

        public abstract byte get(String name, byte val) throws IOException;

        public abstract short get(String name, short val) throws IOException;

        public abstract int get(String name, int val) throws IOException;

        public abstract long get(String name, long val) throws IOException;

        public abstract float get(String name, float val) throws IOException;

        public abstract double get(String name, double val) throws IOException;

        public abstract Object get(String name, Object val) throws IOException;
    }

    /**
     * Holds the values collected by readFields, keyed by local ObjectStreamField. The getters look
     * fields up by name in the local descriptor.
     */
    private static class GetFieldImpl extends GetField {
        private Hashtable fields;
        private ObjectStreamClass osc;

        GetFieldImpl(ObjectStreamClass arg) {
            fields = new Hashtable();
            osc = arg;
        }

        public ObjectStreamClass getObjectStreamClass() {
            return osc;
        }

        /**
         * Returns true when the stream gave no value for the field. An unknown name raises
         * IllegalArgumentException.
         */
        public boolean defaulted(String name) throws IOException {
            ObjectStreamField field = osc.getField(name);

            if (field == null)
                throw new IllegalArgumentException("No such field");

            if (fields.get(field) == null)
                return true;
            else
                return false;
        }

        /**
         * Each typed get requires the local field to exist with the matching type code, and
         * returns the caller's default when the stream gave no value.
         */
        public boolean get(String name, boolean default_bool)
                throws IOException {
            ObjectStreamField field = osc.getField(name);

            if ((field != null) && (field.getTypeCode() == 'Z')) {
                Boolean b = (Boolean) fields.get(field);

                if (b == null)
                    return default_bool;
                else
                    return b.booleanValue();
            } else
                throw new IllegalArgumentException("No such boolean field");
        }

        public char get(String name, char default_char) throws IOException {
            ObjectStreamField field = osc.getField(name);

            if ((field != null) && (field.getTypeCode() == 'C')) {
                Character c = (Character) fields.get(field);

                if (c == null)
                    return default_char;
                else
                    return c.charValue();
            } else
                throw new IllegalArgumentException("No such char field");
        }

        public byte get(String name, byte default_byte) throws IOException {
            ObjectStreamField field = osc.getField(name);

            if ((field != null) && (field.getTypeCode() == 'B')) {
                Byte b = (Byte) fields.get(field);

                if (b == null)
                    return default_byte;
                else
                    return b.byteValue();
            } else
                throw new IllegalArgumentException("No such byte field");
        }

        public short get(String name, short default_short) throws IOException {
            ObjectStreamField field = osc.getField(name);

            if ((field != null) && (field.getTypeCode() == 'S')) {
                Short s = (Short) fields.get(field);

                if (s == null)
                    return default_short;
                else
                    return s.shortValue();
            } else
                throw new IllegalArgumentException("No such short field");
        }

        public int get(String name, int default_int) throws IOException {
            ObjectStreamField field = osc.getField(name);

            if ((field != null) && (field.getTypeCode() == 'I')) {
                Integer i = (Integer) fields.get(field);

                if (i == null)
                    return default_int;
                else
                    return i.intValue();
            } else
                throw new IllegalArgumentException("No such int field");
        }

        public long get(String name, long default_long) throws IOException {
            ObjectStreamField field = osc.getField(name);

            if ((field != null) && (field.getTypeCode() == 'J')) {
                Long l = (Long) fields.get(field);

                if (l == null)
                    return default_long;
                else
                    return l.longValue();
            } else
                throw new IllegalArgumentException("No such long field");
        }

        public float get(String name, float default_float) throws IOException {
            ObjectStreamField field = osc.getField(name);

            if ((field != null) && (field.getTypeCode() == 'F')) {
                Float f = (Float) fields.get(field);

                if (f == null)
                    return default_float;
                else
                    return f.floatValue();
            } else
                throw new IllegalArgumentException("No such float field");
        }

        public double get(String name, double default_double)
                throws IOException {
            ObjectStreamField field = osc.getField(name);

            if ((field != null) && (field.getTypeCode() == 'D')) {
                Double d = (Double) fields.get(field);

                if (d == null)
                    return default_double;
                else
                    return d.doubleValue();
            } else
                throw new IllegalArgumentException("No such double field");
        }

        public Object get(String name, Object default_obj) throws IOException {
            ObjectStreamField field = osc.getField(name);

            // Reference fields accept 'L' and '['. myNull turns back into null, which is distinct
            // from a missing value, for which default_obj is returned.
            if ((field != null)
                    && ((field.getTypeCode() == 'L') || (field.getTypeCode() == '['))) {
                Object obj = fields.get(field);

                if (obj == null)
                    return default_obj;
                else if (obj == myNull)
                    return null;
                else
                    return obj;
            } else
                throw new IllegalArgumentException("No such object field");
        }
    }

    // a validation callback and its priority, kept in validationBuffer
    private static class ValidationElem {
        final ObjectInputValidation oiv;
        final int priority;

        ValidationElem(ObjectInputValidation oiv, int priority) {
            this.oiv = oiv;
            this.priority = priority;
        }
    }
}
