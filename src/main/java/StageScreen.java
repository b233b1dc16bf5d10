/*
 * Runs four menu screens chosen by GameCanvas.screenId: 0 a chapter and stage picker, 1 an
 * attribute sheet with a second tab of socketed gem counts, 2 an equipment socket grid where holes
 * are opened and gems set, and 3 a scrolling list with a gem grid. onEnter builds a fresh GameMap,
 * loads the images its screen needs and turns leftover height into rowGap. update maps key and
 * pointer input to cursor moves, popup menu and dialog actions, and store writes. render repaints
 * only the regions flagged in dirty, filling zeroed layout fields on first paint; resetLayout
 * zeroes them again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 关卡选择 属性 镶嵌 商店
 */
public final class StageScreen implements Screen, GameConstants
{
    /**
     * Read from GameCanvas when the object is created; every position and size below is derived
     * from these two values rather than from the images alone.
     */
    private int width = GameCanvas.screenWidth;
    private int height = GameCanvas.screenHeight;
    /**
     * Replaced on every onEnter, so sprites from the last screen do not carry over. Its sprites
     * array holds templates that are copied (17 cursor, 18 arrows, 13 stage icons, 14 socket
     * slots, 16 gems, 19 socket cursor, 20 menu items). Each copy is filed into objectLists by its
     * own listIndex; list 0 is read as stage icons or socket slots, list 1 as menu items, list 3
     * as gems, and list 4 is hit-tested for chapter changes.
     */
    private GameMap map;

    /*
     * 1 刷新标题栏
     * 2 刷新副界面
     * 4 刷新列表
     * 16 刷新底栏
     */
    private byte dirty;

    /*
     * 属性界面的页签 0 属性 1 列表
     */
    private byte tab;
    /**
     * Height of the frame edge image; paintFrame and the per-screen layouts offset their content
     * downward by it.
     */
    private int headerHeight;
    private int panelWidth;
    /**
     * Height of the back icon, kept clear at the bottom of the screen so the info box sits above
     * the two corner buttons.
     */
    private int bottomBarHeight;
    /**
     * Computed on the first paint of an info box and then reused; resetLayout does not zero it, so
     * it keeps its first value on later screens of this object.
     */
    private int infoHeight;
    /**
     * Top of the current list or grid region; zero means "not yet laid out", and the render code
     * that needs it fills it in lazily.
     */
    private int listTop;
    /**
     * Vertical spacing unit: freeSpace divided by LAYOUT[screenId][0] at the end of onEnter.
     * Layout code multiplies it by the other LAYOUT entries.
     */
    private int rowGap;
    /**
     * Starts at the screen height in onEnter; loadCommon and each screen's case subtract the
     * heights they use, so what remains is spread as gaps through rowGap.
     */
    private int freeSpace;
    /**
     * Index into STAGES, which holds five chapters of four columns each; inside a column the first
     * entry is the main stage (0) and the rest are mission ids.
     */
    private int chapter;
    private int stage;
    private int mission;
    /**
     * Read from store byte 1. Stage ids are chapter*4+column; the grid uses frame 1 for main icons
     * whose id is at least progress, and the menu only opens on a reselected icon whose id is
     * below it.
     */
    private int progress;
    private int panelX;
    private int panelY;
    /**
     * Tab and attribute-box positions for screen 1. They start at zero and are set on the first
     * paint; the zero checks in render decide when to compute them and when to register their
     * touch areas.
     */
    private int tabLeftX;
    private int tabRightX;
    private int tabY;
    private int attrLeftX;
    private int attrRightX;
    private int attrRow1Y;
    private int attrRow2Y;
    private int resetButtonY;
    private int attrBoxWidth;
    /**
     * Character values loaded by loadAttributes. Edits on screen 1 change only these fields;
     * onEnter writes freePoints and the four attributes back to store shorts 3 to 7 when the
     * previous screen was 1.
     */
    private int level;
    private int life;
    private int experience;
    private int nextLevelExp;
    private int money;
    private int freePoints;
    private int strength;
    private int vitality;
    private int agility;
    private int spirit;
    private int gemPanelY;
    private int gemPanelHeight;
    /**
     * Selected row on screen 3, kept between 0 and rowCount-1 by the bounds checks in update.
     */
    private int shopIndex;
    /**
     * Popup menu geometry. openMenu starts it small at the centre, update grows it each tick
     * toward 108 wide and menuTargetHeight tall, and menuItemOffset slides the items up to their
     * final 25-pixel spacing.
     */
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int menuTargetHeight;
    private int menuItemOffset;
    /**
     * Confirm dialog geometry on screen 2; it grows in steps of DIALOG_WIDTH_STEP and
     * DIALOG_HEIGHT_STEP until it reaches DIALOG_WIDTH by DIALOG_HEIGHT.
     */
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    /**
     * Scrolling-list layout filled in by setupList; scrollOffset is scrollRow times rowPitch and
     * is subtracted from listY when rows are drawn.
     */
    private int listY;
    private int visibleRows;
    private int rowSpacing;
    private int thumbHeight;
    private int listHeight;
    private int scrollRow;
    private int rowCount;
    private int scrollOffset;
    private int scrollBarX;
    private int rowPitch;
    /**
     * Per gem type, how many of that type sit in the sockets that accept it, computed by
     * countSocketedGems when screen 1 is entered and shown on its list tab.
     */
    private short[] gemCounts;
    /**
     * While true, each paint of screen 0's list region removes every stage icon and builds a new
     * grid for the current chapter.
     */
    private boolean rebuildGrid;
    /**
     * While menuOpen, update handles only menu input. openMenu does nothing while a dialog is
     * open, and the back handlers are skipped while dialogOpen is set.
     */
    private boolean menuOpen;
    private boolean dialogOpen;
    /**
     * Menu item codes, not positions: the code picks the action in update and the text image in
     * menuTexts, so removing codes leaves the survivors working.
     */
    private byte[] menuItems;
    private Image frameCorner;
    private Image frameEdge;
    private Image boxCorner;
    private Image boxEdge;
    private Image moneyLabel;
    private Image titleCorner;
    private Image titleEdge;
    private Image titleFill;
    private Image titleOrnament;
    private Image panelStrip;
    private Image separator;
    private Image barFill;
    private Image barEnd;
    private Image portrait;
    private Image plusIcon;
    private Image resetButton;
    private Image headLabel;
    private Image bodyLabel;
    private Image weaponLabel;
    private Image shoeLabel;
    private Image accessoryLabel;
    private Image[] chapterTitles;
    private Image[] uiTexts;
    private Image[] menuTexts;
    /**
     * Shared selection marker. Its slot means a stage icon on screen 0, an attribute box 0 to 4 on
     * screen 1, and a gem index or -1 for "socket grid has focus" on screen 2; its option is the
     * highlighted menu row.
     */
    private Sprite cursor;
    /**
     * Used only on screen 2: its slot is the socket index, row*9+column over five equipment rows.
     * onEnter sets it to null when leaving screen 2, which stops render from painting it.
     */
    private Sprite slotCursor;
    private Sprite leftArrow;
    private Sprite rightArrow;
    private String[] playStrings;
    private String[] gemNames;
    private String missionGoal;
    private String missionReward;
    private ImageList digits;
    private ImageList brightDigits;
    private ImageList gemDigits;
    private TextBlock textBlock;
    private String dialogText;
    /**
     * Four 28-pixel stage columns use 112 pixels and the rest is split into five equal gaps.
     * Example: width 240 gives (240-112)/5 = 25, so columns start at x 25, 78, 131 and 184.
     */
    private static int COLUMN_GAP = (GameCanvas.screenWidth - 112) / 5;

    /*
     * 每章四列关卡, 每列第一个为主线, 其余为任务编号
     */
    private static final int[][][] STAGES = {
            { { 0 }, { 0, 1 }, { 0, 2, 3 }, { 0 } },
            { { 0, 4 }, { 0, 5, 6 }, { 0, 7, 8 }, { 0 } },
            { { 0, 9, 10 }, { 0, 11, 12 }, { 0, 13 }, { 0 } },
            { { 0, 14, 15 }, { 0, 16 }, { 0, 17, 18 }, { 0 } },
            { { 0, 19 }, { 0, 20, 21 }, { 0, 22 }, { 0 } } };

    /**
     * Per screen, entry 0 divides freeSpace into rowGap and entry 1 is the rowGap multiple
     * paintFrame leaves above and below the inner box. Screen 0 uses entry 2 for the gap above its
     * grid and 3 for the info box; screen 3 uses 2, 3 and 4 for list, gem box and info box.
     */
    private static final int[][] LAYOUT = {
            { 16, 0, 2, 15 },
            { 16, 3 },
            { 20, 3 },
            { 16, 1, 9, 1, 4 } };

    /**
     * Example for width 240: the dialog grows to 160 by 106 in steps of 53 by 53. Starting at 53
     * wide, it reaches 106, then 159, then clamps to 160 on the third tick; the height reaches 106
     * on the first tick.
     */
    private static final int DIALOG_WIDTH = (GameCanvas.screenWidth << 1) / 3;
    private static final int DIALOG_HEIGHT = (DIALOG_WIDTH << 1) / 3;
    private static final int DIALOG_WIDTH_STEP = DIALOG_WIDTH / 3;
    private static final int DIALOG_HEIGHT_STEP = DIALOG_HEIGHT >> 1;

    /*
     * 每种宝石可镶嵌的装备行
     */
    private static byte[][] gemSlots = {
            { 0, 1, 1, 1, 0 },
            { 0, 1, 1, 1, 0 },
            { 0, 1, 1, 1, 0 },
            { 0, 1, 1, 1, 0 },
            { 1, 0, 0, 0, 1 },
            { 1, 0, 1, 0, 1 },
            { 1, 0, 0, 0, 1 },
            { 1, 0, 1, 0, 1 },
            { 1, 0, 0, 0, 0 },
            { 0, 1, 1, 0, 0 },
            { 0, 1, 1, 0, 0 },
            { 0, 1, 0, 1, 1 },
            { 0, 1, 0, 1, 1 },
            { 0, 0, 0, 1, 0 },
            { 0, 0, 0, 0, 1 },
            { 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0 } };

    /**
     * gemSlots has one row per gem type and one column per equipment row, in the order the screen
     * 2 labels are drawn; a 1 allows that gem in that row. Its 17 rows minus the final two
     * all-zero rows leave 15 gem types.
     */
    public static final int GEM_TYPE_COUNT = gemSlots.length - 2;

