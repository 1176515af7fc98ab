/*
 * Keeps pair setup form state in a ViewModel: a string map of named fields plus the open flag,
 * step, remember flag and entry and exit values, all reset by clear, which also runs from
 * onCleared.
 */
package org.strongswan.android.rookstride;

import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.Map;

public final class PairSetupState extends ViewModel {
    private final Map<String, String> fields = new HashMap<>();
    public boolean open;
    public int step;
    public boolean remember = true;
    public String entry = "awg";
    public String exit = "awg";

    /**
     * A stored null is returned as null; fallback applies only when the key was never put.
     */
    public String get(String key, String fallback) {
        if (fields.containsKey(key)) {
            return fields.get(key);
        }
        return fallback;
    }

    public void put(String key, String value) {
        fields.put(key, value);
    }

    /**
     * Exchanges each entry-prefixed field with its exit-prefixed pair for the seven suffixes; a
     * value present on one side only moves across and leaves the other side absent. Relay
     * entry-via-exit and exit-via-entry trade places, auto stays, and any other value becomes
     * direct.
     */
    public void swapServers() {
        for (String suffix : new String[] {
                "Saved", "Host", "User", "Port", "Password", "Key", "Remember",
        }) {
            String entryValue = fields.remove("entry" + suffix);
            String exitValue = fields.remove("exit" + suffix);
            if (exitValue != null) {
                fields.put("entry" + suffix, exitValue);
            }
            if (entryValue != null) {
                fields.put("exit" + suffix, entryValue);
            }
        }
        String relay = get("relay", "auto");
        put("relay",
                relay.equals("entry-via-exit") ? "exit-via-entry"
                        : relay.equals("exit-via-entry") ? "entry-via-exit"
                        : relay.equals("auto") ? relay : "direct");
    }

    public void clear() {
        fields.clear();
        step = 0;
        open = false;
        entry = "awg";
        exit = "awg";
        remember = true;
    }

    @Override
    protected void onCleared() {
        clear();
    }
}
