package com.ralvalor.cssp.sm2cipher.sm2.cipher;

/**
 * Conversions between byte arrays and hex strings, two hex digits a byte.
 */
public class ConvertUtil {
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF makes a negative byte print as two digits; -1 prints as ff, not
            // ffffffff.
            sb.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * An odd-length string, as BigInteger.toString(16) gives, reads as if it had a leading 0.
     */
    public static byte[] hexStringToBytes(String hex) {
        if(hex.length() % 2 != 0) {
            // For example, "abc" becomes "0abc", which gives {0x0a, 0xbc}.
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for(int i = 0; i < bytes.length; i++) {
            // parseInt throws NumberFormatException on a non-hex pair.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