    /**
     * Called when one of the four screens becomes current; it must finish before update or render,
     * because they rely on the images, sprites and rowGap set here.
     */
    public final void onEnter()
    {
        GameCanvas.clearInputs();
        BattleScreen.resetStatics();
        freeSpace = height;
        GameCanvas.clearSprites();
        // A new map is loaded and its renderer sized to the whole screen before any sprite is
        // copied from map.sprites.
        map = new GameMap();
        map.loadLevel(20, GameUtils.state, 100);
        map.createRenderer();
        map.renderer.setViewSize(width, height);
        // Runs before the switch on screenId so that the zero checks in render rebuild positions
        // on this visit; which group it zeroes depends on prevScreenId.
        resetLayout();
        switch (GameCanvas.prevScreenId)
        {
        // Leaving the attribute screen commits its edits; the five shorts go to the same store
        // slots loadAttributes reads them from.
        case 1:
            GameCanvas.setStoreShort(3, freePoints);
            GameCanvas.setStoreShort(4, strength);
            GameCanvas.setStoreShort(5, vitality);
            GameCanvas.setStoreShort(6, agility);
            GameCanvas.setStoreShort(7, spirit);
            break;
        case 2:
            slotCursor = null;
            break;
        default:
            break;
        }
        switch (GameCanvas.screenId)
        {
        case 0:
        {
            loadCommon();
            String[] chapterNames = { "\u6613\u4eac\u4e4b\u6218", "\u5f90\u5dde\u4e4b\u6218", "\u65b0\u91ce\u4e4b\u6218",
                    "\u5355\u9a91\u6551\u4e3b", "\u8d64\u58c1\u4e4b\u6218" };
            // Image ids in each .pak are read between loadResourceTable and clearResources; the
            // five chapter title images 12 to 16 fill chapterTitles 0 to 4.
            GameUtils.loadResourceTable("/select.pak");
            titleCorner = GameUtils.loadImage(20);
            titleEdge = GameUtils.loadImage(22);
            titleFill = GameUtils.loadImage(19);
            titleOrnament = GameUtils.loadImage(21);
            panelStrip = GameUtils.loadImage(18);
            separator = GameUtils.loadImage(17);
            chapterTitles = new Image[5];
            for (int iPic = 12; iPic <= 16; iPic++)
            {
                chapterTitles[iPic - 12] = GameUtils.loadImage(iPic);
            }
            GameUtils.clearResources();
            GameUtils.loadResourceTable("/playString.pak");
            playStrings = GameUtils.splitBytesToLines(GameUtils.getResource(3), '\n');
            GameUtils.clearResources();
            GameUtils.setFontSize(8);
            panelWidth = width - 12;
            // Subtracts the frame edge, the doubled title corner and edge pieces, the title fill,
            // the strip, a few pixel gaps and a fixed 96 from freeSpace.
            freeSpace -= frameEdge.getHeight() + 4 + (titleCorner.getHeight() << 1) + (titleEdge.getHeight() << 1)
                    + titleFill.getHeight() + 5 + panelStrip.getHeight() + 96;
            // Store byte 0 packs chapter*4+stage, the same packing startStage writes. Example: 11
            // gives stage 11%4 = 3 and chapter 11/4 = 2.
            stage = GameCanvas.getStoreByte(0) % 4;
            progress = GameCanvas.getStoreByte(1);
            chapter = GameCanvas.getStoreByte(0) / 4;
            rebuildGrid = true;
            // The cursor and both arrows are copies of templates 17 and 18; rightArrow uses action
            // 1, the case the chapter-arrow touch check reads as "next".
            cursor = map.sprites[17].copy();
            map.addSprite(cursor.listIndex, cursor);
            leftArrow = map.sprites[18].copy();
            map.addSprite(leftArrow.listIndex, leftArrow);
            rightArrow = map.sprites[18].copy();
            rightArrow.setAction(1);
            map.addSprite(rightArrow.listIndex, rightArrow);
            // Counts every entry in the columns before the saved stage, which is the index of that
            // column's main icon in list 0, since icons are added column by column. Example:
            // chapter 1, stage 2 skips columns of 2 and 3 entries, so slot 5.
            for (int i = 0; i < stage; i++)
            {
                for (int iPic = 0; iPic < STAGES[chapter][i].length; iPic++)
                {
                    cursor.slot++;
                }
            }
            updateMission();
            // 23 is bits 1, 2, 4 and 16: frame, title bar, stage grid and info box are all painted
            // on the first render.
            dirty = 23;
            break;
        }
        case 1:
        {
            // Loads the stored attributes first so the fields start equal to the store; render
            // shows a value in the bright digits while it still equals the stored one.
            loadAttributes();
            gemCounts = new short[GEM_TYPE_COUNT];
            for (short gem = 0; gem < GEM_TYPE_COUNT; gem++)
            {
                gemCounts[gem] = countSocketedGems(gem);
            }
            GameUtils.setFontSize(8);
            loadCommon();
            cursor = map.sprites[17].copy();
            // Hidden until the first paint of the attribute boxes places it and shows it.
            cursor.visible = false;
            map.addSprite(cursor.listIndex, cursor);
            GameUtils.loadResourceTable("/allUse.pak");
            Image confirmIcon = GameUtils.loadImage(0);
            Image backIcon = GameUtils.loadImage(1);
            bottomBarHeight = backIcon.getHeight();
            GameCanvas.addSprite(new ButtonIcon(ButtonIcon.CONFIRM, confirmIcon), confirmIcon.getWidth(),
                    confirmIcon.getHeight(), 0, 0, width, height, 36);
            GameCanvas.addSprite(new ButtonIcon(ButtonIcon.BACK, backIcon), backIcon.getWidth(),
                    backIcon.getHeight(), 0, 0, width, height, 40);
            digits = new ImageList();
            for (int iPic = 4; iPic <= 13; iPic++)
            {
                digits.addImage(GameUtils.loadImage(iPic));
            }
            GameUtils.clearResources();
            GameUtils.loadResourceTable("/uiText.pak");
            uiTexts = new Image[12];
            for (int iPic = 10; iPic <= 21; iPic++)
            {
                uiTexts[iPic - 10] = GameUtils.loadImage(iPic);
            }
            moneyLabel = GameUtils.loadImage(28);
            brightDigits = new ImageList();
            for (int iPic = 0; iPic <= 9; iPic++)
            {
                brightDigits.addImage(GameUtils.loadImage(iPic));
            }
            GameUtils.clearResources();
            GameUtils.loadResourceTable("/select.pak");
            barFill = GameUtils.loadImage(2);
            barEnd = GameUtils.loadImage(3);
            portrait = GameUtils.loadImage(1);
            plusIcon = GameUtils.loadImage(4);
            resetButton = GameUtils.loadImage(0);
            GameUtils.clearResources();
            leftArrow = map.sprites[18].copy();
            map.addSprite(leftArrow.listIndex, leftArrow);
            rightArrow = map.sprites[18].copy();
            rightArrow.setAction(1);
            map.addSprite(rightArrow.listIndex, rightArrow);
            // Subtracts the heights of the attribute screen's texts, portrait and reset button
            // plus their fixed pixel gaps; LAYOUT[1][0] then spreads the remainder.
            freeSpace -= uiTexts[0].getHeight() + 2 + 3 + portrait.getHeight() + 3 + 1 + uiTexts[3].getHeight() + 2
                    + (uiTexts[7].getHeight() + 2 << 1) + 2 + resetButton.getHeight() + 1 + 3
                    + (uiTexts[3].getHeight() + 2) * 3;
            new StringBuffer("\u5269\u4f59\u7eb5\u5411\u7a7a\u95f4 = ").append(freeSpace).toString();
            dirty = 7;
            break;
        }
        case 2:
        {
            money = GameCanvas.getStoreInt(0);
            GameUtils.setFontSize(8);
            loadCommon();
            cursor = map.sprites[17].copy();
            cursor.visible = false;
            // Slot -1 puts focus on the socket grid; the gem-grid cursor is only used after a slot
            // with an opened hole is chosen.
            cursor.slot = -1;
            map.addSprite(cursor.listIndex, cursor);
            slotCursor = map.sprites[19].copy();
            slotCursor.visible = false;
            map.addSprite(slotCursor.listIndex, slotCursor);
            GameUtils.loadResourceTable("/uiText.pak");
            moneyLabel = GameUtils.loadImage(28);
            brightDigits = new ImageList();
            for (int iPic = 0; iPic <= 9; iPic++)
            {
                brightDigits.addImage(GameUtils.loadImage(iPic));
            }
            GameUtils.clearResources();
            GameUtils.loadResourceTable("/allUse.pak");
            gemDigits = new ImageList();
            for (int iPic = 14; iPic <= 23; iPic++)
            {
                gemDigits.addImage(GameUtils.loadImage(iPic));
            }
            GameUtils.clearResources();
            GameUtils.loadResourceTable("/select.pak");
            headLabel = GameUtils.loadImage(11);
            bodyLabel = GameUtils.loadImage(9);
            weaponLabel = GameUtils.loadImage(7);
            shoeLabel = GameUtils.loadImage(8);
            accessoryLabel = GameUtils.loadImage(10);
            GameUtils.clearResources();
            // Five label rows, the money label and fixed gaps are taken out before rowGap is
            // derived for the socket layout.
            freeSpace -= 12 + headLabel.getHeight() * 5 + 10 + 60 + moneyLabel.getHeight();
            dirty = 7;
            break;
        }
        case 3:
        {
            GameUtils.setFontSize(8);
            loadCommon();
            cursor = map.sprites[17].copy();
            cursor.visible = false;
            map.addSprite(cursor.listIndex, cursor);
            gemDigits = new ImageList();
            GameUtils.loadResourceTable("/allUse.pak");
            for (int iPic = 14; iPic <= 23; iPic++)
            {
                gemDigits.addImage(GameUtils.loadImage(iPic));
            }
            GameUtils.clearResources();
            int fontHeight = GameUtils.fontHeight;
            freeSpace -= fontHeight + 4 + 2 + 6 + fontHeight + 2 + 6 + 60;
            dirty = 7;
            break;
        }
        default:
            break;
        }
        // Example: 160 pixels left on screen 0 divided by LAYOUT[0][0] = 16 gives a rowGap of 10.
        rowGap = freeSpace / LAYOUT[GameCanvas.screenId][0];
    }

    /**
     * Shared set-up for all four screens: loads frame and box art, registers the confirm and back
     * buttons, reserves their height and loads the six menu text images indexed by menu item code
     * 0 to 5. It runs before the screen cases read frameEdge and boxEdge.
     */
    private void loadCommon()
    {
        GameUtils.loadResourceTable("/allUse.pak");
        Image confirmIcon = GameUtils.loadImage(0);
        Image backIcon = GameUtils.loadImage(1);
        bottomBarHeight = backIcon.getHeight();
        boxCorner = GameUtils.loadImage(2);
        boxEdge = GameUtils.loadImage(3);
        GameUtils.clearResources();
        GameUtils.loadResourceTable("/select.pak");
        GameCanvas.addSprite(new ButtonIcon(ButtonIcon.CONFIRM, confirmIcon), confirmIcon.getWidth(),
                confirmIcon.getHeight(), 0, 0, width, height, 36);
        GameCanvas.addSprite(new ButtonIcon(ButtonIcon.BACK, backIcon), backIcon.getWidth(),
                backIcon.getHeight(), 0, 0, width, height, 40);
        frameCorner = GameUtils.loadImage(5);
        frameEdge = GameUtils.loadImage(6);
        headerHeight = frameEdge.getHeight();
        // Only the confirm icon's height comes off freeSpace here; the back icon's height is kept
        // in bottomBarHeight for the info box instead.
        freeSpace -= confirmIcon.getHeight();
        GameUtils.clearResources();
        GameUtils.loadResourceTable("/uiText.pak");
        menuTexts = new Image[6];
        for (int iPic = 22; iPic <= 27; iPic++)
        {
            menuTexts[iPic - 22] = GameUtils.loadImage(iPic);
        }
        GameUtils.clearResources();
    }

