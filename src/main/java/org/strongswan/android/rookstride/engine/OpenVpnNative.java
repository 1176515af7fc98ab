package org.strongswan.android.rookstride.engine;

/** JNI bindings to the native OpenVPN core. */
public final class OpenVpnNative {
    /** Blocks until the core exits. */
    public static native String run(OpenVpnService service, String configuration,
                                    String login, String password);

    /** Requests an orderly core shutdown from another thread. */
    public static native void stop();

    /** Asks the running core to reconnect. */
    public static native void reconnect();
}
