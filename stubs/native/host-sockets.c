/* Stand-in for the native half of android.net.LocalSocket and of ParcelFileDescriptor's descriptor
 * calls (libandroid_runtime, libcore), which Robolectric lacks: abstract-namespace unix sockets that
 * pass descriptors by SCM_RIGHTS and report their peer's uid, and dup/close of raw descriptors. Used
 * by the host-side shadows in src/test (org.strongswan.android.HostVpn), never by the app. */
#define _GNU_SOURCE
#include <fcntl.h>
#include <jni.h>
#include <poll.h>
#include <stddef.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#define HOST(name) JNICALL Java_org_strongswan_android_HostVpn_##name

/* A listening socket bound to the abstract name, or -1. */
JNIEXPORT jint HOST(listen)(JNIEnv *env, jclass type, jstring name) {
    struct sockaddr_un address = {.sun_family = AF_UNIX};
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    size_t length = strlen(text) < sizeof address.sun_path - 1 ? strlen(text) : sizeof address.sun_path - 1;
    memcpy(address.sun_path + 1, text, length);
    (*env)->ReleaseStringUTFChars(env, name, text);
    int fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd >= 0 && (bind(fd, (struct sockaddr *) &address, offsetof(struct sockaddr_un, sun_path) + 1 + length) != 0
            || listen(fd, 16) != 0)) {
        close(fd);
        return -1;
    }
    return fd;
}

JNIEXPORT jint HOST(accept)(JNIEnv *env, jclass type, jint fd) {
    return accept4(fd, NULL, NULL, SOCK_CLOEXEC);
}

/* The peer's uid, or -1. */
JNIEXPORT jint HOST(peer)(JNIEnv *env, jclass type, jint fd) {
    struct ucred peer;
    socklen_t size = sizeof peer;
    return getsockopt(fd, SOL_SOCKET, SO_PEERCRED, &peer, &size) == 0 ? (jint) peer.uid : -1;
}

JNIEXPORT jint HOST(uid)(JNIEnv *env, jclass type) {
    return getuid();
}

/* Reads one byte within the timeout (0: none): {byte, descriptors received with it...}, or {-1}. */
JNIEXPORT jintArray HOST(receive)(JNIEnv *env, jclass type, jint fd, jint timeout) {
    unsigned char byte;
    char control[CMSG_SPACE(4 * sizeof(int))];
    struct iovec data = {&byte, 1};
    struct msghdr message = {.msg_iov = &data, .msg_iovlen = 1, .msg_control = control, .msg_controllen = sizeof control};
    struct pollfd ready = {.fd = fd, .events = POLLIN};
    jint out[5] = {-1}, count = 1;
    if (poll(&ready, 1, timeout > 0 ? timeout : -1) == 1 && recvmsg(fd, &message, MSG_CMSG_CLOEXEC) == 1) {
        out[0] = byte;
        for (struct cmsghdr *header = CMSG_FIRSTHDR(&message); header; header = CMSG_NXTHDR(&message, header))
            if (header->cmsg_level == SOL_SOCKET && header->cmsg_type == SCM_RIGHTS)
                for (size_t i = 0; i < (header->cmsg_len - CMSG_LEN(0)) / sizeof(int) && count < 5; i++)
                    memcpy(&out[count++], CMSG_DATA(header) + i * sizeof(int), sizeof(int));
    }
    jintArray result = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, result, 0, count, out);
    return result;
}

JNIEXPORT jint HOST(send)(JNIEnv *env, jclass type, jint fd, jint value) {
    unsigned char byte = value;
    return write(fd, &byte, 1);
}

JNIEXPORT jint HOST(dup)(JNIEnv *env, jclass type, jint fd) {
    return fcntl(fd, F_DUPFD_CLOEXEC, 0);
}

/* Closes the descriptor, first waking a thread blocked in accept or read on it. */
JNIEXPORT void HOST(close)(JNIEnv *env, jclass type, jint fd) {
    shutdown(fd, SHUT_RDWR);
    close(fd);
}
