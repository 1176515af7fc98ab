/*
 * Copies a gateway's persisted JSON for an operation record. Finished migration and lifecycle
 * records (state accepted or rolled-back) are removed, both at the top level and down the nested
 * pairExit chain, so snapshots of snapshots stay bounded.
 */
package org.strongswan.android.rookstride;

import org.json.JSONObject;

/** Keeps nested rollback references without unbounded recursive history. */
public final class LifecycleSnapshots {
    private LifecycleSnapshots() {}

    public static JSONObject copy(Gateway gateway) throws Exception {
        JSONObject copy = gateway.persisted();
        compact(copy);
        return copy;
    }

    private static void compact(JSONObject copy) throws Exception {
        for (String key : new String[]{"lastEntryMigration", "lastLifecycleOperation"}) {
            JSONObject operation = copy.optJSONObject(key);
            // Records whose state is missing or not a string are kept.
            if (operation != null && operation.opt("state") instanceof String
                    && (operation.getString("state").equals("accepted")
                    || operation.getString("state").equals("rolled-back"))) {
                copy.remove(key);
            }
        }
        JSONObject exit = copy.optJSONObject("pairExit");
        if (exit != null) compact(exit);
    }
}
