/*
 * Stand-in for the VM's natives (not part of the class library): the stream
 * and datagram sockets of PERCSocketImpl and PERCDatagramSocketImpl, name
 * resolution for InetAddress and the interface list of NetworkInterface, on
 * POSIX sockets. A socket of the IPv6 family (when InetAddress finds IPv6)
 * takes IPv4 addresses as IPv4-mapped ones. Addresses cross over as the bytes
 * of InetAddress.getAddress and InetAddress.getByAddress.
 */
#include <errno.h>
#include <fcntl.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <unistd.h>
#include "standin.h"

/* Option codes of PERCSocketImpl (PVM_*), shared by PERCDatagramSocketImpl. */
enum { PVM_SO_LINGER, PVM_SO_REUSEADDR, PVM_TCP_NODELAY, PVM_IP_MCAST_TTL, PVM_IP_MCAST_LOOP,
       PVM_IP_MCAST_ADD_MEMBER, PVM_IP_MCAST_DROP_MEMBER, PVM_IP_MCAST_INTERFACE, PVM_SO_TIMEOUT,
       PVM_SO_KEEPALIVE, PVM_SO_RCVBUF, PVM_SO_SNDBUF, PVM_SO_BROADCAST };

static jint int_field(JNIEnv *env, jobject obj, const char *name)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, c, name, "I"));
}

static void set_int_field(JNIEnv *env, jobject obj, const char *name, jint value)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, c, name, "I"), value);
}

static void set_object_field(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, c, name, sig), value);
}

static jboolean inet_static_flag(JNIEnv *env, const char *name)
{
    jclass c = (*env)->FindClass(env, "java/net/InetAddress");
    return (*env)->GetStaticBooleanField(env, c, (*env)->GetStaticFieldID(env, c, name, "Z"));
}

static void throw_errno(JNIEnv *env, const char *class_name, int err)
{
    standin_throw(env, class_name, strerror(err));
}

/* Whether the impl is closed, and if so throws SocketException. */
static int refuse_closed(JNIEnv *env, jobject self)
{
    jclass c = (*env)->GetObjectClass(env, self);
    if ((*env)->GetBooleanField(env, self, (*env)->GetFieldID(env, c, "closed", "Z"))) {
        standin_throw(env, "java/net/SocketException", "socket was closed");
        return 1;
    }
    return 0;
}

/* A socket's descriptor is its socket_desc; a closed one is refused. */
static int socket_of(JNIEnv *env, jobject self)
{
    return refuse_closed(env, self) ? -1 : int_field(env, self, "socket_desc");
}

static int family_of(int s)
{
    struct sockaddr_storage ss;
    socklen_t len = sizeof(ss);
    if (getsockname(s, (struct sockaddr *) &ss, &len) != 0) {
        return AF_INET;
    }
    return ss.ss_family;
}

/*
 * Fills sa with the address of an InetAddress and a port, in the family of socket s (s < 0: the
 * address's own family).
 */
static int to_sockaddr(JNIEnv *env, int s, jobject inet, int port, struct sockaddr_storage *sa, socklen_t *len)
{
    jbyte b[16];
    jsize n;
    jbyteArray bytes;
    int family;
    if (inet == NULL) {
        standin_throw(env, "java/lang/NullPointerException", "address");
        return -1;
    }
    bytes = (*env)->CallObjectMethod(env, inet,
        (*env)->GetMethodID(env, (*env)->GetObjectClass(env, inet), "getAddress", "()[B"));
    if (bytes == NULL) {
        return -1;
    }
    n = (*env)->GetArrayLength(env, bytes);
    (*env)->GetByteArrayRegion(env, bytes, 0, n < 16 ? n : 16, b);
    family = s >= 0 ? family_of(s) : n == 16 ? AF_INET6 : AF_INET;
    memset(sa, 0, sizeof(*sa));
    if (family == AF_INET6) {
        struct sockaddr_in6 *a6 = (struct sockaddr_in6 *) sa;
        a6->sin6_family = AF_INET6;
        a6->sin6_port = htons((unsigned short) port);
        if (n == 4) {
            /* The IPv4 wildcard is the IPv6 one, any other address is IPv4-mapped. */
            if (b[0] | b[1] | b[2] | b[3]) {
                a6->sin6_addr.s6_addr[10] = 0xff;
                a6->sin6_addr.s6_addr[11] = 0xff;
                memcpy(&a6->sin6_addr.s6_addr[12], b, 4);
            }
        } else {
            memcpy(&a6->sin6_addr, b, 16);
        }
        *len = sizeof(*a6);
        return 0;
    }
    if (n != 4) {
        standin_throw(env, "java/net/SocketException", "Protocol family unavailable");
        return -1;
    }
    {
        struct sockaddr_in *a4 = (struct sockaddr_in *) sa;
        a4->sin_family = AF_INET;
        a4->sin_port = htons((unsigned short) port);
        memcpy(&a4->sin_addr, b, 4);
        *len = sizeof(*a4);
    }
    return 0;
}

