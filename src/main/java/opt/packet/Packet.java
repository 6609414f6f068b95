package opt.packet;

/**
 * A byte buffer whose data starts at bufferOffset, with room kept in front so a header can be
 * prepended in place.
 */
public class Packet {

	public byte[] buffer;
	public int bufferOffset;
	int length;

	public Packet(int capacity) {
		buffer = new byte[capacity];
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
}
