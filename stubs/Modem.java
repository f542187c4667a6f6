// Stand-in for the GSM modem (a device): speaks AT commands on stdin and stdout. Put it on a
// pseudo-terminal with socat, in the working directory of the program that opens COM14, with the
// pseudo-terminal's link and the modem's line speed:
//   socat pty,raw,echo=0,link=COM14,ignoreeof EXEC:"java stubs/Modem.java COM14 9600"
// It echoes every byte; AT, AT+CMGF=0|1 and AT+CMGS send messages in PDU or text mode, and each
// message sent is written to stderr as "SMS to <number>: <text>". While the port is set to
// another speed (stty), what comes in is garbled to it: it drops it and answers nothing.
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class Modem {

	static OutputStream out = System.out;

	public static void main(String[] args) throws IOException {
		PrintStream log = new PrintStream(new FileOutputStream(FileDescriptor.err), true, "UTF-8");
		boolean textMode = false;
		boolean collecting = false;
		String argument = null;
		int sent = 0;
		StringBuilder line = new StringBuilder();
		int c;
		boolean sameSpeed = false;
		while ((c = System.in.read()) != -1) {
			if (line.length() == 0) {
				Process stty = new ProcessBuilder("stty", "-F", args[0], "speed").start();
				sameSpeed = new String(stty.getInputStream().readAllBytes()).trim().equals(args[1]);
			}
			if (!sameSpeed) {
				continue;
			}
			out.write(c);
			out.flush();
			if (collecting) {
				if (c != 26) {
					line.append((char) c);
					continue;
				}
				collecting = false;
				try {
					String sms = textMode
							? argument.replace("\"", "") + ": " + line.toString().replaceAll("[\r\n]+$", "")
							: decode(line.toString().trim(), Integer.parseInt(argument));
					log.println("SMS to " + sms);
					reply("+CMGS: " + (++sent) + "\r\n\r\nOK");
				} catch (RuntimeException e) {
					reply("+CMS ERROR: 304");
				}
				line.setLength(0);
				continue;
			}
			if (c == 26 || c == '\n') {
				continue;
			}
			if (c != '\r') {
				line.append((char) c);
				continue;
			}
			String cmd = line.toString().trim().toUpperCase();
			line.setLength(0);
			if (cmd.isEmpty()) {
				continue;
			}
			if (cmd.equals("AT")) {
				reply("OK");
			} else if (cmd.equals("AT+CMGF=0") || cmd.equals("AT+CMGF=1")) {
				textMode = cmd.endsWith("1");
				reply("OK");
			} else if (cmd.startsWith("AT+CMGS=")
					&& cmd.substring(8).matches(textMode ? "\"\\+?\\d+\"" : "\\d+")) {
				argument = cmd.substring(8);
				collecting = true;
				out.write("\r\n> ".getBytes(StandardCharsets.US_ASCII));
				out.flush();
			} else {
				reply("ERROR");
			}
		}
	}

	static void reply(String text) throws IOException {
		out.write(("\r\n" + text + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	/**
	 * Decodes an SMS-SUBMIT PDU with UCS2 text into "number: text"; n is its length in bytes less
	 * the SMSC part.
	 */
	static String decode(String hex, int n) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		int pos = (b[0] & 0xFF) + 1;
		if (hex.length() % 2 != 0 || b.length - pos != n) {
			throw new IllegalArgumentException("length");
		}
		int validity = b[pos] & 0x18;
		int digits = b[pos + 2] & 0xFF;
		StringBuilder number = new StringBuilder((b[pos + 3] & 0xFF) == 0x91 ? "+" : "");
		pos += 4;
		for (int i = 0; i < digits; i++) {
			number.append(Character.forDigit((b[pos + i / 2] >> (i % 2 * 4)) & 0x0F, 10));
		}
		pos += (digits + 1) / 2 + 2;
		pos += validity == 0x10 ? 1 : validity == 0 ? 0 : 7;
		int length = b[pos] & 0xFF;
		return number + ": " + new String(b, pos + 1, length, StandardCharsets.UTF_16BE);
	}
}
