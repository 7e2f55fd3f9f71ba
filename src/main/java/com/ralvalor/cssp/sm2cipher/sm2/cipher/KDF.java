package com.ralvalor.cssp.sm2cipher.sm2.cipher;

/**
 * The SM2 key derivation function of GB/T 32918.4. The hashes of Z || ct, for a 32-bit big-endian
 * counter ct = 1, 2, 3, ..., are joined and cut to klen bytes.
 */
public class KDF {
    private BaseDigest digest;

    public KDF(BaseDigest digest) {
        this.digest = digest;
    }

    public byte[] generateKey(byte[] z, int klen) throws ServiceException {
        // With a 32-byte digest, 4096 bytes takes 128 hash rounds. A negative klen fails at the
        // array allocation. A klen of 0 returns an empty key.
        if(klen > 1024 * 4) {
            throw new ServiceException("klen must not be bigger than 1024 * 4 byte");
        }
        byte[] key = new byte[klen];
        // Z is copied once, and only the trailing 4 counter bytes change between rounds.
        byte[] zct = new byte[z.length + 4];
        System.arraycopy(z, 0, zct, 0, z.length);
        int size = digest.getDigestSize();
        // For klen 70 and a 32-byte digest, rounds ct = 1, 2, 3 copy 32, 32 and 6 bytes.
        for(int ct = 1, offset = 0; offset < klen; ct++, offset += size) {
            System.arraycopy(new Word(ct).getBytes(), 0, zct, z.length, 4);
            digest.update(zct);
            System.arraycopy(digest.doFinal(), 0, key, offset, Math.min(size, klen - offset));
        }
        return key;
    }
}
