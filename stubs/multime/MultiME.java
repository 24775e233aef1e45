/*
 * Stand-in for the MultiME host, which runs several MIDlets inside one phone.
 * The real host is not to be had; this is the MIDlet MicroEmulator starts: it creates
 * agent.JAgent and hands it the MIDlet life cycle, the connections and the keys.
 */
package multime;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import multime.misc.PublicKeys;

public class MultiME extends MIDlet
{
	public static PrintStream out = System.out;

	static MultiME host;

	static FakeMIDlet guest;

	/** The guest's classes, to re-run their static initialization when it starts again */
	private static Vector classes = new Vector();

	public MultiME()
	{
		host = this;
	}

	protected void startApp()
	{
		try
		{
			if (guest == null)
			{
				for (int i = 0; i < classes.size(); i++)
				{
					Class c = (Class) classes.elementAt(i);
					c.getMethod("staticSuperCleaningRoutine").invoke(null);
					c.getMethod("staticClinitSuperClone").invoke(null);
				}
				guest = (FakeMIDlet) Class.forName("agent.JAgent").newInstance();
			}
			guest.startApp();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void pauseApp()
	{
		if (guest != null)
			guest.pauseApp();
	}

	protected void destroyApp(boolean unconditional)
	{
		if (guest != null)
			guest.destroyApp(unconditional);
	}

	/**
	 * A guest class tells it is loaded; the name it gives may be an old one, so the
	 * calling class is kept
	 */
	public static void classLoaded(String name)
	{
		try
		{
			Class c = Class.forName(new Throwable().getStackTrace()[1].getClassName());
			if (!classes.contains(c))
				classes.addElement(c);
		} catch (ClassNotFoundException e)
		{
		}
	}

	public static Connection open(String url, String cls) throws IOException
	{
		return Connector.open(url);
	}

	public static Connection open(String url, int mode, String cls) throws IOException
	{
		return Connector.open(url, mode);
	}

	public static Image createImage(String path, String cls) throws IOException
	{
		return Image.createImage(path);
	}

	public static InputStream getResourceAsStream(Class owner, String path, String cls)
	{
		return owner.getResourceAsStream(path);
	}

	/** The host may take a command for itself; this one never does. */
	public static boolean previewCommandAction(Object listener, Command c, Displayable d)
	{
		return false;
	}

	public static void globalKeyPressed(PublicKeys target, int code)
	{
		target.__keyPressed(code);
	}

	public static void globalKeyRepeated(PublicKeys target, int code)
	{
		target.__keyRepeated(code);
	}

	public static void globalKeyReleased(PublicKeys target, int code)
	{
		target.__keyReleased(code);
	}
}
