/*
 * Computes SM3 hashes: update collects bytes in a buffer, and doFinal pads the whole buffer and
 * compresses each 64-byte block, starting from the initial chaining value, into a 32-byte result.
 * Each block is expanded into 68 words plus a 64-word XOR schedule. Then 64 rounds mix eight
 * working words using the round constant, boolean functions and permutations chosen for that
 * round. Word supplies the 32-bit arithmetic, and hashData builds a fresh array for each block, so
 * the shared initial values stay unchanged.
 */
package com.ralvalor.cssp.sm2cipher.sm2.cipher;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * This is SM3. The updates since the last doFinal or reset are joined, and doFinal hashes them as
 * one message, starting from the IV.
 */
public class SM3Digest extends  BaseDigest{
    /**
     * These are the SM3 initial chaining values. doFinal assigns this shared array by reference.
     */
    static Word[] InitIV =  {
            new Word(0x7380166FL),
            new Word(0x4914B2B9L),
            new Word(0x172442D7L),
            new Word(0xDA8A0600L),
            new Word(0xA96F30BCL),
            new Word(0x163138AAL),
            new Word(0xE38DEE4DL),
            new Word(0xB0FB0E4EL)
    };

    /**
     * Holds the chaining value from the last doFinal; it is null until the first hash and after
     * reset.
     */
    private Word[] RV =  null;
    private ByteArrayOutputStream message = new ByteArrayOutputStream();
    
    public String getAlgorithmName() {
        return "SM3";
    }

    @Override
    public int getDigestSize() {
        return 32;
    }

    /**
     * Gives one constant for rounds 0 to 15 and another for rounds 16 to 63; any other j yields
     * zero.
     */
    Word T(int j) {
        if(j >= 0 && j <= 15) {
            return new Word(0X79CC4519L);
        }else if( j >= 16 && j <= 63) {
            return new Word(0X7A879D8AL);
        }else {
            return new Word(0L);
        }
    }
    Word FG(Word x, Word y, Word z) {
        return x.xor(y).xor(z);
    }
    /**
     * F1 sets a bit wherever at least two of the three inputs have it set.
     */
    Word F1(Word x, Word y, Word z) {
        return x.and(y).or(x.and(z)).or(y.and(z));
    }
    /**
     * G1 takes y's bit where x is 1 and z's bit where x is 0.
     */
    Word G1(Word x, Word y, Word z){
        return x.and(y).or(x.not().and(z));
    }
    /**
     * FF and GG use plain XOR for rounds 0 to 15 and switch to F1 and G1 for rounds 16 to 63.
     */
    Word FF(int j, Word x, Word y, Word z) {
        if(j >= 0 && j <=15) {
            return FG(x,y,z);
        }else if( j >= 16 && j <= 63) {
            return F1(x,y,z);
        }else {
            return new Word(0L);
        }

    }

    Word GG(int j, Word x, Word y, Word z) {
        if(j >= 0 && j <=15) {
            return FG(x,y,z);
        }else if( j >= 16 && j <= 63) {
            return G1(x,y,z);
        }else {
            return new Word(0L);
        }
    }
    /**
     * P0 permutes TT2 in each round; P1 is used in the message expansion.
     */
    Word P0(Word x) {
        return x.xor(x.cycleLeftShift(9)).xor(x.cycleLeftShift(17));
    }
    Word P1(Word x) {
        return x.xor(x.cycleLeftShift(15)).xor(x.cycleLeftShift(23));
    }

    @Override
    public void update(byte[] in) {
        // Because empty input is rejected, an empty message can never be hashed by this class.
        if(in == null || 0 == in.length) {
            throw new RuntimeException("update size must bigger than zero");
        }
        message.write(in, 0, in.length);
    }

    @Override
    public byte[] doFinal() {
        // With nothing buffered, the previous RV is returned again, so a second doFinal without
        // update repeats the last digest.
        if(message.size() > 0) {
            byte[] filledData = fillData(message.toByteArray());
            message.reset();
            RV = InitIV;
            // fillData always returns a multiple of 64 bytes, so integer division counts whole
            // blocks.
            for(int i = 0; i < filledData.length / 64; i++) {
                Word[] W = computeExtMsg(filledData, i * 64);
                Word[] WY = computeExtMsg(W);
                RV = hashData(RV, W, WY);
            }
        }
        // The eight words are concatenated big-endian into 32 bytes; null means nothing has been
        // hashed since construction or reset.
        if(RV != null) {
            byte[] bytes = new byte[RV.length * 4];
            for(int i = 0; i < RV.length; i++) {
                byte[] src = RV[i].getBytes();
                System.arraycopy(src,0,bytes,i*4,4);
            }
            return bytes;
        }else {
            return null;
        }
    }

