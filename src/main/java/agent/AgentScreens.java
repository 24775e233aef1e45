/*
 * Builds and drives the LCDUI screens of a mobile messaging client: the main menu, grouped contact
 * list, chat view, contact and group menus, privacy lists, settings forms, hotkey editor, smiley
 * picker, and the message and SMS editors. Most show methods build or refresh a screen, keep it in
 * a static field and attach an AgentScreens instance as its listener. commandAction then works out
 * which screen sent a command by comparing the Displayable against those fields, so a field must
 * still reference the visible screen for its commands to be handled. Static state such as
 * currentContact, currentGroup, listsMode, hotkeyIndex, settingsFormType and clipboard carries
 * context from one screen to the next, so callers must set it before opening the screens that read
 * it. Settings are read and written through KeyState under the KEY_ constants, and onListAction
 * handles the answers from the chat-clearing and history-clearing choice dialogs.
 */
package agent;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import lib.store.KeyState;
import lib.ui.TextDialog;
import multime.MultiME;

/**
 * Apart from two constant label arrays, instances hold no state; every field they use is static,
 * so any new AgentScreens() can serve as the listener for any screen.
 */
public class AgentScreens implements CommandListener, ListCallback, ItemCallback
{
	/**
	 * Reports the class tag to MultiME when the class loads; staticClinitSuperClone repeats this
	 * call when it resets the fields.
	 */
	static
	{
		MultiME.classLoaded("agent.j");
	}

	/**
	 * Limits group-level actions: the contact menu offers move, rename and the list toggles only
	 * when groupId <= MAX_GROUP, and the group menu opens only for group ids below it.
	 */
	public static final int MAX_GROUP = 20;
	static ItemListCanvas mainMenu = null;
	static ItemListCanvas settingsMenu = null;
	static ItemListCanvas contactList = null;
	static ItemListCanvas contactMenu = null;
	static ItemListCanvas chatScreen = null;
	static ItemListCanvas aboutScreen = null;
	static ItemListCanvas statusMenu = null;
	static ItemListCanvas trafficScreen = null;
	static ItemListCanvas mailScreen = null;
	static ItemListCanvas groupMenu = null;
	static ItemListCanvas listsScreen = null;
	/**
	 * Set by contact-list selection, the contact command and the lists screen; read by the contact
	 * menu, chat, message box, SMS form and clearing dialogs, so these need it to be non-null.
	 */
	static Contact currentContact = null;
	static ContactEntry currentGroup = null;
	static String userLogin = "";
	// record store names of this account start with it
	static String storePrefix = "";
	/**
	 * Flags passed to MessageManager.sendMessage with the next reply; reset to 0 after each send
	 * and before composing from the contact list.
	 */
	static int replyFlags = 0;
	static String appTitle = "Агент@mail.ru";
	static String defaultText = new String();
	static int counter = 0;
	/**
	 * Filled by Copy in the chat, or by leaving a non-empty message box with Back, so a draft is
	 * not lost; Paste appends it to the message box.
	 */
	static String clipboard = null;
	/**
	 * Last unread-mail count taken from MESSAGES.UNREAD; the contact list compares against it so
	 * the sound plays only when the count changes.
	 */
	static int unreadMails = 0;
	/**
	 * The second Command argument is the MIDP command type (7 EXIT, 2 BACK, 4 OK, 8 ITEM);
	 * mainMenu routes Exit and Select by those types rather than by object identity.
	 */
	static Command exitCommand = new Command("Выход", 7, 1);
	static Command backCommand = new Command("Назад", 2, 1);
	static Command menuCommand = new Command("Меню", 2, 1);
	static Command selectCommand = new Command("Выбрать", 4, 1);
	static Command saveCommand = new Command("Сохранить", 4, 1);
	static Command replyCommand = new Command("Ответ", 4, 1);
	static Command deleteCommand = new Command("Удалить", 4, 1);
	static Command translitCommand = new Command("Транслит", 8, 1);
	static Command smsCommand = new Command("СМС", 8, 1);
	static Command phoneBookCommand = new Command("Справочник", 8, 1);
	static Command mailsCommand = new Command("Письма", 8, 1);
	static Command groupCommand = new Command("Группа...", 8, 1);
	static Command contactCommand = new Command("Контакт...", 8, 1);
	static Command listsCommand = new Command("Списки...", 8, 1);
	static Command copyCommand = new Command("Копировать", 8, 1);
	static Command clearCommand = new Command("Очистить...", 8, 1);
	static Command pasteCommand = new Command("Вставить", 8, 1);
	static Command smileysCommand = new Command("Эмоции", 8, 1);
	static Command addItemCommand = new Command("Добавить", 8, 1);
	static Command updateCommand = new Command("Обновить", 8, 1);
	static Command okCommand = new Command("OK", 4, 1);
	/**
	 * Image indexes passed to addTextItem and addItemWithGroup; other screens pass raw indexes
	 * directly.
	 */
	private static final int ICON_CONNECT = 5;
	private static final int ICON_DISCONNECT = 6;
	private static final int ICON_SETTINGS = 7;
	private static final int ICON_TRAFFIC = 8;
	private static final int ICON_ABOUT = 9;
	private static final int ICON_EXIT = 10;
	private static final int ICON_MINIMIZE = 11;
	private static final int ICON_LOCK = 18;
	private static final int ICON_TYPING = 27;
	private static final int ICON_SEARCH = 28;
	private static final int ICON_CONTACT_LIST = 31;
	private static final int ICON_MESSAGE = 36;
	private static final int ICON_GROUP_OPEN = 43;
	private static final int ICON_GROUP_CLOSED = 44;
	/**
	 * These values are also the item ids on the lists menu, so the selected id goes straight to
	 * showLists as the mode.
	 */
	public static final int LISTS_MENU = 0;
	private static final int LISTS_IGNORE = 1;
	private static final int LISTS_INVISIBLE = 2;
	private static final int LISTS_VISIBLE = 3;
	/**
	 * Which lists screen is showing; it decides what Back does there and what the selected index
	 * refers to when an entry is deleted.
	 */
	public static int listsMode = 0;
	static TextBox messageBox = null;
	static Form smsForm = null;
	static Timer typingTimer = null;
	static Form settingsForm = null;
	/**
	 * Records which settings form is open (1 connection, 2 interface, 4 notification, 5 cost) so
	 * the save branch of commandAction knows how to read the form's items.
	 */
	static int settingsFormType = -1;
	/**
	 * Item ids on the main menu, returned by getSelectedGroup; the traffic, about and exit items
	 * use the literal ids 6, 7 and 8.
	 */
	public static final int MENU_LOCK = 0;
	public static final int MENU_DISCONNECT = 1;
	public static final int MENU_STATUS = 2;
	public static final int MENU_SEARCH = 3;
	public static final int MENU_CONNECT = 4;
	public static final int MENU_SETTINGS = 5;
	public static final int MENU_CONTACT_LIST = 10;
	public static final int MENU_MINIMIZE = 11;
	/**
	 * Keys under which KeyState stores settings; each settings form reads its defaults and writes
	 * its results under these keys.
	 */
	public static final int KEY_PORT = 21;
	public static final int KEY_HOST = 22;
	public static final int KEY_AUTOCONNECT = 23;
	public static final int KEY_CONNECTION_TYPE = 24;
	public static final int KEY_SHOW_DATE = 31;
	public static final int KEY_FULLSCREEN = 32;
	public static final int KEY_GROUPS = 33;
	public static final int KEY_ONLINE_ONLY = 34;
	public static final int KEY_SORT = 35;
	public static final int KEY_NONEMPTY_GROUPS = 36;
	public static final int KEY_ICON_HEIGHT = 37;
	public static final int KEY_LIGHT_TIME = 38;
	public static final int KEY_MANUAL_LIGHT = 39;
	public static final int KEY_SMALL_FONT = 40;
	public static final int KEY_SMILEYS = 41;
	public static final int KEY_FILL_HISTORY = 42;
	public static final int KEY_SEND_TYPING = 43;
	public static final int KEY_HISTORY_SIZE = 44;
	public static final int SORT_BY_STATUS = 0;
	public static final int SORT_BY_NAME = 1;
	public static final int NOTIFY_NONE = 0;
	public static final int KEY_MESSAGE_SOUND = 51;
	public static final int KEY_MESSAGE_VOLUME = 52;
	public static final int KEY_ONLINE_SOUND = 54;
	public static final int KEY_ONLINE_VOLUME = 55;
	public static final int KEY_VIBRATION = 56;
	public static final int KEY_MESSAGE_FILE = 57;
	public static final int KEY_ONLINE_FILE = 58;
	public static final int KEY_PACKET_COST = 90;
	public static final int KEY_DAY_COST = 91;
	public static final int KEY_PACKET_SIZE = 92;
	private static ItemListCanvas hotkeysScreen = null;
	// key slot being reassigned, -1 while the key overview is shown
	private static int hotkeyIndex = -1;
	/**
	 * Position i holds the label for action code i; codes are stored in ItemListCanvas.keyCodes
	 * and carried out by runHotkeyAction.
	 */
	private static String[] hotkeyActions = { "Нет", "Меню", "Контакт-лист", "Настройки", "Весь экран", "Перекл. отключенных", "Тихий режим", "Анкета", "Блокировка", "Группировать", "Статус", "В начало списка", "В конец списка", "Экран назад", "Экран вперед" };
	/**
	 * Toggled only by hotkey action 6.
	 */
	public static boolean silentMode = false;
	private static BrowseCanvas smileyPicker = null;
	/**
	 * Labels for the history ChoiceDialog (id 0); choosing its entry opens the history-scope
	 * dialog.
	 */
	public final String historyActions[] = { "\u041E\u0447\u0438\u0441\u0442\u0438\u0442\u044C" };
	/**
	 * Scope labels shared by dialogs 1 and 2; their order matches choices 0, 1 and 2 in
	 * onListAction (current contact only, all except current, all).
	 */
	public final String clearScopes[] = { "\u0422\u043E\u043B\u044C\u043A\u043E \u044D\u0442\u043E\u0433\u043E", "\u0412\u0441\u0435\u0445 \u043A\u0440\u043E\u043C\u0435 \u044D\u0442\u043E\u0433\u043E", "\u0412\u0441\u0435\u0445" };

