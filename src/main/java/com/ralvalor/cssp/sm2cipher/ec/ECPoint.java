package com.ralvalor.cssp.sm2cipher.ec;

import java.math.BigInteger;

/**
 * A point of an ECCurve. Fp is a point of ECCurve.Fp in affine coordinates; null coordinates
 * stand for the point at infinity.
 */
public abstract class ECPoint {
    public abstract ECPoint multiply(BigInteger k);

    public abstract boolean isInfinity();

    public abstract ECFieldElement getX();

    public abstract ECFieldElement getY();

    public abstract byte[] getEncoded();

    public static class Fp extends ECPoint {
        private ECCurve.Fp curve;
        private BigInteger x;
        private BigInteger y;

        public Fp(ECCurve curve, BigInteger x, BigInteger y) {
            // The cast throws ClassCastException for any curve other than ECCurve.Fp.
            this.curve = (ECCurve.Fp) curve;
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean isInfinity() {
            return x == null && y == null;
        }

        @Override
        public ECFieldElement getX() {
            return new ECFieldElement(x);
        }

        @Override
        public ECFieldElement getY() {
            return new ECFieldElement(y);
        }

        /**
         * 0x04 || X || Y, each coordinate left-padded to the field's byte length. The point at
         * infinity is the single byte 0x00.
         */
        @Override
        public byte[] getEncoded() {
            if(isInfinity()) {
                return new byte[1];
            }
            IntegerConverter converter = new IntegerConverter();
            int size = curve.getFieldSize();
            byte[] encoded = new byte[1 + 2 * size];
            encoded[0] = 0x04;
            // Padding keeps a coordinate that has leading zero bytes at exactly size bytes, so the
            // layout stays fixed at 65 bytes for SM2.
            System.arraycopy(converter.integerToBytes(x, size), 0, encoded, 1, size);
            System.arraycopy(converter.integerToBytes(y, size), 0, encoded, 1 + size, size);
            return encoded;
        }

        /**
         * k times this point, by doubling and adding from the top bit of k. A multiple of 0 is
         * the point at infinity.
         */
        @Override
        public ECPoint multiply(BigInteger k) {
            // Starting at infinity makes the first doubling a no-op. For k = 0 the loop never
            // runs.
            Fp result = new Fp(curve, null, null);
            for(int i = k.bitLength() - 1; i >= 0; i--) {
                // Doubling comes before the conditional add because bits are taken from the top.
                // For k = 5 (binary 101) the steps are G, 2G, 4G, 5G.
                result = result.add(result);
                if(k.testBit(i)) {
                    result = result.add(this);
                }
            }
            return result;
        }

        /**
         * This covers doubling as well: when b equals this point, the equal-x branch is taken.
         */
        Fp add(Fp b) {
            if(isInfinity()) {
                return b;
            }
            if(b.isInfinity()) {
                return this;
            }
            BigInteger q = curve.q;
            BigInteger lambda;
            // With equal x the chord slope would need the inverse of 0, and modInverse throws on
            // that.
            if(x.equals(b.x)) {
                // A point added to its negative, or doubled where y is 0, gives infinity.
                if(!y.equals(b.y) || y.signum() == 0) {
                    return new Fp(curve, null, null);
                }
                // Doubling: lambda = (3x^2 + a) / 2y
                lambda = x.pow(2).multiply(BigInteger.valueOf(3)).add(curve.a)
                        .multiply(y.shiftLeft(1).modInverse(q)).mod(q);
            }else {
                lambda = b.y.subtract(y).multiply(b.x.subtract(x).modInverse(q)).mod(q);
            }
            // BigInteger.mod never returns a negative value, so x3 and y3 stay in [0, q) even when
            // the subtraction goes below zero.
            BigInteger x3 = lambda.pow(2).subtract(x).subtract(b.x).mod(q);
            BigInteger y3 = lambda.multiply(x.subtract(x3)).subtract(y).mod(q);
            return new Fp(curve, x3, y3);
        }
    }
}
