package com.ralvalor.cssp.sm2cipher.sm2.cipher;

/**
 * A message digest as KDF and the cipher classes use it: update takes the message, doFinal gives
 * its hash of getDigestSize bytes.
 */
public abstract class BaseDigest {
    /**
     * KDF advances its output offset by this many bytes per hash.
     */
    public abstract int getDigestSize();

    public abstract void update(byte[] in);

    public abstract byte[] doFinal();
}