    /**
     * Runs once per tick: animates the popup menu, then handles either menu input or the current
     * screen's input, and finally animates the dialog. The dialog's buttons are re-laid out on
     * each tick, so they follow the growing box.
     */
    public final void update()
    {
        // During transition mode 1 every region is flagged, so the whole screen is repainted on
        // each such tick.
        if (GameCanvas.transitionMode == 1)
        {
            dirty = 23;
        }
        if (textBlock != null)
        {
            textBlock.tick();
        }
        // 弹出菜单展开动画
        if (menuOpen)
        {
            // Width grows 26 per tick from 26: 52, 78, 104, then clamps to 108.
            if (menuWidth < 108)
            {
                menuWidth += 26;
                if (menuWidth > 108)
                {
                    menuWidth = 108;
                }
            }
            // Height grows 44 per tick and the item sprites are created on the tick it is clamped.
            // Example: three items give a target of 100, reached as 44, 88, then 132 clamped to
            // 100.
            if (menuHeight < menuTargetHeight)
            {
                menuHeight += 44;
                if (menuHeight > menuTargetHeight)
                {
                    menuHeight = menuTargetHeight;
                    for (int i = 0; i < menuItems.length; i++)
                    {
                        Sprite sprite;
                        (sprite = map.sprites[20].copy()).setPosition(width >> 1, height >> 1);
                        sprite.slot = menuItems[i];
                        map.addSprite(sprite.listIndex, sprite);
                    }
                }
            }
            menuX = width - menuWidth >> 1;
            menuY = height - menuHeight >> 1;
            // Eases the slide: the step is (25 - offset)*21/64 with the product held between 192
            // and 1280. From 0 the offset runs 8, 13, 16, 19, 22, 25; later ticks overshoot to 28,
            // clamp back to 25 and flag bits 4 and 16.
            menuItemOffset += Math.min(Math.max((25 - menuItemOffset) * 21, 192), 1280) / 64;
            if (menuItemOffset > 25)
            {
                menuItemOffset = 25;
                dirty = 20;
            }
            // Stacks items upward from the box bottom, menuItemOffset apart. Example: three items
            // in a 100-high box at offset 25 sit at menuY+25, +50 and +75.
            for (int i = 0; i < map.objectLists[1].length; i++)
            {
                Sprite item;
                (item = map.objectLists[1][i]).setPosition(item.posX,
                        menuY + menuHeight - menuItemOffset * (menuItems.length - i));
            }
            // The cursor is only moved to the highlighted item once the slide has finished; render
            // also hides it until then.
            if (menuItemOffset == 25)
            {
                updateCursor();
            }
        }
        if (menuOpen)
        {
            // Key mask 8448 moves down a row and 4100 up; if both are pressed they cancel. The row
            // wraps at both ends.
            int move = (GameCanvas.isPressed(8448) ? 1 : 0) + (GameCanvas.isPressed(4100) ? -1 : 0);
            int confirm = 0;
            cursor.option += move;
            if (cursor.option < 0)
            {
                cursor.option = (byte) (menuItems.length - 1);
            }
            else if (cursor.option >= menuItems.length)
            {
                cursor.option = 0;
            }
            // Confirm keys set a flag; the code dispatched from the flag is shared with the
            // pointer path below.
            if (GameCanvas.isPressed(262176))
            {
                confirm = 1;
            }
            else if (GameCanvas.isPressed(131072))
            {
                closeMenu();
            }
            // Pointer press on an item: the first tap on a row only highlights it, a tap on the
            // highlighted row confirms it.
            if (GameCanvas.isPressed(134217728))
            {
                for (byte index = 0; index < map.objectLists[1].length; index++)
                {
                    Sprite sprite;
                    if (GameCanvas.isPointerIn((sprite = map.objectLists[1][index]).posX + sprite.getBoundLeft(),
                            sprite.posY + sprite.getBoundTop(), sprite.getBoundWidth(), sprite.getBoundHeight()))
                    {
                        if (cursor.option == index)
                        {
                            confirm = 1;
                        }
                        else
                        {
                            cursor.option = index;
                        }
                    }
                }
            }
            if (confirm != 0)
            {
                // Dispatch is by item code, so the same code does the same thing at any position:
                // 0 starts the stage, 1 to 3 change screen, 4 builds the info text and 5 just
                // closes.
                switch (menuItems[cursor.option])
                {
                case 0:
                    startStage();
                    break;
                case 1:
                    GameCanvas.changeScreen(1);
                    break;
                case 2:
                    GameCanvas.changeScreen(2);
                    break;
                case 3:
                    GameCanvas.changeScreen(3);
                    break;
                case 4:
                {
                    // The text block's width is the screen width less two box edges and 4 pixels;
                    // its height is infoHeight, which is set when screen 0 first paints its info
                    // box.
                    textBlock = new TextBlock(0, width - (boxEdge.getHeight() + 2 << 1), infoHeight, -1775120, -1, 0, 2);
                    // Counts entries in the columns before the current one, so cursor.slot minus
                    // this is the row inside the current column.
                    int length = 0;
                    for (int index = 0; index < stage; index++)
                    {
                        for (int iPic = 0; iPic < STAGES[chapter][index].length; iPic++)
                        {
                            length++;
                        }
                    }
                    int id;
                    // Row 0 (id 0) takes the current chapter's intro line from resource entry 2; a
                    // mission id takes its own line from entry 3. Example: chapter 1, stage 1,
                    // slot 4 gives row 2 and id 6.
                    if ((id = STAGES[chapter][stage][cursor.slot - length]) == 0)
                    {
                        dialogText = GameUtils.splitBytesToLines(GameUtils.readResourceEntry("/interfaceString.pak", 2), '\n')[chapter];
                    }
                    else
                    {
                        dialogText = GameUtils.splitBytesToLines(GameUtils.readResourceEntry("/interfaceString.pak", 3), '\n')[id];
                    }
                    // Goal and reward lines from updateMission are appended after the story line,
                    // each on its own line of the text block.
                    dialogText = dialogText + '\n' + missionGoal;
                    dialogText = dialogText + '\n' + missionReward;
                    textBlock.setText(dialogText);
                    break;
                }
                case 5:
                    closeMenu();
                    break;
                default:
                    break;
                }
                closeMenu();
            }
        }
        else
        {
            if (GameCanvas.isPressed(134217728))
            {
                // Confirm button: on screen 0 with no info text it opens a menu of codes 1, 2 and
                // 5; with info text shown it starts the stage at once. Other screens exclude 0,
                // their own id, 3 and 4.
                if (GameCanvas.isSpriteIdTouched(ButtonIcon.CONFIRM))
                {
                    if (GameCanvas.screenId == 0)
                    {
                        if (textBlock == null)
                        {
                            openMenu(new byte[] { 0, 3, 4 });
                        }
                        else
                        {
                            startStage();
                        }
                    }
                    else
                    {
                        openMenu(new byte[] { 0, (byte) GameCanvas.screenId, 3, 4 });
                    }
                }
                else if (GameCanvas.isSpriteIdTouched(ButtonIcon.BACK) && !dialogOpen)
                {
                    // Back: screen 0 leaves through gotoScreen(2) unless info text is shown, which
                    // it dismisses instead. Screen 2 does nothing here, because its own case below
                    // handles back. The others return to screen 0.
                    switch (GameCanvas.screenId)
                    {
                    case 0:
                        if (textBlock == null)
                        {
                            GameCanvas.gotoScreen(2);
                        }
                        else
                        {
                            textBlock = null;
                            dirty = 23;
                        }
                        break;
                    case 2:
                        break;
                    default:
                        GameCanvas.changeScreen(0);
                        break;
                    }
                }
            }
            else if (GameCanvas.isPressed(65536))
            {
                // Key 65536 repeats the confirm-button behaviour above for keyboards.
                if (GameCanvas.screenId == 0)
                {
                    if (textBlock == null)
                    {
                        openMenu(new byte[] { 0, 3, 4 });
                    }
                    else
                    {
                        startStage();
                    }
                }
                else
                {
                    openMenu(new byte[] { 0, (byte) GameCanvas.screenId, 3, 4 });
                }
            }
            else if (GameCanvas.isPressed(131072) && !dialogOpen)
            {
                // Key 131072 repeats the back-button behaviour above; screen 2 again defers to its
                // own case.
                switch (GameCanvas.screenId)
                {
                case 0:
                    if (textBlock == null)
                    {
                        GameCanvas.gotoScreen(2);
                    }
                    else
                    {
                        textBlock = null;
                        dirty = 23;
                    }
                    break;
                case 2:
                    break;
                default:
                    GameCanvas.changeScreen(0);
                    break;
                }
            }
            // size is +1 for mask 32832 and -1 for 16400; index is +1 for 8448 and -1 for 4100.
            // Each screen below gives the pair its own meaning.
            int size = (GameCanvas.isPressed(32832) ? 1 : 0) + (GameCanvas.isPressed(16400) ? -1 : 0);
            int index = (GameCanvas.isPressed(8448) ? 1 : 0) + (GameCanvas.isPressed(4100) ? -1 : 0);
            switch (GameCanvas.screenId)
            {
            case 0:
                if (textBlock == null)
                {
                    int changed = 0;
                    // 3072 is 2048 plus 1024; 2048 goes to the previous chapter and otherwise the
                    // next.
                    if (GameCanvas.isPressed(3072))
                    {
                        changeChapter(GameCanvas.isPressed(2048) ? -1 : 1);
                        changed = 1;
                    }
                    if (size != 0 || index != 0)
                    {
                        changed = 1;
                        if (size != 0)
                        {
                            stage += size;
                            mission = 0;
                            byte sum = 0;
                            // Inside 0 to 3 the cursor jumps to the new column's main icon: the
                            // count through this column minus its length. Example: chapter 0,
                            // stage 2 sums 1+2+3 = 6, less 3 gives slot 3.
                            if (stage >= 0 && stage < 4)
                            {
                                for (int i = 0; i <= stage; i++)
                                {
                                    for (int iPic = 0; iPic < STAGES[chapter][i].length; iPic++)
                                    {
                                        sum++;
                                    }
                                }
                                cursor.slot = (byte) (sum - STAGES[chapter][stage].length);
                            }
                            else
                            {
                                // Moving past either end switches chapter. changeChapter puts the
                                // selection back in column 0 of the new chapter, whichever way the
                                // move went.
                                changeChapter(size);
                            }
                        }
                        else if (index != 0)
                        {
                            // Moves within the current column only; slot and mission are each
                            // undone on their own when the move would leave the column.
                            byte sum = 0;
                            for (int i = 0; i <= stage; i++)
                            {
                                for (int iPic = 0; iPic < STAGES[chapter][i].length; iPic++)
                                {
                                    sum++;
                                }
                            }
                            cursor.slot += index;
                            if (cursor.slot < sum - STAGES[chapter][stage].length || cursor.slot >= sum)
                            {
                                cursor.slot -= index;
                            }
                            mission += index;
                            if (mission < 0 || mission >= STAGES[chapter][stage].length)
                            {
                                mission -= index;
                            }
                        }
                    }
                    if (GameCanvas.isPressed(134217728))
                    {
                        for (byte iPic = 0; iPic < map.objectLists[0].length; iPic++)
                        {
                            Sprite sprite;
                            if (GameCanvas.isPointerIn((sprite = map.objectLists[0][iPic]).posX + sprite.getBoundLeft(),
                                    sprite.posY + sprite.getBoundTop(), sprite.getBoundWidth(), sprite.getBoundHeight()))
                            {
                                // A tap selects a new icon, and also reselects the current one
                                // when progress is not above the stage id. Only a reselected icon
                                // below progress opens the menu.
                                if (cursor.slot != iPic || progress <= currentStageId())
                                {
                                    cursor.slot = iPic;
                                    int sum = 0;
                                    int found = 0;
                                    // Walks columns in grid order until the running count passes
                                    // the tapped index. Example: chapter 0, icon 4 is reached in
                                    // column 2 with 3 icons before it, so stage 2 and mission
                                    // 5-3-1 = 1.
                                    for (int i = 0; i < STAGES[chapter].length && found == 0; i++)
                                    {
                                        for (int iPic1 = 0; iPic1 < STAGES[chapter][i].length; iPic1++)
                                        {
                                            if (++sum > iPic)
                                            {
                                                stage = i;
                                                int sum2 = 0;
                                                for (int iPic2 = 0; iPic2 < i; iPic2++)
                                                {
                                                    for (int i1 = 0; i1 < STAGES[chapter][iPic2].length; i1++)
                                                    {
                                                        sum2++;
                                                    }
                                                }
                                                mission = sum - sum2 - 1;
                                                found = 1;
                                                break;
                                            }
                                        }
                                    }
                                    changed = 1;
                                }
                                else
                                {
                                    openMenu(new byte[] { 3, 4 });
                                }
                            }
                        }
                        // Touched arrows change chapter: animation 0 goes back and any other goes
                        // forward.
                        for (byte iPic = 0; iPic < map.objectLists[4].length; iPic++)
                        {
                            Sprite sprite;
                            if (GameCanvas.isPointerIn((sprite = map.objectLists[4][iPic]).posX + sprite.getBoundLeft(),
                                    sprite.posY + sprite.getBoundTop(), sprite.getBoundWidth(), sprite.getBoundHeight()))
                            {
                                changeChapter(sprite.animation == 0 ? -1 : 1);
                                changed = 1;
                            }
                        }
                    }
                    // Key confirm opens the menu only when progress is above the current stage id;
                    // the 65536 key handled earlier opens it without that check.
                    if (GameCanvas.isPressed(262176) && progress > currentStageId())
                    {
                        openMenu(new byte[] { 3, 4 });
                    }
                    // Places the cursor right of the icon, vertically centred. Bits 4 and 16
                    // repaint the grid and the info box; the mission text is refreshed for the new
                    // stage and mission.
                    if (changed != 0)
                    {
                        Sprite sprite = map.objectLists[0][cursor.slot];
                        cursor.setPosition(sprite.posX + sprite.getBoundWidth(),
                                sprite.posY + (sprite.getBoundHeight() - cursor.getBoundHeight() >> 1));
                        dirty |= 20;
                        updateCursor();
                        updateMission();
                    }
                }
                else if (GameCanvas.isActive(12548))
                {
                    dirty = 16;
                }
                break;
            case 1:
                // Attribute slots are 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right and 4
                // the reset button below the left column.
                if (tab == 0)
                {
                    int changed = 0;
                    if (size != 0 || index != 0)
                    {
                        if (size != 0)
                        {
                            // Horizontal move flips between the even left and odd right column; a
                            // result past 4 is undone. Example: slot 4 with +1 becomes 5 and is
                            // put back to 4.
                            if (size > 0 && cursor.slot % 2 == 0)
                            {
                                cursor.slot++;
                            }
                            else if (size < 0 && cursor.slot % 2 != 0)
                            {
                                cursor.slot--;
                            }
                            if (cursor.slot < 0 || cursor.slot > 4)
                            {
                                cursor.slot -= size;
                            }
                        }
                        else
                        {
                            // Vertical move steps two slots, one box row. Example: slot 2 down
                            // gives 4, the reset button; slot 3 down gives 5 and is undone.
                            cursor.slot += index << 1;
                            if (cursor.slot < 0 || cursor.slot > 4)
                            {
                                cursor.slot -= index << 1;
                            }
                        }
                        changed = 1;
                    }
                    // While confirm is active, each tick raises the selected attribute by one
                    // spent point through addPoint, or resets on slot 4.
                    if (GameCanvas.isActive(262176))
                    {
                        switch (cursor.slot)
                        {
                        case 0:
                            strength = addPoint(strength);
                            break;
                        case 1:
                            agility = addPoint(agility);
                            break;
                        case 2:
                            vitality = addPoint(vitality);
                            // Life follows vitality only when it is above the stored value.
                            // Example: vitality 12 gives 300+10*12 = 420.
                            if (vitality > GameCanvas.getStoreShort(5))
                            {
                                life = (short) (300 + 10 * vitality);
                            }
                            dirty = 7;
                            break;
                        case 3:
                            spirit = addPoint(spirit);
                            break;
                        case 4:
                            // Reset reloads all values from the store, throwing away any points
                            // spent since entering the screen.
                            loadAttributes();
                            dirty = 7;
                            break;
                        default:
                            break;
                        }
                    }
                    else if (GameCanvas.isPressed(1024))
                    {
                        tab = 1;
                        dirty = 7;
                        cursor.visible = false;
                        GameUtils.loadResourceTable("/interfaceString.pak");
                        gemNames = GameUtils.splitBytesToLines(GameUtils.getResource(1), '\n');
                        GameUtils.clearResources();
                        resetLayout();
                    }
                    if (GameCanvas.isPressed(134217728))
                    {
                        if (GameCanvas.isSpriteIdTouched(ButtonIcon.TAB_LIST))
                        {
                            tab = 1;
                            dirty = 7;
                            cursor.visible = false;
                            GameUtils.loadResourceTable("/interfaceString.pak");
                            gemNames = GameUtils.splitBytesToLines(GameUtils.getResource(1), '\n');
                            GameUtils.clearResources();
                            resetLayout();
                        }
                        else if (GameCanvas.isSpriteIdTouched(11))
                        {
                            // Touch areas 11 to 15 match slots 0, 2, 1, 3 and 4. A first tap moves
                            // the cursor, a tap on the selected area applies it as the confirm key
                            // does.
                            if (cursor.slot == 0)
                            {
                                strength = addPoint(strength);
                            }
                            else
                            {
                                cursor.slot = 0;
                                changed = 1;
                            }
                        }
                        else if (GameCanvas.isSpriteIdTouched(12))
                        {
                            if (cursor.slot == 2)
                            {
                                vitality = addPoint(vitality);
                                if (vitality > GameCanvas.getStoreShort(5))
                                {
                                    life = (short) (300 + 10 * vitality);
                                }
                                dirty = 7;
                            }
                            else
                            {
                                cursor.slot = 2;
                                changed = 1;
                            }
                        }
                        else if (GameCanvas.isSpriteIdTouched(13))
                        {
                            if (cursor.slot == 1)
                            {
                                agility = addPoint(agility);
                            }
                            else
                            {
                                cursor.slot = 1;
                                changed = 1;
                            }
                        }
                        else if (GameCanvas.isSpriteIdTouched(14))
                        {
                            if (cursor.slot == 3)
                            {
                                spirit = addPoint(spirit);
                            }
                            else
                            {
                                cursor.slot = 3;
                                changed = 1;
                            }
                        }
                        else if (GameCanvas.isSpriteIdTouched(15))
                        {
                            if (cursor.slot == 4)
                            {
                                loadAttributes();
                                dirty = 7;
                            }
                            else
                            {
                                cursor.slot = 4;
                                changed = 1;
                            }
                        }
                    }
                    if (changed != 0)
                    {
                        int leftX = attrLeftX + attrBoxWidth;
                        int rightX = attrRightX + attrBoxWidth;
                        int half = uiTexts[7].getHeight() + 4 >> 1;
                        int row1 = attrRow1Y + half;
                        int row2 = attrRow2Y + half;
                        int resetY = resetButtonY + (resetButton.getHeight() >> 1);
                        // Indexed by cursor slot: x is the right edge of the box plus its plus
                        // icon, y is the middle of that box row.
                        int[][] cursorPositions = {
                                { leftX, row1 },
                                { rightX, row1 },
                                { leftX, row2 },
                                { rightX, row2 },
                                { leftX, resetY } };
                        cursor.setPosition(cursorPositions[cursor.slot][0], cursorPositions[cursor.slot][1]);
                        dirty |= 4;
                    }
                }
                else
                {
                    // List tab: tapping the stats tab or pressing 2048 goes back to tab 0 and
                    // zeroes layout; the scroll buttons move one row per tap.
                    if (GameCanvas.isPressed(134217728))
                    {
                        if (GameCanvas.isSpriteIdTouched(ButtonIcon.TAB_STATS))
                        {
                            tab = 0;
                            dirty = 7;
                            cursor.visible = true;
                            resetLayout();
                        }
                        else if (GameCanvas.isSpriteIdTouched(ButtonIcon.SCROLL_UP))
                        {
                            scrollRow--;
                        }
                        else if (GameCanvas.isSpriteIdTouched(ButtonIcon.SCROLL_DOWN))
                        {
                            scrollRow++;
                        }
                    }
                    if (GameCanvas.isPressed(2048))
                    {
                        tab = 0;
                        dirty = 7;
                        cursor.visible = true;
                        resetLayout();
                    }
                    if (GameCanvas.isActive(4100))
                    {
                        scrollRow--;
                    }
                    else if (GameCanvas.isActive(8448))
                    {
                        scrollRow++;
                    }
                    // Clamps scrollRow to 0 through rowCount - visibleRows. Example: 15 rows with
                    // 6 visible allow 0 to 9.
                    if (scrollRow < 0)
                    {
                        scrollRow = 0;
                    }
                    else if (scrollRow > rowCount - visibleRows)
                    {
                        scrollRow = rowCount - visibleRows;
                    }
                    scrollOffset = scrollRow * rowPitch;
                }
                break;
            case 2:
            {
                // While the dialog is open it takes all input and the break skips grid navigation;
                // confirm opens a hole when focus is on the grid and sets a gem otherwise.
                if (dialogOpen)
                {
                    if (GameCanvas.isPressed(134217728))
                    {
                        if (GameCanvas.isSpriteIdTouched(16))
                        {
                            if (cursor.slot == -1)
                            {
                                applySocket(0);
                            }
                            else
                            {
                                applySocket(1);
                            }
                        }
                        else if (GameCanvas.isSpriteIdTouched(17))
                        {
                            closeDialog();
                        }
                    }
                    else if (GameCanvas.isPressed(327712) && GameCanvas.getSpriteById(16) != null)
                    {
                        // 327712 is 262176 plus 65536; it confirms only if the confirm button,
                        // sprite 16, exists, which openDialog adds only for an allowed action.
                        if (cursor.slot == -1)
                        {
                            applySocket(0);
                        }
                        else
                        {
                            applySocket(1);
                        }
                    }
                    else if (GameCanvas.isPressed(131072))
                    {
                        closeDialog();
                    }
                    break;
                }
                int changed = 0;
                if (size != 0 || index != 0)
                {
                    // With focus on the socket grid, slotCursor moves in a 9-wide grid and wraps
                    // within its row; bit 2 repaints the grid.
                    if (cursor.slot == -1)
                    {
                        if (size != 0)
                        {
                            if (size > 0)
                            {
                                // Example: slot 8 plus one gives 9, a multiple of 9, so it goes
                                // back to 0 at the start of the same row.
                                slotCursor.slot++;
                                if (slotCursor.slot % 9 == 0)
                                {
                                    slotCursor.slot -= 9;
                                }
                            }
                            else if (size < 0)
                            {
                                // Example: slot 9 minus one first becomes 18, then 17, the end of
                                // row 1.
                                if (slotCursor.slot % 9 == 0)
                                {
                                    slotCursor.slot += 9;
                                }
                                slotCursor.slot--;
                            }
                            // Any result outside the slot list is undone, so a horizontal move can
                            // never leave the grid.
                            if (slotCursor.slot < 0 || slotCursor.slot >= map.objectLists[0].length)
                            {
                                slotCursor.slot -= size;
                            }
                        }
                        else
                        {
                            // Vertical moves step a full row of 9 and are undone when they would
                            // leave the list.
                            slotCursor.slot += index * 9;
                            if (slotCursor.slot < 0 || slotCursor.slot >= map.objectLists[0].length)
                            {
                                slotCursor.slot -= index * 9;
                            }
                        }
                        dirty |= 2;
                        changed = 1;
                    }
                    else
                    {
                        // With focus on the gems, the cursor wraps inside 7-wide rows the same way
                        // and is undone when past the gem list; bit 4 repaints it.
                        if (size != 0)
                        {
                            if (size > 0)
                            {
                                cursor.slot++;
                                if (cursor.slot % 7 == 0)
                                {
                                    cursor.slot -= 7;
                                }
                            }
                            else if (size < 0)
                            {
                                if (cursor.slot % 7 == 0)
                                {
                                    cursor.slot += 7;
                                }
                                cursor.slot--;
                            }
                            if (cursor.slot < 0 || cursor.slot >= map.objectLists[3].length)
                            {
                                cursor.slot -= size;
                            }
                        }
                        else
                        {
                            cursor.slot += index * 7;
                            if (cursor.slot < 0 || cursor.slot >= map.objectLists[3].length)
                            {
                                cursor.slot -= index * 7;
                            }
                        }
                        dirty |= 4;
                        changed = 1;
                    }
                }
                if (GameCanvas.isPressed(134217728))
                {
                    if (cursor.slot == -1)
                    {
                        for (int itemIndex = 0; itemIndex < map.objectLists[0].length; itemIndex++)
                        {
                            Sprite slot;
                            if (GameCanvas.isPointerIn((slot = map.objectLists[0][itemIndex]).posX + slot.getBoundLeft(),
                                    slot.posY + slot.getBoundTop(), slot.getBoundWidth(), slot.getBoundHeight()))
                            {
                                // Tapping the selected slot goes to the gems if its animation is
                                // 1, which render sets for store values of 1 or more; otherwise it
                                // offers to open a hole.
                                if (slotCursor.slot == itemIndex)
                                {
                                    if (slot.animation == 1)
                                    {
                                        cursor.slot = 0;
                                        dirty |= 6;
                                        changed = 1;
                                    }
                                    else
                                    {
                                        openDialog(0);
                                    }
                                }
                                else
                                {
                                    slotCursor.slot = (byte) itemIndex;
                                    dirty |= 2;
                                    changed = 1;
                                }
                            }
                        }
                    }
                    else
                    {
                        for (int itemIndex = 0; itemIndex < map.objectLists[3].length; itemIndex++)
                        {
                            Sprite gem;
                            if (GameCanvas.isPointerIn((gem = map.objectLists[3][itemIndex]).posX + gem.hitShape.boxX(0),
                                    gem.posY + gem.hitShape.boxY(0), gem.hitShape.boxWidth(0), gem.hitShape.boxHeight(0)))
                            {
                                // Tapping the selected gem asks to socket it in the selected slot;
                                // tapping another gem only moves the cursor.
                                if (cursor.slot == itemIndex)
                                {
                                    openDialog(1);
                                }
                                else
                                {
                                    cursor.slot = (byte) itemIndex;
                                    dirty |= 4;
                                    changed = 1;
                                }
                            }
                        }
                    }
                    // Back on screen 2 is handled here: from the gems it returns focus to the
                    // grid, from the grid it leaves for screen 0.
                    if (GameCanvas.isSpriteIdTouched(ButtonIcon.BACK))
                    {
                        if (cursor.slot == -1)
                        {
                            GameCanvas.changeScreen(0);
                        }
                        else
                        {
                            cursor.slot = -1;
                            dirty |= 6;
                            changed = 1;
                        }
                    }
                }
                // Key confirm mirrors a tap on the selected slot or gem, using the slot sprite's
                // animation to choose between gems and hole opening.
                if (GameCanvas.isPressed(262176))
                {
                    if (cursor.slot == -1)
                    {
                        if (map.objectLists[0][slotCursor.slot].animation == 1)
                        {
                            cursor.slot = 0;
                            dirty |= 6;
                            changed = 1;
                        }
                        else
                        {
                            openDialog(0);
                        }
                    }
                    else
                    {
                        openDialog(1);
                    }
                }
                else if (GameCanvas.isPressed(131072))
                {
                    if (cursor.slot == -1)
                    {
                        GameCanvas.changeScreen(0);
                    }
                    else
                    {
                        cursor.slot = -1;
                        dirty |= 6;
                        changed = 1;
                    }
                }
                // One cursor update covers every change made by keys or taps in this tick.
                if (changed != 0)
                {
                    updateCursor();
                }
                break;
            }
            case 3:
                // Screen 3 reuses the stats-tab and scroll touch ids; shopIndex moves one row per
                // tap or active key, within 0 to rowCount-1.
                if (GameCanvas.isPressed(134217728))
                {
                    if (GameCanvas.isSpriteIdTouched(ButtonIcon.TAB_STATS))
                    {
                        tab = 0;
                        dirty = 7;
                        cursor.visible = true;
                        resetLayout();
                    }
                    else if (GameCanvas.isSpriteIdTouched(ButtonIcon.SCROLL_UP) && shopIndex > 0)
                    {
                        shopIndex--;
                    }
                    else if (GameCanvas.isSpriteIdTouched(ButtonIcon.SCROLL_DOWN) && shopIndex < rowCount - 1)
                    {
                        shopIndex++;
                    }
                }
                else if (GameCanvas.isPressed(2048))
                {
                    tab = 0;
                    dirty = 7;
                    cursor.visible = true;
                    resetLayout();
                }
                else if (GameCanvas.isActive(4100) && shopIndex > 0)
                {
                    shopIndex--;
                }
                else if (GameCanvas.isActive(8448) && shopIndex < rowCount - 1)
                {
                    shopIndex++;
                }
                // The view scrolls one row per tick toward the selection. Example: 5 visible rows,
                // scrollRow 0 and shopIndex 5 move scrollRow to 1.
                if (shopIndex < scrollRow)
                {
                    scrollRow--;
                }
                else if (shopIndex >= scrollRow + visibleRows)
                {
                    scrollRow++;
                }
                scrollOffset = scrollRow * rowPitch;
                break;
            default:
                break;
            }
        }
        // 对话框展开动画
        if (dialogOpen)
        {
            if (dialogWidth < DIALOG_WIDTH)
            {
                dialogWidth += DIALOG_WIDTH_STEP;
                // The text block is created only on the tick where the width reaches or
                // overshoots DIALOG_WIDTH and gets clamped. Text is laid out only once the box has
                // reached full width.
                if (dialogWidth >= DIALOG_WIDTH)
                {
                    dialogWidth = DIALOG_WIDTH;
                    // Keeps an inner margin of two edges plus 10 pixels each side. Example: edge 8
                    // gives 36; the height gives up one more font line for the buttons.
                    int textGap = boxEdge.getHeight() + 10 << 1;
                    textBlock = new TextBlock(0, dialogWidth - textGap, dialogHeight - textGap - GameUtils.fontHeight,
                            -16777216, -3158065, 0, 1);
                    textBlock.setText(dialogText);
                }
            }
            if (dialogHeight < DIALOG_HEIGHT)
            {
                dialogHeight += DIALOG_HEIGHT_STEP;
                if (dialogHeight > DIALOG_HEIGHT)
                {
                    dialogHeight = DIALOG_HEIGHT;
                }
            }
            dialogX = width - dialogWidth >> 1;
            dialogY = height - dialogHeight >> 1;
            // Both dialog buttons are re-anchored to the box each tick; sprite 16 exists only when
            // confirm is allowed, so it is checked for null.
            if (GameCanvas.getSpriteById(16) != null)
            {
                GameCanvas.getSpriteById(16).setLayout(dialogX, dialogY, dialogWidth, dialogHeight, 36);
            }
            GameCanvas.getSpriteById(17).setLayout(dialogX, dialogY, dialogWidth, dialogHeight, 40);
        }
    }

