package lib.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import lib.common.ActionListener;
import multime.FakeDisplay;
import multime.MultiME;

/**
 * Asks for a text, or a yes or no; returns to the screen it covered and calls back
 * (id, 1, text or "") on OK, (id, 0, null) on cancel
 */
public class TextDialog extends Form implements CommandListener
{
	static
	{
		MultiME.classLoaded("lib.ui.TextDialog");
	}

	private int id;

	private FakeDisplay display;

	private ActionListener listener;

	private Displayable previous;

	private TextField field = null;

	private Command okCommand;

	/**
	 * @param buttons 2 for OK and cancel, 1 for OK only
	 * @param editable a text field, else the text is the question
	 */
	public TextDialog(int id, FakeDisplay display, ActionListener listener, String title, String text, int buttons, boolean editable)
	{
		super(title);
		this.id = id;
		this.display = display;
		this.listener = listener;
		previous = display.getCurrent();
		if (editable)
			append(field = new TextField(null, text, 50, TextField.ANY));
		else
			append(new StringItem(null, text));
		addCommand(okCommand = new Command(editable ? "OK" : "Да", Command.OK, 1));
		if (buttons > 1)
			addCommand(new Command(editable ? "Отмена" : "Нет", Command.BACK, 1));
		setCommandListener(this);
		display.setCurrent(this);
	}

	public static TextDialog confirm(int id, FakeDisplay display, ActionListener listener, String title, String question, int buttons)
	{
		return new TextDialog(id, display, listener, title, question, buttons, false);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (MultiME.previewCommandAction(this, c, d))
			return;
		display.setCurrent(previous);
		if (c == okCommand)
			listener.handleMenuCommand(id, 1, field == null ? "" : field.getString());
		else
			listener.handleMenuCommand(id, 0, null);
	}

	public static void staticSuperCleaningRoutine() {}
	public static void staticClinitSuperClone() {MultiME.classLoaded("lib.ui.TextDialog");}
}
