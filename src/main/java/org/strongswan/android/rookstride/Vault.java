package org.strongswan.android.rookstride;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;

/**
 * Saved records of one purpose in noBackupFilesDir/<purpose>: a JSON array of Gateway.persisted()
 * records, encrypted by VaultCipher under an AES key kept in the Android Keystore. Each write goes
 * through AtomicFile (.new, legacy .bak) and VaultCommit then reads the exact bytes back.
 */
public final class Vault {
  private static final String ALIAS = "rookstride-vault";
  /**
   * A static lock serializes every instance, since instances built from a Context share files and
   * AtomicFile.openRead drops a .new file that a concurrent write is still filling.
   */
  private static final Object LOCK = new Object();
  private final String purpose;
  private final AtomicFile file;

  public Vault(Context context) {
    this(context, "gateways.enc");
  }

  public Vault(Context context, String purpose) {
    this.purpose = purpose;
    file = new AtomicFile(new File(context.getApplicationContext().getNoBackupFilesDir(), purpose));
  }

  /** An empty list when nothing was saved yet; a leftover sidecar without its file throws. */
  public ArrayList<Gateway> read() throws Exception {
    synchronized (LOCK) {
      byte[] encoded;
      try (InputStream input = file.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
          if (output.size() > VaultCipher.MAX_FILE_BYTES) throw new IOException("Saved data is too large");
        }
        encoded = output.toByteArray();
      } catch (FileNotFoundException e) {
        if (new File(file.getBaseFile() + ".bak").exists() || new File(file.getBaseFile() + ".new").exists()) throw e;
        return new ArrayList<>();
      }
      JSONArray records;
      try {
        records = new JSONArray(new String(VaultCipher.decrypt(purpose, encoded, key(ALIAS)), StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new IOException("Saved gateway data could not be unlocked. It has been preserved.", e);
      }
      ArrayList<Gateway> gateways = new ArrayList<>();
      for (int index = 0; index < records.length(); index++) gateways.add(new Gateway(records.getJSONObject(index)));
      return gateways;
    }
  }

  /** Credentials are kept only where Gateway.persisted() keeps them. */
  public void write(ArrayList<Gateway> gateways) throws Exception {
    JSONArray records = new JSONArray();
    for (Gateway gateway : gateways) records.put(gateway.persisted());
    synchronized (LOCK) {
      byte[] encoded = VaultCipher.encrypt(purpose, records.toString().getBytes(StandardCharsets.UTF_8), key(ALIAS));
      FileOutputStream output = file.startWrite();
      try {
        output.write(encoded);
        file.finishWrite(output);
        output = null;
        VaultCommit.verify(file.getBaseFile(), encoded, VaultCipher.MAX_FILE_BYTES);
      } catch (Exception e) {
        if (output != null) file.failWrite(output);
        throw e;
      }
    }
  }

  /** Adds imported client records to the saved list and returns the whole list as written. */
  public ArrayList<Gateway> appendClientRecords(List<Gateway> records) throws Exception {
    synchronized (LOCK) {
      ArrayList<Gateway> catalog = read();
      catalog.addAll(records);
      write(catalog);
      return catalog;
    }
  }

  /**
   * The AES-256 key under the alias, made once inside the Android Keystore the first time it is
   * needed; it never leaves the keystore. The vaults share one; the phone's VPN profiles have their own.
   */
  public static SecretKey key(String alias) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build());
    return generator.generateKey();
  }
}
