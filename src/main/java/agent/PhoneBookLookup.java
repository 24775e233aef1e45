package agent;

import com.motorola.phonebook.PhoneBookRecord;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

public class PhoneBookLookup implements CommandListener {
	private static String[] phoneNumbers = null;
	private static Image typeIcon = null;
	private static ItemListCanvas contactList = null;
	
	public static void showPhoneBook() {
		try {
			PhoneBookRecord record = new PhoneBookRecord();
			contactList = new ItemListCanvas("Справочник",false);
			loadTypeIcon();
			
			int howManyRecords = PhoneBookRecord.getNumberRecords(0) - PhoneBookRecord.getAvailableRecords(0);
			phoneNumbers = new String[howManyRecords];
			
			for (int i=1; i<=howManyRecords;i++) {
				try {
					record.getRecord(i,0);
				}catch(Exception e){
					MultiME.out.println(e.getMessage());
					continue;
				}
				int recType = record.type;
				if (recType<7){
					
					contactList.addTextItem(recType,record.name,i-1);
					phoneNumbers[i-1]=record.telNo;
				}
			}
			
			contactList.addCommand(new Command("Назад", Command.BACK, 1));
			contactList.setLeftCommand(new Command("OK", Command.OK, 1));
			contactList.setCommandListener(new PhoneBookLookup());
			contactList.currentImage = typeIcon;
			contactList.show();
		} catch (Exception e) {
			MultiME.out.println("Lookup: "+e.getMessage());
		}			
	}
	
	public static void loadTypeIcon()
	{
		try
		{
			typeIcon = MultiME.createImage("/res/types.png", "agent.m");
		}
		catch (IOException ignore)
		{
			MultiME.out.println("No file: res/types.png");
		}
	}
	
	public void commandAction(Command c, Displayable d) {
		if (MultiME.previewCommandAction(this, c, d)) return;
		if (c.getCommandType()==Command.OK && phoneNumbers.length>0) {
			MultiME.out.println(phoneNumbers[contactList.getSelectedGroup()]);
			String number = phoneNumbers[contactList.getSelectedGroup()];
			int j=0;
			if (number.startsWith("+")) {j=1;};
			((TextField)AgentScreens.smsForm.get(0)).setString(number.substring(j));
		}
		JAgent.display.setCurrent(AgentScreens.smsForm);
		contactList = null;
	}

	public static void staticSuperCleaningRoutine() {phoneNumbers = null;
		typeIcon = null;
		contactList = null;}
	public static void staticClinitSuperClone() {MultiME.classLoaded("agent.m");
	

		phoneNumbers = null;
		typeIcon = null;
		contactList = null;}
	static {MultiME.classLoaded("agent.m");
	

		phoneNumbers = null;
		typeIcon = null;
		contactList = null;}
}
