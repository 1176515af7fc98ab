/*
 * Holds three one-shot export values for a screen: a pending connection, an invitation and a
 * collection URI. Each take method returns its value and clears it, so each value is consumed
 * once. onCleared drops all three when the ViewModel ends.
 */
package org.strongswan.android.rookstride;

import androidx.lifecycle.ViewModel;

import org.json.JSONObject;

/** Holds pending export data until it is taken. */
public final class ProfileExportState extends ViewModel {
	private JSONObject pending;
	private JSONObject invitation;
	private String collection;

	public void collection(String uri) {
		collection = uri;
	}

	/**
	 * Checks for a collection without consuming it, unlike takeCollection.
	 */
	public boolean collectionPending() {
		return collection != null;
	}

	public String takeCollection() {
		String result = collection;
		collection = null;
		return result;
	}

	public void invitation(JSONObject value) {
		invitation = value;
	}

	public JSONObject takeInvitation() {
		JSONObject result = invitation;
		invitation = null;
		return result;
	}

	public void set(JSONObject connection) {
		pending = connection;
	}

	public JSONObject take() {
		JSONObject connection = pending;
		pending = null;
		return connection;
	}

	@Override
	protected void onCleared() {
		pending = null;
		invitation = null;
		collection = null;
	}
}
