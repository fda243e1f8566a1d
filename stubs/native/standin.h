/*
 * Stand-in for the VM's natives (not part of the class library): the natives
 * of the library's classes that run on HotSpot, registered with
 * RegisterNatives by the JVMTI agent in agent.c when their class is prepared.
 * Each area's file lists its natives in a table and adds it with
 * STANDIN_NATIVES(table).
 */
#ifndef STANDIN_H
#define STANDIN_H

#include <jni.h>

struct standin_native {
    const char *class_name;   /* e.g. "java/util/zip/CRC32" */
    const char *name;
    const char *signature;    /* NULL: function is void f(JNIEnv *, jclass), called
                                 when the class is prepared, for state the VM sets up */
    void *function;
};

void standin_add(const struct standin_native *table, int count);

#define STANDIN_NATIVES(table) \
    __attribute__((constructor)) static void standin_add_##table(void) { \
        standin_add(table, (int) (sizeof(table) / sizeof(table[0]))); \
    }

/* Throws a new exception of the named class with the message. */
void standin_throw(JNIEnv *env, const char *class_name, const char *message);

#endif
