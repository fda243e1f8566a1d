/*
 * Stand-in for the VM's natives (not part of the class library): the natives
 * of the library's java.lang.reflect.Array, done with JNI's array functions:
 * element access with the widening conversions of the Java language, array
 * creation of any depth, and the VM's loader of a class (from the class model
 * stand-in). The JDK makes arrays through Array while it builds its boot layer,
 * so the agent registers them from the early start phase on (agent.c).
 */
#include <jni.h>
#include <stdio.h>
#include "standin.h"

/* Element kinds, in the order of the primitive array classes below. */
enum { K_Z, K_B, K_C, K_S, K_I, K_J, K_F, K_D, K_L, K_NONE };

static const char *array_names[] = { "[Z", "[B", "[C", "[S", "[I", "[J", "[F", "[D", "[Ljava/lang/Object;" };
static const char *box_names[] = { "java/lang/Boolean", "java/lang/Byte", "java/lang/Character", "java/lang/Short",
                                   "java/lang/Integer", "java/lang/Long", "java/lang/Float", "java/lang/Double" };
static const char *value_sigs[] = { "Z", "B", "C", "S", "I", "J", "F", "D" };
static const char *value_names[] = { "booleanValue", "byteValue", "charValue", "shortValue",
                                     "intValue", "longValue", "floatValue", "doubleValue" };

static jclass array_classes[9];
static jclass box_classes[8];

static int init(JNIEnv *env)
{
    int k;
    if (array_classes[0] != NULL) {
        return 1;
    }
    for (k = 0; k < 9; k++) {
        jclass c = (*env)->FindClass(env, array_names[k]);
        if (c == NULL) {
            return 0;
        }
        array_classes[k] = (*env)->NewGlobalRef(env, c);
    }
    for (k = 0; k < 8; k++) {
        jclass c = (*env)->FindClass(env, box_names[k]);
        if (c == NULL) {
            return 0;
        }
        box_classes[k] = (*env)->NewGlobalRef(env, c);
    }
    return 1;
}

/* The element kind of array a; throws and answers K_NONE if a is null or not an array. */
static int kind_of(JNIEnv *env, jobject a)
{
    int k;
    if (a == NULL) {
        standin_throw(env, "java/lang/NullPointerException", NULL);
        return K_NONE;
    }
    if (!init(env)) {
        return K_NONE;
    }
    for (k = 0; k < 9; k++) {
        if ((*env)->IsInstanceOf(env, a, array_classes[k])) {
            return k;
        }
    }
    standin_throw(env, "java/lang/IllegalArgumentException", "Argument is not an array");
    return K_NONE;
}

/* Converts v from kind from to kind to, if the language widens it so; answers 0 if not. */
static int widen(jvalue *v, int from, int to)
{
    double d;
    if (from == to) {
        return 1;
    }
    if (from == K_Z || to == K_Z || to == K_B || to == K_C || from == K_D) {
        return 0;
    }
    if (to == K_S && from != K_B) {
        return 0;
    }
    if ((to == K_I && from > K_I) || (to == K_J && from > K_J)) {
        return 0;
    }
    switch (from) {
    case K_B: d = v->b; break;
    case K_C: d = v->c; break;
    case K_S: d = v->s; break;
    case K_I: d = v->i; break;
    case K_J:
        if (to == K_F) { v->f = (jfloat) v->j; return 1; }
        v->d = (jdouble) v->j;
        return 1;
    default: d = v->f; break;
    }
    switch (to) {
    case K_S: v->s = (jshort) d; break;
    case K_I: v->i = (jint) d; break;
    case K_J: v->j = (jlong) d; break;
    case K_F: v->f = (jfloat) d; break;
    default: v->d = d; break;
    }
    return 1;
}

