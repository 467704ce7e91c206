/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding, using a key given here and the
 * class-wide IV, and returns the ciphertext as Base64 text from Base64Util. Any failure gives null
 * rather than an exception.
 */
package com.nortetec.play.net;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
	private static final byte[] iv = "1545456413215484".getBytes();

	public static String encrypt(String content) {
		String key = "AES_KEY_16_BYTES";
		return encryptAes(content, key);
	}

	private static String encryptAes(String content, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The text is encoded as UTF-8 before encryption, so the result does not depend on the
			// platform charset.
			byte[] dataBytes = content.getBytes("utf-8");
			SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(),
					"AES");
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
			byte[] resultBytes = cipher.doFinal(dataBytes);
			return Base64Util.encode(resultBytes);
		} catch (Exception e) {
		}
		// Reached only when a step above throws, so callers such as ErrorReporter must accept
		// null.
		return null;
	}
}
