/*
 * Derives a public key by multiplying the SM2 base point by a fixed private key. It then runs the
 * first command-line argument through SM2Encrypt and SM2EncryptGB, printing each ciphertext in hex
 * next to its decryption, and finally prints the message's hash.
 */
import com.ralvalor.cssp.sm2cipher.ec.ECCurve;
import com.ralvalor.cssp.sm2cipher.ec.ECPoint;
import com.ralvalor.cssp.sm2cipher.ec.NamedEllipse;
import com.ralvalor.cssp.sm2cipher.sm2.cipher.ConvertUtil;
import com.ralvalor.cssp.sm2cipher.sm2.cipher.SM2Encrypt;
import com.ralvalor.cssp.sm2cipher.sm2.cipher.SM2EncryptGB;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Encrypts the first argument in both ciphertext layouts, decrypts it back and hashes it with SM3.
 */
public class Sm2Example {
    public static void main(String[] args) {
        // At least one argument is needed; with none, args[0] throws
        // ArrayIndexOutOfBoundsException.
        byte[] message = args[0].getBytes(StandardCharsets.UTF_8);
        // The 32 bytes are read below as an unsigned integer, so a set top bit can't make the
        // scalar negative.
        byte[] prikey = ConvertUtil.hexStringToBytes("3945208f7b2144b13f36e38ac6d39f95889393692860b51a42fb81ef4df7c5b8");

        NamedEllipse ellipse = new NamedEllipse();
        ECCurve curve = new ECCurve.Fp(ellipse.getQ(), ellipse.getA(), ellipse.getB());
        ECPoint g = new ECPoint.Fp(curve, ellipse.getGx(), ellipse.getGy());
        // The public key is d times G in the form 0x04 || X || Y, 65 bytes for this 32-byte field,
        // which is the form both cipher classes take it in.
        byte[] pubkey = g.multiply(new BigInteger(1, prikey)).getEncoded();
        System.out.println("public key:    " + ConvertUtil.bytesToHexString(pubkey));

        SM2Encrypt sm2 = new SM2Encrypt(null);
        byte[] cipher = sm2.pubkeyEncrypt(message, pubkey);
        System.out.println("C1||C2||C3:    " + ConvertUtil.bytesToHexString(cipher));
        System.out.println("decrypted:     " + new String(sm2.privateKeyDecrypt(cipher, prikey), StandardCharsets.UTF_8));

        SM2EncryptGB gb = new SM2EncryptGB(null);
        byte[] cipherGB = gb.pubkeyEncrypt(message, pubkey);
        System.out.println("GB layout:     " + ConvertUtil.bytesToHexString(cipherGB));
        System.out.println("decrypted:     " + new String(gb.privateKeyDecrypt(cipherGB, prikey), StandardCharsets.UTF_8));

        // hashData is an instance method, so the SM2Encrypt object is reused here; it gives 32
        // bytes, 64 hex digits.
        System.out.println("SM3:           " + ConvertUtil.bytesToHexString(sm2.hashData(message)));
    }
}
