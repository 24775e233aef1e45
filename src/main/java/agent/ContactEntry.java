package agent;

import multime.MultiME;

/**
 * A group of the contact list
 */
public class ContactEntry
{
    int id = 0;

    int flags = 0;

    String label;

    int contactCount = 0;

    int onlineCount = 0;

    boolean expanded = true;

    public ContactEntry(int groupId, int groupFlags, String name)
    {
        id = groupId;
        flags = groupFlags;
        label = name;
    }

    /**
     * Deserialize
     */
    public ContactEntry(String line)
    {
        int pos = 0;
        int delimeterPos = line.indexOf('|', pos);

        label = line.substring(pos, delimeterPos++);
        id = Integer.parseInt(line.substring(delimeterPos));
    }

    public String serialize()
    {
        StringBuffer line = new StringBuffer(label).append('|').append(id);
        return line.toString();
    }

    public static void staticSuperCleaningRoutine() {}
    public static void staticClinitSuperClone() {MultiME.classLoaded("agent.s");}
    static {MultiME.classLoaded("agent.s");}
}