/* The InetAddress of an address (IPv4-mapped ones as IPv4), named host (may be NULL). */
static jobject new_inet(JNIEnv *env, const struct sockaddr *sa, jstring host)
{
    jbyte b[16];
    int n;
    jbyteArray bytes;
    jclass c = (*env)->FindClass(env, "java/net/InetAddress");
    if (sa->sa_family == AF_INET6) {
        const unsigned char *a = ((const struct sockaddr_in6 *) sa)->sin6_addr.s6_addr;
        if (IN6_IS_ADDR_V4MAPPED((const struct in6_addr *) a)) {
            memcpy(b, a + 12, 4);
            n = 4;
        } else {
            memcpy(b, a, 16);
            n = 16;
        }
    } else {
        memcpy(b, &((const struct sockaddr_in *) sa)->sin_addr, 4);
        n = 4;
    }
    bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, b);
    return (*env)->CallStaticObjectMethod(env, c,
        (*env)->GetStaticMethodID(env, c, "getByAddress", "(Ljava/lang/String;[B)Ljava/net/InetAddress;"),
        host, bytes);
}

static int port_of(const struct sockaddr_storage *sa)
{
    return sa->ss_family == AF_INET6 ? ntohs(((const struct sockaddr_in6 *) sa)->sin6_port)
                                     : ntohs(((const struct sockaddr_in *) sa)->sin_port);
}

