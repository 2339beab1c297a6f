/*
 * Verifies and decrypts callback payloads. Each public method checks the SHA-1 signature over the
 * token, timestamp, nonce and ciphertext before it decrypts anything. Decryption then rejects any
 * plaintext whose trailing receiver id differs from the one given at construction. Every failure
 * is an AesException carrying its code.
 */
package com.garsavel.wxwork;

import com.garsavel.util.MathUtils;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * @description 企业微信回调消息解密（AES-256-CBC，签名为 SHA-1）.
 */
public class WXBizMsgCrypt {

    private final String token;

    /**
     * The decoded EncodingAESKey: 32 bytes used as the AES-256 key, whose first 16 bytes also
     * serve as the CBC IV.
     */
    private final byte[] aesKey;

    private final String receiveId;

    /**
     * @param token          回调 Token
     * @param encodingAesKey 回调 EncodingAESKey（43 位）
     * @param receiveId      接收方 id，即企业 id
     */
    public WXBizMsgCrypt(String token, String encodingAesKey, String receiveId) throws AesException {
        try {
            // 43 Base64 characters hold 258 bits; the appended pad character makes 44 characters,
            // which decode to 32 bytes.
            this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
        } catch (IllegalArgumentException e) {
            throw new AesException(AesException.ILLEGAL_AES_KEY, "EncodingAESKey 非法");
        }
        if (aesKey.length != 32) {
            throw new AesException(AesException.ILLEGAL_AES_KEY, "EncodingAESKey 非法");
        }
        this.token = token;
        this.receiveId = receiveId;
    }

    /**
     * @description 验证回调 URL，返回解密后的 echostr.
     */
    public String VerifyURL(String msgSignature, String timeStamp, String nonce, String echoStr) throws AesException {
        checkSignature(msgSignature, timeStamp, nonce, echoStr);
        return decrypt(echoStr);
    }

    /**
     * @description 解密回调消息，返回明文 xml.
     */
    public String DecryptMsg(String msgSignature, String timeStamp, String nonce, String postData) throws AesException {
        String encrypt;
        try {
            SAXReader reader = new SAXReader();
            //禁止 DOCTYPE 声明，防止外部实体注入
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            encrypt = reader.read(new StringReader(postData)).getRootElement().elementText("Encrypt");
        } catch (DocumentException | SAXException e) {
            throw new AesException(AesException.PARSE_XML_ERROR, "xml 解析失败");
        }
        // A root element without an Encrypt child gives null here, which is reported as a parse
        // error.
        if (encrypt == null) {
            throw new AesException(AesException.PARSE_XML_ERROR, "xml 缺少 Encrypt");
        }
        checkSignature(msgSignature, timeStamp, nonce, encrypt);
        return decrypt(encrypt);
    }

    /**
     * @description token、timestamp、nonce、密文按字符串排序拼接后求 SHA-1，与 msgSignature 比较.
     */
    private void checkSignature(String msgSignature, String timeStamp, String nonce, String encrypt) throws AesException {
        String[] array = {token, timeStamp, nonce, encrypt};
        // Sorting in natural string order means the order in which the four values arrive does not
        // matter.
        Arrays.sort(array);
        if (!MathUtils.sha1Hex(String.join("", array)).equals(msgSignature)) {
            throw new AesException(AesException.VALIDATE_SIGNATURE_ERROR, "签名验证错误");
        }
    }

    /**
     * @description 解密：16 字节随机串 + 4 字节网络序消息长度 + 消息 + receiveId，按 32 字节 PKCS#7 补位.
     */
    private String decrypt(String text) throws AesException {
        String msg;
        String fromReceiveId;
        try {
            // The padding uses 32-byte blocks, so pad values up to 32 occur, which is beyond what
            // the JCE PKCS5 scheme accepts; the padding is stripped below instead.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesKey, 0, 16));
            byte[] original = cipher.doFinal(Base64.getDecoder().decode(text));
            int pad = original[original.length - 1];
            // A last byte outside 1..32 strips nothing, so the receiver id keeps the trailing
            // bytes and the comparison sees them.
            if (pad < 1 || pad > 32) {
                pad = 0;
            }
            int length = ByteBuffer.wrap(original, 16, 4).getInt();
            msg = new String(original, 20, length, StandardCharsets.UTF_8);
            // Example: a 5-byte message and a 10-byte receiver id fill 35 bytes, padded to 64 with
            // pad 29, so the id is read from offset 25 for 64 - 29 - 25 = 10 bytes. An impossible
            // length makes these reads throw, and the catch reports that as a decryption error.
            fromReceiveId = new String(original, 20 + length, original.length - pad - 20 - length, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new AesException(AesException.DECRYPT_AES_ERROR, "aes 解密失败");
        }
        if (!fromReceiveId.equals(receiveId)) {
            throw new AesException(AesException.VALIDATE_CORPID_ERROR, "receiveId 校验错误");
        }
        return msg;
    }
}
