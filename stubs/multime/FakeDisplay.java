/*
 * Stand-in for the MultiME host's display: the guest's screens go to the phone's real Display.
 */
package multime;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class FakeDisplay
{
	private final Display display;

	private FakeDisplay(Display display)
	{
		this.display = display;
	}

	public static FakeDisplay getDisplay(FakeMIDlet midlet)
	{
		return new FakeDisplay(Display.getDisplay(MultiME.host));
	}

	public Displayable getCurrent()
	{
		return display.getCurrent();
	}

	public void setCurrent(Displayable d)
	{
		display.setCurrent(d);
	}

	/**
	 * MicroEmulator shows an alert at once but other screens through its event queue;
	 * the host keeps the guest's order by queueing the alert too
	 */
	public void setCurrent(final Alert alert, final Displayable next)
	{
		display.callSerially(new Runnable()
		{
			public void run()
			{
				display.setCurrent(alert, next);
			}
		});
	}

	public void callSerially(Runnable r)
	{
		display.callSerially(r);
	}

	public boolean vibrate(int duration)
	{
		return display.vibrate(duration);
	}

	public boolean flashBacklight(int duration)
	{
		return display.flashBacklight(duration);
	}
}
