package agent;

import multime.MultiME;

/**
 * Base64
 */
public class Encoder
{
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static String encode(byte[] data)
	{
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < data.length; i += 3)
		{
			int n = (data[i] & 0xFF) << 16;
			if (i + 1 < data.length)
				n |= (data[i + 1] & 0xFF) << 8;
			if (i + 2 < data.length)
				n |= data[i + 2] & 0xFF;
			out.append(ALPHABET.charAt(n >> 18 & 63)).append(ALPHABET.charAt(n >> 12 & 63));
			out.append(i + 1 < data.length ? ALPHABET.charAt(n >> 6 & 63) : '=');
			out.append(i + 2 < data.length ? ALPHABET.charAt(n & 63) : '=');
		}
		return out.toString();
	}

	public static byte[] decode(byte[] data)
	{
		byte[] out = new byte[data.length * 3 / 4];
		int length = 0, bits = 0, n = 0;
		for (int i = 0; i < data.length; i++)
		{
			int value = ALPHABET.indexOf(data[i]);
			if (value < 0)
				continue;
			n = n << 6 | value;
			bits += 6;
			if (bits >= 8)
			{
				bits -= 8;
				out[length++] = (byte) (n >> bits);
			}
		}
		byte[] result = new byte[length];
		System.arraycopy(out, 0, result, 0, length);
		return result;
	}

	public static void staticSuperCleaningRoutine() {}
	public static void staticClinitSuperClone() {MultiME.classLoaded("agent.Encoder");}
	static {MultiME.classLoaded("agent.Encoder");}
}
