package agent;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import lib.store.KeyState;
import multime.MultiME;

/**
 * The account form: login and password, kept as the config under option 10
 */
public class AccountSettings implements CommandListener
{
	static
	{
		MultiME.classLoaded("agent.AccountSettings");
	}

	private static Form form = null;

	public static void show()
	{
		form = new Form("Учетная запись");
		form.append(new TextField("Логин", AgentScreens.userLogin, 50, TextField.EMAILADDR));
		form.append(new TextField("Пароль", Session.password, 30, TextField.PASSWORD));
		form.addCommand(AgentScreens.backCommand);
		form.addCommand(AgentScreens.saveCommand);
		form.setCommandListener(new AccountSettings());
		JAgent.display.setCurrent(form);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (MultiME.previewCommandAction(this, c, d))
			return;
		if (c == AgentScreens.saveCommand)
		{
			String config = ((TextField) form.get(0)).getString() + "\n" + ((TextField) form.get(1)).getString();
			KeyState.setString(10, Encoder.encode(config.getBytes()));
			KeyState.save();
			ByteUtil.parse(config);
		}
		form = null;
		AgentScreens.showSettings();
	}

	public static void staticSuperCleaningRoutine() {}
	public static void staticClinitSuperClone() {MultiME.classLoaded("agent.AccountSettings");}
}
