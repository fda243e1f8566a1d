/*
 * Stand-in for the VM's natives (not part of the class library): the zip
 * checksums, Inflater and Deflater with zlib, ZipFile's name decoding,
 * ZipMemoryManager's arrays, and the GC pinning that the zip classes call
 * around them (and the region bounds that GC's class initializer reads).
 */
#include <stdlib.h>
#include <zlib.h>
#include "standin.h"

/* HotSpot's JNI copies array contents in and out, so no object needs pinning. */
static void JNICALL gc_pin(JNIEnv *env, jclass cls, jobject obj)
{
}

/* HotSpot's heap has no regions of the VM's kind: the stand-in counts it in
 * regions of one MiB, from one region up to the most heap HotSpot will use. */
static jint JNICALL gc_min_regions(JNIEnv *env, jclass cls)
{
    return 1;
}

static jint JNICALL gc_max_regions(JNIEnv *env, jclass cls)
{
    jclass rt = (*env)->FindClass(env, "java/lang/Runtime");
    jobject runtime = (*env)->CallStaticObjectMethod(env, rt,
        (*env)->GetStaticMethodID(env, rt, "getRuntime", "()Ljava/lang/Runtime;"));
    jlong max = (*env)->CallLongMethod(env, runtime, (*env)->GetMethodID(env, rt, "maxMemory", "()J"));
    return (jint) (max >> 20);
}

static jlong checksum_of(JNIEnv *env, jobject self)
{
    jclass c = (*env)->GetObjectClass(env, self);
    return (*env)->GetLongField(env, self, (*env)->GetFieldID(env, c, "checksum", "J"));
}

static void set_checksum(JNIEnv *env, jobject self, jlong value)
{
    jclass c = (*env)->GetObjectClass(env, self);
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, c, "checksum", "J"), value);
}

static void JNICALL crc32_update_array(JNIEnv *env, jobject self, jbyteArray buf, jint off, jint len)
{
    jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
    set_checksum(env, self, crc32((uLong) checksum_of(env, self), (const Bytef *) bytes + off, (uInt) len));
    (*env)->ReleaseByteArrayElements(env, buf, bytes, JNI_ABORT);
}

static void JNICALL crc32_update_byte(JNIEnv *env, jobject self, jbyte value)
{
    Bytef b = (Bytef) value;
    set_checksum(env, self, crc32((uLong) checksum_of(env, self), &b, 1));
}

static void JNICALL adler32_update_array(JNIEnv *env, jobject self, jbyteArray buf, jint off, jint len)
{
    jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
    set_checksum(env, self, adler32((uLong) checksum_of(env, self), (const Bytef *) bytes + off, (uInt) len));
    (*env)->ReleaseByteArrayElements(env, buf, bytes, JNI_ABORT);
}

static void JNICALL adler32_update_byte(JNIEnv *env, jobject self, jbyte value)
{
    Bytef b = (Bytef) value;
    set_checksum(env, self, adler32((uLong) checksum_of(env, self), &b, 1));
}

/*
 * Inflater and Deflater keep their zlib stream in the field pZ_Stream: here a
 * direct ByteBuffer over the malloc'd state below (HotSpot moves Java arrays,
 * so zlib's memory is malloc'd rather than taken from ZipMemoryManager). The
 * input range is the Java fields inBuf/inOff/inLen, which these natives
 * advance; Inflater's finished and needsDictionary are fields set here,
 * Deflater's are kept in the state.
 */
struct zstate {
    z_stream strm;
    int finished;
    int level, strategy;          /* Deflater: what the stream runs with */
    int new_level, new_strategy;  /* Deflater: what setLevel/setStrategy asked */
};

static jfieldID field(JNIEnv *env, jobject self, const char *name, const char *sig)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, sig);
}

