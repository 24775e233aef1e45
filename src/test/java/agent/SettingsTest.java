package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	private static void open(String item, String title) throws Exception
	{
		Phone.menu();
		Phone.select("Настройки");
		Phone.awaitTitle("Настройки");
		Phone.select(item);
		Phone.awaitTitle(title);
	}

	private static void save() throws Exception
	{
		Phone.command("Сохранить");
		Phone.awaitTitle("Настройки");
	}

	@Test
	public void settingsAreKeptAcrossARestart() throws Exception
	{
		open("Учетная запись", "Учетная запись");
		((TextField) Phone.field(0)).setString("bob@mail.ru");
		((TextField) Phone.field(1)).setString("секрет");
		save();
		open("Подключение", "Подключение");
		((TextField) Phone.field(1)).setString("2999");
		((TextField) Phone.field(2)).setString("127.0.0.1");
		save();
		open("Интерфейс", "Интерфейс");
		((ChoiceGroup) Phone.field(1)).setSelectedIndex(1, true);
		((TextField) Phone.field(3)).setString("9");
		// an emptied number keeps its value
		((TextField) Phone.field(6)).setString("");
		save();
		open("Оповещение", "Оповещение");
		((ChoiceGroup) Phone.field(0)).setSelectedIndex(1, true);
		((Gauge) Phone.field(1)).setValue(8);
		save();

		Phone.restart();
		assertEquals("bob@mail.ru", AgentScreens.userLogin);
		assertEquals("секрет", Session.password);
		assertEquals(9000, Settings.lightTimeout);
		open("Учетная запись", "Учетная запись");
		assertEquals("bob@mail.ru", ((TextField) Phone.field(0)).getString());
		open("Подключение", "Подключение");
		assertEquals("2999", ((TextField) Phone.field(1)).getString());
		assertEquals("127.0.0.1", ((TextField) Phone.field(2)).getString());
		open("Интерфейс", "Интерфейс");
		assertTrue(((ChoiceGroup) Phone.field(1)).isSelected(1));
		open("Оповещение", "Оповещение");
		assertEquals(1, ((ChoiceGroup) Phone.field(0)).getSelectedIndex());
		assertEquals(8, ((Gauge) Phone.field(1)).getValue());
	}

	@Test
	public void costFormIsShown() throws Exception
	{
		open("Стоимость", "Стоимость");
		assertEquals("Стоимость пакета: 0.0\nСтоимость в день: 0.0\nДлина пакета в Кб: 50\n: \n", Phone.text());
		Phone.command("Назад");
		Phone.awaitTitle("Настройки");
	}
}
