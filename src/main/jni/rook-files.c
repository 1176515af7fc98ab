/* The app's own file helper: a rename that never replaces its target. */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <sys/syscall.h>
#include <unistd.h>

#ifndef RENAME_NOREPLACE
#define RENAME_NOREPLACE (1 << 0)
#endif

/* Returns 0, or the errno: EEXIST when the target exists. */
JNIEXPORT jint JNICALL
Java_org_strongswan_android_rookstride_CertificatePublication_nativeRenameNoReplace(
        JNIEnv *env, jclass class, jstring from, jstring to)
{
    const char *source = (*env)->GetStringUTFChars(env, from, NULL);
    const char *target = source ? (*env)->GetStringUTFChars(env, to, NULL) : NULL;
    int result = 0;

    if (!source || !target) {
        result = ENOMEM;
    } else if (syscall(SYS_renameat2, AT_FDCWD, source, AT_FDCWD, target,
            RENAME_NOREPLACE) != 0) {
        result = errno;
        /* Kernels or file systems without renameat2's flag: a link fails when the target
         * exists, so link and unlink never replace it either. */
        if (result == ENOSYS || result == EINVAL) {
            result = link(source, target) != 0 || unlink(source) != 0 ? errno : 0;
        }
    }
    if (target) {
        (*env)->ReleaseStringUTFChars(env, to, target);
    }
    if (source) {
        (*env)->ReleaseStringUTFChars(env, from, source);
    }
    return result;
}
