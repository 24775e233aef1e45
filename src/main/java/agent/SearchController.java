/*
 * Builds the people search form, encodes its input into a search request, and decodes the server's
 * reply into a list of string records shown one at a time. commandAction is the listener for both
 * the form and the results screen: a filled e-mail field goes to searchByEmail, otherwise the
 * other fields go to sendSearchQuery. handleSearchResponse fills fieldNames and searchResults,
 * which showCurrentResult reads through indexOfField, using currentIndex to pick the record. All
 * state is static, so only one search form and one result set exist at a time.
 */
package agent;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

/**
 * Handles the people search UI and wire protocol.
 */
public class SearchController implements CommandListener {

	static {
		MultiME.classLoaded("agent.t");
	}

	/**
	 * Compared by reference in commandAction to tell result-screen commands from form commands;
	 * replaced with a new canvas on every page change.
	 */
	static ItemListCanvas resultsScreen = null;

	private static final String errorTitle = "Ошибка поиска";

	/**
	 * Field names from the search response header.
	 */
	private static String[] fieldNames = null;
	/**
	 * Vector of String[] search results.
	 */
	static Vector searchResults = null;

	/**
	 * The currently shown search result.
	 */
	private static String[] currentRecord = null;

	/**
	 * Search request form.
	 */
	private static Form searchForm = null;

	/**
	 * Index into <code>searchResults</code> of the currently shown result.
	 */
	private static int currentIndex = 0;

	/**
	 * Address (user@domain) of the currently shown result.
	 */
	private static String currentAddress;

	private static Command avatarCommand;

	private static String[] genderOptions = { "Любой", "Мужской", "Женский" };
	private static String[] zodiacOptions = new String[] {"Любой", "Овен", "Козерог",
		"Телец", "Близнецы", "Рак", "Лев", "Дева",
		"Весы", "Скорпион", "Стрелец", "Водолей", "Рыбы"};

	public SearchController() {
	}

	static {
		avatarCommand = new Command("Аватар", Command.ITEM, 2);
	}

