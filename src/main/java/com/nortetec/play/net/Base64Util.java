/*
 * Turns bytes into standard Base64 text with '=' padding. Each three input bytes form a 24-bit
 * value that is cut into four 6-bit alphabet indexes, and after every 15 full groups (60
 * characters) a space is inserted.
 */
package com.nortetec.play.net;

public class Base64Util {
	private static final char alphabet[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	public static String encode(byte src[]) {
		int off = 0;
		int end = src.length;
		int len = end - off;
		int t = 0;
		StringBuffer dst = new StringBuffer(src.length * 3 / 2);
		int wrap = 0;
		// Only full three-byte groups are handled here; one or two leftover bytes are handled
		// after the loop.
		for (; wrap <= len - 3;) {
			int i = (src[0 + wrap] & 0xff) << 16
					| (src[0 + (wrap + 1)] & 0xff) << 8
					| src[0 + (wrap + 2)] & 0xff;
			dst.append(alphabet[i >> 18 & 0x3f]);
			dst.append(alphabet[i >> 12 & 0x3f]);
			dst.append(alphabet[i >> 6 & 0x3f]);
			dst.append(alphabet[i & 0x3f]);
			wrap += 3;
			t++;
			// a space after every 15 groups of four characters
			if (t > 14) {
				dst.append(" ");
				t = 0;
			}
		}

		off += len;
		// off now equals the input length. For 5 bytes the loop stops at wrap 3, which is 5-2, so
		// three characters and one '=' follow. For 4 bytes wrap 3 equals the decremented off,
		// giving two characters and "==". Empty input matches neither branch and returns "".
		if (wrap == off - 2) {
			int i = (src[0 + wrap] & 0xff) << 16
					| (src[0 + ++wrap] & 0xff) << 8;
			dst.append(alphabet[i >> 18 & 0x3f]);
			dst.append(alphabet[i >> 12 & 0x3f]);
			dst.append(alphabet[i >> 6 & 0x3f]);
			dst.append("=");
		} else if (wrap == --off) {
			int i = (src[0 + wrap] & 0xff) << 16;
			dst.append(alphabet[i >> 18 & 0x3f]);
			dst.append(alphabet[i >> 12 & 0x3f]);
			dst.append("==");
		}
		return dst.toString();
	}
}
