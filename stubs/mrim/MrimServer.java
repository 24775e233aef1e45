/*
 * Stand-in for the Mail.ru Agent (MRIM) server, its SMS gateway, mail notices
 * and the avatar web host, written for tests and local runs.
 *
 * java -cp CLASSES mrim.MrimServer ACCOUNTS_FILE MAILS_FILE [redirectPort [mrimPort [httpPort [pingSeconds]]]]
 * Binds 127.0.0.1 only; prints one line per event.
 */
package mrim;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class MrimServer
{
	final List<Account> accounts = new ArrayList<Account>();
	private final List<String[]> mails = new ArrayList<String[]>();
	final Random random = new Random();
	volatile int pingPeriod = 30;
	int uidl;
	private int messageIds;
	private long offlineIds;
	private ServerSocket redirect, mrim, http;
	private final Set<Socket> open = new HashSet<Socket>();
	private final List<String> recent = new ArrayList<String>();
	private volatile boolean stopped;

	public MrimServer(String accountsPath, String mailsPath) throws IOException
	{
		File file = new File(accountsPath).getAbsoluteFile();
		for (String line : lines(file))
		{
			accounts.add(new Account(line, file.getParentFile()));
		}
		for (String line : lines(new File(mailsPath)))
		{
			String[] f = line.split(";", 3);
			if (f.length == 3)
			{
				mails.add(new String[] {f[0].trim(), f[1].trim(), f[2].trim()});
			}
		}
	}

	private static List<String> lines(File f) throws IOException
	{
		List<String> r = new ArrayList<String>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
		{
			line = line.replace("\uFEFF", "").trim();
			if (!line.isEmpty() && !line.startsWith("#"))
			{
				r.add(line);
			}
		}
		return r;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: mrim.MrimServer ACCOUNTS_FILE MAILS_FILE"
				+ " [redirectPort [mrimPort [httpPort [pingSeconds]]]]");
			System.exit(2);
		}
		MrimServer s = new MrimServer(args[0], args[1]);
		int[] p = {2042, 2041, 8081, 30};
		for (int k = 2; k < args.length && k < 6; k++)
		{
			p[k - 2] = Integer.parseInt(args[k]);
		}
		s.setPingPeriod(p[3]);
		s.start(p[0], p[1], p[2]);
		Thread.currentThread().join();
	}

	public void setPingPeriod(int seconds)
	{
		pingPeriod = seconds;
	}

	public void start(int redirectPort, int mrimPort, int httpPort) throws IOException
	{
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		redirect = new ServerSocket(redirectPort, 50, lo);
		mrim = new ServerSocket(mrimPort, 50, lo);
		http = new ServerSocket(httpPort, 50, lo);
		for (final ServerSocket ss : new ServerSocket[] {redirect, mrim, http})
		{
			daemon(new Runnable()
			{
				public void run()
				{
					acceptLoop(ss);
				}
			}, "mrim-accept-" + ss.getLocalPort());
		}
		log("started: " + accounts.size() + " accounts, " + mails.size() + " mails; redirect " + getRedirectPort()
			+ ", mrim " + getMrimPort() + ", http " + getHttpPort() + ", ping " + pingPeriod + " s");
	}

	public int getRedirectPort()
	{
		return redirect.getLocalPort();
	}

	public int getMrimPort()
	{
		return mrim.getLocalPort();
	}

	public int getHttpPort()
	{
		return http.getLocalPort();
	}

	public synchronized int getPingCount(String email)
	{
		Account a = account(email);
		return a == null ? 0 : a.pings;
	}

	public void stop()
	{
		stopped = true;
		for (ServerSocket ss : new ServerSocket[] {redirect, mrim, http})
		{
			try
			{
				if (ss != null)
				{
					ss.close();
				}
			}
			catch (IOException e)
			{
			}
		}
		List<Socket> all;
		synchronized (open)
		{
			all = new ArrayList<Socket>(open);
		}
		for (Socket s : all)
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
			}
		}
		log("stopped");
	}

	private static void daemon(Runnable r, String name)
	{
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop(ServerSocket ss)
	{
		while (!stopped)
		{
			final Socket s;
			try
			{
				s = ss.accept();
			}
			catch (IOException e)
			{
				break;
			}
			try
			{
				if (ss == redirect)
				{
					log("redirect " + s.getRemoteSocketAddress() + " to 127.0.0.1:" + getMrimPort());
					s.getOutputStream().write(("127.0.0.1:" + getMrimPort() + "\n").getBytes(StandardCharsets.US_ASCII));
					s.close();
					continue;
				}
				track(s, true);
				if (ss == mrim)
				{
					log("connection from " + s.getRemoteSocketAddress());
					daemon(new Session(this, s), "mrim-session");
				}
				else
				{
					daemon(new Runnable()
					{
						public void run()
						{
							serveHttp(s);
						}
					}, "mrim-http");
				}
			}
			catch (IOException e)
			{
				log("accept: " + e);
				try
				{
					s.close();
				}
				catch (IOException e2)
				{
				}
			}
		}
	}

	private void track(Socket s, boolean add)
	{
		synchronized (open)
		{
			if (add)
			{
				open.add(s);
			}
			else
			{
				open.remove(s);
			}
		}
		if (add && stopped)
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	void log(String line)
	{
		System.out.println("[mrim] " + line.replace("\n", "\\n"));
		synchronized (recent)
		{
			recent.add(line);
			if (recent.size() > 500)
			{
				recent.remove(0);
			}
		}
	}

	/** How many of the last 500 events logged contain that text (SMS taken, receipts, typing notices…) */
	public int logCount(String text)
	{
		int n = 0;
		synchronized (recent)
		{
			for (String line : recent)
			{
				n += line.contains(text) ? 1 : 0;
			}
		}
		return n;
	}

	Account account(String email)
	{
		for (Account a : accounts)
		{
			if (a.email.equalsIgnoreCase(email.trim()))
			{
				return a;
			}
		}
		return null;
	}

	List<String[]> mailsFor(String email)
	{
		List<String[]> r = new ArrayList<String[]>();
		for (String[] m : mails)
		{
			if (m[0].equalsIgnoreCase(email))
			{
				r.add(m);
			}
		}
		return r;
	}

	/** A socket closed: its account goes offline unless a newer login took over. */
	void dropped(Session s)
	{
		track(s.socket, false);
		synchronized (this)
		{
			Account a = s.account;
			if (a != null && a.session == s)
			{
				a.session = null;
				a.status = 0;
				log("logoff " + a.email);
				notifyWatchers(a);
			}
		}
	}

	/** USER_STATUS of u to every online user whose list contains u. */
	void notifyWatchers(Account u)
	{
		for (Account x : accounts)
		{
			if (x != u && x.online() && x.find(u.email) != null)
			{
				x.session.send(Session.USER_STATUS, new Wire().i(u.seenBy(x)).s(u.email));
			}
		}
	}

	/** MESSAGE_ACK to r when online, else an offline message (typing notices are dropped); nothing from whom r ignores. */
	void deliver(String from, Account r, int flags, byte[] text, byte[] rtf)
	{
		Account.Contact c = r.find(from);
		if (c != null && (c.listFlags & 16) != 0)
		{
			log("dropped, " + r.email + " ignores " + from);
		}
		else if (r.online())
		{
			r.session.send(Session.MESSAGE_ACK, new Wire().i(++messageIds).i(flags).s(from).s(text).s(rtf));
		}
		else if ((flags & 0x400) == 0)
		{
			Account.Offline o = new Account.Offline();
			o.id = ++offlineIds;
			o.from = from;
			o.flags = flags;
			o.text = text;
			r.offline.add(o);
		}
	}

	private void serveHttp(Socket s)
	{
		try
		{
			s.setSoTimeout(10000);
			InputStream in = s.getInputStream();
			String request = readLine(in);
			for (int k = 0; k < 200 && !readLine(in).isEmpty(); k++)
			{
				// skip the headers
			}
			String[] parts = request.split(" ");
			String target = parts.length > 1 ? parts[1] : "/";
			if (target.startsWith("http://") || target.startsWith("https://"))
			{
				int slash = target.indexOf('/', target.indexOf("//") + 2);
				target = slash < 0 ? "/" : target.substring(slash);
			}
			target = target.split("[?#]")[0];
			String[] seg = target.replaceAll("^/+", "").split("/");
			Account a = null;
			if (seg.length >= 3 && seg[2].startsWith("_mrimavatar"))
			{
				synchronized (this)
				{
					a = account(seg[1] + "@" + seg[0] + ".ru");
				}
			}
			OutputStream out = s.getOutputStream();
			if (a != null && a.avatar != null && a.avatar.isFile())
			{
				byte[] body = Files.readAllBytes(a.avatar.toPath());
				String name = a.avatar.getName().toLowerCase();
				String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif"
					: name.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				if (!"HEAD".equals(parts[0]))
				{
					out.write(body);
				}
				log("avatar " + a.email + ": 200, " + body.length + " bytes");
			}
			else
			{
				byte[] body = "No avatar\n".getBytes(StandardCharsets.US_ASCII);
				out.write(("HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(body);
				log("http " + request + ": 404");
			}
			out.flush();
		}
		catch (IOException e)
		{
			log("http: " + e);
		}
		finally
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
			}
			track(s, false);
		}
	}

	/** One line without its CR LF, at most 8 KB. */
	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n' && b.size() < 8192)
		{
			if (c != '\r')
			{
				b.write(c);
			}
		}
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
