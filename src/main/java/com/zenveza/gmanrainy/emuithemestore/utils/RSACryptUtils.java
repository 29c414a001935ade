/*
 * Encrypts data for the server with RSA public-key encryption and PKCS#1 v1.5 padding. Each call
 * first reloads the key into the shared publicKey field, from the system property
 * ets.server.publicKey or else the built-in Base64 key, and then encrypts. rsaEncrypt returns raw
 * cipher bytes, while rsaEncryptInBase returns Base64 text.
 */
package com.zenveza.gmanrainy.emuithemestore.utils;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSACryptUtils {

    static final char[] HEX_CHAR_TABLE = {
            '0', '1', '2',
            '3', '4', '5',
            '6', '7', '8',
            '9', 'a', 'b',
            'c', 'd', 'e',
            'f'};
    private static RSAPublicKey publicKey;
    private static  final String DEFAULT_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAn3M0n5gs003awW45Xd35F5MIKewTGujlEvO0nHMUodsCmUMZ4EhCfN7vIr250dqnQrvD6r6X90x+9Bu3FJMlnvlQMefx1/4EiH6IHNtAknIz5/9yLn5PvLtZI/fzdw0TcFK9MNrOpT/+31caZB6G4iMd0F1rf63RnzUqJZ8VuavAc8QvkcYDkBYWaq6INzOFzFUeBgiQXfzi92u0EYuhkl+pt/BiYA61rWGPAUMU7qWxhpv1AsblTHGc3jUChe3nuQOTH+86uBjzoEcI8KA5aSOsjvqxTZbqlRLBJE953NpMc0FSv0wvtmWVVNF2Jl4OHRH0Wp3rj1PsTVlxXJNQ/QIDAQAB";

    /**
     * Decodes Base64 into an X.509 SubjectPublicKeyInfo spec. Errors are only logged, so a bad key
     * leaves publicKey as it was: null before the first successful load, which then makes init
     * throw.
     */
    private static void loadPublicKey(final String publicKeyStr) throws Exception {
        try {
            byte[] buffer = Base64.decode(publicKeyStr, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            if (buffer == null){
                return;
            }
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            publicKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            Log.e("loadPublicKey", e.getMessage());
        }
    }

    public static byte[] rsaEncrypt(byte[] plainTextData) {
        byte[] cipher = null;
        try {
            loadPublicKey(System.getProperty("ets.server.publicKey", DEFAULT_PUBLIC_KEY));
            // ECB with PKCS#1 padding encrypts one block only: input longer than the modulus
            // length minus 11 bytes makes doFinal throw, and the method returns null.
            Cipher cipherInst = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipherInst.init(Cipher.ENCRYPT_MODE, publicKey);
            cipher = cipherInst.doFinal(plainTextData);
        } catch (Exception e) {
            Log.e("rsaEncrypt", e.getMessage());
            // On any failure this returns null, not an empty array that would pass for data.
            cipher = null;
        }

        return cipher;
    }

    public static String rsaEncryptInBase(final String plainStr){
        try {
            loadPublicKey(System.getProperty("ets.server.publicKey", DEFAULT_PUBLIC_KEY));
            Cipher cipherInst = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipherInst.init(Cipher.ENCRYPT_MODE, publicKey);
            // getBytes() uses the platform default charset, and Base64.DEFAULT wraps the output
            // with line breaks.
            return Base64.encodeToString(cipherInst.doFinal(plainStr.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("rsaEncrypt", e.getMessage());
            // Failure returns null instead of throwing, so no empty payload is sent as if valid.
            return null;
        }
    }
}
