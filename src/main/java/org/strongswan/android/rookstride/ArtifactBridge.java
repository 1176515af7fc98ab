/*
 * Gets the public components that a server action needs onto that server, checking every server
 * reply against the catalog hash and the server's identity. required maps an action and its
 * request to component identifiers. prepare asks the server which of them are ready, reused or
 * needed from the phone. For each one the phone must supply, it tries the phone cache, then
 * another server's cache, then a download. It then verifies, uploads and commits the file and
 * removes the upload. Any reply that breaks the expected shape ends the run with the same
 * IOException from invalid.
 */
package org.strongswan.android.rookstride;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ArtifactBridge {
    /**
     * Supplies what prepare needs from the app: catalog is read first, cacheDirectory only when
     * something must be supplied, and transport only when neither cache can supply a component.
     */
    public interface Source {
        PublicArtifactCatalog catalog() throws Exception;

        ArtifactDownloader.Transport transport() throws Exception;

        InputStream openBundle() throws Exception;

        File cacheDirectory() throws Exception;
    }

    /**
     * One connection to a server; cached is used only on the other server, to stream a component
     * out of its cache.
     */
    interface Endpoint extends AutoCloseable {
        JSONObject identity() throws Exception;

        JSONObject request(JSONObject command) throws Exception;

        InputStream cached(PublicArtifactCatalog.Asset asset) throws Exception;

        void upload(PublicArtifactCatalog.Asset asset, String nonce, File artifact) throws Exception;

        void clean(String nonce, String identifier) throws Exception;

        @Override
        void close();
    }

    /**
     * The only failure that accept swallows, so the phone falls back to downloading instead of
     * aborting.
     */
    static final class PeerUnavailable extends IOException {
        PeerUnavailable(Throwable cause) {
            super("The other server cannot supply this public component.", cause);
        }
    }

    /**
     * Signals that a commit may or may not have taken effect; prepare answers it with a status
     * query rather than assuming failure.
     */
    static final class UnknownResult extends IOException {
        UnknownResult(Throwable cause) {
            super("The public component cache reply was interrupted.", cause);
        }
    }

    private ArtifactBridge() {
    }

    /**
     * isInterrupted leaves the interrupt flag set, so the caller still sees it after this throws.
     */
    static void beforeDispatch() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Server action was interrupted before dispatch.");
        }
    }

    /**
     * Returns identifiers in the order adguard, xray, trusttunnel, possibly empty; for example
     * action "single" with start, protocol "xhttp" and no filter_only gives [adguard, xray].
     */
    static List<String> required(String action, JSONObject request) throws Exception {
        List<String> needed = new ArrayList<>();
        String name = request.optString("action");
        if (action.equals("single") && (name.equals("start") || name.equals("retry"))) {
            // A retry carries its original fields in a nested "request" object; getJSONObject
            // throws if it is absent.
            JSONObject payload = name.equals("retry") ? request.getJSONObject("request") : request;
            needed.add("adguard");
            // With filter_only set, only adguard is needed, whatever the protocol.
            if (!payload.optBoolean("filter_only")) {
                String protocol = payload.optString("protocol");
                if (xray(protocol)) {
                    needed.add("xray");
                }
                if (protocol.equals("trusttunnel")) {
                    needed.add("trusttunnel");
                }
            }
        } else if (action.equals("deploy") && request.optString("mode").equals("install")) {
            needed.add("adguard");
        } else if (action.equals("pair") && request.optString("command").equals("start")) {
            String role = request.optString("role");
            // Missing protocols default to ikev2 and awg, the one pairing that needs no published
            // components unless engine is native-v2.
            String entryProtocol = request.optString("entry_protocol", "ikev2");
            String exitProtocol = request.optString("exit_protocol", "awg");
            boolean published = request.optString("engine").equals("native-v2")
                    || !entryProtocol.equals("ikev2") || !exitProtocol.equals("awg");
            // && binds tighter than ||, so bootstrap qualifies for any role but configure only for
            // the entry role; a bootstrap with a role other than entry or exit adds nothing.
            if (published && (name.equals("bootstrap") || role.equals("entry") && name.equals("configure"))) {
                if (role.equals("exit")) {
                    needed.add("adguard");
                    if (xray(exitProtocol)) {
                        needed.add("xray");
                    }
                    if (exitProtocol.equals("trusttunnel")) {
                        needed.add("trusttunnel");
                    }
                } else if (role.equals("entry")) {
                    // The entry side needs xray when either end uses xray or xhttp, but
                    // trusttunnel only when its own protocol is trusttunnel.
                    if (xray(entryProtocol) || xray(exitProtocol)) {
                        needed.add("xray");
                    }
                    if (entryProtocol.equals("trusttunnel")) {
                        needed.add("trusttunnel");
                    }
                }
            } else if (!published && role.equals("exit") && name.equals("configure")) {
                needed.add("adguard");
            }
        }
        return needed;
    }

    private static boolean xray(String protocol) {
        return protocol.equals("xray") || protocol.equals("xhttp");
    }

    static void prepare(Source source, Endpoint server, Endpoint peer,
                        List<String> identifiers) throws Exception {
        // An empty list returns before the source or either server is contacted.
        if (identifiers.isEmpty()) {
            return;
        }
        PublicArtifactCatalog catalog = source.catalog();
        JSONObject target = checkedIdentity(server.identity());
        String architecture = target.getString("architecture");
        // Duplicates are rejected: [adguard, adguard] gives a set of size 1 against a list of size
        // 2.
        LinkedHashSet<String> requested = new LinkedHashSet<>(identifiers);
        if (requested.size() != identifiers.size()) {
            throw invalid();
        }
        // Each identifier is looked up for the server's architecture before the server is asked
        // anything.
        for (String identifier : requested) {
            catalog.asset(identifier, architecture);
        }
        JSONObject response = server.request(base(catalog, target, "prepare").put("ids", new JSONArray(identifiers))
                .put("reuse_installed", true));
        binding(response, catalog, target);
        Set<String> ready = list(response.getJSONArray("ready"), requested);
        // Only adguard may be reported as reused from an existing install.
        Set<String> reused = list(response.getJSONArray("reused"), Collections.singleton("adguard"));
        Set<String> missing = list(response.getJSONArray("phone_required"), requested);
        // Each requested identifier must appear in exactly one of ready, reused and
        // phone_required; for example requested {adguard, xray}, ready {xray}, reused {adguard}
        // passes and returns with nothing to upload.
        Set<String> accounted = new HashSet<>(ready);
        for (String identifier : reused) {
            if (!requested.contains(identifier) || !accounted.add(identifier)) {
                throw invalid();
            }
        }
        for (String identifier : missing) {
            if (!accounted.add(identifier)) {
                throw invalid();
            }
        }
        if (!accounted.equals(requested)) {
            throw invalid();
        }
        if (missing.isEmpty()) {
            return;
        }

        ArtifactDownloader phoneDownloader =
                new ArtifactDownloader(catalog, source.cacheDirectory(), null);
        for (String identifier : missing) {
            // Checked once per component, so components committed earlier in the loop stay on the
            // server.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Public component preparation was interrupted.");
            }
            PublicArtifactCatalog.Asset asset = catalog.asset(identifier, architecture);
            File prepared = phoneDownloader.cached(asset);
            if (prepared == null && peer != null) {
                prepared = accept(catalog, phoneDownloader, peer, target, asset, identifier);
            }
            if (prepared == null) {
                prepared = new ArtifactDownloader(catalog, source.cacheDirectory(), source.transport())
                        .acquire(asset);
            }
            // Every file is verified against the catalog entry whatever its origin: phone cache,
            // other server or download.
            ArtifactDownloader.verify(prepared, asset);
            // A fresh 32-character hex nonce per upload ties the commit and cleanup to this
            // upload.
            String nonce = UUID.randomUUID().toString().replace("-", "");
            server.upload(asset, nonce, prepared);
            boolean committed = false;
            JSONObject result = null;
            try {
                result = server.request(base(catalog, target, "commit").put("id", identifier).put("nonce", nonce));
            } catch (UnknownResult unknown) {
                // If status also fails, or reports not ready, the original UnknownResult is
                // thrown; an invalid status reply is attached as suppressed.
                try {
                    JSONObject status = server.request(base(catalog, target, "status").put("id", identifier));
                    binding(status, catalog, target);
                    if (!strictReady(status, identifier)) {
                        throw unknown;
                    }
                    committed = true;
                } catch (Exception status) {
                    // The throw of unknown inside the inner try lands in this catch; addSuppressed
                    // rejects an exception suppressing itself.
                    if (status != unknown) {
                        unknown.addSuppressed(status);
                    }
                    throw unknown;
                }
            }
            // result is set only when the commit replied, and a reply of ready false is treated as
            // invalid.
            if (result != null) {
                binding(result, catalog, target);
                if (!strictReady(result, identifier)) {
                    throw invalid();
                }
                committed = true;
            }
            // Cleanup runs only after a confirmed commit, and a failure there does not undo the
            // committed component or stop the loop.
            if (committed) {
                try {
                    server.clean(nonce, identifier);
                } catch (Exception cleanupFailure) {
                    // Cleanup failures are ignored.
                }
            }
        }
    }

    /**
     * Requires architecture x86_64 or aarch64 and a 64-character lowercase hex machine. Returns a
     * new object with just those two fields, so flags like cache_readable must be read from the
     * raw identity.
     */
    static JSONObject checkedIdentity(JSONObject value) throws Exception {
        String architecture = value.getString("architecture");
        String machine = value.getString("machine");
        if ((!architecture.equals("x86_64") && !architecture.equals("aarch64"))
                || !machine.matches("[a-f0-9]{64}")) {
            throw invalid();
        }
        return new JSONObject().put("architecture", architecture).put("machine", machine);
    }

    /**
     * Every request carries schema 1, the catalog hash and the target's architecture and machine,
     * which binding then expects to be echoed.
     */
    static JSONObject base(PublicArtifactCatalog catalog, JSONObject target, String name)
            throws Exception {
        return new JSONObject().put("schema", 1).put("action", name)
                .put("catalog_sha256", catalog.sha256)
                .put("architecture", target.getString("architecture"))
                .put("machine", target.getString("machine"));
    }

    static void binding(JSONObject value, PublicArtifactCatalog catalog, JSONObject target)
            throws Exception {
        // Schema must be a real JSON number, because optDouble would also accept the string "1";
        // missing fields read as "" and fail the comparisons.
        if (!(value.opt("schema") instanceof Number) || value.optDouble("schema") != 1.0
                || !catalog.sha256.equals(value.optString("catalog_sha256"))
                || !target.getString("machine").equals(value.optString("machine"))
                || !target.getString("architecture").equals(value.optString("architecture"))) {
            throw invalid();
        }
    }

    private static boolean strictReady(JSONObject value, String identifier) throws Exception {
        // ready must be an actual Boolean, not a string such as "true", and get throws if it is
        // missing.
        if (!identifier.equals(value.optString("id")) || !(value.get("ready") instanceof Boolean)) {
            throw invalid();
        }
        return value.getBoolean("ready");
    }

    // Returns the component taken from the other server's cache, or null when
    // that server cannot supply it.
    private static File accept(PublicArtifactCatalog catalog, ArtifactDownloader downloader,
                               Endpoint peer, JSONObject target,
                               PublicArtifactCatalog.Asset asset, String identifier)
            throws Exception {
        try {
            JSONObject identity = peer.identity();
            // A malformed identity throws invalid, which is not PeerUnavailable and so aborts
            // prepare.
            JSONObject sibling = checkedIdentity(identity);
            if (!Boolean.TRUE.equals(identity.opt("cache_readable"))) {
                return null;
            }
            if (!sibling.getString("architecture")
                    .equals(target.getString("architecture"))) {
                return null;
            }
            // The same machine means the peer is the target server, whose reply already said it
            // lacks the component.
            if (sibling.getString("machine").equals(target.getString("machine"))) {
                return null;
            }
            // reuse_installed false asks only whether the peer's cache holds the file, so reused
            // must come back empty.
            JSONObject source = peer.request(base(catalog, sibling, "prepare")
                    .put("ids", new JSONArray().put(identifier))
                    .put("reuse_installed", false));
            binding(source, catalog, sibling);
            if (source.getJSONArray("reused").length() != 0) {
                throw invalid();
            }
            Set<String> sourceReady = list(source.getJSONArray("ready"),
                    Collections.singleton(identifier));
            Set<String> sourceMissing = list(source.getJSONArray("phone_required"),
                    Collections.singleton(identifier));
            // Exactly one answer is required; for example both arrays empty gives 0 and is
            // invalid.
            if (sourceReady.size() + sourceMissing.size() != 1) {
                throw invalid();
            }
            if (!sourceReady.contains(identifier)) {
                return null;
            }
            // The downloader is given a way to open the peer's cached stream rather than an open
            // stream.
            return downloader.accept(asset, () -> peer.cached(asset));
        } catch (PeerUnavailable ignored) {
            return null;
        }
    }

    /**
     * Each element must be a String in allowed and appear once; the result keeps reply order, and
     * an empty array gives an empty set.
     */
    private static Set<String> list(JSONArray values, Set<String> allowed) throws Exception {
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; i < values.length(); i++) {
            Object value = values.get(i);
            if (!(value instanceof String) || !allowed.contains(value)
                    || !seen.add((String) value)) {
                throw invalid();
            }
        }
        return seen;
    }

    /**
     * Returns rather than throws, so callers write throw invalid() and every protocol violation
     * carries the same message.
     */
    private static IOException invalid() {
        return new IOException("The server did not confirm this app's verified public component identity.");
    }
}
