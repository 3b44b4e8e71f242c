package sellefen.util;

import java.util.Base64;

/**
 * Base64 for the mail sender: a one-line value (AUTH LOGIN) and a MIME body (attachment).
 */
public final class Base64Encoder {

	/**
	 * One line of the UTF-8 bytes of s, without a line break.
	 */
	public static String encode(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/**
	 * MIME lines of 76 chars, each (also the last) ending with CRLF, so a boundary can follow
	 * directly.
	 */
	public static String encode(byte[] ar) {
		String s = Base64.getMimeEncoder().encodeToString(ar);
		return s.length() == 0 ? s : s + "\r\n";
	}
}
