package agent;

import multime.MultiME;

/**
 * Contact to serialize
 */
public class ContactEntry
{
    int type = 0;

    int position = 0;

    String label;

    int count = 0;

    int extra = 0;

    boolean enabled = true;

    public ContactEntry(int imageIndex, int scheduledIndex, String labelText)
    {
        type = imageIndex;
        position = scheduledIndex;
        label = labelText;
    }

    /**
     * Deserialize
     */
    public ContactEntry(String line)
    {
        int pos = 0;
        int delimeterPos = line.indexOf('|', pos);

        label = line.substring(pos, delimeterPos++);
        type = Integer.parseInt(line.substring(delimeterPos));
    }

    public String serialize()
    {
        StringBuffer line = new StringBuffer(label).append('|').append(type);
        return line.toString();
    }

    public static void staticSuperCleaningRoutine() {}
    public static void staticClinitSuperClone() {MultiME.classLoaded("agent.s");}
    static {MultiME.classLoaded("agent.s");}
}