static jobject new_file_descriptor(JNIEnv *env)
{
    jclass c = (*env)->FindClass(env, "java/io/FileDescriptor");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

/* Records a new descriptor on a socket impl: socket_desc and a valid fd. */
static void open_socket(JNIEnv *env, jobject self, int s)
{
    fcntl(s, F_SETFD, FD_CLOEXEC);
    set_int_field(env, self, "socket_desc", s);
    set_object_field(env, self, "fd", "Ljava/io/FileDescriptor;", new_file_descriptor(env));
}

/* Records where socket s is bound: the local port (under the impl's name) and local_addr. */
static void note_local(JNIEnv *env, jobject self, int s, const char *port_field)
{
    struct sockaddr_storage ss;
    socklen_t len = sizeof(ss);
    if (getsockname(s, (struct sockaddr *) &ss, &len) == 0) {
        set_int_field(env, self, port_field, port_of(&ss));
        set_object_field(env, self, "local_addr", "Ljava/net/InetAddress;",
                         new_inet(env, (struct sockaddr *) &ss, NULL));
    }
}

/* Waits up to the impl's timeout (ms, 0 = forever) for s to be ready; 0 when it timed out. */
static int wait_ready(JNIEnv *env, jobject self, int s, short events)
{
    struct pollfd p;
    int timeout = int_field(env, self, "timeout"), r;
    if (timeout <= 0) {
        return 1;
    }
    p.fd = s;
    p.events = events;
    do {
        r = poll(&p, 1, timeout);
    } while (r < 0 && errno == EINTR);
    return r != 0;
}

static int create_socket(JNIEnv *env, jobject self, int type, jint domain)
{
    int s = socket(domain == 10 ? AF_INET6 : AF_INET, type, 0);
    if (s < 0) {
        throw_errno(env, "java/net/SocketException", errno);
        return -1;
    }
    open_socket(env, self, s);
    return s;
}

static void set_option(JNIEnv *env, jobject self, jint opt, jint value)
{
    int s = socket_of(env, self), r, v = value, level = SOL_SOCKET, name;
    struct linger l;
    if (s < 0) {
        return;
    }
    switch (opt) {
    case PVM_SO_LINGER:
        l.l_onoff = value >= 0;
        l.l_linger = value >= 0 ? value : 0;
        r = setsockopt(s, SOL_SOCKET, SO_LINGER, &l, sizeof(l));
        goto done;
    case PVM_SO_REUSEADDR: name = SO_REUSEADDR; break;
    case PVM_SO_KEEPALIVE: name = SO_KEEPALIVE; break;
    case PVM_SO_RCVBUF: name = SO_RCVBUF; break;
    case PVM_SO_SNDBUF: name = SO_SNDBUF; break;
    case PVM_SO_BROADCAST: name = SO_BROADCAST; break;
    case PVM_TCP_NODELAY: level = IPPROTO_TCP; name = TCP_NODELAY; break;
    case PVM_IP_MCAST_LOOP:
        /* The option's value says loopback is disabled. */
        v = !value;
        if (family_of(s) == AF_INET6) {
            setsockopt(s, IPPROTO_IPV6, IPV6_MULTICAST_LOOP, &v, sizeof(v));
        }
        level = IPPROTO_IP;
        name = IP_MULTICAST_LOOP;
        break;
    default:
        standin_throw(env, "java/net/SocketException", "invalid option");
        return;
    }
    r = setsockopt(s, level, name, &v, sizeof(v));
done:
    if (r != 0) {
        throw_errno(env, "java/net/SocketException", errno);
    }
}

static jint get_option(JNIEnv *env, jobject self, jint opt)
{
    int s = socket_of(env, self), v = 0, level = SOL_SOCKET, name;
    socklen_t len = sizeof(v);
    struct linger l;
    if (s < 0) {
        return -1;
    }
    switch (opt) {
    case PVM_SO_LINGER:
        len = sizeof(l);
        if (getsockopt(s, SOL_SOCKET, SO_LINGER, &l, &len) != 0) {
            throw_errno(env, "java/net/SocketException", errno);
            return -1;
        }
        return l.l_onoff ? l.l_linger : -1;
    case PVM_SO_REUSEADDR: name = SO_REUSEADDR; break;
    case PVM_SO_KEEPALIVE: name = SO_KEEPALIVE; break;
    case PVM_SO_RCVBUF: name = SO_RCVBUF; break;
    case PVM_SO_SNDBUF: name = SO_SNDBUF; break;
    case PVM_SO_BROADCAST: name = SO_BROADCAST; break;
    case PVM_TCP_NODELAY: level = IPPROTO_TCP; name = TCP_NODELAY; break;
    case PVM_IP_MCAST_LOOP: level = IPPROTO_IP; name = IP_MULTICAST_LOOP; break;
    default:
        standin_throw(env, "java/net/SocketException", "invalid option");
        return -1;
    }
    if (getsockopt(s, level, name, &v, &len) != 0) {
        throw_errno(env, "java/net/SocketException", errno);
        return -1;
    }
    return opt == PVM_IP_MCAST_LOOP ? !v : v;
}

/* Shuts the socket down, which wakes a thread blocked on it, then closes it. */
static void close_socket(JNIEnv *env, jobject self)
{
    jclass c = (*env)->GetObjectClass(env, self);
    jfieldID closed = (*env)->GetFieldID(env, c, "closed", "Z");
    int s = int_field(env, self, "socket_desc");
    if ((*env)->GetBooleanField(env, self, closed)) {
        return;
    }
    (*env)->SetBooleanField(env, self, closed, JNI_TRUE);
    shutdown(s, SHUT_RDWR);
    if (close(s) != 0) {
        throw_errno(env, "java/io/IOException", errno);
    }
}

/* ---- PERCSocketImpl ---- */

static void JNICALL psi_create(JNIEnv *env, jobject self, jboolean stream, jint domain)
{
    create_socket(env, self, stream ? SOCK_STREAM : SOCK_DGRAM, domain);
}

static void JNICALL psi_set_option(JNIEnv *env, jobject self, jint opt, jint value)
{
    set_option(env, self, opt, value);
}

static jint JNICALL psi_get_option(JNIEnv *env, jobject self, jint opt)
{
    return get_option(env, self, opt);
}

static void JNICALL psi_connect(JNIEnv *env, jobject self, jobject inet, jint port, jint timeout)
{
    struct sockaddr_storage sa;
    socklen_t len;
    int s = socket_of(env, self), r, err = 0;
    if (s < 0 || to_sockaddr(env, s, inet, port, &sa, &len) != 0) {
        return;
    }
    if (timeout > 0) {
        int flags = fcntl(s, F_GETFL);
        fcntl(s, F_SETFL, flags | O_NONBLOCK);
        r = connect(s, (struct sockaddr *) &sa, len);
        if (r != 0 && errno == EINPROGRESS) {
            struct pollfd p = { s, POLLOUT, 0 };
            socklen_t elen = sizeof(err);
            do {
                r = poll(&p, 1, timeout);
            } while (r < 0 && errno == EINTR);
            fcntl(s, F_SETFL, flags);
            if (r == 0) {
                standin_throw(env, "java/net/SocketTimeoutException", "connect timed out");
                return;
            }
            getsockopt(s, SOL_SOCKET, SO_ERROR, &err, &elen);
        } else if (r != 0) {
            err = errno;
        }
        fcntl(s, F_SETFL, flags);
    } else {
        do {
            r = connect(s, (struct sockaddr *) &sa, len);
        } while (r != 0 && errno == EINTR);
        err = r != 0 ? errno : 0;
    }
    if (err != 0) {
        throw_errno(env, err == EHOSTUNREACH || err == ENETUNREACH ? "java/net/NoRouteToHostException"
                         : err == EADDRINUSE || err == EADDRNOTAVAIL ? "java/net/BindException"
                         : "java/net/SocketException", err);
        return;
    }
    note_local(env, self, s, "localport");
}

/* Binds the impl's socket and notes the local port in the impl's field of that name. */
static void bind_socket(JNIEnv *env, jobject self, jobject inet, jint port, const char *port_field)
{
    struct sockaddr_storage sa;
    socklen_t len;
    int s = socket_of(env, self);
    if (s < 0 || to_sockaddr(env, s, inet, port, &sa, &len) != 0) {
        return;
    }
    if (bind(s, (struct sockaddr *) &sa, len) != 0) {
        throw_errno(env, "java/net/SocketException", errno);
        return;
    }
    note_local(env, self, s, port_field);
}

static void JNICALL psi_bind(JNIEnv *env, jobject self, jobject inet, jint port)
{
    /*
     * A stream socket binds to listen, as a rule: like the JDK's server sockets it takes
     * SO_REUSEADDR, so that a restarted server binds while its old connections are in TIME_WAIT.
     */
    int s = socket_of(env, self), on = 1;
    if (s >= 0) {
        setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
    }
    bind_socket(env, self, inet, port, "localport");
}

static void JNICALL psi_listen(JNIEnv *env, jobject self, jint count)
{
    int s = socket_of(env, self);
    if (s >= 0 && listen(s, count) != 0) {
        throw_errno(env, "java/net/SocketException", errno);
    }
}

static jobject JNICALL psi_accept(JNIEnv *env, jobject self, jobject other)
{
    struct sockaddr_storage sa;
    socklen_t len = sizeof(sa);
    int s = socket_of(env, self), c;
    if (s < 0) {
        return NULL;
    }
    if (!wait_ready(env, self, s, POLLIN)) {
        standin_throw(env, "java/net/SocketTimeoutException", "Accept timed out");
        return NULL;
    }
    do {
        c = accept(s, (struct sockaddr *) &sa, &len);
    } while (c < 0 && errno == EINTR);
    if (c < 0) {
        throw_errno(env, "java/net/SocketException", errno);
        return NULL;
    }
    open_socket(env, other, c);
    set_int_field(env, other, "port", port_of(&sa));
    note_local(env, other, c, "localport");
    return new_inet(env, (struct sockaddr *) &sa, NULL);
}

static jint JNICALL psi_available(JNIEnv *env, jobject self)
{
    int s = socket_of(env, self), n = 0;
    if (s >= 0 && ioctl(s, FIONREAD, &n) != 0) {
        throw_errno(env, "java/net/SocketException", errno);
    }
    return n;
}

static void shut(JNIEnv *env, jobject self, int how)
{
    int s = socket_of(env, self);
    if (s >= 0 && shutdown(s, how) != 0) {
        throw_errno(env, "java/net/SocketException", errno);
    }
}

static void JNICALL psi_shutdown_output(JNIEnv *env, jobject self)
{
    shut(env, self, SHUT_WR);
}

static void JNICALL psi_shutdown_input(JNIEnv *env, jobject self)
{
    shut(env, self, SHUT_RD);
}

static void JNICALL psi_close(JNIEnv *env, jobject self)
{
    close_socket(env, self);
}

static void JNICALL psi_finalize(JNIEnv *env, jobject self)
{
}

static void throw_io(JNIEnv *env, int err)
{
    if (err == ESHUTDOWN) {
        standin_throw(env, "java/net/SocketException", "Cannot send after socket shutdown");
    } else if (err == ECONNRESET) {
        standin_throw(env, "java/net/SocketException", "Connection reset");
    } else {
        throw_errno(env, "java/net/SocketException", err);
    }
}

/* Receives up to len bytes into data[off..]; 0 at end of stream, -1 when an exception is set. */
static jint receive_into(JNIEnv *env, jobject self, jbyteArray data, jint off, jint len)
{
    char stack[8192], *buf = stack;
    int s = socket_of(env, self);
    ssize_t n;
    if (s < 0) {
        return -1;
    }
    if (!wait_ready(env, self, s, POLLIN)) {
        standin_throw(env, "java/net/SocketTimeoutException", "Read timed out");
        return -1;
    }
    if (len > (jint) sizeof(stack)) {
        if (len > 65536) {
            len = 65536;
        }
        buf = malloc(len);
    }
    do {
        n = recv(s, buf, len, 0);
    } while (n < 0 && errno == EINTR);
    /* close() from another thread wakes recv, which then sees no more than end of stream. */
    if (n <= 0 && refuse_closed(env, self)) {
        n = -1;
    } else if (n < 0) {
        throw_io(env, errno);
    } else if (n > 0) {
        (*env)->SetByteArrayRegion(env, data, off, (jsize) n, (jbyte *) buf);
    }
    if (buf != stack) {
        free(buf);
    }
    return (jint) n;
}

static jint JNICALL psi_receive(JNIEnv *env, jobject self, jbyteArray data, jint off, jint len)
{
    return receive_into(env, self, data, off, len);
}

static jint JNICALL psi_receive_one(JNIEnv *env, jobject self)
{
    jbyteArray one = (*env)->NewByteArray(env, 1);
    jbyte b;
    jint n = receive_into(env, self, one, 0, 1);
    if (n <= 0) {
        return -1;
    }
    (*env)->GetByteArrayRegion(env, one, 0, 1, &b);
    return b & 0xff;
}

static jint send_from(JNIEnv *env, jobject self, const char *buf, jint len)
{
    int s = socket_of(env, self);
    ssize_t n;
    if (s < 0) {
        return -1;
    }
    do {
        n = send(s, buf, len, MSG_NOSIGNAL);
    } while (n < 0 && errno == EINTR);
    if (n < 0) {
        throw_io(env, errno);
    }
    return (jint) n;
}

static jint JNICALL psi_send(JNIEnv *env, jobject self, jbyteArray data, jint off, jint len)
{
    jint n;
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    n = send_from(env, self, (const char *) b + off, len);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return n;
}

static jint JNICALL psi_send_one(JNIEnv *env, jobject self, jint x)
{
    char b = (char) x;
    return send_from(env, self, &b, 1);
}

static void JNICALL psi_force_close(JNIEnv *env, jclass cls, jint s)
{
    shutdown(s, SHUT_RDWR);
    close(s);
}

/* ---- PERCDatagramSocketImpl ---- */

static void JNICALL pds_create(JNIEnv *env, jobject self, jint domain)
{
    create_socket(env, self, SOCK_DGRAM, domain);
}

static void JNICALL pds_bind(JNIEnv *env, jobject self, jobject inet, jint port)
{
    bind_socket(env, self, inet, port, "localPort");
}

static void JNICALL pds_send(JNIEnv *env, jobject self, jobject packet)
{
    jclass pc = (*env)->GetObjectClass(env, packet);
    jobject inet = (*env)->CallObjectMethod(env, packet,
        (*env)->GetMethodID(env, pc, "getAddress", "()Ljava/net/InetAddress;"));
    jint port = (*env)->CallIntMethod(env, packet, (*env)->GetMethodID(env, pc, "getPort", "()I"));
    jbyteArray data = (*env)->CallObjectMethod(env, packet, (*env)->GetMethodID(env, pc, "getData", "()[B"));
    jint off = (*env)->CallIntMethod(env, packet, (*env)->GetMethodID(env, pc, "getOffset", "()I"));
    jint len = (*env)->CallIntMethod(env, packet, (*env)->GetMethodID(env, pc, "getLength", "()I"));
    struct sockaddr_storage sa;
    socklen_t salen;
    int s = socket_of(env, self);
    ssize_t n;
    jbyte *b;
    if (s < 0 || to_sockaddr(env, s, inet, port, &sa, &salen) != 0) {
        return;
    }
    b = (*env)->GetByteArrayElements(env, data, NULL);
    do {
        n = sendto(s, b + off, len, 0, (struct sockaddr *) &sa, salen);
    } while (n < 0 && errno == EINTR);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    if (n < 0) {
        throw_errno(env, errno == ECONNREFUSED ? "java/net/PortUnreachableException" : "java/io/IOException", errno);
    }
}

/*
 * Receives one datagram (peeking leaves it queued) into the packet: its data at the packet's
 * offset, up to its set length (the field max), then its length (cnt), address and port. Returns
 * the sender's port, -1 when an exception is set.
 */
static jint receive_packet(JNIEnv *env, jobject self, jobject packet, int flags)
{
    jclass pc = (*env)->GetObjectClass(env, packet);
    jbyteArray data = (*env)->CallObjectMethod(env, packet, (*env)->GetMethodID(env, pc, "getData", "()[B"));
    jint off = (*env)->CallIntMethod(env, packet, (*env)->GetMethodID(env, pc, "getOffset", "()I"));
    jint max = int_field(env, packet, "max");
    struct sockaddr_storage sa;
    socklen_t salen = sizeof(sa);
    int s = socket_of(env, self);
    ssize_t n;
    char *buf;
    if (s < 0) {
        return -1;
    }
    if (!wait_ready(env, self, s, POLLIN)) {
        standin_throw(env, "java/net/SocketTimeoutException", "Receive timed out");
        return -1;
    }
    buf = malloc(max > 0 ? max : 1);
    do {
        n = recvfrom(s, buf, max, flags, (struct sockaddr *) &sa, &salen);
    } while (n < 0 && errno == EINTR);
    /* close() from another thread wakes recvfrom, which then sees an empty datagram. */
    if (n <= 0 && refuse_closed(env, self)) {
        free(buf);
        return -1;
    }
    if (n < 0) {
        free(buf);
        throw_errno(env, errno == ECONNREFUSED ? "java/net/PortUnreachableException" : "java/net/SocketException", errno);
        return -1;
    }
    (*env)->SetByteArrayRegion(env, data, off, (jsize) n, (jbyte *) buf);
    free(buf);
    set_int_field(env, packet, "cnt", (jint) n);
    (*env)->CallVoidMethod(env, packet, (*env)->GetMethodID(env, pc, "setAddress", "(Ljava/net/InetAddress;)V"),
                           new_inet(env, (struct sockaddr *) &sa, NULL));
    (*env)->CallVoidMethod(env, packet, (*env)->GetMethodID(env, pc, "setPort", "(I)V"), port_of(&sa));
    return port_of(&sa);
}

static void JNICALL pds_receive(JNIEnv *env, jobject self, jobject packet)
{
    receive_packet(env, self, packet, 0);
}

static jint JNICALL pds_peek_data(JNIEnv *env, jobject self, jobject packet)
{
    return receive_packet(env, self, packet, MSG_PEEK);
}

/* Leaves the sender's IPv4 address of the next datagram in addr and returns its port. */
static jint JNICALL pds_peek(JNIEnv *env, jobject self, jobject addr)
{
    jclass c = (*env)->FindClass(env, "java/net/DatagramPacket");
    jbyteArray data = (*env)->NewByteArray(env, 1);
    jobject packet = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "([BI)V"), data, 1);
    jint port = receive_packet(env, self, packet, MSG_PEEK);
    jobject from;
    if (port >= 0) {
        from = (*env)->CallObjectMethod(env, packet, (*env)->GetMethodID(env, c, "getAddress", "()Ljava/net/InetAddress;"));
        set_int_field(env, addr, "address", int_field(env, from, "address"));
    }
    return port;
}

