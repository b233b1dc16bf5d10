/*
 * Runs a MIDP game: a frame loop in update takes a snapshot of the key and pointer masks gathered
 * by the UI-thread callbacks, builds or re-enters the current screen, then repaints and sleeps for
 * the rest of frameDelay. paint draws either a loading bar, which a second thread eases toward
 * GameUtils.state, or the current screen plus button sprites and a covering or uncovering
 * transition overlay. Two stores of int, short, byte and string slots are serialized into records
 * through GameUtils, with a header of slot counts. A menu state machine (enterMenu, then
 * updateMenu and renderMenu each frame) lays out icon sprites and animates their scrolling.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * 主游戏画布，负责屏幕切换、输入处理、资源加载与渲染。
 * <p>
 * 这里同时维护全局设置存档、运行时输入状态，以及主菜单/加载界面的绘制逻辑。
 */
public final class GameCanvas extends Canvas implements Screen, Runnable, GameConstants {
    /** 屏幕宽度。 */
    public static int screenWidth;
    /** 屏幕高度。 */
    public static int screenHeight;
    /** 帧间隔，单位毫秒。 */
    public static int frameDelay;
    /** 游戏线程是否结束。 */
    private static boolean finished;
    /** 是否暂停交互更新。 */
    public static boolean paused;
    public static boolean enabled;
    /**
     * Slot counts per store, indexed by store number 0 or 1. saveStore writes them as header bytes
     * and loadStore rejects any record whose header differs, so changing a count makes old records
     * fail to load and fall back to resetStore defaults. Since they are read back with readByte,
     * counts above 127 would never match.
     */
    private static short[] intCounts;
    private static short[] shortCounts;
    private static short[] byteCounts;
    private static short[] stringCounts;
    /**
     * Slot values per store; the static block sizes each inner array to exactly the matching count
     * above.
     */
    private static int[][] intValues;
    private static short[][] shortValues;
    private static byte[][] byteValues;
    private static String[][] stringValues;
    /** 当前按住的按键掩码。 */
    private static int heldKeys;
    /**
     * Masks gathered by the key and pointer callbacks since the last frame. They are cleared only
     * when update takes its snapshot, so a press and release that both fall within one frame still
     * show up as pressed and released.
     */
    private static int pressedPending;
    private static int releasedPending;
    /**
     * Set by drags and cleared by presses and releases; the coordinates below always hold the last
     * pointer event's position.
     */
    private static boolean pointerDragging;
    private static int pointerX;
    private static int pointerY;
    /**
     * The snapshot for the current frame, copied from the pending masks in update and read by
     * isPressed, isHeld, isReleased and isActive.
     */
    private static int keysHeld;
    public static int keysPressed;
    private static int keysReleased;
    private static int pointerXFrame;
    /** 当前帧的指针 Y 坐标。 */
    public static int pointerYFrame;
    /** 当前正在运行的单例画布实例。 */
    private static GameCanvas instance;
    /** 当前激活的游戏屏幕对象。 */
    private static Screen currentScreen;
    /**
     * Screen id to build at the start of the next unpaused frame, or -1 for none; it starts at 1
     * so the first frame builds the logo screen.
     */
    private static int nextScreen;
    /**
     * Value to hand to the current screen as screenId before its onEnter call, or -1 for none;
     * queueScreen sets it with no transition.
     */
    private static int queuedScreen;
    /** 当前屏幕编号。 */
    static int screenId;
    static int prevScreenId;
    /**
     * Guards initOnce so the stores and the sound table load only once per run.
     */
    private static boolean firstRun;
    /** 当前设备支持的 alpha 色阶级别。 */
    private static int alphaLevels;
    /**
     * Frame count of each transition type 0..6; startTransition copies the entry into
     * transitionMax.
     */
    private static final byte[] transitionDurations;
    /** 当前转场阶段。 */
    public static int transitionMode;
    /**
     * Transition type: 0..6 pick a drawing style in paint, -1 turns transitions off and -2
     * (transitionRandom) draws a new random type at every start.
     */
    private static int transitionType;
    private static boolean transitionRandom;
    private static byte transitionMax;
    private static byte transitionStep;
    private static int transitionColor;
    /** 是否处于加载界面。 */
    public static boolean loading;
    /**
     * Horizontal margin of the loading tip, one eighth of the screen width (set in sizeChanged).
     */
    private static int loadingX;
    /**
     * Displayed loading percentage 0..100, eased toward GameUtils.state by run; reaching 100 ends
     * the loading screen.
     */
    private static int loadingProgress;
    private static ImageList loadingImages;
    private static TextBlock loadingTip;
    /** 是否绘制悬浮按钮精灵。 */
    public static boolean spritesVisible;
    /**
     * On-screen buttons. paint draws them from the last index to the first, so index 0 ends up on
     * top; menu code also uses item ids directly as indices here.
     */
    private static ButtonIcon[] sprites;
    /** 各菜单页对应的入口项。 */
    private static byte[] bankEntryItems;
    /**
     * Item ids shown in each menu bank; an item id is also the index of its icon sprite, whose
     * kind is the negated id. A null row is a bank that cannot be opened.
     */
    private static byte[][] menuItems;
    /**
     * The bank the menu opened on; closing this bank ends the menu instead of returning to a
     * parent.
     */
    private static byte menuType;
    public static String title;
    private static TextBlock activeLabel;
    /** 当前显示的菜单页索引。 */
    private static byte menuBank;
    /**
     * Cursor position within menuBank; the Target pair is where state 4 moves the menu once its
     * closing animation ends.
     */
    private static byte menuCursor;
    private static byte menuTargetBank;
    private static byte menuTargetCursor;
    /** 菜单状态机当前阶段。 */
    public static byte state;
    /**
     * State to enter at the start of the next updateMenu call, or -1 for none; this lets a state's
     * setup run once before its per-frame code.
     */
    private static byte pendingState;
    /**
     * Set when a menu item changes store 0, so the store is saved once when the bank is closed
     * rather than on every change.
     */
    private static boolean settingsUnsaved;
    private static String[] menuLabels;
    /**
     * Menu layout in pixels: items are stacked upward from menuBottom, itemSpacing apart, and
     * scrollCurrent eases toward scrollTarget to move the arrows onto the selected item.
     */
    private static int menuX;
    private static int menuBottom;
    private static int itemSpacing;
    private static int scrollCurrent;
    private static int scrollTarget;
    private static int itemHeight;
    private static int auxCounter;
    private static int auxMinimum;
    private static int auxRate;

