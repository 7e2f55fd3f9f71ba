/*
 * Checks SM3Digest against known digests. The hash of "abc" is tried through hashData of both
 * cipher classes, through whole and split updates, and through both doFinal forms. A 64-byte
 * message that pads to two blocks is also hashed, and an empty update is expected to throw.
 */
package com.ralvalor.cssp.sm2cipher.sm2.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class SM3DigestTest {
    /**
     * The SM3 digest of the three ASCII bytes "abc", 32 bytes as 64 hex digits.
     */
    static final String ABC_HASH = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";

    @Test
    public void hashesAbcThroughEveryEntry() {
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        assertEquals(ABC_HASH, ConvertUtil.bytesToHexString(new SM2Encrypt(null).hashData(abc)));
        assertEquals(ABC_HASH, ConvertUtil.bytesToHexString(new SM2EncryptGB(null).hashData(abc)));

        SM3Digest digest = new SM3Digest();
        digest.update(abc);
        assertEquals(ABC_HASH, ConvertUtil.bytesToHexString(digest.doFinal()));
        byte[] out = new byte[34];
        // With no update since the last doFinal, this call is expected to give the abc hash again,
        // writing 32 bytes from offset 2 and returning that count.
        assertEquals(32, digest.doFinal(out, 2));
        assertArrayEquals(ConvertUtil.hexStringToBytes(ABC_HASH), Arrays.copyOfRange(out, 2, 34));
    }

    @Test
    public void hashesMessageGivenInPieces() {
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        SM3Digest digest = new SM3Digest();
        digest.update(abc[0]);
        // Offset 1, length 2: the bytes "bc", so the pieces together are "abc".
        digest.update(abc, 1, 2);
        assertEquals(ABC_HASH, ConvertUtil.bytesToHexString(digest.doFinal()));
    }

    @Test
    public void hashesTwoBlockMessage() {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < 16; i++) {
            sb.append("abcd");
        }
        SM3Digest digest = new SM3Digest();
        // 64 bytes fill one block, and the padding byte 0x80 with the 8-byte length needs a
        // second.
        digest.update(sb.toString().getBytes(StandardCharsets.US_ASCII));
        assertEquals("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732",
                ConvertUtil.bytesToHexString(digest.doFinal()));
    }

    @Test(expected = RuntimeException.class)
    public void emptyInputThrows() {
        new SM3Digest().update(new byte[0]);
    }
}
