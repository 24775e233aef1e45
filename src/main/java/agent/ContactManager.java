/*
 * Holds the shared contact, group and hidden-contact lists as static state and keeps them in
 * display order. load parses the server's binary list into these vectors, first marking every
 * known contact stale, then dropping any contact the payload does not mention, and finally shows
 * the list. The add, phone and move forms pass their input to MessageManager, and each command is
 * routed by which form is showing. saveData and restoreData copy groups and contacts to and from
 * two KeyStore records named from AgentScreens.storePrefix.
 */
package agent;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import lib.common.ActionListener;
import lib.common.KeyStore;
import lib.store.KeyState;
import multime.MultiME;

/**
 * Keeps the contact list and groups and handles the contact editing forms
 */
public class ContactManager implements CommandListener, ActionListener
{
	static
	{
		MultiME.classLoaded("agent.ae");
	}

	/**
	 * Fixed ids for the built-in groups that load creates when missing; sortContacts places
	 * contacts whose group id is at or above AUTH_GROUP after the rest.
	 */
	public static final int AUTH_GROUP = 101;
	public static final int PHONE_GROUP = 102;
	public static final int TEMP_GROUP = 103;
	public static Vector groups = new Vector();
	public static Vector contacts = new Vector();
	public static Vector hiddenContacts = new Vector();
	public static ContactManager instance = new ContactManager();
	/**
	 * createContact hands out ids starting at 200, while load numbers its records from 21 upward.
	 */
	private static int nextId = 200;
	/**
	 * commandAction compares the displayable against these to choose its branch.
	 */
	private static Form contactForm = null, phoneForm = null;
	private static ItemListCanvas moveForm = null;

/**
 * Finds contact by address (if name contains '@') or by part of its phone number
 */
	public static Contact findContactByName(String name)
	{
		// With '@' in the name only an exact email match counts. Otherwise the first contact whose
		// phones string contains the name wins, so "123" matches phones "+71234". Returns null on
		// an empty list or no match.
		synchronized (contacts)
		{
			if (contacts.size() > 0)
				if (name.indexOf('@') < 0)
				{
					// Searching phone contact
					for (int i = 0; i < contacts.size(); i++)
					{
						Contact contact = (Contact) contacts.elementAt(i);

						if (contact.phones.indexOf(name) >= 0)
						{
							return contact;
						}
					}

					return null;
				} else
				{
					for (int i = 0; i < contacts.size(); i++)
					{
						Contact contact = (Contact) contacts.elementAt(i);

						if (contact.email.equals(name))
							return contact;
					}

					return null;
				}

			return null;
		}
	}

	public static Contact getContact(int index)
	{
		return ((Contact) contacts.elementAt(index));
	}

	/**
	 * Linear scan returning the first contact with this id, or null; unlike findContactByName it
	 * does not lock contacts.
	 */
	public static Contact findContactById(int id)
	{
		if (contacts.size() > 0)
		{
			for (int i = 0; i < contacts.size(); i++)
			{
				Contact contact = (Contact) contacts.elementAt(i);

				if (contact.id == id)
					return contact;
			}
		}

		return null;
	}

	/**
	 * Get contact label for contact list
	 */
	public static String getDisplayName(int index)
	{
		// Contacts whose email is the literal "phone" are phone-only entries, so their numbers are
		// shown in place of an address.
		Contact contact = (Contact) contacts.elementAt(index);

		if (contact.email.compareTo("phone") == 0)
			return contact.phones;

		return contact.email;
	}

	public static int getContactState(String address)
	{
		return findContactByName(address).status;
	}

	public static int getGroupCount()
	{
		return groups.size();
	}

	public static ContactEntry getGroup(int index)
	{
		return (ContactEntry) groups.elementAt(index);
	}

	public static ContactEntry findGroupById(int id)
	{
		for (int i = 0; i < groups.size(); i++)
		{
			ContactEntry group = getGroup(i);

			if (group.id == id)
				return group;
		}

		return null;
	}

