package agent;

import lib.common.KeyStore;
import multime.MultiME;

/**
 * Bytes sent and received, on this connection and in all since a date
 */
public class Traffic
{
	static
	{
		MultiME.classLoaded("agent.Traffic");
	}

	static int sent = 0;

	static int received = 0;

	static int sentTotal = 0;

	static int receivedTotal = 0;

	static String totalSince = "";

	public static void init()
	{
		String[] data = new KeyStore("traffic").load();
		if (data != null && data.length == 3)
		{
			sentTotal = Integer.parseInt(data[0]);
			receivedTotal = Integer.parseInt(data[1]);
			totalSince = data[2];
		} else
		{
			totalSince = Display.date();
			save();
		}
	}

	public static synchronized void recordIn(int bytes)
	{
		received += bytes;
		receivedTotal += bytes;
		save();
	}

	public static synchronized void recordOut(int bytes)
	{
		sent += bytes;
		sentTotal += bytes;
		save();
	}

	/**
	 * This connection's traffic in Kb
	 */
	public static int getTotalKb()
	{
		return (sent + received) / 1024;
	}

	private static void save()
	{
		new KeyStore("traffic").save(new String[] { String.valueOf(sentTotal), String.valueOf(receivedTotal), totalSince });
	}

	public static void staticSuperCleaningRoutine() {}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("agent.Traffic");
		sent = 0;
		received = 0;
	}
}
