/*
 * Lowercase hexadecimal rendering and null-aware equality for byte arrays.
 */
package z9.util;

import java.util.Arrays;

/** Byte array helpers. */
public final class Bytes {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Bytes() {
    }

    public static String toHexString(byte b) {
        // Masking after the shift undoes sign extension: the byte 0xA5 is -91, -91 >> 4 is -6, and
        // -6 & 0x0f is 10, giving "a5".
        return new String(new char[] {HEX[(b >> 4) & 0x0f], HEX[b & 0x0f]});
    }

    public static String toHexString(byte[] bytes) {
        return bytes == null ? "null" : toHexString(bytes, 0, bytes.length);
    }

    public static String toHexString(byte[] bytes, int offset, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        // offset and len must lie within the array, or indexing throws.
        for (int i = offset; i < offset + len; i++) {
            sb.append(toHexString(bytes[i]));
        }
        return sb.toString();
    }

    /** True when both are null or hold the same bytes. */
    public static boolean equivalent(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
