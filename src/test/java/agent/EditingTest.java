package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import mrim.MrimServer;
import mrim.RawClient;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Editing contacts, groups and lists, and authorization, each against a server stand-in of its own
 */
public class EditingTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.startWithServer("alice@mail.ru");
	}

	/** A new server, so each job starts from alice's empty list */
	@Before
	public void freshServer() throws Exception
	{
		disconnect();
		Phone.server.stop();
		Phone.server = new MrimServer("stubs/mrim/accounts.txt", "stubs/mrim/mails.txt");
		Phone.server.start(0, 0, 0);
		Phone.settings("Подключение");
		((TextField) Phone.field(1)).setString(String.valueOf(Phone.server.getRedirectPort()));
		Phone.command("Сохранить");
	}

	static void disconnect() throws Exception
	{
		if (Session.isConnected())
		{
			Phone.menu();
			Phone.select("Отключиться");
			Phone.await("offline", () -> !Session.isConnected());
		}
	}

	/** The list as the server keeps it */
	static void reconnect() throws Exception
	{
		disconnect();
		Phone.connect();
	}

	/** Moves the cursor with the keys onto the contact list item with that text, then presses the command */
	static void onItem(String text, String command) throws Exception
	{
		Phone.await("item " + text, () -> index(text) >= 0);
		ItemListCanvas list = AgentScreens.contactList;
		int target = index(text);
		while (list.selected != target)
			Phone.key(list.getKeyCode(list.selected < target ? Canvas.DOWN : Canvas.UP));
		Phone.command(command);
	}

	/** The index of the first contact list item starting with that text, -1 if none */
	static int index(String text)
	{
		ItemListCanvas list = AgentScreens.contactList;
		for (int i = 0; Phone.current() == list && i < list.items.size(); i++)
			if (Phone.text((ListItem) list.items.elementAt(i)).startsWith(text))
				return i;
		return -1;
	}

	static void awaitList(String what, boolean shown) throws Exception
	{
		Phone.await((shown ? "" : "no ") + what, () -> Phone.current() == AgentScreens.contactList && Phone.text().contains(what) == shown);
	}

	/** Selects the item of exactly that text and presses FIRE */
	static void choose(String text) throws Exception
	{
		ItemListCanvas list = (ItemListCanvas) Phone.current();
		for (list.selected = 0; !Phone.text((ListItem) list.items.elementAt(list.selected)).equals(text); list.selected++)
			;
		Phone.key(list.getKeyCode(Canvas.FIRE));
	}

	/** Opens the menu of that contact or group and picks the item */
	static void menu(String item, String command, String title, String choice) throws Exception
	{
		onItem(item, command);
		Phone.awaitTitle(title);
		choose(choice);
	}

	static void addContact(String email, String nick) throws Exception
	{
		menu("Общие", "Группа...", "Группа: Общие", "Добавить контакт");
		answer("Добавить контакт", email, nick);
	}

	static void awaitAlert(String text) throws Exception
	{
		Phone.await("alert " + text, () -> Phone.current() instanceof Alert && ((Alert) Phone.current()).getString().equals(text));
	}

	/** Fills the form on screen with that title and presses OK */
	static void answer(String title, String... values) throws Exception
	{
		Phone.awaitTitle(title);
		fill(values);
		Phone.command("OK");
	}

	static void fill(String... values)
	{
		for (int i = 0; i < values.length; i++)
			((TextField) Phone.field(i)).setString(values[i]);
	}

	@Test
	public void addsAContactFromTheGroupMenu() throws Exception
	{
		RawClient bob = Phone.login("bob@mail.ru", 1);
		Phone.connect();
		awaitList("Общие(0/0)\n", true);
		synchronized (Phone.server)
		{
			menu("Общие", "Группа...", "Группа: Общие", "Добавить контакт");
			Phone.awaitTitle("Добавить контакт");
			fill("bob@mail.ru", "Боб");
			((ChoiceGroup) Phone.field(2)).setSelectedIndex(1, true);
			Phone.command("OK");
			Phone.await("waiting screen", () -> Phone.current() == Display.getScreen());
		}
		awaitList("Жду авторизации(1)\nБоб\n", true);
		RawClient.Packet p = bob.next(0x1009, 3000);
		assertEquals(8, RawClient.readInt(p.payload, 4));
		String auth = new String(Base64.getDecoder().decode(RawClient.readLps(p.payload, 25).trim()), RawClient.CP);
		assertTrue(auth, auth.contains("Здравствуйте, это Алиса [alice@mail.ru]. Пожалуйста, добавьте меня"));
		bob.close();
		// the flag ticked on the form reached the server
		reconnect();
		lists("Я всегда видим");
		assertEquals("Боб\n", Phone.text());
	}

	@Test
	public void addingAnUnknownOrListedUserShowsTheServersAnswer() throws Exception
	{
		Phone.connect();
		addContact("nobody@mail.ru", "Никто");
		awaitAlert("nobody@mail.ru: Пользователь не существует");
	}

	@Test
	public void addsATemporaryContactFromItsMenu() throws Exception
	{
		RawClient bob = Phone.login("bob@mail.ru", 1);
		Phone.connect();
		bob.send(0x1008, RawClient.join(0, "alice@mail.ru", "Привет", " "));
		awaitList("Временные(1)\nbob@mail.ru\n", true);
		menu("bob@mail.ru", "Контакт...", "bob@mail.ru", "Добавить");
		Phone.awaitTitle("Добавить контакт");
		assertEquals("Адрес: bob@mail.ru\nНик: bob@mail.ru\n", Phone.text().substring(0, 36));
		fill("bob@mail.ru", "Боб");
		Phone.command("OK");
		awaitList("Жду авторизации(1)\nБоб\n", true);
		assertFalse(Phone.text().contains("Временные"));
		bob.close();
	}

	@Test
	public void addsAPhoneContact() throws Exception
	{
		Phone.connect();
		menu("Общие", "Группа...", "Группа: Общие", "Добавить телефонный");
		answer("Добавить телефонный", "Мама", "79161112233", "79031112233", "74951234567");
		awaitList("Телефонные(1)\nМама\n", true);
		reconnect();
		awaitList("Телефонные(1)\nМама\n", true);
		menu("Мама", "Контакт...", "Мама", "СМС");
		Phone.awaitTitle("СМС для Мама");
		ChoiceGroup numbers = (ChoiceGroup) Phone.field(0);
		assertEquals(3, numbers.size());
		assertEquals("74951234567", numbers.getString(2));
	}

	@Test
	public void addsRenamesAndDeletesAGroup() throws Exception
	{
		Phone.befriend("alice@mail.ru", "bob@mail.ru", "carol@mail.ru");
		Phone.connect();
		menu("Общие", "Группа...", "Группа: Общие", "Добавить");
		answer("Добавить группу", "Друзья");
		awaitList("Друзья(0/0)\n", true);
		menu("Друзья", "Группа...", "Группа: Друзья", "Переименовать");
		answer("Переименовать группу", "Коллеги");
		awaitList("Коллеги(0/0)\n", true);
		reconnect();
		awaitList("Коллеги(0/0)\n", true);
		menu("Общие", "Группа...", "Группа: Общие", "Добавить");
		answer("Добавить группу", "Семья");
		awaitList("Семья(0/0)\n", true);
		// the middle group goes; the last one is still renamed and takes a contact
		menu("Коллеги", "Группа...", "Группа: Коллеги", "Удалить");
		Phone.awaitTitle("Удалить группу");
		Phone.command("Да");
		awaitList("Коллеги", false);
		menu("Семья", "Группа...", "Группа: Семья", "Переименовать");
		answer("Переименовать группу", "Родные");
		awaitList("Родные(0/0)\n", true);
		menu("bob@mail.ru", "Контакт...", "bob@mail.ru", "Переместить");
		Phone.awaitTitle("Перемещение контакта");
		choose("Родные");
		awaitList("Родные(0/1)\nbob@mail.ru\n", true);
		reconnect();
		awaitList("Общие(0/1)\ncarol@mail.ru\nРодные(0/1)\nbob@mail.ru\n", true);
		awaitList("Коллеги", false);
		// a group deleted with a contact online in it: the list keeps each contact once
		RawClient bob = Phone.login("bob@mail.ru", 1);
		Phone.await("bob online", () -> ContactManager.findContactByName("bob@mail.ru").status == 1);
		menu("Родные", "Группа...", "Группа: Родные", "Удалить");
		Phone.awaitTitle("Удалить группу");
		Phone.command("Да");
		awaitList("Родные", false);
		assertEquals(2, ContactManager.getContactCount());
		assertEquals("bob@mail.ru", ContactManager.findContactByName("bob@mail.ru").email);
		bob.close();
	}

	@Test
	public void renamesMovesAndDeletesAContact() throws Exception
	{
		Phone.befriend("alice@mail.ru", "bob@mail.ru");
		RawClient alice = Phone.login("alice@mail.ru", 1);
		alice.send(0x1019, RawClient.join(2, 0, "Друзья", "", "", ""));
		alice.next(0x101A, 3000);
		alice.close();
		Phone.connect();
		menu("bob@mail.ru", "Контакт...", "bob@mail.ru", "Переименовать");
		answer("Переименование", "Боб");
		awaitList("Общие(0/1)\nБоб\n", true);
		menu("Боб", "Контакт...", "Боб", "Переместить");
		Phone.awaitTitle("Перемещение контакта");
		choose("Друзья");
		awaitList("Друзья(0/1)\nБоб\n", true);
		reconnect();
		awaitList("Друзья(0/1)\nБоб\n", true);
		menu("Боб", "Контакт...", "Боб", "Удалить");
		Phone.awaitTitle("Удаление");
		Phone.command("Да");
		awaitList("Боб", false);
		reconnect();
		awaitList("Друзья(0/0)\n", true);
		awaitList("Боб", false);
	}

	/** The Списки screen of that list */
	static void lists(String list) throws Exception
	{
		Phone.await("contact list", () -> Phone.current() == AgentScreens.contactList);
		Phone.command("Списки...");
		listsMenu();
		Phone.select(list);
		Phone.await(list, () -> AgentScreens.listsMode != 0 && Phone.current() == AgentScreens.listsScreen);
	}

	static void listsMenu() throws Exception
	{
		Phone.await("lists menu", () -> AgentScreens.listsMode == 0 && Phone.current() == AgentScreens.listsScreen);
	}

	/** Удалить on the only contact of that list, and the list shown again empty */
	static void removeTheOnlyOne(int mode) throws Exception
	{
		Phone.key(((ItemListCanvas) Phone.current()).getKeyCode(Canvas.FIRE));
		Phone.await("empty list", () -> AgentScreens.listsMode == mode && Phone.current() == AgentScreens.listsScreen && Phone.text().isEmpty());
	}

	@Test
	public void alwaysVisibleAndInvisibleToggleAndShowInTheirLists() throws Exception
	{
		Phone.befriend("alice@mail.ru", "bob@mail.ru", "carol@mail.ru");
		Phone.connect();
		menu("bob@mail.ru", "Контакт...", "bob@mail.ru", "Я всегда видим для...");
		menu("carol@mail.ru", "Контакт...", "carol@mail.ru", "Я всегда видим для...");
		menu("carol@mail.ru", "Контакт...", "carol@mail.ru", "Я всегда невидим для...");
		// the menu marks the one list carol is on now
		onItem("carol@mail.ru", "Контакт...");
		Vector items = ((ItemListCanvas) Phone.awaitTitle("carol@mail.ru")).items;
		assertEquals(45, ((ListPart) ((ListItem) items.elementAt(items.size() - 3)).parts.elementAt(0)).imageIndex);
		assertEquals(46, ((ListPart) ((ListItem) items.elementAt(items.size() - 2)).parts.elementAt(0)).imageIndex);
		reconnect();
		lists("Я всегда видим");
		assertEquals("bob@mail.ru\n", Phone.text());
		Phone.command("Назад");
		listsMenu();
		Phone.select("Я всегда невидим");
		Phone.await("invisible list", () -> Phone.text().equals("carol@mail.ru\n"));
		removeTheOnlyOne(2);
		// Удалить on the empty list does nothing
		Phone.key(((ItemListCanvas) Phone.current()).getKeyCode(Canvas.FIRE));
		Phone.command("Назад");
		listsMenu();
		Phone.command("Назад");
		menu("bob@mail.ru", "Контакт...", "bob@mail.ru", "Я всегда видим для...");
		reconnect();
		lists("Я всегда видим");
		assertEquals("", Phone.text());
	}

	@Test
	public void ignoredContactLeavesTheListUntilTakenOffTheIgnoreList() throws Exception
	{
		Phone.befriend("alice@mail.ru", "bob@mail.ru");
		RawClient bob = Phone.login("bob@mail.ru", 1);
		Phone.connect();
		menu("bob@mail.ru", "Контакт...", "bob@mail.ru", "Игнорировать");
		awaitList("bob@mail.ru", false);
		// nothing from an ignored address reaches the phone, not even as a temporary contact
		bob.send(0x1008, RawClient.join(0, "alice@mail.ru", "Привет", " "));
		assertEquals(0, RawClient.readInt(bob.next(0x1012, 3000).payload, 0));
		Thread.sleep(500);
		assertNull(ContactManager.findContactByName("bob@mail.ru"));
		bob.close();
		reconnect();
		awaitList("Общие(0/0)\n", true);
		lists("Игнорировать");
		assertEquals("bob@mail.ru\n", Phone.text());
		removeTheOnlyOne(1);
		reconnect();
		awaitList("Общие(0/1)\nbob@mail.ru\n", true);
	}

	/** The server flags of the first contact in that client's contact list */
	static int serverFlags(RawClient client)
	{
		byte[] b = client.next(0x1037, 3000).payload;
		int pos = 8;
		for (int i = 0; i < 2 + 2 * RawClient.readInt(b, 4); i++)
			pos += i >= 2 && i % 2 == 0 ? 4 : 4 + RawClient.readInt(b, pos);
		pos += 8;
		pos += 4 + RawClient.readInt(b, pos);
		return RawClient.readInt(b, pos + 4 + RawClient.readInt(b, pos));
	}

	@Test
	public void authorizesWhoAsksForIt() throws Exception
	{
		RawClient bob = Phone.login("bob@mail.ru", 1);
		Phone.connect();
		bob.send(0x1019, RawClient.join(0, 0, "alice@mail.ru", "Алиса", "", "Добавь меня"));
		bob.next(0x101A, 3000);
		assertEquals(1, serverFlags(Phone.login("bob@mail.ru", 1)));
		menu("bob@mail.ru", "Контакт...", "bob@mail.ru", "Авторизовать");
		Phone.await("bob authorized", () -> serverFlags(Phone.login("bob@mail.ru", 1)) == 0);
	}

	@Test
	public void asksForAuthorizationAgainAndLeavesTheWaitingGroupWhenGranted() throws Exception
	{
		RawClient carol = Phone.login("carol@mail.ru", 1);
		Phone.connect();
		addContact("carol@mail.ru", "Кэрол");
		assertEquals(8, RawClient.readInt(carol.next(0x1009, 3000).payload, 4) & 8);
		// not authorized, as the next contact list says
		reconnect();
		menu("Кэрол", "Контакт...", "Кэрол", "Запрос авторизации");
		assertEquals(8, RawClient.readInt(carol.next(0x1009, 3000).payload, 4) & 8);
		carol.send(0x1020, RawClient.lps("alice@mail.ru"));
		carol.send(0x1029, RawClient.join(2, "-"));
		carol.next(0x1028, 3000);
		carol.close();
		reconnect();
		awaitList("Общие(0/1)\nКэрол\n", true);
		awaitList("Жду авторизации", false);
	}
}
