/*
 * Serves AES keys from one shared alias-to-bytes map: stored() fills it from the optional
 * properties file on first use, add() puts each new key and rewrites the whole file, and
 * Keys.engineLoad copies the map, so a loaded KeyStore misses later keys until it loads again,
 * unlike the device Keystore.
 */
package stubs.keystore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the phone's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" serving KeyStore "AndroidKeyStore" (AES keys kept by alias) and KeyGenerator
 * "AES" (initialised with a KeyGenParameterSpec, as the app does on a device), plus KeyStore
 * "AndroidCAStore" holding the JVM's trusted CA certificates. Keys live in memory, or in the file
 * named by the system property "androidkeystore.file" so they survive restarts. Host side only:
 * tests and the start command call install().
 */
public final class AndroidKeyStoreProvider extends Provider {
  private static final String NAME = "AndroidKeyStore";
  private static Map<String, byte[]> keys;

  public AndroidKeyStoreProvider() {
    super(NAME, "1.0", "Host stand-in for the Android Keystore");
    put("KeyStore.AndroidKeyStore", Keys.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
    put("KeyStore.AndroidCAStore", Authorities.class.getName());
  }

  public static synchronized void install() {
    if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreProvider());
  }

  private static synchronized Map<String, byte[]> stored() throws Exception {
    if (keys == null) {
      keys = new TreeMap<>();
      String path = System.getProperty("androidkeystore.file");
      if (path != null && new java.io.File(path).exists()) {
        Properties saved = new Properties();
        try (InputStream input = new FileInputStream(path)) { saved.load(input); }
        for (String alias : saved.stringPropertyNames())
          keys.put(alias, java.util.Base64.getDecoder().decode(saved.getProperty(alias)));
      }
    }
    return keys;
  }

  private static synchronized void add(String alias, byte[] key) throws Exception {
    stored().put(alias, key);
    String path = System.getProperty("androidkeystore.file");
    if (path == null) return;
    Properties saved = new Properties();
    for (Map.Entry<String, byte[]> entry : keys.entrySet())
      saved.setProperty(entry.getKey(), java.util.Base64.getEncoder().encodeToString(entry.getValue()));
    try (OutputStream output = new FileOutputStream(path)) { saved.store(output, null); }
  }

  /** Reads the KeyGenParameterSpec by name, so a spec from any Robolectric sandbox is accepted. */
  public static final class Generator extends KeyGeneratorSpi {
    private String alias;
    private int bits = 256;

    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      try {
        // Only the alias and size are read from the spec. Its purposes, block modes, padding and
        // authentication rules are ignored, though the device Keystore enforces them.
        alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
        int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
        if (size > 0) bits = size;
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException("A KeyGenParameterSpec is required", e);
      }
    }

    @Override protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("A KeyGenParameterSpec is required");
    }

    @Override protected void engineInit(int size, SecureRandom random) {
      throw new IllegalStateException("A KeyGenParameterSpec is required");
    }

    @Override protected SecretKey engineGenerateKey() {
      byte[] key = new byte[bits / 8];
      new SecureRandom().nextBytes(key);
      try {
        add(alias, key);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      // The returned key carries its raw bytes, whereas a device Keystore key stays inside the
      // keystore and gives a null encoding.
      return new SecretKeySpec(key, "AES");
    }
  }

  /** Read-only: the app only loads, lists and reads entries; new keys come from Generator. */
  abstract static class Store extends KeyStoreSpi {
    final Map<String, Object> entries = new TreeMap<>();

    @Override public Key engineGetKey(String alias, char[] password) {
      Object entry = entries.get(alias);
      return entry instanceof byte[] ? new SecretKeySpec((byte[]) entry, "AES") : null;
    }
    @Override public Certificate engineGetCertificate(String alias) {
      Object entry = entries.get(alias);
      return entry instanceof Certificate ? (Certificate) entry : null;
    }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    /**
     * A fixed epoch date, not the key's creation time as on a device.
     */
    @Override public Date engineGetCreationDate(String alias) { return entries.containsKey(alias) ? new Date(0) : null; }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
    @Override public int engineSize() { return entries.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return entries.get(alias) instanceof byte[]; }
    @Override public boolean engineIsCertificateEntry(String alias) { return entries.get(alias) instanceof Certificate; }
    @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate certificate) {
      throw new UnsupportedOperationException();
    }
    /**
     * Deleting throws here, though the device Keystore removes the alias.
     */
    @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
  }

  public static final class Keys extends Store {
    @Override public void engineLoad(InputStream stream, char[] password) {
      synchronized (AndroidKeyStoreProvider.class) {
        try {
          entries.clear();
          entries.putAll(stored());
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
    }
  }

  /** The JVM's trust store (javax.net.ssl.trustStore, else the JDK cacerts) as "system:" aliases. */
  public static final class Authorities extends Store {
    @Override public void engineLoad(InputStream stream, char[] password) throws java.io.IOException {
      String path = System.getProperty("javax.net.ssl.trustStore",
          System.getProperty("java.home") + "/lib/security/cacerts");
      try (InputStream input = new FileInputStream(path)) {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(input, "changeit".toCharArray());
        entries.clear();
        for (String alias : Collections.list(trusted.aliases())) {
          if (trusted.isCertificateEntry(alias)) entries.put("system:" + alias, trusted.getCertificate(alias));
        }
      } catch (java.security.GeneralSecurityException e) {
        throw new java.io.IOException(e);
      }
    }
  }
}
