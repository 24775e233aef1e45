/*
 * A scrolling list screen: each row is a ListItem of icons and coloured text, and the canvas
 * tracks a selected index and the window of rows that fit below an optional header. Rows come from
 * single add calls or from wrapIntoItems, which splits text into rows by measured width and can
 * turn smiley codes into icon parts. Key events go to MultiME; __keyPressed and __keyRepeated map
 * keys to hotkey actions or to handleAction, which moves the selection through selectItem. Both
 * then call requestRepaint, which schedules run. paint draws the header, a scrollbar, the visible
 * rows and a dotted frame around the selected row or group.
 */
package agent;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.common.KeyStore;
import lib.store.KeyState;
import multime.MultiME;
import multime.misc.PublicKeys;

public class ItemListCanvas extends Canvas implements Runnable, PublicKeys {
	public static final int SCROLLBAR_WIDTH = 4;
	/**
	 * Navigation modes held in navMode. MODE_ITEM moves and frames one row. MODE_PAGE and
	 * MODE_GROUP frame every visible row of the selected group, and MODE_GROUP also turns
	 * left/right into cmdPrev/cmdNext. MODE_NONE scrolls the window and draws no frame.
	 */
	public static final int MODE_ITEM = 0;
	public static final int MODE_PAGE = 1;
	public static final int MODE_GROUP = 2;
	public static final int MODE_NONE = -1;
	/**
	 * Styles passed to the custom font's drawString by ListItem.paintItem: bold for parts coloured
	 * colorSelected, frame for colorMarker, plain otherwise.
	 */
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_FRAME = 2;
	static {
		MultiME.classLoaded("agent.y");
	}
	/**
	 * handleAction sends these straight to the stored listener in MODE_GROUP; addCommand never
	 * registers them.
	 */
	static Command cmdNext = new Command("Следующий", Command.ITEM, 1);
	static Command cmdPrev = new Command("Предыдущий", Command.ITEM, 1);
	public static int colorSelected = 0xdd0000;
	public static int colorHighlight = 0x00dd00;
	public static int colorMarker = 0xdd;
	public static int colorText = 0x0;
	public static int colorBackground = 0xFFFFFF;
	public static int colorScrollTrack = 0xFFEE88;
	public static int colorScrollThumb = 0xFFBB44;
	/**
	 * Selection captured at the start of __keyPressed; handleAction compares it with the new
	 * selection to detect a change of group.
	 */
	private int lastIndex = 0;
	/**
	 * The same numbers that handleAction passes to runHotkeyAction for left and right outside
	 * MODE_GROUP.
	 */
	public static final int KEY_PAGE_UP = 7;
	public static final int KEY_PAGE_DOWN = 8;
	/**
	 * Nine key settings, filled by loadKeys from the store or from defaultKeyCodes, and written
	 * back by saveKeys one string per slot.
	 */
	public static int[] keyCodes = new int[9];

	static Image backgroundImage = null;

	Vector commandList = new Vector();
	Command softLeftCommand = null;
	Command softRightCommand = null;
	CommandListener commandListener;
	Vector items = new Vector();
	ListCallback selectionListener = null;
	ListItem header ;
	/**
	 * Static because wrapIntoItems is static and measures rows against it; it holds the width of
	 * the most recently constructed canvas.
	 */
	static int canvasWidth;
	/**
	 * selected indexes items, firstVisible is the top row drawn, and visibleCount is how many rows
	 * from firstVisible fit, as set by computeVisible.
	 */
	int selected;
	int firstVisible;
	int visibleCount;
	/**
	 * When true, ListItem caps row heights at smileySize.
	 */
	public static boolean fixedItemHeight = true;

