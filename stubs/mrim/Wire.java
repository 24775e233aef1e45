/*
 * Stand-in for the Mail.ru Agent (MRIM) server, its SMS gateway, mail notices
 * and the avatar web host, written for tests and local runs.
 * Wire format helpers: little endian ints, LPS strings in windows-1251.
 */
package mrim;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

final class Wire
{
	static final Charset CP = Charset.forName("windows-1251");

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** Payload reader: past the end it yields 0 and empty strings. */
	static final class In
	{
		final byte[] b;
		int pos;

		In(byte[] b)
		{
			this.b = b;
		}

		int i()
		{
			if (pos + 4 > b.length)
			{
				pos = b.length;
				return 0;
			}
			int v = readInt(b, pos);
			pos += 4;
			return v;
		}

		byte[] raw()
		{
			int n = i();
			if (n < 0 || n > b.length - pos)
			{
				n = Math.max(0, b.length - pos);
			}
			byte[] r = new byte[n];
			System.arraycopy(b, pos, r, 0, n);
			pos += n;
			return r;
		}

		String s()
		{
			return new String(raw(), CP);
		}
	}

	static int readInt(byte[] b, int p)
	{
		return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16 | (b[p + 3] & 0xFF) << 24;
	}

	Wire i(int v)
	{
		for (int k = 0; k < 32; k += 8)
		{
			out.write(v >>> k);
		}
		return this;
	}

	Wire l(long v)
	{
		i((int) v);
		return i((int) (v >>> 32));
	}

	Wire s(String v)
	{
		return s(v.getBytes(CP));
	}

	Wire s(byte[] v)
	{
		i(v.length);
		out.write(v, 0, v.length);
		return this;
	}

	byte[] bytes()
	{
		return out.toByteArray();
	}

	/** A whole packet: 44-byte header and the payload. */
	static byte[] packet(int seq, int type, byte[] payload)
	{
		Wire w = new Wire().i(0xDEADBEEF).i(0x00010009).i(seq).i(type).i(payload.length).i(0).i(0);
		for (int k = 0; k < 4; k++)
		{
			w.i(0);
		}
		w.out.write(payload, 0, payload.length);
		return w.bytes();
	}
}
