package mrim;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Minimal MRIM client for tests: plays a second account against the stub server.
 */
public class RawClient
{
	public static final Charset CP = Charset.forName("windows-1251");

	public static class Packet
	{
		public int seq, type;
		public byte[] payload;
	}

	private final Socket socket;
	private final OutputStream out;
	private final LinkedList<Packet> queue = new LinkedList<Packet>();
	private int seq;

	public RawClient(String host, int redirectPort) throws IOException
	{
		StringBuilder addr = new StringBuilder();
		try (Socket r = new Socket(host, redirectPort))
		{
			InputStream in = r.getInputStream();
			for (int c; (c = in.read()) > ' ' && addr.length() < 100; )
			{
				addr.append((char) c);
			}
		}
		int colon = addr.lastIndexOf(":");
		socket = new Socket(addr.substring(0, colon), Integer.parseInt(addr.substring(colon + 1)));
		out = socket.getOutputStream();
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				readLoop();
			}
		}, "rawclient-reader");
		t.setDaemon(true);
		t.start();
		send(0x1001, new byte[0]);
		if (next(0x1002, 5000) == null)
		{
			close();
			throw new IOException("no HELLO_ACK");
		}
	}

	private void readLoop()
	{
		try
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] head = new byte[44];
			while (true)
			{
				in.readFully(head);
				Packet p = new Packet();
				p.seq = readInt(head, 8);
				p.type = readInt(head, 12);
				p.payload = new byte[readInt(head, 16)];
				in.readFully(p.payload);
				synchronized (queue)
				{
					queue.add(p);
					queue.notifyAll();
				}
			}
		}
		catch (IOException e)
		{
			// closed
		}
	}

	public boolean login(String email, String password, int status) throws IOException
	{
		send(0x1038, join(email, password, status, "RawClient"));
		long end = System.currentTimeMillis() + 5000;
		for (long left; (left = end - System.currentTimeMillis()) > 0; )
		{
			Packet p = next(-1, left);
			if (p == null || p.type == 0x1005)
			{
				return false;
			}
			if (p.type == 0x1004)
			{
				return true;
			}
		}
		return false;
	}

	public synchronized int send(int type, byte[] payload) throws IOException
	{
		byte[] head = join(0xDEADBEEF, 0x00010009, ++seq, type, payload.length, 0, 0, 0, 0, 0, 0);
		out.write(join(head, payload));
		out.flush();
		return seq;
	}

	/** The next packet of that type (-1: any type); others received before it are dropped. */
	public Packet next(int type, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (queue)
		{
			while (true)
			{
				for (Iterator<Packet> i = queue.iterator(); i.hasNext(); )
				{
					Packet p = i.next();
					i.remove();
					if (type == -1 || p.type == type)
					{
						return p;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
				{
					return null;
				}
				try
				{
					queue.wait(left);
				}
				catch (InterruptedException e)
				{
					return null;
				}
			}
		}
	}

	public void close()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
	}

	public static byte[] lps(String s)
	{
		byte[] b = s.getBytes(CP);
		return join(b.length, b);
	}

	public static byte[] join(Object... parts)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (Object o : parts)
		{
			if (o instanceof Integer)
			{
				int v = (Integer) o;
				b.write(v);
				b.write(v >> 8);
				b.write(v >> 16);
				b.write(v >> 24);
			}
			else
			{
				byte[] x = o instanceof String ? lps((String) o) : (byte[]) o;
				b.write(x, 0, x.length);
			}
		}
		return b.toByteArray();
	}

	public static int readInt(byte[] b, int pos)
	{
		return (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8 | (b[pos + 2] & 0xFF) << 16 | (b[pos + 3] & 0xFF) << 24;
	}

	public static String readLps(byte[] b, int pos)
	{
		return new String(b, pos + 4, readInt(b, pos), CP);
	}
}
