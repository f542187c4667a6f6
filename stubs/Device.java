// Stand-in for one device on the LAN, answering discovery's multicast request.
// Run it inside the stand-in LAN: stubs/lan/bin/java stubs/Device.java 0A0B0C0D0E0F (its MAC).
// For each request on 224.107.102.105:41222 whose bytes 9..14 are FF FF FF FF FF FF or its MAC,
// it sends the request's first 9 bytes and its 6 MAC bytes to 224.107.102.105:41220.
// It prints a line once it listens, and runs until killed.
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Arrays;

public class Device {

	public static void main(String[] args) throws Exception {
		byte[] mac = new byte[6];
		for (int i = 0; i < 6; i++) {
			mac[i] = (byte) Integer.parseInt(args[0].substring(2 * i, 2 * i + 2), 16);
		}
		byte[] all = { -1, -1, -1, -1, -1, -1 };
		InetAddress group = InetAddress.getByName("224.107.102.105");
		MulticastSocket socket = new MulticastSocket(41222);
		socket.joinGroup(group);
		System.out.println("Device " + args[0] + " listening");
		byte[] buffer = new byte[1500];
		while (true) {
			DatagramPacket request = new DatagramPacket(buffer, buffer.length);
			socket.receive(request);
			if (request.getLength() < 15) {
				continue;
			}
			byte[] target = Arrays.copyOfRange(buffer, 9, 15);
			if (Arrays.equals(target, all) || Arrays.equals(target, mac)) {
				byte[] reply = Arrays.copyOf(buffer, 15);
				System.arraycopy(mac, 0, reply, 9, 6);
				socket.send(new DatagramPacket(reply, reply.length, group, 41220));
			}
		}
	}
}
