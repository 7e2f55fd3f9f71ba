/*
 * Does the same SM2 encryption and decryption as SM2Encrypt, but orders the ciphertext as C1 || C3
 * || length || C2. Here C1 is the bare 64-byte x || y and a 4-byte big-endian field holds the
 * message length. Encryption draws k until the KDF keystream is nonzero, XORs it into the message
 * and hashes x2 || M || y2 with SM3. Decryption restores the 0x04 prefix on C1, derives the same
 * keystream from d·C1 and returns the message only when the recomputed hash matches C3. The one
 * SM3Digest per instance serves the KDF, both hashes and hashData, so calls on one instance must
 * not overlap.
 */
package com.ralvalor.cssp.sm2cipher.sm2.cipher;

import com.ralvalor.cssp.sm2cipher.ec.ECCurve;
import com.ralvalor.cssp.sm2cipher.ec.ECPoint;
import com.ralvalor.cssp.sm2cipher.ec.IntegerConverter;
import com.ralvalor.cssp.sm2cipher.ec.NamedEllipse;
import com.ralvalor.cssp.sm2cipher.ec.RandomGen;

import java.math.BigInteger;
import java.security.MessageDigest;

public class SM2EncryptGB {
    private NamedEllipse namedEllipse = new NamedEllipse();
    /**
     * Each doFinal empties this digest's buffer, so each hash covers only the bytes updated just
     * before it.
     */
    private SM3Digest digest;

    public SM2EncryptGB(NamedEllipse namedEllipse) {
        if(namedEllipse == null) {
            namedEllipse = new NamedEllipse();
        }
        this.namedEllipse = namedEllipse;
        digest = new SM3Digest();
    }

    /**
     * Output layout: C1 (x || y, 64 bytes) || C3 (digest) || length (4 bytes, big-endian) || C2.
     */
    public byte[] pubkeyEncrypt(byte[] plainText, byte[] pubkey) {
        // Null or empty plaintext returns null rather than throwing.
        if(plainText == null || plainText.length <= 0 ) {
            return null;
        }
        ECCurve eCurve = new ECCurve.Fp(namedEllipse.getQ(), namedEllipse.getA(), namedEllipse.getB());
        KDF kdf = new KDF(digest);
        IntegerConverter converter = new IntegerConverter();
        int klen = plainText.length;
        // M is parsed from the hex string form of plainText, base 16.
        BigInteger M = new BigInteger(ConvertUtil.bytesToHexString(plainText),16);
        byte[] kP = null;
        byte[] C = null;
        byte[] C1 = new byte[64];
        byte[] C2 = null;
        byte[] C3 = null;

        byte[] temp = null;
        byte[] tempT = null;
        byte[] temp_hash = null;
        byte[] x = null;
        byte[] y = null;
        byte[] cipherLength = int2Bytes(klen);
        ECPoint G = new ECPoint.Fp(eCurve, namedEllipse.getGx(),namedEllipse.getGy());
        ECPoint P = eCurve.decodePoint(pubkey);

        do {
            BigInteger k = RandomGen.randomGenerate();
            while(k.signum() < 0) {
                k = RandomGen.randomGenerate();
            }

            ECPoint pointC1 = G.multiply(k);
            x = ConvertUtil.hexStringToBytes(pointC1.getX().toBigInteger().toString(16));
            y = ConvertUtil.hexStringToBytes(pointC1.getY().toBigInteger().toString(16));

            // Each coordinate is right-aligned in its 32-byte half of C1, at offsets 32 - x.length
            // and 64 - y.length.
            System.arraycopy(x,0,C1,32-x.length,x.length);
            System.arraycopy(y,0,C1,32+(32-y.length),y.length);

            // S = h·P does not depend on k, so a public key that fails here fails on the first
            // pass.
            ECPoint pointS = P.multiply(namedEllipse.getH());
            if(pointS.isInfinity()) {
                throw new RuntimeException("fatal error when encrypt data. reason: S is infinity point");
            }
            ECPoint point2 = P.multiply(k);
            temp = point2.getEncoded();
            // Dropping the encoding's first byte leaves x2 || y2 as the KDF input.
            kP = new byte[temp.length-1];
            System.arraycopy(temp,1,kP,0,kP.length);
            try {
                tempT = kdf.generateKey(kP,klen);
            } catch (ServiceException e) {
                e.printStackTrace();
                throw new RuntimeException("fatal error when encrypt data. reason: data to be encrypted is too large, " +
                        "the max length can only be 1024 * 4 byte");
            }

        } while(isAllZero(tempT));

        BigInteger t = new BigInteger(1,tempT);
        C2 = converter.integerToBytes(M.xor(t),klen);

        // hash input: x2 || M || y2
        temp_hash = new byte[kP.length + klen];
        // The hash input is x2 || M || y2; with klen 3, M sits at bytes 32..34.
        System.arraycopy(kP,0,temp_hash,0,kP.length/2);
        System.arraycopy(plainText,0,temp_hash,kP.length/2,klen);
        System.arraycopy(kP,kP.length/2,temp_hash,kP.length/2 + klen, kP.length/2);
        digest.update(temp_hash);
        C3 = digest.doFinal();

        // The total is 64 + 32 + 4 + klen, so a 10-byte message gives 110 bytes.
        C = new byte[64 + klen + digest.getDigestSize() + 4];
        System.arraycopy(C1, 0, C, 0, 64);
        System.arraycopy(C3, 0, C, 64, digest.getDigestSize());
        // The length field sits between C3 and C2, at offsets 96..99.
        System.arraycopy(cipherLength,0,C,64 + digest.getDigestSize(),4);
        System.arraycopy(C2, 0, C, 64 + digest.getDigestSize() + 4, klen);

        return C;
    }

