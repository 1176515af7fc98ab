/* Stand-in for librook-openvpn.so, the OpenVPN core behind engine.OpenVpnNative. It opens no
 * connection: run() reads the configuration it is given, refuses a missing login with AUTH_FAILED,
 * and otherwise sets up the tun through OpenVpnService's callbacks as if the server had pushed
 * address 10.8.0.2/24 (plus the configuration's tun-mtu, route and dhcp-option DNS lines, or DNS
 * 10.8.0.1), reports CONNECTED and blocks until stop(). reconnect() reports RECONNECTING and then
 * CONNECTED again. The tun descriptor is left to its owner. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static int stop_requested, reconnect_requested;

static jboolean call_z(JNIEnv *env, jobject service, const char *name, const char *text, int number) {
    jclass type = (*env)->GetObjectClass(env, service);
    jboolean result;
    if (text == NULL) {
        result = (*env)->CallBooleanMethod(env, service, (*env)->GetMethodID(env, type, name, "(I)Z"), number);
    } else {
        jstring value = (*env)->NewStringUTF(env, text);
        result = (*env)->CallBooleanMethod(env, service,
                (*env)->GetMethodID(env, type, name, "(Ljava/lang/String;I)Z"), value, number);
        (*env)->DeleteLocalRef(env, value);
    }
    return result && !(*env)->ExceptionCheck(env);
}

static void event(JNIEnv *env, jobject service, const char *name, int error) {
    jclass type = (*env)->GetObjectClass(env, service);
    jstring value = (*env)->NewStringUTF(env, name);
    (*env)->CallVoidMethod(env, service, (*env)->GetMethodID(env, type, "openvpnEvent", "(Ljava/lang/String;Z)V"),
            value, (jboolean) error);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, value);
}

static int prefix(const char *mask) {
    unsigned a, b, c, d, bits = 0;
    if (sscanf(mask, "%u.%u.%u.%u", &a, &b, &c, &d) != 4) return 32;
    for (unsigned value = a << 24 | b << 16 | c << 8 | d; value & 0x80000000u; value <<= 1) bits++;
    return bits;
}

/* Applies the tun settings of the configuration; returns 0 when a callback refused one. */
static int configure(JNIEnv *env, jobject service, const char *config) {
    char line[512], first[64], second[256], third[64];
    int mtu = 0, dns = 0, ok = call_z(env, service, "openvpnAddress", "10.8.0.2", 24);
    for (const char *p = config; ok && *p; p += strcspn(p, "\n"), p += *p == '\n') {
        size_t length = strcspn(p, "\n");
        snprintf(line, sizeof line, "%.*s", (int) (length < sizeof line ? length : sizeof line - 1), p);
        int fields = sscanf(line, "%63s %255s %63s", first, second, third);
        if (fields >= 2 && strcmp(first, "tun-mtu") == 0 && sscanf(second, "%d", &mtu) == 1)
            ok = call_z(env, service, "openvpnMtu", NULL, mtu);
        else if (fields >= 2 && strcmp(first, "route") == 0)
            ok = call_z(env, service, "openvpnRoute", second, fields == 3 ? prefix(third) : 32);
        else if (fields == 3 && strcmp(first, "dhcp-option") == 0 && strcmp(second, "DNS") == 0)
            ok = dns = call_z(env, service, "openvpnDns", third, 32);
    }
    return ok && (mtu || call_z(env, service, "openvpnMtu", NULL, 1500))
            && (dns || call_z(env, service, "openvpnDns", "10.8.0.1", 32));
}

JNIEXPORT jstring JNICALL Java_org_strongswan_android_rookstride_engine_OpenVpnNative_run(JNIEnv *env, jclass type,
        jobject service, jstring configuration, jstring login, jstring password) {
    pthread_mutex_lock(&lock);
    stop_requested = reconnect_requested = 0;
    pthread_mutex_unlock(&lock);
    const char *config = (*env)->GetStringUTFChars(env, configuration, NULL);
    int needs_login = strstr(config, "auth-user-pass") != NULL;
    int has_remote = strncmp(config, "remote ", 7) == 0 || strstr(config, "\nremote ") != NULL;
    const char *error = NULL;
    if (!has_remote)
        error = "CONNECTION_FAILED";
    else if (needs_login && ((*env)->GetStringUTFLength(env, login) == 0 || (*env)->GetStringUTFLength(env, password) == 0))
        error = "AUTH_FAILED";
    else if (!(*env)->CallBooleanMethod(env, service,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, service), "openvpnNew", "()Z")))
        error = "TUN_SETUP_FAILED";
    else if (!configure(env, service, config))
        error = "TUN_SETUP_FAILED";
    else if ((*env)->CallIntMethod(env, service,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, service), "openvpnEstablish", "()I")) < 0)
        error = "TUN_SETUP_FAILED";
    (*env)->ReleaseStringUTFChars(env, configuration, config);
    (*env)->ExceptionClear(env);
    if (error != NULL) {
        event(env, service, error, 1);
        return (*env)->NewStringUTF(env, error);
    }
    event(env, service, "CONNECTED", 0);
    pthread_mutex_lock(&lock);
    while (!stop_requested) {
        if (reconnect_requested) {
            reconnect_requested = 0;
            pthread_mutex_unlock(&lock);
            event(env, service, "RECONNECTING", 0);
            event(env, service, "CONNECTED", 0);
            pthread_mutex_lock(&lock);
            continue;
        }
        pthread_cond_wait(&changed, &lock);
    }
    pthread_mutex_unlock(&lock);
    return NULL;
}

JNIEXPORT void JNICALL Java_org_strongswan_android_rookstride_engine_OpenVpnNative_stop(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    stop_requested = 1;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_strongswan_android_rookstride_engine_OpenVpnNative_reconnect(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    reconnect_requested = 1;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}
