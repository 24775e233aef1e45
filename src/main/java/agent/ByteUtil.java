package agent;

import java.util.Calendar;
import java.util.Hashtable;

import multime.MultiME;

/**
 * Byte order, strings in windows-1251 and small helpers of the protocol
 */
public class ByteUtil
{
	public static int readInt(byte[] buffer, int pos)
	{
		return (buffer[pos] & 0xFF) | (buffer[pos + 1] & 0xFF) << 8 | (buffer[pos + 2] & 0xFF) << 16 | (buffer[pos + 3] & 0xFF) << 24;
	}

	public static void writeInt(byte[] buffer, int pos, int value)
	{
		for (int i = 0; i < 4; i++)
			buffer[pos + i] = (byte) (value >> (8 * i));
	}

	/**
	 * Writes the length and a windows-1251 byte a char, returns the length
	 */
	public static int writeString(byte[] buffer, int pos, String s)
	{
		int length = s.length();
		writeInt(buffer, pos, length);
		for (int i = 0; i < length; i++)
		{
			char c = s.charAt(i);
			if (c >= 0x410 && c <= 0x44F)
				c -= 0x350;
			else if (c == 0x401)
				c = 0xA8;
			else if (c == 0x451)
				c = 0xB8;
			else if (c > 0xFF)
				c = '?';
			buffer[pos + 4 + i] = (byte) c;
		}
		return length;
	}

	public static String readString(byte[] buffer, int pos, int length)
	{
		StringBuffer s = new StringBuffer(length);
		for (int i = 0; i < length; i++)
		{
			int c = buffer[pos + i] & 0xFF;
			if (c >= 0xC0)
				c += 0x350;
			else if (c == 0xA8)
				c = 0x401;
			else if (c == 0xB8)
				c = 0x451;
			s.append((char) c);
		}
		return s.toString();
	}

	public static String padNumber(String number)
	{
		return number.length() < 2 ? "0" + number : number;
	}

	public static byte[] addressBytes(String address)
	{
		byte[] result = new byte[4];
		int pos = 0;
		for (int i = 0; i < 4; i++)
		{
			int end = address.indexOf('.', pos);
			if (end < 0)
				end = address.length();
			result[i] = (byte) Integer.parseInt(address.substring(pos, end));
			pos = end + 1;
		}
		return result;
	}

	public static String getSetting(Hashtable settings, String key, String defaultValue)
	{
		String value = (String) settings.get(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * The clock for the contact list header
	 */
	public static String getTime()
	{
		Calendar c = Calendar.getInstance();
		return padNumber(String.valueOf(c.get(Calendar.HOUR_OF_DAY))) + ":" + padNumber(String.valueOf(c.get(Calendar.MINUTE)));
	}

	/**
	 * Applies the account config "login\npassword"
	 */
	public static void parse(String config)
	{
		int separator = config.indexOf('\n');
		AgentScreens.userLogin = config.substring(0, separator);
		Session.password = config.substring(separator + 1);
		String prefix = AgentScreens.userLogin;
		AgentScreens.storePrefix = prefix.length() > 24 ? prefix.substring(0, 24) : prefix;
	}

	public static void staticSuperCleaningRoutine() {}
	public static void staticClinitSuperClone() {MultiME.classLoaded("agent.ByteUtil");}
	static {MultiME.classLoaded("agent.ByteUtil");}
}
