package com.ralvalor.cssp.sm2cipher.ec;

import java.math.BigInteger;

/**
 * A coordinate of an ECPoint, an element of the curve's prime field.
 */
public class ECFieldElement {
    private BigInteger x;

    /**
     * x is null when the element comes from the point at infinity.
     */
    public ECFieldElement(BigInteger x) {
        this.x = x;
    }

    public BigInteger toBigInteger() {
        return x;
    }
}
