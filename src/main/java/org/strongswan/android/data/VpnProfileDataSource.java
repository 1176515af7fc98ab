package org.strongswan.android.data;

import java.util.List;

/** A store of IKEv2 profiles, opened before use and closed after. */
public interface VpnProfileDataSource {

    /** Returns this source, ready for use. */
    VpnProfileDataSource open();

    void close();

    /** The profile with this UUID, or null. */
    VpnProfile getVpnProfile(String uuid);

    /** Returns the profile, or null if it could not be saved. */
    VpnProfile insertProfile(VpnProfile profile);

    boolean updateVpnProfile(VpnProfile profile);

    boolean deleteVpnProfile(VpnProfile profile);

    List<VpnProfile> getAllVpnProfiles();
}
