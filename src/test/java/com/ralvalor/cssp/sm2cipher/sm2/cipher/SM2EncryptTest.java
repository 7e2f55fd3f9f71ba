/*
 * Checks SM2 on the recommended curve against fixed vectors: the key pair, a ciphertext from
 * another implementation in both layouts, round trips of a message with leading zero bytes,
 * odd-length hex parsing and the error cases. All tests share the fixed private key, its public
 * key and the sample ciphertexts. Failures are checked through assertThrows, which accepts any
 * RuntimeException.
 */
package com.ralvalor.cssp.sm2cipher.sm2.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvalor.cssp.sm2cipher.ec.ECCurve;
import com.ralvalor.cssp.sm2cipher.ec.ECPoint;
import com.ralvalor.cssp.sm2cipher.ec.NamedEllipse;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class SM2EncryptTest {
    static final byte[] PRIKEY = ConvertUtil.hexStringToBytes(
            "3945208f7b2144b13f36e38ac6d39f95889393692860b51a42fb81ef4df7c5b8");
    /**
     * 0x04 || X || Y, 65 bytes, equal to G times PRIKEY, as the first test checks.
     */
    static final byte[] PUBKEY = ConvertUtil.hexStringToBytes(
            "0409f9df311e5421a150dd7d161e4bc5c672179fad1833fc076bb08ff356f35020"
            + "ccea490ce26775a52dc6ea718cc1aa600aed05fbf35e084a6632f6072da9ad13");
    static final byte[] PLAIN = "encryption standard".getBytes(StandardCharsets.US_ASCII);
    // A ciphertext made by another SM2 implementation, C1 || C2 || C3 and in the GB layout.
    static final byte[] CIPHER = ConvertUtil.hexStringToBytes(
            "0402f0936198fb09243b3d7523bd9e205b9b41f7f0ae735674d94b5a6a1346409e"
            + "f88915b0b49045fd46c55311ea9f8ab61e580e33c7d32f1d00223f8385c52ddd"
            + "1d42068c1de1dde5b696ee880c321aadc9a98c"
            + "36ad043dc69c1b9560f0955f274479d9b1cf04b868e0a11a33caf54af79e5909");
    /**
     * Bare X || Y (64 bytes, no 0x04), then C3 (32 bytes), a 4-byte big-endian length 0x13 = 19
     * (the length of PLAIN), then C2 (19 bytes); CIPHER holds the same C1, C2 and C3 as 0x04 || C1
     * || C2 || C3.
     */
    static final byte[] CIPHER_GB = ConvertUtil.hexStringToBytes(
            "02f0936198fb09243b3d7523bd9e205b9b41f7f0ae735674d94b5a6a1346409e"
            + "f88915b0b49045fd46c55311ea9f8ab61e580e33c7d32f1d00223f8385c52ddd"
            + "36ad043dc69c1b9560f0955f274479d9b1cf04b868e0a11a33caf54af79e5909"
            + "00000013" + "1d42068c1de1dde5b696ee880c321aadc9a98c");
    /**
     * The leading zero bytes must come back from decryption unchanged, and the length checks count
     * them too.
     */
    static final byte[] LEADING_ZEROS = {0, 0, 1, 2, 3};

    @Test
    public void publicKeyIsGeneratorTimesPrivateKey() {
        NamedEllipse ellipse = new NamedEllipse();
        ECCurve curve = new ECCurve.Fp(ellipse.getQ(), ellipse.getA(), ellipse.getB());
        ECPoint g = new ECPoint.Fp(curve, ellipse.getGx(), ellipse.getGy());
        assertArrayEquals(PUBKEY, g.multiply(new BigInteger(1, PRIKEY)).getEncoded());
        // The bitLength of 0 is 0, so multiply's loop never runs and its start value, infinity, is
        // returned.
        assertTrue(g.multiply(BigInteger.ZERO).isInfinity());
        // n G is (n - 1) G, the negative of G, added to G.
        BigInteger n = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
        // Reaching infinity here goes through add's branch for equal x and different y.
        assertTrue(g.multiply(n).isInfinity());
    }

    @Test
    public void decryptsOtherImplementationsCiphertext() {
        assertArrayEquals(PLAIN, new SM2Encrypt(null).privateKeyDecrypt(CIPHER, PRIKEY));
        assertArrayEquals(PLAIN, new SM2EncryptGB(null).privateKeyDecrypt(CIPHER_GB, PRIKEY));
    }

    @Test
    public void roundTrip() {
        SM2Encrypt sm2 = new SM2Encrypt(null);
        byte[] cipher = sm2.pubkeyEncrypt(LEADING_ZEROS, PUBKEY);
        // A 65-byte C1, then C2 as long as the message, then a 32-byte C3: 65 + 5 + 32 = 102.
        assertEquals(65 + LEADING_ZEROS.length + 32, cipher.length);
        assertEquals(0x04, cipher[0]);
        assertArrayEquals(LEADING_ZEROS, sm2.privateKeyDecrypt(cipher, PRIKEY));
    }

    @Test
    public void roundTripGB() {
        SM2EncryptGB sm2 = new SM2EncryptGB(null);
        byte[] cipher = sm2.pubkeyEncrypt(LEADING_ZEROS, PUBKEY);
        // 64 + 32 + 4 + 5 = 105, and the 4 bytes from index 96 hold the message length 5,
        // big-endian.
        assertEquals(100 + LEADING_ZEROS.length, cipher.length);
        assertArrayEquals(new byte[] {0, 0, 0, 5}, Arrays.copyOfRange(cipher, 96, 100));
        assertArrayEquals(LEADING_ZEROS, sm2.privateKeyDecrypt(cipher, PRIKEY));
    }

    @Test
    public void oddLengthHexReadsWithLeadingZero() {
        // GB C1 coordinates come from BigInteger.toString(16), odd in length when the top digit is 0.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xbc}, ConvertUtil.hexStringToBytes("abc"));
    }

    @Test
    public void errorPaths() {
        SM2Encrypt sm2 = new SM2Encrypt(null);
        SM2EncryptGB gb = new SM2EncryptGB(null);
        assertNull(sm2.pubkeyEncrypt(null, PUBKEY));
        assertNull(gb.pubkeyEncrypt(new byte[0], PUBKEY));
        // 97 = 65 + 32 bytes, which leaves no room for C2.
        assertThrows(() -> sm2.privateKeyDecrypt(Arrays.copyOf(CIPHER, 97), PRIKEY));
        // 100 bytes keep C1, C3 and a length field that says 19, but no C2.
        assertThrows(() -> gb.privateKeyDecrypt(Arrays.copyOf(CIPHER_GB, 100), PRIKEY));
        byte[] changed = CIPHER.clone();
        // Byte 70 lies in C2 (bytes 65 to 83), so the altered ciphertext must be rejected rather
        // than decrypted.
        changed[70] ^= 1;
        assertThrows(() -> sm2.privateKeyDecrypt(changed, PRIKEY));
        byte[] changedGB = CIPHER_GB.clone();
        // In the GB layout byte 70 lies in C3 (bytes 64 to 95).
        changedGB[70] ^= 1;
        assertThrows(() -> gb.privateKeyDecrypt(changedGB, PRIKEY));
        // 4097 is one past the 1024 * 4 bytes that KDF accepts for klen.
        assertThrows(() -> sm2.pubkeyEncrypt(new byte[4097], PUBKEY));
        // X || Y without its 0x04 prefix, 64 bytes, a form ECCurve.Fp.decodePoint rejects.
        assertThrows(() -> gb.pubkeyEncrypt(PLAIN, Arrays.copyOfRange(PUBKEY, 1, 65)));
    }

    /**
     * Only a RuntimeException counts; a Runnable can't throw checked exceptions, and an Error
     * passes through and fails the test.
     */
    private static void assertThrows(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            return;
        }
        // Reached only when call returned normally.
        fail("expected a RuntimeException");
    }
}
