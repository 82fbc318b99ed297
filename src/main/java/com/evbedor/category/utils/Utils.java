/*
 * Reads a whole stream as UTF-8 text and writes text to a file as UTF-8.
 */
package com.evbedor.category.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    public static String readStream(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // All bytes are collected before decoding, so a multi-byte character split across two
            // reads still decodes correctly.
            while ((len = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            // The stream is closed here even when a read fails, so callers must not reuse it.
            inputStream.close();
        }
    }

    public static void writeFile(String path, String content) {
        try {
            // Creates the file or truncates an existing one; an IOException is rethrown unchecked.
            FileOutputStream out = new FileOutputStream(path);
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
