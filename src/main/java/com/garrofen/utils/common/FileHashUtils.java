package com.garrofen.utils.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 as 32 lower-case hex digits. The MD5 of a download URL is the key that names its task, its
 * broadcasts and its file (key + ".apk" or ".zip"), so every name below gives the same key for the
 * same URL. The MD5 of a file's bytes is what uploads send as the file's md5.
 */
public class FileHashUtils {

    public static String computeHash(String url) throws IOException {
        return getMd5(url);
    }

    public static String getHash(String url) throws IOException {
        return getMd5(url);
    }

    public static String hash(String url) throws IOException {
        return getMd5(url);
    }

    public static String checksum(String url) throws IOException {
        return getMd5(url);
    }

    public static String computeHash(File file) throws IOException {
        MessageDigest md = md5();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        return toHex(md.digest());
    }

    /** MD5 of the text itself (not of a file at that path); "" for null. */
    public static String getMd5(String text) {
        return toHex(md5().digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
    }

    /** MD5 of the file's bytes, or null when it cannot be read. */
    public static String getMd5(File file) {
        try {
            return computeHash(file);
        } catch (IOException e) {
            return null;
        }
    }

    public static String getFileMd5(File file) {
        return getMd5(file);
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