static int read_element(JNIEnv *env, jobject a, int k, jint i, jvalue *v)
{
    switch (k) {
    case K_Z: (*env)->GetBooleanArrayRegion(env, a, i, 1, &v->z); break;
    case K_B: (*env)->GetByteArrayRegion(env, a, i, 1, &v->b); break;
    case K_C: (*env)->GetCharArrayRegion(env, a, i, 1, &v->c); break;
    case K_S: (*env)->GetShortArrayRegion(env, a, i, 1, &v->s); break;
    case K_I: (*env)->GetIntArrayRegion(env, a, i, 1, &v->i); break;
    case K_J: (*env)->GetLongArrayRegion(env, a, i, 1, &v->j); break;
    case K_F: (*env)->GetFloatArrayRegion(env, a, i, 1, &v->f); break;
    case K_D: (*env)->GetDoubleArrayRegion(env, a, i, 1, &v->d); break;
    }
    return !(*env)->ExceptionCheck(env);
}

static void write_element(JNIEnv *env, jobject a, int k, jint i, jvalue *v)
{
    switch (k) {
    case K_Z: (*env)->SetBooleanArrayRegion(env, a, i, 1, &v->z); break;
    case K_B: (*env)->SetByteArrayRegion(env, a, i, 1, &v->b); break;
    case K_C: (*env)->SetCharArrayRegion(env, a, i, 1, &v->c); break;
    case K_S: (*env)->SetShortArrayRegion(env, a, i, 1, &v->s); break;
    case K_I: (*env)->SetIntArrayRegion(env, a, i, 1, &v->i); break;
    case K_J: (*env)->SetLongArrayRegion(env, a, i, 1, &v->j); break;
    case K_F: (*env)->SetFloatArrayRegion(env, a, i, 1, &v->f); break;
    case K_D: (*env)->SetDoubleArrayRegion(env, a, i, 1, &v->d); break;
    }
}

/* Element i of primitive array a, widened to kind want; answers 0 after throwing. */
static int get_as(JNIEnv *env, jobject a, jint i, int want, jvalue *v)
{
    int k = kind_of(env, a);
    if (k == K_NONE) {
        return 0;
    }
    if (k == K_L || !read_element(env, a, k, i, v)) {
        if (k == K_L) {
            standin_throw(env, "java/lang/IllegalArgumentException", "Argument is not an array of primitive type");
        }
        return 0;
    }
    if (!widen(v, k, want)) {
        standin_throw(env, "java/lang/IllegalArgumentException", "argument type mismatch");
        return 0;
    }
    return 1;
}

/* Stores v, of kind have, as element i of a, widened to the array's kind. */
static void set_as(JNIEnv *env, jobject a, jint i, int have, jvalue v)
{
    int k = kind_of(env, a);
    if (k == K_NONE) {
        return;
    }
    if (k == K_L || !widen(&v, have, k)) {
        standin_throw(env, "java/lang/IllegalArgumentException", "argument type mismatch");
        return;
    }
    write_element(env, a, k, i, &v);
}

static jint JNICALL a_getLength(JNIEnv *env, jclass cls, jobject a)
{
    return kind_of(env, a) == K_NONE ? 0 : (*env)->GetArrayLength(env, a);
}

static jobject JNICALL a_get(JNIEnv *env, jclass cls, jobject a, jint i)
{
    int k = kind_of(env, a);
    jvalue v;
    char sig[64];
    if (k == K_NONE) {
        return NULL;
    }
    if (k == K_L) {
        return (*env)->GetObjectArrayElement(env, a, i);
    }
    if (!read_element(env, a, k, i, &v)) {
        return NULL;
    }
    snprintf(sig, sizeof sig, "(%s)L%s;", value_sigs[k], box_names[k]);
    return (*env)->CallStaticObjectMethodA(env, box_classes[k],
        (*env)->GetStaticMethodID(env, box_classes[k], "valueOf", sig), &v);
}

