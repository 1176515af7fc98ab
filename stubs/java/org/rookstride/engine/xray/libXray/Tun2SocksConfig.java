// Stand-in for libXray's gomobile Tun2SocksConfig struct (MTU, proxy URL, log level, tun device),
// read by the stand-in LibXray.startTun2Socks.
package org.rookstride.engine.xray.libXray;

public final class Tun2SocksConfig {
    long mtu;
    String proxy;
    String logLevel;
    String device;

    public void setMTU(long value) {
        mtu = value;
    }

    public void setProxy(String value) {
        proxy = value;
    }

    public void setLogLevel(String value) {
        logLevel = value;
    }

    public void setDevice(String value) {
        device = value;
    }
}
