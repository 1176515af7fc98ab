/*
 * Enumerates the single-server protocols the app can set up. Each constant holds a stored id, a
 * display title, a default VPN port, the client used to connect, and that client's package name,
 * which is empty for every constant whose client is Rookstride. Stored records keep only the id,
 * and from turns it back into a constant, falling back to IKEV2. The remaining methods supply
 * per-protocol links and flags.
 */
package org.strongswan.android.rookstride;

public enum SingleProtocols {
    IKEV2("ikev2", "IKEv2", 500, "Rookstride", ""),
    AWG("awg", "AmneziaWG 3.1", 51820, "AmneziaWG", "org.amnezia.awg"),
    XRAY("xray", "VLESS · REALITY (TCP)", 443, "v2rayNG", "com.v2ray.ang"),
    OPENVPN("openvpn", "OpenVPN", 1194, "OpenVPN for Android", "de.blinkt.openvpn"),
    XHTTP("xhttp", "VLESS · XHTTP / REALITY", 443, "Rookstride", ""),
    HYSTERIA2("hysteria2", "Hysteria 2", 443, "Rookstride", ""),
    OUTLINE("outline", "Outline · Shadowsocks / WSS", 443, "Rookstride", ""),
    SHADOWSOCKS("shadowsocks", "Shadowsocks · v2ray-plugin / WSS", 443, "Rookstride", ""),
    TRUSTTUNNEL("trusttunnel", "TrustTunnel · HTTP/2", 443, "Rookstride", ""),
    NAIVE("naive", "NaïveProxy · HTTP/2", 443, "Rookstride", "");

    public final String id;
    public final String title;
    public final int port;
    public final String client;
    public final String packageName;

    SingleProtocols(String id, String title, int port, String client,
                    String packageName) {
        this.id = id;
        this.title = title;
        this.port = port;
        this.client = client;
        this.packageName = packageName;
    }

    /**
     * The three protocols that have a separate client app get their own download page. All others,
     * IKEV2 included, share one address.
     */
    public String downloadUrl() {
        switch (this) {
            case AWG:
                return "https://github.com/amnezia-vpn/amneziawg-android/releases";
            case XRAY:
                return "https://github.com/2dust/v2rayNG/releases";
            case OPENVPN:
                return "https://github.com/schwabe/ics-openvpn/releases";
            case IKEV2:
            case XHTTP:
            case HYSTERIA2:
            case OUTLINE:
            case SHADOWSOCKS:
            case TRUSTTUNNEL:
            case NAIVE:
            default:
                return "https://downloads.example/rookstride";
        }
    }

    /**
     * True for exactly five constants: HYSTERIA2, OUTLINE, SHADOWSOCKS, TRUSTTUNNEL and NAIVE.
     */
    public boolean worker() {
        return this == HYSTERIA2 || this == OUTLINE || this == SHADOWSOCKS
                || this == TRUSTTUNNEL || this == NAIVE;
    }

    /**
     * XRAY and XHTTP share one documentation page, and IKEV2 or any constant not listed falls to
     * the default.
     */
    public String documentation() {
        switch (this) {
            case AWG: return "https://github.com/amnezia-vpn/amneziawg-go";
            case XRAY: case XHTTP: return "https://xtls.github.io/en/config/";
            case OPENVPN: return "https://openvpn.net/community/";
            case HYSTERIA2: return "https://v2.hysteria.network/";
            case OUTLINE: return "https://developers.google.com/outline";
            case SHADOWSOCKS: return "https://github.com/shadowsocks/v2ray-plugin";
            case TRUSTTUNNEL: return "https://github.com/TrustTunnel/TrustTunnel";
            case NAIVE: return "https://github.com/klzgrad/naiveproxy";
            case IKEV2:
            default: return "https://docs.strongswan.org/";
        }
    }

    /**
     * Returns true for every constant.
     */
    public boolean embedded() {
        return true;
    }

    /**
     * Ids are compared exactly and case-sensitively. Null, empty or unknown values all give IKEV2,
     * so a record without a protocol field is treated as IKEv2.
     */
    public static SingleProtocols from(String value) {
        for (SingleProtocols protocol : values()) {
            if (protocol.id.equals(value)) return protocol;
        }
        return IKEV2;
    }
}