	public static int getContactCount()
	{
		return contacts.size();
	}

	/**
	 * Update user state and sort contact list
	 */
	public static void setContactState(String address, int state)
	{
		Contact contact = findContactByName(address);

		if (contact != null)
		{
			// The sound plays only when a status of zero or below becomes a positive one; a state
			// with the sign bit set is negative here, so it plays nothing.
			if (contact.status <= 0 && state >0)
			{
				SoundPlayer.playSound(1);
			}

			contact.status = state;

			// A status with the sign bit set is stored as 3, the same rule load applies.
			if ((contact.status & 0x80000000)!=0) contact.status = 3;
			sortContacts();
			// Refresh list if it shown
			if (JAgent.display.getCurrent()==AgentScreens.contactList)
			{
				AgentScreens.showContactList(true);
			}
		}
	}
	/**
	 * Resets all contact states
	 */
	public static void setAllStates(int state)
	{
		synchronized (contacts)
		{
			if (contacts.size() > 0)
			{
				for (int i = 0; i < contacts.size(); i++)
				{
					Contact contact = (Contact) contacts.elementAt(i);
					contact.status = state;
				}
			}
		}
	}

	private static Vector toVector(Contact[] array)
	{
		Vector result = new Vector(array.length);

		for (int i = 0; i < array.length; i++)
			result.addElement(array[i]);

		return result;
	}

