package org.strongswan.android.rookstride;

import android.content.Context;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnProfileSource;

/**
 * Clears the pinned certificate alias and remote identity of a stored
 * strongSwan profile so the server is verified against public CAs.
 */
public final class IkeProfileTrust {
    private IkeProfileTrust() {}

    /**
     * Does nothing without a stored profile UUID. The source is closed in finally even if the
     * lookup or the update throws.
     */
    public static void usePublicCa(Context context, Gateway gateway) throws Exception {
        if (gateway.get("profileUuid").isEmpty()) return;
        VpnProfileDataSource source = new VpnProfileSource(context);
        source.open();
        try {
            VpnProfile profile = source.getVpnProfile(gateway.get("profileUuid"));
            // A missing profile clears the stale UUID instead of failing.
            if (profile == null) {
                gateway.set("profileUuid", "");
                return;
            }
            profile.setCertificateAlias(null);
            profile.setRemoteId(null);
            source.updateVpnProfile(profile);
        } finally {
            source.close();
        }
    }
}
