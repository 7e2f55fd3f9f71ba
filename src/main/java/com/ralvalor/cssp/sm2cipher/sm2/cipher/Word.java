/*
 * Represents a 32-bit unsigned value for SM3, kept both as four big-endian bytes and as a long
 * masked to 32 bits. The logical, additive and rotate operations work on the long and build a new
 * Word, which wraps the result to 32 bits.
 */
package com.ralvalor.cssp.sm2cipher.sm2.cipher;

import java.math.BigInteger;

public class Word {
    byte[] bytesValue = new byte[4];
    Long longValue = null;
    /**
     * Example: 0x100000001L keeps bytes 00 00 00 01 and the value 1, which is how plus wraps
     * modulo 2^32.
     */
    public Word(long l) {
        for (int i = 0; i < 4; i++) {
            bytesValue[i] = (byte)(l >>> 24 - i * 8);
        }
        this.longValue = l & 0xFFFFFFFFL;
    }
    public Word(byte[] bytes) {
        this(bytes, 0);
    }
    /**
     * longValue is still null when getLong runs here, so the value is assembled from the four
     * bytes.
     */
    private Word(byte[] bytes, int index) {
        this.bytesValue[0] = bytes[index];
        this.bytesValue[1] = bytes[index + 1];
        this.bytesValue[2] = bytes[index + 2];
        this.bytesValue[3] = bytes[index + 3];
        longValue = getLong();
    }

    public long getLong() {
        if(longValue == null) {
            long firstByte = 0xFF & bytesValue[0];
            long secondByte = 0xFF & bytesValue[1];
            long thirdByte = 0xFF & bytesValue[2];
            long fourthByte = 0xFF & bytesValue[3];
            return (firstByte << 24 | secondByte << 16 | thirdByte << 8 | fourthByte) & 0xFFFFFFFFL;
        }
        return longValue;
    }
    /**
     * Returns the internal array, so callers copy from it, as doFinal does.
     */
    public byte[] getBytes() {
        return this.bytesValue;
    }

    public Word xor(Word b) {
        long t = this.getLong() ^ b.getLong();
        return new Word(t);
    }
    public Word and(Word b) {
        long t  = this.getLong() & b.getLong();
        return new Word(t);
    }
    public Word plus(Word b) {
        long t = this.getLong() + b.getLong();
        return new Word(t);
    }
    public Word or(Word b) {
        long t = this.getLong() | b.getLong();
        return new Word(t);
    }
    public Word not() {
        long t = this.getLong() ^ 0xFFFFFFFFL;
        return new Word(t);
    }
    /**
     * A shift of 32 returns this Word, and counts from 33 to 64 are reduced by 32. Example:
     * 0x80000001 rotated by 1 gives 0x00000003.
     */
    public Word cycleLeftShift(int k) {
        if(k == 32) {
            return this;
        }
        int realShift = k > 32 ? k-32 : k;
        long t1 = (this.getLong() << realShift) & 0xFFFFFFFFL;
        long t2 = this.getLong() >> (32 - realShift);
        long t = t1 | t2;
        return new Word(t);
    }
    /**
     * Bytes past the last multiple of 4 are ignored.
     */
    public static Word[] split(byte[] bytes) {
        Word[] words = new Word[bytes.length / 4];
        for(int i = 0; i < words.length; i++) {
            words[i] = new Word(bytes, i * 4);
        }
        return words;
    }

    @Override
    public String toString() {
       return BigInteger.valueOf(getLong()).toString(16);
    }
    @Override
    public Word clone() {
        return new Word(getLong());
    }
}
