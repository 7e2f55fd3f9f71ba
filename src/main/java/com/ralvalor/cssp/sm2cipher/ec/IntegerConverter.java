package com.ralvalor.cssp.sm2cipher.ec;

import java.math.BigInteger;

public class IntegerConverter {
    /**
     * s big-endian in exactly length bytes: left-padded with zeros, or cut to its low length bytes
     * where toByteArray gives more (its sign byte).
     */
    public byte[] integerToBytes(BigInteger s, int length) {
        // toByteArray adds a sign byte when the top bit is set. A 256-bit value can come back as
        // 33 bytes.
        byte[] bytes = s.toByteArray();
        byte[] result = new byte[length];
        int n = Math.min(bytes.length, length);
        // With 33 source bytes and length 32, byte 0 is dropped. With 31 source bytes, one zero is
        // placed in front.
        System.arraycopy(bytes, bytes.length - n, result, length - n, n);
        return result;
    }
}
