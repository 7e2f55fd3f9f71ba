package com.ralvalor.cssp.sm2cipher.ec;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Random values for the SM2 ephemeral key k.
 */
public class RandomGen {
    /**
     * One generator is shared by all calls.
     */
    private static SecureRandom random = new SecureRandom();

    /**
     * A fresh random 256-bit value read as a signed BigInteger, so about half of them are
     * negative.
     */
    public static BigInteger randomGenerate() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        // The result lies in [-2^255, 2^255).
        return new BigInteger(bytes);
    }
}
