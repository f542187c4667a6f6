package cn.com.sellato.main;

/**
 * Starts device discovery: args[0] is the timeout in ms (10000 when none). Prints each reply
 * collected, as hex, on a line of its own.
 */
public class Main {

	public static void main(String[] args) throws InterruptedException {
		long timeout = args.length > 0 ? Long.parseLong(args[0]) : 10000;
		MulticastThread thread = new MulticastThread(timeout);
		thread.start();
		while (!thread.isCompleted()) {
			Thread.sleep(100);
		}
		for (String result : thread.getResultList()) {
			System.out.println(result);
		}
	}
}
