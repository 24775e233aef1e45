/*
 * Stand-in for the MultiME host's key hand-over: the host calls these on the canvas
 * that has the keys.
 */
package multime.misc;

public interface PublicKeys
{
	void __keyPressed(int code);

	void __keyRepeated(int code);

	void __keyReleased(int code);
}