    public byte[] privateKeyDecrypt(byte[] cipherText, byte[] prikey) {
        // 100 = 64 + 32 + 4, so at least one byte of C2 must follow the fixed fields.
        if(cipherText == null || cipherText.length <= 100) {
            throw new RuntimeException("fatal error when decrypt data. reason: cipher data is empty");
        }
        ECCurve eCurve = new ECCurve.Fp(namedEllipse.getQ(), namedEllipse.getA(), namedEllipse.getB());
        KDF kdf = new KDF(digest);

        IntegerConverter converter = new IntegerConverter();
        // klen comes from the total length; the stored length field at 96..99 is not read.
        int klen = cipherText.length - 64 - digest.getDigestSize() - 4;
        // d is parsed from the hex string form of prikey.
        BigInteger d = new BigInteger(ConvertUtil.bytesToHexString(prikey),16);

        byte[] C1 = new byte[65];
        byte[] C2 = new byte[klen];
        byte[] C3 = new byte[digest.getDigestSize()];

        byte[] temp_hash = null;
        byte[] temp_t = new byte[klen];
        byte[] tempM = new byte[klen];
        byte[] dC1 = new byte[64];
        // Restoring the 0x04 prefix rebuilds the 65-byte uncompressed form for decodePoint; C2
        // starts at 100, after C3 and the length field.
        C1[0] = 0x04;
        System.arraycopy(cipherText,0,C1,1,64);
        System.arraycopy(cipherText,64,C3,0,digest.getDigestSize());
        System.arraycopy(cipherText,100,C2,0,klen);
        ECPoint pointC1 = eCurve.decodePoint(C1);
        ECPoint pointS = pointC1.multiply(namedEllipse.getH());
        if(pointS.isInfinity()) {
            throw new RuntimeException("fatal error when decrypt data. reason: S is infinity point");
        }

        ECPoint point2 = pointC1.multiply(d);
        // Skipping the prefix byte gives x2 || y2, matching kP on the encrypting side when the
        // keys pair.
        System.arraycopy(point2.getEncoded(), 1, dC1, 0, 64);
        try {
            temp_t = kdf.generateKey(dC1, klen);
        }catch (ServiceException e) {
            e.printStackTrace();
            throw new RuntimeException("atal error when encrypt data. reason: data to be decrypted is too large");
        }
        // The encrypt loop never emits an all-zero t, so this ciphertext cannot have come from it.
        if(isAllZero(temp_t)) {
            throw new RuntimeException("fatal error when decrypt data. reason: t is all zero");
        }
        BigInteger t = new BigInteger(1, temp_t);
        BigInteger M = new BigInteger(1, C2).xor(t);
        tempM = converter.integerToBytes(M,klen);
        temp_hash = new byte[64 + klen];
        System.arraycopy(dC1,0,temp_hash,0,32);
        System.arraycopy(tempM,0,temp_hash,32,klen);
        System.arraycopy(dC1,32,temp_hash,32 + klen,32);
        digest.update(temp_hash);
        byte[] u = digest.doFinal();
        // The message is returned only when SM3(x2 || M || y2) equals C3; otherwise the call
        // throws.
        if(MessageDigest.isEqual(u, C3)) {
            return tempM;
        }else {
            throw new RuntimeException("fatal error when decrypt data. reason: decrypt data failure");
        }
    }

    /**
     * One-shot SM3 of the given bytes; null or empty input throws from update.
     */
    public byte[] hashData(byte[] bytes) {
        digest.update(bytes);
        return digest.doFinal();
    }


    private boolean isAllZero(byte[] bytes) {
        for(int i = 0; i < bytes.length; i++) {
            if(bytes[i] != 0) {
                return false;
            }
        }
        return true;
    }
    /**
     * Packs the int big-endian, high byte first; 300 becomes 00 00 01 2C.
     */
    private byte[] int2Bytes(int length) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte)(length >> 24);
        bytes[1] = (byte)(length >> 16);
        bytes[2] = (byte)(length >> 8);
        bytes[3] = (byte)(length);
        return bytes;
    }
}
