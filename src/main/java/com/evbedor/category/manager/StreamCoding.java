/*
 * Reads and writes cached article text with AES under a fixed key. On read, text beginning with
 * "{" is treated as plain JSON and anything else is decrypted.
 */
package com.evbedor.category.manager;

import com.evbedor.category.utils.Aes;
import com.evbedor.category.utils.Utils;

import java.io.FileInputStream;

public class StreamCoding {


    /**
     * Returns null on any read or decrypt failure instead of throwing.
     */
    public static String decodeStream(FileInputStream inputStream) {
        String jsonContent = null;
        try {
            jsonContent = Utils.readStream(inputStream);
            // 非明文 JSON 时按加密内容解密
            if (!jsonContent.startsWith("{")) {
                jsonContent = Aes.decrypt(jsonContent, "YOUR_AES_KEY_16B", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            jsonContent = null;
        }
        return jsonContent;
    }


    public static void encodeToFile(String cachePath, String jsonContent) {
        Utils.writeFile(cachePath, Aes.encrypt(jsonContent, "YOUR_AES_KEY_16B", null));
    }
}
