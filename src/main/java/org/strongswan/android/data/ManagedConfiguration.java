package org.strongswan.android.data;

import android.os.Bundle;

/**
 * What the phone's administrator allows, from the app's managed restrictions. A restriction that is
 * not set allows.
 */
public class ManagedConfiguration {
    private final Bundle restrictions;

    public ManagedConfiguration(Bundle restrictions) {
        this.restrictions = restrictions == null ? new Bundle() : restrictions;
    }

    public boolean isAllowProfileCreation() {
        return restrictions.getBoolean("allow_profile_create", true);
    }

    public boolean isAllowProfileImport() {
        return restrictions.getBoolean("allow_profile_import", true);
    }

    public boolean isAllowExistingProfiles() {
        return restrictions.getBoolean("allow_existing_profiles", true);
    }

    public boolean isAllowCertificateImport() {
        return restrictions.getBoolean("allow_certificate_import", true);
    }
}
