/*
 * Sends an SMS to each destination number over a named serial port through RXTX (gnu.io), in
 * either PDU mode or text mode. Each synchronized start method walks all port identifiers, opens
 * the one matching portName, applies setUp, works through destinations while skipping null or
 * empty entries, and closes the port in finally. PDU mode goes startSendForPDU to sendSMSPDU to
 * sendAndRead, writing raw bytes; text mode goes startSendForAT to excuteCMD, which appends a
 * carriage return to each command. Both read modem replies by polling for a fixed 2 seconds.
 */
package cn.com.sellato.modem;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ModemAdapter {

	private String[] destinations;
	private String message;
	private int baudRate;
	private String portName;

	String mstr2 = null;
	
	static Logger logger = Logger.getLogger(ModemAdapter.class);

	public ModemAdapter(String portName, int baudRate, String[] destinations,
			String message) {
		this.destinations = destinations;
		this.message = message;
		this.baudRate = baudRate;
		this.portName = portName;
	}

	/**
	 * 发送短信(PDU模式)到所有目标号码
	 * 
	 * @return
	 */
	public synchronized boolean startSendForPDU() {

		boolean result = false;

		SerialPort serialPort = null;
		@SuppressWarnings("rawtypes")
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();

		while (portList.hasMoreElements()) {
			CommPortIdentifier portId = (CommPortIdentifier) portList
					.nextElement();

			// Exact, case-sensitive match with no port-type check, whereas startSendForAT ignores
			// case and requires a serial port.
			if (portId.getName().equals(this.portName)) {

				try {
					serialPort = (SerialPort) portId.open("Arista", 2000);
					setUp(serialPort);

					for (String destination : destinations) {

						// The 500 ms pause comes before every destination, the skipped null or
						// empty ones included.
						Thread.sleep(500);

						if (destination != null && !"".equals(destination)) {

							sendSMSPDU(serialPort, destination, message);

							result = true;
						}
					}
				} catch (Exception e) {

					// Any failure makes the whole send false even if earlier numbers went out, and
					// the remaining destinations are not tried.
					result = false;

				} finally {

					if (serialPort != null) {
						try {
							serialPort.close();
						} catch (Exception e) {
						}
					}
				}

			}
		}

		return result;
	}

	/**
	 * Sets the opened port to the configured baud rate, 8N1, with a 100 ms read timeout. The caller
	 * holds the port already, so it still closes it when this fails.
	 */
	private void setUp(SerialPort serialPort) throws Exception {
		serialPort.setSerialPortParams(this.baudRate, SerialPort.DATABITS_8,
				SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		serialPort.enableReceiveTimeout(100);
	}

	/**
	 * Runs a text-mode send of a fixed message to one fixed number on COM14 at 9600 baud.
	 */
	public static void main(String[] args) {
		
		String[] destinations = {"10000000000"};
		ModemAdapter adapter = new ModemAdapter("COM14",9600,destinations,"This is a test for SMS asdfghjgfds");
		
		try {
			adapter.startSendForAT();
		} catch (Exception e) {
		}
	}

	
	/*
	 * 清空串口接收缓冲区
	 * */
	private void clearbuffer(InputStream input ){
		try {
			// Discards only as many bytes as are already waiting, so leftover replies from an
			// earlier command don't mix into the next command's response.
			int buflen =input.available(); //返回串口缓冲区中字节的数目
			while(buflen>0){
				input.read(); //读取字节
		        buflen--;
			}
			Thread.sleep(5);
		} catch (Exception e) {
			e.printStackTrace();
		}   
	}
	

	
	/**
	 * Writes the command and a carriage return, then collects every byte read over the next 2
	 * seconds. Each read returns within the 100 ms receive timeout set in setUp, so the loop keeps
	 * checking its deadline; one call takes about 2.1 seconds. An exception is logged and yields
	 * an empty string.
	 */
	public String excuteCMD(OutputStream output, InputStream input,String cmd){
		
		String result = "";
		byte[] bytes = cmd.getBytes();
		
		try {
			
			// 清空串口接收缓冲区
			this.clearbuffer(input);
			
			output.write(bytes);
			output.write(0x0D);
			output.flush();
			
			logger.debug("发送命令：" + cmd);
			
			long end = System.currentTimeMillis() + 2000;
			int ch;
			StringBuilder sb = new StringBuilder();
			while (System.currentTimeMillis() < end) {
				// Keeping only positive values skips the -1 of a read that got nothing and also
				// drops zero bytes.
				if ((ch = input.read()) > 0) {
					sb.append((char) ch);
				}
			}
			
			result = sb.toString();
			
			logger.info("reutn value: " + result);
			Thread.sleep(100);
			return result;

		}catch (Exception e) {	
				logger.error(e.toString());		
		}
		
		return result;
	}
	
	
	/**
	 * 发送短信(文本模式)到所有目标号码
	 * 
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public synchronized boolean startSendForAT() {

		boolean result = false;
		Enumeration en = CommPortIdentifier.getPortIdentifiers();

		while (en.hasMoreElements()) {

			CommPortIdentifier portId = (CommPortIdentifier) en.nextElement();
			
			// Several ports may match here; each match is opened and runs the full destination
			// loop.
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL
					&& portId.getName().equalsIgnoreCase(this.portName)) {
				
				logger.info(portId.getName());

				SerialPort serialPort = null;
				OutputStream output = null;
				InputStream input = null;
			
				try {

					serialPort = (SerialPort) portId.open("Arista", 2000);
					setUp(serialPort);

					output = serialPort.getOutputStream();

					input = serialPort.getInputStream();
					
					System.out.println("des.no:" + this.destinations.length);
					
					for (String destination : destinations) {

						
						System.out.println("dessss:" + destination);
						
						//1.发送AT命令

						String receiveStr = this.excuteCMD(output, input, "AT");
						
						
						// AT+CMGF=1 puts the modem in text mode, so the message is sent as plain
						// characters.
						String cmgf=this.excuteCMD(output, input, "AT+CMGF=1");
						logger.info("--------CMGF result: "+cmgf);
						
						
						if (destination != null && !"".equals(destination)) {

							receiveStr  = this.excuteCMD(output, input, "AT+CMGS="+destination);
							
							logger.info("CMGS result: " + receiveStr);
							
							// When the bare number is rejected, the command is sent again with the
							// number in quotes.
							if (receiveStr.contains("ERROR") || receiveStr.contains("error")) {
								this.excuteCMD(output, input, "AT+CMGS=\""+destination+"\"");
							}
							
							String value = this.excuteCMD(output, input, message);
							// Byte 26 (Ctrl-Z) ends the message body; it is written only after
							// excuteCMD has already sent the text with a carriage return and read
							// for 2 seconds.
							output.write(26);
					        output.flush();	
					        
					        // True when the message step got any reply at all; a later destination
					        // with an empty reply does not reset it, and only an exception does.
					        if (value != null && value.length() > 0) {
								result = true;
							}
						}
					}

				} catch (Exception e) {

					result = false;
					logger.error(e.toString());			
				} finally {

					// Streams are closed before the port that supplied them.
					if (input != null) {
						
						try {
							input.close();
						} catch (IOException e) {
						}
					}

					if (output != null) {
						try {
							output.close();
						} catch (IOException e) {
						}
					}

					if (serialPort != null) {
						try {
							serialPort.close();
						} catch (Exception e) {
						}
					}
					
				}
			}
		}

		return result;
	}

	/**
	 * 发送串口消息
	 * 
	 * @param serialPort
	 * @param bytes
	 */
	private void sendAndRead(SerialPort serialPort, byte[] bytes) throws IOException {

		try {
			
			// Bytes go out unchanged with nothing appended, so callers add "\r" to commands
			// themselves.
			OutputStream output = serialPort.getOutputStream();
			InputStream input = serialPort.getInputStream();
			
			output.write(bytes);
	        output.flush();	        
	        
	        // Reads the reply for 2 seconds and prints it. An exception is printed and passed on,
	        // so the send fails.
	        long end = System.currentTimeMillis() + 2000;
	        int ch;
	        StringBuilder sb = new StringBuilder();
	        while (System.currentTimeMillis() < end) {
	            if ((ch = input.read()) > 0) {
	            	sb.append((char) ch);
	            }
	        }
		        
	        
	        String returnValue = sb.toString();
			System.out.println(returnValue);

		}  catch (Exception e) {
			e.printStackTrace();
			throw e;
		} 
		
	}

	/**
	 * 发送短信(PDU模式)
	 * 
	 * @param serialPort
	 * @param phone
	 * @param message
	 * @throws Exception
	 */
	private void sendSMSPDU(SerialPort serialPort, String phone, String message)
			throws Exception {

		PDUUSC2Format pdu = new PDUUSC2Format(phone, message);

		String sContent = pdu.getString();
		// Counts the content in octets at two hex characters each, leaving out the first two
		// characters; a 60-character string gives (60 - 2) / 2 = 29.
		int length = (sContent.length() - 2) / 2;

		// Sends AT, then AT+CMGF=0 for PDU mode, then AT+CMGS with the length, then the PDU text.
		// Each sendAndRead blocks for 2 seconds, and delayTime adds 100 ms between steps.
		String cstemp = "AT";
		cstemp = cstemp + "\r";
		sendAndRead(serialPort, cstemp.getBytes());
		System.out.println("------ModemAdapter---------1----");
		delayTime();

		delayTime();

		cstemp = "AT+CMGF=0";
		cstemp = cstemp + "\r";
		sendAndRead(serialPort, cstemp.getBytes());
		System.out.println("------ModemAdapter---------2----");
		delayTime();

		cstemp = "AT+CMGS=" + length;
		cstemp = cstemp + "\r";
		sendAndRead(serialPort, cstemp.getBytes());
		System.out.println("------ModemAdapter---------3----");

		delayTime();

		sendAndRead(serialPort, sContent.getBytes());
		System.out.println("------ModemAdapter---------4----");

		delayTime();

		delayTime();

		// Ctrl-Z (byte 26) ends the PDU entry; it is sent twice.
		sendAndRead(serialPort, new byte[] { 26 });
		System.out.println("------ModemAdapter---------5----");

		sendAndRead(serialPort, new byte[] { 26 });
		System.out.println("------ModemAdapter---------6----");

	}

	/**
	 * Sleeps 1000 / 10 = 100 ms; an interrupt is printed and not passed on.
	 */
	private void delayTime() {
		try {
			Thread.sleep(1000 / 10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
