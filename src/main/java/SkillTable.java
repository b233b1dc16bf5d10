/*
 * Runs one frame of battle logic and draws the level's quest counter. update reads the held
 * directions into dirX and dirY, then steps the player's action script, each enemy's script and
 * weighted AI state machine, enemy shots, breakable props, effects, pickups, screen-pinned
 * decorations and player skill objects, in that fixed order. Action scripts are record tables run
 * by runPlayerRecords or runEnemyRecords, which share state through each sprite's vars array;
 * vars[0] and vars[1] queue the next action and frame for runScript. tryHit turns each contact
 * into damage, knockback, knockouts, experience, drops and quest progress. The constructor must
 * run first, since it binds the player sprite and the text lines paint uses.
 */
import javax.microedition.lcdui.Graphics;

public final class SkillTable
{
    /**
     * Copied once at construction; update uses the width to place HUD-style effects near the right
     * edge, converting screen x into world x through the renderer.
     */
    private int screenWidth = GameCanvas.screenWidth;
    /**
     * Read only by enemy spawn type 51 in action 2, which starts at height screenHeight + 16 above
     * the player's ground spot.
     */
    private int screenHeight = GameCanvas.screenHeight;
    /**
     * Index into STAGE_INFO, read from store byte 2 in the constructor. Row 0 is {-1}, the only
     * row without a quest; in every other row column 0 names the quest target and column 1 its
     * goal count.
     */
    private int levelIndex;
    /**
     * Quest progress shown by paint. countQuestKill raises it only while it is below
     * STAGE_INFO[levelIndex][1], so it never passes the goal, and spawnDrop stops dropping quest
     * items 69 and 70 once it reaches the goal.
     */
    private int killCount;
    /**
     * Static, so it outlives this instance. Set when an area marker queues its message and cleared
     * once messageTimer passes 500, which lets the marker queue a message again.
     */
    public static boolean messageShown;
    /**
     * Indexed by player.vars[58], the current area. Column 0 picks the counter compared with
     * column 1: 0 uses player.vars[56], raised on every player knockout, and 1 uses
     * player.vars[57], raised only for types 38 to 40.
     */
    public static short[][] areaRequirements;  // per area: {0 = kills, 1 = elite kills; required count}
    /**
     * Counts only while messageShown is set; when it reaches 501 it returns to 0 and messageShown
     * is cleared in the same step.
     */
    private short messageTimer;     // frames the area message has been shown
    /**
     * objectLists[3][0] at construction. Combo, MP, experience, drop bonuses and the auto strike
     * all live in its vars, so enemy hits and pickups read and write this sprite even while
     * another sprite's code is running.
     */
    private Sprite player;
    /**
     * Lines of resource 3 from /playString.pak, split on newlines. paint reads entries 0 to 3, 13
     * and 14, and entry typeId - 28 for enemy quest targets.
     */
    private String[] texts;
    /**
     * Raised by tryHit when a player hit rolls double damage. While it stays set, every hitting
     * frame of the player attack opcode spawns effect 10; it drops only when such an effect
     * finishes its animation in update.
     */
    private boolean doubleHit;
    /**
     * Two byte sequences given to GameUtils.matchesInputSuffix by condition 28; their values use
     * the same codes update pushes each frame, 1 for a press toward the facing and 2 for one away
     * from it.
     */
    private byte[][] inputSuffixes = new byte[][] {{1, 1}, {2, 1}};
    private GameMap map;
    private int dirX = 0;          // horizontal input direction (-1, 0, 1)
    private int dirY = 0;          // vertical input direction (-1, 0, 1)
    /**
     * Written by update during attack animations 3 to 6 and 10, cleared by opcode 19, swapped with
     * GameCanvas.keysPressed by opcode 20 and tested by condition 16, so a key pressed late in an
     * attack is still seen by later records.
     */
    private int keyState = 0;      // keys latched while an attack action runs