static void JNICALL pds_set_option(JNIEnv *env, jobject self, jint opt, jint value)
{
    set_option(env, self, opt, value);
}

static jint JNICALL pds_get_option(JNIEnv *env, jobject self, jint opt)
{
    return get_option(env, self, opt);
}

static void JNICALL pds_multicast(JNIEnv *env, jobject self, jboolean join, jobject group, jobject local, jint index)
{
    struct sockaddr_storage g, l;
    socklen_t len;
    int s = socket_of(env, self), r, family;
    if (s < 0 || to_sockaddr(env, s, group, 0, &g, &len) != 0) {
        return;
    }
    family = family_of(s);
    if (family == AF_INET6 && !IN6_IS_ADDR_V4MAPPED(&((struct sockaddr_in6 *) &g)->sin6_addr)) {
        struct ipv6_mreq m;
        m.ipv6mr_multiaddr = ((struct sockaddr_in6 *) &g)->sin6_addr;
        m.ipv6mr_interface = index > 0 ? index : 0;
        r = setsockopt(s, IPPROTO_IPV6, join ? IPV6_ADD_MEMBERSHIP : IPV6_DROP_MEMBERSHIP, &m, sizeof(m));
    } else {
        struct ip_mreqn m;
        memset(&m, 0, sizeof(m));
        if (family == AF_INET6) {
            memcpy(&m.imr_multiaddr, &((struct sockaddr_in6 *) &g)->sin6_addr.s6_addr[12], 4);
        } else {
            m.imr_multiaddr = ((struct sockaddr_in *) &g)->sin_addr;
        }
        if (local != NULL) {
            if (to_sockaddr(env, -1, local, 0, &l, &len) != 0) {
                return;
            }
            if (l.ss_family == AF_INET) {
                m.imr_address = ((struct sockaddr_in *) &l)->sin_addr;
            }
        }
        m.imr_ifindex = index > 0 ? index : 0;
        r = setsockopt(s, IPPROTO_IP, join ? IP_ADD_MEMBERSHIP : IP_DROP_MEMBERSHIP, &m, sizeof(m));
    }
    if (r != 0) {
        throw_errno(env, "java/net/SocketException", errno);
    }
}