static struct zstate *state_of(JNIEnv *env, jobject self)
{
    jobject buf = (*env)->GetObjectField(env, self, field(env, self, "pZ_Stream", "Ljava/lang/Object;"));
    if (buf == NULL) {
        standin_throw(env, "java/lang/NullPointerException", "zip stream has been ended");
        return NULL;
    }
    return (struct zstate *) (*env)->GetDirectBufferAddress(env, buf);
}

static struct zstate *new_state(JNIEnv *env, jobject self)
{
    struct zstate *z = calloc(1, sizeof(struct zstate));
    if (z == NULL) {
        standin_throw(env, "java/lang/OutOfMemoryError", "zip stream");
        return NULL;
    }
    (*env)->SetObjectField(env, self, field(env, self, "pZ_Stream", "Ljava/lang/Object;"),
        (*env)->NewDirectByteBuffer(env, z, sizeof(struct zstate)));
    return z;
}

static void end_state(JNIEnv *env, jobject self, int (*end)(z_streamp))
{
    jfieldID f = field(env, self, "pZ_Stream", "Ljava/lang/Object;");
    jobject buf = (*env)->GetObjectField(env, self, f);
    if (buf != NULL) {
        struct zstate *z = (*env)->GetDirectBufferAddress(env, buf);
        end(&z->strm);
        free(z);
        (*env)->SetObjectField(env, self, f, NULL);
    }
}

static void init_failed(JNIEnv *env, jobject self, struct zstate *z, int ret)
{
    (*env)->SetObjectField(env, self, field(env, self, "pZ_Stream", "Ljava/lang/Object;"), NULL);
    free(z);
    standin_throw(env, ret == Z_MEM_ERROR ? "java/lang/OutOfMemoryError" : "java/lang/InternalError",
        "zlib stream not initialized");
}

/* Runs zlib on the input fields and the output range, then moves the input fields on. */
static int run(JNIEnv *env, jobject self, struct zstate *z, jbyteArray out, jint off, jint len,
               int (*step)(struct zstate *, int), int arg, int *produced)
{
    jfieldID fbuf = field(env, self, "inBuf", "[B");
    jfieldID foff = field(env, self, "inOff", "I");
    jfieldID flen = field(env, self, "inLen", "I");
    jbyteArray in = (*env)->GetObjectField(env, self, fbuf);
    jint in_off = (*env)->GetIntField(env, self, foff);
    jint in_len = (*env)->GetIntField(env, self, flen);
    jbyte *inb, *outb;
    int ret;
    inb = (*env)->GetPrimitiveArrayCritical(env, in, NULL);
    if (inb == NULL) {
        return Z_MEM_ERROR;
    }
    outb = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    if (outb == NULL) {
        (*env)->ReleasePrimitiveArrayCritical(env, in, inb, JNI_ABORT);
        return Z_MEM_ERROR;
    }
    z->strm.next_in = (Bytef *) inb + in_off;
    z->strm.avail_in = (uInt) in_len;
    z->strm.next_out = (Bytef *) outb + off;
    z->strm.avail_out = (uInt) len;
    ret = step(z, arg);
    *produced = len - (int) z->strm.avail_out;
    in_off += in_len - (jint) z->strm.avail_in;
    in_len = (jint) z->strm.avail_in;
    z->strm.next_in = z->strm.next_out = NULL;
    z->strm.avail_in = z->strm.avail_out = 0;
    (*env)->ReleasePrimitiveArrayCritical(env, out, outb, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, in, inb, JNI_ABORT);
    (*env)->SetIntField(env, self, foff, in_off);
    (*env)->SetIntField(env, self, flen, in_len);
    return ret;
}

static void clear_input(JNIEnv *env, jobject self)
{
    (*env)->SetIntField(env, self, field(env, self, "inOff", "I"), 0);
    (*env)->SetIntField(env, self, field(env, self, "inLen", "I"), 0);
}

static jint JNICALL z_adler(JNIEnv *env, jobject self)
{
    struct zstate *z = state_of(env, self);
    return z == NULL ? 0 : (jint) z->strm.adler;
}

