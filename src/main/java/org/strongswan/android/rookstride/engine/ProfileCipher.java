/*
 * Encrypts and decrypts saved VPN profiles with two AES-GCM layers: a random 32-byte profile key
 * encrypts the body, and that key is encrypted under the master key. The sealed layout is magic,
 * 12-byte key IV, 48-byte wrapped key, 12-byte body IV, then the body ciphertext with its 16-byte
 * tag. Both layers take the profile name as associated data, and the body layer also takes the
 * whole header, so decrypting under another name or with any changed header byte fails. Data
 * without the magic is read as a single master-key GCM layer.
 */
package org.strongswan.android.rookstride.engine;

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

/**
 * Seals a VPN profile with a fresh AES-256 key that is wrapped by the master key.
 * GCM authenticates the complete package, bound to its profile name.
 */
public final class ProfileCipher {
    private static final byte[] MAGIC = "ROOKVPN2".getBytes(StandardCharsets.US_ASCII);
    /**
     * 8 + 12 + 48 + 12 = 80 bytes before the body ciphertext.
     */
    private static final int HEADER = MAGIC.length + 12 + 48 + 12;
    /**
     * A 1 MiB cap on the whole sealed package.
     */
    private static final int MAX = 1024 * 1024;

    private static byte[] aad(String name) {
        return ("ROOKVPN2:" + name).getBytes(StandardCharsets.US_ASCII);
    }

    private static Cipher cipher(int mode, SecretKey key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }

    public static byte[] encrypt(String name, byte[] plain, SecretKey masterKey)
            throws GeneralSecurityException, IOException {
        // The plaintext limit leaves room for the header and body tag: 1048576 - 80 - 16 = 1048480
        // bytes at most; empty profiles are rejected as well.
        if (plain.length == 0 || plain.length > MAX - HEADER - 16) {
            throw new IOException("VPN profile is too large");
        }
        byte[] profileKey = new byte[32];
        byte[] bodyIv = new byte[12];
        SecureRandom random = new SecureRandom();
        random.nextBytes(profileKey);
        random.nextBytes(bodyIv);
        try {
            Cipher wrap = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider picks one for the master-key layer, and getIV reads
            // it back.
            wrap.init(Cipher.ENCRYPT_MODE, masterKey);
            byte[] keyIv = wrap.getIV();
            wrap.updateAAD(aad(name));
            byte[] wrappedKey = wrap.doFinal(profileKey);
            // 32 key bytes plus a 16-byte tag give 48; any other IV or output size would break the
            // fixed offsets that decrypt reads.
            if (keyIv.length != 12 || wrappedKey.length != 48) {
                throw new GeneralSecurityException("Unexpected key wrapping format");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(MAGIC);
            output.write(keyIv);
            output.write(wrappedKey);
            output.write(bodyIv);
            byte[] header = output.toByteArray();
            Cipher body = cipher(Cipher.ENCRYPT_MODE, new SecretKeySpec(profileKey, "AES"), bodyIv);
            body.updateAAD(aad(name));
            body.updateAAD(header);
            output.write(body.doFinal(plain));
            return output.toByteArray();
        } finally {
            // The raw profile key is wiped on every exit, including failures.
            Arrays.fill(profileKey, (byte) 0);
        }
    }

    public static byte[] decrypt(String name, byte[] sealed, SecretKey masterKey)
            throws GeneralSecurityException, IOException {
        // 29 is a 12-byte IV, a 16-byte tag and at least one byte, the smallest single-layer
        // package.
        if (sealed.length < 29 || sealed.length > MAX) {
            throw new IOException("Invalid saved VPN profile");
        }
        if (!Arrays.equals(MAGIC, Arrays.copyOfRange(sealed, 0, MAGIC.length))) {
            // Data without the header is a single GCM layer under the master key.
            return cipher(Cipher.DECRYPT_MODE, masterKey, Arrays.copyOfRange(sealed, 0, 12))
                .doFinal(Arrays.copyOfRange(sealed, 12, sealed.length));
        }
        // A package with the magic needs the 80-byte header plus a 16-byte tag, so at least 96
        // bytes.
        if (sealed.length < HEADER + 16) throw new IOException("Incomplete saved VPN profile");
        int wrappedEnd = MAGIC.length + 12 + 48;
        Cipher unwrap = cipher(Cipher.DECRYPT_MODE, masterKey,
            Arrays.copyOfRange(sealed, MAGIC.length, MAGIC.length + 12));
        unwrap.updateAAD(aad(name));
        // A wrong master key, a wrong name or a changed key field makes this doFinal throw before
        // the body is touched.
        byte[] profileKey = unwrap.doFinal(
            Arrays.copyOfRange(sealed, MAGIC.length + 12, wrappedEnd));
        try {
            if (profileKey.length != 32) throw new GeneralSecurityException("Invalid profile key");
            Cipher body = cipher(Cipher.DECRYPT_MODE, new SecretKeySpec(profileKey, "AES"),
                Arrays.copyOfRange(sealed, wrappedEnd, HEADER));
            body.updateAAD(aad(name));
            // The header bytes are authenticated exactly as encrypt wrote them.
            body.updateAAD(Arrays.copyOfRange(sealed, 0, HEADER));
            return body.doFinal(Arrays.copyOfRange(sealed, HEADER, sealed.length));
        } finally {
            Arrays.fill(profileKey, (byte) 0);
        }
    }
}
