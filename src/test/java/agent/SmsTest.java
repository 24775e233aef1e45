package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import mrim.RawClient;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SMS through the server stand-in's gateway, to a phone contact's numbers and to typed ones
 */
public class SmsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		File book = File.createTempFile("phonebook", ".txt");
		book.deleteOnExit();
		FileOutputStream out = new FileOutputStream(book);
		out.write("Иванов Иван;+79161234567;1\nПетров Петр;89031112233;2\n".getBytes("UTF-8"));
		out.close();
		System.setProperty("phonebook.file", book.getPath());
		Phone.startWithServer("alice@mail.ru");
		// alice lists a phone contact before the phone logs in
		RawClient alice = Phone.login("alice@mail.ru", 1);
		alice.send(0x1019, RawClient.join(0x100000, 0, "phone", "Мама", "79161234567,89031112233", ""));
		assertEquals(0, RawClient.readInt(alice.next(0x101A, 3000).payload, 0));
		alice.close();
		Phone.connect();
	}

	static String status() throws Exception
	{
		Phone.await("SMS status", () -> Phone.current() instanceof Alert && Phone.current().getTitle().equals("Статус отправки СМС"));
		return ((Alert) Phone.current()).getString();
	}

	static void typed(String number, String text) throws Exception
	{
		Phone.contactList();
		Phone.command("СМС");
		Phone.awaitTitle("Отправка СМС");
		((TextField) Phone.field(0)).setString(number);
		((TextField) Phone.field(1)).setString(text);
		Phone.command("Ответ");
	}

	@Test
	public void toOneOfAPhoneContactsNumbersInTranslit() throws Exception
	{
		Phone.contactList();
		Phone.await("phone contact", () -> Phone.item("Мама") != null);
		Phone.select("Мама");
		Phone.awaitTitle("СМС для Мама");
		ChoiceGroup numbers = (ChoiceGroup) Phone.field(0);
		assertEquals(2, numbers.size());
		assertEquals("79161234567", numbers.getString(0));
		numbers.setSelectedIndex(1, true);
		((TextField) Phone.field(1)).setString("Привет, мама! Ёлка");
		Phone.command("Транслит");
		assertEquals("Privet, mama! Yolka", ((TextField) Phone.field(1)).getString());
		Phone.command("Ответ");
		assertEquals("Privet, mama! Yolka\n\nСтатус: 1", status());
		assertEquals(1, Phone.server.logCount("SMS to +89031112233: Privet, mama! Yolka"));
	}

	@Test
	public void toTypedNumbersAndFromThePhoneBook() throws Exception
	{
		typed("+79161234567", "раз");
		assertTrue(status().endsWith("Статус: 1"));
		assertEquals(1, Phone.server.logCount("SMS to +79161234567: раз"));

		Phone.contactList();
		Phone.command("СМС");
		Phone.awaitTitle("Отправка СМС");
		Phone.command("Справочник");
		Phone.awaitTitle("Справочник");
		assertEquals("Иванов Иван\nПетров Петр\n", Phone.text());
		Phone.select("Петров Петр");
		Phone.awaitTitle("Отправка СМС");
		assertEquals("89031112233", ((TextField) Phone.field(0)).getString());
		((TextField) Phone.field(1)).setString("два");
		Phone.command("Ответ");
		assertTrue(status().endsWith("Статус: 1"));
		assertEquals(1, Phone.server.logCount("SMS to +79031112233: два"));
	}

	@Test
	public void gatewayRefusesANumberNotDigitsOrAnEmptyText() throws Exception
	{
		typed("8 903 111-22-33", "три");
		assertEquals("три\n\nСтатус: 65536", status());
		assertEquals(1, Phone.server.logCount("SMS refused, bad number '+7 903 111-22-33'"));
	}
}
