package agent;

import java.util.Calendar;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Splash with the progress of start-up and connecting, and the keypad lock
 */
public class Display extends Canvas implements PublicKeys
{
	static
	{
		MultiME.classLoaded("agent.Display");
	}

	/** Shows the date on the splash */
	static boolean showDate = false;

	/** The unlock hint is shown until TaskTimer clears this */
	static boolean hintShown = false;

	private static Display screen = null;

	private static String status = "";

	private static int progress = 0;

	private static boolean locked = false;

	private static TimerTask clockTask = null;

	public static Display getScreen()
	{
		if (screen == null)
			screen = new Display();
		return screen;
	}

	public static void setStatus(String text)
	{
		status = text;
		getScreen().repaint();
	}

	public static void setProgress(int percent)
	{
		progress = percent;
		getScreen().repaint();
	}

	/**
	 * Locks the keypad
	 */
	public static void lock()
	{
		locked = true;
		hintShown = true;
		JAgent.display.setCurrent(getScreen());
		JAgent.getTimer().schedule(new TaskTimer(TaskTimer.TASK_HIDE_HINT), 3000L);
		clockTask = new TaskTimer(TaskTimer.TASK_REPAINT);
		JAgent.getTimer().schedule(clockTask, 10000L, 10000L);
	}

	/**
	 * Whether the keypad is locked
	 */
	public static boolean isLocked()
	{
		return locked;
	}

	public static void rebuild()
	{
		getScreen().repaint();
	}

	protected void paint(Graphics g)
	{
		int width = getWidth(), height = getHeight();
		Font font = Font.getDefaultFont();
		g.setColor(ItemListCanvas.colorBackground);
		g.fillRect(0, 0, width, height);
		g.setColor(ItemListCanvas.colorText);
		int y = height / 3;
		g.drawString(JAgent.appTitle, width / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += font.getHeight() * 2;
		if (locked)
		{
			g.drawString(ByteUtil.getTime(), width / 2, y, Graphics.TOP | Graphics.HCENTER);
			if (hintShown)
				g.drawString("Нажмите клавишу", width / 2, y + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
		} else
		{
			g.drawString(status, width / 2, y, Graphics.TOP | Graphics.HCENTER);
			g.setColor(ItemListCanvas.colorScrollThumb);
			g.fillRect(10, y + font.getHeight() + 4, (width - 20) * progress / 100, 6);
		}
		if (showDate || locked)
		{
			g.setColor(ItemListCanvas.colorText);
			g.drawString(date(), width / 2, height - font.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Today as dd.mm.yyyy
	 */
	static String date()
	{
		Calendar c = Calendar.getInstance();
		return ByteUtil.padNumber(String.valueOf(c.get(Calendar.DAY_OF_MONTH))) + "." + ByteUtil.padNumber(String.valueOf(c.get(Calendar.MONTH) + 1)) + "." + c.get(Calendar.YEAR);
	}

	public void keyPressed(int code)
	{
		MultiME.globalKeyPressed(this, code);
	}

	public void keyRepeated(int code)
	{
		MultiME.globalKeyRepeated(this, code);
	}

	public void keyReleased(int code)
	{
		MultiME.globalKeyReleased(this, code);
	}

	/**
	 * A key unlocks
	 */
	public void __keyPressed(int code)
	{
		if (!locked)
			return;
		locked = false;
		hintShown = false;
		if (clockTask != null)
			clockTask.cancel();
		clockTask = null;
		if (Session.isConnected())
			AgentScreens.showContactList(false);
		else
			AgentScreens.showMainMenu();
	}

	public void __keyRepeated(int code) {}

	public void __keyReleased(int code) {}

	public static void staticSuperCleaningRoutine()
	{
		screen = null;
		clockTask = null;
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("agent.Display");
		showDate = false;
		hintShown = false;
		status = "";
		progress = 0;
		locked = false;
	}
}
