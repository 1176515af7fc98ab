/*
 * Holds one server's settings as a JSON object plus the three credentials in fields, and for a
 * pair a nested exit Gateway built from "pairExit". configureRelay decides which side of a pair
 * reaches SSH through the other, persisted builds a storable copy that drops credentials unless a
 * remember flag allows them, and swapped exchanges the entry and exit roles and returns the old
 * exit as the new entry.
 */
package org.strongswan.android.rookstride;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class Gateway {
    public final JSONObject data;
    public String sshPassword = "", vpnPassword = "", privateKey = "";
    public Gateway exit;
    public Gateway sshRelay;

    /**
     * A new gateway gets a random UUID as its id.
     */
    public Gateway() throws JSONException {
        data = new JSONObject();
        data.put("id", UUID.randomUUID().toString());
    }

    /**
     * Keeps the given object rather than copying it, so set writes through to the caller's JSON.
     */
    public Gateway(JSONObject json) {
        data = json;
        sshPassword = json.optString("sshPassword");
        vpnPassword = json.optString("vpnPassword");
        privateKey = json.optString("privateKey");
        if (json.optJSONObject("pairExit") != null) exit = new Gateway(json.optJSONObject("pairExit"));
        configureRelay();
    }

    /**
     * Clears both relays first so a changed route leaves none stale; an "auto" or empty sshRoute
     * falls back to "resolvedSshRoute", and any value other than the two relay routes leaves both
     * sides direct.
     */
    public void configureRelay() {
        sshRelay = null;
        if (exit == null) return;
        exit.sshRelay = null;
        String route = get(get("sshRoute").equals("auto") || get("sshRoute").isEmpty()
                ? "resolvedSshRoute" : "sshRoute");
        if (route.equals("entry-via-exit")) sshRelay = exit;
        else if (route.equals("exit-via-entry")) exit.sshRelay = this;
    }

    public String get(String key) {
        return data.optString(key);
    }

    public void set(String key, String value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isPair() {
        return exit != null;
    }

    public int port() {
        return data.optInt("port", 22);
    }

    public boolean remember() {
        return data.optBoolean("remember", false);
    }

    /**
     * The toString round trip gives a separate copy, so removing keys never touches data; the exit
     * is persisted recursively with its own remember flags.
     */
    public JSONObject persisted() throws JSONException {
        JSONObject copy = new JSONObject(data.toString());
        copy.remove("pairExit");
        if (exit != null) copy.put("pairExit", exit.persisted());
        copy.remove("sshPassword");
        copy.remove("vpnPassword");
        copy.remove("privateKey");
        if (remember()) {
            copy.put("sshPassword", sshPassword);
            copy.put("vpnPassword", vpnPassword);
            copy.put("privateKey", privateKey);
        }
        // The VPN password alone can be kept without keeping SSH credentials.
        if (data.optBoolean("rememberVpn", false)) copy.put("vpnPassword", vpnPassword);
        return copy;
    }

    /**
     * The old exit becomes the new entry with this gateway as its exit; the relay route is
     * mirrored, so "entry-via-exit" becomes "exit-via-entry", "auto" stays and any other value
     * becomes "direct".
     */
    public Gateway swapped() throws Exception {
        if (exit == null) throw new IllegalStateException("A pair is required");
        String oldRoute = get("sshRoute"), entryName = get("name");
        String clientLogin = get("vpnLogin");
        Gateway newEntry = exit;
        newEntry.exit = this;
        exit = null;
        sshRelay = null;
        newEntry.sshRelay = null;
        newEntry.set("name", entryName);
        set("name", entryName + " · exit");
        newEntry.set("accessMode", get("accessMode"));
        set("accessMode", "");
        newEntry.set("pairId", PairController.newId());
        newEntry.set("pairEngine", get("pairEngine"));
        newEntry.set("vpnLogin", clientLogin);
        newEntry.vpnPassword = vpnPassword;
        newEntry.set("pairEntryProtocol", get("pairEntryProtocol"));
        newEntry.set("pairExitProtocol", get("pairExitProtocol"));
        // The Entry protocol moves to the new Entry, the Exit protocol to the old Entry.
        newEntry.set("protocol", get("pairEntryProtocol"));
        set("protocol", get("pairExitProtocol"));
        newEntry.set("vpnServer", newEntry.get("host"));
        newEntry.set("exitEndpoint", get("host"));
        // Missing ports fall back to 500 and 443, and statistics to true, when copied to the new
        // entry.
        newEntry.data.put("vpnPort", data.optInt("vpnPort", 500));
        newEntry.data.put("tunnelPort", data.optInt("tunnelPort", 443));
        newEntry.data.put("pairStatistics", data.optBoolean("pairStatistics", true));
        String route = oldRoute.equals("entry-via-exit") ? "exit-via-entry"
                : oldRoute.equals("exit-via-entry") ? "entry-via-exit" : oldRoute.equals("auto") ? "auto" : "direct";
        newEntry.set("sshRoute", route);
        set("sshRoute", "direct");
        newEntry.configureRelay();
        newEntry.set("pairPhase", "Fresh nodes · roles swapped");
        return newEntry;
    }

}
