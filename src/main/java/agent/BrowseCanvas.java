/*
 * Lays out the visible list items as a grid of icon cells cut from the smiley image strip, below
 * an optional header, with a rounded frame around the selected cell. computeVisible sizes the
 * visible page, paint draws it, and __keyPressed moves the selection and asks for a repaint.
 */
package agent;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;
import multime.misc.PublicKeys;

public class BrowseCanvas extends ItemListCanvas implements PublicKeys {

	/**
	 * Cells per row, each smileySize plus a 2-pixel gap; a field initializer, so it is fixed when
	 * the object is built.
	 */
	int columns = width / (smileySize + 2);

	static {
		MultiME.classLoaded("agent.v");
	}

	public BrowseCanvas(String title) {
		super(title, false);
	}

	public void paint(Graphics g) {
		int x = 2, y = 0, n = 0;
		int hilightX = 0, hilightY = 0;

		try {
			g.setColor(colorBackground);
			g.setClip(0, 0, width, height);
			g.fillRect(0, 0, width, height);

			y = 0;
			if (header != null) {
				y = header.paintItem(g, iconsImage, y, width, false, x);
			}

			// n counts the cells left in the current row; at zero, x returns to 2 and y drops one
			// cell height.
			n = columns;
			for (int k = firstVisible; k < firstVisible + visibleCount; k++) {
				((ListItem)items.elementAt(k)).paintItem(g, smileysImage, y, smileySize + 2, k == selected, x);
				n--;
				if (k == selected) {
					hilightX = x;
					hilightY = y;
				}
				if (n == 0) {
					x = 2;
					y += smileySize + 2;
					n = columns;
				} else {
					x += smileySize + 2;
				}
			}

			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(colorText);
			g.setStrokeStyle(Graphics.SOLID);
			g.drawRoundRect(hilightX, hilightY, smileySize, smileySize, 4, 4);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void computeVisible(boolean scrollToSelection) {
		// Full rows below the header times cells per row, capped by the icon count in the strip.
		// E.g. width 128, height 160, header 20, smileySize 16: 7 by 7 gives 49, but a 320-pixel
		// strip holds 20 icons, so 20.
		visibleCount = width / (smileySize + 2)
			* ((height - header.getHeight())/ (smileySize + 2));
		if (visibleCount > smileysImage.getWidth() / smileySize) {
			visibleCount = smileysImage.getWidth() / smileySize;
		}
		if (scrollToSelection) {
			firstVisible = smileysImage.getWidth() / smileySize - visibleCount;
			if (firstVisible < 0) firstVisible = 0;
		}
	}

	public void keyPressed(int keyCode) {
		MultiME.globalKeyPressed(this, keyCode);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.v");
	}

	public void __keyPressed(int key) {
		if (paused) return;

		switch (getGameAction(key)) {
		case UP:
			selectItem(selected - columns);
			break;
		case DOWN:
			selectItem(selected + columns);
			break;
		case LEFT:
			// With navMode set, left and right jump to the item just before or after the visible
			// page instead of one cell.
			if (navMode != 0) {
				selectItem(firstVisible - 1);
			} else {
				selectItem(selected - 1);
			}
			break;
		case RIGHT:
			if (navMode != 0) {
				selectItem(firstVisible + visibleCount);
			} else {
				selectItem(selected + 1);
			}
			break;
		case FIRE:
			if (softLeftCommand != null) {
				commandListener.commandAction(softLeftCommand, this);
			}
			break;
		}
		requestRepaint();
	}

	public void keyRepeated(int keyCode) {
		MultiME.globalKeyRepeated(this, keyCode);
	}

	public void __keyRepeated(int keyCode) {
		super.__keyRepeated(keyCode);
	}

	public void keyReleased(int keyCode) {
		MultiME.globalKeyReleased(this, keyCode);
	}

	public void __keyReleased(int keyCode) {
		super.__keyReleased(keyCode);
	}

	public static void staticSuperCleaningRoutine() {
	}
}
