/*
 * Tests Vault, which writes Gateway records to an encrypted file in the no-backup directory
 * (gateways.enc unless another name is given). It checks that the records read back through a new
 * Vault, and that the file is refused when its bytes or its name are changed.
 */
package org.strongswan.android.rookstride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.TestHost;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
  private Context context;

  @Before public void setUp() {
    // Installs the keystore provider and other host setup before any Vault is built.
    TestHost.install();
    context = RuntimeEnvironment.getApplication();
  }

  @Test public void keepsRecordsWithOnlyRememberedCredentials() throws Exception {
    Vault vault = new Vault(context);
    // A Vault whose file was never written reads as an empty list.
    assertTrue(vault.read().isEmpty());
    Gateway remembered = new Gateway(), forgotten = new Gateway();
    remembered.data.put("remember", true);
    remembered.sshPassword = forgotten.sshPassword = "secret";
    forgotten.privateKey = "key";
    vault.write(new ArrayList<>(Arrays.asList(remembered, forgotten)));
    // A new Vault instance must read from disk, not from the first instance's memory.
    ArrayList<Gateway> saved = new Vault(context).read();
    assertEquals(remembered.persisted().toString(), saved.get(0).data.toString());
    assertEquals("secret", saved.get(0).sshPassword);
    assertEquals(forgotten.persisted().toString(), saved.get(1).data.toString());
    // Concatenating the two fields gives "" only if both are empty strings; nulls would give
    // "nullnull". Credentials are therefore kept only for the remembered record.
    assertEquals("", saved.get(1).sshPassword + saved.get(1).privateKey);
    // Appending one record to the two saved ones returns 3, and a fresh read confirms the append
    // was written.
    assertEquals(3, vault.appendClientRecords(List.of(new Gateway())).size());
    assertEquals(3, new Vault(context).read().size());
  }

  @Test public void refusesTamperedOrWrongPurposeFiles() throws Exception {
    new Vault(context).write(new ArrayList<>(List.of(new Gateway())));
    File file = new File(context.getNoBackupFilesDir(), "gateways.enc");
    byte[] bytes = Files.readAllBytes(file.toPath());
    // The same bytes saved under "ssh-identities.enc" must fail to read there, so a file only
    // opens under the name it was written for.
    Files.write(new File(context.getNoBackupFilesDir(), "ssh-identities.enc").toPath(), bytes);
    assertThrows(IOException.class, () -> new Vault(context, "ssh-identities.enc").read());
    // Flipping one bit of the final byte must make the read fail.
    bytes[bytes.length - 1] ^= 1;
    Files.write(file.toPath(), bytes);
    assertThrows(IOException.class, () -> new Vault(context).read());
  }
}
