/*
 * Stand-in for the MultiME host's MIDlet base class: a guest MIDlet that borrows
 * the host MIDlet's properties and life cycle.
 */
package multime;

public abstract class FakeMIDlet
{
	public String getAppProperty(String key)
	{
		return MultiME.host.getAppProperty(key);
	}

	public void notifyDestroyed()
	{
		MultiME.guest = null;
		MultiME.host.notifyDestroyed();
	}

	public boolean platformRequest(String url) throws javax.microedition.io.ConnectionNotFoundException
	{
		return MultiME.host.platformRequest(url);
	}

	public abstract void startApp();

	public abstract void pauseApp();

	public abstract void destroyApp(boolean unconditional);
}
