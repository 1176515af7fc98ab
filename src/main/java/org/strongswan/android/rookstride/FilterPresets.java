/*
 * Maps the enabled filter lists in a settings object to one of three preset keys for the filtering
 * UI; each OPTIONS row holds a key, a label, the list name matched against settings, a description
 * and a source link.
 */
package org.strongswan.android.rookstride;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Friendly names and source lists for the filtering UI.
 */
public final class FilterPresets {
    public static final String[][] OPTIONS = {
            {"standard", "Standard", "AdGuard DNS filter",
                    "Everyday ad and tracker blocking, with fewer website interruptions.",
                    "https://github.com/AdguardTeam/AdGuardSDNSFilter"},
            {"strong", "Strong", "HaGeZi Multi PRO",
                    "Broader blocking of ads, trackers and telemetry. Some website features may need an exception.",
                    "https://github.com/hagezi/dns-blocklists"},
            {"strict", "Strict", "HaGeZi Multi PRO++",
                    "More aggressive ad and tracking blocking. More likely to interrupt websites or app features.",
                    "https://github.com/hagezi/dns-blocklists"},
    };

    private FilterPresets() {}

    /**
     * Returns a preset key only when exactly one filter is enabled and its name equals column 2 of
     * a row; a missing array, no enabled filter, two enabled filters or an unknown name all give
     * "custom", so enabling both the standard and strong lists yields "custom".
     */
    public static String selected(JSONObject settings) {
        JSONArray filters = settings.optJSONArray("filters");
        if (filters == null) return "custom";
        String match = "";
        int enabled = 0;
        for (int index = 0; index < filters.length(); index++) {
            JSONObject filter = filters.optJSONObject(index);
            if (filter == null || !filter.optBoolean("enabled")) continue;
            enabled++;
            String name = filter.optString("name");
            for (String[] option : OPTIONS) if (option[2].equals(name)) match = option[0];
        }
        return enabled == 1 && !match.isEmpty() ? match : "custom";
    }
}
