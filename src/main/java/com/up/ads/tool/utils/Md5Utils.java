package com.up.ads.tool.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Utils {

    /**
     * The hex MD5 of what is left in the stream, read to its end.
     *
     * @param close whether to close the stream afterwards; false leaves it open for a reset()
     */
    public static String fileMd5(InputStream in, boolean close) throws IOException {
        try {
            // A missing MD5 algorithm is rethrown as IOException, so callers handle one exception
            // type.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // The mask keeps negative bytes from sign-extending. For example, byte -1 gives
                // "ff", not "ffffffff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            // When close is true, the stream is closed even if reading throws.
            if (close) {
                in.close();
            }
        }
    }

    /**
     * Opens the file and always closes it.
     */
    public static String fileMd5(File file) throws IOException {
        return fileMd5(new FileInputStream(file), true);
    }
}
