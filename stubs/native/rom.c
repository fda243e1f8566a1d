/*
 * Stand-in for the VM's ROM image (not part of the class library): the VM
 * links files into its image and hands them to RomizedFile, whose static
 * _rom_files and _creation_time it fills in. Here the image is a directory
 * named by the system property velvivia.rom.image: each regular file in it
 * becomes a RomizedFile with the file's name and contents, in name order, and
 * the directory's modification time is the image's creation time. Without the
 * property, or when the directory can't be read, the table is empty (the VM
 * always has one).
 */
#include <dirent.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include "standin.h"

static jstring property(JNIEnv *env, const char *name)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
}

static jbyteArray read_file(JNIEnv *env, const char *path, off_t size)
{
    FILE *f = fopen(path, "rb");
    char *data = malloc(size > 0 ? (size_t) size : 1);
    jbyteArray array = NULL;
    if (f != NULL && data != NULL && fread(data, 1, (size_t) size, f) == (size_t) size) {
        array = (*env)->NewByteArray(env, (jsize) size);
        if (array != NULL) {
            (*env)->SetByteArrayRegion(env, array, 0, (jsize) size, (jbyte *) data);
        }
    }
    if (f != NULL) {
        fclose(f);
    }
    free(data);
    return array;
}

static void rom_image(JNIEnv *env, jclass romized)
{
    jstring setting = property(env, "velvivia.rom.image");
    const char *dir;
    struct dirent **names;
    struct stat st;
    jmethodID init;
    jobjectArray files;
    int n, i, count = 0;
    jfieldID table = (*env)->GetStaticFieldID(env, romized, "_rom_files", "[LCOM/velvivia/io/RomizedFile;");
    (*env)->SetStaticObjectField(env, romized, table, (*env)->NewObjectArray(env, 0, romized, NULL));
    if (setting == NULL) {
        return;
    }
    dir = (*env)->GetStringUTFChars(env, setting, NULL);
    n = scandir(dir, &names, NULL, alphasort);
    if (n < 0 || stat(dir, &st) != 0) {
        fprintf(stderr, "ROM image %s: %s\n", dir, strerror(errno));
        (*env)->ReleaseStringUTFChars(env, setting, dir);
        return;
    }
    init = (*env)->GetMethodID(env, romized, "<init>", "([BLjava/lang/String;)V");
    files = (*env)->NewObjectArray(env, n, romized, NULL);
    for (i = 0; i < n; i++) {
        char path[4096];
        struct stat fst;
        snprintf(path, sizeof(path), "%s/%s", dir, names[i]->d_name);
        if (files != NULL && stat(path, &fst) == 0 && S_ISREG(fst.st_mode)) {
            jbyteArray contents = read_file(env, path, fst.st_size);
            if (contents == NULL) {
                fprintf(stderr, "ROM image: can't read %s\n", path);
            } else {
                jobject file = (*env)->NewObject(env, romized, init, contents,
                    (*env)->NewStringUTF(env, names[i]->d_name));
                (*env)->SetObjectArrayElement(env, files, count++, file);
            }
        }
        free(names[i]);
    }
    free(names);
    (*env)->ReleaseStringUTFChars(env, setting, dir);
    if (files == NULL) {
        return;
    }
    if (count < n) {
        jobjectArray all = files;
        files = (*env)->NewObjectArray(env, count, romized, NULL);
        for (i = 0; i < count; i++) {
            (*env)->SetObjectArrayElement(env, files, i, (*env)->GetObjectArrayElement(env, all, i));
        }
    }
    (*env)->SetStaticObjectField(env, romized, table, files);
    (*env)->SetStaticLongField(env, romized,
        (*env)->GetStaticFieldID(env, romized, "_creation_time", "J"), (jlong) st.st_mtime * 1000);
}

static const struct standin_native rom_natives[] = {
    { "COM/velvivia/io/RomizedFile", "ROM image", NULL, rom_image },
};
STANDIN_NATIVES(rom_natives)