    // weights for picking an attack pattern
    private static final short[] ATTACK_WEIGHTS = {20, 35, 45};
    // two movement speeds per enemy kind
    private static final short[][] SPEED_TABLE = {
        {3, 4}, {3, 4}, {4, 5}, {3, 4}, {4, 5}, {4, 5}, {3, 4}, {3, 4},
        {4, 5}, {3, 4}, {2, 4}, {4, 5}, {4, 6}, {4, 5}
    };
    // ---- horizontal distance kept from the player per enemy kind (half screen + 16, capped) ----
    private static final int BASE_RANGE;
    /**
     * BASE_RANGE is a blank final that gets its value inside RANGE_0's initializer, so RANGE_0
     * must stay the first of these to run. A 240-pixel screen gives 120 + 16 = 136, above every
     * cap, so each range equals its cap; a 96-pixel screen gives 64, which lowers RANGE_0 from 72
     * to 64 while RANGE_4 stays 40.
     */
    private static final short RANGE_0 = (short)Math.min(BASE_RANGE = (GameCanvas.screenWidth >> 1) + 16, 72);
    private static final short RANGE_1 = (short)Math.min(BASE_RANGE, 48);
    private static final short RANGE_2 = (short)Math.min(BASE_RANGE, 80);
    private static final short RANGE_3 = (short)Math.min(BASE_RANGE, 88);
    private static final short RANGE_4 = (short)Math.min(BASE_RANGE, 40);
    private static final short RANGE_5 = (short)Math.min(BASE_RANGE, 88);
    private static final short RANGE_6 = (short)Math.min(BASE_RANGE, 72);
    private static final short RANGE_7 = (short)Math.min(BASE_RANGE, 72);
    private static final short RANGE_8 = (short)Math.min(BASE_RANGE, 72);
    private static final short RANGE_9 = (short)Math.min(BASE_RANGE, 64);
    private static final short RANGE_10 = (short)Math.min(BASE_RANGE, 64);
    private static final short RANGE_11 = (short)Math.min(BASE_RANGE, 64);
    private static final short RANGE_12 = (short)Math.min(BASE_RANGE, 88);
    private static final short RANGE_13 = (short)Math.min(BASE_RANGE, 88);
    /**
     * Indexed by kind, typeId - 32, so types 32 to 45. AI state 4 retreats while the player is
     * nearer than this, and state 5 heads for a point this far beyond the player. STAGE_DATA also
     * embeds RANGE_1 and RANGE_3 as reach values, so these must be initialized before it.
     */
    private static final short[] RANGES = { SkillTable.RANGE_0, SkillTable.RANGE_1, SkillTable.RANGE_2, SkillTable.RANGE_3, SkillTable.RANGE_4, SkillTable.RANGE_5, SkillTable.RANGE_6, SkillTable.RANGE_7, SkillTable.RANGE_8, SkillTable.RANGE_9, SkillTable.RANGE_10, SkillTable.RANGE_11, SkillTable.RANGE_12, SkillTable.RANGE_13 };
    // ---- AI data per enemy kind (typeId - 32) and AI state 0-9 ----
    // Row 0: weights of the following AI state, row 1: state parameters.
    // State 9 rows 1..: attack reach {min, max, front, back}; a last extra row holds pattern weights.
    private static final short[][][][] STAGE_DATA = {
        {
            { { 0, 100, 0, 0, 0, 0, 0, 0, 0, 0 }, { 99, 1 } },
            { { 0, 0, 70, 0, 2, 8, 10, 10, 0, 0 }, { 10, 20 } },
            { { 0, 80, 5, 1, 4, 5, 6, 4, 0, 0 }, { 99, 1, 8, 18, 3, 13 } },
            { { 0, 60, 15, 0, 0, 15, 5, 5, 0, 0 }, { 98, 2, 5, 10 } },
            { { 0, 55, 5, 5, 0, 15, 15, 5, 0, 0 }, { 90, 10, 8, 25 } },
            { { 0, 80, 10, 4, 0, 0, 3, 3, 0, 0 }, { 70, 30 } },
            { new short[10], { 20, 80 } },
            { new short[10], { 85, 15, 3, 9 } },
            { { 0, 50, 20, 0, 10, 10, 8, 2, 0, 0 }, { 2, 6, 0 } },
            { { 0, 40, 20, 5, 10, 20, 5, 0, 0, 0 }, { 20, 37, 0, 37 } }
        },
        {
            { { 0, 95, 5, 0, 0, 0, 0, 0, 0, 0 }, { 99, 1 } },
            { { 0, 5, 55, 0, 2, 8, 20, 10, 0, 0 }, { 12, 20 } },
            { { 0, 80, 5, 1, 4, 5, 6, 4, 0, 0 }, { 99, 1, 8, 18, 3, 13 } },
            { { 0, 60, 15, 0, 0, 15, 5, 5, 0, 0 }, { 98, 2, 5, 10 } },
            { { 0, 55, 5, 5, 0, 15, 15, 5, 0, 0 }, { 90, 10, 8, 25 } },
            { { 0, 80, 10, 4, 0, 0, 3, 3, 0, 0 }, { 70, 30 } },
            { new short[10], { 20, 80 } },
            { new short[10], { 50, 50, 3, 9 } },
            { { 0, 50, 20, 0, 10, 10, 8, 2, 0, 0 }, { 2, 6, 0 } },
            { { 0, 40, 20, 5, 10, 20, 5, 0, 0, 0 }, { 20, 36, 0, 37 } }
        },
        {
            { { 0, 85, 10, 5, 0, 0, 0, 0, 0, 0 }, { 99, 1 } },
            { { 0, 0, 20, 10, 20, 5, 35, 10, 0, 0 }, { 5, 10 } },
            { { 0, 60, 2, 8, 4, 5, 16, 5, 0, 0 }, { 99, 1, 8, 18, 3, 13 } },
            { { 0, 40, 15, 0, 0, 15, 0, 10, 20, 0 }, { 98, 2, 5, 10 } },
            { { 0, 5, 5, 35, 0, 15, 35, 5, 0, 0 }, { 60, 40, 8, 25 } },
            { { 0, 80, 10, 4, 0, 0, 3, 3, 0, 0 }, { 70, 30 } },
            { new short[10], { 20, 80 } },
            { new short[10], { 85, 15, 3, 9 } },
            { { 0, 10, 20, 0, 50, 10, 8, 2, 0, 0 }, { 3, 6, 0 } },
            { { 0, 40, 20, 5, 10, 20, 5, 0, 0, 0 }, { 54, 76, 29, 79 } }
        },
        {
            { { 0, 80, 10, 0, 10, 0, 0, 0, 0, 0 }, { 99, 1 } },
            { { 0, 0, 35, 15, 28, 2, 10, 0, 0, 10 }, { 6, 12 } },
            { { 0, 60, 8, 2, 16, 4, 10, 0, 0, 0 }, { 99, 1, 6, 15, 3, 10 } },
            { { 0, 30, 15, 0, 0, 25, 0, 10, 20, 0 }, { 92, 8, 4, 7 } },
            { { 0, 20, 20, 0, 0, 0, 60, 0, 0, 0 }, { 70, 30, 12, 30 } },
            { { 0, 60, 10, 0, 14, 0, 0, 16, 0, 0 }, { 80, 20 } },
            { new short[10], { 30, 70 } },
            { new short[10], { 85, 15, 3, 9 } },
            { { 0, 15, 5, 0, 50, 10, 18, 2, 0, 0 }, { 3, 5, 0 }, { 1, 3, 1 } },
            { { 0, 40, 20, 5, 25, 5, 5, 0, 0, 0 }, { 6, 20, 2, 22 }, { RANGE_1, RANGE_3, 0, RANGE_3 }, { 0, 100 } }
        },
        {
            { { 0, 70, 15, 0, 0, 0, 15, 0, 0, 0 }, { 90, 10 } },
            { { 0, 0, 70, 0, 2, 8, 10, 10, 0, 0 }, { 5, 10 } },
            { { 0, 40, 25, 1, 4, 25, 6, 4, 0, 0 }, { 85, 15, 8, 18, 3, 13 } },
            { { 0, 60, 15, 0, 0, 15, 5, 5, 0, 0 }, { 98, 2, 5, 10 } },
            { { 0, 55, 5, 5, 0, 15, 15, 5, 0, 0 }, { 50, 50, 8, 25 } },
            { { 0, 20, 10, 0, 3, 0, 64, 3, 0, 0 }, { 40, 60 } },
            { new short[10], { 90, 10 } },
            { new short[10], { 40, 60, 3, 9 } },
            { { 0, 50, 20, 0, 10, 10, 8, 2, 0, 0 }, { 1, 2, 0 } },
            { { 0, 40, 20, 5, 10, 20, 5, 0, 0, 0 }, { 25, 35, 0, 40 } }
        },
        {
            { { 0, 70, 10, 10, 0, 10, 0, 0, 0, 0 }, { 99, 1 } },
            { { 0, 0, 35, 15, 28, 2, 0, 0, 0, 20 }, { 6, 12 } },
            { { 0, 60, 18, 2, 16, 4, 0, 0, 0, 0 }, { 99, 1, 6, 15, 3, 10 } },
            { { 0, 30, 15, 0, 15, 25, 0, 0, 0, 15 }, { 92, 8, 4, 7 } },
            { { 0, 30, 25, 0, 0, 0, 0, 0, 0, 45 }, { 70, 30, 12, 30 } },
            { { 0, 15, 10, 0, 0, 0, 0, 0, 0, 75 }, { 80, 20 } },
            { new short[10], new short[2] },
            { new short[10], new short[4] },
            { new short[10], new short[3] },
            { { 0, 40, 20, 5, 10, 20, 5, 0, 0, 0 }, { RANGE_1, RANGE_3, 0, RANGE_3 } }
        },
        {
            { { 0, 60, 10, 0, 0, 0, 15, 15, 0, 0 }, { 90, 10 } },
            { { 0, 0, 10, 0, 22, 8, 25, 25, 0, 0 }, { 10, 17 } },
            { { 0, 60, 0, 1, 4, 5, 5, 15, 0, 0 }, { 100, 0, 5, 13, 3, 13 } },
            { { 0, 60, 15, 0, 0, 15, 5, 5, 0, 0 }, { 98, 2, 5, 10 } },
            { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 100 }, { 10, 90, 8, 25 } },
            { { 0, 30, 5, 5, 5, 0, 25, 10, 0, 20 }, { 10, 90 } },
            { { 0, 15, 15, 0, 0, 60, 10, 0, 0, 0 }, { 0, 100 } },
            { { 0, 0, 5, 0, 70, 5, 20, 0, 0, 0 }, { 0, 100, 7, 18 } },
            { { 0, 50, 20, 0, 10, 10, 8, 2, 0, 0 }, new short[3] },
            { { 0, 40, 20, 5, 10, 20, 5, 0, 0, 0 }, { 25, 37, 2, 42 } }
        },
        {
            { { 0, 45, 10, 5, 0, 0, 20, 20, 0, 0 }, { 90, 10 } },
            { { 0, 0, 10, 0, 22, 8, 25, 25, 0, 0 }, { 10, 17 } },
            { { 0, 30, 10, 0, 30, 0, 25, 5, 0, 0 }, { 100, 0, 5, 13, 3, 6 } },
            { { 0, 60, 15, 0, 0, 15, 5, 5, 0, 0 }, { 98, 2, 5, 10 } },
            { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 100 }, { 0, 100, 8, 25 } },
            { { 0, 30, 5, 5, 5, 0, 45, 10, 0, 0 }, { 40, 60 } },
            { { 0, 15, 15, 0, 0, 0, 70, 0, 0, 0 }, { 55, 45 } },
            { { 0, 5, 5, 0, 0, 0, 20, 70, 0, 0 }, { 15, 85, 7, 18 } },
            { { 0, 10, 20, 0, 50, 10, 8, 2, 0, 0 }, new short[3], { 1, 2, 0 } },
            { { 0, 10, 20, 5, 10, 20, 25, 0, 0, 0 }, { 27, 30, 10, 41 }, { 48, 52, 0, 53 }, { 60, 40 } }
        },
        {
            { { 0, 50, 30, 0, 0, 0, 10, 10, 0, 0 }, { 0, 100 } },
            { { 0, 0, 10, 0, 30, 0, 25, 25, 0, 0 }, { 5, 10 } },
            { { 0, 30, 10, 0, 30, 0, 25, 5, 0, 0 }, { 100, 0, 10, 18, 10, 20 } },
            { { 0, 0, 15, 0, 0, 15, 5, 5, 0, 60 }, { 50, 50, 5, 10 } },
            { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 100 }, { 0, 100, 8, 25 } },
            { { 0, 10, 5, 5, 5, 0, 45, 10, 0, 20 }, { 40, 60 } },
            { { 0, 0, 0, 0, 0, 0, 50, 50, 0, 0 }, { 55, 45 } },
            { { 0, 0, 0, 0, 0, 0, 50, 50, 0, 0 }, { 15, 85, 7, 18 } },
            { { 0, 10, 20, 0, 50, 10, 8, 2, 0, 0 }, { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 } },
            { { 0, 10, 20, 5, 30, 0, 25, 0, 0, 0 }, { 70, RANGE_3, 0, RANGE_3 }, { 70, RANGE_3, 0, RANGE_3 }, { 70, RANGE_3, 0, RANGE_3 }, { 35, 60, 5 } }
        },
        {
            { { 0, 30, 30, 20, 0, 0, 10, 10, 0, 0 }, { 0, 100 } },
            { { 0, 0, 10, 0, 22, 8, 25, 25, 0, 0 }, { 10, 17 } },
            { { 0, 30, 10, 0, 30, 0, 25, 5, 0, 0 }, { 100, 0, 5, 13, 3, 13 } },
            { { 0, 60, 15, 0, 0, 15, 5, 5, 0, 0 }, { 98, 2, 5, 10 } },
            { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 100 }, { 0, 100, 8, 25 } },
            { { 0, 30, 5, 5, 5, 0, 45, 10, 0, 0 }, { 40, 60 } },
            { { 0, 15, 15, 0, 0, 0, 70, 0, 0, 0 }, { 55, 45 } },
            { { 0, 5, 5, 0, 0, 0, 20, 70, 0, 0 }, { 15, 85, 7, 18 } },
            { { 0, 10, 20, 0, 50, 10, 8, 2, 0, 0 }, new short[3], { 0, 2, 1 }, { 5, 8, 0 }, new short[3] },
            { { 0, 10, 20, 5, 10, 20, 25, 0, 0, 0 }, { 40, 50, 3, 58 }, { 56, 62, 29, 65 }, { 30, 80, 0, 90 }, { 20, 48, 0, 50 }, { 20, 40, 20, 20 } }
        },
        {
            { { 0, 20, 20, 0, 0, 10, 10, 10, 0, 30 }, { 0, 100 } },
            { { 0, 0, 10, 0, 0, 0, 10, 20, 0, 60 }, { 10, 17 } },
            { { 0, 0, 100, 0, 0, 0, 0, 0, 0, 0 }, { 100, 0, 5, 13, 3, 13 } },
            { { 0, 100, 0, 0, 0, 0, 0, 0, 0, 0 }, { 100, 0, 5, 10 } },
            { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 100 }, { 0, 100, 8, 25 } },
            { { 0, 0, 10, 0, 0, 0, 10, 10, 0, 70 }, { 100, 0 } },
            { { 0, 0, 0, 0, 30, 0, 10, 60, 0, 0 }, { 0, 100 } },
            { { 0, 20, 20, 0, 60, 0, 0, 0, 0, 0 }, { 15, 85, 7, 10 } },
            { { 0, 0, 0, 0, 100, 0, 0, 0, 0, 0 }, new short[3] },
            { { 0, 10, 20, 5, 10, 20, 25, 0, 0, 0 }, { 48, 54, 0, 56 } }
        },
        {
            { { 0, 0, 30, 20, 0, 0, 10, 10, 0, 30 }, { 0, 100 } },
            { { 0, 0, 10, 0, 22, 8, 25, 25, 0, 0 }, { 5, 10 } },
            { { 0, 30, 10, 0, 30, 0, 25, 5, 0, 0 }, { 100, 0, 10, 18, 10, 20 } },
            { { 0, 0, 15, 0, 0, 15, 5, 5, 0, 60 }, { 50, 50, 5, 10 } },
            { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 100 }, { 0, 100, 8, 25 } },
            { { 0, 10, 5, 5, 5, 0, 45, 10, 0, 20 }, { 40, 60 } },
            { { 0, 0, 0, 0, 0, 0, 50, 50, 0, 0 }, { 55, 45 } },
            { { 0, 0, 0, 0, 0, 0, 50, 50, 0, 0 }, { 15, 85, 7, 18 } },
            { { 0, 10, 20, 0, 50, 10, 8, 2, 0, 0 }, new short[3], new short[3], { 0, 0, 1 } },
            { { 0, 10, 20, 5, 10, 20, 25, 0, 0, 0 }, { 50, 60, 6, 62 }, { 50, 98, 0, 103 }, { 0, RANGE_3, 0, RANGE_3 }, { 40, 30, 30 } }
        },
        {
            { { 0, 0, 30, 20, 0, 0, 10, 10, 0, 30 }, { 0, 100 } },
            { { 0, 0, 10, 0, 30, 0, 25, 25, 0, 0 }, { 5, 10 } },
            { { 0, 30, 10, 0, 30, 0, 25, 5, 0, 0 }, { 100, 0, 10, 18, 10, 20 } },
            { { 0, 0, 15, 0, 0, 15, 5, 5, 0, 60 }, { 50, 50, 5, 10 } },
            { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 100 }, { 0, 100, 8, 25 } },
            { { 0, 10, 5, 5, 5, 0, 45, 10, 0, 20 }, { 40, 60 } },
            { { 0, 0, 0, 0, 0, 0, 50, 50, 0, 0 }, { 55, 45 } },
            { { 0, 0, 0, 0, 0, 0, 50, 50, 0, 0 }, { 15, 85, 7, 18 } },
            { { 0, 10, 20, 0, 50, 10, 8, 2, 0, 0 }, { 0, 0, 1 }, { 0, 0, 1 } },
            { { 0, 10, 20, 5, 30, 0, 25, 0, 0, 0 }, { 70, RANGE_3, 0, RANGE_3 }, { 70, RANGE_3, 0, RANGE_3 }, { 50, 50 } }
        },
        {
            { { 0, 0, 30, 20, 0, 0, 10, 10, 0, 30 }, { 0, 100 } },
            { { 0, 0, 10, 0, 30, 0, 25, 25, 0, 0 }, { 5, 10 } },
            { { 0, 30, 10, 0, 30, 0, 25, 5, 0, 0 }, { 100, 0, 10, 18, 10, 20 } },
            { { 0, 0, 15, 0, 0, 15, 5, 5, 0, 60 }, { 50, 50, 5, 10 } },
            { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 100 }, { 0, 100, 8, 25 } },
            { { 0, 10, 5, 5, 5, 0, 45, 10, 0, 20 }, { 40, 60 } },
            { { 0, 0, 0, 0, 0, 0, 50, 50, 0, 0 }, { 55, 45 } },
            { { 0, 0, 0, 0, 0, 0, 50, 50, 0, 0 }, { 15, 85, 7, 18 } },
            { { 0, 10, 20, 0, 50, 10, 8, 2, 0, 0 }, new short[3], { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 } },
            { { 0, 10, 20, 5, 30, 0, 25, 0, 0, 0 }, { 0, 40, 0, 50 }, { 70, RANGE_3, 0, RANGE_3 }, { 70, RANGE_3, 0, RANGE_3 }, { 70, RANGE_3, 0, RANGE_3 }, { 70, 10, 10, 10 } }
        }
    };
    // ---- per-level quest: {target type (-1 none, 9 combo), target count, ...} ----
    public static final short[][] STAGE_INFO =  {
        {-1},
        { 1, 20, 0, 1, 100, 1},
        { 9, 50, 0, 1, 100, 2},
        {69, 10, 0, 0, 300, 3},
        {32, 10, 0, 0, 500, 4},
        { 9,100, 0, 3,   1, 5},
        {34, 10, 0, 1, 150, 6},
        {35, 10, 0, 0, 600, 7},
        {38,  3, 0, 1, 200, 8},
        { 9,200, 0, 3,   2, 9},
        { 1, 50, 0, 0,1000,10},
        {36, 10, 0, 1, 350,12},
        {70,  8, 0, 0, 800,13},
        {39,  5, 0, 3,   4,14},
        {37, 10, 0, 1, 500,11},
        {33, 20, 0, 0,1200, 1},
        { 9,300, 0, 3,   3, 4},
        {34, 30, 0, 0,1300, 7},
        {40,  3, 0, 1, 500,12},
        { 1,100, 0, 1,1200,13},
        {38, 15, 0, 1,1000, 3},
        {39, 15, 0, 0,2500, 8},
        {40, 15, 0, 2,   0, 9},
        { 9,500, 0, 2,   1, 6},
        { 1,150, 0, 0,4000,10}
    };
    /**
     * Indexed by a potion's animation 0 to 2; animation 3 restores MP instead. With max HP 500,
     * animation 1 heals 500 × 5 / 10 = 250, cut down to the HP actually missing.
     */
    private static final byte[] POTION_HEAL_TENTHS = {2, 5, 7};    // healing potion strength in tenths of max HP
    /**
     * Indexed by typeId - 32. A knockout adds the value plus player.vars[40] percent of it: 40
     * with a 25 percent bonus gives 40 + 10 = 50.
     */
    private static final short[] EXP_VALUES = {10, 13, 14, 17, 18, 21, 30, 35, 40, 100, 110, 150, 180, 200};  // experience per enemy kind
    // ---- item drop weights per kind (typeId - 32); types 43 to 45 drop no item ----
    private static final short[][] DROP_WEIGHTS = {
        {5, 1, 0, 1},
        {10, 2, 1, 1},
        {3, 10, 1, 3},
        {5, 15, 3, 5},
        {0, 10, 10, 10},
        {0, 5, 15, 3},
        {0, 10, 20, 20},
        {0, 2, 10, 50},
        {0, 5, 25, 25},
        {1, 4, 5, 60},
        {10, 20, 60, 3},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0}
    };
    // ---- gold drop per kind: {chance per mille, min amount, max amount} ----
    private static final short[][] DROP_RANGES = {
        {40, 10, 80},
        {50, 50, 150},
        {60, 80, 170},
        {100, 90, 180},
        {80, 100, 170},
        {150, 150, 250},
        {500, 250, 400},
        {550, 260, 420},
        {600, 300, 500},
        {1000, 700, 1000},
        {1000, 700, 1000},
        {1000, 700, 1000},
        {1000, 700, 1000},
        {1000, 700, 1000},
        {400, 400, 700},
        {500, 400, 700},
        {550, 400, 700}
    };
    /**
     * Passed to startFlash by opcode 23; FLASH_WHITE_BLACK is used when the player starts action
     * 17. Each pair holds 1 followed by an int colour value.
     */
    private static final int[][] FLASH_WHITE_RED = {{1, -1}, {1, -65536}};
    private static final int[][] FLASH_WHITE_BLACK = {{1, -1}, {1, -16777216}};

    /**
     * Must run after the map has filled objectLists[3], since element 0 there becomes the player.
     * The resource table is loaded, read and cleared in that order, so texts must be split before
     * clearResources runs.
     */
    public SkillTable(final GameMap map) {
        this.map = map;
        
        levelIndex = GameCanvas.getStoreByte(2);
        GameUtils.loadResourceTable("/playString.pak");
        texts = GameUtils.splitBytesToLines(GameUtils.getResource(3), '\n');
        GameUtils.clearResources();
        player = map.objectLists[3][0];
        GameUtils.reset();
    }

    // Turns the sprite around when the given direction points behind it.
    private static boolean faceDirection(Sprite me, int dir) {
        // rotate(2) turns the sprite around. Facing 2 looks toward +x, so a negative direction
        // turns it, as does a positive one for facing 6; a direction of 0 never turns it.
        if (dir == 0) return false;
        if (me.facing == 2 && dir < 0) {
            me.rotate(2);
            return true;
        }
        if (me.facing == 6 && dir > 0) {
            me.rotate(2);
            return true;
        }
        return false;
    }

    // Map a script key code to the key bitfield used by the input checks.
    // Codes with bit 7 set are special directions, relative to the facing for -124/-123.
    private static int bitForKey(int keyCode, Sprite me) {
        // Script key codes are bytes, so the special codes -128 to -123 arrive as negative ints
        // with bit 7 set; any other negative code falls to default and adds no bits. -124 yields
        // 0x8040 while facing 2 and 0x4010 otherwise, the masks opcode 20 reads as +x and -x, so
        // it stands for the key toward the facing and -123 for the one away.
        if ((keyCode & 128) != 0) {
            switch (keyCode) {
                case -128:
                    return 0x10000;
                case -127:
                    return 0x20000;
                case -126:
                    return 0x10000;
                case -125:
                    return 0x20000;
                case -124:
                    if (me.facing == 2) return 0x8040;
                    return 0x4010;
                case -123:
                    if (me.facing == 2) return 0x4010;
                    return 0x8040;
                default:
                    return 0;
            }
        }
        // Code 5 yields its own bit 0x20 plus 0x40000; other non-negative codes become the single
        // bit 1 << keyCode, so 4 gives 0x10.
        if (keyCode == 5) return 0x40020;
        return 1 << keyCode;
    }

    /**
     * Interprets the player's records from startPC up to endPC, one opcode per record with its
     * params in data[pc]. Returns false as soon as an action change is accepted, so runScript
     * loops and applies the queued action at once; returns true when it runs past endPC. Opcodes
     * absent from the switch do nothing.
     */
    private boolean runPlayerRecords(final Sprite me, final RecordTable records, int startPC, final int endPC) {
        short[] vars = me.vars;
        for (int pc = startPC; pc < endPC; ++pc) {
            int opcode = records.ids[pc];
            byte[] params = records.data[pc];
            switch (opcode) {
                // params[0] is the jump target and params[1] the condition. Type 0 always jumps, 1
                // to 6 test a value, 9 to 12 test keys, 14, 16 and 28 are special; 7, 8, 13 and
                // any other type never jump, so execution falls through.
                case 0: {   // conditional jump
                    boolean doJump = false;
                    byte condType = params[1];
                    if (condType != 0) {
                        if (condType < 8) {
                            int value = 0;
                            // params[3] picks the source and params[4] the var index for source 0;
                            // an unknown source compares 0.
                            switch (params[3]) {
                                case 0:
                                    value = vars[params[4]];
                                    break;
                                case 1:
                                    value = dirX;
                                    break;
                                case 2:
                                    value = dirY;
                                    break;
                                case 3:
                                    value = me.hp;
                                    break;
                            }
                            // Jumps when the test holds: condition 4 on source 3 jumps while me.hp
                            // is above 0, condition 6 while the value is negative.
                            switch (condType) {
                                case 1:
                                    doJump = value != 0;
                                    break;
                                case 2:
                                    doJump = value == 0;
                                    break;
                                case 3:
                                    doJump = value <= 0;
                                    break;
                                case 4:
                                    doJump = value > 0;
                                    break;
                                case 5:
                                    doJump = value >= 0;
                                    break;
                                case 6:
                                    doJump = value < 0;
                                    break;
                            }
                        } else if (condType < 13) {
                            // Up to four key codes from params[2] to params[5] are merged into one
                            // mask. Each test jumps when it fails, so the records reached without
                            // jumping run only when the keys match.
                            int bitMask = bitForKey(params[2], me) | bitForKey(params[3], me) | bitForKey(params[4], me) | bitForKey(params[5], me);
                            switch (condType) {
                                case 9:
                                    doJump = !GameCanvas.isPressed(bitMask);
                                    break;
                                case 10:
                                    doJump = !GameCanvas.isReleased(bitMask);
                                    break;
                                case 11:
                                    doJump = !GameCanvas.isHeld(bitMask);
                                    break;
                                case 12:
                                    doJump = !GameCanvas.isActive(bitMask);
                                    break;
                            }
                        } else {
                            switch (condType) {
                                case 14:
                                    // Jumps only while vars[4], loaded by runScript from the frame
                                    // header, is 0.
                                    if (vars[4] >= 0 && vars[4] <= 0) {
                                        if (vars[4] > 0) {
                                            --vars[4];
                                        }
                                        doJump = true;
                                    }
                                    break;
                                case 16: {  // latched keys released
                                    int bitMask = bitForKey(params[2], me) | bitForKey(params[3], me) | bitForKey(params[4], me) | bitForKey(params[5], me);
                                    // Jumps when none of the listed keys were latched into
                                    // keyState during the attack.
                                    doJump = (keyState & bitMask) == 0;
                                    break;
                                }
                                case 28:
                                    // Jumps unless GameUtils.matchesInputSuffix accepts either
                                    // inputSuffixes entry.
                                    doJump = !GameUtils.matchesInputSuffix(inputSuffixes[0]) && !GameUtils.matchesInputSuffix(inputSuffixes[1]);
                                    break;
                            }
                        }
                    } else {
                        doJump = true;
                    }
                    if (doJump) {
                        // One less than the target because the loop's ++pc runs before the next
                        // record.
                        pc = params[0] - 1;
                    }
                    break;
                }
                case 1: {   // change action
                    // params[0] picks the source of the queued action in vars[0]: -1 the current
                    // animation, 0 the literal params[1], 1 an offset from the current animation,
                    // 2 and 3 a var. params[3] sets the queued frame vars[1] the same way from
                    // params[4]; other modes leave it as it was.
                    switch (params[0]) {
                        case -1:
                            vars[0] = me.animation;
                            break;
                        case 0:
                            vars[0] = params[1];
                            break;
                        case 1:
                            vars[0] = (short) (me.animation + params[1]);
                            break;
                        case 2:
                            vars[0] = vars[params[1]];
                            break;
                        case 3:
                            vars[0] = vars[params[1]];
                            break;
                    }
                    switch (params[3]) {
                        case -1:
                            vars[1] = me.frame;
                            break;
                        case 0:
                            vars[1] = params[4];
                            break;
                        case 1:
                            vars[1] = (short) (me.frame + params[4]);
                            break;
                    }
                    // Actions 8, 9, 10, 11, 13 and 17 cost MP from player.vars[44], which must
                    // strictly exceed the cost: 40 MP cannot start action 11, while 41 can and
                    // leaves 1.
                    int costHp = 0;
                    switch (vars[0]) {
                        case 8:
                            costHp = 10;
                            break;
                        case 9:
                            costHp = 33;
                            break;
                        case 10:
                            costHp = 20;
                            break;
                        case 11:
                            costHp = 40;
                            break;
                        case 13:
                            costHp = 40;
                            break;
                        case 17:
                            costHp = 200;
                            break;
                    }
                    boolean ok = true;
                    if (costHp > 0) {
                        if (player.vars[44] > costHp) {
                            player.vars[44] -= costHp;
                        } else {
                            // A failed payment cancels the queued action and, unlike success,
                            // falls through to the next record instead of returning.
                            vars[0] = -1;
                            vars[1] = 0;
                            ok = false;
                        }
                    }
                    if (ok) {
                        if (vars[0] == 17) {
                            map.renderer.startFlash(FLASH_WHITE_BLACK, false, (short) 10);
                        }
                        // Clearing vars[5] drops any pending hit stop, so runScript does not
                        // freeze the new action; returning false makes runScript loop and call
                        // setAction with the queued values.
                        vars[5] = 0;
                        return false;
                    }
                    break;
                }
                case 4: {   // spawn object
                    // Copies prototype params[0] and, except for type 11, turns it with the
                    // spawner's transform. The start point is box params[2] of the shape set used
                    // by the frame entry at frame + 1, in the spawner's transform; params[3]
                    // chooses the velocity, and any other mode keeps the prototype's.
                    Sprite attackSprite = map.sprites[params[0]].copy();
                    if (attackSprite.typeId != 11) {
                        attackSprite.rotate(me.transform);
                    }
                    byte recordIndex = me.frameTypes[me.frames[me.animation][me.frame + 1]];
                    attackSprite.setPosition(me.posX + me.hitShapes[me.transform][recordIndex].boxX(params[2]), me.posY + me.hitShapes[me.transform][recordIndex].boxY(params[2]),
                            me.posZ + me.hitShapes[me.transform][recordIndex].boxZ(params[2]));
                    switch (params[3]) {
                        case 0:
                            attackSprite.velX = me.velX;
                            attackSprite.velY = me.velY;
                            attackSprite.velZ = me.velZ;
                            break;
                        case 1:
                            // Velocities are fixed point with 1024 per unit and given in
                            // hundredths, so a param of 50 gives 512. Mode 1 for the player
                            // follows facing, as for enemy shots, and sets no velY.
                            attackSprite.velX = (params[4] << 10) / 100 * (me.facing == 2 ? 1 : -1);
                            attackSprite.velZ = (params[5] << 10) / 100;
                            break;
                    }
                    // Added under the copy's own listIndex, so it joins whichever object list its
                    // type belongs to and is updated with that list.
                    map.addSprite(attackSprite.listIndex, attackSprite);
                    break;
                }
                case 6:
                    me.vars[params[0]] = params[1];
                    break;
                case 8:
                    // params[0] of -1 makes the sprite face 6, 1 makes it face 2, 0 always turns
                    // it, and 2 turns it toward the held horizontal direction. Separately,
                    // params[4] of 3 shakes the screen.
                    switch (params[0]) {
                        case -1:
                            if (me.facing != 6) {
                                me.rotate(2);
                            }
                            break;
                        case 0:
                            me.rotate(2);
                            break;
                        case 1:
                            if (me.facing != 2) {
                                me.rotate(2);
                            }
                            break;
                        case 2:
                            faceDirection(me, dirX);
                            break;
                    }
                    if (params[4] == 3) {
                        map.renderer.startShake(2, 4, 5);
                    }
                    break;
                case 9:
                    if (params[0] != 0) {
                        // Speed in 1024ths: params[1] whole units plus params[2] hundredths, so 2
                        // and 50 give 2048 + 512 = 2560. Applied only when params[0] is non-zero;
                        // opcode 11 encodes friction into vars[9] the same way, and opcode 12 the
                        // vertical speed into vars[8] without that check.
                        vars[6] = (short) ((params[1] << 10) + (params[2] << 10) / 100);
                    }
                    break;
                case 11:
                    if (params[0] != 0) {
                        vars[9] = (short) ((params[1] << 10) + (params[2] << 10) / 100);
                    }
                    break;
                case 12:
                    vars[8] = (short) ((params[0] << 10) + (params[1] << 10) / 100);
                    break;
                case 13:    // move with friction and gravity
                    // Friction vars[9] slows vars[6] each step, never below 0, and gravity removes
                    // 365 from vars[8] while it is above -1706, so the last step can overshoot:
                    // -1700 becomes -2065.
                    vars[6] -= vars[9];
                    if (vars[8] > -1706) {
                        vars[8] -= 365;
                    }
                    if (vars[6] < 0) {
                        vars[6] = 0;
                    }
                    // Animations 0 to 2 steer by held keys on both axes, each at full speed; 19
                    // and 21 move against the facing, and every other animation moves along it
                    // with no Y motion.
                    switch (me.animation) {
                        case 0:
                        case 1:
                        case 2:
                            me.velX = vars[6] * dirX;
                            me.velY = vars[6] * dirY;
                            break;
                        case 19:
                        case 21:
                            me.velX = vars[6] * (me.facing == 2 ? -1 : 1);
                            me.velY = 0;
                            break;
                        default:
                            me.velX = vars[6] * (me.facing == 2 ? 1 : -1);
                            me.velY = 0;
                            break;
                    }
                    me.velZ = vars[8];
                    me.updatePhysics();
                    // Landing clamps height to 0 but leaves vars[8] negative; update tests that
                    // sign to end jumps and bounces.
                    if (me.posZ < 0) {
                        me.setPosition(me.posX, me.posY, 0);
                    }
                    break;
                case 14:    // attack enemies and breakable props
                    // Skipped on the first frame after a hit stop ends, while hitStopEnded is
                    // still set, so the attack frame that caused the stop does not test again as
                    // it resumes. params[1] to params[5] are stun, invincibility, knock, damage
                    // and reaction for tryHit.
                    if (!me.hitStopEnded) {
                        boolean hit = false;
                        // Walks the enemy list from its end. Each enemy hit raises the combo in
                        // player.vars[52]; when that beats the best in vars[53], a combo quest
                        // (target 9) counts one step, so level 2's goal of 50 is met by a 50-hit
                        // combo.
                        for (int idx = map.objectLists[5].length - 1; idx >= 0; idx--) {
                            Sprite enemy = map.objectLists[5][idx];
                            if (tryHit(me, (short) 1, true, enemy, params[1], params[2], params[3], params[4], params[5])) {
                                hit = true;
                                player.vars[52]++;
                                short combo;
                                if ((combo = player.vars[52]) > player.vars[53]) {
                                    player.vars[53] = combo;
                                    if (STAGE_INFO[levelIndex][0] == 9) {
                                        countQuestKill();
                                    }
                                }
                                // Types 32 to 40 are remembered in me.linked[0]; update clears
                                // that slot when such an enemy lands defeated.
                                if (enemy.typeId >= 32 && enemy.typeId <= 40) {
                                    me.linked[0] = enemy;
                                }
                                // If the hit enemy was holding something, the hold is broken on
                                // both sides.
                                if (enemy.linked != null) {
                                    enemy.linked[0].linked = null;
                                    enemy.linked = null;
                                }
                                // Armored types 41 to 45 gain 40 guard-break points per hit unless
                                // the player is in action 17 or the enemy's vars[20] window is
                                // open; update drains one point a frame. Past 200, as after six
                                // quick hits giving 240, the points reset, vars[20] opens a
                                // 25-frame window and the enemy is forced into action 10.
                                if (me.animation != 17 && enemy.typeId >= 41 && enemy.typeId <= 45 && enemy.vars[20] <= 0) {
                                    enemy.vars[19] += 40;
                                    if (enemy.vars[19] > 200) {
                                        enemy.vars[19] = 0;
                                        enemy.vars[20] = 25;
                                        enemy.vars[0] = 10;
                                        enemy.vars[1] = 0;
                                    }
                                }
                            }
                        }
                        // vars[54] = 30 keeps the combo alive for 30 more frames before update
                        // resets it; effect 10 marks a double hit and effect 9 shows the combo
                        // counter once it passes 9.
                        if (hit) {
                            if (doubleHit) {
                                Sprite effect = map.sprites[10].copy();
                                effect.setPosition(map.renderer.toWorldX(screenWidth - 20), map.renderer.toWorldY(BattleScreen.topMargin + (BattleScreen.countIcon.getHeight() >> 1)));
                                map.addSprite(effect.listIndex, effect);
                            }
                            player.vars[54] = 30;
                            if (player.vars[52] > 9) {
                                Sprite effect = map.sprites[9].copy();
                                effect.setPosition(map.renderer.toWorldX(screenWidth - BattleScreen.countIcon.getWidth() - 38), map.renderer.toWorldY(BattleScreen.topMargin + (BattleScreen.countIcon.getHeight() >> 1)));
                                map.addSprite(effect.listIndex, effect);
                            }
                        }
                        // Props in list 2 count only while in animation 0, and are tested with the
                        // player's box 1 against the prop's box 0. Type 65 loses 10 HP per hit and
                        // breaks only at 0 or below, starting the auto strike; any other prop
                        // breaks at once.
                        for (int idx = map.objectLists[2].length - 1; idx >= 0; idx--) {
                            Sprite prop;
                            if ((prop = map.objectLists[2][idx]).animation == 0) {
                                byte stun = params[1];
                                if (GameMap.checkCollision(me, 1, prop, 0, false)) {
                                    if (prop.typeId == 65) {
                                        prop.hp -= 10;
                                        if (prop.hp <= 0) {
                                            prop.setAction(1);
                                            startAutoStrike();
                                        }
                                    } else {
                                        prop.setAction(1);
                                    }
                                    // A non-zero variant is the prototype index of a drop placed
                                    // on the ground at the prop; a type-47 drop starts in action
                                    // 1.
                                    if (prop.variant != 0) {
                                        Sprite drop;
                                        switch ((drop = map.sprites[prop.variant].copy()).typeId) {
                                            case 47:
                                                drop.setAction(1);
                                                break;
                                        }
                                        drop.setPosition(prop.posX, prop.posY, 0);
                                        map.addSprite(drop.listIndex, drop);
                                    }
                                    // The player takes hit stop from params[1] only when not
                                    // already in one, so several props hit on one frame do not
                                    // lengthen it.
                                    if (vars[5] <= 0) {
                                        vars[5] = stun;
                                    }
                                    Sprite spark = map.sprites[54].copy();
                                    // The spark sits at the centre of the overlap and takes one of
                                    // eight random rotations.
                                    short[] point = hitPoint(me, 1, prop, 0);
                                    spark.setPosition(point[0], point[1], point[2]);
                                    spark.rotate(GameUtils.randomInRange(0, 7));
                                    map.addSprite(spark.listIndex, spark);
                                }
                            }
                        }
                    }
                    break;
                case 15:
                    // Opcodes 15 and 16 load vars[19] or vars[20] together with vars[21]; opcode
                    // 17 counts vars[27] and vars[21] down by one per run, stopping at 0.
                    vars[19] = params[0];
                    vars[21] = params[1];
                    break;
                case 16:
                    vars[20] = params[0];
                    vars[21] = params[1];
                    break;
                case 17:
                    if (vars[27] > 0) {
                        vars[27]--;
                    }
                    if (vars[21] > 0) {
                        vars[21]--;
                    }
                    break;
                case 19:
                    keyState = 0;
                    break;
                case 20: {  // swap the latched keys with the current ones
                    int saved = keyState;
                    keyState = GameCanvas.keysPressed;
                    GameCanvas.keysPressed = saved;
                    // The swapped-in keys replace this frame's presses for later key tests, and
                    // dirX is rebuilt from them with the masks update uses; dirY keeps its value.
                    dirX = ((GameCanvas.keysPressed & 0x4010) != 0 ? -1 : 0) + ((GameCanvas.keysPressed & 0x8040) != 0 ? 1 : 0);
                    break;
                }
                case 21:
                    // vars[15] becomes +1 when facing 2 and -1 otherwise; opcode 22 sets 2
                    // instead.
                    vars[15] = (short) (me.facing == 2 ? 1 : -1);
                    break;
                case 22:
                    vars[15] = 2;
                    break;
                case 23:
                    // Starts nine orbs of prototype 75 with hp 0 to 8 as their slot index. The
                    // radius vars[48] and angle vars[49] restart at 0; update's orb case grows
                    // both through orb 0 and places the orbs 40 degrees apart around the player.
                    map.renderer.startFlash(FLASH_WHITE_RED, true, (short) 6);
                    vars[49] = 0;
                    vars[48] = 0;
                    for (short s = 0; s < 9; s++) {
                        Sprite orb = map.sprites[75].copy();
                        orb.hp = s;
                        orb.setPosition(me.posX, me.posY, orb.getBoundTop() + orb.getBoundHeight());
                        map.addSprite(orb.listIndex, orb);
                    }
                    break;
                case 24:    // button mashing
                    // 262176 is 0x40020, the mask bitForKey gives code 5, and 134217728 is 1 <<
                    // 27. Each press adds 25 and each run removes 5, so pressing every frame from
                    // 0 gives 20, 40, 60, 80, then 105 on the fifth press, which starts action 11,
                    // resets the meter and removes the type-11 effects.
                    if (GameCanvas.isPressed(262176) || GameCanvas.isPressed(134217728)) {
                        player.vars[50] += 25;
                        if (player.vars[50] >= 100) {
                            player.vars[50] = 0;
                            vars[0] = 11;
                            vars[1] = 0;
                            for (int idx = map.objectLists[9].length - 1; idx >= 0; idx--) {
                                Sprite fx;
                                if ((fx = map.objectLists[9][idx]).typeId == 11) {
                                    map.removeSprite(fx.listIndex, fx);
                                }
                            }
                            return false;
                        }
                    }
                    if ((player.vars[50] -= 5) < 0) {
                        player.vars[50] = 0;
                    }
                    break;
                case 25:
                    // Removes every type-11 effect from list 9 and leaves the meter alone.
                    for (int idx = map.objectLists[9].length - 1; idx >= 0; idx--) {
                        Sprite fx;
                        if ((fx = map.objectLists[9][idx]).typeId == 11) {
                            map.removeSprite(fx.listIndex, fx);
                        }
                    }
                    break;
                case 26:
                    vars[27] = params[0];
                    break;
            }
        }
        return true;
    }

    /**
     * Enemy counterpart of runPlayerRecords with the same jump conditions except 28. Its action
     * change always succeeds and returns at once, with no MP cost and no frame request; spawns
     * carry the caster's level, opcode 5 removes the sprite and opcode 27 throws what it holds.
     * Its movement keeps vars[6] signed and takes Y speed from vars[7].
     */
    private boolean runEnemyRecords(final Sprite me, final RecordTable records, int startPC, final int endPC) {
        short[] vars = me.vars;
        for (int pc = startPC; pc < endPC; ++pc) {
            int opcode = records.ids[pc];
            byte[] params = records.data[pc];
            switch (opcode) {
                case 0: {   // conditional jump
                    boolean doJump = false;
                    byte condType = params[1];
                    if (condType == 0) {
                        doJump = true;
                    } else if (condType < 8) {
                        int value = 0;
                        switch (params[3]) {
                            case 0:
                                value = vars[params[4]];
                                break;
                            case 1:
                                value = dirX;
                                break;
                            case 2:
                                value = dirY;
                                break;
                            case 3:
                                value = me.hp;
                                break;
                        }
                        switch (condType) {
                            case 1:
                                doJump = value != 0;
                                break;
                            case 2:
                                doJump = value == 0;
                                break;
                            case 3:
                                doJump = value <= 0;
                                break;
                            case 4:
                                doJump = value > 0;
                                break;
                            case 5:
                                doJump = value >= 0;
                                break;
                            case 6:
                                doJump = value < 0;
                                break;
                        }
                    } else if (condType < 13) {
                        int bitMask = bitForKey(params[2], me) | bitForKey(params[3], me) | bitForKey(params[4], me) | bitForKey(params[5], me);
                        switch (condType) {
                            case 9:
                                doJump = !GameCanvas.isPressed(bitMask);
                                break;
                            case 10:
                                doJump = !GameCanvas.isReleased(bitMask);
                                break;
                            case 11:
                                doJump = !GameCanvas.isHeld(bitMask);
                                break;
                            case 12:
                                doJump = !GameCanvas.isActive(bitMask);
                                break;
                        }
                    } else {
                        switch (condType) {
                            case 14:
                                if (vars[4] >= 0 && vars[4] <= 0) {
                                    if (vars[4] > 0) {
                                        --vars[4];
                                    }
                                    doJump = true;
                                }
                                break;
                            case 16: {
                                int bitMask = bitForKey(params[2], me) | bitForKey(params[3], me) | bitForKey(params[4], me) | bitForKey(params[5], me);
                                doJump = (keyState & bitMask) == 0;
                                break;
                            }
                        }
                    }
                    if (doJump) {
                        pc = params[0] - 1;
                    }
                    break;
                }
                case 1:     // change action
                    switch (params[0]) {
                        case -1:
                            vars[0] = me.animation;
                            break;
                        case 0:
                            vars[0] = params[1];
                            break;
                        case 1:
                            vars[0] = (short) (me.animation + params[1]);
                            break;
                        case 2:
                            vars[0] = vars[params[1]];
                            break;
                        case 3:
                            vars[0] = vars[params[1]];
                            break;
                    }
                    // Clearing vars[5] keeps a pending hit stop from holding the new action.
                    vars[5] = 0;
                    return false;
                case 4: {   // spawn object
                    // Unlike the player version, the copy is always turned with the caster, starts
                    // in action params[1] and gets per-prototype setup before its velocity is
                    // chosen.
                    Sprite spawned = map.sprites[params[0]].copy();
                    spawned.rotate(me.transform);
                    byte recordIndex = me.frameTypes[me.frames[me.animation][me.frame + 1]];
                    spawned.setPosition(me.posX + me.hitShapes[me.transform][recordIndex].boxX(params[2]), me.posY + me.hitShapes[me.transform][recordIndex].boxY(params[2]),
                            me.posZ + me.hitShapes[me.transform][recordIndex].boxZ(params[2]));
                    spawned.setAction(params[1]);
                    // The spawned sprite's slot carries the spawner's level (vars[21]), which
                    // tryHit uses for sprites outside types 32-45.
                    spawned.slot = (byte) me.vars[21];
                    // 46, 51 and 53 get a partner sprite from attachPartner. 47 is linked both
                    // ways with the caster and stopped, so update keeps it on the holder's box 1
                    // until it is thrown. 48 copies the facing, 49 lands on the player's spot and
                    // 52 picks a random point within 64 of the player, clipped to the visible
                    // area.
                    switch (params[0]) {
                        case 46:
                            attachPartner(spawned, (short) 1);
                            break;
                        case 47:
                            attachPartner(spawned, (short) 1);
                            me.linked = new Sprite[1];
                            spawned.linked = new Sprite[1];
                            spawned.linked[0] = me;
                            me.linked[0] = spawned;
                            spawned.velX = 0;
                            spawned.velY = 0;
                            spawned.velZ = 0;
                            break;
                        case 48:
                            spawned.facing = me.facing;
                            break;
                        case 49:
                            spawned.setPosition(player.posX, player.posY, 0);
                            break;
                        case 51:
                            attachPartner(spawned, (short) 1);
                            if (spawned.animation == 2) {
                                spawned.setPosition(player.posX, player.posY, screenHeight + 16);
                            }
                            break;
                        case 52:
                            spawned.setPosition(GameUtils.randomInRange(Math.max(player.posX - 64, map.renderer.scrollX), Math.min(player.posX + 64, map.renderer.scrollX + map.renderer.visibleWidth)),
                                    GameUtils.randomInRange(Math.max(player.posY - 64, map.renderer.scrollY), Math.min(player.posY + 64, map.renderer.scrollY + map.renderer.visibleHeight)));
                            break;
                        case 53:
                            attachPartner(spawned, (short) 1);
                            me.linked = new Sprite[1];
                            spawned.linked = new Sprite[1];
                            spawned.linked[0] = me;
                            me.linked[0] = spawned;
                            // A homing shot starts aimed at the player; vars[1] is its speed and
                            // vars[2] its largest turn per frame in degrees, set for casters 37,
                            // 40 and 45, while other casters leave them unchanged.
                            spawned.vars[0] = angleTo(spawned.posX, spawned.posY, player.posX, player.posY);
                            switch (me.typeId) {
                                case 37:
                                    spawned.vars[1] = 4;
                                    spawned.vars[2] = 7;
                                    break;
                                case 40:
                                    spawned.vars[1] = 5;
                                    spawned.vars[2] = 9;
                                    break;
                                case 45:
                                    spawned.vars[1] = 6;
                                    spawned.vars[2] = 10;
                                    break;
                            }
                            break;
                    }
                    switch (params[3]) {
                        case 0:
                            spawned.velX = me.velX;
                            spawned.velY = me.velY;
                            spawned.velZ = me.velZ;
                            break;
                        case 1: {
                            // Mode 1 here follows the spawned sprite's own facing, which case 48
                            // copied from the caster. A type-51 shot in action 2 gets velZ -2560
                            // so it drops from its high start.
                            int sign = spawned.facing == 2 ? 1 : -1;
                            spawned.velX = (params[4] << 10) / 100 * sign;
                            spawned.velZ = (params[5] << 10) / 100;
                            if (spawned.typeId == 51 && spawned.animation == 2) {
                                spawned.velZ = -2560;
                            }
                            break;
                        }
                    }
                    map.addSprite(spawned.listIndex, spawned);
                    break;
                }
                case 5:
                    BattleScreen.removeSprite(me, map);
                    break;
                case 6:
                    me.vars[params[0]] = params[1];
                    break;
                case 8:
                    switch (params[0]) {
                        case -1:
                            if (me.facing != 6) {
                                me.rotate(2);
                            }
                            break;
                        case 0:
                            me.rotate(2);
                            break;
                        case 1:
                            if (me.facing != 2) {
                                me.rotate(2);
                            }
                            break;
                        case 2:
                            faceDirection(me, dirX);
                            break;
                    }
                    if (params[4] == 3) {
                        map.renderer.startShake(2, 4, 5);
                    }
                    break;
                case 9:
                    if (params[0] != 0) {
                        vars[6] = (short) ((params[1] << 10) + (params[2] << 10) / 100);
                    }
                    break;
                case 11:
                    if (params[0] != 0) {
                        vars[9] = (short) ((params[1] << 10) + (params[2] << 10) / 100);
                    }
                    break;
                case 12:
                    vars[8] = (short) ((params[0] << 10) + (params[1] << 10) / 100);
                    break;
                case 13: {  // move with friction and gravity
                    // Enemies fall by 256 per step instead of the player's 365, under the same
                    // -1706 limit.
                    if (vars[8] > -1706) {
                        vars[8] -= 256;
                    }
                    int sign;
                    // Walk animations 0 to 3 and 10 move along the sign of vars[6], which
                    // setVelocity may make negative; other animations move against the facing, as
                    // in knockback. Type 38 in action 11 and type 39 in action 12 move along the
                    // facing instead.
                    switch (me.animation) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 10:
                            sign = vars[6] < 0 ? -1 : 1;
                            break;
                        default:
                            sign = me.facing == 2 ? -1 : 1;
                            break;
                    }
                    if (me.typeId == 38 && me.animation == 11 || me.typeId == 39 && me.animation == 12) {
                        sign = me.facing == 2 ? 1 : -1;
                    }
                    int speed = Math.abs(vars[6]);
                    // Friction works only on the ground: any height clears vars[9], so an airborne
                    // enemy keeps its speed until it lands.
                    if (me.posZ > 0) {
                        me.vars[9] = 0;
                    }
                    // Speed stops at 0 and friction is dropped once it runs out, except for type
                    // 38 in action 11, which is not held at 0.
                    if (me.vars[9] > 0) {
                        speed -= vars[9];
                        if (me.typeId == 38 && me.animation == 11) {
                            if (speed < -1137) {
                                vars[6] = 568;
                            }
                        } else if (speed < 0) {
                            speed = 0;
                            me.vars[9] = 0;
                        }
                    }
                    me.velX = speed * sign;
                    me.velY = vars[7];
                    me.velZ = vars[8];
                    switch (me.animation) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 10:
                            // Walk animations keep the signed velocity in vars[6] so the direction
                            // survives into the next step; other animations store the decayed
                            // magnitude.
                            vars[6] = (short) me.velX;
                            break;
                        default:
                            vars[6] = (short) speed;
                            break;
                    }
                    me.updatePhysics();
                    if (me.posZ < 0) {
                        me.setPosition(me.posX, me.posY, 0);
                    }
                    break;
                }
                case 14:
                    // Enemy strikes test only the player, using params[1] to params[5] as in the
                    // player opcode.
                    if (!me.hitStopEnded) {
                        tryHit(me, (short) 1, true, player, params[1], params[2], params[3], params[4], params[5]);
                    }
                    break;
                case 27: {  // throw the held object
                    // Throws me.linked[0]: a held player (type 0) gets speed and vertical speed in
                    // 1024ths from params[2] to params[5], and a type-47 object is aimed at the
                    // player. Either way the caster lets go, which update's hold checks for types
                    // 37, 40 and 45 wait for.
                    Sprite held = me.linked[0];
                    new StringBuffer("\u51c6\u5907\u6254").append(held.typeId).toString();
                    switch (held.typeId) {
                        case 0:
                            held.vars[6] = (short) ((params[2] << 10) + (params[3] << 10) / 100);
                            held.vars[8] = (short) ((params[4] << 10) + (params[5] << 10) / 100);
                            break;
                        case 47: {
                            int dx = player.posX - held.posX;
                            int dy = player.posY - held.posY;
                            // The step count comes from FixedMath.sqrt of the squared distance,
                            // divided by 16 and doubled, with 0 raised to 1; each axis moves its
                            // share per step, shifted by 6. Upward speed is 1137 beyond 10 steps,
                            // else 1137 / (11 - flight): 4 steps give 162, 10 give 1137.
                            int steps = (FixedMath.sqrt(dx * dx + dy * dy << 6) >> 6) / 16 << 1;
                            int flight = steps == 0 ? 1 : steps;
                            held.velX = (player.posX - held.posX) / flight << 6;
                            held.velY = dy / flight << 6;
                            held.velZ = flight > 10 ? 1137 : 1137 / (11 - flight);
                            held.setAction(1);
                            break;
                        }
                    }
                    new StringBuffer("\u6254\u51fa").append(held.typeId).toString();
                    me.linked = null;
                    break;
                }
            }
        }
        return true;
    }

    // Runs the action scripts of a sprite for one frame.
    private void runScript(final Sprite actor) {
        // vars[0] and vars[1] queue an action and a frame, -1 meaning none; vars[2] to vars[4]
        // come from the frame header and vars[5] is the hit-stop counter. Player and enemies share
        // this loop and differ only in the interpreter.
        boolean isPlayer = actor.typeId == 0;
        short[] vars = actor.vars;
        RecordTable record;
        byte[] params;
        while (true) {
            // A queued action starts at the queued frame or at 0; otherwise a queued frame alone
            // moves within the current action. Either way the frame request is consumed.
            if (vars[0] >= 0) {
                actor.setAction(vars[0], vars[1] >= 0 ? vars[1] : 0);
                vars[0] = -1;
            } else if (vars[1] >= 0) {
                actor.setFrame(vars[1]);
            }
            vars[1] = -1;
            // A frame whose shape table starts with id -1 has a header: byte 0 ends its records,
            // bytes 3 and 4 go to vars[3] and vars[4], and hitIndex picks the body script. The
            // header records run on every pass; an accepted action change, or updateAnimation
            // reporting true after they run to the end, restarts the loop on the new state in the
            // same frame.
            if ((record = actor.hitShape).ids[0] == -1) {
                byte[] header = record.data[0];
                vars[2] = actor.hitIndex;
                vars[3] = header[3];
                vars[4] = header[4];
                if ((isPlayer ? !runPlayerRecords(actor, record, 1, header[0]) : !runEnemyRecords(actor, record, 1, header[0])) || actor.updateAnimation()) {
                    continue;
                }
            }
            // During hit stop the frame is frozen and the body is skipped. The return also skips
            // the clearing of hitStopEnded at the end, so the flag set at 0 survives until the
            // next call finishes, which the attack opcodes rely on.
            if (vars[5] > 0) {
                vars[5]--;
                if (vars[5] == 0) {
                    actor.hitStopEnded = true;
                }
                return;
            }
            // Body scripts come from hitShapes[0] whatever the transform. Their data[0] holds the
            // body range params[0] to params[1]; records from params[1] to the end run only on the
            // last frame.
            short index = vars[2];
            RecordTable[] scripts = actor.hitShapes[0];
            if (index >= 0 && index < scripts.length) {
                params = (record = scripts[index]).data[0];
            } else {
                params = null;
            }
            // vars[3] counts how many more times the body may run: the loop stops at 0, and a
            // negative count never stops it, leaving that to the body running to its end. With 2
            // the body runs twice and the third pass breaks, unless a new header reloads vars[3].
            if (params == null || vars[3] >= 0 && vars[3] <= 0) {
                break;
            }
            if (vars[3] > 0) {
                vars[3]--;
            }
            if (isPlayer ? runPlayerRecords(actor, record, params[0], params[1]) : runEnemyRecords(actor, record, params[0], params[1])) {
                break;
            }
        }
        // Unless a hit stop began, the next frame is queued for the following update; on the last
        // frame the tail records run instead, and any action they queue starts on the next update.
        if (vars[5] <= 0) {
            if (actor.frame < actor.frames[actor.animation].length - 1) {
                vars[1] = (short) (actor.frame + 1);
            } else if (params != null) {
                if (isPlayer) {
                    runPlayerRecords(actor, record, params[1], record.count);
                } else {
                    runEnemyRecords(actor, record, params[1], record.count);
                }
            }
        }
        actor.hitStopEnded = false;
    }

    /**
     * Called once per frame and always returns false. Lists are walked from their end so sprites
     * removed during a pass do not shift ones still to visit; only the list 10 decorations, which
     * are never removed here, are walked forward.
     */
    public final boolean update() {
        // 16400 is 0x4010 and 32832 is 0x8040, the masks opcode 20 reads as -x and +x; holding
        // both sides gives 0.
        dirX = (GameCanvas.isHeld(16400) ? -1 : 0) + (GameCanvas.isHeld(32832) ? 1 : 0);
        dirY = (GameCanvas.isHeld(4100) ? -1 : 0) + (GameCanvas.isHeld(8448) ? 1 : 0);
        runScript(player);
        // vars[11] is the invincibility counter tryHit sets and tests; it runs down one per frame
        // here and in the enemy loop.
        if (player.vars[11] > 0) {
            player.vars[11]--;
        }
        // The combo ends when the 30-frame timer set on each hit runs out.
        if (--player.vars[54] <= 0) {
            player.vars[52] = 0;
        }
        // regeneration of HP and MP
        if (BattleScreen.frameCounter % 15 == 0) {
            // Every 15th frame HP gains vars[38] per mille of max HP vars[13], capped at the max,
            // and MP vars[44] gains vars[39], capped at 600. With max 800 and 5 per mille the gain
            // is 4.
            player.hp += player.vars[13] * player.vars[38] / 1000;
            if (player.hp > player.vars[13]) {
                player.hp = player.vars[13];
            }
            player.vars[44] += player.vars[39];
            if (player.vars[44] > 600) {
                player.vars[44] = 600;
            }
        }
        boolean facingRight = player.facing == 2;
        int inputDir = 0;
        // Only an exact single key state is pushed, 1 toward the facing and 2 away from it; any
        // combination gives 0.
        switch (GameCanvas.keysPressed) {
            case 16:
            case 16384:
                inputDir = facingRight ? 2 : 1;
                break;
            case 64:
            case 32768:
                inputDir = facingRight ? 1 : 2;
                break;
        }
        // Feeds the input history that matchesInputSuffix reads in condition 28, pushing 0 on
        // frames without a single horizontal key.
        GameUtils.pushInput(inputDir, 4);
        // automatic strike on a random visible enemy
        if ((player.vars[36] > 0 || player.vars[35] > 0) && BattleScreen.frameCounter % player.vars[35] == 0 && map.objectLists[5].length > 0) {
            Sprite bolt = map.sprites[73].copy();
            short[] candidates = new short[0];
            for (short s = 0; s < map.objectLists[5].length; s++) {
                Sprite enemy = map.objectLists[5][s];
                if (!isOffScreen(enemy, 0) && enemy.animation != 8 && enemy.animation != 9) {
                    candidates = GameUtils.resizeShortArray(candidates, candidates.length, 1);
                    candidates[candidates.length - 1] = s;
                }
            }
            if (candidates.length > 0) {
                Sprite enemy = map.objectLists[5][candidates[GameUtils.randomInRange(0, candidates.length - 1)]];
                bolt.setPosition(enemy.posX, enemy.posY, enemy.posZ + enemy.hitShape.boxHeight(0));
                if (GameUtils.randomInRange(0, 1) == 0) {
                    bolt.setTransform(2);
                }
                map.addSprite(bolt.listIndex, bolt);
            }
        }
        // Per-action transitions for the player; each writes vars[0] or vars[1], which runScript
        // applies next frame.
        switch (player.animation) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 10:
                // From frame 2 of an attack animation any pressed keys are latched into keyState
                // for condition 16 and opcode 20.
                if (player.frame > 1 && GameCanvas.keysPressed != 0) {
                    keyState = GameCanvas.keysPressed;
                }
                break;
            case 12:
                // Action 12 ends in action 1 on touching the ground.
                if (player.posZ <= 0) {
                    player.vars[0] = 1;
                }
                break;
            case 13:
                // Action 13 at frame 9, and 17 on its last frame, switch to action 12 once
                // falling, that is once vars[8] is below 0.
                if (player.frame == 9 && player.vars[8] < 0) {
                    player.vars[0] = 12;
                }
                break;
            case 15:
                // Action 15 ends when its speed has decayed to 0, also dropping friction.
                if (player.vars[6] == 0) {
                    player.vars[9] = 0;
                    player.vars[0] = 1;
                }
                break;
            case 17:
                if (player.frame == player.frames[player.animation].length - 1 && player.vars[8] < 0) {
                    player.vars[0] = 12;
                }
                break;
            case 18:
                // Action 18 advances frames by hand and moves to 19 once the hit stop from tryHit
                // is over; action 20 leads to 21 the same way.
                player.nextFrame();
                if (player.vars[5] <= 0) {
                    player.vars[0] = 19;
                }
                break;
            case 19:
                // vars[14] is the knockback time tryHit sets, at most 13: frame 2 shows while at
                // least 6 remain after the decrement, frame 1 below that, then the player returns
                // to action 1. Starting from 8, two frames show frame 2 and six show frame 1.
                if (player.vars[14] > 0) {
                    if (--player.vars[14] < 6) {
                        player.vars[1] = 1;
                        break;
                    }
                    player.vars[1] = 2;
                    break;
                }
                player.vars[0] = 1;
                player.vars[1] = 0;
                break;
            case 20:
                player.nextFrame();
                if (player.vars[5] <= 0) {
                    player.vars[0] = 21;
                }
                break;
            case 21:
                // Landing in action 21 bounces while falling faster than 320: speed halves and
                // half the fall turns upward, so -900 becomes 450; a slower landing moves to
                // action 22.
                if (player.vars[8] < 0 && player.posZ <= 0) {
                    if (player.vars[8] < -320) {
                        player.vars[6] >>= 1;
                        player.vars[8] = (short) -(player.vars[8] >> 1);
                        break;
                    }
                    player.vars[1] = 0;
                    player.vars[0] = 22;
                }
                break;
        }
        // enemies
        for (int idx = map.objectLists[5].length - 1; idx >= 0; idx--) {
            // Each enemy runs its script, then its AI on the resulting animation, then its
            // per-type hold logic.
            Sprite enemy = map.objectLists[5][idx];
            runScript(enemy);
            if (enemy.vars[11] > 0) {
                enemy.vars[11]--;
            }
            // Armored timers: the vars[20] window and the guard-break points in vars[19] fall by
            // one per frame.
            if (enemy.typeId >= 41 && enemy.typeId <= 45) {
                if (enemy.vars[20] > 0) {
                    enemy.vars[20]--;
                }
                if (enemy.vars[19] > 0) {
                    enemy.vars[19]--;
                }
            }
            // kind indexes the per-kind tables; STAGE_DATA, SPEED_TABLE and RANGES have 14 rows,
            // covering types 32 to 45.
            short kind = (short) (enemy.typeId - 32);
            // AI states kept in enemy.slot advance only while the enemy idles or walks, animations
            // 0 to 3; animations 4 to 7 form the hurt and knockdown chain. Each state change sets
            // speed, timer and queued action through setAiState.
            ai: switch (enemy.animation) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    // Slot -1 covers a new enemy and a weight row that picked nothing. Either
                    // way the state machine restarts at state 0 on the next update.
                    if (enemy.slot == -1) {
                        setAiState(enemy, (byte) 0, kind);
                    }
                    turnToPlayer(enemy);
                    // Armored types in states 0, 1, 2, 4 or 5 go straight to wind-up state 8 with
                    // pattern 1 once the player enters pattern 1's reach box, unless the player is
                    // in action 22.
                    if (player.animation != 22 && enemy.typeId >= 41 && enemy.typeId <= 45) {
                        switch (enemy.slot) {
                            case 0:
                            case 1:
                            case 2:
                            case 4:
                            case 5: {
                                short[] reach = STAGE_DATA[kind][9][1];
                                // Reach rows are {min distance, max distance, near edge, far
                                // edge}; the box runs from reach[2] to reach[3] ahead of the
                                // enemy, so {25, 37, 2, 42} at x 100 covers 102 to 142 facing 2
                                // and 58 to 98 facing 6.
                                int left = enemy.facing == 2 ? enemy.posX + reach[2] : enemy.posX - reach[3];
                                if (RecordTable.rectsOverlap(player.posX + player.hitShape.boxX(0), player.posY + player.hitShape.boxY(0), player.hitShape.boxWidth(0),
                                        player.hitShape.boxHeight(0), left, enemy.posY + enemy.hitShape.boxY(0), reach[3] - reach[2], enemy.hitShape.boxHeight(0))) {
                                    enemy.vars[16] = 1;
                                    setAiState(enemy, (byte) 8, kind);
                                    break ai;
                                }
                                break;
                            }
                        }
                    }
                    switch (enemy.slot) {
                        // State 0 walks in horizontally until fully inside the view, then picks
                        // its next state from row 0's weights.
                        case 0: {
                            int left;
                            if ((left = enemy.posX + enemy.getBoundLeft()) > map.renderer.scrollX && left + enemy.getBoundWidth() < map.renderer.scrollX + map.renderer.visibleWidth) {
                                setAiState(enemy, (byte) pickWeighted(STAGE_DATA[kind][0][0]), kind);
                                break;
                            }
                            int angle = enemy.posX > player.posX ? 180 : 0;
                            setVelocity(enemy, enemy.vars[15], (short) angle);
                            break;
                        }
                        case 1:
                            // State 1 idles until its timer runs out, then picks from row 1.
                            if (--enemy.timer <= 0) {
                                setAiState(enemy, (byte) pickWeighted(STAGE_DATA[kind][1][0]), kind);
                            }
                            break;
                        case 2:
                            // State 2 wanders on a curve: the heading in vars[16] changes by
                            // vars[18] degrees a frame in the direction vars[17] chose.
                            setVelocity(enemy, enemy.vars[15], enemy.vars[16]);
                            if (enemy.vars[17] == 0) {
                                enemy.vars[16] += enemy.vars[18];
                            } else {
                                enemy.vars[16] -= enemy.vars[18];
                            }
                            if (--enemy.timer <= 0) {
                                setAiState(enemy, (byte) pickWeighted(STAGE_DATA[kind][2][0]), kind);
                            }
                            break;
                        case 3:
                        case 7: {
                            // States 3 and 7 head for a point vars[18] pixels short of the player
                            // on the enemy's side. In reach, state 3 picks from row 3 while state
                            // 7 goes to wind-up 8; on timeout each picks from its own row.
                            if (enemy.posX < player.posX) {
                                enemy.vars[17] = (short) (player.posX - enemy.vars[18]);
                            } else {
                                enemy.vars[17] = (short) (player.posX + enemy.vars[18]);
                            }
                            short angle = angleTo(enemy.posX, enemy.posY, enemy.vars[17], player.posY);
                            setVelocity(enemy, enemy.vars[15], angle);
                            // vars[16] is the reach pattern chosen by setAiState, a row index into
                            // STAGE_DATA[kind][9].
                            short[] reach = STAGE_DATA[kind][9][enemy.vars[16]];
                            int left = enemy.facing == 2 ? enemy.posX + reach[2] : enemy.posX - reach[3];
                            if (RecordTable.rectsOverlap(player.posX + player.hitShape.boxX(0), player.posY + player.hitShape.boxY(0), player.hitShape.boxWidth(0), player.hitShape.boxHeight(0),
                                    left, enemy.posY + enemy.hitShape.boxY(0), reach[3] - reach[2], enemy.hitShape.boxHeight(0))) {
                                if (enemy.slot == 3) {
                                    setAiState(enemy, (byte) pickWeighted(STAGE_DATA[kind][3][0]), kind);
                                    break;
                                }
                                setAiState(enemy, (byte) 8, kind);
                                break;
                            }
                            if (--enemy.timer <= 0) {
                                setAiState(enemy, (byte) pickWeighted(STAGE_DATA[kind][enemy.slot][0]), kind);
                            }
                            break;
                        }
                        case 4:
                            // State 4 backs away while nearer than RANGES[kind] and picks from row
                            // 4 once far enough or on timeout; leaving the view sends it to state
                            // 5, which heads back past the player.
                            if (Math.abs(player.posX - enemy.posX) < RANGES[kind]) {
                                int angle = enemy.posX < player.posX ? 180 : 0;
                                setVelocity(enemy, enemy.vars[15], (short) angle);
                            } else {
                                setAiState(enemy, (byte) pickWeighted(STAGE_DATA[kind][4][0]), kind);
                            }
                            if (--enemy.timer <= 0) {
                                setAiState(enemy, (byte) pickWeighted(STAGE_DATA[kind][4][0]), kind);
                                break;
                            }
                            if (isOffScreen(enemy, 0)) {
                                setAiState(enemy, (byte) 5, kind);
                            }
                            break;
                        case 5:
                            // State 5 moves until the travel time setAiState computed runs out.
                            if (--enemy.timer <= 0) {
                                setAiState(enemy, (byte) pickWeighted(STAGE_DATA[kind][5][0]), kind);
                            }
                            break;
                        case 6:
                            // State 6 has walked to its attack spot, so timing out leads to
                            // wind-up 8.
                            if (--enemy.timer <= 0) {
                                setAiState(enemy, (byte) 8, kind);
                            }
                            break;
                        case 8:
                            // On timeout the wind-up attacks if the player is in reach. Otherwise
                            // column 2 of row 8's pattern entry decides: 0 re-picks from row 8,
                            // non-zero attacks anyway. Kind 3 has {3, 5, 0} for pattern 1 and {1,
                            // 3, 1} for pattern 2, so only pattern 2 attacks out of reach.
                            if (--enemy.timer <= 0) {
                                short[] reach = STAGE_DATA[kind][9][enemy.vars[16]];
                                int left = enemy.facing == 2 ? enemy.posX + reach[2] : enemy.posX - reach[3];
                                if (RecordTable.rectsOverlap(player.posX + player.hitShape.boxX(0), player.posY + player.hitShape.boxY(0), player.hitShape.boxWidth(0), player.hitShape.boxHeight(0),
                                        left, enemy.posY + enemy.hitShape.boxY(0), reach[3] - reach[2], enemy.hitShape.boxHeight(0))) {
                                    setAiState(enemy, (byte) 9, kind);
                                } else if (STAGE_DATA[kind][8][enemy.vars[16]][2] == 0) {
                                    setAiState(enemy, (byte) pickWeighted(STAGE_DATA[kind][8][0]), kind);
                                } else {
                                    setAiState(enemy, (byte) 9, kind);
                                }
                            }
                            break;
                        case 9:
                            // State 9 waits for the attack animation to return to 0 or 1. Type 41
                            // replaces pattern 2 with pattern 4 while the player is airborne and
                            // attacks again.
                            if (enemy.animation != 0 && enemy.animation != 1) {
                                break;
                            }
                            if (enemy.typeId == 41 && enemy.vars[16] == 2 && player.posZ > 0) {
                                enemy.vars[16] = 4;
                                setAiState(enemy, (byte) 9, kind);
                                break;
                            }
                            setAiState(enemy, (byte) pickWeighted(STAGE_DATA[kind][9][0]), kind);
                            break;
                    }
                    break;
                }
                case 4:
                    // Hurt chain: action 4 holds until the hit stop ends, 5 waits out the
                    // knockback time in vars[14], then the enemy idles in state 1; action 6 leads
                    // to 7 the same way.
                    enemy.nextFrame();
                    if (enemy.vars[5] <= 0) {
                        enemy.vars[0] = 5;
                    }
                    break;
                case 5:
                    if (enemy.vars[14] > 0) {
                        enemy.vars[14]--;
                        break;
                    }
                    enemy.vars[0] = (short) GameUtils.randomInRange(0, 1);
                    enemy.vars[9] = 0;
                    setAiState(enemy, (byte) 1, kind);
                    break;
                case 6:
                    enemy.nextFrame();
                    if (enemy.vars[5] <= 0) {
                        enemy.vars[0] = 7;
                    }
                    break;
                case 7:
                    // Landing from action 7 bounces like the player's action 21. A slower landing
                    // sends an enemy with HP at or below 0 to action 9 and clears the player's
                    // link to it; any other enemy stands up through action 8 in state 1.
                    if (enemy.vars[8] < 0 && enemy.posZ <= 0) {
                        if (enemy.vars[8] < -320) {
                            enemy.vars[6] >>= 1;
                            enemy.vars[8] = (short) -(enemy.vars[8] >> 1);
                            break;
                        }
                        enemy.vars[1] = 0;
                        if (enemy.hp <= 0) {
                            enemy.vars[0] = 9;
                            if (enemy == player.linked[0]) {
                                player.linked[0] = null;
                            }
                            break;
                        }
                        setAiState(enemy, (byte) 1, kind);
                        enemy.vars[0] = 8;
                        break;
                    }
                    // bounce back from the screen edge
                    if (isOffScreen(enemy, -enemy.hitShape.boxWidth(0)) && enemy.vars[22] == 1) {
                        if (enemy.posX > map.renderer.getCenterX()) {
                            enemy.setPosition(map.renderer.scrollX + map.renderer.visibleWidth - enemy.hitShape.boxWidth(0), enemy.posY, enemy.posZ);
                        } else {
                            enemy.setPosition(map.renderer.scrollX + enemy.hitShape.boxWidth(0), enemy.posY, enemy.posZ);
                        }
                        enemy.vars[11] = 0;
                        if (enemy.vars[6] > 568) {
                            enemy.vars[6] = (short) -(enemy.vars[6] >> 1);
                            enemy.vars[7] = 0;
                            enemy.rotate(2);
                        }
                    }
                    break;
            }
            // Armored action 10, entered on a guard break, moves with its own physics until
            // landing, then idles in action 0.
            if (enemy.typeId >= 41 && enemy.typeId <= 45 && enemy.animation == 10) {
                enemy.updatePhysics();
                if (enemy.posZ < 0) {
                    enemy.setPosition(enemy.posX, enemy.posY, 0);
                    enemy.vars[0] = 0;
                }
            }
            // Per-type holds: 33 and 42 leave their block reaction through state 1 when its
            // animation ends; 37, 40 and 45 leave their hold action once the throw opcode has
            // cleared linked.
            switch (enemy.typeId) {
                case 33:
                    if (enemy.animation == 11 && enemy.updateAnimation()) {
                        enemy.vars[0] = 1;
                        setAiState(enemy, (byte) 1, kind);
                    }
                    break;
                case 37:
                    if (enemy.animation == 11 && enemy.linked == null) {
                        enemy.vars[0] = 0;
                        setAiState(enemy, (byte) 1, kind);
                    }
                    break;
                case 39:
                    // Type 39 in action 11, and 41 in action 12, grab on contact of its box 1 with
                    // the player's body: the player is linked and forced into action 24, and
                    // during the hold action that follows it is pinned to the enemy's box 2 every
                    // frame.
                    if (enemy.animation == 11) {
                        if (enemy.hitShape.count > 1 && RecordTable.rectsOverlap(player.posX + player.hitShape.boxX(0), player.posY + player.hitShape.boxY(0), player.hitShape.boxWidth(0),
                                player.hitShape.boxHeight(0), enemy.posX + enemy.hitShape.boxX(1), enemy.posY + enemy.hitShape.boxY(1), enemy.hitShape.boxWidth(1), enemy.hitShape.boxHeight(1))) {
                            enemy.linked = new Sprite[1];
                            enemy.linked[0] = player;
                            enemy.vars[0] = 13;
                            enemy.vars[1] = 0;
                            player.vars[0] = 24;
                            player.vars[1] = 0;
                        }
                    } else if (enemy.animation == 13) {
                        if (enemy.hitShape.count > 1) {
                            enemy.linked[0].setPosition(enemy.posX + enemy.hitShape.boxX(2), enemy.posY + enemy.hitShape.boxY(2), enemy.posZ + enemy.hitShape.boxZ(2));
                        }
                    }
                    break;
                case 40:
                    if (enemy.animation == 13 && enemy.linked == null) {
                        enemy.vars[0] = 0;
                        setAiState(enemy, (byte) 1, kind);
                    }
                    break;
                case 41:
                    if (enemy.animation == 12) {
                        if (enemy.hitShape.count > 1 && RecordTable.rectsOverlap(player.posX + player.hitShape.boxX(0), player.posY + player.hitShape.boxY(0), player.hitShape.boxWidth(0),
                                player.hitShape.boxHeight(0), enemy.posX + enemy.hitShape.boxX(1), enemy.posY + enemy.hitShape.boxY(1), enemy.hitShape.boxWidth(1), enemy.hitShape.boxHeight(1))) {
                            enemy.linked = new Sprite[1];
                            enemy.linked[0] = player;
                            enemy.vars[0] = 15;
                            enemy.vars[1] = 0;
                            player.vars[0] = 24;
                            player.vars[1] = 0;
                        }
                    } else if (enemy.animation == 15) {
                        if (enemy.hitShape.count > 1) {
                            enemy.linked[0].setPosition(enemy.posX + enemy.hitShape.boxX(2), enemy.posY + enemy.hitShape.boxY(2), enemy.posZ + enemy.hitShape.boxZ(2));
                        }
                    }
                    break;
                case 42:
                    if (enemy.animation == 12 && enemy.updateAnimation()) {
                        enemy.vars[9] = 0;
                        enemy.vars[0] = 1;
                        setAiState(enemy, (byte) 1, kind);
                    }
                    break;
                case 45:
                    if (enemy.animation == 15 && enemy.linked == null) {
                        enemy.vars[0] = 0;
                        setAiState(enemy, (byte) 1, kind);
                    }
                    break;
            }
        }
        // enemy projectiles
        for (int idx = map.objectLists[6].length - 1; idx >= 0; idx--) {
            // Enemy shots in list 6 move first, then act by type; done marks a shot already
            // detached so the off-screen check does not detach it again.
            Sprite shot = map.objectLists[6][idx];
            shot.updatePhysics();
            boolean done = false;
            switch (shot.typeId) {
                case 46:
                    // A type-46 shot whose box 0 meets the player's box 1 is popped upward in
                    // action 1 instead of hitting.
                    if (GameMap.checkCollision(shot, 0, player, 1, false)) {
                        shot.setAction(1);
                        shot.velZ = 1280;
                        shot.velX = 0;
                        break;
                    }
                    tryHit(shot, (short) 0, false, player, (short) 2, (short) 4, (short) 25, (short) 10, (short) 0);
                    break;
                case 47:
                    switch (shot.animation) {
                        // Type 47 rides its holder's box 1 in action 0 and falls once the link is
                        // gone. In action 1 it bounces at a quarter while landing faster than 896
                        // and otherwise stops; when that animation ends it turns into action 2,
                        // which can hit until its own animation ends.
                        case 0: {
                            if (shot.linked == null) {
                                shot.setAction(1);
                                break;
                            }
                            Sprite holder = shot.linked[0];
                            shot.setPosition(holder.posX + holder.hitShape.boxX(1), holder.posY + holder.hitShape.boxY(1), holder.posZ + holder.hitShape.boxZ(1));
                            break;
                        }
                        case 1:
                            shot.velZ -= 256;
                            if (shot.velZ < 0 && shot.posZ < 0) {
                                shot.setPosition(shot.posX, shot.posY, 0);
                                if (shot.velZ < -896) {
                                    shot.velX >>= 2;
                                    shot.velY >>= 2;
                                    shot.velZ = (short) -(shot.velZ >> 2);
                                } else {
                                    shot.velX = 0;
                                    shot.velY = 0;
                                    shot.velZ = 0;
                                }
                            }
                            if (shot.updateAnimation()) {
                                shot.setAction(2);
                            }
                            break;
                        case 2:
                            tryHit(shot, (short) 0, false, player, (short) 2, (short) 6, (short) 0, (short) 15, (short) 5);
                            if (shot.updateAnimation()) {
                                done = true;
                                BattleScreen.detachSprite(shot, map);
                            }
                            break;
                    }
                    break;
                case 48:
                    tryHit(shot, (short) 0, false, player, (short) 3, (short) 10, (short) 0, (short) 20, (short) 3);
                    break;
                case 50:
                    tryHit(shot, (short) 0, false, player, (short) 1, (short) 1, (short) 0, (short) 30, (short) 1);
                    if (shot.updateAnimation()) {
                        map.removeSprite(shot.listIndex, shot);
                    }
                    break;
                case 51:
                    // Type 51 uses reaction 3 only in action 1; in action 2 it falls, rests on the
                    // ground and is removed when its animation ends there.
                    tryHit(shot, (short) 0, false, player, (short) 3, (short) 6, (short) 0, (short) 20, shot.animation == 1 ? (short) 3 : (short) 0);
                    if (shot.animation == 2) {
                        if (shot.posZ < 0) {
                            shot.setPosition(shot.posX, shot.posY, 0);
                            shot.velZ = 0;
                        }
                        if (shot.posZ == 0 && shot.updateAnimation()) {
                            done = true;
                            BattleScreen.detachSprite(shot, map);
                        }
                    }
                    break;
                case 52:
                    // Type 52 counts frames in action 1. Catching the player pins them to the shot
                    // through action 2; after 100 frames without a catch it plays action 3 and is
                    // removed.
                    switch (shot.animation) {
                        case 0:
                            if (shot.updateAnimation()) {
                                shot.setAction(1);
                            }
                            break;
                        case 1:
                            shot.timer++;
                            shot.nextFrame();
                            if (GameMap.checkCollision(shot, 0, player, 0, false)) {
                                shot.setPosition(player.posX, player.posY, 0);
                                shot.setAction(2);
                                shot.timer = 0;
                            }
                            if (shot.timer >= 100) {
                                shot.setAction(3);
                            }
                            break;
                        case 2:
                            player.setPosition(shot.posX, shot.posY, 0);
                            if (shot.updateAnimation()) {
                                map.removeSprite(shot.listIndex, shot);
                            }
                            break;
                        case 3:
                            if (shot.updateAnimation()) {
                                map.removeSprite(shot.listIndex, shot);
                            }
                            break;
                    }
                    break;
                case 53:    // homing shot
                    done = tryHit(shot, (short) 0, false, player, (short) 4, (short) 3, (short) 40, (short) 15, (short) 0);
                    if (shot.linked != null) {
                        short angle;
                        int turn;
                        // The turn toward the player is wrapped into -180 to 180 and limited to
                        // vars[2] degrees: heading 350 with the player at 10 gives -340, wrapped
                        // to 20, limited to 7 for a type-37 caster.
                        if ((turn = (angle = angleTo(shot.posX, shot.posY, player.posX, player.posY)) - shot.vars[0]) > 180) {
                            turn -= 360;
                        } else if (turn < -180) {
                            turn += 360;
                        }
                        shot.vars[0] += GameUtils.clamp(turn, -shot.vars[2], shot.vars[2]);
                        short speed = shot.vars[1];
                        // The 6 fraction bits angleTo dropped are restored before the trig lookup.
                        int heading = shot.vars[0] << 6;
                        shot.velX = (short) (FixedMath.cos(heading) * speed);
                        shot.velY = (short) (FixedMath.sin(heading) * speed);
                        // A hit ends the link with the caster on both sides before the shot is
                        // detached.
                        if (done) {
                            shot.linked[0].linked = null;
                            shot.linked = null;
                        }
                    }
                    if (done) {
                        BattleScreen.detachSprite(shot, map);
                    }
                    break;
            }
            // A shot more than 32 beyond the view is detached; a homing one unlinks first so the
            // caster's link does not outlive it.
            if (!done && isOffScreen(shot, 32)) {
                if (shot.typeId == 53 && shot.linked != null) {
                    shot.linked[0].linked = null;
                    shot.linked = null;
                }
                BattleScreen.detachSprite(shot, map);
            }
        }
        // breakable props
        for (int idx = map.objectLists[2].length - 1; idx >= 0; idx--) {
            Sprite prop;
            switch ((prop = map.objectLists[2][idx]).typeId) {
                case 62:
                case 63:
                    if (prop.animation == 1 && prop.updateAnimation()) {
                        // A broken type 62 or 63 drops gold first, an item if no gold dropped, and
                        // only if neither a type-47 sprite in action 1 with a 100 per mille
                        // chance; then it and its map entry at 16-unit cell coordinates are
                        // removed.
                        if (!spawnDrop(prop, (short) 72) && !spawnDrop(prop, (short) 71) && chance(100)) {
                            Sprite drop = map.sprites[47].copy();
                            drop.setPosition(prop.posX, prop.posY, 0);
                            drop.setAction(1);
                            map.addSprite(drop.listIndex, drop);
                        }
                        map.removeSprite(prop.listIndex, prop);
                        map.removeEntryAt(prop.posX / 16, prop.posY / 16);
                    }
                    break;
                case 64:
                    prop.nextFrame();
                    break;
            }
            // Props more than 1 beyond the view are removed.
            if (isOffScreen(prop, 1)) {
                map.removeSprite(prop.listIndex, prop);
            }
        }
        // effects
        for (int idx = map.objectLists[9].length - 1; idx >= 0; idx--) {
            Sprite fx;
            // break finish keeps the effect; leaving the switch by a plain break or break remove
            // falls through to the removal below.
            finish: {
                remove: switch ((fx = map.objectLists[9][idx]).typeId) {
                    case 9:
                        // Effects 9 and 10 are pinned to HUD spots by converting screen
                        // coordinates to world ones every frame, and are removed when their
                        // animation ends.
                        fx.setPosition(map.renderer.toWorldX(screenWidth - BattleScreen.countIcon.getWidth() - 38), map.renderer.toWorldY(map.renderer.originY));
                        if (fx.updateAnimation()) {
                            break;
                        }
                        break finish;
                    case 10:
                        fx.setPosition(map.renderer.toWorldX(screenWidth - 20), map.renderer.toWorldY(map.renderer.originY));
                        if (fx.updateAnimation()) {
                            map.removeSprite(fx.listIndex, fx);
                            // doubleHit is set on a double hit in tryHit and cleared when this
                            // label finishes.
                            doubleHit = false;
                        }
                        break finish;
                    case 11:
                        fx.setPosition(map.renderer.toWorldX(screenWidth >> 1), map.renderer.toWorldY(BattleScreen.mashBarY), 0);
                        fx.nextFrame();
                        break finish;
                    case 49:
                        // Type 49 plays three stages: after stage 0 it spawns prototype 50 at its
                        // box 1, and after stage 2 it is removed.
                        if (fx.updateAnimation()) {
                            switch (fx.animation) {
                                case 0: {
                                    fx.setAction(1);
                                    Sprite follow = map.sprites[50].copy();
                                    follow.setPosition(fx.posX + fx.hitShape.boxX(1), fx.posY + fx.hitShape.boxY(1), fx.posZ + fx.hitShape.boxZ(1));
                                    map.addSprite(follow.listIndex, follow);
                                    break;
                                }
                                case 1:
                                    fx.setAction(2);
                                    break;
                                case 2:
                                    break remove;
                            }
                        }
                        break finish;
                    case 54:
                    case 56:
                    case 57:
                    case 59:
                    case 60:
                        if (fx.updateAnimation()) {
                            break;
                        }
                        break finish;
                    case 55:
                        fx.updatePhysics();
                        if (fx.updateAnimation()) {
                            break;
                        }
                        break finish;
                    case 61:
                        fx.updatePhysics();
                        if (fx.updateAnimation()) {
                            map.removeSprite(fx.listIndex, fx);
                        }
                        // Type 61, the amount label from pickups, sways sideways by a sine of
                        // vars[0], which gains 20 degrees a frame from the 90 potion labels start
                        // at.
                        fx.vars[0] += 20;
                        fx.velX = FixedMath.sin(fx.vars[0] << 6) << 3;
                        break finish;
                    default:
                        break finish;
                }
                map.removeSprite(fx.listIndex, fx);
            }
            if (isOffScreen(fx, 0)) {
                map.removeSprite(fx.listIndex, fx);
            }
        }
        // pickups and area markers
        for (int idx = map.objectLists[7].length - 1; idx >= 0; idx--) {
            Sprite item;
            switch ((item = map.objectLists[7][idx]).typeId) {
                // An area marker stays hidden while its area still has enemy health and the
                // areaRequirements count is unmet; a requirement type other than 0 or 1 is met
                // only when the area's health reaches 0. Once shown it queues one message and
                // allows another after messageTimer runs past 500.
                case 2: {
                    item.nextFrame();
                    short area = player.vars[58];
                    if (BattleScreen.enemyHealth[area] > 0 && (areaRequirements[area][0] != 0 || player.vars[56] < areaRequirements[area][1])
                            && (areaRequirements[area][0] != 1 || player.vars[57] < areaRequirements[area][1])) {
                        item.visible = false;
                        break;
                    }
                    if (!messageShown) {
                        BattleScreen.messages = GameUtils.resizeStringArray(BattleScreen.messages, BattleScreen.messages.length, 1);
                        BattleScreen.messages[BattleScreen.messages.length - 1] = BattleScreen.enemyHealth[area] <= 0
                                ? "\u5df2\u5360\u9886\u8be5\u5730" : "\u5df2\u7a81\u7834\u654c\u4eba\u5305\u56f4";
                        messageShown = true;
                    }
                    if (messageShown && ++messageTimer > 500) {
                        messageTimer = 0;
                        messageShown = false;
                    }
                    if (!isOffScreen(item, 0)) {
                        item.visible = true;
                    }
                    break;
                }
                default:
                    // Dropped items fall by 204 per step, sparkle every 15 timer steps and can be
                    // collected only while timer is below 138; with spawnDrop's 150, the 14th
                    // frame is the first.
                    item.velZ -= 204;
                    item.updatePhysics();
                    if (item.timer % 15 == 0) {
                        Sprite sparkle = map.sprites[60].copy();
                        int left = item.posX + item.getBoundLeft();
                        int top = item.posY + item.getBoundTop();
                        sparkle.setPosition(GameUtils.randomInRange(left, left + item.getBoundWidth()), GameUtils.randomInRange(top, top + item.getBoundHeight()), item.posZ);
                        map.addSprite(sparkle.listIndex, sparkle);
                    }
                    if (item.timer < 138 && Sprite.checkCollision(item, 0, player, 0, false)) {
                        map.removeSprite(item.listIndex, item);
                        // continue skips the bounce and expiry below for an item just collected.
                        switch (item.typeId) {
                            case 69:
                            case 70:
                                countQuestKill();
                                continue;
                            case 71: {
                                Sprite label = map.sprites[61].copy();
                                int amount;
                                if (item.animation == 3) {
                                    // An MP potion, animation 3, adds up to 200 without passing
                                    // 600; the label shows the amount actually gained.
                                    amount = Math.min(200, 600 - player.vars[44]);
                                    player.vars[44] += amount;
                                    label.setAction(2);
                                } else {
                                    amount = Math.min(player.vars[13] * POTION_HEAL_TENTHS[item.animation] / 10, player.vars[13] - player.hp);
                                    player.hp += amount;
                                    label.setAction(1);
                                }
                                label.velZ = 292;
                                label.vars[0] = 90;
                                label.setPosition(player.posX, player.posY, player.posZ);
                                label.hp = (short) amount;
                                map.addSprite(label.listIndex, label);
                                continue;
                            }
                            case 72: {
                                Sprite label = map.sprites[61].copy();
                                label.velZ = 384;
                                label.setAction(3);
                                label.setPosition(player.posX, player.posY, player.posZ);
                                label.hp = item.hp;
                                map.addSprite(label.listIndex, label);
                                // Gold adds the drop's amount, stored in its hp, to
                                // player.vars[51].
                                player.vars[51] += item.hp;
                                continue;
                            }
                            default:
                                continue;
                        }
                    }
                    // Ground bounce as for type-47 shots: landing faster than 896 keeps a quarter
                    // of the motion, anything slower stops.
                    if (item.velZ < 0 && item.posZ < 0) {
                        item.setPosition(item.posX, item.posY, 0);
                        if (item.velZ < -896) {
                            item.velX >>= 2;
                            item.velY >>= 2;
                            item.velZ = (short) -(item.velZ >> 2);
                        } else {
                            item.velX = 0;
                            item.velY = 0;
                            item.velZ = 0;
                        }
                    }
                    // An item expires once timer reaches 0 and its animation has finished.
                    if (--item.timer <= 0 && item.updateAnimation()) {
                        map.removeSprite(item.listIndex, item);
                    }
                    break;
            }
        }
        // Type 12 decorations sit at the bottom of the view, 10 left of centre in animation 0 and
        // 10 right otherwise.
        for (int idx = 0; idx < map.objectLists[10].length; idx++) {
            Sprite deco;
            switch ((deco = map.objectLists[10][idx]).typeId) {
                case 12:
                    deco.nextFrame();
                    if (deco.animation == 0) {
                        deco.setPosition(map.renderer.getCenterX() - 10, map.renderer.scrollY + map.renderer.visibleHeight - deco.getBoundHeight(), 0);
                        break;
                    }
                    deco.setPosition(map.renderer.getCenterX() + 10, map.renderer.scrollY + map.renderer.visibleHeight - deco.getBoundHeight(), 0);
                    break;
            }
        }
        // player skill objects
        for (int idx = map.objectLists[4].length - 1; idx >= 0; idx--) {
            Sprite skill;
            switch ((skill = map.objectLists[4][idx]).typeId) {
                case 73:
                    for (short s = 0; s < map.objectLists[5].length; s++) {
                        tryHit(skill, (short) 0, false, map.objectLists[5][s], (short) 4, (short) 6, (short) 60, player.vars[36], (short) 0);
                    }
                    break;
                case 74:
                    for (short s = 0; s < map.objectLists[5].length; s++) {
                        tryHit(skill, (short) 0, false, map.objectLists[5][s], (short) 3, (short) 12, (short) 0, player.vars[34], (short) 3);
                    }
                    break;
                case 75: {  // orbs circling the player
                    for (short s = 0; s < map.objectLists[5].length; s++) {
                        tryHit(skill, (short) 0, false, map.objectLists[5][s], (short) 1, (short) 1, (short) 0, (short) 100, (short) 5);
                    }
                    short[] playerVars = player.vars;
                    // Only orb 0 advances the shared angle by 15 and radius by 7 a frame, so all
                    // nine turn together: orb hp k sits at (k + 1) × 40 + vars[49] degrees,
                    // spacing them round the player.
                    if (skill.hp == 0) {
                        playerVars[49] += 15;
                        playerVars[48] += 7;
                    }
                    skill.setPosition(player.posX - (FixedMath.sin((skill.hp + 1) * 40 + playerVars[49] << 6) * playerVars[48] >> 6),
                            player.posY + (FixedMath.cos((skill.hp + 1) * 40 + playerVars[49] << 6) * playerVars[48] >> 6), skill.posZ);
                    // After its opening animation an orb rises at velZ 1024 and is removed when it
                    // leaves the view.
                    if (skill.animation == 0) {
                        if (skill.updateAnimation()) {
                            skill.setAction(1);
                            skill.velZ = 1024;
                        }
                        break;
                    }
                    skill.nextFrame();
                    skill.updatePhysics();
                    if (isOffScreen(skill, 0)) {
                        map.removeSprite(skill.listIndex, skill);
                    }
                    break;
                }
            }
            // Other skill objects end with their animation; orbs end only off screen.
            if (skill.typeId != 75 && skill.updateAnimation()) {
                map.removeSprite(skill.listIndex, skill);
            }
        }
        return false;
    }

    /**
     * Draws title, target name and killCount over the goal at 100, 100 for levels with a quest.
     * Enemy targets use texts[typeId - 28], so type 34 shows texts[6]; combo quests show no target
     * name.
     */
    public final void paint(final Graphics graphics) {
        if (STAGE_INFO[levelIndex][0] != -1) {
            String title;
            String target;
            switch (STAGE_INFO[levelIndex][0]) {
                case 1:
                    title = texts[0];
                    target = texts[3];
                    break;
                case 9:
                    title = texts[2];
                    target = "";
                    break;
                case 69:
                    title = texts[1];
                    target = texts[13];
                    break;
                case 70:
                    title = texts[1];
                    target = texts[14];
                    break;
                default:
                    title = texts[0];
                    target = texts[STAGE_INFO[levelIndex][0] - 32 + 4];
                    break;
            }
            GameUtils.drawOutlinedString(graphics,
                    new StringBuffer(String.valueOf(title)).append(target).append(" ").append(killCount).append(" / ")
                    .append(STAGE_INFO[levelIndex][1]).toString(), 100, 100, -1, -16777216, 0);
        }
    }

    /**
     * Faces 6 when the player is to the left or at the same x, and 2 when the player is to the
     * right.
     */
    private void turnToPlayer(final Sprite enemy) {
        if (enemy.facing == 2 && enemy.posX >= player.posX || enemy.facing == 6 && enemy.posX < player.posX) {
            enemy.rotate(2);
        }
    }

    // Picks an index with the given percentage weights, -1 if none was hit.
    private static short pickWeighted(final short[] weights) {
        // Compares a roll from randomInRange(1, 100) with running sums: {20, 35, 45} with a roll
        // of 50 passes 20 and stops at 55, giving 1. Weights summing under 100 leave the higher
        // rolls at -1, and all-zero weights give -1.
        short roll = (short) GameUtils.randomInRange(1, 100);
        short sum = 0;
        for (short i = 0; i < weights.length; i++) {
            if ((sum += weights[i]) >= roll) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses the first two weights to choose walking, speed column 0 and action 2, or running,
     * column 1 and action 3: kind 0's {99, 1} walks at 3 on most rolls.
     */
    private void chooseMove(Sprite enemy, short kind, short[] weights) {
        short choice = pickWeighted(new short[] {weights[0], weights[1]});
        enemy.vars[15] = SPEED_TABLE[kind][choice];
        enemy.vars[0] = choice == 0 ? (short) 2 : (short) 3;
        enemy.vars[1] = 0;
    }

    private void setAiState(Sprite enemy, byte state, short kind) {
        // vars[16], the attack pattern, survives only into wind-up 8 and attack 9.
        if (state != 8 && state != 9) {
            enemy.vars[16] = -1;
        }
        // An attack never starts while the player is in action 22; the enemy idles in state 1
        // instead.
        if (state == 9 && player.animation == 22) {
            new StringBuffer("AI\u8f6c\u6362\u5230").append(state).append("\u72b6\u6001").toString();
            state = 1;
        }
        // slot holds the AI state update dispatches on.
        enemy.slot = state;
        switch (state) {
            case 0:
                chooseMove(enemy, kind, STAGE_DATA[kind][0][1]);
                enemy.vars[1] = 0;
                return;
            case 1: {
                // params[0] to params[1] give the idle time range; kind 0's {10, 20} idles 10 to
                // 20 frames in a random idle action.
                short[] params = STAGE_DATA[kind][1][1];
                enemy.vars[0] = (short) GameUtils.randomInRange(0, 1);
                enemy.vars[1] = 0;
                enemy.vars[6] = 0;
                enemy.vars[7] = 0;
                enemy.timer = GameUtils.randomInRange(params[0], params[1]);
                return;
            }
            case 2: {
                // Row 2's params are walk and run weights, timer range and turn-rate range: kind
                // 0's {99, 1, 8, 18, 3, 13} mostly walks for 8 to 18 frames, turning 3 to 13
                // degrees a frame from a random heading.
                short[] params = STAGE_DATA[kind][2][1];
                chooseMove(enemy, kind, params);
                enemy.vars[16] = (short) GameUtils.randomInRange(0, 360);
                enemy.vars[17] = (short) GameUtils.randomInRange(0, 1);
                enemy.vars[18] = (short) GameUtils.randomInRange(params[4], params[5]);
                enemy.timer = GameUtils.randomInRange(params[2], params[3]);
                return;
            }
            case 3:
            case 7: {
                // Approach uses reach pattern 1, or 3 for type 43; state 7 on a kind whose row 9
                // has more than one pattern picks one from its last entry, plus 1. The stop
                // distance vars[18] falls between reach[0] and reach[1].
                int length = STAGE_DATA[kind][9].length;
                if (enemy.typeId == 43) {
                    enemy.vars[16] = 3;
                } else {
                    enemy.vars[16] = 1;
                }
                if (state == 7 && length > 2) {
                    enemy.vars[16] = (short) (pickWeighted(STAGE_DATA[kind][9][length - 1]) + 1);
                }
                short[] reach = STAGE_DATA[kind][9][enemy.vars[16]];
                enemy.vars[18] = (short) GameUtils.randomInRange(reach[0], reach[1]);
                short[] params = STAGE_DATA[kind][enemy.slot][1];
                if (enemy.slot == 3) {
                    // Both states take their timeout from params[2..3], after the walk and run
                    // weights in params[0..1].
                    enemy.timer = GameUtils.randomInRange(params[2], params[3]);
                } else {
                    enemy.timer = GameUtils.randomInRange(params[2], params[3]);
                }
                chooseMove(enemy, kind, params);
                return;
            }
            case 4: {
                short[] params = STAGE_DATA[kind][4][1];
                // Retreat chooses a move and a timeout from params[2] to params[3]; update sets
                // its direction every frame.
                chooseMove(enemy, kind, params);
                enemy.timer = GameUtils.randomInRange(params[2], params[3]);
                return;
            }
            case 5: {
                short[] params = STAGE_DATA[kind][5][1];
                // Targets a point RANGES[kind] beyond the player, on the far side and at the
                // player's y: an enemy left of a player at 200 with range 72 heads for 272. The
                // timer is the travel distance divided by the chosen speed.
                enemy.vars[18] = player.posY;
                if (enemy.posX < player.posX) {
                    enemy.vars[17] = (short) (player.posX + RANGES[kind]);
                } else {
                    enemy.vars[17] = (short) (player.posX - RANGES[kind]);
                }
                short angle = angleTo(enemy.posX, enemy.posY, enemy.vars[17], enemy.vars[18]);
                chooseMove(enemy, kind, params);
                setVelocity(enemy, enemy.vars[15], angle);
                int dx = enemy.vars[17] - enemy.posX;
                int dy = player.posY - enemy.posY;
                enemy.timer = FixedMath.sqrt(dx * dx + dy * dy << 6) / enemy.vars[15] >> 6;
                return;
            }
            case 6: {
                // Picks a pattern as state 7 does, then a point between reach[0] and reach[1] from
                // the player on the enemy's side: reach {20, 37} with the player at 100 and the
                // enemy to the left gives 63 to 80.
                turnToPlayer(enemy);
                enemy.vars[16] = 1;
                int length;
                if ((length = STAGE_DATA[kind][9].length) > 2) {
                    enemy.vars[16] = (short) (pickWeighted(STAGE_DATA[kind][9][length - 1]) + 1);
                }
                short[] reach = STAGE_DATA[kind][9][enemy.vars[16]];
                short near = reach[0];
                short far = reach[1];
                enemy.vars[18] = player.posY;
                if (enemy.posX < player.posX) {
                    enemy.vars[17] = (short) GameUtils.randomInRange(player.posX - far, player.posX - near);
                } else {
                    enemy.vars[17] = (short) GameUtils.randomInRange(player.posX + near, player.posX + far);
                }
                short angle = angleTo(enemy.posX, enemy.posY, enemy.vars[17], enemy.vars[18]);
                chooseMove(enemy, kind, STAGE_DATA[kind][6][1]);
                setVelocity(enemy, enemy.vars[15], angle);
                int dx = enemy.vars[17] - enemy.posX;
                int dy = player.posY - enemy.posY;
                enemy.timer = FixedMath.sqrt(dx * dx + dy * dy << 6) / enemy.vars[15] >> 6;
                return;
            }
            case 8: {
                short[] params = STAGE_DATA[kind][8][1];
                // Wind-up stands still in a random idle action for params[0] to params[1] frames,
                // 2 to 6 for kind 0.
                enemy.vars[6] = 0;
                enemy.vars[7] = 0;
                enemy.vars[0] = (short) GameUtils.randomInRange(0, 1);
                enemy.vars[1] = 0;
                enemy.timer = GameUtils.randomInRange(params[0], params[1]);
                return;
            }
            case 9: {   // choose and start an attack
                // A pattern is chosen by type only when none carried over from wind-up. Type 35
                // takes pattern 1 in reach and 2 otherwise; 39 lunges at the player at speed 5; 44
                // either drifts toward the player's row with pattern 3 or uses pattern 4.
                if (enemy.vars[16] == -1) {
                    switch (enemy.typeId) {
                        case 35: {
                            short[] reach = STAGE_DATA[kind][9][1];
                            int left = enemy.facing == 2 ? enemy.posX + reach[2] : enemy.posX - reach[3];
                            if (RecordTable.rectsOverlap(player.posX + player.hitShape.boxX(0), player.posY + player.hitShape.boxY(0), player.hitShape.boxWidth(0),
                                    player.hitShape.boxHeight(0), left, enemy.posY + enemy.hitShape.boxY(0), reach[3] - reach[2], enemy.hitShape.boxHeight(0))) {
                                enemy.vars[16] = 1;
                                break;
                            }
                            enemy.vars[16] = 2;
                            break;
                        }
                        case 37:
                            enemy.vars[16] = 1;
                            break;
                        case 38:
                            enemy.vars[16] = 2;
                            break;
                        case 39: {
                            enemy.vars[16] = 3;
                            short angle = angleTo(enemy.posX, enemy.posY, player.posX, player.posY);
                            enemy.vars[15] = 0;
                            enemy.vars[9] = 0;
                            setVelocity(enemy, 5, angle);
                            break;
                        }
                        case 40:
                            // ATTACK_WEIGHTS adds up to 100, so this always yields 1..3, and 2..4 for
                            // type 45 below.
                            enemy.vars[16] = (short) (pickWeighted(ATTACK_WEIGHTS) + 1);
                            break;
                        case 41:
                        case 42:
                        case 43:
                            enemy.vars[16] = 3;
                            break;
                        case 44:
                            if (GameUtils.randomInRange(0, 1) == 0) {
                                enemy.vars[16] = 3;
                                // SPEED_TABLE[12][0] is 4, so the drift is 4 << 6 = 256 along y
                                // toward the player.
                                int speed = SPEED_TABLE[12][0] << 6;
                                enemy.vars[7] = (short) (enemy.posY > player.posY ? -speed : speed);
                                enemy.vars[6] = 0;
                                break;
                            }
                            enemy.vars[16] = 4;
                            break;
                        case 45:
                            enemy.vars[16] = (short) (pickWeighted(ATTACK_WEIGHTS) + 2);
                            break;
                    }
                }
                // Attack actions start at 10 for types below 41 and at 11 for armored ones: type
                // 40 with pattern 3 plays action 12, type 45 with pattern 4 plays action 14.
                short attackAction = (short) ((enemy.typeId < 41 ? 10 : 11) + enemy.vars[16] - 1);
                enemy.vars[0] = attackAction;
                enemy.vars[1] = 0;
                break;
            }
        }
    }

    // Applies a hit from attacker to target; returns true when damage was dealt.
    private boolean tryHit(Sprite attacker, short box, boolean stunSelf, Sprite target, short stun, short invincible, short knock, short damage, short reaction) {
        // Types 0 and 73 to 75 count as player-side. A hit needs the attacker's box to meet the
        // target's box 0, the target's invincibility vars[11] at 0 or less and HP above 0;
        // player-side hits skip targets in action 8, enemy-side ones targets in actions 17 and 22.
        boolean fromPlayer = attacker.typeId == 0 || attacker.typeId == 73 || attacker.typeId == 74 || attacker.typeId == 75;
        boolean hit = false;
        boolean armored = target.typeId >= 41 && target.typeId <= 45;
        if (GameMap.checkCollision(attacker, box, target, 0, false) && target.vars[11] <= 0 && target.hp > 0
                && (!fromPlayer && target.animation != 22 && target.animation != 17 || fromPlayer && target.animation != 8)) {
            int dmg = damage;
            // Player damage adds vars[29], plus vars[37] for actions 8 to 11, 13 and 17, then
            // doubles on a vars[32] per mille roll: base 20 with bonuses 5 and 10 gives 35, or 70
            // doubled.
            if (attacker.typeId == 0) {
                dmg = damage + player.vars[29];
                switch (attacker.animation) {
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                    case 17:
                        dmg += player.vars[37];
                        break;
                }
                if (chance(attacker.vars[32])) {
                    new StringBuffer("FA_A_ATTRIBUTE_PLAYER_DOUBLE_HIT~~~~~~~~~ ").append(attacker.vars[32]).toString();
                    dmg <<= 1;
                    doubleHit = true;
                }
            } else if (!fromPlayer) {
                // Enemy damage rises by a tenth per level: damage 15 at level 4 gives 21. Shots
                // take the level from slot, which the spawn opcode copies from the caster's
                // vars[21].
                dmg = damage + (attacker.typeId >= 32 && attacker.typeId <= 45 ? attacker.vars[21] : attacker.slot) * damage / 10;
            }
            short[] attackerVars = attacker.vars;
            // The attacker takes its own hit stop only if it asked for one and is not already
            // stopped.
            if (stunSelf && attackerVars[5] <= 0) {
                attackerVars[5] = stun;
            }
            // An armored target with its vars[20] window open takes no stun.
            if (!armored || target.vars[20] <= 0) {
                target.vars[5] = stun;
            }
            // Invincibility lasts stun plus the given frames, so stun 2 and 4 give 6 frames before
            // the next hit can land.
            target.vars[11] = (short) (invincible + stun);
            target.vars[7] = 0;
            int guard = 0;
            int pierce = 0;
            // Only player-side hits check guards: type 33 guards at 1 in animations 1 and 11, type
            // 42 at 1 in 0 and 2 and at 2 in 1 and 12. Player actions 7, 11, 13, 17 and orbs
            // pierce 2, actions 8 and 9 and types 73 and 74 pierce 1; a guard above the pierce
            // blocks, so action 8 bounces off type 42 in animation 1.
            if (fromPlayer) {
                switch (target.typeId) {
                    case 33:
                        switch (target.animation) {
                            case 1:
                            case 11:
                                guard = 1;
                                break;
                        }
                        break;
                    case 42:
                        switch (target.animation) {
                            case 0:
                            case 2:
                                guard = 1;
                                break;
                            case 1:
                            case 12:
                                guard = 2;
                                break;
                        }
                        break;
                }
                if (guard > 0) {
                    switch (attacker.typeId) {
                        case 0:
                            switch (attacker.animation) {
                                case 7:
                                case 11:
                                case 13:
                                case 17:
                                    pierce = 2;
                                    break;
                                case 8:
                                case 9:
                                    pierce = 1;
                                    break;
                            }
                            break;
                        case 73:
                        case 74:
                            pierce = 1;
                            break;
                        case 75:
                            pierce = 2;
                            break;
                    }
                }
            }
            if (pierce < guard) {   // blocked
                // A block pushes the target back into its block action and shows spark 57 but
                // deals no damage; hit stays false, while the stun and invincibility set above
                // still apply.
                target.vars[6] = 426;
                target.vars[9] = 106;
                target.vars[0] = target.typeId == 33 ? (short) 11 : (short) 12;
                target.vars[1] = 0;
                Sprite spark = map.sprites[57].copy();
                short[] point = hitPoint(attacker, box, target, 0);
                spark.setPosition(point[0], point[1], point[2]);
                spark.rotate(target.transform);
                map.addSprite(spark.listIndex, spark);
            } else {
                Sprite spark = map.sprites[54].copy();
                short[] point = hitPoint(attacker, box, target, 0);
                spark.setPosition(point[0], point[1], point[2]);
                // Player-side hits with a reaction other than 0 and 1 switch the spark to action
                // 1. Enemy-side hits roll the target's vars[33] per mille to add prototype 74
                // halfway toward the attacker, with the target's transform.
                if (fromPlayer) {
                    if (reaction != 0 && reaction != 1) {
                        spark.setAction(1);
                    }
                } else if (chance(target.vars[33])) {
                    Sprite guardFx = map.sprites[74].copy();
                    guardFx.setPosition(target.posX + (attacker.posX - target.posX >> 1), target.posY, target.posZ + (target.getBoundHeight() >> 1));
                    guardFx.setTransform(target.transform);
                    map.addSprite(guardFx.listIndex, guardFx);
                }
                spark.rotate(GameUtils.randomInRange(0, 7));
                map.addSprite(spark.listIndex, spark);
                Sprite flash = map.sprites[59].copy();
                flash.setPosition(point[0], point[1], point[2]);
                flash.setTransform(target.transform);
                map.addSprite(flash.listIndex, flash);
                hit = true;
                if (knock > 0) {
                    if (fromPlayer) {
                        // Knockback time from the player is (knock + vars[31] × knock / 4) /
                        // (target vars[13] / 10): knock 25, vars[31] 2 and vars[13] 100 give 37 /
                        // 10 = 3. From an enemy it is (knock + level × knock / 2) / (2 × target
                        // vars[31]): knock 40 at level 2 against vars[31] 3 gives 80 / 6 = 13.
                        target.vars[14] = (short) ((knock + player.vars[31] * knock / 4) / (target.vars[13] / 10));
                    } else {
                        short level = attacker.typeId >= 32 && attacker.typeId <= 45 ? attacker.vars[21] : attacker.slot;
                        target.vars[14] = (short) ((knock + (level * knock >> 1)) / (target.vars[31] << 1));
                    }
                    if (target.vars[14] > 13) {
                        target.vars[14] = 13;
                    }
                }
                target.hp -= dmg;
                target.vars[1] = 1;
                if (target.hp > 0) {
                    // Reactions set the target's motion in 1024ths: 0 slides with friction and
                    // pops it up if airborne, 1 is a small hop, 2 and 5 set only upward speed, 3
                    // launches with random sideways drift, and 4 slams an airborne target down or
                    // lifts a grounded one.
                    switch (reaction) {
                        case 0:
                            target.vars[6] = 568;
                            target.vars[9] = 94;
                            if (target.posZ > 0) {
                                target.vars[8] = (short) GameUtils.randomInRange(787, 1024);
                            }
                            break;
                        case 1:
                            target.vars[6] = 102;
                            target.vars[8] = (short) GameUtils.randomInRange(787, 1024);
                            break;
                        case 2:
                            target.vars[8] = 1024;
                            break;
                        case 3:
                            target.vars[6] = 1137;
                            target.vars[7] = (short) GameUtils.randomInRange(-204, 204);
                            target.vars[8] = 1137;
                            if (fromPlayer) {
                                // vars[22] records whether the target was on screen, shrunk by its
                                // box width less 2, so only launches from on screen rebound at the
                                // view edge in update.
                                target.vars[22] = (short) (isOffScreen(target, -target.hitShape.boxWidth(0) + 2) ? 0 : 1);
                            }
                            break;
                        case 4:
                            target.vars[6] = 1137;
                            if (armored) {
                                target.vars[20] = 0;
                            }
                            if (target.posZ > 0) {
                                target.vars[8] = -1706;
                                if (fromPlayer) {
                                    target.vars[22] = 0;
                                }
                                break;
                            }
                            target.vars[8] = 853;
                            break;
                        case 5:
                            target.vars[8] = 1706;
                            break;
                    }
                    // An armored target in its window keeps its place: motion and knockback are
                    // cancelled.
                    if (armored && target.vars[20] > 0) {
                        target.vars[6] = 0;
                        target.vars[8] = 0;
                        target.vars[14] = 0;
                    } else if (target.posZ <= 0 && target.vars[8] <= 0) {
                        if (fromPlayer) {
                            target.vars[0] = 4;
                        } else if (target.animation == 19) {
                            target.vars[0] = 20;
                            target.vars[6] = 1137;
                            target.vars[8] = 1137;
                        } else {
                            target.vars[0] = 18;
                        }
                    } else {
                        if (reaction == 0) {
                            target.vars[6] = 1137;
                            target.vars[8] = 1137;
                        }
                        target.vars[0] = fromPlayer ? (short) 6 : (short) 20;
                    }
                } else {    // knocked out
                    // A knockout launches the target. A player-side knockout also updates
                    // counters: every 10th adds a message, vars[56] counts them all, the area's
                    // enemyHealth counts down with a message at 0, and types 38 to 40 add to
                    // vars[57].
                    target.vars[6] = 1024;
                    target.vars[8] = 1280;
                    target.vars[0] = fromPlayer ? (short) 6 : (short) 20;
                    if (fromPlayer) {
                        if (++player.vars[55] % 10 == 0) {
                            BattleScreen.messages = GameUtils.resizeStringArray(BattleScreen.messages, BattleScreen.messages.length, 1);
                            BattleScreen.messages[BattleScreen.messages.length - 1] = new StringBuffer("\u51fb\u7834\u6570 ").append(player.vars[55])
                                    .append(" !").toString();
                        }
                        player.vars[56]++;
                        if (BattleScreen.enemyHealth[player.vars[58]] > 0 && --BattleScreen.enemyHealth[player.vars[58]] == 0) {
                            BattleScreen.messages = GameUtils.resizeStringArray(BattleScreen.messages, BattleScreen.messages.length, 1);
                            BattleScreen.messages[BattleScreen.messages.length - 1] = "\u5df2\u5360\u9886\u8be5\u5730";
                        }
                        if (target.typeId >= 38 && target.typeId <= 40) {
                            player.vars[57]++;
                        }
                        // A matching type, or any kill in a type-1 quest, counts toward the quest;
                        // quests 69 and 70 may drop their item instead, and combo quests (9) gain
                        // nothing here.
                        if (STAGE_INFO[levelIndex][0] != -1) {
                            if (target.typeId != STAGE_INFO[levelIndex][0] && STAGE_INFO[levelIndex][0] != 1) {
                                if (STAGE_INFO[levelIndex][0] == 69) {
                                    spawnDrop(target, (short) 69);
                                } else if (STAGE_INFO[levelIndex][0] == 70) {
                                    spawnDrop(target, (short) 70);
                                }
                            } else {
                                countQuestKill();
                            }
                        }
                        // EXP_VALUES has 14 entries indexed by typeId - 32, so player knockouts
                        // must be of types 32-45.
                        short exp = EXP_VALUES[target.typeId - 32];
                        // Level up resets experience, raises the next threshold by a fifth, 100 to
                        // 120 for example, plays action 25 and adds 5 to vars[47]; no level up
                        // happens once vars[28] reaches 99.
                        player.vars[45] += exp + exp * player.vars[40] / 100;
                        if (player.vars[45] >= player.vars[46] && player.vars[28] < 99) {   // level up
                            player.vars[45] = 0;
                            player.vars[46] = (short) (player.vars[46] * 12 / 10);
                            player.vars[0] = 25;
                            player.vars[1] = 0;
                            player.vars[28]++;
                            player.vars[47] += 5;
                        }
                        // Every player-side knockout tries an item drop and a gold drop; armored
                        // types also start the auto strike.
                        spawnDrop(target, (short) 71);
                        spawnDrop(target, (short) 72);
                        if (target.typeId >= 41 && target.typeId <= 45) {
                            startAutoStrike();
                        }
                    } else {
                        // An enemy-side knockout queues screen 7.
                        GameCanvas.queueScreen(7);
                    }
                }
            }
            // Unless the attacker is a skill object, the target turns toward it: by facing for
            // most attackers, by relative position for type 47.
            if (attacker.typeId != 73 && attacker.typeId != 75 && attacker.typeId != 74 && (attacker.typeId != 47 && attacker.facing == target.facing
                    || attacker.typeId == 47 && (attacker.posX > target.posX && target.facing == 6 || attacker.posX < target.posX && target.facing == 2))) {
                target.rotate(2);
            }
        }
        return hit;
    }

    /**
     * Queues screen 6 and makes update spawn a 9999-damage bolt every 4 frames; this method never
     * turns it off.
     */
    private void startAutoStrike() {
        GameCanvas.queueScreen(6);
        player.vars[35] = 4;
        player.vars[36] = 9999;
    }

    /**
     * Returns whether a drop was added. kind is typeId - 32 for enemies and typeId - 62 for types
     * above 45, so props 62 and 63 read rows 0 and 1.
     */
    private boolean spawnDrop(Sprite from, short type) {
        int kind;
        if (from.typeId > 45) {
            kind = from.typeId - 62;
        } else {
            kind = from.typeId - 32;
        }
        Sprite drop = map.sprites[type].copy();
        switch (type) {
            case 69:
            case 70:
                // Quest items drop at 400 per mille only while killCount is short of the goal.
                if (killCount < STAGE_INFO[levelIndex][1] && chance(400)) {
                    break;
                }
                return false;
            case 71: {
                // Item weights get player.vars[43] / 100 added and are then divided by 10 on a
                // copy: kind 0's {5, 1, 0, 1} becomes all 0 and never drops, while with vars[43]
                // at 500 it becomes {1, 0, 0, 0}, a 1 in 100 chance of potion animation 0.
                short[] weights = new short[DROP_WEIGHTS[kind].length];
                System.arraycopy(DROP_WEIGHTS[kind], 0, weights, 0, weights.length);
                for (int w = 0; w < weights.length; w++) {
                    weights[w] += player.vars[43] / 100;
                    weights[w] /= 10;
                }
                short choice;
                if ((choice = pickWeighted(weights)) == -1) {
                    return false;
                }
                drop.setAction(choice);
                break;
            }
            case 72:
                // Gold uses column 0 as the chance per mille and columns 1 and 2 as the amount
                // range, plus player.vars[41] percent. The amount sets the tier: 700 or more is
                // action 3, 400 is 2, 200 is 1, and below that the prototype's action stays; kind
                // 9 always drops 700 to 1000, tier 3.
                if (chance(DROP_RANGES[kind][0])) {
                    short base;
                    short gold = (short) ((base = (short) GameUtils.randomInRange(DROP_RANGES[kind][1], DROP_RANGES[kind][2])) + base * player.vars[41] / 100);
                    drop.hp = gold;
                    if (gold >= 700) {
                        drop.setAction(3);
                        break;
                    }
                    if (gold >= 400) {
                        drop.setAction(2);
                        break;
                    }
                    if (gold >= 200) {
                        drop.setAction(1);
                    }
                    break;
                }
                return false;
        }
        // Drops start at the source, pop up at 1024 with random sideways speed and get the
        // 150-step timer the pickup loop counts down.
        drop.setPosition(from.posX, from.posY, from.posZ);
        drop.timer = 150;
        drop.velX = GameUtils.randomInRange(-256, 256);
        drop.velZ = 1024;
        map.addSprite(drop.listIndex, drop);
        return true;
    }

    private void countQuestKill() {
        // Counts up to the goal only; reaching it exactly starts the auto strike, and later calls
        // change nothing.
        if (killCount < STAGE_INFO[levelIndex][1] && ++killCount == STAGE_INFO[levelIndex][1]) {
            startAutoStrike();
        }
    }

    private boolean isOffScreen(Sprite s, int margin) {
        // True unless the bounds overlap the view grown by margin on every side and the height is
        // at most the view height; a negative margin shrinks the view, so a margin of minus the
        // width demands the sprite be that far inside.
        if (s.posX + s.getBoundLeft() + s.getBoundWidth() >= map.renderer.scrollX - margin && s.posX + s.getBoundLeft() <= map.renderer.scrollX + map.renderer.visibleWidth + margin
                && s.posY + s.getBoundTop() + s.getBoundHeight() >= map.renderer.scrollY - margin && s.posY + s.getBoundTop() <= map.renderer.scrollY + map.renderer.visibleHeight + margin && s.posZ <= map.renderer.visibleHeight) {
            return false;
        }
        return true;
    }

    // Centre of the overlap of the attacker's box and the target's body box.
    private static short[] hitPoint(Sprite attacker, int box, Sprite target, int targetBox) {
        // Each axis takes the midpoint of the larger low edge and the smaller high edge: x 10 to
        // 30 against 20 to 50 gives (20 + 30) >> 1 = 25. Boxes that do not overlap give a point
        // between them.
        short[] point = new short[3];
        int attackerLeft = attacker.posX + attacker.hitShape.boxX(box);
        int attackerRight = attackerLeft + attacker.hitShape.boxWidth(box);
        int targetLeft = target.posX + target.hitShape.boxX(0);
        int targetRight = targetLeft + target.hitShape.boxWidth(0);
        int attackerTop = attacker.posY + attacker.hitShape.boxY(box);
        int attackerBottom = attackerTop + attacker.hitShape.boxHeight(box);
        int targetTop = target.posY + target.hitShape.boxY(0);
        int targetBottom = targetTop + target.hitShape.boxHeight(0);
        int attackerLow = attacker.posZ + attacker.hitShape.boxZ(box);
        int attackerHigh = attackerLow + attacker.hitShape.boxDepth(box);
        int targetLow = target.posZ + target.hitShape.boxZ(0);
        int targetHigh = targetLow + target.hitShape.boxDepth(0);
        point[0] = (short) (Math.max(attackerLeft, targetLeft) + Math.min(attackerRight, targetRight) >> 1);
        point[1] = (short) (Math.max(attackerTop, targetTop) + Math.min(attackerBottom, targetBottom) >> 1);
        point[2] = (short) (Math.max(attackerLow, targetLow) + Math.min(attackerHigh, targetHigh) >> 1);
        return point;
    }

    private static short angleTo(int x, int y, int targetX, int targetY) {
        // Only the same point returns 0 degrees. FixedMath angles carry 6 fraction bits,
        // dropped here and restored in setVelocity.
        if (targetX - x != 0 || targetY - y != 0) {
            // atan2 receives the y difference first and the x difference second.
            return (short) (FixedMath.atan2(targetY - y, targetX - x) >> 6);
        }
        return 0;
    }

    private static void setVelocity(Sprite s, int speed, short angle) {
        // vars[6] and vars[7] take the cosine and sine parts of speed along the angle; an enemy in
        // idle animation 0 or 1 also gets walk action 2 queued from frame 0.
        int heading = angle << 6;
        s.vars[6] = (short) (FixedMath.cos(heading) * speed);
        s.vars[7] = (short) (FixedMath.sin(heading) * speed);
        if (s.animation == 0 || s.animation == 1) {
            s.vars[0] = 2;
            s.vars[1] = 0;
        }
    }

    // Chance given per mille.
    private static boolean chance(int perMille) {
        // perMille 400 succeeds when the roll from randomInRange(0, 1000) is at most 400, about 40
        // percent.
        if (perMille <= 0) {
            return false;
        }
        if (perMille >= 1000) {
            return true;
        }
        if (perMille >= GameUtils.randomInRange(0, 1000)) {
            return true;
        }
        return false;
    }

    private void attachPartner(Sprite owner, short flag) {
        // Adds a copy of prototype 1 in action 1 at the owner's x and y, and links the two through
        // their partner fields.
        Sprite partner = map.sprites[1].copy();
        partner.setAction(1);
        partner.setPosition(owner.posX, owner.posY);
        partner.partner = owner;
        owner.partner = partner;
        map.addSprite(partner.listIndex, partner);
    }
}
