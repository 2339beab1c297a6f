/*
 * A checked exception that carries one of the numeric codes below. WXBizMsgCrypt throws it for
 * each way a callback can fail: the key, the XML, the signature, the decryption or the receiver
 * check.
 */
package com.garsavel.wxwork;

/**
 * @description 企业微信回调加解密异常.
 */
public class AesException extends Exception {

    public static final int VALIDATE_SIGNATURE_ERROR = -40001;
    public static final int PARSE_XML_ERROR = -40002;
    public static final int ILLEGAL_AES_KEY = -40004;
    public static final int VALIDATE_CORPID_ERROR = -40005;
    public static final int DECRYPT_AES_ERROR = -40007;

    private final int code;

    public AesException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
