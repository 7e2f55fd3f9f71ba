package com.ralvalor.cssp.sm2cipher.ec;

import java.math.BigInteger;

/**
 * The parameters of an elliptic curve y^2 = x^3 + ax + b over the prime field of q, with the base
 * point G and the cofactor h. The no-argument constructor gives the SM2 recommended curve of
 * GB/T 32918.5.
 */
public class NamedEllipse {
    private BigInteger q;
    private BigInteger a;
    private BigInteger b;
    private BigInteger gx;
    private BigInteger gy;
    private BigInteger h;

    public NamedEllipse() {
        // q is 256 bits long, so coordinates take 32 bytes and encoded points take 65.
        q = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
        // a equals q - 3.
        a = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
        b = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
        gx = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
        gy = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);
        // With cofactor 1, every point of the curve other than infinity lies in the group
        // generated by G.
        h = BigInteger.ONE;
    }

    public BigInteger getQ() {
        return q;
    }

    public BigInteger getA() {
        return a;
    }

    public BigInteger getB() {
        return b;
    }

    public BigInteger getGx() {
        return gx;
    }

    public BigInteger getGy() {
        return gy;
    }

    public BigInteger getH() {
        return h;
    }
}
