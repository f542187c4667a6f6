/*
 * Starts two Device programs under stubs/lan/bin/java, each given a MAC, then runs Main with a
 * 2000 ms timeout while capturing its standard output. It then checks that exactly one hex line
 * per device was printed, in the form of a fixed 18-digit prefix followed by that device's MAC.
 */
package cn.com.sellato.main;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MainTest {

	@Test
	public void discoveryPrintsOneLinePerDevice() throws Exception {
		List<String> macs = Arrays.asList("0A0B0C0D0E0F", "112233445566");
		Process[] devices = new Process[2];
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		try {
			for (int i = 0; i < 2; i++) {
				devices[i] = new ProcessBuilder("stubs/lan/bin/java", "stubs/Device.java", macs.get(i))
						.redirectError(ProcessBuilder.Redirect.INHERIT).start();
				// Blocks until the device prints its listening line, so its socket has joined the
				// group before discovery sends.
				new BufferedReader(new InputStreamReader(devices[i].getInputStream())).readLine();
			}
			System.setOut(new PrintStream(captured, true, "UTF-8"));
			Main.main(new String[] { "2000" });
		} finally {
			System.setOut(stdout);
			for (Process device : devices) {
				if (device != null) {
					device.destroy();
				}
			}
		}
		List<String> results = new ArrayList<String>();
		for (String line : captured.toString("UTF-8").split("\n")) {
			if (line.matches("[0-9A-F]+")) {
				results.add(line);
			}
		}
		// Replies arrive in any order, so sorting makes the comparison order-free.
		Collections.sort(results);
		assertEquals(Arrays.asList("0F0F493F56DE795332" + macs.get(0), "0F0F493F56DE795332" + macs.get(1)),
				results);
	}
}
