/*
 * Encrypts and decrypts saved-data blobs with AES-GCM using two keys: encrypt draws a fresh random
 * data key, wraps it under the caller's key, and seals the plaintext under the data key. Both
 * layers bind the file name through aad(), and the plaintext layer also authenticates the whole
 * 80-byte header, so a blob decrypted under another file name or with an altered header fails its
 * tag check. decrypt reads the same fixed layout back and, for blobs without the ROOKVLT2 marker,
 * may instead decrypt a headerless nonce-plus-ciphertext form directly with the caller's key.
 */
package org.strongswan.android.rookstride;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class VaultCipher {
    /**
     * Upper bound on an encoded blob, enforced both on encrypt's output and on decrypt's input.
     */
    public static final int MAX_FILE_BYTES = 2097152;
    /**
     * Equals MAX_FILE_BYTES minus 96, which is the 80-byte header plus the 16-byte tag on the
     * plaintext, so a maximal plaintext encodes to exactly 2097152 bytes.
     */
    public static final int MAX_PLAINTEXT_BYTES = 2097056;
    /**
     * 8 magic bytes, a 12-byte key nonce, a 48-byte wrapped key (32 key bytes plus a 16-byte tag)
     * and a 12-byte data nonce.
     */
    public static final int HEADER_BYTES = 80;

    private static final byte[] MAGIC =
        "ROOKVLT2".getBytes(StandardCharsets.US_ASCII);
    /**
     * Used only to refuse headerless blobs that start with this prefix without matching the full
     * MAGIC.
     */
    private static final byte[] VAULT_PREFIX =
        "ROOKVLT".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PROFILE_MAGIC =
        "ROOKVPN2".getBytes(StandardCharsets.US_ASCII);

    private VaultCipher() {
    }

    /**
     * Only these three names are accepted; any other name, null included, throws before any
     * cryptography runs, so encrypt and decrypt both fail the same way for an unknown purpose.
     */
    private static byte[] aad(String fileName) throws IOException {
        if (!"gateways.enc".equals(fileName)
            && !"ssh-identities.enc".equals(fileName)
            && !"standalone-installs.enc".equals(fileName)) {
            throw new IOException("Unknown saved-data purpose");
        }
        return ("ROOKVLT2:" + fileName).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * GCM with a 128-bit tag; doFinal on the returned cipher throws if the tag does not match the
     * data and any AAD added before it.
     */
    private static Cipher decryptor(SecretKey key, byte[] nonce)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce));
        return cipher;
    }

    private static boolean startsWith(byte[] value, byte[] prefix) {
        if (value.length < prefix.length) {
            return false;
        }
        for (int index = 0; index < prefix.length; index++) {
            if (value[index] != prefix[index]) {
                return false;
            }
        }
        return true;
    }

    public static byte[] encrypt(String fileName, byte[] plaintext,
            SecretKey key) throws GeneralSecurityException, IOException {
        // Resolved first, so an unknown file name is rejected before the size check.
        byte[] aad = aad(fileName);
        if (plaintext == null || plaintext.length == 0
                || plaintext.length > MAX_PLAINTEXT_BYTES) {
            throw new IOException("Saved data is empty or too large");
        }
        byte[] dataKey = new byte[32];
        byte[] dataNonce = new byte[12];
        SecureRandom random = new SecureRandom();
        random.nextBytes(dataKey);
        random.nextBytes(dataNonce);
        try {
            Cipher wrapper = Cipher.getInstance("AES/GCM/NoPadding");
            // No parameter spec is passed, so the provider picks the nonce; it is read back and
            // required to be 12 bytes because decrypt always reads exactly 12 bytes at offset 8.
            wrapper.init(Cipher.ENCRYPT_MODE, key);
            byte[] keyNonce = wrapper.getIV();
            if (keyNonce == null || keyNonce.length != 12) {
                throw new GeneralSecurityException("Unexpected saved-key nonce");
            }
            wrapper.updateAAD(aad);
            byte[] wrappedKey = wrapper.doFinal(dataKey);
            // 32 key bytes plus a 16-byte tag; any other size would shift the fixed offsets that
            // decrypt reads.
            if (wrappedKey.length != 48) {
                throw new GeneralSecurityException("Unexpected wrapped-key size");
            }
            ByteArrayOutputStream output =
                new ByteArrayOutputStream(plaintext.length + 96);
            output.write(MAGIC);
            output.write(keyNonce);
            output.write(wrappedKey);
            output.write(dataNonce);
            byte[] header = output.toByteArray();

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(dataKey, "AES"),
                new GCMParameterSpec(128, dataNonce));
            cipher.updateAAD(aad);
            // The header is added after the file-name AAD, and decrypt must add them in the same
            // order or the tag check fails.
            cipher.updateAAD(header);
            output.write(cipher.doFinal(plaintext));
            byte[] encoded = output.toByteArray();
            if (encoded.length > MAX_FILE_BYTES) {
                throw new IOException("Saved data is too large");
            }
            return encoded;
        } finally {
            // Runs on every exit path, including thrown exceptions.
            Arrays.fill(dataKey, (byte) 0);
        }
    }

    public static byte[] decrypt(String fileName, byte[] encoded,
            SecretKey key) throws GeneralSecurityException, IOException {
        byte[] aad = aad(fileName);
        // 29 bytes is the smallest headerless blob: a 12-byte nonce, a 16-byte tag and at least
        // one plaintext byte.
        if (encoded == null || encoded.length < 12 + 16 + 1
                || encoded.length > MAX_FILE_BYTES) {
            throw new IOException("Invalid saved data size");
        }
        if (!startsWith(encoded, MAGIC)) {
            // Blobs for this file name must carry the header; the headerless form is never tried
            // for it.
            if ("standalone-installs.enc".equals(fileName)) {
                throw new IOException("Unsupported saved data format");
            }
            if (startsWith(encoded, VAULT_PREFIX)
                    || startsWith(encoded, PROFILE_MAGIC)) {
                throw new IOException("Unsupported saved data format");
            }
            // Headerless form: bytes [0,12) are the nonce and the rest is ciphertext plus tag,
            // decrypted with the caller's key and no associated data, so the file-name binding
            // does not apply on this path.
            return decryptor(key, Arrays.copyOfRange(encoded, 0, 12))
                .doFinal(Arrays.copyOfRange(encoded, 12, encoded.length));
        }
        // 97 bytes is the 80-byte header, the 16-byte tag and at least one plaintext byte, which
        // matches encrypt's refusal of empty plaintext.
        if (encoded.length < HEADER_BYTES + 16 + 1) {
            throw new IOException("Incomplete saved data");
        }
        // Offsets follow encrypt's layout: the key nonce is [8,20), the wrapped key [20,68) and
        // the data nonce [68,80).
        Cipher wrapper = decryptor(key, Arrays.copyOfRange(encoded, 8, 20));
        wrapper.updateAAD(aad);
        byte[] dataKey = wrapper.doFinal(Arrays.copyOfRange(encoded, 20, 68));
        try {
            if (dataKey.length != 32) {
                throw new GeneralSecurityException("Invalid saved-data key");
            }
            Cipher cipher = decryptor(new SecretKeySpec(dataKey, "AES"),
                Arrays.copyOfRange(encoded, 68, 80));
            cipher.updateAAD(aad);
            cipher.updateAAD(Arrays.copyOfRange(encoded, 0, HEADER_BYTES));
            return cipher.doFinal(
                Arrays.copyOfRange(encoded, HEADER_BYTES, encoded.length));
        } finally {
            Arrays.fill(dataKey, (byte) 0);
        }
    }
}
