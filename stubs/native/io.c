/*
 * Stand-in for the VM's natives (not part of the class library): files and
 * directories with POSIX calls (File, FileDescriptor, FileList, and the GNU
 * Classpath file channel stand-in with FileChannelGlue), and what object
 * serialization asks of the VM (ObjectOutputStream, ObjectInputStream,
 * ObjectStreamClass): field access by the class model's field offset, which
 * on HotSpot is the host's own (Unsafe), object allocation without a
 * constructor, and calls of the private serialization methods.
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/stat.h>
#include <unistd.h>
#include <jvmti.h>
#include "standin.h"

/* ---- helpers ---- */

static void throw_io(JNIEnv *env, const char *what)
{
    char msg[PATH_MAX + 64];
    snprintf(msg, sizeof msg, "%s%s%s", what ? what : "", what ? ": " : "", strerror(errno));
    standin_throw(env, "java/io/IOException", msg);
}

/* The path as a C string in buf (NULL, with NullPointerException, for null). */
static const char *cpath(JNIEnv *env, jstring s, char *buf, size_t size)
{
    const char *c;
    if (s == NULL) {
        standin_throw(env, "java/lang/NullPointerException", NULL);
        return NULL;
    }
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL)
        return NULL;
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

static jstring jstr(JNIEnv *env, const char *s)
{
    return (*env)->NewStringUTF(env, s);
}

/* Collapses repeated '/' and drops a trailing one (but keeps "/"). */
static void trim(char *p)
{
    char *r = p, *w = p;
    while (*r) {
        *w++ = *r;
        if (*r == '/')
            while (r[1] == '/')
                r++;
        r++;
    }
    *w = '\0';
    if (w - p > 1 && w[-1] == '/')
        w[-1] = '\0';
}

/* Resolves "." and ".." in an absolute path, without looking at the disk. */
static void collapse(char *p)
{
    char out[PATH_MAX + 1];
    size_t n = 0;
    char *seg = p;
    out[0] = '\0';
    while (*seg) {
        char *end;
        size_t len;
        while (*seg == '/')
            seg++;
        end = strchr(seg, '/');
        len = end ? (size_t) (end - seg) : strlen(seg);
        if (len == 0)
            break;
        if (len == 2 && seg[0] == '.' && seg[1] == '.') {
            while (n > 0 && out[n - 1] != '/')
                n--;
            if (n > 0)
                n--;
        } else if (!(len == 1 && seg[0] == '.') && n + len + 1 < sizeof out) {
            out[n++] = '/';
            memcpy(out + n, seg, len);
            n += len;
        }
        out[n] = '\0';
        seg += len;
    }
    strcpy(p, n == 0 ? "/" : out);
}

/* ---- java.io.File ---- */

static jstring JNICALL file_trim_path(JNIEnv *env, jclass cls, jstring p1, jstring p2)
{
    char a[PATH_MAX + 1], b[PATH_MAX + 1], joined[2 * PATH_MAX + 2];
    if (cpath(env, p1, a, sizeof a) == NULL)
        return NULL;
    if (p2 != NULL) {
        if (cpath(env, p2, b, sizeof b) == NULL)
            return NULL;
        snprintf(joined, sizeof joined, "%s/%s", a, b);
    } else {
        snprintf(joined, sizeof joined, "%s", a);
    }
    trim(joined);
    return jstr(env, joined);
}

static jstring JNICALL file_get_name(JNIEnv *env, jclass cls, jstring path)
{
    char p[PATH_MAX + 1];
    char *slash;
    if (cpath(env, path, p, sizeof p) == NULL)
        return NULL;
    slash = strrchr(p, '/');
    return jstr(env, slash ? slash + 1 : p);
}

static jstring JNICALL file_get_parent(JNIEnv *env, jclass cls, jstring path)
{
    char p[PATH_MAX + 1];
    char *slash;
    if (cpath(env, path, p, sizeof p) == NULL)
        return NULL;
    slash = strrchr(p, '/');
    if (slash == NULL || slash[1] == '\0')
        return NULL;
    slash[slash == p ? 1 : 0] = '\0';
    return jstr(env, p);
}

static jstring JNICALL file_absolute_path(JNIEnv *env, jclass cls, jstring path)
{
    char p[PATH_MAX + 1], cwd[PATH_MAX + 1], out[2 * PATH_MAX + 2];
    if (cpath(env, path, p, sizeof p) == NULL)
        return NULL;
    if (getcwd(cwd, sizeof cwd) == NULL) {
        throw_io(env, "getcwd");
        return NULL;
    }
    snprintf(out, sizeof out, "%s%s%s", cwd, p[0] ? "/" : "", p);
    trim(out);
    return jstr(env, out);
}

/* The canonical form: "." and ".." resolved, then symbolic links resolved on
 * the longest part of the path that exists. */
