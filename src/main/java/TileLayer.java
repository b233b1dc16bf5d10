/*
 * Draws a scrolling view of a tile map from an off-screen buffer used as a ring, so scrolling
 * repaints only the cells that come into view. setViewSize sizes the buffer from the view and
 * fills it, and must run before paint. scrollTo, centerOn and scrollTowards move the view and keep
 * pixelOffsetX/Y, wrapCol/wrapRow and firstCol/firstRow in step, while paintRegion turns buffer
 * cells into map cells. Sprites are queued with addObject. paint copies the buffer in four pieces,
 * applies shake and flash effects, draws the queued sprites with map objects redrawn over them,
 * and blacks out margins around a map smaller than the view.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer
{
    /**
     * Source of grid size, cell counts and tile data; every cell and pixel conversion below reads
     * its grid fields.
     */
    private GameMap map;
    /**
     * Shake state: animCountdown counts the shaken paints left, and animDirection's sign flips
     * every paint while its parity picks the axis.
     */
    private byte animSpeed = 0;
    private byte animFrames = 0;
    private byte animCountdown = 0;
    private byte animDirection = 0;
    /**
     * Set by each paintAt and also applied by toScreenX/Y and toWorldX/Y, so conversions made
     * during a shake follow the shaken image.
     */
    private byte shakeOffsetX;
    private byte shakeOffsetY = 0;
    private boolean drawBackground = true;
    /**
     * Screen position of the view's top-left corner; drawX/drawY add the centering offsets to it.
     */
    private short originX;
    public short originY;
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Always colCount or rowCount cells times the grid size.
     */
    private short bufferWidth;
    private short bufferHeight;
    /**
     * Buffer size in cells, stored as bytes, so each must stay at most 127.
     */
    private byte colCount;
    private byte rowCount;
    /**
     * Requested view size; visibleWidth/visibleHeight cut it to the map's pixel size.
     */
    public short width;
    public short height;
    public short visibleWidth;
    public short visibleHeight;
    /**
     * World pixel at the view's top-left, kept in 0 to maxScrollX/maxScrollY by scrollTo.
     */
    public short scrollX;
    public short scrollY;
    /**
     * Half the unused space when the map is smaller than the view, so the map sits centered; 0
     * otherwise.
     */
    private short centerOffsetX;
    private short centerOffsetY;
    private short drawX;
    private short drawY;
    /**
     * Map cell that contains scrollX/scrollY; paintRegion maps buffer cell wrapCol/wrapRow to it.
     */
    private short firstCol;
    private short firstRow;
    private short maxScrollX;
    private short maxScrollY;
    /**
     * Buffer pixel that shows scrollX/scrollY; redrawAll and the folding in scrollTo keep it
     * within the buffer.
     */
    private short pixelOffsetX;
    private short pixelOffsetY;
    /**
     * Buffer column and row that hold pixelOffsetX/pixelOffsetY, which is where the ring wraps.
     */
    private byte wrapCol;
    private byte wrapRow;
    /**
     * Queued sprites per layer, indexed by Sprite.layer; paintAt walks lists 1 to 3.
     */
    private Sprite[][] objects;
    /**
     * Each row holds a tick count in [0] and the fill value in [1]; null while no flash runs.
     */
    private int[][] animTable;
    /**
     * Ticks left for the current flash row; animLoops counts paints left for a looping flash, and
     * animLoop says whether the table repeats.
     */
    private int frameTicks;
    private short animIndex;
    private short animLoops;
    private boolean animLoop;

    public final void clearObjects()
    {
        // Nothing else empties these lists, so sprites stay queued across paints until this runs,
        // directly or through setViewSize or reset.
        objects = new Sprite[5][0];
    }

    public final void addObject(Sprite spr)
    {
        // only sprites that are active and inside the visible area are queued
        if (!(spr.visible && spr.posX + spr.getBoundLeft() < scrollX + visibleWidth
         && spr.posX + spr.getBoundLeft() + spr.getBoundWidth() > scrollX
         && spr.posY - spr.posZ + spr.getBoundTop() < scrollY + visibleHeight
         && spr.posY - spr.posZ + spr.getBoundTop() + spr.getBoundHeight() > scrollY))
        {
            return;
        }

        int layer = spr.layer;
        Sprite[] oldArray = objects[layer];
        // The default position is the end of the list, so sprites on other layers keep the order
        // in which they were added.
        int newIdx = oldArray.length;

        // layer 2 is kept sorted by depth
        if (layer == 2)
        {
            int spriteZ;
            int zGap;

            for (int i = 0; i < objects[layer].length; i++)
            {
                // Entries stay in ascending posY. The sprite goes before the first entry with a
                // greater posY or the first one the height test below picks, so ties with no
                // height difference keep insertion order.
                if (spr.posY < objects[layer][i].posY)
                {
                    newIdx = i;
                    break;
                }

                spriteZ = spr.posZ;
                // The sprite also goes before entry i when its posZ plus its box z and depth is less
                // than entry i's posZ plus its box z.
                zGap = (spr.hitShape.boxZ(0) + spr.hitShape.boxDepth(0))
                        - (objects[layer][i].posZ + objects[layer][i].hitShape.boxZ(0));

                // Example: a sprite with posZ 0, box z 0 and depth 8 against an entry with posZ 10
                // and box z 0 gives 0 + 8 - 10 = -2, so the sprite is placed before it.
                if (spriteZ + zGap < 0)
                {
                    newIdx = i;
                    break;
                }
            }
        }

        objects[layer] = Sprite.insertSlots(objects[layer], newIdx, 1);
        objects[layer][newIdx] = spr;
    }

    protected TileLayer(GameMap owner)
    {
        map = owner;
        // reset leaves the buffer null, so setViewSize has to be called before paint.
        reset();
    }

    private void releaseBuffer()
    {
        bufferGraphics = null;
        buffer = null;
    }

    /**
     * Keeps origin, shake and flash state; only view geometry, the buffer and queued sprites are
     * cleared.
     */
    public final void reset()
    {
        releaseBuffer();
        clearObjects();
        colCount = 0;
        rowCount = 0;
        width = 0;
        height = 0;
        visibleWidth = 0;
        visibleHeight = 0;
        scrollX = 0;
        scrollY = 0;
        firstCol = 0;
        firstRow = 0;
        maxScrollX = 0;
        pixelOffsetX = 0;
        centerOffsetX = 0;
        maxScrollY = 0;
        centerOffsetY = 0;
        pixelOffsetY = 0;
        wrapCol = 0;
        wrapRow = 0;
    }

    public final void setPosition(int x, int y)
    {
        originX = (short)x;
        originY = (short)y;
        // drawX/drawY must be recomputed whenever the origin or the centering changes, since paint
        // and the conversions read them.
        updateDrawOrigin();
    }

    private final void updateDrawOrigin()
    {
        drawX = (short)(originX + centerOffsetX);
        drawY = (short)(originY + centerOffsetY);
    }

    public final int toScreenX(int x)
    {
        // World to screen: with drawX 10, scrollX 100 and no shake, world x 150 lands at screen x
        // 60; toWorldX undoes it exactly.
        return shakeOffsetX + drawX - scrollX + x;
    }

    public final int toScreenY(int y)
    {
        return shakeOffsetY + drawY - scrollY + y;
    }

    public final int toWorldX(int x)
    {
        return x - shakeOffsetX - drawX + scrollX;
    }

    public final int toWorldY(int y)
    {
        return y - shakeOffsetY - drawY + scrollY;
    }

    public final void setViewSize(int w, int h)
    {
        releaseBuffer();
        clearObjects();
        width = (short)w;
        height = (short)h;
        // When the view is at least the map width minus one cell, the buffer spans all map
        // columns. Otherwise it holds the cells needed to cover w plus one spare, since a scrolled
        // view can straddle one more cell. Example: grid 16 and w 100 give 7 + 1 = 8 columns, a
        // 128-pixel buffer.
        colCount = (byte)(w >= map.pixelWidth - map.gridWidth
                           ? map.gridCountH : ((w + map.gridWidth - 1) / map.gridWidth + 1));
        rowCount = (byte)(h >= map.pixelHeight - map.gridHeight
                           ? map.gridCountV : ((h + map.gridHeight - 1) / map.gridHeight + 1));

        int bufW = colCount * map.gridWidth;
        int bufH = rowCount * map.gridHeight;
        buffer = GameUtils.createImage(bufW, bufH);
        bufferGraphics = buffer.getGraphics();
        bufferWidth = (short)bufW;
        bufferHeight = (short)bufH;
        // Only this part of the view shows map content; paintAt paints the rest black.
        visibleWidth = (short)Math.min(width, map.pixelWidth);
        visibleHeight = (short)Math.min(height, map.pixelHeight);
        // A negative value means the map is narrower than the view. Example: map 200 and view 240
        // give -40, so the map is shifted right by 20 pixels and horizontal scrolling stays at 0.
        maxScrollX = (short)(map.pixelWidth - w);

        if (maxScrollX < 0)
        {
            centerOffsetX = (short)(-maxScrollX >> 1);
            maxScrollX = 0;
        }
        else
        {
            centerOffsetX = 0;
        }

        maxScrollY = (short)(map.pixelHeight - h);

        if (maxScrollY < 0)
        {
            centerOffsetY = (short)(-maxScrollY >> 1);
            maxScrollY = 0;
        }
        else
        {
            centerOffsetY = 0;
        }

        updateDrawOrigin();
        // Fills the new buffer for the current scroll position.
        redrawAll();
    }

    /**
     * Clamps the target to the scroll range, then moves the ring instead of the buffer contents:
     * pixelOffsetX/Y move by the scroll delta, wrapCol/wrapRow follow, and only buffer cells that
     * now show new map cells are repainted. A move of a whole buffer width or height in cells
     * falls back to redrawAll.
     */
    public final void scrollTo(int x, int y)
    {
        int clampedX;
        int clampedY;
        int deltaX;
        int deltaY;
        byte oldWrapCol;
        byte oldWrapRow;
        int colDelta;
        int rowDelta;

        if (x < 0)
        {
            clampedX = 0;
        }
        else if (x > (int)maxScrollX)
        {
            clampedX = maxScrollX;
        }
        else
        {
            clampedX = x;
        }

        if (y < 0)
        {
            clampedY = 0;
        }
        else if (y > (int)maxScrollY)
        {
            clampedY = maxScrollY;
        }
        else
        {
            clampedY = y;
        }

        if (clampedX == (int)scrollX && clampedY == (int)scrollY)
            return;

        deltaX = clampedX - (int)scrollX;
        deltaY = clampedY - (int)scrollY;

        scrollX = (short)clampedX;
        scrollY = (short)clampedY;
        firstCol = (short)(scrollX / map.gridWidth);
        firstRow = (short)(scrollY / map.gridHeight);

        oldWrapCol = wrapCol;
        oldWrapRow = wrapRow;

        // pixelOffsetX may leave the buffer here; it is folded back below when wrapCol leaves 0 to
        // colCount - 1.
        pixelOffsetX += deltaX;

        if (pixelOffsetX >= 0)
        {
            wrapCol = (byte)(pixelOffsetX / map.gridWidth);
        }
        else
        {
            // Floor division for negatives: grid 16 gives -1 for pixelOffsetX -1 through -16 and
            // -2 for -17, where plain division would round toward 0.
            wrapCol = (byte)((pixelOffsetX + 1) / map.gridWidth - 1);
        }

        pixelOffsetY += deltaY;

        if (pixelOffsetY >= 0)
        {
            wrapRow = (byte)(pixelOffsetY / map.gridHeight);
        }
        else
        {
            wrapRow = (byte)((pixelOffsetY + 1) / map.gridHeight - 1);
        }

        colDelta = wrapCol - oldWrapCol;
        rowDelta = wrapRow - oldWrapRow;

        // Still inside the same buffer cells, so the four-part copy in paintAt shifts the image
        // without any repaint.
        if (colDelta == 0 && rowDelta == 0)
            return;

        if (Math.abs(colDelta) < (int)colCount && Math.abs(rowDelta) < (int)rowCount)
        {
            // newly exposed buffer columns, repainted over the full height
            byte colStartA = -1;
            int colEndA = -1;
            byte colStartB = -1;
            int colEndB = -1;
            // column spans used when repainting newly exposed rows
            byte spanStartB = -1;
            int spanEndB = -1;
            byte spanStartA;
            int spanEndA;

            // Scrolling right exposes buffer columns oldWrapCol..wrapCol-1, split in two when the
            // run passes the buffer's end. Example: colCount 8, grid 16, pixelOffsetX 100 (wrapCol
            // 6) and a 40-pixel scroll give 140 and wrapCol 8, folded to 12 and 0. Columns 6..7
            // are repainted, and the second run 0..-1 is empty.
            if (colDelta > 0)
            {
                colStartA = oldWrapCol;

                if (wrapCol >= (int)colCount)
                {
                    pixelOffsetX -= bufferWidth;
                    wrapCol -= colCount;
                    colEndA = colCount - 1;
                    colStartB = 0;
                    colEndB = wrapCol - 1;
                    // The spans list the columns that were already valid, here
                    // wrapCol..oldWrapCol-1, for repainting new rows; all of it lies at or after
                    // the new wrapCol.
                    spanStartA = wrapCol;
                    spanEndA = oldWrapCol - 1;
                }
                else
                {
                    colEndA = wrapCol - 1;
                    // The valid columns are split at wrapCol, so each span lies on one side of it
                    // as paintRegion requires.
                    spanStartA = 0;
                    spanEndA = oldWrapCol - 1;
                    spanStartB = wrapCol;
                    spanEndB = colCount - 1;
                }
            }
            else if (colDelta < 0)
            {
                // Scrolling left exposes wrapCol..oldWrapCol-1, split the same way when wrapCol
                // goes below 0.
                colEndB = oldWrapCol - 1;

                if (wrapCol < 0)
                {
                    pixelOffsetX += bufferWidth;
                    wrapCol += colCount;
                    colStartB = 0;
                    colEndA = colCount - 1;
                    colStartA = wrapCol;
                    spanStartA = oldWrapCol;
                    spanEndA = wrapCol - 1;
                }
                else
                {
                    colStartB = wrapCol;
                    spanStartA = 0;
                    spanEndA = wrapCol - 1;
                    spanStartB = oldWrapCol;
                    spanEndB = colCount - 1;
                }
            }
            else
            {
                // No column change: new rows are repainted across the whole width, split at
                // wrapCol.
                spanStartA = 0;
                spanEndA = wrapCol - 1;
                spanStartB = wrapCol;
                spanEndB = colCount - 1;
            }

            // newly exposed buffer rows
            byte rowStartA = -1;
            int rowEndA = -1;
            byte rowStartB = -1;
            int rowEndB = -1;

            // Rows follow the same rule as columns. Exposed rows are repainted only over the span
            // columns, because the newly exposed columns are repainted at full height.
            if (rowDelta > 0)
            {
                rowStartA = oldWrapRow;

                if (wrapRow >= (int)rowCount)
                {
                    pixelOffsetY -= bufferHeight;
                    wrapRow -= rowCount;
                    rowEndA = rowCount - 1;
                    rowStartB = 0;
                    rowEndB = wrapRow - 1;
                }
                else
                {
                    rowEndA = wrapRow - 1;
                }
            }
            else if (rowDelta < 0)
            {
                rowEndB = oldWrapRow - 1;

                if (wrapRow < 0)
                {
                    pixelOffsetY += bufferHeight;
                    wrapRow += rowCount;
                    rowStartB = 0;
                    rowEndA = rowCount - 1;
                    rowStartA = wrapRow;
                }
                else
                {
                    rowStartB = wrapRow;
                }
            }

            if (colStartA >= 0)
            {
                // Each column run is painted in two pieces split at wrapRow, because paintRegion
                // applies one row mapping per call.
                paintRegion(colStartA, 0, colEndA, wrapRow - 1);
                paintRegion(colStartA, wrapRow, colEndA, rowCount - 1);
            }

            if (colStartB >= 0)
            {
                paintRegion(colStartB, 0, colEndB, wrapRow - 1);
                paintRegion(colStartB, wrapRow, colEndB, rowCount - 1);
            }

            if (rowStartA >= 0)
            {
                if (spanStartA >= 0)
                    paintRegion(spanStartA, rowStartA, spanEndA, rowEndA);

                if (spanStartB >= 0)
                    paintRegion(spanStartB, rowStartA, spanEndB, rowEndA);
            }

            if (rowStartB >= 0)
            {
                if (spanStartA >= 0)
                    paintRegion(spanStartA, rowStartB, spanEndA, rowEndB);

                if (spanStartB >= 0)
                    paintRegion(spanStartB, rowStartB, spanEndB, rowEndB);
            }
        }
        else
        {
            redrawAll();
        }
    }

    public final void centerOn(int x, int y)
    {
        // Puts world point (x, y) at the middle of the visible area; getCenterX/getCenterY give it
        // back unless clamping moved the view.
        scrollTo(x - (visibleWidth >> 1), y - (visibleHeight >> 1));
    }

    /**
     * Eases toward centering (x, y). Each call covers 70% of the horizontal gap, rounded toward 0
     * but never less than one pixel, and the whole vertical gap. Example: a horizontal gap of 100
     * moves 70, then 21, 6, 2, then 1.
     */
    public final void scrollTowards(int x, int y, int extra, int mode)
    {
        int pct;
        int dx;
        int dy;
        int goalX = x;
        int goalY = y;

        pct = 70;

        dx = 0;
        dy = 0;

        x = goalX - (visibleWidth >> 1);
        y = goalY - (visibleHeight >> 1);

        if (x != (int)scrollX)
        {
            dx = (x - (int)scrollX) * pct / 100;

            if (Math.abs(dx) < 1)
            {
                dx = x < (int)scrollX ? -1 : 1;
            }
        }

        pct = 100;

        if (y != (int)scrollY)
        {
            dy = (y - (int)scrollY) * pct / 100;

            if (Math.abs(dy) < 1)
            {
                dy = y < (int)scrollY ? -1 : 1;
            }
        }

        scrollTo((int)scrollX + dx, (int)scrollY + dy);
    }

    public final int getCenterX()
    {
        return (int)scrollX + (((int)visibleWidth) >> 1);
    }

    public final int getCenterY()
    {
        return (int)scrollY + (((int)visibleHeight) >> 1);
    }

    // The buffer is used as a ring; wrapCol/wrapRow mark where the scroll origin lies inside it.
    private final void redrawAll()
    {
        // The buffer pixel for the scroll position is the scroll position modulo the buffer size;
        // e.g. scrollX 300 with a 128-pixel buffer gives 44, so wrapCol is 2 at grid 16.
        pixelOffsetX = (short)(scrollX % bufferWidth);
        pixelOffsetY = (short)(scrollY % bufferHeight);

        wrapCol = (byte)(pixelOffsetX / map.gridWidth);
        wrapRow = (byte)(pixelOffsetY / map.gridHeight);

        // Four quadrants split at wrapCol and wrapRow, since a paintRegion call must not cross
        // either; empty quadrants, such as those left of wrapCol 0, return at once.
        paintRegion(0, 0, wrapCol - 1, wrapRow - 1);
        paintRegion(wrapCol, 0, colCount - 1, wrapRow - 1);
        paintRegion(0, wrapRow, wrapCol - 1, rowCount - 1);
        paintRegion(wrapCol, wrapRow, colCount - 1, rowCount - 1);
    }

    /**
     * Repaints an inclusive rectangle of buffer cells that lies wholly on one side of wrapCol and
     * of wrapRow. Buffer cell c at or after wrapCol shows map column firstCol + c - wrapCol, and
     * one before it shows firstCol + c - wrapCol + colCount; e.g. colCount 8, wrapCol 6 and
     * firstCol 20 map buffer 6 to 20, 7 to 21 and 0 to 22.
     */
    private final void paintRegion(int left, int top, int right, int bottom)
    {
        int pixelX;
        int pixelY;
        int tileIndex;

        if (left > right || top > bottom)
            return;

        // Pixel origins come from buffer cells before top and left are changed into map cells.
        int pixelTop = top * map.gridHeight;

        if (top >= wrapRow)
        {
            top += (firstRow - wrapRow);
            bottom += (firstRow - wrapRow);
        }
        else
        {
            top += (firstRow - wrapRow + rowCount);
            bottom += (firstRow - wrapRow + rowCount);
        }

        // Cells past the last map row or column are cut off and left unpainted.
        if (bottom >= map.gridCountV)
            bottom = map.gridCountV - 1;

        int pixelLeft = left * map.gridWidth;

        if (left >= wrapCol)
        {
            left += (firstCol - wrapCol);
            right += (firstCol - wrapCol);
        }
        else
        {
            left += (firstCol - wrapCol + colCount);
            right += (firstCol - wrapCol + colCount);
        }

        if (right >= map.gridCountH)
            right = map.gridCountH - 1;

        pixelY = pixelTop;

        for (int row = top; row <= bottom; row++)
        {
            pixelX = pixelLeft;

            for (int col = left; col <= right; col++)
            {
                map.imageSet.drawImageAt(bufferGraphics, map.getCellValue(col, row),
                    pixelX, pixelY, map.getCellGroup(col, row));

                pixelX += map.gridWidth;
            }

            pixelY += map.gridHeight;
        }

        // Map objects can reach beyond their own cell, so objects from nearby cells that reach
        // into this rectangle are drawn too, clipped to it.
        if (map.usedLayers != null)
        {
            // uLeft/uTop keep the first map cell, left/top now hold the last one
            int clipLeft = pixelLeft;
            int uLeft = left;
            left = right;

            int clipTop = pixelTop;
            int uTop = top;
            top = bottom;
            int clipW = (left - uLeft + 1) * map.gridWidth;
            int clipH = (top - uTop + 1) * map.gridHeight;

            bufferGraphics.setClip(clipLeft, clipTop, clipW, clipH);

            // The search widens by unitShiftX rows above, unitShiftY rows below, unitSpanX columns
            // left and unitSpanY columns right. When a start is clamped at 0, its pixel start
            // moves by the same number of cells, so cells and pixels stay aligned.
            int minRow = uTop - map.unitShiftX;
            int minRowPixelTop = clipTop - (map.unitShiftX * map.gridHeight);

            if (minRow < 0)
            {
                minRowPixelTop += (-minRow * map.gridHeight);
                minRow = 0;
            }

            int maxaccessRow = top + map.unitShiftY;

            if (maxaccessRow >= map.gridCountV)
                maxaccessRow = map.gridCountV - 1;

            int accessCol0 = uLeft - map.unitSpanX;
            int minColPixelLeft = clipLeft - (map.unitSpanX * map.gridWidth);

            if (accessCol0 < 0)
            {
                minColPixelLeft += (-accessCol0 * map.gridWidth);
                accessCol0 = 0;
            }

            int maxaccessCol = left + map.unitSpanY;

            if (maxaccessCol >= map.gridCountH)
                maxaccessCol = map.gridCountH - 1;

            // Object layers 0 to 2 are drawn in order so higher layers cover lower ones; layers
            // the map marks unused are skipped.
            for (int zLayer = 0; zLayer < 3; zLayer++)
            {
                if (!map.usedLayers[zLayer])
                    continue;

                pixelY = minRowPixelTop;

                for (int euRow = minRow; euRow <= maxaccessRow; euRow++)
                {
                    pixelX = minColPixelLeft;

                    for (int euCol = accessCol0; euCol <= maxaccessCol; euCol++)
                    {
                        if (map.hasTile(euCol, euRow))
                        {
                            tileIndex = map.getTileDefIndex(euCol, euRow);
                            byte[] recData = map.tileDefs[tileIndex];

                            // Drawn when byte [5] matches the layer, and the columns euCol - [8]
                            // to euCol + [2] + [8] - 1 and rows euRow - [7] to euRow + [3] - 1
                            // meet the painted range uLeft..left and uTop..top.
                            if (zLayer == recData[5] && euCol - recData[8] <= left
                                && euCol + recData[2] + recData[8] > uLeft
                                && euRow - recData[7] <= top
                                && euRow + recData[3] > uTop)
                            {
                                // Drawn at its anchor cell's pixel, sized [2] cells wide and [3]
                                // cells high less [4] pixels.
                                map.spriteSet.drawImageIn(bufferGraphics, tileIndex, pixelX, pixelY,
                                    recData[2] * map.gridWidth,
                                    (recData[3] * map.gridHeight) - recData[4],
                                    map.getTileTransform(euCol, euRow), 33);
                            }
                        }

                        pixelX += map.gridWidth;
                    }

                    pixelY += map.gridHeight;
                }
            }

            // The clip goes back to the whole buffer so later draws into it are not cut.
            bufferGraphics.setClip(0, 0, (int)bufferWidth, (int)bufferHeight);
        }
    }

    /**
     * Repaints map cells startCol..endCol and startRow..endRow (inclusive) that are in the buffer.
     * The range is moved to buffer cells relative to firstCol/firstRow, cut to the buffer, then
     * rotated by wrapCol/wrapRow. A range that wraps past the buffer's end comes out with start >
     * end and is painted as two or four pieces.
     */
    public final void repaintTiles(int startCol, int startRow, int endCol, int endRow)
    {
        startCol -= (int)firstCol;
        startRow -= (int)firstRow;

        endCol -= (int)firstCol;
        endRow -= (int)firstRow;

        if (startCol < 0)
        {
            startCol = 0;
        }

        if (endCol >= (int)colCount)
        {
            endCol = (int)colCount - 1;
        }

        if (startRow < 0)
        {
            startRow = 0;
        }

        if (endRow >= (int)rowCount)
        {
            endRow = (int)rowCount - 1;
        }

        if (startCol <= endCol && startRow <= endRow)
        {
            startCol += (int)wrapCol;

            // Example: colCount 8, wrapCol 6 and firstCol 20 turn map columns 21..23 into 1..3,
            // then 7..9. The 9 folds to 1, so buffer columns 7..7 and 0..1 are painted, which
            // paintRegion maps back to 21, 22 and 23.
            if ((endCol += (int)wrapCol) >= (int)colCount)
            {
                endCol -= (int)colCount;

                if (startCol >= (int)colCount)
                {
                    startCol -= (int)colCount;
                }
            }

            startRow += (int)wrapRow;

            if ((endRow += (int)wrapRow) >= (int)rowCount)
            {
                endRow -= (int)rowCount;

                if (startRow >= (int)rowCount)
                {
                    startRow -= (int)rowCount;
                }
            }

            if (startCol > endCol)
            {
                if (startRow > endRow)
                {
                    paintRegion(0, 0, endCol, endRow);
                    paintRegion(startCol, 0, (int)colCount - 1, endRow);
                    paintRegion(0, startRow, endCol, (int)rowCount - 1);
                    paintRegion(startCol, startRow, (int)colCount - 1, (int)rowCount - 1);
                }
                else
                {
                    paintRegion(0, startRow, endCol, endRow);
                    paintRegion(startCol, startRow, (int)colCount - 1, endRow);
                }
            }
            else if (startRow > endRow)
            {
                paintRegion(startCol, 0, endCol, endRow);
                paintRegion(startCol, startRow, endCol, (int)rowCount - 1);
            }
            else
            {
                paintRegion(startCol, startRow, endCol, endRow);
            }
        }
    }

    /**
     * While animCountdown is positive, the frame is offset by GameUtils.scaleValue's result,
     * vertically when animDirection is even and horizontally when odd, and the direction's sign
     * flips after each frame. startShake sets 2, and -2 % 2 is 0 in Java, so that shake stays
     * vertical.
     */
    public final void paint(Graphics g)
    {
        int shakeByte;

        if (animCountdown > 0)
        {
            shakeByte = GameUtils.scaleValue(animSpeed, animDirection,
                animFrames, animCountdown);

            if ((int)animDirection % 2 == 0)
            {
                paintAt(g, 0, shakeByte);
            }
            else
            {
                paintAt(g, shakeByte, 0);
            }

            // One shaken paint per countdown step.
            animCountdown--;
            animDirection = (byte) -((int)animDirection);
        }
        else
        {
            paintAt(g, 0, 0);
        }
    }

    private void paintAt(Graphics g, int shakeX, int shakeY)
    {
        int paintX;
        int paintY;
        int oY;
        boolean redrawTiles;
        Sprite spr;

        shakeOffsetX = (byte)shakeX;
        shakeOffsetY = (byte)shakeY;

        // The caller's clip is saved and restored at the end, so the narrowing done here does not
        // leak.
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        // The clip uses drawX/drawY without the shake, so shaken content is cut at the view edge.
        g.clipRect((int)drawX, (int)drawY, (int)visibleWidth, (int)visibleHeight);

        paintX = shakeX + (int)drawX;
        paintY = shakeY + (int)drawY;

        if (drawBackground)
        {
            // The buffer is copied in four pieces split at pixelOffsetX/pixelOffsetY: the part
            // from the offset to the buffer's end goes at the top-left, and the wrapped parts go
            // after it. Example: bufferWidth 128 and pixelOffsetX 12 put buffer pixels 12..127 at
            // paintX and 0..11 at paintX + 116.
            GameUtils.drawImageRegion(g, buffer, (int)pixelOffsetX, (int)pixelOffsetY,
                (int)bufferWidth - (int)pixelOffsetX, (int)bufferHeight - (int)pixelOffsetY,
                paintX, paintY);

            GameUtils.drawImageRegion(g, buffer, (int)pixelOffsetX, 0,
                (int)bufferWidth - (int)pixelOffsetX, (int)pixelOffsetY,
                paintX, paintY + ((int)bufferHeight - (int)pixelOffsetY));

            GameUtils.drawImageRegion(g, buffer, 0, 0, (int)pixelOffsetX, (int)pixelOffsetY,
                paintX + ((int)bufferWidth - (int)pixelOffsetX),
                paintY + ((int)bufferHeight - (int)pixelOffsetY));

            GameUtils.drawImageRegion(g, buffer, 0, (int)pixelOffsetY, (int)pixelOffsetX,
                (int)bufferHeight - (int)pixelOffsetY,
                paintX + ((int)bufferWidth - (int)pixelOffsetX), paintY);
        }

        if (animTable != null)
        {
            // The flash covers the whole screen, not just the view, with animTable[animIndex][1].
            GameUtils.fillRectColor(g, 0, 0, GameCanvas.screenWidth,
                GameCanvas.screenHeight, animTable[animIndex][1]);

            // Looping: the table repeats, and animLoops counts paints, not passes, so times limits
            // the flash to that many frames.
            if (animLoop)
            {
                frameTicks--;

                // An entry advances only when frameTicks reaches exactly 0, so each tick count in
                // column 0 must be at least 1.
                if (frameTicks == 0)
                {
                    animIndex++;

                    if ((int)animIndex >= animTable.length)
                    {
                        animIndex = 0;
                    }

                    frameTicks = animTable[animIndex][0];
                }

                animLoops--;

                if ((int)animLoops == 0)
                {
                    animTable = null;
                    animIndex = 0;
                }
            }
            else
            {
                // One pass: the flash ends when the last entry's ticks run out; animIndex is left
                // past the end and reset by startFlash.
                frameTicks--;

                if (frameTicks == 0)
                {
                    animIndex++;

                    if ((int)animIndex >= animTable.length)
                    {
                        animTable = null;
                    }
                    else
                    {
                        frameTicks = animTable[animIndex][0];
                    }
                }
            }
        }

        // From here paintX/paintY are the screen position of world (0, 0), which Sprite.paint and
        // the object redraw add to world coordinates.
        paintX -= (int)scrollX;
        paintY -= (int)scrollY;
        // Layers 1 to 3 are drawn in order, each in list order, which is depth order for layer 2.
        for (int t =1; t<=3; t++)
        {
            // layerMasks[t][3] turns on redrawing map objects over this layer's sprites, and [1]
            // and [2] pick the object layers.
            redrawTiles = map.layerMasks[t][3] && drawBackground;

            Sprite[] layerObjs = objects[t];

            for (int index = 0; index < layerObjs.length; index++)
            {
                spr = layerObjs[index];

                spr.paint(g, paintX, paintY);

                if (redrawTiles)
                {
                    // redraw map objects that overlap the sprite on top of it
                    int sClipX = g.getClipX();
                    int sClipY = g.getClipY();
                    int sClipW = g.getClipWidth();
                    int sClipH = g.getClipHeight();

                    // Clipping to the sprite's bounds means only the parts of objects that overlap
                    // the sprite are redrawn.
                    g.clipRect(spr.posX + spr.getBoundLeft() + paintX,
                        spr.posY + spr.getBoundTop() + paintY - spr.posZ,
                        spr.getBoundWidth(), spr.getBoundHeight());

                    // The sprite's bounds in map cells, lifted by posZ as it is drawn. oX1/oY1 are
                    // the first cell and oX0/oY0 the last.
                    int oX1 = (spr.posX + spr.getBoundLeft()) / map.gridWidth;
                    int oY1 = (spr.posY + spr.getBoundTop() - spr.posZ) / map.gridHeight;
                    int oX0 = ((spr.posX + spr.getBoundLeft() + spr.getBoundWidth()) - 1) / map.gridWidth;
                    int oY0 = ((spr.posY + spr.getBoundTop() - spr.posZ + spr.getBoundHeight()) - 1) / map.gridHeight;

                    if (map.layerMasks[t][1])
                    {
                        oY = oY1;
                        if (t == 2)
                        {
                            // For layer 2 the layer-1 redraw starts at the sprite's foot row,
                            // rounded to the nearer cell edge. Grid 16 and posY 40 give 40/16 = 2,
                            // and 40 % 16 = 8 is half a cell, so row 3; objects ending above that
                            // row stay behind the sprite.
                            oY = ((int)spr.posY / map.gridHeight);

                            if (((int)spr.posY % map.gridHeight) << 1 >= (int)map.gridHeight)
                            {
                                oY++;
                            }
                        }

                        paintObjectsInRegion(g, paintX, paintY, oX1, oY, oX0, oY0, 1);
                    }

                    if (map.layerMasks[t][2])
                    {
                        paintObjectsInRegion(g, paintX, paintY, oX1, oY1, oX0, oY0, 2);
                    }

                    // Restores the view clip for the next sprite.
                    g.setClip(sClipX, sClipY, sClipW, sClipH);
                }
            }
        }

        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

        // When the map is narrower than the view, black bars fill the left and right margins.
        if (visibleWidth < width)
        {
            g.setColor(0);
            g.fillRect((int)originX, (int)drawY, (int)centerOffsetX, (int)height - (int)centerOffsetY);
            g.fillRect((int)drawX + (int)visibleWidth, (int)originY,
                ((int)width - (int)centerOffsetX) - (int)visibleWidth,
                (int)centerOffsetY + (int)visibleHeight);
        }

        // Likewise, black bars fill the top and bottom margins when the map is shorter than the
        // view.
        if (visibleHeight < height)
        {
            g.setColor(0);
            g.fillRect((int)originX, (int)originY, (int)centerOffsetX + (int)visibleWidth,
                (int)centerOffsetY);
            g.fillRect((int)drawX, (int)drawY + (int)visibleHeight, (int)width - (int)centerOffsetX,
                ((int)height - (int)centerOffsetY) - (int)visibleHeight);
        }
    }

    /**
     * Redraws map objects of one layer that reach the cells oX1..oX0 and oY1..oY0, straight onto
     * the screen. It scans the same widened neighbourhood and applies the same overlap test as the
     * object pass in paintRegion. Positions are x + col * gridWidth and y + row * gridHeight, with
     * x and y the screen position of world (0, 0).
     */
    private final void paintObjectsInRegion(Graphics g, int x, int y,
                                               int oX1, int oY1, int oX0,
                                               int oY0, int layer)
    {
        int tileIndex;
        int pixelY;
        int pixelX;
        int objCol;

        int objRow = oY1 - (int)map.unitShiftX;

        // The start cell is clamped before pixelY is computed, so pixel and cell stay in step.
        if (objRow < 0)
        {
            objRow = 0;
        }

        pixelY = y + objRow * (int)map.gridHeight;

        int maxObjRow = oY0 + (int)map.unitShiftY;

        if (maxObjRow >= (int)map.gridCountV)
        {
            maxObjRow = (int)map.gridCountV - 1;
        }

        int minObjCol = oX1 - (int)map.unitSpanX;

        if (minObjCol < 0)
        {
            minObjCol = 0;
        }

        int startPixelX = x + minObjCol * (int)map.gridWidth;

        int maxObjCol = oX0 + (int)map.unitSpanY;

        if (maxObjCol >= (int)map.gridCountH)
        {
            maxObjCol = (int)map.gridCountH - 1;
        }

        while (objRow <= maxObjRow)
        {
            pixelX = startPixelX;
            objCol = minObjCol;

            while (objCol <= maxObjCol)
            {
                if (map.hasTile(objCol, objRow))
                {
                    tileIndex = map.getTileDefIndex(objCol, objRow);
                    byte[] recData = map.tileDefs[tileIndex];

                    if (layer == recData[5] && objCol - recData[8] <= oX0
                        && objCol + recData[2] + recData[8] > oX1
                        && objRow - recData[7] <= oY0
                        && objRow + recData[3] > oY1)
                    {
                        map.spriteSet.drawImageIn(g, tileIndex, pixelX, pixelY,
                            recData[2] * map.gridWidth, (recData[3] * map.gridHeight) - recData[4],
                            map.getTileTransform(objCol, objRow), 33);
                    }
                }

                pixelX += map.gridWidth;

                ++objCol;
            }

            pixelY += map.gridHeight;

            ++objRow;
        }
    }

    /**
     * paint uses up animCountdown one per frame, so this shake lasts five paints; a new call
     * restarts it.
     */
    public final void startShake(int direction, int speed, int frames)
    {
        animDirection = 2;
        animSpeed = 4;
        animFrames = 5;
        animCountdown = animFrames;
    }

    /**
     * table needs at least one row; times is read only when loop is true.
     */
    public final void startFlash(int[][] table, boolean loop, short times)
    {
        animTable = table;
        frameTicks = table[0][0];
        animLoop = loop;
        animLoops = times;
        animIndex = 0;
    }
}
