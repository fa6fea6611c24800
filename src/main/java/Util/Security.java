/*
 * Verifies a store purchase signature. The base64 key is decoded into an X.509 RSA public key, and
 * the signature is checked with SHA1withRSA over the signed data's bytes.
 */
package Util;

import android.text.TextUtils;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by the store with the app's key.
 */
public class Security {
    /**
     * True only when signature is the SHA1withRSA signature of signedData under the base64 X.509
     * public key; false when any of the three is empty or the signature does not verify.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Empty input never reaches the crypto calls and gets the same false as a failed check.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // getBytes uses the default charset, UTF-8 on Android, so signedData must be exactly
            // the text the store signed.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