    /**
     * Switches to screen 6 and saves which stage and mission was picked.
     */
    private void startStage()
    {
        // Record 0 is written with the same chapter*4 + stage packing that onEnter decodes. Example:
        // chapter 2 stage 3 gives 11.
        new StringBuffer("\u9009\u4e2d\u7ae0\u8282~~~~~~").append(chapter).append("   \u9009\u4e2d\u5173\u5361~~~~~~")
                .append(stage).toString();
        GameCanvas.gotoScreen(6);
        GameCanvas.setStoreByte(0, stage + (chapter << 2));
        // Counts entries in earlier columns, so cursor.slot minus the count is the row in this
        // column.
        int sum = 0;
        for (int i = 0; i < stage; i++)
        {
            for (int iPic = 0; iPic < STAGES[chapter][i].length; iPic++)
            {
                sum++;
            }
        }
        // Store byte 2 gets the chosen column entry: 0 for the main stage, otherwise the mission
        // id.
        GameCanvas.setStoreByte(2, STAGES[chapter][stage][cursor.slot - sum]);
        GameCanvas.saveStore(1);
    }

    /**
     * Store shorts 0 to 7 hold level, experience, next-level experience, free points, strength,
     * vitality, agility and spirit; int 0 holds money.
     */
    private void loadAttributes()
    {
        freePoints = GameCanvas.getStoreShort(3);
        strength = GameCanvas.getStoreShort(4);
        vitality = GameCanvas.getStoreShort(5);
        agility = GameCanvas.getStoreShort(6);
        spirit = GameCanvas.getStoreShort(7);
        level = GameCanvas.getStoreShort(0);
        // Life is derived, never read: 300 plus 10 per vitality point. Example: vitality 10 gives
        // 400.
        life = (short) (300 + 10 * vitality);
        experience = GameCanvas.getStoreShort(1);
        nextLevelExp = GameCanvas.getStoreShort(2);
        money = GameCanvas.getStoreInt(0);
    }

    /*
     * 统计已镶嵌的某种宝石数量
     */
    public static short countSocketedGems(short gem)
    {
        // Sockets are store bytes from 3, nine per equipment row; a byte of 2 or more holds gem
        // type value-2. Only rows gemSlots allows for this gem are counted.
        short length = 0;
        for (int row = 0; row < gemSlots[gem].length; row++)
        {
            if (gemSlots[gem][row] == 1)
            {
                // Example: gem 4 allows rows 0 and 4, so bytes 3 to 11 and 39 to 47 are checked
                // for the value 6.
                int base = 3 + row * 9;
                for (int j = 0; j < 9; j++)
                {
                    if (gem == GameCanvas.getStoreByte(base + j) - 2)
                    {
                        length++;
                    }
                }
            }
        }
        return length;
    }

    /**
     * Same chapter*4+stage packing as store byte 0, compared with progress.
     */
    private byte currentStageId()
    {
        return (byte) (stage + (chapter << 2));
    }

    /**
     * Spends one free point if any are left and returns the raised value; with none left it
     * returns the value unchanged and flags nothing.
     */
    private int addPoint(int value)
    {
        if (freePoints > 0)
        {
            value++;
            freePoints--;
            dirty = 7;
        }
        return value;
    }

    /**
     * Moves to another chapter, wrapping at both ends, and puts the selection on column 0's main
     * stage.
     */
    private void changeChapter(int delta)
    {
        stage = 0;
        mission = 0;
        cursor.slot = 0;
        // The new chapter's grid is laid over a fresh panel, so no icon of the old one stays.
        dirty = 23;
        chapter += delta;
        // Example: chapter 0 with delta -1 wraps to the last chapter, 4.
        if (chapter < 0)
        {
            chapter = STAGES.length - 1;
            return;
        }
        if (chapter >= STAGES.length)
        {
            chapter = 0;
        }
    }

