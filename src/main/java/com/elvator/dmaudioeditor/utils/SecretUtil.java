/*
 * Decodes Base64 strings by XOR with a one-byte salt combined with the signature bytes of the
 * app's signing certificate, which are loaded once into a static cache. getSaltValue folds an int
 * into that salt byte. decodeStr fills the cache through getSecretBytes on first use.
 */
package com.elvator.dmaudioeditor.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.support.Base64;
import com.elvator.support.Fusion;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SecretUtil {

    public static final byte initSalt = 0X58;

    public static byte[] secretBytes = null;

    /**
     * XORs the seed 0x58 with the four big-endian bytes of the int. For 0x01020304 the bytes fold
     * to 0x04 and the salt is 0x5C.
     */
    public static byte getSaltValue(int defaultValue) {
        byte[] array = new byte[4];
        array[0] = (byte) (defaultValue >> 24);
        array[1] = (byte) (defaultValue >> 16);
        array[2] = (byte) (defaultValue >> 8);
        array[3] = (byte) defaultValue;
        int salt = initSalt;
        for (byte anArray : array) {
            salt = salt ^ anArray;
        }

        return (byte) salt;
    }

    public static String decodeStr(String encrptedStr, byte salt) {
        if (Fusion.isEmpty(encrptedStr)) {
            return null;
        }

        if (secretBytes == null) {
            getSecretBytes(AEApplication.getInstance());
        }

        byte[] decodeStr = Base64.decode(encrptedStr);
        byte[] result = new byte[decodeStr.length];
        for (int i = 0; i < decodeStr.length; i++) {
            byte secret = salt;
            // Past the end of the signature bytes, the last one is reused for every remaining
            // position.
            if (i > secretBytes.length - 1) {
                secret = (byte) (secret ^ secretBytes[secretBytes.length - 1]);
            } else {
                secret = (byte) (secret ^ secretBytes[i]);
            }
            result[i] = (byte) (decodeStr[i] ^ secret);
        }
        // Bytes are turned into text with the platform default charset.
        return new String(result);
    }

    public static byte[] getSecretBytes(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = info.signatures;
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // Each certificate overwrites the cache, so with several signers the last one's
            // signature is kept. On any exception the previous value, possibly null, is returned.
            for (int i = 0; i < signs.length; i++) {
                ByteArrayInputStream stream = new ByteArrayInputStream(signs[i].toByteArray());
                X509Certificate cert = (X509Certificate) factory.generateCertificate(stream);
                secretBytes = cert.getSignature();
            }
        } catch (Exception e) {
        }
        return secretBytes;
    }
}
