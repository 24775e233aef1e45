package agent;

import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import lib.store.KeyState;
import multime.MultiME;

/**
 * The MRIM session: redirector, login and the server's packets
 */
public class Session
{
	static
	{
		MultiME.classLoaded("agent.Session");
	}

	/** 0 offline, 1 online, 2 away, 3 invisible */
	static int status = 0;

	static SocketClient connection = null;

	/** 1 asking the redirector, 2 binary protocol */
	static int mode = 1;

	/** USER_INFO of the server */
	static Hashtable params = new Hashtable();

	/** New mails as "from|subject" */
	static Vector mails = new Vector();

	static String password = "";

	private static int sequence = 0;

	private static boolean loggedIn = false;

	private static TimerTask pingTask = null;

	/** From HELLO_ACK, ms */
	private static int pingPeriod = 30000;

	public static void connect()
	{
		if (status == 0)
			status = 1;
		mode = 1;
		loggedIn = false;
		mails.removeAllElements();
		Traffic.sent = 0;
		Traffic.received = 0;
		Display.setStatus("Соединение");
		Display.setProgress(0);
		connection = new SocketClient();
		connection.connect(KeyState.getString(AgentScreens.KEY_HOST, "mrim.mail.ru") + ":" + KeyState.getString(AgentScreens.KEY_PORT, "2042"));
	}

	public static void disconnect()
	{
		if (pingTask != null)
			pingTask.cancel();
		pingTask = null;
		if (connection != null)
			connection.disconnect();
		connection = null;
		loggedIn = false;
		status = 0;
		ContactManager.setAllStates(0);
	}

	public static boolean isConnected()
	{
		return loggedIn;
	}

	public static synchronized int nextId()
	{
		return ++sequence;
	}

	/**
	 * The redirector's answer "host:port": connect there
	 */
	public static void dispatchText(String address)
	{
		connection.disconnect();
		mode = 2;
		connection = new SocketClient();
		connection.connect(address);
	}

	private static int wireStatus()
	{
		return status == 3 ? 0x80000003 : status;
	}

	public static void dispatch(SearchRequest packet)
	{
		byte[] data = packet.payload;
		switch (packet.requestType)
		{
		case 0x1002: // HELLO_ACK: login
			Display.setProgress(30);
			Display.setStatus("Авторизация");
			pingPeriod = ByteUtil.readInt(data, 0) * 1000;
			String agent = JAgent.appTitle;
			SearchRequest login = new SearchRequest(0x1038);
			login.payload = new byte[16 + AgentScreens.userLogin.length() + password.length() + agent.length()];
			int pos = 4 + ByteUtil.writeString(login.payload, 0, AgentScreens.userLogin);
			pos += 4 + ByteUtil.writeString(login.payload, pos, password);
			ByteUtil.writeInt(login.payload, pos, wireStatus());
			ByteUtil.writeString(login.payload, pos + 4, agent);
			connection.send(login);
			break;

		case 0x1004: // LOGIN_ACK
			loggedIn = true;
			pingTask = new TaskTimer(TaskTimer.TASK_PING);
			JAgent.getTimer().schedule(pingTask, pingPeriod, pingPeriod);
			Display.setProgress(50);
			Display.setStatus("Контакт-лист");
			break;

		case 0x1005: // LOGIN_REJ
			disconnect();
			AgentScreens.showMainMenu();
			AgentScreens.showAlert("Вход отклонен", ByteUtil.readString(data, 4, ByteUtil.readInt(data, 0)));
			break;

		case 0x1015: // USER_INFO
			for (int i = 0; i + 4 <= data.length;)
			{
				String key = ByteUtil.readString(data, i + 4, ByteUtil.readInt(data, i));
				i += 4 + key.length();
				String value = ByteUtil.readString(data, i + 4, ByteUtil.readInt(data, i));
				i += 4 + value.length();
				params.put(key, value);
			}
			break;

		case 0x1037: // CONTACT_LIST2
			ContactManager.load(data);
			break;

		case 0x100F: // USER_STATUS
			ContactManager.setContactState(ByteUtil.readString(data, 8, ByteUtil.readInt(data, 4)), ByteUtil.readInt(data, 0));
			break;

		case 0x1009: // MESSAGE_ACK
			MessageManager.handleIncoming(data);
			break;

		case 0x1012: // MESSAGE_STATUS
			MessageManager.handleMessageAck(packet.requestId, ByteUtil.readInt(data, 0));
			break;

		case 0x101D: // OFFLINE_MESSAGE_ACK
			MessageManager.handleOfflineMessage(data);
			break;

		case 0x101A: // ADD_CONTACT_ACK
			MessageManager.handleAddContactResult(ByteUtil.readInt(data, 0), ByteUtil.readInt(data, 4));
			break;

		case 0x101C: // MODIFY_CONTACT_ACK
			MessageManager.handleModifyContactResult(ByteUtil.readInt(data, 0));
			break;

		case 0x1028: // ANKETA_INFO
			SearchController.handleSearchResponse(data);
			break;

		case 0x1040: // SMS_ACK
			MessageManager.handleSmsStatus(ByteUtil.readInt(data, 0));
			break;

		case 0x1048: // NEW_MAIL
			String from = ByteUtil.readString(data, 8, ByteUtil.readInt(data, 4));
			int subject = 8 + from.length();
			mails.addElement(from + "|" + ByteUtil.readString(data, subject + 4, ByteUtil.readInt(data, subject)));
			params.put("MESSAGES.UNREAD", String.valueOf(ByteUtil.readInt(data, 0)));
			if (JAgent.display.getCurrent() == AgentScreens.contactList)
				AgentScreens.showContactList(false);
			break;
		}
	}

	public static void staticSuperCleaningRoutine()
	{
		connection = null;
		params = null;
		mails = null;
		pingTask = null;
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("agent.Session");
		status = 0;
		mode = 1;
		params = new Hashtable();
		mails = new Vector();
		password = "";
		loggedIn = false;
	}
}
