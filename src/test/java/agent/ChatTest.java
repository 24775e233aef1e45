package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import lib.common.KeyStore;
import lib.store.KeyState;
import mrim.RawClient;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Alice on the phone chats with bob and carol, who are raw MRIM clients
 */
public class ChatTest
{
	static final String ALICE = "alice@mail.ru", BOB = "bob@mail.ru", CAROL = "carol@mail.ru";

	static RawClient bob, carol;

	static volatile int vibrations;

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.startWithServer(ALICE);
		Phone.befriend(ALICE, BOB, CAROL);
		Phone.connect();
		bob = Phone.login(BOB, 1);
		carol = Phone.login(CAROL, 1);
		// the phone's vibrator, counted
		final Device device = DeviceFactory.getDevice();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class }, (proxy, method, args) -> {
			if (method.getName().equals("vibrate"))
				vibrations++;
			return method.invoke(device, args);
		}));
	}

	/** Each test starts on the contact list with empty chats, the chat options off */
	@Before
	public void emptyChats() throws Exception
	{
		for (int key = AgentScreens.KEY_SMILEYS; key <= AgentScreens.KEY_SEND_TYPING; key++)
			KeyState.setBoolean(key, false);
		for (int i = 0; i < ContactManager.getContactCount(); i++)
		{
			Contact c = ContactManager.getContact(i);
			c.messages.removeAllElements();
			c.messageCount = 0;
			c.pending = false;
		}
		while (bob.next(-1, 0) != null || carol.next(-1, 0) != null)
			;
		Phone.contactList();
	}

	static Contact contact(String email)
	{
		return ContactManager.findContactByName(email);
	}

	/** Selects the contact in the list: its chat, or the message box when there is none */
	static void open(String email) throws Exception
	{
		Phone.contactList();
		Phone.await(email + " listed", () -> Phone.item(email) != null);
		Phone.select(email);
		Phone.await("chat or message box", () -> Phone.current() == AgentScreens.chatScreen || Phone.current() == AgentScreens.messageBox);
	}

	static void say(String text) throws Exception
	{
		Phone.await("message box", () -> Phone.current() == AgentScreens.messageBox);
		AgentScreens.messageBox.setString(text);
		Phone.command("Ответ");
		Phone.await("chat", () -> Phone.current() == AgentScreens.chatScreen);
	}

	/** The status mark of a message of that contact's chat */
	static char mark(String email, int localId)
	{
		Vector lines = contact(email).messages;
		for (int i = 0; i < lines.size(); i++)
			if (((ListItem) lines.elementAt(i)).groupId == localId)
				return ((ListPart) ((ListItem) lines.elementAt(i)).parts.elementAt(0)).text.charAt(0);
		return 0;
	}

	static void send(RawClient from, int flags, String text) throws Exception
	{
		from.send(0x1008, RawClient.join(flags, ALICE, text, ""));
	}

	/** bob sends, and alice's phone takes it in */
	static void fromBob(String text) throws Exception
	{
		int count = contact(BOB).messageCount;
		send(bob, 0, text);
		Phone.await("message in", () -> contact(BOB).messageCount == count + 1);
		Phone.settle();
	}

	/** The next message alice sent to that client: flags and text */
	static String[] received(RawClient client) throws Exception
	{
		RawClient.Packet p = client.next(0x1009, 12000);
		assertNotNull("no message", p);
		String from = RawClient.readLps(p.payload, 8);
		assertEquals(ALICE, from);
		return new String[] { Integer.toHexString(RawClient.readInt(p.payload, 4)), RawClient.readLps(p.payload, 12 + from.length()) };
	}

	static int icon(String email) throws Exception
	{
		return ((ListPart) Phone.item(email).parts.elementAt(0)).imageIndex;
	}

	static void choose(String title, int index) throws Exception
	{
		Phone.await(title, () -> Phone.current() instanceof List && Phone.current().getTitle().equals(title));
		((List) Phone.current()).setSelectedIndex(index, true);
		Phone.command("OK");
	}

	/** Sets one choice of a settings form and saves it */
	static void option(String form, int field, int choice, boolean on) throws Exception
	{
		Phone.settings(form);
		((ChoiceGroup) Phone.field(field)).setSelectedIndex(choice, on);
		Phone.command("Сохранить");
		Phone.awaitTitle("Настройки");
	}

	/** Интерфейс, Чат: 1 показывать смайлы, 2 заполнять из истории, 3 отправлять "Вам пишут" */
	static void chatOptions(int choice, boolean on) throws Exception
	{
		option("Интерфейс", 5, choice, on);
	}

	/** Оповещение, Вибрация: 0 Нет, 1 Да, 2 Если блокирован */
	static void vibration(int choice) throws Exception
	{
		option("Оповещение", 3, choice, true);
		Phone.contactList();
	}

	@Test
	public void sendsFromTheListAndTheChatWithDeliveryMarks() throws Exception
	{
		open(BOB);
		assertEquals(AgentScreens.messageBox, Phone.current());
		say("Привет, ёжик :) ");
		assertEquals("Привет, ёжик <###20###img010> ", received(bob)[1]);
		Phone.await("delivered", () -> mark(BOB, 0) == ' ');

		Phone.command("Ответ");
		say("Ещё ;) :cool:");
		assertEquals("Ещё <###20###img011> <###20###img000>", received(bob)[1]);
		Phone.await("delivered", () -> mark(BOB, 1) == ' ');
		assertEquals("Ещё ;) :cool:", contact(BOB).getMessage(1));

		// a temporary contact whose address the server has no account for
		ContactManager.createContact("nobody@mail.ru");
		open("nobody@mail.ru");
		say("есть кто?");
		Phone.await("no such user", () -> mark("nobody@mail.ru", 0) == 'X');
	}

	@Test
	public void aShortChatAfterALongOneShowsItsMessagesAndKeysWork() throws Exception
	{
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 40; i++)
			text.append("строка ").append(i).append(' ');
		fromBob(text.toString());
		open(BOB);
		ItemListCanvas chat = AgentScreens.chatScreen;
		assertTrue("bob's chat scrolls", chat.firstVisible > 0);
		send(carol, 0, "раз");
		send(carol, 0, "два");
		Phone.await("carol's messages", () -> contact(CAROL).messageCount == 2);
		open(CAROL);
		assertEquals(chat, Phone.current());
		assertEquals(0, chat.firstVisible);
		assertEquals(chat.items.size(), chat.visibleCount);
		int last = chat.selected;
		Phone.key(chat.getKeyCode(Canvas.UP));
		assertTrue(chat.selected < last);
		Phone.key(chat.getKeyCode(Canvas.DOWN));
		assertEquals(last, chat.selected);
	}

	@Test
	public void receivedTagsBecomeSmileysAndTheContactWaitsUntilOpened() throws Exception
	{
		chatOptions(1, true);
		Phone.contactList();
		int receipts = Phone.server.logCount(ALICE + " got message " + BOB);
		fromBob("Привет <###20###img010> и <###20###img000>");
		Phone.await("pending mark", () -> icon(BOB) == 36);
		Phone.await("MESSAGE_RECV", () -> Phone.server.logCount(ALICE + " got message " + BOB) == receipts + 1);
		assertTrue(contact(BOB).pending);

		open(BOB);
		assertEquals(AgentScreens.chatScreen, Phone.current());
		assertFalse(contact(BOB).pending);
		assertEquals("Привет :) и :cool:", contact(BOB).getMessage(0));
		StringBuffer smileys = new StringBuffer();
		for (int i = 0; i < contact(BOB).messages.size(); i++)
		{
			Vector parts = ((ListItem) contact(BOB).messages.elementAt(i)).parts;
			for (int k = 0; k < parts.size(); k++)
				if (((ListPart) parts.elementAt(k)).imageIndex >= 0)
					smileys.append(((ListPart) parts.elementAt(k)).imageIndex).append(' ');
		}
		assertEquals("0 32 ", smileys.toString());
		Phone.contactList();
		assertTrue(icon(BOB) != 36);
		// ":-D" inside "):-D" is no smiley of the next text shown without them
		fromBob("):-D");
		Phone.menu();
		Phone.select("О программе");
		Phone.await("about", () -> Phone.text().startsWith("Версия jMailAgent 1.0.0\n"));
		chatOptions(1, false);
	}

	@Test
	public void theBitmapFontWrapsALineOfDashes() throws Exception
	{
		chatOptions(0, true);
		fromBob("------------------------------------------------------------");
		chatOptions(0, false);
		assertTrue(contact(BOB).messages.size() > 1);
	}

	@Test
	public void messageVibratesAsSetAndSilentModeOnlyVibrates() throws Exception
	{
		// message sound "Гудок": a tone, which this machine (no audio line) cannot play, nor can a test hear
		option("Оповещение", 0, 1, true);
		vibration(0);
		int before = vibrations;
		fromBob("без вибрации");
		assertEquals(before, vibrations);

		vibration(1);
		fromBob("с вибрацией");
		assertEquals(before + 1, vibrations);

		// "Если блокирован": only while the keypad is locked
		vibration(2);
		fromBob("не заблокирован");
		assertEquals(before + 1, vibrations);
		Phone.key(Canvas.KEY_POUND);
		Phone.await("locked", () -> Display.isLocked());
		fromBob("заблокирован");
		assertEquals(before + 2, vibrations);
		Phone.key(Canvas.KEY_NUM5);
		Phone.await("unlocked", () -> !Display.isLocked());

		// silent mode on key 1: vibration set to "Нет", the message still vibrates
		vibration(0);
		Phone.menu();
		Phone.select("Настройки");
		Phone.awaitTitle("Настройки");
		Phone.select("Горяч.клавиши");
		Phone.awaitTitle("Клавиши");
		Phone.select("1: ");
		Phone.awaitTitle("Действия");
		Phone.select("Тихий режим");
		Phone.await("key list", () -> Phone.text().indexOf("1: Тихий режим") >= 0);
		Phone.contactList();
		Phone.key(Canvas.KEY_NUM1);
		assertTrue(AgentScreens.silentMode);
		fromBob("тихо");
		assertEquals(before + 3, vibrations);
		Phone.key(Canvas.KEY_NUM1);
		assertFalse(AgentScreens.silentMode);
	}

	@Test
	public void typingNoticeShowsItsIconAndTheMessageBoxSendsOneAfterTenSeconds() throws Exception
	{
		send(bob, 0x400, " ");
		Phone.await("typing icon", () -> icon(BOB) == 27);

		chatOptions(3, true);
		open(BOB);
		long opened = System.currentTimeMillis();
		String[] notice = received(bob);
		assertEquals("400", notice[0]);
		long waited = System.currentTimeMillis() - opened;
		assertTrue("after " + waited + " ms", waited > 9500);
		Phone.command("Назад");
		chatOptions(3, false);
	}

	@Test
	public void smileyPickerCopyAndPaste() throws Exception
	{
		fromBob("Скопируй меня");
		open(BOB);
		Phone.command("Ответ");
		Phone.await("message box", () -> Phone.current() == AgentScreens.messageBox);
		Phone.command("Эмоции");
		Phone.await("smileys", () -> Phone.current() instanceof BrowseCanvas);
		BrowseCanvas picker = (BrowseCanvas) Phone.current();
		assertEquals(42, picker.items.size());
		Phone.key(picker.getKeyCode(Canvas.RIGHT));
		Phone.key(picker.getKeyCode(Canvas.RIGHT));
		Phone.key(picker.getKeyCode(Canvas.FIRE));
		Phone.await("message box", () -> Phone.current() == AgentScreens.messageBox);
		assertEquals(" :-)) ", AgentScreens.messageBox.getString());
		say(AgentScreens.messageBox.getString());
		assertEquals(" <###20###img012> ", received(bob)[1]);

		// copy bob's line, paste it into the next message
		AgentScreens.chatScreen.selected = 0;
		Phone.command("Копировать");
		Phone.command("Ответ");
		Phone.await("message box", () -> Phone.current() == AgentScreens.messageBox);
		Phone.command("Вставить");
		assertEquals("Скопируй меня", AgentScreens.messageBox.getString());
		Phone.command("Назад");
	}

	@Test
	public void clearChatThisAllButThisAndAll() throws Exception
	{
		fromBob("раз");
		send(carol, 0, "два");
		Phone.await("carol's message", () -> contact(CAROL).messageCount == 1);
		open(CAROL);
		open(BOB);
		Phone.command("Очистить...");
		choose("Очистить чат", 1);
		Phone.await("others cleared", () -> contact(CAROL).messageCount == 0);
		assertEquals(1, contact(BOB).messageCount);
		Phone.await("chat", () -> Phone.current() == AgentScreens.chatScreen);
		Phone.command("Очистить...");
		choose("Очистить чат", 0);
		Phone.await("this cleared", () -> contact(BOB).messageCount == 0);
		upDownThenMessage("три");

		// a chat waiting to be read is kept
		send(carol, 0, "четыре");
		Phone.await("carol's message", () -> contact(CAROL).pending);
		Phone.await("chat", () -> Phone.current() == AgentScreens.chatScreen);
		Phone.command("Очистить...");
		choose("Очистить чат", 2);
		Phone.await("all cleared", () -> contact(BOB).messageCount == 0);
		assertEquals(1, contact(CAROL).messageCount);
		upDownThenMessage("пять");
	}

	/** Up, Down and Копировать (the clipboard as it was) on the emptied chat on screen, which still shows the next message of bob */
	static void upDownThenMessage(String text) throws Exception
	{
		Phone.await("chat", () -> Phone.current() == AgentScreens.chatScreen);
		Phone.key(AgentScreens.chatScreen.getKeyCode(Canvas.UP));
		Phone.key(AgentScreens.chatScreen.getKeyCode(Canvas.DOWN));
		String copied = AgentScreens.clipboard;
		Phone.command("Копировать");
		assertEquals(copied, AgentScreens.clipboard);
		fromBob(text);
		assertEquals(AgentScreens.chatScreen, Phone.current());
		assertTrue(Phone.text().endsWith(": " + text + "\n"));
	}

	static String[] kept(String email)
	{
		return new KeyStore(AgentScreens.storePrefix + "H" + contact(email).id).load();
	}

	/** Contact menu, История → Очистить, and the scope: 0 this, 1 all but this, 2 all */
	static void clearHistory(int scope) throws Exception
	{
		Phone.await("contact menu", () -> Phone.current() == AgentScreens.contactMenu);
		Phone.select("История");
		choose("История", 0);
		choose("Очистить историю", scope);
	}

	@Test
	public void historyKeepsTheLastMessagesAcrossExitsAndClears() throws Exception
	{
		Phone.settings("Интерфейс");
		((TextField) Phone.field(6)).setString("2");
		Phone.command("Сохранить");
		open(BOB);
		say("первое");
		fromBob("второе");
		fromBob("третье");
		send(carol, 0, "от Кэрол");
		Phone.await("carol's message", () -> contact(CAROL).messageCount == 1);

		// two exits, the second without opening a chat
		Phone.restart();
		Phone.connect();
		Phone.restart();
		Phone.connect();
		open(BOB);
		assertEquals("not filled while the option is off", AgentScreens.messageBox, Phone.current());
		Phone.command("Назад");
		chatOptions(2, true);
		open(BOB);
		assertEquals(AgentScreens.chatScreen, Phone.current());
		assertEquals(2, contact(BOB).messageCount);
		assertEquals("второе", contact(BOB).getMessage(0));
		assertEquals("третье", contact(BOB).getMessage(1));

		// История → Очистить: all but this, then this
		Phone.command("Меню");
		clearHistory(1);
		Phone.await("carol's history cleared", () -> kept(CAROL) == null);
		assertEquals(2, kept(BOB).length);
		clearHistory(0);
		Phone.await("bob's history cleared", () -> kept(BOB) == null);
		assertEquals(0, contact(BOB).messageCount);
		Phone.restart();
		Phone.connect();
		open(BOB);
		assertEquals(AgentScreens.messageBox, Phone.current());
		Phone.command("Назад");
		open(CAROL);
		assertEquals(AgentScreens.messageBox, Phone.current());
		Phone.command("Назад");
		chatOptions(2, false);
	}
}
