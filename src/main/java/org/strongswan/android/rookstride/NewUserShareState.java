/*
 * Holds, for a screen's lifetime, the node, login and password of a user being created and shared,
 * along with load status, failure text and fetched JSON results. begin starts an attempt, created
 * records one that is already done, and clear wipes it.
 */
package org.strongswan.android.rookstride;

import androidx.lifecycle.ViewModel;

import org.json.JSONObject;

public final class NewUserShareState extends ViewModel {
    public final UserShareSecrets recent = new UserShareSecrets();
    /**
     * volatile makes each field's latest write visible across threads. The writes in begin are
     * still separate, though, so a reader can see a partly reset set.
     */
    public volatile String nodeId = "";
    public volatile String login = "";
    public volatile String password = "";
    public volatile boolean loading;
    public volatile String failureCode = "";
    public volatile String failureDetail = "";
    public volatile JSONObject profile;
    public volatile JSONObject snapshot;
    public volatile JSONObject scopedObject;
    public volatile boolean confirmed;
    public volatile boolean pending;

    public void begin(String node, String user, String secret) {
        nodeId = node;
        login = user;
        password = secret;
        loading = true;
        failureCode = "";
        failureDetail = "";
        profile = null;
        snapshot = null;
        scopedObject = null;
        confirmed = false;
        pending = true;
    }

    public void created(String node, String user, String secret) {
        begin(node, user, secret);
        confirmed = true;
        loading = false;
    }

    /**
     * Leaves loading and recent as they are; only onCleared also empties recent.
     */
    public void clear() {
        pending = false;
        nodeId = "";
        login = "";
        password = "";
        failureCode = "";
        failureDetail = "";
        profile = null;
        snapshot = null;
        scopedObject = null;
        confirmed = false;
    }

    @Override
    protected void onCleared() {
        clear();
        recent.clear();
    }
}
