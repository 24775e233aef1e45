package agent;

import multime.MultiME;

class Selection
{
    int offset = 0;

    int selectedIndex = -1;

    String selectedText = null;

    public static void staticSuperCleaningRoutine() {}
    public static void staticClinitSuperClone() {MultiME.classLoaded("agent.o");}
    static {MultiME.classLoaded("agent.o");}
}
