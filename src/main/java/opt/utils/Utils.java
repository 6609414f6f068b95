package opt.utils;

import java.security.SecureRandom;

/**
 * Reads the big-endian, unsigned fields of the provisioning replies.
 */
public class Utils {

	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Bytes pos..pos+3 as a dotted IPv4 address: C0 A8 00 01 gives "192.168.0.1". */
	public static String fourByteToIp(byte[] data, int pos) {
		return (data[pos] & 0xff) + "." + (data[pos + 1] & 0xff) + "." + (data[pos + 2] & 0xff) + "."
				+ (data[pos + 3] & 0xff);
	}

	/** Bytes pos..pos+1, high byte first: 01 2C gives 300. */
	public static int twoByteToInt(byte[] data, int pos) {
		return ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
	}

	/** Bytes pos..pos+3, high byte first, unsigned: FF FF FF FF gives 4294967295. */
	public static long fourByteToLong(byte[] data, int pos) {
		return ((long) twoByteToInt(data, pos) << 16) | twoByteToInt(data, pos + 2);
	}

	/** n random letters and digits. */
	public static String getRandomString(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++)
			sb.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
		return sb.toString();
	}
}
