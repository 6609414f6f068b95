/*
 * Stand-in for the provisioning server that ProviderTcp, ProviderUDP and FreeProvTcp talk to. It
 * listens on 127.0.0.1 and builds every reply from its settings below and the request, in the
 * layouts of ProviderTcp, ProviderUDP and IncomingInformation.
 */
package com.app.stubs;

import com.app.provisioning.Transport_Type;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;

/**
 * TCP on port: a connection that writes a length-prefixed hello with action 9 within a second
 * gets the PROVIDER_BI reply; one that writes nothing gets the Base64 single-entry reply, whose
 * address is a listener opened for the identifier it hands out. A request on requestPort (as
 * FreeProvTcp sends it) is answered on the next connection to that identifier's listener.
 * UDP on the same port number: action 18 gets the PROVIDER_BI reply; PROV and balance requests
 * of a handed-out identifier get their replies.
 */
public class ProvisioningServer {

	/** The SIP server of the provisioning reply, and of the balance reply's routing header. */
	public volatile String sipHost = "127.0.0.1";
	public volatile int sipPort = 5060;
	/** The routing header's protocol byte (17: UDP). */
	public volatile int sipProtocol = 17;
	/** 0: SIP straight to the SIP server; another value: through the dialer proxy, in that framing. */
	public volatile int proxyProtocol;
	public volatile String proxyHost = "127.0.0.1";
	public volatile int proxyPort;
	public volatile int encode;
	public volatile String httpHeader = "", startDelim = "", endDelim = "", sni = "";
	public volatile boolean balSip, balProxy, bsEnabled;
	/** "ip:port" entries of the PROVIDER_BI replies. */
	public final List<String> tunnels = new CopyOnWriteArrayList<>();
	/** Each identifier's balance; a balance request of another identifier gets no reply. */
	public final Map<Long, String> balances = new ConcurrentHashMap<>();
	/** The identifier that the next hello hands out. */
	public volatile long nextIdentifier = 1;

	private int port, requestPort;
	private ServerSocket helloSocket, requestSocket;
	private DatagramSocket udpSocket;
	private final Set<Long> issued = ConcurrentHashMap.newKeySet();
	private final Map<Long, BlockingQueue<Socket>> replyConnections = new ConcurrentHashMap<>();
	private final List<ServerSocket> replySockets = new CopyOnWriteArrayList<>();

	/** Ports 0 pick free ones; TCP and UDP share the first. */
	public ProvisioningServer(int port, int requestPort) {
		this.port = port;
		this.requestPort = requestPort;
	}

	public int getPort() {
		return port;
	}

	public int getRequestPort() {
		return requestPort;
	}

