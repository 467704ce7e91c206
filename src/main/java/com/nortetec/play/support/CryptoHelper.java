/*
 * Encrypts strings with DES under a key built from the first eight bytes of a string, and gives
 * the result as lowercase hex. Static helpers hash a whole file to hex and turn any byte array
 * into hex. An instance holds one cipher in encrypt mode, and encryptBytes and encryptToHex reuse
 * it for every call. hashFile reads the file through a digest stream and returns an empty string
 * on failure.
 */
package com.nortetec.play.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

	private static String defaultKey = "YOUR_KEY";
	private Cipher cipher = null;

	public CryptoHelper() throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		this(defaultKey);
	}

	public CryptoHelper(String key) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		Security.addProvider(messageDigest.getProvider());
		Key passkey = this.makeKey(key.getBytes());
		// "DES" with no mode or padding named takes the provider's defaults for both.
		cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, passkey);
		// a decryption cipher is set up as well, but it is not kept
		Cipher.getInstance("DES").init(Cipher.DECRYPT_MODE, passkey);
	}

	/**
	 * eHashType goes straight to MessageDigest.getInstance, for example "MD5" or "SHA-1". A
	 * missing file, unknown algorithm, read error or out-of-memory gives "". The streams are
	 * closed in finally in every case.
	 */
	public static String hashFile(File file, String eHashType) {
		MessageDigest messageDigest = null;
		FileInputStream fileInputStream = null;
		DigestInputStream digestInputStream = null;
		try {
			messageDigest = MessageDigest.getInstance(eHashType);
			fileInputStream = new FileInputStream(file);
			digestInputStream = new DigestInputStream(fileInputStream,
					messageDigest);
			byte[] buffer = new byte[1024];
			// Reading is what feeds the digest: every byte read passes through messageDigest, and
			// the buffer contents are thrown away.
			while (digestInputStream.read(buffer) > 0)
				;
			messageDigest = digestInputStream.getMessageDigest();
			byte[] resultByteArray = messageDigest.digest();

			StringBuilder sb = new StringBuilder(resultByteArray.length * 2);
			for (byte b : resultByteArray) {
				// Masking makes the byte unsigned, and the leading zero keeps two digits per byte,
				// so 0x0A gives "0a" and 0xF3 gives "f3".
				int v = b & 0xFF;
				if (v < 16)
					sb.append('0');
				sb.append(Integer.toHexString(v));
			}
			return sb.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if (digestInputStream != null) {
				try {
					digestInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	/**
	 * Gives the same lowercase two-digit form, for example {1, -1} becomes "01ff".
	 */
	public static String toHex(byte[] input) {
		StringBuffer output = new StringBuffer(input.length * 2);

		for (int i = 0; i < input.length; i++) {
			int current = input[i] & 0xff;
			if (current < 16)
				output.append("0");

			output.append(Integer.toString(current, 16));
		}

		return output.toString();
	}

	/**
	 * Copies at most 8 bytes. Shorter input leaves the rest of the array at its zero default, and
	 * longer input loses everything past the eighth byte.
	 */
	private Key makeKey(byte[] input) {
		int len = 8;
		byte[] inputCopy = new byte[len];

		for (int i = 0; i < input.length && i < len; i++) {
			inputCopy[i] = input[i];
		}

		return new SecretKeySpec(inputCopy, "DES");
	}

	public String encryptToHex(String message) throws BadPaddingException,
			IllegalBlockSizeException {
		// getBytes uses the platform's default charset, so the bytes can differ between devices
		// for non-ASCII text.
		byte[] bytes = encryptBytes(message.getBytes());

		return CryptoHelper.toHex(bytes);
	}

	public byte[] encryptBytes(byte[] message) throws BadPaddingException,
			IllegalBlockSizeException {
		return this.cipher.doFinal(message);
	}
}