    /**
     * Builds the goal and reward lines for the selected entry; id 0, the main stage, gets two
     * fixed lines.
     */
    private void updateMission()
    {
        if (STAGES[chapter][stage][mission] == 0)
        {
            missionGoal = "\u4efb\u52a1\u76ee\u6807: \u51fb\u7834\u4e3b\u5c06";
            missionReward = "\u4efb\u52a1\u5956\u52b1: \u4e0b\u4e00\u4e2a\u4e3b\u7ebf\u5267\u60c5";
            return;
        }
        // The STAGE_INFO row is read as: 0 goal kind, 1 count, 3 reward kind, 4 reward amount or
        // choice.
        short[] data = SkillTable.STAGE_INFO[STAGES[chapter][stage][mission]];
        String unit = "\u4e2a";
        String action;
        String target;
        // Goal kinds 1, 9, 69 and 70 pick fixed verb, target and unit strings; any other kind
        // picks its target from playStrings.
        switch (data[0])
        {
        case 1:
            action = playStrings[0];
            target = playStrings[3];
            break;
        case 9:
            action = playStrings[2];
            target = "";
            unit = "";
            break;
        case 69:
            action = playStrings[1];
            target = playStrings[13];
            unit = "\u888b";
            break;
        case 70:
            action = playStrings[1];
            target = playStrings[14];
            unit = "\u628a";
            break;
        default:
            action = playStrings[0];
            // Example: kind 35 gives target playStrings[35-32+4] = playStrings[7].
            target = playStrings[data[0] - 32 + 4];
            break;
        }
        missionReward = "\u4efb\u52a1\u5956\u52b1: ";
        // Reward kinds 0 and 1 print data[4] as an amount; kind 2 picks one of two item names and
        // any other kind one of four skill names by data[4].
        switch (data[3])
        {
        case 0:
            missionReward += "\u9ec4\u91d1 " + data[4] + "\u4e24";
            break;
        case 1:
            missionReward += "\u7ecf\u9a8c\u503c " + data[4];
            break;
        case 2:
            switch (data[4])
            {
            case 0:
                missionReward += "\u751f\u547d\u5b9d\u77f3";
                break;
            case 1:
                missionReward += "\u65e0\u53cc\u5b9d\u77f3";
                break;
            default:
                break;
            }
            break;
        default:
            missionReward += "\u6280\u80fd ";
            switch (data[4])
            {
            case 1:
                missionReward += "\u9f99\u6218\u4e8e\u91ce";
                break;
            case 2:
                missionReward += "\u5bc6\u4e91\u4e0d\u96e8";
                break;
            case 3:
                missionReward += "\u7a81\u5982\u5176\u6765";
                break;
            case 4:
                missionReward += "\u6a2a\u626b\u5343\u519b";
                break;
            default:
                break;
            }
            break;
        }
        // Goal line is verb, count, unit and target joined with no spaces.
        missionGoal = "\u4efb\u52a1\u76ee\u6807: " + action + data[1] + unit + target;
    }

