package com.galneno.controls.objects;

import android.util.Base64;

import com.galneno.controls.statics.ErrorHandler;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

// AES/CBC with a key derived (PBKDF2) from a key text and a salt
public class Encryption {

    private final SecretKeySpec secret;
    private final IvParameterSpec iv;

    private Encryption(SecretKeySpec secret, byte[] iv) {
        this.secret = secret;
        this.iv = new IvParameterSpec(iv);
    }

    public static Encryption getDefault(String key, String salt, byte[] iv) {
        try {
            PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 1000, 256);
            byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return new Encryption(new SecretKeySpec(bytes, "AES"), iv);
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        return null;
    }

    public String encryptOrNull(String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret, iv);
            return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception ex) { return null; }
    }

    public String decryptOrNull(String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret, iv);
            return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception ex) { return null; }
    }
}