	/**
	 * The canvas is created once, but its items are rebuilt on every call so they follow the
	 * connection state. Items added depend on whether a session is open.
	 */
	public static synchronized void showMainMenu()
	{
		if (mainMenu == null)
		{
			mainMenu = new ItemListCanvas(appTitle, false);
			// This listener is attached only when the canvas is first created; later calls reuse
			// it.
			mainMenu.setCommandListener(new AgentScreens());
			mainMenu.setLeftCommand(selectCommand);
		}
		mainMenu.clearItems();
		if (Session.isConnected())
		{
			// Connected: offers lock, disconnect, status and search, and swaps Exit for Back so
			// Back returns to the contact list.
			mainMenu.addTextItem(ICON_LOCK, "Заблокировать", MENU_LOCK);
			mainMenu.addTextItem(ICON_DISCONNECT, "Отключиться", MENU_DISCONNECT);
			// Session.status is used as the image index, so this item shows the current status
			// icon.
			mainMenu.addTextItem(Session.status, "Сменить статус", MENU_STATUS);
			mainMenu.addTextItem(ICON_SEARCH, "Найти контакт", MENU_SEARCH);
			mainMenu.removeCommand(exitCommand);
			mainMenu.addCommand(backCommand);
		} else
		{
			// Disconnected: offers connect and the offline contact list, and uses Exit because
			// there is no list to return to.
			mainMenu.addTextItem(ICON_CONNECT, "Подключиться", MENU_CONNECT);
			mainMenu.addTextItem(Session.status, "Сменить статус", MENU_STATUS);
			mainMenu.addTextItem(ICON_CONTACT_LIST, "Контакт-лист", MENU_CONTACT_LIST);
			mainMenu.removeCommand(backCommand);
			mainMenu.addCommand(exitCommand);
		}
		mainMenu.addTextItem(ICON_SETTINGS, "Настройки", MENU_SETTINGS);
		// The literal ids 6, 7 and 8 match the literal cases in commandAction.
		mainMenu.addTextItem(ICON_TRAFFIC, "Трафик", 6);
		mainMenu.addTextItem(ICON_ABOUT, "О программе", 7);
		mainMenu.addTextItem(ICON_EXIT, "Выход", 8);
		if (JAgent.isEricsson)
			mainMenu.addTextItem(ICON_MINIMIZE, "Свернуть", MENU_MINIMIZE);
		mainMenu.show();
	}

	/**
	 * Picks the list icon for a contact, in priority order: pending message, then typing within
	 * the last 11 s, then phone entry, temporary group or flag bit 1, then the status. A status
	 * with the high bit set loses that bit, so 0x80000002 gives image 2. Returns -1 if an
	 * exception occurs before any image is chosen.
	 */
	public static int getContactImage(Contact contact)
	{
		int image = -1;
		try
		{
			// Reads the contact's fields under its own lock, the same lock the clearing dialogs
			// take before they change its messages.
			synchronized (contact)
			{
				if (System.currentTimeMillis() - contact.typingTime < 11000L)
					image = ICON_TYPING;
				// Checked after the typing test, so a pending message overrides the typing icon;
				// either one returns at once and skips the status logic.
				if (contact.pending)
					image = ICON_MESSAGE;
				if (image != -1)
					return image;
				// compareTo returning 0 means the email equals the literal text.
				if (contact.email.compareTo("phone") == 0)
					image = 38;
				else
				if (contact.groupId == ContactManager.TEMP_GROUP)
					image = 4;
				else
				if ((contact.flags & 1) != 0)
					image = 4;
				else
				if ((contact.status & 0x80000000) != 0)
					image = contact.status - 0x80000000;
				else
					image = contact.status;
			}
		}
		catch (Exception exception)
		{
			MultiME.out.println((new StringBuffer()).append("getCImage: ").append(exception.getMessage()).toString());
		}
		return image;
	}

	private static int addContactItem(Contact contact, int index)
	{
		int color = 0;
		// Bit 4 of listFlags takes precedence over bit 8; unread messages override both colours.
		if ((contact.listFlags & 4) != 0)
			color = ItemListCanvas.colorSelected;
		else
		if ((contact.listFlags & 8) != 0)
			color = ItemListCanvas.colorHighlight;
		if (contact.messages.size() > 0)
			color = ItemListCanvas.colorMarker;
		// Adds the contact with its contact index as the item id, which the select and contact
		// commands later pass to ContactManager.getContact.
		contactList.addItemWithGroup(color, getContactImage(contact), contact.nick, index);
		// Returns 1 for contacts with status above 0, so the flat-list loop can count them as
		// online.
		if (contact.status > 0)
			return 1;
		else
			return 0;
	}

	/**
	 * Rebuilds the contact list from ContactManager: it pauses the canvas, sorts the contacts,
	 * clears the items, adds groups and contacts, sets the header, then resumes and activates. If
	 * any step throws, the main menu is shown instead.
	 */
	public static synchronized void showContactList(boolean toNewMessage)
	{
		if (contactList == null)
		{
			// Full-screen mode is read only when the canvas is created; the menu command nulls
			// contactList so the next call creates it again.
			contactList = new ItemListCanvas("Контакт-лист", KeyState.getBoolean(KEY_FULLSCREEN, false));
			contactList.setCommandListener(new AgentScreens());
			contactList.setSelectionListener(new AgentScreens());
			contactList.setWrapAround(false);
			contactList.addCommand(menuCommand);
			contactList.setLeftCommand(selectCommand);
			contactList.addCommand(smsCommand);
			contactList.addCommand(listsCommand);
		}
		try
		{
			// Item changes happen between pause and resume, so the canvas is only resumed once the
			// list is complete.
			contactList.pause();
			ContactManager.sortContacts();
			contactList.clearItems();
			// Clears the selection context, so actions begun from the list start with no contact
			// or group.
			currentContact = null;
			currentGroup = null;
			// the Списки screens are left: edits answered later show the list again
			listsMode = LISTS_MENU;
			// The mails command appears only while there are mails in Session.mails; showMails
			// empties that vector.
			if (Session.mails.size() > 0)
				contactList.addCommand(mailsCommand);
			else
				contactList.removeCommand(mailsCommand);
			int online = 0;
			// A non-numeric value makes parseInt throw, which the outer catch handles by showing
			// the main menu.
			String unread = (String)Session.params.get("MESSAGES.UNREAD");
			int headerImage = -1;
			if (unread != null)
			{
				int unreadCount = Integer.parseInt(unread);
				// A new nonzero count plays a sound and shows the message icon: going from 0 to 3
				// alerts, staying at 3 does not, and dropping to 0 just records 0.
				if (unreadCount != 0 && unreadCount != unreadMails)
				{
					SoundPlayer.playSound(0);
					headerImage = ICON_MESSAGE;
				}
				unreadMails = unreadCount;
			}
			// the groups show in an empty list too: their menu adds the first contact
			if (ContactManager.getContactCount() > 0 || ContactManager.getGroupCount() > 0)
			{
				boolean onlineOnly = KeyState.getBoolean(KEY_ONLINE_ONLY, false);
				if (KeyState.getBoolean(KEY_GROUPS, true))
				{
					// contacts are sorted by group, so one cursor walks them alongside the groups
					int contactIndex = 0;
					int contactCount = ContactManager.getContactCount();
					for (int groupIndex = 0; groupIndex < ContactManager.getGroupCount(); groupIndex++)
					{
						ContactEntry group = ContactManager.getGroup(groupIndex);
						// A group is shown if its id is below AUTH_GROUP, or if it has contacts;
						// with the non-empty option it also needs contacts. A group fails this
						// test only when its contactCount is 0.
						if ((group.id < ContactManager.AUTH_GROUP || group.contactCount != 0) && (!KeyState.getBoolean(KEY_NONEMPTY_GROUPS, false) || group.contactCount != 0))
						{
							// Builds the count suffix: a group below AUTH_GROUP with 3 online out
							// of 7 shows "(3/7)"; a group at or above AUTH_GROUP with 7 contacts
							// shows "(7)".
							String counts = (new StringBuffer()).append("(").append(group.id >= ContactManager.AUTH_GROUP ? "" : (new StringBuffer()).append(group.onlineCount).append("/").toString()).append(group.contactCount).append(")").toString();
							// In grouped mode the online total comes from the groups' onlineCount,
							// not from addContactItem.
							online += group.onlineCount;
							// Group headers use negative ids -(groupIndex + 1), so group 0 becomes
							// -1 and a selected id of 0 or more always means a contact.
							contactList.addItemWithGroup(ItemListCanvas.colorText, group.expanded ? ICON_GROUP_OPEN : ICON_GROUP_CLOSED, (new StringBuffer()).append(group.label).append(counts).toString(), -(groupIndex + 1));
							Contact contact;
							// Contacts are sorted by group, so this loop advances the shared
							// cursor past every contact in the group. Contacts in collapsed
							// groups, or filtered out, are skipped but still consumed.
							for (; contactIndex < contactCount && (contact = ContactManager.getContact(contactIndex)).groupId == group.id; contactIndex++)
								if ((!onlineOnly || contact.status > 0 || contact.pending || contact.groupId == ContactManager.PHONE_GROUP) && group.expanded)
									addContactItem(contact, contactIndex);
						}
					}

				} else
				{
					// Ungrouped mode lists every contact that passes the same online-only filter.
					for (int index = 0; index < ContactManager.getContactCount(); index++)
					{
						Contact contact = ContactManager.getContact(index);
						if (!onlineOnly || contact.status > 0 || contact.pending || contact.groupId == ContactManager.PHONE_GROUP)
							online += addContactItem(contact, index);
					}

				}
			}
			// The header shows the status icon and "online/total" (for example "4/12"), then
			// either the message icon or the unread-mail count, then the traffic in KB and the
			// time.
			ListItem header = new ListItem(Session.status, (new StringBuffer()).append(online).append("/").append(ContactManager.getContactCount()).toString(), ItemListCanvas.colorText, 0);
			header.addText(" ", ItemListCanvas.colorText);
			if (headerImage != -1)
				header.addImage(headerImage);
			else
				header.addText(unreadMails == 0 ? null : String.valueOf(unreadMails), ItemListCanvas.colorText);
			header.addText((new StringBuffer()).append(" ").append(Traffic.getTotalKb()).append("Кб ").append(ByteUtil.getTime()).toString(), ItemListCanvas.colorText);
			contactList.setHeader(header);
			contactList.resume();
			// activate gets 2 when called to jump to a new message, otherwise 1.
			contactList.activate(toNewMessage ? 2 : 1);
		}
		catch (Exception exception)
		{
			showMainMenu();
		}
	}

