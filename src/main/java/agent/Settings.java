package agent;

import java.util.TimerTask;

import multime.FakeMIDlet;
import multime.MultiME;

/**
 * Backlight control ("LightControl"); MIDP 2.0 is the one light API here
 */
public class Settings
{
	static
	{
		MultiME.classLoaded("agent.Settings");
	}

	/** How long the manual light stays on, ms */
	static int lightTimeout = 5000;

	private TimerTask offTask = null;

	public static Settings load(FakeMIDlet midlet)
	{
		return new Settings();
	}

	public String getName()
	{
		return "MIDP2";
	}

	public int getPlatform()
	{
		return 7;
	}

	public void setLight(int newLevel)
	{
		JAgent.display.flashBacklight(newLevel > 0 ? Integer.MAX_VALUE : 0);
	}

	/**
	 * Turns the light on until lightTimeout runs out
	 */
	public synchronized void startTimer()
	{
		stopTimer();
		setLight(255);
		offTask = new TaskTimer(TaskTimer.TASK_LIGHT_OFF);
		JAgent.getTimer().schedule(offTask, lightTimeout);
	}

	public synchronized void stopTimer()
	{
		if (offTask != null)
			offTask.cancel();
		offTask = null;
	}

	public static void staticSuperCleaningRoutine() {}
	public static void staticClinitSuperClone() {MultiME.classLoaded("agent.Settings");}
}