	static boolean smileysEnabled = false;
	public static int smileySize = 16;
	protected int	navMode = MODE_ITEM;
	/**
	 * Whether moving past either end jumps to the other end instead of stopping.
	 */
	protected boolean wrapAround = true;
	/**
	 * The last state passed to activate other than 2; in state 1, key presses stop the settings
	 * timer.
	 */
	public int focusState = 0;
	protected int height = 0, width = 0;
	protected boolean paused = false;
	public static Image iconsImage = null;
	public static Image smileysImage = null;
	/**
	 * Copies the static reference when the object is built, so a later loadImages does not reach
	 * canvases that already exist; the header always uses iconsImage.
	 */
	public Image currentImage = iconsImage;
	/**
	 * Rectangle {x, y, w, h} for the next run call, or null for a full repaint.
	 */
	private int[] repaintRegion;
	public static String smileyCodes[] = {
		":)", ";)", ":-))", ";-P", "8-)",
		":-D", "}:o)", "$-)", ":-'", ":-(",
		"8-(", ":'(", ":''()", "S:-o", "(:-o",
		"8-0",	"8-[o]", "):-p", "):-(", "):-$",
		"):-D", ":-E", ":devil:", ":vampire:", ":-][",
		":-|", "B-j", ":~o", "(_I_)", ":heart:",
		":-*", ":sleepy:", ":cool:", ":viva:", ":ok:",
		":yo:", ":yo2:", ":suxx:", ":think:", ":figu:",
		":kulak:", ":fuck:"
	};
	/**
	 * Shared list of int[2] {start position, index in smileyCodes}; findSmileys fills it for one
	 * text and wrapIntoItems drains it as it places icons.
	 */
	private static Vector smileyMatches = new Vector();
	/**
	 * Fallback for loadKeys when the store returns null.
	 */
	private static String[] defaultKeyCodes = {"0", "0", "8","0","0","0","0", "11", "12"};

	/**
	 * Records the width for wrapping, installs a title header with no icon, and caches the size
	 * that paint uses; an exception is printed and leaves later fields unset.
	 */
	public ItemListCanvas(String title, boolean useFullScreen) {
		canvasWidth = getWidth();
		try {
			setFullScreenMode(useFullScreen);
			setHeaderText(title, -1);
			selected = 0;
			firstVisible = 0;
			width = 	getWidth();
			height = 	getHeight();
			currentImage = iconsImage;
		}
		catch (Exception ex) { ex.printStackTrace();}
	}

	/**
	 * The header is painted on colorScrollThumb; a null argument throws here, so use clearHeader
	 * to remove the header.
	 */
	public void setHeader(ListItem aHeader) {
		header = aHeader;
		header.setBackground(colorScrollThumb);
	}
	public void setHeaderText(String aHeader, int iconId) {
		ListItem item = new ListItem(iconId, aHeader, colorText, 0);
		setHeader(item);
	}

	public void clearHeader() {
		header = null;
	}

	public void setMode(int newMode) {
		navMode = newMode;
	}

	public void setWrapAround(boolean wrap) {
		wrapAround = wrap;
	}
	public void setCommandListener(CommandListener l) {
		super.setCommandListener(l);
		commandListener = l;
	}
	/**
	 * selected and firstVisible stay as they are; activate later resets the selection through
	 * selectItem(0) when it is past the end.
	 */
	public void clearItems() {
		try {
			items.removeAllElements();
			visibleCount = 0  ;
		} catch (Exception ex) {}
	}

