package agent;

import multime.MultiME;

public class VibrateHelper
{
    public static void vibrate()
    {
        JAgent.display.vibrate(500);
    }

    public static void staticSuperCleaningRoutine() {}
    public static void staticClinitSuperClone() {MultiME.classLoaded("agent.p");}
    static {MultiME.classLoaded("agent.p");}
}
