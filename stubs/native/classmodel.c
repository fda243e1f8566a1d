/*
 * Stand-in for the VM's natives (not part of the class library): what the VM's
 * class model knows of a class and the host's reflection does not show, read
 * here through JVMTI: whether the class has a static initializer.
 */
#include <jvmti.h>
#include <string.h>
#include "standin.h"

static jvmtiEnv *jvmti_env(JNIEnv *env)
{
    static jvmtiEnv *jvmti;
    JavaVM *vm;
    if (jvmti == NULL && (*env)->GetJavaVM(env, &vm) == 0) {
        (*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2);
    }
    return jvmti;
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

static const struct standin_native classmodel_natives[] = {
    { "COM/velvivia/PercClassLoader/PercClass", "hasStaticInitializer", "(Ljava/lang/Class;)Z", pc_hasStaticInitializer },
};

STANDIN_NATIVES(classmodel_natives)
