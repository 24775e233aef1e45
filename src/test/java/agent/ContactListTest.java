package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;

import mrim.RawClient;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContactListTest
{
	private static RawClient bob;

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.startWithServer("alice@mail.ru");
		Phone.befriend("alice@mail.ru", "bob@mail.ru", "carol@mail.ru");
		RawClient alice = Phone.login("alice@mail.ru", 1);
		alice.send(0x1019, RawClient.join(2, 0, "Пустая", "", "", ""));
		alice.next(0x101A, 3000);
		alice.close();
		// bob lists alice too, so he sees her status
		bob = Phone.login("bob@mail.ru", 1);
		bob.send(0x1019, RawClient.join(0, 0, "alice@mail.ru", "", "", "auth"));
		bob.next(0x101A, 3000);
	}

	private static void online() throws Exception
	{
		if (!Session.isConnected())
			Phone.connect();
		Phone.contactList();
	}

	private static int icon(String nick) throws Exception
	{
		return ((ListPart) Phone.item(nick).parts.elementAt(0)).imageIndex;
	}

	private static int status(String email)
	{
		return ContactManager.findContactByName(email).status;
	}

	private static void interfaceOptions(boolean group, boolean onlineOnly, boolean nonEmpty) throws Exception
	{
		Phone.settings("Интерфейс");
		ChoiceGroup list = (ChoiceGroup) Phone.field(1);
		list.setSelectedIndex(0, group);
		list.setSelectedIndex(1, onlineOnly);
		list.setSelectedIndex(2, nonEmpty);
		Phone.command("Сохранить");
		Phone.awaitTitle("Настройки");
		online();
	}

	@Test
	public void contactListShowsGroupsCountsStatusesAndHeader() throws Exception
	{
		online();
		assertEquals("Общие(1/2)\nbob@mail.ru\ncarol@mail.ru\nПустая(0/0)\n", Phone.text());
		assertEquals(1, status("bob@mail.ru"));
		assertEquals(0, icon("carol@mail.ru"));
		String header = Phone.title(Phone.current());
		assertTrue(header, header.startsWith("1/2 2 ") && header.matches(".* \\d+Кб \\d\\d:\\d\\d"));
		assertEquals(1, ((ListPart) AgentScreens.contactList.header.parts.elementAt(0)).imageIndex);
	}

	@Test
	public void listOptionsAndCollapsingAGroup() throws Exception
	{
		interfaceOptions(true, true, true);
		// a contact with unread messages stays
		String carol = ContactManager.findContactByName("carol@mail.ru").pending ? "carol@mail.ru\n" : "";
		assertEquals("Общие(1/2)\nbob@mail.ru\n" + carol, Phone.text());
		interfaceOptions(false, false, false);
		assertEquals("bob@mail.ru\ncarol@mail.ru\n", Phone.text());
		interfaceOptions(true, false, false);
		Phone.select("Общие");
		Phone.await("collapsed", () -> Phone.text().equals("Общие(1/2)\nПустая(0/0)\n"));
		Phone.select("Общие");
		Phone.await("open", () -> Phone.text().startsWith("Общие(1/2)\nbob@mail.ru\ncarol@mail.ru\n"));
	}

	@Test
	public void presenceOfAnotherAccount() throws Exception
	{
		online();
		bob.send(0x1022, RawClient.join(2));
		Phone.await("away", () -> status("bob@mail.ru") == 2);
		bob.send(0x1022, RawClient.join(0x80000003));
		Phone.await("invisible seen as offline", () -> status("bob@mail.ru") == 0);
		bob.send(0x1022, RawClient.join(1));
		Phone.await("online", () -> status("bob@mail.ru") == 1);
		// a status the list has no place for: bob is kept
		bob.send(0x1022, RawClient.join(5));
		Phone.await("status 5", () -> status("bob@mail.ru") == 5);
		assertEquals(2, ContactManager.getContactCount());
		bob.send(0x1022, RawClient.join(1));
		Phone.await("online", () -> status("bob@mail.ru") == 1);
	}

	private static int statusSeenByBob() throws Exception
	{
		RawClient.Packet p = bob.next(0x100F, 5000);
		assertEquals("alice@mail.ru", RawClient.readLps(p.payload, 4));
		return RawClient.readInt(p.payload, 0);
	}

	private static void chooseStatus(String status) throws Exception
	{
		Phone.menu();
		Phone.select("Сменить статус");
		Phone.awaitTitle("Сменить статус");
		Phone.select(status);
	}

	@Test
	public void changingStatusConnectedAndToConnect() throws Exception
	{
		online();
		bob.next(-2, 200);
		chooseStatus("Отошел");
		assertEquals(2, statusSeenByBob());
		chooseStatus("Невидим");
		assertEquals(0, statusSeenByBob());
		assertTrue(Session.isConnected());
		Phone.menu();
		Phone.select("Отключиться");
		assertEquals(0, statusSeenByBob());
		Phone.await("offline menu", () -> Phone.text().startsWith("Подключиться"));
		chooseStatus("Отошел");
		Phone.loggedIn();
		assertEquals(2, statusSeenByBob());
		chooseStatus("Подключен");
		assertEquals(1, statusSeenByBob());
	}

	@Test
	public void offlineMessageArrivesOnceAndMailsAreListed() throws Exception
	{
		if (Session.isConnected())
		{
			Phone.menu();
			Phone.select("Отключиться");
		}
		RawClient carol = Phone.login("carol@mail.ru", 1);
		// until the server has seen alice go
		Phone.await("alice offline", () -> {
			carol.send(0x1029, RawClient.join(0, "alice", 1, "mail.ru", 9, "1"));
			return RawClient.readInt(carol.next(0x1028, 3000).payload, 0) == 0;
		});
		carol.send(0x1008, RawClient.join(0, "alice@mail.ru", "Привет, это Кэрол", " "));
		carol.close();
		int count = ContactManager.findContactByName("carol@mail.ru").messageCount;
		online();
		Contact contact = ContactManager.findContactByName("carol@mail.ru");
		Phone.await("offline message", () -> contact.messageCount == count + 1);
		assertEquals("Привет, это Кэрол\n", contact.getMessage(count));
		Phone.await("mails command", () -> Phone.hasCommand("Письма"));
		Phone.command("Письма");
		Phone.awaitTitle("Письма");
		assertEquals("От: bob@mail.ru\nТема: Встреча в пятницу\nОт: news@mail.ru\nТема: Новости недели\n", Phone.text());
		Phone.menu();
		Phone.select("Отключиться");
		Phone.connect();
		Thread.sleep(500);
		assertEquals(count + 1, contact.messageCount);
	}

	@Test
	public void exitSavesTheListThatTheNextStartShowsOffline() throws Exception
	{
		online();
		Phone.restart();
		Phone.select("Контакт-лист");
		Phone.await("contact list", () -> Phone.current() == AgentScreens.contactList);
		assertTrue(Phone.text(), Phone.text().startsWith("Общие(0/2)\nbob@mail.ru\ncarol@mail.ru\n"));
		assertFalse(Session.isConnected());
		assertNull(Phone.item("Алиса"));
	}
}
