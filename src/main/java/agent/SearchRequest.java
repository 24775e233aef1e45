/*
 * Serializes a request as a fixed 44-byte header of integer fields followed by the payload bytes;
 * from and fromPort are static, so every request shares them.
 */
package agent;

import multime.MultiME;

public class SearchRequest implements Packet {
	public int requestType;
	public byte[] payload = new byte[0];
	int requestId;
	static int from;
	static int fromPort;

	static {
		MultiME.classLoaded("agent.w");
	}

	public SearchRequest() {
	}

	public SearchRequest(int type) {
		requestType = type;
	}

	public byte[] toBytes() {
		byte[] data = new byte[4 + 40 + payload.length];
		int offset = 0;

		ByteUtil.writeInt(data, offset, -559038737); offset += 4;
		ByteUtil.writeInt(data, offset, (1 << 16) + 9); offset += 4;
		ByteUtil.writeInt(data, offset, requestId); offset += 4;
		ByteUtil.writeInt(data, offset, requestType); offset += 4;
		ByteUtil.writeInt(data, offset, payload.length); offset += 4;
		ByteUtil.writeInt(data, offset, from); offset += 4;
		// Seven 4-byte values take 28 bytes; the extra 16 skipped here are left zero, so the
		// payload starts at byte 44.
		ByteUtil.writeInt(data, offset, fromPort); offset += 16 + 4;
		System.arraycopy(payload, 0, data, offset, payload.length);

		return data;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.w");
	}

	public static void staticSuperCleaningRoutine() {
		from = 0;
		fromPort = 0;
	}
}
