package com.ralvalor.cssp.sm2cipher.ec;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * An elliptic curve. Fp is the curve y^2 = x^3 + ax + b over the prime field of q.
 */
public abstract class ECCurve {
    public abstract ECPoint decodePoint(byte[] encoded);

    /**
     * Fp keeps q, a and b package-visible because ECPoint.Fp reads them directly in add.
     */
    public static class Fp extends ECCurve {
        BigInteger q;
        BigInteger a;
        BigInteger b;

        public Fp(BigInteger q, BigInteger a, BigInteger b) {
            this.q = q;
            this.a = a;
            this.b = b;
        }

        // The length of one coordinate in bytes, 32 for a 256-bit q.
        int getFieldSize() {
            return (q.bitLength() + 7) / 8;
        }

        /**
         * Reads the uncompressed form 0x04 || X || Y. Any other form throws.
         */
        @Override
        public ECPoint decodePoint(byte[] encoded) {
            int size = getFieldSize();
            // For the 256-bit SM2 q, size is 32, so only a 65-byte array starting with 0x04
            // passes.
            if(encoded == null || encoded.length != 1 + 2 * size || encoded[0] != 0x04) {
                throw new IllegalArgumentException("invalid point encoding, expected 0x04 || X || Y");
            }
            // Signum 1 stops a coordinate with its top bit set from turning negative.
            BigInteger x = new BigInteger(1, Arrays.copyOfRange(encoded, 1, 1 + size));
            BigInteger y = new BigInteger(1, Arrays.copyOfRange(encoded, 1 + size, 1 + 2 * size));
            return new ECPoint.Fp(this, x, y);
        }
    }
}