    /**
     * Zeroes every slot of the store (strings become empty) and then writes the defaults. In store
     * 0, byte 0 becomes 2, which initOnce turns into volume 66 (2*100/3), and byte 3 becomes 1. In
     * store 1, byte 1 becomes 1, as do bytes 3, 12, 21, 30 and 39 (i*9+3 for i = 0..4). Shorts 0,
     * 4..7 become 1, short 2 becomes 300, shorts 8..23 become 2, and int 0 becomes 50000.
     */
    public static void resetStore(int which) {
        for (int i = 0; i < intCounts[which]; i++) {
            intValues[which][i] = 0;
        }
        for (int i = 0; i < shortCounts[which]; i++) {
            shortValues[which][i] = 0;
        }
        for (int i = 0; i < byteCounts[which]; i++) {
            byteValues[which][i] = 0;
        }
        for (int i = 0; i < stringCounts[which]; i++) {
            stringValues[which][i] = "";
        }
        switch (which) {
            case 0:
                setByteValue(0, 2);
                setByteFlag(0, 3, 1);
                break;
            case 1:
                setByteFlag(1, 1, 1);
                for (int i = 0; i < 5; i++) {
                    setByteFlag(1, (i * 9) + 3, 1);
                }
                setShortValue(1, 0, 1);
                setShortValue(1, 2, 300);
                setShortValue(1, 4, 1);
                setShortValue(1, 5, 1);
                setShortValue(1, 6, 1);
                setShortValue(1, 7, 1);
                for (int i = 8; i < 24; i++) {
                    setShortValue(1, i, 2);
                }
                setIntValue(1, 0, 50000);
                break;
        }
    }

    /**
     * Fills the store from its record and reports success. It returns false when there is no
     * record, when any of the four header counts differs from this build's counts, or when reading
     * fails, for example on a truncated record. A failure partway through can leave some slots
     * overwritten, which is why callers follow a false result with resetStore.
     */
    private static boolean loadStore(int which) {
        byte[] data = GameUtils.readRecord(which);
        if (data == null) {
            return false;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // The header check must come first: with a different count, every later value would be
            // read from the wrong offset.
            if (intCounts[which] != dis.readByte()) {
                System.out.println("Int型存档个数错误，读取存档失败");
                dis.close();
                return false;
            }
            if (shortCounts[which] != dis.readByte()) {
                System.out.println("short型存档个数错误，读取存档失败");
                dis.close();
                return false;
            }
            if (byteCounts[which] != dis.readByte()) {
                System.out.println("byte型存档个数错误，读取存档失败");
                dis.close();
                return false;
            }
            if (stringCounts[which] != dis.readByte()) {
                System.out.println("string型存档个数错误，读取存档失败");
                dis.close();
                return false;
            }
            for (int i = 0; i < intCounts[which]; i++) {
                intValues[which][i] = dis.readInt();
            }
            for (int i = 0; i < shortCounts[which]; i++) {
                shortValues[which][i] = dis.readShort();
            }
            for (int i = 0; i < byteCounts[which]; i++) {
                byteValues[which][i] = dis.readByte();
            }
            for (int i = 0; i < stringCounts[which]; i++) {
                stringValues[which][i] = dis.readUTF();
            }
            dis.close();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Writes the store in the layout loadStore expects: four count bytes, then all ints, shorts,
     * bytes and modified-UTF strings, in that order. Both methods must change together. On an
     * IOException nothing is written and the error is dropped.
     */
    public static void saveStore(int i) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(intCounts[i]);
            dos.writeByte(shortCounts[i]);
            dos.writeByte(byteCounts[i]);
            dos.writeByte(stringCounts[i]);
            for (int j = 0; j < intCounts[i]; j++) {
                dos.writeInt(intValues[i][j]);
            }
            for (int j = 0; j < shortCounts[i]; j++) {
                dos.writeShort(shortValues[i][j]);
            }
            for (int j = 0; j < byteCounts[i]; j++) {
                dos.writeByte(byteValues[i][j]);
            }
            for (int j = 0; j < stringCounts[i]; j++) {
                dos.writeUTF(stringValues[i][j]);
            }
            dos.close();
            byte[] record = baos.toByteArray();
            baos.close();
            GameUtils.writeRecord(i, record);
        } catch (IOException e) {
        }
    }

    public static int getIntValue(int which, int idx) {
        return intValues[which][idx];
    }

    public static void setIntValue(int which, int idx, int value) {
        intValues[which][idx] = value;
    }

    static {
        // 66 ms per frame gives about 15 frames per second; update restores this value every time
        // it builds a screen.
        frameDelay = 66;
        // Each count here must match the length of the inner array built below it, or the loops in
        // the store methods step past an array's end.
        intCounts = new short[]{13, 3};
        shortCounts = new short[]{0, 25};
        byteCounts = new short[]{4, GameConstants.BYTE_SLOT_COUNT};
        stringCounts = new short[]{12, 0};
        intValues = new int[][]{new int[13], new int[3]};
        shortValues = new short[][]{new short[0], new short[25]};
        byteValues = new byte[][]{new byte[4], new byte[GameConstants.BYTE_SLOT_COUNT]};
        stringValues = new String[][]{new String[12], new String[0]};
        nextScreen = 1;
        firstRun = true;
        // Seven entries, one per transition type 0..6; startTransition indexes this directly with
        // transitionType.
        transitionDurations = new byte[]{8, 10, 10, 8, 8, 16, 16};
        transitionType = 3;
        transitionRandom = false;
        // 0xFF000000, opaque black in ARGB; transition type 3 replaces the top byte with its own
        // alpha.
        transitionColor = -16777216;
        spritesVisible = true;
        sprites = new ButtonIcon[0];
        // Bank 1 is opened by choosing item 7. Banks 0 and 2 hold -1, which matches no item id, so
        // they can only be the bank the menu opens on.
        bankEntryItems = new byte[]{-1, 7, -1};
        auxCounter = 0;
        auxMinimum = -7680;
        auxRate = 9600;
    }

    /**
     * Writes into store 1 whatever which is; the value is cut to 16 bits by the cast.
     */
    private static void setShortValue(int which, int idx, int value) {
        shortValues[1][idx] = (short) value;
    }

    /**
     * Stores 1 in the slot; the value argument is not read.
     */
    private static void setByteFlag(int store, int index, int value) {
        byteValues[store][index] = 1;
    }

    public static String getStringValue(int which, int idx) {
        return stringValues[which][idx];
    }

    public static void setStringValue(int which, int idx, String value) {
        stringValues[which][idx] = value;
    }

    public static byte getByteValue(int idx) {
        return byteValues[0][idx];
    }

    public static void setByteValue(int idx, int value) {
        byteValues[0][idx] = (byte) value;
    }

    public static int getStoreInt(int idx) {
        return intValues[1][idx];
    }

