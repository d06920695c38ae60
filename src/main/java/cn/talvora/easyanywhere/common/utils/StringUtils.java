/*
 * String helpers; toHex is the shared lowercase hex encoder used by md5, DesTool and SHACoder.
 */
package cn.talvora.easyanywhere.common.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class StringUtils {

	public static boolean isEmpty(String str) {
		// Whitespace-only text is not empty.
		return str == null || str.length() == 0;
	}

	/** MD5 of the bytes as 32 lowercase hex digits. */
	public static String md5(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHex(md.digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Splits str at every occurrence of separator (kept literally); null for null input. */
	public static String[] explode(String separator, String str) {
		if (str == null) {
			return null;
		}
		// Pattern.quote makes "." or "|" literal; limit -1 keeps trailing empties: "a,,b," gives
		// [a, , b, ].
		return str.split(Pattern.quote(separator), -1);
	}

	/** Keeps only the digits of str; "" when there are none. */
	public static String str2int(String str) {
		if (str == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Only ASCII 0-9 is kept: "a1b2" gives "12", returned as text.
			if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask undoes sign extension: byte -1 shifted right is still -1, masked it is 15,
			// so it writes "ff".
			sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
			sb.append(Character.forDigit(b & 0x0f, 16));
		}
		return sb.toString();
	}
}
