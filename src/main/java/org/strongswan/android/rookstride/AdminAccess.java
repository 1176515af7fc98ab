package org.strongswan.android.rookstride;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Delegated administrator enrollment: the invitation, this phone's device key and its proof.
 *
 * Device key: ECDSA P-256. private_key is PEM "EC PRIVATE KEY" text, which JSch loads; public_key
 * is the OpenSSH line "ecdsa-sha2-nistp256 <base64 key blob>" with no comment.
 *
 * Proof ("signature" of enrollment.accept): an OpenSSH SSHSIG signature, the format of
 * "ssh-keygen -Y sign", namespace "rookstride-enrollment", hash sha512, made with the device key
 * over the message: UTF-8 of the challenge object exactly as enrollment.challenge returned it, in
 * canonical JSON (StandaloneInstallRetry.canonical: sorted keys, no whitespace; in Python
 * json.dumps(challenge, sort_keys=True, separators=(",", ":"), ensure_ascii=False)). The value is
 * the armored text "-----BEGIN SSH SIGNATURE-----\n...\n-----END SSH SIGNATURE-----\n". The server
 * writes "device <public_key>" to an allowed-signers file and checks the message with
 * "ssh-keygen -Y verify -f <file> -I device -n rookstride-enrollment -s <signature file>".
 */
final class AdminAccess {
  private static final String NAMESPACE = "rookstride-enrollment";

  private AdminAccess() {}

  /**
   * invitation_id and server_id, endpoint {host, port, fingerprint, optional host_key matching the
   * fingerprint} and bootstrap {account, private_key} are required; anything else is refused.
   */
  static JSONObject parseInvitation(String text) throws IOException {
    try {
      JSONObject invitation = new JSONObject(text);
      JSONObject endpoint = invitation.getJSONObject("endpoint");
      JSONObject bootstrap = invitation.getJSONObject("bootstrap");
      String fingerprint = endpoint.getString("fingerprint");
      String hostKey = endpoint.optString("host_key");
      if (invitation.getString("invitation_id").matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}")
          && invitation.getString("server_id").matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}")
          && InputRules.host(endpoint.getString("host")) && InputRules.port(endpoint.getInt("port"))
          && fingerprint.matches("SHA256:[A-Za-z0-9+/]{43}")
          && (hostKey.isEmpty() || Ssh.fingerprint(Base64.getDecoder().decode(hostKey.split(" ")[1])).equals(fingerprint))
          && InputRules.username(bootstrap.getString("account"))
          && !bootstrap.getString("private_key").isEmpty()) return invitation;
    } catch (Exception ignored) {
      // Every parse failure is reported as the same refusal below.
    }
    throw new IOException("This administrator invitation is not valid");
  }

  static JSONObject newDeviceKey() throws Exception {
    KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
    try {
      ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
      pair.writePrivateKey(privateKey);
      return new JSONObject().put("private_key", privateKey.toString("UTF-8")).put("public_key",
          "ecdsa-sha2-nistp256 " + Base64.getEncoder().encodeToString(pair.getPublicKeyBlob()));
    } finally {
      pair.dispose();
    }
  }

  static String prove(JSONObject challenge, String publicKey, String privateKey) throws Exception {
    byte[] message = StandaloneInstallRetry.canonical(challenge).getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream signed = new ByteArrayOutputStream();
    DataOutputStream fields = new DataOutputStream(signed);
    fields.write("SSHSIG".getBytes(StandardCharsets.US_ASCII));
    string(fields, NAMESPACE.getBytes(StandardCharsets.US_ASCII));
    string(fields, new byte[0]);
    string(fields, "sha512".getBytes(StandardCharsets.US_ASCII));
    string(fields, MessageDigest.getInstance("SHA-512").digest(message));
    KeyPair pair = KeyPair.load(new JSch(), privateKey.getBytes(StandardCharsets.UTF_8), null);
    byte[] signature;
    try {
      signature = pair.getSignature(signed.toByteArray());
    } finally {
      pair.dispose();
    }
    ByteArrayOutputStream blob = new ByteArrayOutputStream();
    fields = new DataOutputStream(blob);
    fields.write("SSHSIG".getBytes(StandardCharsets.US_ASCII));
    fields.writeInt(1);
    string(fields, Base64.getDecoder().decode(publicKey.split(" ")[1]));
    string(fields, NAMESPACE.getBytes(StandardCharsets.US_ASCII));
    string(fields, new byte[0]);
    string(fields, "sha512".getBytes(StandardCharsets.US_ASCII));
    string(fields, signature);
    return "-----BEGIN SSH SIGNATURE-----\n"
        + Base64.getMimeEncoder(70, new byte[] {'\n'}).encodeToString(blob.toByteArray())
        + "\n-----END SSH SIGNATURE-----\n";
  }

  /** An SSH "string": a 4-byte big-endian length, then the bytes. */
  private static void string(DataOutputStream output, byte[] value) throws IOException {
    output.writeInt(value.length);
    output.write(value);
  }
}
