/*
 * Encrypts text to hex and back with DES: encrypt is static and takes (key, data), decrypt needs
 * an instance and takes (data, key). Both build the key from the key string's UTF-8 bytes, and
 * decrypt parses the hex with fromHex before the cipher runs.
 */
package cn.talvora.easyanywhere.common.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) over UTF-8 text; the cipher text is written as hex. The DES key is the
 * first 8 bytes of the key string.
 */
public class DesTool {

	public DesTool() {
	}

	/** Encrypts data with key; hex cipher text. */
	public static String encrypt(String key, String data) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// A key shorter than 8 bytes is rejected by DESKeySpec, which here surfaces as
			// IllegalStateException.
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
			return StringUtils.toHex(cipher.doFinal(data.getBytes("UTF-8")));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Decrypts hex cipher text made by encrypt; null when it is not valid for this key. */
	public String decrypt(String data, String key) {
		try {
			byte[] bytes = fromHex(data.trim());
			if (bytes == null) {
				return null;
			}
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
			return new String(cipher.doFinal(bytes), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static SecretKey secretKey(String key) throws GeneralSecurityException, java.io.UnsupportedEncodingException {
		return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
	}

	private static byte[] fromHex(String hex) {
		// Empty or odd-length text has no whole bytes, so it is refused.
		if (hex.length() == 0 || hex.length() % 2 != 0) {
			return null;
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			// Character.digit is -1 for a non-hex character; "0a" parses to the byte 10.
			if (hi < 0 || lo < 0) {
				return null;
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
