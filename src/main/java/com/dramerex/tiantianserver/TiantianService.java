/*
 * Relays text received over UDP to the input method as broadcasts. onCreate finds a local address
 * matching the subnet prefix, binds port 6000 on it and starts ServerThread, which receives into
 * one shared packet until the socket closes. Each non-empty datagram is broadcast as
 * ACTION_IME_INPUT, and onDestroy closes the socket to end the loop.
 */
package com.dramerex.tiantianserver;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public class TiantianService extends Service {
	private DatagramSocket serverSocket;
	/**
	 * This packet is reused for every receive, so each datagram must be decoded before the next
	 * receive overwrites the buffer.
	 */
	private DatagramPacket serverPacket;
	private ServerThread serverThread = new ServerThread();

	public byte[] buf_recv = new byte[Command.MAX_BUFFER_LENGTH];
	InetAddress serverAddr;

	// first address holding the tiantian.subnet property (default 192.168.56.), or null if there is none
	private InetAddress getLocalAddress() throws SocketException {
		Enumeration<NetworkInterface> nets = NetworkInterface
				.getNetworkInterfaces();
		for (NetworkInterface netint : Collections.list(nets)) {
			Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
			for (InetAddress inetaddr : Collections.list(inetAddresses)) {
				if (inetaddr.getHostAddress().contains(System.getProperty("tiantian.subnet", "192.168.56.")))
					return inetaddr;
			}
		}
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		startSocketServer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closing makes a blocked receive throw, which the thread catches, and isClosed then ends
		// its loop. serverSocket stays null when no address matched.
		if (serverSocket != null) serverSocket.close();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void startSocketServer() {
		try {
			serverAddr = this.getLocalAddress();
			if (serverAddr == null) {
				Log.e(Command.TAG, "initialize server socket failed.");
			} else {
				Log.d(Command.TAG, "init local ip addr: " + serverAddr.toString());
				
				// The socket is bound to that one address, so datagrams arriving on other
				// interfaces are not received.
				serverSocket = new DatagramSocket(Command.SERVERPORT,serverAddr);
				serverPacket = new DatagramPacket(buf_recv, buf_recv.length);

				Log.d(Command.TAG, "Server socket inited...");
				// start server socket thread
				new Thread(serverThread).start();
			}
		} catch (SocketException se) {
			se.printStackTrace();
		}
	}

	class ServerThread implements Runnable {
		@Override
		@TargetApi(9)
		public void run() {
			// receive messages over UDP
			
			while (!serverSocket.isClosed()) {
				try {
					Log.d(Command.TAG, "UDP Server: Receiving...");
					serverSocket.receive(serverPacket);
	                // Decodes with the platform default charset; getLength limits the text to this
	                // datagram, not bytes left from a longer earlier one.
	                String packetString = new String(serverPacket.getData(),0, serverPacket.getLength());
	                Log.d(Command.TAG, "Server: Message received: " + packetString
	                        + "\n\tlength : " + serverPacket.getLength());

					Log.d(Command.TAG, packetString);
					Log.d(Command.TAG, "send packet string to IME serivce" + packetString);
					if(!packetString.isEmpty()){
					  //sendBroadcast
					  Intent intent = new Intent();
					  intent.setAction(Command.ACTION_IME_INPUT);
					  intent.putExtra(Command.EXTRA_CONTENT, packetString);
					  sendBroadcast(intent);
					}

				} catch (Exception e) {

					// The error is logged and the loop receives again unless the socket has been
					// closed.
					e.printStackTrace();
					Log.d(Command.TAG, "UDP Server: Error!");
				}
			}
		}
	}
}
