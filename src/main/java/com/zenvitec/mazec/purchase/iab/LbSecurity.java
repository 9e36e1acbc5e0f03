/*
 * Checks that a data string was signed with the key supplied as a Base64 public key.
 * verifyPurchase rejects null data and an empty signature, then builds the key with
 * generatePublicKey and passes it, with the data and signature, to verify. A bad key throws
 * unchecked exceptions, while failures inside verify are logged through logDebug and return false.
 */
package com.zenvitec.mazec.purchase.iab;

import android.text.TextUtils;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-related methods(Security-related methods).<br>
 * セキュリティ関連のメソッドを持っています.<br>
 */
public class LbSecurity {
	/**
	 * generatePublicKey reads the decoded bytes as an X.509-encoded RSA key, and verify checks the
	 * signature as SHA-1 with RSA.
	 */
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    
	//// PUBLIC METHODS /////////////////////////////////////////////////////////
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (signedData == null) {
			logDebug("[LbSecurity]data is null");
			return false;
		}

		boolean verified = false;
		
		//署名情報がない場合は検証失敗とする
        if (TextUtils.isEmpty(signature)) {
        	logDebug("[LbSecurity]signature is empty");
            return false;
        }

        // An IllegalArgumentException from a malformed key is not caught here, so it reaches the
        // caller instead of becoming false.
        PublicKey key = LbSecurity.generatePublicKey(base64PublicKey);
        verified = LbSecurity.verify(key, signedData, signature);
        if (!verified) {
        	logDebug("signature does not match data.");
            return false;
        }
		
		return true;
	}
	
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = LbBase64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // A platform without RSA cannot verify anything, so this case is rethrown unchecked
            // rather than reported as a bad key.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
        	logDebug("[LbSecurity]Invalid key specification.");
            throw new IllegalArgumentException(e);
		} catch ( LbBase64DecoderException e) {
			logDebug("[LbSecurity]Base64 decoding failed.");
            throw new IllegalArgumentException(e);
		}
    }
	
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // The data is hashed as its bytes in the platform default charset, which is UTF-8 on
            // Android.
            sig.update(signedData.getBytes());
            // The signature is Base64-decoded before checking; a malformed one raises
            // LbBase64DecoderException, which the catch below turns into false.
            if (!sig.verify(LbBase64.decode(signature))) {
            	logDebug("[LbSecurity]Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
        	logDebug("[LbSecurity]NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
        	logDebug("[LbSecurity]Invalid key specification.");
        } catch (SignatureException e) {
        	logDebug("[LbSecurity]Signature exception.");
        } catch (LbBase64DecoderException e) {
        	logDebug("[LbSecurity]Base64 decoding failed.");
        }
        // Every caught exception falls through to false, so callers see a setup failure and a
        // wrong signature the same way; only the log tells them apart.
        return false;
    }
	
    /**
     * The message is run through String.format under the tag "Mazec", so a '%' in the format text
     * would be read as a specifier.
     */
    private static void logDebug(String format, Object ... args) {
		Log.d(  "Mazec", String.format(format, args) );
	}
}
