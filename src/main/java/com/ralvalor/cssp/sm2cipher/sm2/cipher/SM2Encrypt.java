/*
 * Encrypts and decrypts with SM2 public-key encryption over the curve in a NamedEllipse, giving
 * ciphertext laid out as C1 || C2 || C3. Encryption picks a random k and derives the shared point
 * k·P. KDF stretches that point's coordinates into a keystream t, which is XORed with the message
 * to give C2, and SM3 over x2 || M || y2 gives C3. Decryption gets the same point as d·C1 and
 * checks the hash before returning the message. One SM3Digest per instance serves the KDF, both
 * hashes and hashData, and it buffers input between update and doFinal, so calls on one instance
 * must run one at a time.
 */
package com.ralvalor.cssp.sm2cipher.sm2.cipher;

import com.ralvalor.cssp.sm2cipher.ec.ECCurve;
import com.ralvalor.cssp.sm2cipher.ec.ECPoint;
import com.ralvalor.cssp.sm2cipher.ec.IntegerConverter;
import com.ralvalor.cssp.sm2cipher.ec.NamedEllipse;
import com.ralvalor.cssp.sm2cipher.ec.RandomGen;

import java.math.BigInteger;
import java.security.MessageDigest;

public class SM2Encrypt {
    private NamedEllipse namedEllipse = new NamedEllipse();
    /**
     * Each doFinal empties this digest's buffer, so every hash here covers only the bytes updated
     * just before it.
     */
    private SM3Digest digest;

    /**
     * A null curve falls back to a default NamedEllipse.
     */
    public SM2Encrypt(NamedEllipse namedEllipse) {
        if(namedEllipse == null) {
            namedEllipse = new NamedEllipse();
        }
        this.namedEllipse = namedEllipse;
        digest = new SM3Digest();
    }

    /**
     * Output layout: C1 (0x04 || x || y, 65 bytes) || C2 (klen bytes) || C3 (digest).
     */
    public byte[] pubkeyEncrypt(byte[] plainText, byte[] pubkey) {
        // Null or empty plaintext returns null rather than throwing, so callers must check the
        // result.
        if(plainText == null || plainText.length <= 0 ) {
            return null;
        }
        ECCurve eCurve = new ECCurve.Fp(namedEllipse.getQ(), namedEllipse.getA(), namedEllipse.getB());
        KDF kdf = new KDF(digest);
        IntegerConverter converter = new IntegerConverter();
        int klen = plainText.length;
        // M is the plaintext's unsigned integer value; the XOR below works on integers and is
        // converted back to klen bytes.
        BigInteger M = new BigInteger(1, plainText);
        byte[] kP = null;
        byte[] C = null;
        byte[] C1 = new byte[65];
        byte[] C2 = null;
        byte[] C3 = null;

        byte[] temp = null;
        byte[] tempT = null;
        byte[] temp_hash = null;

        ECPoint G = new ECPoint.Fp(eCurve, namedEllipse.getGx(),namedEllipse.getGy());
        ECPoint P = eCurve.decodePoint(pubkey);
        // The prefix is set once, outside the loop, because each retry overwrites only the 64
        // coordinate bytes.
        C1[0] = 0x04;
        do {
            BigInteger k = RandomGen.randomGenerate();
            while(k.signum() < 0) {
                k = RandomGen.randomGenerate();
            }

            ECPoint pointC1 = G.multiply(k);
            // x1 and y1 go into 32-byte fields at offsets 1 and 33.
            System.arraycopy(converter.integerToBytes(pointC1.getX().toBigInteger(),32),0,C1,1,32);
            System.arraycopy(converter.integerToBytes(pointC1.getY().toBigInteger(),32),0,C1,1+32,32);
            // S = h·P does not depend on k, so a public key that fails this check fails on the
            // first pass.
            ECPoint pointS = P.multiply(namedEllipse.getH());
            if(pointS.isInfinity()) {
                throw new RuntimeException("fatal error when encrypt data. reason: S is infinity point");
            }
            ECPoint point2 = P.multiply(k);
            temp = point2.getEncoded();
            // Dropping the first byte of the encoding leaves x2 || y2, the KDF input.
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
        // Example: with klen 3 and a 64-byte kP, x2 fills 0..31, M fills 32..34 and y2 fills
        // 35..66.
        System.arraycopy(kP,0,temp_hash,0,kP.length/2);
        System.arraycopy(plainText,0,temp_hash,kP.length/2,klen);
        System.arraycopy(kP,kP.length/2,temp_hash,kP.length/2 + klen, kP.length/2);
        digest.update(temp_hash);
        C3 = digest.doFinal();

        // The total is 65 + klen + 32, so a 10-byte message gives 107 bytes.
        C = new byte[65 + klen + digest.getDigestSize()];
        System.arraycopy(C1, 0, C, 0, 65);
        System.arraycopy(C2, 0, C, 65, klen);
        System.arraycopy(C3, 0, C, 65 + klen, digest.getDigestSize());
        return C;
    }

    public byte[] privateKeyDecrypt(byte[] cipherText, byte[] prikey) {
        // Input of 97 bytes or less is rejected, so klen below is at least 1.
        if(cipherText == null || cipherText.length <= 97) {
            throw new RuntimeException("fatal error when decrypt data. reason: cipher data is empty");
        }
        ECCurve eCurve = new ECCurve.Fp(namedEllipse.getQ(), namedEllipse.getA(), namedEllipse.getB());
        KDF kdf = new KDF(digest);

        IntegerConverter converter = new IntegerConverter();
        int klen = cipherText.length - 65 - digest.getDigestSize();
        // The private key bytes are read as an unsigned integer d.
        BigInteger d = new BigInteger(1, prikey);

        byte[] C1 = new byte[65];
        byte[] C2 = new byte[klen];
        byte[] C3 = new byte[digest.getDigestSize()];

        byte[] temp_hash = null;
        byte[] temp_t = new byte[klen];
        byte[] tempM = new byte[klen];
        byte[] dC1 = new byte[64];
        System.arraycopy(cipherText,0,C1,0,65);
        System.arraycopy(cipherText,65,C2,0,klen);
        System.arraycopy(cipherText,65 + klen,C3,0,digest.getDigestSize());
        ECPoint pointC1 = eCurve.decodePoint(C1);
        ECPoint pointS = pointC1.multiply(namedEllipse.getH());
        if(pointS.isInfinity()) {
            throw new RuntimeException("fatal error when decrypt data. reason: S is infinity point");
        }

        ECPoint point2 = pointC1.multiply(d);
        // Skipping the prefix byte of d·C1 gives x2 || y2, which equals kP on the encrypting side
        // when d matches the public key, so KDF yields the same t.
        System.arraycopy(point2.getEncoded(), 1, dC1, 0, 64);
        try {
            temp_t = kdf.generateKey(dC1, klen);
        }catch (ServiceException e) {
            e.printStackTrace();
            throw new RuntimeException("atal error when encrypt data. reason: data to be decrypted is too large");
        }
        // pubkeyEncrypt never emits an all-zero t, so this ciphertext cannot have come from it.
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
        // The message is returned only when SM3(x2 || M || y2) matches C3; a wrong key or altered
        // ciphertext leads to the exception.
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


    /**
     * Returns true for an empty array.
     */
    private boolean isAllZero(byte[] bytes) {
        for(int i = 0; i < bytes.length; i++) {
            if(bytes[i] != 0) {
                return false;
            }
        }
        return true;
    }
}
