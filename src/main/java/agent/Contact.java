package agent;

import java.util.Hashtable;
import java.util.Vector;

import lib.common.KeyStore;
import lib.store.KeyState;
import multime.MultiME;

/**
 * A contact of the list with its chat
 */
public class Contact
{
	static
	{
		MultiME.classLoaded("agent.Contact");
	}

	int id;

	String email = "";

	String nick = "";

	int status = 0;

	/** Server flags; bit 1: not authorized, 0x1000000: asks us for authorization */
	int flags = 0;

	/** 4 invisible, 8 visible, 16 ignore */
	int listFlags = 0;

	int groupId = 0;

	/** Comma separated */
	String phones = "";

	long typingTime = 0;

	boolean pending = false;

	/** The chat's lines */
	Vector messages = new Vector();

	int messageCount = 0;

	/** Message texts by local id */
	private Hashtable texts = new Hashtable();

	public Contact(int id)
	{
		this.id = id;
	}

	/**
	 * Deserialize
	 */
	public Contact(String line)
	{
		String[] fields = split(line, 7);
		id = Integer.parseInt(fields[0]);
		email = fields[1];
		nick = fields[2];
		groupId = Integer.parseInt(fields[3]);
		phones = fields[4];
		flags = Integer.parseInt(fields[5]);
		listFlags = Integer.parseInt(fields[6]);
	}

	public String serialize()
	{
		return new StringBuffer().append(id).append('\n').append(email).append('\n').append(nick).append('\n').append(groupId)
			.append('\n').append(phones).append('\n').append(flags).append('\n').append(listFlags).toString();
	}

	private static String[] split(String line, int count)
	{
		String[] fields = new String[count];
		int pos = 0;
		for (int i = 0; i < count - 1; i++)
		{
			int end = line.indexOf('\n', pos);
			fields[i] = line.substring(pos, end);
			pos = end + 1;
		}
		fields[count - 1] = line.substring(pos);
		return fields;
	}

	private void addText(int color, String label, String text)
	{
		texts.put(new Integer(messageCount), text);
		ItemListCanvas.wrapIntoItems(messages, color, label, text, messageCount++, KeyState.getBoolean(AgentScreens.KEY_SMALL_FONT, false), KeyState.getBoolean(AgentScreens.KEY_SMILEYS, false));
	}

	public void addMessage(MessageManager m, boolean incoming)
	{
		synchronized (this)
		{
			if (incoming)
				m.text = MessageManager.tagsToSmileys(m.text);
			if (m.time.length() == 0)
				m.time = ByteUtil.getTime();
			m.localId = messageCount;
			addText(incoming ? ItemListCanvas.colorMarker : ItemListCanvas.colorHighlight, m.status + m.time + " " + (incoming ? nick : "Я") + ": ", m.text);
		}
		if (!incoming)
			return;
		boolean chatShown = JAgent.display.getCurrent() == AgentScreens.chatScreen && AgentScreens.currentContact == this;
		if (!chatShown)
			pending = true;
		if (m.status == '?')
			flags |= 0x1000000;
		SoundPlayer.playSound(0);
		if (chatShown)
			AgentScreens.showChat(true);
		else if (JAgent.display.getCurrent() == AgentScreens.contactList)
			AgentScreens.showContactList(true);
	}

	private ListPart getLabel(int localId)
	{
		for (int i = 0; i < messages.size(); i++)
		{
			ListItem item = (ListItem) messages.elementAt(i);
			if (item.groupId == localId)
				return (ListPart) item.parts.elementAt(0);
		}
		return null;
	}

	public void setMessageStatus(int localId, char status)
	{
		ListPart label = getLabel(localId);
		if (label != null)
			label.text = status + label.text.substring(1);
	}

	public String getMessage(int localId)
	{
		return (String) texts.get(new Integer(localId));
	}

	private KeyStore historyStore()
	{
		return new KeyStore(AgentScreens.storePrefix + "H" + id);
	}

	/**
	 * Keeps the last messages; an empty chat (not opened, or only cleared) leaves the kept ones as they are
	 */
	public synchronized void persist()
	{
		if (messageCount == 0)
			return;
		int size = KeyState.getInt(AgentScreens.KEY_HISTORY_SIZE, 6);
		int first = messageCount - size < 0 ? 0 : messageCount - size;
		String[] data = new String[messageCount - first];
		for (int i = first; i < messageCount; i++)
		{
			ListPart label = getLabel(i);
			if (label != null)
				data[i - first] = label.color + "\n" + label.text + "\n" + getMessage(i);
		}
		historyStore().save(data);
	}

	public synchronized void loadHistory()
	{
		String[] data = historyStore().load();
		if (data == null)
			return;
		for (int i = 0; i < data.length; i++)
		{
			String[] fields = split(data[i], 3);
			addText(Integer.parseInt(fields[0]), fields[1], fields[2]);
		}
	}

	public synchronized void clearHistory()
	{
		messages.removeAllElements();
		texts.clear();
		messageCount = 0;
		historyStore().save(new String[0]);
	}

	public static void staticSuperCleaningRoutine() {}
	public static void staticClinitSuperClone() {MultiME.classLoaded("agent.Contact");}
}
