package agent;

import multime.MultiME;

/**
 * Waiting for the server's answer
 */
public class WaitScreen
{
	static
	{
		MultiME.classLoaded("agent.WaitScreen");
	}

	public static void show()
	{
		Display.setStatus("Ожидание ответа");
		JAgent.display.setCurrent(Display.getScreen());
	}

	public static void staticSuperCleaningRoutine() {}
	public static void staticClinitSuperClone() {MultiME.classLoaded("agent.WaitScreen");}
}