	/**
	 * Selection listener for the contact list. Negative ids are group headers and get the group
	 * command; other ids are contacts and get the contact command. Each command is added when its
	 * kind of item is selected and removed when it is not.
	 */
	public void onChoice(ItemListCanvas list, int id, boolean selected)
	{
		try
		{
			if (id < 0)
			{
				if (selected)
					list.addCommand(groupCommand);
				else
					list.removeCommand(groupCommand);
			} else
			{
				if (selected)
					list.addCommand(contactCommand);
				else
					list.removeCommand(contactCommand);
			}
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Shows each waiting mail once. Each entry is a string "sender|subject" split at the first
	 * '|', so "a@b|Hi" becomes the sender "a@b" and the subject "Hi". The vector is read and
	 * emptied while holding its lock, so no mail can be added between the display and the clear.
	 */
	public static synchronized void showMails()
	{
		JAgent.settings.setLight(255);
		mailScreen = new ItemListCanvas("Письма", false);
		mailScreen.setCommandListener(new AgentScreens());
		mailScreen.addCommand(backCommand);
		mailScreen.setMode(ItemListCanvas.MODE_PAGE);
		synchronized (Session.mails)
		{
			for (int index = 0; index < Session.mails.size(); index++)
			{
				String mail = (String)Session.mails.elementAt(index);
				int separator = mail.indexOf('|');
				mailScreen.addWrapped(ItemListCanvas.colorMarker, "От: ", mail.substring(0, separator), index);
				mailScreen.addWrapped(ItemListCanvas.colorMarker, "Тема: ", (new StringBuffer()).append(mail.substring(separator + 1)).append("\n").toString(), index);
			}

			Session.mails.removeAllElements();
		}
		mailScreen.show();
	}

	/**
	 * Rebuilds the lists screen for the given mode. In the menu, item ids are LISTS_ constants; in
	 * the three sub-lists, an item id is an index into hiddenContacts (ignore) or into
	 * ContactManager.contacts (the bit 4 and bit 8 lists). The delete branch of commandAction
	 * resolves the contact from that same index.
	 */
	public static void showLists(int mode)
	{
		JAgent.settings.setLight(255);
		listsMode = mode;
		listsScreen = new ItemListCanvas("Списки", false);
		switch (mode)
		{
		case LISTS_MENU:
			listsScreen.setLeftCommand(selectCommand);
			listsScreen.addTextItem(28, "Я всегда видим...", LISTS_VISIBLE);
			listsScreen.addTextItem(29, "Я всегда невидим...", LISTS_INVISIBLE);
			listsScreen.addTextItem(25, "Игнорировать...", LISTS_IGNORE);
			break;

		case LISTS_IGNORE:
			listsScreen.setLeftCommand(deleteCommand);
			// Exceptions while walking the vectors are swallowed, so the screen shows whatever
			// entries were added before the failure.
			try
			{
				for (int index = 0; index < ContactManager.hiddenContacts.size(); index++)
				{
					Contact contact = (Contact)ContactManager.hiddenContacts.elementAt(index);
					listsScreen.addLine(contact.nick, index);
				}

			}
			catch (Exception exception) { }
			break;

		case LISTS_INVISIBLE:
			listsScreen.setLeftCommand(deleteCommand);
			try
			{
				for (int index = 0; index < ContactManager.contacts.size(); index++)
				{
					Contact contact = (Contact)ContactManager.contacts.elementAt(index);
					// Only contacts whose listFlags bit 4 is set appear here; the next case does
					// the same with bit 8.
					if ((contact.listFlags & 4) != 0)
						listsScreen.addLine(contact.nick, index);
				}

			}
			catch (Exception exception) { }
			break;

		case LISTS_VISIBLE:
			listsScreen.setLeftCommand(deleteCommand);
			try
			{
				for (int index = 0; index < ContactManager.contacts.size(); index++)
				{
					Contact contact = (Contact)ContactManager.contacts.elementAt(index);
					if ((contact.listFlags & 8) != 0)
						listsScreen.addLine(contact.nick, index);
				}

			}
			catch (Exception exception) { }
			break;

		default:
			break;
		}
		listsScreen.setCommandListener(new AgentScreens());
		listsScreen.addCommand(backCommand);
		listsScreen.show();
	}

	/**
	 * Built once and reused; Back nulls settingsMenu, so the next call builds it again.
	 */
	public static void showSettings()
	{
		if (settingsMenu == null)
		{
			settingsMenu = new ItemListCanvas("Настройки", false);
			settingsMenu.addTextItem(12, "Учетная запись", 0);
			settingsMenu.addTextItem(13, "Подключение", 1);
			settingsMenu.addTextItem(14, "Интерфейс", 2);
			settingsMenu.addTextItem(15, "Горяч.клавиши", 3);
			settingsMenu.addTextItem(16, "Оповещение", 4);
			settingsMenu.addTextItem(17, "Стоимость", 5);
			settingsMenu.setCommandListener(new AgentScreens());
			settingsMenu.setRightCommand(backCommand);
			settingsMenu.setLeftCommand(selectCommand);
		}
		settingsMenu.show();
	}

	/**
	 * Requires currentContact. Items are offered according to the contact's group and flags, and
	 * their ids (0 to 12) match the switch in commandAction. The screen is rebuilt each call, so
	 * it reflects the current flags.
	 */
	public static synchronized void showContactMenu()
	{
		JAgent.settings.setLight(255);
		contactMenu = new ItemListCanvas(currentContact.nick, false);
		if (currentContact.groupId != ContactManager.PHONE_GROUP)
			contactMenu.addTextItem(35, "Сообщение", 0);
		if (currentContact.phones.length() != 0)
			contactMenu.addTextItem(37, "СМС", 1);
		// The authorize item appears only while flag bit 0x1000000 is set; choosing it removes
		// that bit.
		if ((currentContact.flags & 0x1000000) != 0)
			contactMenu.addTextItem(32, "Авторизовать", 2);
		if ((currentContact.flags & 1) != 0)
			contactMenu.addTextItem(ICON_CONTACT_LIST, "Запрос авторизации", 3);
		if (currentContact.groupId != ContactManager.PHONE_GROUP)
			contactMenu.addTextItem(26, "Анкета", 4);
		if (currentContact.groupId == ContactManager.TEMP_GROUP)
			contactMenu.addTextItem(28, "Добавить", 9);
		if (currentContact.groupId != ContactManager.PHONE_GROUP)
			contactMenu.addTextItem(21, "История", 5);
		// Move and rename are offered only for groups up to MAX_GROUP.
		if (currentContact.groupId <= MAX_GROUP)
		{
			contactMenu.addTextItem(39, "Переместить", 6);
			contactMenu.addTextItem(ICON_TYPING, "Переименовать", 7);
		}
		if (currentContact.groupId != ContactManager.TEMP_GROUP)
			contactMenu.addTextItem(29, "Удалить", 8);
		if (currentContact.groupId <= MAX_GROUP)
		{
			// The icon (46 or 45) shows whether listFlags bit 8, or bit 4 on the next line, is
			// already set for this contact.
			contactMenu.addTextItem((currentContact.listFlags & 8) != 0 ? 46 : 45, "Я всегда видим для...", 10);
			contactMenu.addTextItem((currentContact.listFlags & 4) != 0 ? 46 : 45, "Я всегда невидим для...", 11);
			// The ignore item is offered only while bit 0x10 is clear; the ignore list is where it
			// can be undone.
			if ((currentContact.listFlags & 0x10) == 0)
				contactMenu.addTextItem(25, "Игнорировать", 12);
		}
		contactMenu.addCommand(backCommand);
		contactMenu.setLeftCommand(selectCommand);
		contactMenu.setCommandListener(new AgentScreens());
		contactMenu.show();
	}

	/**
	 * Requires currentGroup, which the group command sets. Item ids 0, 4, 1, 2 and 3 match the
	 * okCommand switch in commandAction.
	 */
	public static void showGroupMenu()
	{
		JAgent.settings.setLight(255);
		groupMenu = new ItemListCanvas((new StringBuffer()).append("Группа: ").append(currentGroup.label).toString(), false);
		groupMenu.setCommandListener(new AgentScreens());
		groupMenu.addCommand(backCommand);
		groupMenu.setLeftCommand(okCommand);
		groupMenu.addTextItem(28, "Добавить контакт", 0);
		groupMenu.addTextItem(38, "Добавить телефонный", 4);
		groupMenu.addTextItem(40, "Добавить", 1);
		groupMenu.addTextItem(41, "Переименовать", 2);
		groupMenu.addTextItem(42, "Удалить", 3);
		groupMenu.show();
	}

	/**
	 * The chat canvas is created once and reused for every contact. On each call its items are set
	 * to the contact's own messages vector, so the view shows that vector and clearing the vector
	 * clears the chat. Opening the chat clears the contact's pending flag, which also removes the
	 * message icon.
	 */
	public static synchronized void showChat(boolean scrollToEnd)
	{
		if (chatScreen == null)
		{
			chatScreen = new ItemListCanvas(currentContact.nick, KeyState.getBoolean(KEY_FULLSCREEN, false));
			chatScreen.currentImage = ItemListCanvas.smileysImage;
		}
		chatScreen.pause();
		currentContact.pending = false;
		// The header shows the nick and message count, for example "Nick (5)", together with the
		// contact's current icon.
		chatScreen.setHeaderText((new StringBuffer()).append(currentContact.nick).append(" (").append(currentContact.messageCount).append(")").toString(), getContactImage(currentContact));
		chatScreen.items = currentContact.messages;
		chatScreen.setMode(ItemListCanvas.MODE_PAGE);
		chatScreen.setCommandListener(new AgentScreens());
		chatScreen.addCommand(backCommand);
		chatScreen.setLeftCommand(replyCommand);
		chatScreen.addCommand(menuCommand);
		chatScreen.addCommand(copyCommand);
		chatScreen.addCommand(clearCommand);
		chatScreen.setWrapAround(false);
		// Index -2 selects the last item; runHotkeyAction uses the same value to jump to the end
		// of a list.
		if (scrollToEnd)
			chatScreen.selectItem(-2);
		chatScreen.resume();
		chatScreen.activate(1);
	}

	/**
	 * Collects garbage first so the free-memory figure leaves out unreachable objects. Shifting
	 * right by 10 turns bytes into KB: 2097152 free bytes gives 2048.
	 */
	public static void showAbout()
	{
		Runtime runtime = Runtime.getRuntime();
		runtime.gc();
		int freeKb = (int)(runtime.freeMemory() >> 10);
		int totalKb = (int)(runtime.totalMemory() >> 10);
		aboutScreen = new ItemListCanvas("О программе", false);
		aboutScreen.addWrappedDefault("Версия ", JAgent.appTitle, 1);
		aboutScreen.addWrappedDefault("Авторы: ", "Developer (developer@mail.example)", 2);
		aboutScreen.addWrappedDefault("Графика: ", "designer", 3);
		aboutScreen.addWrappedDefault("Спасибо: ", "Tester, Translator", 4);
		aboutScreen.addWrappedDefault("Офф.сайт: ", "http://agent.example", 5);
		String s = "None";
		// Maps the platform code to a label; codes without a case leave the default text.
		switch (JAgent.settings.getPlatform())
		{
		case 1: // '\001'
			s = "Siemens";
			break;

		case 2: // '\002'
			s = "Nokia";
			break;

		case 3: // '\003'
			s = "Motorola";
			break;

		case 5: // '\005'
			s = "Samsung";
			break;

		case 6: // '\006'
			s = "LG";
			break;

		case 7: // '\007'
			s = "MIDP2";
			break;
		}
		aboutScreen.addWrappedDefault("Система: ", s, 6);
		aboutScreen.addWrappedDefault("Всего ", (new StringBuffer()).append(totalKb).append(" Кб.").toString(), 7);
		aboutScreen.addWrappedDefault("Свободно ", (new StringBuffer()).append(freeKb).append(" Кб.").toString(), 8);
		aboutScreen.setCommandListener(new AgentScreens());
		aboutScreen.addCommand(backCommand);
		aboutScreen.setWrapAround(false);
		aboutScreen.setMode(ItemListCanvas.MODE_NONE);
		aboutScreen.addCommand(updateCommand);
		aboutScreen.show();
	}

	/**
	 * Item ids 1, 2 and 3 are both the image indexes and the status values passed to
	 * MessageManager.setStatus.
	 */
	public static void showStatusMenu()
	{
		statusMenu = new ItemListCanvas("Сменить статус", false);
		statusMenu.addTextItem(1, "Подключен", 1);
		statusMenu.addTextItem(2, "Отошел", 2);
		statusMenu.addTextItem(3, "Невидим", 3);
		statusMenu.addCommand(backCommand);
		statusMenu.setLeftCommand(selectCommand);
		statusMenu.setCommandListener(new AgentScreens());
		statusMenu.show();
	}

	/**
	 * Copies the counters into locals once, so each line uses the same values. Integer division by
	 * 1024 gives whole KB: 5000 bytes shows as "4 Кб (5000 байт)".
	 */
	public static void showTraffic()
	{
		trafficScreen = new ItemListCanvas("Трафик", false);
		int sent = Traffic.sent;
		int received = Traffic.received;
		int sentTotal = Traffic.sentTotal;
		int receivedTotal = Traffic.receivedTotal;
		trafficScreen.addWrappedDefault("Передано:", (new StringBuffer()).append("\n").append(sent / 1024).append(" Кб (").append(sent).append(" байт)").toString(), 1);
		trafficScreen.addWrappedDefault("Принято:", (new StringBuffer()).append("\n").append(received / 1024).append(" Кб (").append(received).append(" байт)").toString(), 2);
		trafficScreen.addWrappedDefault("Всего с ", Traffic.totalSince, 3);
		trafficScreen.addWrappedDefault("Передано:", (new StringBuffer()).append("\n").append(sentTotal / 1024).append(" Кб (").append(sentTotal).append(" байт)").toString(), 4);
		trafficScreen.addWrappedDefault("Принято:", (new StringBuffer()).append("\n").append(receivedTotal / 1024).append(" Кб (").append(receivedTotal).append(" байт)").toString(), 5);
		trafficScreen.setLeftCommand(backCommand);
		trafficScreen.setMode(ItemListCanvas.MODE_NONE);
		trafficScreen.setWrapAround(false);
		trafficScreen.setCommandListener(new AgentScreens());
		trafficScreen.show();
	}

	/**
	 * Central handler for every screen in this class. MultiME.previewCommandAction may consume the
	 * command first. The rest dispatches on the identity of the Displayable and runs exactly one
	 * branch, so a screen whose field has been nulled or replaced no longer receives commands.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if (MultiME.previewCommandAction(this, command, displayable))
			return;
		if (displayable == mainMenu)
		{
			// Back exists only in connected mode; otherwise the command type decides: 7 (EXIT)
			// leaves the application, 4 (OK) carries out the selected item.
			if (command == backCommand && Session.isConnected())
				showContactList(false);
			else
			if (command.getCommandType() == 7)
				JAgent.exit();
			else
			if (command.getCommandType() == 4)
			{
				switch (mainMenu.getSelectedGroup())
				{
				case MENU_LOCK:
					Display.lock();
					break;

				case MENU_DISCONNECT:
					Session.disconnect();
					showMainMenu();
					break;

				case MENU_STATUS:
					showStatusMenu();
					break;

				case MENU_SEARCH:
					SearchController.showSearchForm();
					break;

				case MENU_CONNECT:
					Session.connect();
					break;

				case MENU_SETTINGS:
					showSettings();
					break;

				case 6: // '\006'
					showTraffic();
					break;

				case 7: // '\007'
					showAbout();
					break;

				case 8: // '\b'
					JAgent.exit();
					break;

				case 9: // '\t'
					ContactManager.showDefaultContactForm();
					break;

				// The offline contact list opens only when contacts are loaded; otherwise the
				// command does nothing.
				case MENU_CONTACT_LIST:
					if (ContactManager.contacts.size() > 0)
						showContactList(false);
					break;

				case MENU_MINIMIZE:
					JAgent.showScreen(true);
					break;
				}
			}
			return;
		}
		if (displayable == contactList)
		{
			if (command == menuCommand)
			{
				// Nulling contactList after leaving makes the next showContactList create a new
				// canvas, which re-reads the full-screen setting.
				JAgent.settings.setLight(255);
				showMainMenu();
				contactList = null;
			} else
			if (command == selectCommand)
			{
				// A non-negative id is a contact index; a negative id is a group header.
				if (contactList.getSelectedGroup() >= 0)
				{
					JAgent.settings.setLight(255);
					currentContact = ContactManager.getContact(contactList.getSelectedGroup());
					if (currentContact == null)
						return;
					// If the chat is empty and filling from history is on, history is loaded
					// first. A chat with messages opens the chat view; otherwise a new message
					// starts, as SMS when the email has no '@' and as a text message when it does.
					if (currentContact.messageCount == 0 && KeyState.getBoolean(KEY_FILL_HISTORY, false))
						currentContact.loadHistory();
					if (currentContact.messageCount != 0)
					{
						showChat(true);
					} else
					{
						replyFlags = 0;
						if (currentContact.email.indexOf('@') < 0)
							showSmsForm(true);
						else
							showMessageBox(null);
					}
				} else
				{
					// Decodes the header id back to a group index, so -1 gives 0, then toggles
					// expanded and rebuilds the list.
					ContactEntry group = ContactManager.getGroup(-contactList.getSelectedGroup() - 1);
					group.expanded = !group.expanded;
					showContactList(false);
				}
			} else
			if (command == smsCommand)
			{
				JAgent.settings.setLight(255);
				showSmsForm(false);
			} else
			if (command == mailsCommand)
				showMails();
			else
			if (command == contactCommand)
			{
				currentContact = ContactManager.getContact(contactList.getSelectedGroup());
				showContactMenu();
			} else
			if (command == groupCommand)
			{
				currentGroup = ContactManager.getGroup(-contactList.getSelectedGroup() - 1);
				// Groups at or above MAX_GROUP get no menu.
				if (currentGroup.id < MAX_GROUP)
					showGroupMenu();
			} else
			if (command == listsCommand)
				showLists(LISTS_MENU);
			return;
		}
		if (displayable == settingsMenu)
		{
			if (command == backCommand)
			{
				showMainMenu();
				// Dropping the cached settings menu forces it to be rebuilt the next time it
				// opens.
				settingsMenu = null;
			} else
			{
				switch (settingsMenu.getSelectedGroup())
				{
				case 0: // '\0'
					AccountSettings.show();
					break;

				case 1: // '\001'
					showConnectionSettings();
					break;

				case 2: // '\002'
					showInterfaceSettings();
					break;

				case 3: // '\003'
					showHotkeys(-1);
					break;

				case 4: // '\004'
					showNotificationSettings();
					break;

				case 5: // '\005'
					showCostSettings();
					break;
				}
			}
			return;
		}
		// Save reads the form's items by position, so the indexes here must match the order in
		// which the show method appended them. Both Back and Save end on the settings menu with
		// the form dropped.
		if (displayable == settingsForm)
		{
			if (command == saveCommand)
			{
				switch (settingsFormType)
				{
				case 1:
					KeyState.setInt(KEY_CONNECTION_TYPE, ((ChoiceGroup)settingsForm.get(0)).getSelectedIndex());
					KeyState.setString(KEY_PORT, ((TextField)settingsForm.get(1)).getString());
					KeyState.setString(KEY_HOST, ((TextField)settingsForm.get(2)).getString());
					// getSelectedFlags fills one entry per choice; the 4-element array of the
					// interface case is reused for the groups with 3 and 1 choices.
					boolean aflag[] = new boolean[1];
					((ChoiceGroup)settingsForm.get(3)).getSelectedFlags(aflag);
					KeyState.setBoolean(KEY_AUTOCONNECT, aflag[0]);
					break;

				case 2: // '\002'
					boolean aflag1[] = new boolean[4];
					((ChoiceGroup)settingsForm.get(0)).getSelectedFlags(aflag1);
					KeyState.setBoolean(KEY_SHOW_DATE, aflag1[0]);
					KeyState.setBoolean(KEY_FULLSCREEN, aflag1[1]);
					KeyState.setBoolean(KEY_ICON_HEIGHT, aflag1[2]);
					// Applied right away so lists pick up the new item height without a restart.
					ItemListCanvas.fixedItemHeight = KeyState.getBoolean(KEY_ICON_HEIGHT, true);
					((ChoiceGroup)settingsForm.get(1)).getSelectedFlags(aflag1);
					KeyState.setBoolean(KEY_GROUPS, aflag1[0]);
					KeyState.setBoolean(KEY_ONLINE_ONLY, aflag1[1]);
					KeyState.setBoolean(KEY_NONEMPTY_GROUPS, aflag1[2]);
					KeyState.setInt(KEY_SORT, ((ChoiceGroup)settingsForm.get(2)).getSelectedIndex());
					// An empty or non-numeric field leaves the stored light time unchanged.
					try
					{
						KeyState.setInt(KEY_LIGHT_TIME, Integer.parseInt(((TextField)settingsForm.get(3)).getString()));
					}
					catch (NumberFormatException exception) { }
					((ChoiceGroup)settingsForm.get(4)).getSelectedFlags(aflag1);
					KeyState.setBoolean(KEY_MANUAL_LIGHT, aflag1[0]);
					// Converts seconds to milliseconds: the default 5 becomes 5000.
					Settings.lightTimeout = KeyState.getInt(KEY_LIGHT_TIME, 5) * 1000;
					((ChoiceGroup)settingsForm.get(5)).getSelectedFlags(aflag1);
					KeyState.setBoolean(KEY_SMALL_FONT, aflag1[0]);
					KeyState.setBoolean(KEY_SMILEYS, aflag1[1]);
					KeyState.setBoolean(KEY_FILL_HISTORY, aflag1[2]);
					KeyState.setBoolean(KEY_SEND_TYPING, aflag1[3]);
					ItemListCanvas.setSmileysEnabled(KeyState.getBoolean(KEY_SMILEYS, false));
					try
					{
						KeyState.setInt(KEY_HISTORY_SIZE, Integer.parseInt(((TextField)settingsForm.get(6)).getString()));
					}
					catch (NumberFormatException exception) { }
					// Re-sorts because the sort order option may have changed.
					ContactManager.sortContacts();
					break;

				case 4: // '\004'
					KeyState.setInt(KEY_MESSAGE_SOUND, ((ChoiceGroup)settingsForm.get(0)).getSelectedIndex());
					KeyState.setInt(KEY_MESSAGE_VOLUME, ((Gauge)settingsForm.get(1)).getValue());
					KeyState.setString(KEY_MESSAGE_FILE, ((TextField)settingsForm.get(2)).getString());
					KeyState.setInt(KEY_VIBRATION, ((ChoiceGroup)settingsForm.get(3)).getSelectedIndex());
					KeyState.setInt(KEY_ONLINE_SOUND, ((ChoiceGroup)settingsForm.get(4)).getSelectedIndex());
					KeyState.setInt(KEY_ONLINE_VOLUME, ((Gauge)settingsForm.get(5)).getValue());
					KeyState.setString(KEY_ONLINE_FILE, ((TextField)settingsForm.get(6)).getString());
					break;
				}
				// Writes all changed keys to storage in one step, whichever form was saved.
				KeyState.save();
			}
			settingsForm = null;
			showSettings();
			return;
		}
		if (displayable == contactMenu)
		{
			if (command == backCommand)
			{
				showContactList(false);
				contactMenu = null;
				return;
			}
			if (command == selectCommand)
			{
				switch (contactMenu.getSelectedGroup())
				{
				case 0: // '\0'
					showMessageBox(null);
					break;

				case 1: // '\001'
					showSmsForm(true);
					break;

				case 2: // '\002'
					MessageManager.authorizeCurrentContact();
					// Removes the bit that made the authorize item appear.
					currentContact.flags -= 0x1000000;
					break;

				case 3: // '\003'
					MessageManager.sendMessage(currentContact, MessageManager.buildAuthRequest(), 12);
					break;

				case 4: // '\004'
					SearchController.searchByEmail(currentContact.email);
					break;

				case 5: // '\005'
					// ChoiceDialog id 0 is answered in onListAction, which opens the history-scope
					// dialog.
					new ChoiceDialog(0, JAgent.display, new AgentScreens(), "История", historyActions, null, 0);
					break;

				case 6: // '\006'
					ContactManager.showMoveContactForm();
					break;

				case 7: // '\007'
					// TextDialog and confirm ids 2 and 1 are answered by the ContactManager passed
					// as the callback.
					new TextDialog(2, JAgent.display, new ContactManager(), "Переименование", currentContact.nick, 2, true);
					break;

				case 8: // '\b'
					TextDialog.confirm(1, JAgent.display, new ContactManager(), "Удаление", (new StringBuffer()).append("Вы действительно хотите удалить контакт: ").append(currentContact.nick).toString(), 2);
					break;

				case 9: // '\t'
					ContactManager.showAddContactForm(currentContact.email, currentContact.nick);
					break;

				case 10: // '\n'
					// The bits 8, 4 and 16 are the same listFlags bits that the contact menu
					// tests.
					MessageManager.toggleListFlag(8);
					break;

				case 11: // '\013'
					MessageManager.toggleListFlag(4);
					break;

				case 12: // '\f'
					MessageManager.toggleListFlag(16);
					break;

				default:
					break;
				}
			}
			return;
		}
		// Any command from the message box cancels the pending typing notice started by
		// showMessageBox.
		if (displayable == messageBox)
		{
			if (typingTimer != null)
				typingTimer.cancel();
			if (command == backCommand)
			{
				// A non-empty draft is kept in the clipboard when leaving, so Paste can restore
				// it. The user then returns to the chat if there is one, otherwise to the list.
				if (messageBox.getString().length() > 0)
					clipboard = messageBox.getString();
				if (currentContact.messageCount > 0)
					showChat(true);
				else
					showContactList(false);
			} else
			if (command == replyCommand)
			{
				MessageManager.sendMessage(currentContact, messageBox.getString(), replyFlags);
				replyFlags = 0;
				showChat(true);
			} else
			if (command == pasteCommand)
			{
				if (clipboard != null)
					messageBox.insert(clipboard, messageBox.size());
			} else
			if (command == smileysCommand)
				showSmileys();
			return;
		}
		// The SMS form has two layouts. With a contact, item 0 is a number ChoiceGroup; without
		// one (currentContact is null after showContactList), item 0 is a free number TextField.
		if (displayable == smsForm)
		{
			if (command == backCommand)
			{
				showContactList(false);
			} else
			if (command == replyCommand)
			{
				if (currentContact != null)
				{
					ChoiceGroup choicegroup = (ChoiceGroup)smsForm.get(0);
					MessageManager.sendSms(currentContact, choicegroup.getString(choicegroup.getSelectedIndex()), ((TextField)smsForm.get(1)).getString());
					showChat(true);
				} else
				{
					String number = ((TextField)smsForm.get(0)).getString();
					// Normalizes the number's prefix: "+79161234567" loses the '+', and a leading
					// '8' becomes '7', so "89161234567" becomes "79161234567".
					if (number.length() > 0 && number.charAt(0) == '+')
					{
						number = number.substring(1);
					} else
					if (number.length() > 0 && number.charAt(0) == '8')
					{
						number = (new StringBuffer()).append('7').append(number.substring(1)).toString();
					}
					MessageManager.sendSms(null, number, ((TextField)smsForm.get(1)).getString());
					showContactList(false);
				}
				// The form is dropped only after a send; Translit and the phone book keep it.
				smsForm = null;
			} else
			if (command == translitCommand)
			{
				TextField textfield = (TextField)smsForm.get(1);
				// Replaces the text in place with its transliterated form, and the form stays
				// open.
				textfield.setString(MessageManager.transliterate(textfield.getString()));
			} else
			if (command == phoneBookCommand)
				PhoneBookLookup.showPhoneBook();
			return;
		}
		if (displayable == chatScreen)
		{
			// Copy returns early and leaves both the screen and the backlight alone; on an empty
			// chat it does nothing.
			if (command == copyCommand)
			{
				if (chatScreen.items.size() == 0)
					return;
				// The selected item id is passed to getMessage to fetch the text that is copied.
				clipboard = currentContact.getMessage(chatScreen.getSelectedGroup());
				return;
			}
			JAgent.settings.setLight(255);
			if (command == replyCommand)
				showMessageBox(null);
			else
			if (command == backCommand)
				showContactList(false);
			else
			if (command == menuCommand)
				showContactMenu();
			else
			if (command == clearCommand)
				new ChoiceDialog(1, JAgent.display, new AgentScreens(), "\u041E\u0447\u0438\u0441\u0442\u0438\u0442\u044C \u0447\u0430\u0442", clearScopes, null, 0);
			return;
		}
		if (displayable == aboutScreen)
		{
			// Update passes a download address to platformRequest and ignores any failure; every
			// command here returns to the main menu.
			if (command == updateCommand)
				try
				{
					JAgent.instance.platformRequest("http://agent.example/JMailAgent.jad");
				}
				catch (Exception exception) { }
			showMainMenu();
			aboutScreen = null;
		} else
		if (displayable == statusMenu)
		{
			if (command == selectCommand)
			{
				// Item ids are status values; a request is sent only when the status would change,
				// and the menu stays open.
				int status = statusMenu.getSelectedGroup();
				if (status != Session.status)
					MessageManager.setStatus(status);
			} else
			{
				showMainMenu();
			}
		} else
		if (displayable == trafficScreen)
		{
			trafficScreen = null;
			showMainMenu();
		} else
		if (displayable == mailScreen)
		{
			showContactList(false);
			mailScreen = null;
		} else
		if (displayable == groupMenu)
		{
			// Both Back and OK drop the group menu afterwards, so it is rebuilt from currentGroup
			// next time.
			if (command == backCommand)
				showContactList(false);
			if (command == okCommand)
			{
				switch (groupMenu.getSelectedGroup())
				{
				case 0: // '\0'
					ContactManager.showDefaultContactForm();
					break;

				case 1: // '\001'
					new TextDialog(3, JAgent.display, new ContactManager(), "Добавить группу", "Новая группа", 2, true);
					break;

				case 2: // '\002'
					new TextDialog(4, JAgent.display, new ContactManager(), "Переименовать группу", currentGroup.label, 2, true);
					break;

				case 3: // '\003'
					TextDialog.confirm(5, JAgent.display, new ContactManager(), "Удалить группу", (new StringBuffer()).append("Вы действительно хотите удалить группу: ").append(currentGroup.label).toString(), 2);
					break;

				case 4: // '\004'
					ContactManager.showAddPhoneForm();
					break;
				}
			}
			groupMenu = null;
		} else
		if (displayable == listsScreen)
		{
			// Back from a sub-list returns to the lists menu; Back from the menu returns to the
			// contact list.
			if (command == backCommand)
			{
				if (listsMode == LISTS_MENU)
				{
					showContactList(false);
					listsScreen = null;
				} else
				{
					showLists(LISTS_MENU);
				}
			} else
			if (command == selectCommand)
			{
				// Select reaches here only from the menu, because the sub-lists use the delete
				// command as their left command.
				showLists(listsScreen.getSelectedGroup());
			} else
			{
				try
				{
					// The selected id is an index into the vector the sub-list was built from, so
					// the contact is resolved from that same vector before its flag is toggled.
					int index = listsScreen.getSelectedGroup();
					switch (listsMode)
					{
					case LISTS_IGNORE:
						currentContact = (Contact)ContactManager.hiddenContacts.elementAt(index);
						break;

					case LISTS_INVISIBLE:
						currentContact = ContactManager.getContact(index);
						break;

					case LISTS_VISIBLE:
						currentContact = ContactManager.getContact(index);
						break;

					default:
						break;
					}
					MessageManager.toggleListFlag(0);
				}
				catch (Exception exception1)
				{
					exception1.printStackTrace();
				}
			}
		} else
		if (displayable == hotkeysScreen)
		{
			// The hotkey editor has two levels, tracked by hotkeyIndex. With -1 the key overview
			// is shown, and Back there saves the key map and leaves. With a key slot set the
			// action list is shown, and Back there returns to the overview without changing
			// anything.
			if (command == backCommand)
			{
				if (hotkeyIndex < 0)
				{
					ItemListCanvas.saveKeys();
					showSettings();
					hotkeysScreen = null;
				} else
				{
					hotkeyIndex = -1;
					showHotkeys(hotkeyIndex);
				}
			} else
			if (command == selectCommand)
			{
				if (hotkeyIndex < 0)
				{
					hotkeyIndex = hotkeysScreen.getSelectedGroup();
					showHotkeys(hotkeyIndex);
				} else
				{
					// Stores the chosen action code for the slot, then goes back to the overview,
					// which shows the new assignment.
					ItemListCanvas.keyCodes[hotkeyIndex] = hotkeysScreen.getSelectedGroup();
					hotkeyIndex = -1;
					showHotkeys(hotkeyIndex);
				}
			}
		} else
		if (displayable == smileyPicker)
		{
			// Selecting appends the smiley's code, padded with spaces; every command then goes
			// back to the same message box.
			if (command == selectCommand)
				messageBox.insert((new StringBuffer()).append(" ").append(ItemListCanvas.smileyCodes[smileyPicker.getSelectedGroup()]).append(" ").toString(), messageBox.size());
			JAgent.display.setCurrent(messageBox);
			smileyPicker = null;
		}
	}

	/**
	 * Shows an alert that stays until the user dismisses it. If the current screen is a Display or
	 * another Alert, dismissing it leads to the main menu instead of that screen.
	 */
	public static void showAlert(String title, String text)
	{
		Displayable current = JAgent.display.getCurrent();
		if ((current instanceof Display)||(current instanceof Alert))
			current = mainMenu;
		Alert alert = new Alert(title, text, null, AlertType.ALARM);
		alert.setTimeout(Alert.FOREVER);
		JAgent.display.setCurrent(alert, current);
		JAgent.settings.setLight(255);
	}

	/**
	 * Opens the message editor for currentContact, prefilled with text (null gives an empty box).
	 * When sending typing notices is on, one notice is scheduled 10 s later, replacing any earlier
	 * pending one. The TextBox holds up to 300 characters and capitalizes the start of each
	 * sentence.
	 */
	private void showMessageBox(String text)
	{
		if (currentContact.email == "phone")
			return;
		if (KeyState.getBoolean(KEY_SEND_TYPING, false))
		{
			if (typingTimer != null)
				typingTimer.cancel();
			typingTimer = new Timer();
			typingTimer.schedule(new TaskTimer(TaskTimer.TASK_SEND_TYPING), 10000L);
		}
		messageBox = new TextBox((new StringBuffer()).append("\u0414\u043B\u044F ").append(currentContact.nick).toString(), text, 300, 0x200000);
		messageBox.setCommandListener(new AgentScreens());
		messageBox.addCommand(replyCommand);
		messageBox.addCommand(smileysCommand);
		messageBox.addCommand(pasteCommand);
		messageBox.addCommand(backCommand);
		JAgent.display.setCurrent(messageBox);
	}

	/**
	 * With forContact false, shows a form with a free phone-number field (up to 20 characters) and
	 * a 160-character text. With true, shows a form listing the contact's numbers in a popup
	 * choice; nothing is shown if the contact has no phones and is not a phone entry.
	 */
	private void showSmsForm(boolean forContact)
	{
		if (!forContact)
		{
			smsForm = new Form("\u041E\u0442\u043F\u0440\u0430\u0432\u043A\u0430 \u0421\u041C\u0421");
			smsForm.append(new TextField("\u041D\u043E\u043C\u0435\u0440", new String(), 20, 3));
			smsForm.append(new TextField("\u0422\u0435\u043A\u0441\u0442", "", 160, 0x200000));
			smsForm.setCommandListener(new AgentScreens());
			smsForm.addCommand(replyCommand);
			smsForm.addCommand(translitCommand);
			smsForm.addCommand(phoneBookCommand);
			smsForm.addCommand(backCommand);
			JAgent.display.setCurrent(smsForm);
		} else
		if (currentContact.email == "phone" || currentContact.phones.length() > 0)
		{
			String s = currentContact.phones;
			Vector<String> vector = new Vector<String>();
			int i = 0;
			int j;
			// the phone numbers are stored comma separated
			for ( ; (j = s.indexOf(',', i)) > 0; i = j + 1)
				vector.addElement(s.substring(i, j));

			vector.addElement(s.substring(i));
			String as[] = new String[vector.size()];
			for (int k = 0; k < vector.size(); k++)
				as[k] = vector.elementAt(k);

			smsForm = new Form((new StringBuffer()).append("\u0421\u041C\u0421 \u0434\u043B\u044F ").append(currentContact.nick).toString());
			smsForm.append(new ChoiceGroup("\u041D\u043E\u043C\u0435\u0440", 4, as, null));
			smsForm.append(new TextField("\u0422\u0435\u043A\u0441\u0442", "", 160, 0x200000));
			smsForm.setCommandListener(new AgentScreens());
			smsForm.addCommand(backCommand);
			smsForm.addCommand(replyCommand);
			smsForm.addCommand(translitCommand);
			JAgent.display.setCurrent(smsForm);
		}
	}

	private static void showConnectionSettings()
	{
		// The items are added in the order type, port, host, autoconnect, which is the order the
		// save case 1 reads them; the port defaults to 2042.
		settingsForm = new Form("\u041F\u043E\u0434\u043A\u043B\u044E\u0447\u0435\u043D\u0438\u0435");
		ChoiceGroup choicegroup = new ChoiceGroup("\u0422\u0438\u043F \u0441\u043E\u0435\u0434\u0438\u043D\u0435\u043D\u0438\u044F", 1);
		choicegroup.append("Socket", null);
		choicegroup.setSelectedIndex(KeyState.getInt(KEY_CONNECTION_TYPE, 0), true);
		settingsForm.append(choicegroup);
		settingsForm.append(new TextField("\u041F\u043E\u0440\u0442 \u0437\u0430\u043F\u0440\u043E\u0441\u0430", KeyState.getString(KEY_PORT, "2042"), 5, TextField.NUMERIC));
		settingsForm.append(new TextField("IP \u0437\u0430\u043F\u0440\u043E\u0441\u0430", KeyState.getString(KEY_HOST, "mrim.mail.ru"), 20, TextField.URL));
		ChoiceGroup choicegroup1 = new ChoiceGroup("\u0420\u0430\u0437\u043D\u043E\u0435", 2);
		choicegroup1.append("\u0410\u0432\u0442\u043E\u043F\u043E\u0434\u043A\u043B\u044E\u0447\u0435\u043D\u0438\u0435", null);
		choicegroup1.setSelectedIndex(0, KeyState.getBoolean(KEY_AUTOCONNECT, false));
		settingsForm.append(choicegroup1);
		settingsForm.setCommandListener(new AgentScreens());
		settingsForm.addCommand(backCommand);
		settingsForm.addCommand(saveCommand);
		settingsFormType = 1;
		JAgent.display.setCurrent(settingsForm);
	}

	private static void showInterfaceSettings()
	{
		// Seven items are added in the order the save case 2 reads them: three flag groups, sort
		// order, light time, manual light, chat flags, history size.
		settingsForm = new Form("Интерфейс");
		ChoiceGroup choicegroup = new ChoiceGroup("Разное", 2);
		choicegroup.append("дата на заставке", null);
		choicegroup.append("во весь экран", null);
		choicegroup.append("высота по иконке", null);
		choicegroup.setSelectedIndex(0, KeyState.getBoolean(KEY_SHOW_DATE, false));
		choicegroup.setSelectedIndex(1, KeyState.getBoolean(KEY_FULLSCREEN, false));
		choicegroup.setSelectedIndex(2, KeyState.getBoolean(KEY_ICON_HEIGHT, false));
		settingsForm.append(choicegroup);
		ChoiceGroup choicegroup1 = new ChoiceGroup("Контакт-лист", 2);
		choicegroup1.append("группировать", null);
		choicegroup1.append("только подключенные", null);
		choicegroup1.append("только непустые группы", null);
		choicegroup1.setSelectedIndex(0, KeyState.getBoolean(KEY_GROUPS, true));
		choicegroup1.setSelectedIndex(1, KeyState.getBoolean(KEY_ONLINE_ONLY, false));
		choicegroup1.setSelectedIndex(2, KeyState.getBoolean(KEY_NONEMPTY_GROUPS, false));
		settingsForm.append(choicegroup1);
		ChoiceGroup choicegroup2 = new ChoiceGroup("Сортировать контакт-лист", 1);
		choicegroup2.append("по статусу", null);
		choicegroup2.append("по имени", null);
		// Sort defaults to index 1, SORT_BY_NAME.
		choicegroup2.setSelectedIndex(KeyState.getInt(KEY_SORT, 1), true);
		settingsForm.append(choicegroup2);
		settingsForm.append(new TextField("Время подсветки (в секундах)", Integer.toString(KeyState.getInt(KEY_LIGHT_TIME, 5)), 5, TextField.NUMERIC));
		ChoiceGroup choicegroup3 = new ChoiceGroup("Ручная подсветка (клавиша *)", 2);
		choicegroup3.append("Да", null);
		choicegroup3.setSelectedIndex(0, KeyState.getBoolean(KEY_MANUAL_LIGHT, false));
		settingsForm.append(choicegroup3);
		ChoiceGroup choicegroup4 = new ChoiceGroup("Чат", 2);
		choicegroup4.append("мелкий шрифт", null);
		choicegroup4.append("показывать смайлы", null);
		choicegroup4.append("заполнять из истории", null);
		choicegroup4.append("отправлять \"Вам пишут\"", null);
		choicegroup4.setSelectedIndex(0, KeyState.getBoolean(KEY_SMALL_FONT, false));
		choicegroup4.setSelectedIndex(1, KeyState.getBoolean(KEY_SMILEYS, false));
		choicegroup4.setSelectedIndex(2, KeyState.getBoolean(KEY_FILL_HISTORY, false));
		choicegroup4.setSelectedIndex(3, KeyState.getBoolean(KEY_SEND_TYPING, false));
		settingsForm.append(choicegroup4);
		settingsForm.append(new TextField("Сохранять последние сообщения", Integer.toString(KeyState.getInt(KEY_HISTORY_SIZE, 6)), 5, TextField.NUMERIC));
		settingsForm.setCommandListener(new AgentScreens());
		settingsForm.addCommand(backCommand);
		settingsForm.addCommand(saveCommand);
		settingsFormType = 2;
		JAgent.display.setCurrent(settingsForm);
	}

	private static void showNotificationSettings()
	{
		// The items (message sound, volume, file, vibration, online sound, volume, file) follow
		// the order of save case 4; the volume gauges are interactive from 0 to 10 and start at 5.
		settingsForm = new Form("\u041E\u043F\u043E\u0432\u0435\u0449\u0435\u043D\u0438\u0435");
		ChoiceGroup choicegroup = new ChoiceGroup("\u0421\u043E\u043E\u0431\u0449\u0435\u043D\u0438\u044F", 1);
		choicegroup.append("\u041D\u0435\u0442", null);
		choicegroup.append("\u0413\u0443\u0434\u043E\u043A", null);
		choicegroup.append("\u041C\u0435\u043B\u043E\u0434\u0438\u044F", null);
		choicegroup.setSelectedIndex(KeyState.getInt(KEY_MESSAGE_SOUND, 0), true);
		settingsForm.append(choicegroup);
		Gauge gauge = new Gauge("\u0413\u0440\u043E\u043C\u043A\u043E\u0441\u0442\u044C", true, 10, KeyState.getInt(KEY_MESSAGE_VOLUME, 5));
		settingsForm.append(gauge);
		settingsForm.append(new TextField("\u0418\u043C\u044F \u0444\u0430\u0439\u043B\u0430", KeyState.getString(KEY_MESSAGE_FILE, "message.wav"), 20, TextField.ANY));
		ChoiceGroup choicegroup1 = new ChoiceGroup("\u0412\u0438\u0431\u0440\u0430\u0446\u0438\u044F", 1);
		choicegroup1.append("\u041D\u0435\u0442", null);
		choicegroup1.append("\u0414\u0430", null);
		choicegroup1.append("\u0415\u0441\u043B\u0438 \u0431\u043B\u043E\u043A\u0438\u0440\u043E\u0432\u0430\u043D", null);
		choicegroup1.setSelectedIndex(KeyState.getInt(KEY_VIBRATION, 0), true);
		settingsForm.append(choicegroup1);
		ChoiceGroup choicegroup2 = new ChoiceGroup("\u041F\u043E\u0434\u043A\u043B\u044E\u0447\u0435\u043D\u0438\u0435 \u043A\u043E\u043D\u0442\u0430\u043A\u0442\u0430", 1);
		choicegroup2.append("\u041D\u0435\u0442", null);
		choicegroup2.append("\u0413\u0443\u0434\u043E\u043A", null);
		choicegroup2.append("\u041C\u0435\u043B\u043E\u0434\u0438\u044F", null);
		choicegroup2.setSelectedIndex(KeyState.getInt(KEY_ONLINE_SOUND, 0), true);
		settingsForm.append(choicegroup2);
		Gauge gauge2 = new Gauge("\u0413\u0440\u043E\u043C\u043A\u043E\u0441\u0442\u044C", true, 10, KeyState.getInt(KEY_ONLINE_VOLUME, 5));
		settingsForm.append(gauge2);
		settingsForm.append(new TextField("\u0418\u043C\u044F \u0444\u0430\u0439\u043B\u0430", KeyState.getString(KEY_ONLINE_FILE, "online.wav"), 20, TextField.ANY));
		settingsForm.setCommandListener(new AgentScreens());
		settingsForm.addCommand(backCommand);
		settingsForm.addCommand(saveCommand);
		settingsFormType = 4;
		JAgent.display.setCurrent(settingsForm);
	}

	private static void showCostSettings()
	{
		// The cost form sets settingsFormType 5; its fields start from fixed values rather than
		// stored keys.
		settingsForm = new Form("\u0421\u0442\u043E\u0438\u043C\u043E\u0441\u0442\u044C");
		settingsForm.addCommand(backCommand);
		settingsForm.addCommand(saveCommand);
		settingsForm.append(new TextField("\u0421\u0442\u043E\u0438\u043C\u043E\u0441\u0442\u044C \u043F\u0430\u043A\u0435\u0442\u0430", "0.0", 5, TextField.DECIMAL));
		settingsForm.append(new TextField("\u0421\u0442\u043E\u0438\u043C\u043E\u0441\u0442\u044C \u0432 \u0434\u0435\u043D\u044C", "0.0", 5, TextField.DECIMAL));
		settingsForm.append(new TextField("\u0414\u043B\u0438\u043D\u0430 \u043F\u0430\u043A\u0435\u0442\u0430 \u0432 \u041A\u0431", "50", 2, TextField.DECIMAL));
		ChoiceGroup choicegroup = new ChoiceGroup("", 2);
		choicegroup.append("\u0420\u0430\u0437\u0434\u0435\u043B\u044C\u043D\u043E", null);
		settingsForm.append(choicegroup);
		settingsForm.setCommandListener(new AgentScreens());
		settingsFormType = 5;
		JAgent.display.setCurrent(settingsForm);
	}

	/**
	 * With index >= 0, lists every action and uses the action code as the item id. With -1, shows
	 * the nine key slots for *, 0, #, 1, 3, 7, 9, 4 and 6 with their current action, using the
	 * slot number as the item id. For example, if keyCodes[0] is 8, the first line is "*: "
	 * followed by hotkeyActions[8].
	 */
	private static void showHotkeys(int index)
	{
		if (index >= 0)
		{
			hotkeysScreen = new ItemListCanvas("Действия", false);
			for(int i=0;i<hotkeyActions.length;i++)
				hotkeysScreen.addLine(hotkeyActions[i], i);
			hotkeyIndex = index;
		} else
		{
			hotkeysScreen = new ItemListCanvas("Клавиши", false);
			hotkeysScreen.addLine((new StringBuffer()).append("*: ").append(hotkeyActions[ItemListCanvas.keyCodes[0]]).toString(), 0);
			hotkeysScreen.addLine((new StringBuffer()).append("0: ").append(hotkeyActions[ItemListCanvas.keyCodes[1]]).toString(), 1);
			hotkeysScreen.addLine((new StringBuffer()).append("#: ").append(hotkeyActions[ItemListCanvas.keyCodes[2]]).toString(), 2);
			hotkeysScreen.addLine((new StringBuffer()).append("1: ").append(hotkeyActions[ItemListCanvas.keyCodes[3]]).toString(), 3);
			hotkeysScreen.addLine((new StringBuffer()).append("3: ").append(hotkeyActions[ItemListCanvas.keyCodes[4]]).toString(), 4);
			hotkeysScreen.addLine((new StringBuffer()).append("7: ").append(hotkeyActions[ItemListCanvas.keyCodes[5]]).toString(), 5);
			hotkeysScreen.addLine((new StringBuffer()).append("9: ").append(hotkeyActions[ItemListCanvas.keyCodes[6]]).toString(), 6);
			hotkeysScreen.addLine((new StringBuffer()).append("4: ").append(hotkeyActions[ItemListCanvas.keyCodes[7]]).toString(), 7);
			hotkeysScreen.addLine((new StringBuffer()).append("6: ").append(hotkeyActions[ItemListCanvas.keyCodes[8]]).toString(), 8);
			hotkeyIndex = -1;
		}
		hotkeysScreen.setCommandListener(new AgentScreens());
		hotkeysScreen.addCommand(backCommand);
		hotkeysScreen.setLeftCommand(selectCommand);
		hotkeysScreen.show();
	}

	/**
	 * Carries out the action assigned to key slot index. The current screen is cast to
	 * ItemListCanvas before the switch, so it must be a list canvas.
	 */
	public static void runHotkeyAction(int index)
	{
		ItemListCanvas list = (ItemListCanvas)JAgent.display.getCurrent();
		switch (ItemListCanvas.keyCodes[index])
		{
			case 1: // '\001'
				showMainMenu();
				break;

			case 2: // '\002'
				showContactList(false);
				break;

			case 3: // '\003'
				showSettings();
				break;

			case 4: // '\004'
			{
				// Flips the stored full-screen flag, applies it to the current Canvas, and sets
				// the canvas current again so the new mode takes effect.
				KeyState.setBoolean(KEY_FULLSCREEN, !KeyState.getBoolean(KEY_FULLSCREEN, false));
				Displayable current = JAgent.display.getCurrent();
				if (current instanceof Canvas)
				{
					((Canvas) current).setFullScreenMode(KeyState.getBoolean(KEY_FULLSCREEN, false));
					JAgent.display.setCurrent(current);
				}
				break;
			}

			case 5: // '\005'
				KeyState.setBoolean(KEY_ONLINE_ONLY, !KeyState.getBoolean(KEY_ONLINE_ONLY, false));
				showContactList(false);
				break;

			case 6: // '\006'
				silentMode = !silentMode;
				break;

			case 7: // '\007'
				if (currentContact != null)
					SearchController.searchByEmail(currentContact.email);
				break;

			case 8: // '\b'
				Display.lock();
				break;

			case 9: // '\t'
				KeyState.setBoolean(KEY_GROUPS, !KeyState.getBoolean(KEY_GROUPS, false));
				showContactList(false);
				break;

			case 10: // '\n'
				// Any status other than 1 switches to 1; status 1 switches to 2.
				if (Session.status != 1)
					MessageManager.setStatus(1);
				else
					MessageManager.setStatus(2);
				break;

			case 11: // '\013'
				list.selectItem(0);
				break;

			case 12: // '\f'
				list.selectItem(-2);
				break;

			case 13: // '\r'
				// Moves one page back by selecting the item just before the first visible one,
				// then recomputes what is visible.
				list.selectItem(list.firstVisible - 1);
				list.computeVisible(true);
				break;

			case 14: // '\016'
				// Moves one page forward by selecting the first item below the visible range, then
				// recomputes what is visible.
				list.selectItem(list.firstVisible + list.visibleCount);
				list.firstVisible = list.visibleCount;
				list.computeVisible(false);
				break;

			default:
				break;
		}
	}

	/**
	 * Fills a picker with one item per smiley. The item id is the smiley index, which the select
	 * branch uses to look up smileyCodes. If reading the image fails, the picker is shown empty.
	 */
	private static void showSmileys()
	{
		smileyPicker = new BrowseCanvas("Эмоции");
		smileyPicker.setCommandListener(new AgentScreens());
		smileyPicker.setMode(ItemListCanvas.MODE_ITEM);
		smileyPicker.addCommand(backCommand);
		smileyPicker.setLeftCommand(selectCommand);
		try
		{
			// one item per smiley in the strip image
			int count = ItemListCanvas.smileysImage.getWidth() / ItemListCanvas.smileySize;
			for (int i = 0; i < count; i++)
				smileyPicker.addTextItem(i, null, i);
		}
		catch (Exception exception)
		{
		}
		smileyPicker.show();
	}

	/**
	 * Handles answers from the three choice dialogs; only action 1 does anything. Dialog 0
	 * (history) opens dialog 2. Dialog 1 clears chat messages and dialog 2 clears stored history,
	 * each for choice 0 (the current contact), 1 (all but the current contact) or 2 (everyone).
	 * Contacts with a pending message are skipped, except that history choice 0 clears the current
	 * contact regardless.
	 */
	public void onListAction(int dialogId, int action, int choice, String text)
	{
		if (dialogId == 0 && action == 1)
		{
			new ChoiceDialog(2, JAgent.display, new AgentScreens(), "\u041E\u0447\u0438\u0441\u0442\u0438\u0442\u044C \u0438\u0441\u0442\u043E\u0440\u0438\u044E", clearScopes, null, 0);
			return;
		}
		if (dialogId == 1 && action == 1)
		{
			switch (choice)
			{
			case 0: // '\0'
				// Clears under the contact's lock, the same lock getContactImage reads under, and
				// resets messageCount along with the vector.
				synchronized (currentContact)
				{
					if (!currentContact.pending)
					{
						currentContact.messages.removeAllElements();
						currentContact.messageCount = 0;
					}
				}
				break;

			case 1: // '\001'
				// Holds the contacts vector's lock so the list does not change while it is walked.
				synchronized (ContactManager.contacts)
				{
					for (int index = 0; index < ContactManager.getContactCount(); index++)
					{
						Contact contact = ContactManager.getContact(index);
						if (!contact.pending && contact != currentContact)
						{
							contact.messages.removeAllElements();
							contact.messageCount = 0;
						}
					}

				}
				break;

			case 2: // '\002'
				synchronized (ContactManager.contacts)
				{
					for (int index = 0; index < ContactManager.getContactCount(); index++)
					{
						Contact contact = ContactManager.getContact(index);
						if (!contact.pending)
						{
							contact.messages.removeAllElements();
							contact.messageCount = 0;
						}
					}

				}
				break;
			}
			return;
		}
		if (dialogId == 2 && action == 1)
		{
			switch (choice)
			{
			case 0: // '\0'
				synchronized (currentContact)
				{
					currentContact.clearHistory();
				}
				break;

			case 1: // '\001'
				synchronized (ContactManager.contacts)
				{
					for (int index = 0; index < ContactManager.getContactCount(); index++)
					{
						Contact contact = ContactManager.getContact(index);
						if (!contact.pending && contact != currentContact)
							contact.clearHistory();
					}

				}
				break;

			case 2: // '\002'
				synchronized (ContactManager.contacts)
				{
					for (int index = 0; index < ContactManager.getContactCount(); index++)
					{
						Contact contact = ContactManager.getContact(index);
						if (!contact.pending)
							contact.clearHistory();
					}

				}
				break;
			}
		}
	}

	/**
	 * Restores the static fields to the values their declarations give; userLogin and storePrefix
	 * are not reset. New Command objects are created, so screens holding the old ones no longer
	 * match by identity; the screen fields are nulled so each screen is rebuilt on next use.
	 */
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("agent.j");
		mainMenu = null;
		settingsMenu = null;
		contactList = null;
		contactMenu = null;
		chatScreen = null;
		aboutScreen = null;
		statusMenu = null;
		trafficScreen = null;
		mailScreen = null;
		groupMenu = null;
		listsScreen = null;
		currentContact = null;
		currentGroup = null;
		replyFlags = 0;
		appTitle = "Агент@mail.ru";
		defaultText = new String();
		counter = 0;
		clipboard = null;
		unreadMails = 0;
		exitCommand = new Command("Выход", 7, 1);
		backCommand = new Command("Назад", 2, 1);
		menuCommand = new Command("Меню", 2, 1);
		selectCommand = new Command("Выбрать", 4, 1);
		saveCommand = new Command("Сохранить", 4, 1);
		replyCommand = new Command("Ответ", 4, 1);
		deleteCommand = new Command("Удалить", 4, 1);
		translitCommand = new Command("Транслит", 8, 1);
		smsCommand = new Command("СМС", 8, 1);
		phoneBookCommand = new Command("Справочник", 8, 1);
		mailsCommand = new Command("Письма", 8, 1);
		groupCommand = new Command("Группа...", 8, 1);
		contactCommand = new Command("Контакт...", 8, 1);
		listsCommand = new Command("Списки...", 8, 1);
		copyCommand = new Command("Копировать", 8, 1);
		clearCommand = new Command("Очистить...", 8, 1);
		pasteCommand = new Command("Вставить", 8, 1);
		smileysCommand = new Command("Эмоции", 8, 1);
		addItemCommand = new Command("Добавить", 8, 1);
		updateCommand = new Command("Обновить", 8, 1);
		okCommand = new Command("OK", 4, 1);
		listsMode = 0;
		messageBox = null;
		smsForm = null;
		typingTimer = null;
		settingsForm = null;
		settingsFormType = -1;
		hotkeysScreen = null;
		hotkeyIndex = -1;
		hotkeyActions = new String[] { "Нет", "Меню", "Контакт-лист", "Настройки", "Весь экран", "Перекл. отключенных", "Тихий режим", "Анкета", "Блокировка", "Группировать", "Статус", "В начало списка", "В конец списка", "Экран назад", "Экран вперед" };
		silentMode = false;
		smileyPicker = null;
	}

	/**
	 * Releases the static references, including the commands and title, without recreating them.
	 * Until staticClinitSuperClone runs, the show methods would meet null commands.
	 * settingsFormType and hotkeyIndex become 0 here, unlike the -1 that the reset gives.
	 */
	public static void staticSuperCleaningRoutine()
	{
		mainMenu = null;
		settingsMenu = null;
		contactList = null;
		contactMenu = null;
		chatScreen = null;
		aboutScreen = null;
		statusMenu = null;
		trafficScreen = null;
		mailScreen = null;
		groupMenu = null;
		listsScreen = null;
		currentContact = null;
		currentGroup = null;
		replyFlags = 0;
		appTitle = null;
		defaultText = null;
		counter = 0;
		clipboard = null;
		unreadMails = 0;
		exitCommand = null;
		backCommand = null;
		menuCommand = null;
		selectCommand = null;
		saveCommand = null;
		replyCommand = null;
		deleteCommand = null;
		translitCommand = null;
		smsCommand = null;
		phoneBookCommand = null;
		mailsCommand = null;
		groupCommand = null;
		contactCommand = null;
		listsCommand = null;
		copyCommand = null;
		clearCommand = null;
		pasteCommand = null;
		smileysCommand = null;
		addItemCommand = null;
		updateCommand = null;
		okCommand = null;
		listsMode = 0;
		messageBox = null;
		smsForm = null;
		typingTimer = null;
		settingsForm = null;
		settingsFormType = 0;
		hotkeysScreen = null;
		hotkeyIndex = 0;
		silentMode = false;
		smileyPicker = null;
	}
}