	/**
	 * Sorts contact list depending on mode
	 */
	synchronized public static void sortContacts()
	{
		// Fills a spare array with contacts of status 1 to 4 in that order, then the rest below
		// AUTH_GROUP, then those at or above it, so each contact lands exactly once. With grouping
		// on, which is the default, a second pass regroups them in the order of groups while
		// keeping that status order. Any contact in no listed group goes last.
		synchronized (contacts)
		{
			if (contacts==null) return;
			KeyState.setInt(AgentScreens.KEY_SORT, 1);
			Contact contact;
			Contact[] tempVector = new Contact[contacts.size()];
			int pos = 0;

			// Sort by state
			for (int n = 1; n < 5; n++)
				for (int i = 0; i < contacts.size(); )
				{
					// i advances only when nothing was removed, because removeElement shifts the
					// next contact into slot i.
					contact = getContact(i);

					if (contact.status == n)
					{
						tempVector[pos++] = contact;
						contacts.removeElement(contact);
					} else
					{
						i++;
					}
				}
			for (int i = 0; i < contacts.size(); )
			{
				contact = getContact(i);
				if (contact.groupId < AUTH_GROUP)
				{
					tempVector[pos++] = contact;
					contacts.removeElement(contact);
				} else
				{
					i++;
				}
			}

 			for (int i = 0; i < contacts.size(); )
				{
					contact = getContact(i);

					if (contact.groupId >= AUTH_GROUP)
					{
						tempVector[pos++] = contact;
						contacts.removeElement(contact);
					} else
					{
						i++;
					}
				}

			contacts = toVector(tempVector);
			// Sort by groups
			pos = 0;
			if (KeyState.getBoolean(AgentScreens.KEY_GROUPS, true))
			{
				try
				{
					for (int j = 0; j < groups.size(); j++)
					{
						ContactEntry group = getGroup(j);
						int count = 0, online = 0;

						for (int i = 0; i < contacts.size(); )
						{
							contact = getContact(i);

							if (contact.groupId == group.id)
							{
								tempVector[pos++] = contact;
								count++;
								contacts.removeElement(contact);

								if (contact.status > 0)
									online++;
							} else
							{
								i++;
							}
						}

						// For members with statuses 1, 2 and 0 this stores contactCount 3 and
						// onlineCount 2.
						group.contactCount = count;
						group.onlineCount = online;
					}

					for (int i = 0; i < contacts.size(); i++)
						tempVector[pos++] = getContact(i);
					contacts = toVector(tempVector);
					tempVector = null;
				} catch (Exception e)
				{
					MultiME.out.println("Sorting error: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Checks that the given number of bytes is available in payload at pos
	 */
	private static boolean fits(byte[] payload, int pos, int length)
	{
		// Compares length with the space left instead of adding pos and length, so a huge length
		// cannot overflow. With a 20-byte payload, pos 10 and length 2147483647 fail because only
		// 10 bytes remain.
		return pos >= 0 && length >= 0 && pos <= payload.length && length <= payload.length - pos;
	}

	/**
	 * Reads a length prefix at pos, returns -1 if it or its data does not fit in payload
	 */
	private static int readLength(byte[] payload, int pos)
	{
		if (!fits(payload, pos, 4))
			return -1;
		int length = ByteUtil.readInt(payload, pos);
		// A negative length read from the payload also fails fits, so callers only ever see -1 or
		// a length whose bytes are present.
		return fits(payload, pos + 4, length) ? length : -1;
	}

	/**
	 * Load data returned by server
	 */
	public static void load(byte[] payload)
	{
		Contact contact;
		// Layout is four skipped bytes, a group count, and two length-prefixed strings that are
		// read and dropped. Then come count groups of flags plus name, followed by contact records
		// to the end. A payload too short to hold the count returns before anything changes.
		int pos = 4;

		if (payload == null || !fits(payload, pos, 4))
			return;

		int count = ByteUtil.readInt(payload, pos);
		pos += 4;

		// Load groups
		groups.removeAllElements();
		hiddenContacts.removeAllElements();

		// Two length-prefixed strings that are not used
		int nameLength = readLength(payload, pos);
		// A bad header string moves pos to the end and zeroes count, so nothing more is read.
		// Because every status is left at -2, the contact list ends up empty.
		if (nameLength < 0)
		{
			pos = payload.length;
			count = 0;
		} else
		{
			pos += 4;
			ByteUtil.readString(payload, pos, nameLength);
			pos += nameLength;
		}

		nameLength = readLength(payload, pos);
		if (nameLength < 0)
		{
			pos = payload.length;
			count = 0;
		} else
		{
			pos += 4;
			ByteUtil.readString(payload, pos, nameLength);
			pos += nameLength;
		}

		for (int i = 0; i < count; i++)
		{
			if (!fits(payload, pos, 4))
			{
				pos = payload.length;
				break;
			}
			int groupFlags = ByteUtil.readInt(payload, pos); pos += 4;
			nameLength = readLength(payload, pos);
			if (nameLength < 0)
			{
				pos = payload.length;
				break;
			}
			pos += 4;
			String name = ByteUtil.readString(payload, pos, nameLength);
			pos += nameLength;
			// Group ids are their position in the payload. A truncated group moves pos to the end,
			// so no contact records are read.
			groups.addElement(new ContactEntry(i, groupFlags, name));
		}

		// Built-in groups are appended only when no server group already uses their id.
		if (findGroupById(AUTH_GROUP) == null)
			groups.addElement(new ContactEntry(AUTH_GROUP, 0, "Жду авторизации"));

		if (findGroupById(PHONE_GROUP) == null)
			groups.addElement(new ContactEntry(PHONE_GROUP, 0, "Телефонные"));

		if (findGroupById(TEMP_GROUP) == null)
			groups.addElement(new ContactEntry(TEMP_GROUP, 0, "Временные"));

		for (int i = 0; i < groups.size(); i++)
			getGroup(i);

		// Load contact list
		int counter=20;
		int serverFlags, state;
		Display.setProgress(70);

		synchronized (contacts)
		{
			// Every known contact is first marked -2. Records below overwrite the status of those
			// still present, and the last pass drops whatever is still -2.
			setAllStates(-2);

			while (pos < payload.length)
			{
				// A record that does not fully fit ends parsing; contacts merged before it keep
				// their new values.
				if (!fits(payload, pos, 8))
					break;
				counter++;
				int flags = ByteUtil.readInt(payload, pos); pos += 4;
				int group = ByteUtil.readInt(payload, pos); pos += 4;

				nameLength = readLength(payload, pos);
				if (nameLength < 0)
					break;
				pos += 4;
				String address = ByteUtil.readString(payload, pos, nameLength);
				pos += nameLength;

				nameLength = readLength(payload, pos);
				if (nameLength < 0)
					break;
				pos += 4;
				String nick = ByteUtil.readString(payload, pos, nameLength);
				pos += nameLength;

				if (nick.length() == 0) nick = address;
				if (!fits(payload, pos, 8))
					break;
				serverFlags = ByteUtil.readInt(payload, pos); pos += 4;

				state = ByteUtil.readInt(payload, pos); pos += 4;
				if ((state & 0x80000000)!= 0) state=3;

				nameLength = readLength(payload, pos);
				if (nameLength < 0)
					break;
				pos += 4;
				String number = ByteUtil.readString(payload, pos, nameLength);
				pos += nameLength;

				// Phone entries are matched by number and others by address, so existing objects
				// are reused instead of duplicated.
				if (address.equals("phone"))
					contact = findContactByName(number);
				else
					contact = findContactByName(address);

				if (contact == null)
				{
					contact = new Contact(counter);
					contacts.addElement(contact);
				}

				contact.nick = nick;
				contact.email = address;
				contact.phones = number;
				contact.groupId = group;
				contact.listFlags = flags;
				contact.flags = serverFlags;
				contact.status = state;
				// Ids are reassigned on every load from the running counter, so the first record
				// gets 21 even for a known contact.
				contact.id = counter;

				// List flag 16 moves the contact into hiddenContacts, out of reach of the stale
				// sweep.
				if ((contact.listFlags & 16) != 0)
				{
					hiddenContacts.addElement(contact);
					contacts.removeElement(contact);
				} else
				{
					// Group ids outside 0..19 fall back to 0. Phone entries then go to
					// PHONE_GROUP, and server flag bit 1 overrides both with AUTH_GROUP.
					if (contact.groupId>19||contact.groupId<0)
					{
						contact.groupId = 0;
					}
					if (contact.email.equals("phone"))
					{
						contact.groupId = PHONE_GROUP;
					}

					if ((contact.flags & 1) != 0)
					{
						contact.groupId = AUTH_GROUP;
					}
				}
			}

			// Delete empty contact from contact list
			Display.setProgress(90);
			for (int i = 0; i < contacts.size(); )
			{
				contact = getContact(i);
				if (contact.status == -2)
				{
					contacts.removeElementAt(i);
				} else
					i++;
			}
		}

		AgentScreens.showContactList(false);
	}

	/**
	 * Adds the contact to TEMP_GROUP with a fresh id and status 0 without re-sorting; saveData
	 * leaves contacts in this group out.
	 */
	public static Contact createContact(String address)
	{
		Contact contact = new Contact(nextId++);
		contact.nick = address;
		contact.email = address;
		contact.phones = new String();
		contact.status = 0;
		contact.groupId = TEMP_GROUP;
		synchronized (contacts)
		{
			contacts.addElement(contact);
		}

		return contact;
	}

	/**
	 * Process commands
	 */
	public void commandAction(Command cmd, Displayable disp)
	{
		if (MultiME.previewCommandAction(this, cmd, disp))
			return;

		if (disp == contactForm)
		{
			if (cmd == AgentScreens.okCommand)
			{
				// Checkbox order follows showAddContactForm. Index 0 is passed on as its own
				// boolean, while 1, 2 and 3 set bits 8, 4 and 0x10, so ticking the last two gives
				// 0x14.
				boolean[] flags = new boolean[4];

				((ChoiceGroup) contactForm.get(2)).getSelectedFlags(flags);
				int statusFlags = 0;

				if (flags[1])
					statusFlags |= 8;
				if (flags[2])
					statusFlags |= 4;
				if (flags[3])
					statusFlags |= 0x10;
				int group=0;
				if (AgentScreens.currentGroup!=null)
				{
					group = AgentScreens.currentGroup.id;
				}
				MessageManager.sendEditContact(statusFlags, group,((TextField)contactForm.get(0)).getString(),
					((TextField)contactForm.get(1)).getString(), new String(), flags[0]);
				contactForm = null;
			} else // Cancel
			{
				AgentScreens.showMainMenu();
				contactForm = null;
			}
		} else if (disp == moveForm)
		{
			if (cmd == AgentScreens.selectCommand)
			{
				MessageManager.sendContactChange(AgentScreens.currentContact.id, 0, moveForm.getSelectedGroup(),
					AgentScreens.currentContact.email, AgentScreens.currentContact.nick);
			} else // Cancel
			{
				AgentScreens.showContactMenu();
				moveForm = null;
			}
		} else if (disp == phoneForm)
		{

			if (cmd == AgentScreens.okCommand)
			{

				// The literal address "phone" marks a phone contact, and the three number fields
				// are joined by commas, so a main number alone yields "123,,".
				MessageManager.sendEditContact(1 << 20, TEMP_GROUP, "phone", ((TextField)phoneForm.get(0)).getString(),
					((TextField)phoneForm.get(1)).getString() + "," + ((TextField)phoneForm.get(2)).getString() + "," +
					((TextField)phoneForm.get(3)).getString(), false);
			} else
			{
				AgentScreens.showContactList(false);
			}
			phoneForm = null;
		}
	}

	public void handleMenuCommand(int id, int type, String value)
	{
		// Only type 1 acts on id; other types just return to the contact list. Ids 1 and 2 act on
		// the current contact, with 2 sending value as the new nick. Ids 4 and 5 act on the
		// current group with value as its name, and 3 sends value as a new address with flags 2.
		if (type == 1)
		{
			switch (id)
			{
			case 1:
				MessageManager.sendContactChange(AgentScreens.currentContact.id, 1, AgentScreens.currentContact.groupId,
					AgentScreens.currentContact.email, AgentScreens.currentContact.nick);
				break;
			case 2:
				MessageManager.sendContactChange(AgentScreens.currentContact.id, 0, AgentScreens.currentContact.groupId,
					AgentScreens.currentContact.email, value);
				break;
			case 5:
				MessageManager.sendContactChange(AgentScreens.currentGroup.id, 3, 0, value, new String());
				break;
			case 4:
				MessageManager.sendContactChange(AgentScreens.currentGroup.id, 2, 0, value, new String());
				break;
			case 3:
				MessageManager.sendEditContact(2, 0, value, new String(), new String(), false);
				break;
			}
		} else
		{
			AgentScreens.showContactList(false);
		}
	}

	/**
	 * commandAction reads the address, nick and flags by index 0, 1 and 2, so item order matters;
	 * the first checkbox starts ticked.
	 */
	public static void showAddContactForm(String address, String nick)
	{
		contactForm = new Form("Добавить контакт");
		contactForm.append(new TextField("Адрес", address, 50, TextField.EMAILADDR));
		contactForm.append(new TextField("Ник", nick, 50, TextField.ANY));
		ChoiceGroup cgp = new ChoiceGroup("Флаги", Choice.MULTIPLE);
		cgp.append("Запрос авторизации", null);
		cgp.append("Я всегда видим", null);
		cgp.append("Я всегда невидим", null);
		cgp.append("Игнорировать", null);
		cgp.setSelectedIndex(0, true);
		contactForm.append(cgp);
		contactForm.setCommandListener(new ContactManager());
		contactForm.addCommand(AgentScreens.backCommand);
		contactForm.addCommand(AgentScreens.okCommand);
		JAgent.display.setCurrent(contactForm);
	}

	public static void showDefaultContactForm()
	{
		showAddContactForm("@mail.ru", "Контакт");
	}

	/**
	 * commandAction reads these four fields by index: nick first, then the three numbers.
	 */
	public static void showAddPhoneForm()
	{
		phoneForm = new Form("Добавить телефонный");
		phoneForm.append(new TextField("Ник", null, 50, TextField.ANY));
		phoneForm.append(new TextField("Основной", null, 25, TextField.PHONENUMBER));
		phoneForm.append(new TextField("Доп. 1", null, 25, TextField.PHONENUMBER));
		phoneForm.append(new TextField("Доп. 2", null, 25, TextField.PHONENUMBER));
		phoneForm.setCommandListener(new ContactManager());
		phoneForm.addCommand(AgentScreens.backCommand);
		phoneForm.addCommand(AgentScreens.okCommand);
		JAgent.display.setCurrent(phoneForm);
	}

	public static void showMoveContactForm()
	{
		moveForm = new ItemListCanvas("Перемещение контакта", false);

		for (int i = 0; i < groups.size(); i++)
		{
			ContactEntry group = getGroup(i);

			// Only groups below id 100 are offered, which leaves out the built-in ones, and the
			// contact's current group is skipped.
			if ((group.id != AgentScreens.currentContact.groupId) && (group.id < 100))
			{
				moveForm.addLine(group.label, group.id);
			}
		}

		moveForm.setCommandListener(new ContactManager());
		moveForm.addCommand(AgentScreens.backCommand);
		moveForm.setLeftCommand(AgentScreens.selectCommand);
		moveForm.show();
	}

	/**
	 * Save contact list locally
	 */
	public static void saveData()
	{
		// Nothing is written while the list is empty, so an empty list never overwrites the stored
		// copy.
		if (contacts.size()==0) return;

		try
		{
			KeyStore storage = new KeyStore(AgentScreens.storePrefix + "G");
			String[] data = new String[groups.size()];

			for (int i = 0; i < groups.size(); i++)
			{
				data[i] = getGroup(i).serialize();
			}

			storage.save(data);

			storage = new KeyStore(AgentScreens.storePrefix + "L");
			data = new String[contacts.size()];

			for (int i = 0; i < contacts.size(); i++)
			{
				Contact entry = getContact(i);

				// Contacts in TEMP_GROUP or above leave a null slot, so array positions still
				// match contact positions.
				if (entry.groupId < TEMP_GROUP)
					data[i] = entry.serialize();
			}

			storage.save(data);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		for (int i = 0; i < contacts.size(); i++)
		{
			Contact entry = getContact(i);

			if (entry.groupId < TEMP_GROUP)
			{
				try
				{
					entry.persist();
				} catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Restore contact list from local store
	 */
	public static void restoreData()
	{
		// Each list is cleared just before its record is read, so a failure partway leaves only
		// what was added before it.
		try
		{
			KeyStore storage = new KeyStore(AgentScreens.storePrefix + "G");
			groups.removeAllElements();
			String[] data = storage.load();

			if (data != null && data.length > 0)
			{
				for (int i = 0; i < data.length; i++)
				{
					groups.addElement(new ContactEntry(data[i]));
				}
			}

			data = null;
			storage = new KeyStore(AgentScreens.storePrefix + "L");
			contacts.removeAllElements();

			data = storage.load();

			if (data != null && data.length > 0)
			{
				for (int i = 0; i < data.length; i++)
				{
					Contact entry = new Contact(data[i]);

					// A record whose id is already loaded is skipped, and the first one is kept.
					if (findContactById(entry.id) == null)
					{
						contacts.addElement(entry);
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("agent.ae");
		groups = new Vector();
		contacts = new Vector();
		hiddenContacts = new Vector();
		instance = new ContactManager();
		nextId = 200;
		contactForm = null;
		phoneForm = null;
		moveForm = null;
	}

	/**
	 * After this the vectors are null, so methods using them need staticClinitSuperClone first.
	 */
	public static void staticSuperCleaningRoutine()
	{
		groups = null;
		contacts = null;
		hiddenContacts = null;
		instance = null;
		nextId = 0;
		contactForm = null;
		phoneForm = null;
		moveForm = null;
	}
}
