package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.startWithServer("alice@mail.ru");
		Phone.server.setPingPeriod(1);
	}

	private static void awaitAlert(String title) throws Exception
	{
		Phone.await("alert " + title, () -> Phone.current() instanceof Alert && Phone.current().getTitle().equals(title));
	}

	@Test
	public void connectsThroughTheSplashAndPingsUntilDisconnected() throws Exception
	{
		Phone.menu();
		Phone.select("Подключиться");
		Phone.await("splash", () -> Phone.current() == Display.getScreen());
		Phone.loggedIn();
		Phone.await("two pings", () -> Phone.server.getPingCount("alice@mail.ru") >= 2);
		Phone.menu();
		Phone.select("Заблокировать");
		Phone.await("locked", () -> Display.isLocked() && Phone.current() == Display.getScreen());
		Phone.key(javax.microedition.lcdui.Canvas.KEY_NUM2);
		Phone.await("unlocked to the contact list", () -> Phone.current() == AgentScreens.contactList);
		Phone.menu();
		assertTrue(Phone.text().startsWith("Заблокировать\nОтключиться\n"));
		Phone.select("Отключиться");
		Phone.await("offline menu", () -> Phone.text().startsWith("Подключиться"));
		int pings = Phone.server.getPingCount("alice@mail.ru");
		Thread.sleep(2500);
		assertEquals(pings, Phone.server.getPingCount("alice@mail.ru"));
		assertEquals(0, Session.status);
	}

	@Test
	public void autoConnectsAtStart() throws Exception
	{
		Phone.settings("Подключение");
		((ChoiceGroup) Phone.field(3)).setSelectedIndex(0, true);
		Phone.command("Сохранить");
		Phone.awaitTitle("Настройки");
		Phone.restart();
		Phone.loggedIn();
		Phone.settings("Подключение");
		((ChoiceGroup) Phone.field(3)).setSelectedIndex(0, false);
		Phone.command("Сохранить");
		Phone.menu();
		Phone.select("Отключиться");
		Phone.await("offline", () -> !Session.isConnected());
	}

	@Test
	public void wrongPasswordIsRejected() throws Exception
	{
		Phone.settings("Учетная запись");
		((TextField) Phone.field(1)).setString("wrong");
		Phone.command("Сохранить");
		Phone.menu();
		Phone.select("Подключиться");
		awaitAlert("Вход отклонен");
		assertEquals("Invalid login", ((Alert) Phone.current()).getString());
		assertFalse(Session.isConnected());
		Phone.settings("Учетная запись");
		((TextField) Phone.field(1)).setString("alice123");
		Phone.command("Сохранить");
	}

	/** A redirector of one answer, set as the server to ask */
	private static void redirector(String line) throws Exception
	{
		ServerSocket redirect = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = redirect.accept())
			{
				s.getOutputStream().write(line.getBytes());
				redirect.close();
			} catch (Exception e)
			{
			}
		}).start();
		Phone.settings("Подключение");
		((TextField) Phone.field(1)).setString(String.valueOf(redirect.getLocalPort()));
		Phone.command("Сохранить");
	}

	@Test
	public void theRedirectorsCloseIsSeenAndALongLineFollowed() throws Exception
	{
		redirector("");
		Phone.menu();
		Phone.select("Подключиться");
		awaitAlert("Ошибка соединения");
		// longer than a packet header: the port has leading zeros
		redirector("127.0.0.1:0000000000000000000000000000000000000" + Phone.server.getMrimPort() + "\n");
		Phone.connect();
		Phone.settings("Подключение");
		((TextField) Phone.field(1)).setString(String.valueOf(Phone.server.getRedirectPort()));
		Phone.command("Сохранить");
		Phone.menu();
		Phone.select("Отключиться");
	}

	@Test
	public void noServerListeningShowsTheConnectionError() throws Exception
	{
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		Phone.settings("Подключение");
		((TextField) Phone.field(1)).setString(String.valueOf(port));
		Phone.command("Сохранить");
		Phone.menu();
		Phone.select("Подключиться");
		awaitAlert("Ошибка соединения");
		assertFalse(Session.isConnected());
		assertEquals(0, Session.status);
		Phone.settings("Подключение");
		((TextField) Phone.field(1)).setString(String.valueOf(Phone.server.getRedirectPort()));
		Phone.command("Сохранить");
	}
}