static jstring JNICALL file_expand_path(JNIEnv *env, jclass cls, jstring path)
{
    char p[PATH_MAX + 1], work[PATH_MAX + 1], real[PATH_MAX + 1], out[2 * PATH_MAX + 2];
    if (cpath(env, path, p, sizeof p) == NULL)
        return NULL;
    collapse(p);
    strcpy(work, p);
    for (;;) {
        char *slash;
        if (realpath(work, real) != NULL) {
            snprintf(out, sizeof out, "%s%s", real, p + strlen(work));
            trim(out);
            return jstr(env, out);
        }
        slash = strrchr(work, '/');
        if (slash == NULL || slash == work)
            return jstr(env, p);
        *slash = '\0';
    }
}

static jboolean JNICALL file_case_sensitive(JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}

static jboolean JNICALL file_is_absolute(JNIEnv *env, jclass cls, jstring path)
{
    char p[PATH_MAX + 1];
    return cpath(env, path, p, sizeof p) != NULL && p[0] == '/';
}

static jint JNICALL file_attributes(JNIEnv *env, jclass cls, jstring path)
{
    char p[PATH_MAX + 1];
    struct stat st;
    jint a;
    const char *name;
    if (cpath(env, path, p, sizeof p) == NULL || stat(p, &st) != 0)
        return 0;
    a = 0x01;
    if (access(p, W_OK) == 0)
        a |= 0x02;
    if (access(p, R_OK) == 0)
        a |= 0x04;
    if (S_ISDIR(st.st_mode))
        a |= 0x08;
    name = strrchr(p, '/');
    name = name ? name + 1 : p;
    if (name[0] == '.' && strcmp(name, ".") != 0 && strcmp(name, "..") != 0)
        a |= 0x20;
    return a;
}

static jlong JNICALL file_last_modified(JNIEnv *env, jclass cls, jstring path)
{
    char p[PATH_MAX + 1];
    struct stat st;
    if (cpath(env, path, p, sizeof p) == NULL || stat(p, &st) != 0)
        return 0;
    return (jlong) st.st_mtim.tv_sec * 1000 + st.st_mtim.tv_nsec / 1000000;
}

static jlong JNICALL file_length(JNIEnv *env, jclass cls, jstring path)
{
    char p[PATH_MAX + 1];
    struct stat st;
    if (cpath(env, path, p, sizeof p) == NULL || stat(p, &st) != 0)
        return 0;
    return (jlong) st.st_size;
}

static jboolean JNICALL file_create(JNIEnv *env, jclass cls, jstring path)
{
    char p[PATH_MAX + 1];
    int fd;
    if (cpath(env, path, p, sizeof p) == NULL)
        return JNI_FALSE;
    fd = open(p, O_RDWR | O_CREAT | O_EXCL, 0666);
    if (fd < 0) {
        if (errno != EEXIST)
            throw_io(env, p);
        return JNI_FALSE;
    }
    close(fd);
    return JNI_TRUE;
}

static jboolean JNICALL file_delete(JNIEnv *env, jclass cls, jstring path)
{
    char p[PATH_MAX + 1];
    return cpath(env, path, p, sizeof p) != NULL && remove(p) == 0;
}

static jboolean JNICALL file_mkdir(JNIEnv *env, jclass cls, jstring path)
{
    char p[PATH_MAX + 1];
    return cpath(env, path, p, sizeof p) != NULL && mkdir(p, 0777) == 0;
}

static jboolean JNICALL file_rename(JNIEnv *env, jclass cls, jstring from, jstring to)
{
    char a[PATH_MAX + 1], b[PATH_MAX + 1];
    return cpath(env, from, a, sizeof a) != NULL && cpath(env, to, b, sizeof b) != NULL
        && rename(a, b) == 0;
}

static jboolean JNICALL file_set_read_only(JNIEnv *env, jclass cls, jstring path)
{
    char p[PATH_MAX + 1];
    struct stat st;
    return cpath(env, path, p, sizeof p) != NULL && stat(p, &st) == 0
        && chmod(p, st.st_mode & ~(S_IWUSR | S_IWGRP | S_IWOTH)) == 0;
}

static jboolean JNICALL file_set_last_modified(JNIEnv *env, jclass cls, jstring path, jlong ms)
{
    char p[PATH_MAX + 1];
    struct timespec t[2];
    if (cpath(env, path, p, sizeof p) == NULL)
        return JNI_FALSE;
    t[0].tv_nsec = UTIME_OMIT;
    t[0].tv_sec = 0;
    t[1].tv_sec = ms / 1000;
    t[1].tv_nsec = (ms % 1000) * 1000000;
    return utimensat(AT_FDCWD, p, t, 0) == 0;
}

/* The roots, NUL-separated, into buf; answers how many. POSIX has one. */
static jint JNICALL file_roots(JNIEnv *env, jclass cls, jbyteArray buf)
{
    jbyte root[2] = { '/', 0 };
    (*env)->SetByteArrayRegion(env, buf, 0, 2, root);
    return 1;
}

/* ---- java.io.FileDescriptor and the channel stand-in ---- */

