package agent;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

import multime.MultiME;

/**
 * Tasks runner.
 */
public class TaskTimer extends TimerTask implements TaskAction
{
    public static final int TASK_SEND_STATUS = 1;
    /** Order repaint */
    public static final int TASK_REPAINT = 2;
    public static final int TASK_CLEAR_FLAG = 3;
    public static final int TASK_RESET_VIEW = 4;
    public static final int TASK_SHOW_NAME = 5;
    public static final int TASK_SEND_NAME = 6;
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
        case TASK_CLEAR_FLAG:
            if (Display.refreshPending)
            {
                Display.refreshPending = false;
                Display.rebuild();
            }
            break;

        case TASK_REPAINT:
            Canvas c = Display.getScreen();
            c.repaint();
            break;

        case TASK_SEND_STATUS:
            SearchRequest presenceUpdate = new SearchRequest(4102);
            Session.connection.send(presenceUpdate);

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

        case TASK_RESET_VIEW:
            JAgent.settings.setLight(0);
            break;

        // Send the current contact's name
        case TASK_SEND_NAME:
            SearchRequest nameRequest = new SearchRequest(4104);
            byte[] content = new byte[16 + AgentScreens.currentContact.email.length() + 1];
            ByteUtil.writeInt(content, 0, 1024);
            ByteUtil.writeString(content, 4, AgentScreens.currentContact.email);
            ByteUtil.writeString(content, 8 + AgentScreens.currentContact.email.length(), " ");
            ByteUtil.writeInt(content, 13 + AgentScreens.currentContact.email.length(), 0);
            nameRequest.payload = content;
            Session.connection.send(nameRequest);

            break;
        }
    }

    public static void staticSuperCleaningRoutine() {}
    public static void staticClinitSuperClone() {MultiME.classLoaded("agent.l");}
    static {MultiME.classLoaded("agent.l");}
}
