/*
 * Stand-in for the remote proxy that DialerProxy connects to (the dialer's signalling proxy, which
 * can't be had): on 127.0.0.1 it accepts one connection in the framing of a network protocol
 * number, takes each framed packet apart, reads its 8-byte routing header (destination IP, port,
 * protocol, first byte) and sends the datagram behind it by UDP to that destination.
 */
package com.app.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import opt.packet.Packet;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import pseudoSsl.PseudoSslWrapUnWrap;

/**
 * Framings, as DialerProxyLocalReceiverThread writes them: 2, a 2-byte big-endian length before
 * each packet; 3 and 7, TLS with the key pair of a BKS key store, one packet per TLS record;
 * 4 and 5, the HTTP header, the start delimiter, the packet (Base64 when the encode value is 1)
 * and the end delimiter; 6, pseudo-SSL records, the handshake answered through
 * PseudoSslWrapUnWrap's server side; any other value, plain TCP, one packet per read.
 * Accepting, reading and sending wait at most TIMEOUT_MS each.
 */
public class RemoteProxyServer {
    public static final int TIMEOUT_MS = 30000;

    private final int protocol;
    /** The port that start() listens on; 0 picks an ephemeral one. */
    public int listenPort;
    private String httpHeader = "", startDelimiter = "", endDelimiter = "";
    private int encodeVal;
    private KeyStore keyStore;
    private char[] password;
    private ServerSocket serverSocket;
    private volatile Socket connection;
    private final DatagramSocket udp;

    public RemoteProxyServer(int protocol) throws IOException {
        this.protocol = protocol;
        udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    }

    /** Protocols 4 and 5: the header and delimiters (as sent, not hex) and the encode value. */
    public RemoteProxyServer http(String header, String start, String end, int encodeVal) {
        httpHeader = header;
        startDelimiter = start;
        endDelimiter = end;
        this.encodeVal = encodeVal;
        return this;
    }

    /** Protocols 3 and 7: the BKS key store whose key pair the TLS side serves. */
    public RemoteProxyServer keyStore(InputStream bks, String password) throws IOException, GeneralSecurityException {
        this.password = password.toCharArray();
        keyStore = KeyStore.getInstance("BKS", new BouncyCastleProvider());
        keyStore.load(bks, this.password);
        return this;
    }

    /** Listens on listenPort of 127.0.0.1 and serves the first connection on a thread. */
    public RemoteProxyServer start() throws IOException, GeneralSecurityException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        if (protocol == 3 || protocol == 7) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            serverSocket = context.getServerSocketFactory().createServerSocket(0, 1, loopback);
        } else {
            serverSocket = new ServerSocket(listenPort, 1, loopback);
        }
        serverSocket.setSoTimeout(TIMEOUT_MS);
        Thread thread = new Thread(this::serve, "RemoteProxyServer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
            if (connection != null)
                connection.close();
        } catch (IOException e) {
            // closing anyway
        }
        udp.close();
    }

    private void serve() {
        try {
            connection = serverSocket.accept();
            connection.setSoTimeout(TIMEOUT_MS);
            InputStream in = connection.getInputStream();
            if (protocol == 2)
                readLengthPrefixed(new DataInputStream(in));
            else if (protocol == 4 || protocol == 5)
                readHttp(new DataInputStream(in));
            else if (protocol == 6)
                readPseudoSsl(in, connection.getOutputStream());
            else
                readPlain(in);
        } catch (IOException e) {
            // the connection ended, broke its framing or timed out
        } finally {
            stop();
        }
    }

    private void readLengthPrefixed(DataInputStream in) throws IOException {
        int length;
        while ((length = in.read()) >= 0) {
            byte[] packet = new byte[length << 8 | in.readUnsignedByte()];
            in.readFully(packet);
            forward(packet, 0, packet.length);
        }
    }

    private void readHttp(DataInputStream in) throws IOException {
        byte[] header = (httpHeader + startDelimiter).getBytes(StandardCharsets.ISO_8859_1);
        byte[] end = endDelimiter.getBytes(StandardCharsets.ISO_8859_1);
        int first;
        while ((first = in.read()) >= 0) {
            byte[] got = new byte[header.length];
            got[0] = (byte) first;
            in.readFully(got, 1, got.length - 1);
            if (!Arrays.equals(got, header))
                throw new IOException("not the HTTP header and start delimiter");
            byte[] body = new byte[65536];
            int size = 0;
            while (size < end.length || !endsWith(body, size, end))
                body[size++] = (byte) in.readUnsignedByte();
            byte[] packet = Arrays.copyOf(body, size - end.length);
            if (encodeVal == 1)
                packet = new Base64().decode(packet);
            forward(packet, 0, packet.length);
        }
    }

    private static boolean endsWith(byte[] data, int size, byte[] end) {
        for (int i = 0; i < end.length; i++)
            if (data[size - end.length + i] != end[i])
                return false;
        return true;
    }

    private void readPseudoSsl(InputStream in, OutputStream out) throws IOException {
        PseudoSslWrapUnWrap ssl = new PseudoSslWrapUnWrap(true);
        byte[] buffer = new byte[65536];
        int count;
        while ((count = in.read(buffer)) > 0) {
            if (!ssl.setPseudoSslMsg(new Packet(buffer, 0, count)))
                throw new IOException("not a pseudo-SSL record");
            while (true) {
                boolean handshaken = ssl.isHandShakingDone();
                Packet packet = new Packet(65536);
                if (ssl.pseudoSslUnWrap(packet) < 0)
                    break;
                if (handshaken)
                    forward(packet.buffer, packet.bufferOffset, packet.length());
                else
                    out.write(packet.buffer, packet.bufferOffset, packet.length());
            }
        }
    }

    private void readPlain(InputStream in) throws IOException {
        byte[] buffer = new byte[65536];
        int count;
        while ((count = in.read(buffer)) > 0)
            forward(buffer, 0, count);
    }

    /** Reads the routing header at offset and sends the datagram behind it by UDP. */
    private void forward(byte[] data, int offset, int length) throws IOException {
        if (length < 8)
            return;
        InetAddress ip = InetAddress.getByAddress(Arrays.copyOfRange(data, offset, offset + 4));
        int port = (data[offset + 4] & 0xff) << 8 | (data[offset + 5] & 0xff);
        // data[offset + 6] is the signalling protocol and data[offset + 7] the first byte; the
        // datagram goes by UDP whatever they hold.
        udp.send(new DatagramPacket(data, offset + 8, length - 8, ip, port));
    }
}