    public static void setStoreInt(int idx, int value) {
        intValues[1][idx] = value;
    }

    public static short getStoreShort(int idx) {
        return shortValues[1][idx];
    }

    public static void setStoreShort(int idx, int value) {
        shortValues[1][idx] = (short) value;
    }

    public static byte getStoreByte(int idx) {
        return byteValues[1][idx];
    }

    public static void setStoreByte(int idx, int value) {
        byteValues[1][idx] = (byte) value;
    }

    /**
     * Maps a MIDP key code to a bit mask. The digit codes 48..57 get bits 0..9, '#' (35) bit 10
     * and '*' (42) bit 11; the other listed codes get bits 12..26, several codes sharing one bit,
     * and -8 sets two bits (26 and 21). Any unknown code yields bit 31, which only masks including
     * bit 31, such as the -1 set by setPaused, will match. Bit 27 is kept for the pointer.
     */
    private static final int keyMask(int i) {
        switch (i) {
            case -50:
                return 4194304;
            case -31:
                return 67108864;
            case -30:
            case -9:
                return 33554432;
            case -23:
            case 23:
                return 8388608;
            case -22:
            case -7:
            case 22:
                return 131072;
            case -21:
            case -6:
            case 21:
                return 65536;
            case -20:
            case -5:
            case 20:
                return 262144;
            case -12:
                return 16777216;
            case -11:
                return 1048576;
            case -10:
            case 10:
                return 524288;
            case -8:
                return 69206016;
            case -4:
            case 5:
                return 32768;
            case -3:
            case 2:
                return 16384;
            case -2:
            case 6:
                return 8192;
            case -1:
            case 1:
                return 4096;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return Integer.MIN_VALUE;
        }
    }

    /**
     * Synchronized with the snapshot block in update, so a press is never lost between copying and
     * clearing the pending masks.
     */
    protected final synchronized void keyPressed(int i) {
        int mask = keyMask(i);
        pressedPending |= mask;
        heldKeys |= mask;
    }

    protected final synchronized void keyReleased(int i) {
        int mask = keyMask(i);
        releasedPending |= mask;
        heldKeys &= ~mask;
    }

    /**
     * The pointer is handled as a key with bit 27 (134217728), so isPressed(134217728) and
     * isPointerIn report a tap in the frame it happened.
     */
    protected final synchronized void pointerPressed(int i, int i2) {
        pressedPending |= 134217728;
        heldKeys |= 134217728;
        pointerDragging = false;
        pointerX = i;
        pointerY = i2;
    }

    protected final synchronized void pointerReleased(int i, int i2) {
        releasedPending |= 134217728;
        // -134217729 is ~134217728, which clears only the pointer bit from the held mask.
        heldKeys &= -134217729;
        pointerDragging = false;
        pointerX = i;
        pointerY = i2;
    }

    /**
     * Not synchronized and leaves the masks alone; a drag only moves the coordinates the next
     * snapshot takes.
     */
    protected final void pointerDragged(int i, int i2) {
        pointerDragging = true;
        pointerX = i;
        pointerY = i2;
    }

    /**
     * Drops both the frame snapshot and everything pending, so input from before the call never
     * reaches the next frame.
     */
    static final void clearInputs() {
        keysPressed = 0;
        keysHeld = 0;
        keysReleased = 0;
        pointerDragging = false;
        pressedPending = 0;
        heldKeys = 0;
        releasedPending = 0;
    }

    public static final boolean isPressed(int i) {
        return (keysPressed & i) != 0;
    }

    public static final boolean isReleased(int i) {
        return (keysReleased & i) != 0;
    }

    public static final boolean isHeld(int i) {
        return (keysHeld & i) != 0;
    }

    /**
     * True in the press frame as well as while held, because the pressed mask is checked alongside
     * the held mask.
     */
    public static final boolean isActive(int i) {
        return ((keysPressed | keysHeld) & i) != 0;
    }

    /**
     * Uses the frame snapshot of the coordinates and needs a pointer press in this frame; a drag
     * or a held pointer never counts.
     */
    public static final boolean isPointerIn(int x, int y, int width, int height) {
        return isPressed(134217728) && GameUtils.isPointInRectSize(pointerXFrame, pointerYFrame, x, y, width, height);
    }

    public GameCanvas() {

        // startLoading relies on this instance to start the loader thread and repaint, so the
        // canvas must be built before any loading starts.
        instance = this;
    }

    /**
     * The canvas itself is never the current screen content; these empty bodies only satisfy
     * Screen.
     */
    public final void onEnter() {
    }

    public final void render(Graphics graphics) {
    }

    /**
     * Shows the loading screen, then loads both stores and the sound table, adding 2+2+2+10+10 =
     * 26 to GameUtils.state on the way. The loading screen stays until other code raises
     * GameUtils.state to 100; enterMenu does this, for example.
     */
    private static void initOnce() {
        if (firstRun) {
            firstRun = false;
            startLoading();
            GameUtils.state += 2;
            if (!loadStore(0)) {
                resetStore(0);
            }
            // Int 0 of store 0 goes up by one on each run and is saved right away.
            intValues[0][0] = intValues[0][0] + 1;
            // Keeps byte 0 within 0..3: a stored 7 gives clamp(15, 8, 11) - 8 = 3, and a stored -2
            // gives clamp(6, 8, 11) - 8 = 0.
            setByteValue(0, GameUtils.clamp(byteValues[0][0] + 8, 8, 11) - 8);
            saveStore(0);
            GameUtils.state += 2;
            if (!loadStore(1)) {
                resetStore(1);
                // Store 1 is written back only when fresh defaults were made; a loaded store 1 is
                // left as it is.
                saveStore(1);
            }
            GameUtils.state += 2;
            GameUtils.loadResourceTable("/sound.pak");
            for (int i4 = 0; i4 < 2; i4++) {
                GameUtils.state += 10;
                Sound.setChannelEnabled(i4, 1);
            }
            // Levels 0..3 give volumes 0, 33, 66 and 100, the same values the menu's volume items
            // set.
            Sound.setVolume((byteValues[0][0] * 100) / 3);
            GameUtils.clearResources();
        }
    }

    /**
     * Sizes only grow, so a later, smaller size report never shrinks the drawing area. For
     * example, a width of 240 gives a loading margin of 30.
     */
    protected final synchronized void sizeChanged(int width, int height) {
        screenWidth = Math.max(screenWidth, width);
        screenHeight = Math.max(screenHeight, height);
        loadingX = screenWidth >> 3;
    }

    /**
     * On resume, input is cleared and every released bit is set (-1), so any isReleased check made
     * before the next frame's snapshot reports true; nothing held across the pause carries over.
     */
    public static final void setPaused(boolean z) {
        if (paused == z) {
            return;
        }
        if (!z) {
            clearInputs();
            keysReleased = -1;
        }
        paused = z;
    }

