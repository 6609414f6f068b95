package opt.packet;

/**
 * A byte buffer whose data starts at bufferOffset, with room kept in front so a header can be
 * prepended in place.
 */
public class Packet {

	/** Bytes kept free in front of the data by Packet(int capacity). */
	public static final int HEADROOM = 16;

	public byte[] buffer;
	public int bufferOffset;
	int length;

	public Packet(int capacity) {
		buffer = new byte[HEADROOM + capacity];
		bufferOffset = HEADROOM;
	}

	public Packet(byte[] data, int offset, int length) {
		buffer = data;
		bufferOffset = offset;
		this.length = length;
	}

	public int length() {
		return length;
	}

	public void appendInEnd(byte[] data, int offset, int count) {
		System.arraycopy(data, offset, buffer, bufferOffset + length, count);
		length += count;
	}

	/** Prepends count bytes in place, into the room in front of the data. */
	public void appendInFront(byte[] data, int offset, int count) {
		bufferOffset -= count;
		System.arraycopy(data, offset, buffer, bufferOffset, count);
		length += count;
	}
}
