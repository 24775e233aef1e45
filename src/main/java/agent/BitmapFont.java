/*
 * Renders text from a glyph atlas image using per-glyph metrics read from a binary resource. The
 * constructor reads the metrics. loadImage or setImage then supplies the atlas and builds two
 * recoloured copies, and drawString needs all three. Width queries use only the metrics.
 * drawString maps each character to a glyph, clips to that glyph's cell, draws the whole atlas
 * shifted into place, and finally restores the caller's clip.
 */
package agent;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class BitmapFont
{
	static
	{
		MultiME.classLoaded("agent.b");
	}

	public static BitmapFont instance = null;

	/**
	 * Reads one ignored byte, the glyph count and the line height, then three bytes per glyph: x
	 * offset, y offset and advance minus one. On an IOException the fields keep whatever was read
	 * before the failure, and the stream is still closed.
	 */
	public BitmapFont(String filename)
	{
		InputStream is = null;
		try
		{
			is = MultiME.getResourceAsStream(getClass(), filename, "agent.b");
			// Leading byte is skipped
			is.read();
			glyphCount = is.read();
			glyphHeight = is.read();
			glyphOffsetX = new int[glyphCount];
			glyphOffsetY = new int[glyphCount];
			glyphAdvances = new int[glyphCount];

			for (int i = 0; i < glyphCount; i++)
			{
				glyphOffsetX[i] = is.read();
				glyphOffsetY[i] = is.read();
				glyphAdvances[i] = is.read()+1;
			}
		} catch (IOException ioexc)
		{
		} finally
		{
			try
			{
				is.close();
			} catch (Exception e)
			{
			}
		}
	}

	private int[] glyphOffsetX;
	private int[] glyphOffsetY;
	private int[] glyphAdvances;
	/**
	 * Index 0 holds the atlas and 1 and 2 hold the recoloured copies; drawString's color argument
	 * picks one.
	 */
	private Image[] images = new Image[3];
	private int glyphCount;
	private int glyphHeight;

	public final void loadImage(String filename)
	{
		try
		{
			images[0] = MultiME.createImage(filename,"agent.b");
		} catch (IOException e)
		{
		}

		createImages();
	}

	public final void setImage(Image image)
	{
		images[0] = image;
		createImages();
	}

	/**
	 * Maps ASCII 32..126 to glyphs 0..94, Cyrillic 1040..1103 to 103..166 and 1025 to 96, so 'A'
	 * (65) gives 33. CR, LF and any index outside the glyph table measure 0.
	 */
	public final int getCharAdvance(char c)
	{
		int idx = c;
		// Skip first 32 chars in 1-byte ascii
		if (idx > 31 && idx < 127)
			idx -= 32;
		if (idx > 1039 && idx < 1104)
			idx -= 937;

		if (idx == 1025)
			idx -= 929;
		// CR and LF are not counted
		if (idx >= 0 && idx < glyphCount)
			if (c != 13 && c != 10)
				return glyphAdvances[idx];

		return 0;
	}

	public final int getStringWidth(String message)
	{
		int width = 0;

		for (int i = 0; i < message.length(); i++)
			width += getCharAdvance(message.charAt(i));

		return width;
	}

	public final int getHeight()
	{
		return glyphHeight;
	}

	/**
	 * The code is lowered by one before remapping, so 'A' (65) becomes 64 and then 33. Cyrillic
	 * 1040 becomes 1039, then 191 and finally 103. Glyph 0 is never drawn but still advances the
	 * pen.
	 */
	public final void drawString(Graphics g, int x, int y, String message, int color)
	{
		int idx, curpos = x, advance, ox, oy;
		int oclipx = g.getClipX();
		int oclipy = g.getClipY();
		int oclipw = g.getClipWidth();
		int ocliph = g.getClipHeight();
		for (int i = 0; i < message.length(); i++)
		{
			idx = message.charAt(i) - 1;

			if (idx + 1 == 13 || idx + 1 == 10) //Skip CR and LF
				continue;

			//Convert russian alphabet
			if (idx == 1024)
				idx = 167;
			else if (idx == 1104)
				idx = 183;

			if (idx > 1024)
				idx -= 765 + 83;

			// Skip first 32 chars in 1-byte ascii
			if (idx > 30 && idx < 127)
				idx -= 31;

			if (idx > 166 && idx < 172)
				idx -= 70;

			if (idx == 183)
				idx -= 82;

			if (idx > 190)
				idx -= 88;

			if (idx < 0 || idx >= glyphCount)
				continue;

			advance = glyphAdvances[idx];

			if (idx > 0)
			{
				ox = glyphOffsetX[idx];
				oy = glyphOffsetY[idx];

				// The draw origin is fixed before curpos is moved for clipping, so a glyph cut at
				// the left edge stays in place and only its visible part shows.
				int tx = curpos - ox, ty = y - oy;
				if (curpos<oclipx)
				{
					if ((curpos+advance)<=oclipx)
					{
						curpos+=advance;
						continue;
					}
					advance-=oclipx-curpos;
					curpos = oclipx;
				}
				if ((curpos+advance)>oclipx+oclipw)
				{
					if (curpos>=oclipx+oclipw) break;
					advance = (oclipx+oclipw)-curpos;
				}
				g.setClip(curpos,y, advance, glyphHeight);

				g.drawImage(images[color], tx, ty, Graphics.TOP | Graphics.LEFT);
			}

			curpos += advance;
		}
		g.setClip(oclipx,oclipy,oclipw,ocliph);
	}

	/**
	 * For every atlas pixel that is exactly opaque black, plots one pixel in colorSelected into
	 * image 1 and in colorMarker into image 2. Other pixels keep the mutable image's initial fill.
	 * Rows are read one at a time so the buffer holds a single row.
	 */
	private void createImages()
	{
		int w, h;

		h = images[0].getHeight();
		w = images[0].getWidth();
		int argbData[] = new int[w];

		images[1] = Image.createImage(w, h);
		Graphics g = images[1].getGraphics();
		g.setColor(ItemListCanvas.colorSelected);

		// Make outline for selected
		for (int i = 0; i < h; i++)
		{
			images[0].getRGB(argbData, 0, w, 0, i, w, 1);

			for (int j = 0; j < w; j++)
			{
				if (argbData[j] == 0xff000000)
					g.drawRect(j, i, 0, 0);
			}
		}

		images[2] = Image.createImage(w, h);
		g = images[2].getGraphics();
		g.setColor(ItemListCanvas.colorMarker);

		for (int i = 0; i < h; i++)
		{
			images[0].getRGB(argbData, 0, w, 0, i, w, 1);

			for (int j = 0; j < w; j++)
			{
				if (argbData[j] == 0xff000000)
					g.drawRect(j, i, 0, 0);
			}
		}
		argbData = null;
		g = null;
		System.gc();
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("agent.b");
		instance = null;
	}

	public static void staticSuperCleaningRoutine()
	{
		instance = null;
	}
}
