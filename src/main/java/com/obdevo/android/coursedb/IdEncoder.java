package com.obdevo.android.coursedb;

import java.io.IOException;

/**
 * Converts strings to the encoded form for element IDs.
 * 
 * <ul>
 * <li>valid(chr) -- [a-zA-Z0-9]
 * <li>encode(&lt;)  -- replace all invalid characters with encoded values
 * <li>escape(chr) -- "_" plus two hex digits per byte; characters above '~'
 * are escaped byte by byte in UTF-8, e.g. "_20"
 * </ul>
 */
public class IdEncoder {
	private IdEncoder() {
		/* disable instantiation */
	}
	
	/**
	 * Appends a string to the target adding encoded characters as required.
	 * @param out
	 * @param csq
	 * @return returns the original appendable
	 * @throws IOException
	 */
	public static Appendable append(Appendable out, CharSequence csq) throws IOException {
		// Only ASCII letters and digits pass through. '_' is escaped as "_5F", so every underscore
		// in the output starts an escape.
		for (int i=0; i < csq.length(); i++) {
			char c = csq.charAt(i);
			if (isValid(c)) {
				out.append(c);
			} else {
				out.append(escape(c));
			}
		}
		return out;
	}
	
	/**
	 * Appends a string to the target adding encoded characters as required,
	 * and obviates the caught IOException.
	 * @param out
	 * @param csq
	 * @return returns the original builder
	 */
	public static StringBuilder append(StringBuilder out, CharSequence csq) {
		try {
			append((Appendable)out, csq);
		} catch (IOException e) {
			// A StringBuilder append does not throw IOException; any other IOException from escape
			// is wrapped.
			throw new RuntimeException(e);
		}
		return out;
	}
	
	/**
	 * Encodes a string, escaping all invalid characters.
	 * @param csq
	 * @return
	 */
	public static String encode(CharSequence csq) {
		return append(new StringBuilder(), csq).toString();
	}

	/**
	 * Encodes a character as "_" plus hex digits per byte.
	 * @param c
	 * @return
	 * @throws IOException
	 */
	public static String escape(char c) throws IOException {
		String result;
		// Characters above '~' are escaped per UTF-8 byte: 'é' gives "_C3_A9". Other characters
		// take one escape: ' ' gives "_20".
		if (c > 0x7E) {
			StringBuilder buffer = new StringBuilder();
			for (byte b: String.valueOf(c).getBytes("UTF-8")) {
				// & 0xFF turns the signed byte into 0..255 for %02X.
				buffer.append(String.format("_%1$02X", b & 0xFF));
			}
			result = buffer.toString();
		} else {
			result = String.format("_%1$02X", c & 0xFF);
		}
		return result;
	}
	
	public static boolean isValid(char c) {
		return 
			c <= 'Z' ? (c >= 'A' || c >= '0' && c <= '9') :
				c <= 'z' && c >= 'a';
	}
}
