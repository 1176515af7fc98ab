/*
 * Keeps one retry record per server for standalone installs in a Vault, and validates every stored
 * record on each read. startRequest creates a record holding a random task id and a pinned request
 * with its SHA-256 digest, then returns the request with a small install_context. rememberJob
 * binds the job and full context the server returns. retryRequest turns a failed, retryable state
 * into a retry action backed by a persisted claim nonce, and rememberJob later accepts the retried
 * job. Every public entry point runs under one static lock, and canonical/digest give the
 * deterministic JSON form that pins requests and contexts.
 */
package org.strongswan.android.rookstride;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandaloneInstallRetry {
    /**
     * Written into each new record and required on read, so records of any other kind make the
     * whole read fail.
     */
    private static final String KIND = "rookstride-standalone-install";
    private static final String PURPOSE = "standalone-installs.enc";
    /**
     * Serialises every Context entry point in this process, because each one reads the whole list,
     * changes it and writes it back.
     */
    private static final Object LOCK = new Object();
    /**
     * Exact key set of a full install context; context() requires equality, and a retry marker
     * must carry exactly these keys plus "reason".
     */
    private static final Set<String> CONTEXT = new HashSet<>(Arrays.asList(
        "schema", "owner", "task", "request_digest", "config_digest", "machine", "source", "instance", "port"));

    private StandaloneInstallRetry() {
    }

    /**
     * Storage is read and written as one whole list; the package-private overloads take a Store so
     * their logic can run without a Context.
     */
    interface Store {
        ArrayList<Gateway> read() throws Exception;

        void write(ArrayList<Gateway> gateways) throws Exception;
    }

    /**
     * Callback that abandonWithMarker runs before it removes the record; if it throws, the record
     * stays stored.
     */
    public interface AcknowledgedSave {
        void save() throws Exception;
    }

    private interface Checked<T> {
        T run() throws Exception;
    }

    /**
     * Builds a fresh Vault on every call, so nothing read earlier is reused between entry points.
     */
    private static Store store(Context context) {
        Vault vault = new Vault(context, PURPOSE);
        return new Store() {
            @Override
            public ArrayList<Gateway> read() throws Exception {
                return vault.read();
            }

            @Override
            public void write(ArrayList<Gateway> gateways) throws Exception {
                vault.write(gateways);
            }
        };
    }

    /**
     * Any exception, including each need() failure with its own message, reaches the caller only
     * as this generic IOException, so callers cannot tell validation failures from storage
     * failures.
     */
    private static <T> T guarded(Checked<T> action) throws Exception {
        synchronized (LOCK) {
            try {
                return action.run();
            } catch (Exception ex) {
                throw new IOException("Installation details could not be saved or verified on this phone. "
                    + "The recorded setup was preserved.");
            }
        }
    }

    public static JSONObject startRequest(Context context, Gateway owner, JSONObject request) throws Exception {
        return guarded(() -> startRequest(store(context), owner, request));
    }

    public static void rememberJob(Context context, Gateway owner, JSONObject result) throws Exception {
        guarded(() -> {
            rememberJob(store(context), owner, result);
            return null;
        });
    }

    public static JSONObject retryRequest(Context context, Gateway owner, JSONObject failed) throws Exception {
        return guarded(() -> retryRequest(store(context), owner, failed));
    }

    /**
     * Validates the whole stored list first, so corrupt storage or a host mismatch makes this
     * throw rather than return false.
     */
    public static boolean has(Context context, Gateway owner) throws Exception {
        return guarded(() -> find(read(store(context)), owner) != null);
    }

    public static String recordedJob(Context context, Gateway owner) throws Exception {
        return guarded(() -> {
            Gateway retry = find(read(store(context)), owner);
            // An empty string means either no record or a record whose job is not known yet.
            return retry == null ? "" : retry.get("job");
        });
    }

    public static void abandonWithMarker(Context context, Gateway owner, AcknowledgedSave save) throws Exception {
        guarded(() -> {
            abandonWithMarker(store(context), owner, save);
            return null;
        });
    }

    /**
     * Removes by id alone; unlike abandonWithMarker it does not compare host, port, fingerprint or
     * protocol.
     */
    public static void forget(Context context, Gateway owner) throws Exception {
        forgetOwner(context, owner.get("id"));
    }

    static void forgetOwner(Context context, String owner) throws Exception {
        guarded(() -> {
            forgetOwner(store(context), owner);
            return null;
        });
    }

    /**
     * Shared check; inside guarded() its message is replaced by the generic one.
     */
    private static void need(boolean ok) throws IOException {
        if (!ok) throw new IOException("The saved installation retry does not match this server. Review its recorded setup.");
    }

    /**
     * The round trip only accepts the canonical lowercase hyphenated form: an uppercase UUID
     * parses, but toString() returns lowercase, so the strings differ and it is rejected.
     */
    private static boolean uuid(String value) {
        try {
            return UUID.fromString(value).toString().equals(value);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Lowercase hex of exactly this length; null and uppercase digits fail.
     */
    private static boolean hex(String value, int length) {
        return value != null && value.matches("[a-f0-9]{" + length + "}");
    }

    /**
     * Deep copy through a string round trip, so later changes to the caller's object cannot alter
     * the stored or returned request.
     */
    private static JSONObject copy(JSONObject value) throws Exception {
        return new JSONObject(value.toString());
    }

    private static Set<String> keys(JSONObject value) {
        Set<String> result = new HashSet<>();
        Iterator<String> names = value.keys();
        while (names.hasNext()) result.add(names.next());
        return result;
    }

    /**
     * Accepts only JSON integers that fit in an int; doubles such as 22.0 and strings such as "22"
     * fail the instanceof check.
     */
    private static int integer(JSONObject value, String field) throws Exception {
        Object raw = value.get(field);
        need(raw instanceof Integer || raw instanceof Long);
        long number = ((Number) raw).longValue();
        need(number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE);
        return (int) number;
    }

    /**
     * Preconditions on the server gateway: canonical UUID id, not a pair, no client-only or admin
     * flags, no coexist pair, a protocol other than ikev2 that round-trips through
     * SingleProtocols, a valid host and port, and a SHA256 fingerprint of 43 base64 characters.
     */
    private static void owner(Gateway gateway) throws Exception {
        need(uuid(gateway.get("id")) && !gateway.isPair() && !gateway.data.optBoolean("clientOnly")
            && !gateway.data.optBoolean("adminAccess") && gateway.get("coexistPair").isEmpty()
            && !gateway.get("protocol").equals("ikev2")
            && SingleProtocols.from(gateway.get("protocol")).id.equals(gateway.get("protocol"))
            && InputRules.host(gateway.get("host")) && InputRules.port(gateway.port())
            && gateway.get("fingerprint").matches("SHA256:[A-Za-z0-9+/]{43}"));
    }

    /**
     * Only a plain start request for the record's protocol qualifies; install_context is added by
     * this class, so a request that already carries it is refused.
     */
    private static void request(JSONObject value, String protocol) throws Exception {
        need(value != null && value.getString("action").equals("start") && value.getString("protocol").equals(protocol)
            && !value.has("install_context") && !value.has("coexist_pair") && !value.optBoolean("filter_only"));
        // Limits the canonical UTF-8 form to 64 KiB; canonical() also enforces its own depth and
        // size limits.
        need(canonical(value).getBytes(StandardCharsets.UTF_8).length <= 64 * 1024);
    }

    /**
     * One invalid record makes the whole read fail, which blocks every operation, forget included;
     * the list holds at most 64 records with unique ids.
     */
    private static ArrayList<Gateway> read(Store store) throws Exception {
        ArrayList<Gateway> saved = store.read();
        need(saved.size() <= 64);
        Set<String> ids = new HashSet<>();
        for (Gateway retry : saved) {
            JSONObject item = retry.data;
            // Any key outside this set makes the record invalid.
            Set<String> basic = new HashSet<>(Arrays.asList("id", "schema", "kind", "host", "ssh_port",
                "fingerprint", "protocol", "task", "request", "request_digest", "job", "context", "claim", "last_retry"));
            need(basic.containsAll(keys(item)) && uuid(retry.get("id")) && ids.add(retry.get("id"))
                && integer(item, "schema") == 1 && retry.get("kind").equals(KIND) && InputRules.host(retry.get("host"))
                && InputRules.port(integer(item, "ssh_port")) && retry.get("fingerprint").matches("SHA256:[A-Za-z0-9+/]{43}")
                && hex(retry.get("task"), 32));
            request(item.getJSONObject("request"), retry.get("protocol"));
            // The stored digest must match a digest recomputed from the stored request, so an
            // edited request is detected.
            need(digest(item.getJSONObject("request")).equals(retry.get("request_digest")));
            // A context means the server has accepted a job, so the job must be valid; without one
            // the job is empty and there can be no claim yet.
            if (item.has("context")) {
                context(item.getJSONObject("context"), retry);
                need(InputRules.job(retry.get("job")));
            } else {
                need(retry.get("job").isEmpty() && !item.has("claim"));
            }
            if (item.has("last_retry")) {
                JSONObject lastRetry = item.getJSONObject("last_retry");
                // last_retry describes the retry that produced the current job, so its job must
                // equal the record's job.
                need(keys(lastRetry).equals(new HashSet<>(Arrays.asList("job", "retry_of", "nonce")))
                    && lastRetry.getString("job").equals(retry.get("job")) && InputRules.job(lastRetry.getString("retry_of"))
                    && hex(lastRetry.getString("nonce"), 32));
            }
            if (item.has("claim")) {
                JSONObject claim = item.getJSONObject("claim");
                // A claim is a pending retry of the current job, tied to the hash of that job's
                // failed receipt.
                need(keys(claim).equals(new HashSet<>(Arrays.asList("job", "nonce", "failed_receipt_sha256")))
                    && claim.getString("job").equals(retry.get("job")) && hex(claim.getString("nonce"), 32)
                    && hex(claim.getString("failed_receipt_sha256"), 64));
            }
        }
        return saved;
    }

    /**
     * Matches on id only; a match whose host (case-insensitive), port, fingerprint or protocol
     * differs from the owner throws instead of returning null.
     */
    private static Gateway find(ArrayList<Gateway> saved, Gateway owner) throws Exception {
        for (Gateway retry : saved) {
            if (retry.get("id").equals(owner.get("id"))) {
                owner(owner);
                need(retry.get("host").equalsIgnoreCase(owner.get("host"))
                    && retry.data.getInt("ssh_port") == owner.port()
                    && retry.get("fingerprint").equals(owner.get("fingerprint"))
                    && retry.get("protocol").equals(owner.get("protocol")));
                // The machine is compared only when both sides know it: the owner has one and the
                // record has a context.
                if (retry.data.has("context") && !owner.get("machine").isEmpty()) {
                    need(owner.get("machine").equals(retry.data.getJSONObject("context").getString("machine")));
                }
                return retry;
            }
        }
        return null;
    }

    /**
     * Sends only schema, owner and task; the full context with digests and port comes back from
     * the server, and rememberJob checks it.
     */
    private static JSONObject smallContext(Gateway retry) throws Exception {
        return new JSONObject().put("schema", 1).put("owner", retry.get("id")).put("task", retry.get("task"));
    }

    private static void context(JSONObject context, Gateway owner) throws Exception {
        need(keys(context).equals(CONTEXT) && integer(context, "schema") == 1
            && context.getString("owner").equals(owner.get("id")) && context.getString("task").equals(owner.get("task"))
            && context.getString("request_digest").equals(owner.get("request_digest"))
            && hex(context.getString("config_digest"), 64) && hex(context.getString("machine"), 64)
            && hex(context.getString("source"), 64) && hex(context.getString("instance"), 32)
            && InputRules.port(integer(context, "port")));
        // If the pinned request fixed a port, the server's context must use that same port.
        if (owner.data.getJSONObject("request").has("port")) {
            need(integer(owner.data.getJSONObject("request"), "port") == context.getInt("port"));
        }
    }

    /**
     * The first call creates and writes the record, with a 32-hex task id made from a UUID without
     * hyphens, before returning; later calls reuse it.
     */
    static JSONObject startRequest(Store store, Gateway owner, JSONObject request) throws Exception {
        owner(owner);
        ArrayList<Gateway> saved = read(store);
        Gateway retry = find(saved, owner);
        if (retry == null) {
            request(request, owner.get("protocol"));
            // A new record is only started for an owner with no job and while fewer than 64
            // records exist.
            need(owner.get("job").isEmpty() && saved.size() < 64);
            retry = new Gateway(new JSONObject().put("id", owner.get("id")).put("schema", 1).put("kind", KIND)
                .put("host", owner.get("host")).put("ssh_port", owner.port()).put("fingerprint", owner.get("fingerprint"))
                .put("protocol", owner.get("protocol")).put("task", UUID.randomUUID().toString().replace("-", ""))
                .put("request", copy(request)).put("request_digest", digest(request)));
            saved.add(retry);
            store.write(saved);
        } else if (request != null && request.length() > 0) {
            request(request, owner.get("protocol"));
            need(retry.get("request_digest").equals(digest(request)));
        }
        // While a claim is pending the install must continue through retryRequest, not a fresh
        // start.
        need(!retry.data.has("claim"));
        return copy(retry.data.getJSONObject("request")).put("install_context", smallContext(retry));
    }

    /**
     * Handles three cases: a replay of the current job, which changes nothing; a retried job that
     * replaces the claimed one; and the first job for the record.
     */
    static void rememberJob(Store store, Gateway owner, JSONObject result) throws Exception {
        ArrayList<Gateway> saved = read(store);
        Gateway retry = find(saved, owner);
        need(retry != null);
        JSONObject context = result.getJSONObject("install_context");
        context(context, retry);
        if (!owner.get("machine").isEmpty()) need(owner.get("machine").equals(context.getString("machine")));
        String job = result.getString("job");
        need(InputRules.job(job) && integer(result.getJSONObject("plan"), "port") == context.getInt("port")
            && result.getString("bundle").equals(context.getString("source")));
        // Once stored, the context cannot change; comparing canonical forms ignores key order.
        if (retry.data.has("context")) need(canonical(retry.data.getJSONObject("context")).equals(canonical(context)));
        if (retry.get("job").equals(job)) {
            need(!retry.data.has("claim"));
            // Any retry field in a replay must match last_retry; if last_retry is absent,
            // getJSONObject throws and the call fails.
            if (result.has("retry_of") || result.has("nonce")) {
                JSONObject lastRetry = retry.data.getJSONObject("last_retry");
                need(result.getString("retry_of").equals(lastRetry.getString("retry_of"))
                    && result.getString("nonce").equals(lastRetry.getString("nonce")));
            } else {
                need(!retry.data.has("last_retry"));
            }
            return;
        }
        if (!retry.get("job").isEmpty()) {
            need(retry.data.has("claim"));
            JSONObject claim = retry.data.getJSONObject("claim");
            need(result.getString("retry_of").equals(claim.getString("job"))
                && result.getString("nonce").equals(claim.getString("nonce")));
            // Example: claim {job "J1", nonce N} and a result with job "J2", retry_of "J1", nonce
            // N store last_retry {job "J2", retry_of "J1", nonce N}; the job becomes J2 and the
            // claim is dropped.
            retry.data.put("last_retry", new JSONObject().put("job", job).put("retry_of", claim.getString("job"))
                .put("nonce", claim.getString("nonce")));
        } else {
            // A first job must not claim to be a retry.
            need(!result.has("retry_of") && !result.has("nonce") && !retry.data.has("claim"));
        }
        retry.set("job", job);
        retry.data.put("context", copy(context));
        retry.data.remove("claim");
        store.write(saved);
    }

    /**
     * Accepts only a failed state of the current job whose retryable marker has reason
     * acquisition-unavailable and the same context as the stored one.
     */
    static JSONObject retryRequest(Store store, Gateway owner, JSONObject state) throws Exception {
        ArrayList<Gateway> saved = read(store);
        Gateway retry = find(saved, owner);
        need(retry != null && retry.data.has("context") && state.getString("state").equals("failed")
            && state.getString("job").equals(retry.get("job")) && hex(state.getString("failed_receipt_sha256"), 64));
        JSONObject marker = state.getJSONObject("retryable");
        Set<String> markerKeys = new HashSet<>(CONTEXT);
        markerKeys.add("reason");
        need(keys(marker).equals(markerKeys)
            && marker.getString("reason").equals("acquisition-unavailable"));
        // The reason is removed so the rest of the marker can be checked as a plain context.
        JSONObject check = copy(marker);
        check.remove("reason");
        context(check, retry);
        need(canonical(check).equals(canonical(retry.data.getJSONObject("context"))));
        JSONObject claim = retry.data.optJSONObject("claim");
        // The claim and its random nonce are written before the action is returned, so a repeated
        // call for the same failed receipt returns the same nonce.
        if (claim == null) {
            claim = new JSONObject().put("job", retry.get("job")).put("nonce", UUID.randomUUID().toString().replace("-", ""))
                .put("failed_receipt_sha256", state.getString("failed_receipt_sha256"));
            retry.data.put("claim", claim);
            store.write(saved);
        } else {
            // A second failed receipt for the same job cannot replace an existing claim.
            need(claim.getString("job").equals(state.getString("job"))
                && claim.getString("failed_receipt_sha256").equals(state.getString("failed_receipt_sha256")));
        }
        // The retry action carries the pinned request and the config digest from the stored
        // context.
        return new JSONObject().put("action", "retry").put("job", claim.getString("job"))
            .put("nonce", claim.getString("nonce")).put("install_context", smallContext(retry))
            .put("request", copy(retry.data.getJSONObject("request")))
            .put("expected_config_digest", retry.data.getJSONObject("context").getString("config_digest"))
            .put("failed_receipt_sha256", claim.getString("failed_receipt_sha256"));
    }

    /**
     * find() throws if a stored record does not match the owner, but an absent record still lets
     * the marker save go ahead.
     */
    static void abandonWithMarker(Store store, Gateway owner, AcknowledgedSave marker) throws Exception {
        need(uuid(owner.get("id")) && marker != null);
        ArrayList<Gateway> saved = read(store);
        find(saved, owner);
        // The marker is saved first; if it throws, nothing is removed.
        marker.save();
        if (saved.removeIf(retry -> retry.get("id").equals(owner.get("id")))) store.write(saved);
    }

    static void forgetOwner(Store store, String owner) throws Exception {
        need(uuid(owner));
        ArrayList<Gateway> saved = read(store);
        if (saved.removeIf(retry -> retry.get("id").equals(owner))) store.write(saved);
    }

    /**
     * Deterministic JSON with sorted keys, no whitespace, integers only (a Double hits the
     * unsupported branch), nesting depth up to 16 and at most 256 members per object or array.
     */
    static String canonical(Object value) throws Exception {
        StringBuilder output = new StringBuilder();
        canonical(value, output, 0);
        return output.toString();
    }

    private static void canonical(Object value, StringBuilder output, int depth) throws Exception {
        need(depth <= 16);
        if (value == null || value == JSONObject.NULL) {
            output.append("null");
        } else if (value instanceof String) {
            quote((String) value, output);
        } else if (value instanceof Boolean) {
            output.append(value);
        } else if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
            output.append(value);
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            ArrayList<String> names = new ArrayList<>(keys(object));
            need(names.size() <= 256);
            // Keys are ordered by Unicode code point, not by UTF-16 unit.
            names.sort((first, second) -> {
                int left = 0;
                int right = 0;
                while (left < first.length() && right < second.length()) {
                    int one = Character.codePointAt(first, left);
                    int two = Character.codePointAt(second, right);
                    if (one != two) return Integer.compare(one, two);
                    left += Character.charCount(one);
                    right += Character.charCount(two);
                }
                // When one key is a prefix of the other, the shorter one sorts first, e.g. "ab"
                // before "abc".
                return Integer.compare(first.length() - left, second.length() - right);
            });
            output.append('{');
            boolean first = true;
            for (String name : names) {
                if (!first) output.append(',');
                first = false;
                quote(name, output);
                output.append(':');
                canonical(object.get(name), output, depth + 1);
            }
            output.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            need(array.length() <= 256);
            output.append('[');
            for (int index = 0; index < array.length(); index++) {
                if (index > 0) output.append(',');
                canonical(array.get(index), output, depth + 1);
            }
            output.append(']');
        } else {
            throw new IOException("Unsupported installation request value");
        }
    }

    /**
     * Non-ASCII characters pass through unescaped; an unpaired surrogate is rejected because it
     * has no UTF-8 encoding.
     */
    private static void quote(String value, StringBuilder output) throws Exception {
        output.append('"');
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isHighSurrogate(character)) {
                need(index + 1 < value.length() && Character.isLowSurrogate(value.charAt(index + 1)));
                output.append(character).append(value.charAt(++index));
                continue;
            }
            need(!Character.isLowSurrogate(character));
            switch (character) {
                case '"':
                    output.append("\\\"");
                    break;
                case '\\':
                    output.append("\\\\");
                    break;
                case '\b':
                    output.append("\\b");
                    break;
                case '\f':
                    output.append("\\f");
                    break;
                case '\n':
                    output.append("\\n");
                    break;
                case '\r':
                    output.append("\\r");
                    break;
                case '\t':
                    output.append("\\t");
                    break;
                default:
                    if (character < 0x20) {
                        output.append("\\u00").append(Character.forDigit(character >> 4, 16))
                            .append(Character.forDigit(character & 15, 16));
                    } else {
                        output.append(character);
                    }
            }
        }
        output.append('"');
    }

    /**
     * SHA-256 of the canonical UTF-8 bytes as 64 lowercase hex characters; >>> 4 with & 15 handles
     * negative bytes, so byte -1 gives "ff".
     */
    static String digest(JSONObject request) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(canonical(request).getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder();
        for (byte value : digest) {
            output.append(Character.forDigit((value >>> 4) & 15, 16)).append(Character.forDigit(value & 15, 16));
        }
        return output.toString();
    }
}