static void JNICALL pds_close(JNIEnv *env, jobject self)
{
    close_socket(env, self);
}

static void JNICALL pds_set_ttl(JNIEnv *env, jobject self, jint ttl)
{
    int s = socket_of(env, self), v = ttl;
    if (s < 0) {
        return;
    }
    if (family_of(s) == AF_INET6) {
        setsockopt(s, IPPROTO_IPV6, IPV6_MULTICAST_HOPS, &v, sizeof(v));
    }
    if (setsockopt(s, IPPROTO_IP, IP_MULTICAST_TTL, &v, sizeof(v)) != 0) {
        throw_errno(env, "java/io/IOException", errno);
    }
}

static jint JNICALL pds_get_ttl(JNIEnv *env, jobject self)
{
    int s = socket_of(env, self), v = 0;
    socklen_t len = sizeof(v);
    if (s >= 0 && getsockopt(s, IPPROTO_IP, IP_MULTICAST_TTL, &v, &len) != 0) {
        throw_errno(env, "java/io/IOException", errno);
    }
    return v;
}

/* Leaves the IPv4 address of the multicast interface in addr and returns -1. */
static jint JNICALL pds_get_mcast_if(JNIEnv *env, jobject self, jbyteArray addr)
{
    struct in_addr a;
    socklen_t len = sizeof(a);
    int s = socket_of(env, self);
    if (s < 0) {
        return -1;
    }
    if (getsockopt(s, IPPROTO_IP, IP_MULTICAST_IF, &a, &len) != 0) {
        throw_errno(env, "java/net/SocketException", errno);
        return -1;
    }
    (*env)->SetByteArrayRegion(env, addr, 0, 4, (jbyte *) &a);
    return -1;
}