static jlong JNICALL z_bytes_read(JNIEnv *env, jobject self)
{
    struct zstate *z = state_of(env, self);
    return z == NULL ? 0 : (jlong) z->strm.total_in;
}

static jlong JNICALL z_bytes_written(JNIEnv *env, jobject self)
{
    struct zstate *z = state_of(env, self);
    return z == NULL ? 0 : (jlong) z->strm.total_out;
}

static void set_flag(JNIEnv *env, jobject self, const char *name, int value)
{
    (*env)->SetBooleanField(env, self, field(env, self, name, "Z"), value ? JNI_TRUE : JNI_FALSE);
}

static void JNICALL inflater_initialize(JNIEnv *env, jobject self, jboolean nowrap, jobject zmm)
{
    struct zstate *z = new_state(env, self);
    int ret;
    if (z == NULL) {
        return;
    }
    ret = inflateInit2(&z->strm, nowrap ? -MAX_WBITS : MAX_WBITS);
    if (ret != Z_OK) {
        init_failed(env, self, z, ret);
    }
}

static int inflate_step(struct zstate *z, int flush)
{
    return inflate(&z->strm, flush);
}

static jint JNICALL inflater_inflate(JNIEnv *env, jobject self, jbyteArray out, jint off, jint len)
{
    struct zstate *z = state_of(env, self);
    int produced = 0, ret;
    if (z == NULL) {
        return 0;
    }
    ret = run(env, self, z, out, off, len, inflate_step, Z_PARTIAL_FLUSH, &produced);
    switch (ret) {
    case Z_STREAM_END:
        set_flag(env, self, "finished", 1);
        break;
    case Z_NEED_DICT:
        set_flag(env, self, "needsDictionary", 1);
        break;
    case Z_OK:
    case Z_BUF_ERROR:
        break;
    case Z_DATA_ERROR:
        standin_throw(env, "java/util/zip/DataFormatException", z->strm.msg ? z->strm.msg : "invalid data");
        break;
    case Z_MEM_ERROR:
        standin_throw(env, "java/lang/OutOfMemoryError", "inflate");
        break;
    default:
        standin_throw(env, "java/lang/InternalError", z->strm.msg ? z->strm.msg : "inflate");
    }
    return produced;
}

static void JNICALL inflater_set_dictionary(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len)
{
    struct zstate *z = state_of(env, self);
    jbyte *bytes;
    int ret;
    if (z == NULL) {
        return;
    }
    bytes = (*env)->GetByteArrayElements(env, b, NULL);
    ret = inflateSetDictionary(&z->strm, (const Bytef *) bytes + off, (uInt) len);
    (*env)->ReleaseByteArrayElements(env, b, bytes, JNI_ABORT);
    if (ret == Z_OK) {
        set_flag(env, self, "needsDictionary", 0);
    } else {
        standin_throw(env, "java/lang/IllegalArgumentException",
            ret == Z_DATA_ERROR ? "wrong dictionary" : "no dictionary needed");
    }
}

static void JNICALL inflater_reset(JNIEnv *env, jobject self)
{
    struct zstate *z = state_of(env, self);
    if (z == NULL) {
        return;
    }
    inflateReset(&z->strm);
    set_flag(env, self, "finished", 0);
    set_flag(env, self, "needsDictionary", 0);
    clear_input(env, self);
}

static void JNICALL inflater_end(JNIEnv *env, jobject self)
{
    end_state(env, self, inflateEnd);
}

static void JNICALL deflater_initialize(JNIEnv *env, jobject self, jboolean nowrap, jobject zmm)
{
    struct zstate *z = new_state(env, self);
    int ret;
    if (z == NULL) {
        return;
    }
    z->level = z->new_level = Z_DEFAULT_COMPRESSION;
    z->strategy = z->new_strategy = Z_DEFAULT_STRATEGY;
    ret = deflateInit2(&z->strm, Z_DEFAULT_COMPRESSION, Z_DEFLATED, nowrap ? -MAX_WBITS : MAX_WBITS,
        8, Z_DEFAULT_STRATEGY);
    if (ret != Z_OK) {
        init_failed(env, self, z, ret);
    }
}

