package agent;

/**
 * Calls back the choice made in a dialog
 */
public interface ItemCallback
{
	void onListAction(int dialogId, int action, int choice, String text);
}
