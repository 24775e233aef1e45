/*
 * One list row: an ordered run of parts, each either an icon index into an image strip or a
 * coloured text, plus a group id and a background colour. The height is cached and worked out from
 * the chosen font and smileySize. paintItem lays the parts out left to right, centring them
 * vertically, and returns the next row's top.
 */
package agent;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public class ListItem {
	/**
	 * ListPart entries, drawn in insertion order.
	 */
	Vector parts = new Vector();
	int background = 0xffffff;
	int groupId;
	boolean customFont = false;
	/**
	 * Cached row height; 0 means it has not been computed yet.
	 */
	private int height = 0;
	static {
		MultiME.classLoaded("agent.z");
	}
	/**
	 * An icon of -1 or a null text adds no part.
	 */
	public ListItem(int icon, String text, int color, int aGroupId) {
		addImage(icon);
		addText(text, color);
		groupId = aGroupId;
	}
	public ListItem(int aGroupId) {
		groupId = aGroupId;
	}
	public void addImage (int imageIndex) {
		if (imageIndex != -1) {
			ListPart part = new ListPart();
			part.imageIndex = imageIndex;
			parts.addElement(part);
			updateHeight();
		}
	}
	public void addText(String text, int textColor) {
		if (text != null) {
			ListPart part = new ListPart();
			part.imageIndex = -1;
			part.text = text;
			part.color = textColor;
			parts.addElement(part);
			updateHeight();
		}
	}
	public void setBackground(int color) {
		background = color;
	}

	/**
	 * Resetting the height makes the next getHeight recompute it with the other font.
	 */
	public void setCustomFont(boolean value) {
		customFont = value;
		height = 0;
	}

	public int getHeight() {
		if (height == 0) updateHeight();
		return height;
	}

	/**
	 * Font height, raised to smileySize when any icon part exists and capped at smileySize when
	 * fixedItemHeight is set. Example with smileySize 16: a 14-pixel font gives 14 for text only
	 * and 16 with an icon; a 20-pixel font gives 16 either way.
	 */
	private void updateHeight() {
		if (customFont) height = JAgent.fontSet.getHeight();
		else height = Font.getDefaultFont().getHeight();
		try {
			for (int i = 0; i < parts.size(); i++) if (((ListPart)parts.elementAt(i)).imageIndex != -1)
				if (ItemListCanvas.smileySize > height) height = ItemListCanvas.smileySize;
		} catch (Exception ex) {}
		
		if (ItemListCanvas.fixedItemHeight && ItemListCanvas.smileySize < height)
			height = ItemListCanvas.smileySize;
	}

	/**
	 * Fills the background across the row, then draws each part: an icon by shifting the strip
	 * left by index times smileySize inside a one-icon clip, and text in the item's font.
	 */
	public int paintItem(Graphics g, Image images, int top, int width, boolean selected, int spacing) {
		int height = getHeight();
		Font sysfont = Font.getDefaultFont();
		int textyoffset = customFont ?  (height - JAgent.fontSet.getHeight()) /2 : (height - sysfont.getHeight()) / 2;
		int x = spacing;
		g.setClip(x - 2, top, width, height);
		g.setColor(background);
		g.fillRect(x - 2, top, width, height);
		if (parts.size() == 0) return 0;
		ListPart part = null;
		for (int i = 0; i < parts.size(); i++) {
			part = (ListPart)parts.elementAt(i);

			if (part.imageIndex != -1) {
				int offsety = (height - ItemListCanvas.smileySize) / 2;
				g.setClip(x, top + offsety, ItemListCanvas.smileySize, ItemListCanvas.smileySize);
				g.drawImage(images, -part.imageIndex*ItemListCanvas.smileySize + x, top + offsety, Graphics.LEFT | Graphics.TOP);
				x += ItemListCanvas.smileySize + 2;
			} else {
				g.setClip(x, top, width - x, height);
				int textStyle = ItemListCanvas.STYLE_PLAIN;
				// Under the custom font the colour picks the style: colorSelected is bold and
				// colorMarker is framed.
				if (part.color == ItemListCanvas.colorSelected) textStyle = ItemListCanvas.STYLE_BOLD;
				else if (part.color == ItemListCanvas.colorMarker) textStyle = ItemListCanvas.STYLE_FRAME;
				if (customFont) {
					JAgent.fontSet.drawString(g, x, top + textyoffset, part.text, textStyle);
					x += JAgent.fontSet.getStringWidth(part.text);
				} else {
					// With the system font, selected rows draw all their text in colorText.
					if (!selected) g.setColor(part.color);
					else g.setColor(ItemListCanvas.colorText);
					g.drawString(part.text, x, top + textyoffset, Graphics.LEFT | Graphics.TOP);
					x += sysfont.stringWidth(part.text);
				}
			}
		}
		return top + height;
	}
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.z");
	}
	public static void staticSuperCleaningRoutine() {
	}
}
