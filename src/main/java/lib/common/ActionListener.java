package lib.common;

/**
 * Calls back the answer of a dialog; type 1 is OK
 */
public interface ActionListener
{
	void handleMenuCommand(int id, int type, String value);
}
