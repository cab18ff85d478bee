package app.cloud.auth;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5 with Base64 text, as the decommission check reply is encrypted. The key is the
 * SHA-256 of the key text, cut to the given size in bits; the IV is given.
 */
public class AesCrypt {

    public final SecretKeySpec key;
    public final IvParameterSpec iv;

    public AesCrypt(String key, int bits, byte[] iv) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        this.key = new SecretKeySpec(Arrays.copyOf(hash, bits / 8), "AES");
        this.iv = new IvParameterSpec(iv, 0, 16);
    }

    /**
     * The SHA-256 of seed followed by key: 32 bytes, of which the caller takes its IV.
     */
    public static byte[] createKeyIv(String seed, String key) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest((seed + key).getBytes(StandardCharsets.UTF_8));
    }

    public String encrypt(String plainText) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public String decrypt(String base64Text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        return new String(cipher.doFinal(Base64.decode(base64Text, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
