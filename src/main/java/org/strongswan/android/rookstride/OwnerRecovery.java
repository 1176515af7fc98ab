/*
 * Packages an owner recovery archive for an entry/exit server pair, encrypts it and checks it
 * before restore. `capture` exports each node over one SSH session, `encrypt` turns the archive
 * into a password-protected blob, and `decrypt` reverses that and rejects archives for another
 * deployment. `validateRestore` compares an archive against the gateway's current plan, and
 * `rehearse` sends it with fresh plans to the entry node. Every path ends in or starts with
 * `validate`, so malformed archives are neither written nor returned.
 */
package org.strongswan.android.rookstride;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class OwnerRecovery {
    private static final byte[] MAGIC = "ROOKREC1".getBytes(StandardCharsets.US_ASCII);
    /**
     * `HEADER` is 8+4+16+12 = 40 bytes. `MAX` caps the whole package at 2,097,152 bytes. `decrypt`
     * accepts only the fixed iteration count.
     */
    private static final int HEADER = 40, MAX = 2_097_152, ITERATIONS = 250_000;
    private OwnerRecovery() {}
    /**
     * Rejects passwords under 12 characters before any work; 256 bits of output form an AES-256
     * key, and the spec's password copy is cleared even when derivation fails.
     */
    private static byte[] derive(char[] password, byte[] salt) throws Exception {
        if (password == null || password.length < 12) throw new IOException("Use an owner recovery password of at least 12 characters");
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); }
        finally { spec.clearPassword(); }
    }
    /**
     * The 128-bit tag is appended on encrypt and verified on decrypt; using the header as AAD
     * means changing magic, iterations, salt or nonce makes authentication fail.
     */
    private static Cipher cipher(int mode, byte[] key, byte[] nonce, byte[] aad) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad);
        return cipher;
    }
    public static byte[] encrypt(JSONObject archive, char[] password) throws Exception {
        // The archive is checked against its own `deployment` field, so only well-formed archives
        // get encrypted.
        validate(archive, archive.optString("deployment"));
        byte[] plain = archive.toString().getBytes(StandardCharsets.UTF_8);
        // Limit is 2,097,152 − 40 − 16 = 2,097,112 bytes, so header, ciphertext and tag together
        // never exceed `MAX`.
        if (plain.length > MAX - HEADER - 16) throw new IOException("Owner recovery package is too large");
        byte[] salt = new byte[16], nonce = new byte[12];
        SecureRandom random = new SecureRandom();
        // A new random salt per call yields a new derived key each time, alongside a new nonce.
        random.nextBytes(salt); random.nextBytes(nonce);
        // Header layout: magic (8), iteration count (4), salt (16), nonce (12); also used as AAD
        byte[] header = ByteBuffer.allocate(HEADER).put(MAGIC).putInt(ITERATIONS).put(salt).put(nonce).array();
        byte[] key = derive(password, salt);
        try {
            // Output layout is header followed by ciphertext with the GCM tag at its end.
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, nonce, header).doFinal(plain);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(header); out.write(encrypted); return out.toByteArray();
        } finally { Arrays.fill(key, (byte) 0); Arrays.fill(plain, (byte) 0); }
    }
    public static JSONObject decrypt(byte[] data, char[] password, String deployment) throws Exception {
        // 56 bytes is the smallest possible package: a header plus a tag over empty plaintext.
        // Magic and iteration checks run before the costly key derivation.
        if (data.length < HEADER + 16 || data.length > MAX || !Arrays.equals(MAGIC, Arrays.copyOfRange(data, 0, 8))
                || ByteBuffer.wrap(data, 8, 4).getInt() != ITERATIONS) throw new IOException("This is not a supported owner recovery package");
        byte[] header = Arrays.copyOfRange(data, 0, HEADER);
        // Salt is bytes 12–27 and nonce bytes 28–39, matching the order written by `encrypt`.
        byte[] salt = Arrays.copyOfRange(data, 12, 28), nonce = Arrays.copyOfRange(data, 28, HEADER);
        byte[] key = derive(password, salt), plain = null;
        try {
            // A wrong password or altered byte makes `doFinal` throw before any JSON is parsed.
            plain = cipher(Cipher.DECRYPT_MODE, key, nonce, header).doFinal(Arrays.copyOfRange(data, HEADER, data.length));
            JSONObject archive = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            // Even a correctly decrypted archive is rejected if it names a different deployment
            // than the caller expects.
            validate(archive, deployment); return archive;
        } finally { Arrays.fill(key, (byte) 0); if (plain != null) Arrays.fill(plain, (byte) 0); }
    }
    public static void validate(JSONObject archive, String deployment) throws Exception {
        // Missing keys read as 0 or "", so an archive without schema, purpose or deployment fails
        // here with the deployment message.
        if (archive.optInt("schema") != 1 || !archive.optString("purpose").equals("rookstride-owner-recovery")
                || !InputRules.job(archive.optString("deployment")) || !archive.optString("deployment").equals(deployment))
            throw new IOException("Owner recovery belongs to another deployment or file purpose");
        // Missing `nodes` or a missing role throws `JSONException` rather than `IOException`.
        JSONObject nodes = archive.getJSONObject("nodes");
        for (String role : new String[] {"entry", "exit"}) {
            JSONObject node = nodes.getJSONObject(role);
            if (!node.optString("purpose").equals("rookstride-owner-recovery-node")
                    || !node.optString("deployment").equals(deployment) || !node.optString("role").equals(role))
                throw new IOException("Owner recovery is missing a matching pair member");
        }
    }
    public static void validateRestore(Gateway gateway, JSONObject archive) throws Exception {
        validate(archive, gateway.get("pairId"));
        if (!PairController.modern(gateway)) throw new IOException("Recovery requires an owned native Double VPN");
        for (String role : new String[] {"entry", "exit"}) {
            JSONObject node = archive.getJSONObject("nodes").getJSONObject(role), state = node.getJSONObject("state");
            JSONObject bootstrap = node.optJSONObject("initial_user"), plan = node.getJSONObject("plan");
            // The bootstrap login must equal the login recorded in the node state, and its
            // password must be non-empty.
            if (bootstrap == null || !InputRules.username(bootstrap.optString("login")) || bootstrap.optString("password").isEmpty()
                    || !bootstrap.optString("login").equals(state.optString("initialLogin")))
                throw new IOException("Recovery is missing matching initial-user bootstrap metadata");
            String expected = gateway.get(role.equals("entry") ? "pairEntryProtocol" : "pairExitProtocol");
            // Schema 1 is allowed only when the expected protocol is "awg"; schema 2 needs an
            // adapter named from the protocol, e.g. expected "awg" requires "awg-identity-v1"; any
            // other schema is rejected.
            if (!state.optString("protocol").equals(expected) || (node.optInt("schema") != 1 && node.optInt("schema") != 2)
                    || (node.optInt("schema") == 1 && !expected.equals("awg"))
                    || (node.optInt("schema") == 2 && !node.optString("adapter").equals(expected + "-identity-v1")))
                throw new IOException("This recovery file has no matching versioned protocol identity");
            // The expected plan is the gateway's current request for this role plus fixed
            // addressing and routing values.
            JSONObject expectedPlan = PairController.request(gateway, role)
                    .put("client_pool", "10.66.0.0/24").put("test_ip", "10.249.255.254")
                    .put("entry_address", "10.253.0.2/30").put("exit_address", "10.253.0.1/30").put("route_table", 51831);
            // Fields compare as strings, so a number and its string form match, and a field absent
            // from both sides matches as "".
            for (String field : new String[] {"pair", "role", "server", "exit_host", "vpn_port", "tunnel_port", "entry_protocol",
                    "exit_protocol", "engine", "access_mode", "client_pool", "test_ip", "entry_address", "exit_address", "route_table"})
                if (!expectedPlan.optString(field).equals(plan.optString(field)))
                    throw new IOException("Recovery archive does not match the planned deployment endpoints, ports or protocol contract");
        }
    }
    /**
     * One SSH session serves both nodes; the bundle is reopened per role because each export
     * consumes its stream.
     */
    public static JSONObject capture(Gateway gateway, PairController.Bundle bundle, PairController.Progress progress) throws Exception {
        JSONObject nodes = new JSONObject();
        try (PairSsh ssh = PairSsh.connect(gateway, progress)) {
            for (String role : new String[] {"entry", "exit"}) {
                try (InputStream in = bundle.open()) {
                    nodes.put(role, (role.equals("entry") ? ssh.entry : ssh.exit)
                            .recovery(in, new JSONObject().put("action", "export")));
                }
            }
        }
        // `revision` falls back to 1 when the gateway has no deployment revision.
        JSONObject archive = new JSONObject().put("schema", 1).put("purpose", "rookstride-owner-recovery")
                .put("deployment", gateway.get("pairId")).put("revision", gateway.data.optInt("deploymentRevision", 1))
                .put("created", System.currentTimeMillis()).put("nodes", nodes);
        validate(archive, gateway.get("pairId")); return archive;
    }
    /**
     * Checks the archive first, then builds plans from current gateway state; only the entry node
     * receives the rehearsal request, and its reply is returned.
     */
    public static JSONObject rehearse(Gateway gateway, JSONObject archive, PairController.Bundle bundle, PairController.Progress progress) throws Exception {
        validateRestore(gateway, archive);
        JSONObject plans = new JSONObject();
        for (String role : new String[] {"entry", "exit"}) plans.put(role, PairController.request(gateway, role));
        try (PairSsh ssh = PairSsh.connect(gateway, progress); InputStream in = bundle.open()) {
            return ssh.entry.recovery(in, new JSONObject().put("action", "rehearse-pair").put("archive", archive).put("plans", plans));
        }
    }
}
