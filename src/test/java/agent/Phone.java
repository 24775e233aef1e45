package agent;

import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the program in MicroEmulator, headless and in-process, and works its screens as a user would
 */
public class Phone
{
	interface Check
	{
		boolean ok() throws Exception;
	}

	static void start() throws Exception
	{
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "multime.MultiME", "--propertiesjad", "jMailAgent.jad" });
		await("main menu", () -> current() == AgentScreens.mainMenu);
	}

	/** Exit through the menu, then start the MIDlet again as the launcher does */
	static void restart() throws Exception
	{
		menu();
		select("Выход");
		JAgent old = JAgent.instance;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		await("new start", () -> JAgent.instance != old && JAgent.instance != null && current() == AgentScreens.mainMenu);
	}

	static void await(String what, Check check) throws Exception
	{
		long end = System.currentTimeMillis() + 8000;
		while (true)
		{
			try
			{
				if (check.ok())
					return;
			} catch (RuntimeException e)
			{
			}
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + ", on screen: " + title(current()) + "\n" + text());
			Thread.sleep(20);
		}
	}

	/** Back to the main menu */
	static void menu() throws Exception
	{
		AgentScreens.showMainMenu();
		await("main menu", () -> current() == AgentScreens.mainMenu);
	}

	static Displayable current()
	{
		return JAgent.display == null ? null : JAgent.display.getCurrent();
	}

	static String title(Displayable d)
	{
		if (d instanceof ItemListCanvas)
			return ((ItemListCanvas) d).header == null ? null : text(((ItemListCanvas) d).header);
		return d == null ? null : d.getTitle();
	}

	static Displayable awaitTitle(String title) throws Exception
	{
		await("screen " + title, () -> title(current()) != null && title(current()).startsWith(title));
		return current();
	}

	static String text(ListItem item)
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < item.parts.size(); i++)
		{
			ListPart part = (ListPart) item.parts.elementAt(i);
			if (part.text != null)
				s.append(part.text);
		}
		return s.toString();
	}

	/** The lines of the list or form on screen */
	static String text()
	{
		Displayable d = current();
		StringBuffer s = new StringBuffer();
		if (d instanceof ItemListCanvas)
		{
			Vector items = ((ItemListCanvas) d).items;
			for (int i = 0; i < items.size(); i++)
				s.append(text((ListItem) items.elementAt(i))).append('\n');
		} else if (d instanceof Form)
			for (int i = 0; i < ((Form) d).size(); i++)
			{
				Item item = ((Form) d).get(i);
				s.append(item.getLabel()).append(": ").append(item instanceof StringItem ? ((StringItem) item).getText() : item instanceof TextField ? ((TextField) item).getString() : "").append('\n');
			}
		return s.toString();
	}

	/** Selects the list item with that text and presses FIRE */
	static void select(String itemText) throws Exception
	{
		ItemListCanvas list = (ItemListCanvas) current();
		for (int i = 0; i < list.items.size(); i++)
			if (text((ListItem) list.items.elementAt(i)).indexOf(itemText) >= 0)
			{
				list.selected = i;
				key(list.getKeyCode(Canvas.FIRE));
				return;
			}
		fail("no item " + itemText + " in\n" + text());
	}

	static void key(int code) throws Exception
	{
		Displayable d = current();
		d.getClass().getMethod("keyPressed", int.class).invoke(d, code);
	}

	static Vector commands(Displayable d) throws Exception
	{
		if (d instanceof ItemListCanvas)
			return ((ItemListCanvas) d).commandList;
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(d);
	}

	static boolean hasCommand(String label) throws Exception
	{
		Vector commands = commands(current());
		for (int i = 0; i < commands.size(); i++)
			if (((Command) commands.elementAt(i)).getLabel().equals(label))
				return true;
		return false;
	}

	/** Presses the command with that label on the screen shown */
	static void command(String label) throws Exception
	{
		Displayable d = current();
		Vector commands = commands(d);
		for (int i = 0; i < commands.size(); i++)
		{
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label))
			{
				Method m = Displayable.class.getDeclaredMethod("getCommandListener");
				m.setAccessible(true);
				((CommandListener) m.invoke(d)).commandAction(c, d);
				return;
			}
		}
		fail("no command " + label + " on " + title(d));
	}

	static Item field(int index)
	{
		return ((Form) current()).get(index);
	}
}
