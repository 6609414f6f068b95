package pseudoSsl;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import opt.packet.Packet;

/**
 * Pseudo-SSL: records and handshake messages shaped like TLS, with no real cryptography; the
 * application bytes travel as they are. The constructor's flag picks the side (true: server).
 *
 * Record:              type (1: 22 handshake, 23 application data) | version (2: 03 03) |
 *                      body length (2) | body
 * Handshake message:   type (1) | body length (3) | body
 *   ClientHello (1):     version (2: 03 03) | random (32) | server name length (2) | server name
 *   ServerHello (2):     version (2: 03 03) | random (32)
 *   ServerHelloDone (14): empty
 *
 * The client sends one handshake record holding ClientHello; the server answers with one
 * handshake record holding ServerHello and ServerHelloDone. The handshake is done for the server
 * once it has answered, for the client once ServerHelloDone follows ServerHello; then each
 * application data record carries one packet.
 */
public class PseudoSslWrapUnWrap {

	public enum HandshakeState {
		NONE, CLIENT_HELLO, SERVER_HELLO, SERVER_HELLO_DONE
	}

	static final int HANDSHAKE = 22, APPLICATION_DATA = 23, RECORD_HEADER = 5, MAX_RECORD = 16384;
	static final int CLIENT_HELLO = 1, SERVER_HELLO = 2, SERVER_HELLO_DONE = 14;

	private final boolean server;
	private final SecureRandom random = new SecureRandom();
	private HandshakeState handshakeState = HandshakeState.NONE;
	/** Bytes taken by setPseudoSslMsg and not yet unwrapped. */
	private byte[] pending = new byte[0];

	public PseudoSslWrapUnWrap(boolean server) {
		this.server = server;
	}

	/** Client side: writes the ClientHello record carrying sni into out. */
	public void ptlsConnect(String sni, Packet out) {
		byte[] name = (sni == null ? "" : sni).getBytes(StandardCharsets.US_ASCII);
		byte[] body = new byte[36 + name.length];
		hello(body);
		body[34] = (byte) (name.length >> 8);
		body[35] = (byte) name.length;
		System.arraycopy(name, 0, body, 36, name.length);
		writeRecord(HANDSHAKE, message(CLIENT_HELLO, body), out);
		handshakeState = HandshakeState.CLIENT_HELLO;
	}

	/**
	 * Takes bytes read from the peer. False when there are none or they are no records of this
	 * layout: an unknown record type or version, an oversized record, or a handshake message that
	 * this side does not expect.
	 */
	public boolean setPseudoSslMsg(Packet in) {
		if (in.length() <= 0)
			return false;
		byte[] all = Arrays.copyOf(pending, pending.length + in.length());
		System.arraycopy(in.buffer, in.bufferOffset, all, pending.length, in.length());
		for (int pos = 0; all.length - pos >= RECORD_HEADER; pos += RECORD_HEADER + recordLength(all, pos)) {
			int type = all[pos];
			if ((type != HANDSHAKE && type != APPLICATION_DATA) || all[pos + 1] != 3 || recordLength(all, pos) > MAX_RECORD)
				return false;
			int end = pos + RECORD_HEADER + recordLength(all, pos);
			for (int m = pos + RECORD_HEADER; type == HANDSHAKE && m + 4 <= end && end <= all.length; m += 4 + messageLength(all, m)) {
				if (server ? all[m] != CLIENT_HELLO : all[m] != SERVER_HELLO && all[m] != SERVER_HELLO_DONE)
					return false;
			}
		}
		pending = all;
		return true;
	}

	/**
	 * Unwraps the complete records taken so far. Before the handshake is done, handshake records
	 * are processed; the server writes its answer into out and returns its length, the client
	 * returns 0 once done. Afterwards one application data record is unwrapped into out and its
	 * length returned. Negative when more data from the peer is needed.
	 */
	public int pseudoSslUnWrap(Packet out) {
		while (pending.length >= RECORD_HEADER && pending.length >= RECORD_HEADER + recordLength(pending, 0)) {
			int type = pending[0], end = RECORD_HEADER + recordLength(pending, 0);
			byte[] body = Arrays.copyOfRange(pending, RECORD_HEADER, end);
			pending = Arrays.copyOfRange(pending, end, pending.length);
			if (type == APPLICATION_DATA && isHandShakingDone()) {
				out.appendInEnd(body, 0, body.length);
				return body.length;
			}
			// Application data that comes before the handshake is done is dropped.
			if (type == HANDSHAKE && !isHandShakingDone()) {
				handshake(body, out);
				if (isHandShakingDone())
					return server ? out.length() : 0;
			}
		}
		return -1;
	}

	public HandshakeState getHandshakeState() {
		return handshakeState;
	}

	public boolean isHandShakingDone() {
		return handshakeState == HandshakeState.SERVER_HELLO_DONE;
	}

	/** Wraps the packet's bytes in place into an application data record. */
	public void pseudoSslWrap(Packet packet) {
		packet.appendInFront(recordHeader(APPLICATION_DATA, packet.length()), 0, RECORD_HEADER);
	}

	private void handshake(byte[] body, Packet out) {
		for (int m = 0; m + 4 <= body.length; m += 4 + messageLength(body, m)) {
			if (server && body[m] == CLIENT_HELLO) {
				handshakeState = HandshakeState.CLIENT_HELLO;
				byte[] serverHello = new byte[34];
				hello(serverHello);
				byte[] answer = message(SERVER_HELLO, serverHello);
				byte[] done = message(SERVER_HELLO_DONE, new byte[0]);
				byte[] both = Arrays.copyOf(answer, answer.length + done.length);
				System.arraycopy(done, 0, both, answer.length, done.length);
				writeRecord(HANDSHAKE, both, out);
				handshakeState = HandshakeState.SERVER_HELLO_DONE;
			} else if (!server && body[m] == SERVER_HELLO) {
				handshakeState = HandshakeState.SERVER_HELLO;
			} else if (!server && body[m] == SERVER_HELLO_DONE && handshakeState == HandshakeState.SERVER_HELLO) {
				handshakeState = HandshakeState.SERVER_HELLO_DONE;
			}
		}
	}

	/** Fills the version and random that begin both hellos. */
	private void hello(byte[] body) {
		byte[] r = new byte[32];
		random.nextBytes(r);
		body[0] = 3;
		body[1] = 3;
		System.arraycopy(r, 0, body, 2, 32);
	}

	private static byte[] message(int type, byte[] body) {
		byte[] m = new byte[4 + body.length];
		m[0] = (byte) type;
		m[1] = (byte) (body.length >> 16);
		m[2] = (byte) (body.length >> 8);
		m[3] = (byte) body.length;
		System.arraycopy(body, 0, m, 4, body.length);
		return m;
	}

	private static void writeRecord(int type, byte[] body, Packet out) {
		out.appendInEnd(recordHeader(type, body.length), 0, RECORD_HEADER);
		out.appendInEnd(body, 0, body.length);
	}

	private static byte[] recordHeader(int type, int length) {
		return new byte[] { (byte) type, 3, 3, (byte) (length >> 8), (byte) length };
	}

	private static int recordLength(byte[] b, int pos) {
		return (b[pos + 3] & 0xff) << 8 | (b[pos + 4] & 0xff);
	}

	private static int messageLength(byte[] b, int pos) {
		return (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
	}
}
