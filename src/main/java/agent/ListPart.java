package agent;

import multime.MultiME;

/**
 * One piece of a list item: an icon or a text in its color
 */
public class ListPart
{
	int imageIndex = -1;

	String text;

	int color;

	public static void staticSuperCleaningRoutine() {}
	public static void staticClinitSuperClone() {MultiME.classLoaded("agent.ListPart");}
	static {MultiME.classLoaded("agent.ListPart");}
}
