/*
 * Prepares and runs administrator sharing on a VPN server over SSH. The owner's sign-in runs an
 * embedded Python probe that reports the machine, the pair manifest and the administrator database
 * as JSON. ownerEnableConfig checks that report against the stored gateway and yields the server
 * and deployment identities to enable. For a Double VPN, ensurePairLink probes both servers, and
 * pairLinkDisposition chooses between creating a peer link and reusing a retained one. Other
 * methods build requests for the server's access tool, check user fields, and take a phone through
 * enrollment from an invitation.
 */
package org.strongswan.android.rookstride;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdminAccessController {
    /**
     * Python probe, which needs effective uid 0. It hashes /etc/machine-id with SHA-256 and reads
     * the pair manifest and the authority SQLite database read-only. It prints one compact JSON
     * object with schema 1 and state "absent" or "existing". Before each file is read, lstat must
     * show a regular file owned by root, not writable by group or others, and under a size cap.
     * Queries use LIMIT one above the allowed count (65 for 64 peers, 4097 for 4096 credentials),
     * so an overfull table is detected rather than cut short. Any exception prints a schema 1
     * error object and exits with status 1.
     */
    static final String OWNER_DISCOVERY_CODE = String.join("\n",
                    "import hashlib,json,os,pathlib,sqlite3,stat",
                    "def checked(path,maximum):",
                    " s=path.lstat()",
                    " if not stat.S_ISREG(s.st_mode) or s.st_uid!=0 or s.st_mode&0o022 or s.st_size>maximum: raise ValueError('Unsafe metadata')",
                    " return path",
                    "try:",
                    " if os.geteuid()!=0: raise ValueError('Owner access required')",
                    " machine=hashlib.sha256(checked(pathlib.Path('/etc/machine-id'),4096).read_bytes()).hexdigest()",
                    " result={'schema':1,'machine':machine,'state':'absent','pair':None,'peers':[],'incoming':[]}",
                    " manifest=pathlib.Path('/etc/rookstride-pair/manifest.json')",
                    " if manifest.exists() or manifest.is_symlink():",
                    "  value=json.loads(checked(manifest,1048576).read_text()); plan=value['plan']",
                    "  result['pair']={'deployment_id':plan['pair'],'role':plan['role']}",
                    " root=pathlib.Path('/var/lib/rookstride-access'); database=root/'authority.sqlite'",
                    " if root.is_symlink(): raise ValueError('Unsafe metadata directory')",
                    " if database.exists() or database.is_symlink():",
                    "  checked(database,16777216)",
                    "  with sqlite3.connect(database.as_uri()+'?mode=ro',uri=True,timeout=5) as connection:",
                    "   connection.execute('PRAGMA query_only=ON')",
                    "   connection.execute('BEGIN')",
                    "   row=connection.execute('SELECT value FROM records WHERE kind=? AND id=?',('meta','config')).fetchone()",
                    "   if row is None or len(row[0])>65536: raise ValueError('Missing canonical identity')",
                    "   value=json.loads(row[0]); endpoint=value['endpoint']",
                    "   result.update(state='existing',authority={'server_id':value['server_id'],'deployment_id':value['deployment_id'],'fingerprint':endpoint['fingerprint'],"
                            + "'endpoint':{k:endpoint[k] for k in ('host','port','fingerprint')},'disabled':value.get('disabled',False)})",
                    "   rows=list(connection.execute(\"SELECT id,value FROM records WHERE kind='peer' ORDER BY id LIMIT 65\"))",
                    "   if len(rows)>64: raise ValueError('Too many authority peers')",
                    "   for identity,raw in rows:",
                    "    if len(raw)>65536: raise ValueError('Peer metadata is too large')",
                    "    value=json.loads(raw); endpoint=value['endpoint']",
                    "    result['peers'].append({'id':identity,'server_id':value['server_id'],'peer_id':value['peer_id'],'account':value['account'],'scope':value['scope'],"
                            + "'endpoint':{k:endpoint[k] for k in ('host','port','fingerprint')}})",
                    "   rows=list(connection.execute(\"SELECT id,value FROM records WHERE kind='credential' ORDER BY id LIMIT 4097\"))",
                    "   if len(rows)>4096: raise ValueError('Too many credentials')",
                    "   for account,raw in rows:",
                    "    if len(raw)>65536: raise ValueError('Credential metadata is too large')",
                    "    value=json.loads(raw)",
                    "    if value.get('kind')=='peer': result['incoming'].append({'account':account,'peer_id':value['peer_id'],"
                            + "'authority_id':value['authority_id'],'scope':value['scope'],'revoked':value.get('revoked',False)})",
                    " print(json.dumps(result,separators=(',',':')))",
                    "except Exception:",
                    " print(json.dumps({'schema':1,'error':'Existing administrator metadata could not be read safely'})); raise SystemExit(1)");

    /**
     * Only static methods; no instances are made.
     */
    private AdminAccessController() {}

    /**
     * Probes the server and then validates the probe's JSON; it throws rather than returning a
     * partial config.
     */
    public static JSONObject ownerEnableConfig(Ssh ssh, Gateway gateway, String pairDeployment) throws Exception {
        return ownerEnableConfig(gateway, ownerObservation(ssh, gateway), pairDeployment);
    }

    /**
     * Refused for gateways that signed in as a delegated administrator (adminAccess true), because
     * the probe needs the owner's rights.
     */
    private static JSONObject ownerObservation(Ssh ssh, Gateway gateway) throws Exception {
        if (gateway.data.optBoolean("adminAccess"))
            throw new IOException("Use the server owner's sign-in to manage administrator sharing");
        // The "id -u" result selects a direct run when already root, and "sudo -n" otherwise,
        // which makes sudo fail instead of prompting. python3 -I runs isolated, ignoring
        // environment variables and the user site directory. The script text is shell-quoted by
        // InputRules.quote.
        return new JSONObject(ssh.execute((ssh.execute("id -u", null).trim().equals("0") ? "" : "sudo -n ")
                        + "python3 -I -c " + InputRules.quote(OWNER_DISCOVERY_CODE), null));
    }

    /**
     * Package-private so that pairLinkDisposition can pass observations it already holds. The
     * result is {server_id, deployment_id, endpoint:{host, port, fingerprint}}, built from the
     * gateway and the checked discovery.
     */
    static JSONObject ownerEnableConfig(Gateway gateway, JSONObject discovery, String pairDeployment)
            throws Exception {
        if (gateway.data.optBoolean("adminAccess"))
            throw new IOException("Use the server owner's sign-in to manage administrator sharing");
        String fingerprint = gateway.get("fingerprint");
        String machine = discovery.optString("machine");
        // The fingerprint must be "SHA256:" plus 43 base64 characters, and the machine must be 64
        // lowercase hex digits, matching the probe's hexdigest output.
        if (discovery.optInt("schema") != 1 || discovery.has("error")
                || !fingerprint.matches("SHA256:[A-Za-z0-9+/]{43}") || !machine.matches("[0-9a-f]{64}"))
            throw new IOException("The server's administrator identity could not be verified. Refresh this server before trying again.");
        // An empty stored machine means none was recorded, so any value passes. Once one is
        // recorded, a different hash blocks the change.
        if (!gateway.get("machine").isEmpty() && !gateway.get("machine").equals(machine))
            throw new IOException("This server's machine identity changed. Refresh and review its identity before enabling administrator sharing.");
        // A null pairDeployment is treated like an empty one, which means a standalone server.
        String expected = pairDeployment == null ? "" : pairDeployment;
        JSONObject pair = discovery.optJSONObject("pair");
        if (pair != null) {
            // A gateway for which isPair() is true must match manifest role "entry"; any other
            // gateway must match "exit".
            String expectedRole = gateway.isPair() ? "entry" : "exit";
            // A manifest on the server requires the caller to name the same deployment with the
            // right role. Without a manifest, no deployment may be named.
            if (expected.isEmpty() || !expected.equals(pair.optString("deployment_id"))
                    || !expectedRole.equals(pair.optString("role")))
                throw new IOException("Recognize the current Double VPN before managing its administrator sharing. The deployment identity or server role differs.");
        } else if (!expected.isEmpty())
            throw new IOException("The server no longer belongs to the selected Double VPN. Inspect it before changing administrator sharing.");
        // Checked after the manifest comparison, so a named deployment must also fit the identity
        // pattern.
        if (!expected.isEmpty() && !identity(expected))
            throw new IOException("The Double VPN identity is invalid");
        String serverId, deploymentId;
        String state = discovery.optString("state");
        // For an existing module, its stored identities are reused, but only if their types,
        // shapes, fingerprint and disabled flag all check out.
        if (state.equals("existing")) {
            JSONObject authority = discovery.optJSONObject("authority");
            // The instanceof tests are needed because optString would turn a number into a string,
            // and a non-string id would otherwise pass.
            if (authority == null || !(authority.opt("server_id") instanceof String)
                    || !(authority.opt("deployment_id") instanceof String)
                    || !identity(authority.optString("server_id"))
                    || !identity(authority.optString("deployment_id"))
                    || !fingerprint.equals(authority.optString("fingerprint"))
                    || !(authority.opt("disabled") instanceof Boolean))
                throw new IOException("The retained administrator module belongs to a different or unverified server identity. Its grants were preserved.");
            // A standalone call (expected empty) accepts any stored deployment, while a pair call
            // requires the exact one.
            if (!expected.isEmpty() && !expected.equals(authority.optString("deployment_id")))
                throw new IOException("The retained administrator module belongs to a different deployment. Its grants were preserved; review it in Maintenance.");
            serverId = authority.getString("server_id");
            deploymentId = authority.getString("deployment_id");
        } else if (state.equals("absent") && !discovery.has("authority")) {
            serverId = UUID.randomUUID().toString();
            deploymentId = expected.isEmpty() ? UUID.randomUUID().toString() : expected;
        } else
            throw new IOException("The administrator module could not be inspected. Existing grants were preserved.");
        return new JSONObject().put("server_id", serverId).put("deployment_id", deploymentId).put("endpoint",
                new JSONObject().put("host", gateway.get("host")).put("port", gateway.port()).put("fingerprint", fingerprint));
    }

    /**
     * The pattern is a letter or digit followed by up to 127 of letters, digits, "_", ".", ":" or
     * "-", so at most 128 characters. For example a UUID passes, while "-abc" fails.
     */
    private static boolean identity(String value) {
        return value.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}");
    }

    /**
     * Re-checks the reviewed config before storing it, so a config whose fingerprint no longer
     * matches the gateway is refused.
     */
    public static void rememberOwnerIdentity(Gateway gateway, JSONObject config) throws Exception {
        String serverId = config.getString("server_id");
        String deploymentId = config.getString("deployment_id");
        if (!identity(serverId) || !identity(deploymentId)
                || !gateway.get("fingerprint").equals(config.getJSONObject("endpoint").getString("fingerprint")))
            throw new IOException("The reviewed administrator identity changed");
        // When either identity differs from the stored one, the cached adminSnapshot is dropped so
        // that it cannot be shown under the new identity.
        if (!gateway.get("adminServerId").equals(serverId) || !gateway.get("adminDeploymentId").equals(deploymentId))
            gateway.data.remove("adminSnapshot");
        gateway.set("adminServerId", serverId);
        gateway.set("adminDeploymentId", deploymentId);
        // Records the host fingerprint under which this identity was accepted.
        gateway.set("adminIdentityFingerprint", gateway.get("fingerprint"));
    }

    /**
     * Observes both servers before any write, so a failed check leaves both untouched.
     */
    public static JSONObject ensurePairLink(Ssh entry, Ssh exit, Gateway entryGateway, Gateway exitGateway,
            String pairDeployment) throws Exception {
        JSONObject entryObservation = ownerObservation(entry, entryGateway);
        JSONObject exitObservation = ownerObservation(exit, exitGateway);
        String plan = pairLinkDisposition(entryGateway, exitGateway, entryObservation, exitObservation, pairDeployment);
        // Once pairLinkDisposition has returned, both states are "existing", so both observations
        // carry an authority object.
        String entryId = entryObservation.getJSONObject("authority").getString("server_id");
        String exitId = exitObservation.getJSONObject("authority").getString("server_id");
        // "create" makes the exit accept the entry's server id as authority for the pair
        // deployment.
        if (plan.equals("create")) return linkPair(entry, exit, entryId, pairDeployment);
        // "reuse" writes no link. It only refreshes the entry inventory at its current revision
        // and reports the exit's server id with the new revision.
        JSONObject capabilities = request(entry, new JSONObject().put("operation", "capabilities"));
        JSONObject inventory = request(entry, new JSONObject().put("operation", "inventory.refresh")
                .put("expected_revision", capabilities.getLong("revision")));
        return new JSONObject().put("linked", true).put("reused", true).put("server_id", exitId)
                .put("revision", inventory.getLong("revision"));
    }

    /**
     * Returns "create" or "reuse", or throws. Each observation first passes the same checks as
     * enabling, and both modules must already exist.
     */
    static String pairLinkDisposition(Gateway entryGateway, Gateway exitGateway, JSONObject entryObservation,
            JSONObject exitObservation, String pairDeployment) throws Exception {
        JSONObject entryConfig = ownerEnableConfig(entryGateway, entryObservation, pairDeployment);
        JSONObject exitConfig = ownerEnableConfig(exitGateway, exitObservation, pairDeployment);
        if (!entryObservation.optString("state").equals("existing")
                || !exitObservation.optString("state").equals("existing"))
            throw new IOException("Enable both reviewed administrator modules before linking them");
        String entryId = entryConfig.getString("server_id");
        String exitId = exitConfig.getString("server_id");
        if (entryId.equals(exitId))
            throw new IOException("The two servers cannot share one physical administrator identity");
        JSONArray peers = entryObservation.optJSONArray("peers");
        JSONArray incoming = exitObservation.optJSONArray("incoming");
        // The entry may hold at most one peer. Two or more, or missing lists, go to owner review.
        if (peers == null || incoming == null || peers.length() > 1) throw pairLinkReview();
        // With no peer on the entry, creation is allowed only if the exit holds no credential
        // issued by this entry that is unrevoked. A credential without a revoked flag counts as
        // unrevoked and blocks creation.
        if (peers.length() == 0) {
            for (int index = 0; index < incoming.length(); index++) {
                JSONObject item = incoming.optJSONObject(index);
                if (item == null) throw pairLinkReview();
                if (entryId.equals(item.optString("authority_id"))
                        && !Boolean.TRUE.equals(item.opt("revoked"))) throw pairLinkReview();
            }
            return "create";
        }
        // With exactly one peer, it must name the exit as both id and server_id, cover the whole
        // deployment, and point at the exit's host, port and fingerprint.
        JSONObject peer = peers.optJSONObject(0);
        JSONObject authority = exitObservation.getJSONObject("authority");
        JSONObject exitEndpoint = authority.optJSONObject("endpoint");
        if (peer == null || !exitId.equals(peer.optString("id"))
                || !exitId.equals(peer.optString("server_id"))
                || !deploymentScope(peer.optJSONObject("scope"), pairDeployment)
                || !samePeerEndpoint(peer.optJSONObject("endpoint"), exitEndpoint,
                exitGateway.get("fingerprint")))
            throw pairLinkReview();
        // Reuse also needs a matching credential on the exit whose revoked flag is explicitly
        // false. It must be issued by the entry, with the same peer_id and the same account of the
        // form "rsp" plus 20 hex digits, and a deployment scope. Otherwise the link goes to
        // review.
        for (int index = 0; index < incoming.length(); index++) {
            JSONObject item = incoming.optJSONObject(index);
            if (item != null && Boolean.FALSE.equals(item.opt("revoked"))
                    && entryId.equals(item.optString("authority_id"))
                    && identity(peer.optString("peer_id"))
                    && peer.optString("peer_id").equals(item.optString("peer_id"))
                    && peer.optString("account").matches("rsp[a-f0-9]{20}")
                    && peer.optString("account").equals(item.optString("account"))
                    && deploymentScope(item.optJSONObject("scope"), pairDeployment)) return "reuse";
        }
        throw pairLinkReview();
    }

    /**
     * Matches the scope shape that linkPair sends: kind "deployment", the pair's id, and users
     * "all".
     */
    private static boolean deploymentScope(JSONObject scope, String pairDeployment) {
        return scope != null && scope.optString("kind").equals("deployment")
                && scope.optString("id").equals(pairDeployment) && scope.optString("users").equals("all");
    }

    /**
     * The peer's host and port must be valid under InputRules and equal the exit's. Both recorded
     * fingerprints must equal the exit gateway's stored fingerprint.
     */
    private static boolean samePeerEndpoint(JSONObject peer, JSONObject exit, String exitFingerprint) {
        return peer != null && exit != null && InputRules.host(peer.optString("host"))
                && peer.optString("host").equals(exit.optString("host"))
                && InputRules.port(peer.optInt("port")) && peer.optInt("port") == exit.optInt("port")
                && exitFingerprint.equals(peer.optString("fingerprint"))
                && exitFingerprint.equals(exit.optString("fingerprint"));
    }

    /**
     * Returned rather than thrown, so callers write "throw pairLinkReview()" and keep one message.
     */
    private static IOException pairLinkReview() {
        return new IOException("The retained administrator link needs a separate owner review. Existing peer credentials and grants were preserved; no replacement link was created.");
    }

    /**
     * Changes the caller's config in place by adding schema and operation before it is sent with
     * the code stream.
     */
    public static JSONObject enable(Ssh ssh, InputStream code, JSONObject config) throws Exception {
        config.put("schema", 1).put("operation", "enable");
        return ssh.access(code, config);
    }

    /**
     * Adds schema 1 to the caller's object in place, runs the server access tool through
     * non-interactive sudo, and parses the reply with Ssh.response.
     */
    public static JSONObject request(Ssh ssh, JSONObject value) throws Exception {
        value.put("schema", 1);
        return Ssh.response(ssh.execute("sudo -n /usr/local/sbin/rookstride-access", value.toString()));
    }

    /**
     * Reads capabilities first so the create call carries the current revision as
     * expected_revision. Only the "invitation" object of the reply is returned.
     */
    public static JSONObject createInvitation(Ssh ssh, String role, JSONObject scope, int ttl) throws Exception {
        JSONObject capabilities = request(ssh, new JSONObject().put("operation", "capabilities"));
        return request(ssh, new JSONObject().put("operation", "invitations.create").put("role", role)
                .put("scope", scope).put("ttl_seconds", ttl).put("expected_revision", capabilities.getLong("revision")))
                .getJSONObject("invitation");
    }

    /**
     * Decides whether a password is needed from the protocol alone, without the server's
     * capabilities.
     */
    public static JSONObject newUserParameters(String protocol, String login, String password) throws Exception {
        return newUserParameters(protocol, PasswordSignIn.supported(protocol), login, password);
    }

    /**
     * True only when the protocol supports password sign-in and the server reports access_mode
     * "password". A null capabilities object gives false.
     */
    public static boolean passwordUsers(JSONObject capabilities) {
        if (capabilities == null) return false;
        return PasswordSignIn.supported(capabilities.optString("protocol"))
                && capabilities.optString("access_mode").equals("password");
    }

    public static JSONObject newUserParameters(JSONObject capabilities, String login, String password)
            throws Exception {
        String protocol = capabilities.optString("protocol");
        String accessMode = capabilities.optString("access_mode");
        // For a password-capable protocol, access_mode must be "password" or "profile"; anything
        // else, missing included, means the capabilities are stale. "profile" passes, but
        // passwordUsers is then false, so no password is taken and the stricter login rule
        // applies.
        if (PasswordSignIn.supported(protocol) && !accessMode.equals("password") && !accessMode.equals("profile"))
            throw new IOException("Refresh the administrator capabilities before adding users. The owner may need to update the management tools.");
        return newUserParameters(protocol, passwordUsers(capabilities), login, password);
    }

    private static JSONObject newUserParameters(String protocol, boolean password, String login, String secret)
            throws Exception {
        validateUser(protocol, login, password);
        // The person label defaults to the login.
        JSONObject parameters = new JSONObject().put("login", login).put("person", login);
        // When no password is used, the secret argument is ignored.
        if (password) {
            if (!InputRules.vpnPassword(secret))
                throw new IOException("Enter a nonempty VPN password, up to 127 UTF-8 bytes");
            parameters.put("password", secret);
        }
        return parameters;
    }

    public static JSONObject editUserParameters(String protocol, String previous, String person, String device, String secret)
            throws Exception {
        return editUserParameters(protocol, PasswordSignIn.supported(protocol), previous, person, device, secret);
    }

    public static JSONObject editUserParameters(JSONObject capabilities, String previous, String person,
            String device, String password) throws Exception {
        return editUserParameters(capabilities.optString("protocol"), passwordUsers(capabilities), previous,
                person, device, password);
    }

    private static JSONObject editUserParameters(String protocol, boolean passwordUsers, String previous, String person,
            String device, String secret) throws Exception {
        // Passing true skips the 48-character rule, so an existing login only has to satisfy
        // InputRules.username.
        validateUser(protocol, previous, true);
        JSONObject parameters = new JSONObject().put("login", previous);
        optionalLabel(parameters, "person", person);
        optionalLabel(parameters, "device", device);
        // A null or empty secret leaves the password unchanged by omitting it. A non-empty one is
        // refused where password sign-in is not confirmed.
        if (secret != null && !secret.isEmpty()) {
            if (!passwordUsers)
                throw new IOException("This installation has no confirmed username/password sign-in. Share its connection file instead.");
            if (!InputRules.vpnPassword(secret))
                throw new IOException("Enter a nonempty VPN password, up to 127 UTF-8 bytes");
            parameters.put("password", secret);
        }
        return parameters;
    }

    private static void validateUser(String protocol, String login, boolean password) throws IOException {
        // The protocol must come back unchanged from SingleProtocols.from.
        if (!SingleProtocols.from(protocol).id.equals(protocol))
            throw new IOException("Choose a supported VPN protocol");
        if (!InputRules.username(login))
            throw new IOException("Enter a valid VPN username");
        // Without a password, the login is limited to 1–48 letters, digits, "_" or "-", starting
        // with a letter or digit.
        if (!password && !login.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,47}"))
            throw new IOException("Use up to 48 letters, numbers, underscores or hyphens; start with a letter or number");
    }

    private static void optionalLabel(JSONObject parameters, String name, String value) throws Exception {
        // A null or blank label is left out, and a kept one is stored trimmed.
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) return;
        // Counts code points, so a character outside the basic plane counts once. Control
        // characters and unpaired surrogate values, which codePoints yields on their own, are
        // rejected.
        if (trimmed.codePointCount(0, trimmed.length()) > 80
                || trimmed.codePoints().anyMatch(point -> Character.isISOControl(point)
                || point >= 0xd800 && point <= 0xdfff))
            throw new IOException("Use a name of 1–80 printable characters");
        parameters.put(name, trimmed);
    }

    /**
     * Builds an unsaved gateway for this phone from an invitation, with a newly generated device
     * key.
     */
    public static Gateway deviceDraft(JSONObject raw) throws Exception {
        JSONObject invitation = AdminAccess.parseInvitation(raw.toString());
        JSONObject key = AdminAccess.newDeviceKey();
        JSONObject endpoint = invitation.getJSONObject("endpoint");
        Gateway gateway = new Gateway();
        gateway.set("name", "Administrator · " + endpoint.getString("host"));
        gateway.set("host", endpoint.getString("host"));
        gateway.data.put("port", endpoint.getInt("port"));
        gateway.set("fingerprint", endpoint.getString("fingerprint"));
        // Takes the first field of host_key as the key type; for example "ssh-ed25519 AAAA…" gives
        // "ssh-ed25519", and a missing host_key gives "".
        gateway.set("sshKeyType", endpoint.optString("host_key").split(" ")[0]);
        gateway.privateKey = key.getString("private_key");
        // The account name is "rsd" followed by the first 10 bytes of the SHA-256 of the public
        // key text as 20 hex digits, 23 characters in all.
        byte[] fingerprint = MessageDigest.getInstance("SHA-256").digest(
                key.getString("public_key").getBytes(StandardCharsets.UTF_8));
        StringBuilder account = new StringBuilder("rsd");
        // The "& 255" makes a negative byte print as two digits: -1 gives "ff" rather than
        // "ffffffff".
        for (int index = 0; index < 10; index++) account.append(String.format(Locale.ROOT, "%02x", fingerprint[index] & 255));
        gateway.set("admin", account.toString());
        gateway.set("adminPublicKey", key.getString("public_key"));
        gateway.set("adminInvitationId", invitation.getString("invitation_id"));
        gateway.set("adminServerId", invitation.getString("server_id"));
        // adminEnrollment keeps the invitation until finish removes it.
        gateway.data.put("adminAccess", true).put("remember", true).put("saveAccessChosen", true).put("adminEnrollment", invitation);
        return gateway;
    }

    public static Gateway accept(JSONObject raw, Gateway saved) throws Exception {
        Gateway gateway = saved == null ? deviceDraft(raw) : saved;
        // For a saved draft, signing in with the device key first shows whether enrollment already
        // went through. If so, the grant is fetched with enrollment.resume.
        if (saved != null && !gateway.get("admin").isEmpty()) try (Ssh ssh = new Ssh(gateway)) {
            return finish(gateway, request(ssh, new JSONObject().put("operation", "enrollment.resume")));
        } catch (Ssh.SignInRejected ignored) {
            // The device key is not accepted yet; continue with the invitation's bootstrap sign-in.
        }
        JSONObject invitation = AdminAccess.parseInvitation(raw.toString());
        // The invitation must be the one the draft was made for, and the draft must still hold its
        // private key.
        if (!gateway.get("adminInvitationId").equals(invitation.getString("invitation_id"))
                || gateway.privateKey.isEmpty()) throw new IOException("Use this phone's saved enrollment draft to resume");
        JSONObject endpoint = invitation.getJSONObject("endpoint");
        JSONObject bootstrap = invitation.getJSONObject("bootstrap");
        // A separate gateway signs in with the invitation's bootstrap account and key, pinned to
        // the invitation's host fingerprint.
        Gateway enrollment = new Gateway();
        enrollment.set("host", endpoint.getString("host"));
        enrollment.data.put("port", endpoint.getInt("port"));
        enrollment.set("fingerprint", endpoint.getString("fingerprint"));
        enrollment.set("sshKeyType", endpoint.optString("host_key").split(" ")[0]);
        enrollment.set("admin", bootstrap.getString("account"));
        enrollment.privateKey = bootstrap.getString("private_key");
        JSONObject response;
        try (Ssh ssh = new Ssh(enrollment)) {
            JSONObject challenge = request(ssh, new JSONObject().put("operation", "enrollment.challenge"));
            // The challenge must name the same invitation and server before it is signed.
            if (!challenge.getString("invitation_id").equals(invitation.getString("invitation_id"))
                    || !challenge.getString("server_id").equals(invitation.getString("server_id")))
                throw new IOException("Server invitation identity differs");
            // The device private key signs the challenge, and only the public key is sent.
            response = request(ssh, new JSONObject().put("operation", "enrollment.accept")
                    .put("public_key", gateway.get("adminPublicKey"))
                    .put("signature", AdminAccess.prove(challenge, gateway.get("adminPublicKey"), gateway.privateKey)));
        }
        // The grant is stored on the gateway before the device key is tested, so a failing
        // capabilities call throws after the gateway has been updated.
        finish(gateway, response);
        try (Ssh ssh = new Ssh(gateway)) {
            request(ssh, new JSONObject().put("operation", "capabilities"));
        }
        return gateway;
    }

    /**
     * Copies the account, device, grant, role, scope and pending peers from the reply, then
     * removes adminEnrollment.
     */
    private static Gateway finish(Gateway gateway, JSONObject response) throws Exception {
        gateway.set("admin", response.getString("account"));
        gateway.set("adminDeviceId", response.getString("device_id"));
        gateway.set("adminGrantId", response.getString("grant_id"));
        gateway.set("adminRole", response.getString("role"));
        gateway.data.put("adminScope", response.getJSONObject("scope")).put("adminPendingPeers", response.getJSONArray("pending_peers"));
        gateway.data.remove("adminEnrollment");
        return gateway;
    }

    /**
     * The exit prepares a link that accepts the entry's server id for the whole deployment, and
     * the entry then installs it. Each write carries the revision read just before it on the same
     * server.
     */
    public static JSONObject linkPair(Ssh entry, Ssh exit, String serverId, String deploymentId) throws Exception {
        JSONObject capabilities = request(exit, new JSONObject().put("operation", "capabilities"));
        JSONObject prepared = request(exit, new JSONObject().put("operation", "peers.prepare")
                .put("authority_id", serverId)
                .put("scope", new JSONObject().put("kind", "deployment").put("id", deploymentId).put("users", "all"))
                .put("expected_revision", capabilities.getLong("revision")));
        JSONObject current = request(entry, new JSONObject().put("operation", "capabilities"));
        return request(entry, new JSONObject().put("operation", "peers.link")
                .put("link", prepared.getJSONObject("link")).put("expected_revision", current.getLong("revision")));
    }
}
