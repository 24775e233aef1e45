/*
 * Stand-in for the Mail.ru Agent (MRIM) server, its SMS gateway, mail notices
 * and the avatar web host, written for tests and local runs.
 * One client connection on the binary port: reads packets, answers them.
 */
package mrim;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class Session implements Runnable
{
	static final int HELLO = 0x1001, HELLO_ACK = 0x1002, LOGIN_ACK = 0x1004, LOGIN_REJ = 0x1005, PING = 0x1006;
	static final int MESSAGE = 0x1008, MESSAGE_ACK = 0x1009, MESSAGE_RECV = 0x1011, MESSAGE_STATUS = 0x1012;
	static final int USER_STATUS = 0x100F, USER_INFO = 0x1015, ADD_CONTACT = 0x1019, ADD_CONTACT_ACK = 0x101A;
	static final int MODIFY_CONTACT = 0x101B, MODIFY_CONTACT_ACK = 0x101C, OFFLINE_MESSAGE_ACK = 0x101D;
	static final int DELETE_OFFLINE_MESSAGE = 0x101E, AUTHORIZE = 0x1020, CHANGE_STATUS = 0x1022;
	static final int ANKETA_INFO = 0x1028, WP_REQUEST = 0x1029, CONTACT_LIST2 = 0x1037, LOGIN2 = 0x1038;
	static final int SMS = 0x1039, SMS_ACK = 0x1040, NEW_MAIL = 0x1048;

	private static final String[] WP_FIELDS = {"Username", "Domain", "Nickname", "FirstName", "LastName", "Sex",
		"Birthday", "Phone", "Location"};

	private final MrimServer server;
	final Socket socket;
	private final OutputStream out;
	private int seq;
	Account account;

	Session(MrimServer server, Socket socket) throws IOException
	{
		this.server = server;
		this.socket = socket;
		out = socket.getOutputStream();
	}

	/** Sends one packet; seq 0 means the next number of this session. A failed write closes the socket. */
	synchronized void send(int reqSeq, int type, byte[] payload)
	{
		try
		{
			out.write(Wire.packet(reqSeq != 0 ? reqSeq : ++seq, type, payload));
			out.flush();
		}
		catch (IOException e)
		{
			close();
		}
	}

	void send(int type, Wire w)
	{
		send(0, type, w.bytes());
	}

	void close()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
	}

	public void run()
	{
		try
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] head = new byte[44];
			while (true)
			{
				in.readFully(head);
				int len = Wire.readInt(head, 16);
				if (Wire.readInt(head, 0) != 0xDEADBEEF || len < 0 || len > (1 << 20))
				{
					server.log("bad header from " + who() + ", closing");
					break;
				}
				byte[] payload = new byte[len];
				in.readFully(payload);
				synchronized (server)
				{
					try
					{
						handle(Wire.readInt(head, 8), Wire.readInt(head, 12), new Wire.In(payload));
					}
					catch (RuntimeException e)
					{
						server.log("bad packet from " + who() + ": " + e);
					}
				}
			}
		}
		catch (IOException e)
		{
			// the client went away
		}
		finally
		{
			close();
			server.dropped(this);
		}
	}

	String who()
	{
		return account != null ? account.email : "unknown client";
	}

	private void handle(int rseq, int type, Wire.In in)
	{
		if (type == HELLO)
		{
			send(rseq, HELLO_ACK, new Wire().i(server.pingPeriod).bytes());
			return;
		}
		if (type == LOGIN2)
		{
			login(rseq, in.s(), in.s(), in.i(), in.s());
			return;
		}
		if (account == null)
		{
			server.log("packet 0x" + Integer.toHexString(type) + " before login, ignored");
			return;
		}
		switch (type)
		{
			case PING:
				account.pings++;
				server.log("PING from " + who() + " (" + account.pings + ")");
				break;
			case CHANGE_STATUS:
				account.status = in.i();
				server.log(who() + " status 0x" + Integer.toHexString(account.status));
				server.notifyWatchers(account);
				break;
			case MESSAGE:
				message(rseq, in.i(), in.s(), in.raw(), in.raw());
				break;
			case MESSAGE_RECV:
				server.log(who() + " got message " + in.s() + " #" + in.i());
				break;
			case DELETE_OFFLINE_MESSAGE:
				long id = (in.i() & 0xFFFFFFFFL) | (long) in.i() << 32;
				boolean gone = account.offline.removeIf(o -> o.id == id);
				server.log(who() + " deleted offline message " + id + (gone ? "" : " (none such)"));
				break;
			case ADD_CONTACT:
				addContact(rseq, in.i(), in.i(), in.s(), in.s(), in.s(), in.raw());
				break;
			case MODIFY_CONTACT:
				send(rseq, MODIFY_CONTACT_ACK, new Wire().i(modify(in.i(), in.i(), in.i(), in.s(), in.s(), in.s())).bytes());
				break;
			case AUTHORIZE:
				String to = in.s();
				Account a = server.account(to);
				Account.Contact c = a == null ? null : a.find(account.email);
				if (c != null)
				{
					c.serverFlags &= ~1;
				}
				server.log(who() + " authorizes " + to + (c == null ? " (not in that list)" : ""));
				break;
			case WP_REQUEST:
				search(rseq, in);
				break;
			case SMS:
				in.i();
				sms(rseq, in.s(), in.s());
				break;
			default:
				server.log("unknown packet 0x" + Integer.toHexString(type) + " from " + who());
		}
	}

	private void login(int rseq, String login, String password, int status, String agent)
	{
		Account a = server.account(login);
		if (a == null || !a.password.equals(password))
		{
			server.log("login refused: " + login + " (" + agent + ")");
			send(rseq, LOGIN_REJ, new Wire().s("Invalid login").bytes());
			return;
		}
		Session old = a.session;
		account = a;
		a.session = this;
		a.status = status == 0 ? 1 : status;
		a.pings = 0;
		if (old != null && old != this)
		{
			server.log("second login of " + a.email + ", dropping the first connection");
			old.account = null;
			old.close();
		}
		server.log("login " + a.email + " status 0x" + Integer.toHexString(a.status) + " (" + agent + ")");
		send(rseq, LOGIN_ACK, new byte[0]);
		a.renumberGroups();
		List<String[]> mails = server.mailsFor(a.email);
		String unread = String.valueOf(mails.size());
		send(USER_INFO, new Wire().s("MESSAGES.TOTAL").s(unread).s("MESSAGES.UNREAD").s(unread)
			.s("MRIM.NICKNAME").s(a.nick));
		Wire w = new Wire().i(0).i(a.groups.size()).s("us").s("uussuus");
		for (String g : a.groups)
		{
			w.i(0).s(g);
		}
		for (Account.Contact c : a.contacts)
		{
			Account u = c.isPhone() ? null : server.account(c.email);
			w.i(c.listFlags).i(c.group).s(c.email).s(c.nick).i(c.serverFlags).i(u == null ? 0 : u.seenBy(a)).s(c.phones);
		}
		send(CONTACT_LIST2, w);
		for (Account.Offline o : a.offline)
		{
			sendOffline(o);
		}
		for (String[] m : mails)
		{
			send(NEW_MAIL, new Wire().i(mails.size()).s(m[1]).s(m[2]).i((int) (System.currentTimeMillis() / 1000))
				.i(++server.uidl));
		}
		server.notifyWatchers(a);
	}

	void sendOffline(Account.Offline o)
	{
		String boundary;
		String text = new String(o.text, Wire.CP);
		do
		{
			boundary = String.format("%08x%012x", server.random.nextInt(), server.random.nextLong() & 0xFFFFFFFFFFFFL);
		}
		while (text.contains(boundary));
		Wire w = new Wire().l(o.id);
		byte[] head = ("From: " + o.from + "\nX-MRIM-Flags: " + String.format("%08x", o.flags) + "\nBoundary: "
			+ boundary + "\n\n").getBytes(Wire.CP);
		byte[] tail = ("\n--" + boundary + "--").getBytes(Wire.CP);
		byte[] all = new byte[head.length + o.text.length + tail.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(o.text, 0, all, head.length, o.text.length);
		System.arraycopy(tail, 0, all, head.length + o.text.length, tail.length);
		send(OFFLINE_MESSAGE_ACK, w.s(all));
	}

	private void message(int rseq, int flags, String to, byte[] text, byte[] rtf)
	{
		Account r = server.account(to);
		String shown = new String(text, Wire.CP);
		if (r == null)
		{
			server.log("message " + who() + " -> " + to + ": no such user");
			if ((flags & 0x404) == 0)
			{
				send(rseq, MESSAGE_STATUS, new Wire().i(0x8001).bytes());
			}
			return;
		}
		if ((flags & 0x400) != 0)
		{
			if (r.online())
			{
				server.deliver(account.email, r, flags, text, rtf);
			}
			server.log("typing " + who() + " -> " + r.email + (r.online() ? "" : " (offline, dropped)"));
			return;
		}
		server.log("message " + who() + " -> " + r.email + (r.online() ? "" : " (stored offline)") + ": " + shown);
		server.deliver(account.email, r, flags, text, rtf);
		if ((flags & 4) == 0)
		{
			send(rseq, MESSAGE_STATUS, new Wire().i(0).bytes());
		}
	}

	private void addContact(int rseq, int flags, int group, String email, String name, String phones, byte[] auth)
	{
		Account a = account;
		int status = 0, id = 0;
		if ((flags & 2) != 0)
		{
			if (a.groups.size() - Collections.frequency(a.groups, null) >= 20)
			{
				status = 6;
			}
			else
			{
				a.groups.add(email);
				id = a.groups.size() - 1;
			}
			server.log(who() + " adds group " + email + " -> status " + status + ", index " + id);
		}
		else if ((flags & 0x100000) != 0)
		{
			Account.Contact c = new Account.Contact();
			c.email = "phone";
			c.nick = name;
			c.phones = phones;
			c.group = a.hasGroup(group) ? group : 0;
			a.contacts.add(c);
			id = 20 + a.contacts.size();
			server.log(who() + " adds phone contact " + name + " (" + phones + "), id " + id);
		}
		else
		{
			Account u = server.account(email);
			if (email.isEmpty() || email.indexOf('@') < 0)
			{
				status = 1;
			}
			else if (u == null)
			{
				status = 3;
			}
			else if (a.find(email) != null)
			{
				status = 5;
			}
			else
			{
				Account.Contact c = new Account.Contact();
				c.email = u.email;
				c.nick = name.isEmpty() ? u.email : name;
				c.group = a.hasGroup(group) ? group : 0;
				c.serverFlags = 1;
				c.listFlags = flags & (4 | 8 | 16);
				a.contacts.add(c);
				id = 20 + a.contacts.size();
				server.deliver(a.email, u, 8, auth, new byte[0]);
			}
			server.log(who() + " adds contact " + email + " -> status " + status + (status == 0 ? ", id " + id : ""));
		}
		send(rseq, ADD_CONTACT_ACK, new Wire().i(status).i(id).bytes());
		Account u = status != 0 || (flags & 0x100002) != 0 ? null : server.account(email);
		if (u != null && u.seenBy(a) != 0)
		{
			send(USER_STATUS, new Wire().i(u.seenBy(a)).s(u.email));
		}
	}

	private int modify(int id, int flags, int group, String name, String nick, String phones)
	{
		Account a = account;
		if ((flags & 2) != 0)
		{
			if (!a.hasGroup(id) || ((flags & 1) != 0 && id == 0))
			{
				server.log(who() + " modifies missing group " + id);
				return 1;
			}
			if ((flags & 1) == 0)
			{
				a.groups.set(id, name);
				server.log(who() + " renames group " + id + " to " + name);
				return 0;
			}
			// the other groups keep their ids while connected
			a.groups.set(id, null);
			for (Account.Contact c : a.contacts)
			{
				c.group = c.group == id ? 0 : c.group;
			}
			server.log(who() + " deletes group " + id);
			return 0;
		}
		Account.Contact c = null;
		if ("phone".equals(name))
		{
			int p = id - 21;
			Account.Contact byPos = p >= 0 && p < a.contacts.size() && a.contacts.get(p).isPhone() ? a.contacts.get(p) : null;
			for (Account.Contact k : a.contacts)
			{
				c = k.isPhone() && k.nick.equals(nick) ? k : c;
			}
			c = byPos != null && (c == null || byPos.nick.equals(nick)) ? byPos : c;
		}
		else
		{
			c = a.find(name);
		}
		if (c == null)
		{
			server.log(who() + " modifies missing contact " + name + " (id " + id + ")");
			return 3;
		}
		Account u = c.isPhone() ? null : server.account(c.email);
		int before = u == null ? 0 : a.seenBy(u);
		if ((flags & 1) != 0)
		{
			a.contacts.remove(c);
			server.log(who() + " removes contact " + c.email + " " + c.nick);
		}
		else
		{
			c.group = a.hasGroup(group) ? group : c.group;
			c.nick = nick.isEmpty() ? c.nick : nick;
			c.phones = c.isPhone() && !phones.isEmpty() ? phones : c.phones;
			c.listFlags = flags & (4 | 8 | 16);
			server.log(who() + " modifies contact " + c.email + ": group " + c.group + ", nick " + c.nick + ", flags 0x"
				+ Integer.toHexString(c.listFlags));
		}
		if (u != null && u.online() && u.find(a.email) != null && a.seenBy(u) != before)
		{
			u.session.send(USER_STATUS, new Wire().i(a.seenBy(u)).s(a.email));
		}
		return 0;
	}

	private void search(int rseq, Wire.In in)
	{
		String[] want = new String[10];
		while (in.pos + 4 <= in.b.length)
		{
			int f = in.i();
			String v = in.s().trim();
			if (f >= 0 && f < want.length)
			{
				want[f] = v;
			}
		}
		List<Account> found = new ArrayList<Account>();
		for (Account a : server.accounts)
		{
			int at = a.email.indexOf('@');
			int age = age(a.birthday);
			if (eq(want[0], a.email.substring(0, at)) && eq(want[1], a.email.substring(at + 1))
				&& prefix(want[2], a.nick) && prefix(want[3], a.first) && prefix(want[4], a.last)
				&& eq(want[5], String.valueOf(a.sex)) && (want[7] == null || age >= num(want[7]))
				&& (want[8] == null || (age >= 0 && age <= num(want[8])))
				&& (!"1".equals(want[9]) || (a.online() && (a.status & 0x80000000) == 0)))
			{
				found.add(a);
			}
		}
		Wire w = new Wire().i(found.isEmpty() ? 0 : 1).i(WP_FIELDS.length).i(50).i((int) (System.currentTimeMillis() / 1000));
		for (String f : WP_FIELDS)
		{
			w.s(f);
		}
		for (Account a : found)
		{
			int at = a.email.indexOf('@');
			w.s(a.email.substring(0, at)).s(a.email.substring(at + 1)).s(a.nick).s(a.first).s(a.last)
				.s(String.valueOf(a.sex)).s(a.birthday).s(a.phone).s(a.location);
		}
		server.log(who() + " searches " + Arrays.toString(want) + ": " + found.size() + " found");
		send(rseq, ANKETA_INFO, w.bytes());
	}

	private static boolean eq(String want, String have)
	{
		return want == null || want.isEmpty() || want.equalsIgnoreCase(have);
	}

	private static boolean prefix(String want, String have)
	{
		return want == null || have.toLowerCase().startsWith(want.toLowerCase());
	}

	private static int num(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	private static int age(String birthday)
	{
		try
		{
			return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
		}
		catch (RuntimeException e)
		{
			return -1;
		}
	}

	private void sms(int rseq, String number, String text)
	{
		int status = 1;
		if (!number.matches("\\+[0-9]{1,15}"))
		{
			status = 0x10000;
			server.log("SMS refused, bad number '" + number + "' from " + who());
		}
		else if (text.isEmpty())
		{
			status = 0x10000;
			server.log("SMS refused, empty text to " + number + " from " + who());
		}
		else
		{
			server.log("SMS to " + number + ": " + text);
		}
		send(rseq, SMS_ACK, new Wire().i(status).bytes());
	}
}