static jfieldID field_of(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

/* -1 once closed, so that the calls fail (EBADF) instead of reaching the
 * file that got the same number next. */
static int fd_of(JNIEnv *env, jobject self)
{
    if ((*env)->GetBooleanField(env, self, field_of(env, self, "closed", "Z")))
        return -1;
    return (*env)->GetIntField(env, self, field_of(env, self, "fd", "I"));
}

static jint do_read(JNIEnv *env, int fd, jbyteArray buf, jint off, jint len)
{
    jbyte tmp[8192];
    ssize_t n;
    if (len <= 0)
        return 0;
    if (len > (jint) sizeof tmp)
        len = sizeof tmp;
    do
        n = read(fd, tmp, (size_t) len);
    while (n < 0 && errno == EINTR);
    if (n < 0) {
        throw_io(env, "read");
        return -1;
    }
    if (n == 0)
        return -1;
    (*env)->SetByteArrayRegion(env, buf, off, (jsize) n, tmp);
    return (jint) n;
}

static jint do_write(JNIEnv *env, int fd, jbyteArray buf, jint off, jint len)
{
    jbyte tmp[8192];
    jint done = 0;
    while (done < len) {
        jint chunk = len - done < (jint) sizeof tmp ? len - done : (jint) sizeof tmp;
        jint at = 0;
        (*env)->GetByteArrayRegion(env, buf, off + done, chunk, tmp);
        while (at < chunk) {
            ssize_t n = write(fd, tmp + at, (size_t) (chunk - at));
            if (n < 0) {
                if (errno == EINTR)
                    continue;
                throw_io(env, "write");
                return done;
            }
            at += (jint) n;
        }
        done += chunk;
    }
    return done;
}

static jint do_available(JNIEnv *env, int fd)
{
    struct stat st;
    int n;
    if (fstat(fd, &st) == 0 && S_ISREG(st.st_mode)) {
        off_t pos = lseek(fd, 0, SEEK_CUR);
        if (pos >= 0)
            return st.st_size > pos ? (jint) (st.st_size - pos > INT_MAX ? INT_MAX : st.st_size - pos) : 0;
    }
    if (ioctl(fd, FIONREAD, &n) == 0)
        return n;
    throw_io(env, "available");
    return 0;
}

static jlong do_seek(JNIEnv *env, int fd, jlong offset, int whence)
{
    off_t r;
    if (whence == SEEK_SET && offset < 0) {
        standin_throw(env, "java/io/IOException", "Negative seek offset");
        return -1;
    }
    r = lseek(fd, (off_t) offset, whence);
    if (r < 0)
        throw_io(env, "seek");
    return (jlong) r;
}

static jlong do_size(JNIEnv *env, int fd)
{
    struct stat st;
    if (fstat(fd, &st) != 0) {
        throw_io(env, "fstat");
        return 0;
    }
    return (jlong) st.st_size;
}

static void JNICALL fd_open(JNIEnv *env, jobject self, jstring name, jint mode)
{
    char p[PATH_MAX + 1];
    int flags, fd;
    struct stat st;
    if (cpath(env, name, p, sizeof p) == NULL)
        return;
    switch (mode) {
    case 1: flags = O_RDONLY; break;                       /* READ_ONLY */
    case 2: flags = O_WRONLY | O_CREAT | O_TRUNC; break;   /* WRITE_ONLY */
    case 3: flags = O_RDWR | O_CREAT; break;               /* READ_WRITE */
    default: flags = O_WRONLY | O_CREAT | O_APPEND; break; /* APPEND */
    }
    do
        fd = open(p, flags | O_CLOEXEC, 0666);
    while (fd < 0 && errno == EINTR);
    if (fd >= 0 && fstat(fd, &st) == 0 && S_ISDIR(st.st_mode)) {
        close(fd);
        fd = -1;
        errno = EISDIR;
    }
    if (fd < 0) {
        standin_throw(env, "java/io/IOException", strerror(errno));
        return;
    }
    (*env)->SetIntField(env, self, field_of(env, self, "fd", "I"), fd);
}

static void JNICALL fd_close(JNIEnv *env, jobject self)
{
    int fd = fd_of(env, self);
    (*env)->SetBooleanField(env, self, field_of(env, self, "closed", "Z"), JNI_TRUE);
    if (close(fd) != 0 && errno != EINTR)
        throw_io(env, "close");
}

static void JNICALL fd_force_close(JNIEnv *env, jclass cls, jint fd)
{
    close(fd);
}

static jint JNICALL fd_read(JNIEnv *env, jobject self, jbyteArray buf, jint off, jint len)
{
    return do_read(env, fd_of(env, self), buf, off, len);
}

static jint JNICALL fd_write(JNIEnv *env, jobject self, jbyteArray buf, jint off, jint len)
{
    return do_write(env, fd_of(env, self), buf, off, len);
}

static jint JNICALL fd_read_byte(JNIEnv *env, jobject self)
{
    unsigned char b;
    ssize_t n;
    do
        n = read(fd_of(env, self), &b, 1);
    while (n < 0 && errno == EINTR);
    if (n < 0)
        throw_io(env, "read");
    return n == 1 ? b : -1;
}

static void JNICALL fd_write_byte(JNIEnv *env, jobject self, jint b)
{
    unsigned char c = (unsigned char) b;
    ssize_t n;
    do
        n = write(fd_of(env, self), &c, 1);
    while (n < 0 && errno == EINTR);
    if (n < 0)
        throw_io(env, "write");
}

static jint JNICALL fd_available(JNIEnv *env, jobject self)
{
    return do_available(env, fd_of(env, self));
}

/* Seekable descriptors move; others (pipes, terminals) read and drop. */
static jlong JNICALL fd_skip(JNIEnv *env, jobject self, jlong count)
{
    int fd = fd_of(env, self);
    off_t here = lseek(fd, 0, SEEK_CUR);
    jlong done = 0;
    char tmp[8192];
    if (here >= 0) {
        if (lseek(fd, (off_t) (here + count), SEEK_SET) < 0) {
            throw_io(env, "skip");
            return 0;
        }
        return count;
    }
    while (done < count) {
        ssize_t n = read(fd, tmp, (size_t) (count - done < (jlong) sizeof tmp ? count - done : (jlong) sizeof tmp));
        if (n < 0 && errno == EINTR)
            continue;
        if (n < 0) {
            throw_io(env, "skip");
            break;
        }
        if (n == 0)
            break;
        done += n;
    }
    return done;
}

static void JNICALL fd_seek(JNIEnv *env, jobject self, jlong pos)
{
    do_seek(env, fd_of(env, self), pos, SEEK_SET);
}

static jlong JNICALL fd_position(JNIEnv *env, jobject self)
{
    return do_seek(env, fd_of(env, self), 0, SEEK_CUR);
}

static jlong JNICALL fd_length(JNIEnv *env, jobject self)
{
    return do_size(env, fd_of(env, self));
}

/* Cuts the file at the current position. */
static void JNICALL fd_truncate(JNIEnv *env, jobject self)
{
    int fd = fd_of(env, self);
    off_t here = lseek(fd, 0, SEEK_CUR);
    if (here < 0 || ftruncate(fd, here) != 0)
        throw_io(env, "truncate");
}

static void JNICALL fd_sync(JNIEnv *env, jobject self)
{
    if (fsync(fd_of(env, self)) != 0)
        throw_io(env, "sync");
}

static jint JNICALL ch_read(JNIEnv *env, jclass cls, jint fd, jbyteArray buf, jint off, jint len)
{
    return do_read(env, fd, buf, off, len);
}

static jint JNICALL ch_write(JNIEnv *env, jclass cls, jint fd, jbyteArray buf, jint off, jint len)
{
    return do_write(env, fd, buf, off, len);
}

static jint JNICALL ch_available(JNIEnv *env, jclass cls, jint fd)
{
    return do_available(env, fd);
}

static jlong JNICALL ch_seek(JNIEnv *env, jclass cls, jint fd, jlong offset, jint whence)
{
    return do_seek(env, fd, offset, whence == 0 ? SEEK_SET : SEEK_CUR);
}

static jlong JNICALL ch_size(JNIEnv *env, jclass cls, jint fd)
{
    return do_size(env, fd);
}

static void JNICALL ch_truncate(JNIEnv *env, jclass cls, jint fd, jlong size)
{
    if (ftruncate(fd, (off_t) size) != 0)
        throw_io(env, "truncate");
}

static void JNICALL ch_force(JNIEnv *env, jclass cls, jint fd)
{
    if (fsync(fd) != 0)
        throw_io(env, "force");
}

static void JNICALL ch_close(JNIEnv *env, jclass cls, jint fd)
{
    if (close(fd) != 0 && errno != EINTR)
        throw_io(env, "close");
}

static jint JNICALL glue_native_fd(JNIEnv *env, jclass cls, jobject channel)
{
    return (*env)->GetIntField(env, channel, field_of(env, channel, "fd", "I"));
}

/* ---- java.io.FileList: open directories by id, ids counted up from 0 as
 * FileList counts its own, so forceCloseDir(id) finds the same one ---- */

struct open_dir { jint id; DIR *dir; struct open_dir *next; };
static struct open_dir *dirs;
static jint next_dir_id;
static pthread_mutex_t dirs_lock = PTHREAD_MUTEX_INITIALIZER;

static DIR *dir_take(jint id, int remove)
{
    struct open_dir **p, *d;
    DIR *dir = NULL;
    pthread_mutex_lock(&dirs_lock);
    for (p = &dirs; (d = *p) != NULL; p = &d->next) {
        if (d->id == id) {
            dir = d->dir;
            if (remove) {
                *p = d->next;
                free(d);
            }
            break;
        }
    }
    pthread_mutex_unlock(&dirs_lock);
    return dir;
}

static void JNICALL dir_open(JNIEnv *env, jobject self, jstring path)
{
    char p[PATH_MAX + 1];
    DIR *dir;
    struct open_dir *d;
    if (cpath(env, path, p, sizeof p) == NULL)
        return;
    dir = opendir(p);
    if (dir == NULL) {
        throw_io(env, p);
        return;
    }
    d = malloc(sizeof *d);
    d->dir = dir;
    pthread_mutex_lock(&dirs_lock);
    d->id = next_dir_id++;
    d->next = dirs;
    dirs = d;
    pthread_mutex_unlock(&dirs_lock);
    (*env)->SetIntField(env, self, field_of(env, self, "dir_handle", "I"), d->id);
}

static jstring JNICALL dir_next(JNIEnv *env, jobject self)
{
    DIR *dir = dir_take((*env)->GetIntField(env, self, field_of(env, self, "dir_handle", "I")), 0);
    struct dirent *e = dir ? readdir(dir) : NULL;
    return e ? jstr(env, e->d_name) : NULL;
}

static void JNICALL dir_close(JNIEnv *env, jobject self)
{
    DIR *dir = dir_take((*env)->GetIntField(env, self, field_of(env, self, "dir_handle", "I")), 1);
    if (dir)
        closedir(dir);
}

static void JNICALL dir_force_close(JNIEnv *env, jclass cls, jint id)
{
    DIR *dir = dir_take(id, 1);
    if (dir)
        closedir(dir);
}

/* ---- serialization: fields by offset ---- */

static jobject unsafe;
static jclass unsafe_class;

static jmethodID unsafe_method(JNIEnv *env, const char *name, const char *sig)
{
    if (unsafe == NULL) {
        jclass c = (*env)->FindClass(env, "jdk/internal/misc/Unsafe");
        jobject u = (*env)->CallStaticObjectMethod(env, c,
            (*env)->GetStaticMethodID(env, c, "getUnsafe", "()Ljdk/internal/misc/Unsafe;"));
        unsafe_class = (*env)->NewGlobalRef(env, c);
        unsafe = (*env)->NewGlobalRef(env, u);
    }
    return (*env)->GetMethodID(env, unsafe_class, name, sig);
}

#define FIELD_ACCESS(Type, jtype, sig)                                                      \
    static jtype JNICALL get_##Type(JNIEnv *env, jclass cls, jobject obj, jint offset)      \
    {                                                                                       \
        jmethodID m = unsafe_method(env, "get" #Type, "(Ljava/lang/Object;J)" sig);         \
        return (*env)->Call##Type##Method(env, unsafe, m, obj, (jlong) offset);             \
    }                                                                                       \
    static void JNICALL set_##Type(JNIEnv *env, jclass cls, jobject obj, jtype v, jint offset) \
    {                                                                                       \
        jmethodID m = unsafe_method(env, "put" #Type, "(Ljava/lang/Object;J" sig ")V");     \
        (*env)->CallVoidMethod(env, unsafe, m, obj, (jlong) offset, v);                     \
    }

FIELD_ACCESS(Boolean, jboolean, "Z")
FIELD_ACCESS(Byte, jbyte, "B")
FIELD_ACCESS(Char, jchar, "C")
FIELD_ACCESS(Short, jshort, "S")
FIELD_ACCESS(Int, jint, "I")
FIELD_ACCESS(Long, jlong, "J")
FIELD_ACCESS(Float, jfloat, "F")
FIELD_ACCESS(Double, jdouble, "D")

static jobject JNICALL get_Object(JNIEnv *env, jclass cls, jobject obj, jint offset)
{
    jmethodID m = unsafe_method(env, "getReference", "(Ljava/lang/Object;J)Ljava/lang/Object;");
    return (*env)->CallObjectMethod(env, unsafe, m, obj, (jlong) offset);
}

static void JNICALL set_Object(JNIEnv *env, jclass cls, jobject obj, jobject v, jint offset)
{
    jmethodID m = unsafe_method(env, "putReference", "(Ljava/lang/Object;JLjava/lang/Object;)V");
    (*env)->CallVoidMethod(env, unsafe, m, obj, (jlong) offset, v);
}

/* ---- serialization: calls and allocation ---- */

static jclass declaring_class(JNIEnv *env, jobject member)
{
    jclass mc = (*env)->GetObjectClass(env, member);
    return (*env)->CallObjectMethod(env, member,
        (*env)->GetMethodID(env, mc, "getDeclaringClass", "()Ljava/lang/Class;"));
}

/* writeObject(ObjectOutputStream) or readObject(ObjectInputStream), with the
 * stream itself; readObjectNoData() when with_stream is false. */
static void JNICALL invoke_with_stream(JNIEnv *env, jobject stream, jobject obj, jobject method, jboolean with_stream)
{
    jmethodID m = (*env)->FromReflectedMethod(env, method);
    jclass c = declaring_class(env, method);
    if (with_stream)
        (*env)->CallNonvirtualVoidMethod(env, obj, c, m, stream);
    else
        (*env)->CallNonvirtualVoidMethod(env, obj, c, m);
}

static void JNICALL invoke_write_object(JNIEnv *env, jobject stream, jobject obj, jobject method)
{
    invoke_with_stream(env, stream, obj, method, JNI_TRUE);
}

/* writeReplace() or readResolve() */
static jobject JNICALL invoke_replace(JNIEnv *env, jclass cls, jobject obj, jobject method)
{
    jmethodID m = (*env)->FromReflectedMethod(env, method);
    return (*env)->CallNonvirtualObjectMethod(env, obj, declaring_class(env, method), m);
}

/* A Serializable class is allocated without a constructor (its first
 * non-serializable superclass's runs later, in noArgConstruct); an
 * Externalizable one through its public no-arg constructor. */
static jobject JNICALL new_instance(JNIEnv *env, jclass unused, jclass cls, jboolean externalizable)
{
    jclass c = (*env)->GetObjectClass(env, cls);
    jint mods = (*env)->CallIntMethod(env, cls, (*env)->GetMethodID(env, c, "getModifiers", "()I"));
    jmethodID init;
    if (mods & 0x600) { /* interface, abstract */
        standin_throw(env, "java/lang/InstantiationException", NULL);
        return NULL;
    }
    if (!externalizable)
        return (*env)->AllocObject(env, cls);
    init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    if (init == NULL) {
        (*env)->ExceptionClear(env);
        standin_throw(env, "java/lang/InstantiationException", NULL);
        return NULL;
    }
    {
        jobject ctor = (*env)->ToReflectedMethod(env, cls, init, JNI_FALSE);
        jclass k = (*env)->GetObjectClass(env, ctor);
        jint cm = (*env)->CallIntMethod(env, ctor, (*env)->GetMethodID(env, k, "getModifiers", "()I"));
        if (!(cm & 0x1) || !(mods & 0x1)) {
            standin_throw(env, "java/lang/IllegalAccessException", NULL);
            return NULL;
        }
    }
    return (*env)->NewObject(env, cls, init);
}

static void JNICALL no_arg_construct(JNIEnv *env, jclass unused, jclass cls, jobject obj, jobject method)
{
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    if (init != NULL)
        (*env)->CallNonvirtualVoidMethod(env, obj, cls, init);
}

/* The VM's loader object (RuntimePercLoader) of the latest user-defined
 * class loader on the calling thread's stack, or null when there is none. */
static jobject JNICALL latest_perc_loader(JNIEnv *env, jobject self)
{
    static jvmtiEnv *jvmti;
    jvmtiFrameInfo frames[128];
    jint count, i, depth = 0;
    jclass cl = (*env)->FindClass(env, "java/lang/ClassLoader");
    jclass delegating = (*env)->FindClass(env, "jdk/internal/reflect/DelegatingClassLoader");
    jobject platform = (*env)->CallStaticObjectMethod(env, cl,
        (*env)->GetStaticMethodID(env, cl, "getPlatformClassLoader", "()Ljava/lang/ClassLoader;"));
    if (jvmti == NULL) {
        JavaVM *vm;
        (*env)->GetJavaVM(env, &vm);
        if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2) != JNI_OK)
            return NULL;
    }
    do {
        if ((*jvmti)->GetStackTrace(jvmti, NULL, depth, 128, frames, &count) != JVMTI_ERROR_NONE)
            return NULL;
        for (i = 0; i < count; i++) {
            jclass k;
            jobject loader;
            if ((*jvmti)->GetMethodDeclaringClass(jvmti, frames[i].method, &k) != JVMTI_ERROR_NONE
                || (*jvmti)->GetClassLoader(jvmti, k, &loader) != JVMTI_ERROR_NONE || loader == NULL
                || (*env)->IsSameObject(env, loader, platform)
                || (delegating != NULL && (*env)->IsInstanceOf(env, loader, delegating)))
                continue;
            {
                jclass pc = (*env)->FindClass(env, "COM/velvivia/PercClassLoader/PercClass");
                jclass rpl = (*env)->FindClass(env, "COM/velvivia/PercClassLoader/RuntimePercLoader");
                jobject perc = (*env)->CallStaticObjectMethod(env, pc, (*env)->GetStaticMethodID(env, pc,
                    "getPercClass", "(Ljava/lang/Class;)LCOM/velvivia/PercClassLoader/PercClass;"), k);
                jobject pl = perc == NULL ? NULL : (*env)->CallObjectMethod(env, perc, (*env)->GetMethodID(env, pc,
                    "getPercLoader", "()LCOM/velvivia/PercClassLoader/PercLoader;"));
                return pl != NULL && (*env)->IsInstanceOf(env, pl, rpl) ? pl : NULL;
            }
        }
        depth += count;
    } while (count == 128);
    return NULL;
}

/* A static field's value, whatever its access. */
static jlong JNICALL static_long(JNIEnv *env, jclass unused, jobject field)
{
    return (*env)->GetStaticLongField(env, declaring_class(env, field), (*env)->FromReflectedField(env, field));
}

static jobject JNICALL static_object(JNIEnv *env, jclass unused, jobject field)
{
    return (*env)->GetStaticObjectField(env, declaring_class(env, field), (*env)->FromReflectedField(env, field));
}

/* Installs, in SharedSecrets, a hook that the JDK's own code asks for and
 * the JDK's version of a class installs itself (see the stand-ins in
 * stubs/java): once the library's version is prepared, which the member
 * (name, sig) tells from the JDK's. */
static void install_hook(JNIEnv *env, jclass cls, const char *name, const char *sig,
                         const char *hook, const char *setter, const char *setter_sig)
{
    jclass h, secrets;
    if ((sig[0] == '(' ? (void *) (*env)->GetMethodID(env, cls, name, sig)
                       : (void *) (*env)->GetFieldID(env, cls, name, sig)) == NULL) {
        (*env)->ExceptionClear(env); /* the JDK's own: it installs its hook itself */
        return;
    }
    h = (*env)->FindClass(env, hook);
    secrets = h == NULL ? NULL : (*env)->FindClass(env, "jdk/internal/access/SharedSecrets");
    if (secrets == NULL) {
        (*env)->ExceptionClear(env); /* refused to the caller's loader by a security manager: no hook */
        return;
    }
    (*env)->CallStaticVoidMethod(env, secrets, (*env)->GetStaticMethodID(env, secrets, setter, setter_sig),
        (*env)->NewObject(env, h, (*env)->GetMethodID(env, h, "<init>", "()V")));
}

/* the hook the JDK's readObject methods ask for */
static void ois_prepared(JNIEnv *env, jclass ois)
{
    install_hook(env, ois, "getRuntimePercLoader", "()LCOM/velvivia/PercClassLoader/RuntimePercLoader;",
        "standin/io/ObjectInputStreamAccess", "setJavaObjectInputStreamAccess",
        "(Ljdk/internal/access/JavaObjectInputStreamAccess;)V");
}

/* the hook the JDK's NIO and process code reach a descriptor through */
static void fd_prepared(JNIEnv *env, jclass fd)
{
    install_hook(env, fd, "channel", "Lgnu/java/nio/channels/FileChannelImpl;",
        "java/io/FileDescriptorAccess", "setJavaIOFileDescriptorAccess",
        "(Ljdk/internal/access/JavaIOFileDescriptorAccess;)V");
}

/* the hook the JDK's security code asks for alternative path forms */
static void file_permission_prepared(JNIEnv *env, jclass fp)
{
    install_hook(env, fp, "getMask", "()I",
        "standin/io/FilePermissionAccess", "setJavaIOFilePermissionAccess",
        "(Ljdk/internal/access/JavaIOFilePermissionAccess;)V");
}

#define OOS "java/io/ObjectOutputStream"
#define OIS "java/io/ObjectInputStream"
#define OBJ "Ljava/lang/Object;"

static const struct standin_native io_natives[] = {
    { "java/io/File", "get_Name", "(Ljava/lang/String;)Ljava/lang/String;", file_get_name },
    { "java/io/File", "get_Parent", "(Ljava/lang/String;)Ljava/lang/String;", file_get_parent },
    { "java/io/File", "trimPath", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", file_trim_path },
    { "java/io/File", "absolutePath", "(Ljava/lang/String;)Ljava/lang/String;", file_absolute_path },
    { "java/io/File", "expandPath", "(Ljava/lang/String;)Ljava/lang/String;", file_expand_path },
    { "java/io/File", "isCaseSensitive", "()Z", file_case_sensitive },
    { "java/io/File", "isAbsoluteFile", "(Ljava/lang/String;)Z", file_is_absolute },
    { "java/io/File", "getAttributes", "(Ljava/lang/String;)I", file_attributes },
    { "java/io/File", "getLastModified", "(Ljava/lang/String;)J", file_last_modified },
    { "java/io/File", "getLength", "(Ljava/lang/String;)J", file_length },
    { "java/io/File", "createFile", "(Ljava/lang/String;)Z", file_create },
    { "java/io/File", "deleteFile", "(Ljava/lang/String;)Z", file_delete },
    { "java/io/File", "makeDirectory", "(Ljava/lang/String;)Z", file_mkdir },
    { "java/io/File", "renameFile", "(Ljava/lang/String;Ljava/lang/String;)Z", file_rename },
    { "java/io/File", "setReadOnly0", "(Ljava/lang/String;)Z", file_set_read_only },
    { "java/io/File", "setLastModified", "(Ljava/lang/String;J)Z", file_set_last_modified },
    { "java/io/File", "getRoots", "([B)I", file_roots },
    { "java/io/FileDescriptor", NULL, NULL, fd_prepared },
    { "java/io/FilePermission", NULL, NULL, file_permission_prepared },
    { "java/io/FileDescriptor", "openFile", "(Ljava/lang/String;I)V", fd_open },
    { "java/io/FileDescriptor", "close0", "()V", fd_close },
    { "java/io/FileDescriptor", "forceCloseFile", "(I)V", fd_force_close },
    { "java/io/FileDescriptor", "read0", "([BII)I", fd_read },
    { "java/io/FileDescriptor", "write0", "([BII)I", fd_write },
    { "java/io/FileDescriptor", "readOneByte0", "()I", fd_read_byte },
    { "java/io/FileDescriptor", "writeOneByte0", "(I)V", fd_write_byte },
    { "java/io/FileDescriptor", "available0", "()I", fd_available },
    { "java/io/FileDescriptor", "skip0", "(J)J", fd_skip },
    { "java/io/FileDescriptor", "seek0", "(J)V", fd_seek },
    { "java/io/FileDescriptor", "getPosition0", "()J", fd_position },
    { "java/io/FileDescriptor", "length0", "()J", fd_length },
    { "java/io/FileDescriptor", "truncate0", "()V", fd_truncate },
    { "java/io/FileDescriptor", "sync0", "()V", fd_sync },
    { "java/io/FileList", "openDirectory", "(Ljava/lang/String;)V", dir_open },
    { "java/io/FileList", "getNextEntry", "()Ljava/lang/String;", dir_next },
    { "java/io/FileList", "closeDirectory", "()V", dir_close },
    { "java/io/FileList", "forceCloseDir", "(I)V", dir_force_close },
    { "gnu/java/nio/channels/FileChannelImpl", "read0", "(I[BII)I", ch_read },
    { "gnu/java/nio/channels/FileChannelImpl", "write0", "(I[BII)I", ch_write },
    { "gnu/java/nio/channels/FileChannelImpl", "available0", "(I)I", ch_available },
    { "gnu/java/nio/channels/FileChannelImpl", "seek0", "(IJI)J", ch_seek },
    { "gnu/java/nio/channels/FileChannelImpl", "size0", "(I)J", ch_size },
    { "gnu/java/nio/channels/FileChannelImpl", "truncate0", "(IJ)V", ch_truncate },
    { "gnu/java/nio/channels/FileChannelImpl", "force0", "(I)V", ch_force },
    { "gnu/java/nio/channels/FileChannelImpl", "close0", "(I)V", ch_close },
    { "COM/velvivia/gcpglue/FileChannelGlue", "getNativeFD", "(Lgnu/java/nio/channels/FileChannelImpl;)I", glue_native_fd },
    { OOS, "invokeWriteObject", "(" OBJ "Ljava/lang/reflect/Method;)V", invoke_write_object },
    { OOS, "invokeWriteReplace", "(" OBJ "Ljava/lang/reflect/Method;)" OBJ, invoke_replace },
    { OOS, "get", "(" OBJ "I)" OBJ, get_Object },
    { OOS, "getBoolean", "(" OBJ "I)Z", get_Boolean },
    { OOS, "getByte", "(" OBJ "I)B", get_Byte },
    { OOS, "getChar", "(" OBJ "I)C", get_Char },
    { OOS, "getShort", "(" OBJ "I)S", get_Short },
    { OOS, "getInt", "(" OBJ "I)I", get_Int },
    { OOS, "getLong", "(" OBJ "I)J", get_Long },
    { OOS, "getFloat", "(" OBJ "I)F", get_Float },
    { OOS, "getDouble", "(" OBJ "I)D", get_Double },
    { OIS, "invokeReadObject", "(" OBJ "Ljava/lang/reflect/Method;Z)V", invoke_with_stream },
    { OIS, NULL, NULL, ois_prepared },
    { OIS, "getRuntimePercLoader", "()LCOM/velvivia/PercClassLoader/RuntimePercLoader;", latest_perc_loader },
    { OIS, "invokeReadResolve", "(" OBJ "Ljava/lang/reflect/Method;)" OBJ, invoke_replace },
    { OIS, "newInstance", "(Ljava/lang/Class;Z)" OBJ, new_instance },
    { OIS, "noArgConstruct", "(Ljava/lang/Class;" OBJ "LCOM/velvivia/PercClassLoader/Method;)V", no_arg_construct },
    { OIS, "set", "(" OBJ OBJ "I)V", set_Object },
    { OIS, "setBoolean", "(" OBJ "ZI)V", set_Boolean },
    { OIS, "setByte", "(" OBJ "BI)V", set_Byte },
    { OIS, "setChar", "(" OBJ "CI)V", set_Char },
    { OIS, "setShort", "(" OBJ "SI)V", set_Short },
    { OIS, "setInt", "(" OBJ "II)V", set_Int },
    { OIS, "setLong", "(" OBJ "JI)V", set_Long },
    { OIS, "setFloat", "(" OBJ "FI)V", set_Float },
    { OIS, "setDouble", "(" OBJ "DI)V", set_Double },
    { "java/io/ObjectStreamClass", "getLong", "(Ljava/lang/reflect/Field;)J", static_long },
    { "java/io/ObjectStreamClass", "getObject", "(Ljava/lang/reflect/Field;)" OBJ, static_object },
};
STANDIN_NATIVES(io_natives)
