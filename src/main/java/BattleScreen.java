import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Screen, GameConstants
{
    /** The screen width. */
    private int screenWidth = GameCanvas.screenWidth;
    
    /** The screen height. */
    private int screenHeight = GameCanvas.screenHeight;
    
    /** The frame counter of the battle. */
    public static int frameCounter;
    
    /** The number of living soldiers. */
    private static int soldierCount;
    
    /** The number of living captains. */
    private static int captainCount;
    
    /** The messages scrolled through the message bar. */
    public static String[] messages;
    
    /** The icon drawn next to the combo count. */
    public static Image countIcon;
    
    /** The remaining kill counter of each area. */
    public static int[] enemyHealth;
    
    /** The layout and the displayed values of the statistics dialog. */
    private int[] statsDisplay;
    
    /** The labels corresponding to the statistics. */
    private String[] statsTitles;
    
    /** The layout and animation state of the reward dialog. */
    private int[] gemAnim;
    
    /** The text to display on the reward dialog. */
    private String gemText;
    
    /** The spawn entries loaded from the map. */
    private short[][] spawnPoints;
    
    /** The pixel bounds of each area. */
    private short[][] areaBounds;
    
    /** The door links between the areas. */
    private short[][] mapLinks;
    
    /** The grid positions of the areas while the maze is built. */
    private short[][] areaLinks;
    
    /** The mini-map cells: area id, grid position and door flags. */
    private short[][] mapAreas;
    
    /** The tile bounds of each area. */
    private byte[][] areaRects;
    
    /** The spawn mode and its parameter for each area. */
    private byte[][] areaTriggers;
    
    /** The soldier counts of each wave for each area. */
    private byte[][][] waveCounts;
    
    /** The captain counts of each wave for each area. */
    private byte[][][] spawnSchedule;
    
    /** The offset for drawing the mini-map. */
    private int mapOffsetX, mapOffsetY;
    
    /** The current soldier wave. */
    private int spawnWave;
    
    /** The number of soldiers spawned in the current wave. */
    private int spawnIndex;
    
    /** The growing soldier limit of the current area. */
    private int spawnLimit;
    
    /** The current captain wave, or -1 when all were spawned. */
    private int scheduleIndex;
    
    /** The number of frames spent in the active states. */
    private int tickTimer;
    
    /** The text display for the talk screen. */
    private TextBlock displayText;
    
    /** The index of the current talk. */
    private short talkIndex;
    
    /** The index of the current line in the talk. */
    private short lineIndex;
    
    /** The text displayed in the talk screen. */
    private String[] talkLine;
    
    /** The images of the dialog frame. */
    private Image textBarFill, textBarFrame;
    
    /** The boss portrait shown as HUD. */
    private Image bossPortrait;
    
    /** The boss health bar image. */
    private Image bossBar;
    
    /** The images used by the talk screen. */
    private Image[] talkImage;
    
    /** The width of the boss health bar. */
    private int bossBarWidth;
    
    /** The digit font of the combo count. */
    private ImageList comboDigits;
    
    /** The digit font of the level and coin counts. */
    private ImageList coinList;
    
    /** The digit font of the gained amounts. */
    private ImageList numberList;
    
    /** The hero, or the player character. */
    private Sprite hero;
    
    /** The current boss. */
    private Sprite boss;
    
    /** The y of the message bar. */
    private int msgY;
    
    /** The full height of the message bar. */
    private int msgHeight;
    
    /** The current height of the message bar. */
    private int msgVisibleHeight;
    
    /** The current x of the message text. */
    private int msgTextX;
    
    /** The timer for the shown message. */
    private int msgTimer;
    
    /** The current state of the message bar. */
    private byte msgState;
    
    /** The tile-based map for gameplay. */
    private GameMap table;
    
    /** The skill panel of the battle. */
    private SkillTable cameraMap;
    
    /** The health coins left. */
    private short healCoin;
    
    /** The energy coins left. */
    private short manaCoin;
    
    /** The stage being played. */
    private byte stage;
    
    /** The current timer for the state. */
    private int stateCounter;
    
    /** The current state. */
    private int state;
    
    /** The state to switch to on the next update, or -1. */
    private int nextState;
    
    /** The left camera bound of the current area. */
    private short viewMinX = 0;
    
    /** The right camera bound of the current area. */
    private short viewMaxX = 0;
    
    /** The top camera bound of the current area. */
    private short viewMinY = 0;
    
    /** The bottom camera bound of the current area. */
    private short viewMaxY = 0;
    
    /** The left bound of the hero in the current area. */
    private short clampLeft = 0;
    
    /** The right bound of the hero in the current area. */
    private short clampRight = 0;
    
    /** The top bound of the hero in the current area. */
    private short clampTop = 0;
    
    /** The bottom bound of the hero in the current area. */
    private short clampBottom = 0;
    
    /** The base health of each unit kind. */
    private final static short[] unitBaseHp = new short[] {
        12, 17, 14, 10, 11, 9, 300, 450, 200, 2000, 2200, 2400, 2600, 2800
    };
    
    /** The health added per level of each unit kind. */
    private final static short[] unitHpScale = new short[] {
        6, 10, 9, 8, 7, 6, 12, 14, 11, 15, 17, 20, 23, 25
    };
    
    /** The top margin of the combo count. */
    public final static int topMargin = GameCanvas.screenHeight / 8;
    
    /** The multiplier of each skill level. */
    private final static int[] gemBonuses = new int[] {
        3, 3, 3, 3, 28, 20, 9, 15, 12, 5, 1, 20, 22, 2, 45
    };
    
    /** The full width of the statistics dialog. */
    private final static int panelMaxWidth = GameCanvas.screenWidth
        - (GameCanvas.screenWidth >> 2);
    
    /** The width step of the dialog animation. */
    private final static int panelStep = panelMaxWidth / 5;
    
    /** The margin of the boss health bar. */
    private final static int bossBarMargin = GameCanvas.screenWidth / 20;
    
    /** The message scroll speed. */
    private final static int messageSpeed = GameCanvas.screenWidth / 8;
    
    /** The x of the bar in the center of the screen. */
    private static int mashBarX = GameCanvas.screenWidth - 100 >> 1;
    
    /** The y of the bar in the center of the screen. */
    public final static int mashBarY = GameCanvas.screenHeight - 10 >> 1;

    /**
     * Constructs the play screen.
     */
    public BattleScreen() {
        GameCanvas.startLoading();
        table = new GameMap();
        
        // Read the stored stage
        stage = GameCanvas.getStoreByte(0);
    }
    
    /**
     * Enters the current screen.
     */
    public final void onEnter() {
        // Leaving the menu (3) falls into the pause case, so both clear the pause flag. Leaving
        // the talk screen (5) drops its text, lines and images; case 5 below loads them again when
        // the talk screen is next entered.
        switch (GameCanvas.prevScreenId) {
        case 3:
            GameCanvas.clearMenu();
        case 4:
            GameCanvas.setPaused(false);
            break;
        case 5:
            displayText = null;
            talkIndex = lineIndex = 0;
            talkLine = null;
            talkImage = null;
            break;
        default:
            break;
        }
        
        GameCanvas.clearSprites();

        // Screen 2 raises the stage and falls into 0, which builds the whole battle. Case 0 then
        // falls into case 1 after setting screenId to 1, so the play buttons are added in the same
        // call.
        switch (GameCanvas.screenId) {
        case 2:
            ++stage;
        case 0:
            {
                // Start the memory loading if needed
                if (!GameCanvas.loading)
                    GameCanvas.startLoading();
                
                // Clear the statics for the play screen
                resetStatics();
                
                // Create the map for the game
                spawnPoints = table.loadLevel(stage, GameUtils.state, 100);
                
                // Set the areas of the map
                byte[][] mapArea = StageAreas.positions[stage];
                // Rows of StageAreas.positions hold left, top, width and height in tiles. This
                // turns the width and height into inclusive right and bottom tiles, e.g. left 3
                // and width 10 give right 12.
                areaRects = new byte[mapArea.length][4];
                for (int i = 0; i < mapArea.length; i++) {
                    areaRects[i][0] = mapArea[i][0];
                    areaRects[i][1] = mapArea[i][1];
                    areaRects[i][2] = (byte)(mapArea[i][2] + mapArea[i][0] - 1);
                    areaRects[i][3] = (byte)(mapArea[i][3] + mapArea[i][1] - 1);
                }
                
                // Initialize the messages
                messages = new String[0];
                // The message bar is 8 pixels taller than the font.
                msgHeight = GameUtils.fontHeight + 8;
                
                // Initialize the hero
                hero = table.sprites[0].copy();
                // Slot 0 holds the hero's current target. The target panel in render is drawn only
                // while it is set, and passing a gate clears it.
                hero.linked = new Sprite[1];
                
                // Transfer the stored attributes of the hero
                hero.vars[29] = GameCanvas.getStoreShort(4);
                hero.vars[30] = GameCanvas.getStoreShort(5);
                hero.vars[31] = GameCanvas.getStoreShort(6);
                hero.vars[32] = (short)(GameCanvas.getStoreShort(7) * 6);
                // Maximum health is 300 plus 10 per point of attribute 30, e.g. 5 points give 350.
                // The current value starts full.
                hero.vars[13] = (short)(300 + 10 * hero.vars[30]);
                hero.hp = hero.vars[13];
                // Energy starts at 400 of a maximum 600, which is two of the three 200-point
                // blocks drawn by drawHud.
                hero.vars[44] = 400;
                hero.vars[45] = GameCanvas.getStoreShort(1);
                hero.vars[46] = GameCanvas.getStoreShort(2);
                hero.vars[28] = GameCanvas.getStoreShort(0);
                hero.vars[47] = GameCanvas.getStoreShort(3);
                hero.vars[22] = 1;
                hero.vars[23] = 1;
                hero.vars[24] = 1;
                hero.vars[25] = 1;
                hero.vars[26] = 1;
                
                // Retrieve the skill values in the game
                for (short i = 0; i < StageScreen.GEM_TYPE_COUNT; i++) {
                    // Skill index i maps to attribute i + 29, and gemBonuses is indexed by i,
                    // so StageScreen.GEM_TYPE_COUNT must not exceed its 15 entries. For attributes 29
                    // to 32 this replaces the values set above with the skill bonus plus the
                    // unscaled stored value.
                    int attr = i + 29;
                    hero.vars[attr] = (short)
                        (StageScreen.countSocketedGems(i) * gemBonuses[i]);
                    switch (attr) {
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                        hero.vars[attr] += GameCanvas.getStoreShort(i + 4);
                        break;
                    case 35:
                        // Attribute 35 falls as the bonus grows and has a floor of 3: a bonus of
                        // 140 gives 10, and any bonus from 148 up gives 3.
                        hero.vars[attr] = (short)(150 - hero.vars[attr]);
                        if (hero.vars[attr] < 3)
                            hero.vars[attr] = 3;
                        break;
                    case 39:
                        hero.vars[attr] += 3;
                        break;
                    default:
                        break;
                    }
                }
                
                healCoin = GameCanvas.getStoreShort(23);
                manaCoin = GameCanvas.getStoreShort(24);
                
                // Add the hero sprite
                table.addSprite(hero.listIndex, hero);
                createAttachedSprite(hero);
                
                table.createRenderer();
                table.renderer.setViewSize(screenWidth, screenHeight);
                
                // Define the area bounds (from tile units to pixel units)
                final int mapCount = areaRects.length;
                // Converts tiles to pixels with 16-pixel tiles. The inclusive right and bottom
                // tiles become exclusive pixel edges, e.g. tiles 2 to 12 give pixels 32 to 208.
                // Reading areaRects[0] needs at least one area.
                areaBounds = new short[mapCount][areaRects[0].length];
                mapLinks = new short[0][];
                for (int i = 0; i < mapCount; i++) {
                    areaBounds[i][0] = (short)(areaRects[i][0] << 4);
                    areaBounds[i][1] = (short)(areaRects[i][1] << 4);
                    areaBounds[i][2] = (short)(areaRects[i][2] + 1 << 4);
                    areaBounds[i][3] = (short)(areaRects[i][3] + 1 << 4);
                }
                
                // The last area index is held back: the maze is built from the other areas and
                // this one is attached afterwards as the exit room.
                final short mapLast = (short)(mapCount - 1);
                // These per-area tables are indexed by area id. applyAreaProperties fills them as
                // each area is expanded.
                SkillTable.areaRequirements = new short[mapCount][2];
                waveCounts = new byte[mapCount][2][6];
                areaTriggers = new byte[mapCount][2];
                spawnSchedule = new byte[mapCount][2][6];
                enemyHealth = new int[mapCount];
                
                // With a single area there is no maze. Its entries are spawned and applied
                // directly, and mapAreas is cleared, even of a stage built before on this screen,
                // so drawMiniMap draws nothing.
                if (mapLast > 0) {
                    mapAreas = new short[mapLast][4];
                    // With no taken ids this is a random order of 0 to mapLast - 1, e.g. five
                    // areas give a shuffle of 0..3. The first id in it is where the hero starts.
                    short[] areaIds = pickRandomIds(0, mapLast - 1, mapLast, new int[0]);
                    areaLinks = new short[mapLast][3];
                    hero.vars[58] = areaIds[0];
                    for (int i = 0; i < areaIds.length; i++) {
                        new StringBuffer("area~~").append(areaIds[i]).toString();
                        areaLinks[i][0] = areaIds[i];
                        mapAreas[i][0] = areaIds[i];
                    }
                    
                    // Build the maze of areas starting with the first one
                    short[] control = new short[6];
                    // The number of rooms still to place besides the first one.
                    control[0] = (short)(mapLast - 1);
                    // Index 0 with fixedIndex 0 gets no entry door, so the starting room has only
                    // the doors it opens for its children.
                    short[] assignmentResult = expandArea(areaIds, control, (short)3, (short)0);
                    
                    // Attach the last area behind the furthest one
                    for (int i = 0; i < mapAreas.length; i++) {
                        // control[5] holds the expansion index of the first room that reached the
                        // greatest depth. The exit is attached behind that room.
                        if (mapAreas[i][0] != areaIds[assignmentResult[5]])
                            continue;

                        int direct = 0;
                        
                        // Both tables grow by one row, so index mapLast exists for the exit room.
                        areaLinks = GameUtils.resizeShortArrayArray(areaLinks, areaLinks.length, 1);
                        mapAreas = GameUtils.resizeShortArrayArray(mapAreas, mapAreas.length, 1);
                        areaLinks[areaLinks.length - 1] = new short[3];
                        mapAreas[mapAreas.length - 1] = new short[4];
                        mapAreas[mapAreas.length - 1][0] = mapLast;
                        // The deepest room has no children, so its flags hold at most the single
                        // bit of the door it was entered through. That bit becomes a direction by
                        // 1, 2, 4, 8 -> 0, 1, 2, 3.
                        switch (mapAreas[i][3]) {
                        case 1:
                            direct = 0;
                            break;
                        case 2:
                            direct = 1;
                            break;
                        case 4:
                            direct = 2;
                            break;
                        case 8:
                            direct = 3;
                            break;
                        default:
                            break;
                        }

                        // ids[mapLast] is mapLast itself, so the exit room reads the entries of
                        // the last area.
                        short[] newAreaIds = GameUtils.resizeShortArray(areaIds,
                                                                        areaIds.length, 1);
                        newAreaIds[newAreaIds.length - 1] = (short)(mapCount - 1);
                        // There is one room to place. The walk restarts at the deepest room, and
                        // fixedIndex pins the new room to index mapLast.
                        short[] exitControl = new short[6];
                        exitControl[0] = 1;
                        exitControl[2] = assignmentResult[5];
                        expandArea(newAreaIds, exitControl, (short)direct, mapLast);
                        break;
                    }
                
                    // The grid positions are needed only while building; the mini-map keeps its
                    // own copy in mapAreas.
                    areaLinks = null;
                    
                    // Compute the map offset
                    computeMapOffset();
                } else {
                    mapAreas = null;
                    // Spawn the entries of the only area
                    spawnObjects(
                            findSpawnsInRect(areaRects[0][0], areaRects[0][1], 
                                             areaRects[0][2], areaRects[0][3]),
                                    true);
                    
                    // Set the properties of the arena
                    applyAreaProperties((short)0);
                }
                
                // fitCameraToArea, updateViewBounds and setClampBounds all read the hero's area,
                // so attribute 58 must be set before these calls.
                fitCameraToArea(table.renderer, hero.vars[58]);
                updateViewBounds(table.renderer);
                
                // Create the grid with the assigned spawn points
                table.buildGrid(spawnPoints, screenWidth / 16, screenHeight / 16);
                // addAreaLink appends gates to spawnPoints, so every gate must be added before the
                // grid is built from it. The list is dropped afterwards.
                spawnPoints = null;
                
                updateViewBounds(table.renderer);
                // Reads the area's kill counter, filled during expansion, to queue the entry
                // message.
                setClampBounds(hero, stage, hero.vars[58]);
                
                // Set the hero to the left side of the area
                hero.setPosition(clampLeft + 16,
                            clampTop + (clampBottom - clampTop >> 1));
                
                // Gives the centre and the half size in tiles, e.g. a 240 by 320 view centred at
                // (120, 160) gives centre (7, 10) and half size (7, 10).
                table.updateViewport(table.renderer.getCenterX() / 16,
                                     table.renderer.getCenterY() / 16,
                                     table.renderer.width / 16 / 2,
                                     table.renderer.height / 16 / 2);
                
                // Make the left button
                {
                    Sprite sprite = table.sprites[12].copy();
                    sprite.setPosition(table.renderer.getCenterX() - 10,
                                   table.renderer.scrollY + table.renderer.visibleHeight - 10,
                                   0);
                    table.addSprite(sprite.listIndex, sprite);
                }
                
                // Make the right button
                {
                    Sprite sprite = table.sprites[12].copy();
                    sprite.setAction(1);
                    sprite.setPosition(table.renderer.getCenterX() + 10,
                                   table.renderer.scrollY + table.renderer.visibleHeight - 10,
                                   0);
                    table.addSprite(sprite.listIndex, sprite);
                }

                tickTimer = 0;
                GameCanvas.setPaused(false);

                // Set before falling into case 1, whose switch then adds the menu and pause
                // buttons.
                GameCanvas.screenId = 1;
                
                cameraMap = new SkillTable(table);
                coinList = new ImageList();
                numberList = new ImageList();
                
                GameUtils.loadResourceTable("/allUse.pak");
                
                // Load the dialog frame
                textBarFill = GameUtils.loadImage(2);
                textBarFrame = GameUtils.loadImage(3);
                
                // Load the digit fonts
                for (int id = 14; id <= 23; id++)
                    coinList.addImage(GameUtils.loadImage(id));
                for (int id = 4; id <= 13; id++)
                    numberList.addImage(GameUtils.loadImage(id));
                
                GameUtils.clearResources();
                
                // Load the combo icon and digits
                GameUtils.loadResourceTable("/playImage.pak");
                countIcon = GameUtils.loadImage(0);
                comboDigits = new ImageList();
                for (int id = 1; id <= 10; id++)
                    comboDigits.addImage(GameUtils.loadImage(id));
                
                GameUtils.clearResources();
                
                // Load the boss portrait on every fourth stage
                if ((stage + 1) % 4 == 0) {
                    GameUtils.loadResourceTable("/bossPortrait.pak");
                    // Boss stages are every fourth one: stage 3 loads portrait 0 and stage 7 loads
                    // portrait 1. Image 5 of the same table is the health bar.
                    bossPortrait = GameUtils.loadImage(0 + ((stage + 1) / 4 - 1));
                    bossBar = GameUtils.loadImage(5);
                    // The bar width leaves room for the portrait, the margin and a 4-pixel border,
                    // e.g. 240 - 48 - 12 - 4 = 176.
                    bossBarWidth = screenWidth - bossPortrait.getWidth() 
                            - bossBarMargin - 4;
                    GameUtils.clearResources();
                }
                
                switch (GameCanvas.getByteValue(0)) {
                case 9:
                    Sound.setVolume(33);
                    break;
                case 10:
                    Sound.setVolume(66);
                    break;
                case 11:
                    Sound.setVolume(100);
                    break;
                default:
                    break;
                }

                Sound.playMusic(0);
            }
        case 1:
            {
                GameUtils.getStringWidth("\u83dc\u5355");
                displayText = null;
                final int areaWidth = GameCanvas.screenWidth - 2;
                final int areaHeight = GameCanvas.screenHeight - 2;
                switch (GameCanvas.screenId) {
                case 1:
                    {
                        ButtonIcon menuButton = new ButtonIcon(0, "\u83dc\u5355");
                        ButtonIcon pauseButton = new ButtonIcon(1, "\u6682\u505c");
                        GameCanvas.addSprite(menuButton,
                                GameUtils.getStringWidth("\u83dc\u5355"), GameUtils.fontHeight, 1, 1,
                                areaWidth, areaHeight, 36);
                        GameCanvas.addSprite(pauseButton,
                                GameUtils.getStringWidth("\u6682\u505c"), GameUtils.fontHeight, 1, 1,
                                areaWidth, areaHeight, 40);
                        break;
                    }
                case 4:
                    {
                        ButtonIcon backButton = new ButtonIcon(0, ">");
                        GameCanvas.addSprite(backButton,
                                GameUtils.getStringWidth(">"), GameUtils.fontHeight, 1, 1,
                                areaWidth, areaHeight, 40);
                        break;
                    }
                default:
                    break;
                }
                
                // Startup the camera object
                if (table.renderer == null) {
                    // Coming back from the menu, whose case releases the renderer, a new renderer
                    // is made here.
                    table.createRenderer();
                    table.renderer.setViewSize(screenWidth, screenHeight);
                    return;
                }
            }
            break;
            
        case 3:
            // Enter the menu screen
            table.releaseRenderer();
            // The renderer is released before the menu opens; case 1 makes a new one on return.
            GameCanvas.enterMenu(2, 0, 100);
            return;
       
        case 4:
            {
                final int buttonWidth = GameUtils.getStringWidth("\u7ee7\u7eed") + 2;
                final int buttonHeight = GameUtils.fontHeight + 2;
                GameCanvas.addSprite(new ButtonIcon(ButtonIcon.CONTINUE, "\u7ee7\u7eed"),
                        buttonWidth, buttonHeight, 0, 0, screenWidth, screenHeight, 40);
                GameCanvas.addSprite(new ButtonIcon(ButtonIcon.PAUSE, "\u6682\u505c"),
                        buttonWidth, buttonHeight, 0, 0, screenWidth, screenHeight, 3);
            }
            return;
            
        // Talk screen
        case 5:
            {
                lineIndex = 0;
                // The text width is the screen width less twice (frame height + 2), e.g. an
                // 8-pixel frame on 240 pixels gives 220.
                final int textWidth = screenWidth - (textBarFrame.getHeight() + 2 << 1);
                displayText = new TextBlock(1, textWidth, GameUtils.fontHeight * 5 / 2,
                                  -16777216, -3158065, 0, 2);
                talkLine = GameUtils.splitBytesToLines(
                        GameUtils.readResourceEntry("/talk.pak", talkIndex),
                        '\n');
                GameUtils.loadResourceTable("/talkImage.pak");
                talkImage = new Image[8];
                // Talk lines come in pairs, a speaker id and then its text, so i - 2 steps over
                // the speaker lines. Each id must parse as a byte and lie in 0 to 7, the size of
                // talkImage.
                for (int i = 2; i <= talkLine.length; i += 2) {
                    byte talkId = Byte.parseByte(talkLine[i - 2]);
                    talkImage[talkId] = GameUtils.loadImage(talkId);
                }
                GameUtils.clearResources();
                displayText.color = -1;
            }
            return;
            
        // The stage is cleared
        case 6:
            {
                hero.hp = 9999;
                
                // Show the statistics dialog
                statsDisplay = new int[15];
                // statsDisplay slots: 0 phase, 1 to 4 x, y, width and height, 5 target height, 6
                // height step, 8 the slot being counted (9 to 13), 9 to 13 the shown values, 14
                // the wait counter.
                statsDisplay[0] = 1;
                statsDisplay[1] = (screenWidth >> 1) - (panelStep >> 1);
                statsDisplay[3] = panelStep;
                GameUtils.setFontSize(0);
                final int top3 = GameUtils.fontHeight << 1;
                GameUtils.setFontSize(8);
                // A title row plus five rows of 1.5 font heights, e.g. font 16 gives 32 + 5 * 24 =
                // 152.
                final int height3 = top3 + 5 * (GameUtils.fontHeight + (GameUtils.fontHeight >> 1));
                statsDisplay[5] = height3 + GameUtils.fontHeight;
                // The panel grows by a sixth of its target height per frame. It starts one step
                // high and centred.
                statsDisplay[6] = statsDisplay[5] / 6;
                statsDisplay[2] = screenHeight - statsDisplay[6] >> 1;
                statsDisplay[4] = statsDisplay[6];
                statsTitles = new String[]{
                    "\u672c\u5173\u6700\u9ad8\u8fde\u51fb",
                    "\u5386\u53f2\u6700\u9ad8\u8fde\u51fb",
                    "\u672c\u5173\u654c\u4eba\u51fb\u7834",
                    "\u654c\u4eba\u51fb\u7834\u603b\u6570",
                    "\u672c\u5173\u6240\u7528\u65f6\u95f4"
                };
                
                // Grant the reward of a chapter that was not cleared before
                byte chapter;
                // Store byte 2 holds a one-based chapter number, and the cleared flags start at
                // store byte 49, so chapter 1 uses byte 49. The flag itself is written only when
                // the exit button is pressed.
                if ((chapter = GameCanvas.getStoreByte(2)) > 0
                    && GameCanvas.getStoreByte(chapter + 49 - 1) == 0) {
                    // Attribute 59 is one more than the chapter and opens the reward dialog, which
                    // uses it minus 1 as a line index.
                    hero.vars[59] = (short)(chapter + 1);
                    
                    int index = chapter + 8;
                    int value = GameCanvas.getStoreShort(index) + 1;
                    // The counter in store short chapter + 8 is capped at 99.
                    GameCanvas.setStoreShort(index, value > 99 ? 99 : value);
                    return;
                }
            }
            break;
            
        // The hero is defeated
        case 7:
            {
                // The defeat panel uses only the layout slots 0 to 6 and is two font heights tall.
                statsDisplay = new int[7];
                statsDisplay[0] = 1;
                statsDisplay[1] = (screenWidth >> 1) - (panelStep >> 1);
                statsDisplay[3] = panelStep;
                GameUtils.setFontSize(0);
                statsDisplay[5] = GameUtils.fontHeight << 1;
                statsDisplay[6] = statsDisplay[5] / 6;
                statsDisplay[2] = screenHeight - statsDisplay[6] >> 1;
                statsDisplay[4] = statsDisplay[6];
            }
            break;
            
        default:
            break;
        }
    }
    
    /**
     * Resets all static attributes in the play screen.
     */
    public static void resetStatics() {
        frameCounter = soldierCount = captainCount = 0;
        messages = null;
        countIcon = null;
        enemyHealth = null;
        SkillTable.messageShown = false;
        SkillTable.areaRequirements = null;
    }
    
    /**
     * Spawns the objects according to the list given.
     * @param spawnList the list of the objects to spawn
     * @param entering true if the area entries are being set up, false when spawning in view
     */
    private void spawnObjects(short[][] spawnList, boolean entering) {
        // Walks backwards so that entries removed at i by the resizes do not shift the entries
        // still to visit.
        for (int i = spawnList.length - 1; i >= 0; i--) {
            short[] spawn = spawnList[i];
            boolean shouldSpawn = false;
            switch (spawn[0]) {
            // Gates spawn only as they come into view, and never twice on the same tile.
            case 2:
                if (!entering) {
                    shouldSpawn = true;
                    
                    // Skip the gates that already exist
                    for (int p = 0; p < table.objectLists[7].length; p++) {
                        Sprite sprite = table.objectLists[7][p];
                        if (sprite.typeId == 2 && spawn[1] == sprite.posX / 16
                            && spawn[2] == sprite.posY / 16) {
                            shouldSpawn = false;
                        }
                    }
                }
                break;
                
            case 3:
            case 8:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                // Setup entries (kinds 3, 8 and 21 to 31) spawn only while an area is set up.
                // applyAreaProperties reads kinds 8 and 21 to 31 from list 5 and removes them.
                if (entering) {
                    shouldSpawn = true;
                    spawnList = GameUtils.resizeShortArrayArray(spawnList, i, -1);
                }
                break;
                
            case 4:
                // A talk on entering runs only while store byte 2 is zero. Its talk index is
                // spawn[4].
                if (GameCanvas.getStoreByte(2) == 0 && entering) {
                    GameCanvas.queueScreen(5);
                    talkIndex = spawn[4];
                    spawnList = GameUtils.resizeShortArrayArray(spawnList, i, -1);
                }
                break;
                
            case 5:
                // A talk in view removes its map entry, so it fires once.
                if (GameCanvas.getStoreByte(2) == 0 && !entering) {
                    GameCanvas.queueScreen(5);
                    talkIndex = spawn[4];
                    table.removeEntryAt(spawn[1], spawn[2]);
                }
                break;
                
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                if (!entering) {
                    shouldSpawn = true;
                    table.removeEntryAt(spawn[1], spawn[2]);
                }
                break;
                
            default:
                if (!entering) 
                    shouldSpawn = true;
                break;
            }
            
            if (!shouldSpawn)
                continue;
            
            Sprite sprite = table.sprites[spawn[0]].copy();
            // Places the sprite at the centre of the tile, scaled by 64 for placeAtFixed, e.g.
            // tile 3 with 16-pixel tiles gives (48 + 8) << 6 = 3584.
            sprite.placeAtFixed(spawn[1] * table.gridWidth + (table.gridWidth >> 1) << 6,
                                spawn[2] * table.gridHeight + (table.gridHeight >> 1) << 6);
            
            sprite.facing = spawn[3];
            sprite.variant = (byte)spawn[4];
            
            if (sprite.typeId == 2) {
                sprite.setAction(sprite.facing);
                // A gate spawns not ready, and update moves the hero only through a ready
                // gate.
                sprite.visible = false;
            } else if (sprite.typeId >= 32 && sprite.typeId <= 45) {
                // Set up the unit level and health
                createAttachedSprite(sprite);
                sprite.facing = 2;
                sprite.slot = -1;
                // The level is a random value from the hero's level to 10 above it, capped at 80.
                sprite.vars[21] = (short)Math.min(GameUtils.randomInRange(hero.vars[28],
                                                                     hero.vars[28] + 10), 80);
                int unitIndex = sprite.typeId - 32;
                // Health is the base plus level times the per-level step of kind - 32. Named units
                // double the level part, e.g. kind 32 at level 10 gets 12 + 60 = 72, or 12 + 120 =
                // 132 when named.
                int levelHp = sprite.vars[21] * unitHpScale[unitIndex];
                
                // Named units get double health and a label
                if (sprite.variant > 0) {
                    levelHp <<= 1;
                    
                    GameUtils.loadResourceTable("/playString.pak");
                    // With store byte 2 zero, the name is line number variant of resource 4.
                    // Otherwise it joins a random line 0 to 59 of resource 0 with a random line 0
                    // to 49 of resource 2, so those resources need that many lines.
                    if (GameCanvas.getStoreByte(2) == 0) {
                        sprite.name = GameUtils.splitBytesToLines(
                            GameUtils.getResource(4), '\n')[sprite.variant];
                    } else {
                        sprite.name = 
                            GameUtils.splitBytesToLines(GameUtils.getResource(0), '\n')[
                                GameUtils.randomInRange(0, 59)] +
                            GameUtils.splitBytesToLines(GameUtils.getResource(2), '\n')[
                                GameUtils.randomInRange(0, 49)];
                    }
                    GameUtils.clearResources();
                }

                sprite.vars[13] = (short)(unitBaseHp[unitIndex] + levelHp);
                sprite.hp = sprite.vars[13];
                
                // Kinds 41 and up become the boss drawn by drawBossBar, which uses the portrait
                // loaded only on every fourth stage.
                if (sprite.typeId >= 41)
                    boss = sprite;
                // Removing the entry stops the unit from spawning again when the view returns to
                // it.
                table.removeEntryAt(spawn[1], spawn[2]);
            } else if (sprite.typeId == 65)
                sprite.hp = 100;
            table.addSprite(sprite.listIndex, sprite);
        }
    }
    
    /**
     * Spawns a number of units beside the view.
     * @param soldierId the unit index to spawn
     * @param count the number of units to spawn
     * @param captains true to spawn captains, false to spawn soldiers
     * @param cancelWave unused
     */
    private void spawnWaveUnits(short soldierId, short count, boolean captains, boolean cancelWave) {
        // All units of one call share one level: 1 to 9 plus 3 per stage, e.g. stage 2 gives 7 to
        // 15.
        short level = (short)(GameUtils.randomInRange(1, 9) + 3 * stage);
        
        // Soldier ids 0 to 5 map to kinds 32 to 37, and captain ids map to kinds 38 and up.
        short kind = (short)(soldierId + (captains ? 38 : 32));
        int unitIndex = kind - 32;
        for (short i = 0; i < count; i++) {
            boolean leftSide = GameUtils.randomInRange(0, 1) == 0;
            Sprite sprite = table.sprites[kind].copy();
            // e.g. soldier 0 at level 7 gets 12 + 6 * 7 = 54.
            sprite.vars[13] = (short)(unitBaseHp[unitIndex] + unitHpScale[unitIndex] * level);
            sprite.hp = sprite.vars[13];
            sprite.vars[21] = level;
            
            // Spawn on a random side just outside of the view
            final int edge = screenWidth >> 1;
            // x lies up to half a screen beyond the left or right edge of the view, e.g. scroll
            // 100 with a 240 view on a 240 screen gives -20..100 or 340..460. y lies within the
            // hero's vertical bounds.
            final short nearLeft = table.renderer.scrollX;
            final int farLeft = nearLeft - edge;
            final int nearRight = nearLeft + table.renderer.visibleWidth;
            final int farRight = nearRight + edge;
            int spawnY = GameUtils.randomInRange(clampTop, clampBottom);
            if (leftSide) {
                sprite.setPosition(GameUtils.randomInRange(farLeft, nearLeft), spawnY, 0);
            } else {
                sprite.setPosition(GameUtils.randomInRange(nearRight, farRight), spawnY, 0);
            }
            createAttachedSprite(sprite);
            // removeSprite lowers these counts again.
            if (captains)
                ++captainCount;
            else
                ++soldierCount;
            sprite.slot = -1;
            table.addSprite(sprite.listIndex, sprite);
        }
    }
    
    /**
     * Spawns the next soldiers in the area.
     */
    private void spawnNextWave() {
        // Nothing spawns once the area's kill counter reaches 0.
        final short areaId = hero.vars[58];
        if (enemyHealth[areaId] > 0) {
            // Mode 0 spawns a whole wave at once, and only when no soldier is left. Waves
            // alternate between the two stored in waveCounts.
            if (areaTriggers[areaId][0] == 0) {
                // Spawn a whole wave once all soldiers are gone
                if (soldierCount == 0) {
                    for (short unitId = 0; unitId < waveCounts[areaId][spawnWave].length; unitId++)
                        spawnWaveUnits(unitId, waveCounts[areaId][spawnWave][unitId], false, false);
                    if (++spawnWave >= waveCounts[areaId].length)
                        spawnWave = 0;
                }
            } else {
                boolean spawn = false;
                // Modes 1 to 3 add one soldier at a time. Mode 1 keeps at least param soldiers,
                // mode 2 adds one every param frames up to 50, and mode 3 raises the limit by one
                // every param frames up to 50. Param is a divisor in modes 2 and 3, so it must be
                // non-zero there.
                switch (areaTriggers[areaId][0]) {
                case 1:
                    if (soldierCount < areaTriggers[areaId][1])
                        spawn = true;
                    break;
                case 2:
                    if (frameCounter % areaTriggers[areaId][1] == 0 && soldierCount < 50)
                        spawn = true;
                    break;
                case 3:
                    if (frameCounter % areaTriggers[areaId][1] == 0 && spawnLimit < 50)
                        spawnLimit++;
                    if (soldierCount < spawnLimit)
                        spawn = true;
                    break;
                default:
                    break;
                }
                
                // Spawn the soldiers of the wave one by one
                if (spawn) {
                    byte unitId = -1;
                    byte runningCount = 0;
                    byte waveTotal = 0;
                    // Finds the kind of the spawnIndex-th soldier of the wave, e.g. counts {2, 0,
                    // 3} with index 2 give kind 2. Each count is at most 15, so the byte total
                    // fits.
                    for (byte n = 0; n < waveCounts[areaId][spawnWave].length; n++) {
                        runningCount += waveCounts[areaId][spawnWave][n];
                        waveTotal += waveCounts[areaId][spawnWave][n];
                        if (unitId == -1 && runningCount > spawnIndex)
                            unitId = n;
                    }
                    // An all-zero wave leaves unitId at -1: nothing spawns and the wave stays
                    // current.
                    if (unitId >= 0) {
                        spawnWaveUnits(unitId, (short)1, false, false);
                        if (++spawnIndex >= waveTotal) {
                            spawnIndex = 0;
                            if (++spawnWave >= waveCounts[areaId].length)
                                spawnWave = 0;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Spawns the captains.
     */
    private void spawnScheduledUnits() {
        final short areaId = hero.vars[58];
        // A new captain batch comes only after the previous batch is gone. -1 means all batches
        // were used, until a gate resets the index to 0.
        if (captainCount != 0 || scheduleIndex < 0)
            return;

        for (short unitId = 0; unitId < spawnSchedule[areaId][scheduleIndex].length; unitId++)
            spawnWaveUnits(unitId, spawnSchedule[areaId][scheduleIndex][unitId], true, false);
        
        if (++scheduleIndex >= spawnSchedule[areaId].length)
            scheduleIndex = -1;
    }
    
    /**
     * Updates the play screen and processes any logical changes.
     */
    public final void update() {
        Sprite sprite;
        
        switch (GameCanvas.screenId) {
        case 1:
            // Pause and menu are checked before the frame counter moves, so no game time passes on
            // the frame they are requested.
            if (GameCanvas.paused || GameCanvas.isPressed(131072) ||
                GameCanvas.isSpriteTouched(1)) {
                GameCanvas.queueScreen(4);
                return;
            } else if (GameCanvas.isPressed(65536) || GameCanvas.isSpriteTouched(0)) {
                GameCanvas.queueScreen(3);
                return;
            }
            
            // frameCounter drives spawn timing and the time statistic, which divides it by 15.
            ++frameCounter;
            updateStateMachine();

            {
                // Check the use of a health or energy coin
                int hit = 0;
                // Keys pick a coin directly. Otherwise a pointer on a coin sprite picks by
                // subtype, with 0 for health.
                if (GameCanvas.isPressed(2048))
                    hit = 1;
                else if (GameCanvas.isPressed(1024))
                    hit = 2;
                else if (GameCanvas.isActive(134217728)) {
                    Sprite coin;
                    for (int i = 0; i < table.objectLists[10].length; i++) {
                        coin = table.objectLists[10][i];
                        if (coin.typeId == 12
                            && GameCanvas.isPointerIn(table.renderer.toScreenX(coin.posX + coin.getBoundLeft()),
                                                      table.renderer.toScreenY(coin.posY + coin.getBoundTop()),
                                                      coin.hitShape.boxWidth(0), coin.hitShape.boxHeight(0))) {
                            hit = coin.animation == 0 ? 1 : 2;
                        }
                    }
                }
                
                if (hit > 0) {
                    int gain = 0;
                    
                    // Make the sign
                    sprite = table.sprites[61].copy();
                    // A health coin needs the hero to be hurt. It restores half the maximum,
                    // limited to what is missing, e.g. max 350 and value 300 give min(175, 50) =
                    // 50.
                    if (hit == 1 && hero.hp < hero.vars[13]) {
                        if (healCoin > 0) {
                            healCoin--;
                            gain = Math.min(hero.vars[13] >> 1,
                                            hero.vars[13] - hero.hp);
                            hero.hp += gain;
                            
                            sprite.setAction(1);
                        }
                    } else if (hit == 2 && hero.vars[44] < 600 &&
                               manaCoin > 0) {
                        // An energy coin adds up to 200 without passing 600, e.g. at 450 it adds
                        // 150.
                        manaCoin--;
                        gain = Math.min(200, 600 - hero.vars[44]);
                        hero.vars[44] += gain;
                        
                        sprite.setAction(2);
                    }
                    
                    // Place the sign on the hero
                    sprite.velZ = 292;
                    sprite.vars[0] = 90;
                    sprite.setPosition(hero.posX, hero.posY, hero.posZ);
                    sprite.hp = (short)gain;
                    
                    // The sign is added whenever a coin was hit. Its value is 0 if nothing was
                    // spent.
                    table.addSprite(sprite.listIndex, sprite);
                }
            }
            
            updateEnemyHealth();
            cameraMap.update();
            updateMessageScroll();
            syncLinkedSprites();
            
            {
                // Find the gate the hero touches
                Sprite[] gates = table.objectLists[7];
                // The list is built backwards with inserts at the front, so entry 0 is the
                // lowest-index gate touched. The byte index limits this to 127 gates.
                byte[] collision = new byte[0];
                if (0 < hero.hitShape.count) {
                    for (byte s = (byte)(gates.length - 1); s >= 0; s--) {
                        if (hero != gates[s]
                            && GameMap.checkCollision(hero, 0, gates[s], 0, false)) {
                            (collision = GameUtils.resizeByteArray(collision, 0, 1))[0] = s;
                        }
                    }
                }
                Sprite collisionSprite = (0 >= collision.length) ? null : gates[collision[0]];
                
                if (collisionSprite != null && collisionSprite.visible) {
                    int col = collisionSprite.posX / table.gridWidth;
                    int row = collisionSprite.posY / table.gridHeight;
                    
                    // Links match the gate by tile. Direction 0 needs motion in +y, 1 in +x, 2 in
                    // -y and 3 in -x.
                    for (int id = 0; id < mapLinks.length; id++) {
                        if (col != mapLinks[id][1] || row != mapLinks[id][2])
                            continue;
                        
                        // Only pass when moving through the gate
                        boolean entering = false;
                        switch (mapLinks[id][3]) {
                        case 0:
                            entering = hero.velY > 0;
                            break;
                        case 1:
                            entering = hero.velX > 0;
                            break;
                        case 2:
                            entering = hero.velY < 0;
                            break;
                        case 3:
                            entering = hero.velX < 0;
                            break;
                        default:
                            break;
                        }
                        if (!entering)
                            continue;
                        // Wave and captain progress restart for the new area.
                        spawnWave = 0;
                        spawnIndex = 0;
                        spawnLimit = 0;
                        scheduleIndex = 0;
                        
                        // Reset the hero state
                        hero.vars[56] = 0;
                        hero.vars[57] = 0;
                        hero.linked[0] = null;
                        
                        // Remove all the units in the area
                        for (int unitId = table.objectLists[5].length - 1;
                             unitId >= 0; unitId--)
                            if (table.objectLists[5][unitId].typeId <= 40)
                                removeSprite(table.objectLists[5][unitId], table);
                        
                        // Remove all the gates
                        for (int s = 0; s < table.objectLists[7].length; s++) {
                            Sprite gate = table.objectLists[7][s];
                            if (gate.typeId == 2)
                                table.removeSprite(gate.listIndex, gate);
                        }
                        
                        // End all the messages in the area
                        for (int message = messages.length - 1; message >= 0; message--)
                            messages = GameUtils.resizeStringArray(messages, message, -1);
                        // Messages of the old area are dropped and the bar is closed at once.
                        msgState = 0;
                        
                        SkillTable.messageShown = false;
                        
                        new StringBuffer("\u5269\u4f59\u654c\u4eba\u6570\u91cf\u7ea7 = ").append(soldierCount)
                                .toString();
                        new StringBuffer("\u5269\u4f59\u961f\u957f\u6570\u91cf\u7ea7 =").append(captainCount)
                                .toString();
                        
                        // Travel to the linked area
                        short linkPos = mapLinks[id][4];
                        // Field 4 is the index of the paired gate in the other area, and that
                        // gate's area becomes the hero's. A parent door added as link L points at
                        // L + 1, and the child's entry door, added next, points back at L.
                        final short toAreaId = mapLinks[linkPos][0];
                        // The value is stored through a byte cast, so area ids must stay below
                        // 128.
                        hero.vars[58] = (byte)toAreaId;
                        
                        // The area is set first because fitCameraToArea, updateViewBounds and
                        // setClampBounds read it.
                        fitCameraToArea(table.renderer, toAreaId);
                        updateViewBounds(table.renderer);
                        
                        // Move the hero onto the gate of the new area
                        setClampBounds(hero, stage, toAreaId);
                        // The hero lands on the centre of the paired gate's tile.
                        hero.setPosition(
                                mapLinks[linkPos][1] * table.gridWidth
                                        + (table.gridWidth >> 1),
                                mapLinks[linkPos][2] * table.gridHeight
                                        + (table.gridHeight >> 1));
                        hero.vars[0] = 0;
                        hero.vars[1] = 0;
                        hero.vars[9] = 0;
                        
                        // Move the camera into position
                        table.renderer.centerOn(hero.posX, hero.posY);
                        
                        // Make sure the camera is within boundaries
                        final int[] cameraClamp = clampPoint(table.renderer.scrollX,
                                                             table.renderer.scrollY, viewMinX, 
                                                             viewMinY, viewMaxX, viewMaxY);
                        // Centring on the hero may show space outside the area, so the camera is
                        // pulled back within the limits set by updateViewBounds.
                        if (cameraClamp != null)
                            table.renderer.scrollTo(cameraClamp[0], cameraClamp[1]);
                        
                        new StringBuffer("enter_shadow_num ").append(table.objectLists[8].length).toString();
                        break;
                    }
                }
            }
            
            {
                // Limit the movement according to the area limit
                final int[] clampMovement = clampPoint(hero.posX, hero.posY,
                                                       clampLeft, clampTop, clampRight, clampBottom);
                // clampPoint returns null when the point is already inside, so the hero is moved
                // only when needed.
                if (clampMovement != null)
                    hero.setPosition(clampMovement[0], clampMovement[1]);
            }

            // Spawning runs after any travel, so it uses the new area's tables and reset counters.
            spawnNextWave();
            spawnScheduledUnits();
            
            spawnObjects(table.updateViewRegion(table.renderer.getCenterX(),
                                                table.renderer.getCenterY()),
                         false);
            
            clampUnitsToView();
            
            showRewardDialog();
            animateRewardDialog();
            return;
            
        case 3:
            switch (GameCanvas.updateMenu()) {
            case -2:
                GameCanvas.queueScreen(1);
                return;
            case 1:
                GameCanvas.gotoScreen(2);
                break;
            default:
                break;
            }
            return;
            
        case 4:
            if (GameCanvas.isPressed(131072) ||
                GameCanvas.isSpriteTouched(0)) {
                GameCanvas.queueScreen(1);
                return;
            }
            break;
            
        case 5:
            // Each finished line shows the next text and skips past its speaker line. Play resumes
            // after the last pair.
            if (displayText.tick()) {
                if (lineIndex >= talkLine.length) {
                    GameCanvas.queueScreen(1);
                    return;
                }
                
                displayText.setText(talkLine[lineIndex + 1]);
                lineIndex += 2;
                return;
            }
            break;
            
        case 6:
            {
                frameCounter++;
                updateStateMachine();
                updateEnemyHealth();
                cameraMap.update();
                syncLinkedSprites();
                {
                    final int[] clampMovement = clampPoint(hero.posX, hero.posY,
                                                           clampLeft, clampTop, clampRight, clampBottom);
                    if (clampMovement != null)
                        hero.setPosition(clampMovement[0], clampMovement[1]);
                }
                spawnObjects(table.updateViewRegion(table.renderer.getCenterX(),
                                                    table.renderer.getCenterY()),
                             false);
                clampUnitsToView();
                showRewardDialog();
                animateRewardDialog();
            }
            
            switch (statsDisplay[0]) {
            case 1: // Open the dialog
                // The width grows by panelStep per frame while x moves left by half a step to keep
                // the panel centred. Past the full width both are snapped, e.g. on a 240 screen
                // the full width is 180 and the step 36.
                if (statsDisplay[3] < panelMaxWidth) {
                    statsDisplay[3] += panelStep;
                    statsDisplay[1] -= panelStep >> 1;
                    if (statsDisplay[3] > panelMaxWidth) {
                        statsDisplay[3] = panelMaxWidth;
                        statsDisplay[1] = screenWidth - panelMaxWidth >> 1;
                    }
                }
                
                // The height grows by its own step. Once it reaches the target, the panel is
                // centred and counting starts at slot 9.
                if (statsDisplay[4] < statsDisplay[5]) {
                    statsDisplay[4] += statsDisplay[6];
                    statsDisplay[2] -= statsDisplay[6] >> 1;
                    if (statsDisplay[4] >= statsDisplay[5]) {
                        statsDisplay[4] = statsDisplay[5];
                        statsDisplay[2] = screenHeight - statsDisplay[5] >> 1;
                        statsDisplay[0] = 2;
                        statsDisplay[8] = 9;
                        return;
                    }
                }
                break;
                
            case 2:
                {
                    // Count up the statistics one by one
                    int expected = 0;
                    // Slots 9 to 13 hold the best combo this stage, the stored best combo, kills
                    // this stage, the stored total kills, and seconds played at 15 frames per
                    // second.
                    switch (statsDisplay[8]) {
                    case 9:
                        expected = hero.vars[53];
                        break;
                    case 10:
                        expected = GameCanvas.getStoreInt(1);
                        break;
                    case 11:
                        expected = hero.vars[55];
                        break;
                    case 12:
                        expected = GameCanvas.getStoreInt(2);
                        break;
                    case 13:
                        expected = frameCounter / 15;
                        break;
                    default:
                        break;
                    }

                    // A slot is held 5 frames once reached, or 1 frame if its value is 0.
                    int wait = expected == 0 ? 1 : 5;
                    if (statsDisplay[statsDisplay[8]] == expected) {
                        if (++statsDisplay[14] >= wait) {
                            if (statsDisplay[8] < 13) {
                                statsDisplay[8]++;
                                statsDisplay[14] = 0;
                                return;
                            }
                                
                            // Display the exit button
                            statsDisplay[0] = 3;
                            GameCanvas.addSprite(new ButtonIcon(0, "\u9000\u51fa\u6218\u573a"),
                                                 GameUtils.getStringWidth("\u9000\u51fa\u6218\u573a"), 
                                                 GameUtils.fontHeight, statsDisplay[1], statsDisplay[2],
                                                 statsDisplay[3], statsDisplay[4], 33);
                            return;
                        }
                        break;
                    }
                    if (statsDisplay[statsDisplay[8]] < expected) {
                        // Counts up in tenths of the target, at least 1 per frame, so each slot
                        // takes about ten frames. An overshoot is snapped back below.
                        statsDisplay[statsDisplay[8]] += Math.max(1, expected / 10);
                        return;
                    }
                    if (statsDisplay[statsDisplay[8]] > expected) {
                        statsDisplay[statsDisplay[8]] = expected;
                        return;
                    }
                }
                break;
                
            case 3:
                // On exit, the next stage is unlocked only when the cleared stage is the last
                // unlocked one and below 3, e.g. unlocked 2 and stage 1 give 3.
                if (GameCanvas.isPressed(134217728) && GameCanvas.isSpriteIdTouched(0) ||
                    GameCanvas.isPressed(65536)) {
                    // Unlock the next stage
                    if (stage == GameCanvas.getStoreByte(1) - 1 &&
                        stage < 3)
                        GameCanvas.setStoreByte(1, stage + 2);
                    
                    // Save the chapter cleared
                    int chapterIndex;
                    // Marks the chapter as cleared so that onEnter does not grant its reward
                    // again.
                    if (GameCanvas.getStoreByte(2) > 0
                        && GameCanvas.getStoreByte(chapterIndex = 49 + GameCanvas.getStoreByte(2) - 1) == 0)
                        GameCanvas.setStoreByte(chapterIndex, 1);
                    
                    // Stores 0 to 3 mirror what onEnter reads into attributes 28, 45, 46 and
                    // 47.
                    GameCanvas.setStoreShort(0, hero.vars[28]);
                    GameCanvas.setStoreShort(1, hero.vars[45]);
                    GameCanvas.setStoreShort(2, hero.vars[46]);
                    GameCanvas.setStoreShort(3, hero.vars[47]);
                    // The best combo only grows, and total kills accumulate.
                    if (hero.vars[53] > GameCanvas.getStoreInt(1))
                        GameCanvas.setStoreInt(1, hero.vars[53]);
                    GameCanvas.setStoreInt(2, GameCanvas.getStoreInt(2) + hero.vars[55]);
                    GameCanvas.setStoreInt(0, GameCanvas.getStoreInt(0) + hero.vars[51]);
                    GameCanvas.saveStore(1);
                    
                    GameCanvas.gotoScreen(10);
                }
                break;
                
            default:
                break;
            }
            return;
            
        case 7:
            {
                frameCounter++;
                updateStateMachine();
                updateEnemyHealth();
                cameraMap.update();
                updateMessageScroll();
                syncLinkedSprites();
                {
                    final int[] clampMovement = clampPoint(hero.posX, hero.posY,
                                                           clampLeft, clampTop, clampRight, clampBottom);
                    if (clampMovement != null)
                        hero.setPosition(clampMovement[0], clampMovement[1]);
                }
                spawnObjects(table.updateViewRegion(table.renderer.getCenterX(),
                                                    table.renderer.getCenterY()),
                             false);
                clampUnitsToView();
            }
            
            switch (statsDisplay[0]) {
            case 1:
                // The defeat panel widens to the full screen, where x ends at 0.
                if (statsDisplay[3] < screenWidth) {
                    statsDisplay[3] += panelStep;
                    statsDisplay[1] -= panelStep >> 1;
                    if (statsDisplay[3] > screenWidth) {
                        statsDisplay[3] = screenWidth;
                        statsDisplay[1] = screenWidth - screenWidth >> 1;
                    }
                }
                
                if (statsDisplay[4] < statsDisplay[5]) {
                    statsDisplay[4] += statsDisplay[6];
                    statsDisplay[2] -= statsDisplay[6] >> 1;
                    if (statsDisplay[4] >= statsDisplay[5]) {
                        statsDisplay[4] = statsDisplay[5];
                        statsDisplay[2] = screenHeight - statsDisplay[5] >> 1;
                        statsDisplay[0] = 2;
                        return;
                    }
                }
                break;
                
            case 2:
                if (GameCanvas.isPressed(134217728) && GameCanvas.isSpriteIdTouched(0) ||
                    GameCanvas.isPressed(327712)) {
                    GameCanvas.gotoScreen(10);
                }
                break;
                
            default:
                break;
            }
            break;
            
        default:
            break;
        }
    }
    
    /**
     * Make sure all units are within bounds.
     */
    private void clampUnitsToView() {
        // Only the vertical bounds are applied to units.
        for (int i = table.objectLists[5].length - 1;
            i >= 0; i--) {
            final Sprite sprite = table.objectLists[5][i];
            if (sprite.posY < clampTop)
                sprite.setPosition(sprite.posX, clampTop);
            else if (sprite.posY > clampBottom)
                sprite.setPosition(sprite.posX, clampBottom);
        }
    }
    
    /**
     * Paints the play screen.
     * @param g the object used to paint
     */
    public final void render(Graphics g) {
        switch (GameCanvas.screenId) {
        case 1:
            {
                GameCanvas.fillScreen(g, -16777216);
                drawMap(g);
                cameraMap.paint(g);
                drawHud(g);
                
                // Draw the panel of the current target
                Sprite target;
                // The bar width scales by value over maximum, e.g. an image 60 wide at 30 of 120
                // gives 15 pixels. Units spawned by this class always have a maximum of at least
                // 9.
                if ((target = hero.linked[0]) != null) {
                    final ImageList imageSet = table.sprites[7].tileSet;
                    final RecordTable records = table.sprites[7].hitShape;
                    final Image[] sets = imageSet.images;
                    final RecordTable hudRecords = table.sprites[6].hitShape;
                    final int panelX = hudRecords.boxX(6);
                    final int panelY = hudRecords.boxY(6);
                    // Kinds up to 37 use panel image 0, and higher kinds use image 1.
                    imageSet.drawImage(g, target.typeId <= 37 ? 0 : 1, panelX, panelY);
                    imageSet.drawImage(g, 2, records.boxX(0) + panelX, records.boxY(0) + panelY);
                    GameUtils.drawBitmapStringAligned(g, coinList, '0', 1,
                                                      String.valueOf(target.vars[21]),
                                                      panelX + records.boxX(2), panelY + records.boxY(0),
                                                      records.boxWidth(0), records.boxHeight(0), 3);
                    GameUtils.drawImageRegion(g, sets[3], 0, 0,
                                              sets[3].getWidth() * target.hp / target.vars[13],
                                              sets[3].getHeight(), records.boxX(2) + panelX,
                                              records.boxY(2) + panelY);
                    GameUtils.tileImage(g, sets[3], panelX + records.boxX(2), panelY + records.boxY(2),
                                        records.boxWidth(2) * target.hp / target.vars[13],
                                        sets[3].getHeight(), 0);
                }
                
                drawBossBar(g);
                drawMiniMap(g);
                
                // Draw the combo count
                short combo;
                // The combo is shown only from 2 up.
                if ((combo = hero.vars[52]) > 1) {
                    final int comboX = screenWidth - countIcon.getWidth() - 38;
                    final int comboY = Math.max(topMargin, table.renderer.originY + 8);
                    GameUtils.drawBitmapStringAligned(g, comboDigits, '0', 1, String.valueOf(combo),
                                                      comboX - 2, comboY, 0, countIcon.getHeight(), 10);
                    GameUtils.drawImageTransformed(g, countIcon, comboX, comboY, 0);
                }
                
                // Draw the gained amounts
                for (int i = 0; i < table.objectLists[9].length; i++) {
                    Sprite sign = table.objectLists[9][i];
                    if (sign.typeId == 61) {
                        GameUtils.drawBitmapStringAligned(g, numberList, '0', 1, String.valueOf(sign.hp),
                                table.renderer.toScreenX(sign.posX + sign.hitShape.boxX(0)),
                                table.renderer.toScreenY(sign.posY + sign.hitShape.boxY(0) - sign.posZ),
                                sign.hitShape.boxWidth(0), sign.hitShape.boxHeight(0), 6);
                    }
                }
                
                drawCoinLabels(g);
                drawLabels(g);

                // Draw the message bar
                switch (msgState) {
                // States 1 and 5 draw the bar while it opens or closes, without text. States 2 to
                // 4 draw the last message.
                case 1:
                case 5:
                    GameUtils.fillRectColor(g, 0, msgY,
                                            screenWidth, msgVisibleHeight,
                                            -1610612736);
                    break;
                case 2:
                case 3:
                case 4:
                    GameUtils.fillRectColor(g, 0, msgY,
                                            screenWidth, msgVisibleHeight,
                                            -1610612736);
                    GameUtils.drawStringAligned(g, messages[messages.length - 1],
                                                -1, -1, msgTextX, msgY, 1,
                                                msgVisibleHeight, 0, 6);
                    break;
                default:
                    break;
                }
                
                drawRewardDialog(g);
            }
            return;
            
        case 3:
            table.render(g);
            GameCanvas.fillScreen(g, -16777216);
            GameCanvas.renderMenu(g);
            return;

        case 4:
            table.render(g);
            return;
            
        case 5:
            {
                GameCanvas.fillScreen(g, -16777216);
                drawMap(g);
                
                // Draw the talk box
                final int height = GameUtils.fontHeight * 5 / 2;
                final int talkHeight = height + (textBarFill.getHeight() << 1);
                final int talkY = screenHeight - talkHeight;
                // One 2-pixel stripe every 4 pixels, e.g. a 56-pixel box gets 14 stripes.
                final int lineCount = (talkHeight >> 1) / 2;
                
                GameUtils.fillRectColor(g, 0, talkY, screenWidth,
                                        talkHeight, -15260095);
                for (int i = 0; i < lineCount; i++) {
                    GameUtils.fillRectColor(g, 0, talkY + (i << 2), screenWidth,
                                            2, -14466716);
                }
                
                GameUtils.drawFrame(g, textBarFill, textBarFrame, 0,
                                    talkY, screenWidth, talkHeight);
                
                displayText.paint(g, 0, talkY, screenWidth, talkHeight, 3);
                
                // Draw the image of the talker
                final byte talkerId = Byte.parseByte(talkLine[lineIndex - 2]);
                // The speaker id is read two lines before lineIndex, so at least one update must
                // have set a line before this paints.
                GameUtils.drawImageIn(g, talkImage[talkerId], 0,
                        talkY - talkImage[talkerId].getHeight(), screenWidth,
                        screenHeight, 0, talkerId == 0 ? 20 : 24);
            }
            return;
            
        case 6:
            GameCanvas.fillScreen(g, -16777216);
            drawMap(g);
            cameraMap.paint(g);
            drawLabels(g);
            
            // Draw the statistics dialog
            GameUtils.fillRectColor(g, statsDisplay[1], statsDisplay[2],
                                    statsDisplay[3], statsDisplay[4], -1879048192);
            GameUtils.drawFrame(g, textBarFill, textBarFrame, statsDisplay[1],
                                statsDisplay[2], statsDisplay[3], statsDisplay[4]);

            switch (statsDisplay[0]) {
            case 2:
            case 3:
                {
                    GameUtils.setFontSize(0);
                    GameUtils.drawStringAligned(g, "\u672c\u5173\u7edf\u8ba1",
                                                -1, -16777216,
                                                statsDisplay[1], statsDisplay[2] + 3,
                                                statsDisplay[3], statsDisplay[4],
                                                495, 17);
                    final int yu = statsDisplay[2] + 3 + GameUtils.fontHeight;
                    GameUtils.setFontSize(8);
                    // The row spacing matches the height computed in onEnter.
                    for (int i = 0; i < 5; i++) {
                        int h = yu + i * (GameUtils.fontHeight + (GameUtils.fontHeight >> 1));
                        GameUtils.drawOutlinedString(g, statsTitles[i], statsDisplay[1] + 10, h,
                                                     -16777216, -1, 495);
                        GameUtils.drawStringAligned(g, String.valueOf(statsDisplay[i + 9]),
                                                    -16777216, 268435455,
                                                    statsDisplay[1], h, statsDisplay[3] - 10,
                                                    GameUtils.fontHeight, 495, 40);
                    }
                    break;
                }
            default:
                break;
            }
            drawRewardDialog(g);
            return;
       
        case 7:
            GameCanvas.fillScreen(g, -16777216);
            drawMap(g);
            cameraMap.paint(g);
            drawHud(g);
            drawBossBar(g);
            drawMiniMap(g);
            drawCoinLabels(g);
            drawLabels(g);
            
            GameUtils.fillRectColor(g, statsDisplay[1], statsDisplay[2],
                                    statsDisplay[3], statsDisplay[4], -1879048192);
            switch (statsDisplay[0]) {
            case 2:
                GameUtils.setFontSize(0);
                GameUtils.drawStringAligned(g, "\u4efb\u52a1\u5931\u8d25",
                                            -1, -16777216,
                                            statsDisplay[1], statsDisplay[2],
                                            statsDisplay[3], statsDisplay[4],
                                            495, 3);
                return;
            default:
                return;
            }
            
        default:
            break;
        }
    }
    
    /**
     * Draw the labels for all the units in the current level.
     * @param g the object used to paint
     */
    private void drawLabels(Graphics g) {
        for (int i = table.objectLists[5].length - 1; i >= 0; i--) {
            Sprite sprite = table.objectLists[5][i];
            if (sprite.name != null) {
                GameUtils.drawStringAligned(g, sprite.name, -1, -1,
                                            table.renderer.toScreenX(sprite.posX),
                                            table.renderer.toScreenY(sprite.posY
                                                                     + sprite.getBoundTop()),
                                            0, 1, 0, 33);
            }
        }
    }
    
    /**
     * Draws the reward dialog.
     * @param g the object used to paint
     */
    private void drawRewardDialog(Graphics g) {
        if (gemAnim == null)
            return;

        GameUtils.fillRectColor(g, gemAnim[1], gemAnim[2],
                                gemAnim[3], gemAnim[4], -1610612736);
        GameUtils.drawFrame(g, textBarFill, textBarFrame,
                            gemAnim[1], gemAnim[2],
                            gemAnim[3], gemAnim[4]);
                
        // Draw the text once the dialog is open
        if (gemAnim[0] == 1) {
            GameUtils.setFontSize(0);
            GameUtils.drawStringAligned(g, gemText, -1, -16777216,
                                        gemAnim[1], gemAnim[2], gemAnim[3], gemAnim[4],
                                        495, 3);
        }
    }
    
    /**
     * Updates the game state.
     */
    private void updateStateMachine() {
        // A requested state takes effect at the start of the next update and restarts
        // stateCounter.
        if (nextState >= 0) {
            state = nextState;
            nextState = -1;
            stateCounter = 0;
        }
        
        switch (state) {
        case 0:
            // stateCounter is never negative here, so state 0 always requests state 2 for the next
            // frame.
            if (stateCounter >= 0)
                nextState = 2;
            
            tickTimer++;
            break;
        case 2: // Follow the hero with the camera
            table.renderer.scrollTowards(hero.posX, hero.posY, 70, 100);
            {
                final int[] cameraClamp = clampPoint(table.renderer.scrollX,
                                                     table.renderer.scrollY, viewMinX, viewMinY,
                                                     viewMaxX, viewMaxY);
                if (cameraClamp != null)
                    table.renderer.scrollTo(cameraClamp[0], cameraClamp[1]);
            }
             
            tickTimer++;
            break;
        case 4:
            // After 100 frames in state 4 the game goes to screen 2.
            if (stateCounter >= 100)
                GameCanvas.gotoScreen(2);
            
            tickTimer++;
            break;
        default:
            break;
        }

        ++stateCounter;
    }
    
    /**
     * Draws the map.
     * @param g the object used to paint
     */
    private void drawMap(Graphics g) {
        table.render(g);
    }
    
    /**
     * Updates the kill counters of the areas.
     */
    private static void updateEnemyHealth() {
        // Kill counters stay within 0 to 510, the range applyAreaProperties can set.
        if (GameCanvas.isActive(2))
        {
            for (int i = 0; i < enemyHealth.length; i++)
                if (enemyHealth[i] > 0)
                    enemyHealth[i]--;
            return;
        } 
        if (GameCanvas.isActive(8)) {
            for (int i = 0; i < enemyHealth.length; i++)
                if (enemyHealth[i] < 510)
                    enemyHealth[i]++;
        }
    }
    
    /**
     * Creates the shadow attached to a sprite.
     * @param owner the sprite that gets the shadow
     */
    private void createAttachedSprite(Sprite owner) {
        // The shadow comes from template 1 and is linked both ways, so detachSprite removes it
        // with its owner.
        Sprite sprite = table.sprites[1].copy();
        sprite.setPosition(owner.posX, owner.posY);
        sprite.partner = owner;
        owner.partner = sprite;
        
        if (owner.typeId >= 38 && owner.typeId <= 40)
            sprite.setAction(2);
            
        table.addSprite(sprite.listIndex, sprite);
    }
    
    /**
     * Moves all the shadows with their owners.
     */
    private void syncLinkedSprites() {
        // Each shadow's owner must still be linked. detachSprite removes the shadow together with
        // its owner, which keeps this true.
        for (int i = table.objectLists[8].length - 1; i >= 0; i--) {
            Sprite sprite = table.objectLists[8][i];
            Sprite owner = sprite.partner;
            
            sprite.nextFrame();
            sprite.setPosition(owner.posX, owner.posY);
        }
    }
    
    /**
     * Draws the mini-map of the areas.
     * @param g the object used to paint
     */
    private void drawMiniMap(Graphics g) {
        if (mapAreas == null)
            return;
        
        ImageList imageSet = table.sprites[8].tileSet;
            
        for (int i = 0; i < mapAreas.length; i++) {
            final int x = mapOffsetX + mapAreas[i][1] * 10;
            final int y = mapOffsetY + mapAreas[i][2] * 10;
            
            // Color the cell by the state of the area
            if (i == mapAreas.length - 1) {
                // The last cell is the exit room and always keeps a fixed colour.
                GameUtils.fillRectColor(g, x, y, 10, 10, -256);
            } else {
                int health;
                // A counter of 0 and a counter above 200 each get a fixed colour. Otherwise red is
                // counter / 2 + 150 and green is the rest of 255, e.g. counter 100 gives red 200
                // and green 55.
                if ((health = enemyHealth[mapAreas[i][0]]) == 0)
                    GameUtils.fillRectColor(g, x, y, 10, 10, -16711936);
                else if (health > 200)
                    GameUtils.fillRectColor(g, x, y, 10, 10, -16776961);
                else {
                    int value = (enemyHealth[mapAreas[i][0]] >> 1) + 150;
                    GameUtils.fillRectColor(g, x, y, 10, 10, GameUtils.makeRgb(value,
                                                                              255 - value, 0));
                }
            }
            
            // Draw the doors of the area
            switch (mapAreas[i][3]) {
            // Door flags are 1 for +y, 2 for +x, 4 for -y and 8 for -x, as set in expandArea. Each
            // of the 15 combinations picks an image and a transform.
            case 1:
                imageSet.drawImage(g, 1, x, y);
                break;
            case 2:
                imageSet.drawImageAt(g, 1, x, y, 6);
                break;
            case 3:
                imageSet.drawImageAt(g, 3, x, y, 1);
                break;
            case 4:
                imageSet.drawImageAt(g, 1, x, y, 1);
                break;
            case 5:
                imageSet.drawImage(g, 2, x, y);
                break;
            case 6:
                imageSet.drawImage(g, 3, x, y);
                break;
            case 7:
                imageSet.drawImage(g, 4, x, y);
                break;
            case 8:
                imageSet.drawImageAt(g, 1, x, y, 5);
                break;
            case 9:
                imageSet.drawImageAt(g, 3, x, y, 3);
                break;
            case 10:
                imageSet.drawImageAt(g, 2, x, y, 6);
                break;
            case 11:
                imageSet.drawImageAt(g, 4, x, y, 5);
                break;
            case 12:
                imageSet.drawImageAt(g, 3, x, y, 2);
                break;
            case 13:
                imageSet.drawImageAt(g, 4, x, y, 2);
                break;
            case 14:
                imageSet.drawImageAt(g, 4, x, y, 6);
                break;
            case 15:
                imageSet.drawImage(g, 5, x, y);
                break;
            default:
                break;
            }
            
            // Draw the mark on the current area
            if (hero.vars[58] == mapAreas[i][0]) {
                // Centres the marker in the 10-pixel cell, e.g. a 6-pixel image is offset by 2.
                final int bias = 10 - imageSet.images[0].getWidth() >> 1;
                imageSet.drawImage(g, 0, x + bias, y + bias);
            }
        }
    }
    
    /**
     * Draws the coin labels.
     * @param g the object to use to paint
     */
    private void drawCoinLabels(Graphics g) {
        Sprite coin;
        for (int i = table.objectLists[10].length - 1;
            i >= 0; i--) {
            coin = table.objectLists[10][i];
            
            if (coin.typeId == 12) {
                if (coin.animation == 0) {
                    GameUtils.drawBitmapStringAligned(g, coinList, '0', 0,
                                                      String.valueOf(healCoin),
                                                      table.renderer.toScreenX(coin.posX +
                                                                               coin.getBoundLeft()),
                                                      table.renderer.toScreenY(coin.posY +
                                                                               coin.getBoundTop()),
                                                      coin.getBoundWidth(), coin.getBoundHeight(), 40);
                } else {
                    GameUtils.drawBitmapStringAligned(g, coinList, '0', 0,
                                                      String.valueOf(manaCoin),
                                                      table.renderer.toScreenX(coin.posX
                                                                               + coin.getBoundLeft()),
                                                      table.renderer.toScreenY(coin.posY
                                                                               + coin.getBoundTop()),
                                                      coin.getBoundWidth(), coin.getBoundHeight(), 40);
                }
            }
        }
    }
    
    /**
     * Draws the hud
     * @param g the object used to paint
     */
    private void drawHud(Graphics g) {
        final ImageList imageSet = table.sprites[6].tileSet;
        final RecordTable animTable = table.sprites[6].hitShape;
        final Image[] sets = imageSet.images;
        short[] attrs = hero.vars;
        
        imageSet.drawImage(g, 0, 0, 0);
        
        // Paint the level
        GameUtils.drawBitmapStringAligned(g, coinList, '0', 1,
                                          String.valueOf(attrs[28]),
                                          animTable.boxX(0),
                                          animTable.boxY(0),
                                          animTable.boxWidth(0),
                                          animTable.boxHeight(0), 3);
        
        // Fill the health bar
        GameUtils.tileImage(g, sets[1],
                            animTable.boxX(1),
                            animTable.boxY(1),
                            animTable.boxWidth(1) * hero.hp / attrs[13],
                            sets[1].getHeight(), 0);
        
        // Draw the full energy blocks and the partial one
        final int blockCount = attrs[44] / 200;
        // Energy is drawn in 200-point blocks, e.g. 450 draws full blocks at records 2 and 3 and a
        // quarter block at record 4. At 600 there is no partial block.
        for (byte tileOffset = 0; tileOffset < blockCount; tileOffset++)
            imageSet.drawImage(g, 2, animTable.boxX(tileOffset + 2),
                               animTable.boxY(tileOffset + 2));
        int value;
        if ((value = attrs[44] - blockCount * 200) > 0) {
            final int tileOffset = blockCount + 1 + 1;
            GameUtils.drawImageRegion(g, sets[2], 0, 0,
                                      sets[2].getWidth() * value / 200,
                                      sets[2].getHeight(),
                                      animTable.boxX(tileOffset),
                                      animTable.boxY(tileOffset));
        }
        
        // Attribute 46 is a divisor, so it must be non-zero.
        GameUtils.tileImage(g, sets[3],
                            animTable.boxX(5),
                            animTable.boxY(5),
                            animTable.boxWidth(5) * attrs[45] / attrs[46],
                            sets[3].getHeight(), 0);
        
        // The message bar y is set once, 10 pixels below HUD record 6.
        if (msgY == 0)
            msgY = animTable.boxY(6) + animTable.boxHeight(6) + 10;
        
        // A bar up to 100 pixels wide in the screen centre, blinking on even frames above 50.
        if (hero.vars[50] > 0) {
            GameUtils.fillRectColor(g, mashBarX - 1, mashBarY - 1, 102, 12, -12058624);
            GameUtils.fillRectColor(g, mashBarX, mashBarY, hero.vars[50], 10, -11264);
            if (hero.vars[50] > 50 && frameCounter % 2 == 0) {
                GameUtils.fillRectColor(g, mashBarX, mashBarY, hero.vars[50], 10, -65536);
            }
        }
    }
    
    /**
     * Draws the boss bar.
     * @param g the object used to paint
     */
    private void drawBossBar(Graphics g) {
        if (boss != null) {
            // Draw the boss icon on the right bottom corner
            GameUtils.drawImageTransformed(g, bossPortrait,
                                           screenWidth - bossPortrait.getWidth(),
                                           screenHeight - bossPortrait.getHeight(), 0);
            
            // Draw the boss health bar on the bottom
            final int bossY = screenHeight - bossBar.getHeight() - 6;
            GameUtils.drawRect(g, bossBarMargin, bossY - 2,
                                     bossBarWidth + 4, bossBar.getHeight() + 4,
                                     1, -3636224);
            GameUtils.drawRect(g, bossBarMargin + 1, bossY - 1,
                                     bossBarWidth + 2, bossBar.getHeight() + 2,
                                     1, -16777216);
            // The bar shrinks toward the right, e.g. a 176 width at half health draws 88 pixels
            // starting 88 in.
            final int width = bossBarWidth * boss.hp / boss.vars[13];
            GameUtils.tileImage(g, bossBar, bossBarMargin + 2 + (bossBarWidth - width),
                                bossY, width, bossBar.getHeight(), 0);
        }
    }

    
    /**
     * Picks random ids without repetition in the range, skipping the taken ones.
     * @param startIndex unused
     * @param endId the last id to check up to
     * @param count the number of ids to return
     * @param takenIds the ids to skip
     * @return the chosen ids
     */
    private static short[] pickRandomIds(int startIndex, int endId, int count, int[] takenIds) {
        // Expects takenIds to be distinct and within 0..endId, so that availableCount matches the
        // ids collected, e.g. endId 3 with taken {1, 3} picks from {0, 2}.
        final int availableCount = endId - takenIds.length + 1;
        final int pickCount = Math.min(availableCount, count);
        int[] available = new int[availableCount];
        final short[] ids = new short[pickCount];
        int c = 0;
        for (int area = 0; area <= endId; area++) {
            boolean taken = false;
            for (int i = 0; i < takenIds.length; i++) {
                if (area == takenIds[i]) {
                    // Matched ids are dropped from the local copy, which shortens later scans.
                    takenIds = GameUtils.resizeIntArray(takenIds, i, -1);
                    taken = true;
                    break;
                }
            }
            
            // If it is not taken, add to the available array
            if (!taken) {
                available[c] = area;
                c++;
            }
        }
        
        // Choose randomly amongst the available ids
        for (int i = 0; i < pickCount; i++) {
            final int pick = GameUtils.randomInRange(0, available.length - 1);
            ids[i] = (short)available[pick];
            // Removing each pick prevents repeats.
            available = GameUtils.resizeIntArray(available, pick, -1);
        }
        return ids;
    }
    
    /**
     * Collects the spawn points that lie in the rectangle.
     * @param x the left tile of the rectangle
     * @param y the top tile of the rectangle
     * @param right the right tile of the rectangle
     * @param bottom the bottom tile of the rectangle
     * @return the spawn points within the rectangle
     */
    private short[][] findSpawnsInRect(int x, int y, int right, int bottom) {
        short[][] areas = new short[0][];
        // Copies row references, not clones, in reverse order of spawnPoints.
        for (int i = spawnPoints.length - 1; i >= 0; i--) {
            final short[] spawnPoint = spawnPoints[i];
            if (GameUtils.isPointInRect(spawnPoint[1], spawnPoint[2], x, y, right, bottom)) {
                areas = GameUtils.resizeShortArrayArray(areas, areas.length, 1);
                System.arraycopy(spawnPoints, i, areas, areas.length - 1, 1);
            }
        }
        return areas;
    }
    
    /**
     * Adds a gate and its link to another area.
     * @param x the grid x of the gate
     * @param y the grid y of the gate
     * @param id the area id of the gate
     * @param direction the direction of the gate
     * @param pairedLink the index of the linked gate
     */
    private void addAreaLink(short x, short y, short id, short direction, short pairedLink) {   
        new StringBuffer("gridX~~").append(x).append("~~gridY~~").append(y).append("~~areaNo~~").append(id)
                .append("~~direct~~").append(direction).append("~~linkPoint~~").append(pairedLink).toString();
        // The gate becomes a kind 2 entry, so buildGrid places it and spawnObjects shows it in
        // view. This must happen before spawnPoints is cleared.
        spawnPoints = GameUtils.resizeShortArrayArray(spawnPoints, spawnPoints.length, 1);
        final int newLinkIndex = spawnPoints.length - 1;
        spawnPoints[newLinkIndex] = new short[5];
        spawnPoints[newLinkIndex][0] = 2;
        spawnPoints[newLinkIndex][1] = x;
        spawnPoints[newLinkIndex][2] = y;
        spawnPoints[newLinkIndex][3] = direction;
        spawnPoints[newLinkIndex][4] = 0;
                
        // Create a new link
        final int newIndex = mapLinks.length;
        mapLinks = GameUtils.resizeShortArrayArray(mapLinks, mapLinks.length, 1);
        mapLinks[newIndex] = new short[5];
        mapLinks[newIndex][0] = id; // area id
        mapLinks[newIndex][1] = x;
        mapLinks[newIndex][2] = y;
        mapLinks[newIndex][3] = direction;
        mapLinks[newIndex][4] = pairedLink; // the index of the linked gate
    }
    
    /**
     * Builds the maze of areas recursively from the current area.
     * @param ids the area ids to assign to each of the map areas
     * @param control the control settings:
     *              0 - unassigned; 1 - open branches, 2 - # of current area; 3 - depth
     *              4 - deepest depth; 5 - # of the deepest area
     * @param nextDirection the direction of the door into the current area
     * @param fixedIndex the fixed area index to use, or 0
     * @return the control settings
     */
    private short[] expandArea(short[] ids, short[] control, short nextDirection, short fixedIndex) {
        final short areaId = control[2];
        // Keeps the first room that reaches the greatest depth; onEnter attaches the exit
        // behind it.
        if (control[3] > control[4]) {
            control[4] = control[3];
            control[5] = areaId;
        }
        // Spawns this room's entries, which applyAreaProperties then reads and removes.
        spawnObjects(findSpawnsInRect(areaRects[ids[areaId]][0], areaRects[ids[areaId]][1],
                                     areaRects[ids[areaId]][2], areaRects[ids[areaId]][3]),
                     true);
        applyAreaProperties(ids[areaId]);
        
        // Collect the four door sprites of the area
        Sprite[] linkSprites = table.objectLists[0];
        // The last four sprites of list 0 are taken as this room's doors and removed. Each gives
        // its direction and tile.
        short[][] links = new short[4][3];
        for (int i = links.length - 1; i >= 0; i--) {
            final int index = linkSprites.length - i - 1;
            links[i][0] = linkSprites[index].facing;
            links[i][1] = (short)(linkSprites[index].posX / 16);
            links[i][2] = (short)(linkSprites[index].posY / 16);
            table.removeSprite(linkSprites[index].listIndex, linkSprites[index]);
           
            // Every room except the first of the maze, and also the exit room, gets the flag of
            // the door it was entered through. The door facing that way is linked to the parent
            // door just added, at mapLinks.length - 1.
            if (fixedIndex == 0 && areaId > 0 || fixedIndex > 0 && areaId == fixedIndex) {
                switch (nextDirection) {
                case 0:
                    mapAreas[areaId][3] |= 1;
                    break;
                case 1:
                    mapAreas[areaId][3] |= 2;
                    break;
                case 2:
                    mapAreas[areaId][3] |= 4;
                    break;
                case 3:
                    mapAreas[areaId][3] |= 8;
                    break;
                default:
                    break;
                }
                
                if (links[i][0] == nextDirection) {
                    addAreaLink(links[i][1], links[i][2], 
                            ids[areaId], nextDirection, (short)(mapLinks.length - 1));
                }
            }
        }

        // Create rooms according to the given data
        int size = 0;
        if (control[0] > 0) {
            int roll;
            // Room count: 0 with 30 percent only while branches are open, else 1; 1 with 30
            // percent; 2 with 30 percent; 3 with 10 percent. Without open branches at least one
            // room is tried while rooms remain.
            if ((roll = GameUtils.randomInRange(0, 9)) < 3 && control[1] > 0) {
                size = 0;
            } else if (roll < 6) {
                size = 1;
            } else if (roll < 9) {
                size = 2;
            } else if (roll < 10) {
                size = 3;
            }

            // Collect the directions already used by neighbours
            int[] usedDirections = new int[]{nextDirection};
            // Directions already taken are the door the room was entered by and any neighbour on
            // an adjacent grid cell (0 = y + 1, 1 = x + 1, 2 = y - 1, 3 = x - 1).
            for (int i = 0; i < areaLinks.length; i++) {
                if (areaId == i)
                    continue;

                if (areaLinks[areaId][1] == areaLinks[i][1]
                    && areaLinks[areaId][2] + 1 == areaLinks[i][2]) {
                    (usedDirections = GameUtils.resizeIntArray(usedDirections,
                            usedDirections.length, 1))[usedDirections.length - 1] = 0;
                } else if (areaLinks[areaId][1] + 1 == areaLinks[i][1]
                           && areaLinks[areaId][2] == areaLinks[i][2]) {
                    (usedDirections = GameUtils.resizeIntArray(usedDirections,
                            usedDirections.length, 1))[usedDirections.length - 1] = 1;
                } else if (areaLinks[areaId][1] == areaLinks[i][1]
                           && areaLinks[areaId][2] - 1 == areaLinks[i][2]) {
                    (usedDirections = GameUtils.resizeIntArray(usedDirections,
                            usedDirections.length, 1))[usedDirections.length - 1] = 2;
                } else if (areaLinks[areaId][1] - 1 == areaLinks[i][1]
                           && areaLinks[areaId][2] == areaLinks[i][2]) {
                    (usedDirections = GameUtils.resizeIntArray(usedDirections,
                            usedDirections.length, 1))[usedDirections.length - 1] = 3;
                }
            }

            // Remove the duplicate directions
            for (int i = usedDirections.length - 1; i >= 0; i--) {
                // Duplicates are removed because pickRandomIds expects distinct taken ids.
                for (int s2 = i - 1; s2 >= 0; s2--) {
                    if (usedDirections[i] == usedDirections[s2]) {
                        usedDirections = GameUtils.resizeIntArray(usedDirections, i, -1);
                        --i;
                    }
                }
            }

            // Pick the direction(s) to create the rooms
            byte created = (byte)Math.min(size,
                                          Math.min(4 - usedDirections.length,
                                                   control[0]));

            // e.g. size 2, with directions {2, 1} taken and one room left, gives 1 room.
            short[] directions = pickRandomIds(0, 3, created, usedDirections);

            // The new rooms take the next free indices, one after the other: every room placed
            // so far holds one of 0 to areaLinks.length - control[0] - 1.
            final int first = areaLinks.length - control[0];
            // Rooms left go down and open branches go up by the number made. Each branch is closed
            // again when its room is linked.
            control[0] -= created;
            control[1] += created;

            // Set the grid positions of the new rooms
            for (int i = 0; i < created; i++) {
                // The new rooms' grid cells are written before recursing, so deeper rooms treat
                // them as occupied.
                final int adjacent = fixedIndex > 0 ? fixedIndex : first + i;
                switch (directions[i]) {
                case 0:
                    areaLinks[adjacent][1] = areaLinks[areaId][1];
                    areaLinks[adjacent][2] = (short)(areaLinks[areaId][2] + 1);
                    break;
                case 1:
                    areaLinks[adjacent][1] = (short)(areaLinks[areaId][1] + 1);
                    areaLinks[adjacent][2] = areaLinks[areaId][2];
                    break;
                case 2:
                    areaLinks[adjacent][1] = areaLinks[areaId][1];
                    areaLinks[adjacent][2] = (short)(areaLinks[areaId][2] - 1);
                    break;
                case 3:
                    areaLinks[adjacent][1] = (short)(areaLinks[areaId][1] - 1);
                    areaLinks[adjacent][2] = areaLinks[areaId][2];
                    break;
                default:
                    break;
                }
            }

            new StringBuffer("\u672a\u5206\u914d\u533a\u57df\u6570~~").append(control[0])
                    .append("~~\u5206\u652f\u6570~~").append(control[1])
                    .append("~~\u95e8~~").append(created).toString();

            // Link the new rooms with the current one
            for (int i = 0; i < created; i++) {
                for (int s2 = 0; s2 < links.length; s2++) {
                    if (links[s2][0] != directions[i])
                        continue;
                    
                    control[1]--;

                    // This door becomes link L pointing at L + 1, which is the child's entry link,
                    // added first in the call below.
                    addAreaLink(links[s2][1], links[s2][2],
                                ids[areaId], directions[i], (short)(mapLinks.length + 1));
                    // The child is entered from the opposite side: directions 0 and 2 swap, as do
                    // 1 and 3.
                    int entryDirection = 2;
                    // The index given to this room above, or the fixed exit index when fixedIndex
                    // is set.
                    control[2] = (short)(first + i);
                    
                    if (fixedIndex > 0)
                        control[2] = fixedIndex;
                    
                    // Depth goes up for the call and back down at its end. The same control array
                    // comes back, so counters carry over to the next sibling.
                    control[3]++;
                    switch (directions[i]) {
                    case 0:
                        entryDirection = 2;
                        mapAreas[areaId][3] |= 1;
                        mapAreas[control[2]][1] = mapAreas[areaId][1];
                        mapAreas[control[2]][2] = (short)(mapAreas[areaId][2] + 1);
                        break;
                    case 1:
                        entryDirection = 3;
                        mapAreas[areaId][3] |= 2;
                        mapAreas[control[2]][1] = (short)(mapAreas[areaId][1] + 1);
                        mapAreas[control[2]][2] = mapAreas[areaId][2];
                        break;
                    case 2:
                        entryDirection = 0;
                        mapAreas[areaId][3] |= 4;
                        mapAreas[control[2]][1] = mapAreas[areaId][1];
                        mapAreas[control[2]][2] = (short)(mapAreas[areaId][2] - 1);
                        break;
                    case 3:
                        entryDirection = 1;
                        mapAreas[areaId][3] |= 8;
                        mapAreas[control[2]][1] = (short)(mapAreas[areaId][1] - 1);
                        mapAreas[control[2]][2] = mapAreas[areaId][2];
                        break;
                    default:
                        break;
                    }
                    
                    // Make the recursive call
                    control = expandArea(ids, control, (short)entryDirection, fixedIndex);
                }
            }
        }
        
        --control[3];
        return control;
    }
    
    /**
     * Computes the mini-map offset.
     */
    private void computeMapOffset() {
        short left = 0;
        short right = 0;
        short up = 0;
        
        // The first room sits at grid (0, 0), so the bounds start at 0 and the loop starts at 1.
        // The map is right-aligned with its top at y 0, e.g. screen 240, left -2, right 1 and top
        // -3 give offsets 220 and 30, with cells spanning x 200 to 240.
        for (int i = 1; i < mapAreas.length; i++) {
            if (mapAreas[i][1] < left)
                left = mapAreas[i][1];
            else if (mapAreas[i][1] > right)
                right = mapAreas[i][1];
            if (mapAreas[i][2] < up)
                up = mapAreas[i][2];
        }

        final int mapX = (right - left) * 10;
        mapOffsetX = screenWidth - mapX - (left + 1) * 10;
        mapOffsetY = -up * 10;
    }
    
    /**
     * Applies the properties stored in the area entries.
     * @param areaId the area id being applied
     */
    private void applyAreaProperties(short areaId) {
        // Every sprite in list 5 is removed after reading, whatever its kind. Values come from the
        // variant byte, masked with 0xff to drop the sign.
        for (int i = table.objectLists[5].length - 1;
            i >= 0; i--) {
            final Sprite spawn = table.objectLists[5][i];
            switch (spawn.typeId) {
            case 8:
                // The kill counter is twice the byte, from 0 to 510.
                enemyHealth[areaId] = (spawn.variant & 0xff) << 1;
                break;
                
            case 21:
                // Bit 0 chooses the unit type named in the entry message, and bits 1 to 7 the
                // count.
                SkillTable.areaRequirements[areaId][0]
                    = (short)(spawn.variant & 1);
                SkillTable.areaRequirements[areaId][1]
                    = (short)((spawn.variant & 0xff) >> 1);
                break;
                
            case 22:
                // Bits 0 to 1 give the spawn mode of spawnNextWave, and bits 2 to 7 its parameter
                // (0 to 63).
                areaTriggers[areaId][0] = (byte)(spawn.variant & 3);
                areaTriggers[areaId][1]
                    = (byte)((spawn.variant & 0xff) >> 2);
                break;
                
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                {
                    final int unit = spawn.typeId - 23;
                    // The low nibble is the count for wave 0 and the high nibble for wave 1, e.g.
                    // 0x37 gives 7 and 3.
                    waveCounts[areaId][0][unit]
                        = (byte)(spawn.variant & 0xf);
                    waveCounts[areaId][1][unit]
                        = (byte)((spawn.variant & 0xff) >> 4);
                    break;
                }
                
            case 29:
            case 30:
            case 31:
                {
                    // Captains use the same split for batches 0 and 1, for units 0 to 2 only.
                    final int unit = spawn.typeId - 29;
                    spawnSchedule[areaId][0][unit]
                        = (byte)(spawn.variant & 0xf);
                    spawnSchedule[areaId][1][unit]
                        = (byte)((spawn.variant & 0xff) >> 4);
                    break;
                }
                
            default:
                break;
            }
            
            // Remove the current entry after it is processed
            table.removeSprite(5, spawn);
        }
    }
    
    /**
     * Opens the reward dialog when the hero earned a gem.
     */
    private void showRewardDialog() {
        // Opens once per award; the dialog clears attribute 59 when it closes.
        if (hero.vars[59] > 0 && gemAnim == null) {
            gemText = "\u83b7\u5f97 ";
            GameUtils.loadResourceTable("/playString.pak");
            gemText += GameUtils.splitBytesToLines(GameUtils.getResource(1),
                                             '\n')[hero.vars[59] - 1];
            GameUtils.clearResources();
            gemText += " \u5b9d\u77f3";
                    
            // gemAnim slots: 0 phase, 1 to 4 x, y, width and height, 5 and 6 the full size, 7 and
            // 8 steps of 1/5 width and 1/6 height, 9 the hold timer. The width is at least half
            // the screen.
            gemAnim = new int[10];
            gemAnim[0] = 0;
            GameUtils.setFontSize(0);
            gemAnim[5] = Math.max(screenWidth >> 1,
                    GameUtils.getStringWidth(gemText + "\u7a7a\u4e24\u683c"));
            gemAnim[6] = GameUtils.fontHeight << 1;
            gemAnim[7] = gemAnim[5] / 5;
            gemAnim[8] = gemAnim[6] / 6;
            gemAnim[1] = (screenWidth >> 1) - (gemAnim[7] >> 1);
            gemAnim[2] = (screenHeight >> 1) - (gemAnim[8] >> 1);
            gemAnim[3] = gemAnim[7];
            gemAnim[4] = gemAnim[8];
        }
    }
    
    /**
     * Animates the reward dialog.
     */
    private void animateRewardDialog() {
        if (gemAnim == null)
            return;
        
        // Phase 0 grows around the centre, phase 1 holds for 21 frames, and phase 2 shrinks and
        // then frees the dialog.
        switch (gemAnim[0]) {
        case 0: // Show
            if (gemAnim[3] < gemAnim[5]) {
                gemAnim[3] += gemAnim[7];
                gemAnim[1] -= gemAnim[7] >> 1;
                
                if (gemAnim[3] > gemAnim[5]) {
                    gemAnim[3] = gemAnim[5];
                    gemAnim[1] = screenWidth - gemAnim[5] >> 1;
                }
            }
            
            if (gemAnim[4] < gemAnim[6]) {
                gemAnim[4] += gemAnim[8];
                gemAnim[2] -= gemAnim[8] >> 1;
                
                if (gemAnim[4] > gemAnim[6]) {
                    gemAnim[4] = gemAnim[6];
                    gemAnim[2] = screenHeight - gemAnim[6] >> 1;
                }
            }
            
            if (gemAnim[3] == gemAnim[5] && gemAnim[4] == gemAnim[6]) {
                gemAnim[0] = 1;
                return;
            }
            break;
            
        case 1: // Display
            if (++gemAnim[9] > 20) {
                gemAnim[9] = 0;
                gemAnim[0] = 2;
                return;
            }
            break;
            
        case 2: // Hide
            if (gemAnim[3] > 0) {
                gemAnim[3] -= gemAnim[7];
                gemAnim[1] += gemAnim[7] >> 1;
                
                if (gemAnim[3] < 0) {
                    gemAnim[3] = 0;
                    gemAnim[1] = screenWidth - gemAnim[5] >> 1;
                }
            }
            
            if (gemAnim[4] > 0) {
                gemAnim[4] -= gemAnim[8];
                gemAnim[2] += gemAnim[8] >> 1;
                
                if (gemAnim[4] < 0) {
                    gemAnim[4] = 0;
                    gemAnim[2] = screenHeight - gemAnim[6] >> 1;
                }
            }
            
            if (gemAnim[3] == 0 && gemAnim[4] == 0) {
                gemAnim = null;
                
                hero.vars[59] = 0;
            }
            break;
            
        default:
            break;
        }
    }
    
    /**
     * Make sure the given point is within rectangle.
     * @param x the x point to test
     * @param y the y point to test
     * @param lx the left side of the rectangle
     * @param ty the top side of the rectangle
     * @param rx the right side of the rectangle
     * @param by the bottom side of the rectangle
     * @return the clamped point, or null if it was inside
     */
    private static int[] clampPoint(final int x, final int y, final int lx,
                                    final int ty, final int rx, final int by) {
        // Returns null when nothing changed, so callers skip the move.
        final int[] result = new int[2];
        result[0] = x;
        result[1] = y;
        result[0] = (result[0] < lx) ? lx : (result[0] > rx) ? rx
                                                             : result[0];
        result[1] = (result[1] < ty) ? ty
                                     : (result[1] > by) ? by : result[1];
        
        return (result[0] == x && result[1] == y) ? null : result;
    }
    
    /**
     * Removes a unit from the map and updates the unit counts.
     * @param sprite the sprite to remove
     * @param map the map to remove the sprite from
     */
    public static void removeSprite(Sprite sprite, GameMap map) {
        // Counts change only for option 0. Kinds 32 to 37 with variant 0 lower soldierCount, and
        // any other kind lowers captainCount.
        if (sprite.option == 0) {
            if (sprite.typeId >= 32 && sprite.typeId <= 37) {
                if (sprite.variant == 0)
                    --soldierCount;
                // A kind 37 unit with a child also removes its child's own child and clears both
                // links.
                if (sprite.typeId == 37 &&
                    sprite.linked != null && sprite.linked[0] != null) {
                    Sprite attached = sprite.linked[0].linked[0];
                    sprite.linked[0].linked = null;
                    sprite.linked[0] = null;
                    map.removeSprite(attached.listIndex, attached);
                }
            } else
                --captainCount;
        }
        
        detachSprite(sprite, map);
    }
    
    /**
     * Removes a sprite from the map with any attached sprite.
     * @param sprite the sprite to remove
     * @param map the map to remove the sprite from
     */
    public static void detachSprite(Sprite sprite, GameMap map) {
        if (sprite.partner != null) {
            Sprite attached = sprite.partner;
            // The link is cut both ways before the partner is removed, so neither keeps pointing
            // at a removed sprite.
            if (sprite.partner != null) {
                sprite.partner.partner = null;
                sprite.partner = null;
            }
            
            map.removeSprite(attached.listIndex, attached);
        }
        map.removeSprite(sprite.listIndex, sprite);
    }
    
    /**
     * Fits the view of the camera to the area.
     * @param tile the camera
     * @param areaId the area id
     */
    private void fitCameraToArea(TileLayer tile, int areaId) {
        // The view takes the area size when that is smaller than the screen, and is centred, e.g.
        // a 160-pixel wide area on 240 pixels gives width 160 at x 40.
        tile.setViewSize(Math.min(areaBounds[areaId][2] - areaBounds[areaId][0],
                                  screenWidth),
                         Math.min(areaBounds[areaId][3] - areaBounds[areaId][1],
                                  screenHeight));
        
        // Center the view on the screen
        tile.setPosition(screenWidth - tile.width >> 1,
                     screenHeight - tile.height >> 1);
    }
    
    /**
     * Updates the camera bounds of the current area.
     * @param tile the camera
     */
    private void updateViewBounds(TileLayer tile) {
        short areaId = hero.vars[58];
        // Centring on the top-left and on the bottom-right corner, each clamped, gives the lowest
        // and highest scroll allowed in the area.
        tile.centerOn(areaBounds[areaId][0], areaBounds[areaId][1]);
        clampCamera(tile);
        viewMinX = tile.scrollX;
        viewMinY = tile.scrollY;
        
        tile.centerOn(areaBounds[areaId][2], areaBounds[areaId][3]);
        clampCamera(tile);
        viewMaxX = tile.scrollX;
        viewMaxY = tile.scrollY;
    }
    
    /**
     * Clamps the camera to be within the current area.
     * @param tile the camera
     */
    private void clampCamera(TileLayer tile) {
        final short x = tile.scrollX;
        final short y = tile.scrollY;
        short mx = x;
        short my = y;
        
        final short areaId = hero.vars[58];
        // An area narrower than the screen pins the camera to its left edge; otherwise the camera
        // is kept inside the area. Height works the same way.
        final int areaWidth = areaBounds[areaId][2] - areaBounds[areaId][0];
        final int areaHeight = areaBounds[areaId][3] - areaBounds[areaId][1];
        
        // Check and see if the area is too small to scroll through
        if (areaWidth < screenWidth)
            mx = areaBounds[areaId][0];
        else if (x < areaBounds[areaId][0])
            mx = areaBounds[areaId][0];
        else if (x + screenWidth > areaBounds[areaId][2])
            mx = (short)(areaBounds[areaId][2] - screenWidth);
        
        if (areaHeight < screenHeight)
            my = areaBounds[areaId][1];
        else if (y < areaBounds[areaId][1])
            my = areaBounds[areaId][1];
        else if (y + screenHeight > areaBounds[areaId][3])
            my = (short)(areaBounds[areaId][3] - screenHeight);
        
        // Check if any value was changed
        if (x != mx || y != my)
            tile.scrollTo(mx, my);
    }
    
    /**
     * Sets the movement bounds of the hero in the area.
     * @param sprite the sprite whose frame gives the margins
     * @param stage the current stage
     * @param areaId the area id from where the bounds will be set
     */
    private void setClampBounds(Sprite sprite, int stage, int areaId) {
        final RecordTable records = sprite.hitShapes[sprite.transform][0];
        // The margins come from record 0 of the sprite's current frame.
        clampLeft = (short)(areaBounds[areaId][0] - records.boxX(0));
        clampTop = (short)(areaBounds[areaId][1] + (records.boxY(0) + records.boxHeight(0)));
        clampRight = (short)(areaBounds[areaId][2] - (records.boxX(0) + records.boxWidth(0)));
        clampBottom = (short)(areaBounds[areaId][3] - (records.boxY(0) + records.boxHeight(0)));
        
        // Keep the bounds out of the walls
        final int cx = clampLeft / 16;
        // Moves the top and bottom bounds in by whole tiles while the cell in the left bound's
        // column has pattern 1.
        while (table.getCellPattern(cx, clampTop / 16) == 1)
            clampTop += 16;
        while (table.getCellPattern(cx, clampBottom / 16) == 1)
            clampBottom -= 16;
        
        // Tell the player what must be beaten to leave the area
        if (enemyHealth[areaId] > 0 && (stage + 1) % 4 != 0) {
            (messages = GameUtils.resizeStringArray(messages,
                                                    messages.length, 1))[messages.length - 1] =
                                                        "\u51fb\u7834"
                                                        + String.valueOf(SkillTable.areaRequirements[areaId][1])
                                                        + "\u4e2a"
                                                        + (SkillTable.areaRequirements[areaId][0] == 0 ? "\u58eb\u5175" : "\u7cbe\u82f1")
                                                        + "\u5373\u53ef\u8fdb\u5165\u4e0b\u4e00\u533a\u57df";
        }
    }
    
    /**
     * Animates the message bar.
     */
    private void updateMessageScroll() {
        // States: 0 idle, 1 opening, 2 scrolling in, 3 holding for 31 frames, 4 scrolling out, 5
        // closing.
        switch (msgState) {
        case 0:
            if (messages.length > 0) {
                msgState = 1;
                return;
            }
            break;
        case 1: // Open the bar
            // Opens and closes in quarter steps, e.g. msgHeight 24 takes four frames of 6.
            msgVisibleHeight += msgHeight >> 2;
            if (msgVisibleHeight >= msgHeight) {
                msgVisibleHeight = msgHeight;
                msgTextX = screenWidth;
                msgState = 2;
                return;
            }
            break;
        case 2: // Scroll the text into the center
            {
                final int centerX = screenWidth - GameUtils.getStringWidth(messages[messages.length - 1]) >> 1;
                // The text moves an eighth of the screen per frame, e.g. 30 pixels on 240.
                msgTextX -= messageSpeed;
                if (msgTextX <= centerX) {
                    msgTextX = centerX;
                    msgState = 3;
                    return;
                }
            }
            break;
        case 3: // Hold the text
            if (++msgTimer > 30) {
                msgState = 4;
                msgTimer = 0;
                return;
            }
            break;
        case 4: // Scroll the text out
            {
                final int endX = -GameUtils.getStringWidth(messages[messages.length - 1]);
                msgTextX -= messageSpeed;
                if (msgTextX < endX) {
                    // The last message is removed once it has left. If more remain, the next
                    // enters from the right; messages are appended at the end, so the newest is
                    // shown first.
                    if ((messages = GameUtils.resizeStringArray(messages, messages.length - 1, -1)).length > 0) {
                        msgState = 2;
                        msgTextX = screenWidth;
                        return;
                    }
                    msgState = 5;
                    return;
                }
            }
            break;
        case 5: // Close the bar
            msgVisibleHeight -= msgHeight >> 2;
            if (msgVisibleHeight <= 0) {
                msgVisibleHeight = 0;
                msgState = 0;
            }
            break;
        default:
            break;
        }
    }
}
