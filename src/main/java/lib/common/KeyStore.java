package lib.common;

import javax.microedition.rms.RecordStore;

/**
 * A list of strings kept in a record store of its own
 */
public class KeyStore
{
	private String name;

	public KeyStore(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the saved strings, null when there are none
	 */
	public String[] load()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			try
			{
				String[] result = new String[store.getNumRecords()];
				for (int i = 0; i < result.length; i++)
					result[i] = new String(store.getRecord(i + 1), "UTF-8");
				return result.length > 0 ? result : null;
			} finally
			{
				store.closeRecordStore();
			}
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Replaces the saved strings; nulls are skipped
	 */
	public void save(String[] values)
	{
		try
		{
			try
			{
				RecordStore.deleteRecordStore(name);
			} catch (Exception e)
			{
			}
			RecordStore store = RecordStore.openRecordStore(name, true);
			try
			{
				for (int i = 0; i < values.length; i++)
					if (values[i] != null)
					{
						byte[] data = values[i].getBytes("UTF-8");
						store.addRecord(data, 0, data.length);
					}
			} finally
			{
				store.closeRecordStore();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