    public static final void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * 游戏主循环，负责输入采样、屏幕切换和节奏控制。
     */
    public final void update() {

        // Makes this canvas the shown display and full screen before the loop, so getWidth and
        // getHeight below give the full-screen size.
        Display.getDisplay(GameUtils.midlet).setCurrent(this);
        setFullScreenMode(true);
        alphaLevels = Display.getDisplay(GameUtils.midlet).numAlphaLevels();
        new StringBuffer().append("numAlphaLevels:").append(alphaLevels).toString();
        sizeChanged(getWidth(), getHeight());
        try {
            while (!finished) {
                long prev = System.currentTimeMillis();
                // While a transition runs or the loading screen shows, all input is thrown away,
                // pending masks included, so presses made then never reach a screen.
                if (transitionMode != 0 || loading) {
                    clearInputs();
                } else synchronized (this) {
                    // The UI thread's key and pointer handlers wait while the masks are taken
                    // and cleared, so no press falls between the two.
                    keysPressed = pressedPending;
                    keysHeld = heldKeys;
                    keysReleased = releasedPending;
                    pointerXFrame = pointerX;
                    pointerYFrame = pointerY;
                    pressedPending = 0;
                    releasedPending = 0;
                }
                // Screen logic is skipped while the screen is being covered (mode 2) and during
                // loading; while uncovering (mode 1), the new screen already updates.
                if (!(transitionMode == 2 || loading)) {
                    // Building a new screen first drops the old one's menu, sprites, font size and
                    // frame delay, so each screen starts from the same defaults.
                    if (nextScreen >= 0) {
                        currentScreen = null;
                        menuItems = null;
                        sprites = new ButtonIcon[0];
                        GameUtils.setFontSize(8);
                        frameDelay = 66;
                        // The logo screen is built before initOnce, so it appears before the
                        // stores and sound are loaded.
                        if (nextScreen != 1) {
                            initOnce();
                        }
                        screenId = -1;
                        switch (nextScreen) {
                            case 1:
                                currentScreen = new LogoScreen();
                                break;
                            case 2:
                                currentScreen = new CoverScreen();
                                break;
                            case 4:
                                currentScreen = new HighScoreScreen();
                                break;
                            case 6:
                                currentScreen = new BattleScreen();
                                break;
                            case 10:
                                currentScreen = new StageScreen();
                                break;
                            case 11:
                                break;
                            // An unknown id ends the game: finished makes the loop exit right
                            // after continue, then sound is released.
                            default:
                                finished = true;
                                startTransition(2);
                                continue;
                        }
                        nextScreen = -1;
                    }
                    // gotoScreen queues 0, so a freshly built screen gets onEnter with screenId 0;
                    // changeScreen re-enters the same screen with a new id, and prevScreenId keeps
                    // the one before.
                    if (queuedScreen >= 0) {
                        prevScreenId = screenId;
                        screenId = queuedScreen;
                        queuedScreen = -1;
                        currentScreen.onEnter();
                    }
                    currentScreen.update();
                }
                // serviceRepaints blocks until paint finishes, so the frame time measured below
                // includes drawing, and transitions advance one step per loop.
                repaint();
                serviceRepaints();
                GameUtils.frame++;
                long now = System.currentTimeMillis();
                long delay = now - prev;
                // Sleeps off the rest of the frame: a 20 ms frame with a 66 ms delay sleeps 46 ms.
                // A slow frame only yields, so the game slows down rather than skipping frames.
                if (delay < frameDelay) {
                    Thread.sleep(frameDelay - delay);
                } else {
                    Thread.yield();
                }
            }
            // Reached only when the loop ends normally; any exception, such as an interrupted
            // sleep, ends the loop through the empty catch without this call.
            Sound.release();
        } catch (Exception e) {
        }
    }

    /**
     * -1 turns transitions off and -2 picks a random type at every start; any other value is used
     * directly as an index into transitionDurations.
     */
    public static final void setTransitionType(int type) {
        transitionRandom = type == -2;
        transitionType = type;
    }

    /**
     * Mode 2 covers the screen and mode 1 uncovers it. paint advances transitionStep once per
     * frame; when a cover reaches transitionMax, paint calls this again with mode 1. A random type
     * is drawn anew for that call, so the cover and the uncover can look different.
     */
    private static final void startTransition(int mode) {
        if (transitionType == -1) {
            transitionMode = 0;
            return;
        }
        transitionMode = mode;
        transitionStep = 0;
        if (transitionRandom) {
            transitionType = GameUtils.randomInRange(0, 6);
        }
        transitionMax = transitionDurations[transitionType];
    }

    /**
     * Builds the new screen only after the cover finishes, because update skips screen logic while
     * transitionMode is 2.
     */
    public static final void gotoScreen(int id) {
        nextScreen = id;
        queuedScreen = 0;
        startTransition(2);
    }

    public static final void queueScreen(int id) {
        queuedScreen = id;
    }

    /**
     * Same screen, new screenId: onEnter runs once the cover has finished.
     */
    public static final void changeScreen(int id) {
        queuedScreen = id;
        startTransition(2);
    }

