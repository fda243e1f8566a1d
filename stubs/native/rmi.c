/*
 * Stand-in for the VM's natives (not part of the class library): the VM's
 * up-time clock and the timed wait on it that the RMI transport and DGC
 * call (VM.upTime, VM.tickPeriodNanos, PercThread.waitUntil), and the
 * query that PercThread's class initializer makes. A tick is one nanosecond
 * of CLOCK_MONOTONIC, counted from when the agent was loaded.
 */
#include <time.h>
#include "standin.h"

static jlong start_ns;

static jlong monotonic_ns(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

__attribute__((constructor)) static void clock_start(void)
{
    start_ns = monotonic_ns();
}

static jlong JNICALL vm_up_time(JNIEnv *env, jclass cls)
{
    return monotonic_ns() - start_ns;
}

static jlong JNICALL vm_tick_period_nanos(JNIEnv *env, jclass cls)
{
    return 1;
}

/* Object.wait until the up-time clock reaches ticks; the caller holds the
 * monitor. An interrupt comes back as the wait's InterruptedException. */
static void JNICALL thread_wait_until(JNIEnv *env, jclass cls, jobject obj, jlong ticks)
{
    jlong left = ticks - vm_up_time(env, cls);
    jclass object_class;
    if (left <= 0) {
        return;
    }
    object_class = (*env)->FindClass(env, "java/lang/Object");
    (*env)->CallVoidMethod(env, obj,
        (*env)->GetMethodID(env, object_class, "wait", "(JI)V"),
        left / 1000000, (jint) (left % 1000000));
}

/* HotSpot runs threads at the ten Java priorities only. */
static jboolean JNICALL thread_xpri_used(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

static const struct standin_native rmi_natives[] = {
    { "COM/velvivia/pvm/VM", "upTime", "()J", (void *) vm_up_time },
    { "COM/velvivia/pvm/VM", "tickPeriodNanos", "()J", (void *) vm_tick_period_nanos },
    { "COM/velvivia/pvm/PercThread", "xpriUsed", "()Z", (void *) thread_xpri_used },
    { "COM/velvivia/pvm/PercThread", "waitUntil", "(Ljava/lang/Object;J)V", (void *) thread_wait_until },
};

STANDIN_NATIVES(rmi_natives)
