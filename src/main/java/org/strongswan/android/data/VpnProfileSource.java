package org.strongswan.android.data;

import android.content.Context;

/** The profiles the app reads, updates and deletes: those of its SQL store. */
public class VpnProfileSource extends VpnProfileSqlDataSource {

    public VpnProfileSource(Context context) {
        super(context);
    }
}
