/*
 * Static helpers for a MIDP game. They cover drawing (alpha-aware rectangle fills, aligned and
 * transformed images, tiled frames, outlined and bitmap text), integer, bit and array utilities,
 * text decoding and splitting, rectangle geometry under sprite transforms, loading a packed
 * resource file whose bytes are shifted, persisting records in RMS, and a buffer of recent key
 * codes. Shared state links them. midlet must be set before any resource read. The resources table
 * filled by loadResourceTable feeds loadImage, getResource and copyDefaultResource. font and
 * fontHeight serve all text routines. frame drives frameColor. reset() must run before pushInput
 * and matchesInputSuffix.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameUtils
{

    /**
     * Its class opens every packaged resource stream, so it must be assigned before
     * loadResourceTable, readResourceBytes or readResourceEntry runs.
     */
    public static MIDlet midlet;
    /**
     * Holds the decoded entries from loadResourceTable, indexed by their position in the file.
     * loadImage, getResource and copyDefaultResource index into it and throw while it is null.
     */
    public static byte[][] resources;    // all data files
    /**
     * Key codes pushed since the last reset, oldest first. It stays null until reset() runs, so
     * reset() must come before pushInput.
     */
    private static byte[] inputBuffer;
    /**
     * Counts consecutive pushInput calls with key code 0. While it is non-zero, matchesInputSuffix
     * refuses to match.
     */
    private static byte inputCounter;
    /**
     * Animation tick read by frameColor to pick the phase of its colour pulse.
     */
    public static int frame;
    public static int state;

    /**
     * Draw an RGB rect
     * @param g Graphics object to draw with
     * @param c Rect color in forms of 0xAARRGGBB
     */
    public static final void fillRectColor(Graphics g, int x, int y, int w, int h, int c)
    {
        // The top byte is alpha. Fully opaque colours use fillRect, zero alpha draws nothing, and
        // anything in between goes through drawRGB with alpha processing so the destination
        // blends. A plain 0xRRGGBB value therefore has alpha 0 and draws nothing.
        switch(c & 0xFF000000)
        {
            case 0xFF000000:
                // opaque
                g.setColor(c);
                g.fillRect(x, y, w, h);
                break;
            case 0x00000000:
                // full transparent
                break;
            default:
                // Only one row of w pixels is built. w must be at least 1 here, or storing the
                // first pixel throws.
                int[] rgbData = new int[w];
                rgbData[0] = c;
                // Fills the row by doubling: each pass copies the already filled prefix after
                // itself, clipped at the end. For w = 5, two pixels are set after i=1, four after
                // i=2, and i=4 copies just one more.
                for(int i=1; i<rgbData.length; i += i)
                {
                    System.arraycopy(rgbData, 0, rgbData, i, i+i > rgbData.length ? rgbData.length - i : i);
                }
                try
                {
                    // A scanlength of 0 makes drawRGB reuse the same row for all h lines, so one
                    // row buffer covers the whole rectangle.
                    g.drawRGB(rgbData, 0, 0, x, y, w, h, true);
                }
                catch (RuntimeException ex)
                {
                    // fall back to drawing one row at a time
                    for(int py=h; --py>=0;)
                    {
                        // The fallback draws each line as its own one-pixel-high block from the
                        // same row buffer.
                        g.drawRGB(rgbData, 0, w, x, y+py, w, 1, true);
                    }
                }
        }
    }

    /**
     * Each edge stops one pixel short so that every corner pixel is drawn exactly once; with a
     * translucent colour an overlap would blend twice.
     */
    public static final void drawRect(Graphics g, int x0, int y0, int w, int h, int d, int c)
    {
        // the border is always one pixel thick; d is not used
        fillRectColor(g, x0, y0, w - 1, 1, c);
        // With w = 4 and h = 3 at (0,0): top covers x 0..2, right covers y 0..1 at x 3, bottom
        // covers x 1..3 at y 2, and left covers y 1..2 at x 0. That is 3+2+3+2 = 10 pixels, the
        // whole perimeter with no pixel twice.
        fillRectColor(g, x0 + w - 1, y0, 1, h - 1, c);
        fillRectColor(g, x0 + 1, y0 + h - 1, w - 1, 1, c);
        fillRectColor(g, x0, y0 + 1, 1, h - 1, c);
    }

    public static final void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int dstX, int dstY)
    {
        // drawRegion throws IllegalArgumentException when the source region reaches outside the
        // image. Swallowing it turns such a request into drawing nothing.
        try
        {
            // Anchor 20 is TOP|LEFT, so (dstX, dstY) is the top-left corner of the copied region.
            g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_NONE, dstX, dstY, 20);
        }
        catch (java.lang.IllegalArgumentException ex)
        {
        }
    }

    public static final void drawImageTransformed(Graphics g, Image img, int x, int y, int t)
    {
        // Transform 0 is TRANS_NONE, so plain drawImage suffices. Other transforms draw the whole
        // image through drawRegion, still anchored top-left.
        if (t == 0)
        {
            g.drawImage(img, x, y, 20);
        }
        else
        {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, 20);
        }
    }

    public static final void drawImageIn(Graphics g, Image img, int x, int y, int w, int h, int t, int a)
    {
        int imgW, imgH;
        // Sprite transforms 0 to 3 keep the image's orientation. Transforms 4 to 7
        // (TRANS_MIRROR_ROT270 upward) turn it a quarter, so its on-screen width is the image
        // height.
        if (t < Sprite.TRANS_MIRROR_ROT270)
        {
            imgW = img.getWidth();
            imgH = img.getHeight();
        }
        else
        {
            imgW = img.getHeight();
            imgH = img.getWidth();
        }
        // The anchor bits choose the position inside the box. A 10-wide image in x = 0, w = 50
        // with neither LEFT nor RIGHT set lands at x 20.
        drawImageTransformed(g, img, GameUtils.alignX(imgW, x, w, a), GameUtils.alignY(imgH, y, h, a), t);
    }

    public static final void tileImage(Graphics g, Image img, int x, int y, int w, int h, int t)
    {
        int imgW, imgH;
        if (t < Sprite.TRANS_MIRROR_ROT270)
        {
            imgW = img.getWidth();
            imgH = img.getHeight();
        }
        else
        {
            imgW = img.getHeight();
            imgH = img.getWidth();
        }
        // Rounds up so a partly covered last tile is still drawn. w = 50 with 16-pixel tiles gives
        // 4 tiles, the last one cut by the clip below.
        int countX = (w + imgW - 1) / imgW;
        int countY = (h + imgH - 1) / imgH;
        // The caller's clip is saved because clipRect only narrows it. Restoring it at the end
        // keeps the narrowed clip from leaking into later drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int iy = 0; iy < countY; iy++)
        {
            int bakX = x;
            for (int ix = 0; ix < countX; ix++)
            {
                drawImageTransformed(g, img, x, y, t);
                x += imgW;
            }
            // The inner loop advances x, so it is rewound before each new row.
            x = bakX;
            y += imgH;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static final void drawFrame(Graphics g, Image corner, Image border, int x, int y, int w, int h)
    {
        // The same corner image goes into all four corners. Anchors 20, 24, 36 and 40 are
        // top-left, top-right, bottom-left and bottom-right. Mirror, vertical flip and 180°
        // rotation reflect the top-left art into the other three.
        GameUtils.drawImageIn(g, corner, x, y, w, h, Sprite.TRANS_NONE, 20);
        GameUtils.drawImageIn(g, corner, x, y, w, h, Sprite.TRANS_MIRROR, 24);
        GameUtils.drawImageIn(g, corner, x, y, w, h, Sprite.TRANS_MIRROR_ROT180, 36);
        GameUtils.drawImageIn(g, corner, x, y, w, h, Sprite.TRANS_ROT180, 40);

        int cornerW = corner.getWidth();
        int cornerH = corner.getHeight();
        int tx = x + cornerW;
        // Edges run only between the corners. For w = 100 and an 8-wide corner, the top edge
        // starts at x+8 and is 84 wide.
        int tw = w - (cornerW << 1);
        int ty = y + cornerH;
        int th = h - (cornerH << 1);
        // The border image's height is the edge thickness. The bottom edge flips it vertically,
        // and the side edges turn it a quarter so that thickness becomes their width.
        int borderSpan = border.getHeight();
        GameUtils.tileImage(g, border, tx, y, tw, borderSpan, Sprite.TRANS_NONE);
        GameUtils.tileImage(g, border, tx, y + h - borderSpan, tw, borderSpan, Sprite.TRANS_MIRROR_ROT180);
        GameUtils.tileImage(g, border, x, ty, borderSpan, th, Sprite.TRANS_ROT270);
        GameUtils.tileImage(g, border, x + w - borderSpan, ty, borderSpan, th, Sprite.TRANS_ROT90);
    }

    public static final int makeRgb(int red, int green, int blue)
    {
        // Alpha is forced to 0xFF, so fillRectColor treats the result as opaque. Each channel is
        // masked to its byte after shifting, so only its low 8 bits count. makeRgb(0x12, 0x34,
        // 0x56) is 0xFF123456, and a red of 256 contributes 0.
        return 255 << 24 | 255 & blue | 65280 & green << 8 | 16711680 & red << 16;
    }

    public static final int frameColor(int r0, int g0, int b0, int r1, int g1, int b1, int period)
    {
        // the arguments are not used; the colour always pulses between 0xFFFFFF and 0x17C6FE
        int f;
        // frame / 4 % 2 flips every 4 ticks, so f runs 0,1,2,3,3,2,1,0 over an 8-tick cycle.
        if (frame / 4 % 2 == 0)
        {
            f = frame % 4;
        }
        else
        {
            f = 3 - frame % 4;
        }
        // Each channel drops from 255 by f thirds of its span, and division truncates toward zero.
        // At f = 1 red is 255-77 = 178, green 255-19 = 236 and blue stays 255.
        return makeRgb(255 + f * -232 / 3, 255 + f * -57 / 3, 255 + f * -1 / 3);
    }

    public static final int alignX(int elementW, int x, int w, int a)
    {
        // Bit 4 is LEFT and bit 8 is RIGHT, with LEFT winning if both are set. Otherwise the
        // element is centred, and >> rounds odd slack down: an 11-wide element in x = 0, w = 50
        // lands at 19.
        if ((a & 4) != 0)
        {
            return x;
        }
        else if ((a & 8) != 0)
        {
            return x + w - elementW;
        }
        else
        {
            return x + (w - elementW >> 1);
        }
    }

    public static final int alignY(int elementH, int y, int h, int a)
    {
        // Same scheme with TOP 16 and BOTTOM 32. Any other value, such as VCENTER or BASELINE,
        // centres vertically.
        if ((a & 16) != 0)
        {
            return y;
        }
        else if ((a & 32) != 0)
        {
            return y + h - elementH;
        }
        else
        {
            return y + (h - elementH >> 1);
        }
    }

    public static final int clamp(int value, int a, int b)
    {
        // Expects a <= b. If that fails, a value below a still returns a and one above b returns
        // b.
        if (value < a)
        {
            return a;
        }
        else if (value > b)
        {
            return b;
        }
        else
        {
            return value;
        }
    }

    public static final int scaleValue(int value, int direction, int a, int b)
    {
        // A negative direction flips the sign before scaling. Multiplying before dividing keeps
        // precision, so value * b must fit in an int. Scaling 10 by b = 4 over a = 3 gives 40 / 3
        // = 13, truncated toward zero.
        if (direction < 0)
        {
            value = -value;
        }
        return value * b / a;
    }

    public static final int divRound(int val, int div)
    {
        // Java division truncates toward zero. Adding 1 - div to negative numerators turns it into
        // floor division for positive div: -7 with div 2 becomes (-7-1)/2 = -4, while 7 stays 7/2
        // = 3.
        return (val + (val < 0 ? (1 - div) : 0)) / div;
    }

    public static final int solveDivision(int total, int itemSize, int count, int extraGaps)
    {
        // Shares the space left after count items among count + extraGaps gaps. An extraGaps of -1
        // places gaps only between items.
        return (total - itemSize * count) / (count + extraGaps);
    }

    /**
     * This fits as many items of size h across w as allow gaps of at least 2, and returns
     * {paddingX, cellCount, gap}. For w = 100 and h = 20: count
     * = 98 / 22 = 4, gap = (100 - 80) / 3 = 6 and padding = (106 - 104) >> 1 = 1. A w from h+4 to
     * 2h+5 gives a count of 1, and the division by count-1 then throws.
     */
    public static final int[] computeFitSize(int w, int h, int cw, int ch)
    {
        // Each item needs its size plus a gap of at least 2, with one gap fewer than items, hence
        // (w - 2) / (h + 2).
        int cellCount = (w + (2 * -1)) / (h + 2);
        int gap = solveDivision(w, h, cellCount, -1);
        // The row spans (h + gap) * count - gap pixels. Adding gap to w and subtracting (h + gap)
        // * count leaves the spare width, which is halved to centre the row.
        int paddingX = (w + gap - (h + gap) * cellCount) >> 1;
        return new int[]
                {
                    paddingX, cellCount, gap
                };
    }

    public static final short readShortBigEndian(byte[] data, int offset)
    {
        // The masks undo the sign extension bytes get when promoted to int, with the first byte
        // high. Bytes 0xFF 0xFE give 0xFFFE, which the cast turns into -2.
        return (short) (255 & data[offset + 1] | 65280 & data[offset] << 8);
    }

    public static final int readIntBigEndian(byte[] data, int offset)
    {
        // Four bytes, most significant first, each masked the same way. Bytes 0, 0, 1, 0 give 256.
        return 255 & data[offset + 3] | 65280 & data[offset + 2] << 8 | 16711680 & data[offset + 1] << 16 | 0xFF000000 & data[offset] << 24;
    }

    public static final boolean hasFlag(int flags, int mask)
    {
        // True when flags shares any set bit with mask, not only when all of mask's bits are set.
        if ((flags & mask) != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static final int setFlag(int flags, boolean enable, int mask)
    {
        if (enable)
        {
            return flags | mask;
        }
        else
        {
            return flags & ~mask;
        }
    }

    public static final int setBits(int flags, int source, int mask, int shift)
    {
        // source is shifted into the masked field, and bits landing outside mask are dropped.
        // Flags 0, source 5, mask 0x30 and shift 4 give 0x50 & 0x30 = 0x10.
        return flags & ~mask | source << shift & mask;
    }

    /**
     * Always returns a new array. A positive offset opens that many zero slots at index. A
     * negative offset removes -offset elements starting at index: [a,b,c,d] with index 1 and
     * offset -2 becomes [a,d]. index must not exceed the length, and when removing, index - offset
     * must not exceed it either, or arraycopy throws.
     */
    public static final byte[] resizeByteArray(byte[] array, int index, int offset)
    {
        byte[] oldArray = array;
        byte[] newArray = new byte[array.length + offset];
        System.arraycopy(oldArray, 0, newArray, 0, index);
        if (offset > 0)
        {
            System.arraycopy(oldArray, index, newArray, index + offset, array.length - index);
        }
        else
        {
            System.arraycopy(oldArray, index - offset, newArray, index, array.length + offset - index);
        }
        return newArray;
    }

    /**
     * Grows the array by exactly one, opening a zero slot at index and shifting the rest right.
     */
    public static final short[] resizeShortArray(short[] array, int index, int offset)
    {
        short[] oldArray = array;
        short[] newArray = new short[array.length + 1];
        System.arraycopy(oldArray, 0, newArray, 0, index);
        System.arraycopy(oldArray, index, newArray, index + 1, array.length - index);
        return newArray;
    }

    /**
     * Same insert and remove rules as resizeByteArray, for ints.
     */
    public static final int[] resizeIntArray(int[] array, int index, int offset)
    {
        int[] oldArray = array;
        int[] newArray = new int[array.length + offset];
        System.arraycopy(oldArray, 0, newArray, 0, index);
        if (offset > 0)
        {
            System.arraycopy(oldArray, index, newArray, index + offset, array.length - index);
        }
        else
        {
            System.arraycopy(oldArray, index - offset, newArray, index, array.length + offset - index);
        }
        return newArray;
    }

    /**
     * Same rules as resizeByteArray. Inserted slots are null.
     */
    public static final String[] resizeStringArray(String[] array, int index, int offset)
    {
        String[] oldArray = array;
        String[] newArray = new String[array.length + offset];
        System.arraycopy(oldArray, 0, newArray, 0, index);
        if (offset > 0)
        {
            System.arraycopy(oldArray, index, newArray, index + offset, array.length - index);
        }
        else
        {
            System.arraycopy(oldArray, index - offset, newArray, index, array.length + offset - index);
        }
        return newArray;
    }

    /**
     * Same rules as resizeByteArray. Only references to the inner arrays are copied, so the inner
     * arrays stay shared with the old array.
     */
    public static final short[][] resizeShortArrayArray(short[][] array, int index, int offset)
    {
        short[][] oldArray = array;
        short[][] newArray = new short[array.length + offset][];
        System.arraycopy(oldArray, 0, newArray, 0, index);
        if (offset > 0)
        {
            System.arraycopy(oldArray, index, newArray, index + offset, array.length - index);
        }
        else
        {
            System.arraycopy(oldArray, index - offset, newArray, index, array.length + offset - index);
        }
        return newArray;
    }

    public static final void drawBitmapString(Graphics g, ImageList img, char base, int interval, String s, int x, int y)
    {
        for (int i = 0; i < s.length(); i++)
        {
            // Each character's glyph index is its distance from base. x advances by that glyph's
            // own width plus interval, so glyphs may differ in width.
            int index = s.charAt(i) - base;
            img.drawImage(g, index, x, y);
            x += img.getImageWidth(index) + interval;
        }
    }

    public static final void drawBitmapStringAligned(Graphics g, ImageList img, char base, int interval, String s, int x, int y, int w, int h, int a)
    {
        // Measures every character as wide as image 0. Text of n characters counts as n * (width0
        // + interval) - interval, with no gap after the last glyph.
        x = alignX((img.getImageWidth(0) + interval) * s.length() - interval, x, w, a);
        y = alignY(img.getImageHeight(0), y, h, a);
        drawBitmapString(g, img, base, interval, s, x, y);
    }

    public static Font font = Font.getDefaultFont();
    public static int fontHeight;

    static
    {
        // maps sprite transforms to Nokia DirectGraphics manipulations; not used
        short[] nokiaManipulations = {0, 16384, 8192, 180, 16474, 270, 90, 8282};
        // Falls back to the small plain system font if no default font is available.
        if (font == null)
        {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        // fontHeight is cached alongside font. setFontSize refreshes both together, and the text
        // routines use it for box height and vertical alignment.
        fontHeight = font.getHeight();
        new Hashtable();
        new Hashtable();
        new Vector();
        // random gets its value here. Its declaration further down has no initializer, so nothing
        // overwrites it. An initializer added there would run after this block, since static
        // initializers run in text order.
        random = new Random();
        createCrcTable();
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    }

    public static final void setFontSize(int size)
    {
        // The font is rebuilt only when the size changes, keeping its face and style. size is one
        // of the Font.SIZE_ constants.
        if (font.getSize() != size)
        {
            font = font.getFont(font.getFace(), font.getStyle(), size);
            fontHeight = font.getHeight();
        }
    }

    public static final int getStringWidth(String str)
    {
        return font.stringWidth(str);
    }

    /**
     * Draw an outlined string
     * @param g Graphics object
     * @param str String
     * @param x X
     * @param y Y
     * @param fgColor fill color(0xRRGGBB)
     * @param olColor outline color
     * @param outline bit mask of the 3x3 offsets the outline is drawn at; any bit above 0x7FFF draws a boxed background instead
     */
    public static final void drawOutlinedString(Graphics g, String str, int x, int y, int fgColor, int olColor, int outline)
    {
        g.setFont(font);
        // Any bit from 15 upward selects box mode. The box is filled with olColor one pixel beyond
        // the text and framed in fgColor one pixel further out. Both go through fillRectColor, so
        // these colours need an alpha byte, e.g. 0xFF000000 for opaque black.
        if ((outline & 0xFFFF8000) != 0)
        {
            int w = font.stringWidth(str);
            fillRectColor(g, x - 1, y - 1, w + 2, fontHeight + 2, olColor);
            GameUtils.drawRect(g, x - 2, y - 2, w + 4, fontHeight + 4, 1, fgColor);
            // Keeping only bit 16 leaves outline non-zero but clears bits 0 to 8, so box mode
            // draws no outline copies.
            outline &= 65536;
        }
        if (outline != 0)
        {
            g.setColor(olColor);
            // Mask bits are used low first, in row order of the offsets from (-1,-1) to (+1,+1),
            // so bit 4 is the centre. 0x1EF draws the eight surrounding copies, and 0xAA draws
            // only above, left, right and below.
            for (int dy = y - 1; dy <= y + 1; dy++)
            {
                for (int dx = x - 1; dx <= x + 1; dx++)
                {
                    if ((outline & 1) != 0) {
                        g.drawString(str, dx, dy, 20);
                    }
                    outline >>= 1;
                }
            }
        }
        // The fill colour is drawn last so it sits on top of any outline.
        g.setColor(fgColor);
        g.drawString(str, x, y, 20);
    }

    public static final void drawStringAligned(Graphics g, String str, int fgColor, int olColor, int x, int y, int w, int h, int outline, int a)
    {
        // Aligns by text width and font height only. The outline or box reaches one or two pixels
        // beyond this area.
        x = alignX(font.stringWidth(str), x, w, a);
        y = alignY(fontHeight, y, h, a);
        drawOutlinedString(g, str, x, y, fgColor, olColor, outline);
    }

    private static final int[] createCrcTable()
    {
        // Builds the 256-entry table for the standard CRC-32 with reflected polynomial 0xEDB88320.
        // Each entry is byte n shifted right eight times, XORing in the polynomial whenever a 1
        // bit falls out.
        int[] crcTable = new int[256];
        for (int n = 0; n < 256; n++)
        {
            int c = n;
            for (int k = 0; k < 8; k++)
            {
                if ((c & 1) != 0)
                {
                    c = (c >>> 1) ^ 0xedb88320;
                }
                else
                {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
        return crcTable;
    }

    public static final String decodeModifiedUtf8(byte[] bytes)
    {
        StringBuffer strBuf = new StringBuffer();
        int i = 0;
        int c, c2, c3;
        while (i < bytes.length)
        {
            c = bytes[i++];
            c &= 255;
            // The lead byte sets the length: below 128 one byte, 192 to 223 two, everything else
            // three, including 128 to 191. Following bytes add their low 6 bits. 0xC3 0xA9 gives
            // (3 << 6) | 0x29 = 0xE9, and 0xC0 0x80 gives char 0. A sequence cut off at the end
            // throws ArrayIndexOutOfBoundsException.
            if (c < 128)
            {    // one byte code
                strBuf.append((char) c);
            }
            else if (c > 191 && c < 224)
            {    // two bytes code
                c2 = bytes[i++] & 63;
                c = (c & 31) << 6 | c2;
                strBuf.append((char) c);
            }
            else
            {    // three bytes code
                c2 = bytes[i++] & 63;
                c3 = bytes[i++] & 63;
                c = (c & 15) << 12 | c2 << 6 | c3;
                strBuf.append((char) c);
            }
        }
        return strBuf.toString();
    }

    public static final String[] splitBytesToLines(byte[] data, char delim)
    {
        // Decodes the bytes as above, then splits the text into lines at each newline character.
        return splitString(decodeModifiedUtf8(data), '\n');
    }

    public static final String[] splitString(String str, char delim)
    {
        Vector temp = new Vector();
        int prev = 0;
        int curr = 0;
        // An empty string gives an empty array. Every delimiter ends a piece, so "a,b," gives "a",
        // "b", "" and ",a" gives "", "a". Text ending without a delimiter adds no empty piece.
        while (curr < str.length())
        {
            curr = str.indexOf(delim, prev);
            if (curr == -1)
            {
                curr = str.length();
            }
            temp.addElement(str.substring(prev, curr));
            prev = curr + 1;
        }
        String[] result = new String[temp.size()];
        temp.copyInto(result);
        return result;
    }
    public static Random random;

    public static final int randomInRange(int min, int max)
    {
        // >>> 1 clears the sign bit so the remainder is never negative. Both ends are inclusive:
        // min 3 and max 5 take the value mod 3, plus 3, giving 3, 4 or 5. Requires max >= min.
        return (random.nextInt() >>> 1) % (max - min + 1) + min;
    }

    /**
     * Returns {x, y, width, height}. Transforms 4 to 7 swap width and height. TRANS_NONE and
     * values outside 1 to 7 leave the position unchanged.
     */
    public static final int[] transformRect(int x, int y, int width, int height, int paneW, int paneH, int transform, boolean inverse)
    {
        if (inverse)
        {
            // The inverse branch works on edges rather than centres. With TRANS_MIRROR, x becomes
            // 2 * paneW + 1 - x - width, so paneW 20, x 10 and width 4 give 27. The quarter-turn
            // cases exchange x and y offsets between the pane sizes.
            if (transform >= Sprite.TRANS_MIRROR_ROT270)
            {
                int swapTemp = width;
                width = height;
                height = swapTemp;
            }
            switch (transform)
            {
                case Sprite.TRANS_MIRROR_ROT180:
                    y = (paneH << 1) + 1 - y - height;
                    break;
                case Sprite.TRANS_MIRROR:
                    x = (paneW << 1) + 1 - x - width;
                    break;
                case Sprite.TRANS_ROT180:
                    x = (paneW << 1) + 1 - x - width;
                    y = (paneH << 1) + 1 - y - height;
                    break;
                case Sprite.TRANS_MIRROR_ROT270:
                {
                    int swapTmp2 = x;
                    x = y - paneH + paneW;
                    y = swapTmp2 - paneW + paneH;
                    break;
                }
                case Sprite.TRANS_ROT90:
                {
                    int swapTmp3 = x;
                    x = paneW + paneH + 1 - y - width;
                    y = swapTmp3 - paneW + paneH;
                    break;
                }
                case Sprite.TRANS_ROT270:
                {
                    int swapTmp4 = x;
                    x = y - paneH + paneW;
                    y = paneH + paneW + 1 - swapTmp4 - height;
                    break;
                }
                case Sprite.TRANS_MIRROR_ROT90:
                {
                    int swapTmp5 = x;
                    x = paneW + paneH + 1 - y - width;
                    y = paneH + paneW + 1 - swapTmp5 - height;
                    break;
                }
            }
        }
        else
        {
            // The forward branch treats (paneW, paneH) as a pivot. co_X and co_Y are the rectangle
            // centre's offset from it. That offset is reflected or rotated, and the top-left is
            // rebuilt from the possibly swapped size. With TRANS_MIRROR, x 10, width 4 and paneW
            // 20, the centre at 12 moves to 28, giving x 26.
            int co_X = x + (width >> 1) - paneW;
            int co_Y = y + (height >> 1) - paneH;
            if (transform >= Sprite.TRANS_MIRROR_ROT270)
            {
                int swapTmp6 = width;
                width = height;
                height = swapTmp6;
            }
            switch (transform)
            {
                case Sprite.TRANS_MIRROR_ROT180:
                    y = paneH - co_Y - (height >> 1);
                    break;
                case Sprite.TRANS_MIRROR:
                    x = paneW - co_X - (width >> 1);
                    break;
                case Sprite.TRANS_ROT180:
                    x = paneW - co_X - (width >> 1);
                    y = paneH - co_Y - (height >> 1);
                    break;
                case Sprite.TRANS_MIRROR_ROT270:
                    x = paneW + co_Y - (width >> 1);
                    y = paneH + co_X - (height >> 1);
                    break;
                // A quarter turn maps the centre offset (co_X, co_Y) to (-co_Y, co_X), so an
                // offset of (5, 0) becomes (0, 5).
                case Sprite.TRANS_ROT90:
                    x = paneW - co_Y - (width >> 1);
                    y = paneH + co_X - (height >> 1);
                    break;
                case Sprite.TRANS_ROT270:
                    x = paneW + co_Y - (width >> 1);
                    y = paneH - co_X - (height >> 1);
                    break;
                case Sprite.TRANS_MIRROR_ROT90:
                    x = paneW - co_Y - (width >> 1);
                    y = paneH - co_X - (height >> 1);
                    break;
            }
        }
        int[] ret = new int[4];
        ret[0] = x;
        ret[1] = y;
        ret[2] = width;
        ret[3] = height;
        return ret;
    }

    public static final boolean isPointInRect(int px, int py, int x1, int y1, int x2, int y2)
    {
        // Both corners are inclusive, so a point on any edge counts as inside.
        if (px < x1 || px > x2 || py < y1 || py > y2)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public static final boolean isPointInRectSize(int px, int py, int x1, int y1, int width, int height)
    {
        // Converts the size to an inclusive far corner: width 10 at x1 = 0 covers 0 to 9. A width
        // or height of 0 or less never contains a point.
        return isPointInRect(px, py, x1, y1, (x1 + width) - 1, (y1 + height) - 1);
    }

    /**
     * Load all resources
     * @param path dat file path
     */
    public static final byte[][] loadResourceTable(String path)
    {
        try
        {
            // The table is cleared first, so a failure before allocation returns null. An
            // IOException part way through returns a partly filled table whose later entries are
            // null.
            resources = null;
            InputStream is = midlet.getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            // Layout: a big-endian short entry count, then for each entry a short length followed
            // by that many bytes.
            short fileCount = dis.readShort();
            resources = new byte[fileCount][];
            // Every byte of every entry is shifted down by 2 * count + 1, wrapping within a byte;
            // 60 entries give 121. readResourceEntry uses the same key, so an entry decodes
            // identically through either path.
            int key = (fileCount << 1) + 1;
            for (int i = 0; i < fileCount; i++)
            {
                short thisLength = dis.readShort();
                resources[i] = new byte[thisLength];
                dis.readFully(resources[i]);
                for (int j = thisLength - 1; j >= 0; j--)
                {
                    resources[i][j] -= key;
                }
            }
            is.close();
        }
        catch (IOException ex)
        {
        }
        return resources;
    }

    public static final void clearResources()
    {
        resources = null;
    }

    public static final Image loadImage(int res)
    {
        // Decodes a loaded entry as an image. Image.createImage throws IllegalArgumentException if
        // the bytes are not an image format the platform can read.
        return Image.createImage(resources[res], 0, resources[res].length);
    }

    public static final Image createImage(int width, int height)
    {
        // Returns a blank mutable image that can be drawn into through its Graphics.
        return Image.createImage(width, height);
    }

    public static final byte[] readResourceBytes(String path)
    {
        byte data[] = null;
        try
        {
            InputStream is = midlet.getClass().getResourceAsStream(path);
            int thisLength = 0;
            // An InputStream gives no length, so a first pass counts the bytes one at a time. The
            // resource is then reopened and read into an array of exactly that size. Any
            // exception, including a missing resource, leaves the result null.
            while (is.read() != -1)
            {
                thisLength++;
            }
            is.close();

            data = new byte[thisLength];
            is = midlet.getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            dis.readFully(data);
            is.close();
        }
        catch (Exception ex)
        {
        }
        return data;
    }

    public static final byte[] copyDefaultResource(int index)
    {
        // Each call returns a fresh array, so the caller may modify it without touching the shared
        // table entry.
        byte[] data = new byte[resources[57].length];
        System.arraycopy(resources[57], 0, data, 0, resources[57].length);
        return data;
    }

    public static final byte[] getResource(int id)
    {
        // Returns the shared array itself, so writes to it change the loaded table.
        return resources[id];
    }

    public static final byte[] readResourceEntry(String path, int index)
    {
        byte data[] = null;
        try
        {
            InputStream is = midlet.getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            short fileCount = dis.readShort();
            // Skips earlier entries by their length prefixes. The loop stops at fileCount.
            for (int i = 0; i < index && i < fileCount; i++)
            {
                short thisLength = dis.readShort();
                dis.skipBytes(thisLength);
            }
            short thisLength = dis.readShort();
            data = new byte[thisLength];
            dis.readFully(data);
            // The key comes from the total entry count, not the index, matching loadResourceTable.
            // Any failure leaves the result null.
            int key = (fileCount << 1) + 1;
            for (int i = thisLength - 1; i >= 0; i--)
            {
                data[i] -= key;
            }
            is.close();
        }
        catch (Exception ex)
        {
        }
        return data;
    }

    public static final byte[] readRecord(int index)
    {
        byte data[] = null;
        try
        {
            // RMS record IDs start at 1, so index 0 is record 1. Passing true creates the store if
            // it is absent. An index past the last record returns null, as does any exception.
            RecordStore rs = RecordStore.openRecordStore("ZhaoZiLong_UNRELEASE_", true);
            if (rs.getNumRecords() > index)
            {
                data = rs.getRecord(index + 1);
            }
            rs.closeRecordStore();
        }
        catch (Exception ex)
        {
        }

        return data;
    }

    public static final void writeRecord(int index, byte[] data)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("ZhaoZiLong_UNRELEASE_", true);
            int numRecords = rs.getNumRecords();
            // Pads with empty records until ID index + 1 exists, taking the record count as the
            // highest ID. A store with 1 record and index 3 gets IDs 2, 3 and 4 added, then record
            // 4 is set.
            if (index >= numRecords)
            {
                byte[] empty = new byte[0];
                for (int i = numRecords; i <= index; i++)
                {
                    rs.addRecord(empty, 0, 0);
                }
            }
            rs.setRecord(index + 1, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void reset()
    {
        // Must run once before the first pushInput or matchesInputSuffix, since inputBuffer starts
        // null.
        inputBuffer = new byte[0];
        inputCounter = 0;
    }

    public static final void pushInput(int keyCode, int gameAction)
    {
        // Key code 0 marks a call with no key. With keys buffered, the first four such calls raise
        // the counter, which blocks matching, and the fifth clears the buffer.
        if (keyCode == 0)
        {
            if (inputBuffer.length > 0)
            {
                if (inputCounter < 4)
                {
                    inputCounter++;
                }
                else
                {
                    GameUtils.reset();
                }
            }
        }
        else
        {
            inputCounter = 0;
            // Appends one byte at the end and resets the idle counter. The cast keeps only the low
            // 8 bits, so key codes differing by a multiple of 256 are stored alike.
            byte[] newInputBuffer = GameUtils.resizeByteArray(inputBuffer, inputBuffer.length, 1);
            newInputBuffer[inputBuffer.length] = (byte) keyCode;
            inputBuffer = newInputBuffer;
        }
    }

    public static boolean matchesInputSuffix(byte[] suffix)
    {
        // Matches only right after a key, with the counter at 0, and only when the buffer holds at
        // least the suffix's length. Bytes are compared from the end backward: buffer [1,2,3,4]
        // matches suffix [3,4]. A match clears the buffer, so the same keys cannot match twice.
        if (inputCounter != 0 || suffix.length > inputBuffer.length)
        {
            return false;
        }
        for (int i = 1; i <= suffix.length; i++)
        {
            if (suffix[suffix.length - i] != inputBuffer[inputBuffer.length - i])
            {
                return false;
            }
        }
        GameUtils.reset();
        return true;
    }
}
