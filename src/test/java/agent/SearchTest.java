package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.time.Period;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import mrim.RawClient;

import org.junit.BeforeClass;
import org.junit.Test;

public class SearchTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.startWithServer("alice@mail.ru");
		Phone.befriend("alice@mail.ru", "bob@mail.ru");
		Phone.connect();
	}

	/** Main menu → Найти контакт: the search form */
	private static void openForm() throws Exception
	{
		Phone.menu();
		Phone.select("Найти контакт");
		Phone.awaitTitle("Поиск контактов");
	}

	/** OK on the search form; the title of the result screen it brings */
	private static String find() throws Exception
	{
		Displayable form = Phone.current();
		Phone.command("OK");
		Phone.await("search result", () -> Phone.current() != form && Phone.current() == SearchController.resultsScreen);
		return Phone.title(Phone.current());
	}

	private static void text(int field, String value)
	{
		((TextField) Phone.field(field)).setString(value);
	}

	private static int age(String birthday)
	{
		return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
	}

	/** The result's lines, one a field: the lines the screen wraps are joined */
	private static String lines()
	{
		ItemListCanvas list = (ItemListCanvas) Phone.current();
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < list.items.size(); i++)
		{
			ListItem item = (ListItem) list.items.elementAt(i);
			if (i > 0 && item.groupId != ((ListItem) list.items.elementAt(i - 1)).groupId)
				s.append('\n');
			s.append(Phone.text(item));
		}
		return s.append('\n').toString();
	}

	/** The addresses of all the results, paged through with Следующий */
	private static String resultAddresses() throws Exception
	{
		StringBuffer s = new StringBuffer();
		int n = SearchController.searchResults.size();
		for (int i = 0; i < n; i++)
		{
			String text = Phone.text();
			s.append(text.substring(text.indexOf("Адрес: ") + 7, text.indexOf('\n', text.indexOf("Адрес: ")))).append(' ');
			if (i < n - 1)
			{
				Displayable before = Phone.current();
				Phone.command("Следующий");
				Phone.await("next result", () -> Phone.current() != before && Phone.title(Phone.current()).startsWith("Поиск "));
			}
		}
		return s.toString().trim();
	}

	@Test
	public void findsAContactByEmailAndTellsWhenNothingIsFound() throws Exception
	{
		openForm();
		text(0, "bob@mail.ru");
		assertEquals("Поиск 1 из 1", find());
		assertEquals("Ник: Боб\nАдрес: bob@mail.ru\nИмя: Борис\nФамилия: Петров\nДень рождения: 1985-11-03\nПол: М\n"
			+ "Телефоны: +79219876543\nПоложение: Санкт-Петербург\n", lines());

		openForm();
		text(0, "nobody@mail.ru");
		Phone.command("OK");
		Phone.await("alert", () -> Phone.current() instanceof Alert);
		assertEquals("Ошибка поиска", Phone.current().getTitle());
		assertEquals("Ничего не найдено.", ((Alert) Phone.current()).getString());

		openForm();
		text(0, "bob");
		Phone.command("OK");
		Phone.await("alert", () -> Phone.current() instanceof Alert);
		assertEquals("Неверный e-mail", ((Alert) Phone.current()).getString());
	}

	@Test
	public void searchesByEveryFieldAndPagesThroughTheResults() throws Exception
	{
		// several fields at once: each one reaches the server whole
		int carol = age("2001-07-25");
		openForm();
		text(1, "Кэ");
		((ChoiceGroup) Phone.field(4)).setSelectedIndex(2, true);
		text(5, String.valueOf(carol));
		text(6, String.valueOf(carol));
		find();
		assertEquals("carol@mail.ru", resultAddresses());

		// only online: alice on the phone and bob on another client, carol away
		RawClient bob = Phone.login("bob@mail.ru", 1);
		try
		{
			openForm();
			((ChoiceGroup) Phone.field(12)).setSelectedIndex(0, true);
			assertEquals("Поиск 1 из 2", find());
			assertEquals("alice@mail.ru bob@mail.ru", resultAddresses());
		}
		finally
		{
			bob.close();
		}

		// the women, paged with the commands and the LEFT/RIGHT keys; the ends stay put
		openForm();
		((ChoiceGroup) Phone.field(4)).setSelectedIndex(2, true);
		assertEquals("Поиск 1 из 2", find());
		assertTrue(Phone.text().indexOf("Адрес: alice@mail.ru") >= 0);
		Phone.command("Предыдущий");
		Thread.sleep(200);
		assertEquals("Поиск 1 из 2", Phone.title(Phone.current()));
		ItemListCanvas list = (ItemListCanvas) Phone.current();
		Phone.key(list.getKeyCode(Canvas.RIGHT));
		Phone.awaitTitle("Поиск 2 из 2");
		assertTrue(Phone.text().indexOf("Адрес: carol@mail.ru") >= 0);
		Phone.command("Следующий");
		Thread.sleep(200);
		assertEquals("Поиск 2 из 2", Phone.title(Phone.current()));
		list = (ItemListCanvas) Phone.current();
		Phone.key(list.getKeyCode(Canvas.LEFT));
		Phone.awaitTitle("Поиск 1 из 2");
		Phone.command("Следующий");
		Phone.awaitTitle("Поиск 2 из 2");
		Phone.command("Предыдущий");
		Phone.awaitTitle("Поиск 1 из 2");
		assertTrue(Phone.text().indexOf("Адрес: alice@mail.ru") >= 0);
		Phone.command("Назад");
		Phone.await("contact list", () -> Phone.current() == AgentScreens.contactList);
	}

	@Test
	public void addsAResultNotListedAndShowsAContactsProfile() throws Exception
	{
		openForm();
		text(0, "carol@mail.ru");
		find();
		assertTrue(Phone.hasCommand("Добавить"));
		Phone.command("Добавить");
		Phone.awaitTitle("Добавить контакт");
		assertEquals("carol@mail.ru", ((TextField) Phone.field(0)).getString());
		assertEquals("Кэрол", ((TextField) Phone.field(1)).getString());

		openForm();
		text(0, "bob@mail.ru");
		find();
		assertFalse(Phone.hasCommand("Добавить"));

		Phone.menu();
		Phone.command("Назад");
		ItemListCanvas list = AgentScreens.contactList;
		Phone.await("contact list", () -> Phone.current() == list);
		for (int i = 0; i < list.items.size() && !Phone.text((ListItem) list.items.elementAt(list.selected)).equals("bob@mail.ru"); i++)
			Phone.key(list.getKeyCode(Canvas.DOWN));
		Phone.command("Контакт...");
		Phone.awaitTitle("bob@mail.ru");
		Phone.select("Анкета");
		Phone.await("profile", () -> Phone.current() == SearchController.resultsScreen);
		assertEquals("Поиск 1 из 1", Phone.title(Phone.current()));
		assertTrue(lines().startsWith("Ник: Боб\nАдрес: bob@mail.ru\nИмя: Борис\n"));
	}

	@Test
	public void showsAnAvatarOrTheHttpErrorAndRefreshes() throws Exception
	{
		openForm();
		text(0, "alice@mail.ru");
		find();
		Displayable result = Phone.current();
		Phone.command("Аватар");
		Phone.awaitTitle("Аватар alice@mail.ru");
		Form form = (Form) Phone.current();
		Phone.await("image", () -> form.size() == 2);
		ImageItem image = (ImageItem) form.get(0);
		assertEquals(32, image.getImage().getWidth());
		assertEquals(32, image.getImage().getHeight());
		assertEquals("Размер (байт): : " + new File("stubs/mrim/alice.png").length() + "\n", Phone.text().substring(Phone.text().indexOf('\n') + 1));

		Phone.command("Обновить");
		Phone.await("fetched again", () -> form.size() == 2 && form.get(0) != image);
		assertTrue(form.get(0) instanceof ImageItem);

		Phone.command("Назад");
		Phone.await("result", () -> Phone.current() == SearchController.resultsScreen && Phone.current() != result);
		assertEquals("Поиск 1 из 1", Phone.title(Phone.current()));
		assertTrue(Phone.text().indexOf("Адрес: alice@mail.ru") >= 0);

		openForm();
		text(0, "bob@mail.ru");
		find();
		Phone.command("Аватар");
		Phone.awaitTitle("Аватар bob@mail.ru");
		Form none = (Form) Phone.current();
		Phone.await("error", () -> none.size() == 1);
		assertEquals("Ошибка: : Код ответа HTTP: 404\n", Phone.text());
	}
}
