package org.strongswan.android.data;

/** The kind of an IKEv2 profile: the app creates username/password (EAP) profiles. */
public enum VpnType {
    IKEV2_EAP
}
