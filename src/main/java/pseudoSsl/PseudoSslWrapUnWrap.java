package pseudoSsl;

import opt.packet.Packet;

/**
 * TODO skeleton: pseudo-SSL records.
 */
public class PseudoSslWrapUnWrap {

	public enum HandshakeState {
		NONE, SERVER_HELLO_DONE
	}

	public PseudoSslWrapUnWrap(boolean server) {
	}

	public void ptlsConnect(String sni, Packet out) {
	}

	public boolean setPseudoSslMsg(Packet in) {
		return false;
	}

	public int pseudoSslUnWrap(Packet out) {
		return -1;
	}

	public HandshakeState getHandshakeState() {
		return HandshakeState.NONE;
	}

	public boolean isHandShakingDone() {
		return false;
	}

	public void pseudoSslWrap(Packet packet) {
	}
}