static void JNICALL pds_set_mcast_if(JNIEnv *env, jobject self, jint index, jbyteArray addr)
{
    struct ip_mreqn m;
    int s = socket_of(env, self);
    if (s < 0) {
        return;
    }
    memset(&m, 0, sizeof(m));
    if ((*env)->GetArrayLength(env, addr) == 4) {
        (*env)->GetByteArrayRegion(env, addr, 0, 4, (jbyte *) &m.imr_address);
    }
    m.imr_ifindex = index > 0 ? index : 0;
    if (setsockopt(s, IPPROTO_IP, IP_MULTICAST_IF, &m, sizeof(m)) != 0) {
        throw_errno(env, "java/net/SocketException", errno);
        return;
    }
    if (family_of(s) == AF_INET6 && index > 0) {
        int i = index;
        setsockopt(s, IPPROTO_IPV6, IPV6_MULTICAST_IF, &i, sizeof(i));
    }
}

/* ---- InetAddress ---- */

static jboolean JNICALL ia_initialize(JNIEnv *env, jclass cls, jboolean disable_ipv6)
{
    int s;
    if (disable_ipv6) {
        return JNI_FALSE;
    }
    s = socket(AF_INET6, SOCK_STREAM, 0);
    if (s < 0) {
        return JNI_FALSE;
    }
    close(s);
    return JNI_TRUE;
}

