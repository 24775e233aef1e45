/*
 * Stand-in for the Motorola phone book API (a device's address book). Its entries come
 * from a text file named by the system property "phonebook.file": one entry a line,
 * "name;number;type" (type 0..6, as the phone's number types).
 */
package com.motorola.phonebook;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class PhoneBookRecord
{
	private static final int CAPACITY = 500;

	public String name;

	public String telNo;

	public int type;

	private static Vector entries()
	{
		Vector result = new Vector();
		String file = System.getProperty("phonebook.file");
		if (file == null)
			return result;
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null)
			{
				String[] fields = line.split(";");
				if (fields.length >= 2)
					result.addElement(fields);
			}
			in.close();
		} catch (Exception e)
		{
		}
		return result;
	}

	public static int getNumberRecords(int category)
	{
		return CAPACITY;
	}

	public static int getAvailableRecords(int category)
	{
		return CAPACITY - entries().size();
	}

	/** Reads entry index (1-based) into this record. */
	public void getRecord(int index, int category)
	{
		String[] fields = (String[]) entries().elementAt(index - 1);
		name = fields[0].trim();
		telNo = fields[1].trim();
		type = fields.length > 2 ? Integer.parseInt(fields[2].trim()) : 0;
	}
}