static void JNICALL deflater_set_level(JNIEnv *env, jobject self, jint level)
{
    struct zstate *z = state_of(env, self);
    if (z == NULL) {
        return;
    }
    if (level < -1 || level > 9) {
        standin_throw(env, "java/lang/IllegalArgumentException", "invalid compression level");
        return;
    }
    z->new_level = level;
}

static jboolean JNICALL deflater_set_strategy(JNIEnv *env, jobject self, jint strategy)
{
    struct zstate *z = state_of(env, self);
    if (z == NULL) {
        return JNI_FALSE;
    }
    if (strategy != Z_DEFAULT_STRATEGY && strategy != Z_FILTERED && strategy != Z_HUFFMAN_ONLY) {
        standin_throw(env, "java/lang/IllegalArgumentException", "invalid compression strategy");
        return JNI_FALSE;
    }
    z->new_strategy = strategy;
    return strategy != z->strategy ? JNI_TRUE : JNI_FALSE;
}

/* A new level or strategy goes in first (zlib may flush the old one's block out). */
static int deflate_step(struct zstate *z, int flush)
{
    if (z->new_level != z->level || z->new_strategy != z->strategy) {
        int ret = deflateParams(&z->strm, z->new_level, z->new_strategy);
        if (ret != Z_OK) {
            return ret;
        }
        z->level = z->new_level;
        z->strategy = z->new_strategy;
    }
    return deflate(&z->strm, flush);
}

static jint JNICALL deflater_deflate(JNIEnv *env, jobject self, jbyteArray out, jint off, jint len)
{
    struct zstate *z = state_of(env, self);
    int produced = 0, ret;
    if (z == NULL) {
        return 0;
    }
    ret = run(env, self, z, out, off, len, deflate_step,
        (*env)->GetIntField(env, self, field(env, self, "flush", "I")), &produced);
    if (ret == Z_STREAM_END) {
        z->finished = 1;
    } else if (ret == Z_MEM_ERROR) {
        standin_throw(env, "java/lang/OutOfMemoryError", "deflate");
    } else if (ret != Z_OK && ret != Z_BUF_ERROR) {
        standin_throw(env, "java/lang/InternalError", z->strm.msg ? z->strm.msg : "deflate");
    }
    return produced;
}

static void JNICALL deflater_set_dictionary(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len)
{
    struct zstate *z = state_of(env, self);
    jbyte *bytes;
    int ret;
    if (z == NULL) {
        return;
    }
    bytes = (*env)->GetByteArrayElements(env, b, NULL);
    ret = deflateSetDictionary(&z->strm, (const Bytef *) bytes + off, (uInt) len);
    (*env)->ReleaseByteArrayElements(env, b, bytes, JNI_ABORT);
    if (ret != Z_OK) {
        standin_throw(env, "java/lang/IllegalArgumentException", "dictionary not accepted");
    }
}

static jboolean JNICALL deflater_finished(JNIEnv *env, jobject self)
{
    struct zstate *z = state_of(env, self);
    return z != NULL && z->finished ? JNI_TRUE : JNI_FALSE;
}

/* A reset stream takes new input and compresses it without finishing. */
static void JNICALL deflater_reset(JNIEnv *env, jobject self)
{
    struct zstate *z = state_of(env, self);
    if (z == NULL) {
        return;
    }
    deflateReset(&z->strm);
    z->finished = 0;
    (*env)->SetIntField(env, self, field(env, self, "flush", "I"), Z_NO_FLUSH);
    clear_input(env, self);
}

static void JNICALL deflater_end(JNIEnv *env, jobject self)
{
    end_state(env, self, deflateEnd);
}

/* HotSpot has no arrays outside the moving heap: a plain array. */
static jbyteArray JNICALL zmm_new_array(JNIEnv *env, jclass cls, jint n)
{
    return (*env)->NewByteArray(env, n);
}