	public void start() throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		for (int tries = 1;; tries++) {
			helloSocket = new ServerSocket(port, 50, local);
			try {
				udpSocket = new DatagramSocket(helloSocket.getLocalPort(), local);
				break;
			} catch (BindException e) {
				helloSocket.close();
				if (port != 0 || tries == 5)
					throw e;
			}
		}
		port = helloSocket.getLocalPort();
		requestSocket = new ServerSocket(requestPort, 50, local);
		requestPort = requestSocket.getLocalPort();
		accept(helloSocket, true);
		accept(requestSocket, false);
		thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[4096];
				while (!udpSocket.isClosed()) {
					try {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						udpSocket.receive(packet);
						byte[] reply = udpReply(Arrays.copyOf(packet.getData(), packet.getLength()));
						if (reply != null)
							udpSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
					} catch (IOException e) {
						// closed by stop(), or a reply that could not be sent
					}
				}
			}
		});
	}

	public void stop() {
		close(helloSocket);
		close(requestSocket);
		if (udpSocket != null)
			udpSocket.close();
		for (ServerSocket s : replySockets)
			close(s);
	}

	private byte[] udpReply(byte[] request) {
		if (request.length < 14)
			return null;
		long id = identifier(request);
		if (request[7] == 18)
			return duplexReply(newIdentifier());
		return issued.contains(id) ? reply(request[7], id) : null;
	}

	/** The reply to a PROV or balance request of identifier id; null when there is none. */
	private byte[] reply(int action, long id) {
		if (action == Transport_Type.ACTION_PROV)
			return provisioningReply();
		String balance = balances.get(id);
		if (action != Transport_Type.ACTION_BALANCE || balance == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (balProxy && !balSip)
			routingHeader(out);
		out.writeBytes(balance.getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}

	private byte[] provisioningReply() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		try {
			data.write(ip(sipHost));
			data.writeShort(sipPort);
			data.writeByte(sipProtocol);
			data.writeByte(proxyProtocol);
			data.write(ip(proxyHost));
			data.writeShort(proxyPort);
			data.writeByte(encode);
			data.writeByte((balSip ? 1 : 0) | (balProxy ? 2 : 0) | (bsEnabled ? 4 : 0));
			for (String text : new String[] { hex(httpHeader), hex(startDelim), hex(endDelim), sni }) {
				byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
				data.writeShort(bytes.length);
				data.write(bytes);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** The 8 bytes that DialerProxyLocalReceiverThread puts in front: SIP IP, port, protocol, 0x0F. */
	private void routingHeader(ByteArrayOutputStream out) {
		out.writeBytes(ip(sipHost));
		out.write(sipPort >> 8);
		out.write(sipPort);
		out.write(sipProtocol);
		out.write(0x0F);
	}

	/** Count byte N, N entries of a 4-byte IP and a 2-byte port, the 4-byte identifier. */
	private byte[] duplexReply(long id) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<String> entries = tunnels;
		out.write(entries.size());
		for (String entry : entries) {
			int colon = entry.lastIndexOf(':');
			int entryPort = Integer.parseInt(entry.substring(colon + 1));
			out.writeBytes(ip(entry.substring(0, colon)));
			out.write(entryPort >> 8);
			out.write(entryPort);
		}
		writeIdentifier(out, id);
		return out.toByteArray();
	}

	private void hello(Socket socket) throws IOException {
		socket.setSoTimeout(1000);
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] hello = null;
		try {
			hello = new byte[in.readUnsignedShort()];
			in.readFully(hello);
		} catch (SocketTimeoutException e) {
			// a PROV, BALANCE or PROVIDER_UNI connection, which writes nothing
		}
		if (hello != null) {
			if (hello.length >= 14 && hello[7] == 9)
				writeFramed(socket, duplexReply(newIdentifier()));
			return;
		}
		long id = newIdentifier();
		ServerSocket replySocket = new ServerSocket(0, 50, socket.getLocalAddress());
		replySockets.add(replySocket);
		listen(replySocket, id);
		ByteArrayOutputStream entry = new ByteArrayOutputStream();
		entry.writeBytes(replySocket.getInetAddress().getAddress());
		entry.write(replySocket.getLocalPort() >> 8);
		entry.write(replySocket.getLocalPort());
		writeIdentifier(entry, id);
		writeFramed(socket, new Base64().encode(entry.toByteArray()));
	}

	/** Keeps identifier id's connections for the replies; ends after 30 s without one. */
	private void listen(final ServerSocket replySocket, long id) {
		final BlockingQueue<Socket> connections = new LinkedBlockingQueue<>();
		replyConnections.put(id, connections);
		thread(new Runnable() {
			public void run() {
				try {
					replySocket.setSoTimeout(30000);
					while (true)
						connections.add(replySocket.accept());
				} catch (IOException e) {
					close(replySocket);
					replySockets.remove(replySocket);
				}
			}
		});
	}

	private void request(Socket socket) throws Exception {
		socket.setSoTimeout(5000);
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] request = new byte[in.readUnsignedShort()];
		in.readFully(request);
		long id = identifier(request);
		BlockingQueue<Socket> connections = replyConnections.get(id);
		Socket replySocket = connections == null ? null : connections.poll(5, TimeUnit.SECONDS);
		if (replySocket == null)
			return;
		try {
			byte[] reply = reply(request[7], id);
			if (reply != null)
				writeFramed(replySocket, reply);
		} finally {
			replySocket.close();
		}
	}

	private void accept(final ServerSocket server, final boolean hello) {
		thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						thread(new Runnable() {
							public void run() {
								try {
									if (hello)
										hello(socket);
									else
										request(socket);
								} catch (Exception e) {
									// a broken or late request: no reply
								} finally {
									close(socket);
								}
							}
						});
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		});
	}

	private synchronized long newIdentifier() {
		long id = nextIdentifier++;
		issued.add(id);
		return id;
	}

	/** Bytes 8–11 of the 14-byte header that ProviderTcp/UDP put in front of each request. */
	private static long identifier(byte[] request) {
		long id = 0;
		for (int i = 8; i < 12; i++)
			id = (id << 8) | (request[i] & 0xff);
		return id;
	}

	private static void writeIdentifier(ByteArrayOutputStream out, long id) {
		for (int shift = 24; shift >= 0; shift -= 8)
			out.write((int) (id >> shift));
	}

	private static void writeFramed(Socket socket, byte[] reply) throws IOException {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeShort(reply.length);
		out.write(reply);
		out.flush();
	}

	private static byte[] ip(String host) {
		try {
			return InetAddress.getByName(host).getAddress();
		} catch (IOException e) {
			throw new IllegalArgumentException(host, e);
		}
	}

	private static String hex(String text) {
		StringBuilder hex = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.ISO_8859_1))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	private static void close(java.io.Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static void thread(Runnable job) {
		Thread thread = new Thread(job, "ProvisioningServer");
		thread.setDaemon(true);
		thread.start();
	}
}