	public void addItem(ListItem item) {
		items.addElement(item);
	}
	public static void appendItem(Vector aItems, ListItem item) {
		aItems.addElement(item);
	}
	public void addItemWithGroup(int textColor, int icon, String text, int group) {
		ListItem item = new ListItem(icon, text, textColor, group);
		items.addElement(item);
	}
	public void addTextItem(int icon, String text, int group) {
		ListItem item = new ListItem(icon, text, colorText, group);
		items.addElement(item);
	}
	public void addLine(String text, int group) {
		addTextItem(-1, text, group);
	}
	public void addIconOnly(int icon, int group) {
		addTextItem(icon, null, group);
	}
	/* Splits the text into items that fit the canvas width; smiley codes become icons when enabled. */
	public static void wrapIntoItems(Vector aItems, int textColor, String label, String text, int group, boolean customFont, boolean smileys) {
		// leftMargin is the x already used on the current row: 2 pixels plus the label width on
		// the first row, and 2 again on each new row. textColor applies only to the label; wrapped
		// text always uses colorText.
		int leftMargin = 2;
		Font sysFont = Font.getDefaultFont();
		ListItem item = new ListItem(group);
		item.setCustomFont(customFont);
		if (label != null) {
			item.addText(label, textColor);
			
			if (customFont) {
				leftMargin += JAgent.fontSet.getStringWidth(label);
			}
			else {
				leftMargin += sysFont.stringWidth(label);
			}
		}
		if (text == null) return;
		int pos = 0;
		int size = text.length();
		char ch;
		int lineWidth = 0;
		int spacing = 2;
		// With canvasWidth 176 this is 172, so a text row breaks once leftMargin + lineWidth + 4
		// reaches 172.
		int safetyMargin = canvasWidth - 2 - spacing;
		StringBuffer lineBuf = null;
		boolean needBreak = false;
		// Match positions are found once for the whole text; without smileys the shared list is
		// emptied, so findSmileyAt returns null.
		if (smileys) findSmileys(text);
		else smileyMatches.removeAllElements();
		lineBuf = new StringBuffer(); 
		while (pos < size) {
			ch = text.charAt(pos);
			// A line break is consumed and ends the row, and a row with no parts is never added,
			// so consecutive breaks produce no blank rows.
			needBreak = (ch == '\n'  || ch == '\r');
			if (needBreak) pos++;
			else {
				// When a smiley starts here, pending text is first flushed as its own part. The
				// icon is placed if it fits; otherwise the row breaks without advancing pos, and
				// the icon is tried again on the next row.
				int[] smileyMatch = findSmileyAt(pos);
				if (smileyMatch != null) {
					if (lineWidth > 0) {
						item.addText(lineBuf.toString(), colorText);
						lineBuf.setLength(0);
						leftMargin += lineWidth;
						lineWidth = 0;
					}
					if (leftMargin + lineWidth + smileySize + spacing < safetyMargin) {
						item.addImage(smileyMatch[1]);
						pos += smileyCodes[smileyMatch[1]].length();
						leftMargin += spacing + smileySize;
						smileyMatches.removeElement(smileyMatch);
					} else needBreak = true;
				} else {
					// Leading spaces on a row are dropped.
					if (lineBuf.length() != 0 || ch != ' ') {
						lineBuf.append(ch);
					}
					// After each character the whole buffer is measured again, in the same font
					// the row will be drawn with.
					if (customFont) {
						lineWidth = JAgent.fontSet.getStringWidth(lineBuf.toString());
					}
					else lineWidth = sysFont.stringWidth(lineBuf.toString());
					// On overflow, rewind to the last space so the word moves down. Example:
					// buffer "hello wor" with pos at 'r' (8) gives spacePos 5, pos becomes 4, and
					// pos++ gives 5, the space, which is then skipped as leading. With no space
					// the row is cut after the current character.
					if (leftMargin + lineWidth  + 2 * spacing >= safetyMargin) {
						int spacePos = lineBuf.toString().lastIndexOf(' ');
						if (spacePos > 0) {
							pos -= lineBuf.length() - spacePos;
							lineBuf.setLength(spacePos);
						}
						needBreak = true;
					}
					pos++;
				}
			}

			// At a row end: flush the text, add the row only if it has parts, and start a fresh
			// item with the same group and font.
			if (needBreak) { 
				if (lineBuf.length() > 0) {
					item.addText(lineBuf.toString(), colorText);
					lineBuf.setLength(0);
					lineWidth = 0;
				}
				if (item.parts.size() > 0) aItems.addElement(item);
				leftMargin = 2;
				needBreak = false;
				item = new ListItem(group);
				item.setCustomFont(customFont);
			}
		}
		// Remaining text forms the last row.
		if (lineBuf.length() > 0) item.addText(lineBuf.toString(), colorText);
		if (item.parts.size() > 0) aItems.addElement(item);
	}

