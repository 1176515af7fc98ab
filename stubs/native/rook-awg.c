/* Stand-in for librook-awg.so, the AmneziaWG Go backend's native library that AwgVpnService loads.
 * The stand-in backend (stubs/java/org/amnezia/awg/GoBackend.java) is plain Java, so this library
 * only has to load. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