    // Pads the message: a single 1 bit, zeros, then the 64-bit big-endian bit length.
    protected byte[] fillData(byte[] in) {
        if(in == null || 0 == in.length) {
            throw new RuntimeException("update size must bigger than zero");
        }

        // k is the number of zero bits after the 1 bit so that the length reaches 448 mod 512. For
        // example, a 3-byte input gives k = 423 and 64 bytes in total, and a 56-byte input (mod
        // 448) gives k = 511 and 128 bytes.
        int k =0;
        int data_bit_len = in.length * 8;
        int mod_len = data_bit_len % 512;
        int fill_len = 0;

        if(mod_len <= 447 && mod_len >= 0) {
            k = 447 - mod_len;
        }else if(mod_len > 447) {
            k = 512 - mod_len +  447;
        }
        // mod_len is a multiple of 8, so k + 1 is too, and (k + 1) / 8 counts the 0x80 byte and
        // the zero bytes exactly.
        fill_len = in.length + (k + 1) / 8 + 8;
        byte[] xBuf = new byte[fill_len];
        for(int i = 0; i < in.length; i++) {
            xBuf[i] = in[i];
        }
        xBuf[in.length] = (byte) 0x80;
        for(int i = in.length + 1; i < fill_len - 8; i++) {
            xBuf[i] = 0x00;
        }
        byte[] bytesLen = new byte[8];
        byte[] tmp = BigInteger.valueOf(data_bit_len).toByteArray();
        for(int i = 0; i< bytesLen.length; i++) {
            bytesLen[i] = 0x00;
        }
        // The bit count's minimal bytes are right-aligned into 8 bytes, giving a 64-bit big-endian
        // length.
        System.arraycopy(tmp, 0,bytesLen,bytesLen.length - tmp.length, tmp.length);
        for(int i = fill_len -8; i< fill_len; i++) {
            xBuf[i] = bytesLen[i + 8 - fill_len];
        }
        return xBuf;
    }

    protected Word[] computeExtMsg(byte[] filledData, int position) {
        byte[] msg = new byte[64];
        System.arraycopy(filledData,position,msg,0,64);
        Word[] W = new Word[68];

        Word[] Wtemp = Word.split(msg);
        for(int j = 0; j < Wtemp.length; j++) {
            W[j] = Wtemp[j];
        }
        // Expansion: W[j] = P1(W[j-16] ^ W[j-9] ^ (W[j-3] <<< 15)) ^ (W[j-13] <<< 7) ^ W[j-6].
        for(int j = 16; j < W.length; j++) {
            W[j] = P1(W[j-16].xor(W[j-9]).xor(W[j-3].cycleLeftShift(15))).xor(W[j-13].cycleLeftShift(7)).xor(W[j-6]);
        }
        return W;
    }

    /**
     * Expects at least 68 words, since W'[j] reads W[j + 4] up to index 67.
     */
    protected Word[] computeExtMsg(Word[] W) {
        Word[] WY = new Word[64];
        for(int j = 0; j < WY.length; j++) {
            WY[j] = W[j].xor(W[j+4]);
        }
        return WY;
    }

    protected Word[] hashData(Word[] V, Word[] W, Word[] WY) {
        Word SS1 = new Word(0L);
        Word SS2 = new Word(0L);
        Word TT1 = new Word(0L);
        Word TT2 = new Word(0L);
        Word wA = V[0].clone();
        Word wB = V[1].clone();
        Word wC = V[2].clone();
        Word wD = V[3].clone();
        Word wE = V[4].clone();
        Word wF = V[5].clone();
        Word wG = V[6].clone();
        Word wH = V[7].clone();
        // T(j) is rotated by j; for j above 32, cycleLeftShift subtracts 32, so j = 40 rotates by
        // 8.
        for(int j = 0; j <= 63; j++) {
            SS1 = wA.cycleLeftShift(12).plus(wE).plus(T(j).cycleLeftShift(j)).cycleLeftShift(7);
            SS2 = SS1.xor(wA.cycleLeftShift(12));
            TT1 = FF(j,wA,wB,wC).plus(wD).plus(SS2).plus(WY[j]);
            TT2 = GG(j,wE,wF,wG).plus(wH).plus(SS1).plus(W[j]);
            wD = wC;
            wC = wB.cycleLeftShift(9);
            wB = wA;
            wA = TT1;
            wH = wG;
            wG = wF.cycleLeftShift(19);
            wF = wE;
            wE = P0(TT2);
        }
        // The round output is XORed with the input chaining value to give the next one.
        Word[] V1 = new Word[8];
        V1[0] = wA.xor(V[0]);
        V1[1] = wB.xor(V[1]);
        V1[2] = wC.xor(V[2]);
        V1[3] = wD.xor(V[3]);
        V1[4] = wE.xor(V[4]);
        V1[5] = wF.xor(V[5]);
        V1[6] = wG.xor(V[6]);
        V1[7] = wH.xor(V[7]);
        return V1;
    }

    /**
     * Writes 32 bytes at outOff, resets all state and returns 32, or returns 0 if there was
     * nothing to hash.
     */
    public int doFinal(byte[] out, int outOff) {
        byte[] bytes = doFinal();
        if(bytes != null) {
            System.arraycopy(bytes,0,out,outOff,bytes.length);
            reset();
            return getDigestSize();
        }else {
            reset();
            return 0;
        }
    }

    public void reset() {
        RV = null;
        message.reset();
    }

    public void update(byte in) {
        update(new byte[] {in});
    }

    /**
     * Copies the slice before buffering it; a len of 0 throws from update.
     */
    public void update(byte[] in, int inOff, int len) {
        byte[] tmp = new byte[len];
        System.arraycopy(in,inOff,tmp,0,len);
        update(tmp);
    }
}
