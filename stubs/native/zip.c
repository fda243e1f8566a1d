/*
 * Stand-in for the VM's natives (not part of the class library): the zip
 * checksums, with zlib, and the GC pinning that the zip classes call around
 * them (and the region bounds that GC's class initializer reads).
 */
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

static const struct standin_native zip_natives[] = {
    { "COM/velvivia/pvm/GC", "pinObject", "(Ljava/lang/Object;)V", gc_pin },
    { "COM/velvivia/pvm/GC", "unpinObject", "(Ljava/lang/Object;)V", gc_pin },
    { "COM/velvivia/pvm/GC", "getAbsoluteMinRegions", "()I", gc_min_regions },
    { "COM/velvivia/pvm/GC", "getAbsoluteMaxRegions", "()I", gc_max_regions },
    { "java/util/zip/CRC32", "updateChecksum", "([BII)V", crc32_update_array },
    { "java/util/zip/CRC32", "updateChecksum", "(B)V", crc32_update_byte },
};
STANDIN_NATIVES(zip_natives)
