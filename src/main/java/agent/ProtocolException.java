package agent;

import multime.MultiME;

/**
 * A connection or protocol error with its code
 */
public class ProtocolException extends Exception
{
	public ProtocolException(int code, int ext)
	{
		super("Ошибка " + code + "." + ext);
	}

	/**
	 * Disconnects and tells the user the error code
	 */
	public static void report(ProtocolException e)
	{
		Session.disconnect();
		AgentScreens.showMainMenu();
		AgentScreens.showAlert("Ошибка соединения", e.getMessage());
	}

	public static void staticSuperCleaningRoutine() {}
	public static void staticClinitSuperClone() {MultiME.classLoaded("agent.ProtocolException");}
	static {MultiME.classLoaded("agent.ProtocolException");}
}
