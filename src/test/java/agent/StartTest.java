package agent;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	@Test
	public void mainMenuOffline() throws Exception
	{
		assertEquals("Подключиться\nСменить статус\nКонтакт-лист\nНастройки\nТрафик\nО программе\nВыход\n", Phone.text());
		assertEquals("jMailAgent 1.0.0", JAgent.appTitle);
	}
}
