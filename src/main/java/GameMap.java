/*
 * Loads a level from packed resource tables into a grid of packed per-cell words. It works out
 * which tile images the level needs and loads only those. It also builds sprite, image-list and
 * tile-definition data, and keeps that data between levels that share a frame set or palette id.
 * loadLevel reads the level header, marks and loads images, builds sprites, decodes the grid and
 * cell words, places tiles and returns the object table. buildGrid buckets those objects, and
 * updateViewport and updateViewRegion then return objects that come into view as the view cell
 * moves, so buildGrid must run first. The constructor reads /gameconfig for the animation table,
 * section bases and image group offsets that loadLevel indexes with.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap {
    /**
     * Start of each image group in tileImages, so an image id is groupOffsets[group] plus the
     * index within the group; it is static, so each constructor call rewrites it for every
     * instance.
     */
    private static short[] groupOffsets;
    /**
     * Base indices into /config.pak as loadLevel uses them: entry 1 for frame sets, 2 for palettes
     * and 3 for the first sprite chunk; level headers are indexed by the level number directly.
     */
    private short[] sectionIndex;
    /**
     * A value of -1 means no frame set is loaded; loadLevel keeps imageSet and cellValueTable only
     * while the new level's frame set id equals this.
     */
    private byte loadedFrameSetId = -1;
    /**
     * A value of -1 means no palette; loadLevel keeps spriteSet and tileDefs only while the new
     * level's palette id equals this.
     */
    private byte loadedPaletteId = -1;
    /**
     * One slot per image id, sized by the sum of all group sizes; slots stay filled across levels
     * while the next level still marks them as used.
     */
    private Image[] tileImages;
    /**
     * Records from /gameconfig, each keyed by a big-endian int with six bytes; placeTile reads ids
     * at a tile's pattern index to decide whether the tile flags the cells it spans.
     */
    private RecordTable animTable;
    /**
     * Object rows bucketed by buildGrid as [bucketX][bucketY], in the same grid-cell units as the
     * object table.
     */
    private short[][][][] gridCells;
    private byte cellWidth;
    private byte cellHeight;
    /**
     * Bucket counts are rounded up, so the last bucket in a row or column may be partly outside
     * the grid.
     */
    private byte cellCountX;
    private byte cellCountY;
    /**
     * Half-size of the view window in grid cells; updateViewRegion compares it with lastViewX and
     * lastViewY to find newly visible strips.
     */
    private byte viewRadiusX;
    private byte viewRadiusY;
    private short lastViewX;
    private short lastViewY;
    /**
     * Null until createRenderer runs; while it is null, refreshRegion and render do nothing.
     */
    public TileLayer renderer = null;
    /**
     * Set from header byte 13: the high nibble goes to X and the low nibble to Y; byte 14 gives
     * the spans the same way.
     */
    public byte unitShiftX;
    public byte unitShiftY;
    public byte unitSpanX;
    public byte unitSpanY;
    private byte headerFlagA;
    private byte headerFlagB;
    /**
     * Packed per-cell word. Bits 0-8 hold the frame-set value index and bits 9-11 the base group,
     * both read from the level. Bits 12-17 hold the current pattern and bits 18-20 the current
     * group. Bits 21-26 hold the tile def index and bits 27-29 the tile transform. Bit 30 marks
     * cells covered by an animated tile, and bit 31 marks cells that hold a tile.
     */
    private int[][] cellFlags;
    public ImageList imageSet;
    /**
     * Maps a cell's 9-bit value index to its base pattern, one byte per frame-set entry.
     */
    private byte[] cellValueTable;
    /**
     * Grid size in cells (9 bits each) and cell size in pixels (7 bits each), unpacked from header
     * bytes 17 to 20; pixelWidth and pixelHeight are their products.
     */
    public short gridCountH;
    public short gridCountV;
    public byte gridWidth;
    public byte gridHeight;
    public int pixelWidth;
    public int pixelHeight;
    /**
     * Created lazily with three entries when the first tile is placed, and marks each def[5] layer
     * that occurs; it stays null on a level with no tiles.
     */
    protected boolean[] usedLayers;
    /**
     * Rebuilt on each level with five entries; entries 0 and 4 are null, and entries 1 to 3 hold
     * four flags each, whose entry 3 placeTile sets.
     */
    protected boolean[][] layerMasks;
    public ImageList spriteSet;
    /**
     * Nine bytes per palette entry: 0 the group and 1 the index within it, 2 and 3 the width and
     * height in cells that placeTile covers, 4 a pixel amount lifted off the drawn Y, 5 the layer,
     * 6 the pattern, and 7 and 8 the two nibbles read after the cell data.
     */
    public byte[][] tileDefs;
    /**
     * Indexed by chunk id, counted from sectionIndex[3]; only the chunks that the level header
     * lists are filled.
     */
    public Sprite[] sprites;
    /**
     * Eleven lists; addSprite records the list number in the sprite's listIndex, and render adds
     * the lists to the renderer in index order.
     */
    public Sprite[][] objectLists;
    /**
     * Built in the constructor with a single hit-shape record whose key is 0.
     */
    private Sprite placeholderSprite;

    /**
     * The level number indexes config directly as the header. Progress runs over the span 100 -
     * fromPercent and is added to GameUtils.state in steps. The return value is the object table
     * as rows of [kind, x, y, param, extra].
     */
    public final short[][] loadLevel(int level, int fromPercent, int mode) {
        int span;
        int hasProgress;
        // For example, fromPercent 40 gives span 60, so the state gains 3 here, 6 and 6 more
        // later, up to about 29 during image loading and 12 after the grid is decoded, and is then
        // set to 100; a span of zero or less skips every step.
        if ((hasProgress = (span = 100 - fromPercent) > 0 ? 1 : 0) != 0) {
            GameUtils.state += span * 5 / 100;
        }
        // The renderer is built on this map's grid, so it is dropped before the grid is replaced.
        releaseRenderer();
        initObjectLists();

        GameMap map = this;
        cellFlags = null;
        map.unitShiftX = 0;
        map.unitShiftY = 0;
        map.unitSpanX = 0;
        map.unitSpanY = 0;
        map.headerFlagA = 0;
        map.headerFlagB = 0;
        map.usedLayers = null;
        map.layerMasks = null;
        map.gridCountH = 0;
        map.gridCountV = 0;
        map.gridWidth = 0;
        map.gridHeight = 0;
        map.pixelWidth = 0;
        map.pixelHeight = 0;
        sprites = null;

        if (hasProgress != 0) {
            GameUtils.state += span * 10 / 100;
        }

        // The pak's entries are kept in config, so the shared resource table can be cleared at
        // once.
        byte[][] config = GameUtils.loadResourceTable("/config.pak");
        GameUtils.clearResources();

        sprites = new Sprite[config.length - sectionIndex[3]];

        byte[] header;
        // Header bytes 4-5 give the object table offset, 6-7 the per-def nibble data and 8-9 the
        // chunk list, each read unsigned.
        int objectTableOffset = GameUtils.readShortBigEndian(header = config[level], 4) & 0xffff;
        int cellDataOffset = GameUtils.readShortBigEndian(header, 6) & 0xffff;
        int spriteListOffset = GameUtils.readShortBigEndian(header, 8) & 0xffff;

        byte frameSetId = header[11];
        // A different frame set drops the cached image list and value table so that they are
        // rebuilt further down; the same id keeps them.
        if (loadedFrameSetId != frameSetId) {
            GameMap map1 = this;
            imageSet = null;
            map1.cellValueTable = null;
        }
        byte[] frameSetData = config[sectionIndex[1] + frameSetId];

        byte paletteId = header[12];
        if (loadedPaletteId != paletteId) {
            GameMap map1 = this;
            spriteSet = null;
            map1.tileDefs = null;
        }
        // A palette id of -1 means the level has no palette, which skips both the marking of
        // palette images and the building of tile definitions.
        byte[] paletteData = paletteId != -1 ? config[sectionIndex[2] + paletteId] : null;

        // The chunks are copied out before every config entry is cleared, so only the chunks,
        // header, frame set and palette stay reachable.
        byte[][] chunks = new byte[config.length - sectionIndex[3]][];
        System.arraycopy(config, sectionIndex[3], chunks, 0, chunks.length);
        for (int k = config.length - 1; k >= 0; k--) {
            config[k] = null;
        }

        if (hasProgress != 0) {
            GameUtils.state += span * 10 / 100;
        }

        // Marks every image id the level needs, from three sources: frame-set runs, palette words
        // and the chunks named in the header.
        boolean[] usedTiles = new boolean[tileImages.length];
        // The frame set is a short entry count, then 3-byte runs of (group, start, count) until
        // the counts reach it, then one value byte per entry. For example, entry count 5 with runs
        // (0,2,3) and (1,0,2) marks groupOffsets[0]+2 to +4 and groupOffsets[1]+0 to +1.
        short entryCount = GameUtils.readShortBigEndian(frameSetData, 0);
        int frameSetPos = 2;
        for (int idx = 0; idx < frameSetData.length; idx++) {
            new StringBuffer("~~~~~~~~~~").append(frameSetData[idx]).toString();
        }

        int filled = 0;
        while (filled < entryCount) {
            for (int j2 = 0; j2 < (frameSetData[frameSetPos + 2] & 0xff); j2++) {
                usedTiles[groupOffsets[frameSetData[frameSetPos]] + (frameSetData[frameSetPos + 1] & 0xff) + j2] = true;
                filled++;
            }
            frameSetPos += 3;
        }

        // The palette is a count byte followed by 4-byte big-endian words; the top nibble is the
        // group and the next 8 bits are the index within it.
        if (paletteData != null) {
            int paletteCount = paletteData[0] & 0xff;
            int palettePos = 1;
            for (int paletteIndex = 0; paletteIndex < paletteCount; paletteIndex++) {
                int packed = GameUtils.readIntBigEndian(paletteData, palettePos);
                usedTiles[groupOffsets[(packed & 0xf0000000) >>> 28] + ((packed & 0xff00000) >>> 20)] = true;
                palettePos += 4;
            }
        }

        // The chunk list at spriteListOffset is a count byte followed by chunk ids. Each chunk
        // begins with a total image count, followed by (group, start, count) triplets until that
        // total is used up.
        int objPos = spriteListOffset;
        int chunkCount = header[objPos++] & 0xff;
        for (int chunkIndex = 0; chunkIndex < chunkCount; chunkIndex++) {
            byte[] chunk = chunks[header[objPos++] & 0xff];
            int pos = 0;
            pos++;
            int count;
            for (int rem = chunk[0] & 0xff; rem > 0; rem -= count) {
                int group = chunk[pos++] & 0xff;
                int start = chunk[pos++] & 0xff;
                count = chunk[pos++] & 0xff;
                for (int m = 0; m < count; m++) {
                    usedTiles[groupOffsets[group] + start + m] = true;
                }
            }
        }

        // Images the new level does not use are released before loading, which lowers peak memory;
        // images it does use are reused without reloading.
        for (int w1 = 0; w1 < tileImages.length; w1++) {
            if (tileImages[w1] != null && !usedTiles[w1]) {
                tileImages[w1] = null;
            }
        }

        // Each /img.pak entry is released once visited, whether or not it was needed. For example,
        // with 100 images and span 60, image 50 sets the state to saved + 50*50/100*60/100 = saved
        // + 15.
        int savedState = GameUtils.state;
        GameUtils.loadResourceTable("/img.pak");
        for (int w2 = 0; w2 < tileImages.length; w2++) {
            if (usedTiles[w2] && tileImages[w2] == null) {
                tileImages[w2] = GameUtils.loadImage(w2);
                GameUtils.state = savedState + w2 * 50 / tileImages.length * span / 100;
                // Gives other threads a chance to run between image loads.
                Thread.yield();
            }
            GameUtils.resources[w2] = null;
        }
        GameUtils.clearResources();

        // This rereads the same list as the usage pass. Sprites are loaded after the images
        // because Sprite.load is given the filled tileImages.
        int spritePos = spriteListOffset;
        byte spriteCount = header[spritePos++];
        for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
            int spriteId = header[spritePos++] & 0xff;
            new StringBuffer("sprite").append(spriteId).toString();
            sprites[spriteId] = Sprite.load(chunks[spriteId], tileImages, groupOffsets);
        }

        // Images are added in frame-set entry order, so image i of imageSet matches value index i.
        // The value bytes that follow the runs become cellValueTable.
        if (loadedFrameSetId != frameSetId) {
            short entryCount1 = GameUtils.readShortBigEndian(frameSetData, 0);
            int fp = 2;
            imageSet = new ImageList();
            int fi = 0;
            while (fi < entryCount1) {
                for (int fj = 0; fj < (frameSetData[fp + 2] & 0xff); fj++) {
                    imageSet.addImage(tileImages[groupOffsets[frameSetData[fp] & 0xff] + (frameSetData[fp + 1] & 0xff) + fj]);
                    fi++;
                }
                fp += 3;
            }
            cellValueTable = new byte[entryCount1];
            System.arraycopy(frameSetData, fp, cellValueTable, 0, entryCount1);
            loadedFrameSetId = frameSetId;
        }

        // Bits 31-28 give def[0], 27-20 def[1], 19-17 def[2], 16-14 def[3], 13-8 def[4], 7-6
        // def[5] and 5-0 def[6]. Image i of spriteSet belongs to def i, which placeTile relies on
        // when it reads sizes by tile index.
        if (paletteData != null && loadedPaletteId != paletteId) {
            byte paletteCount1 = paletteData[0];
            byte paletteCount2 = paletteCount1;
            GameMap map1 = this;
            tileDefs = new byte[paletteCount2][9];
            spriteSet = new ImageList();
            int pp = 1;
            for (int pi = 0; pi < paletteCount1; pi++) {
                int packedDef = GameUtils.readIntBigEndian(paletteData, pp);
                tileDefs[pi][0] = (byte) ((packedDef & 0xf0000000) >>> 28);
                tileDefs[pi][1] = (byte) ((packedDef & 0xff00000) >>> 20);
                tileDefs[pi][2] = (byte) ((packedDef & 0xe0000) >>> 17);
                tileDefs[pi][3] = (byte) ((packedDef & 0x1c000) >>> 14);
                tileDefs[pi][4] = (byte) ((packedDef & 0x3f00) >>> 8);
                tileDefs[pi][5] = (byte) ((packedDef & 0xc0) >>> 6);
                tileDefs[pi][6] = (byte) (packedDef & 0x3f);
                spriteSet.addImage(tileImages[groupOffsets[tileDefs[pi][0]] + tileDefs[pi][1]]);
                pp += 4;
            }
        }
        // This is recorded even when there is no palette, so a later level with any real palette
        // id rebuilds the definitions.
        loadedPaletteId = paletteId;

        this.unitShiftX = (byte) ((header[13] & 0xf0) >>> 4);
        this.unitShiftY = (byte) (header[13] & 0xf);
        this.unitSpanX = (byte) ((header[14] & 0xf0) >>> 4);
        this.unitSpanY = (byte) (header[14] & 0xf);
        this.headerFlagA = header[15];
        this.headerFlagB = header[16];

        // Each short holds a cell size in pixels in its top 7 bits and a cell count in its low 9
        // bits; for example, 0x2014 gives width 16 and count 20.
        short gridInfo1 = GameUtils.readShortBigEndian(header, 17);
        short gridInfo2 = GameUtils.readShortBigEndian(header, 19);
        int gridWidthVal = gridInfo1 >>> 9;
        int gridHeightVal = gridInfo2 >>> 9;
        int gridCountVVal = gridInfo2 & 511;
        int gridCountHVal = gridInfo1 & 511;

        GameMap map2 = this;
        map2.gridCountH = (short) gridCountHVal;
        map2.gridCountV = (short) gridCountVVal;
        map2.gridWidth = (byte) gridWidthVal;
        map2.gridHeight = (byte) gridHeightVal;
        map2.pixelWidth = map2.gridCountH * map2.gridWidth;
        map2.pixelHeight = map2.gridCountV * map2.gridHeight;
        // The fresh zeroed array means that no cell starts flagged or holding a tile.
        map2.cellFlags = new int[map2.gridCountH][map2.gridCountV];
        new StringBuffer(" map_GridCountH:").append(map2.gridCountH).append(" map_GridCountV:").append(map2.gridCountV)
                .append(" map_GridWidth:").append(map2.gridWidth).append(" map_GridHeight:").append(map2.gridHeight).toString();
        if (hasProgress != 0) {
            GameUtils.state += span * 20 / 100;
        }

        GameMap map3 = this;
        // Masks 1 and 2 start with entries 1 and 2 set, and mask 3 with entry 2 only; placeTile
        // then sets entry 3 of these masks.
        boolean[][] masks = new boolean[5][];
        masks[0] = null;
        boolean[] mask1 = new boolean[4];
        mask1[1] = true;
        mask1[2] = true;
        masks[1] = mask1;
        boolean[] mask2 = new boolean[4];
        mask2[1] = true;
        mask2[2] = true;
        masks[2] = mask2;
        boolean[] mask3 = new boolean[4];
        mask3[2] = true;
        masks[3] = mask3;
        masks[4] = null;
        map3.layerMasks = masks;

        // Cell words start at header byte 21 and run from the last row and column backwards. Bits
        // 0-8 hold the value index, 9-11 the group and 12-14 the tile transform, and bit 15 means
        // a tile index byte follows.
        int cellPos = 21;
        for (int row = gridCountV - 1; row >= 0; row--) {
            for (int col = gridCountH - 1; col >= 0; col--) {
                short cellWord = GameUtils.readShortBigEndian(header, cellPos);
                cellPos += 2;
                int cellGroup = cellWord >> 9 & 7;
                int cellValueIdx = cellWord & 511;
                int rowIdx = row, colIdx = col;
                GameMap map4 = this;
                // A cell already flagged by placeTile keeps the tile's pattern and group; any
                // other cell takes its pattern from cellValueTable and its group from the word.
                if (!isCellLoaded(colIdx, rowIdx)) {
                    map4.setCellPattern(colIdx, rowIdx, map4.cellValueTable[cellValueIdx]);
                    map4.setCellGroup(colIdx, rowIdx, cellGroup);
                }
                int valueIdx = cellValueIdx, yIdx = rowIdx, xIdx = colIdx;
                // The value index and base group are stored for every cell, including flagged
                // ones, so that removing a tile can restore the cell's pattern and group from
                // them.
                map4.cellFlags[xIdx][yIdx] = GameUtils.setBits(map4.cellFlags[xIdx][yIdx], valueIdx, 511, 0);
                int groupIdx = cellGroup, yIdx2 = rowIdx, xIdx2 = colIdx;
                map4.cellFlags[xIdx2][yIdx2] = GameUtils.setBits(map4.cellFlags[xIdx2][yIdx2], groupIdx, 3584, 9);
                map4.refreshRegion(colIdx, rowIdx, colIdx, rowIdx);
                if (GameUtils.hasFlag(cellWord, 32768)) {
                    // Cells that carry a tile consume 3 bytes instead of 2, so cellPos advances
                    // past the tile byte here.
                    placeTile(col, row, header[cellPos++], cellWord >> 12 & 7);
                }
            }
        }

        short[][] result = readObjectTable(header, objectTableOffset);

        // One byte per def at cellDataOffset; it is read on every level, even when tileDefs is
        // reused from a previous level.
        if (tileDefs != null) {
            int pos = cellDataOffset;
            for (int td = 0; td < tileDefs.length; td++) {
                tileDefs[td][7] = (byte) (header[pos] >> 4 & 15);
                tileDefs[td][8] = (byte) (header[pos] & 15);
                pos++;
            }
        }
        if (hasProgress != 0) {
            GameUtils.state = 100;
        }
        return result;
    }

    /**
     * The table starts with an int whose top 4 bits mark the quadrants present and whose low 28
     * bits give the row count. Each present quadrant has a short total, then groups of (kind,
     * param, n) followed by n records of (x, y, extra). Quadrant bit 0 adds 256 to x and bit 1
     * adds 256 to y, so quadrant 3 with bytes 10 and 5 gives (266, 261).
     */
    private static short[][] readObjectTable(byte[] data, int offset) {
        int header;
        int quadrants = (header = GameUtils.readIntBigEndian(data, offset)) >> 28;
        offset += 4;
        int outIndex = 0;
        // Rows are allocated from the header count; any rows that the data does not fill stay
        // zero.
        short[][] result = new short[header & 0xfffffff][5];
        for (int k = 0; k < 4; k++) {
            if (GameUtils.hasFlag(quadrants, 1 << k)) {
                int baseX = (k & 1) == 1 ? 256 : 0;
                int baseY = k >> 1 > 0 ? 256 : 0;
                int remaining = GameUtils.readShortBigEndian(data, offset);
                offset += 2;
                int n;
                for (; remaining > 0; remaining -= n) {
                    short kind = (short) (data[offset++] & 0xff);
                    short param = (short) (data[offset] & 0xff);
                    offset++;
                    n = data[offset++] & 0xff;
                    for (int m = 0; m < n; m++) {
                        result[outIndex][0] = kind;
                        result[outIndex][3] = param;
                        result[outIndex][1] = (short) ((data[offset++] & 0xff) + baseX);
                        result[outIndex][2] = (short) ((data[offset++] & 0xff) + baseY);
                        result[outIndex][4] = data[offset++];
                        outIndex++;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Coordinates are in object-table units. The bucket is searched from its end, and the first
     * row whose x and y both match is removed by resizing the bucket by -1 at that index; nothing
     * changes when no row matches.
     */
    public final void removeEntryAt(int worldX, int worldY) {
        int cellX = worldX / cellWidth;
        int cellY = worldY / cellHeight;
        short[][] entries;
        for (int e = (entries = gridCells[cellX][cellY]).length - 1; e >= 0; e--) {
            short[] entry;
            if ((entry = entries[e])[1] == worldX && entry[2] == worldY) {
                gridCells[cellX][cellY] = GameUtils.resizeShortArrayArray(entries, e, -1);
                return;
            }
        }
    }

    /**
     * Bucket sizes are in grid cells; for example, gridCountH 20 with cellW 8 gives 3 columns.
     * Each object is inserted at index 0 while the table is walked backwards, so every bucket
     * keeps table order.
     */
    public final void buildGrid(short[][] objects, int cellW, int cellH) {
        cellWidth = (byte) cellW;
        cellHeight = (byte) cellH;
        cellCountX = (byte) ((gridCountH + cellWidth - 1) / cellWidth);
        cellCountY = (byte) ((gridCountV + cellHeight - 1) / cellHeight);
        gridCells = new short[cellCountX][cellCountY][0][];
        for (int o = objects.length - 1; o >= 0; o--) {
            short[] obj;
            int cx = (obj = objects[o])[1] / cellW;
            int cy = obj[2] / cellH;
            gridCells[cx][cy] = GameUtils.resizeShortArrayArray(gridCells[cx][cy], 0, 1);
            gridCells[cx][cy][0] = obj;
        }
    }

    /**
     * The rectangle is inclusive and is clamped to the grid; if it lies wholly outside, the result
     * is empty. Only the buckets covering the rectangle are scanned, and the result grows by one
     * copy per hit.
     */
    private short[][] collectInRect(int minX, int minY, int maxX, int maxY) {
        short[][] result = new short[0][];
        if (minX < 0) {
            minX = 0;
        }
        if (minY < 0) {
            minY = 0;
        }
        if (maxX >= gridCountH) {
            maxX = gridCountH - 1;
        }
        if (maxY >= gridCountV) {
            maxY = gridCountV - 1;
        }
        if (minX <= maxX && minY <= maxY) {
            int cellMinX = minX / cellWidth;
            int cellMinY = minY / cellHeight;
            int cellMaxX = maxX / cellWidth;
            int cellMaxY;
            for (int cy = cellMaxY = maxY / cellHeight; cy >= cellMinY; cy--) {
                for (int cx = cellMaxX; cx >= cellMinX; cx--) {
                    short[][] cell;
                    for (int e = (cell = gridCells[cx][cy]).length - 1; e >= 0; e--) {
                        short[] obj;
                        if (GameUtils.isPointInRect((obj = cell[e])[1], obj[2], minX, minY, maxX, maxY)) {
                            (result = GameUtils.resizeShortArrayArray(result, result.length, 1))[result.length - 1] = obj;
                        }
                    }
                }
            }
            return result;
        }
        return result;
    }

    /**
     * lastView is placed 2*radius+1 cells up and left of the view, so the previous window cannot
     * overlap the new one, and updateViewRegion returns every object in the full window.
     */
    public final short[][] updateViewport(int x, int y, int radX, int radY) {
        viewRadiusX = (byte) radX;
        viewRadiusY = (byte) radY;
        int cellX = GameUtils.divRound(x, gridWidth);
        int cellY = GameUtils.divRound(y, gridHeight);
        lastViewX = (short) (cellX - (radX << 1) - 1);
        lastViewY = (short) (cellY - (radY << 1) - 1);
        return updateViewRegion(x, y);
    }

    /**
     * Positions are in pixels, rounded to cells. oldLeft to oldBottom span the window around the
     * current cell, while newLeft to newBottom span the window around the previous cell. Only
     * objects in the part of the current window not covered by the previous one are returned; an
     * unchanged cell returns an empty array.
     */
    public final short[][] updateViewRegion(int x, int y) {
        short[][] result = new short[0][];
        int cellX = GameUtils.divRound(x, gridWidth);
        int cellY = GameUtils.divRound(y, gridHeight);
        if (cellX != lastViewX || cellY != lastViewY) {
            int oldLeft = cellX - viewRadiusX;
            int oldTop = cellY - viewRadiusY;
            int oldRight = cellX + viewRadiusX;
            int oldBottom = cellY + viewRadiusY;
            int newLeft = lastViewX - viewRadiusX;
            int newTop = lastViewY - viewRadiusY;
            int newRight = lastViewX + viewRadiusX;
            int newBottom = lastViewY + viewRadiusY;
            // Clipping the previous window to the current one leaves their overlap.
            if (newLeft < oldLeft) {
                newLeft = oldLeft;
            }
            if (newRight > oldRight) {
                newRight = oldRight;
            }
            if (newTop < oldTop) {
                newTop = oldTop;
            }
            if (newBottom > oldBottom) {
                newBottom = oldBottom;
            }
            // When the windows overlap, the result is one full-height column strip outside the
            // overlap, plus a row strip over the remaining columns. For example, radius 2 moving
            // from (10,10) to (11,10) collects column 13 for rows 8-12, and the row strip is
            // empty.
            if (newLeft <= newRight && newTop <= newBottom) {
                int stripX0, stripX1;
                if (newLeft == oldLeft) {
                    stripX1 = oldRight;
                    stripX0 = newRight + 1;
                } else {
                    stripX1 = newLeft - 1;
                    stripX0 = oldLeft;
                }
                int stripY0, stripY1;
                if (newTop == oldTop) {
                    stripY1 = oldBottom;
                    stripY0 = newBottom + 1;
                } else {
                    stripY1 = newTop - 1;
                    stripY0 = oldTop;
                }
                result = collectInRect(stripX0, oldTop, stripX1, oldBottom);
                short[][] extra;
                if (stripX1 == oldRight) {
                    extra = collectInRect(oldLeft, stripY0, stripX0 - 1, stripY1);
                } else {
                    extra = collectInRect(stripX1 + 1, stripY0, oldRight, stripY1);
                }
                int extraLength;
                if ((extraLength = extra.length) > 0) {
                    int baseLength = result.length;
                    result = GameUtils.resizeShortArrayArray(result, baseLength, extraLength);
                    System.arraycopy(extra, 0, result, baseLength, extraLength);
                }
            } else {
                // With no overlap, the whole current window is new.
                result = collectInRect(oldLeft, oldTop, oldRight, oldBottom);
            }
            lastViewX = (short) cellX;
            lastViewY = (short) cellY;
        }
        return result;
    }

    public final TileLayer createRenderer() {
        return renderer = new TileLayer(this);
    }

    public final void releaseRenderer() {
        if (renderer != null) {
            renderer.reset();
            renderer = null;
        }
    }

    /**
     * The renderer's objects are rebuilt every frame from lists 0 to 10 in order, then painted.
     */
    public final void render(Graphics graphics) {
        if (renderer != null) {
            renderer.clearObjects();
            for (int i = 0; i < objectLists.length; i++) {
                Sprite[] spriteList = objectLists[i];
                for (int index = 0; index < spriteList.length; index++) {
                    Sprite sprite = spriteList[index];
                    renderer.addObject(sprite);
                }
            }
            renderer.paint(graphics);
            return;
        }
    }

    private void setHasTile(int x, int y, boolean has) {
        cellFlags[x][y] = GameUtils.setFlag(cellFlags[x][y], has, Integer.MIN_VALUE);
    }

    protected final int getTileTransform(int x, int y) {
        return (cellFlags[x][y] & 939524096) >>> 27;
    }

    protected final int getTileDefIndex(int x, int y) {
        return (cellFlags[x][y] & 132120576) >>> 21;
    }

    private boolean isCellLoaded(int x, int y) {
        return (cellFlags[x][y] & 1073741824) != 0;
    }

    private void setCellLoaded(int x, int y, boolean loaded) {
        cellFlags[x][y] = GameUtils.setFlag(cellFlags[x][y], loaded, 1073741824);
    }

    private void setCellGroup(int x, int y, int group) {
        cellFlags[x][y] = GameUtils.setBits(cellFlags[x][y], group, 1835008, 18);
    }

    private void setCellPattern(int x, int y, int pattern) {
        cellFlags[x][y] = GameUtils.setBits(cellFlags[x][y], pattern, 258048, 12);
    }

    /**
     * This returns the base group read from the level, not the current group that setCellGroup
     * writes.
     */
    protected final int getCellGroup(int x, int y) {
        return (cellFlags[x][y] & 3584) >>> 9;
    }

    protected final int getCellValue(int x, int y) {
        return cellFlags[x][y] & 511;
    }

    public final boolean hasTile(int x, int y) {
        return (cellFlags[x][y] & Integer.MIN_VALUE) != 0;
    }

    public final int getCellPattern(int x, int y) {
        return (cellFlags[x][y] & 258048) >>> 12;
    }

    /**
     * A non-negative tileIndex places def tileIndex at (x,y) with transform tileParam. A negative
     * one removes the tile there, using the def index stored in the cell. Either way, the cells
     * under the tile's image are repainted.
     */
    private void placeTile(int x, int y, int tileIndex, int tileParam) {
        byte[] def;
        if (tileIndex >= 0) {
            setHasTile(x, y, true);
            cellFlags[x][y] = GameUtils.setBits(cellFlags[x][y], tileIndex, 132120576, 21);
            cellFlags[x][y] = GameUtils.setBits(cellFlags[x][y], tileParam, 939524096, 27);
            byte pattern = (def = tileDefs[tileIndex])[6];
            // A nonzero animation id at the def's pattern flags every cell in the def's span,
            // clipped to the grid, and gives each one the def's pattern and tileParam as its
            // current group. For example, a 2x3 span at (5,4) covers x 5-6 and y 4-6.
            if (animTable.ids[pattern] != 0) {
                byte spanX = def[2];
                byte spanY = def[3];
                int lastX = Math.min(x + spanX, gridCountH) - 1;
                int lastY;
                for (int cy = lastY = Math.min(y + spanY, gridCountV) - 1; cy >= y; cy--) {
                    for (int cx = lastX; cx >= x; cx--) {
                        setCellLoaded(cx, cy, true);
                        setCellGroup(cx, cy, tileParam);
                        setCellPattern(cx, cy, pattern);
                    }
                }
            }
            byte layer = def[5];
            GameMap map = this;
            if (usedLayers == null) {
                map.usedLayers = new boolean[3];
            }
            map.usedLayers[layer] = true;
            byte layer2 = def[5];
            GameMap map1 = this;
            // For masks 1 to 3, entry 3 becomes true once a placed tile's layer has a true entry
            // in that mask; with the starting masks, layer 1 or 2 sets it in masks 1 and 2, and
            // only layer 2 sets it in mask 3.
            for (int index = 1; index <= 3; index++) {
                boolean[] mask = map1.layerMasks[index];
                boolean[] sameMask = mask;
                mask[layer2] &= true;
                sameMask[3] |= sameMask[layer2];
            }
        } else {
            // The stored def index and transform bits stay in the cell. Covered cells are restored
            // only if the origin cell is still flagged: each gets its base group and the pattern
            // for its value index back.
            tileIndex = getTileDefIndex(x, y);
            setHasTile(x, y, false);
            def = tileDefs[tileIndex];
            if (isCellLoaded(x, y)) {
                byte spanX = def[2];
                byte spanY = def[3];
                int lastX = Math.min(x + spanX, gridCountH) - 1;
                int lastY;
                for (int cy = lastY = Math.min(y + spanY, gridCountV) - 1; cy >= y; cy--) {
                    for (int cx = lastX; cx >= x; cx--) {
                        setCellLoaded(cx, cy, false);
                        setCellGroup(cx, cy, getCellGroup(cx, cy));
                        setCellPattern(cx, cy, cellValueTable[getCellValue(cx, cy)]);
                    }
                }
            }
        }
        // The image is centred across the span and bottom-aligned to the span, lifted by def[4].
        // For example, gridWidth 16, span 2, width 24 and x 5 give pixelX 84; y 4, span 3,
        // gridHeight 16, height 40 and def[4] 2 give pixelY 70. That repaints cells 5-6 by 4-6.
        int spriteWidth = spriteSet.getImageWidth(tileIndex);
        int spriteHeight = spriteSet.getImageHeight(tileIndex);
        int pixelX = x * gridWidth + (def[2] * gridWidth - spriteWidth >> 1);
        int pixelY = (y + def[3]) * gridHeight - spriteHeight - def[4];
        refreshRegion(Math.max(pixelX / gridWidth, 0), Math.max(pixelY / gridHeight, 0), Math.min((pixelX + spriteWidth - 1) / gridWidth, gridCountH - 1), Math.min((pixelY + spriteHeight - 1) / gridHeight, gridCountV - 1));
    }

    private void refreshRegion(int x0, int y0, int x1, int y1) {
        if (renderer != null) {
            renderer.repaintTiles(x0, y0, x1, y1);
        }
    }

    public final void addSprite(int layer, Sprite sprite) {
        int length = objectLists[layer].length;
        // The list is replaced by a copy one slot longer, and the new sprite goes in the last
        // slot.
        objectLists[layer] = Sprite.insertSlots(objectLists[layer], length, 1);
        sprite.listIndex = (byte) layer;
        objectLists[layer][length] = sprite;
    }

    /**
     * The search runs from the end by reference and removes the last matching occurrence; the
     * method returns without change if the sprite is absent, and it leaves listIndex as it was.
     */
    public final void removeSprite(int layer, Sprite sprite) {
        int length = objectLists[layer].length;
        do {
            if (--length < 0) {
                return;
            }
        } while (sprite != objectLists[layer][length]);
        int index = length;
        int list = layer;
        objectLists[list] = Sprite.insertSlots(objectLists[list], index, -1);
    }

    private void initObjectLists() {
        objectLists = new Sprite[11][0];
    }

    /**
     * Both indices must be below their sprite's hit-shape count; otherwise the method returns
     * false without calling Sprite.checkCollision.
     */
    public static boolean checkCollision(Sprite first, int firstIndex, Sprite second, int secondIndex, boolean checkMask) {
        if (firstIndex < first.hitShape.count && secondIndex < second.hitShape.count) {
            return Sprite.checkCollision(first, firstIndex, second, secondIndex, checkMask);
        } else {
            return false;
        }
    }

    /**
     * /gameconfig holds a count byte and that many 10-byte records (an int id and six bytes), then
     * a section count with one unsigned base per section, then a group count with one size per
     * group.
     */
    public GameMap() {
        byte[] configData;
        int count = (configData = GameUtils.readResourceBytes("/gameconfig"))[0] & 0xff;

        animTable = new RecordTable();

        int pos = 1;
        int n = 0;
        while (n < count) {
            animTable.add(GameUtils.readIntBigEndian(configData, pos), new byte[]{configData[pos + 4], configData[pos + 5], configData[pos + 6], configData[pos + 7], configData[pos + 8], configData[pos + 9]});
            n++;
            pos += 10;
        }

        int sectionCount = configData[pos++] & 0xff;
        sectionIndex = new short[sectionCount];

        for (int sectionIdx = 0; sectionIdx < sectionCount; sectionIdx++) {
            sectionIndex[sectionIdx] = (short) (configData[pos++] & 0xff);
        }

        int groupCount = configData[pos++] & 0xff;
        groupOffsets = new short[groupCount];

        // Offsets are running sums of the group sizes; for example, sizes 3, 5 and 2 give offsets
        // 0, 3 and 8, and 10 image slots.
        int offsetSum = 0;
        for (int groupIdx = 0; groupIdx < groupCount; groupIdx++) {
            groupOffsets[groupIdx] = (short) offsetSum;
            offsetSum += configData[pos++] & 0xff;
        }

        tileImages = new Image[offsetSum];
        initObjectLists();

        placeholderSprite = new Sprite();
        placeholderSprite.hitShape = new RecordTable();
        RecordTable records = placeholderSprite.hitShape;
        byte[] recordData = new byte[6];
        recordData[3] = 1;
        recordData[4] = 1;
        recordData[5] = 1;
        records.add(0, recordData);
    }
}
