package agent;

/**
 * A protocol packet that can be written to the connection
 */
public interface Packet
{
	byte[] toBytes();
}
