/*
 * Stand-in for the VM's natives (not part of the class library): a JVMTI agent
 * that HotSpot loads with -agentpath (target/jvm.options). When a class is
 * prepared, it registers the natives that the area files (zip.c, ...) listed
 * for it with RegisterNatives, and runs the set-up functions they listed.
 */
#include <jvmti.h>
#include <stdlib.h>
#include <string.h>
#include "standin.h"

#define MAX_TABLES 64

static struct { const struct standin_native *table; int count; } tables[MAX_TABLES];
static int table_count;

void standin_add(const struct standin_native *table, int count)
{
    if (table_count < MAX_TABLES) {
        tables[table_count].table = table;
        tables[table_count].count = count;
        table_count++;
    }
}

void standin_throw(JNIEnv *env, const char *class_name, const char *message)
{
    jclass c = (*env)->FindClass(env, class_name);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, message);
    }
}

static void register_for(JNIEnv *env, jclass klass, const char *name)
{
    int t, i;
    for (t = 0; t < table_count; t++) {
        for (i = 0; i < tables[t].count; i++) {
            const struct standin_native *n = &tables[t].table[i];
            JNINativeMethod m;
            if (strcmp(n->class_name, name) != 0) {
                continue;
            }
            if (n->signature == NULL) {
                /* Not a native: what the VM sets up in the class itself. */
                ((void (*)(JNIEnv *, jclass)) n->function)(env, klass);
                continue;
            }
            m.name = (char *) n->name;
            m.signature = (char *) n->signature;
            m.fnPtr = n->function;
            if ((*env)->RegisterNatives(env, klass, &m, 1) != 0) {
                /* The class in use is not the library's: leave it to the JDK. */
                (*env)->ExceptionClear(env);
            }
        }
    }
}

static void JNICALL class_prepare(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jclass klass)
{
    char *signature = NULL;
    size_t len;
    if ((*jvmti)->GetClassSignature(jvmti, klass, &signature, NULL) != JVMTI_ERROR_NONE) {
        return;
    }
    len = strlen(signature);
    if (len > 2 && signature[0] == 'L') {
        signature[len - 1] = '\0';
        register_for(env, klass, signature + 1);
    }
    (*jvmti)->Deallocate(jvmti, (unsigned char *) signature);
}

/* Classes loaded before the live phase get their natives here. */
static void JNICALL vm_init(jvmtiEnv *jvmti, JNIEnv *env, jthread thread)
{
    jint count, i;
    jclass *classes;
    if ((*jvmti)->GetLoadedClasses(jvmti, &count, &classes) != JVMTI_ERROR_NONE) {
        return;
    }
    for (i = 0; i < count; i++) {
        class_prepare(jvmti, env, thread, classes[i]);
    }
    (*jvmti)->Deallocate(jvmti, (unsigned char *) classes);
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    jvmtiEnv *jvmti;
    jvmtiEventCallbacks callbacks;
    jvmtiCapabilities caps;
    if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_9) != JNI_OK) {
        return JNI_ERR;
    }
    /* Prepare events from the start phase on: the JDK's start-up already
     * writes through the library's file streams (System.out). */
    memset(&caps, 0, sizeof(caps));
    caps.can_generate_early_vmstart = 1;
    (*jvmti)->AddCapabilities(jvmti, &caps);
    memset(&callbacks, 0, sizeof(callbacks));
    callbacks.ClassPrepare = class_prepare;
    callbacks.VMInit = vm_init;
    (*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof(callbacks));
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_CLASS_PREPARE, NULL);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL);
    return JNI_OK;
}
