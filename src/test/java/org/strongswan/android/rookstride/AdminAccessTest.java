/*
 * Tests AdminAccessController.deviceDraft, which turns an invitation JSON into a Gateway draft
 * holding a new device key pair. The key and the proof that AdminAccess.prove makes from it are
 * checked with JSch and with the ssh-keygen tool. The second test checks that malformed
 * invitations are refused.
 */
package org.strongswan.android.rookstride;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminAccessTest {
  /**
   * Builds the well-formed invitation that each test copies and then changes in one field. Its
   * fingerprint is "SHA256:" followed by 43 characters.
   */
  private static JSONObject invitation() throws Exception {
    return new JSONObject().put("invitation_id", "invitation-1").put("server_id", "server-1")
        .put("endpoint", new JSONObject().put("host", "server.example").put("port", 22)
            .put("fingerprint", "SHA256:" + "A".repeat(43)))
        .put("bootstrap", new JSONObject().put("account", "rsb0001").put("private_key", "key"));
  }

  /** The device key loads in JSch, and its proof verifies with OpenSSH as the server checks it. */
  @Test public void draftKeySignsChallengesOpenSshVerifies() throws Exception {
    Gateway draft = AdminAccessController.deviceDraft(invitation());
    String publicKey = draft.get("adminPublicKey");
    KeyPair pair = KeyPair.load(new JSch(), draft.privateKey.getBytes(StandardCharsets.UTF_8), null);
    // The public key line is "type base64 ..."; its second field, decoded, must equal the blob
    // JSch derives from the private key, so the two halves belong together.
    assertArrayEquals(Base64.getDecoder().decode(publicKey.split(" ")[1]), pair.getPublicKeyBlob());
    assertEquals(23, draft.get("admin").length());
    JSONObject challenge = new JSONObject().put("server_id", "server-1").put("invitation_id", "invitation-1")
        .put("nonce", "n\u00e9");
    File dir = Files.createTempDirectory("proof").toFile();
    Files.writeString(new File(dir, "signers").toPath(), "device " + publicKey + "\n");
    Files.writeString(new File(dir, "signature").toPath(), AdminAccess.prove(challenge, publicKey, draft.privateKey));
    // The message holds the challenge's keys in sorted order with no spaces; ssh-keygen must
    // accept the signature over exactly these bytes.
    Files.writeString(new File(dir, "message").toPath(), "{\"invitation_id\":\"invitation-1\",\"nonce\":\"n\u00e9\",\"server_id\":\"server-1\"}");
    // ssh-keygen -Y verify reads the message from stdin. It checks the signature against principal
    // "device" in the signers file, under namespace "rookstride-enrollment".
    Process verify = new ProcessBuilder("ssh-keygen", "-Y", "verify", "-f", "signers", "-I", "device",
        "-n", "rookstride-enrollment", "-s", "signature").directory(dir)
        .redirectInput(new File(dir, "message")).redirectErrorStream(true).start();
    // Exit code 0 means verified. On failure, the tool's output becomes the assertion message. The
    // test needs ssh-keygen on the PATH.
    assertEquals(new String(verify.getInputStream().readAllBytes()), 0, verify.waitFor());
  }

  @Test public void refusesMalformedInvitations() throws Exception {
    JSONObject noBootstrap = invitation();
    noBootstrap.remove("bootstrap");
    JSONObject badFingerprint = invitation();
    badFingerprint.getJSONObject("endpoint").put("fingerprint", "SHA256:short");
    JSONObject otherHostKey = invitation();
    otherHostKey.getJSONObject("endpoint").put("host_key", "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIA==");
    JSONObject badPort = invitation();
    badPort.getJSONObject("endpoint").put("port", 0);
    // Each copy breaks one thing: bootstrap is missing, the fingerprint is too short, a host_key
    // is added, or the port is 0. Each must make deviceDraft throw IOException.
    for (JSONObject raw : new JSONObject[] {noBootstrap, badFingerprint, otherHostKey, badPort})
      assertThrows(IOException.class, () -> AdminAccessController.deviceDraft(raw));
  }
}
