package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeysTest
{
	static volatile int light = -1;

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	@Test
	public void reassignedHotkeyIsKeptAndRunsItsAction() throws Exception
	{
		Phone.select("Настройки");
		Phone.awaitTitle("Настройки");
		Phone.select("Горяч.клавиши");
		Phone.awaitTitle("Клавиши");
		Phone.select("1: Нет");
		Phone.awaitTitle("Действия");
		Phone.select("Тихий режим");
		Phone.await("key list", () -> Phone.text().indexOf("1: Тихий режим") >= 0);
		Phone.command("Назад");
		Phone.awaitTitle("Настройки");

		Phone.restart();
		Phone.await("main menu", () -> Phone.current() == AgentScreens.mainMenu);
		assertFalse(AgentScreens.silentMode);
		Phone.key(Canvas.KEY_NUM1);
		assertTrue(AgentScreens.silentMode);
	}

	@Test
	public void listKeysMoveToTheEndsAndMenu() throws Exception
	{
		Phone.menu();
		ItemListCanvas menu = (ItemListCanvas) Phone.current();
		Phone.key(menu.getKeyCode(Canvas.RIGHT));
		assertEquals(menu.items.size() - 1, menu.selected);
		Phone.key(menu.getKeyCode(Canvas.LEFT));
		assertEquals(0, menu.selected);
		// the empty contact list of a first start, as the hotkey Контакт-лист shows it
		Phone.contactList();
		Phone.key(menu.getKeyCode(Canvas.DOWN));
	}

	@Test
	public void poundLocksTheKeypadAndAKeyUnlocks() throws Exception
	{
		Phone.menu();
		Phone.key(Canvas.KEY_POUND);
		Phone.await("lock", () -> Phone.current() == Display.getScreen());
		assertTrue(Display.isLocked());
		Phone.key(Canvas.KEY_NUM5);
		Phone.await("main menu", () -> Phone.current() == AgentScreens.mainMenu);
		assertFalse(Display.isLocked());
	}

	@Test
	public void starTurnsTheManualLightOnForItsTime() throws Exception
	{
		Phone.menu();
		Phone.select("Настройки");
		Phone.awaitTitle("Настройки");
		Phone.select("Интерфейс");
		Phone.awaitTitle("Интерфейс");
		((TextField) Phone.field(3)).setString("1");
		((ChoiceGroup) Phone.field(4)).setSelectedIndex(0, true);
		Phone.command("Сохранить");
		Phone.awaitTitle("Настройки");
		// the light levels the program sets on the phone
		JAgent.settings = new Settings()
		{
			public void setLight(int level)
			{
				light = level;
				super.setLight(level);
			}
		};
		Phone.key(Canvas.KEY_STAR);
		assertEquals(255, light);
		Phone.await("light off", () -> light == 0);
	}

	@Test
	public void trafficAndAboutScreens() throws Exception
	{
		Phone.menu();
		Phone.select("Трафик");
		Phone.awaitTitle("Трафик");
		assertTrue(Phone.text(), Phone.text().startsWith("Передано:\n0 Кб (0 байт)\nПринято:\n0 Кб (0 байт)\nВсего с "));
		Phone.command("Назад");
		Phone.await("main menu", () -> Phone.current() == AgentScreens.mainMenu);
		Phone.select("О программе");
		Phone.awaitTitle("О программе");
		assertTrue(Phone.text(), Phone.text().startsWith("Версия jMailAgent 1.0.0\n"));
		assertTrue(Phone.text(), Phone.text().indexOf("Система: MIDP2") >= 0);
	}
}
