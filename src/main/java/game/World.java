/*
 * Runs one play session of a tile-map game: it loads map and table data, interprets packed script
 * commands, steps a mode machine once per frame, and paints the map through a wrapping back
 * buffer. update is the frame entry point. It reads the mode from stateValue slot 0, walks the
 * start-up modes into play mode 6, and in mode 13 ticks the newest Spawn task in actions, which
 * runScript executes command by command. enterMap rebuilds per-map state, including the units and
 * trigger sprites decoded from mapGrid bit fields, and paint draws tiles, decor, the depth-sorted
 * sprites list, the HUD and the panels. Progress shared across maps sits in static arrays, which
 * saveGame and loadGame pass through a RecordStore in one fixed order.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class World {
    /**
     * Owning canvas. Every pack, table, text and drawing helper used here is reached through it,
     * and loadGame and resetToMenu attach this world to it again.
     */
    protected GameCanvas canvas;
    /**
     * Written as the first value of each save record and read back first by loadGame.
     */
    private boolean saveValid = true;
    /**
     * Name of the RecordStore that saveGame rewrites, loadGame reads, and hasSave and deleteSave
     * test or remove.
     */
    private String recordName = "sggame";
    private String statRecordName = "sggamestat";
    /**
     * Draw list in ascending depth order, built through addToDrawList. update rebuilds it from
     * enemies, effects, pending and the player when redrawFlags has bit value 2. paint walks it in
     * order and interleaves it with the grid cells.
     */
    protected Vector sprites;
    protected short[] tileIds;
    /**
     * Map layout bytes set when a map loads. Index 0 picks the projection case used by enterMap,
     * tileToPixel and centerCamera. Indexes 1 to 4 are the bit shifts of the grid fields (tile,
     * decor, unit id, script id). Indexes 6 to 9 are the pixel components of one column step and
     * one row step. Indexes 10 and 11 are the nominal tile width and height.
     */
    protected byte[] mapParams;
    /**
     * Cell size in pixels used by collision, pixelToTile, lane placement and the back buffer.
     * enterMap replaces the default 15 by 20 on every map according to mapParams[0].
     */
    protected byte[] tileSize = {15, 20};
    /**
     * Masks of the grid fields, applied after shifting by the matching mapParams entry: 0 tile, 1
     * decor, 2 unit id, 3 script id. A zero mask makes opcode 14 leave that field alone.
     */
    protected int[] fieldMasks;
    /**
     * Holds two entries per tile value. For a tile field f, drawTiles draws image tileTypes[2f -
     * 2] and collision reads blocking bits from tileTypes[2f - 1]. For example, f = 3 draws entry
     * 4 and tests entry 5.
     */
    protected short[] tileTypes;
    /**
     * Sprite index lists. In [0], decor value d maps to sprite tileSets[0][d - 1]. [1] lists unit
     * sprites; it is searched by type (bits 4-9 of the sprite code) or indexed by unit id - 1.
     */
    protected static short[][] tileSets;
    /**
     * Text table per script id. A text command stores an index into its row, and the mode-13 text
     * state splits that entry into lines.
     */
    protected String[][] scripts;
    /**
     * Packed command words per script id. Bits 28-31 hold the trigger, 24-27 the variant condition
     * (0 matches any variant), and 20-23 the opcode. runScript unpacks the low 20 bits as operands
     * per opcode. startStep's direct path replaces this whole table with the canvas's single
     * global script.
     */
    protected static int[][] commandCodes;
    /**
     * The map as mapGrid[row][col]. Each int packs the tile, decor, unit-id and script-id fields
     * described by mapParams and fieldMasks, and opcode 14 can rewrite them at run time.
     */
    protected static int[][] mapGrid;
    /**
     * Shared camera and scratch values. [0] and [1] receive the point from tileToPixel,
     * pixelToTile and offsetPosition, so callers must read them before the next such call. [2]-[5]
     * are the visible start column, start row, end column and end row. [6] and [7] are the scroll
     * offset, the negative of the view's map position. [8] and [9] are the extents that clamp the
     * scroll. [10] and [11] are the map's column and row counts. [12] and [13] are the camera
     * centre.
     */
    protected short[] cameraState;
    /**
     * Bit value 2 makes update rebuild the draw list, and bit value 4 lets paint draw the MessageBar.
     * paint clears all bits every frame, and the starting value of 127 turns both on for the first
     * frame.
     */
    protected byte redrawFlags = 127;
    /**
     * Screen rectangle as left, top, right, bottom, starting as the full screen. centerCamera
     * centres on its midpoint, and paint translates the graphics by its left and top.
     */
    public short[] viewRect;
    /**
     * Rectangle covering the whole back buffer. paint creates it together with the buffer and
     * passes it to drawTile as the clip.
     */
    private short[] clipRect;
    /**
     * While true, update returns at once. It starts true and is set again when enterMap cannot
     * load a map or when opcode 10 kind 1 runs with param 31. clearState and a successful loadGame
     * clear it.
     */
    boolean suspended = true;
    /**
     * One byte per map and script id, starting at 1. It is passed as the variant of every Spawn
     * for that script, so it selects which conditioned commands run. A value of 8 or more makes
     * runScript skip the script and makes enterMap reset the script's trigger sprite. Opcodes 3
     * and 8 rewrite it.
     */
    private static byte[][] mapFlags;
    /**
     * One short per map and script id. Opcode 2 kind 0 stores a value here under the target's
     * script id when the trigger is not 2.
     */
    static short[][] mapExtra;
    /**
     * Per-map counters sized like mapFlags. They are allocated on a first visit and carried
     * through saves.
     */
    private static byte[][] mapCounts;
    /**
     * Set by the first enterMap of each map. It decides between the first-visit mode 2 and the
     * return mode 1.
     */
    private static boolean[] mapVisited;
    /**
     * Shared counters. [0] counts update calls and drives the decor animation. [1] and [2] hold
     * the packed stateValue slots. [3] counts updates spent in mode 14. [4] is set by opcode 2
     * kind 3.
     */
    protected static int[] stats = new int[5];
    /**
     * 1-based stage number. enterMap loads wave table 10 + currentStage and reads stageTable row
     * currentStage - 1, so stage 1 uses table 11 and row 0.
     */
    protected static int currentStage = 1;
    /**
     * Full-screen overlay chosen by opcode 4 kind 1. Value 1 draws the stage-number banner and
     * hides the tower bar; value 2 draws another effect frame. panCamera resets it to 0 when its
     * pan ends.
     */
    private byte overlayMode = 0;
    /**
     * One row per lane. [0] is the waveTable column of the current wave, or -1 once the lane is
     * finished. [1]-[4] are the wave's unit type, spawn interval in seconds, unit count and
     * profile. [5] counts the units spawned in the current wave.
     */
    private static int[][] progressTable = new int[5][6];
    /**
     * The controlled sprite. Collision, key handling and the MessageBar test read its stats[9]
     * state and position.
     */
    protected Player2 player;
    /**
     * Every unit and trigger sprite of the current map, created by enterMap and spawnUnit and
     * emptied on each map change. Scripts find sprites here by their script id in stats[7].
     */
    protected static Vector enemies;
    /**
     * Obstacles created by spawnEffect for skills; emptied on each map change.
     */
    protected static Vector effects;
    /**
     * Updated and drawn after enemies and effects each frame; enterMap empties it.
     */
    protected Vector pending;
    public Vector actorList = new Vector();
    protected Vector bullets = new Vector();
    protected Vector bossActors = new Vector();
    protected Vector animations = new Vector();
    /**
     * Seeded from the clock in the constructor. randomInt and randomRange draw from it.
     */
    private Random random = new Random();
    /**
     * Set when a map change starts. paint draws nothing while it is set, and the next update
     * clears it and asks the canvas to refresh.
     */
    private boolean needsReload = false;
    /**
     * Column and row steps indexed by direction 0-3: (0,1), (1,0), (0,-1), (-1,0). PathFinder and
     * offsetPosition index this table.
     */
    static byte[][] DIRECTIONS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    /**
     * Direction of the fade run in state 9. False shrinks the bars from a fifth of the screen
     * height to nothing; true grows them.
     */
    private boolean fadeClosing = false;
    /**
     * Column and row of each of the five lanes, set by opcode 13 kind 0. updateWaves spawns units
     * at these values. The tower grid places units at y = row * tileSize[1] + tileSize[1] / 2,
     * using the [1] of the lane that matches the cursor row.
     */
    public int[][] spawnSlots = new int[5][2];
    /**
     * Number of bar entries in use. loadLevel counts every owned tower here, so it can exceed the
     * bar's six entries. In that case enterMap resets it to 0, and the player rebuilds the bar in
     * the selection panel.
     */
    private int slotCount = 0;
    /**
     * Tower bar entries. [0] is the tower code, [1] the wait in seconds from towerTable column 11,
     * and [2] the price in resources[0] from column 9. The tower table row for code c is c - 20.
     */
    private int[][] towerSlots = new int[6][3];
    /**
     * Number of owned tower codes stored in towerItems.
     */
    private int towerCount = 0;
    /**
     * Number of owned skill codes stored in trapItems.
     */
    private int trapCount = 0;
    /**
     * Owned towers. [0] is the code; [1] is the bar entry the tower occupies, or -1.
     */
    private int[][] towerItems = new int[16][2];
    /**
     * Frame group 0 of each owned tower. enterMap fills it when the towers do not fit in the bar,
     * and the selection panel draws these icons and copies them into towerFrames.
     */
    private short[][] towerImages = new short[16][];
    /**
     * Owned skills. [0] is the code c, whose itemStats row is c - 4; [1] is the trapSlots index
     * holding it, or -1.
     */
    private int[][] trapItems = new int[10][2];
    /**
     * Becomes true once a tower is placed in the current map. Until then, the bar ignores wait
     * times.
     */
    private boolean towerPlaced = false;
    /**
     * Map entry cell from the last map change. It is saved and passed back to enterMap and
     * centerCamera when a game is loaded.
     */
    private int entryCol = 0;
    private int entryRow = 0;
    /**
     * Per-stage values. [0] is spendable points from stageTable column 0 and [1] the reward code
     * from column 1. [2] is coins kept across stages and saves. [3] and [4] are the stage limit
     * and follow-up map set by opcode 6 kind 12. [5] is the coin reward from column 4.
     */
    protected int[] resources = null;
    /**
     * Help screen type ids for the main and alternate lists, parsed by loadMenuData from
     * profileTable columns 1 and 2.
     */
    private int[] menuIdsMain = null;
    private int[] menuIdsSub = null;
    /**
     * Frame group 0 of the sprite matching each help id; drawHelp and handleHelpKey animate these.
     */
    private short[][] menuImages = null;
    private short[][] menuImagesSub = null;
    /**
     * Lets tower codes 42 and 44 into the bar. Opcode 6 kind 13 with factor 4 sets it, and
     * enterMap clears it.
     */
    private boolean extraUnlocked = false;
    /**
     * Wrapped description lines drawn by the help and shop screens. They are refreshed whenever
     * the selection on those screens changes.
     */
    static String[] hudLines = null;
    /**
     * Text for the bottom toast, the reward screen and the panel marquee.
     */
    private String messageText = "";
    /**
     * canvas.tick when the toast appeared. The toast hides once more than 10 ticks have passed.
     */
    private int messageTick = 0;
    /**
     * Bar editing panel in use: 0 none, 1 tower panel, 2 skill panel.
     */
    private byte panelMode = 0;
    /**
     * Layouts picked from effectSlots. hudLayout gives the bar origin at [0],[1], the coin text at
     * [4],[5], the points text at [8],[9] and the four skill hotkeys at [12]-[19].
     */
    private short[] hudLayout;
    private short[] statusLayout;
    private short[] slotLayout;
    private short[] menuLayout;
    /**
     * Help layout. [0]-[3] are the cursor arrow points, [4],[5] the icon row origin, [6],[7] the
     * large icon, [8],[9] the text origin, and [10] the right edge used for wrapping.
     */
    short[] panelLayout;
    /**
     * Shop layout. [0]-[3] are the two row labels, [6],[7] the owned mark, [8]-[10] the
     * description box, and [12],[13] the coin text.
     */
    private short[] shopLayout;
    private short[] buttonLayout;
    /**
     * A 24 by 24 translucent tile that drawShade repeats to darken an area.
     */
    private Image shadeImage;
    /**
     * Tower grid of 3 rows by 6 columns, indexed row * 6 + column. [0] is the tower code placed
     * there. [1] is the cell state: 1 blocked (only tower 54 clears it), 2 accepting tower 55 on
     * an empty cell, 3 refused.
     */
    public int[][] unitSlots = new int[18][2];
    /**
     * Grid cells showing an obstacle animation, drawn as distinct cells by enterMap.
     */
    private int[] randomSlots;
    /**
     * 0 while a bar entry is chosen, 1 while a grid cell is chosen for it.
     */
    private int menuPhase = 0;
    /**
     * Selected bar entry in mode 6, or the selected position 0-15 in the selection panel.
     */
    private int selectedIndex = 0;
    /**
     * Which screen handleMenuKey and drawScreen serve: 1 result, 2 reward, 3 pause menu, 4 help, 5
     * sound, 6 shop, 7 final. While a bar panel is open, it instead tracks the panel: 0 opening, 1
     * open, 2 closing, -1 closed.
     */
    int screenState = 0;
    /**
     * Chooses the help list. True uses menuIdsMain and helpTable rows from 0; false uses
     * menuIdsSub and rows from 14.
     */
    boolean useAltMenu = true;
    /**
     * Start point of the floating coin drawn while showFloatCoin is set.
     */
    public int coinX = 0;
    public int coinY = 0;
    boolean showFloatCoin = false;
    private int floatTimer = 0;
    /**
     * First shop row on screen; the shop shows two rows.
     */
    private int scrollOffset = 0;
    /**
     * Twelve ownership flags. A shop row sets its own index when bought, and loadLevel also sets
     * one per owned skill. Index 7 cuts every tower wait to one second, and index 11 adds tower 53
     * to the bar.
     */
    public boolean[] unlockedSlots = new boolean[12];
    private int shopIndex = 0;
    /**
     * Whether the toast in messageText is drawn.
     */
    private boolean messageVisible = false;
    /**
     * Per skill row: [0] the name from skillTable column 0 and [1] the description from column 8.
     */
    private static String[][] itemNames;
    /**
     * Per skill row: [0] price in resources[0], [3] power passed to the lane effect, [4] cooldown
     * in seconds, [5] active time in seconds, [6] icon frame. Columns 1 to 7 fill [0] and [2]-[7].
     */
    public static int[][] itemStats;
    /**
     * Set while a skill's active time runs. update clears it once itemStats[i][5] seconds have
     * passed on the skill's timer.
     */
    static boolean[] skillActive;
    /**
     * Four skill hotkeys holding skill codes or -1. Key codes 49, 51, 55 and 57 fire them.
     */
    private static int[] trapSlots = {-1, -1, -1, -1};
    /**
     * Tower grid cursor: [0] is the row 0-2, [1] the column 0-5.
     */
    private int[] cursorPos = new int[2];
    /**
     * Number of bar entries that right and left cycle through.
     */
    private int slotsPerRow = 6;
    /**
     * Makes enterMap pick mode 0 instead of 1 or 2. A map change made while the mode is above 0
     * clears it.
     */
    boolean fromSave;
    private boolean waitingInput = false;
    /**
     * Queued Spawn tasks. In mode 13 only the last one is ticked, and runScript removes a task
     * once its commands are used up.
     */
    Vector actions = new Vector();
    static boolean debugMode = false;
    /**
     * Set while a script runs. It is cleared when the queue empties or a map change starts.
     */
    boolean busy = false;
    /**
     * Restriction chosen by requireKey: -1 none, 0 advancing blocked, 1 moving blocked, 2
     * attacking blocked, until the required key comes.
     */
    byte actionMode = -1;
    /**
     * Bit k set means key id k + 1 must be pressed. matchPressedKey scans 26 bits.
     */
    static int requiredKeys = 0;
    /**
     * Key code replayed through handleKey when a waiting task finishes state 12; -1 when none.
     */
    private static int forcedKey = -1;
    /**
     * While set and no key is required, each update outside mode 13 queues trigger 6 of script 0.
     */
    boolean pendingCommand = false;
    /**
     * Set after a required key arrives. update keeps calling handleKey until all three can-flags
     * are true, and then clears it.
     */
    static boolean actionLocked = false;
    /**
     * Player restrictions while a required key is pending; handleKey recomputes them each frame.
     */
    boolean canAdvance = true;
    boolean canMove = true;
    boolean canAttack = true;
    /**
     * Ten message strings, emptied on each map change.
     */
    private String[] messages = {"", "", "", "", "", "", "", "", "", ""};
    /**
     * Wrapping tile buffer, one cell larger than the screen. paint redraws only the cells exposed
     * by scrolling and copies the buffer to the screen in up to four parts.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    /**
     * False makes paint fill and redraw the whole buffer.
     */
    private boolean bufferReady;
    /**
     * Tile range drawn into the buffer on the last paint, compared with the new range to find
     * exposed cells.
     */
    private int lastStartCol;
    private int lastEndCol;
    private int lastStartRow;
    private int lastEndRow;
    /**
     * Buffer and cell sizes. The cell sizes are copied from tileSize when the buffer is created.
     */
    private short bufferWidth = 0;
    private short bufferHeight = 0;
    private short cellWidth = 15;
    private short cellHeight = 20;
    private short halfCellW = (short) (cellWidth / 2);
    private short halfCellH = (short) (cellHeight / 2);
    /**
     * Tile range of the current view, derived from the scroll offset.
     */
    private int viewStartCol = 0;
    private int viewStartRow = 0;
    private int viewEndCol = 0;
    private int viewEndRow = 0;
    /**
     * The columns or rows exposed by the current scroll.
     */
    private int dirtyFrom = 0;
    private int dirtyTo = 0;
    /**
     * Buffer coordinates of the view's corners, wrapped by the buffer size.
     */
    private int clipX;
    private int clipX2;
    private int clipY;
    private int clipY2;
    /**
     * Number of cells that cover the screen, rounded up.
     */
    private int visibleCols;
    private int visibleRows;
    private int drawnTiles = 0;
    /**
     * Next enemy whose trigger 1 runs in start-up step 1.
     */
    private int enemyIndex = 0;
    /**
     * Cleared while dialogue lines are shown; set when the last line ends or when a script stops.
     */
    static boolean dialogDone = true;
    /**
     * Height of the black bars at the top and bottom; state 9 sets it and paint draws it.
     */
    private static int fadeHeight = 0;
    private static int fadeStep = GameCanvas.screenHeight / 5;
    /**
     * Frames left in the fade; state 9 counts it down from 5 past 0.
     */
    private int countdown = 5;
    /**
     * Sub-step within the current mode, reset to 0 when the mode moves on.
     */
    private int stepIndex = 0;
    /**
     * Next script index for the start-up steps that walk all scripts.
     */
    private int scriptIndex = 0;
    /**
     * Mode to return to after mode 13 or 15; stateValue records it.
     */
    int previousMode = 0;
    /**
     * Map id saved at mode 4 step 0. If the trigger-12 scripts change the map, the world does not
     * enter mode 6.
     */
    private int savedMapId = 0;
    /**
     * Set when a key wait is skipped with -7. The mode-13 handler then skips further key waits.
     */
    private boolean skipKeyWaits = false;
    /**
     * Name taken from the text before ':' in a style-0 dialogue line, or null.
     */
    public String speakerName = null;
    /**
     * Bar icon size and spacing in pixels.
     */
    private int itemWidth = 15;
    private int itemHeight = 23;
    /**
     * Side of a skill hotkey icon, used for its cooldown shade.
     */
    private int skillIconSize = 20;
    private int itemSpacing = 16;
    /**
     * Growth state for drawDialog's opening animation.
     */
    private int dialogTick = 0;
    private int dialogGrowW;
    private int dialogGrowH;
    private int dialogDrawX;
    private int dialogDrawY;
    /**
     * Horizontal scroll of each of the two confirm-dialog lines.
     */
    private int[] lineScrollX = new int[2];
    /**
     * Dialog text and box position, set by openDialog.
     */
    private String[] dialogLines;
    private int dialogX = 0;
    private int dialogY = 0;
    private int dialogWidth = 0;
    private int dialogHeight = 0;
    private boolean dialogOpening = false;
    private int dialogStyle = 0;
    /**
     * When true, drawDialog does not draw its base box; openDialog clears it.
     */
    private boolean confirmShown = false;
    private int alignMode;
    /**
     * Set while a yes/no dialog is open on the tower grid or in the shop. The next confirm key
     * acts on it, and the back key closes it.
     */
    private boolean confirmPending = false;
    /**
     * Direction of style-0 dialog scrolling; true moves the text up.
     */
    private boolean scrollDown = true;
    private int scrollOffsetY = 0;
    /**
     * Marquee x position and width of messageText in the selection panel.
     */
    private int textScrollX = 0;
    private int textWidth = 0;
    /**
     * Set once the result animation has finished, so it plays once per map.
     */
    private boolean introShown = false;
    /**
     * Frames animated at half speed, with animFrame / 2 as the frame. Used for the tower preview,
     * the reward icon and scripted effects.
     */
    private short[] animFrames = null;
    /**
     * Frame groups of the bar entries, drawn by drawTowerBar.
     */
    private short[][] towerFrames = new short[6][];
    /**
     * Low four bits of the last sprite code looked up. Bar icons advance only on ticks divisible
     * by it.
     */
    private int animSpeed = 0;
    private int animFrame = 0;
    /**
     * Frame counter per bar entry or help icon, also read at half speed.
     */
    private int[] frameCounters = new int[10];
    /**
     * Cursor arrow wobble counters.
     */
    private int wobbleCounter = 0;
    private int wobbleOffset = 0;
    /**
     * Colour table; drawDialog draws text in palette[0].
     */
    private int[] palette = {2365449, 4995879, 10713856, 2365449, 4995879, 10713856, 8610561, 16511232, 16777215,
            3908095, 65322, 14287098, 16499456, 11901510, 16167484, 5389824, 12386317, 16711680};
    /**
     * Frame style passed to openDialog.
     */
    private int dialogFrame = 11;
    /**
     * Tick and frame per playAnim channel 0-2.
     */
    private int[] channelTicks = new int[3];
    private int[] channelFrames = new int[3];
    /**
     * Shake offset in pixels, applied and undone on alternate applyShake calls.
     */
    private int shakeX = 2;
    private int shakeY = 2;
    private int shakeTick = 0;
    /**
     * Even frames left before shaking stops.
     */
    private int shakeCount = 0;
    public boolean shaking = false;
    private boolean shakeDecay = false;
    /**
     * Row in the pause menu or help list, and how far the help icon row has scrolled.
     */
    int menuRow = 0;
    int menuScroll = 0;
    /**
     * When set, paint clears the screen to white after drawing it.
     */
    public boolean needsClear = false;

    /**
     * Sizes the per-map arrays by mapCount. Most lists and per-map arrays are static, so creating
     * a World replaces what an earlier one held.
     */
    public World(GameCanvas canvas, int mapCount) {
        this.canvas = canvas;
        cameraState = new short[14];
        tileSets = new short[2][];
        viewRect = new short[4];
        viewRect[0] = 0;
        viewRect[1] = 0;
        viewRect[2] = GameCanvas.screenWidth;
        viewRect[3] = GameCanvas.screenHeight;
        mapFlags = new byte[mapCount][];
        mapExtra = new short[mapCount][];
        mapCounts = new byte[mapCount][];
        mapVisited = new boolean[mapCount];
        enemies = new Vector();
        effects = new Vector();
        sprites = new Vector();
        pending = new Vector();
        player = new Player2(this);
        random.setSeed(System.currentTimeMillis());
        // Thirty-three timers: 0-6 are skill cooldowns (skill code - 4), 18-22 lane spawn
        // intervals, and 23-28 tower bar waits.
        Timers.init(33);
    }

    /**
     * Pauses all 33 timers, including the skill, lane and bar clocks; used when the pause menu
     * opens.
     */
    final void pauseTimers() {
        for (int i = 0; i < 33; i++) {
            Timers.pause(i);
        }
    }

    /**
     * Pauses the timer of each listed sprite of type 50. The loop does not run when fewer than two
     * sprites are listed.
     */
    final void pauseBosses() {
        for (int i = 0; i < sprites.size() && sprites.size() >= 2; i++) {
            Sprite sprite;
            int typeId;
            if ((typeId = (sprite = (Sprite) sprites.elementAt(i)).getTypeId()) > 40 && typeId == 50) {
                ((Enemy) sprite).pauseTimer();
            }
        }
    }

    /**
     * Resumes all 33 timers after the pause menu closes.
     */
    final void resumeTimers() {
        for (int i = 0; i < 33; i++) {
            Timers.resume(i);
        }
    }

    /**
     * Resumes the timer of each listed sprite of type 50, under the same two-sprite condition as
     * pauseBosses.
     */
    public final void resumeBosses() {
        for (int i = 0; i < sprites.size() && sprites.size() >= 2; i++) {
            Sprite sprite;
            int typeId;
            if ((typeId = (sprite = (Sprite) sprites.elementAt(i)).getTypeId()) > 40 && typeId == 50) {
                ((Enemy) sprite).resumeTimer();
            }
        }
    }

    /**
     * Restarts all 33 timers; enterMap calls it before expiring the ones that must start out
     * ready.
     */
    private void resetTimers() {
        for (int i = 0; i < 33; i++) {
            Timers.reset(i);
        }
    }

    private static void resetTimer(int index) {
        Timers.reset(index);
    }

    /**
     * Builds the owned item lists from row 0 of the profile table and from the skill table. The last
     * column of profileTable lists owned codes separated by '^'. Codes 20-39 become traps and are
     * marked unlocked; all others are towers, and the first six of those also enter the bar. The
     * second-to-last column holds pairs, and the first value of each pair plus 4 becomes a further
     * trap code.
     */
    final void loadLevel() {
        // The owned-item part runs only when a profile table is loaded. resources is created here,
        // and enterMap, the HUD and saveGame index into it.
        if (canvas.profileTable != null) {
            resources = new int[6];
            // Column 0 of row 0 holds the coin count.
            resources[2] = GameCanvas.readField(canvas.profileTable, 0, 0, 0, null, false);
            String[] texts = {""};
            // Element 1 of a table vector is an int array whose length is taken as the column
            // count, so the owned list is read from the last column.
            int columns = ((int[]) canvas.profileTable.elementAt(1)).length;
            GameCanvas.readField(canvas.profileTable, 0, columns - 1, 0, texts, false);
            String[] parts = GameCanvas.split(texts[0], '^');
            for (int i = 0; i < parts.length; i++) {
                int code;
                if ((code = Integer.parseInt(parts[i])) >= 20 && code < 40) {
                    trapItems[trapCount][0] = code;
                    unlockedSlots[trapCount] = true;
                    trapCount++;
                } else {
                    // Only the first six towers enter towerSlots. enterMap fills in their wait and
                    // price later.
                    if (towerCount < 6) {
                        towerSlots[slotCount][0] = code;
                    }
                    slotCount++;
                    towerItems[towerCount][0] = code;
                    towerCount++;
                }
            }
        }
        int count;
        // Two leading elements are skipped and each row takes two more, so a skill table of 16
        // elements gives 7 skills.
        itemNames = new String[count = (canvas.skillTable.size() - 2) / 2][2];
        itemStats = new int[count][8];
        skillActive = new boolean[count];
        for (int i = 0; i < count; i++) {
            String[] texts = {""};
            GameCanvas.readField(canvas.skillTable, i, 0, 0, texts, false);
            itemNames[i][0] = texts[0];
            // Column 8 is the description shown in the panel marquee.
            GameCanvas.readField(canvas.skillTable, i, 8, 0, texts, false);
            itemNames[i][1] = texts[0];
            // Columns 1 to 7 fill itemStats[0] and [2]-[7]; itemStats[1] stays 0.
            itemStats[i][0] = GameCanvas.readField(canvas.skillTable, i, 1, 0, null, false);
            itemStats[i][2] = GameCanvas.readField(canvas.skillTable, i, 2, 0, null, false);
            itemStats[i][3] = GameCanvas.readField(canvas.skillTable, i, 3, 0, null, false);
            itemStats[i][4] = GameCanvas.readField(canvas.skillTable, i, 4, 0, null, false);
            itemStats[i][5] = GameCanvas.readField(canvas.skillTable, i, 5, 0, null, false);
            itemStats[i][6] = GameCanvas.readField(canvas.skillTable, i, 6, 0, null, false);
            itemStats[i][7] = GameCanvas.readField(canvas.skillTable, i, 7, 0, null, false);
        }
        String[] texts = {""};
        int columns = ((int[]) canvas.profileTable.elementAt(1)).length;
        GameCanvas.readField(canvas.profileTable, 0, columns - 2, 0, texts, false);
        String[] parts;
        // Only an even count above one is read. For '5^1^6^1' the pair heads are 5 and 6, which
        // add skill codes 9 and 10.
        if ((parts = GameCanvas.split(texts[0], '^')).length > 1 && parts.length % 2 == 0) {
            for (int i = 0; i < parts.length / 2; i++) {
                trapItems[trapCount][0] = Integer.parseInt(parts[i << 1]) + 4;
                unlockedSlots[trapCount] = true;
                trapCount++;
            }
        }
    }

    /**
     * Reads the help-screen id lists from columns 1 and 2 of profileTable row 0, separated by '^'. For
     * each id it finds the first sprite in tileSets[1] with that type and keeps its frame group 0
     * as the help icon. An id with no matching sprite falls back to sprite index 0.
     */
    final void loadMenuData() {
        String[] texts = {""};
        GameCanvas.readField(canvas.profileTable, 0, 1, 0, texts, false);
        String[] parts = GameCanvas.split(texts[0], '^');
        menuIdsMain = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            menuIdsMain[i] = Integer.parseInt(parts[i]);
        }
        // The second read reuses parts as its output array, so parts[0] receives the column-2 text
        // that is split next.
        GameCanvas.readField(canvas.profileTable, 0, 2, 0, parts, false);
        String[] subParts = GameCanvas.split(parts[0], '^');
        menuIdsSub = new int[subParts.length];
        for (int i = 0; i < subParts.length; i++) {
            menuIdsSub[i] = Integer.parseInt(subParts[i]);
        }
        menuImages = new short[menuIdsMain.length][];
        menuImagesSub = new short[menuIdsSub.length][];
        for (int i = 0; i < menuIdsMain.length; i++) {
            short spriteIndex = 0;
            for (int j = 0; j < tileSets[1].length; j++) {
                // Bits 4-9 of a sprite code are its type. An id with no match keeps sprite index
                // 0.
                if ((GameCanvas.spriteIds[tileSets[1][j]] >> 4 & 0x3f) == menuIdsMain[i]) {
                    spriteIndex = tileSets[1][j];
                    break;
                }
            }
            short[][] group = GameCanvas.spriteGroups[spriteIndex];
            // animSpeed ends up holding the low bits of the last main-list sprite.
            animSpeed = GameCanvas.spriteIds[spriteIndex];
            animSpeed &= 0xf;
            menuImages[i] = group[0];
        }
        for (int i = 0; i < menuIdsSub.length; i++) {
            short spriteIndex = 0;
            for (int j = 0; j < tileSets[1].length; j++) {
                if ((GameCanvas.spriteIds[tileSets[1][j]] >> 4 & 0x3f) == menuIdsSub[i]) {
                    spriteIndex = tileSets[1][j];
                    break;
                }
            }
            short[][] group = GameCanvas.spriteGroups[spriteIndex];
            menuImagesSub[i] = group[0];
        }
        short[][] picked = new short[1][];
        // Group 5 of effectSlots is the help panel layout.
        canvas.pickSprites(canvas.effectSlots, 5, picked);
        panelLayout = picked[0];
    }

    final void loadResources() {
        // Pack ids 4 to 20 fill the canvas packs for terrain, objects, obstacles, icons, badges,
        // the coin, panels and results. The last portrait pack is loaded with the true flag, like
        // the effect, dialog and menu packs.
        try {
            canvas.loadPack(4, canvas.terrainPack, false);
            canvas.loadPack(5, canvas.objectPack, false);
            canvas.loadPack(6, canvas.obstaclePack, false);
            canvas.loadPack(13, canvas.iconPack, false);
            canvas.loadPack(12, canvas.badgePack, false);
            canvas.loadPack(15, canvas.coinAnim, false);
            canvas.loadPack(16, canvas.towerPanelOpen, false);
            canvas.loadPack(17, canvas.towerPanelClose, false);
            canvas.loadPack(18, canvas.skillPanelOpen, false);
            canvas.loadPack(19, canvas.skillPanelClose, false);
            canvas.loadPack(20, canvas.resultAnim, false);
            for (int i = 0; i < canvas.portraitPacks.length; i++) {
                canvas.portraitPacks[i] = new Vector();
                if (i == canvas.portraitPacks.length - 1) {
                    canvas.loadPack(i + 14, canvas.portraitPacks[i], true);
                } else {
                    canvas.loadPack(i + 14, canvas.portraitPacks[i], false);
                }
            }
            canvas.loadPack(7, canvas.scenePack, false);
            canvas.initPack(canvas.scenePack, 0, 0);
            canvas.loadPack(9, canvas.effectSlots, true);
            canvas.loadPack(11, canvas.dialogPack, true);
            canvas.loadPack(10, canvas.menuPack, true);
            // Each pickSprites call overwrites picked[0]. The layout fields keep effect groups 0,
            // 1, 3, 4, 2, 5 and 6.
            short[][] picked = new short[1][];
            canvas.pickSprites(canvas.effectSlots, 0, picked);
            hudLayout = picked[0];
            canvas.pickSprites(canvas.effectSlots, 1, picked);
            statusLayout = picked[0];
            canvas.pickSprites(canvas.effectSlots, 3, picked);
            slotLayout = picked[0];
            canvas.pickSprites(canvas.effectSlots, 13, picked);
            canvas.pickSprites(canvas.effectSlots, 4, picked);
            buttonLayout = picked[0];
            canvas.pickSprites(canvas.effectSlots, 2, picked);
            menuLayout = picked[0];
            canvas.pickSprites(canvas.effectSlots, 5, picked);
            panelLayout = picked[0];
            canvas.pickSprites(canvas.effectSlots, 7, picked);
            canvas.pickSprites(canvas.effectSlots, 15, picked);
            canvas.pickSprites(canvas.effectSlots, 6, picked);
            shopLayout = picked[0];
            // The shade tile is built once and kept until resetToMenu drops it.
            if (shadeImage == null) {
                shadeImage = createShade(24, 24, -1274149829);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Interprets the task's script from task.pc for its trigger and variant. A command that must
     * wait sets task.state and leaves the loop with pc still on that command. update's mode-13
     * handler then drives that state, later advances pc and calls back here. Returns true after a
     * map change, or when a trigger-4 command ran and the run ended without returning early;
     * otherwise false.
     */
    final boolean runScript(Spawn task) {
        // A variant above 7 means the script is disabled on this map, and the task is dropped at
        // the end.
        if (commandCodes[task.scriptId] != null && task.variant <= 7) {
            boolean handled = false;
            // While busy is set, addToDrawList removes each new Obstacle instead of drawing it,
            // unless actionMode is 0.
            redrawFlags = 3;
            busy = true;
            waitingInput = false;
            // pc is a local copy written back to task.pc after each command, so a break or return
            // keeps task.pc on the command still waiting.
            int pc = task.pc;
            commands: while (pc < commandCodes[task.scriptId].length) {
                int condition;
                // Example: the word 0x41A00000 has trigger 4, condition 1 and opcode 10, so it
                // runs only for trigger 4 while the script's flag is 1. Commands that do not match
                // are passed over.
                if ((commandCodes[task.scriptId][pc] >> 28 & 0xf) == task.trigger
                        && ((condition = commandCodes[task.scriptId][pc] >> 24 & 0xf) == 0 || condition == task.variant)) {
                    // The player's timers stay paused from the first matched command until the
                    // script has run to its end.
                    player.pauseTimers();
                    // A touch trigger (4) first returns the player to its standing action and
                    // marks the run as handled.
                    if (task.trigger == 4) {
                        player.setAction(player.stats[8], 0);
                        canvas.refresh();
                        handled = true;
                    }
                    int op;
                    if ((op = commandCodes[task.scriptId][pc] >> 20 & 0xf) != 0) {
                        waitingInput = false;
                    }
                    // Trigger 14 runs only opcode 10 while the mode is below 4. Any other matched
                    // command stops the run there, keeping pc on it.
                    if (task.trigger == 14 && stateValue(0, 0, false) < 4 && op != 10) {
                        break;
                    }
                    ops: switch (op) {
                        // Text: bits 14-19 pick the script text and bits 10-13 the style, so 5 <<
                        // 14 shows text 5 in style 0. pc is not advanced here; the state-1 handler
                        // shows the lines and then moves on.
                        case 0: {
                            int textIndex = commandCodes[task.scriptId][pc] >> 14 & 0x3f;
                            int style = commandCodes[task.scriptId][pc] >> 10 & 0xf;
                            task.args[3] = textIndex;
                            task.args[4] = style;
                            task.args[5] = 0;
                            task.state = 1;
                            if (op != 9) {
                                task.actors.removeAllElements();
                            }
                            return false;
                        }
                        case 1: {
                            if (stateValue(0, 0, false) > 0) {
                                fromSave = false;
                            }
                            // Opcode 1 changes map: bits 14-19 give the map id, bits 8-13 the
                            // column and bits 2-7 the row. Example: 0x0010C51C is map 3, column 5,
                            // row 7. entryCol receives the column and entryRow the row. Both are
                            // saved in that order and passed back the same way to enterMap and
                            // centerCamera after a load. The method returns at once and all queued
                            // actions are dropped, so the rest of this script does not run.
                            int mapId = commandCodes[task.scriptId][pc] >> 14 & 0x3f;
                            int col = commandCodes[task.scriptId][pc] >> 8 & 0x3f;
                            int row = commandCodes[task.scriptId][pc] >> 2 & 0x3f;
                            entryCol = col;
                            entryRow = row;
                            needsReload = true;
                            busy = false;
                            Player2.menuOpen = false;
                            enterMap(mapId, col);
                            centerCamera(col, row, true, true);
                            redrawFlags = 3;
                            actions.removeAllElements();
                            return true;
                        }
                        // Assign: bits 16-19 pick the target and the low 16 bits give the value.
                        // Kinds 1 and 2 start countdown slots 4 and 5, which update lowers by one
                        // per call; trigger 8 starts when a slot reaches 0. A value of 30 fires on
                        // the thirtieth update.
                        case 2: {
                            int kind = commandCodes[task.scriptId][pc] >> 16 & 0xf;
                            int value = commandCodes[task.scriptId][pc] & 0xffff;
                            switch (kind) {
                                case 0:
                                    // Kind 0 writes the target's position[2] during trigger 2, and
                                    // otherwise stores the value in mapExtra under the target's
                                    // script id.
                                    if (task.target != null && task.target.stats[7] != 0) {
                                        if (task.trigger == 2) {
                                            task.target.position[2] = (short) value;
                                        } else {
                                            mapExtra[stateValue(2, 0, false)][task.target.stats[7]] = (short) value;
                                        }
                                    }
                                    break;
                                case 1:
                                    stateValue(4, value, true);
                                    break;
                                case 2:
                                    stateValue(5, value, true);
                                    break;
                                case 3:
                                    stats[4] = value;
                                    break;
                                case 4:
                                    currentStage = value;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Flag write: bits 12-19 are map id + 1, bits 4-11 script index + 1, and
                        // the low 4 bits the value. For example, 0x3021 writes 1 for script 1 on
                        // map 2. A map field of 0 selects the current map. An index field of 0
                        // selects the target's script, or script 1 for trigger 12.
                        case 3: {
                            int mapId = (commandCodes[task.scriptId][pc] >> 12 & 0xff) - 1;
                            int index = (commandCodes[task.scriptId][pc] >> 4 & 0xff) - 1;
                            int value = commandCodes[task.scriptId][pc] & 0xf;
                            if (index == -1) {
                                if (task.target != null) {
                                    index = task.target.stats[7];
                                } else if (task.trigger == 12) {
                                    index = 1;
                                }
                            }
                            scriptFlag(mapId, index, value, true);
                            break;
                        }
                        // Control: bits 17-19 are the kind, 12-16 the param, and 6-11 and 0-5 two
                        // arguments. Kinds 1, 2, 6 and 7 leave the loop and the script continues
                        // in a later frame. Kind 4 returns. Kind 5 and unknown kinds go on to the
                        // next command.
                        case 4: {
                            int kind = commandCodes[task.scriptId][pc] >> 17 & 7;
                            int param = commandCodes[task.scriptId][pc] >> 12 & 0x1f;
                            int arg1 = commandCodes[task.scriptId][pc] >> 6 & 0x3f;
                            int arg2 = commandCodes[task.scriptId][pc] & 0x3f;
                            switch (kind) {
                                case 1:
                                    if (arg1 != -1 && arg2 != -1) {
                                        task.state = 4;
                                        short[] point = new short[2];
                                        // With both arguments 0 the pan targets the player;
                                        // otherwise it targets column arg1 on row 0.
                                        if (arg1 == 0 && arg2 == 0) {
                                            point[0] = player.position[0];
                                            point[1] = player.position[1];
                                        } else {
                                            tileToPixel(arg1, 0, point);
                                        }
                                        // The pan moves param pixels per frame toward x = point
                                        // minus half a column step and keeps the current centre y.
                                        // State 4 runs it through panCamera.
                                        task.args[0] = param;
                                        task.args[1] = point[0] - mapParams[6] / 2;
                                        task.args[2] = cameraState[13];
                                        overlayMode = (byte) arg2;
                                        break;
                                    }
                                    break ops;
                                case 2:
                                    // Param 0 opens the view (the bars shrink) and 1 closes it
                                    // (the bars grow). Param 2 skips the fade and steps past this
                                    // command. Higher params fade in the direction last used.
                                    switch (param) {
                                        case 0:
                                            fadeClosing = false;
                                            break;
                                        case 1:
                                            fadeClosing = true;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (param != 2) {
                                        countdown = 5;
                                        task.state = 9;
                                        break;
                                    }
                                    task.state = 0;
                                    task.pc++;
                                    break;
                                case 4: {
                                    // Queues trigger 1 for the sprite whose script id is param and
                                    // that has frames, with a null target if none matches. It then
                                    // returns, so update ticks the new task before this one
                                    // continues past the command.
                                    Sprite found = null;
                                    int i = 0;
                                    for (; i < enemies.size()
                                            && ((found = (Sprite) enemies.elementAt(i)).stats[7] != param || found.frames == null); found = null, i++) {}
                                    actions.addElement(new Spawn(param, 1, scriptFlag(-1, param, 0, false), found));
                                    task.pc++;
                                    return false;
                                }
                                case 5:
                                    // Param 0 stops the music. Otherwise arg2 becomes the track,
                                    // and the music restarts only when the track changed.
                                    if (param == 0) {
                                        GameCanvas.musicTrack = -1;
                                        GameCanvas.stopMusic();
                                        break ops;
                                    }
                                    if (GameCanvas.musicTrack != arg2) {
                                        GameCanvas.musicTrack = (byte) arg2;
                                        canvas.playMusic();
                                    }
                                    break ops;
                                case 6:
                                    // Shakes for param even frames; state 10 waits until
                                    // applyShake clears shaking.
                                    shakeCount = param;
                                    shaking = true;
                                    shakeDecay = true;
                                    task.state = 10;
                                    break;
                                case 7: {
                                    // Opens the tower panel when the owned towers exceed the six
                                    // bar entries, otherwise the skill panel when skills are
                                    // owned. The marquee starts at the right edge with the first
                                    // item's description, and state 13 waits for the panel to
                                    // close. With neither, the command is passed.
                                    String[] texts = {""};
                                    selectedIndex = 0;
                                    if (towerCount > towerSlots.length) {
                                        GameCanvas.readField(Main.canvas.towerTable, towerItems[0][0] - 20, 16, 0, texts, false);
                                        messageText = texts[0];
                                        textScrollX = GameCanvas.screenWidth;
                                        textWidth = canvas.font.stringWidth(messageText);
                                        panelMode = 1;
                                        task.state = 13;
                                        break;
                                    }
                                    if (trapCount > 0) {
                                        GameCanvas.readField(Main.canvas.skillTable, trapItems[0][0] - 4, 8, 0, texts, false);
                                        messageText = texts[0];
                                        textScrollX = GameCanvas.screenWidth;
                                        textWidth = canvas.font.stringWidth(messageText);
                                        panelMode = 2;
                                        task.state = 13;
                                        break;
                                    }
                                    panelMode = 0;
                                    task.state = 0;
                                    task.pc++;
                                    break;
                                }
                                default:
                                    break ops;
                            }
                            break commands;
                        }
                        case 5: {
                            // Reload: the target switches to stats profile base + offset (bits
                            // 8-13 and 2-7) with action bits 0-1, and it is re-inserted into the
                            // draw list.
                            int base = commandCodes[task.scriptId][pc] >> 8 & 0x3f;
                            int offset = commandCodes[task.scriptId][pc] >> 2 & 0x3f;
                            int anim = commandCodes[task.scriptId][pc] & 3;
                            if (task.target != null && task.target.frames != null) {
                                task.target.setAction(anim, 0);
                                task.target.loadStats(offset + base);
                                addToDrawList(task.target);
                                redrawFlags = 3;
                            }
                            break;
                        }
                        case 6: {
                            // Player values: bits 16-19 are the kind, bits 9-15 an amount biased
                            // by 63 (a field of 73 gives 10), and the low 9 bits a factor. Kinds 0
                            // and 4 add amount * factor; kind 6 adds amount to attribute factor +
                            // 5.
                            int kind = commandCodes[task.scriptId][pc] >> 16 & 0xf;
                            int amount = (commandCodes[task.scriptId][pc] >> 9 & 0x7f) - 63;
                            int factor = commandCodes[task.scriptId][pc] & 0x1ff;
                            switch (kind) {
                                case 0:
                                    player.addAttribute(amount * factor, 10);
                                    break;
                                case 4:
                                    player.addAttribute(amount * factor, 4);
                                    break;
                                case 6:
                                    player.addAttribute(amount, factor + 5);
                                    break;
                                case 7:
                                    player.addAttribute(amount, 11);
                                    break;
                                case 11:
                                    player.addAttribute(amount, 0);
                                    break;
                                case 12:
                                    // Kind 12 sets the stage limit and the follow-up map used when
                                    // a stage is won.
                                    resources[3] = amount;
                                    resources[4] = factor;
                                    break;
                                case 13:
                                    // Kind 13 with factor 4 unlocks towers 42 and 44. Otherwise
                                    // the six cells of grid row amount get state factor, so amount
                                    // must be 0-2.
                                    if (factor == 4) {
                                        extraUnlocked = true;
                                        break;
                                    }
                                    for (int i = 0; i < 6; i++) {
                                        unitSlots[amount * 6 + i][1] = factor;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 7: {
                            // Marker: bits 10-16 are the type + 1, 7-9 the mode and the low 7 bits
                            // the value. Type 0 means the player. Other types check the target
                            // first and then the first enemy of that type, and only when the task
                            // has a target.
                            int typeId = (commandCodes[task.scriptId][pc] >> 10 & 0x7f) - 1;
                            int mode = commandCodes[task.scriptId][pc] >> 7 & 7;
                            int value = commandCodes[task.scriptId][pc] & 0x7f;
                            if (typeId != -1) {
                                Sprite found = null;
                                if (typeId == 0) {
                                    found = player;
                                } else if (task.target != null) {
                                    if (task.target.getTypeId() == typeId) {
                                        found = task.target;
                                    } else {
                                        int i = 0;
                                        for (; i < enemies.size() && (found = (Sprite) enemies.elementAt(i)).getTypeId() != typeId; found = null, i++) {}
                                    }
                                }
                                if (found != null) {
                                    if (mode == 0) {
                                        found.stats[16] = 0;
                                        break;
                                    }
                                    if (mode == 1) {
                                        found.stats[16] = (byte) value;
                                    }
                                }
                            }
                            break;
                        }
                        case 8: {
                            // Flag and reset: bits 12-19 are map + 1, 5-11 index + 1, and the low
                            // 5 bits the value. A value of 0 keeps the flag but still resets the
                            // sprites with that script id on the current map.
                            int currentMap = stateValue(2, 0, false);
                            int mapId = (commandCodes[task.scriptId][pc] >> 12 & 0xff) - 1;
                            int index = (commandCodes[task.scriptId][pc] >> 5 & 0x7f) - 1;
                            int value = commandCodes[task.scriptId][pc] & 0x1f;
                            if (mapId == -1) {
                                mapId = currentMap;
                            }
                            if (index == -1) {
                                // An index field of 0 uses the target's script id, so the task
                                // needs a target then.
                                index = task.target.stats[7];
                            }
                            if (mapFlags[mapId] != null) {
                                if (value > 0) {
                                    mapFlags[mapId][index] = (byte) value;
                                }
                                if (mapId == currentMap) {
                                    for (int i = 0; i < enemies.size(); i++) {
                                        Sprite sprite;
                                        if ((sprite = (Sprite) enemies.elementAt(i)).stats[7] == index) {
                                            sprite.reset();
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 9: {
                            // Actors: bits 15-19 are the actor's script id (0 for the player),
                            // 12-14 the kind, and 6-11 and 0-5 two arguments. Kinds 0 and 4
                            // collect actors in task.actors across consecutive opcode-9 commands.
                            // Kinds 1 and 5 then act on the collected set.
                            int actorId = commandCodes[task.scriptId][pc] >> 15 & 0x1f;
                            int kind = commandCodes[task.scriptId][pc] >> 12 & 7;
                            int arg1 = commandCodes[task.scriptId][pc] >> 6 & 0x3f;
                            int arg2 = commandCodes[task.scriptId][pc] & 0x3f;
                            Sprite actor = null;
                            if (actorId == 0) {
                                actor = player;
                            } else {
                                int i = 0;
                                for (; i < enemies.size() && (actor = (Sprite) enemies.elementAt(i)).stats[7] != actorId; actor = null, i++) {}
                            }
                            // Kind 6 needs no live actor. The other kinds pass the command when no
                            // sprite matches.
                            if (kind != 6 && actor == null) {
                                break;
                            }
                            switch (kind) {
                                case 0:
                                    // Kind 0 stores the destination cell for a later kind 1.
                                    actor.stats[14] = (byte) arg1;
                                    actor.stats[15] = (byte) arg2;
                                    task.actors.addElement(actor);
                                    break;
                                case 1: {
                                    // Every other framed sprite's cell becomes an obstacle, and
                                    // the mover's own cell is set again. PathFinder then builds
                                    // waypoints from that cell to the stored destination, and
                                    // state 6 steps the movers each frame.
                                    Vector obstacles = new Vector();
                                    for (int i = 0; i < task.actors.size(); i++) {
                                        Sprite mover = (Sprite) task.actors.elementAt(i);
                                        obstacles.removeAllElements();
                                        for (int j = 0; j < sprites.size(); j++) {
                                            Sprite other;
                                            if ((other = (Sprite) sprites.elementAt(j)) != mover && other.frames != null) {
                                                short[] cell;
                                                (cell = new short[2])[0] = other.stats[0];
                                                cell[1] = other.stats[1];
                                                obstacles.addElement(cell);
                                            }
                                        }
                                        mover.setTile(mover.stats[0], mover.stats[1], true);
                                        mover.waypoints = new PathFinder(mover, obstacles, (byte) mover.stats[0], (byte) mover.stats[1],
                                                (byte) mover.stats[14], (byte) mover.stats[15], DIRECTIONS, mapGrid).path;
                                        mover.waypointIndex = 0;
                                        mover.waypointStep = 0;
                                        mover.lastDirection = -1;
                                    }
                                    task.state = 6;
                                    break commands;
                                }
                                case 4:
                                    // Kind 4 starts action arg1 with arg2 and collects the actor;
                                    // kind 5 waits in state 7 until the collected animations have
                                    // played through.
                                    actor.setAction(arg1, arg2);
                                    task.actors.addElement(actor);
                                    break;
                                case 5:
                                    task.state = 7;
                                    break commands;
                                case 6: {
                                    // Kind 6 plays frame group arg1 of sprite tileSets[1][actorId]
                                    // arg2 times in state 8; args[3] counts the plays.
                                    task.args[0] = actorId;
                                    task.args[1] = arg1;
                                    task.args[2] = arg2;
                                    task.args[3] = 0;
                                    task.state = 8;
                                    short spriteIndex = tileSets[1][actorId];
                                    int code;
                                    if (((code = GameCanvas.spriteIds[spriteIndex]) >> 4 & 0x3f) != 2 && (code >> 4 & 0x3f) != 3
                                            && (code >> 4 & 0x3f) != 4) {}
                                    break commands;
                                }
                                case 7:
                                    player.resetTimers();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 10: {
                            // Display and input: bits 16-19 are the kind, 11-15 the param, and
                            // 5-10 and 0-4 two arguments.
                            int kind = commandCodes[task.scriptId][pc] >> 16 & 0xf;
                            int param = commandCodes[task.scriptId][pc] >> 11 & 0x1f;
                            int arg1 = commandCodes[task.scriptId][pc] >> 5 & 0x3f;
                            int arg2 = commandCodes[task.scriptId][pc] & 0x1f;
                            switch (kind) {
                                case 0: {
                                    // Kind 0 puts frame group param of the first sprite of type
                                    // arg1 over the target, or removes the overlay when that group
                                    // does not exist.
                                    short spriteIndex = 0;
                                    for (int i = 0; i < tileSets[1].length; i++) {
                                        if ((GameCanvas.spriteIds[tileSets[1][i]] >> 4 & 0x3f) == arg1) {
                                            spriteIndex = tileSets[1][i];
                                            break;
                                        }
                                    }
                                    int code = GameCanvas.spriteIds[spriteIndex];
                                    if (task.target != null) {
                                        if (param < GameCanvas.spriteGroups[spriteIndex].length) {
                                            task.target.overlay = GameCanvas.spriteGroups[spriteIndex][param];
                                            task.target.overlayDelay = code;
                                        } else {
                                            task.target.overlay = null;
                                            task.target.overlayDelay = 0;
                                        }
                                    }
                                    break;
                                }
                                case 1:
                                    // Kind 1 with param 31 suspends the world and ends the run.
                                    // Otherwise kinds 1 and 2 set player flag param in table kind
                                    // - 1; for kind 1, an arg2 of 2 is read as 0.
                                    if (param == 31) {
                                        suspended = true;
                                        dialogDone = true;
                                        return false;
                                    }
                                    if (arg2 == 2) {
                                        arg2 = 0;
                                    }
                                    player.setFlag(param, kind - 1, arg1, arg2);
                                    break;
                                case 2:
                                    player.setFlag(param, kind - 1, arg1, arg2);
                                    break;
                                case 10:
                                    // Kinds 10 and 11 require key id param; kind 11 also waits for
                                    // that key in state 11.
                                    if (param > 0) {
                                        requireKey(param, arg1, arg2);
                                    }
                                    break;
                                case 11:
                                    if (param > 0) {
                                        requireKey(param, arg1, arg2);
                                    }
                                    task.state = 11;
                                    break commands;
                                case 12: {
                                    if (param > 0) {
                                        requireKey(param, arg1, arg2);
                                    }
                                    // Pending required keys are dropped, and the key for id param
                                    // - 1 is stored so that state 12 replays it through handleKey.
                                    // Writing slot 0 with its own value updates previousMode only
                                    // when the mode is not 13.
                                    requiredKeys = 0;
                                    forcedKey = GameCanvas.keyCodeFor(param - 1);
                                    canvas.keyPressed(forcedKey);
                                    stateValue(0, stateValue(0, 0, false), true);
                                    task.state = 12;
                                    break commands;
                                }
                                case 13:
                                    // Kind 13 turns the per-update trigger-6 queuing on with param
                                    // 1, and off otherwise.
                                    pendingCommand = param == 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 11: {
                            // Branch: bits 12-14 are the kind, 5-11 a flag id and the low 5 bits a
                            // table. Kind 0 asks a yes/no question in state 2. Kind 1 checks the
                            // flag in blockFlags (table 0) or altBlockFlags. When the first bit is
                            // set, it passes this command and queues trigger 9 (second bit set) or
                            // trigger 10 of the same script to run first.
                            int kind = commandCodes[task.scriptId][pc] >> 12 & 7;
                            int flagId = commandCodes[task.scriptId][pc] >> 5 & 0x7f;
                            int table = commandCodes[task.scriptId][pc] & 0x1f;
                            if (kind == 0) {
                                canvas.dialogResult = 0;
                                task.state = 2;
                                return false;
                            }
                            if (kind == 1 && Player2.firstBitSet(flagId, table == 0 ? Player2.blockFlags : Player2.altBlockFlags)) {
                                task.pc++;
                                if (Player2.secondBitSet(flagId, table == 0 ? Player2.blockFlags : Player2.altBlockFlags)) {
                                    actions.addElement(new Spawn(task.scriptId, 9, scriptFlag(-1, task.scriptId, 0, false), task.target));
                                    return false;
                                }
                                actions.addElement(new Spawn(task.scriptId, 10, scriptFlag(-1, task.scriptId, 0, false), task.target));
                                return false;
                            }
                            break;
                        }
                        case 13: {
                            // Lane cell: bits 14-19 are the lane, 12-13 the kind, 6-11 the column
                            // and 0-5 the row. Only kind 0 stores anything.
                            int slot = commandCodes[task.scriptId][pc] >> 14 & 0x3f;
                            int kind = commandCodes[task.scriptId][pc] >> 12 & 3;
                            int col = commandCodes[task.scriptId][pc] >> 6 & 0x3f;
                            int row = commandCodes[task.scriptId][pc] & 0x3f;
                            switch (kind) {
                                case 0:
                                    spawnSlots[slot][0] = col;
                                    spawnSlots[slot][1] = row;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 14: {
                            // Bits 14-19 are the column, 8-13 the row, 6-7 the field and 0-5 the
                            // value.
                            int col = commandCodes[task.scriptId][pc] >> 14 & 0x3f;
                            int row = commandCodes[task.scriptId][pc] >> 8 & 0x3f;
                            int field = commandCodes[task.scriptId][pc] >> 6 & 3;
                            int value = commandCodes[task.scriptId][pc] & 0x3f;
                            int mask;
                            // rewrite one bit field of a map cell
                            if (field >= 0 && field <= 4 && (mask = fieldMasks[field]) != 0) {
                                byte shift = mapParams[field + 1];
                                if (col >= 0 && row >= 0 && row < mapGrid.length && col < mapGrid[row].length) {
                                    // Example: for field 2 with mask 0x3f, shift 10 and value 7,
                                    // bits 10-15 of the cell are cleared and 7 << 10 is set.
                                    int bits = value & mask;
                                    mapGrid[row][col] &= ~(mask << shift);
                                    mapGrid[row][col] |= bits << shift;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Actors are kept between consecutive opcode-9 commands so they can first be
                    // collected and then moved or animated.
                    if (op != 9) {
                        task.actors.removeAllElements();
                    }
                }
                pc++;
                task.pc = pc;
            }
            // Once every command has been passed, the task leaves the queue and the player's
            // timers resume. busy ends only when no task is left.
            if (task.pc == commandCodes[task.scriptId].length) {
                actions.removeElement(task);
                player.resumeTimers();
                task.actors.removeAllElements();
                if (actions.size() == 0) {
                    busy = false;
                }
            }
            return handled;
        }
        actions.removeElement(task);
        return false;
    }

    /**
     * Marks key `key` (1-based) as required by setting bit key - 1 in requiredKeys; matchPressedKey
     * clears it later. Mode 0 also restricts the player until the key comes: variant 0 blocks
     * advancing, 1 blocks moving and 2 blocks attacking. handleKey recomputes these flags from
     * actionMode. Mode 0 with any other variant sets actionMode but keeps the flags. Any mode
     * other than 0 clears actionMode.
     */
    private void requireKey(int key, int mode, int variant) {
        requiredKeys |= 1 << key - 1;
        if (mode == 0) {
            actionMode = (byte) variant;
            if (variant == 0) {
                canAdvance = false;
                canMove = true;
                canAttack = true;
                return;
            }
            if (variant == 1) {
                canAdvance = true;
                canMove = false;
                canAttack = true;
                return;
            }
            if (variant == 2) {
                canAdvance = true;
                canMove = true;
                canAttack = false;
                return;
            }
        } else {
            actionMode = -1;
        }
    }

    /**
     * Reports whether codes has a command for trigger 4 or 1 that applies to variant; any other
     * trigger gives false. A variant of 8 or more counts as disabled, the same as a null script.
     */
    static boolean hasTrigger(int[] codes, int trigger, int variant) {
        if (codes != null && variant < 8) {
            boolean found = false;
            for (int i = 0; i < codes.length; i++) {
                int condition;
                if ((codes[i] >> 28 & 0xf) == trigger && ((condition = codes[i] >> 24 & 0xf) == 0 || condition == variant)
                        && (trigger == 4 || trigger == 1)) {
                    found = true;
                    break;
                }
            }
            return found;
        }
        return false;
    }

    /**
     * Loads map mapId and resets all per-map state: sprites, waves, the tower grid, bar icons, and
     * the units and trigger sprites read from the grid. It also picks the start-up mode. If the
     * map cannot be loaded, it shows a notice, suspends the world and returns false.
     */
    private boolean enterMap(int mapId, int entry) {
        if (!canvas.loadMap(mapId, this, true)) {
            canvas.showNotice("\u52a0\u8f7d\u5730\u56fe\u5931\u8d25", null, 1, 8);
            suspended = true;
            return false;
        }
        // Square projections scale the nominal width to 24-pixel cells: case 2 with width 44, case
        // 3 with 42 and case 4 with 33 all give 24. Case 5 uses the width for both sides; other
        // cases use width and height.
        switch (mapParams[0]) {
            case 2:
                tileSize[0] = tileSize[1] = (byte) (mapParams[10] * 24 / 44);
                break;
            case 3:
                tileSize[0] = tileSize[1] = (byte) (mapParams[10] * 24 / 42);
                break;
            case 4:
                tileSize[0] = tileSize[1] = (byte) (mapParams[10] * 24 / 33);
                break;
            case 5:
                tileSize[0] = tileSize[1] = mapParams[10];
                break;
            default:
                tileSize[0] = mapParams[10];
                tileSize[1] = mapParams[11];
                break;
        }
        // Slot 2 holds the map id. Clearing stats[2] stops both countdown slots.
        stateValue(2, mapId, true);
        stats[2] = 0;
        enemies.removeAllElements();
        effects.removeAllElements();
        pending.removeAllElements();
        bullets.removeAllElements();
        animations.removeAllElements();
        bossActors.removeAllElements();
        MessageBar.reset();
        if (messages != null) {
            for (int i = 0; i < messages.length; i++) {
                messages[i] = "";
            }
        }
        // A first visit allocates the script flags, all 1, and the counters, then picks mode 2,
        // which runs trigger 0 of each script. A return picks mode 1, which skips that. A restore
        // picks mode 0.
        if (!mapVisited[mapId]) {
            mapVisited[mapId] = true;
            if (mapFlags[mapId] == null) {
                mapFlags[mapId] = new byte[commandCodes.length];
                mapCounts[mapId] = new byte[commandCodes.length];
                if (mapExtra[mapId] == null) {
                    mapExtra[mapId] = new short[commandCodes.length];
                }
                for (int i = 0; i < mapFlags[mapId].length; i++) {
                    mapFlags[mapId][i] = 1;
                }
            }
            if (fromSave) {
                stateValue(0, 0, true);
            } else {
                stateValue(0, 2, true);
            }
        } else if (fromSave) {
            stateValue(0, 0, true);
        } else {
            stateValue(0, 1, true);
            stepIndex = 0;
        }
        canvas.waveTable.removeAllElements();
        // Each lane starts at column 0 of wave table 10 + currentStage. A cell '3^2^5^1' means
        // unit 3 every 2 seconds, 5 per wave, with profile 1. An empty cell or '-1' marks the lane
        // as finished.
        progressTable = new int[5][6];
        extraUnlocked = false;
        menuPhase = 0;
        resetTimers();
        for (int i = 0; i < 9; i++) {
            Timers.expire(i);
        }
        introShown = false;
        canvas.loadTable(10 + currentStage, canvas.waveTable);
        String[] texts = {""};
        for (int i = 0; i < progressTable.length; i++) {
            GameCanvas.readField(canvas.waveTable, i, progressTable[i][0], 0, texts, false);
            texts = GameCanvas.split(texts[0], '^');
            randomInt(1000);
            if (texts.length > 1 && texts.length % 4 == 0) {
                for (int j = 0; j < texts.length; j++) {
                    progressTable[i][j + 1] = Integer.parseInt(texts[j]);
                }
            } else if (texts.length == 1 && texts[0].equals("")) {
                progressTable[i][0] = -1;
            } else if (texts[0].equals("-1")) {
                progressTable[i][0] = -1;
            }
        }
        cursorPos[0] = 0;
        cursorPos[1] = 0;
        // Row currentStage - 1 of stage table 10 gives the points (column 0), reward code (1),
        // blocked-cell count (2), obstacle count (3) and coin reward (4).
        unitSlots = new int[18][2];
        canvas.loadTable(10, canvas.stageTable);
        resources[0] = GameCanvas.readField(canvas.stageTable, currentStage - 1, 0, 0, null, false);
        resources[1] = GameCanvas.readField(canvas.stageTable, currentStage - 1, 1, 0, null, false);
        resources[5] = GameCanvas.readField(canvas.stageTable, currentStage - 1, 4, 0, null, false);
        int blockedCount = GameCanvas.readField(canvas.stageTable, currentStage - 1, 2, 0, null, false);
        // Blocked cells land in rows 0-2 and columns 2-5, since randomRange(2, 6) yields 2 to 5. A
        // new cell is drawn while the chosen one is already taken.
        for (int i = 0; i < blockedCount; i++) {
            int row = randomInt(3);
            int col = randomRange(2, 6);
            for (; unitSlots[row * 6 + col][1] > 0; row = randomInt(3), col = randomRange(2, 6)) {}
            unitSlots[row * 6 + col][1] = 1;
        }
        int obstacleCount = GameCanvas.readField(canvas.stageTable, currentStage - 1, 3, 0, null, false);
        // randomRange(5, 6) gives 5 and randomInt(2) gives 0 or 1, so obstacles fall on cell 5 or
        // cell 11, each at most once.
        randomSlots = new int[obstacleCount];
        int placed = 0;
        while (placed < obstacleCount) {
            int row = randomInt(2);
            int col = randomRange(5, 6);
            boolean duplicate = false;
            for (int i = 0; i < placed; i++) {
                if (row * 6 + col == randomSlots[i]) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                randomSlots[placed] = row * 6 + col;
                placed++;
            }
        }
        GameCanvas.fillColumn(trapItems, 1, -1);
        towerPlaced = false;
        // All four hotkeys are emptied; skills are assigned again through the panel.
        for (int i = 0; i < trapSlots.length; i++) {
            trapSlots[i] = -1;
        }
        // Owning shop item 11 puts tower 53 into the next bar entry once, with its timer expired
        // so it is ready at once.
        if (unlockedSlots[11] && towerCount <= towerSlots.length) {
            boolean present = false;
            for (int i = 0; i < towerSlots.length; i++) {
                if (towerSlots[i][0] == 53) {
                    present = true;
                }
            }
            if (!present) {
                towerSlots[slotCount][0] = 53;
                int row = towerSlots[slotCount][0] - 20;
                towerSlots[slotCount][1] = GameCanvas.readField(Main.canvas.towerTable, row, 11, 0, null, false);
                towerSlots[slotCount][2] = GameCanvas.readField(Main.canvas.towerTable, row, 9, 0, null, false);
                Timers.expire(slotCount + 23);
                slotCount++;
            }
        }
        // When the owned towers fit in the bar, each filled entry up to the first empty one gets
        // its icon, wait and price, and its wait timer is expired. Otherwise the bar is emptied
        // and icons are loaded for every owned tower, so the selection panel can rebuild the bar.
        if (towerCount <= towerSlots.length) {
            for (int i = 0; i < towerSlots.length && towerSlots[i][0] != 0; i++) {
                short spriteIndex = 0;
                for (int j = 0; j < tileSets[1].length; j++) {
                    if ((GameCanvas.spriteIds[tileSets[1][j]] >> 4 & 0x3f) == towerSlots[i][0]) {
                        spriteIndex = tileSets[1][j];
                        break;
                    }
                }
                short[][] group = GameCanvas.spriteGroups[spriteIndex];
                animSpeed = GameCanvas.spriteIds[spriteIndex];
                animSpeed &= 0xf;
                towerFrames[i] = group[0];
                Main.canvas.towerTable.elementAt(1);
                int row = towerSlots[i][0] - 20;
                towerSlots[i][1] = GameCanvas.readField(Main.canvas.towerTable, row, 11, 0, null, false);
                towerSlots[i][2] = GameCanvas.readField(Main.canvas.towerTable, row, 9, 0, null, false);
                Timers.expire(i + 23);
            }
        } else {
            slotCount = 0;
            towerSlots = new int[6][3];
            towerFrames = new short[6][];
            for (int i = 0; i < towerItems.length; i++) {
                towerItems[i][1] = -1;
                if (towerItems[i][0] != 0) {
                    short spriteIndex = 0;
                    for (int j = 0; j < tileSets[1].length; j++) {
                        if ((GameCanvas.spriteIds[tileSets[1][j]] >> 4 & 0x3f) == towerItems[i][0]) {
                            spriteIndex = tileSets[1][j];
                            break;
                        }
                    }
                    short[][] group = GameCanvas.spriteGroups[spriteIndex];
                    animSpeed = GameCanvas.spriteIds[spriteIndex];
                    animSpeed &= 0xf;
                    towerImages[i] = group[0];
                }
            }
        }
        // Each cell may hold a unit id and a script id. Unit id n uses sprite tileSets[1][n - 1];
        // types below 40 become a Sprite, others an Enemy. A script id adds a frameless trigger
        // sprite for that script. That sprite is reset at once when a unit shares the cell or the
        // script's flag is 8 or more.
        for (int row = 0; row < mapGrid.length; row++) {
            for (int col = 0; col < mapGrid[row].length; col++) {
                int unitId = mapGrid[row][col] >> mapParams[3] & fieldMasks[2];
                int scriptId = mapGrid[row][col] >> mapParams[4] & fieldMasks[3];
                if (unitId > 0 || scriptId > 0) {
                    Sprite unit = null;
                    if (unitId > 0) {
                        short spriteIndex = tileSets[1][unitId - 1];
                        if ((GameCanvas.spriteIds[spriteIndex] >> 4 & 0x3f) < 40) {
                            unit = new Sprite(this, 0, 0);
                        } else {
                            unit = new Enemy(this, 0, 0);
                        }
                        unit.setPosition(col, row, spriteIndex, scriptId, 2, true);
                        enemies.addElement(unit);
                        addToDrawList(unit);
                    }
                    if (scriptId > 0) {
                        Sprite trigger;
                        (trigger = new Sprite(this, 0, 0)).setPosition(col, row, -1, scriptId, 3, true);
                        enemies.addElement(trigger);
                        if (unit != null || mapFlags[mapId][scriptId] >= 8) {
                            trigger.reset();
                        }
                    }
                }
            }
        }
        // The new map's tiles must be drawn from scratch.
        bufferReady = false;
        return true;
    }

    /**
     * Creates a unit of type `typeId` at map pixel (x, y) and adds it to enemies and the draw
     * list. Types below 40 become plain Sprites, 40 and above Enemies. The list is then searched
     * from the end for the newest unit with stats[11] == 2 and the same sprite code. That unit
     * gets the profile, script index 2 and the animation.
     */
    public final Sprite spawnUnit(int typeId, int x, int y, int profile, int flags, int anim, int extra, boolean fromScript) {
        short spriteIndex = 0;
        for (int i = 0; i < tileSets[1].length; i++) {
            if ((GameCanvas.spriteIds[tileSets[1][i]] >> 4 & 0x3f) == typeId) {
                spriteIndex = tileSets[1][i];
                break;
            }
        }
        Sprite unit;
        if ((GameCanvas.spriteIds[spriteIndex] >> 4 & 0x3f) < 40) {
            unit = new Sprite(this, 0, 0);
        } else {
            unit = new Enemy(this, 0, 0);
        }
        stateValue(2, 0, false);
        unit.setPosition(x, y, spriteIndex, 0, 2, fromScript);
        enemies.addElement(unit);
        addToDrawList(unit);
        Sprite match = null;
        int i = enemies.size() - 1;
        for (; i >= 0 && ((match = (Sprite) enemies.elementAt(i)).stats[11] != 2 || match.typeCode != GameCanvas.spriteIds[spriteIndex]); match = null, i--) {}
        match.loadStats(profile);
        if (match != null) {
            match.stats[7] = 2;
            match.setAction(anim, 0);
            addToDrawList(match);
        }
        redrawFlags = 3;
        return unit;
    }

    /**
     * Tests a 16 by 16 box centred on pixel (px, py) after converting it to grid space. Returns
     * mover when the box leaves the map or hits blocked terrain, another sprite when that sprite
     * blocks, and null when the way is free.
     */
    final Sprite checkCollision(int px, int py, int dx, int dy, Sprite mover, boolean strict) {
        short[] point;
        short pointX = (point = pixelToTile(px, py, null, false))[0];
        short pointY = point[1];
        // pixelToTile with toCell false gives grid-space pixels, so dividing by tileSize yields
        // the cell.
        int col = point[0] / tileSize[0];
        int row = point[1] / tileSize[1];
        short[] box;
        // The box must lie fully inside the map's pixel extent; otherwise the last return blocks
        // the mover.
        if ((box = new short[]{(short) (point[0] - 8), (short) (point[1] - 8), (short) (point[0] + 8), (short) (point[1] + 8)})[0]
                >= 0 && box[1] >= 0 && box[2] < cameraState[10] * tileSize[0] && box[3] < cameraState[11] * tileSize[1]) {
            // For the player, touching a frameless sprite that reacts to trigger 4 queues that
            // sprite's trigger-4 script, switches to mode 13 and returns the sprite. While
            // player.stats[9] is 10, only such frameless sprites of type 40 or more, or 0 and
            // below, count, and framed sprites do not block. While stats[9] is 6, the same type
            // filter applies but framed sprites block. Movers other than the player are stopped
            // only by the player.
            if (mover.equals(player)) {
                if (mover.equals(player) && player.stats[9] == 10) {
                    for (int i = 0; i < enemies.size(); i++) {
                        Sprite other;
                        if ((other = (Sprite) enemies.elementAt(i)) != mover && (other.getTypeId() >= 40 || other.getTypeId() <= 0)
                                && other.canHit(box) && other.frames == null && other.canUseSkill(4)) {
                            actions.addElement(new Spawn(other.stats[7], 4, scriptFlag(-1, other.stats[7], 0, false), other));
                            stateValue(0, 13, true);
                            return other;
                        }
                    }
                } else {
                    for (int i = 0; i < enemies.size(); i++) {
                        Sprite other = (Sprite) enemies.elementAt(i);
                        if ((player.stats[9] == 6 ? other != mover && (other.getTypeId() >= 40 || other.getTypeId() <= 0) : other != mover)
                                && other.canHit(box)) {
                            if (other.frames != null) {
                                return other;
                            }
                            if (other.canUseSkill(4)) {
                                actions.addElement(new Spawn(other.stats[7], 4, scriptFlag(-1, other.stats[7], 0, false), other));
                                stateValue(0, 13, true);
                                return other;
                            }
                        }
                    }
                }
            } else if (player.canHit(box)) {
                return player;
            }
            // Only the 2 by 2 block of cells nearest the point is tested. With tileSize 20, x = 47
            // lies left of its cell's centre at 50, so columns 1 and 2 are checked from x = 20. x
            // = 55 checks columns 2 and 3 from x = 40.
            byte halfW = (byte) (tileSize[0] >> 1);
            byte halfH = (byte) (tileSize[1] >> 1);
            int offsetX = pointX - (col * tileSize[0] + halfW);
            int offsetY = pointY - (row * tileSize[1] + halfH);
            int colStep = -1;
            int rowStep = -1;
            int cellX = (col - 1) * tileSize[0];
            int cellY = (row - 1) * tileSize[1];
            if (offsetX > 0) {
                colStep++;
                cellX += tileSize[0];
            }
            if (offsetY > 0) {
                rowStep++;
                cellY += tileSize[1];
            }
            byte[][] quarters = {{0, 0}, {halfW, 0}, {halfW, halfH}, {0, halfH}};
            // While player.stats[9] is 10, the player is stopped only by cells whose tile field is
            // 0; quarter blocking does not apply.
            if (player.stats[9] == 10 && mover.equals(player)) {
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 2; j++) {
                        int c;
                        int r;
                        if ((c = col + colStep + j) >= 0 && c < cameraState[10] && (r = row + rowStep + i) >= 0 && r < cameraState[11]) {
                            short[] cell;
                            (cell = new short[]{(short) (cellX + j * tileSize[0]), (short) cellY, 0, 0})[2] = (short) (cell[0]
                                    + tileSize[0]);
                            cell[3] = (short) (cell[1] + tileSize[1]);
                            int tile;
                            // The field is doubled, so field 0 gives tile 0 and blocks.
                            if (GameCanvas.intersects(box, cell) && (tile = (mapGrid[r][c] >> mapParams[1] & fieldMasks[0]) << 1) < 2) {
                                return mover;
                            }
                        }
                    }
                    cellY += tileSize[1];
                }
            }
            if (player.stats[9] != 10 || !mover.equals(player)) {
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 2; j++) {
                        int c;
                        int r;
                        if ((c = col + colStep + j) >= 0 && c < cameraState[10] && (r = row + rowStep + i) >= 0 && r < cameraState[11]) {
                            short[] cell;
                            (cell = new short[]{(short) (cellX + j * tileSize[0]), (short) cellY, 0, 0})[2] = (short) (cell[0]
                                    + tileSize[0]);
                            cell[3] = (short) (cell[1] + tileSize[1]);
                            if (GameCanvas.intersects(box, cell)) {
                                int tile;
                                if ((tile = (mapGrid[r][c] >> mapParams[1] & fieldMasks[0]) << 1) < 2) {
                                    return mover;
                                }
                                // A value of 15 sets all four quarter bits and blocks the whole
                                // cell.
                                if (tileTypes[tile - 1] == 15) {
                                    return mover;
                                }
                                if (tileTypes[tile - 1] != 0) {
                                    // each low bit blocks one quarter of the cell
                                    for (int q = 0; q < 4; q++) {
                                        if ((tileTypes[tile - 1] >> q & 1) != 0) {
                                            // Each quarter box is inset by 2 pixels on every side;
                                            // with 20-pixel cells it is 6 by 6.
                                            short[] part;
                                            (part = new short[]{(short) (cellX + j * tileSize[0] + quarters[q][0] + 2),
                                                    (short) (cellY + quarters[q][1] + 2), 0, 0})[2] = (short) (part[0] + halfW - 4);
                                            part[3] = (short) (part[1] + halfH - 4);
                                            if (GameCanvas.intersects(box, part)) {
                                                return mover;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // cellY moves down one row after both columns of a row are checked.
                    cellY += tileSize[1];
                }
            }
            return null;
        }
        return mover;
    }

    /**
     * True when the cell has a tile and none of its four quarter-blocking bits is set.
     */
    public final boolean isWalkable(int col, int row) {
        int tile;
        if ((tile = (mapGrid[row][col] >> mapParams[1] & fieldMasks[0]) << 1) < 2) {
            return false;
        }
        if ((tileTypes[tile - 1] & 0xf) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Copies the buffer area at (srcX, srcY) to (destX, destY) by clipping to the target rectangle
     * and drawing the whole buffer shifted into place.
     */
    private void blitBuffer(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        if (graphics == null) {
            return;
        }
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(backBuffer, destX - srcX, destY - srcY, 0);
    }

    /**
     * Makes a 24 by 24 image (576 pixels) of one colour with alpha processing on, so the top byte
     * of color sets the transparency.
     */
    private static Image createShade(int width, int height, int color) {
        int[] pixels = new int[576];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = color;
        }
        return Image.createRGBImage(pixels, 24, 24, true);
    }

    /**
     * Draws the cells in the given range into the wrapping buffer. Column c lands at x = c *
     * cellWidth mod bufferWidth; with 15-pixel cells and a 255-pixel buffer, column 20 lands at
     * 45. Cells without a tile are filled with the map's background colour.
     */
    private void drawTiles(Graphics graphics, int startCol, int startRow, int endCol, int endRow) {
        if (mapGrid == null) {
            return;
        }
        int startX = startCol * cellWidth % bufferWidth;
        int y = startRow * cellHeight % bufferHeight;
        for (int row = startRow; row <= endRow && row < mapGrid.length; row++) {
            int x = startX;
            for (int col = startCol; col <= endCol && col < mapGrid[row].length; col++) {
                int tile;
                if ((tile = (mapGrid[row][col] >> mapParams[1] & fieldMasks[0]) << 1) > 0 && tile <= tileTypes.length) {
                    // Maps 1, 2, 3, 5 and 7 use one background colour, and all other maps the
                    // other.
                    if (stateValue(2, 0, false) != 1 && stateValue(2, 0, false) != 2 && stateValue(2, 0, false) != 3
                            && stateValue(2, 0, false) != 5 && stateValue(2, 0, false) != 7) {
                        backGraphics.setColor(790637);
                    } else {
                        backGraphics.setColor(7523825);
                    }
                    graphics.fillRect(x, y, 15, 20);
                    canvas.drawTile(graphics, tileTypes[tile - 2], x + halfCellW, y + halfCellH, clipRect, 0);
                    drawnTiles++;
                } else {
                    if (stateValue(2, 0, false) != 1 && stateValue(2, 0, false) != 2 && stateValue(2, 0, false) != 3
                            && stateValue(2, 0, false) != 5 && stateValue(2, 0, false) != 7) {
                        backGraphics.setColor(790637);
                    } else {
                        backGraphics.setColor(7523825);
                    }
                    graphics.setClip(x, y, 15, 20);
                    graphics.fillRect(x, y, 15, 20);
                }
                // x wraps to the buffer's left edge, matching the modulo used for the first cell
                // of the row.
                if ((x += cellWidth) >= bufferWidth) {
                    x -= bufferWidth;
                }
            }
            if ((y += cellHeight) >= bufferHeight) {
                y -= bufferHeight;
            }
        }
    }

    /**
     * Moves pixel (x, y) by distance grid steps in one DIRECTIONS entry, converting the step to
     * pixels through the projection's column and row vectors. The result goes into cameraState[0]
     * and [1], and that shared array is returned.
     */
    final short[] offsetPosition(int x, int y, int distance, int direction) {
        int stepX = distance * DIRECTIONS[direction][0];
        int stepY = distance * DIRECTIONS[direction][1];
        int moveX = stepX * mapParams[6] / mapParams[10] + stepY * mapParams[9] / mapParams[11];
        int moveY = stepY * mapParams[8] / mapParams[11] + -stepX * mapParams[7] / mapParams[10];
        cameraState[0] = (short) (x + moveX);
        cameraState[1] = (short) (y + moveY);
        return cameraState;
    }

    /**
     * Centre pixel of a cell. With m6 = m8 = 20, m7 = m9 = 0 and 20 by 20 tiles, column 3, row 2
     * gives (60 + 10, 40 + 10) = (70, 50). The y term uses cameraState[10] - col - 1, so with a
     * non-zero m7 each column further right sits m7 higher. Case 5 shifts x by a further half
     * tile.
     */
    final short[] tileToPixel(int col, int row, short[] out) {
        if (out == null) {
            out = cameraState;
        }
        out[0] = (short) (mapParams[6] * col + mapParams[9] * row);
        out[1] = (short) (mapParams[8] * row + mapParams[7] * (cameraState[10] - col - 1));
        if (mapParams[0] == 5) {
            out[0] += mapParams[10] >> 1;
        }
        out[0] += mapParams[10] >> 1;
        out[1] += mapParams[11] >> 1;
        return out;
    }

    /**
     * Inverse of tileToPixel's projection, written into cameraState[0] and [1]. With toCell true
     * it yields the cell, or -1 for a negative coordinate. With toCell false each value is scaled
     * by the tile size first, giving grid-space pixels. For m6 = m8 = 20, m7 = m9 = 0 and y = 45:
     * the cell row is 900 / 400 = 2, and with 20-pixel tiles the grid value is 45.
     */
    final short[] pixelToTile(int x, int y, short[] out, boolean toCell) {
        short[] result = cameraState;
        int rowValue = mapParams[7] * x + mapParams[6] * y - cameraState[10] * mapParams[7] * mapParams[6];
        if (!toCell) {
            rowValue *= tileSize[1];
        }
        if (rowValue < 0 && toCell) {
            result[1] = -1;
        } else {
            result[1] = (short) (rowValue / (mapParams[7] * mapParams[9] + mapParams[6] * mapParams[8]));
        }
        if (mapParams[0] == 5) {
            x -= mapParams[10] >> 1;
        }
        int colValue = mapParams[8] * x - mapParams[9] * y + mapParams[9] * mapParams[7] * cameraState[10];
        if (!toCell) {
            colValue *= tileSize[0];
        }
        if (colValue < 0 && toCell) {
            result[0] = -1;
        } else {
            result[0] = (short) (colValue / (mapParams[6] * mapParams[8] + mapParams[9] * mapParams[7]));
        }
        return result;
    }

    /**
     * Scrolls so that (x, y), a cell when isTile is set, sits at the view's centre, clamped so the
     * view stays on the map. In a 240-wide view, x = 50 asks for offset 70, which is clamped to 0.
     * When the offset is unchanged and force is off, it records only the centre and returns false.
     * Otherwise it updates the visible cell range (the whole map for projections 2 and above) and
     * sets redrawFlags bit values 1 and 4.
     */
    final boolean centerCamera(int x, int y, boolean isTile, boolean force) {
        if (isTile) {
            tileToPixel(x, y, cameraState);
            x = cameraState[0];
            y = cameraState[1];
        }
        short oldX = cameraState[6];
        short oldY = cameraState[7];
        cameraState[6] = (short) ((viewRect[2] + viewRect[0] >> 1) - x);
        if (cameraState[6] > viewRect[0]) {
            cameraState[6] = viewRect[0];
        }
        if (viewRect[2] - cameraState[6] > cameraState[8]) {
            cameraState[6] = (short) (viewRect[2] - cameraState[8]);
        }
        cameraState[7] = (short) ((viewRect[3] + viewRect[1] >> 1) - y);
        if (cameraState[7] > viewRect[1]) {
            cameraState[7] = viewRect[1];
        }
        if (viewRect[3] - cameraState[7] > cameraState[9]) {
            cameraState[7] = (short) (viewRect[3] - cameraState[9]);
        }
        if (!force && oldX == cameraState[6] && oldY == cameraState[7]) {
            cameraState[12] = (short) x;
            cameraState[13] = (short) y;
            return false;
        }
        if (mapParams[0] < 2) {
            cameraState[2] = (short) ((viewRect[0] - cameraState[6]) / mapParams[10]);
            cameraState[4] = (short) ((viewRect[2] - cameraState[6] + mapParams[10] - 1) / mapParams[10]);
            cameraState[3] = (short) ((viewRect[1] - cameraState[7]) / mapParams[11]);
            cameraState[5] = (short) ((viewRect[3] - cameraState[7] + mapParams[11] - 1) / mapParams[11]);
            if (cameraState[2] < 0) {
                cameraState[2] = 0;
            }
            if (cameraState[3] < 0) {
                cameraState[3] = 0;
            }
            if (cameraState[5] > cameraState[11]) {
                cameraState[5] = cameraState[11];
            }
            if (cameraState[4] > cameraState[10]) {
                cameraState[4] = cameraState[10];
            }
        } else {
            cameraState[3] = 0;
            cameraState[2] = 0;
            cameraState[4] = cameraState[10];
            cameraState[5] = cameraState[11];
        }
        cameraState[12] = (short) x;
        cameraState[13] = (short) y;
        redrawFlags |= 5;
        return true;
    }

    /**
     * Inserts a sprite into `sprites`, which is kept in ascending depth order so that paint draws
     * back to front. Sprites outside the view are not added, and only they make this return false.
     * The player in state 8 or 10, and every Obstacle, go to the end regardless of depth.
     */
    final boolean addToDrawList(Sprite sprite) {
        if (!sprite.updateInView(viewRect)) {
            return false;
        }
        if (sprite == player && (player.stats[9] == 10 || player.stats[9] == 8)) {
            sprites.addElement(sprite);
            return true;
        }
        if (sprites.size() == 0) {
            sprites.addElement(sprite);
        } else if (sprite instanceof Obstacle) {
            if (busy && actionMode != 0) {
                sprite.reset();
            } else {
                sprites.addElement(sprite);
            }
        } else {
            // binary insertion by depth
            int depth = sprite.getSortKey(mapParams[0]);
            // Binary search for the insertion point. With depths 1, 3, 5, 7 and a new depth of 4:
            // mid 1 (depth 3) moves low to 1, then mid 2 (depth 5) moves high to 2, and the sprite
            // is inserted at index 2. An equal depth found by the search goes after that sprite.
            int low = 0;
            int high = sprites.size() - 1;
            int mid = high / 2;
            if (depth <= ((Sprite) sprites.elementAt(0)).getSortKey(mapParams[0])) {
                sprites.insertElementAt(sprite, 0);
            } else {
                if (depth < ((Sprite) sprites.elementAt(high)).getSortKey(mapParams[0])) {
                    while (high - low > 1) {
                        int midDepth = ((Sprite) sprites.elementAt(mid)).getSortKey(mapParams[0]);
                        if (depth == midDepth) {
                            low = mid;
                            break;
                        }
                        if (depth > midDepth) {
                            low = mid;
                        } else {
                            high = mid;
                        }
                        mid = (low + high) / 2;
                    }
                    sprites.insertElementAt(sprite, low + 1);
                    return true;
                }
                sprites.insertElementAt(sprite, high + 1);
            }
        }
        return true;
    }

    /**
     * Spawns lane units on their timers and ends the stage. Lane timers are 18 + lane. A lane with
     * interval 3 and count 5 spawns one unit every 3 seconds until 5 have come, then reads its
     * next column.
     */
    private void updateWaves() {
        int finished = 0;
        for (int lane = 0; lane < spawnSlots.length; lane++) {
            int[] columns = (int[]) canvas.waveTable.elementAt(1);
            // Once all five lanes are finished and no unit of type 1-39 remains, the stage is won.
            // Mode 14 stops update from calling this method, so the stage counter rises once.
            if (progressTable[lane][0] == -1) {
                finished++;
                if (finished == spawnSlots.length) {
                    int alive = 0;
                    for (int i = 0; i < enemies.size(); i++) {
                        Sprite sprite;
                        if ((sprite = (Sprite) enemies.elementAt(i)).getTypeId() < 40 && sprite.getTypeId() > 0) {
                            alive++;
                        }
                    }
                    if (alive == 0) {
                        player.pauseTimers();
                        stateValue(0, 14, true);
                        // When the stage reaches resources[3] - 1 and the follow-up map value is
                        // 100, the final screen 7 shows. Otherwise reward screen 2 shows this
                        // stage's reward.
                        if (currentStage >= resources[3] - 1 && resources[4] == 100) {
                            screenState = 7;
                        } else {
                            screenState = 2;
                            String[] texts = {""};
                            currentStage++;
                            if (resources[1] > 0) {
                                // Rewards above 20 are towers, shown with their icon and their
                                // towerTable name. Rewards 1 to 20 are skills named from
                                // itemNames[code - 4]. With no reward, a coin amount gives a coin
                                // message.
                                if (resources[1] > 20) {
                                    short spriteIndex = 0;
                                    for (int i = 0; i < tileSets[1].length; i++) {
                                        if ((GameCanvas.spriteIds[tileSets[1][i]] >> 4 & 0x3f) == resources[1]) {
                                            spriteIndex = tileSets[1][i];
                                            break;
                                        }
                                    }
                                    animFrames = GameCanvas.spriteGroups[spriteIndex][0];
                                    GameCanvas.readField(canvas.towerTable, resources[1] - 20, 0, 0, texts, false);
                                    messageText = texts[0];
                                    continue;
                                }
                                messageText = itemNames[resources[1] - 4][0];
                            } else if (resources[5] > 0) {
                                messageText = new StringBuffer().append("\u83b7\u5f97").append(resources[5]).append("\u91d1\u5e01")
                                        .toString();
                            }
                        }
                    }
                }
            } else if (progressTable[lane][0] < columns.length && progressTable[lane][2] != 0
                    && Timers.elapsed(lane + 18) >= progressTable[lane][2] * 1000) {
                // A wave ends once its count is reached, and the lane moves to its next column. An
                // empty or '-1' column finishes the lane and returns for this frame.
                if (progressTable[lane][5] >= progressTable[lane][3] && progressTable[lane][5] != 0) {
                    progressTable[lane][0]++;
                    String[] texts = {""};
                    GameCanvas.readField(canvas.waveTable, lane, progressTable[lane][0], 0, texts, false);
                    String[] parts;
                    if ((parts = GameCanvas.split(texts[0], '^')).length > 1 && parts.length % 4 == 0) {
                        for (int i = 0; i < parts.length; i++) {
                            progressTable[lane][i + 1] = Integer.parseInt(parts[i]);
                        }
                    } else {
                        if (parts.length == 1 && parts[0].equals("")) {
                            progressTable[lane][0] = -1;
                            return;
                        }
                        if (parts[0].equals("-1")) {
                            progressTable[lane][0] = -1;
                            return;
                        }
                    }
                    progressTable[lane][5] = 0;
                }
                // The unit appears at the lane's cell with the wave's profile and action 3, and
                // the lane timer restarts.
                spawnUnit(progressTable[lane][1], spawnSlots[lane][0], spawnSlots[lane][1], progressTable[lane][4], 0, 3, 2, true);
                progressTable[lane][5]++;
                Timers.reset(lane + 18);
            }
        }
    }

    /**
     * Runs a trigger for script 0. Queued, it adds a task and enters mode 13 so update ticks it.
     * Otherwise it replaces scripts and commandCodes with the canvas's global script and runs it
     * at once, with the variant from slot 1. stepIndex advances either way.
     */
    private void startStep(int trigger, boolean queued) {
        int variant = stateValue(1, 0, false);
        if (queued) {
            if (commandCodes != null) {
                actions.addElement(new Spawn(0, trigger, scriptFlag(-1, 0, 0, false), null));
                stateValue(0, 13, true);
            }
        } else {
            scripts = new String[1][];
            commandCodes = new int[1][];
            scripts[0] = GameCanvas.scriptTexts;
            commandCodes[0] = GameCanvas.scriptCodes;
            runScript(new Spawn(0, trigger, variant, null));
        }
        stepIndex++;
    }

    /**
     * Returns to the menu. It drops the owned towers and skills, releases the game packs and
     * layouts, loads the loading pack, map 9 and the menu data, and reports progress as it goes.
     * The back buffer is dropped, so the next paint builds one for the new cell size.
     */
    public final void resetToMenu() {
        canvas.loading = true;
        canvas.setProgress(2);
        backBuffer = null;
        canvas.setState((byte) 100);
        canvas.attachWorld(this);
        shaking = false;
        introShown = false;
        System.gc();
        towerItems = new int[16][2];
        towerImages = new short[16][];
        towerSlots = new int[6][3];
        towerFrames = new short[6][];
        towerCount = 0;
        animFrames = null;
        slotCount = 0;
        trapItems = new int[10][2];
        trapCount = 0;
        unlockedSlots = new boolean[12];
        canvas.setProgress(20);
        canvas.loadPack(8, canvas.loadingPack, false);
        canvas.setProgress(60);
        canvas.releasePack(canvas.terrainPack);
        canvas.releasePack(canvas.objectPack);
        canvas.releasePack(canvas.obstaclePack);
        System.gc();
        canvas.releasePack(canvas.iconPack);
        canvas.releasePack(canvas.badgePack);
        canvas.releasePack(canvas.spritePack);
        for (int i = 0; i < canvas.portraitPacks.length; i++) {
            canvas.releasePack(canvas.portraitPacks[i]);
        }
        canvas.releasePack(canvas.scenePack);
        System.gc();
        canvas.releasePack(canvas.basePack);
        canvas.releasePack(canvas.coinAnim);
        canvas.releasePack(canvas.resultAnim);
        canvas.releasePack(canvas.menuPack);
        canvas.releasePack(canvas.dialogPack);
        statusLayout = null;
        slotLayout = null;
        buttonLayout = null;
        menuLayout = null;
        shopLayout = null;
        shadeImage = null;
        canvas.stageTable.removeAllElements();
        System.gc();
        canvas.setProgress(80);
        canvas.loadMap(9, this, false);
        canvas.loadPack(0, canvas.menuData, true);
        canvas.loading = false;
        canvas.setProgress(-1);
        stepIndex = 0;
        System.gc();
    }

    /**
     * In modes 4 and 6, key id 19 without 20 opens the pause menu (mode 14). When the player does
     * not consume the key, the restriction flags are recomputed for the active actionMode:
     * advancing needs the player ready or idle, moving needs stats[9] == 0, and attacking needs
     * idle. In mode 14 a call only counts up stats[3].
     */
    private void handleKey(int key, int state) {
        switch (state) {
            case 4:
            case 6:
                if (!GameCanvas.isKey(20, key) && GameCanvas.isKey(19, key)) {
                    redrawFlags = 0;
                    canvas.heldKeys = 0;
                    player.pauseTimers();
                    stateValue(0, 14, true);
                    canvas.refresh();
                }
                // player.update returns false when it did not take the key. Only then are the
                // restrictions recomputed and the MessageBar bits set.
                if (!player.update(key)) {
                    redrawFlags |= 5;
                    if (actionMode == 0) {
                        canAdvance = player.turnEnded || player.idle;
                    } else {
                        canAdvance = true;
                    }
                    if (actionMode == 1) {
                        canMove = player.stats[9] == 0;
                    } else {
                        canMove = true;
                    }
                    if (actionMode == 2) {
                        canAttack = player.idle;
                        return;
                    }
                    canAttack = true;
                    return;
                }
                return;
            case 14:
                stats[3]++;
                return;
            default:
                return;
        }
    }

    /**
     * Handles keys for the mode-14 screens by screenState. The confirm group is -6, -5 and 53;
     * -1/50 and -2/56 move up and down; -7 backs out.
     */
    private void handleMenuKey(int key) {
        switch (screenState) {
            case 1:
                if (introShown && canvas.dialogResult != 0) {
                    canvas.refresh();
                    resetToMenu();
                    return;
                }
                break;
            case 2:
                switch (key) {
                    case -6:
                    case -5:
                    case 53: {
                        // Skill rewards (below 40) join the owned skills. Tower rewards fill the
                        // next bar entry when there is room, and otherwise go to the owned list.
                        if (resources[1] > 0) {
                            if (resources[1] < 40) {
                                trapItems[trapCount][0] = resources[1];
                                unlockedSlots[trapCount] = true;
                                trapCount++;
                            } else if (slotCount < towerSlots.length) {
                                towerSlots[slotCount][0] = resources[1];
                                Main.canvas.towerTable.elementAt(1);
                                int row = towerSlots[slotCount][0] - 20;
                                towerSlots[slotCount][1] = GameCanvas.readField(Main.canvas.towerTable, row, 11, 0, null, false);
                                towerSlots[slotCount][2] = GameCanvas.readField(Main.canvas.towerTable, row, 9, 0, null, false);
                                short spriteIndex = 0;
                                for (int i = 0; i < tileSets[1].length; i++) {
                                    if ((GameCanvas.spriteIds[tileSets[1][i]] >> 4 & 0x3f) == towerSlots[slotCount][0]) {
                                        spriteIndex = tileSets[1][i];
                                        break;
                                    }
                                }
                                towerFrames[slotCount] = GameCanvas.spriteGroups[spriteIndex][0];
                                towerItems[towerCount][0] = towerSlots[slotCount][0];
                                slotCount++;
                                towerCount++;
                            } else {
                                towerItems[towerCount][0] = resources[1];
                                towerCount++;
                            }
                        } else if (resources[5] > 0) {
                            resources[2] += resources[5];
                        }
                        // currentStage was already advanced. With resources[3] = 5, finishing
                        // stage 4 leaves 5, so the game moves to map resources[4]; earlier stages
                        // reload the current map for the next stage.
                        if (currentStage < resources[3]) {
                            changeMap(stateValue(2, 0, false), entryCol, entryRow, 2);
                        } else {
                            changeMap(resources[4], entryCol, entryRow, 2);
                        }
                        // The reward and the new stage are saved at once.
                        saveGame(0);
                        screenState = 0;
                        canvas.softKeyRight = -1;
                        canvas.softKeyLeft = -1;
                        break;
                    }
                    default:
                        break;
                }
                if (animFrames != null) {
                    if (animFrame / 2 < animFrames.length) {
                        animFrame++;
                    }
                    if (animFrame / 2 >= animFrames.length) {
                        animFrame = 0;
                        return;
                    }
                }
                break;
            case 3:
                canvas.softKeyLeft = 4;
                canvas.softKeyRight = 5;
                // A dialog result of 1 means the quit confirmation was accepted.
                if (canvas.dialogResult == 1) {
                    canvas.softKeyLeft = -1;
                    canvas.softKeyRight = -1;
                    stateValue(0, 6, true);
                    resetToMenu();
                    setScreen(0);
                    menuRow = -1;
                    canvas.dialogResult = 0;
                    return;
                }
                canvas.dialogResult = 0;
                switch (key) {
                    // -7 resumes play: the pause screen closes, the type-50 timers and all other
                    // timers resume, and the mode returns to 6.
                    case -7: {
                        redrawFlags = 127;
                        setScreen(0);
                        menuRow = -1;
                        canvas.refresh();
                        for (int i = 0; i < sprites.size() && sprites.size() >= 2; i++) {
                            Sprite sprite;
                            int typeId;
                            if ((typeId = (sprite = (Sprite) sprites.elementAt(i)).getTypeId()) > 40 && typeId == 50) {
                                ((Enemy) sprite).resumeTimer();
                            }
                        }
                        stateValue(0, 6, true);
                        menuRow = 0;
                        resumeTimers();
                        return;
                    }
                    case -6:
                    case -5:
                    case 53:
                        // Rows: 0 resume, 1 sound, 2 shop, 3 help text, 4 quit with confirmation.
                        switch (menuRow) {
                            case 0: {
                                redrawFlags = 127;
                                setScreen(0);
                                menuRow = -1;
                                canvas.refresh();
                                for (int i = 0; i < sprites.size() && sprites.size() >= 2; i++) {
                                    Sprite sprite;
                                    int typeId;
                                    if ((typeId = (sprite = (Sprite) sprites.elementAt(i)).getTypeId()) > 40 && typeId == 50) {
                                        ((Enemy) sprite).resumeTimer();
                                    }
                                }
                                stateValue(0, 6, true);
                                menuRow = 0;
                                resumeTimers();
                                canvas.softKeyLeft = -1;
                                canvas.softKeyRight = -1;
                                return;
                            }
                            case 1:
                                setScreen(5);
                                canvas.softKeyLeft = 4;
                                canvas.softKeyRight = -1;
                                return;
                            case 2:
                                setScreen(6);
                                canvas.softKeyLeft = 4;
                                canvas.softKeyRight = 11;
                                return;
                            case 3: {
                                canvas.textLines = canvas.wrapText(GameCanvas.scriptTexts[3], GameCanvas.screenWidth - 8);
                                canvas.textLineCount = canvas.measureLines(canvas.textLines, new int[canvas.textLines.length], false);
                                canvas.menuCursor[0] = 0;
                                canvas.showingText = true;
                                break;
                            }
                            case 4:
                                redrawFlags = 127;
                                canvas.refresh();
                                if (canvas.dialogResult == 0) {
                                    canvas.showConfirm(canvas.getText(4, 17), 5);
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        if (menuRow < 4) {
                            menuRow++;
                            return;
                        }
                        break;
                    case -1:
                    case 50:
                        if (menuRow > 0) {
                            menuRow--;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                if (key != -8 && key != -7) {
                    handleHelpKey(key);
                    return;
                }
                setScreen(3);
                canvas.refresh();
                return;
            case 5: {
                int oldVolume = GameCanvas.volume;
                // The sound screen shows the volume times 20 percent; any change is applied at
                // once.
                GameCanvas.volume = canvas.adjustValue(GameCanvas.volume, 6, key, 3);
                if (oldVolume != GameCanvas.volume) {
                    canvas.applyVolume();
                }
                if (key == -7) {
                    setScreen(3);
                }
                canvas.refresh();
                return;
            }
            case 6: {
                int oldIndex = shopIndex;
                switch (key) {
                    case -7:
                        if (confirmPending) {
                            confirmPending = false;
                            break;
                        }
                        setScreen(3);
                        break;
                    case -6:
                    case -5:
                    case 53: {
                        // The first confirm checks the price and opens a buy dialog for an item
                        // not yet owned. The next confirm buys it.
                        int price = GameCanvas.readField(canvas.shopTable, shopIndex, 2, 0, null, false);
                        if (confirmPending) {
                            confirmPending = false;
                            // Rows 0-6 add skill code row + 4, and row 11 adds tower 53. Other
                            // rows only set their ownership flag.
                            switch (shopIndex) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    trapItems[trapCount][0] = shopIndex + 4;
                                    trapCount++;
                                    break;
                                case 11:
                                    towerItems[towerCount][0] = 53;
                                    towerCount++;
                                    break;
                                default:
                                    break;
                            }
                            resources[2] -= price;
                            unlockedSlots[shopIndex] = true;
                            saveGame(0);
                            break;
                        }
                        if (resources[2] < price) {
                            messageVisible = true;
                            messageText = canvas.getText(6, 5);
                            messageTick = canvas.tick;
                            break;
                        }
                        if (!unlockedSlots[shopIndex]) {
                            confirmPending = true;
                            openDialog(new String[]{"\u662f\u5426\u8d2d\u4e70?",
                                    new StringBuffer().append("\u9700\u8981").append(price).append("\u91d1\u5e01").toString()},
                                    (GameCanvas.screenWidth - 128) / 2 + 15,
                                    (GameCanvas.screenHeight - 128) / 2 + (128 - 3 * canvas.lineHeight) / 2,
                                    98, 3 * canvas.lineHeight, dialogFrame, false, 1, false, 5, 6, 0);
                        }
                        break;
                    }
                    case -2:
                    case 56:
                        if (!confirmPending) {
                            // The shop table has two leading elements and two per row, so 26
                            // elements give 12 rows. The list scrolls once the selection passes
                            // row 1.
                            int itemCount = canvas.shopTable.size() - 2 >> 1;
                            if (shopIndex < itemCount - 1) {
                                shopIndex++;
                                if (shopIndex > 1) {
                                    scrollOffset++;
                                }
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        if (!confirmPending && shopIndex > 0) {
                            shopIndex--;
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (oldIndex != shopIndex) {
                    channelTicks = new int[3];
                    channelFrames = new int[3];
                    String[] texts = {""};
                    GameCanvas.readField(canvas.shopTable, shopIndex, 3, 0, texts, false);
                    hudLines = canvas.wrapByWidth(texts[0], '|', shopLayout[10] - shopLayout[8]);
                }
                canvas.refresh();
                return;
            }
            case 7:
                canvas.softKeyLeft = -1;
                canvas.softKeyRight = 5;
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        canvas.refresh();
                        resetToMenu();
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Advances the world by one frame. Returns true only while suspended. Required keys are
     * handled first. Then the current mode runs: 0-4 are start-up steps leading to play mode 6, 13
     * ticks the newest queued task, 14 drives the pause and result screens, and 15 waits for a
     * key. Afterwards the countdown slots tick, and the draw list is rebuilt when redrawFlags has
     * bit value 2.
     */
    final boolean update(int key) {
        if (suspended) {
            return true;
        }
        // This counter also drives the decor animation in paint.
        stats[0]++;
        int mode = stateValue(0, 0, false);
        if (needsReload) {
            needsReload = false;
            canvas.refresh();
        }
        // Outside script mode, a pressed required key clears its bit and locks actions. When a
        // restriction is active, the player first gets one update with key -1.
        if (mode != 13 && !actionLocked) {
            if (requiredKeys != 0) {
                int matched;
                if ((matched = matchPressedKey(key)) != -1) {
                    requiredKeys &= ~(1 << matched);
                    if (actionMode != -1) {
                        player.update(-1);
                    }
                    actionLocked = true;
                }
            } else if (pendingCommand) {
                actions.addElement(new Spawn(0, 6, scriptFlag(-1, 0, 0, false), null, false));
                stateValue(0, 13, true);
                update(-1);
                return false;
            }
        }
        frame: {
            if (actionLocked) {
                // Restrictions are recomputed each frame until all three actions are allowed
                // again.
                handleKey(-1, mode);
                if (canMove && canAdvance && canAttack) {
                    if (requiredKeys == 0) {
                        actionMode = -1;
                    }
                    actionLocked = false;
                }
            } else {
                stepping: {
                    switch (mode) {
                        // Mode 0 restores a game: step 0 runs script 0's trigger 0 directly, and
                        // step 1 loads resources and moves to mode 1.
                        case 0:
                            switch (stepIndex) {
                                case 0:
                                    startStep(0, false);
                                    return false;
                                case 1:
                                    loadResources();
                                    stateValue(0, 1, true);
                                    stepIndex = 0;
                                    break;
                                default:
                                    break;
                            }
                            break frame;
                        case 1:
                            break;
                        // Mode 2 is a first visit. Step 0 queues trigger 0 of script 0. Step 1
                        // runs trigger 0 of every script from index 2 in one frame, entering mode
                        // 13 for any that waits. Step 2 switches to mode 1 and falls into its
                        // first step in the same frame.
                        case 2:
                            switch (stepIndex) {
                                case 0:
                                    startStep(0, true);
                                    scriptIndex = 2;
                                    return false;
                                case 1:
                                    for (int index = scriptIndex; index < commandCodes.length; index++) {
                                        scriptIndex++;
                                        Spawn task = new Spawn(index, 0, scriptFlag(-1, index, 0, false), null);
                                        actions.addElement(task);
                                        runScript(task);
                                        if (commandCodes[task.scriptId] != null && task.pc != commandCodes[task.scriptId].length) {
                                            stateValue(0, 13, true);
                                        }
                                    }
                                    if (commandCodes.length == scriptIndex) {
                                        stepIndex++;
                                        scriptIndex = 0;
                                    }
                                    return false;
                                case 2:
                                    stateValue(0, 1, true);
                                    stepIndex = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Mode 3 goes straight on to mode 4.
                        case 3:
                            break stepping;
                        case 4:
                            // Mode 4: step 0 queues trigger 12 for scripts 1 and then 0, so script
                            // 0 runs first. Step 1 enters play unless those scripts changed the
                            // map, and resets lane timers 18-22 through Player2.
                            switch (stepIndex) {
                                case 0:
                                    savedMapId = stateValue(2, 0, false);
                                    actions.removeAllElements();
                                    if (commandCodes.length > 1) {
                                        actions.addElement(new Spawn(1, 12, scriptFlag(-1, 1, 0, false), null));
                                        actions.addElement(new Spawn(0, 12, scriptFlag(-1, 0, 0, false), null));
                                        stateValue(0, 13, true);
                                    }
                                    stepIndex++;
                                    return false;
                                case 1:
                                    if (savedMapId == stateValue(2, 0, false)) {
                                        stateValue(0, 6, true);
                                    }
                                    for (int i = 0; i < 5; i++) {
                                        Player2.resetTimer(i + 18);
                                    }
                                    stepIndex = 0;
                                    break;
                                default:
                                    break;
                            }
                            break frame;
                        case 5:
                            // Modes 5, 7 and 10 do nothing; modes 8 and 9 return to play.
                            return false;
                        case 6:
                            // Skill effects end after itemStats[i][5] seconds. When skill row 4
                            // (code 8) ends, units return to level 0 and restart their action.
                            for (int i = 0; i < 7; i++) {
                                if (skillActive[i] && Timers.elapsed(i) > itemStats[i][5] * 1000) {
                                    skillActive[i] = false;
                                    if (i == 4) {
                                        for (int j = 0; j < enemies.size(); j++) {
                                            Sprite sprite;
                                            if ((sprite = (Sprite) enemies.elementAt(j)).getTypeId() < 40 && sprite.getTypeId() > 0) {
                                                sprite.level = 0;
                                                sprite.setAction(sprite.stats[8], sprite.stats[9]);
                                            }
                                        }
                                    }
                                }
                            }
                            switch (key) {
                                case -9:
                                case -6: {
                                    // With the replace dialog open, confirming removes the tower
                                    // standing on the cursor cell and places the selected tower
                                    // there. The cell's pixel is x = -cameraState[6] + column * 22
                                    // + 11 and y = lane row * tileSize[1] + tileSize[1] / 2, so
                                    // column 2 with no scroll is at x = 55.
                                    if (confirmPending) {
                                        for (int i = 0; i < sprites.size(); i++) {
                                            Sprite sprite;
                                            if ((sprite = (Sprite) sprites.elementAt(i)).getTypeId() > 40
                                                    && sprite.position[0] == -cameraState[6] + cursorPos[1] * 22 + 11
                                                    && sprite.position[1] == spawnSlots[cursorPos[0]][1] * tileSize[1] + tileSize[1] / 2) {
                                                sprite.reset();
                                                break;
                                            }
                                        }
                                        spawnUnit(towerSlots[selectedIndex][0], -cameraState[6] + cursorPos[1] * 22 + 11,
                                                spawnSlots[cursorPos[0]][1] * tileSize[1] + tileSize[1] / 2, towerSlots[selectedIndex][0] - 20,
                                                0, 1, 2, false);
                                        unitSlots[cursorPos[0] * 6 + cursorPos[1]][0] = towerSlots[selectedIndex][0];
                                        menuPhase = 0;
                                        resetTimer(selectedIndex + 23);
                                        towerPlaced = true;
                                        resources[0] -= towerSlots[selectedIndex][2];
                                        confirmPending = false;
                                        scrollOffsetY = 0;
                                        break;
                                    }
                                    // Without a dialog, -9 and -6 open the pause menu: the type-50
                                    // timers and all other timers pause, and the mode becomes 14.
                                    for (int i = 0; i < sprites.size() && sprites.size() >= 2; i++) {
                                        Sprite sprite;
                                        int typeId;
                                        if ((typeId = (sprite = (Sprite) sprites.elementAt(i)).getTypeId()) > 40 && typeId == 50) {
                                            ((Enemy) sprite).pauseTimer();
                                        }
                                    }
                                    redrawFlags = 0;
                                    stateValue(0, 14, true);
                                    pauseTimers();
                                    setScreen(3);
                                    canvas.refresh();
                                    break;
                                }
                                case -8:
                                case -7:
                                    // Back closes the replace dialog, or leaves cell selection.
                                    if (confirmPending) {
                                        confirmPending = false;
                                        scrollOffsetY = 0;
                                        break;
                                    }
                                    if (menuPhase == 1) {
                                        menuPhase = 0;
                                    }
                                    break;
                                case -5:
                                case 53:
                                    if (confirmPending) {
                                        for (int i = 0; i < sprites.size(); i++) {
                                            Sprite sprite;
                                            if ((sprite = (Sprite) sprites.elementAt(i)).getTypeId() > 40
                                                    && sprite.position[0] == -cameraState[6] + cursorPos[1] * 22 + 11
                                                    && sprite.position[1] == spawnSlots[cursorPos[0]][1] * tileSize[1] + tileSize[1] / 2) {
                                                sprite.reset();
                                                break;
                                            }
                                        }
                                        spawnUnit(towerSlots[selectedIndex][0], -cameraState[6] + cursorPos[1] * 22 + 11,
                                                spawnSlots[cursorPos[0]][1] * tileSize[1] + tileSize[1] / 2, towerSlots[selectedIndex][0] - 20,
                                                0, 1, 2, false);
                                        unitSlots[cursorPos[0] * 6 + cursorPos[1]][0] = towerSlots[selectedIndex][0];
                                        menuPhase = 0;
                                        resetTimer(selectedIndex + 23);
                                        towerPlaced = true;
                                        resources[0] -= towerSlots[selectedIndex][2];
                                        confirmPending = false;
                                        scrollOffsetY = 0;
                                        break;
                                    }
                                    // Choosing an entry is refused while its wait runs (one second
                                    // with shop item 7) once a tower has been placed in this map,
                                    // and refused when points are short. Otherwise cell selection
                                    // starts, with the entry's icon as the preview.
                                    if (menuPhase == 0) {
                                        if (Timers.elapsed(selectedIndex + 23) <= (unlockedSlots[7] ? 1 : towerSlots[selectedIndex][1]) * 1000
                                                && towerPlaced) {
                                            messageVisible = true;
                                            messageText = canvas.getText(6, 2);
                                            messageTick = canvas.tick;
                                            break;
                                        }
                                        if (resources[0] >= towerSlots[selectedIndex][2]) {
                                            if (towerSlots[selectedIndex][0] != 0) {
                                                menuPhase = 1;
                                                animFrames = towerFrames[selectedIndex];
                                            }
                                            break;
                                        }
                                        messageVisible = true;
                                        messageText = canvas.getText(6, 3);
                                        messageTick = canvas.tick;
                                        break;
                                    }
                                    if (menuPhase == 1) {
                                        boolean placed;
                                        // Cell rules: state 3 refuses. State 1 accepts only tower
                                        // 54, which clears the block. State 2 accepts only tower
                                        // 55 on an empty cell. Tower 54 needs a blocked cell.
                                        // Tower 55 elsewhere is accepted only where a 55 already
                                        // stands, and then only the price is taken. An occupied
                                        // cell asks whether to replace. The price is paid only
                                        // when placed is true.
                                        int slot = cursorPos[0] * 6 + cursorPos[1];
                                        if (unitSlots[slot][1] == 3) {
                                            messageVisible = true;
                                            messageText = canvas.getText(6, 0);
                                            messageTick = canvas.tick;
                                            placed = false;
                                        } else if (unitSlots[slot][1] == 1) {
                                            if (towerSlots[selectedIndex][0] != 54) {
                                                messageVisible = true;
                                                messageText = canvas.getText(6, 6);
                                                messageTick = canvas.tick;
                                                placed = false;
                                            } else {
                                                unitSlots[slot][0] = 0;
                                                unitSlots[slot][1] = 0;
                                                menuPhase = 0;
                                                resetTimer(selectedIndex + 23);
                                                towerPlaced = true;
                                                placed = true;
                                            }
                                        } else if (unitSlots[slot][1] == 2) {
                                            if (towerSlots[selectedIndex][0] == 54) {
                                                messageVisible = true;
                                                messageText = canvas.getText(6, 7);
                                                messageTick = canvas.tick;
                                                placed = false;
                                            } else if (unitSlots[slot][0] != 0 || towerSlots[selectedIndex][0] != 55) {
                                                placed = false;
                                            } else {
                                                spawnUnit(towerSlots[selectedIndex][0], -cameraState[6] + cursorPos[1] * 22 + 11,
                                                        spawnSlots[cursorPos[0]][1] * tileSize[1] + tileSize[1] / 2 - 5,
                                                        towerSlots[selectedIndex][0] - 20, 0, 1, 2, false);
                                                unitSlots[slot][1] = 0;
                                                menuPhase = 0;
                                                resetTimer(selectedIndex + 23);
                                                towerPlaced = true;
                                                placed = true;
                                            }
                                        } else if (towerSlots[selectedIndex][0] == 54) {
                                            messageVisible = true;
                                            messageText = canvas.getText(6, 7);
                                            messageTick = canvas.tick;
                                            placed = false;
                                        } else if (towerSlots[selectedIndex][0] == 55) {
                                            boolean found = false;
                                            for (int i = 0; i < sprites.size(); i++) {
                                                Sprite sprite;
                                                if ((sprite = (Sprite) sprites.elementAt(i)).getTypeId() == 55 && sprite.row == cursorPos[0]
                                                        && sprite.column == cursorPos[1]) {
                                                    found = true;
                                                    break;
                                                }
                                            }
                                            if (!found) {
                                                messageVisible = true;
                                                messageText = canvas.getText(6, 8);
                                                messageTick = canvas.tick;
                                                placed = false;
                                            } else {
                                                placed = true;
                                            }
                                        } else if (unitSlots[slot][0] != 0) {
                                            confirmPending = true;
                                            openDialog(new String[]{"", "\u662f\u5426\u8986\u76d6\u5df2\u6709\u6c34\u679c"},
                                                    (GameCanvas.screenWidth - 128) / 2 + 15,
                                                    (GameCanvas.screenHeight - 128) / 2 + (128 - 3 * canvas.lineHeight) / 2,
                                                    98, 3 * canvas.lineHeight, dialogFrame, false, 1, false, 5, 6, 0);
                                            placed = false;
                                        } else {
                                            spawnUnit(towerSlots[selectedIndex][0], -cameraState[6] + cursorPos[1] * 22 + 11,
                                                    spawnSlots[cursorPos[0]][1] * tileSize[1] + tileSize[1] / 2, towerSlots[selectedIndex][0] - 20,
                                                    0, 1, 2, false);
                                            unitSlots[slot][0] = towerSlots[selectedIndex][0];
                                            menuPhase = 0;
                                            resetTimer(selectedIndex + 23);
                                            towerPlaced = true;
                                            placed = true;
                                        }
                                        if (placed) {
                                            resources[0] -= towerSlots[selectedIndex][2];
                                        }
                                    }
                                    break;
                                case -4:
                                case 54:
                                    if (!confirmPending) {
                                        // Right cycles the bar entries, wrapping to 0 at the first
                                        // empty entry or after the sixth. In cell selection it
                                        // moves the cursor column, wrapping from 5 to 0.
                                        if (menuPhase == 0) {
                                            if (selectedIndex + 1 < slotsPerRow) {
                                                if (towerSlots[selectedIndex + 1][0] != 0) {
                                                    selectedIndex++;
                                                    break;
                                                }
                                                selectedIndex = 0;
                                                break;
                                            }
                                            selectedIndex = 0;
                                            break;
                                        }
                                        cursorPos[1] = cursorPos[1] < 5 ? cursorPos[1] + 1 : 0;
                                    }
                                    break;
                                case -3:
                                case 52:
                                    if (!confirmPending) {
                                        if (menuPhase == 0) {
                                            // Left from entry 0 jumps to the last filled entry:
                                            // with three entries the scan stops at index 3 and
                                            // selects 2. In cell selection the column wraps from 0
                                            // to 5.
                                            if (selectedIndex == 0) {
                                                int i = 0;
                                                while (true) {
                                                    if (i >= towerSlots.length || towerSlots[i][0] == 0) {
                                                        selectedIndex = i - 1;
                                                        break;
                                                    }
                                                    i++;
                                                }
                                                break;
                                            }
                                            selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : slotsPerRow - 1;
                                            break;
                                        }
                                        cursorPos[1] = cursorPos[1] > 0 ? cursorPos[1] - 1 : 5;
                                    }
                                    break;
                                case -2:
                                case 56:
                                    if (!confirmPending && menuPhase != 0) {
                                        // Up and down move between grid rows 0-2, wrapping, but
                                        // only during cell selection.
                                        cursorPos[0] = cursorPos[0] < 2 ? cursorPos[0] + 1 : 0;
                                    }
                                    break;
                                case -1:
                                case 50:
                                    if (!confirmPending && menuPhase != 0) {
                                        cursorPos[0] = cursorPos[0] > 0 ? cursorPos[0] - 1 : 2;
                                    }
                                    break;
                                // Key codes 49, 51, 55 and 57 fire the skills in hotkeys 0-3.
                                case 49:
                                    if (!confirmPending && trapSlots[0] != -1) {
                                        useSkill(trapSlots[0]);
                                    }
                                    break;
                                case 51:
                                    if (!confirmPending && trapSlots[1] != -1) {
                                        useSkill(trapSlots[1]);
                                    }
                                    break;
                                case 55:
                                    if (!confirmPending && trapSlots[2] != -1) {
                                        useSkill(trapSlots[2]);
                                    }
                                    break;
                                case 57:
                                    if (!confirmPending && trapSlots[3] != -1) {
                                        useSkill(trapSlots[3]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            canvas.refresh();
                            // While a dialog is open the world stands still: no animation, waves
                            // or sprite updates.
                            if (!confirmPending) {
                                if (towerFrames != null) {
                                    for (int i = 0; i < towerFrames.length; i++) {
                                        // Bar icons advance on ticks divisible by animSpeed and
                                        // wrap after twice their frame count.
                                        if (towerFrames[i] != null && canvas.tick % animSpeed == 0) {
                                            if (frameCounters[i] / 2 < towerFrames[i].length) {
                                                frameCounters[i]++;
                                            }
                                            if (frameCounters[i] / 2 >= towerFrames[i].length) {
                                                frameCounters[i] = 0;
                                            }
                                        }
                                    }
                                }
                                if (animFrames != null) {
                                    if (animFrame / 2 < animFrames.length) {
                                        animFrame++;
                                    }
                                    if (animFrame / 2 >= animFrames.length) {
                                        animFrame = 0;
                                    }
                                }
                                // A sprite update that returns true ends the frame early and skips
                                // the remaining updates.
                                updateWaves();
                                for (int i = 0; i < enemies.size(); i++) {
                                    if (((Sprite) enemies.elementAt(i)).update(key)) {
                                        break frame;
                                    }
                                }
                                for (int i = 0; i < effects.size(); i++) {
                                    if (((Sprite) effects.elementAt(i)).update(key)) {
                                        break frame;
                                    }
                                }
                                for (int i = 0; i < pending.size() && !((Sprite) pending.elementAt(i)).update(key); i++) {}
                            }
                            break frame;
                        case 7:
                            return false;
                        case 8:
                            stateValue(0, 6, true);
                            return false;
                        case 9:
                            stateValue(0, 6, true);
                            return false;
                        case 10:
                            return false;
                        // Only the last queued action is ticked, so the newest task runs first and
                        // older ones resume when it finishes. With nothing queued, the world
                        // returns to the mode saved in previousMode.
                        case 13: {
                            Spawn task = null;
                            if (actions.size() > 0) {
                                (task = (Spawn) actions.elementAt(actions.size() - 1)).tick();
                            }
                            if (task == null) {
                                busy = false;
                                dialogDone = true;
                                stateValue(0, previousMode, true);
                                GameCanvas.needsRepaint = true;
                                break frame;
                            }
                            // After a key wait was skipped with -7, later key waits (states 11 and
                            // 12, and style-4 text) are skipped too, until the task reaches
                            // another non-zero state.
                            if (skipKeyWaits) {
                                if (task.state != 11 && task.state != 12 && task.state != 11 && (task.state != 1 || task.args[4] != 4)) {
                                    if (task.state != 0) {
                                        player.attacking = false;
                                        player.turnEnded = true;
                                        skipKeyWaits = false;
                                    }
                                } else {
                                    stateValue(0, 13, true);
                                    actionMode = -1;
                                    task.state = 0;
                                    task.pc++;
                                    player.attacking = false;
                                    player.turnEnded = true;
                                    requiredKeys = 0;
                                }
                            }
                            switch (task.state) {
                                case 0:
                                    runScript(task);
                                    break frame;
                                case 1: {
                                    // Text state: args[3] is the text, args[4] the style, and
                                    // args[5] the line. A line may start with '@n@' for portrait n
                                    // (1 on the right), then '^n^' to pan to the sprite with
                                    // script id n, where 0 is the player. In style 0, the text
                                    // before ':' becomes the speaker. So '@1@^3^Guard:Stop' pans
                                    // to script 3's sprite and shows 'Stop' from Guard with
                                    // portrait 1.
                                    if (task.args[4] == 1) {
                                        waitingInput = false;
                                    }
                                    dialogDone = false;
                                    String[] lines;
                                    int lineCount = (lines = canvas.splitLines(scripts[task.scriptId][task.args[3]])).length;
                                    short[] portrait = null;
                                    char first = lines[task.args[5]].charAt(0);
                                    boolean hasPortrait = false;
                                    int focusId = -1;
                                    if (first == '@') {
                                        hasPortrait = true;
                                        lines[task.args[5]] = lines[task.args[5]].substring(1);
                                        int end = lines[task.args[5]].indexOf("@");
                                        int portraitId = Integer.parseInt(lines[task.args[5]].substring(0, end));
                                        canvas.portraitRight = portraitId == 1;
                                        lines[task.args[5]] = lines[task.args[5]].substring(end + 1);
                                        try {
                                            portrait = (short[]) canvas.portraitPacks[portraitId].elementAt(1);
                                        } catch (Exception e) {}
                                    }
                                    if (!hasPortrait && first == '^') {
                                        lines[task.args[5]] = lines[task.args[5]].substring(1);
                                        int end = lines[task.args[5]].indexOf("^");
                                        focusId = Integer.parseInt(lines[task.args[5]].substring(0, end));
                                        lines[task.args[5]] = lines[task.args[5]].substring(end + 1);
                                    } else if (hasPortrait && lines[task.args[5]].charAt(0) == '^') {
                                        lines[task.args[5]] = lines[task.args[5]].substring(1);
                                        int end = lines[task.args[5]].indexOf("^");
                                        focusId = Integer.parseInt(lines[task.args[5]].substring(0, end));
                                        lines[task.args[5]] = lines[task.args[5]].substring(end + 1);
                                    }
                                    if (task.args[4] == 0) {
                                        int colon;
                                        if ((colon = lines[task.args[5]].indexOf(":")) != -1) {
                                            speakerName = lines[task.args[5]].substring(0, colon);
                                            lines[task.args[5]] = lines[task.args[5]].substring(colon + 1);
                                        } else {
                                            speakerName = null;
                                        }
                                    } else {
                                        speakerName = null;
                                    }
                                    // A focus line pans first, at 16 pixels per frame in state 5,
                                    // when args[0] is non-zero. panCamera then clears args[0] and
                                    // returns to state 1, so the line is shown without a second
                                    // pan.
                                    if (task.args[0] != 0 && focusId != -1) {
                                        short focusX = -1;
                                        short focusY = -1;
                                        if (focusId != 0) {
                                            for (int i = 0; i < enemies.size(); i++) {
                                                Sprite sprite;
                                                if ((sprite = (Sprite) enemies.elementAt(i)).stats[7] == focusId) {
                                                    focusX = sprite.position[0];
                                                    focusY = sprite.position[1];
                                                    break;
                                                }
                                            }
                                        } else {
                                            focusX = player.position[0];
                                            focusY = player.position[1];
                                        }
                                        task.args[0] = 16;
                                        task.args[1] = focusX;
                                        task.args[2] = focusY;
                                        task.state = 5;
                                        dialogDone = true;
                                        break frame;
                                    }
                                    // Each line is shown on one tick and counted on the next.
                                    // After the last line, the command is passed.
                                    if (!task.shown) {
                                        task.shown = true;
                                        if (task.args[5] + 1 >= lineCount && task.args[4] != 4) {
                                            dialogDone = true;
                                        }
                                        canvas.pendingText = null;
                                        canvas.showDialog(lines[task.args[5]], portrait, task.args[4]);
                                        break frame;
                                    }
                                    task.args[5]++;
                                    task.args[0] = 16;
                                    task.shown = false;
                                    if (task.args[5] >= lineCount) {
                                        task.state = 0;
                                        task.pc++;
                                    }
                                    break frame;
                                }
                                case 2:
                                    // Question state: the text index is bits 15-19 of the waiting
                                    // command. An answer of 1 queues trigger 9 of the same script,
                                    // any other answer trigger 10, and the question is passed.
                                    if (canvas.dialogResult == 0) {
                                        int textIndex = commandCodes[task.scriptId][task.pc] >> 15 & 0x1f;
                                        canvas.showConfirm(scripts[task.scriptId][textIndex], 5);
                                        break frame;
                                    }
                                    if (canvas.dialogResult == 1) {
                                        actions.addElement(new Spawn(task.scriptId, 9, scriptFlag(-1, task.scriptId, 0, false), task.target));
                                    } else {
                                        actions.addElement(new Spawn(task.scriptId, 10, scriptFlag(-1, task.scriptId, 0, false), task.target));
                                    }
                                    task.state = 0;
                                    task.pc++;
                                    break frame;
                                case 4:
                                    panCamera(task, true);
                                    break frame;
                                case 5:
                                    panCamera(task, false);
                                    break frame;
                                case 6:
                                    // Iterating backward keeps the indexes valid if followWaypoint
                                    // removes a mover. The step ends when no mover is left.
                                    for (int i = task.actors.size() - 1; i >= 0; i--) {
                                        ((Sprite) task.actors.elementAt(i)).followWaypoint(task);
                                    }
                                    if (task.actors.size() == 0) {
                                        task.actors.removeAllElements();
                                        redrawFlags = 3;
                                        task.state = 0;
                                        task.pc++;
                                    }
                                    break frame;
                                case 7:
                                    for (int i = 0; i < task.actors.size(); i++) {
                                        Sprite sprite;
                                        int delay;
                                        // A sprite's frame advances once per (typeCode low bits *
                                        // animSpeed) frames, or every frame when that product is
                                        // below 2: values 3 and 2 give one advance per 6 frames.
                                        // Sprites past their last frame leave the list.
                                        if ((delay = ((sprite = (Sprite) task.actors.elementAt(i)).typeCode & 0xf) * sprite.animSpeed) < 2
                                                || sprite.position[3] % delay == 0) {
                                            sprite.position[9]++;
                                        }
                                        sprite.position[3]++;
                                    }
                                    for (int i = task.actors.size() - 1; i >= 0; i--) {
                                        Sprite sprite;
                                        if ((sprite = (Sprite) task.actors.elementAt(i)).position[9] >= sprite.frames[sprite.position[5]].length) {
                                            task.actors.removeElement(sprite);
                                        }
                                    }
                                    if (task.actors.size() == 0) {
                                        task.actors.removeAllElements();
                                        redrawFlags = 3;
                                        task.state = 0;
                                        task.pc++;
                                    }
                                    break frame;
                                case 8: {
                                    // Plays frame group args[1] of the chosen sprite args[2] times
                                    // at half speed, counting plays in args[3].
                                    short[][] group = GameCanvas.spriteGroups[tileSets[1][task.args[0]]];
                                    if (animFrame / 2 < group[task.args[1]].length) {
                                        animFrames = group[task.args[1]];
                                        animFrame++;
                                    }
                                    if (animFrame / 2 >= group[task.args[1]].length) {
                                        task.args[3]++;
                                        animFrame = 0;
                                        animFrames = null;
                                        redrawFlags = 3;
                                    }
                                    if (task.args[3] == task.args[2]) {
                                        task.state = 0;
                                        task.pc++;
                                    }
                                    break frame;
                                }
                                // Fade bars at the top and bottom of the screen. fadeStep is a
                                // fifth of the screen height, so with height 320 the bars go 64,
                                // 51, 38, 25, 12, 0 when fadeClosing is false, and the reverse when
                                // it is true, over six frames.
                                case 9:
                                    if (fadeClosing) {
                                        fadeHeight = (5 - countdown) * fadeStep / 5;
                                    } else {
                                        fadeHeight = countdown * fadeStep / 5;
                                    }
                                    if (countdown-- == 0) {
                                        task.state = 0;
                                        task.pc++;
                                    }
                                    break frame;
                                case 10:
                                    if (!shaking) {
                                        task.state = 0;
                                        task.pc++;
                                    }
                                    break frame;
                                case 11: {
                                    // Waits for a required key. -7 skips the wait, drops all
                                    // required keys and arms skipKeyWaits. A matching key moves to
                                    // state 12, which is handled after the switch.
                                    boolean matched = false;
                                    if (requiredKeys != 0) {
                                        int keyBit = matchPressedKey(key);
                                        if (key == -7) {
                                            stateValue(0, 13, true);
                                            actionMode = -1;
                                            task.state = 0;
                                            task.pc++;
                                            canvas.refresh();
                                            player.attacking = false;
                                            player.turnEnded = true;
                                            skipKeyWaits = true;
                                            requiredKeys = 0;
                                            previousMode = 6;
                                        } else {
                                            skipKeyWaits = false;
                                        }
                                        if (keyBit != -1) {
                                            matched = true;
                                            requiredKeys &= ~(1 << keyBit);
                                            task.state = 12;
                                        }
                                    }
                                    if (matched) {
                                        break;
                                    }
                                    break frame;
                                }
                                case 12:
                                    break;
                                case 13: {
                                    // screenState -1 means the panel has closed, so the command is
                                    // passed and the screen state reset.
                                    if (screenState == -1) {
                                        screenState = 0;
                                        messageText = "";
                                        task.state = 0;
                                        task.pc++;
                                    }
                                    int oldIndex = selectedIndex;
                                    switch (key) {
                                        case -6:
                                        case -5:
                                        case 53:
                                            if (screenState == 1) {
                                                if (panelMode == 1) {
                                                    // Confirm toggles the selected tower. If it holds a
                                                    // bar entry, that entry is emptied. Otherwise it
                                                    // takes an empty entry among those in use, or a new
                                                    // one at the end. Towers 42 and 44 need
                                                    // extraUnlocked.
                                                    if (towerItems[selectedIndex][0] != 0) {
                                                        if (towerItems[selectedIndex][1] != -1) {
                                                            towerSlots[towerItems[selectedIndex][1]][0] = 0;
                                                            towerSlots[towerItems[selectedIndex][1]][1] = 0;
                                                            towerSlots[towerItems[selectedIndex][1]][2] = 0;
                                                            towerFrames[towerItems[selectedIndex][1]] = null;
                                                            towerItems[selectedIndex][1] = -1;
                                                            break;
                                                        }
                                                        int freeSlot = slotCount;
                                                        // With no break, the scan keeps the last empty entry
                                                        // it finds.
                                                        for (int i = 0; i < slotCount; i++) {
                                                            if (towerSlots[i][0] == 0) {
                                                                freeSlot = i;
                                                            }
                                                        }
                                                        if (freeSlot == slotCount && slotCount >= towerSlots.length) {
                                                            break;
                                                        }
                                                        if (!extraUnlocked && (towerItems[selectedIndex][0] == 42 || towerItems[selectedIndex][0] == 44)) {
                                                            canvas.refresh();
                                                            canvas.showNotice(GameCanvas.lineOf(GameCanvas.scriptTexts[6], 9), null, 1, 16);
                                                            dialogDone = true;
                                                            break;
                                                        }
                                                        towerSlots[freeSlot][0] = towerItems[selectedIndex][0];
                                                        int row = towerSlots[freeSlot][0] - 20;
                                                        towerSlots[freeSlot][1] = GameCanvas.readField(Main.canvas.towerTable, row, 11, 0, null, false);
                                                        towerSlots[freeSlot][2] = GameCanvas.readField(Main.canvas.towerTable, row, 9, 0, null, false);
                                                        towerFrames[freeSlot] = towerImages[selectedIndex];
                                                        towerItems[selectedIndex][1] = freeSlot;
                                                        if (freeSlot == slotCount) {
                                                            slotCount++;
                                                        }
                                                    }
                                                    break;
                                                }
                                                // In the skill panel, the selected skill is removed
                                                // from its hotkey, or put into the first free one.
                                                if (panelMode == 2 && selectedIndex < trapCount) {
                                                    if (trapItems[selectedIndex][1] != -1) {
                                                        trapSlots[trapItems[selectedIndex][1]] = -1;
                                                        trapItems[selectedIndex][1] = -1;
                                                        break;
                                                    }
                                                    for (int i = 0; i < trapSlots.length; i++) {
                                                        if (trapSlots[i] == -1) {
                                                            trapSlots[i] = trapItems[selectedIndex][0];
                                                            trapItems[selectedIndex][1] = i;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        case -4:
                                        case 54:
                                            // The panel grid has four columns. Left and right move
                                            // by one within 0-15; up and down move by four, across
                                            // rows 0-3, so index 6 down goes to 10.
                                            if (screenState == 1 && selectedIndex < towerItems.length - 1) {
                                                selectedIndex++;
                                            }
                                            break;
                                        case -3:
                                        case 52:
                                            if (screenState == 1 && selectedIndex > 0) {
                                                selectedIndex--;
                                            }
                                            break;
                                        case -2:
                                        case 56:
                                            if (screenState == 1 && selectedIndex / 4 < 3) {
                                                selectedIndex += 4;
                                            }
                                            break;
                                        case -1:
                                        case 50:
                                            if (screenState == 1 && selectedIndex / 4 > 0) {
                                                selectedIndex -= 4;
                                            }
                                            break;
                                        case 48:
                                            // Key 0 closes the panel. The tower panel expires the
                                            // bar wait timers and closes only when all six entries
                                            // are filled. The skill panel always closes and
                                            // expires timers 0-22.
                                            if (screenState == 1) {
                                                if (panelMode == 1) {
                                                    boolean full = true;
                                                    for (int i = 0; i < towerSlots.length; i++) {
                                                        Timers.expire(i + 23);
                                                        if (towerSlots[i][0] == 0) {
                                                            full = false;
                                                        }
                                                    }
                                                    if (slotCount >= towerSlots.length && full) {
                                                        screenState = 2;
                                                        canvas.softKeyRight = -1;
                                                        canvas.softKeyLeft = -1;
                                                        selectedIndex = 0;
                                                    }
                                                    break;
                                                }
                                                for (int i = 0; i < 23; i++) {
                                                    Timers.expire(i);
                                                }
                                                screenState = 2;
                                                canvas.softKeyRight = -1;
                                                canvas.softKeyLeft = -1;
                                                selectedIndex = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    canvas.refresh();
                                    // The marquee restarts with the new item's description, or is
                                    // blanked past the owned items.
                                    if (oldIndex != selectedIndex) {
                                        String[] texts = {""};
                                        if (panelMode == 1) {
                                            if (selectedIndex < towerCount) {
                                                GameCanvas.readField(Main.canvas.towerTable, towerItems[selectedIndex][0] - 20, 16, 0, texts, false);
                                                messageText = texts[0];
                                                textScrollX = GameCanvas.screenWidth;
                                                textWidth = canvas.font.stringWidth(messageText);
                                            } else {
                                                messageText = "";
                                            }
                                        } else if (selectedIndex < trapCount) {
                                            GameCanvas.readField(Main.canvas.skillTable, trapItems[selectedIndex][0] - 4, 8, 0, texts, false);
                                            messageText = texts[0];
                                            textScrollX = GameCanvas.screenWidth;
                                            textWidth = canvas.font.stringWidth(messageText);
                                        } else {
                                            messageText = "";
                                        }
                                    }
                                    if (panelMode == 1 && towerFrames != null) {
                                        for (int i = 0; i < towerFrames.length; i++) {
                                            if (towerFrames[i] != null && canvas.tick % animSpeed == 0) {
                                                if (frameCounters[i] / 2 < towerFrames[i].length) {
                                                    frameCounters[i]++;
                                                }
                                                if (frameCounters[i] / 2 >= towerFrames[i].length) {
                                                    frameCounters[i] = 0;
                                                }
                                            }
                                        }
                                    }
                                    break frame;
                                }
                                default:
                                    break frame;
                            }
                            // States 11 (after a match) and 12 end here. A key saved by opcode 10
                            // kind 12 is replayed, and handleKey runs with the mode from before
                            // the script. Once all actions are free and no keys remain, the
                            // command is passed; with keys still required, the task waits in state
                            // 11 again.
                            dialogDone = true;
                            if (forcedKey != -1) {
                                key = forcedKey;
                            }
                            handleKey(key, previousMode);
                            forcedKey = -1;
                            if (canMove && canAdvance && canAttack) {
                                if (requiredKeys == 0) {
                                    stateValue(0, 13, true);
                                    actionMode = -1;
                                    task.state = 0;
                                    task.pc++;
                                    canvas.refresh();
                                } else {
                                    task.state = 11;
                                }
                            }
                            break frame;
                        }
                        // Mode 14 covers the pause, help, sound, shop, reward and final screens.
                        case 14:
                            stats[3]++;
                            handleMenuKey(key);
                            canvas.refresh();
                            break frame;
                        case 15:
                            // Mode 15 waits for one of keys -9 to -6 and then returns to the
                            // previous mode.
                            switch (key) {
                                case -9:
                                case -8:
                                case -7:
                                case -6:
                                    stateValue(0, previousMode, true);
                                    player.resumeTimers();
                                    canvas.refresh();
                                    break;
                                default:
                                    break;
                            }
                            return false;
                        default:
                            break frame;
                    }
                    // Start-up steps shared by mode 1 and by mode 2 once it hands over.
                    switch (stepIndex) {
                        case 0:
                            // Step 0 queues trigger 1 of script 0.
                            startStep(1, true);
                            enemyIndex = 0;
                            return false;
                        case 1: {
                            // Step 1 runs each enemy's trigger 1 in turn. A trigger that returns
                            // true ends the step for all enemies. One that queued a task stops the
                            // walk for this frame, and the next update resumes with the following
                            // enemy.
                            int index = enemyIndex;
                            while (index < enemies.size()) {
                                if (((Sprite) enemies.elementAt(index)).runTrigger(1)) {
                                    enemyIndex = enemies.size();
                                    break;
                                }
                                if (actions.size() > 0) {
                                    enemyIndex++;
                                    break;
                                }
                                index++;
                                enemyIndex++;
                            }
                            if (enemyIndex == enemies.size()) {
                                stepIndex++;
                                scriptIndex = 2;
                            }
                            return false;
                        }
                        case 2: {
                            // Step 2 runs trigger 1 of each script from index 2 that no enemy
                            // owns. With six scripts and enemies owning scripts 2 and 4, scripts 3
                            // and 5 run here.
                            int index = scriptIndex;
                            while (index < commandCodes.length) {
                                int misses = 0;
                                for (int i = 0; i < enemies.size() && index != ((Sprite) enemies.elementAt(i)).stats[7]; i++) {
                                    misses++;
                                }
                                if (misses == enemies.size()) {
                                    Spawn task = new Spawn(index, 1, scriptFlag(-1, index, 0, false), null);
                                    actions.addElement(task);
                                    runScript(task);
                                    if (commandCodes[task.scriptId] != null && task.pc != commandCodes[task.scriptId].length) {
                                        stateValue(0, 13, true);
                                    }
                                }
                                index++;
                                scriptIndex++;
                            }
                            if (scriptIndex == commandCodes.length) {
                                stateValue(0, 3, true);
                                stepIndex = 0;
                                scriptIndex = 0;
                                break;
                            }
                            return false;
                        }
                        default:
                            break;
                    }
                    redrawFlags |= 7;
                }
                // Modes 1, 2 and 3 all end here in mode 4 once their steps are done. A mode 3 set
                // just above is therefore replaced in the same frame, and previousMode keeps the 3.
                stateValue(0, 4, true);
            }
        }
        // Countdown slots 4 and 5 drop by one per update. At zero, slot 4 runs trigger 8 of the
        // global script at once, and slot 5 queues it.
        for (int slot = 4; slot <= 5; slot++) {
            int remaining;
            if ((remaining = stateValue(slot, 0, false)) > 0) {
                remaining--;
                stateValue(slot, remaining, true);
                if (remaining <= 0) {
                    startStep(8, slot == 5);
                }
            }
        }
        // Bit value 2 rebuilds the draw list from enemies, effects and pending, with the player
        // added last.
        if (redrawFlags != 0 && (redrawFlags & 2) != 0) {
            sprites.removeAllElements();
            for (int i = 0; i < enemies.size(); i++) {
                addToDrawList((Sprite) enemies.elementAt(i));
            }
            for (int i = 0; i < effects.size(); i++) {
                addToDrawList((Sprite) effects.elementAt(i));
            }
            for (int i = 0; i < pending.size(); i++) {
                addToDrawList((Sprite) pending.elementAt(i));
            }
            addToDrawList(player);
        }
        return false;
    }

    /**
     * For bits 0-20, returns the lowest set bit of requiredKeys whose key id matches `key`. Bits
     * 21-25 each accept either of two key ids (12 or 5, 13 or 2, 14 or 8, 15 or 4, 16 or 6). For
     * these the scan goes on and the highest matching bit wins. Returns -1 when nothing matches.
     */
    private int matchPressedKey(int key) {
        int found = -1;
        for (int bit = 0; bit < 26; bit++) {
            if ((requiredKeys >> bit & 1) == 1) {
                if (bit < 21) {
                    if (GameCanvas.isKey(bit, key)) {
                        return bit;
                    }
                } else {
                    switch (bit) {
                        case 21:
                            if (!GameCanvas.isKey(12, key) && !GameCanvas.isKey(5, key)) {
                                break;
                            }
                            found = bit;
                            break;
                        case 22:
                            if (!GameCanvas.isKey(13, key) && !GameCanvas.isKey(2, key)) {
                                break;
                            }
                            found = bit;
                            break;
                        case 23:
                            if (!GameCanvas.isKey(14, key) && !GameCanvas.isKey(8, key)) {
                                break;
                            }
                            found = bit;
                            break;
                        case 24:
                            if (!GameCanvas.isKey(15, key) && !GameCanvas.isKey(4, key)) {
                                break;
                            }
                            found = bit;
                            break;
                        case 25:
                            if (!GameCanvas.isKey(16, key) && !GameCanvas.isKey(6, key)) {
                                break;
                            }
                            found = bit;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Starts a new game. It drops all per-map flags and counters and zeroes stats, which also
     * clears the mode, map and countdown slots. It then restarts the player and unsuspends the
     * world.
     */
    final boolean clearState() {
        for (int i = 0; i < mapFlags.length; i++) {
            mapFlags[i] = null;
        }
        for (int i = 0; i < mapCounts.length; i++) {
            mapCounts[i] = null;
        }
        for (int i = 0; i < mapExtra.length; i++) {
            mapExtra[i] = null;
        }
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        for (int i = 0; i < mapVisited.length; i++) {
            mapVisited[i] = false;
        }
        player.restartLevel();
        suspended = false;
        return true;
    }

    /**
     * Writes one record: the valid flag, stats, visited maps, then each map's flags, extra values
     * and counters (a length byte then the data, or 0 for none), then the stage, entry cell,
     * coins, counts and owned-item codes. loadGame reads in exactly this order, so the two must
     * change together. Returns false when no map is loaded.
     */
    private boolean saveGame(int slot) {
        if (mapGrid == null) {
            return false;
        }
        boolean saved = false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            try {
                out.writeBoolean(saveValid);
                GameCanvas.writeArray(out, stats, 1);
                GameCanvas.writeArray(out, mapVisited, 4);
                for (int i = 0; i < mapFlags.length; i++) {
                    if (mapFlags[i] == null) {
                        out.writeByte(0);
                    } else {
                        out.writeByte(mapFlags[i].length);
                        out.write(mapFlags[i]);
                    }
                }
                for (int i = 0; i < mapExtra.length; i++) {
                    if (mapExtra[i] == null) {
                        out.writeByte(0);
                    } else {
                        out.writeByte(mapExtra[i].length);
                        GameCanvas.writeArray(out, mapExtra[i], 2);
                    }
                }
                for (int i = 0; i < mapCounts.length; i++) {
                    if (mapCounts[i] == null) {
                        out.writeByte(0);
                    } else {
                        out.writeByte(mapCounts[i].length);
                        out.write(mapCounts[i]);
                    }
                }
                out.writeInt(currentStage);
                out.writeInt(entryCol);
                out.writeInt(entryRow);
                out.writeInt(resources[2]);
                out.writeInt(towerCount);
                out.writeInt(trapCount);
                out.writeInt(slotCount);
                for (int i = 0; i < towerSlots.length; i++) {
                    out.writeInt(towerSlots[i][0]);
                }
                for (int i = 0; i < towerItems.length; i++) {
                    out.writeInt(towerItems[i][0]);
                }
                for (int i = 0; i < trapItems.length; i++) {
                    out.writeInt(trapItems[i][0]);
                }
                for (int i = 0; i < unlockedSlots.length; i++) {
                    out.writeBoolean(unlockedSlots[i]);
                }
                // The old store is deleted inside the inner try, so a store that does not yet
                // exist only skips the delete on a first save.
                RecordStore.deleteRecordStore(recordName);
            } catch (Exception e) {}
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore(recordName, true)).addRecord(data, 0, data.length);
            store.closeRecordStore();
            saved = true;
        } catch (Exception e) {}
        return saved;
    }

    /**
     * Reads the first non-empty record back in saveGame's order. It then enters the saved map
     * (slot 2 of the restored stats) at the saved cell and sets mode 3, so play restarts through
     * mode 4 without running the trigger 0 and trigger 1 steps again. Returns true only when the
     * map loaded.
     */
    final boolean loadGame() {
        canvas.attachWorld(this);
        boolean loaded = false;
        loadResources();
        try {
            needsReload = true;
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            int recordId = 1;
            while (recordId < store.getNextRecordID()) {
                byte[] record;
                if (store.getRecordSize(recordId) <= 0 || (record = store.getRecord(recordId)) == null) {
                    recordId++;
                    continue;
                }
                ByteArrayInputStream bytes = new ByteArrayInputStream(record, 0, record.length);
                DataInputStream in = new DataInputStream(bytes);
                try {
                    saveValid = in.readBoolean();
                    stats = (int[]) GameCanvas.readArray(in, 0, 1);
                    mapVisited = (boolean[]) GameCanvas.readArray(in, 0, 4);
                    for (int i = 0; i < mapFlags.length; i++) {
                        byte length;
                        if ((length = in.readByte()) == 0) {
                            mapFlags[i] = null;
                        } else {
                            mapFlags[i] = new byte[length];
                            in.read(mapFlags[i]);
                        }
                    }
                    for (int i = 0; i < mapExtra.length; i++) {
                        // For extra values, the length byte is only tested for zero;
                        // GameCanvas.readArray reads the array itself.
                        if (in.readByte() == 0) {
                            mapExtra[i] = null;
                        } else {
                            mapExtra[i] = (short[]) GameCanvas.readArray(in, 0, 2);
                        }
                    }
                    for (int i = 0; i < mapCounts.length; i++) {
                        byte length;
                        if ((length = in.readByte()) == 0) {
                            mapCounts[i] = null;
                        } else {
                            mapCounts[i] = new byte[length];
                            in.read(mapCounts[i]);
                        }
                    }
                    currentStage = in.readInt();
                    entryCol = in.readInt();
                    entryRow = in.readInt();
                    resources[2] = in.readInt();
                    towerCount = in.readInt();
                    trapCount = in.readInt();
                    slotCount = in.readInt();
                    for (int i = 0; i < towerSlots.length; i++) {
                        towerSlots[i][0] = in.readInt();
                    }
                    for (int i = 0; i < towerItems.length; i++) {
                        towerItems[i][0] = in.readInt();
                    }
                    for (int i = 0; i < trapItems.length; i++) {
                        trapItems[i][0] = in.readInt();
                    }
                    for (int i = 0; i < unlockedSlots.length; i++) {
                        unlockedSlots[i] = in.readBoolean();
                    }
                    if (enterMap(stateValue(2, 0, false), entryCol)) {
                        centerCamera(entryCol, entryRow, true, true);
                        stateValue(0, 3, true);
                        loaded = true;
                        suspended = false;
                    }
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
                in.close();
                // Only one record is read.
                break;
            }
            store.closeRecordStore();
            return loaded;
        } catch (Exception e) {}
        return loaded;
    }

    /**
     * True when the store exists; opening without create fails otherwise.
     */
    public final boolean hasSave(int slot) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(recordName, false);
        } catch (Exception e) {
            return false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
        return true;
    }

    /**
     * Removes record 1 when it is the only record, then deletes the whole store. Failures are
     * ignored.
     */
    public final void deleteSave(int slot) {
        if (!hasSave(0)) {
            return;
        }
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(recordName, false)).getNumRecords() == 1) {
                store.deleteRecord(1);
            }
            store.closeRecordStore();
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception e) {}
    }

    /**
     * Returns a value from 0 to bound - 1; a bound of 0 or less gives 0.
     */
    protected final int randomInt(int bound) {
        int value = Math.abs(random.nextInt());
        int result;
        if (bound > 0) {
            result = value % bound;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Returns a value from min to max - 1; randomRange(2, 6) gives 2 to 5.
     */
    protected final int randomRange(int min, int max) {
        return randomInt(max - min) + min;
    }

    /**
     * Draws the frame: map tiles through the wrapping back buffer, then decor and depth-sorted
     * sprites cell by cell, then the MessageBar, the mode-6 HUD, fades, overlays, bar panels and
     * the floating coin.
     */
    final void paint(Graphics graphics) {
        if (needsReload) {
            return;
        }
        if (MessageBar.timer == 0) {
            redrawFlags |= 3;
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.translate(viewRect[0], viewRect[1]);
        int scrollX = -cameraState[6];
        int scrollY = -cameraState[7];
        drawnTiles = 0;
        // The buffer is built per cell size, one cell wider and taller than the screen after
        // rounding up. A 240 by 320 screen with 15 by 20 cells gives 16 by 16 visible cells and a
        // 255 by 340 buffer.
        if (backBuffer == null) {
            cellWidth = (short) tileSize[0];
            cellHeight = (short) tileSize[1];
            halfCellW = (short) (cellWidth / 2);
            halfCellH = (short) (cellHeight / 2);
            visibleCols = GameCanvas.screenWidth / cellWidth + (GameCanvas.screenWidth % cellWidth == 0 ? 0 : 1);
            visibleRows = GameCanvas.screenHeight / cellHeight + (GameCanvas.screenHeight % cellHeight == 0 ? 0 : 1);
            bufferWidth = (short) ((GameCanvas.screenWidth / cellWidth + 1 + (GameCanvas.screenWidth % cellWidth == 0 ? 0 : 1)) * cellWidth);
            bufferHeight = (short) ((GameCanvas.screenHeight / cellHeight + 1 + (GameCanvas.screenHeight % cellHeight == 0 ? 0 : 1)) * cellHeight);
            clipRect = new short[4];
            clipRect[0] = 0;
            clipRect[1] = 0;
            clipRect[2] = bufferWidth;
            clipRect[3] = bufferHeight;
            backBuffer = Image.createImage(bufferWidth, bufferHeight);
            backGraphics = backBuffer.getGraphics();
            bufferReady = false;
        }
        // scrollX and scrollY are the view's left and top edges in map pixels.
        viewStartCol = scrollX / tileSize[0];
        viewEndCol = viewStartCol + visibleCols;
        viewStartRow = scrollY / tileSize[1];
        viewEndRow = viewStartRow + visibleRows;
        if (!bufferReady) {
            backGraphics.setClip(0, 0, bufferWidth, bufferHeight);
            if (stateValue(2, 0, false) != 1 && stateValue(2, 0, false) != 2 && stateValue(2, 0, false) != 3
                    && stateValue(2, 0, false) != 5 && stateValue(2, 0, false) != 7) {
                backGraphics.setColor(790637);
            } else {
                backGraphics.setColor(7523825);
            }
            backGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            drawTiles(backGraphics, viewStartCol, viewStartRow, viewEndCol, viewEndRow);
            lastStartCol = viewStartCol;
            lastStartRow = viewStartRow;
            lastEndCol = viewEndCol;
            lastEndRow = viewEndRow;
            bufferReady = true;
        }
        // Only newly exposed columns are redrawn. Moving right from start column 3 (last end 19)
        // to 4 redraws column 20; moving left from 4 to 3 redraws column 3.
        if (lastStartCol != viewStartCol) {
            if (lastStartCol < viewStartCol) {
                dirtyFrom = lastEndCol + 1;
                dirtyTo = viewEndCol;
            } else {
                dirtyFrom = viewStartCol;
                dirtyTo = lastStartCol - 1;
            }
            if (stateValue(2, 0, false) != 1 && stateValue(2, 0, false) != 2 && stateValue(2, 0, false) != 3
                    && stateValue(2, 0, false) != 5 && stateValue(2, 0, false) != 7) {
                backGraphics.setColor(790637);
            } else {
                backGraphics.setColor(7523825);
            }
            backGraphics.setClip(0, 0, bufferWidth, bufferHeight);
            backGraphics.fillRect(dirtyFrom * cellWidth % bufferWidth, 0, (Math.abs(dirtyTo - dirtyFrom) + 1) * cellWidth, bufferHeight);
            drawTiles(backGraphics, dirtyFrom, viewStartRow, dirtyTo, viewEndRow);
            lastStartCol = viewStartCol;
            lastEndCol = viewEndCol;
        }
        // Rows follow the same rule as columns.
        if (lastStartRow != viewStartRow) {
            if (lastStartRow < viewStartRow) {
                dirtyFrom = lastEndRow + 1;
                dirtyTo = viewEndRow;
            } else {
                dirtyFrom = viewStartRow;
                dirtyTo = lastStartRow - 1;
            }
            if (stateValue(2, 0, false) != 1 && stateValue(2, 0, false) != 2 && stateValue(2, 0, false) != 3
                    && stateValue(2, 0, false) != 5 && stateValue(2, 0, false) != 7) {
                backGraphics.setColor(790637);
            } else {
                backGraphics.setColor(7523825);
            }
            backGraphics.setClip(0, 0, bufferWidth, bufferHeight);
            backGraphics.fillRect(0, dirtyFrom * cellHeight % bufferHeight, bufferWidth, (Math.abs(dirtyTo - dirtyFrom) + 1) * cellHeight);
            drawTiles(backGraphics, viewStartCol, dirtyFrom, viewEndCol, dirtyTo);
            lastStartRow = viewStartRow;
            lastEndRow = viewEndRow;
        }
        // the back buffer wraps around, so it may be copied in up to four parts
        clipX = scrollX % bufferWidth;
        clipY = scrollY % bufferHeight;
        clipX2 = (scrollX + GameCanvas.screenWidth) % bufferWidth;
        clipY2 = (scrollY + GameCanvas.screenHeight) % bufferHeight;
        // Example with a 255-wide buffer and a 240-wide screen: scrollX 100 gives clipX 100 and
        // clipX2 85. The first 155 screen columns come from buffer x 100 and the last 85 from
        // buffer x 0.
        if (clipX2 > clipX) {
            if (clipY2 > clipY) {
                blitBuffer(graphics, clipX, clipY, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0);
            } else {
                blitBuffer(graphics, clipX, clipY, GameCanvas.screenWidth, GameCanvas.screenHeight - clipY2, 0, 0);
                blitBuffer(graphics, clipX, 0, GameCanvas.screenWidth, clipY2, 0, GameCanvas.screenHeight - clipY2);
            }
        } else if (clipY2 > clipY) {
            blitBuffer(graphics, clipX, clipY, GameCanvas.screenWidth - clipX2, GameCanvas.screenHeight, 0, 0);
            blitBuffer(graphics, 0, clipY, clipX2, GameCanvas.screenHeight, GameCanvas.screenWidth - clipX2, 0);
        } else {
            blitBuffer(graphics, clipX, clipY, GameCanvas.screenWidth - clipX2, GameCanvas.screenHeight - clipY2, 0, 0);
            blitBuffer(graphics, clipX, 0, GameCanvas.screenWidth - clipX2, clipY2, 0, GameCanvas.screenHeight - clipY2);
            blitBuffer(graphics, 0, clipY, clipX2, GameCanvas.screenHeight - clipY2, GameCanvas.screenWidth - clipX2, 0);
            blitBuffer(graphics, 0, 0, clipX2, clipY2, GameCanvas.screenWidth - clipX2, GameCanvas.screenHeight - clipY2);
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // In play, each blocked grid cell gets a marker at x = column * 22 + 11 and y = 68 + row *
        // 30 + 25, so cell 8 (row 1, column 2) is drawn at (55, 123).
        if (stateValue(0, 0, false) == 6) {
            for (int i = 0; i < unitSlots.length; i++) {
                if (unitSlots[i][1] == 1) {
                    canvas.drawAnim(graphics, canvas.effectSlots, i % 6 * 22 + 11, 68 + i / 6 * 30 + 30 - 5, 16, -1, viewRect);
                }
            }
        }
        if (mapGrid != null) {
            int endCol;
            // The walk reaches four cells past the visible range on every side, clamped to the
            // map.
            if ((endCol = cameraState[4] + 4) > mapGrid[0].length) {
                endCol = mapGrid[0].length;
            }
            int startCol;
            if ((startCol = cameraState[2] - 4) < 0) {
                startCol = 0;
            }
            int endRow;
            if ((endRow = cameraState[5] + 4) > mapGrid.length) {
                endRow = mapGrid.length;
            }
            int startRow;
            if ((startRow = cameraState[3] - 4) < 0) {
                startRow = 0;
            }
            // The walk starts at the rightmost column of the first row. Each step left subtracts a
            // column vector, and each new row adds a row vector.
            tileToPixel(endCol - 1, startRow, cameraState);
            int rowX = cameraState[0] + cameraState[6];
            int rowY = cameraState[1] + cameraState[7];
            int drawIndex = 0;
            for (int row = startRow; row < endRow; row++) {
                int x = rowX;
                int y = rowY;
                for (int col = endCol - 1; col >= startCol; col--) {
                    int decor;
                    if ((decor = mapGrid[row][col] >> mapParams[2] & fieldMasks[1]) > 0) {
                        // Decor loops through its first frame group at a quarter of the update
                        // rate.
                        canvas.drawLoopFrames(graphics, GameCanvas.spriteGroups[tileSets[0][decor - 1]][0], x, y, stats[0] >> 2, -1, viewRect);
                    }
                    for (; drawIndex < sprites.size(); drawIndex++) {
                        Sprite sprite;
                        // Player2 and type-0 sprites are stepped past in this loop without being
                        // drawn.
                        if ((sprite = (Sprite) sprites.elementAt(drawIndex)) instanceof Player2 || sprite.getTypeId() == 0) {
                            drawIndex++;
                            break;
                        }
                        // An Obstacle, or a sprite on a later cell, stops the walk for this cell.
                        // Whatever is left is drawn after the grid.
                        if (sprite instanceof Obstacle || sprite.stats[1] > row || sprite.stats[1] == row && sprite.stats[0] < col) {
                            break;
                        }
                        sprite.draw(graphics, viewRect);
                    }
                    x -= mapParams[6];
                    y += mapParams[7];
                }
                rowX += mapParams[9];
                rowY += mapParams[8];
            }
            // Overlays for all listed sprites are drawn before the sprites left over from the
            // walk.
            for (int i = 0; i < sprites.size(); i++) {
                ((Sprite) sprites.elementAt(i)).drawOverlay(graphics, viewRect);
            }
            for (int i = drawIndex; i < sprites.size(); i++) {
                ((Sprite) sprites.elementAt(i)).draw(graphics, viewRect);
            }
        }
        graphics.translate(-viewRect[0], -viewRect[1]);
        // The MessageBar appears from mode 6 onward when bit value 4 is set, or whenever the
        // player's position[5] is -1. It is hidden in modes 0, 13 and 14 and while the transition
        // tick is between 2 and 90.
        if (((redrawFlags & 4) != 0 && stateValue(0, 0, false) >= 6 || player.position[5] == -1) && stateValue(0, 0, false) != 14
                && stateValue(0, 0, false) != 0 && stateValue(0, 0, false) != 13
                && (canvas.transitionTick < 2 || canvas.transitionTick > 90)) {
            MessageBar.drawBubbles(graphics);
            MessageBar.drawMessage(graphics);
        }
        if (stateValue(0, 0, false) == 6) {
            if (overlayMode != 1) {
                drawTowerBar(graphics);
            }
            // Obstacles use the same cell layout as the blocked markers.
            for (int i = 0; i < randomSlots.length; i++) {
                canvas.drawAnim(graphics, canvas.obstaclePack, randomSlots[i] % 6 * 22 + 11, 68 + randomSlots[i] / 6 * 30 + 30 - 5, 0, -1,
                        viewRect);
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // In cell selection, the cursor and the tower preview sit on the chosen cell, with the
            // preview clipped to the cell less 4 pixels each side. In entry selection, the cursor
            // sits on the bar entry.
            if (menuPhase == 1) {
                canvas.drawAnim(graphics, canvas.effectSlots, cursorPos[1] * 22 + 11, 68 + cursorPos[0] * 30 + 15, 9, 0, viewRect);
                short[] clip = {(short) (cursorPos[1] * 22 + 4), 0, (short) (cursorPos[1] * 22 + 22 - 4),
                        (short) (68 + cursorPos[0] * 30 + 30)};
                if (animFrames != null) {
                    canvas.drawFrames(graphics, animFrames, cursorPos[1] * 22 + 11, 68 + cursorPos[0] * 30 + 30 - 5, animFrame / 2, -1,
                            clip, false);
                }
            } else if (menuPhase == 0) {
                canvas.drawAnim(graphics, canvas.effectSlots, hudLayout[0] + selectedIndex * itemSpacing + itemWidth / 2,
                        hudLayout[1] + itemHeight / 2, 9, 0, viewRect);
            }
            if (messageVisible) {
                canvas.drawTextAt(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 40, messageText, 17, 3, 5685475, 0);
                if (canvas.tick - messageTick > 10) {
                    messageVisible = false;
                }
            }
            if (confirmPending) {
                drawDialog(graphics);
            }
        }
        // redrawFlags is cleared here, so bits set by update last only until this paint.
        redrawFlags = 0;
        if (needsClear) {
            clearScreen(graphics);
        }
        // Fade bars of fadeHeight cover the top and bottom edges.
        if (fadeHeight > 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, fadeHeight);
            graphics.fillRect(0, GameCanvas.screenHeight - fadeHeight, GameCanvas.screenWidth, fadeHeight);
        }
        if (overlayMode != 0) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (overlayMode == 1) {
                canvas.drawAnim(graphics, canvas.effectSlots, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 14, -1, viewRect);
                canvas.drawNumber(graphics, new short[]{0, (short) (GameCanvas.screenHeight >> 1), GameCanvas.screenWidth,
                        GameCanvas.screenHeight}, currentStage, 1, 0);
            }
            if (overlayMode == 2) {
                canvas.drawAnim(graphics, canvas.effectSlots, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 9, 1, viewRect);
            }
        }
        // The bar panels run as screenState 0 (open animation), 1 (grid) and 2 (close animation).
        // Closing the tower panel opens the skill panel when skills are owned. Otherwise
        // screenState becomes -1, which the waiting script state reads.
        if (panelMode != 0) {
            if (panelMode == 1 && screenState == 1) {
                drawTowerBar(graphics);
            }
            switch (screenState) {
                case 0:
                    if (panelMode == 2) {
                        if (playAnim(graphics, canvas.skillPanelOpen, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 2, true, 0)) {
                            screenState = 1;
                        }
                        break;
                    }
                    if (playAnim(graphics, canvas.towerPanelOpen, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 2, true, 0)) {
                        screenState = 1;
                    }
                    break;
                case 1: {
                    int cursorX = 0;
                    int cursorY = 0;
                    if (panelMode == 1) {
                        canvas.drawAnim(graphics, canvas.effectSlots, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 2, -1, viewRect);
                        // Grid items are 20 pixels apart across four columns and 26 pixels down,
                        // so item 6 sits at (+40, +26). Items already in the bar are shaded.
                        for (int i = 0; i < towerItems.length; i++) {
                            int x = menuLayout[0] + i % 4 * 20;
                            int y = menuLayout[1] + i / 4 * 26;
                            if (i == selectedIndex) {
                                cursorX = x + 7;
                                cursorY = y + 11;
                            }
                            if (towerItems[i][0] != 0) {
                                short[] clip = {(short) x, (short) y, (short) (x + 15), (short) (y + 23)};
                                if (towerImages[i] != null) {
                                    canvas.drawFrames(graphics, towerImages[i], x + 10, y + 30, 0, -1, clip, false);
                                }
                                if (towerItems[i][1] != -1) {
                                    drawShade(graphics, x, y, 15, 23);
                                }
                            }
                        }
                        canvas.drawAnim(graphics, canvas.effectSlots, cursorX, cursorY, 9, 0, viewRect);
                    } else if (panelMode == 2) {
                        canvas.drawAnim(graphics, canvas.effectSlots, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 2, -1, viewRect);
                        canvas.drawAnim(graphics, canvas.effectSlots, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3, -1, viewRect);
                        for (int i = 0; i < trapSlots.length; i++) {
                            if (trapSlots[i] != -1) {
                                canvas.drawAnimAt(graphics, canvas.effectSlots, slotLayout[i << 1] + 7, slotLayout[(i << 1) + 1] + 11, 12,
                                        itemStats[trapSlots[i] - 4][6]);
                            }
                        }
                        for (int i = 0; i < towerItems.length; i++) {
                            int x = menuLayout[0] + i % 4 * 20;
                            int y = menuLayout[1] + i / 4 * 26;
                            if (i == selectedIndex) {
                                cursorX = x + 7;
                                cursorY = y + 11;
                            }
                            if (i < trapCount) {
                                canvas.drawAnimAt(graphics, canvas.effectSlots, x + 7, y + 11, 12, itemStats[trapItems[i][0] - 4][6]);
                                if (trapItems[i][1] != -1) {
                                    drawShade(graphics, x, y, 15, 23);
                                }
                            }
                        }
                        canvas.drawAnim(graphics, canvas.effectSlots, cursorX, cursorY, 9, 0, viewRect);
                    }
                    // The hint blinks, shown for 40 ticks out of every 50.
                    if (canvas.tick % 50 < 40) {
                        canvas.drawTextAt(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 40, canvas.getText(6, 4), 17, 3,
                                5685475, 0);
                    }
                    int barY = GameCanvas.screenHeight - (canvas.lineHeight + 4);
                    graphics.setClip(0, barY, GameCanvas.screenWidth, canvas.lineHeight + 4);
                    GameCanvas.drawStyledText(graphics, 0, -1, messageText, textScrollX, barY, 0);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // The marquee moves 2 pixels per frame and restarts at the right edge once it
                    // is fully off the left.
                    textScrollX -= 2;
                    if (textScrollX + textWidth < 0) {
                        textScrollX = GameCanvas.screenWidth;
                    }
                    canvas.softKeyRight = 5;
                    canvas.softKeyLeft = -1;
                    break;
                }
                case 2:
                    if (panelMode == 1) {
                        if (playAnim(graphics, canvas.towerPanelClose, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 2, true, 0)) {
                            if (trapCount > 0) {
                                panelMode = 2;
                                screenState = 0;
                                break;
                            }
                            screenState = -1;
                            panelMode = 0;
                        }
                        break;
                    }
                    if (playAnim(graphics, canvas.skillPanelClose, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 2, true, 0)) {
                        screenState = -1;
                        panelMode = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        // The coin rises 3 pixels per frame. On the twenty-first frame the offset reaches 63,
        // passing 60, and 20 coins are added.
        if (showFloatCoin) {
            playAnim(graphics, canvas.coinAnim, coinX, coinY - floatTimer, 1, false, 2);
            floatTimer += 3;
            if (floatTimer > 60) {
                floatTimer = 0;
                showFloatCoin = false;
                resources[2] += 20;
            }
        }
    }

    /**
     * Moves the help selection, scrolls the icon row past the fifth item, animates the large icon,
     * and reloads the description when the row changes. Alternate-list rows start at helpTable row
     * 14.
     */
    public final void handleHelpKey(int key) {
        canvas.softKeyLeft = 4;
        canvas.softKeyRight = -1;
        int count = menuIdsMain.length;
        if (!useAltMenu) {
            count = menuIdsSub.length;
        }
        int oldRow = menuRow;
        switch (key) {
            case -4:
            case 54:
                if (menuRow < count - 1) {
                    menuRow++;
                    // Rows 0-4 fit on screen; moving to row 5 scrolls the row by one.
                    if (menuRow > 4) {
                        menuScroll++;
                        animFrame = 0;
                        break;
                    }
                    menuScroll = 0;
                }
                break;
            case -3:
            case 52:
                if (menuRow > 0) {
                    menuRow--;
                    animFrame = 0;
                    if (menuRow > 4) {
                        menuScroll--;
                        break;
                    }
                    menuScroll = 0;
                }
                break;
            default:
                break;
        }
        canvas.refresh();
        if (!useAltMenu) {
            if (menuImagesSub[menuRow] != null) {
                if (animFrame / 2 < menuImagesSub[menuRow].length) {
                    animFrame++;
                }
                if (animFrame / 2 >= menuImagesSub[menuRow].length) {
                    animFrame = 0;
                }
            }
        } else if (menuImages[menuRow] != null) {
            if (animFrame / 2 < menuImages[menuRow].length) {
                animFrame++;
            }
            if (animFrame / 2 >= menuImages[menuRow].length) {
                animFrame = 0;
            }
        }
        if (oldRow != menuRow) {
            String[] texts = {""};
            int row = menuRow;
            if (!useAltMenu) {
                row = menuRow + 14;
            }
            GameCanvas.readField(canvas.helpTable, row, 0, 0, texts, false);
            hudLines = canvas.wrapByWidth(texts[0], '|', panelLayout[10] - panelLayout[8]);
        }
    }

    /**
     * Draws five icons of the list starting at menuScroll, the cursor on menuRow (or on the fifth
     * icon once scrolled), the large animated icon and the description lines.
     */
    public final void drawHelp(Graphics graphics) {
        canvas.drawBackground(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, canvas.framePack, 1, 13144136, 0, 0, 0);
        canvas.drawAnimAt(graphics, canvas.effectSlots, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 5, -1);
        drawCursorArrows(graphics, panelLayout[0], panelLayout[1], panelLayout[2], panelLayout[3]);
        for (int i = 0; i < 5; i++) {
            int index = i + menuScroll;
            short[] clip = {(short) (panelLayout[4] + i * 20), panelLayout[5], (short) (panelLayout[4] + i * 20 + 15), (short) (panelLayout[5] + 23)};
            if (!useAltMenu) {
                if (menuImagesSub[i] != null) {
                    canvas.drawFrames(graphics, menuImagesSub[index], panelLayout[4] + i * 20 + 12, panelLayout[5] + 25, frameCounters[i] / 2, -1,
                            clip, false);
                }
            } else if (menuImages[i] != null) {
                canvas.drawFrames(graphics, menuImages[index], panelLayout[4] + i * 20 + 5, panelLayout[5] + 30, frameCounters[i] / 2, -1,
                        clip, false);
            }
            if (menuScroll != 0) {
                if (i == 4) {
                    canvas.drawAnim(graphics, canvas.effectSlots, panelLayout[4] + i * 20 + 7, panelLayout[5] + 11, 9, 0, viewRect);
                }
            } else if (menuRow == i) {
                canvas.drawAnim(graphics, canvas.effectSlots, panelLayout[4] + i * 20 + 7, panelLayout[5] + 11, 9, 0, viewRect);
            }
        }
        if (!useAltMenu) {
            canvas.drawFrames(graphics, menuImagesSub[menuRow], panelLayout[6], panelLayout[7], animFrame / 2, -1, viewRect, false);
        } else {
            canvas.drawFrames(graphics, menuImages[menuRow], panelLayout[6], panelLayout[7], animFrame / 2, -1, viewRect, false);
        }
        if (hudLines != null) {
            for (int i = 0; i < hudLines.length; i++) {
                canvas.drawTextLine(graphics, hudLines[i], panelLayout[8], panelLayout[9] + i * canvas.lineHeight, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Draws the bar: each entry's icon and price, a shade while its wait runs, the coin and point
     * counts, and the four skill hotkeys with cooldown shades.
     */
    private void drawTowerBar(Graphics graphics) {
        if (towerFrames != null) {
            canvas.drawAnimAt(graphics, canvas.effectSlots, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, -1);
            for (int i = 0; i < towerFrames.length; i++) {
                short[] clip = {(short) (hudLayout[0] + i * itemSpacing), hudLayout[1], (short) (hudLayout[0] + i * itemSpacing + itemWidth),
                        (short) (hudLayout[1] + itemHeight)};
                if (towerFrames[i] != null) {
                    canvas.drawFrames(graphics, towerFrames[i], hudLayout[0] + i * itemSpacing + itemWidth / 2, 40, frameCounters[i] / 2, -1,
                            clip, false);
                    canvas.drawNumber(graphics,
                            new short[]{(short) (hudLayout[0] + i * itemSpacing), (short) (hudLayout[1] + itemHeight - 8),
                                    (short) (hudLayout[0] + i * itemSpacing + itemWidth), (short) (hudLayout[1] + itemHeight)},
                            towerSlots[i][2], 1, 50);
                }
                if (towerPlaced && Timers.elapsed(i + 23) < (unlockedSlots[7] ? 1 : towerSlots[i][1]) * 1000) {
                    int x = hudLayout[0] + i * itemSpacing;
                    short top = hudLayout[1];
                    graphics.setClip(x, top, itemWidth, itemHeight);
                    // The shade shrinks from the top as the wait runs. A 23-pixel icon with a
                    // 4-second wait and 2000 ms elapsed gives shadeY = top + 11, shading the lower
                    // 12 pixels.
                    int shadeY = top + (int) (itemHeight * Timers.elapsed(i + 23) / ((unlockedSlots[7] ? 1 : towerSlots[i][1]) * 1000));
                    drawShade(graphics, x, shadeY, itemWidth, itemHeight - (shadeY - top));
                }
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(16580389);
            graphics.drawString(new StringBuffer().append("").append(resources[2]).toString(), hudLayout[4], hudLayout[5], 24);
            graphics.setColor(16714764);
            graphics.drawString(new StringBuffer().append("").append(resources[0]).toString(), hudLayout[8], hudLayout[9], 0);
            for (int i = 0; i < trapSlots.length; i++) {
                if (trapSlots[i] != -1) {
                    // Hotkey i sits at hudLayout[12 + 2i]; its shade uses the skill's cooldown
                    // from itemStats[4].
                    canvas.drawAnimAt(graphics, canvas.effectSlots, hudLayout[i + 6 << 1], hudLayout[(i + 6 << 1) + 1], 12,
                            itemStats[trapSlots[i] - 4][6] + 8);
                    int x = hudLayout[i + 6 << 1] - 10;
                    int top = hudLayout[(i + 6 << 1) + 1] - 10;
                    graphics.setClip(x, top, 20, 20);
                    int shadeY = top + (int) (skillIconSize * Timers.elapsed(trapSlots[i] - 4) / (itemStats[trapSlots[i] - 4][4] * 1000));
                    drawShade(graphics, x, shadeY, 20, 20 - (shadeY - top));
                }
            }
        }
    }

    /**
     * Sets up drawDialog's box and lines, and resets its growth and scroll state so the next draw
     * starts fresh.
     */
    private void openDialog(String[] lines, int x, int y, int width, int height, int frameStyle, boolean animated, int style,
            boolean scrolls, int leftKey, int rightKey, int align) {
        dialogLines = lines;
        dialogX = x;
        dialogY = y;
        dialogWidth = 98;
        dialogHeight = height;
        dialogOpening = false;
        dialogStyle = 1;
        confirmShown = false;
        alignMode = 0;
        canvas.boxReady = false;
        dialogDrawY = 0;
        dialogDrawX = 0;
        dialogGrowH = 0;
        dialogTick = 0;
        dialogGrowW = 0;
        scrollDown = false;
        scrollOffsetY = 0;
    }

    /**
     * While dialogOpening is set, the box grows by a third of its size every second frame and is
     * clamped when it reaches full size. A box 98 wide takes four steps: 32, 64, 96, then full.
     * boxReady then stops the growth. Style 1 shows two lines. A line wider than the box starts at
     * its right edge and scrolls left 3 pixels per frame, with lineScrollX[i] as its offset, restarting
     * once it has moved its own width plus the box width.
     */
    private void drawDialog(Graphics graphics) {
        if (dialogOpening && !canvas.boxReady) {
            if (dialogTick % 2 == 0) {
                dialogGrowW += dialogWidth / 3;
                dialogGrowH += dialogHeight / 3;
                dialogDrawX = dialogX + (dialogWidth - dialogGrowW) / 2;
                dialogDrawY = dialogY + (dialogHeight - dialogGrowH) / 2;
                if (dialogGrowW >= dialogWidth) {
                    dialogGrowW = dialogWidth;
                    dialogGrowH = dialogHeight;
                    dialogDrawX = dialogX;
                    dialogDrawY = dialogY;
                    canvas.boxReady = true;
                    dialogTick = 0;
                }
            }
            dialogTick++;
            canvas.drawBox(graphics, 2, dialogDrawX, dialogDrawY, dialogGrowW, dialogGrowH, 14332777, 0, 0, 0);
            graphics.setClip(dialogX, dialogY + 2, dialogWidth, dialogHeight - 4);
        }
        if ((!dialogOpening || canvas.boxReady) && !confirmShown) {
            canvas.drawBox(graphics, 2, dialogX, dialogY, dialogWidth, dialogHeight, 14332777, 0, 0, 0);
        }
        int textLeft = 0;
        if (alignMode == 0) {
            textLeft = dialogX;
        }
        switch (dialogStyle) {
            case 0:
                if (dialogOpening && !canvas.boxReady) {
                    break;
                }
                // Style 0 bounces text that does not fit by 2 pixels per frame, between the top
                // and the point where its last line reaches the box bottom.
                if (dialogLines.length * canvas.lineHeight > dialogHeight - 4) {
                    if (scrollDown) {
                        scrollOffsetY -= 2;
                        if (scrollOffsetY < -(dialogLines.length * canvas.lineHeight - dialogHeight)) {
                            scrollDown = false;
                        }
                    } else {
                        scrollOffsetY += 2;
                        if (scrollOffsetY >= 0) {
                            scrollDown = true;
                        }
                    }
                }
                graphics.setClip(dialogX, dialogY + 2, dialogWidth, dialogHeight - 4);
                for (int i = 0; i < dialogLines.length; i++) {
                    if (alignMode == 1) {
                        textLeft = GameCanvas.screenWidth - canvas.measureText(dialogLines[i], true) >> 1;
                    }
                    canvas.drawTextLine(graphics, dialogLines[i], textLeft + 3, dialogY + i * canvas.lineHeight + 3 + scrollOffsetY, 0, palette[0], 0, 0);
                }
                break;
            case 1: {
                graphics.setClip(dialogX + 2, dialogY + 2, dialogWidth - 4, dialogHeight - 4);
                if (!dialogOpening || canvas.boxReady) {
                    for (int i = 0; i < 2; i++) {
                        int lineWidth;
                        if ((lineWidth = canvas.measureText(dialogLines[i], true)) > dialogWidth) {
                            if (lineScrollX[i] > -(dialogWidth + lineWidth)) {
                                lineScrollX[i] -= 3;
                            } else {
                                lineScrollX[i] = 0;
                            }
                            canvas.drawTextLine(graphics, dialogLines[i], textLeft + dialogWidth + lineScrollX[i],
                                    dialogY + 3 + scrollOffsetY + i * canvas.lineHeight, 0, palette[0], 0, 0);
                        } else {
                            canvas.drawTextLine(graphics, dialogLines[i], GameCanvas.screenWidth - canvas.measureText(dialogLines[i], true) >> 1,
                                    dialogY + 3 + scrollOffsetY + i * canvas.lineHeight, 0, palette[0], 0, 0);
                        }
                    }
                }
                String[] keys = canvas.splitLines(GameCanvas.scriptTexts[5]);
                canvas.drawSoftKey(dialogX, dialogY + dialogHeight, graphics, keys[4], false);
                canvas.drawSoftKey(dialogX + dialogWidth - 2, dialogY + dialogHeight, graphics, keys[5], true);
                break;
            }
            case 2:
                if (dialogOpening && !canvas.boxReady) {
                    break;
                }
                graphics.setClip(dialogX, dialogY + 2, dialogWidth, dialogHeight - 4);
                for (int i = 0; i < dialogLines.length; i++) {
                    if (alignMode == 1) {
                        textLeft = GameCanvas.screenWidth - canvas.measureText(dialogLines[i], true) >> 1;
                    }
                    // Style 2 scrolls by whole lines.
                    canvas.drawTextLine(graphics, dialogLines[i], textLeft + 3, dialogY + i * canvas.lineHeight + 3 + scrollOffsetY * canvas.lineHeight,
                            0, palette[0], 0, 0);
                }
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws the mode-14 screens by screenState.
     */
    final void drawScreen(Graphics graphics) {
        switch (screenState) {
            case 1:
                // The result animation plays once; the thread then pauses 200 ms before the
                // notice.
                if (!introShown && playAnim(graphics, canvas.resultAnim, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 2, true, 0)) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    introShown = true;
                    canvas.refresh();
                    canvas.showNotice(GameCanvas.lineOf(GameCanvas.scriptTexts[4], 15), null, 1, 16);
                    return;
                }
                break;
            case 2:
                canvas.softKeyRight = 5;
                canvas.softKeyLeft = -1;
                canvas.drawAnimAt(graphics, canvas.effectSlots, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 1, -1);
                // Tower rewards (40 and above) show the frames found by updateWaves; skill rewards
                // show their icon frame.
                if (resources[1] > 0) {
                    if (resources[1] >= 40) {
                        if (animFrames != null) {
                            canvas.drawFrames(graphics, animFrames, statusLayout[6], statusLayout[7], animFrame / 2, -1, viewRect, false);
                        }
                    } else {
                        canvas.drawAnimAt(graphics, canvas.effectSlots, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 12,
                                itemStats[resources[1] - 1][6]);
                    }
                } else if (resources[5] > 0) {
                    playAnim(graphics, canvas.coinAnim, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 2, false, 0);
                }
                canvas.drawTextAt(graphics, statusLayout[4], statusLayout[5], messageText, 17, 0, 12125436, 8140438);
                return;
            case 3:
                canvas.drawAnimAt(graphics, canvas.effectSlots, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 4, -1);
                for (int i = 0; i < canvas.pauseMenuItems.length; i++) {
                    GameCanvas.drawStyledText(graphics, 5903894, 16359201, canvas.pauseMenuItems[i], buttonLayout[4 + (i << 1)],
                            buttonLayout[4 + (i << 1) + 1], 17);
                }
                // The cursor arrows move 32 pixels per menu row.
                drawCursorArrows(graphics, buttonLayout[0], buttonLayout[1] + (menuRow << 5), buttonLayout[2], buttonLayout[3] + (menuRow << 5));
                break;
            case 4:
                drawHelp(graphics);
                return;
            case 5:
                canvas.drawMenu(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,
                        canvas.wrapText(new StringBuffer().append("\u58f0\u97f3        ").append(GameCanvas.soundOn ? "\u5f00" : "\u5173")
                                .toString(), GameCanvas.screenWidth - 8), canvas.menuCursor, false, 1);
                canvas.drawTextAt(graphics, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 30,
                        new StringBuffer().append(GameCanvas.volume * 20).append("%").toString(), 17, 0, 0, 0);
                // The arrows hide at the volume limits 0 and 5, and shift by one pixel every four
                // ticks.
                if (GameCanvas.volume != 0) {
                    canvas.drawAnimAt(graphics, canvas.framePack, (GameCanvas.screenWidth >> 2) + canvas.tick / 4 % 2,
                            (GameCanvas.screenHeight >> 1) + 30, 0, 0);
                }
                if (GameCanvas.volume != 5) {
                    canvas.drawAnimAt(graphics, canvas.framePack, GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2) - canvas.tick / 4 % 2,
                            (GameCanvas.screenHeight >> 1) + 30, 0, 1);
                    return;
                }
                break;
            case 6: {
                canvas.drawBackground(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, canvas.framePack, 1, 13144136, 0, 0, 0);
                GameCanvas.readField(canvas.shopTable, shopIndex, 1, 0, null, false);
                canvas.drawAnimAt(graphics, canvas.effectSlots, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 6, -1);
                for (int i = 0; i < 2; i++) {
                    String[] texts = {""};
                    GameCanvas.readField(canvas.shopTable, i + scrollOffset, 0, 0, texts, false);
                    if (shopIndex == i + scrollOffset) {
                        canvas.drawTextAt(graphics, shopLayout[i << 1], shopLayout[(i << 1) + 1], texts[0], 17, 3, 15013486, 0);
                    } else {
                        canvas.drawTextAt(graphics, shopLayout[i << 1], shopLayout[(i << 1) + 1], texts[0], 17, 3, 1498853, 0);
                    }
                }
                if (unlockedSlots[shopIndex]) {
                    canvas.drawAnimAt(graphics, canvas.effectSlots, shopLayout[6], shopLayout[7], 15, -1);
                }
                if (hudLines != null) {
                    for (int i = 0; i < hudLines.length; i++) {
                        canvas.drawTextLine(graphics, hudLines[i], shopLayout[8], shopLayout[9] + i * canvas.lineHeight, 0, 0, 0, 0);
                    }
                }
                graphics.setColor(16580389);
                graphics.drawString(new StringBuffer().append("").append(resources[2]).toString(), shopLayout[12], shopLayout[13], 24);
                if (messageVisible) {
                    canvas.drawTextAt(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 40, messageText, 17, 3, 5685475, 0);
                    if (canvas.tick - messageTick > 10) {
                        messageVisible = false;
                    }
                }
                if (confirmPending) {
                    drawDialog(graphics);
                    return;
                }
                break;
            }
            case 7:
                canvas.drawBackground(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, canvas.framePack, 1, 13144136, 0, 0, 0);
                canvas.drawAnimAt(graphics, canvas.effectSlots, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 9, 2);
                return;
            default:
                break;
        }
    }

    /**
     * Reads or writes the flag of script index on map mapId, using the current map when mapId is
     * negative. A map without flags gets countScripts + 1 entries, all 1. Returns 8 for a missing
     * map or index, and runScript does not run a script with a variant above 7. A write returns 0.
     */
    final byte scriptFlag(int mapId, int index, int value, boolean set) {
        if (mapId < 0) {
            mapId = stateValue(2, 0, false);
        }
        byte[] flags;
        if ((flags = mapFlags[mapId]) == null) {
            int count;
            if ((count = canvas.countScripts(mapId, this)) > 0) {
                mapFlags[mapId] = new byte[count + 1];
                if (mapExtra[mapId] == null) {
                    mapExtra[mapId] = new short[count + 1];
                }
                for (int i = 0; i < mapFlags[mapId].length; i++) {
                    mapFlags[mapId][i] = 1;
                }
                flags = mapFlags[mapId];
            } else {
                flags = null;
            }
        }
        if (flags != null && index >= 0 && index < flags.length) {
            if (set) {
                flags[index] = (byte) value;
                return 0;
            }
            return flags[index];
        }
        return 8;
    }

    /**
     * Slots 0-3 are bytes of stats[1]: 0 the mode, 1 the variant used by startStep, 2 the map id.
     * Slots 4 and 5 are halves of stats[2]. Java takes int shift distances mod 32, so slot 4's
     * shift of 64 acts as 0 (bits 0-15) and slot 5's 80 as 16 (bits 16-31). Written values are not
     * masked, so callers must keep byte slots within 0-255.
     */
    final int stateValue(int slot, int value, boolean set) {
        int result = 0;
        if (set) {
            // Writing slot 0 records the mode being left in previousMode, except when the mode being
            // left is 13. When a script run ends, the world therefore returns to the mode it had
            // before the script started, not to 13 itself.
            if (slot == 0 && stateValue(slot, 0, false) != 13) {
                previousMode = stateValue(slot, 0, false);
            }
            // slots below 4 are packed as bytes, the others as 16-bit values
            if (slot < 4) {
                int shift = slot << 3;
                stats[1] &= ~(255 << shift);
                stats[1] |= value << shift;
            } else {
                int shift = slot << 4;
                stats[2] &= ~(65535 << shift);
                stats[2] |= value << shift;
            }
        } else if (slot < 4) {
            result = stats[1] >> (slot << 3) & 0xff;
        } else {
            result = stats[2] >> (slot << 4) & 0xffff;
        }
        return result;
    }

    /**
     * Draws two arrows that move apart and back. In each run of ten frames the offset grows on
     * frames 6-9 and shrinks toward 0 on frames 0-5.
     */
    private void drawCursorArrows(Graphics graphics, int leftX, int leftY, int rightX, int rightY) {
        int x = leftX - canvas.frameWidth(canvas.effectSlots, 9, 4);
        wobbleCounter++;
        if (wobbleCounter % 10 > 5) {
            wobbleOffset++;
        } else if (wobbleOffset > 0) {
            wobbleOffset--;
        }
        canvas.drawAnimAt(graphics, canvas.effectSlots, x + wobbleOffset, leftY, 9, 4);
        canvas.drawAnimAt(graphics, canvas.effectSlots, rightX - wobbleOffset, rightY, 9, 5);
    }

    /**
     * Moves the camera centre up to args[0] pixels per axis toward (args[1], args[2]) and rebuilds
     * the draw list. On arrival, finishStep passes the command; otherwise the text state resumes
     * with args[0] cleared.
     */
    private void panCamera(Spawn task, boolean finishStep) {
        if (cameraState[12] > task.args[1]) {
            cameraState[12] -= task.args[0];
            if (cameraState[12] < task.args[1]) {
                cameraState[12] = (short) task.args[1];
            }
        }
        if (cameraState[12] < task.args[1]) {
            cameraState[12] += task.args[0];
            if (cameraState[12] > task.args[1]) {
                cameraState[12] = (short) task.args[1];
            }
        }
        if (cameraState[13] > task.args[2]) {
            cameraState[13] -= task.args[0];
            if (cameraState[13] < task.args[2]) {
                cameraState[13] = (short) task.args[2];
            }
        }
        if (cameraState[13] < task.args[2]) {
            cameraState[13] += task.args[0];
            if (cameraState[13] > task.args[2]) {
                cameraState[13] = (short) task.args[2];
            }
        }
        centerCamera(cameraState[12], cameraState[13], false, true);
        redrawFlags = 3;
        if (redrawFlags != 0) {
            sprites.removeAllElements();
            addToDrawList(player);
            for (int i = 0; i < enemies.size(); i++) {
                addToDrawList((Sprite) enemies.elementAt(i));
            }
            for (int i = 0; i < effects.size(); i++) {
                addToDrawList((Sprite) effects.elementAt(i));
            }
        }
        if (task.args[1] == cameraState[12] && task.args[2] == cameraState[13]) {
            if (finishStep) {
                task.state = 0;
                task.pc++;
                overlayMode = 0;
                return;
            }
            task.args[0] = 0;
            task.state = 1;
            overlayMode = 0;
        }
    }

    /**
     * Plays a pack's frames on a channel, advancing one frame every delay calls. With once set, it
     * returns true on reaching the last frame and resets all three channels. A five-frame pack
     * with delay 2 reaches frame 4 on the seventh call.
     */
    private boolean playAnim(Graphics graphics, Vector anim, int x, int y, int delay, boolean once, int channel) {
        if (anim != null) {
            int length = ((short[]) anim.elementAt(1)).length;
            if (once && channelFrames[channel] == length - 1) {
                channelTicks = new int[3];
                channelFrames = new int[3];
                return true;
            }
            if (channelTicks[channel] % delay == 0) {
                channelFrames[channel] = channelFrames[channel] + 1 < length ? channelFrames[channel] + 1 : 0;
            }
            canvas.drawAnimAt(graphics, anim, x, y, channelFrames[channel], -1);
            channelTicks[channel]++;
            if (channelTicks[channel] > 300) {
                channelTicks[channel] = 0;
            }
            if (once && channelFrames[channel] == length - 1) {
                channelTicks = new int[3];
                channelFrames = new int[3];
                return true;
            }
        }
        return false;
    }

    /**
     * Called with begin true before drawing, it shifts by (shakeX, shakeY) on even ticks and back
     * on odd ones, counting down shakeCount on even ticks. With begin false, it removes any
     * translation. A count of 3 ends on the fifth call.
     */
    public final void applyShake(Graphics graphics, boolean begin) {
        if (!shaking) {
            return;
        }
        if (begin) {
            if (shakeTick % 2 == 0) {
                if (shakeDecay) {
                    shakeCount--;
                    if (shakeCount <= 0) {
                        shakeCount = 0;
                        shakeDecay = false;
                        shaking = false;
                    }
                }
                graphics.translate(shakeX, shakeY);
            } else {
                graphics.translate(-shakeX, -shakeY);
            }
            shakeTick++;
            return;
        }
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    /**
     * Fires skill code skillId, which uses skill row skillId - 4. Code 10 needs a type-50 sprite
     * in view; code 7 needs one above type 40 other than 47, 48, 50 and 55. Otherwise it pays the
     * price in points, restarts the cooldown timer and marks the skill active, or shows the
     * cooldown or price message.
     */
    private void useSkill(int skillId) {
        if (skillId == -1) {
            return;
        }
        if (skillId == 10) {
            boolean found = false;
            for (int i = 0; i < sprites.size() && sprites.size() >= 2; i++) {
                int typeId;
                if ((typeId = ((Sprite) sprites.elementAt(i)).getTypeId()) > 40 && typeId == 50) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                messageVisible = true;
                messageText = canvas.getText(6, 10);
                messageTick = canvas.tick;
                return;
            }
        }
        if (skillId == 7) {
            boolean found = false;
            for (int i = 0; i < sprites.size() && sprites.size() >= 2; i++) {
                int typeId;
                if ((typeId = ((Sprite) sprites.elementAt(i)).getTypeId()) > 40 && typeId != 50 && typeId != 47 && typeId != 48
                        && typeId != 55) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                messageVisible = true;
                messageText = canvas.getText(6, 11);
                messageTick = canvas.tick;
                return;
            }
        }
        if (resources[0] >= itemStats[skillId - 4][0]) {
            if (Timers.elapsed(skillId - 4) >= itemStats[skillId - 4][4] * 1000) {
                resources[0] -= itemStats[skillId - 4][0];
                Timers.reset(skillId - 4);
                skillActive[skillId - 4] = true;
                switch (skillId) {
                    case 4:
                        // Code 4 drops effect 20 at the view's centre. Code 5 puts effect 23 at
                        // the left edge of each lane, with skill row 1's power.
                        spawnEffect(20, 4, 0, -cameraState[6] + (GameCanvas.screenWidth >> 1), -cameraState[7] + (GameCanvas.screenHeight >> 1), 0, true);
                        return;
                    case 5:
                        spawnEffect(23, 5, 0, -cameraState[6], spawnSlots[0][1] * tileSize[1] + tileSize[1] / 2, itemStats[1][3], true);
                        spawnEffect(23, 5, 0, -cameraState[6], spawnSlots[1][1] * tileSize[1] + tileSize[1] / 2, itemStats[1][3], true);
                        spawnEffect(23, 5, 0, -cameraState[6], spawnSlots[2][1] * tileSize[1] + tileSize[1] / 2, itemStats[1][3], true);
                        spawnEffect(23, 5, 0, -cameraState[6], spawnSlots[3][1] * tileSize[1] + tileSize[1] / 2, itemStats[1][3], true);
                        spawnEffect(23, 5, 0, -cameraState[6], spawnSlots[4][1] * tileSize[1] + tileSize[1] / 2, itemStats[1][3], true);
                        return;
                    case 6: {
                        boolean hit = false;
                        // Code 6 strikes each live sprite of type 1-19 in view, or a random spot
                        // in a random lane when none is found.
                        for (int i = 0; i < sprites.size() && sprites.size() >= 2; i++) {
                            Sprite sprite;
                            if ((sprite = (Sprite) sprites.elementAt(i)).getTypeId() < 20 && sprite.getTypeId() != 0 && !sprite.dead) {
                                hit = true;
                                spawnEffect(24, 6, 0, sprite.position[0], sprite.position[1], 0, true);
                            }
                        }
                        if (!hit) {
                            spawnEffect(24, 6, 0, -cameraState[6] + 80 + randomInt(70),
                                    spawnSlots[randomInt(5)][1] * tileSize[1] + tileSize[1] / 2, 0, true);
                        }
                        break;
                    }
                    case 7:
                    case 10:
                        return;
                    case 8:
                        // Code 8 raises units to level 1 until update ends the active time; code 9
                        // shows a bubble and starts action 9.
                        for (int i = 0; i < enemies.size(); i++) {
                            Sprite sprite;
                            if ((sprite = (Sprite) enemies.elementAt(i)).getTypeId() < 40 && sprite.getTypeId() > 0) {
                                sprite.level = 1;
                                sprite.effectType = 1;
                                sprite.setAction(sprite.stats[8], sprite.stats[9]);
                            }
                        }
                        return;
                    case 9:
                        for (int i = 0; i < enemies.size(); i++) {
                            Sprite sprite;
                            if ((sprite = (Sprite) enemies.elementAt(i)).getTypeId() < 40 && sprite.getTypeId() > 0) {
                                sprite.showBubble = true;
                                sprite.setAction(sprite.stats[8], 9);
                            }
                        }
                        return;
                    default:
                        break;
                }
                return;
            }
            messageVisible = true;
            messageText = canvas.getText(6, 2);
            messageTick = canvas.tick;
            return;
        }
        messageVisible = true;
        messageText = canvas.getText(6, 3);
        messageTick = canvas.tick;
    }

    /**
     * Creates an Obstacle of type typeId at map pixel (x, y) and adds it to effects and the draw
     * list. When no sprite has that type, typeId itself is used as the sprite index.
     */
    private Sprite spawnEffect(int typeId, int kind, int layer, int x, int y, int power, boolean fromSkill) {
        int spriteIndex = typeId;
        for (int i = 0; i < tileSets[1].length; i++) {
            if ((GameCanvas.spriteIds[tileSets[1][i]] >> 4 & 0x3f) == typeId) {
                spriteIndex = tileSets[1][i];
                break;
            }
        }
        Sprite effect;
        ((Obstacle) (effect = new Obstacle(canvas.activeWorld, 0, 0, true, null))).setMode(kind, power);
        effect.setPosition(x, y, spriteIndex, 0, 2, false);
        effect.setAction(0, 0);
        effects.addElement(effect);
        addToDrawList(effect);
        return effect;
    }

    /**
     * Switches screenState and prepares the new screen: 3 loads the pause menu items, 4 the first
     * help description, and 6 resets the shop and loads its first description.
     */
    final void setScreen(int screen) {
        screenState = screen;
        menuRow = 0;
        if (screenState == 3) {
            canvas.pauseMenuItems = canvas.splitLines(GameCanvas.scriptTexts[1]);
            menuRow = 0;
            menuScroll = 0;
        }
        if (screen == 4) {
            menuRow = 0;
            menuScroll = 0;
            if (useAltMenu) {
                String[] texts = {""};
                GameCanvas.readField(canvas.helpTable, menuRow, 0, 0, texts, false);
                hudLines = canvas.wrapByWidth(texts[0], '|', panelLayout[10] - panelLayout[8]);
            } else {
                String[] texts = {""};
                GameCanvas.readField(canvas.helpTable, menuRow + 14, 0, 0, texts, false);
                hudLines = canvas.wrapByWidth(texts[0], '|', panelLayout[10] - panelLayout[8]);
            }
        }
        if (screen == 6) {
            channelTicks = new int[3];
            channelFrames = new int[3];
            shopIndex = 0;
            scrollOffset = 0;
            String[] texts = {""};
            GameCanvas.readField(canvas.shopTable, 0, 3, 0, texts, false);
            hudLines = canvas.wrapByWidth(texts[0], '|', shopLayout[10] - shopLayout[8]);
        }
    }

    /**
     * setColor keeps the low 24 bits, so -1 paints white.
     */
    public final void clearScreen(Graphics graphics) {
        graphics.setColor(-1);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        needsClear = false;
    }

    /**
     * Covers the rectangle with shade tiles, rounding the tile count up. A 15 by 23 area takes one
     * tile, and the clip trims it.
     */
    private void drawShade(Graphics graphics, int x, int y, int width, int height) {
        int cols;
        if (width % 24 == 0) {
            cols = width / 24;
        } else {
            cols = width / 24 + 1;
        }
        int rows;
        if (height % 24 == 0) {
            rows = height / 24;
        } else {
            rows = height / 24 + 1;
        }
        graphics.setClip(x, y, width, height);
        for (int i = 0; i < rows * cols; i++) {
            graphics.drawImage(shadeImage, x + i % cols * 24, y + i % rows * 24, 0);
        }
    }

    /**
     * Enters mapId with the camera on cell (col, row), empties the action queue, resumes the
     * player's timers and rebuilds the draw list.
     */
    private void changeMap(int mapId, int col, int row, int entry) {
        if (stateValue(0, 0, false) > 0) {
            fromSave = false;
        }
        needsReload = true;
        busy = false;
        Player2.menuOpen = false;
        enterMap(mapId, col);
        centerCamera(col, row, true, true);
        sprites.removeAllElements();
        addToDrawList(player);
        redrawFlags = 3;
        player.resumeTimers();
        actions.removeAllElements();
        for (int slot = 4; slot <= 5; slot++) {
            int remaining;
            if ((remaining = stateValue(slot, 0, false)) > 0) {
                remaining--;
                stateValue(slot, remaining, true);
                if (remaining <= 0) {
                    startStep(8, slot == 5);
                }
            }
        }
        if (redrawFlags != 0 && (redrawFlags & 2) != 0) {
            sprites.removeAllElements();
            addToDrawList(player);
            for (int i = 0; i < enemies.size(); i++) {
                addToDrawList((Sprite) enemies.elementAt(i));
            }
            for (int i = 0; i < effects.size(); i++) {
                addToDrawList((Sprite) effects.elementAt(i));
            }
            for (int i = 0; i < pending.size(); i++) {
                addToDrawList((Sprite) pending.elementAt(i));
            }
        }
    }
}
