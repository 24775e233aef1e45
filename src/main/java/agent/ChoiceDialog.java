package agent;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * A choice from a list; OK returns to the screen it covered, then calls back with action 1
 */
public class ChoiceDialog extends List implements CommandListener
{
	static
	{
		MultiME.classLoaded("agent.ChoiceDialog");
	}

	private int id;

	private FakeDisplay display;

	private ItemCallback callback;

	private Displayable previous;

	public ChoiceDialog(int id, FakeDisplay display, ItemCallback callback, String title, String[] items, Image[] icons, int selected)
	{
		super(title, List.IMPLICIT, items, icons);
		this.id = id;
		this.display = display;
		this.callback = callback;
		Displayable current = display.getCurrent();
		// a dialog opened from another one returns where that one would
		previous = current instanceof ChoiceDialog ? ((ChoiceDialog) current).previous : current;
		setSelectedIndex(selected, true);
		addCommand(AgentScreens.okCommand);
		addCommand(AgentScreens.backCommand);
		setCommandListener(this);
		display.setCurrent(this);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (MultiME.previewCommandAction(this, c, d))
			return;
		display.setCurrent(previous);
		if (c == AgentScreens.okCommand || c == List.SELECT_COMMAND)
			callback.onListAction(id, 1, getSelectedIndex(), getString(getSelectedIndex()));
	}

	public static void staticSuperCleaningRoutine() {}
	public static void staticClinitSuperClone() {MultiME.classLoaded("agent.ChoiceDialog");}
}
