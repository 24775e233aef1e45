/*
 * Stand-in for the Mail.ru Agent (MRIM) server, its SMS gateway, mail notices
 * and the avatar web host, written for tests and local runs.
 * One account of the accounts file and what the server keeps for it.
 */
package mrim;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class Account
{
	static final int INVISIBLE = 0x80000003;

	String email, password, nick, first, last, birthday, location, phone;
	int sex;
	File avatar;
	final List<String> groups = new ArrayList<String>();
	final List<Contact> contacts = new ArrayList<Contact>();
	final List<Offline> offline = new ArrayList<Offline>();
	int status;
	Session session;
	int pings;

	static final class Contact
	{
		String email, nick, phones = "";
		int group, listFlags, serverFlags;

		boolean isPhone()
		{
			return "phone".equals(email);
		}
	}

	static final class Offline
	{
		long id;
		String from;
		int flags;
		byte[] text;
	}

	/** Parses "email; password; nick; first; last; sex; birthday; location; phone; avatar". */
	Account(String line, File folder)
	{
		String[] f = line.split(";", -1);
		String[] v = new String[10];
		for (int k = 0; k < v.length; k++)
		{
			v[k] = k < f.length ? f[k].trim() : "";
		}
		email = v[0];
		password = v[1];
		nick = v[2];
		first = v[3];
		last = v[4];
		try
		{
			sex = Integer.parseInt(v[5]);
		}
		catch (NumberFormatException e)
		{
			sex = 0;
		}
		birthday = v[6];
		location = v[7];
		phone = v[8];
		avatar = v[9].isEmpty() ? null : new File(folder, v[9]);
		groups.add("Общие");
	}

	/** A group's slot while connected; a deleted group leaves its slot empty (null) until the next login. */
	boolean hasGroup(int g)
	{
		return g >= 0 && g < groups.size() && groups.get(g) != null;
	}

	/** At login: the empty slots dropped, the groups numbered from 0 again and the contacts' groups to match. */
	void renumberGroups()
	{
		for (int g = groups.size() - 1; g >= 0; g--)
		{
			if (groups.get(g) == null)
			{
				groups.remove(g);
				for (Contact c : contacts)
				{
					c.group -= c.group > g ? 1 : 0;
				}
			}
		}
	}

	boolean online()
	{
		return session != null;
	}

	Contact find(String mail)
	{
		for (Contact c : contacts)
		{
			if (!c.isPhone() && c.email.equalsIgnoreCase(mail))
			{
				return c;
			}
		}
		return null;
	}

	/** The status that viewer x sees of this account. */
	int seenBy(Account x)
	{
		if (session == null)
		{
			return 0;
		}
		Contact c = find(x.email);
		int lf = c == null ? 0 : c.listFlags;
		if ((lf & 4) != 0)
		{
			return 0;
		}
		if ((status & 0x80000000) != 0)
		{
			return (lf & 8) != 0 ? INVISIBLE : 0;
		}
		return status;
	}
}
