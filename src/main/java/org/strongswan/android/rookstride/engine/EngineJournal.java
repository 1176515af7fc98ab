/*
 * Persists the last status of one engine protocol in its own preferences file, along with the id
 * the user wants connected. previous rebuilds a status from that record. A record still in an
 * active state means the process ended without writing a final state, so it is reported as
 * interrupted.
 */
package org.strongswan.android.rookstride.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.strongswan.android.rookstride.VpnDiagnosis;

final class EngineJournal {
	private final SharedPreferences prefs;

	EngineJournal(Context context, String protocol) {
		prefs = context.getSharedPreferences("engine-journal-" + protocol, Context.MODE_PRIVATE);
	}

	void save(String id, String state, String error, String log) {
		save(id, state, error, log, "");
	}

	void save(String id, String state, String error, String log, String diagnosis) {
		// apply writes in the background, while desired uses commit and is on disk when it
		// returns.
		prefs.edit().putString("id", id).putString("state", state).putString("error", error)
			.putString("log", log).putString("diagnostic", diagnosis).apply();
	}

	void desired(String id) {
		prefs.edit().putString("desired", id).commit();
	}

	String desired() {
		return prefs.getString("desired", "");
	}

	Bundle previous() {
		Bundle status = new Bundle();
		status.putString("id", prefs.getString("id", ""));
		// desired is true only when a non-empty desired id equals the stored id.
		status.putBoolean("desired", !desired().isEmpty() && desired().equals(prefs.getString("id", "")));
		String state = prefs.getString("state", "disconnected");
		boolean active = NativeVpn.isActive(state);
		// An active state here means no clean stop was recorded. If building its diagnosis throws,
		// the stored diagnostic is kept.
		status.putString("state", active ? "interrupted" : state);
		status.putString("error", active ? "Android stopped the VPN process. Reconnect and check the phone’s battery settings."
			: prefs.getString("error", ""));
		status.putString("diagnostic", prefs.getString("diagnostic", ""));
		if (active) {
			try {
				status.putString("diagnostic",
					VpnDiagnosis.of("vpn_process_interrupted").observation().toString());
			} catch (Exception ignored) {
			}
		}
		status.putString("log", prefs.getString("log", "") + (active
			? "\nPrevious VPN process ended without a clean stop." : ""));
		return status;
	}
}