static void JNICALL a_set(JNIEnv *env, jclass cls, jobject a, jint i, jobject value)
{
    int k = kind_of(env, a), w;
    jvalue v;
    if (k == K_NONE) {
        return;
    }
    if (k == K_L) {
        jclass ac = (*env)->GetObjectClass(env, a);
        jobject component = (*env)->CallObjectMethod(env, ac,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ac), "getComponentType", "()Ljava/lang/Class;"));
        if (value != NULL && !(*env)->IsInstanceOf(env, value, component)) {
            standin_throw(env, "java/lang/IllegalArgumentException", "array element type mismatch");
            return;
        }
        (*env)->SetObjectArrayElement(env, a, i, value);
        return;
    }
    for (w = 0; w < 8 && !(value != NULL && (*env)->IsInstanceOf(env, value, box_classes[w])); w++) {
    }
    if (w == 8) {
        standin_throw(env, "java/lang/IllegalArgumentException", "argument type mismatch");
        return;
    }
    {
        char sig[4] = { '(', ')', value_sigs[w][0], '\0' };
        jmethodID m = (*env)->GetMethodID(env, box_classes[w], value_names[w], sig);
        switch (w) {
        case K_Z: v.z = (*env)->CallBooleanMethod(env, value, m); break;
        case K_B: v.b = (*env)->CallByteMethod(env, value, m); break;
        case K_C: v.c = (*env)->CallCharMethod(env, value, m); break;
        case K_S: v.s = (*env)->CallShortMethod(env, value, m); break;
        case K_I: v.i = (*env)->CallIntMethod(env, value, m); break;
        case K_J: v.j = (*env)->CallLongMethod(env, value, m); break;
        case K_F: v.f = (*env)->CallFloatMethod(env, value, m); break;
        default: v.d = (*env)->CallDoubleMethod(env, value, m); break;
        }
    }
    if (!widen(&v, w, k)) {
        standin_throw(env, "java/lang/IllegalArgumentException", "argument type mismatch");
        return;
    }
    write_element(env, a, k, i, &v);
}

#define GETTER(name, kind, type, field) \
    static type JNICALL a_##name(JNIEnv *env, jclass cls, jobject a, jint i) \
    { jvalue v; return get_as(env, a, i, kind, &v) ? v.field : 0; }
#define SETTER(name, kind, type, field) \
    static void JNICALL a_##name(JNIEnv *env, jclass cls, jobject a, jint i, type x) \
    { jvalue v; v.field = x; set_as(env, a, i, kind, v); }

GETTER(getBoolean, K_Z, jboolean, z)
GETTER(getByte, K_B, jbyte, b)
GETTER(getChar, K_C, jchar, c)
GETTER(getShort, K_S, jshort, s)
GETTER(getInt, K_I, jint, i)
GETTER(getLong, K_J, jlong, j)
GETTER(getFloat, K_F, jfloat, f)
GETTER(getDouble, K_D, jdouble, d)
SETTER(setBoolean, K_Z, jboolean, z)
SETTER(setByte, K_B, jbyte, b)
SETTER(setChar, K_C, jchar, c)
SETTER(setShort, K_S, jshort, s)
SETTER(setInt, K_I, jint, i)
SETTER(setLong, K_J, jlong, j)
SETTER(setFloat, K_F, jfloat, f)
SETTER(setDouble, K_D, jdouble, d)

/* An array of class ac (of at least count - depth dimensions) with the lengths dims[depth..]. */
static jobject make(JNIEnv *env, jclass ac, jint *dims, jint depth, jint count)
{
    jclass cc = (*env)->GetObjectClass(env, ac);
    jclass component = (*env)->CallObjectMethod(env, ac,
        (*env)->GetMethodID(env, cc, "getComponentType", "()Ljava/lang/Class;"));
    jint n = dims[depth], i;
    jobjectArray a;
    if (component == NULL) {
        return NULL;
    }
    if (depth == count - 1 && (*env)->CallBooleanMethod(env, component, (*env)->GetMethodID(env, cc, "isPrimitive", "()Z"))) {
        int k;
        if (!init(env)) {
            return NULL;
        }
        for (k = 0; k < 8 && !(*env)->IsAssignableFrom(env, ac, array_classes[k]); k++) {
        }
        switch (k) {
        case K_Z: return (*env)->NewBooleanArray(env, n);
        case K_B: return (*env)->NewByteArray(env, n);
        case K_C: return (*env)->NewCharArray(env, n);
        case K_S: return (*env)->NewShortArray(env, n);
        case K_I: return (*env)->NewIntArray(env, n);
        case K_J: return (*env)->NewLongArray(env, n);
        case K_F: return (*env)->NewFloatArray(env, n);
        default: return (*env)->NewDoubleArray(env, n);
        }
    }
    a = (*env)->NewObjectArray(env, n, component, NULL);
    for (i = 0; a != NULL && depth < count - 1 && i < n; i++) {
        jobject e = make(env, component, dims, depth + 1, count);
        if (e == NULL) {
            return NULL;
        }
        (*env)->SetObjectArrayElement(env, a, i, e);
        (*env)->DeleteLocalRef(env, e);
    }
    return a;
}

