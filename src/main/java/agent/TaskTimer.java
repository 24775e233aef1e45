package agent;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

import multime.MultiME;

/**
 * Tasks runner.
 */
public class TaskTimer extends TimerTask implements TaskAction
{
    public static final int TASK_PING = 1;
    /** Order repaint */
    public static final int TASK_REPAINT = 2;
    public static final int TASK_HIDE_HINT = 3;
    public static final int TASK_LIGHT_OFF = 4;
    public static final int TASK_SHOW_NAME = 5;
    public static final int TASK_SEND_TYPING = 6;
    public static final int TASK_SPARE = 7;

    private int taskType;

    public TaskTimer(int type)
    {
        taskType = type;
    }

    public void run()
    {
        switch (taskType)
        {
        case TASK_HIDE_HINT:
            if (Display.hintShown)
            {
                Display.hintShown = false;
                Display.rebuild();
            }
            break;

        case TASK_REPAINT:
            Canvas c = Display.getScreen();
            c.repaint();
            break;

        case TASK_PING:
            SearchRequest ping = new SearchRequest(4102);
            Session.connection.send(ping);

            if (JAgent.display.getCurrent() == AgentScreens.contactList)
            {
                AgentScreens.showContactList(true);
            }
            else if (JAgent.display.getCurrent() == AgentScreens.chatScreen)
            {
                AgentScreens.chatScreen.setHeaderText(
                    AgentScreens.currentContact.nick,
                    AgentScreens.getContactImage(AgentScreens.currentContact));
                AgentScreens.chatScreen.requestRepaintRegion();
            }

            break;

        case TASK_LIGHT_OFF:
            JAgent.settings.setLight(0);
            break;

        // Tell the current contact that we are typing
        case TASK_SEND_TYPING:
            SearchRequest typingNotice = new SearchRequest(4104);
            byte[] content = new byte[16 + AgentScreens.currentContact.email.length() + 1];
            ByteUtil.writeInt(content, 0, 1024);
            ByteUtil.writeString(content, 4, AgentScreens.currentContact.email);
            ByteUtil.writeString(content, 8 + AgentScreens.currentContact.email.length(), " ");
            ByteUtil.writeInt(content, 13 + AgentScreens.currentContact.email.length(), 0);
            typingNotice.payload = content;
            Session.connection.send(typingNotice);

            break;
        }
    }

    public static void staticSuperCleaningRoutine() {}
    public static void staticClinitSuperClone() {MultiME.classLoaded("agent.l");}
    static {MultiME.classLoaded("agent.l");}
}
