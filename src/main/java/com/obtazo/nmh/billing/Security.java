package com.obtazo.nmh.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.apache.log4j.Logger;

/**
 * Checks that a Play purchase was signed by Google Play for this app: the purchase JSON must carry
 * a SHA1withRSA signature that verifies with the app's licence public key.
 */
public class Security {
    private static Logger Log4j = Logger.getLogger(Security.class);

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * The app's base64 encoded RSA public key from the Play Console. It is not part of these
     * sources, so it is empty and no purchase verifies.
     */
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "";

    /**
     * Returns true only when the key is present and the signature matches the purchase JSON.
     */
    public static boolean verifyPurchase(String signedData, String signature) {
        if (TextUtils.isEmpty(BASE_64_ENCODED_PUBLIC_KEY)) {
            Log4j.warn("No licence public key: purchase cannot be verified");
            return false;
        }
        // Both the purchase JSON and its signature must be non-empty; either one missing means not
        // verified.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log4j.warn("Purchase verification failed: missing data");
            return false;
        }

        // The key is decoded again on every call. A malformed key gives null and so a false
        // result.
        PublicKey key = generatePublicKey(BASE_64_ENCODED_PUBLIC_KEY);
        if (key == null) {
            return false;
        }
        return verify(key, signedData, signature);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            // Expects a base64 X.509 SubjectPublicKeyInfo key. Bad base64 throws
            // IllegalArgumentException, which is caught below.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            Log4j.error("RSA is not available", e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            Log4j.error("Invalid licence public key", e);
        }
        return null;
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // A signature that is not valid base64 counts as not verified instead of throwing.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log4j.warn("Base64 decoding of the signature failed");
            return false;
        }
        try {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            // The JSON must be the exact string received, taken as UTF-8. Any reformatting changes
            // the bytes and fails the check.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(signatureBytes)) {
                Log4j.warn("Signature verification failed");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log4j.error("SHA1withRSA is not available", e);
        } catch (InvalidKeyException e) {
            Log4j.error("Invalid licence public key", e);
        } catch (SignatureException e) {
            Log4j.warn("Signature exception", e);
        }
        // Every exception path ends here, so callers only ever see true or false.
        return false;
    }
}
