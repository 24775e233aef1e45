package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import mrim.MrimServer;
import mrim.RawClient;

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

	static MrimServer server;

	/** The server stand-in on free loopback ports, and the program set up for that account */
	static void startWithServer(String login) throws Exception
	{
		server = new MrimServer("stubs/mrim/accounts.txt", "stubs/mrim/mails.txt");
		server.start(0, 0, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getHttpPort()));
		start();
		settings("Учетная запись");
		((TextField) field(0)).setString(login);
		((TextField) field(1)).setString(password(login));
		command("Сохранить");
		settings("Подключение");
		((TextField) field(1)).setString(String.valueOf(server.getRedirectPort()));
		((TextField) field(2)).setString("127.0.0.1");
		command("Сохранить");
		awaitTitle("Настройки");
	}

	static String password(String login)
	{
		return login.substring(0, login.indexOf('@')) + "123";
	}

	static void settings(String form) throws Exception
	{
		menu();
		select("Настройки");
		awaitTitle("Настройки");
		select(form);
		awaitTitle(form);
	}

	static void contactList() throws Exception
	{
		settle();
		AgentScreens.showContactList(false);
		await("contact list", () -> current() == AgentScreens.contactList);
	}

	static void connect() throws Exception
	{
		menu();
		select("Подключиться");
		loggedIn();
	}

	/** The contact list of a login, once its mail notices, the last thing the server sends, have each shown it again */
	static void loggedIn() throws Exception
	{
		await("contact list", () -> Session.isConnected() && current() == AgentScreens.contactList);
		await("mail notices", () -> Session.mails.size() == Integer.parseInt((String) Session.params.get("MESSAGES.UNREAD")));
		settle();
	}

	/** Until the program is done with what came in: its network thread out of the dispatch, then the screens queued shown */
	static void settle() throws Exception
	{
		Thread network = Session.connection == null ? null : Session.connection.thread;
		await("the network thread's dispatch", () -> network == null || !Arrays.toString(network.getStackTrace()).contains("agent.Session.dispatch"));
		CountDownLatch shown = new CountDownLatch(1);
		JAgent.display.callSerially(shown::countDown);
		await("the screens queued", () -> shown.getCount() == 0);
	}

	/** Another account, played by a raw MRIM client */
	static RawClient login(String email, int status) throws Exception
	{
		RawClient client = new RawClient("127.0.0.1", server.getRedirectPort());
		assertTrue(client.login(email, password(email), status));
		return client;
	}

	/** The owner lists each contact, who grants the owner authorization */
	static void befriend(String owner, String... contacts) throws Exception
	{
		RawClient client = login(owner, 1);
		for (int i = 0; i < contacts.length; i++)
		{
			client.send(0x1019, RawClient.join(0, 0, contacts[i], "", "", "auth"));
			assertEquals(0, RawClient.readInt(client.next(0x101A, 3000).payload, 0));
		}
		client.close();
		for (int i = 0; i < contacts.length; i++)
		{
			client = login(contacts[i], 1);
			client.send(0x1020, RawClient.lps(owner));
			// a search answered tells the grant is done
			client.send(0x1029, RawClient.join(2, "-"));
			client.next(0x1028, 3000);
			client.close();
		}
	}

	/** The contact list item of that contact */
	static ListItem item(String nick) throws Exception
	{
		await("contact list", () -> current() == AgentScreens.contactList);
		for (int i = 0; i < AgentScreens.contactList.items.size(); i++)
		{
			ListItem item = (ListItem) AgentScreens.contactList.items.elementAt(i);
			if (text(item).equals(nick))
				return item;
		}
		return null;
	}

	/** Exit through the menu, then start the MIDlet again as the launcher does */
	static void restart() throws Exception
	{
		menu();
		select("Выход");
		JAgent old = JAgent.instance;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		await("new start", () -> JAgent.instance != old && JAgent.instance != null && !JAgent.firstStart
			&& (current() == AgentScreens.mainMenu || Session.connection != null));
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
		// a screen the server's packets refresh may come back over it: ask again
		for (int i = 0; i < 20 && current() != AgentScreens.mainMenu; i++)
		{
			AgentScreens.showMainMenu();
			for (int wait = 0; wait < 25 && current() != AgentScreens.mainMenu; wait++)
				Thread.sleep(20);
		}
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
