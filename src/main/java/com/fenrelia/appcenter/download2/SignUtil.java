/*
 * Builds request signatures as lower-case hex MD5 digests; signApp builds the text to sign from a
 * merchant's numbers and key.
 */
package com.fenrelia.appcenter.download2;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 请求签名
 */
public class SignUtil {

    /**
     * The MD5 of the text's UTF-8 bytes, as 32 lower-case hex digits.
     */
    public static String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // & 0xff maps a negative byte into 0 to 255, so -1 prints as "ff"; %02x pads 0x0a
                // to "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs a merchant's app: the MD5 of merchant id, app id and app key written one after another.
     */
    public static String signApp(int merchantId, long appId, String appKey) {
        // The "" makes this string concatenation instead of adding the numbers: 7, 101 and "k"
        // sign "7101k".
        return sign(merchantId + "" + appId + appKey);
    }
}
