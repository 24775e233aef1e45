package lib.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import multime.MultiME;

/**
 * The program's options by number, kept in one record store
 */
public class KeyState
{
	static
	{
		MultiME.classLoaded("lib.store.KeyState");
	}

	private static final String STORE = "options";

	private static Hashtable values = null;

	private static boolean active = true;

	private static Hashtable values()
	{
		if (values == null)
		{
			values = new Hashtable();
			try
			{
				RecordStore store = RecordStore.openRecordStore(STORE, false);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				store.closeRecordStore();
				for (int count = in.readInt(); count > 0; count--)
				{
					Integer key = new Integer(in.readInt());
					values.put(key, in.readUTF());
				}
			} catch (Exception e)
			{
			}
		}
		return values;
	}

	/**
	 * Writes through at once when on; when off, only save() writes
	 */
	public static void setActive(boolean on)
	{
		active = on;
	}

	public static String getString(int key, String defaultValue)
	{
		String value = (String) values().get(new Integer(key));
		return value == null ? defaultValue : value;
	}

	public static void setString(int key, String value)
	{
		values().put(new Integer(key), value);
		if (active)
			save();
	}

	public static int getInt(int key, int defaultValue)
	{
		try
		{
			return Integer.parseInt(getString(key, null));
		} catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static void setInt(int key, int value)
	{
		setString(key, String.valueOf(value));
	}

	public static boolean getBoolean(int key, boolean defaultValue)
	{
		String value = getString(key, null);
		return value == null ? defaultValue : value.equals("1");
	}

	public static void setBoolean(int key, boolean value)
	{
		setString(key, value ? "1" : "0");
	}

	/**
	 * The stored text's bytes
	 */
	public static byte[] getData(int key, byte[] defaultValue)
	{
		String value = getString(key, null);
		return value == null ? defaultValue : value.getBytes();
	}

	public static void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			Hashtable table = values();
			out.writeInt(table.size());
			for (Enumeration keys = table.keys(); keys.hasMoreElements();)
			{
				Integer key = (Integer) keys.nextElement();
				out.writeInt(key.intValue());
				out.writeUTF((String) table.get(key));
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void staticSuperCleaningRoutine()
	{
		values = null;
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("lib.store.KeyState");
		values = null;
		active = true;
	}
}
