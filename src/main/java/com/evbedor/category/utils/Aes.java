/*
 * Builds a fresh Cipher for each call and wraps the bytes as Base64 text. Any failure, such as a
 * bad key or a malformed ciphertext, is swallowed and returned as null.
 */
package com.evbedor.category.utils;

import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding，16 字节密钥，密文为 Base64 文本；iv 为空时以密钥作 iv。
 * 出错时返回 null。
 */
public class Aes {

    public static String encrypt(String text, String key, String iv) {
        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));
            // NO_WRAP keeps the output on one line; decrypt reads with DEFAULT, which also accepts
            // wrapped input.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String text, String key, String iv) {
        try {
            byte[] data = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(text, Base64.DEFAULT));
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Key and iv are taken as UTF-8 bytes, so the key must encode to 16, 24 or 32 bytes and
        // the iv to 16 bytes. Otherwise init throws and the caller gets null.
        byte[] ivBytes = (TextUtils.isEmpty(iv) ? key : iv).getBytes("UTF-8");
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(ivBytes));
        return cipher;
    }
}