	/**
	 * These shortcuts use the system font and no smiley conversion.
	 */
	public void addWrapped(int textColor, String label, String text, int group) {
		wrapIntoItems(items, textColor, label, text, group, false, false);
	}
	public void addWrappedDefault(String label, String text, int group) {
		wrapIntoItems(items, colorMarker, label, text, group, false, false);
	}
	public static void wrapIntoVector(Vector aItems, String label, String text, int group) {
		wrapIntoItems(aItems, colorMarker, label, text, group, false, false);
	}
	/**
	 * Each command is kept in commandList and also registered with the Canvas.
	 */
	public void addCommand(Command cmd) {
		commandList.addElement(cmd);
		super.addCommand(cmd);
	}
	public void setRightCommand(Command cmd) {
		addCommand(cmd);
		softRightCommand = cmd;
	}
	/**
	 * The left command is the one that FIRE sends to the listener in __keyPressed.
	 */
	public void setLeftCommand(Command cmd) {
		addCommand(cmd);
		softLeftCommand = cmd;
	}
	/**
	 * Throws if items is empty or selected is out of range.
	 */
	public int getSelectedGroup() {
		return ((ListItem)items.elementAt(selected)  ).groupId;
	}
	/**
	 * Moves the selection and scrolls the window by at most one row. -2 means the last item, with
	 * the window computed upward from it. Past the end it goes to 0 when wrapping, or steps back
	 * one. Below 0 it goes to the last item when wrapping, or steps forward one. Example: with
	 * firstVisible 3 and visibleCount 5, index 8 passes row 7, so firstVisible becomes 4. Any
	 * exception resets to the top.
	 */
	public synchronized void selectItem(int index) {
		try {
			if (index == -2) {
				selected = items.size() - 1;
				computeVisible(true);
				return;
			}
			selected = index;
			if (selected >= items.size()) if (wrapAround) {
				selected = 0;
				firstVisible = 0;
			} else {
				selected--;
			}
			if (selected > (firstVisible+visibleCount) -1) firstVisible++;
			if (selected < 0) if (wrapAround) {
				selectItem(-2);
			} else  {
				selected++;
			}
			if (selected < firstVisible) firstVisible--;
			if (selected == 0) firstVisible = 0;
			computeVisible(false);
		} catch (Exception ex) {
			selected = 0;
			visibleCount = 0;
			firstVisible = 0;
		}
	}
	/**
	 * Selects the last matching item when going backwards or the first when going forwards;
	 * nothing changes if no item has the group.
	 */
	public void selectByGroup(int groupid, boolean backwards) {
		if (backwards) {
			for (int i = items.size()-1; i >= 0; i--) {
				if (getGroupAt(i) == groupid) {
					selectItem(i);
					return;
				}
			}
		} else {
			for (int i = 0; i < items.size(); i++) {
				if (getGroupAt(i) == groupid) {
					selectItem(i);
					return;
				}
			}
		}
	}
	/**
	 * Counts the rows that fit below the header. Backwards walks up from selected and sets
	 * firstVisible to the highest row that still fits. Forwards keeps firstVisible and counts down
	 * from it without looking at the selection. Example backwards with 100 pixels, 16-pixel rows
	 * and selected 9: rows 9 to 4 total 96 and row 3 would reach 112, so firstVisible is 4 and
	 * visibleCount is 6.
	 */
	protected void computeVisible(boolean backwards)  {
		try {
			int pos = selected;
			visibleCount = 0;
			int availableHeight = getHeight() - (header == null ? 0 : header.getHeight());
			int y =0;
			if (backwards) {
				while (pos >= 0) {
					y += ((ListItem)items.elementAt(pos)).getHeight();
					if (y > availableHeight) {
						firstVisible = pos + 1;
						return;
					}
					visibleCount++;
					pos--;
				}
				firstVisible = 0;
			} else {
				for (int i = firstVisible; i < items.size(); i++) {
					y += ((ListItem)items.elementAt(i)).getHeight();
					if (y > availableHeight)
						return;
					visibleCount++;
				}
			}
		} catch (Exception ex) {}
	}
	/**
	 * Schedules a repaint of the header strip only.
	 */
	public void requestRepaintRegion() {
		repaintRegion = new int[]{0, 0, width, header == null ? 0 : header.getHeight()};
		JAgent.display.callSerially(this);
	}
	/**
	 * Clears any pending region so that run repaints everything; run is executed later through the
	 * display's callSerially.
	 */
	public void requestRepaint() {
		repaintRegion = null;
		JAgent.display.callSerially(this);
	}
	/**
	 * A region shorter than four values falls back to a full repaint.
	 */
	public void run() {
		if (repaintRegion == null) repaint();
		else if (repaintRegion.length >= 4) repaint(repaintRegion[0], repaintRegion[1], repaintRegion[2], repaintRegion[3]);
		else repaint();
	}
	/**
	 * The scrollbar thumb length is the visible share of the list. Example: h 100, 6 of 30 rows
	 * visible, selected 15 gives a thumb 20 high starting 41 pixels below the header. Exceptions,
	 * such as with an empty list, are swallowed and leave whatever was already drawn.
	 */
	public void paint(Graphics g) {
		try {
			int spacing = 2;
			int y = 0;
			g.setColor(colorBackground);
			g.setClip(0,0, width, height);
			g.fillRect(0, 0, width, height);
			int selFirst = -1;
			int selLast = -1;
			int h = height;
			if (header != null) {
				y = header.paintItem(g, iconsImage,y, width, false, spacing);
				h -= header.getHeight();
			}
			// Rows stop short of the scrollbar strip.
			int itemWidth = width - SCROLLBAR_WIDTH;
			g.setClip(0,0, width, height);
			int scrollHeight = h * visibleCount / items.size();
			g.setColor(colorScrollThumb);
			g.drawLine(width - SCROLLBAR_WIDTH, y, width - SCROLLBAR_WIDTH, y + h - 1);
			g.fillRect(width-2, y + 1 + (h - scrollHeight) * selected / items.size(), 2, scrollHeight);
			int selGroup = ((ListItem)items.elementAt(selected)).groupId;
			boolean isSelected;
			// Item mode marks only the selected row; page and group modes mark every row of the
			// selected group; MODE_NONE marks none.
			for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
				isSelected = false;
				ListItem item = (ListItem)items.elementAt(i);
				if (navMode == MODE_ITEM) {
					isSelected = (i == selected);
				} else {
					if (navMode != MODE_NONE)
						isSelected = selGroup == item.groupId;
				}
				// selFirst and selLast hold the y range of the first run of marked rows; a run
				// that reaches the last visible row ends at the final y.
				if (isSelected && selFirst == -1) {
					selFirst = y;
				}
				if (!isSelected && selFirst != -1 && selLast == -1) {
					selLast = y;
				}
				y = item.paintItem(g, currentImage, y, itemWidth, isSelected, spacing);
			}
			if (navMode != MODE_NONE) {
				if (selLast == -1) selLast = y;
				g.setClip(0,0, width, height);

				g.setColor(colorText);
				g.setStrokeStyle(Graphics.DOTTED);
				g.drawRoundRect(0,selFirst, itemWidth - spacing, selLast-selFirst-1, 5,5);
			}
		} catch (Exception ex) { }
	}
	public void keyPressed(int code) {
		MultiME.globalKeyPressed(this, code); }

	public void keyRepeated(int code) {
		MultiME.globalKeyRepeated(this, code); }

	public int getGroupAt(int pos) {
		return ((ListItem)items.elementAt(pos)).groupId;
	}
	/**
	 * Turns a game action into navigation. If the group under the selection then differs from the
	 * group at lastIndex, it tells the listener the old group is deselected and the new one is
	 * selected.
	 */
	private void handleAction(int action) {
		switch(action) {
			case UP:
				// MODE_ITEM steps one row; MODE_NONE selects the row above the window, which
				// scrolls it up by one.
				if (navMode == MODE_ITEM) selectItem(selected - 1);
				else if (navMode == MODE_NONE) selectItem(firstVisible - 1);
				else if (items.size() == 0) break;
				else {
					// If the top visible row is in another group, jump to the last item whose id
					// is one less than the selected group's; otherwise select the row above the
					// window.
					if (getGroupAt(firstVisible) != getGroupAt(selected))
						selectByGroup(getSelectedGroup() - 1, true);
					else selectItem(firstVisible - 1);
				}
				break;
			case DOWN:
				if (navMode == MODE_ITEM) selectItem(selected + 1);
				else if (navMode == MODE_NONE) selectItem(firstVisible + visibleCount);
				else if (items.size() == 0) break;
				else {
					// Mirror of UP: the first item of the group with the next id, or else the row
					// just below the window.
					if (getGroupAt(firstVisible + visibleCount - 1) != getGroupAt(selected))
						selectByGroup(getSelectedGroup() + 1, false);
					else selectItem(firstVisible + visibleCount);
				}
				break;
			case LEFT:
				// In group mode the command goes to the stored listener, which must be set;
				// otherwise hotkeys 7 and 8 run.
				if (navMode == MODE_GROUP) {
					commandListener.commandAction(cmdPrev, this);
				} else {
					AgentScreens.runHotkeyAction(7);
				}
				break;
			case RIGHT:
				if (navMode == MODE_GROUP) {
					commandListener.commandAction(cmdNext, this);
				} else {
					AgentScreens.runHotkeyAction(8);
				}
				break;
		}
		// The listener is called only while lastIndex is still a valid index.
		if (selectionListener != null)
			if (items.size() > lastIndex)
				if ( ((ListItem)items.elementAt(lastIndex)).groupId != ((ListItem)items.elementAt(selected)).groupId) {
					selectionListener.onChoice(this, ((ListItem)items.elementAt(lastIndex)).groupId, false);
					selectionListener.onChoice(this, ((ListItem)items.elementAt(selected)).groupId, true);
				}

	}
	/**
	 * While paused, activate and __keyPressed do nothing.
	 */
	public void pause() {
		paused = true;
	}
	public void resume() {
		paused = false;
	}
	public void show() {
		activate(0);
	}
	/**
	 * Resets a selection that is past the end and fills an empty window. It then either makes this
	 * canvas current and announces the selected group (any failure, such as no listener, is
	 * ignored), or repaints if it is already current. State 2 leaves focusState unchanged; state 1
	 * also stops the settings timer.
	 */
	public void activate(int newState) {
		if (paused) return;
		if (selected >= items.size()) selectItem(0);
		if (visibleCount == 0) computeVisible(false);
		if (JAgent.display.getCurrent() != this) {
			JAgent.display.setCurrent(this);
			try { selectionListener.onChoice(this, ((ListItem)items.elementAt(selected)).groupId, true);
			} catch (Exception ex) { }
		}
		else requestRepaint();
		if (newState != 2) {
			focusState = newState;
			if (newState == 1) JAgent.settings.stopTimer();
		}
	}
	/**
	 * Changing the flag discards any pending matches.
	 */
	public static void setSmileysEnabled(boolean v) {
		if (smileysEnabled != v) {
			smileysEnabled = v;
			smileyMatches.removeAllElements();
		}
	}
	public void setSelectionListener(ListCallback listener) {
		this.selectionListener = listener;
	}
	public static String getSmileyCode(int smile) {
		return smileyCodes[smile];
	}
	/**
	 * Records each non-overlapping occurrence of each code, grouped in smileyCodes order, so where
	 * two codes start at the same position findSmileyAt returns the one listed first.
	 */
	public static void findSmileys(String text) {
		smileyMatches.removeAllElements();
		for (int j = 0; j < smileyCodes.length; j++) {
			String substring = smileyCodes[j];
			int i = 0;
			int searchResult = -1;
			while ((searchResult = text.indexOf(substring, i)) >= 0) {
				int[] smileyMatch = new int[2];
				smileyMatch[0] = searchResult;
				smileyMatch[1] = j;
				smileyMatches.addElement(smileyMatch);
				i = searchResult + smileyCodes[j].length();
			}
		}
	}
	/**
	 * Returns the first recorded match that starts exactly at pos, or null.
	 */
	private static int[] findSmileyAt(int pos) {
		if (smileyMatches.size() == 0) return null;
		int[] smileyMatch = new int[2];
		smileyMatch[0] = Integer.MAX_VALUE;
		for (int i = 0; i < smileyMatches.size(); i++) {
			int[] smileyMatch1 = (int[])smileyMatches.elementAt(i);
			if (smileyMatch1[0] < smileyMatch[0])
				if (smileyMatch1[0] == pos) return smileyMatch1;
		}
		return null;
	}
	/**
	 * Parses the stored strings into keyCodes by position, using defaultKeyCodes when nothing is
	 * stored; a non-numeric value throws NumberFormatException to the caller.
	 */
	public static void loadKeys() {
		KeyStore store = new KeyStore("keys");
		String[] values = store.load();
		store = null;
		if (values == null) values = defaultKeyCodes;
		for (int i = 0; i < values.length; i++) {
			keyCodes[i] = Integer.parseInt(values[i]);
		}
		values = null;
	}
	/**
	 * Writes every keyCodes slot as a decimal string under the name that loadKeys reads.
	 */
	public static void saveKeys() {
		KeyStore store = new KeyStore("keys");
		String[] values = new String[keyCodes.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = String.valueOf(keyCodes[i]);
		}
		store.save(values);
		store = null;
	}
	/**
	 * Loads the icon strip, then lays the smiley sheet's rows, each smileySize high, side by side
	 * in one strip, so a smiley is found at index times smileySize as ListItem.paintItem expects.
	 * Example: a 64x48 sheet gives 3 rows and a 192x16 strip, with row i at x = i*64. If the
	 * smiley image is missing, smileysImage stays null.
	 */
	public static void loadImages() {
		Image tempImage = null;
		try {
			iconsImage = MultiME.createImage("/res/icons.png", "agent.y");
		} catch (IOException ex) { MultiME.out.println("No icons");}
		try {
			tempImage = MultiME.createImage("/res/smiles.png", "agent.y");
		} catch (IOException ex) { return; }
		int list = tempImage.getHeight() / smileySize;

		int width = tempImage.getWidth();
		smileysImage = Image.createImage(width * list, smileySize);

		Graphics gc = smileysImage.getGraphics();
		for (int i = 0; i < list; i++) {
			// The clip limits each copy to its slot while the sheet is shifted up by i rows.
			gc.setClip(i * width, 0, width, smileySize);
			gc.drawImage(tempImage, i * width, -i*smileySize, Graphics.LEFT | Graphics.TOP);
		}
		tempImage = null;
		System.gc();
	}
	/**
	 * Reassigns the static fields their declared starting values and reports the class load again;
	 * canvasWidth is set by the next constructor.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.y");
		cmdNext = new Command("Следующий", Command.ITEM, 1);
		cmdPrev = new Command("Предыдущий", Command.ITEM, 1);
		colorSelected = 0xdd0000;
		colorHighlight = 0x00dd00;
		colorMarker = 0xdd;
		colorText = 0x0;
		colorBackground = 0xFFFFFF;
		colorScrollTrack = 0xFFEE88;
		colorScrollThumb = 0xFFBB44;
		keyCodes = new int[9];
		backgroundImage = null;
		fixedItemHeight = true;
		smileysEnabled = false;
		smileySize = 16;
		iconsImage = null;
		smileysImage = null;
		smileyCodes = new String[] {
			":)", ";)", ":-))", ";-P", "8-)",
			":-D", "}:o)", "$-)", ":-'", ":-(",
			"8-(", ":'(", ":''()", "S:-o", "(:-o",
			"8-0",	"8-[o]", "):-p", "):-(", "):-$",
			"):-D", ":-E", ":devil:", ":vampire:", ":-][",
			":-|", "B-j", ":~o", "(_I_)", ":heart:",
			":-*", ":sleepy:", ":cool:", ":viva:", ":ok:",
			":yo:", ":yo2:", ":suxx:", ":think:", ":figu:",
			":kulak:", ":fuck:"
		};
		smileyMatches = new Vector();
		defaultKeyCodes = new String[] {"0", "0", "8","0","0","0","0", "11", "12"};
	}
	/**
	 * Stores lastIndex before any move and maps digit and pound keys to hotkey actions. It still
	 * handles the key's game action afterwards, so a key that has both a hotkey and a game action
	 * does both.
	 */
	public void __keyPressed(int code) {
		if (paused) return;
		lastIndex = selected;
		if (focusState == 1) JAgent.settings.stopTimer();
		int gameAction = getGameAction(code);

		switch (code) {
			case KEY_NUM0: AgentScreens.runHotkeyAction(1); break;
			case KEY_NUM1: AgentScreens.runHotkeyAction(3); break;
			// With manual light set, star starts the settings timer, otherwise it runs hotkey 0;
			// either way it returns before game-action handling and the repaint.
			case KEY_STAR:
				if (KeyState.getBoolean(AgentScreens.KEY_MANUAL_LIGHT, false))
					JAgent.settings.startTimer();
				else AgentScreens.runHotkeyAction(0);
				return;
			case KEY_NUM3: AgentScreens.runHotkeyAction(4); break;
			case KEY_NUM7: AgentScreens.runHotkeyAction(5); break;
			case KEY_POUND: AgentScreens.runHotkeyAction(2); break;
			case KEY_NUM9: AgentScreens.runHotkeyAction(6); break;

			default: break;
		}
		// FIRE sends the left soft command to the listener, if one was set.
		if (gameAction == FIRE) {
			if (softLeftCommand != null) commandListener.commandAction(softLeftCommand, this);
		} else handleAction(gameAction);
		requestRepaint();
	}
	/**
	 * Repeats ignore paused and the hotkeys, and do not update lastIndex.
	 */
	public void __keyRepeated(int code) {
		int gameAction = getGameAction(code);
		handleAction(gameAction);
		requestRepaint();
	}
	public void keyReleased(int keyCode) {
		MultiME.globalKeyReleased(this, keyCode); }
	public void __keyReleased(int paramInt) {}
	/**
	 * Drops references and zeroes static state; until staticClinitSuperClone runs, keyCodes and
	 * smileyMatches are null, so loadKeys and wrapIntoItems throw.
	 */
	public static void staticSuperCleaningRoutine() {
		cmdNext = null;
		cmdPrev = null;
		colorSelected = 0;
		colorHighlight = 0;
		colorMarker = 0;
		colorText = 0;
		colorBackground = 0;
		colorScrollTrack = 0;
		colorScrollThumb = 0;
		keyCodes = null;
		backgroundImage = null;
		canvasWidth = 0;
		fixedItemHeight = false;
		smileysEnabled = false;
		smileySize = 0;
		iconsImage = null;
		smileysImage = null;
		smileyMatches = null;
	}
}
