/*
 * Stand-in for the VM's natives (not part of the class library): what the VM
 * knows about the running thread's stack and about a class's methods, read
 * here through JVMTI. The natives of the library's SecurityManager (its view
 * of the calling classes), and the class model's question whether a class has
 * a static initializer (which reflection does not show).
 */
#include <jvmti.h>
#include <string.h>
#include "standin.h"

#define MAX_FRAMES 1024

static jvmtiEnv *jvmti_env(JNIEnv *env)
{
    static jvmtiEnv *jvmti;
    JavaVM *vm;
    if (jvmti == NULL && (*env)->GetJavaVM(env, &vm) == 0) {
        (*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2);
    }
    return jvmti;
}

/*
 * The classes of the methods on the current thread's stack, most recent first,
 * without the native that asks (frame 0) and the frames of reflective calls
 * (Method.invoke and the JDK's accessors behind it). Returns the count, or -1.
 */
static jint stack_classes(JNIEnv *env, jclass *classes)
{
    jvmtiEnv *jvmti = jvmti_env(env);
    jint count, i, n = 0;
    jvmtiFrameInfo local[MAX_FRAMES];
    if (jvmti == NULL || (*jvmti)->GetStackTrace(jvmti, NULL, 1, MAX_FRAMES, local, &count) != JVMTI_ERROR_NONE) {
        standin_throw(env, "java/lang/InternalError", "stack not readable");
        return -1;
    }
    for (i = 0; i < count; i++) {
        char *sig;
        if ((*jvmti)->GetMethodDeclaringClass(jvmti, local[i].method, &classes[n]) != JVMTI_ERROR_NONE
            || (*jvmti)->GetClassSignature(jvmti, classes[n], &sig, NULL) != JVMTI_ERROR_NONE) {
            continue;
        }
        if (strncmp(sig, "Ljdk/internal/reflect/", 22) != 0 && strcmp(sig, "Ljava/lang/reflect/Method;") != 0) {
            n++;
        }
        (*jvmti)->Deallocate(jvmti, (unsigned char *) sig);
    }
    return n;
}

/* A loader of the system: the bootstrap loader (null) or one the JDK builds in. */
static int system_loader(JNIEnv *env, jobject loader)
{
    jclass builtin;
    if (loader == NULL) {
        return 1;
    }
    builtin = (*env)->FindClass(env, "jdk/internal/loader/BuiltinClassLoader");
    return builtin != NULL && (*env)->IsInstanceOf(env, loader, builtin);
}

/* Depth of the most recent class defined by a loader that is not the system's, or -1. */
static jint loader_depth(JNIEnv *env, jobject *loader)
{
    jclass classes[MAX_FRAMES];
    jvmtiEnv *jvmti = jvmti_env(env);
    jint n = stack_classes(env, classes), i;
    for (i = 0; i < n; i++) {
        jobject l = NULL;
        (*jvmti)->GetClassLoader(jvmti, classes[i], &l);
        if (!system_loader(env, l)) {
            *loader = l;
            return i;
        }
    }
    *loader = NULL;
    return -1;
}

static jobjectArray JNICALL sm_getClassContext(JNIEnv *env, jobject self)
{
    jclass classes[MAX_FRAMES];
    jint n = stack_classes(env, classes), i;
    jobjectArray a;
    if (n < 0) {
        return NULL;
    }
    a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/Class"), NULL);
    for (i = 0; a != NULL && i < n; i++) {
        (*env)->SetObjectArrayElement(env, a, i, classes[i]);
    }
    return a;
}

static jobject JNICALL sm_currentClassLoader(JNIEnv *env, jobject self)
{
    jobject loader;
    loader_depth(env, &loader);
    return loader;
}

static jint JNICALL sm_classLoaderDepth(JNIEnv *env, jobject self)
{
    jobject loader;
    return loader_depth(env, &loader);
}

static jint JNICALL sm_classDepth(JNIEnv *env, jobject self, jstring name)
{
    jclass classes[MAX_FRAMES];
    jvmtiEnv *jvmti = jvmti_env(env);
    jint n = stack_classes(env, classes), i, depth = -1;
    const char *want;
    size_t len;
    if (name == NULL) {
        standin_throw(env, "java/lang/NullPointerException", NULL);
        return -1;
    }
    want = (*env)->GetStringUTFChars(env, name, NULL);
    len = strlen(want);
    for (i = 0; i < n && depth < 0; i++) {
        char *sig;
        size_t k;
        if ((*jvmti)->GetClassSignature(jvmti, classes[i], &sig, NULL) != JVMTI_ERROR_NONE) {
            continue;
        }
        /* "Lp/q/C;" against "p.q.C" */
        if (sig[0] == 'L' && strlen(sig) == len + 2) {
            for (k = 0; k < len && (sig[k + 1] == want[k] || (sig[k + 1] == '/' && want[k] == '.')); k++) {
            }
            if (k == len) {
                depth = i;
            }
        }
        (*jvmti)->Deallocate(jvmti, (unsigned char *) sig);
    }
    (*env)->ReleaseStringUTFChars(env, name, want);
    return depth;
}

/* Whether the class declares <clinit>; JVMTI lists it, reflection does not. */
static jboolean JNICALL pc_hasStaticInitializer(JNIEnv *env, jclass self, jclass c)
{
    jvmtiEnv *jvmti = jvmti_env(env);
    jint count, i;
    jmethodID *methods;
    jboolean found = JNI_FALSE;
    if (jvmti == NULL || (*jvmti)->GetClassMethods(jvmti, c, &count, &methods) != JVMTI_ERROR_NONE) {
        return JNI_FALSE;
    }
    for (i = 0; i < count && !found; i++) {
        char *name;
        if ((*jvmti)->GetMethodName(jvmti, methods[i], &name, NULL, NULL) == JVMTI_ERROR_NONE) {
            found = strcmp(name, "<clinit>") == 0;
            (*jvmti)->Deallocate(jvmti, (unsigned char *) name);
        }
    }
    (*jvmti)->Deallocate(jvmti, (unsigned char *) methods);
    return found;
}

static const struct standin_native lang_natives[] = {
    { "java/lang/SecurityManager", "getClassContext", "()[Ljava/lang/Class;", sm_getClassContext },
    { "java/lang/SecurityManager", "currentClassLoader", "()Ljava/lang/ClassLoader;", sm_currentClassLoader },
    { "java/lang/SecurityManager", "classLoaderDepth", "()I", sm_classLoaderDepth },
    { "java/lang/SecurityManager", "classDepth", "(Ljava/lang/String;)I", sm_classDepth },
    { "COM/velvivia/PercClassLoader/PercClass", "hasStaticInitializer", "(Ljava/lang/Class;)Z", pc_hasStaticInitializer },
};

STANDIN_NATIVES(lang_natives)