static jstring JNICALL ia_host_from_address(JNIEnv *env, jclass cls, jobject inet)
{
    struct sockaddr_storage sa;
    socklen_t len;
    char host[NI_MAXHOST];
    if (to_sockaddr(env, -1, inet, 0, &sa, &len) != 0) {
        return NULL;
    }
    if (getnameinfo((struct sockaddr *) &sa, len, host, sizeof(host), NULL, 0, NI_NAMEREQD) != 0) {
        standin_throw(env, "java/net/UnknownHostException", "no name for address");
        return NULL;
    }
    return (*env)->NewStringUTF(env, host);
}

/*
 * Looks hostname up and fills result with up to its length of addresses, IPv4 ones first
 * unless InetAddress prefers IPv6 (only IPv4 without IPv6 support); returns how many.
 */
static jint lookup(JNIEnv *env, jstring hostname, jobjectArray result, jint max)
{
    struct addrinfo hints, *res, *ai;
    const char *name = (*env)->GetStringUTFChars(env, hostname, NULL);
    jboolean v6 = inet_static_flag(env, "ipv6Support");
    int first = inet_static_flag(env, "ipv6Addresses") ? AF_INET6 : AF_INET, pass, count = 0, r;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = v6 ? AF_UNSPEC : AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    r = getaddrinfo(name, NULL, &hints, &res);
    if (r != 0) {
        char msg[512];
        snprintf(msg, sizeof(msg), "%s: %s", name, gai_strerror(r));
        (*env)->ReleaseStringUTFChars(env, hostname, name);
        standin_throw(env, "java/net/UnknownHostException", msg);
        return -1;
    }
    (*env)->ReleaseStringUTFChars(env, hostname, name);
    for (pass = 0; pass < 2; pass++) {
        for (ai = res; ai != NULL && count < max; ai = ai->ai_next) {
            if ((ai->ai_family == first) == (pass == 0)) {
                (*env)->SetObjectArrayElement(env, result, count++, new_inet(env, ai->ai_addr, hostname));
            }
        }
    }
    freeaddrinfo(res);
    return count;
}

static jobject JNICALL ia_address_from_host(JNIEnv *env, jclass cls, jstring hostname)
{
    jobjectArray one = (*env)->NewObjectArray(env, 1, cls, NULL);
    jint n = lookup(env, hostname, one, 1);
    if (n == 0) {
        standin_throw(env, "java/net/UnknownHostException", "no address");
    }
    return n > 0 ? (*env)->GetObjectArrayElement(env, one, 0) : NULL;
}

static jint JNICALL ia_addresses_from_host(JNIEnv *env, jclass cls, jstring hostname, jobjectArray result)
{
    jint n = lookup(env, hostname, result, (*env)->GetArrayLength(env, result));
    return n < 0 ? 0 : n;
}

static jstring JNICALL ia_local_host_name(JNIEnv *env, jclass cls)
{
    char name[256];
    if (gethostname(name, sizeof(name) - 1) != 0) {
        strcpy(name, "localhost");
    }
    name[sizeof(name) - 1] = '\0';
    return (*env)->NewStringUTF(env, name);
}

/* ---- NetworkInterface ---- */

static jobjectArray JNICALL ni_interfaces(JNIEnv *env, jclass cls)
{
    struct ifaddrs *list, *a, *b;
    jclass ia = (*env)->FindClass(env, "java/net/InetAddress");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>",
        "(Ljava/lang/String;Ljava/lang/String;I[Ljava/net/InetAddress;)V");
    jboolean v6 = inet_static_flag(env, "ipv6Support");
    jobjectArray result;
    int count = 0, i;
    if (getifaddrs(&list) != 0) {
        throw_errno(env, "java/net/SocketException", errno);
        return NULL;
    }
#define USABLE(x) ((x)->ifa_addr != NULL && ((x)->ifa_addr->sa_family == AF_INET \
                   || ((x)->ifa_addr->sa_family == AF_INET6 && v6)))
    /* One interface per name, at the first entry of that name with an address. */
    for (a = list; a != NULL; a = a->ifa_next) {
        for (b = list; b != a && !(USABLE(b) && strcmp(b->ifa_name, a->ifa_name) == 0); b = b->ifa_next)
            ;
        if (b == a && USABLE(a)) {
            count++;
        }
    }
    result = (*env)->NewObjectArray(env, count, cls, NULL);
    i = 0;
    for (a = list; a != NULL; a = a->ifa_next) {
        int n = 0, k = 0;
        jobjectArray addrs;
        jstring name;
        for (b = list; b != a && !(USABLE(b) && strcmp(b->ifa_name, a->ifa_name) == 0); b = b->ifa_next)
            ;
        if (b != a || !USABLE(a)) {
            continue;
        }
        for (b = a; b != NULL; b = b->ifa_next) {
            n += USABLE(b) && strcmp(b->ifa_name, a->ifa_name) == 0;
        }
        addrs = (*env)->NewObjectArray(env, n, ia, NULL);
        for (b = a; b != NULL; b = b->ifa_next) {
            if (USABLE(b) && strcmp(b->ifa_name, a->ifa_name) == 0) {
                (*env)->SetObjectArrayElement(env, addrs, k++, new_inet(env, b->ifa_addr, NULL));
            }
        }
        name = (*env)->NewStringUTF(env, a->ifa_name);
        (*env)->SetObjectArrayElement(env, result, i++,
            (*env)->NewObject(env, cls, init, name, name, (jint) if_nametoindex(a->ifa_name), addrs));
    }
