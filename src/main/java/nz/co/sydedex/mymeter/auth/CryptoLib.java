/*
 * Encrypts a text message with Triple DES in CBC mode under a shared hex key and returns the
 * ciphertext as single-line Base64. encryptToBase64String is the only public entry and wraps the
 * private encrypt step.
 */
package nz.co.sydedex.mymeter.auth;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Hex;

/**
 * CryptoLib.
 *
 */
public class CryptoLib {

	// Hex encoded Triple DES key
	private static final char[] SHARED_KEY = System.getProperty("mymeter.sharedKey", "YOUR_SHARED_KEY_HEX").toCharArray();

	private static byte[] encrypt(final String secretMessage) {
		byte[] cipherText;
		try {
			// The key is rebuilt from the hex text on every call; malformed hex, or a key shorter
			// than 24 bytes, raises an exception that is caught below.
			DESedeKeySpec keySpec = new DESedeKeySpec(Hex.decodeHex(SHARED_KEY));
			final IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			final SecretKey key = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
			final Cipher encrypter = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			encrypter.init(Cipher.ENCRYPT_MODE, key, iv);
			final byte[] cleartext = secretMessage.getBytes("UTF-8");
			// PKCS5 padding rounds up to the next 8-byte block: a 5-byte message gives 8 bytes,
			// and an 8-byte message gives 16.
			cipherText = encrypter.doFinal(cleartext);
		} catch (Exception exception) {
			Log.e(CryptoLib.class.getName(), "Error creating encryption keys - unable to continue. " + exception.getMessage());
			// Any failure yields an empty array instead of an exception, so the caller gets an
			// empty encoding.
			cipherText = new byte[]{};
		}
		return cipherText;
	}

	/**
	 * encryptToBase64String
	 * @param String
	 * @return String
	 */
	public static final String encryptToBase64String(final String secretMessage) {
		return Base64.encodeToString(encrypt(secretMessage), Base64.NO_WRAP);
	}
}
