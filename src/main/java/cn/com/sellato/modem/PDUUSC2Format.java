package cn.com.sellato.modem;

import java.nio.charset.StandardCharsets;

/**
 * An SMS-SUBMIT PDU in UCS2 coding, as upper-case hex. No SMSC is given (it starts with 00), so
 * the modem uses its own.
 */
public class PDUUSC2Format {

	private String phone;
	private String message;

	public PDUUSC2Format(String phone, String message) {
		this.phone = phone;
		this.message = message;
	}

	public String getString() {
		String type = "81";
		String digits = phone;
		if (digits.startsWith("+")) {
			type = "91";
			digits = digits.substring(1);
		}
		StringBuilder sb = new StringBuilder("001100");
		sb.append(String.format("%02X", digits.length())).append(type);
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			sb.append(padded.charAt(i + 1)).append(padded.charAt(i));
		}
		byte[] text = message.getBytes(StandardCharsets.UTF_16BE);
		sb.append("0008A7").append(String.format("%02X", text.length));
		for (byte b : text) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
