/*
 * Offers two RSA public-key encryption paths with PKCS#1 v1.5 padding. One builds the key from
 * decimal modulus and exponent strings and returns uppercase hex. The other uses a key set earlier
 * by loadPublicKey from Base64 X.509 data and returns Base64. loadPublicKey must run before
 * encryptWithRSA, and that key is held in one static field shared by all callers.
 */
package com.ralvelix.umarksdk.utils;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;

/**
 * RSA加密算法工具类
 */

public class RSAUtil2 {
    /**
     * Decimal modulus that the one-argument RSAEnCrypto uses together with PUBLIC_E.
     */
    private static final String RSAMOD = "9446975077577915259011074484362631336959847878979744841824112327212841217175239862620933003732561807083079816738401533735419657074389096559127020850161131";
    private static final String PUBLIC_E = "65537";

    public final static String pub_key_hand = "305C300D06092A864886F70D0101010500034B003048024100B45FDA308CB09152CE496D971128DDC4426BADEAD32AE36CE5BAA601DCB655536F71E038AB27AA025ED7B959D0A58388E3B120ACC8EF3CF2CF991006E6B8A5EB0203010001";


    public static String RSAEnCrypto(String strToEncrypto, String pub_e, String pub_mod) {
        String retStr = null;
        try {
            // new BigInteger parses base-10 text, so both strings must be decimal; any parse, key
            // or cipher failure is caught below and the method returns null.
            BigInteger mod = new BigInteger(pub_mod);
            BigInteger e = new BigInteger(pub_e);
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(mod, e);
            KeyFactory keyfactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyfactory.generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // getBytes uses the platform default charset; input longer than the key size minus the
            // 11 padding bytes makes doFinal throw, which also gives null.
            byte[] enBytes = cipher.doFinal(strToEncrypto.getBytes());
            // 转为大写十六进制字符串
            StringBuffer buffer = new StringBuffer();
            String tempStr;
            for (int i = 0; i < enBytes.length; i++) {
                // Masking turns a signed byte into 0–255: byte -1 gives "ff" and ends as "FF", and
                // byte 10 gives "a", padded to "0A".
                tempStr = Integer.toHexString(enBytes[i] & 0xff);
                if (tempStr.length() == 1) {
                    tempStr = '0' + tempStr;
                }
                buffer.append(tempStr.toUpperCase(Locale.getDefault()));
            }
            retStr = buffer.toString();
            return retStr;
        } catch (Exception e1) {
        }
        return retStr;
    }


    public static String RSAEnCrypto(String strToEncrypto) {
        return RSAEnCrypto(strToEncrypto, PUBLIC_E, RSAMOD);
    }


    // <<<<<<<<<<<<<<<<<< load public key and do the encrypt
    private static RSAPublicKey publicKey = null;

    public static void loadPublicKey(String publicKeyStr) {
        try {
            // On any decode or key failure the exception is logged and publicKey keeps whatever
            // value it had before.
            byte[] buffer = Base64.decode(publicKeyStr, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            LogUtils.output("异常断点","keySpec");
            publicKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.output("异常","公钥不合法");
        }
    }

    public static String encryptWithRSA(String plainData) throws Exception {
        if (publicKey == null) {
            // Fails fast when loadPublicKey has not yet produced a key.
            throw new NullPointerException("encrypt PublicKey is null !");
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] output = cipher.doFinal(plainData.getBytes("utf-8"));
        // Base64.DEFAULT inserts line breaks, so the result can contain newlines.
        return Base64.encodeToString(output, Base64.DEFAULT);
    }
}
