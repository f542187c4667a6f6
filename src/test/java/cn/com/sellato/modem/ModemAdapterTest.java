/*
 * Runs stubs/Modem.java behind socat on a pseudo-terminal linked at target/COM14 and drives
 * ModemAdapter through it. The gnu.io.rxtx.SerialPorts property tells RXTX which paths are ports.
 * The modem's stderr is appended to target/modem.log, one line per SMS, so each sending test
 * compares the log lines added since it began. PDU encoding is also checked directly.
 */
package cn.com.sellato.modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Runs ModemAdapter against the stand-in modem (stubs/Modem.java) on a pseudo-terminal. */
public class ModemAdapterTest {

	static final String PORT = "target/COM14";
	static final String HANGUP = "target/COM15";
	static final File LOG = new File("target/modem.log");
	static Process socat;

	@Rule
	public Timeout timeout = Timeout.seconds(120);

	@BeforeClass
	public static void startModem() throws Exception {
		// The modem answers only while the port speed equals 115200, so the tests must open it at
		// that speed.
		socat = socat(PORT, "java stubs/Modem.java " + PORT + " 115200");
		System.setProperty("gnu.io.rxtx.SerialPorts", PORT + File.pathSeparator + HANGUP);
	}

	static Process socat(String link, String modem) throws Exception {
		// Removes an old link so the wait below sees the one this socat creates.
		new File(link).delete();
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link + ",ignoreeof",
				"EXEC:" + modem).redirectError(ProcessBuilder.Redirect.appendTo(LOG)).start();
		// socat makes the link asynchronously; opening the port earlier would fail.
		while (!new File(link).exists()) {
			Thread.sleep(100);
		}
		return socat;
	}

	@AfterClass
	public static void stopModem() {
		socat.destroy();
	}

	static List<String> sent() throws Exception {
		return Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void textModeSendsToEachNumberAndSkipsEmptyOnes() throws Exception {
		// The log is appended across tests and runs, so only lines after this count.
		int before = sent().size();
		String[] numbers = { "+8613800138000", "", "10086" };
		assertTrue(new ModemAdapter(PORT, 115200, numbers, "hello").startSendForAT());
		List<String> lines = sent();
		assertEquals(Arrays.asList("SMS to +8613800138000: hello", "SMS to 10086: hello"),
				lines.subList(before, lines.size()));
	}

	@Test
	public void pduModeSendsUcs2Text() throws Exception {
		int before = sent().size();
		assertTrue(new ModemAdapter(PORT, 115200, new String[] { "10086" }, "你好").startSendForPDU());
		List<String> lines = sent();
		assertEquals(Arrays.asList("SMS to 10086: 你好"), lines.subList(before, lines.size()));
	}

	@Test
	public void pduModeFailsWhenTheModemHangsUp() throws Exception {
		// this modem hangs up once it has read the first byte
		socat(HANGUP, "head -c 1");
		String[] numbers = { "10086" };
		assertFalse(new ModemAdapter(HANGUP, 115200, numbers, "hello").startSendForPDU());
	}

	@Test
	public void missingPortFails() {
		String[] numbers = { "10086" };
		assertFalse(new ModemAdapter("NOSUCHPORT", 9600, numbers, "hello").startSendForAT());
		assertFalse(new ModemAdapter("NOSUCHPORT", 9600, numbers, "hello").startSendForPDU());
	}

	@Test
	public void pduEncodesNumberAndUcs2Text() {
		// "10086" has 5 digits, giving 05 and type 81, and is padded to "10086F", then swapped
		// pairwise to "0180F6"; "Hi你" is 6 UTF-16BE bytes, 0048 0069 4F60.
		assertEquals("00110005810180F60008A706004800694F60", new PDUUSC2Format("10086", "Hi你").getString());
		// A leading "+" switches the type to 91 and is dropped, leaving 13 digits, written as 0D.
		assertEquals("0011000D91683108108300F00008A7044F60597D",
				new PDUUSC2Format("+8613800138000", "你好").getString());
	}
}