    /**
     * Loads the two loading-screen images and one tip line from /loading.pak, resets
     * GameUtils.state and the shown progress to 0, and starts the thread that runs run. The tip is
     * picked from the newline-split lines of resource 2 by randomInRange(0, 17), so that resource
     * needs enough lines for any index it returns.
     */
    public static void startLoading() {
        GameUtils.loadResourceTable("/loading.pak");
        loadingImages = new ImageList();
        for (int i = 0; i < 2; i++) {
            loadingImages.addImage(GameUtils.loadImage(i));
        }
        // The tip is as wide as the screen minus the margin on both sides.
        loadingTip = new TextBlock(0, screenWidth - (loadingX << 1), screenHeight >> 1, -1, -16777216, 0, 0);
        loadingTip.setText(GameUtils.splitBytesToLines(GameUtils.getResource(2), '\n')[GameUtils.randomInRange(0, 17)]);
        GameUtils.clearResources();
        GameUtils.state = 0;
        loadingProgress = 0;
        loading = true;
        new Thread(instance).start();
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Eases the shown progress toward GameUtils.state by a quarter of the gap, at least 1, never
     * passing it. With state 26 from 0 the values go 6, 11, 14, 17, 19, 20 and so on up to 26, and
     * stay there until state reaches 100, which jumps straight to 100 and ends loading.
     */
    public final void run() {
        long prev = System.currentTimeMillis();
        while (loadingProgress < 100) {
            if (GameUtils.state >= 100) {
                loadingProgress = 100;
            } else {
                int prog = loadingProgress;
                prog += Math.max(1, (GameUtils.state - prog) >> 2);
                loadingProgress = prog;
                if (prog > GameUtils.state) {
                    loadingProgress = GameUtils.state;
                }
            }
            repaint();
            serviceRepaints();
            try {
                long now = System.currentTimeMillis() - prev;
                // Sleeps the rest of the frame delay, at least 1 ms, so the bar moves at about the
                // main loop's rate.
                Thread.sleep(Math.max(1L, frameDelay - now));
            } catch (InterruptedException e) {
            }
            prev = System.currentTimeMillis();
        }
        loading = false;
    }

    /**
     * While loading, only the loading screen is drawn. Otherwise the current screen is drawn, then
     * the sprites, then the transition overlay on top of them, and the transition step advances by
     * one.
     */
    public final void paint(Graphics graphics) {
        int w;
        int h;
        graphics.setColor(-16777216);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (loading) {
            fillScreen(graphics, -16777216);
            int cx = (screenWidth - loadingImages.images[0].getWidth()) >> 1;
            int cy = (screenHeight - loadingImages.images[0].getHeight()) >> 1;
            // The fill is inset 8 pixels from each side of the frame image: a 120-pixel frame at
            // 50% shows (104*50)/100 = 52 pixels of the tiled fill image.
            int barW = loadingImages.images[0].getWidth() - 16;
            int visibleW = (barW * loadingProgress) / 100;
            GameUtils.drawImageTransformed(graphics, loadingImages.images[0], cx, cy, 0);
            GameUtils.tileImage(graphics, loadingImages.images[1], cx + 8, cy + 3, visibleW, loadingImages.images[1].getHeight(), 0);
            loadingTip.paint(graphics, loadingX, cy + loadingImages.images[0].getHeight() + 5);
            // paint also ends loading and drops the images once progress reaches 100, in case this
            // frame draws before run's loop sees it.
            if (loadingProgress >= 100) {
                loading = false;
                loadingImages = null;
                loadingTip = null;
                return;
            }
            return;
        }
        if (currentScreen != null) {
            currentScreen.render(graphics);
        }
        if (spritesVisible) {
            for (int i = sprites.length - 1; i >= 0; i--) {
                sprites[i].paint(graphics);
            }
        }
        // Each type first works out t, the step count when covering and max minus step when
        // uncovering, so the covered area grows in mode 2 and shrinks in mode 1.
        if (transitionMode != 0) {
            int size;
            int size2;
            int i2;
            int i3;
            switch (transitionType) {
                // A grid of 16-pixel cells, each filling a centered square of side 16*t/max: with
                // max 8 and t 4 the square is 8 pixels wide with a 4-pixel inset.
                case 0:
                    int i4 = transitionMode == 2 ? transitionStep : transitionMax - transitionStep;
                    int i5 = screenWidth / 16;
                    int i6 = screenHeight / 16;
                    size = (16 * i4) / transitionMax;
                    size2 = (16 - size) / 2;
                    for (int i7 = i6; i7 >= 0; i7--) {
                        for (int i8 = i5; i8 >= 0; i8--) {
                            GameUtils.fillRectColor(graphics, (i8 << 4) + size2, (i7 << 4) + size2, size, size, transitionColor);
                        }
                    }
                    break;
                case 1:
                    // Bars come in from the top and bottom, each (height+1)*t/(2*max) tall; at t =
                    // max they meet with a pixel to spare.
                    h = transitionMode == 2 ? transitionStep : transitionMax - transitionStep;
                    w = ((screenHeight + 1) * h) / (transitionMax << 1);
                    GameUtils.fillRectColor(graphics, 0, 0, screenWidth, w, transitionColor);
                    GameUtils.fillRectColor(graphics, 0, (0 + screenHeight) - w, screenWidth, w, transitionColor);
                    break;
                case 2:
                    w = transitionMode == 2 ? transitionStep : transitionMax - transitionStep;
                    h = ((screenWidth + 1) * w) / (transitionMax << 1);
                    GameUtils.fillRectColor(graphics, 0, 0, h, screenHeight, transitionColor);
                    GameUtils.fillRectColor(graphics, screenWidth - h, 0, h, screenHeight, transitionColor);
                    break;
                case 3:
                    // A full-screen fill whose alpha is 255*t/max, for example 127 at t = 4 of 8,
                    // over the low 24 bits of transitionColor.
                    GameUtils.fillRectColor(graphics, 0, 0, screenWidth, screenHeight, (transitionColor & 16777215) | ((255 * (transitionMode == 2 ? transitionStep : transitionMax - transitionStep)) / transitionMax) << 24);
                    break;
                case 4:
                    // A centered ellipse that grows to 1.5 times the screen size at t = max, large
                    // enough to cover the corners.
                    if (transitionMode == 1) {
                        size = ((screenWidth * 3) * (transitionMax - transitionStep)) / (transitionMax << 1);
                        size2 = ((screenHeight * 3) * (transitionMax - transitionStep)) / (transitionMax << 1);
                    } else {
                        size = ((screenWidth * 3) * transitionStep) / (transitionMax << 1);
                        size2 = ((screenHeight * 3) * transitionStep) / (transitionMax << 1);
                    }
                    graphics.setColor(transitionColor);
                    graphics.fillArc(0 + ((screenWidth - size) >> 1), 0 + ((screenHeight - size2) >> 1), size, size2, 0, 360);
                    break;
                case 5:
                    // The screen is cut into bands of height/10 pixels, with an eleventh band when
                    // that division leaves a remainder. Band i starts i steps later, and its
                    // covered size is (step - i)*band/(max - bandCount). With height 320 and max
                    // 16 that is 32-pixel bands, band 0 is full at step 6 and band 10 at step 16.
                    i2 = 10;
                    i3 = screenHeight / 10;
                    if ((i3 * 10) < screenHeight) {
                        i2 = 10 + 1;
                    }
                    for (int i = 0; i <= i2; i++) {
                        w = (transitionStep - i) * i3;
                        w /= transitionMax - i2;
                        if (transitionMode == 1) {
                            GameUtils.fillRectColor(graphics, 0, w + (i * i3), screenWidth, i3 - w, transitionColor);
                        } else {
                            GameUtils.fillRectColor(graphics, 0, i * i3, screenWidth, w, transitionColor);
                        }
                    }
                    break;
                case 6:
                    // The same staggered bands as type 5, but in columns across the width.
                    i2 = 10;
                    i3 = screenWidth / 10;
                    if ((i3 * 10) < screenWidth) {
                        i2 = 10 + 1;
                    }
                    for (int i = 0; i <= i2; i++) {
                        w = (transitionStep - i) * i3;
                        w /= transitionMax - i2;
                        if (transitionMode == 1) {
                            GameUtils.fillRectColor(graphics, w + (i * i3), 0, i3 - w, screenHeight, transitionColor);
                        } else {
                            GameUtils.fillRectColor(graphics, i * i3, 0, w, screenHeight, transitionColor);
                        }
                    }
                    break;
                // An unknown type ends the transition at once.
                default:
                    transitionMode = 0;
                    break;
            }
            // At the end of a cover the uncover starts from step 0; at the end of an uncover the
            // transition is over. So each phase draws max+1 frames.
            if (transitionStep >= transitionMax) {
                if (transitionMode == 2) {
                    startTransition(1);
                } else {
                    transitionMode = 0;
                }
            } else {
                int transitionStep2 = transitionStep + 1;
                transitionStep = (byte) transitionStep2;
                if (transitionStep2 > transitionMax) {
                    transitionStep = transitionMax;
                }
            }
        }
    }

    /**
     * Pauses sound and marks the game paused when the canvas is hidden; showNotify only clears
     * input and does not undo paused.
     */
    public final void hideNotify() {
        Sound.pause();
        setPaused(true);
    }

    public final void showNotify() {
        clearInputs();
    }

    /**
     * Sizes and lays out the icon, then appends it at the end, so later sprites are drawn under
     * earlier ones.
     */
    public static final void addSprite(ButtonIcon icon, int width, int height, int x, int y, int w, int h, int anchor) {
        icon.setSize(width, height);
        icon.setLayout(x, y, w, h, anchor);
        int length = sprites.length;
        sprites = ButtonIcon.resizeArray(sprites, length, 1);
        sprites[length] = icon;
    }

    public static final void clearSprites() {
        sprites = new ButtonIcon[0];
    }

    /**
     * Removes the highest-index sprite whose kind is id and returns its old index, or -1 when none
     * matches and nothing changes.
     */
    public static final int removeSprite(int id) {
        int index = indexOfSprite(id);
        if (index >= 0) {
            sprites = ButtonIcon.resizeArray(sprites, index, -1);
        }
        return index;
    }

    public static final ButtonIcon getSpriteById(int id) {
        int index = indexOfSprite(id);
        return index < 0 ? null : sprites[index];
    }

    /**
     * Searches from the end, so with duplicate kinds the highest index wins.
     */
    private static int indexOfSprite(int id) {
        for (int i = sprites.length - 1; i >= 0; i--) {
            if (sprites[i].kind == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Disabled sprites never count as touched, even when the pointer lands on them.
     */
    public static final boolean isSpriteTouched(int index) {
        ButtonIcon icon = sprites[index];
        return icon.enabled && isPointerIn(icon.left, icon.top, icon.width, icon.height);
    }

    public static final boolean isSpriteIdTouched(int id) {
        for (int i = sprites.length - 1; i >= 0; i--) {
            ButtonIcon icon = sprites[i];
            if (icon.kind == id && isSpriteTouched(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the menu sprites and items for the given bank, with pendingState 3 so the next
     * updateMenu starts the opening animation. When progress is below 100 it also drives the
     * loading bar: with step = 100 - progress it adds 5%, 30% and 30% of step and then sets
     * GameUtils.state to 100. Progress 40 adds 3, 18 and 18 before the jump to 100, and progress 0
     * first opens the loading screen.
     */
    public static void enterMenu(int kind, int progress, int total) {
        int step = 100 - progress;
        boolean showProgress = step > 0;
        if (showProgress) {
            if (progress == 0) {
                startLoading();
            }
            GameUtils.state += (step * 5) / 100;
        }
        pendingState = 3;
        menuType = (byte) kind;
        menuBank = menuType;
        menuCursor = 0;
        menuTargetBank = menuType;
        menuTargetCursor = 0;
        if (showProgress) {
            GameUtils.state += (step * 30) / 100;
        }
        GameUtils.loadResourceTable("/menu.pak");
        ImageList images = new ImageList();
        for (int i = 0; i <= 17; i++) {
            images.addImage(GameUtils.loadImage(i));
        }
        GameUtils.loadImage(21);
        GameUtils.loadImage(20);
        GameUtils.loadImage(18);
        GameUtils.loadImage(19);
        menuLabels = new String[2];
        menuLabels[0] = GameUtils.decodeModifiedUtf8(GameUtils.readResourceEntry("/menu.pak", 22));
        menuLabels[1] = title;
        GameUtils.clearResources();
        if (showProgress) {
            GameUtils.state += (step * 30) / 100;
        }
        GameUtils.setFontSize(8);
        // The item icons are sized from image 3, and menuBottom sits at four fifths of the height
        // (256 on a 320-pixel screen).
        int imgW = images.getImageWidth(3);
        int imgH = images.getImageHeight(3);
        menuX = screenWidth >> 1;
        itemHeight = imgH + 2;
        menuBottom = (screenHeight << 2) / 5;
        for (int i = 0; i < 16; i++) {
            // Item icon i gets kind -i and sprite index i, matching the rule that item ids index
            // sprites. This needs sprites to be empty on entry, which update's screen setup or
            // clearMenu ensures.
            addSprite(new ButtonIcon(-i, images.images[i]), imgW, imgH, menuX, menuBottom, 0, 0, 3);
        }
        int arrowW = GameUtils.getStringWidth("<<") + 2;
        int arrowH = GameUtils.fontHeight + 2;
        ButtonIcon holder = sprites[3];
        // The arrows are positioned against sprite 3. renderMenu finds them as the fourth and
        // third sprites from the end, so confirm and back must stay the last two sprites added.
        addSprite(new ButtonIcon(ButtonIcon.ICON_PREV, "<<"), arrowW, arrowH, holder.left, holder.top, 0, holder.height, 10);
        addSprite(new ButtonIcon(ButtonIcon.ICON_NEXT, ">>"), arrowW, arrowH, holder.left + holder.width, holder.top, 0, holder.height, 6);
        int backW = images.getImageWidth(16);
        int backH = images.getImageHeight(16);
        int stageW = screenWidth;
        int stageH = screenHeight;
        // Confirm and back are laid out against the whole screen; anchors 36 and 40 place them at
        // the two bottom corners by the Graphics anchor constants.
        addSprite(new ButtonIcon(ButtonIcon.CONFIRM, images.images[16]), backW, backH, 0, 0, stageW, stageH, 36);
        addSprite(new ButtonIcon(ButtonIcon.BACK, images.images[17]), backW, backH, 0, 0, stageW, stageH, 40);
        // One row per bank listed in bankEntryItems; refreshMenu fills the opening bank's row and
        // bank 1.
        menuItems = new byte[bankEntryItems.length][];
        refreshMenu();
        if (showProgress) {
            GameUtils.state = 100;
        }
    }

    public static void clearMenu() {
        menuItems = null;
        sprites = new ButtonIcon[0];
    }

    /**
     * Rebuilds the item rows from the stores. Bank 0 gets 3, 7, 5, 2, with 4 put first once store
     * 1 byte 1 exceeds 1; the resetStore default of 1 leaves it out. Bank 1 shows the volume item
     * (level + 8) and item 0 for back. Choosing the volume item moves the level 0→1→2→3→0, so the
     * shown item cycles 8, 9, 10, 11.
     */
    private static void refreshMenu() {
        boolean unlocked = byteValues[1][1] > 1;
        switch (menuType) {
            case 0:
                menuItems[0] = new byte[]{3, 7, 5, 2};
                if (unlocked) {
                    menuItems[0] = GameUtils.resizeByteArray(menuItems[0], 0, 1);
                    menuItems[0][0] = 4;
                    break;
                }
                break;
            case 2:
                menuItems[2] = new byte[]{0, 7, 5, 1, 2};
                break;
        }
        menuItems[1] = new byte[]{(byte) (byteValues[0][0] + 8), 0};
        setSpritesActive(true, true, true);
    }

    /**
     * Disables every sprite, then enables confirm as asked and back in every case; the back
     * argument is not read. nav enables the current bank's item icons and both arrows.
     */
    private static final void setSpritesActive(boolean confirm, boolean back, boolean nav) {
        for (int i = sprites.length - 1; i >= 0; i--) {
            sprites[i].enabled = false;
        }
        getSpriteById(ButtonIcon.CONFIRM).enabled = confirm;
        getSpriteById(ButtonIcon.BACK).enabled = true;
        if (nav) {
            byte[] items = menuItems[menuBank];
            for (int i = 0; i < items.length; i++) {
                sprites[items[i]].enabled = true;
            }
            getSpriteById(ButtonIcon.ICON_PREV).enabled = true;
            getSpriteById(ButtonIcon.ICON_NEXT).enabled = true;
        }
    }

    /**
     * Moves scrollCurrent toward scrollTarget by clamp(distance*21, 384, 3200)/64, which is about
     * a third of the gap but between 6 and 50 pixels, and never overshoots. A gap of 100 moves 32
     * pixels; a gap of 10 moves 6, then 4.
     */
    private static void scrollStep() {
        if (scrollCurrent > scrollTarget) {
            int speed = Math.min(Math.max((scrollCurrent - scrollTarget) * 21, 384), 64 * 50);
            scrollCurrent -= speed / 64;
            if (scrollCurrent < scrollTarget) {
                scrollCurrent = scrollTarget;
            }
        } else if (scrollCurrent < scrollTarget) {
            int speed = Math.min(Math.max((scrollTarget - scrollCurrent) * 21, 384), 64 * 50);
            scrollCurrent += speed / 64;
            if (scrollCurrent > scrollTarget) {
                scrollCurrent = scrollTarget;
            }
        }
    }

    /**
     * Runs one menu frame and returns -1 for nothing, an item id when a non-bank item is chosen,
     * or -2 once the opening bank has finished closing. State 0 takes input, 3 opens a bank, 4
     * closes one, and 1 and 2 show a text page.
     */
    public static int updateMenu() {
        int result = -1;
        int i;
        int sprite;
        byte mark;
        if (pendingState >= 0) {
            state = pendingState;
            pendingState = -1;
            activeLabel = null;
            switch (state) {
                case 1:
                    setSpritesActive(false, true, false);
                    // The text page fills the screen above a strip as tall as the item icons,
                    // leaving room for the back button.
                    activeLabel = new TextBlock(0, screenWidth, (screenHeight - 1) - sprites[0].height, -1, -16777216, 0, 0);
                    activeLabel.setText(GameUtils.decodeModifiedUtf8(GameUtils.readResourceEntry("/menu.pak", 22)));
                    break;
                case 2:
                    setSpritesActive(false, true, false);
                    activeLabel = new TextBlock(2, screenWidth, (screenHeight - 1) - sprites[0].height, -1, -16777216, 0, 0);
                    activeLabel.setText(title);
                    activeLabel.anchor = 3;
                    break;
                case 3:
                    setSpritesActive(true, true, true);
                    // This target puts the arrows on the selected item once itemSpacing is full:
                    // with 4 items, cursor 0, itemHeight 30 and bottom 256 it is 256 - 120 = 136,
                    // the same place renderMenu gives item 0.
                    scrollTarget = menuBottom - ((menuItems[menuBank].length - menuCursor) * itemHeight);
                    // Opening starts with every item stacked at menuBottom; state 3 then spreads
                    // them and scrolls the arrows up.
                    scrollCurrent = menuBottom;
                    itemSpacing = 0;
                    break;
                case 4:
                    scrollTarget = menuBottom;
                    break;
            }
        }
        switch (state) {
            case 0: {
                byte prevCursor = menuCursor;
                sprite = -1;
                // Finds the highest-index sprite touched this frame; only one touch is acted on.
                for (i = sprites.length - 1; i >= 0; i--) {
                    if (isSpriteTouched(i)) {
                        sprite = i;
                        break;
                    }
                }
                mark = ButtonIcon.ICON_NONE;
                if (sprite >= 0) {
                    mark = sprites[sprite].kind;
                    // touching the icon of the selected item confirms it
                    if (sprite < 16 && mark == (-menuItems[menuBank][menuCursor])) {
                        mark = ButtonIcon.CONFIRM;
                    }
                }
                // Back (bit 17 or BACK) closes this bank toward its parent. So does select on
                // item 0. Mask 327712 is bits 18 and 16 plus digit '5'.
                if (isPressed(131072) || mark == ButtonIcon.BACK || (menuItems[menuBank][menuCursor] == 0 && (isPressed(327712) || mark == ButtonIcon.CONFIRM))) {
                    boolean targeted;
                    // Changes made in this bank are saved here, once, when it closes.
                    if (settingsUnsaved) {
                        settingsUnsaved = false;
                        saveStore(0);
                    }
                    // For a child bank, finds the item that opens it so the cursor returns there.
                    // Closing bank 1 (entry item 7) into bank 0's 3, 7, 5, 2 lands on index 1, or
                    // on index 2 when item 4 has been put first.
                    if (menuBank != menuType) {
                        targeted = false;
                        for (int j = 0; j < menuItems.length; j++) {
                            if (menuItems[j] != null) {
                                for (int k = 0; k < menuItems[j].length; k++) {
                                    if (menuItems[j][k] == bankEntryItems[menuBank]) {
                                        menuTargetBank = (byte) j;
                                        menuTargetCursor = (byte) k;
                                        targeted = true;
                                        break;
                                    }
                                }
                                if (targeted) {
                                    break;
                                }
                            }
                        }
                    } else {
                        menuTargetBank = -1;
                    }
                    pendingState = 4;
                } else {
                    if (!(isPressed(327712) || mark == ButtonIcon.CONFIRM)) {
                        // 8448 is bits 13 and 8 (codes -2 and 6, and digit '8') and moves down;
                        // 4100 is bits 12 and 2 (codes -1 and 1, and digit '2') and moves up.
                        // Moving up adds length - 1 so the wrap-around below needs no negative
                        // values.
                        if (isPressed(8448)) {
                            menuCursor++;
                        } else if (isPressed(4100)) {
                            menuCursor = (byte) (menuCursor + (menuItems[menuBank].length - 1));
                        }
                    } else {
                        boolean found = false;
                        // An item whose value is a bank's entry item opens that bank
                        // instead of being returned.
                        for (byte j = 0; j < bankEntryItems.length; j = (byte) (j + 1)) {
                            if (menuItems[menuBank][menuCursor] == bankEntryItems[j] && menuItems[j] != null) {
                                menuTargetBank = j;
                                menuTargetCursor = 0;
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            pendingState = 4;
                        } else {
                            // Items that open no bank are returned to the caller. Some are also
                            // handled here: 2 goes to screen 4, 5 and 6 open text pages, 8..11 set
                            // the volume level and 12 or 13 set store 0 byte 1 to 1 or 0.
                            byte m = menuItems[menuBank][menuCursor];
                            result = m;
                            mark = m;
                            switch (mark) {
                                case 2:
                                    gotoScreen(4);
                                    break;
                                case 5:
                                    startTransition(2);
                                    pendingState = 1;
                                    break;
                                case 6:
                                    startTransition(2);
                                    pendingState = 2;
                                    break;
                                case 8:
                                    setByteValue(0, 1);
                                    Sound.setVolume(33);
                                    settingsUnsaved = true;
                                    refreshMenu();
                                    break;
                                case 9:
                                    setByteValue(0, 2);
                                    Sound.setVolume(66);
                                    settingsUnsaved = true;
                                    refreshMenu();
                                    break;
                                case 10:
                                    setByteValue(0, 3);
                                    Sound.setVolume(100);
                                    settingsUnsaved = true;
                                    refreshMenu();
                                    break;
                                case 11:
                                    setByteValue(0, 0);
                                    Sound.setVolume(0);
                                    settingsUnsaved = true;
                                    refreshMenu();
                                    break;
                                case 12:
                                case 13:
                                    setByteValue(1, 13 - mark);
                                    settingsUnsaved = true;
                                    refreshMenu();
                                    break;
                            }
                        }
                    }
                }
                // A touch on one of this bank's icons moves the cursor to it. A touch on the icon
                // that is already selected was turned into a confirm above.
                byte[] items = menuItems[menuBank];
                for (i = items.length - 1; i >= 0; i--) {
                    if (isSpriteTouched(items[i])) {
                        menuCursor = (byte) i;
                        break;
                    }
                }
                if (prevCursor != menuCursor) {
                    // Wraps the cursor only when it moved: with 4 items, 3 + 1 becomes 0 and 0 + 3
                    // stays 3.
                    menuCursor = (byte) (menuCursor % menuItems[menuBank].length);
                    scrollTarget = menuBottom - ((menuItems[menuBank].length - menuCursor) * itemHeight);
                }
                scrollStep();
                break;
            }
            case 3:
                // Spacing grows by clamp((itemHeight - spacing)*21, 192, 1280)/64, that is 3 to 20
                // pixels a frame. Scrolling waits until the items are fully spread, and input
                // resumes only once both are done.
                itemSpacing = itemSpacing + (Math.min(Math.max((itemHeight - itemSpacing) * 21, 192), 64 * 20) / 64);
                if (itemSpacing >= itemHeight) {
                    itemSpacing = itemHeight;
                    if (scrollCurrent != scrollTarget) {
                        scrollStep();
                    }
                    if (scrollCurrent == scrollTarget) {
                        pendingState = 0;
                        break;
                    }
                }
                break;
            case 4:
                // Closing shrinks the spacing by 20 a frame while the arrows scroll back to
                // menuBottom. When both are done it returns -2 for the opening bank, or switches
                // to the target bank and opens it again.
                itemSpacing -= 20;
                scrollStep();
                if (itemSpacing <= 0) {
                    itemSpacing = 0;
                    if (scrollCurrent == scrollTarget) {
                        if (menuTargetBank == -1) {
                            result = -2;
                        } else {
                            menuCursor = menuTargetCursor;
                            menuBank = menuTargetBank;
                        }
                        pendingState = 3;
                        break;
                    }
                }
                break;
            case 2:
            case 1:
                activeLabel.tick();
                // The pointer can close the page only through the back sprite, the one button
                // setSpritesActive left enabled.
                if (isPressed(131072) || isSpriteIdTouched(ButtonIcon.BACK)) {
                    startTransition(2);
                    pendingState = 3;
                    break;
                }
                break;
        }
        return result;
    }

    /**
     * Moves the sprites rather than drawing them; paint draws the sprites after the current
     * screen. The arrows sit either side of sprite 3 with a gap that swings around 2 pixels
     * through FixedMath.sin of the frame count. They follow scrollCurrent, and item i is placed
     * spacing*(length - i) above menuBottom, so when spacing is full the arrows frame the item
     * under the cursor.
     */
    public static void renderMenu(Graphics graphics) {
        switch (state) {
            case 0:
            case 3:
            case 4:
                int gap = 2 + ((FixedMath.sin(GameUtils.frame << 10) << 1) >> 6);
                ButtonIcon left = sprites[3];
                ButtonIcon prev = sprites[sprites.length - 4];
                ButtonIcon next = sprites[sprites.length - 3];
                prev.left = (short) ((left.left - prev.width) - gap);
                next.left = (short) ((left.left + left.width) + gap);
                prev.setOffset(scrollCurrent);
                next.setOffset(scrollCurrent);
                byte[] items = menuItems[menuBank];
                for (int i = items.length - 1; i >= 0; i--) {
                    ButtonIcon sprite = sprites[items[i]];
                    sprite.setOffset(menuBottom - (itemSpacing * (items.length - i)));
                }
                return;
            case 2:
            case 1:
                // Text pages cover the whole screen in black, and the label is drawn over it from
                // the top-left corner.
                fillScreen(graphics, -16777216);
                activeLabel.paint(graphics, 0, 0);
                break;
            default:
                break;
        }
    }
}