	/**
	 * Returns the index of the "name" parameter in the
	 * <code>fieldNames</code> array, -1 if not found. Used to interpret
	 * the search response.
	 */
	public static int indexOfField(String name) {
		int i = 0;

		while (i < fieldNames.length) {
			if (fieldNames[i].compareTo(name) == 0) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Prepares the result set of a search response. Creates the
	 * necessary response array and calls <code>showCurrentResult</code> to
	 * show the first response.
	 * @param data	The data section of the packet
	 */
	public static void handleSearchResponse(byte[] data) {
		int status;
		int count;
		int offset;
		String[] record;
		int len;
		String errorText = null;

		currentIndex = 0;

		// Status codes 0, 2 and 3 show an alert and stop; 1 and any other value carry on to
		// parsing.
		status = ByteUtil.readInt(data, 0);
		switch (status) {
		case 0:
			errorText = "Ничего не найдено.";
			break;
		case 1:
			// ok
			break;
		case 2:
			errorText = "Ошибка базы данных";
			break;
		case 3:
			errorText = "Слишком много запросов, поиск временно прекращен";
			break;
		}

		if (errorText != null) {
			AgentScreens.showAlert(errorTitle, errorText);
			return;
		}

		// Each field name needs at least a 4-byte length, so a count larger than the bytes after
		// the 16-byte header could hold is rejected before the array is allocated.
		count = ByteUtil.readInt(data, 4);
		if (count < 0 || count > (data.length - 16) / 4) {
			return;
		}
		String[] names = new String[count];

		// Field names start at byte 16; each is a 4-byte length followed by that many bytes for
		// ByteUtil.readString.
		offset = 16;
		// read field names
		for (int i = 0; i < count; i++) {
			if (data.length - offset < 4) {
				return;
			}
			len = ByteUtil.readInt(data, offset);
			// A negative length or one running past the buffer aborts the whole response, leaving
			// the previous fieldNames and searchResults untouched.
			if (len < 0 || len > data.length - offset - 4) {
				return;
			}
			names[i] = ByteUtil.readString(data, offset + 4, len);
			offset += 4 + len;
		}
		fieldNames = names;
		searchResults = new Vector();

		// Each record holds count strings in field-name order; a record cut short by the end of
		// data or a bad length is dropped and parsing stops, keeping the complete records before
		// it.
		records:
		while (count > 0 && offset < data.length) {
			record = new String[count];
			for (int i = 0; i < count; i++) {
				if (data.length - offset < 4) {
					break records;
				}
				len = ByteUtil.readInt(data, offset);
				if (len < 0 || len > data.length - offset - 4) {
					break records;
				}
				record[i] = ByteUtil.readString(data, offset + 4, len);
				offset += 4 + len;
			}
			// With no records, showCurrentResult still runs; elementAt then fails inside its try,
			// and the screen shows only its title and commands.
			searchResults.addElement(record);
		}

		showCurrentResult();
	}

	/**
	 * Shows current search result. PRE:
	 * <code>currentIndex &gt; - 1</code>.
	 */
	public static void showCurrentResult() {

		// The title shows a 1-based position, e.g. index 0 of 5 records reads as 1 of 5.
		resultsScreen = new ItemListCanvas(
			"Поиск " + (currentIndex + 1) + " из " + searchResults.size(), false);
		resultsScreen.setCommandListener(new SearchController());

		resultsScreen.setMode(ItemListCanvas.MODE_GROUP);
		resultsScreen.setWrapAround(false);
		resultsScreen.addCommand(AgentScreens.backCommand);
		resultsScreen.addCommand(ItemListCanvas.cmdNext);
		resultsScreen.addCommand(ItemListCanvas.cmdPrev);
		resultsScreen.addCommand(avatarCommand);

		// A missing field makes indexOfField return -1, and the resulting array exception is
		// swallowed here, so the lines after it are simply not added.
		try {
			currentRecord = (String[])searchResults.elementAt(currentIndex);
			int i = indexOfField("Nickname");
			resultsScreen.addWrappedDefault("Ник: ", currentRecord[i], 0);

			i = indexOfField("Username");
			currentAddress = currentRecord[i];
			i = indexOfField("Domain");
			// currentAddress is kept for the avatar command; the add-contact command rebuilds the
			// same user@domain string from currentRecord.
			currentAddress += '@' + currentRecord[i];
			resultsScreen.addWrappedDefault("Адрес: ", currentAddress, 1);

			Contact c = ContactManager.findContactByName(currentAddress);
			// Adding is offered only when the address is not already a contact or sits in the
			// temporary group.
			if (c == null || c.groupId == ContactManager.TEMP_GROUP) {
				resultsScreen.addCommand(AgentScreens.addItemCommand);
			}

			i = indexOfField("FirstName");
			resultsScreen.addWrappedDefault("Имя: ", currentRecord[i], 2);

			i = indexOfField("LastName");
			resultsScreen.addWrappedDefault("Фамилия: ", currentRecord[i], 3);

			i = indexOfField("Birthday");
			resultsScreen.addWrappedDefault("День рождения: ", currentRecord[i], 4);

			i = indexOfField("Sex");
			// The Sex field is parsed as an integer: 2 maps to one label and every other number to
			// the other.
			resultsScreen.addWrappedDefault("Пол: ", Integer.parseInt(currentRecord[i]) == 2 ? "Ж" : "М", 5);

			i = indexOfField("Phone");
			resultsScreen.addWrappedDefault("Телефоны: ", currentRecord[i], 6);

			i = indexOfField("Location");
			resultsScreen.addWrappedDefault("Положение: ", currentRecord[i], 7);
		}
		catch (Exception e) {
		}

		resultsScreen.show();
	}

	/**
	 * Shows a form for creating a search request.
	 */
	public static void showSearchForm() {
		searchForm = new Form("Поиск контактов");
		searchForm.append(new TextField("e-mail", null, 50, TextField.EMAILADDR));
		searchForm.append(new TextField("Ник", null, 50, TextField.ANY));
		searchForm.append(new TextField("Имя", null, 20, TextField.ANY));
		searchForm.append(new TextField("Фамилия", null, 30, TextField.ANY));
		searchForm.append(new ChoiceGroup("Пол", ChoiceGroup.POPUP, genderOptions, null));
		searchForm.append(new TextField("Мин. возраст", null, 3, TextField.NUMERIC));
		searchForm.append(new TextField("Макс. возраст", null, 3, TextField.NUMERIC));
		searchForm.append(new TextField("*Город", null, 50, TextField.ANY));
		searchForm.append(new ChoiceGroup("*Зодиак", ChoiceGroup.POPUP, zodiacOptions, null));
		searchForm.append(new TextField("*Месяц рождения", null, 2, TextField.NUMERIC));
		searchForm.append(new TextField("*День рождения", null, 2, TextField.NUMERIC));
		searchForm.append(new TextField("*Регион", null, 50, TextField.ANY));
		ChoiceGroup online = new ChoiceGroup("Онлайн", ChoiceGroup.MULTIPLE);
		online.append("Только онлайн", null);
		searchForm.append(online);

		searchForm.setCommandListener(new SearchController());
		searchForm.addCommand(AgentScreens.backCommand);
		searchForm.addCommand(AgentScreens.okCommand);
		JAgent.display.setCurrent(searchForm);
	}

	/**
	 * Handles actions on the search form and the results screen.
	 */
	public void commandAction(Command c, Displayable d) {
		String[] vals;
		int index;

        // If MultiME.previewCommandAction reports the command as handled, nothing else runs.
        if (MultiME.previewCommandAction(this, c, d)) return;

        if (d == resultsScreen) {
			if (c == AgentScreens.backCommand) {
				// Leaving the results drops the parsed data; handleSearchResponse rebuilds it on
				// the next reply.
				fieldNames = null;
				searchResults = null;

				AgentScreens.showContactList(false);
				resultsScreen = null;
			} else if (c == AgentScreens.addItemCommand) {
				ContactManager.showAddContactForm(currentRecord[indexOfField("Username")] + "@" +
					currentRecord[indexOfField("Domain")], currentRecord[indexOfField("Nickname")]);
			} else if (c == ItemListCanvas.cmdPrev) {
				if (currentIndex > 0) {
					currentIndex--;
					showCurrentResult();
				}
			} else if (c == ItemListCanvas.cmdNext) {
				// Next stops at the last record and Prev at the first, without wrapping.
				if (currentIndex != searchResults.size() - 1) {
					currentIndex++;
					showCurrentResult();
				}
			} else if (c == avatarCommand) {
				new AvatarForm(currentAddress);
			}
		} else if (d == searchForm) {
			if (c == AgentScreens.backCommand) {
				AgentScreens.showMainMenu();
				searchForm = null;
			} else {
				// A non-empty e-mail field takes priority; the other filters are then ignored.
				String s = ((TextField)searchForm.get(0)).getString();
				if (s.length() > 0) {
					searchByEmail(s);
					return;
				}

				try {
					// Array slots are the field numbers sent to the server: 2 nick, 3 first name,
					// 4 last name, 5 gender, 7 and 8 age range, 9 online flag. The form items
					// marked with an asterisk (indexes 7 to 11) are not read.
					vals = new String[15];
					vals[2] = ((TextField)searchForm.get(1)).getString();
					vals[3] = ((TextField)searchForm.get(2)).getString();
					vals[4] = ((TextField)searchForm.get(3)).getString();
					index = ((ChoiceGroup)searchForm.get(4)).getSelectedIndex();
					// Gender choice 0 is the any option, so it is left out of the query instead of
					// being sent as 0.
					if (index > 0) {
						vals[5] = String.valueOf(index);
					}
					vals[7] = ((TextField)searchForm.get(5)).getString();
					vals[8] = ((TextField)searchForm.get(6)).getString();
					// vals[9] is always "1" or "0", so every query carries at least one field.
					boolean[] v = new boolean[1];
					((ChoiceGroup)searchForm.get(12)).getSelectedFlags(v);
					vals[9] = v[0] ? "1" : "0";

					sendSearchQuery(vals);
				} catch (Exception e) {
					AgentScreens.showMainMenu();
				}
			}
		}
	}

	/**
	 * Sends a search request for a single e-mail address (user@domain).
	 * @param email
	 */
	public static void searchByEmail(String email) {
		SearchRequest p;
		int offset;
		int i;
		String user;
		String domain;

		// With session status 0 both senders return without sending or showing an alert.
		if (Session.status == 0) return;

		p = new SearchRequest(4137);
		i = email.indexOf('@');
		if (i < 0) {
			AgentScreens.showAlert(errorTitle, "Неверный e-mail");
			return;
		}
		user = email.substring(0, i);
		domain = email.substring(i + 1);

		p.payload = new byte[4 + 4 + user.length() + 4 + 4 + domain.length()];
		offset = 0;
		ByteUtil.writeInt(p.payload, offset, 0);
		offset += 4;
		// Field number 0 carries the user name; offset moves past its 4-byte number plus the
		// amount ByteUtil.writeString reports.
		offset += 4 + ByteUtil.writeString(p.payload, offset, user);

		// Field number 1 carries the domain, written right after the user field.
		ByteUtil.writeInt(p.payload, offset, 1);
		ByteUtil.writeString(p.payload, offset + 4, domain);

		Session.connection.send(p);
	}

	/**
	 * Sends a search request containing the non-empty filter fields,
	 * each written with its array index.
	 * @param fields
	 */
	public static void sendSearchQuery(String[] fields) {
		SearchRequest p;
		int i;
		int len = 0;
		int count = 0;
		int offset;

		if (Session.status == 0) return;

		p = new SearchRequest(4137);

		// A first pass counts the non-empty fields and their total length to size the payload; a
		// second pass writes them in index order.
		for (i = 0; i < fields.length; i++) {
			if (fields[i] != null && fields[i].length() > 0) {
				count++;
				len += fields[i].length();
			}
		}

		// E.g. fields 2 = "bob" and 9 = "0": count 2, total length 4, giving a 20-byte payload.
		p.payload = new byte[count * (4 + 4) + len];
		ByteUtil.writeInt(p.payload, 0, 0);
		offset = 0;
		for (i = 0; i < fields.length; i++) {
			if (fields[i] != null && fields[i].length() > 0) {
				// Each field is written as its array index, then at offset+4 the string via
				// ByteUtil.writeString; offset then advances by 8 plus the value writeString
				// returns.
				ByteUtil.writeInt(p.payload, offset, i);
				offset += 8 + ByteUtil.writeString(p.payload, offset + 4, fields[i]);
			}
		}

		Session.connection.send(p);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.t");
		// Puts every static back to the value it has right after class loading, including fresh
		// option arrays and command.
		resultsScreen = null;
		fieldNames = null;
		searchResults = null;
		currentRecord = null;
		searchForm = null;
		currentIndex = 0;
		avatarCommand = new Command("Аватар", Command.ITEM, 2);
		genderOptions = new String[] { "Любой", "Мужской", "Женский" };
		zodiacOptions = new String[] {"Любой", "Овен", "Козерог",
			"Телец", "Близнецы", "Рак", "Лев", "Дева",
			"Весы", "Скорпион", "Стрелец", "Водолей", "Рыбы"};
	}

	public static void staticSuperCleaningRoutine() {
		// Clears the references without recreating avatarCommand, so the class needs
		// staticClinitSuperClone before the results screen is built again.
		resultsScreen = null;
		fieldNames = null;
		searchResults = null;
		currentRecord = null;
		searchForm = null;
		currentIndex = 0;
		currentAddress = null;
		avatarCommand = null;
	}
}
