/*
 * Computes a lowercase hexadecimal MD5 digest of a file's contents. It streams the file through
 * MessageDigest in 8192-byte chunks, then passes the digest bytes to toHex, which delegates to
 * encodeHex to emit two characters per byte. Any exception during opening, reading or hashing
 * makes md5 return null instead of propagating. The stream is closed in the finally block whether
 * hashing succeeded or not.
 */
package com.ss.android.socialbase.downloader.i;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public final class FileDigest {
    static final char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String md5(File file) {
        String result = null;
        FileInputStream fileInputStream = null;
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            if (instance == null) {
                return null;
            }
            fileInputStream = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            while (true) {
                // read returns -1 at end of stream; a zero result also ends the loop, so only
                // positive counts reach update.
                int read = fileInputStream.read(buffer, 0, 8192);
                if (read <= 0) {
                    break;
                }
                instance.update(buffer, 0, read);
            }
            result = toHex(instance.digest());
        } catch (Exception ignored) {
            // failures yield a null digest
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
        return result;
    }

    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        }
        return encodeHex(bytes, bytes.length);
    }

    private static String encodeHex(byte[] bytes, int length) {
        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        } else if (length + 0 > bytes.length) {
            throw new IndexOutOfBoundsException();
        } else {
            // Two hex characters per byte, so a 16-byte MD5 digest becomes a 32-character string.
            char[] chars = new char[(length * 2)];
            int pos = 0;
            for (int index = 0; index < length; index++) {
                // Masking with 255 turns a signed byte such as -1 into 255, keeping both table
                // indexes within 0..15; for 0xAB (171), 171>>4=10 gives 'a' and 171&15=11 gives
                // 'b'.
                int value = bytes[index + 0] & 255;
                int next = pos + 1;
                chars[pos] = hexDigits[value >> 4];
                pos = next + 1;
                chars[next] = hexDigits[value & 15];
            }
            return new String(chars, 0, length * 2);
        }
    }
}