/* Entry names in the central directory: one char a byte. */
static jstring JNICALL zipfile_make_string(JNIEnv *env, jclass cls, jbyteArray cd, jint offset, jint length)
{
    jchar *chars = malloc((length > 0 ? length : 1) * sizeof(jchar));
    jbyte *bytes;
    jstring s;
    jint i;
    if (chars == NULL) {
        standin_throw(env, "java/lang/OutOfMemoryError", "makeString");
        return NULL;
    }
    bytes = (*env)->GetByteArrayElements(env, cd, NULL);
    for (i = 0; i < length; i++) {
        chars[i] = (jchar) (unsigned char) bytes[offset + i];
    }
    (*env)->ReleaseByteArrayElements(env, cd, bytes, JNI_ABORT);
    s = (*env)->NewString(env, chars, length);
    free(chars);
    return s;
}

static const struct standin_native zip_natives[] = {
    { "COM/velvivia/pvm/GC", "pinObject", "(Ljava/lang/Object;)V", gc_pin },
    { "COM/velvivia/pvm/GC", "unpinObject", "(Ljava/lang/Object;)V", gc_pin },
    { "COM/velvivia/pvm/GC", "getAbsoluteMinRegions", "()I", gc_min_regions },
    { "COM/velvivia/pvm/GC", "getAbsoluteMaxRegions", "()I", gc_max_regions },
    { "java/util/zip/CRC32", "updateChecksum", "([BII)V", crc32_update_array },
    { "java/util/zip/CRC32", "updateChecksum", "(B)V", crc32_update_byte },
    { "java/util/zip/Adler32", "updateChecksum", "([BII)V", adler32_update_array },
    { "java/util/zip/Adler32", "updateChecksum", "(B)V", adler32_update_byte },
    { "java/util/zip/Inflater", "initialize", "(ZLjava/util/zip/ZipMemoryManager;)V", inflater_initialize },
    { "java/util/zip/Inflater", "inflateIntoOutBuf", "([BII)I", inflater_inflate },
    { "java/util/zip/Inflater", "setDictionaryWithStaticByteArray", "([BII)V", inflater_set_dictionary },
    { "java/util/zip/Inflater", "getAdler", "()I", z_adler },
    { "java/util/zip/Inflater", "getBytesRead", "()J", z_bytes_read },
    { "java/util/zip/Inflater", "getBytesWritten", "()J", z_bytes_written },
    { "java/util/zip/Inflater", "reset", "()V", inflater_reset },
    { "java/util/zip/Inflater", "end", "()V", inflater_end },
    { "java/util/zip/Deflater", "initialize", "(ZLjava/util/zip/ZipMemoryManager;)V", deflater_initialize },
    { "java/util/zip/Deflater", "deflateIntoOutBuf", "([BII)I", deflater_deflate },
    { "java/util/zip/Deflater", "setDictionaryWithStaticByteArray", "([BII)V", deflater_set_dictionary },
    { "java/util/zip/Deflater", "setDeflateLevel", "(I)V", deflater_set_level },
    { "java/util/zip/Deflater", "setDeflateStrategy", "(I)Z", deflater_set_strategy },
    { "java/util/zip/Deflater", "getAdler", "()I", z_adler },
    { "java/util/zip/Deflater", "getBytesRead", "()J", z_bytes_read },
    { "java/util/zip/Deflater", "getBytesWritten", "()J", z_bytes_written },
    { "java/util/zip/Deflater", "finished", "()Z", deflater_finished },
    { "java/util/zip/Deflater", "reset", "()V", deflater_reset },
    { "java/util/zip/Deflater", "end", "()V", deflater_end },
    { "java/util/zip/ZipMemoryManager", "newStaticByteArray", "(I)[B", zmm_new_array },
    { "java/util/zip/ZipFile$SharedArchive", "makeString", "([BII)Ljava/lang/String;", zipfile_make_string },
};
STANDIN_NATIVES(zip_natives)
