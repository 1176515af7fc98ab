/*
 * Static validation for hosts, usernames, staging paths, job ids and ports, VPN password checks
 * and a generator, and single-quote escaping for shell commands.
 */
package org.strongswan.android.rookstride;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Shared input validation rules.
 */
public final class InputRules {
    private InputRules() {}

    /** Accepts 1 to 127 printable code points within 127 UTF-8 bytes. */
    public static boolean vpnPassword(String value) {
        if (value == null) return false;
        int length = value.codePointCount(0, value.length());
        if (length < 1 || length > 127) return false;
        // Walks by code point, rejecting control characters, DEL and the C1 range, the line and
        // paragraph separators, and unpaired surrogates.
        for (int index = 0; index < value.length();) {
            int code = Character.codePointAt(value, index);
            if (code < 0x20 || (code >= 0x7f && code <= 0x9f)
                    || code == 0x2028 || code == 0x2029
                    || (code >= 0xd800 && code <= 0xdfff)) return false;
            index += Character.charCount(code);
        }
        // The byte limit is checked separately, so 127 two-byte characters, 254 bytes, fail.
        return value.getBytes(StandardCharsets.UTF_8).length <= 127;
    }

    /**
     * Weak means valid but short, a single repeated symbol, or a run of counting digits or
     * letters; for example "23456789" lies within the digit string and "QRSTUVWX" lies within the
     * alphabet once lowercased.
     */
    public static boolean weakVpnPassword(String value) {
        if (!vpnPassword(value)) return false;
        return value.codePointCount(0, value.length()) < 8
                || value.codePoints().distinct().count() == 1
                || "01234567890123456789".contains(value)
                || "12345678901234567890".contains(value)
                || "abcdefghijklmnopqrstuvwxyz".contains(value.toLowerCase(Locale.ROOT));
    }

    /** 15 random characters from a 64-symbol alphabet. */
    public static String generatedVpnPassword() {
        final String alphabet =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        byte[] bytes = new byte[15];
        new SecureRandom().nextBytes(bytes);
        StringBuilder password = new StringBuilder();
        // Since 256 is a multiple of 64, masking with 63 keeps each symbol equally likely, giving
        // 15 × 6 = 90 random bits.
        for (byte entropy : bytes) {
            password.append(alphabet.charAt(Byte.toUnsignedInt(entropy) & 63));
        }
        return password.toString();
    }

    public static boolean host(String value) {
        return value != null && value.matches("[A-Za-z0-9.-]{1,253}") && !value.startsWith("-");
    }

    public static boolean username(String value) {
        return value != null && value.matches("[A-Za-z0-9_.@-]{1,64}");
    }

    public static boolean stage(String value) {
        return value != null && value.matches("/tmp/rookstride-[a-f0-9]{32}");
    }

    public static boolean job(String value) {
        return value != null && value.matches("[a-f0-9]{32}");
    }

    /**
     * Wraps the value in single quotes and turns each quote into '\'' so a POSIX shell reads it
     * literally; "it's" becomes 'it'\''s'.
     */
    public static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public static boolean port(int port) { return port > 0 && port <= 65535; }
}