#undef USABLE
    freeifaddrs(list);
    return result;
}

static const struct standin_native net_natives[] = {
    { "java/net/PERCSocketImpl", "createSocket", "(ZI)V", psi_create },
    { "java/net/PERCSocketImpl", "setOption0", "(II)V", psi_set_option },
    { "java/net/PERCSocketImpl", "getOption0", "(I)I", psi_get_option },
    { "java/net/PERCSocketImpl", "connect0", "(Ljava/net/InetAddress;II)V", psi_connect },
    { "java/net/PERCSocketImpl", "bind0", "(Ljava/net/InetAddress;I)V", psi_bind },
    { "java/net/PERCSocketImpl", "listen", "(I)V", psi_listen },
    { "java/net/PERCSocketImpl", "accept0", "(Ljava/net/PERCSocketImpl;)Ljava/net/InetAddress;", psi_accept },
    { "java/net/PERCSocketImpl", "available", "()I", psi_available },
    { "java/net/PERCSocketImpl", "shutdownOutput", "()V", psi_shutdown_output },
    { "java/net/PERCSocketImpl", "shutdownInput", "()V", psi_shutdown_input },
    { "java/net/PERCSocketImpl", "close0", "()V", psi_close },
    { "java/net/PERCSocketImpl", "finalize0", "()V", psi_finalize },
    { "java/net/PERCSocketImpl", "receive", "([BII)I", psi_receive },
    { "java/net/PERCSocketImpl", "send", "([BII)I", psi_send },
    { "java/net/PERCSocketImpl", "receiveOneByte", "()I", psi_receive_one },
    { "java/net/PERCSocketImpl", "sendOneByte", "(I)I", psi_send_one },
    { "java/net/PERCSocketImpl", "forceClose", "(I)V", psi_force_close },
    { "java/net/PERCDatagramSocketImpl", "createSocket", "(I)V", pds_create },
    { "java/net/PERCDatagramSocketImpl", "setOption0", "(II)V", pds_set_option },
    { "java/net/PERCDatagramSocketImpl", "getOption0", "(I)I", pds_get_option },
    { "java/net/PERCDatagramSocketImpl", "bind0", "(Ljava/net/InetAddress;I)V", pds_bind },
    { "java/net/PERCDatagramSocketImpl", "send", "(Ljava/net/DatagramPacket;)V", pds_send },
    { "java/net/PERCDatagramSocketImpl", "peek", "(Ljava/net/InetAddress;)I", pds_peek },
    { "java/net/PERCDatagramSocketImpl", "peekData", "(Ljava/net/DatagramPacket;)I", pds_peek_data },
    { "java/net/PERCDatagramSocketImpl", "receive", "(Ljava/net/DatagramPacket;)V", pds_receive },
    { "java/net/PERCDatagramSocketImpl", "multicastOperation",
      "(ZLjava/net/InetAddress;Ljava/net/InetAddress;I)V", pds_multicast },
    { "java/net/PERCDatagramSocketImpl", "close0", "()V", pds_close },
    { "java/net/PERCDatagramSocketImpl", "finalize0", "()V", psi_finalize },
    { "java/net/PERCDatagramSocketImpl", "setTimeToLive0", "(I)V", pds_set_ttl },
    { "java/net/PERCDatagramSocketImpl", "getTimeToLive0", "()I", pds_get_ttl },
    { "java/net/PERCDatagramSocketImpl", "getMulticastInterface0", "([B)I", pds_get_mcast_if },
    { "java/net/PERCDatagramSocketImpl", "setMulticastInterface0", "(I[B)V", pds_set_mcast_if },
    { "java/net/InetAddress", "initializeNet0", "(Z)Z", ia_initialize },
    { "java/net/InetAddress", "getHostFromAddress", "(Ljava/net/InetAddress;)Ljava/lang/String;", ia_host_from_address },
    { "java/net/InetAddress", "getAddressFromHost", "(Ljava/lang/String;)Ljava/net/InetAddress;", ia_address_from_host },
    { "java/net/InetAddress", "getAddressesFromHost", "(Ljava/lang/String;[Ljava/net/InetAddress;)I", ia_addresses_from_host },
    { "java/net/InetAddress", "getLocalHostName", "()Ljava/lang/String;", ia_local_host_name },
    { "java/net/NetworkInterface", "getNetworkInterfaces0", "()[Ljava/net/NetworkInterface;", ni_interfaces },
};
STANDIN_NATIVES(net_natives)
