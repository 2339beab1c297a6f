/*
 * Computes the SHA-1 hex digests used for the callback and JS-SDK signatures.
 */
package com.garsavel.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @description 计算工具类.
 */
public final class MathUtils {

    private MathUtils() {
    }

    /**
     * @description 字符串 UTF-8 字节的 SHA-1 摘要（小写十六进制）.
     */
    public static String sha1Hex(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(str.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the BigInteger positive. %040x restores the leading zeros that
            // BigInteger drops, so a digest starting with byte 0x0a still gives 40 digits.
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
