package cn.com.sellato.utilities;

public class StringUtils {

	/**
	 * Writes each char of the string (0..255, one byte each) as two upper-case hex digits,
	 * with no separators.
	 */
	public static String toHexString(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			sb.append(String.format("%02X", (int) s.charAt(i)));
		}
		return sb.toString();
	}
}