static jobject JNICALL a_multiNewArray(JNIEnv *env, jclass cls, jclass ac, jintArray dims)
{
    jint count = (*env)->GetArrayLength(env, dims), i;
    jint d[255];
    jobject a;
    (*env)->GetIntArrayRegion(env, dims, 0, count, d);
    for (i = 0; i < count; i++) {
        if (d[i] < 0) {
            standin_throw(env, "java/lang/NegativeArraySizeException", NULL);
            return NULL;
        }
    }
    a = make(env, ac, d, 0, count);
    return a;
}

/* The VM's loader of class c, as the class model stand-in describes it. */
static jobject JNICALL a_getLoader(JNIEnv *env, jclass cls, jclass c)
{
    jclass pcc = (*env)->FindClass(env, "COM/velvivia/PercClassLoader/PercClass");
    jobject pc;
    if (pcc == NULL) {
        return NULL;
    }
    pc = (*env)->CallStaticObjectMethod(env, pcc,
        (*env)->GetStaticMethodID(env, pcc, "getPercClass", "(Ljava/lang/Class;)LCOM/velvivia/PercClassLoader/PercClass;"), c);
    if (pc == NULL) {
        return NULL;
    }
    return (*env)->CallObjectMethod(env, pc,
        (*env)->GetMethodID(env, pcc, "getPercLoader", "()LCOM/velvivia/PercClassLoader/PercLoader;"));
}

#define A "java/lang/reflect/Array"
static const struct standin_native reflect_natives[] = {
    { A, "getLength", "(Ljava/lang/Object;)I", a_getLength },
    { A, "get", "(Ljava/lang/Object;I)Ljava/lang/Object;", a_get },
    { A, "getBoolean", "(Ljava/lang/Object;I)Z", a_getBoolean },
    { A, "getByte", "(Ljava/lang/Object;I)B", a_getByte },
    { A, "getChar", "(Ljava/lang/Object;I)C", a_getChar },
    { A, "getShort", "(Ljava/lang/Object;I)S", a_getShort },
    { A, "getInt", "(Ljava/lang/Object;I)I", a_getInt },
    { A, "getLong", "(Ljava/lang/Object;I)J", a_getLong },
    { A, "getFloat", "(Ljava/lang/Object;I)F", a_getFloat },
    { A, "getDouble", "(Ljava/lang/Object;I)D", a_getDouble },
    { A, "set", "(Ljava/lang/Object;ILjava/lang/Object;)V", a_set },
    { A, "setBoolean", "(Ljava/lang/Object;IZ)V", a_setBoolean },
    { A, "setByte", "(Ljava/lang/Object;IB)V", a_setByte },
    { A, "setChar", "(Ljava/lang/Object;IC)V", a_setChar },
    { A, "setShort", "(Ljava/lang/Object;IS)V", a_setShort },
    { A, "setInt", "(Ljava/lang/Object;II)V", a_setInt },
    { A, "setLong", "(Ljava/lang/Object;IJ)V", a_setLong },
    { A, "setFloat", "(Ljava/lang/Object;IF)V", a_setFloat },
    { A, "setDouble", "(Ljava/lang/Object;ID)V", a_setDouble },
    { A, "multiNewArray", "(Ljava/lang/Class;[I)Ljava/lang/Object;", a_multiNewArray },
    { A, "getLoader", "(Ljava/lang/Class;)LCOM/velvivia/PercClassLoader/PercLoader;", a_getLoader },
};

STANDIN_NATIVES(reflect_natives)
