package cn.com.sellato.main;

import cn.com.sellato.utilities.StringUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * 地址范围为【224.0.0.0】到【239.255.255.255】的是属于组播的IP地址。
 *
 */

public class MulticastThread extends Thread{

	private static Logger logger = Logger.getLogger(MulticastThread.class); 		
	InetAddress group = null;
	int port = 41222;
	MulticastSocket mss =null;	
	
	
	InetAddress regroup = null;
	int rePort = 41220;
	MulticastSocket msr =null;	
	
	private long _timeout;
	
	private boolean completed = false;
	
	public MulticastThread(long timeout) {
		_timeout = timeout;
	}

	public boolean isCompleted() {
		return completed;
	}
	
	/**
	 * Maps each byte to the char with the same unsigned value, 0 to 255, so the payload survives
	 * as one char per byte; for example (byte) 0xDE is -34, and -34 + 256 gives char 222.
	 */
	public String hexBytetoString(byte[] hexbytes){
		
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < hexbytes.length; i++) {
			
			byte bt = hexbytes[i];
			
			if(bt < 0){
				sb.append((char) (256+bt) );
			}else{
				sb.append((char) bt );
			}
		}
		
		return sb.toString();
	}
	
	public void run(){
	
	try {
		

			regroup = InetAddress.getByName("224.107.102.105");
			msr = new MulticastSocket(rePort);
			// The 5-second timeout makes receive throw a logged IOException instead of blocking
			// for good, so the loop below gets back to its deadline check.
			msr.setSoTimeout(5000);//设置超时时间
			msr.joinGroup(regroup);
			
			
			group = InetAddress.getByName("224.107.102.105");
			mss = new MulticastSocket();
			mss.joinGroup(group); 
			
			// Only the first 15 bytes are set; bytes 15 to 30 stay zero, and all 31 bytes are
			// sent.
			byte[] request = new byte[31];
			request[0] = 0x0F; request[1] = 0x0F; request[2] = 0x49;
			request[3] = 0x3F; request[4] = 0x56; request[5] = (byte) 0xDE;
			request[6] = 0x79; request[7] = 0x53; request[8] = 0x32;
			request[9] = (byte) 0xFF; request[10] = (byte) 0xFF; request[11] = (byte) 0xFF;
			request[12] = (byte) 0xFF; request[13] = (byte) 0xFF; request[14] = (byte) 0xFF;
			
			DatagramPacket dp = new DatagramPacket(request, request.length,group,port);
			
			mss.send(dp);

		
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mss != null) {
				try {
					mss.leaveGroup(group);
				} catch (IOException ex) {
				}
				mss.close();
			}
		}
	
	
	try {

		byte[] buffer = new byte[128];
		long current = System.currentTimeMillis() ; // 获當前時間
		while(System.currentTimeMillis() < current + _timeout){
			try {
				DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
				msr.receive(dp);
				
				// The buffer is reused for every packet, so the copy is cut to this packet's
				// length, dropping bytes left over from a longer earlier packet; a datagram over
				// 128 bytes has its excess dropped.
				String s = hexBytetoString(Arrays.copyOf(dp.getData(), dp.getLength()));
				String ss = StringUtils.toHexString(s);
				this.resultList.add(ss);
			} catch (IOException e) {
				logger.error(e);
			}
			
		}
	} catch (Exception e) {
		e.printStackTrace();
	} finally {

		if (msr != null) {
			try {
				msr.leaveGroup(regroup);
			} catch (IOException ex) {
			}
			msr.close();
		}
		
		 // Set in finally, so it also becomes true when setup or receiving fails.
		 this.completed = true ;
	}
	}

	private ArrayList<String> resultList = new ArrayList<String>(); 
	
	/**
	 * Hands out the live list that run fills, not a copy.
	 */
	public ArrayList<String> getResultList() {
		return resultList;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

}