    /**
     * Tests whether a gem type may go into the selected slot's equipment row.
     */
    private boolean canSocket(int gem)
    {
        // Example: slot 20 is in row 20/9 = 2; gem 5 allows row 2, so the result is true.
        int row = slotCursor.slot / 9;
        if (gemSlots[gem][row] == 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Zeroes layout so render's zero checks lay it out again. The screen-specific group depends on
     * prevScreenId; menu and list fields are cleared in all cases.
     */
    private void resetLayout()
    {
        listTop = 0;
        switch (GameCanvas.prevScreenId)
        {
        // Zeroed when coming from screen 0; onEnter's screen 0 case then reloads chapter, stage
        // and progress from the store.
        case 0:
            chapter = 0;
            stage = 0;
            progress = 0;
            panelX = 0;
            panelY = 0;
            break;
        case 1:
            tabLeftX = 0;
            tabRightX = 0;
            tabY = 0;
            attrLeftX = 0;
            attrRightX = 0;
            attrRow1Y = 0;
            attrRow2Y = 0;
            resetButtonY = 0;
            attrBoxWidth = 0;
            break;
        case 2:
            gemPanelY = 0;
            gemPanelHeight = 0;
            break;
        default:
            break;
        }
        menuX = 0;
        menuY = 0;
        menuWidth = 0;
        menuHeight = 0;
        menuTargetHeight = 0;
        menuItemOffset = 0;
        listY = 0;
        visibleRows = 0;
        rowSpacing = 0;
        thumbHeight = 0;
        listHeight = 0;
        scrollRow = 0;
        rowCount = 0;
        scrollOffset = 0;
        scrollBarX = 0;
        rowPitch = 0;
    }

    /**
     * Lays out the gem-type list inside listHeight and registers the scroll buttons the first
     * time.
     */
    private void setupList(int listHeight)
    {
        this.listHeight = listHeight;
        int rowHeight = GameUtils.fontHeight + 4;
        rowCount = GEM_TYPE_COUNT;
        // computeFitSize's result is used as top offset, visible row count and row spacing.
        int[] layout = GameUtils.computeFitSize(this.listHeight - 12, rowHeight, 2, -1);
        listY = listTop + 2 + layout[0];
        visibleRows = layout[1];
        rowSpacing = layout[2];
        // Thumb length is the visible share of the track. Example: listHeight 140, 5 visible of 15
        // rows gives 5*100/15 = 33.
        thumbHeight = visibleRows * (listHeight - 40) / rowCount;
        rowPitch = rowHeight + rowSpacing;
        if (scrollBarX == 0)
        {
            // Scroll bar sits 17 pixels in from the right, 16 wide. Example: width 240 gives 207.
            // A zero scrollBarX, set by resetLayout, makes this block register the buttons again.
            scrollBarX = 17 + (width - 34) - 16;
            ButtonIcon upButton = new ButtonIcon(ButtonIcon.SCROLL_UP, (String) null);
            ButtonIcon downButton = new ButtonIcon(ButtonIcon.SCROLL_DOWN, (String) null);
            int top = listTop + 4;
            int areaHeight = this.listHeight - 8;
            GameCanvas.addSprite(upButton, 16, 16, scrollBarX, top, 16, areaHeight, 20);
            GameCanvas.addSprite(downButton, 16, 16, scrollBarX, top, 16, areaHeight, 36);
        }
    }

    /**
     * Moves the marker sprites to the selected item; with the menu open it uses the menu row
     * instead of the screen.
     */
    private void updateCursor()
    {
        if (menuOpen)
        {
            Sprite option = map.objectLists[1][cursor.option];
            cursor.setPosition(option.posX + option.getBoundLeft() + option.getBoundWidth(), option.posY);
            return;
        }
        switch (GameCanvas.screenId)
        {
        case 0:
            // Guard for a slot beyond the current icon list, which can happen between a chapter
            // change and the grid rebuild.
            if (map.objectLists[0].length > cursor.slot)
            {
                Sprite icon = map.objectLists[0][cursor.slot];
                cursor.setPosition(icon.posX + icon.hitShape.boxWidth(0),
                        icon.posY + (icon.hitShape.boxHeight(0) - cursor.getBoundHeight() >> 1));
                return;
            }
            break;
        case 2:
        {
            // The socket cursor sits on its slot. With focus on the grid the main cursor sits to
            // its right; otherwise it sits right of the selected gem, vertically centred.
            Sprite slot = map.objectLists[0][slotCursor.slot];
            slotCursor.setPosition(slot.posX, slot.posY);
            if (cursor.slot == -1)
            {
                cursor.setPosition(slotCursor.posX + slotCursor.getBoundLeft() + slotCursor.getBoundWidth(), slotCursor.posY);
                return;
            }
            Sprite gem = map.objectLists[3][cursor.slot];
            cursor.setPosition(gem.posX + gem.hitShape.boxX(0) + gem.hitShape.boxWidth(0),
                    gem.posY + gem.hitShape.boxY(0) + (gem.hitShape.boxHeight(0) >> 1));
            break;
        }
        default:
            break;
        }
    }

    /**
     * Paints the flagged regions of the current screen, then the overlays in fixed order: socket
     * cursor, menu, cursor, then dialog or info text.
     */
    public final void render(Graphics graphics)
    {
        if (dirty != 0)
        {
            switch (GameCanvas.screenId)
            {
            case 0:
                // Screen 0 regions: bit 1 frame and panel box, bit 2 title bar, bit 4 separator
                // and grid, bit 16 info box. Bit 1 sets panelX and panelY for bit 2; bit 2 sets
                // listTop for bit 4.
                if ((dirty & 1) != 0)
                {
                    int frameHeight = paintFrame(graphics, rowGap);
                    panelX = 10;
                    // Example: headerHeight 12 and LAYOUT[0][1] = 0 place the title at y 15.
                    panelY = headerHeight + rowGap * LAYOUT[0][1] + 3;
                    int titleHeight = (titleEdge.getHeight() << 1) + (titleFill.getHeight() << 1);
                    int boxY = panelY + titleHeight + 2;
                    int boxWidth = panelWidth - 8;
                    int boxHeight = frameHeight - titleHeight - 7;
                    GameUtils.drawRect(graphics, panelX, boxY, boxWidth, boxHeight, 1, -796819);
                    GameUtils.fillRectColor(graphics, panelX + 1, boxY + 1, boxWidth - 2, boxHeight - 2, -6911367);
                    GameUtils.drawImageIn(graphics, panelStrip, panelX + 1, boxY + 2, boxWidth - 2, boxHeight, 0, 17);
                }
                if ((dirty & 2) != 0)
                {
                    int titleWidth = panelWidth - 8;
                    int titleHeight = (titleEdge.getHeight() << 1) + (titleFill.getHeight() << 1);
                    int edgeHeight = titleEdge.getHeight();
                    GameUtils.drawFrame(graphics, titleCorner, titleEdge, panelX, panelY, titleWidth, titleHeight);
                    GameUtils.tileImage(graphics, titleFill, panelX + titleCorner.getWidth(), panelY + edgeHeight,
                            titleWidth - (titleCorner.getWidth() << 1), titleHeight - (edgeHeight << 1), 0);
                    int innerX = panelX + titleCorner.getWidth();
                    int innerWidth = titleWidth - (titleCorner.getWidth() << 1);
                    GameUtils.drawImageIn(graphics, titleOrnament, innerX, panelY, innerWidth, titleHeight, 0, 6);
                    GameUtils.drawImageIn(graphics, titleOrnament, innerX, panelY, innerWidth, titleHeight, 2, 10);
                    int nameWidth = panelWidth - 6;
                    // Centres the chapter title in the panel and puts the arrows either side.
                    // Example: panelX 10, nameWidth 222, title 80 wide gives x 76, the right arrow
                    // at 162.
                    int arrowX = panelX + nameWidth - chapterTitles[chapter].getWidth() >> 1;
                    int arrowY = panelY + (titleHeight >> 1);
                    leftArrow.setPosition(arrowX, arrowY);
                    leftArrow.nextFrame();
                    leftArrow.paint(graphics, 0, 0);
                    rightArrow.setPosition(arrowX + chapterTitles[chapter].getWidth() + 6, arrowY);
                    rightArrow.nextFrame();
                    rightArrow.paint(graphics, 0, 0);
                    GameUtils.drawImageIn(graphics, chapterTitles[chapter], panelX, panelY, nameWidth, titleHeight, 0, 3);
                    // Grid top: below the title bar, a 2-pixel gap, the strip, then LAYOUT[0][2]
                    // gaps.
                    listTop = panelY + titleHeight + 2 + panelStrip.getHeight() + LAYOUT[0][2] * rowGap;
                }
                if ((dirty & 4) != 0)
                {
                    GameUtils.drawImageIn(graphics, separator, 0, listTop - LAYOUT[0][2] * rowGap + 2, width, 1, 0, 17);
                    // Icons are removed starting from the last, then the new grid is added column
                    // by column, row by row; cursor.slot indexes rely on this order.
                    if (rebuildGrid)
                    {
                        for (int i = map.objectLists[0].length - 1; i >= 0; i--)
                        {
                            map.removeSprite(0, map.objectLists[0][i]);
                        }
                        for (int column = 0; column < 4; column++)
                        {
                            int stageId = (chapter << 2) + column;
                            for (int row = 0; row < STAGES[chapter][column].length; row++)
                            {
                                Sprite icon = map.sprites[13].copy();
                                if (row == 0)
                                {
                                    icon.setPosition(COLUMN_GAP + (28 + COLUMN_GAP) * column, listTop);
                                    // Main icons use action 1 in the last column and 0 otherwise;
                                    // frame 1 marks stage ids at or above progress.
                                    icon.setAction(column == 3 ? 1 : 0, stageId >= progress ? 1 : 0);
                                }
                                else
                                {
                                    // Mission icons show their reward kind (STAGE_INFO row 3, plus
                                    // 2) as the action; frame 1 when the stage id is at least
                                    // progress-1.
                                    int action = SkillTable.STAGE_INFO[STAGES[chapter][column][row]][3] + 2;
                                    byte frame = (byte) (stageId >= progress - 1 ? 1 : 0);
                                    // Store bytes from 49 mark missions by id: id 6 reads byte 54,
                                    // and a value of 1 gives frame 2.
                                    if (GameCanvas.getStoreByte(49 + STAGES[chapter][column][row] - 1) == 1)
                                    {
                                        frame = 2;
                                    }
                                    icon.setAction(action, frame);
                                    icon.setPosition(COLUMN_GAP + (28 + COLUMN_GAP) * column,
                                            listTop + 28 + 4 + (icon.hitShape.boxHeight(0) + 4) * (row - 1));
                                }
                                map.addSprite(icon.listIndex, icon);
                            }
                        }
                        updateCursor();
                    }
                    for (int i = 0; i < map.objectLists[0].length; i++)
                    {
                        map.objectLists[0][i].paint(graphics, 0, 0);
                    }
                }
                if ((dirty & 0x10) != 0)
                {
                    // Example: rowGap 3 and LAYOUT[0][3] = 15 give 45, unless font height plus
                    // corner height is larger.
                    if (infoHeight == 0)
                    {
                        infoHeight = Math.max(rowGap * LAYOUT[0][3], GameUtils.fontHeight + boxCorner.getHeight());
                    }
                    int infoY = height - infoHeight - bottomBarHeight;
                    GameUtils.fillRectColor(graphics, 0, infoY, width, infoHeight, -14011320);
                    GameUtils.drawFrame(graphics, boxCorner, boxEdge, 0, infoY, width, infoHeight);
                    // Mission text is drawn only without info text; an open text block is painted
                    // at the end of render instead.
                    if (textBlock == null)
                    {
                        GameUtils.drawStringAligned(graphics, missionGoal, -1, -16777216, 0, infoY, width, infoHeight, 495, 3);
                        GameUtils.drawStringAligned(graphics, missionReward, -1, -16777216, 0, infoY + GameUtils.fontHeight,
                                width, infoHeight, 495, 3);
                    }
                }
                // Keeps bit 2 set so the title bar repaints every frame, stepping the arrow
                // animations.
                dirty = 2;
                break;
            case 1:
            {
                // Tab width and height come from the first tab text; statsHeight is the height of
                // the attribute box area.
                int tabWidth = uiTexts[1].getWidth() + 4;
                int tabHeight = uiTexts[1].getHeight() + 2;
                int statsHeight = 2 + uiTexts[0].getHeight() + 3 + (uiTexts[7].getHeight() + 7 << 1)
                        + resetButton.getHeight() + 2;
                if ((dirty & 1) != 0)
                {
                    int frameHeight = paintFrame(graphics, rowGap);
                    int halfWidth = width - 12 - 6 >> 1;
                    // Tab positions are computed and their touch areas registered only while
                    // tabLeftX is zero.
                    if (tabLeftX == 0)
                    {
                        tabLeftX = 6 + (halfWidth - uiTexts[1].getWidth() - 4 >> 1);
                        tabRightX = tabLeftX + halfWidth;
                        tabY = headerHeight + rowGap * LAYOUT[1][1] + 3;
                        ButtonIcon statsTab = new ButtonIcon(ButtonIcon.TAB_STATS, (String) null);
                        ButtonIcon listTab = new ButtonIcon(ButtonIcon.TAB_LIST, (String) null);
                        GameCanvas.addSprite(statsTab, tabWidth, tabHeight, tabLeftX, tabY, tabWidth, tabHeight, 20);
                        GameCanvas.addSprite(listTab, tabWidth, tabHeight, tabRightX, tabY, tabWidth, tabHeight, 20);
                    }
                    int boxY = tabY + tabHeight - 1;
                    int boxWidth = width - 18;
                    int boxHeight = frameHeight - tabHeight - 6;
                    GameUtils.drawRect(graphics, 9, boxY, boxWidth, boxHeight, 1, -928403);
                    GameUtils.fillRectColor(graphics, 10, boxY + 1, boxWidth - 2, boxHeight - 2, -6845831);
                    if (tab == 0)
                    {
                        int portraitY = boxY + 6;
                        int portraitWidth = portrait.getWidth();
                        int portraitHeight = portrait.getHeight();
                        GameUtils.fillRectColor(graphics, 17, portraitY, portraitWidth + 6, portraitHeight + 6, -16777216);
                        GameUtils.fillRectColor(graphics, 18, portraitY + 1, portraitWidth + 4, portraitHeight + 4, -928403);
                        GameUtils.fillRectColor(graphics, 19, portraitY + 2, portraitWidth + 2, portraitHeight + 2, -9225727);
                        GameUtils.drawImageTransformed(graphics, portrait, 20, portraitY + 3, 0);
                        // Splits the space right of the portrait into twelve units, the bar taking
                        // ten after a one-unit gap. Example: box 222, portrait 40 gives unit 14,
                        // bar x 77, width 140.
                        int barUnit = (boxWidth - 8 - portraitWidth - 6) / 12;
                        int barX = portraitWidth + 17 + 6 + barUnit;
                        int barWidth = barUnit * 10;
                        int barHeight = barFill.getHeight();
                        GameUtils.tileImage(graphics, barFill, barX, portraitY, barWidth, barHeight, 0);
                        GameUtils.drawImageIn(graphics, barEnd, barX, portraitY, barWidth, barHeight, 0, 6);
                        GameUtils.drawImageIn(graphics, barEnd, barX, portraitY, barWidth, barHeight, 2, 10);
                        GameUtils.drawImageIn(graphics, uiTexts[11], barX, portraitY, barWidth, barHeight, 0, 3);
                        int labelHeight = uiTexts[6].getHeight();
                        int spacing = portraitHeight - barHeight - (labelHeight << 1) >> 1;
                        int lineY = portraitY + barHeight + spacing;
                        int textX = barX + 3;
                        int textWidth = barWidth - 6;
                        GameUtils.drawImageIn(graphics, uiTexts[6], textX, lineY, textWidth, barHeight, 0, 6);
                        GameUtils.drawBitmapStringAligned(graphics, brightDigits, '0', 1, String.valueOf(level), textX, lineY,
                                textWidth, barHeight, 10);
                        int lineY2 = lineY + labelHeight + spacing;
                        GameUtils.drawImageIn(graphics, uiTexts[5], textX, lineY2, textWidth, barHeight, 0, 6);
                        GameUtils.drawBitmapStringAligned(graphics, brightDigits, '0', 1, String.valueOf(life), textX, lineY2,
                                textWidth, barHeight, 10);
                        if (listTop == 0)
                        {
                            listTop = portraitY + portraitHeight + 3 + rowGap;
                        }
                        int rowWidth = width - 34;
                        int rowHeight = uiTexts[3].getHeight();
                        // Leftover height under the attribute area is split into four equal gaps
                        // around the three lines for experience, next level and money.
                        int rowSpace = (boxY + boxHeight - listTop - statsHeight - rowHeight * 3) / 4;
                        int rowY = listTop + statsHeight + rowSpace;
                        GameUtils.drawImageIn(graphics, uiTexts[3], 17, rowY, rowWidth, rowHeight, 0, 20);
                        GameUtils.drawBitmapStringAligned(graphics, brightDigits, '0', 1, String.valueOf(experience), 17, rowY,
                                rowWidth, rowHeight, 40);
                        int rowY2 = rowY + rowHeight + rowSpace;
                        GameUtils.drawImageIn(graphics, uiTexts[8], 17, rowY2, rowWidth, rowHeight, 0, 20);
                        GameUtils.drawBitmapStringAligned(graphics, brightDigits, '0', 1, String.valueOf(nextLevelExp), 17, rowY2,
                                rowWidth, rowHeight, 40);
                        int rowY3 = rowY2 + rowHeight + rowSpace;
                        GameUtils.drawImageIn(graphics, moneyLabel, 17, rowY3, rowWidth, rowHeight, 0, 20);
                        GameUtils.drawBitmapStringAligned(graphics, brightDigits, '0', 1, String.valueOf(money), 17, rowY3,
                                rowWidth, rowHeight, 40);
                    }
                }
                // Both tabs are redrawn; the selected one is filled to full height so it merges
                // with the panel below.
                if ((dirty & 2) != 0)
                {
                    GameUtils.fillRectColor(graphics, 8, tabY, width - 12 - 4, tabHeight - 1, -9225727);
                    GameUtils.drawRect(graphics, tabLeftX, tabY, tabWidth, tabHeight, 1, -928403);
                    GameUtils.drawRect(graphics, tabRightX, tabY, tabWidth, tabHeight, 1, -928403);
                    // 选中的页签与下方面板相连
                    if (tab == 0)
                    {
                        GameUtils.fillRectColor(graphics, tabLeftX + 1, tabY + 1, tabWidth - 2, tabHeight, -6845831);
                        GameUtils.fillRectColor(graphics, tabRightX + 1, tabY + 1, tabWidth - 2, tabHeight - 2, -11517392);
                    }
                    else
                    {
                        GameUtils.fillRectColor(graphics, tabLeftX + 1, tabY + 1, tabWidth - 2, tabHeight - 2, -11517392);
                        GameUtils.fillRectColor(graphics, tabRightX + 1, tabY + 1, tabWidth - 2, tabHeight, -6845831);
                    }
                    GameUtils.drawImageIn(graphics, uiTexts[1], tabLeftX, tabY, tabWidth, tabHeight, 0, 3);
                    GameUtils.drawImageIn(graphics, uiTexts[4], tabRightX, tabY, tabWidth, tabHeight, 0, 3);
                    int arrowY = tabY + (tabHeight >> 1);
                    leftArrow.setPosition(tabLeftX, arrowY);
                    leftArrow.nextFrame();
                    leftArrow.paint(graphics, 0, 0);
                    rightArrow.setPosition(tabRightX + tabWidth, arrowY);
                    rightArrow.nextFrame();
                    rightArrow.paint(graphics, 0, 0);
                }
                if ((dirty & 4) != 0)
                {
                    if (tab != 0)
                    {
                        if (listTop == 0)
                        {
                            listTop = tabY + tabHeight + 2;
                        }
                        int areaWidth = width - 28;
                        int areaHeight = height - (headerHeight << 1) - (rowGap * LAYOUT[1][1] << 1) - tabHeight - 12;
                        GameUtils.fillRectColor(graphics, 15, listTop + 1, areaWidth - 2, areaHeight - 2, -10067106);
                        if (listHeight == 0)
                        {
                            setupList(areaHeight);
                        }
                        paintScrollBar(graphics);
                        int top = listY - scrollOffset;
                        int rowWidth = width - 40 - 16;
                        int rowHeight;
                        int pitch = (rowHeight = GameUtils.fontHeight + 4) + rowSpacing;
                        // The first drawn row is the scroll position in rows; drawing stops at
                        // rowCount even if fewer rows would fill the view.
                        int first = scrollOffset / pitch;
                        int last = visibleRows + first > rowCount ? rowCount : visibleRows + first;
                        for (int row = first; row < last; row++)
                        {
                            int rowY = top + row * pitch;
                            GameUtils.drawRect(graphics, 20, rowY, rowWidth, rowHeight, 1, -140110);
                            GameUtils.fillRectColor(graphics, 21, rowY + 1, rowWidth - 2, rowHeight - 2, -3424336);
                            GameUtils.drawStringAligned(graphics, gemNames[row], -1, -16777216, 20, rowY, rowWidth, rowHeight,
                                    495, 6);
                            GameUtils.drawStringAligned(graphics, String.valueOf(gemCounts[row]), -1, -16777216, 20, rowY,
                                    rowWidth, rowHeight, 495, 10);
                        }
                    }
                    else
                    {
                        int labelWidth = uiTexts[7].getWidth();
                        int labelHeight = uiTexts[7].getHeight();
                        int areaWidth = width - 24;
                        GameUtils.fillRectColor(graphics, 12, listTop, areaWidth, statsHeight, -10530239);
                        int unit;
                        int pointsX = (unit = (areaWidth - uiTexts[0].getWidth()) / 10) << 2;
                        GameUtils.drawImageTransformed(graphics, uiTexts[0], pointsX, listTop + 2, 0);
                        // Bright digits show a value still equal to its stored one; the other
                        // digit set shows points spent this visit.
                        GameUtils.drawBitmapString(graphics, freePoints == GameCanvas.getStoreShort(3) ? brightDigits : digits, '0',
                                rowGap, String.valueOf(freePoints), pointsX + uiTexts[0].getWidth() + (unit << 1),
                                listTop + (uiTexts[0].getHeight() - digits.getImageHeight(0)));
                        // Example layout: ten gaps share what is left after two labels, two number
                        // slots and two plus icons.
                        int gap = (areaWidth - (labelWidth + (digits.getImageWidth(0) + 1 << 1) + plusIcon.getWidth() + 2 << 1))
                                / 10;
                        if (attrRow1Y == 0)
                        {
                            attrRow1Y = listTop + 2 + uiTexts[0].getHeight() + 3;
                            attrLeftX = gap + 12;
                        }
                        int boxWidth = gap * 3 + labelWidth + (digits.getImageWidth(0) + 1 << 1);
                        int boxHeight = labelHeight + 4;
                        GameUtils.drawRect(graphics, attrLeftX, attrRow1Y, boxWidth, boxHeight, 1, -14018041);
                        GameUtils.fillRectColor(graphics, attrLeftX + 1, attrRow1Y + 1, boxWidth - 2, labelHeight + 2, -6845831);
                        int textX = attrLeftX + 4;
                        int textWidth = boxWidth - 8;
                        int textHeight = labelHeight + 2;
                        GameUtils.drawImageIn(graphics, uiTexts[7], textX, attrRow1Y, textWidth, textHeight, 0, 6);
                        // Each attribute box is outlined, filled, labelled on the left and given
                        // its number on the right, with a plus icon beside it.
                        GameUtils.drawBitmapStringAligned(graphics, strength == GameCanvas.getStoreShort(4) ? brightDigits : digits, '0',
                                1, String.valueOf(strength), textX, attrRow1Y, textWidth, textHeight, 10);
                        int plusX = attrLeftX + boxWidth + 2;
                        int plusY = attrRow1Y + (boxHeight - plusIcon.getHeight() >> 1);
                        GameUtils.drawImageTransformed(graphics, plusIcon, plusX, plusY, 0);
                        if (attrBoxWidth == 0)
                        {
                            attrBoxWidth = boxWidth + 2 + plusIcon.getWidth();
                            attrRow2Y = attrRow1Y + boxHeight + 3;
                        }
                        GameUtils.drawRect(graphics, attrLeftX, attrRow2Y, boxWidth, boxHeight, 1, -14018041);
                        GameUtils.fillRectColor(graphics, attrLeftX + 1, attrRow2Y + 1, boxWidth - 2, labelHeight + 2, -6845831);
                        GameUtils.drawImageIn(graphics, uiTexts[10], textX, attrRow2Y, textWidth, textHeight, 0, 6);
                        GameUtils.drawBitmapStringAligned(graphics, vitality == GameCanvas.getStoreShort(5) ? brightDigits : digits, '0',
                                1, String.valueOf(vitality), textX, attrRow2Y, textWidth, textHeight, 10);
                        int plusY2 = attrRow2Y + (boxHeight - plusIcon.getHeight() >> 1);
                        GameUtils.drawImageTransformed(graphics, plusIcon, plusX, plusY2, 0);
                        if (attrRightX == 0)
                        {
                            attrRightX = plusX + plusIcon.getWidth() + (gap << 1);
                        }
                        GameUtils.drawRect(graphics, attrRightX, attrRow1Y, boxWidth, boxHeight, 1, -14018041);
                        GameUtils.fillRectColor(graphics, attrRightX + 1, attrRow1Y + 1, boxWidth - 2, labelHeight + 2,
                                -6845831);
                        int rightPlusX = attrRightX + boxWidth + 2;
                        int rightTextX = attrRightX + 4;
                        GameUtils.drawImageIn(graphics, uiTexts[9], rightTextX, attrRow1Y, textWidth, textHeight, 0, 6);
                        GameUtils.drawBitmapStringAligned(graphics, agility == GameCanvas.getStoreShort(6) ? brightDigits : digits, '0',
                                1, String.valueOf(agility), rightTextX, attrRow1Y, textWidth, textHeight, 10);
                        int plusY3 = attrRow1Y + (boxHeight - plusIcon.getHeight() >> 1);
                        GameUtils.drawImageTransformed(graphics, plusIcon, rightPlusX, plusY3, 0);
                        GameUtils.drawRect(graphics, attrRightX, attrRow2Y, boxWidth, boxHeight, 1, -14018041);
                        GameUtils.fillRectColor(graphics, attrRightX + 1, attrRow2Y + 1, boxWidth - 2, labelHeight + 2,
                                -6845831);
                        int rightPlusX2 = attrRightX + boxWidth + 2;
                        GameUtils.drawImageIn(graphics, uiTexts[2], rightTextX, attrRow2Y, textWidth, textHeight, 0, 6);
                        GameUtils.drawBitmapStringAligned(graphics, spirit == GameCanvas.getStoreShort(7) ? brightDigits : digits, '0',
                                1, String.valueOf(spirit), rightTextX, attrRow2Y, textWidth, textHeight, 10);
                        int plusY4 = attrRow2Y + (boxHeight - plusIcon.getHeight() >> 1);
                        GameUtils.drawImageTransformed(graphics, plusIcon, rightPlusX2, plusY4, 0);
                        // While resetButtonY is zero, the cursor is placed and shown on strength
                        // and touch areas 11 to 15 are registered for the four boxes and the reset
                        // button.
                        if (resetButtonY == 0)
                        {
                            cursor.setPosition(attrLeftX + attrBoxWidth, attrRow1Y + (uiTexts[7].getHeight() + 4 >> 1));
                            cursor.visible = true;
                            resetButtonY = attrRow2Y + boxHeight + 3;
                            ButtonIcon strengthButton = new ButtonIcon(11, (String) null);
                            ButtonIcon vitalityButton = new ButtonIcon(12, (String) null);
                            ButtonIcon agilityButton = new ButtonIcon(13, (String) null);
                            ButtonIcon spiritButton = new ButtonIcon(14, (String) null);
                            ButtonIcon resetArea = new ButtonIcon(15, (String) null);
                            GameCanvas.addSprite(strengthButton, attrBoxWidth, boxHeight, attrLeftX, attrRow1Y,
                                    attrBoxWidth, boxHeight, 20);
                            GameCanvas.addSprite(vitalityButton, attrBoxWidth, boxHeight, attrLeftX, attrRow2Y,
                                    attrBoxWidth, boxHeight, 20);
                            GameCanvas.addSprite(agilityButton, attrBoxWidth, boxHeight, attrRightX, attrRow1Y,
                                    attrBoxWidth, boxHeight, 20);
                            GameCanvas.addSprite(spiritButton, attrBoxWidth, boxHeight, attrRightX, attrRow2Y,
                                    attrBoxWidth, boxHeight, 20);
                            int resetWidth = resetButton.getWidth();
                            int resetHeight = resetButton.getHeight();
                            GameCanvas.addSprite(resetArea, resetWidth, resetHeight, attrLeftX, resetButtonY,
                                    attrBoxWidth, resetHeight, 24);
                        }
                        GameUtils.drawImageIn(graphics, resetButton, attrLeftX, resetButtonY, attrBoxWidth, 1, 0, 24);
                    }
                }
                // Keeps the tab bar repainting each frame for the arrows, and on the list tab also
                // the list, so scrolling appears at once.
                dirty = (byte) (2 | (tab == 1 ? 4 : 0));
                break;
            }
            case 2:
                // Screen 2 regions: bit 1 frame and socket box, bit 2 label rows and slots, bit 4
                // gem palette and money.
                if ((dirty & 1) != 0)
                {
                    int frameHeight = paintFrame(graphics, rowGap);
                    int boxWidth = width - 18;
                    int gridHeight = (headLabel.getHeight() + rowGap) * 5;
                    listTop = headerHeight + rowGap * LAYOUT[2][1] + 4;
                    int boxHeight = frameHeight - 8;
                    GameUtils.fillRectColor(graphics, 9, listTop, boxWidth, gridHeight, -6911367);
                    GameUtils.drawRect(graphics, 9, listTop, boxWidth, boxHeight, 1, -928403);
                    listTop += 2;
                    // The gem palette takes whatever the box has left below the five label rows.
                    gemPanelHeight = boxHeight - gridHeight - 4;
                    int innerWidth = width - 22;
                    gridHeight -= 4;
                    GameUtils.drawRect(graphics, 11, listTop, innerWidth, gridHeight, 1, -3614495);
                }
                if ((dirty & 2) != 0)
                {
                    // Gap unit from the width left beside the labels and 144 pixels of slots,
                    // split into 20.
                    int gap = (width - 16 - headLabel.getWidth() - 144) / 20;
                    int labelX;
                    int slotX = (labelX = 11 + gap * 5) + headLabel.getWidth() + gap * 5;
                    for (int row = 0; row < 5; row++)
                    {
                        Image label;
                        switch (row)
                        {
                        case 0:
                            label = headLabel;
                            break;
                        case 1:
                            label = bodyLabel;
                            break;
                        case 2:
                            label = weaponLabel;
                            break;
                        case 3:
                            label = shoeLabel;
                            break;
                        default:
                            label = accessoryLabel;
                            break;
                        }
                        int rowY = listTop + row * (label.getHeight() + rowGap);
                        GameUtils.drawImageTransformed(graphics, label, labelX, rowY, 0);
                        // The 45 slot sprites are created only once, while gemPanelY is zero, row
                        // by row, so slot index equals row*9+column as the store layout expects.
                        if (gemPanelY == 0)
                        {
                            for (int column = 0; column < 9; column++)
                            {
                                Sprite slot;
                                (slot = map.sprites[14].copy()).setPosition(slotX + (slot.getBoundWidth() + rowGap) * column,
                                        rowY + (label.getHeight() >> 1));
                                map.addSprite(slot.listIndex, slot);
                            }
                        }
                    }
                    gemPanelY = listTop + (headLabel.getHeight() + rowGap) * 5;
                    for (int i = 0; i < map.objectLists[0].length; i++)
                    {
                        Sprite slot;
                        (slot = map.objectLists[0][i]).paint(graphics, 0, 0);
                        byte record;
                        // Each slot is painted, then set by its store byte: 1 or more gives action
                        // 1, and 2 or more also draws gem type value-2 centred on it.
                        if ((record = GameCanvas.getStoreByte(i + 3)) >= 1)
                        {
                            slot.setAction(1);
                            if (record > 1)
                            {
                                Sprite gem;
                                (gem = map.sprites[16]).setAction(record - 2);
                                gem.paint(graphics, slot.posX - (gem.getBoundLeft() + (gem.getBoundWidth() >> 1)),
                                        slot.posY - (gem.getBoundTop() + (gem.getBoundHeight() >> 1)));
                            }
                        }
                    }
                }
                if ((dirty & 4) != 0)
                {
                    int boxWidth = width - 18;
                    GameUtils.fillRectColor(graphics, 9, gemPanelY, boxWidth, gemPanelHeight, -6911367);
                    GameUtils.drawRect(graphics, 9, gemPanelY, boxWidth, gemPanelHeight, 1, -928403);
                    int innerWidth = width - 22;
                    GameUtils.drawRect(graphics, 11, gemPanelY, innerWidth, gemPanelHeight, 1, -3614495);
                    // The palette is built once: up to 21 gems in 3 rows of 7, stopping at the
                    // template's frame count. Action equals list index, so cursor.slot is the gem
                    // type.
                    if (map.objectLists[3].length == 0)
                    {
                        int gapX = GameUtils.solveDivision(innerWidth, 20, 7, 1);
                        int gapY = GameUtils.solveDivision(gemPanelHeight - moneyLabel.getHeight() - 2, 20, 3, 1);
                        int startX = gapX + 11;
                        int startY = gemPanelY + gapY;
                        short gemType = 0;
                        for (int row = 0; row < 3; row++)
                        {
                            for (int column = 0; column < 7; column++)
                            {
                                if (gemType < map.sprites[16].frames.length)
                                {
                                    Sprite gem = map.sprites[16].copy();
                                    gem.setAction(gemType++);
                                    gem.setPosition(startX + column * (gem.hitShape.boxWidth(0) + gapX),
                                            startY + row * (gem.hitShape.boxHeight(0) + gapY));
                                    map.addSprite(gem.listIndex, gem);
                                }
                            }
                        }
                        updateCursor();
                        cursor.visible = true;
                        slotCursor.visible = true;
                    }
                    else
                    {
                        for (int i = 0; i < map.objectLists[3].length; i++)
                        {
                            Sprite gem = map.objectLists[3][i];
                            Sprite background;
                            (background = map.sprites[15]).setAction(canSocket(gem.animation) ? 0 : 1);
                            background.paint(graphics, gem.posX + gem.hitShape.boxX(0), gem.posY + gem.hitShape.boxY(0));
                            gem.paint(graphics, 0, 0);
                            GameUtils.drawBitmapStringAligned(graphics, gemDigits, '0', 1, String.valueOf(GameCanvas.getStoreShort(i + 8)),
                                    gem.posX + gem.hitShape.boxX(0), gem.posY + gem.hitShape.boxY(0),
                                    gem.hitShape.boxWidth(0), gem.hitShape.boxHeight(0), 40);
                        }
                    }
                    GameUtils.drawImageIn(graphics, moneyLabel, 13, gemPanelY - 2, innerWidth, gemPanelHeight, 0, 36);
                    GameUtils.drawBitmapStringAligned(graphics, brightDigits, '0', 1, String.valueOf(money), 9, gemPanelY - 2,
                            innerWidth, gemPanelHeight, 40);
                }
                // This case leaves dirty as it is, so the flagged regions are repainted on every
                // frame.
                break;
            case 3:
                if ((dirty & 1) != 0)
                {
                    int frameHeight = paintFrame(graphics, rowGap);
                    int boxY = headerHeight + rowGap * LAYOUT[3][1] + 3;
                    int boxWidth = width - 18;
                    int boxHeight = frameHeight - 8;
                    GameUtils.fillRectColor(graphics, 9, boxY, boxWidth, boxHeight, -6911367);
                    GameUtils.drawRect(graphics, 9, boxY, boxWidth, boxHeight, 1, -928403);
                    int headY = boxY + 6;
                    int rowWidth;
                    // Name column takes two thirds of the row. Example: row width 206 gives 137
                    // for names and 69 for prices.
                    int nameWidth = ((rowWidth = width - 34) << 1) / 3;
                    int priceWidth = rowWidth - nameWidth;
                    int headHeight = GameUtils.fontHeight + 2;
                    GameUtils.fillRectColor(graphics, 17, headY, nameWidth - 4, headHeight, -3625830);
                    GameUtils.fillRectColor(graphics, nameWidth + 17, headY, priceWidth, GameUtils.fontHeight + 2, -3625830);
                    GameUtils.drawStringAligned(graphics, "\u5b9d\u77f3\u79cd\u7c7b", -1, -16777216, 17, headY, nameWidth,
                            headHeight, 495, 3);
                    GameUtils.drawStringAligned(graphics, "\u4ef7\u683c", -1, -16777216, nameWidth + 17, headY, priceWidth,
                            headHeight, 495, 3);
                    if (listTop == 0)
                    {
                        listTop = headY + headHeight + 3;
                    }
                }
                // Bit 2 paints the list area with the selected row highlighted at shopIndex, then
                // each visible row number and the info box.
                if ((dirty & 2) != 0)
                {
                    int areaWidth = width - 34;
                    int areaHeight = rowGap * LAYOUT[3][2];
                    GameUtils.fillRectColor(graphics, 17, listTop, areaWidth, areaHeight, -10530239);
                    GameUtils.drawRect(graphics, 17, listTop, areaWidth, areaHeight, 1, -16777216);
                    if (listHeight == 0)
                    {
                        setupList(areaHeight);
                    }
                    paintScrollBar(graphics);
                    int top = listY - scrollOffset;
                    int rowWidth = width - 40 - 16;
                    int rowHeight;
                    int pitch = (rowHeight = GameUtils.fontHeight + 4) + rowSpacing;
                    int first = scrollOffset / pitch;
                    int last = visibleRows + first > rowCount ? rowCount : visibleRows + first;
                    int selectedY = top + shopIndex * pitch;
                    GameUtils.drawRect(graphics, 20, selectedY, rowWidth, rowHeight, 1, -140110);
                    GameUtils.fillRectColor(graphics, 21, selectedY + 1, rowWidth - 2, rowHeight - 2, -3424336);
                    for (int row = first; row < last; row++)
                    {
                        GameUtils.drawStringAligned(graphics, String.valueOf(row), -1, -16777216, 20, top + row * pitch,
                                rowWidth, rowHeight, 495, 6);
                    }
                    if (infoHeight == 0)
                    {
                        infoHeight = Math.max(rowGap * LAYOUT[3][4], GameUtils.fontHeight + boxCorner.getHeight());
                    }
                    int infoY = height - infoHeight - bottomBarHeight;
                    GameUtils.fillRectColor(graphics, 0, infoY, width, infoHeight, -7956349);
                    GameUtils.drawFrame(graphics, boxCorner, boxEdge, 0, infoY, width, infoHeight);
                }
                if ((dirty & 4) != 0)
                {
                    int areaWidth = width - 34;
                    int areaHeight = rowGap * LAYOUT[3][2];
                    int moneyY = listTop + areaHeight - 1;
                    int lineHeight = GameUtils.fontHeight + 2;
                    GameUtils.drawRect(graphics, 17, moneyY, areaWidth, lineHeight, 1, -16777216);
                    GameUtils.drawStringAligned(graphics, "\u6301\u6709\u91d1\u94b1", -1, -16777216, 20, moneyY, areaWidth,
                            lineHeight, 495, 6);
                    GameUtils.drawStringAligned(graphics, String.valueOf(999999), -1, -16777216, 17, moneyY, areaWidth - 3,
                            lineHeight, 495, 10);
                    int gemsY = moneyY + lineHeight + 4;
                    int gemsHeight = 60 + rowGap * LAYOUT[3][3];
                    GameUtils.fillRectColor(graphics, 17, gemsY, areaWidth, gemsHeight, -6911367);
                    GameUtils.drawRect(graphics, 17, gemsY, areaWidth, gemsHeight, 1, -3614495);
                    // The 21-gem grid for this screen is created only once, while list 3 is empty.
                    if (map.objectLists[3].length == 0)
                    {
                        int gapX = GameUtils.solveDivision(areaWidth, 20, 7, 1);
                        int gapY = GameUtils.solveDivision(gemsHeight - 2, 20, 3, 1);
                        int startX = gapX + 17;
                        int startY = gemsY + gapY;
                        for (int row = 0; row < 3; row++)
                        {
                            for (int column = 0; column < 7; column++)
                            {
                                Sprite gem;
                                (gem = map.sprites[16].copy()).setPosition(startX + column * (gem.getBoundWidth() + gapX),
                                        startY + row * (gem.getBoundHeight() + gapY));
                                map.addSprite(gem.listIndex, gem);
                            }
                        }
                    }
                    for (int i = 0; i < map.objectLists[3].length; i++)
                    {
                        Sprite gem;
                        (gem = map.objectLists[3][i]).paint(graphics, 0, 0);
                        GameUtils.drawBitmapStringAligned(graphics, gemDigits, '0', 1, String.valueOf(9), gem.posX, gem.posY,
                                gem.getBoundWidth(), gem.getBoundHeight(), 40);
                    }
                }
                break;
            default:
                break;
            }
        }
        // Painted on every frame while present; onEnter clears it when leaving screen 2.
        if (slotCursor != null)
        {
            slotCursor.paint(graphics, 0, 0);
        }
        if (menuOpen)
        {
            GameUtils.fillRectColor(graphics, menuX, menuY, menuWidth, menuHeight, -7956349);
            GameUtils.drawFrame(graphics, boxCorner, boxEdge, menuX, menuY, menuWidth, menuHeight);
            for (int i = 0; i < map.objectLists[1].length; i++)
            {
                Sprite item;
                (item = map.objectLists[1][i]).paint(graphics, 0, 0);
                // 有可分配点数时闪烁属性项
                if (GameCanvas.getStoreShort(3) > 0 && item.slot == 1 && GameUtils.frame % 5 > 3)
                {
                    // GameUtils.frame % 5 > 3 only on remainder 4, so the attribute item flashes
                    // on frames 4, 9, 14 and so on.
                    GameUtils.fillRectColor(graphics, item.posX + item.getBoundLeft(), item.posY + item.getBoundTop(), item.getBoundWidth(),
                            item.getBoundHeight(), -15760516);
                }
                // The menu text image is picked by item code, not by row.
                GameUtils.drawImageIn(graphics, menuTexts[item.slot], item.posX + item.getBoundLeft(),
                        item.posY + item.getBoundTop(), item.getBoundWidth(), item.getBoundHeight(), 0, 3);
            }
        }
        // The cursor is drawn without a menu, or once the menu items have finished sliding in.
        if (cursor != null && (!menuOpen || menuOpen && menuItemOffset == 25))
        {
            cursor.nextFrame();
            cursor.paint(graphics, 0, 0);
        }
        if (dialogOpen)
        {
            GameUtils.fillRectColor(graphics, dialogX, dialogY, dialogWidth, dialogHeight, -7956349);
            GameUtils.drawFrame(graphics, boxCorner, boxEdge, dialogX, dialogY, dialogWidth, dialogHeight);
            if (textBlock != null)
            {
                // Dialog text is centred in the box using the text block's content width and view
                // height.
                textBlock.paint(graphics, dialogX + (dialogWidth - textBlock.contentWidth >> 1),
                        dialogY + (dialogHeight - textBlock.viewHeight >> 1));
            }
        }
        else if (textBlock != null)
        {
            // Without a dialog, the text block fills the info box area above the bottom bar.
            textBlock.paint(graphics, 0, height - infoHeight - bottomBarHeight, width, infoHeight, 3);
        }
    }

    /**
     * Draws the list's scroll bar: a top button, the track with its thumb placed by scrollRow, and
     * a bottom button.
     */
    private void paintScrollBar(Graphics graphics)
    {
        int top = listTop + 4;
        GameUtils.fillRectColor(graphics, scrollBarX, top, 16, 16, -9225727);
        GameUtils.drawRect(graphics, scrollBarX, top, 16, 16, 1, -16777216);
        GameUtils.drawRect(graphics, scrollBarX + 1, top + 1, 14, 14, 1, -3829926);
        int verticalX = scrollBarX + 7;
        int verticalY = top + 4;
        int horizontalX = scrollBarX + 4;
        int horizontalY = verticalY + 8 - 2;
        GameUtils.fillRectColor(graphics, verticalX, verticalY, 2, 8, -3829926);
        GameUtils.fillRectColor(graphics, horizontalX, horizontalY, 8, 2, -3829926);
        // Track starts below the 16-pixel top button and is 40 pixels shorter than the list.
        int trackY = listTop + 20;
        int trackHeight = listHeight - 40;
        GameUtils.drawRect(graphics, scrollBarX, trackY, 16, trackHeight, 1, -16777216);
        GameUtils.drawRect(graphics, scrollBarX + 1, trackY++, 14, trackHeight - 1, 1, -6449408);
        GameUtils.fillRectColor(graphics, scrollBarX + 2, trackY++, 12, trackHeight - 4, -11054077);
        // Example: track 100, thumb 33, scrollRow 5 of a range of 10 gives (100-6-33)*5/10 = 30
        // below the inner track top.
        int thumbY = trackY + (trackHeight - 6 - thumbHeight) * scrollRow / (rowCount - visibleRows);
        GameUtils.drawRect(graphics, scrollBarX + 3, thumbY++, 10, thumbHeight, 1, -16777216);
        GameUtils.drawRect(graphics, scrollBarX + 4, thumbY++, 8, thumbHeight - 2, 1, -6449408);
        GameUtils.fillRectColor(graphics, scrollBarX + 5, thumbY, 6, thumbHeight - 4, -11054077);
        int bottomY;
        // The bottom button sits just below the track, at its last 2 pixels.
        int bottomBarY = (bottomY = trackY + trackHeight - 2) + 4 + 1;
        GameUtils.fillRectColor(graphics, scrollBarX, bottomY, 16, 16, -9225727);
        GameUtils.drawRect(graphics, scrollBarX, bottomY, 16, 16, 1, -16777216);
        GameUtils.drawRect(graphics, scrollBarX + 1, bottomY + 1, 14, 14, 1, -3829926);
        GameUtils.fillRectColor(graphics, verticalX, bottomBarY, 2, 8, -3829926);
        GameUtils.fillRectColor(graphics, horizontalX, bottomBarY, 8, 2, -3829926);
    }

    /**
     * Fills and frames the whole screen, then draws the inner box inset by gap times
     * LAYOUT[screenId][1] at top and bottom, and returns its height.
     */
    private int paintFrame(Graphics graphics, int gap)
    {
        int frameWidth = width - 12;
        int frameHeight = height - (headerHeight << 1);
        int topGap = gap * LAYOUT[GameCanvas.screenId][1];
        // Example: height 320, header 12 gives 296; on screen 1 with rowGap 10 the inset is 30, so
        // the inner height is 236.
        int innerHeight = frameHeight - (topGap << 1);
        GameUtils.fillRectColor(graphics, 6, headerHeight, frameWidth, frameHeight, -3164514);
        GameUtils.drawFrame(graphics, frameCorner, frameEdge, 0, 0, width, height);
        GameUtils.drawRect(graphics, 6, headerHeight + topGap, frameWidth, innerHeight, 1, -16777216);
        GameUtils.fillRectColor(graphics, 7, headerHeight + topGap + 1, frameWidth - 2, innerHeight - 2, -9225727);
        return innerHeight;
    }

    /**
     * Opens the popup menu with every item code except the excluded ones; ignored while the menu
     * or a dialog is already open.
     */
    private void openMenu(byte[] excluded)
    {
        if (!menuOpen && !dialogOpen)
        {
            menuOpen = true;
            menuItems = new byte[] { 0, 1, 2, 3, 4, 5 };
            // Removes the excluded codes, passing each to GameUtils.resizeByteArray with -1
            // starting from the last one given; callers list codes in ascending order.
            for (int i = excluded.length - 1; i >= 0; i--)
            {
                menuItems = GameUtils.resizeByteArray(menuItems, excluded[i], -1);
            }
            int length = menuItems.length;
            menuX = width >> 1;
            menuY = height >> 1;
            menuWidth = 26;
            menuHeight = 44;
            // One 25-pixel row per item plus one. Example: three items give a target height of
            // 100.
            menuTargetHeight = 25 * (length + 1);
        }
    }

    /**
     * Closes the menu, removes its item sprites, starts the next menu on its top row and repaints
     * the whole screen.
     */
    private void closeMenu()
    {
        menuOpen = false;
        cursor.option = 0;
        menuItems = null;
        menuX = 0;
        menuY = 0;
        menuWidth = 0;
        menuHeight = 0;
        menuTargetHeight = 0;
        menuItemOffset = 0;
        // Item sprites are removed starting from the last one in list 1.
        for (int i = map.objectLists[1].length - 1; i >= 0; i--)
        {
            map.removeSprite(1, map.objectLists[1][i]);
        }
        dirty = 23;
    }

    /**
     * Opens the confirm dialog: type 0 asks to open the selected slot's hole, type 1 to socket the
     * selected gem. The message reflects why it may not proceed.
     */
    private void openDialog(int type)
    {
        if (!dialogOpen)
        {
            dialogOpen = true;
            dialogX = width >> 1;
            dialogY = height >> 1;
            dialogWidth = DIALOG_WIDTH_STEP;
            dialogHeight = DIALOG_HEIGHT_STEP;
            int canConfirm = 0;
            switch (type)
            {
            case 0:
            {
                int hole;
                // Hole position in its row sets level and price. Example: slot 3 gives hole 4,
                // level 20, price 2000; a row's last slot gives hole 0, free at any level.
                int requiredLevel = (hole = (slotCursor.slot + 1) % 9) * 5;
                int price = hole * 500;
                if (GameCanvas.getStoreShort(0) < requiredLevel)
                {
                    dialogText = "\u4f60\u8fd8\u5ae9\u4e86\u70b9\uff0c\u8fc7\u9635\u5b50\u518d\u6765\u8bd5\u8bd5\u5427";
                    break;
                }
                // Short of money gives one of two messages: above two thirds of the price (1333
                // for 2000) or below it.
                if (GameCanvas.getStoreInt(0) < price)
                {
                    if (GameCanvas.getStoreInt(0) > (price << 1) / 3)
                    {
                        dialogText = "\u867d\u7136\u5dee\u7684\u4e0d\u591a\uff0c\u4f46\u4f60\u8fd8\u662f\u628a\u94b1\u51d1\u9f50\u4e86\u6211\u624d\u80fd\u5e2e\u4f60\u6253\u5f00\u5b83";
                        break;
                    }
                    dialogText = "\u8fd9\u7a77\u9178\u50cf\u548c\u5c06\u519b\u60a8\u7684\u8eab\u4efd\u4e25\u91cd\u4e0d\u7b26\u554a\uff01";
                    break;
                }
                dialogText = "\u60f3\u73b0\u5728\u5c31\u4e3a\u8fd9\u4ef6\u88c5\u5907\u6253\u5b54\u5417\uff1f";
                canConfirm = 1;
                break;
            }
            case 1:
                // Socketing needs at least one gem of the type (store short 8 plus type) and a row
                // that accepts it.
                if (GameCanvas.getStoreShort(8 + cursor.slot) <= 0)
                {
                    dialogText = "\u4f60\u6ca1\u6709\u8fd9\u79cd\u5b9d\u77f3\uff01";
                    break;
                }
                if (!canSocket(cursor.slot))
                {
                    dialogText = "\u6b64\u88c5\u5907\u65e0\u6cd5\u9576\u5d4c\u8fd9\u79cd\u5b9d\u77f3";
                    break;
                }
                dialogText = "\u60f3\u73b0\u5728\u5c31\u628a\u5b9d\u77f3\u9576\u5d4c\u8fdb\u53bb\u5417\uff1f";
                canConfirm = 1;
                break;
            default:
                break;
            }
            int buttonWidth = GameUtils.getStringWidth("\u786e\u5b9a");
            int buttonHeight = GameUtils.fontHeight;
            // The confirm button is added only when the action is allowed; the back button is
            // always added. Both buttons use the width of the confirm label.
            if (canConfirm != 0)
            {
                GameCanvas.addSprite(new ButtonIcon(16, "\u786e\u5b9a"), buttonWidth, buttonHeight, 0, 0, width,
                        height, 36);
            }
            GameCanvas.addSprite(new ButtonIcon(17, "\u8fd4\u56de"), buttonWidth, buttonHeight, 0, 0, width, height, 40);
        }
    }

    /**
     * Closes the dialog, removes its buttons and text, and repaints the whole screen.
     */
    private void closeDialog()
    {
        dialogOpen = false;
        dialogX = 0;
        dialogY = 0;
        dialogWidth = 0;
        dialogHeight = 0;
        menuTargetHeight = 0;
        textBlock = null;
        dialogText = null;
        GameCanvas.removeSprite(16);
        GameCanvas.removeSprite(17);
        dirty = 23;
    }

    /*
     * 0 打孔 1 镶嵌宝石
     */
    private void applySocket(int type)
    {
        // Writes the chosen action to the store, saves it, closes the dialog and repaints the
        // frame, socket grid and palette.
        switch (type)
        {
        case 0:
        {
            // A socket byte of 1 marks an opened hole; the price uses the same formula as
            // openDialog. Example: slot 12 gives hole 4, costing 2000.
            map.objectLists[0][slotCursor.slot].setAction(0);
            GameCanvas.setStoreByte(3 + slotCursor.slot, 1);
            int price = (slotCursor.slot + 1) % 9 * 500;
            money -= price;
            GameCanvas.setStoreInt(0, money);
            break;
        }
        case 1:
        {
            // Stores gem type plus 2 in the socket, so gem 3 becomes 5, the value
            // countSocketedGems matches.
            GameCanvas.setStoreByte(3 + slotCursor.slot, cursor.slot + 2);
            int attr;
            // Takes one gem of that type out of stock, then returns focus to the socket grid.
            GameCanvas.setStoreShort(attr = 8 + cursor.slot, GameCanvas.getStoreShort(attr) - 1);
            cursor.slot = -1;
            updateCursor();
            break;
        }
        default:
            break;
        }
        GameCanvas.saveStore(1);
        closeDialog();
        dirty = 7;
    }
}
