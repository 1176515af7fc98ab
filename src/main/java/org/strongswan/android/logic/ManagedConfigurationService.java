package org.strongswan.android.logic;

import android.content.Context;
import android.content.RestrictionsManager;

import org.strongswan.android.data.ManagedConfiguration;

/** The restrictions the phone's administrator set for this app. */
public class ManagedConfigurationService {
    private final Context context;

    ManagedConfigurationService(Context context) {
        this.context = context;
    }

    /** Read afresh each time, so a change by the administrator applies at once. */
    public ManagedConfiguration getManagedConfiguration() {
        RestrictionsManager manager =
                (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        return new ManagedConfiguration(manager.getApplicationRestrictions());
    }
}
