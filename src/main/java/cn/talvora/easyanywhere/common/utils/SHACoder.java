/*
 * Builds a request signature by sorting three strings, joining them and hashing with SHA-1,
 * encoded by StringUtils.toHex.
 */
package cn.talvora.easyanywhere.common.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class SHACoder {

	/**
	 * Request signature: the key, timestamp and nonce sorted as strings, joined, and hashed with
	 * SHA-1 (40 lowercase hex digits).
	 */
	public static String signature(String key, String timestamp, String nonce) {
		String[] parts = { key, timestamp, nonce };
		// Lexicographic String order: key "b", timestamp "a", nonce "c" hash "abc"; "10" sorts
		// before "9"; a null part throws.
		Arrays.sort(parts);
		StringBuilder sb = new StringBuilder();
		for (String s : parts) {
			sb.append(s);
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			return StringUtils.toHex(md.digest(sb.toString().getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
