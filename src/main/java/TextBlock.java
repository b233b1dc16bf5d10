/*
 * Wraps a string into lines with inline colour and style tags, then paints a clipped window of
 * those lines with an optional scroll bar. setText must run first: it fills lines, tagRuns and the
 * heights that paint and tick read. tick moves scrollOffset. Mode 0 scrolls by keys and pointer
 * drag, mode 1 pages forward on a press, and mode 2 scrolls on its own and wraps around. Flag 1
 * shrinks the width to the widest line, flag 2 shrinks the view to the text when it fits, and flag
 * 4 removes the height limit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextBlock
{
	private int[] maskTable;

	/**
	 * tick uses these masks in order: line up, line down, page up, page down.
	 */
	private static int[] scrollKeys = {4100, 8448, 16400, 360544};

	public int anchor;
	private int step;

	private String[] lines;
	private int mode;
	public int contentWidth;
	private int lineWidth;
	private int pageHeight;

	private int flags;
	private int maxHeight;
	private int lineHeight;
	private int totalHeight;
	public int viewHeight;
	private int borderColor = 0xff666666;
	private int thumbColor = 0xffaaaaaa;

	private int bgColor;
	private int fontSize = 8;

	private int wrapWidth;
	private boolean truncated;

	/**
	 * Each entry is {line, column, style, text colour, alt colour}. Entries are appended in text
	 * order, so they are sorted by line.
	 */
	private int[][] tagRuns;

	public int color;
	private int altColor;

	private int scrollFlag;
	private int scrollOffset, savedOffset;
	private int holdCount;
	private int dragBase;

	public TextBlock (int mode, int lineWidth, int maxHeight, int color, int altColor, int bgColor, int flags)
	{
		this.maskTable  = scrollKeys;

		this.scrollFlag =  0;

		this.anchor     = 20;
		this.step       =  1;
		this.holdCount  =  0;

		this.mode       = mode;
		this.lineWidth  = lineWidth;
		this.maxHeight  = maxHeight;
		this.color      = color;
		this.altColor   = altColor;
		this.bgColor    = bgColor;
		this.flags      = flags;
		this.tagRuns    = new int[0][];
	}

	public final void setText (String text)
	{
		int oldSize = GameUtils.font.getSize();
		GameUtils.setFontSize (fontSize);

		TextBlock block = this;

		if (block.lines != null) {
			block.tagRuns = null;
			block.tagRuns = new int[0][];
			block.lines   = null;
		}
		block.lineHeight = GameUtils.fontHeight + 2;
		Vector contents  = new Vector();
		block.wrapWidth  = block.lineWidth;
		block.truncated  = false;
		StringBuffer buf = new StringBuffer();
		int style        = 0;
		int tc, vc;

		tc = block.color;
		vc = block.altColor;

		for (int i = 0, n = text.length(); i < n; i ++) {
			// Both a newline and '|' end the current line.
			if (text.charAt (i) == '\n' || text.charAt (i) == '|') {
				contents.addElement (buf.toString());
				buf.setLength (0);

			} else if (text.charAt (i) == '`') {
				// A tag (`b / `c followed by six hex digits, or `s followed by a style letter)
				// records the line and column where the new style starts
				int len = block.tagRuns.length;
				int[][] oldTagRuns = block.tagRuns;
				block.tagRuns = new int[len + 1][];

				System.arraycopy (oldTagRuns, 0, block.tagRuns, 0, len);

				block.tagRuns[len] = new int[5];
				block.tagRuns[len][0] = contents.size();
				block.tagRuns[len][1] = buf.length();

				html: switch (text.charAt(i + 1)) {
				case 's':
					switch (text.charAt (i + 2)) {
					case 'C':
						style = 170;
						break;
					case 'N':
						style = 0;
						break;
					case 'S':
						style = 256;
						break;
					case 'A':
						style = 495;
						break;
					}
					i += 2;
					break html;
				case 'c':
					tc = Integer.valueOf (text.substring (i + 2, i + 8), 16).intValue() | 0xff000000;
					i += 7;
					break html;
				case 'b':
					vc = Integer.valueOf (text.substring (i + 2, i + 8), 16).intValue() | 0xff000000;
					i += 7;
					break html;
				}

				block.tagRuns[len][2] = style;
				block.tagRuns[len][3] = tc;
				block.tagRuns[len][4] = vc;

			} else {
				buf.append (text.charAt(i));

				int width;

				// The character that overflowed is removed and i is stepped back, so it is read
				// again as the first character of the next line.
				if ((width = GameUtils.getStringWidth (buf.toString())) > block.wrapWidth) {
					buf.setLength (buf.length() - 1);
					i --;

					contents.addElement (buf.toString());
					buf.setLength (0);
				}
			}

			if (i == n - 1) contents.addElement (buf.toString());

			if (block.mode == 0 && !block.truncated && (block.flags & 4) == 0) {
				int height;

				// Text does not fit: start over with room for the scroll bar
				if ((height = contents.size() * block.lineHeight) > block.maxHeight || height == block.maxHeight && i < n - 1) {
					block.truncated = true;
					block.wrapWidth = block.lineWidth - 5;
					i = -1;

					contents.removeAllElements();
					buf.setLength (0);

					block.tagRuns = new int[0][];
					style = 0;
					tc = block.color;
					vc = block.altColor;
				}
			}
		}

		block.lines = new String[contents.size()];
		contents.copyInto (block.lines);
		block.totalHeight = block.lines.length * block.lineHeight;

		if ((block.flags & 1) != 0) {
			block.wrapWidth = 0;

			for (int i = 0; i < block.lines.length; i ++) {
				int w;
				if ((w = GameUtils.getStringWidth (block.lines[i])) > block.wrapWidth) block.wrapWidth = w;
			}

			block.contentWidth = block.wrapWidth;
			if (block.truncated) block.contentWidth += 5;

		} else {
			block.contentWidth = block.lineWidth;
		}

		if ((block.flags & 4) != 0) {
			block.viewHeight  = block.totalHeight;
			block.pageHeight  = block.totalHeight;

		} else {
			// maxHeight is rounded down to whole lines: 50 with lineHeight 12 gives 48.
			block.pageHeight  = block.maxHeight / block.lineHeight * block.lineHeight;

			if ((block.flags & 2) != 0) {
				block.viewHeight = (block.totalHeight <= block.maxHeight ? block.totalHeight : block.pageHeight);

			} else {
				block.viewHeight = block.maxHeight;
			}
		}

		// Mode 2 starts one view height above the text, so the text enters from the bottom of the
		// view.
		block.scrollOffset = (block.mode == 2 ? -block.viewHeight : 0);

		GameUtils.setFontSize (oldSize);
	}

	public final void paint (Graphics g, int x, int y)
	{
		if (lines == null) return;

		GameUtils.fillRectColor (g, x, y, contentWidth, viewHeight, bgColor);

		int oldClipX = g.getClipX(),    oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth(), oldClipH = g.getClipHeight();

		g.clipRect (x,y, wrapWidth, viewHeight);

		int firstLine, yOff;

		if (mode != 2 || scrollOffset >= 0) {
			firstLine = scrollOffset / lineHeight;
			yOff      = -scrollOffset % lineHeight;

		} else {
			firstLine = 0;
			yOff      = -scrollOffset;
		}

		int bottom = (mode == 1 ? pageHeight : viewHeight);
		int i, j, k;

		int oldSize = GameUtils.font.getSize();

		GameUtils.setFontSize (fontSize);

		int style = 0;
		int tc, vc;

		tc = color;
		vc = altColor;

		// Style in effect at the first visible line
		c1:
		for (i = tagRuns.length - 1; i >= 0; i --)
			if (tagRuns[i][0] < firstLine) {
				// The last run on a line before firstLine sets the style that carries into the
				// first visible line. Runs on visible lines are applied by the loop below.
				style = tagRuns[i][2];
				tc    = tagRuns[i][3];
				vc    = tagRuns[i][4];
				i ++;

				break c1;
			}

		int nextRun, end_i;
		String str;

		for (i = firstLine, end_i = lines.length; i < end_i && yOff < bottom; yOff += lineHeight, i ++) {
			j = k = 0;

			nextRun = x;

			// On each run in line i, the text before its column is drawn in the current style, x
			// advances by that text's width, and the run's style is taken up. The rest of the line
			// is drawn after the loop.
			while (j < tagRuns.length && tagRuns[j][0] <= i) {
				if (tagRuns[j][0] == i) {
					str = lines[i].substring (k, tagRuns[j][1]);
					k = tagRuns[j][1];

					GameUtils.drawStringAligned (g, str, tc, vc, nextRun, y + yOff, wrapWidth, GameUtils.fontHeight, style, anchor);
					nextRun += GameUtils.getStringWidth (str);

					style = tagRuns[j][2];
					tc    = tagRuns[j][3];
					vc    = tagRuns[j][4];
				}
				j ++;
			}

			str = lines[i].substring (k, lines[i].length());
			GameUtils.drawStringAligned (g, str, tc, vc, nextRun, y + yOff, wrapWidth, GameUtils.fontHeight, style, anchor);
		}

		GameUtils.setFontSize (oldSize);

		// The clip is restored before the scroll bar is drawn, because the bar lies outside the
		// text area.
		g.setClip (oldClipX, oldClipY, oldClipW, oldClipH);

		if (truncated) {
			int sbx = x + contentWidth  - 5;
			int sby = y + 5 - 1;
			int sbh = viewHeight - 8;

			GameUtils.drawRect (g, sbx, y, 5, 5, 1, borderColor);
			GameUtils.drawRect (g, sbx, y + viewHeight - 5, 5, 5, 1, borderColor);

			GameUtils.drawRect (g, sbx, sby, 5, sbh, 1, borderColor);

			// The thumb length is scaled by view over total and is at least 1. For example,
			// viewHeight 60 and totalHeight 120 give sbh 52, j = 50*60/120 = 25, free travel k =
			// 25, and offset 30 gives i = 25*30/60 + 1 = 13.
			if ((j = (sbh - 2) * viewHeight / totalHeight) < 1) j = 1;

			i = (k = sbh - 2 - j) * scrollOffset / (totalHeight - viewHeight) + 1;

			// These three pixels and the three below draw small arrow marks in the top and bottom
			// boxes.
			GameUtils.fillRectColor (g, sbx + 2, y + 1, 1, 1, thumbColor);
			GameUtils.fillRectColor (g, sbx + 1, y + 2, 1, 1, thumbColor);
			GameUtils.fillRectColor (g, sbx + 3, y + 2, 1, 1, thumbColor);

			GameUtils.fillRectColor (g, sbx + 2, y + viewHeight - 2, 1, 1, thumbColor);
			GameUtils.fillRectColor (g, sbx + 1, y + viewHeight - 3, 1, 1, thumbColor);
			GameUtils.fillRectColor (g, sbx + 3, y + viewHeight - 3, 1, 1, thumbColor);

			GameUtils.fillRectColor (g, sbx + 1, sby + i, 3, j, thumbColor);
		}
	}

	public final void paint (Graphics g, int x, int y, int w, int h, int anchor)
	{
		// The position comes from alignX and alignY with alignment 3.
		paint (g, GameUtils.alignX (contentWidth, 0, w, 3), GameUtils.alignY (viewHeight, y, h, 3));
	}

	public final boolean tick()
	{
		// A block with no lines counts as finished at once.
		if (lines == null || lines.length == 0) return true;

		boolean end = false;

		switch (mode) {
		case 0:
			if (GameCanvas.isPressed (0x8000000)) {
				dragBase = GameCanvas.pointerYFrame;
				savedOffset = scrollOffset;

			} else if (GameCanvas.isHeld (0x8000000)) {
				// Dragging up makes dragBase minus the current y positive, so the text scrolls
				// down.
				scrollOffset = savedOffset + (dragBase - GameCanvas.pointerYFrame);
			}

			// A key acts once when pressed. After it has been held for more than 5 ticks, it
			// repeats on every tick.
			if (holdCount > 5 && GameCanvas.isHeld (maskTable[0]) || GameCanvas.isPressed (maskTable[0])) scrollOffset -= lineHeight;
			else if (holdCount > 5 && GameCanvas.isHeld (maskTable[1]) || GameCanvas.isPressed (maskTable[1])) scrollOffset += lineHeight;
			else if (holdCount > 5 && GameCanvas.isHeld (maskTable[2]) || GameCanvas.isPressed (maskTable[2])) scrollOffset -= pageHeight;
			else if (holdCount > 5 && GameCanvas.isHeld (maskTable[3]) || GameCanvas.isPressed (maskTable[3])) {
				// Paging down when already at the end returns true at once, before the hold
				// counter and the clamp below.
				if (scrollOffset >= totalHeight - viewHeight) {
					return true;
				} else {
					scrollOffset += pageHeight;
				}
			}

			if (GameCanvas.isHeld (maskTable[0] | maskTable[1] | maskTable[2] | maskTable[3])) holdCount ++;
			else holdCount = 0;

			if (scrollOffset + viewHeight > totalHeight) scrollOffset = totalHeight - viewHeight;
			// The lower clamp comes last, so text shorter than the view stays at offset 0.
			if (scrollOffset < 0) scrollOffset = 0;
			break;

		case 1:
			if (GameCanvas.isPressed (maskTable[3] | 0x8000000)) {
				// It ends when the next page would start at or past the end of the text.
				if (scrollOffset + pageHeight < totalHeight)
					scrollOffset += pageHeight;
				else
					end = true;
			}
			break;

		case 2:
			// Scrolling pauses while maskTable[0] or the pointer is held, and runs at four times
			// the step while maskTable[1] is held.
			if (!GameCanvas.isHeld (maskTable[0] | 0x8000000)) {
				if (GameCanvas.isHeld (maskTable[1])) {
					scrollOffset += (step << 2);
				} else {
					scrollOffset += step;
				}
			}

			// Past the end, the text wraps to start below the view again and the tick reports the
			// end.
			if (scrollOffset >= totalHeight) {
				end = true;
				scrollOffset = -viewHeight;
			}
			break;
		}

		return end;
	}
}
