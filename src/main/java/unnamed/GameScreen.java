/*
 * Runs an isometric, turn-based tactics game on a Nokia full-screen canvas: menus, map drawing,
 * cursor and unit control, breadth-first pathing, a depth-first enemy planner, scripted map
 * triggers, RecordStore saves and an HTTP-polled online mode. The constructor shows the canvas and
 * hands itself to callSerially, so run paces frames at about 100 ms, repeats held keys, repaints
 * and queues itself again. paint loads assets once, plays the splash, then under the object lock
 * advances moves, timers and triggers before drawing, while keyPressed routes each key by the
 * numeric state field. Static mode (0 local, 1 online), busy and the redrawMap/redrawOverlay flags
 * are the main shared state.
 */
package unnamed;

import Main.GameMidlet;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * While set, keyPressed drops keys in every state except menus (0), the end screen (8) and the
     * local enemy phase (state 6 with mode 0). showIndicator sets it for the move marker; marker
     * expiry, damage-text expiry, finished walks and loads clear it.
     */
    public static boolean busy;
    /**
     * While true, paint skips enemy processing and trigger checks; paint clears it once
     * lastRepaintTime is more than 3000 ms old.
     */
    public boolean dirty;
    public long lastRepaintTime;
    public Display display;
    public GameMidlet midlet;
    /**
     * Raw code of the last pressed key; run replays it through keyPressed for auto-repeat.
     */
    private int lastKey;
    /**
     * keyPressed's repeat test holdCount - keyHoldStart > 0 holds once paint has run while the key
     * is down, because paint copies holdCount here and then increments it.
     */
    public int keyHoldStart;
    /**
     * Painted frames since the key went down; run repeats only after more than three.
     */
    private int holdCount;
    /**
     * True between a press and keyReleased; cleared early when a walk is stopped or finished so
     * the same press does not repeat.
     */
    private boolean keyHeld;
    /**
     * Time of the first press of a hold; run waits 500 ms after it before repeating.
     */
    private long keyDownTime;
    /**
     * Text-entry screen that online menu entries show in place of this canvas.
     */
    private NameBox nameBox;
    /**
     * Start time of the current splash image; each image stays at least 2000 ms.
     */
    private long lastFrameTime;
    /**
     * True while the splash sequence runs; paint draws nothing else until it clears.
     */
    public boolean splash;
    /**
     * 0 while the first splash image shows, 1 once the second is due.
     */
    public int splashStep;
    /**
     * Set after the second splash image is drawn; the next paint then runs the one-time asset
     * setup.
     */
    public boolean introDone;
    /**
     * Start time of the current animated-move phase, compared in advanceMove against moveDelay or
     * a fixed 500 ms.
     */
    public long phaseStart;
    /**
     * Delay in ms before an announced enemy or remote action is carried out in moveState 2.
     */
    public long moveDelay;
    /**
     * Keys arriving within 100 ms of the last handled one are dropped, after the sound and
     * code-digit handling has already run.
     */
    public long lastKeyTime;
    /**
     * Phase of an animated action in the other side's turn: 5 announce, 2 wait then act, 0 wait
     * for the move marker, 1 walk one step, 3 ready for the next action.
     */
    public int moveState;
    /**
     * Set once paint has loaded every sprite sheet; keyPressed and keyReleased ignore keys until
     * then.
     */
    public boolean initialized;
    /**
     * 1 when the cursor is on a tile the current kind-4 order can reach; drawScreen then draws
     * previewImage and the preview numbers.
     */
    public int hoverState;
    /**
     * In the local enemy phase, true makes the camera follow visible enemies and animate their
     * actions; right soft or # clears it so the rest resolve instantly, and paint then shows a
     * two-line notice.
     */
    public boolean autoMove;
    /**
     * Frames drawn since the player ended a local turn; processMoves waits until it exceeds 1.
     */
    private int frameCount;
    /**
     * Unit, target and step of a move received in online reply 11/2, played out by advanceMove
     * from paint; pollServer waits until that finishes.
     */
    public MapBasicObject moveUnit;
    public Point moveTarget;
    public int moveStepIndex;
    /**
     * Set by menu 30's left action; the next reply 7 clears it instead of sending request 13.
     */
    public boolean pendingNotice;
    /**
     * Set by every request 12; reply 3 opens list menu 25 only while it is true.
     */
    public boolean saveRequested;
    public boolean loadRequested;
    /**
     * -1 until a kind-7 trigger is checked, then that trigger's turn count; while positive
     * drawScreen shows turn/limit at the top.
     */
    private int triggerLimit;
    /**
     * Numbers shown beside previewImage; both stay -1 unless the cursor is on a reachable enemy,
     * and both must be positive to be drawn.
     */
    public int previewMin;
    public int previewMax;
    /**
     * Last four digits pressed in menus, oldest first; sized from a four-character string, so it
     * holds four digits.
     */
    private int[] cheatBuffer = new int["3111".length()];
    /**
     * Time run last woke; used to hold the loop to one pass per 100 ms.
     */
    private long lastTick;
    /**
     * Screen state: 0 menu, 1 and 2 map control, 3 unit stats, 4 the selected unit's own order
     * list, 5 orders lying on the unit's cell, 6 the other side's turn, 8 end screen.
     */
    public int state;
    /**
     * showMenu restores the previous main-menu selection unless this holds -10.
     */
    public int lastSelected;
    /**
     * Position of selectedUnit in selectableUnits, used for stats paging and for cycling with
     * right soft.
     */
    public int selectedIndex;
    /**
     * Scratch list refilled by countOrdersAt; state 5 pages through it with orderIndex and
     * selectedOrder.
     */
    public Vector orderQueue;
    public int orderIndex;
    public MapObject selectedOrder;
    /**
     * End-screen variant: 1 draws a single line, any other value two lines.
     */
    public int endState;
    /**
     * Each marker's timer rises by 25 per tick to 100, so a marker lasts four ticks; the position
     * and offset place its sprite above a cell.
     */
    public int moveMarkerTime;
    public Point moveMarkerPos;
    public Point moveMarkerOffset;
    public Point hitMarkerPos;
    public int hitMarkerTime;
    public boolean attackMarker;
    public boolean moveMarker;
    public boolean hitMarker;
    public int attackMarkerTime;
    public Point attackMarkerPos;
    public Point attackMarkerOffset;
    /**
     * 0 for local play, 1 online; readState reply 10 sets 1 and resetSession sets 0.
     */
    public static int mode;
    /**
     * 0 to 2, chosen in menu 18 or read from a save; it scales the heal figure in
     * showOrderDetails, and any non-zero value lets enemies pick targets without line of sight.
     */
    public static int difficulty;
    /**
     * Save-slot tables filled by GameMidlet.loadSaveSlots; showMenu 11 and 12 copy names, lock
     * state (flag 1) and slot codes into the visible list.
     */
    public static String[] saveSlotNames;
    public static byte[] saveSlotFlags;
    public static byte[] saveSlotCodes;
    public static boolean[] saveSlotLocked;
    public static byte[] saveSlotNumbers;
    /**
     * When true the load menu (12) also lists slot 0, the slot the end-turn autosave writes.
     */
    public static boolean hideFirstSave;
    /**
     * Labels of the current menu; for server lists the parallel item arrays are drawn instead and
     * only menuCount comes from resetList.
     */
    public String[] menuItems;
    public String menuTitle;
    /**
     * Menu shown in state 0; ids below 21 go through handleSoftKey, 21 and above through
     * handleMenuAction.
     */
    public int menuId;
    /**
     * Set by the end-turn autosave; adds the resume entry to the main menu.
     */
    public boolean showLoad;
    /**
     * Gap below the menu title: 5/4 of the large monospace font height.
     */
    public int rowHeight;
    /**
     * Selected row; always within the drawn window menuScroll..visibleRows-1.
     */
    public int menuSelected;
    public int lastMenuSelected;
    /**
     * False makes up/down page text screens three rows at a time instead of moving a selection.
     */
    public boolean menuSelectable;
    public int menuCount;
    /**
     * Small monospace font height, the spacing of list rows.
     */
    public int lineHeight;
    /**
     * menuScroll is the first drawn row and visibleRows is one past the last, an end index rather
     * than a count, so visibleRows - menuScroll rows are shown.
     */
    public int menuScroll;
    public int visibleRows;
    /**
     * Pixel height available for rows below the title and above the soft-key labels.
     */
    public int listHeight;
    /**
     * Rows that fit in listHeight, one fewer on the in-game profile menu, which draws an extra
     * header line.
     */
    public int maxRows;
    /**
     * 5/4 of the medium font height, fixed in the static block.
     */
    public static final int titleHeight;
    /**
     * Set by requests that wait for a reply; it blocks menu navigation and handleMenuAction and
     * makes the menu screen show a waiting notice, until showMenu or a new session id clears it.
     */
    public boolean suppressInput;
    /**
     * True while an online match is loaded; changes how menus 15 and 26 behave.
     */
    public boolean inGame;
    /**
     * Parallel arrays with room for 20 entries holding server lists; checkCount rejects a longer
     * list before any entry is written.
     */
    public int[] recordIds;
    public int[] itemIds;
    public short[] itemCur;
    public String[] itemNames;
    public String[] itemLabels;
    public short[] itemStack;
    public short[] itemSize;
    public short[] itemMax;
    /**
     * Profile fields from reply 4, shown as five rows of menu 26.
     */
    public int sessionKey;
    public int selectedId;
    public String playerName;
    public int rank;
    public String statusText;
    public int statA;
    public int statB;
    /**
     * Offer from reply 6, shown by menu 29; pendingId goes back with request 10.
     */
    public int pendingId;
    public String pendingName;
    public int pendingValue;
    /**
     * -1 until reply 2 fills it; menu 21 entry 1 then sends request 2 instead of opening the name
     * box.
     */
    public static int hostId;
    public static int hostSlots;
    public static int hostLevel;
    public static String hostName;
    /**
     * Soft-key captions drawn at the bottom; an empty centerLabel makes fire act as button 0 in
     * online menus.
     */
    public String rightLabel;
    public String centerLabel;
    public String leftLabel;
    /**
     * Scripted conditions of the current map, read by loadMap; their fired flags go into saves.
     */
    public Trigger[] triggers;
    /**
     * Indexed by a cell's low 9 bits (kind, variant, bit 4, height) and rebuilt by loadMap:
     * blocksPath stops walking, standable false stops sight in lineClear.
     */
    public static final boolean[] blocksPath;
    public static final boolean[] standable;
    /**
     * The shown loops read only the first four rows, the four straight neighbours.
     */
    public static final int[][] DIRECTIONS;
    /**
     * Packed cells indexed [x][y]; the bit layout is described at kindOf.
     */
    public short[][] mapCells;
    /**
     * Breadth-first queues of byte coordinates, 2*(longer side+1) rows each; byte storage means
     * coordinates above 127 would wrap.
     */
    public byte[][] pathFrontier;
    public byte[][] pathNext;
    public int mapWidth;
    public int mapHeight;
    /**
     * Every unit of the map, living or dead; indices are stable until the next loadMap.
     */
    public MapBasicObject[] units;
    /**
     * Units whose selectable flag is set, in units order; rebuilt by refreshSelectable.
     */
    public Vector selectableUnits;
    /**
     * Every order object lying on or removed from the map; removed ones get position (-1,-1).
     */
    public Vector orders;
    /**
     * String-table id shown by menus 14 and 15; reset to startMessageId after the message is
     * dismissed.
     */
    public int messageId;
    public int startMessageId;
    /**
     * Per-cell breadth-first result: -2 blocked, -1 unreached, otherwise steps from the start
     * cell.
     */
    public byte[][] pathDist;
    /**
     * View offset in half-cell units, so cell x maps to 2x; savedCameraX/Y hold the view to return
     * to after detail screens and enemy turns.
     */
    public int cameraX;
    public int cameraY;
    public int savedCameraX;
    public int savedCameraY;
    /**
     * Cursor in half-cell units; only even values sit on a cell, and updateSelection and
     * handleTileTap ignore odd ones.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Screen point where the hover preview is drawn, refreshed by updateSelection.
     */
    public Point cursorScreen;
    public MapBasicObject selectedUnit;
    /**
     * Player unit currently walking its planned path, advanced by updateTimers one step every two
     * frames; null when nothing walks.
     */
    public MapBasicObject activeUnit;
    /**
     * Stops the walk after the step in progress.
     */
    public boolean cancelPending;
    /**
     * A game is in progress: loadMap sets it, wins, losses and resetSession clear it, and it gates
     * resume, saving and the code digits.
     */
    public boolean hasSave;
    /**
     * Flips every 15 turns locally or 30 online; selects the flag frame and is passed as 1 or 0
     * into hit calculations.
     */
    public boolean blink;
    /**
     * turnLimit at or below zero ends a local game as lost in tickUpdates; menu 18 starts it at 10
     * and kind-9 triggers can add to it.
     */
    public int turn;
    public int turnLimit;
    /**
     * redrawMap forces a full map redraw, redrawOverlay only the cursor layer; drawScreen clears
     * both after drawing.
     */
    public boolean redrawMap;
    public boolean redrawOverlay;
    /**
     * Text of the floating message box, shown for 5000 ms after messageTime.
     */
    public static String[] messageLines;
    public static boolean messageVisible;
    public static long messageTime;
    /**
     * Planner scratch: planChoice[0] holds the option per level, planChoice[1] the target index,
     * planCosts each level's score, bestPlanScore the best total so far.
     */
    public byte[][] planChoice;
    public int[] planCosts;
    public int bestPlanScore;
    /**
     * Planned position after the walk steps taken so far; line-of-sight and range checks start
     * from it.
     */
    private Point planCursor;
    private MapBasicObject planUnit;
    /**
     * Path toward the target being searched, ordered target first.
     */
    private Vector pathBuffer;
    /**
     * Current recursion depth of searchPlan.
     */
    private int planLevel;
    /**
     * Targets gathered for the planning unit; planDepth is the one whose path (slot planDepth+1)
     * is being searched.
     */
    public int nearCount;
    public int planDepth;
    /**
     * enemyIndex is the next unit tickEnemies examines, enemyUnit the one acting, planFound
     * whether it has an accepted attack plan.
     */
    public int enemyIndex;
    public MapBasicObject enemyUnit;
    public boolean planFound;
    /**
     * Index into GameMidlet.saveIds of the current map; saved first so a load reopens the same
     * map.
     */
    public int saveSlot;
    /**
     * Up to 100 on-screen cell offsets and their screen positions, built once by drawLayer because
     * the screen size is fixed.
     */
    private short[][] spriteCells;
    private short[][] spriteCoords;
    private boolean needSpriteCache;
    private int spriteCount;
    /**
     * Message box geometry; the constructor sizes it from the font, showMessage re-centres it and
     * resizes it per message.
     */
    public static int boxX = 20;
    public static int boxY = 100;
    public static int boxW = 50;
    public static int boxH = 50;
    public static int lineH = 10;
    /**
     * Fixed at 128 by the constructor; every layout formula uses these.
     */
    public static int screenW;
    public static int screenH;
    /**
     * Toggled by code 1317; when false no fog is drawn and fogged cells show their contents.
     */
    public static boolean showFog = true;
    /**
     * When true drawScreen keeps both redraw flags set, so every frame is a full redraw.
     */
    public static boolean forceRedrawAll = false;
    public SpriteSheet[] spriteSheet;
    /**
     * Sheets for kind-3 cells; entry 2 is the same object as spriteSheet[5].
     */
    public SpriteSheet[] terrainSheets;
    public SpriteSheet[] orderIcons;
    public SpriteSheet unitSheet;
    public SpriteSheet healthBar;
    public SpriteSheet markerSheet;
    public SpriteSheet countSheet;
    public SpriteSheet flagSheet;
    public Image tileImage;
    public static Image splashEnd;
    public static Image splashStart;
    public SpriteSheet arrowSheet;
    public SpriteSheet targetSheet;
    public SpriteSheet statusSheet;
    public Image previewImage;
    public Image selectImage;
    /**
     * Visible columns and rows of cells, both 9 on the 128 px screen.
     */
    public static int viewCols;
    public static int viewRows;
    /**
     * Reused scratch points for coordinate conversion during drawing.
     */
    private Point screenPos;
    private Point cursorPos;
    private Point isoPos;
    public static int charWidth;
    /**
     * Pixel backups: mapBuffer holds 36x20 pixels under the cursor diamond, minimapBuffer 24x24
     * under the preview numbers; syncPixels fills them and drawScreen restores them.
     */
    private Point mapViewOrigin;
    private Point mapViewSize;
    private short[] mapBuffer;
    private Point minimapOrigin;
    private Point minimapSize;
    private short[] minimapBuffer;
    /**
     * Label/value rows of the stats and order screens; addDetail leaves the last row of the array
     * unused.
     */
    public static String[][] detailRows;
    /**
     * Rows filled so far; detailRowH is their spacing in pixels.
     */
    public int detailCount;
    public int detailRowH;
    public SpriteSheet detailIcon;
    /**
     * detailIcon frame drawn at the top of the order screens.
     */
    public int iconFrame;
    /**
     * First and one-past-last row drawn; listBottom is the pixel height available and pageSize the
     * rows fitting in it.
     */
    public int pageStart;
    public int pageEnd;
    public int listBottom;
    public int pageSize;
    public String detailTitle;
    public String detailSubtitle;
    /**
     * Whether the previous/next arrows are drawn lit.
     */
    private boolean canPrev;
    private boolean canNext;
    /**
     * Draws key hints 1 and 3 beside the strength and agility rows while upgrade points remain.
     */
    private boolean showDigits;
    /**
     * When true, drawScreen builds the detail rows before drawing the next detail frame.
     */
    private boolean needsDetail;
    /**
     * Requests are written through sendStream into sendBuffer; pollServer posts the bytes and
     * resets the buffer, and sendPending tells both sides a batch is waiting.
     */
    private ByteArrayOutputStream sendBuffer;
    private DataWriter sendStream;
    /**
     * -1 before the first reply; pollServer adopts the id the server returns.
     */
    private long sessionId;
    /**
     * pollServer waits on it while a remote move plays out; wakeSender releases it.
     */
    private Object sendLock;
    public boolean awaitingReply;
    public boolean sendPending;
    public HttpConnection connection;
    /**
     * Request address taken from string-table entry 131 in the static block.
     */
    private static final String serverUrl;

    public GameScreen(GameMidlet midlet) {
        this.splashStep = 0;
        this.moveDelay = 500L;
        this.pendingNotice = false;
        this.saveRequested = false;
        this.loadRequested = false;
        this.triggerLimit = -1;
        this.orderQueue = new Vector(20);
        this.moveMarkerPos = new Point();
        this.moveMarkerOffset = new Point();
        this.hitMarkerPos = new Point();
        this.attackMarkerPos = new Point();
        this.attackMarkerOffset = new Point();
        this.showLoad = false;
        // Large monospace font; the gap between the menu title and the first row.
        this.rowHeight = Font.getFont(32, 0, 16).getHeight() * 5 / 4;
        this.menuSelected = 0;
        this.lastMenuSelected = 0;
        this.menuSelectable = true;
        this.lineHeight = Font.getFont(32, 0, 8).getHeight();
        this.suppressInput = false;
        this.inGame = false;
        this.recordIds = new int[20];
        this.itemIds = new int[20];
        this.itemCur = new short[20];
        this.itemNames = new String[20];
        this.itemLabels = new String[20];
        this.itemStack = new short[20];
        this.itemSize = new short[20];
        this.itemMax = new short[20];
        this.rightLabel = "";
        this.centerLabel = "";
        this.leftLabel = "";
        this.activeUnit = null;
        this.cancelPending = false;
        this.hasSave = false;
        this.blink = false;
        this.redrawMap = true;
        this.redrawOverlay = true;
        this.planChoice = new byte[2][10];
        this.planCosts = new int[10];
        this.planCursor = new Point();
        this.spriteCells = new short[100][2];
        this.spriteCoords = new short[100][2];
        this.needSpriteCache = true;
        this.screenPos = new Point(0, 0);
        this.cursorPos = new Point(0, 0);
        this.isoPos = new Point(0, 0);
        this.mapViewOrigin = new Point();
        this.mapViewSize = new Point(36, 20);
        this.mapBuffer = new short[this.mapViewSize.x * this.mapViewSize.y];
        this.minimapOrigin = new Point();
        this.minimapSize = new Point(24, 24);
        this.minimapBuffer = new short[this.minimapSize.x * this.minimapSize.y];
        this.pageStart = 0;
        this.pageEnd = 10;
        this.detailTitle = "";
        this.detailSubtitle = "";
        this.canPrev = false;
        this.canNext = false;
        this.needsDetail = true;
        this.sessionId = -1L;
        this.sendLock = new Object();
        this.sendPending = false;
        this.connection = null;
        this.sendBuffer = new ByteArrayOutputStream(100);
        this.sendStream = new DataWriter(this.sendBuffer);
        // Starts the first splash image's 2000 ms timer.
        this.lastFrameTime = System.currentTimeMillis();
        this.splash = true;
        this.introDone = false;
        this.keyHeld = false;
        this.initialized = false;
        this.hoverState = 0;
        // Layout assumes a fixed 128x128 screen from here on.
        GameScreen.screenW = 128;
        GameScreen.screenH = 128;
        // For a 12 px small font: lineH 10, boxH 41, boxY 128-41-10 = 77, boxW 128-20 = 108.
        GameScreen.lineH = Font.getFont(32, 0, 8).getHeight() * 90 / 100;
        GameScreen.boxX = 10;
        GameScreen.boxH = GameScreen.lineH * 410 / 100;
        GameScreen.boxY = GameScreen.screenH - GameScreen.boxH - 10;
        GameScreen.boxW = GameScreen.screenW - GameScreen.boxX * 2;
        GameScreen.charWidth = Font.getFont(32, 0, 8).stringWidth("W");
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        // Both splash steps use image 232.
        GameScreen.splashEnd = GameMidlet.getImage(232);
        GameScreen.splashStart = GameMidlet.getImage(232);
        // callSerially starts the frame loop; run queues itself again every pass.
        this.display.setCurrent(this);
        this.display.callSerially(this);
    }

    /**
     * One frame of the main loop; it runs on the UI thread through callSerially, so it never
     * overlaps key events.
     */
    public final void run() {
        long now;
        // Keeps passes at least 100 ms apart: if the last tick was 40 ms ago the loop sleeps 60
        // ms.
        if ((now = System.currentTimeMillis()) - this.lastTick < 100L) {
            try {
                Thread.sleep(100L - (now - this.lastTick));
            } catch (Exception ex) {}
        }
        this.lastTick = System.currentTimeMillis();
        // Auto-repeat for map states only, once the key has been held through more than three
        // painted frames and 500 ms.
        if (this.keyHeld && (this.state == 1 || this.state == 2) && this.holdCount > 3 && this.keyDownTime + 500L < System.currentTimeMillis() && this.holdCount - this.keyHoldStart > 0) {
            this.keyPressed(this.lastKey);
        }
        // callSerially runs the next pass after pending repaints are served, so each pass draws
        // one frame.
        this.repaint();
        this.display.callSerially(this);
    }

    /**
     * Turns a key into an action: 1 up, 2 down, 3 left, 4 right, 5 to 8 the diagonal digits 3, 1,
     * 9 and 7, 9 select, 10 and 11 soft keys, 12 '0', 13 '*', 14 '#', -1 anything else. Game
     * actions are tried first, so a key that reports one never reaches the digit table.
     */
    private int mapKeyToAction(int keyCode) {
        // Canvas game actions UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
        switch (this.getGameAction(keyCode)) {
            case 1:
                return 1;
            case 2:
                return 3;
            case 5:
                return 4;
            case 6:
                return 2;
            case 8:
                return 9;
            default:
                switch (keyCode) {
                    // -7, -6 and -5 are FullCanvas soft keys 2, 1 and 3; 35, 42 and 48 to 57 are
                    // '#', '*' and the digits.
                    case -7:
                        return 11;
                    case -6:
                        return 10;
                    case -5:
                        return 9;
                    case 35:
                        return 14;
                    case 42:
                        return 13;
                    case 48:
                        return 12;
                    case 49:
                        return 6;
                    case 50:
                        return 1;
                    case 51:
                        return 5;
                    case 52:
                        return 3;
                    case 53:
                        return 9;
                    case 54:
                        return 4;
                    case 55:
                        return 8;
                    case 56:
                        return 2;
                    case 57:
                        return 7;
                    default:
                        return -1;
                }
        }
    }

    /**
     * Routes a key by state: walk interruption first, then the busy gate, sounds and message
     * dismissal, code digits, a 100 ms debounce, and finally per-state handling of menus, map,
     * stats, order lists and the enemy turn.
     */
    public final void keyPressed(int keyCode) {
        // Ignored until assets are loaded and while GameMidlet.loading, which loadGame sets.
        if (this.initialized && !GameMidlet.loading) {
            this.lastKey = keyCode;
            int action = this.mapKeyToAction(this.lastKey);
            // While a player walk runs, select and left soft stop it after the current step and
            // right soft finishes it at once; other keys fall through.
            if (this.activeUnit != null && (this.state == 1 || this.state == 2)) {
                if (action == 9 || action == 10) {
                    this.cancelPending = true;
                    this.keyHeld = false;
                    return;
                }
                if (action == 11) {
                    // skip the walking animation: finish every remaining step at once
                    while (this.activeUnit != null) {
                        this.finishMove(this.activeUnit, true);
                        this.updateFog(false);
                        // Same end-of-walk steps as updateTimers: report the final cell online,
                        // reset the animation, re-apply the state's labels and release busy.
                        if (!this.activeUnit.stepPath(0, true, true)) {
                            this.clearFlags();
                            this.resetFogFlags();
                            if (GameScreen.mode == 1) {
                                this.sendMove(2, this.activeUnit, this.activeUnit.pos, this.activeUnit.endStep);
                            }
                            this.activeUnit.progress = 0;
                            this.activeUnit.animFrame = 0;
                            this.activeUnit = null;
                            this.setState(this.state);
                            GameScreen.busy = false;
                        }
                    }
                    this.keyHeld = false;
                    return;
                }
            }
            // While busy, keys are dropped except in menus, on the end screen and in the local
            // enemy turn, where right soft must still reach autoMove.
            if (this.state != 0 && this.state != 8 && GameScreen.busy && (this.state != 6 || GameScreen.mode != 0)) {
                return;
            }
            // Direction actions 1 to 8 play one click sound, everything else another.
            if (action != 3 && action != 4 && action != 1 && action != 2 && action != 8 && action != 7 && action != 6 && action != 5) {
                GameMidlet.playSound(248, 1);
            } else {
                GameMidlet.playSound(247, 1);
            }
            // Any key closes the floating message and forces a full redraw to remove it.
            if (GameScreen.messageVisible) {
                GameScreen.messageVisible = false;
                this.redrawOverlay = true;
                this.redrawMap = true;
            }
            // Only the first press of a hold starts the repeat timing.
            if (!this.keyHeld) {
                this.holdCount = 0;
                this.keyDownTime = System.currentTimeMillis();
                this.keyHeld = true;
            }
            // Code digits are collected only in menus and before the debounce, so quickly typed
            // sequences still count.
            if (this.state == 0) {
                if (this.lastKey == 49) {
                    this.handleCheatCode(1);
                } else if (this.lastKey == 55) {
                    this.handleCheatCode(7);
                } else if (this.lastKey == 51) {
                    this.handleCheatCode(3);
                } else if (this.lastKey == 57) {
                    this.handleCheatCode(9);
                }
            }
            if (this.lastKeyTime + 100L > System.currentTimeMillis()) {
                return;
            }
            this.lastKeyTime = System.currentTimeMillis();
            // Any key on the end screen leaves it: back to the main menu locally, request 12
            // online.
            if (this.state == 8) {
                this.releaseSprites();
                if (GameScreen.mode == 0) {
                    this.showMenu(-1);
                    return;
                }
                this.sendRequest(12, 0, null, false, true);
                return;
            }
            // Left soft or '*' on the map opens the main menu.
            if ((action == 10 || action == 13) && (this.state == 1 || this.state == 2)) {
                this.releaseSprites();
                this.showMenu(-1);
                return;
            }
            // Detail screens scroll by one row; down stops once the remaining rows fit in
            // listBottom.
            if (this.state == 3 || this.state == 4 || this.state == 5) {
                if (action == 1) {
                    if (this.pageStart > 0) {
                        --this.pageStart;
                    }
                    this.clampPage();
                    return;
                }
                if (action == 2) {
                    if (this.pageStart < GameScreen.detailRows.length - 1 && this.pageHeight() > this.listBottom) {
                        ++this.pageStart;
                    }
                    this.clampPage();
                    return;
                }
                // From the order screens, right soft or '#' opens the stats screen for the
                // selected unit, first finding its index.
                if (this.state != 3 && (action == 14 || action == 11)) {
                    this.selectedIndex = 0;
                    for (int i = 0; i < this.selectableUnits.size(); ++i) {
                        if (this.selectedUnit.id == ((MapBasicObject) this.selectableUnits.elementAt(i)).id) {
                            this.selectedIndex = i;
                            break;
                        }
                    }
                    this.setState(3);
                    // options[optionIndex] enables hint messages on screen changes.
                    if (GameMidlet.options[GameMidlet.optionIndex]) {
                        this.showMessage(GameMidlet.getStrings(129), null, false);
                    }
                    this.openDetail();
                    return;
                }
            }
            switch (this.state) {
                case 0:
                    // Menus 19 and 9 are confirmation texts with no list to navigate.
                    if (action == 1) {
                        if (this.menuId != 19 && this.menuId != 9) {
                            this.moveMenuUp();
                            return;
                        }
                        break;
                    }
                    if (action == 2) {
                        if (this.menuId != 19 && this.menuId != 9) {
                            this.moveMenuDown();
                            return;
                        }
                        break;
                    }
                    // Fire goes through handleSoftKey for ids below 21; online menus use button 2
                    // only when a centre label is shown.
                    if (action == 9) {
                        if (this.menuId < 21) {
                            this.handleSoftKey(true);
                            return;
                        }
                        if ("".equals(this.centerLabel)) {
                            this.handleMenuAction(0);
                            return;
                        }
                        this.handleMenuAction(2);
                        return;
                    }
                    // Left soft or '*' also clears any partly typed code.
                    if (action != 14 && action != 11) {
                        if (action != 13 && action != 10) {
                            break;
                        }
                        this.clearCheatBuffer();
                        if (this.menuId < 21) {
                            this.handleSoftKey(false);
                            return;
                        }
                        this.handleMenuAction(1);
                        break;
                    }
                    if (this.menuId < 21) {
                        this.handleSoftKey(true);
                        return;
                    }
                    this.handleMenuAction(0);
                    return;
                case 1:
                case 2:
                    switch (this.mapKeyToAction(keyCode)) {
                        case 9:
                            this.handleTileTap();
                            return;
                        case 11:
                            // Right soft cycles to the next selectable unit, wrapping to the
                            // first, and centres on it.
                            for (int i = 0; i < this.selectableUnits.size(); ++i) {
                                if (((MapBasicObject) this.selectableUnits.elementAt(i)).id == this.selectedUnit.id) {
                                    this.selectedIndex = i;
                                    break;
                                }
                            }
                            if (this.selectedIndex < this.selectableUnits.size() - 1) {
                                ++this.selectedIndex;
                            } else {
                                this.selectedIndex = 0;
                            }
                            this.selectUnit((MapBasicObject) this.selectableUnits.elementAt(this.selectedIndex));
                            this.hasSelectable();
                            this.centerOn(this.selectedUnit.pos, true);
                            this.finishMoveAll();
                            return;
                        // '0' ends the player turn.
                        case 12:
                            this.activeUnit = null;
                            this.setState(6);
                            if (GameScreen.mode == 0) {
                                // Autosave into slot 0 with its flag cleared; showLoad adds the
                                // resume entry to the main menu.
                                GameMidlet.loadSaveSlots();
                                GameScreen.saveSlotFlags[0] = 0;
                                this.saveGame(0);
                                this.showLoad = true;
                                this.tickTurn();
                                this.phaseStart = System.currentTimeMillis();
                                // moveState 3 lets processMoves pick the first enemy action; every
                                // unit's moves are refilled and the enemy scan restarts at index
                                // 0.
                                this.moveState = 3;
                                this.savedCameraX = this.cameraX;
                                this.savedCameraY = this.cameraY;
                                this.autoMove = true;
                                for (int i = 0; i < this.units.length; ++i) {
                                    this.units[i].moves = this.units[i].maxMoves;
                                }
                                this.enemyIndex = 0;
                                this.enemyUnit = null;
                                this.frameCount = 0;
                                return;
                            }
                            // Online the server is told the turn ended and the other side's moves
                            // arrive through readState.
                            if (GameScreen.mode == 1) {
                                this.tickTurn();
                                this.savedCameraX = this.cameraX;
                                this.savedCameraY = this.cameraY;
                                this.resetMoves();
                                this.sendAction(1, 0, 0, false);
                                return;
                            }
                            return;
                        // '#' opens the selected unit's order list, keeping the camera to restore
                        // later.
                        case 14:
                            this.savedCameraX = this.cameraX;
                            this.savedCameraY = this.cameraY;
                            this.setState(4);
                            if (GameMidlet.options[GameMidlet.optionIndex]) {
                                this.showMessage(new String[] {
                                    GameMidlet.getString(111), GameMidlet.getString(112), GameMidlet.getString(113)
                                }, null, false);
                            }
                            this.releaseSprites();
                            this.openDetail();
                            return;
                        default:
                            this.moveCursor(this.mapKeyToAction(this.lastKey));
                            return;
                    }
                case 3:
                    // Nothing happens on the stats screen when no unit is selectable.
                    if (!this.hasSelectable()) {
                        return;
                    }
                    switch (this.mapKeyToAction(keyCode)) {
                        case 3:
                            if (this.selectedIndex > 0) {
                                --this.selectedIndex;
                            }
                            this.selectUnit((MapBasicObject) this.selectableUnits.elementAt(this.selectedIndex));
                            this.openDetail();
                            break;
                        case 4:
                            if (this.selectedIndex < this.selectableUnits.size() - 1) {
                                ++this.selectedIndex;
                                this.selectUnit((MapBasicObject) this.selectableUnits.elementAt(this.selectedIndex));
                            }
                            this.hasSelectable();
                            this.openDetail();
                            break;
                        case 5:
                            // Upgrade points are (experience+350)/1500 minus upgrades used:
                            // experience 2650 gives 2, so a unit with 1 upgrade may raise once
                            // more.
                            if (this.selectedUnit.upgrades < (this.selectedUnit.experience + 350) / 1500) {
                                this.selectedUnit.raiseAgility();
                                if (GameScreen.mode == 1) {
                                    this.sendAction(3, this.selectedUnit.id, 0, false);
                                }
                            }
                            this.openDetail();
                            break;
                        case 6:
                            if (this.selectedUnit.upgrades < (this.selectedUnit.experience + 350) / 1500) {
                                this.selectedUnit.raiseStrength();
                                if (GameScreen.mode == 1) {
                                    this.sendAction(3, this.selectedUnit.id, 0, true);
                                }
                            }
                            this.openDetail();
                            break;
                        // Select or left soft leaves the stats screen centred on the unit; right
                        // soft restores the previous view instead.
                        case 9:
                        case 10:
                        case 13:
                            this.centerOn(this.selectedUnit.pos, true);
                            this.closeDetail();
                            this.updateSelection();
                            this.finishMoveAll();
                            this.setState(1);
                            break;
                        case 11:
                        case 14:
                            this.cameraX = this.savedCameraX;
                            this.cameraY = this.savedCameraY;
                            this.redrawMap = true;
                            this.redrawOverlay = true;
                            this.closeDetail();
                            this.updateSelection();
                            this.finishMoveAll();
                            this.setState(1);
                            break;
                        default:
                            break;
                    }
                    return;
                case 4:
                case 5:
                    // Fire on a kind-2 order applies its power when action is 1 or attacks when
                    // action is 2, then refreshes the screen; any other order closes the list into
                    // map state 2 with that order selected.
                    if (action == 9 && this.state == 4) {
                        if (this.selectedUnit.orderList.size() > 0) {
                            MapObject order;
                            if ((order = (MapObject) this.selectedUnit.orderList.elementAt(this.selectedUnit.stepIndex)).kind == 2) {
                                if (order.action == 1) {
                                    this.selectedUnit.applyPower(order.amount);
                                    if (GameScreen.mode == 1) {
                                        this.sendAction(5, this.selectedUnit.id, order.amount, false);
                                    }
                                    this.openDetail();
                                    return;
                                }
                                if (order.action == 2) {
                                    if (this.selectedUnit.orderList.size() > 0) {
                                        if (GameScreen.mode == 1) {
                                            this.sendAction(4, this.selectedUnit.id, this.selectedUnit.stepIndex, true);
                                        }
                                        this.selectedUnit.attack(this);
                                    }
                                    this.openDetail();
                                    return;
                                }
                            }
                            this.cameraX = this.savedCameraX;
                            this.cameraY = this.savedCameraY;
                            this.redrawMap = true;
                            this.redrawOverlay = true;
                            this.closeDetail();
                            this.setState(2);
                            return;
                        }
                        break;
                    }
                    // In state 5 fire or left soft applies the chosen ground order, then refills
                    // the queue from the unit's cell and selects its first entry.
                    if ((action == 10 || action == 13 || action == 9) && this.state == 5) {
                        if (this.selectedOrder != null) {
                            if (GameScreen.mode == 1) {
                                this.sendAction(4, this.selectedUnit.id, this.selectedOrder.id, false);
                            }
                            this.selectedUnit.useOrder(this, this.selectedOrder);
                            this.countOrdersAt(this.selectedUnit.pos, true);
                            this.orderIndex = 0;
                            if (this.orderQueue.size() == 0) {
                                this.selectedOrder = null;
                            } else {
                                this.selectedOrder = (MapObject) this.orderQueue.elementAt(this.orderIndex);
                            }
                        }
                        this.setState(5);
                        this.openDetail();
                        return;
                    }
                    // Key 1 switches between the unit's own orders (4) and those on its cell (5).
                    if (action == 6) {
                        if (this.state == 4) {
                            this.countOrdersAt(this.selectedUnit.pos, true);
                            this.orderIndex = 0;
                            if (this.orderQueue.size() == 0) {
                                this.selectedOrder = null;
                            } else {
                                this.selectedOrder = (MapObject) this.orderQueue.elementAt(this.orderIndex);
                            }
                            this.setState(5);
                            if (GameMidlet.options[GameMidlet.optionIndex]) {
                                this.showMessage(new String[] {
                                    GameMidlet.getString(114), GameMidlet.getString(115)
                                }, null, false);
                            }
                        } else {
                            this.setState(4);
                            if (GameMidlet.options[GameMidlet.optionIndex]) {
                                this.showMessage(new String[] {
                                    GameMidlet.getString(111), GameMidlet.getString(112), GameMidlet.getString(113)
                                }, null, false);
                            }
                        }
                        this.openDetail();
                        return;
                    }
                    // Left and right page through the current list, stopping at either end.
                    if (action == 3) {
                        if (this.state == 4) {
                            if (this.selectedUnit.stepIndex > 0) {
                                --this.selectedUnit.stepIndex;
                                this.openDetail();
                                return;
                            }
                            break;
                        }
                        if (this.orderIndex > 0) {
                            --this.orderIndex;
                            this.selectedOrder = (MapObject) this.orderQueue.elementAt(this.orderIndex);
                            this.openDetail();
                            return;
                        }
                        break;
                    }
                    if (action == 4) {
                        if (this.state == 4) {
                            if (this.selectedUnit.stepIndex < this.selectedUnit.orderList.size() - 1) {
                                ++this.selectedUnit.stepIndex;
                                this.openDetail();
                                return;
                            }
                            break;
                        }
                        if (this.orderIndex < this.orderQueue.size() - 1) {
                            ++this.orderIndex;
                            this.selectedOrder = (MapObject) this.orderQueue.elementAt(this.orderIndex);
                            this.openDetail();
                            return;
                        }
                        break;
                    }
                    // Left soft, '*' or '0' in the order list attacks with the current order and
                    // stays on the screen.
                    if (this.state == 4 && (action == 10 || action == 13 || action == 12)) {
                        if (this.selectedUnit.orderList.size() > 0) {
                            if (GameScreen.mode == 1) {
                                this.sendAction(4, this.selectedUnit.id, this.selectedUnit.stepIndex, true);
                            }
                            this.selectedUnit.attack(this);
                        }
                        this.setState(4);
                        this.openDetail();
                        return;
                    }
                    break;
                case 6:
                    // During the local enemy turn right soft or '#' stops the camera following and
                    // animations.
                    switch (this.mapKeyToAction(keyCode)) {
                        case 11:
                        case 14:
                            if (GameScreen.mode == 0) {
                                this.autoMove = false;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Ends a hold so run stops repeating; ignored before setup.
     */
    public final void keyReleased(int keyCode) {
        if (!this.initialized) {
            return;
        }
        this.keyHeld = false;
    }

    /**
     * Moves the cursor one cell in an isometric direction. If that leaves the screen, the map
     * scrolls two cells and the cursor moves one more, so it keeps its previous screen position.
     */
    private void moveCursor(int direction) {
        int oldX = this.cameraX;
        int oldY = this.cameraY;
        if (direction == 1) {
            this.moveCursorBy(-2, -2);
            if (this.isCursorBlocked()) {
                this.cameraX -= 4;
                this.cameraY -= 4;
                this.moveCursorBy(-2, -2);
            }
        } else if (direction == 3) {
            this.moveCursorBy(-2, 2);
            if (this.isCursorBlocked()) {
                this.cameraX -= 4;
                this.cameraY += 4;
                this.moveCursorBy(-2, 2);
            }
        } else if (direction == 4) {
            this.moveCursorBy(2, -2);
            if (this.isCursorBlocked()) {
                this.cameraX += 4;
                this.cameraY -= 4;
                this.moveCursorBy(2, -2);
            }
        } else if (direction == 2) {
            this.moveCursorBy(2, 2);
            if (this.isCursorBlocked()) {
                this.cameraY += 4;
                this.cameraX += 4;
                this.moveCursorBy(2, 2);
            }
        } else if (direction == 5) {
            this.moveCursorBy(0, -2);
            if (this.isCursorBlocked()) {
                this.cameraY -= 4;
                this.moveCursorBy(0, -2);
            }
        } else if (direction == 6) {
            this.moveCursorBy(-2, 0);
            if (this.isCursorBlocked()) {
                this.cameraX -= 4;
                this.moveCursorBy(-2, 0);
            }
        } else if (direction == 7) {
            this.moveCursorBy(2, 0);
            if (this.isCursorBlocked()) {
                this.cameraX += 4;
                this.moveCursorBy(2, 0);
            }
        } else if (direction == 8) {
            this.moveCursorBy(0, 2);
            if (this.isCursorBlocked()) {
                this.cameraY += 4;
                this.moveCursorBy(0, 2);
            }
        }
        this.redrawOverlay = true;
        // A camera move needs a full redraw; otherwise only the overlay is redrawn.
        if (oldX != this.cameraX || oldY != this.cameraY) {
            this.redrawMap = true;
        }
        this.updateSelection();
    }

    /**
     * True when the cursor's screen point lies outside or on the screen edge; cursor minus camera
     * (0,0) maps to (64,-32), so it counts as blocked.
     */
    private boolean isCursorBlocked() {
        int width = GameScreen.screenW;
        int height = GameScreen.screenH;
        Point screen = new Point();
        toIso(new Point(this.cursorX - this.cameraX, this.cursorY - this.cameraY), screen);
        if (screen.x > 0 && screen.y > 0 && screen.x < width && screen.y < height) {
            return false;
        }
        return true;
    }

    /**
     * Recomputes the hover preview for the cursor tile and the screen point where it is drawn.
     */
    private void updateSelection() {
        int previous = this.hoverState;
        this.hoverState = 0;
        this.previewMin = -1;
        this.previewMax = -1;
        // Odd coordinates lie between cells, so hover and preview stay cleared.
        if (((this.cursorX | this.cursorY) & 1) != 0) {
            return;
        }
        Point tile = new Point(this.cursorX >> 1, this.cursorY >> 1);
        boolean inRange;
        // A tile is in range only for a kind-4 current order, within order.divisor of the unit
        // (Point.isqrt of the squared distance) and with at least order.group moves left.
        if (this.selectedUnit.orderList.size() > 0) {
            MapObject order;
            if ((order = (MapObject) this.selectedUnit.orderList.elementAt(this.selectedUnit.stepIndex)).kind == 4) {
                inRange = Point.isqrt(tile.distSquared(this.selectedUnit.pos)) <= order.divisor && this.selectedUnit.moves >= order.group;
            } else {
                inRange = false;
            }
        } else {
            inRange = false;
        }
        if (this.selectedUnit.orderList.size() > 0 && inRange) {
            MapObject order = (MapObject) this.selectedUnit.orderList.elementAt(this.selectedUnit.stepIndex);
            MapBasicObject target = this.unitAt(tile);
            // Action-0 orders hover over empty tiles and over dead units that are not selectable.
            if (order.action == 0 && (target == null || target.health <= 0 && !target.selectable)) {
                this.hoverState = 1;
            }
            // For a non-team-0 target with a clear line, or any action-0 order, previewMax is the
            // price at that distance and previewMin the smaller of it and calcBonus.
            if (target != null && target.team != 0 && (this.lineClear(this.selectedUnit.pos.x, this.selectedUnit.pos.y, tile.x, tile.y) || order.action == 0)) {
                this.previewMax = order.getPrice(Point.isqrt(tile.distSquared(this.selectedUnit.pos)));
                this.previewMin = Math.min(this.previewMax, order.calcBonus(this.selectedUnit.agility, target.agility, this.blink ? 1 : 0));
                this.hoverState = 1;
            }
        }
        toIso(new Point(this.cursorX - this.cameraX, this.cursorY - this.cameraY), this.cursorScreen);
        // A vanishing preview forces a full redraw to remove it.
        if (previous == 1 && this.hoverState == 0) {
            this.redrawMap = true;
            this.redrawOverlay = true;
        }
    }

    /**
     * Steps the cursor and clamps it to 0..2*size-2. On overshoot the clamped axis is pinned and
     * the other axis is pulled back by the overshoot in its own direction: with width 10 (max 18),
     * cursor (18,6) stepping (2,2) stays at (18,6).
     */
    private void moveCursorBy(int dx, int dy) {
        Point next = new Point(this.cursorX + dx, this.cursorY + dy);
        int signX = dx < 0 ? -1 : (dx == 0 ? 0 : 1);
        int signY = dy < 0 ? -1 : (dy == 0 ? 0 : 1);
        int maxX = this.mapWidth * 2 - 2;
        int maxY = this.mapHeight * 2 - 2;
        if (next.x > maxX) {
            this.cursorX = maxX;
            this.cursorY += dy;
            this.cursorY -= (next.x - maxX) * signY;
            return;
        }
        if (next.y > maxY) {
            this.cursorX += dx;
            this.cursorX -= (next.y - maxY) * signX;
            this.cursorY = maxY;
            return;
        }
        if (next.x < 0) {
            this.cursorX = 0;
            this.cursorY += dy;
            this.cursorY -= (0 - next.x) * signY;
            return;
        }
        if (next.y < 0) {
            this.cursorX += dx;
            this.cursorX -= (0 - next.y) * signX;
            this.cursorY = 0;
            return;
        }
        this.cursorX = next.x;
        this.cursorY = next.y;
    }

    /**
     * Handles menus below id 21; confirm is true for right soft, '#' and fire, false for left soft
     * and '*'.
     */
    private void handleSoftKey(boolean confirm) {
        switch (this.menuId) {
            case -1: {
                // The main menu routes by the selected label's text, compared with string-table
                // entries, not by row position.
                String item = this.menuItems[this.menuSelected];
                if (confirm) {
                    if (item.equals(GameMidlet.getString(12))) {
                        if (this.hasSave) {
                            this.showMenu(19);
                            return;
                        }
                        this.showMenu(0);
                        return;
                    }
                    if (item.equals(GameMidlet.getString(21))) {
                        this.showMenu(12);
                        return;
                    }
                    if (item.equals(GameMidlet.getString(18))) {
                        this.showMenu(11);
                        return;
                    }
                    if (item.equals(GameMidlet.getString(17))) {
                        this.showMenu(2);
                        return;
                    }
                    if (item.equals(GameMidlet.getString(19))) {
                        this.showMenu(13);
                        return;
                    }
                    if (item.equals(GameMidlet.getString(7))) {
                        this.loadGame(0);
                        return;
                    }
                    if (item.equals(GameMidlet.getString(13))) {
                        this.showMenu(9);
                        return;
                    }
                    break;
                }
                // Backing out of the main menu resumes a game in progress.
                if (this.hasSave) {
                    GameMidlet.resetGame();
                    this.closeDetail();
                    this.redrawMap = true;
                    this.redrawOverlay = true;
                    this.setState(1);
                    return;
                }
                break;
            }
            case 0:
                if (confirm) {
                    if (this.menuSelected == 0) {
                        this.showMenu(18);
                        return;
                    }
                    // Entry 1 starts the online client unless GameMidlet.trialMode is set.
                    if (this.menuSelected == 1 && !GameMidlet.trialMode) {
                        this.releaseSprites();
                        this.midlet.startGame();
                        this.showMenu(21);
                        this.suppressInput = true;
                        return;
                    }
                    break;
                }
                this.showMenu(-1);
                return;
            case 1:
            case 3:
            case 14:
                this.showMenu(13);
                return;
            case 2:
                if (confirm) {
                    // Toggles the selected option and stores options at once.
                    GameMidlet.options[this.menuSelected] = !GameMidlet.options[this.menuSelected];
                    GameMidlet.saveOptions(0);
                    return;
                }
                this.showMenu(-1);
                return;
            case 9:
                if (confirm) {
                    this.midlet.notifyDestroyed();
                    return;
                }
                this.showMenu(-1);
                return;
            case 11:
            case 12:
                if (confirm) {
                    if (this.menuId == 12) {
                        // Locked slots cannot be loaded.
                        if (!GameScreen.saveSlotLocked[this.menuSelected]) {
                            this.loadGame(GameScreen.saveSlotNumbers[this.menuSelected]);
                            return;
                        }
                        break;
                    }
                    // Saves into slot 1 named day.month hour:minute:second from Calendar fields 5,
                    // 2, 11, 12 and 13; the month field counts from 0, hence +1.
                    if (this.hasSave) {
                        Calendar calendar;
                        int day = (calendar = Calendar.getInstance()).get(5);
                        int month = calendar.get(2) + 1;
                        int hour = calendar.get(11);
                        int minute = calendar.get(12);
                        int second = calendar.get(13);
                        GameScreen.saveSlotNames[1] = new StringBuffer().append(twoDigits(day)).append(".").append(twoDigits(month)).append(" ")
                                .append(twoDigits(hour)).append(":").append(twoDigits(minute)).append(":").append(twoDigits(second))
                                .toString();
                        GameScreen.saveSlotFlags[1] = 0;
                        this.saveGame(1);
                        this.menuItems[this.menuSelected] = GameScreen.saveSlotNames[1];
                        return;
                    }
                    break;
                }
                this.showMenu(-1);
                return;
            case 13:
                if (confirm) {
                    // Help menu: row 0 opens 3, row 1 opens 1, any other row 14.
                    this.showMenu(this.menuSelected == 0 ? 3 : (this.menuSelected == 1 ? 1 : 14));
                    return;
                }
                this.showMenu(-1);
                return;
            case 15:
                // Leaving a message restores the map's start message id.
                this.messageId = this.startMessageId;
                if (GameScreen.mode == 1) {
                    if (this.inGame) {
                        this.setState(1);
                        return;
                    }
                    this.setState(6);
                    return;
                }
                // Locally, a finished game (hasSave cleared) goes to the end screen instead of the
                // map.
                if (!this.hasSave) {
                    this.setState(8);
                    return;
                }
                this.setState(1);
                return;
            case 16:
                this.resetSession();
                this.showMenu(-1);
                return;
            // Rows 0 and 1 give difficulty 0 and 1, anything else 2; a new local game then starts
            // on map saveIds[0] with 10 turns and shows its start message.
            case 18:
                if (confirm) {
                    if (this.menuSelected == 0) {
                        GameScreen.difficulty = 0;
                    } else if (this.menuSelected == 1) {
                        GameScreen.difficulty = 1;
                    } else {
                        GameScreen.difficulty = 2;
                    }
                    GameMidlet.resetGame();
                    GameScreen.mode = 0;
                    this.saveSlot = 0;
                    this.loadMap(GameMidlet.openSave(GameMidlet.saveIds[this.saveSlot]), false, null);
                    this.inGame = true;
                    this.cursorScreen = new Point(GameScreen.screenW / 2, GameScreen.screenH / 2);
                    if (this.selectableUnits.size() > 0) {
                        this.centerOn(((MapBasicObject) this.selectableUnits.firstElement()).pos, true);
                    }
                    toIso(new Point(this.cursorX - this.cameraX, this.cursorY - this.cameraY), this.cursorScreen);
                    this.showLoad = false;
                    GameScreen.busy = false;
                    this.turnLimit = 10;
                    this.showMenu(15);
                    return;
                }
                this.showMenu(0);
                break;
            case 19:
                // Confirming drops the current session and opens the new-game menu.
                if (confirm) {
                    this.resetSession();
                    this.showMenu(0);
                    return;
                }
                this.showMenu(-1);
                return;
            default:
                break;
        }
    }

    /**
     * Handles online menus 21 and above: button 0 is right soft or '#' (or fire with no centre
     * label), 1 is left soft or '*', 2 is fire with a centre label. Most actions send a numbered
     * request to the server.
     */
    private void handleMenuAction(int button) {
        // Ignored while a reply is awaited.
        if (this.suppressInput) {
            return;
        }
        switch (this.menuId) {
            case 21:
                if (button == 0) {
                    if (this.menuSelected == 0) {
                        this.sendRequest(1, 0, null, false, true);
                        return;
                    }
                    if (this.menuSelected == 1) {
                        GameMidlet.showLoading(1);
                        // Without a known host id the name box asks for one; otherwise request 2
                        // goes straight out.
                        if (GameScreen.hostId == -1) {
                            this.nameBox.setString("");
                            this.display.setCurrent(this.nameBox);
                            return;
                        }
                        this.sendRequest(2, GameScreen.hostId, null, false, true);
                        return;
                    }
                    if (this.menuSelected == 2) {
                        this.nameBox.setString("");
                        this.display.setCurrent(this.nameBox);
                        return;
                    }
                    if (this.menuSelected == 3) {
                        this.resetSession();
                        this.showMenu(-1);
                        return;
                    }
                }
                break;
            case 22:
                if (button == 0) {
                    this.showMenu(21);
                    return;
                }
                break;
            case 25:
                // Menu 25 list: fire sends the chosen record id, right soft asks for the list
                // again, left soft leaves online play.
                if (button == 2) {
                    if (this.menuCount > 0) {
                        this.saveRequested = false;
                        this.loadRequested = false;
                        this.sendRequest(4, this.recordIds[this.menuSelected], null, false, true);
                        this.inGame = false;
                        return;
                    }
                    break;
                }
                if (button == 0) {
                    this.saveRequested = false;
                    this.loadRequested = false;
                    this.sendRequest(5, 0, null, false, true);
                    return;
                }
                if (button == 1) {
                    this.resetSession();
                    this.showMenu(-1);
                    return;
                }
                break;
            case 26:
                if (button == 0) {
                    // Right soft on the profile works only outside a match.
                    if (this.inGame) {
                        return;
                    }
                    this.sendRequest(8, this.sessionKey, null, false, false);
                    this.showMenu(30);
                    return;
                }
                if (button == 1) {
                    if (this.inGame) {
                        this.sendRequest(7, 0, null, false, true);
                        this.sendRequest(5, 0, null, false, true);
                        return;
                    }
                    this.sendRequest(12, 0, null, false, true);
                    return;
                }
                break;
            case 28:
                if (button == 0) {
                    if (this.menuCount > 0) {
                        this.selectedId = this.itemIds[this.menuSelected];
                        this.sendRequest(6, this.selectedId, null, false, true);
                        this.inGame = true;
                        return;
                    }
                    break;
                }
                if (button == 1) {
                    this.sendRequest(12, 0, null, false, true);
                    return;
                }
                break;
            case 29:
                // Accepting an offer sends request 10 for it and request 13 for the current
                // selection.
                if (button == 0) {
                    this.sendRequest(10, this.pendingId, null, false, true);
                    this.sendRequest(13, this.selectedId, null, false, true);
                    return;
                }
                if (button == 1) {
                    this.sendRequest(11, 0, null, false, false);
                    this.showMenu(26);
                    return;
                }
                break;
            case 30:
                if (button == 1) {
                    this.sendRequest(9, 0, null, false, true);
                    this.sendRequest(12, 0, null, false, true);
                    this.pendingNotice = true;
                    return;
                }
                break;
            case 31:
                if (button != 1) {
                    this.nameBox.setString("");
                    this.display.setCurrent(this.nameBox);
                    return;
                }
                break;
            case 32:
                if (button != 1) {
                    this.showMenu(-1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one frame: one-time asset setup, splash timing, then under the object lock the enemy
     * or remote move step, timers and hover, then the screen, trigger checks and hold counters.
     */
    public final void paint(Graphics g) {
        // Nothing is drawn while a save is loading.
        if (GameMidlet.loading) {
            return;
        }
        // One-time setup after the splash: sprite sheets, the name box and state 0.
        if (this.introDone && !this.initialized) {
            GameMidlet.showLoading(0);
            this.selectableUnits = new Vector();
            this.setState(0);
            // 128*2/32+1 = 9 columns and 128/16+1 = 9 rows.
            GameScreen.viewCols = GameScreen.screenW * 2 / 32 + 1;
            GameScreen.viewRows = GameScreen.screenH / 16 + 1;
            this.orderIcons = new SpriteSheet[3];
            this.spriteSheet = new SpriteSheet[6];
            this.terrainSheets = new SpriteSheet[4];
            this.spriteSheet[0] = new SpriteSheet(228, 1, 0);
            this.spriteSheet[1] = new SpriteSheet(235, 6, 0);
            this.spriteSheet[2] = new SpriteSheet(226, 7, 0);
            this.spriteSheet[3] = new SpriteSheet(236, 6, 0);
            this.spriteSheet[4] = new SpriteSheet(233, 3, 0);
            this.spriteSheet[5] = new SpriteSheet(225, 0, 7);
            this.terrainSheets[0] = new SpriteSheet(224, 1, 0);
            this.terrainSheets[1] = new SpriteSheet(241, 6, 0);
            this.terrainSheets[2] = this.spriteSheet[5];
            this.terrainSheets[3] = new SpriteSheet(237, 1, 0);
            this.unitSheet = new SpriteSheet(240, 4, 5);
            this.healthBar = new SpriteSheet(239, 4, 2);
            this.markerSheet = new SpriteSheet(238, 4, 0);
            this.orderIcons[0] = new SpriteSheet(229, 3, 0);
            this.orderIcons[2] = new SpriteSheet(242, 6, 0);
            this.countSheet = new SpriteSheet(245, 4, 0);
            this.flagSheet = new SpriteSheet(244, 2, 0);
            this.previewImage = GameMidlet.getImage(234);
            this.selectImage = GameMidlet.getImage(227);
            this.tileImage = GameMidlet.getImage(231);
            this.targetSheet = new SpriteSheet(230, 0, 5);
            this.statusSheet = new SpriteSheet(243, 2, 0);
            this.arrowSheet = new SpriteSheet(223, 6, 0);
            this.nameBox = new NameBox(this);
            this.initialized = true;
            this.cursorScreen = new Point(GameScreen.screenW / 2, GameScreen.screenH / 2);
            GameMidlet.needsRefresh = true;
        }
        // Splash images are drawn centred on white; the second is drawn once, then both are
        // dropped and its timer restarts.
        if (!this.introDone && GameScreen.splashEnd != null) {
            g.setColor(16777215);
            g.fillRect(0, 0, GameScreen.screenW, GameScreen.screenH);
            if (this.splashStep == 0) {
                g.drawImage(GameScreen.splashStart, GameScreen.screenW >> 1, GameScreen.screenH >> 1, 3);
            } else {
                g.drawImage(GameScreen.splashEnd, GameScreen.screenW >> 1, GameScreen.screenH >> 1, 3);
                this.lastFrameTime = System.currentTimeMillis();
                GameScreen.splashEnd = null;
                GameScreen.splashStart = null;
                this.introDone = true;
            }
            this.splash = true;
        }
        // Each splash image lasts at least 2000 ms; after the second the main menu opens.
        if (this.splash && this.lastFrameTime + 2000L < System.currentTimeMillis()) {
            if (this.splashStep == 0) {
                ++this.splashStep;
            } else {
                this.splash = false;
                this.showMenu(-1);
            }
        }
        // The same lock readState holds, so server updates never interleave with these steps.
        synchronized (this) {
            if (this.state == 6) {
                if (GameScreen.mode == 0) {
                    // Enemy processing waits while dirty and until two frames have been drawn
                    // after the turn ended.
                    if (!this.dirty && this.frameCount > 1) {
                        this.processMoves();
                    }
                } else if (this.moveUnit != null && this.advanceMove(this.moveUnit, this.moveTarget, this.moveStepIndex)) {
                    this.wakeSender();
                }
            }
            this.updateTimers();
            if (this.state == 1 || this.state == 2) {
                this.updateSelection();
            }
        }
        if (!this.splash) {
            synchronized (this) {
                this.drawScreen(g);
                ++this.frameCount;
                // Trigger checks run after drawing and only while not dirty.
                if ((this.state == 1 || this.state == 2 || this.state == 6) && !this.dirty) {
                    this.tickUpdates();
                }
                // Shown while the local enemy turn runs without animation.
                if (this.state == 6 && GameScreen.mode == 0 && !this.autoMove) {
                    g.setFont(Font.getFont(32, 0, 16));
                    g.setColor(16711680);
                    g.drawString(GameMidlet.getString(92), GameScreen.screenW >> 1, (GameScreen.screenH >> 1) - g.getFont().getHeight(), 17);
                    g.drawString(GameMidlet.getString(91), GameScreen.screenW >> 1, GameScreen.screenH >> 1, 17);
                }
            }
        }
        if (this.keyHeld) {
            this.keyHoldStart = this.holdCount;
            ++this.holdCount;
        }
        if (this.dirty && this.lastRepaintTime + 3000L < System.currentTimeMillis()) {
            this.dirty = false;
        }
    }

    /**
     * Advances the local enemy turn by one action. In moveState 3 it asks tickEnemies for the next
     * action and either starts an animation (moveState 5) or, for hidden enemies or with autoMove
     * off, applies it at once; otherwise it drives the running animation through advanceMove.
     */
    private void processMoves() {
        boolean resumed = false;
        if (this.moveState == 3) {
            // tickEnemies returns false while an enemy still has an action to perform.
            if (!this.tickEnemies() && this.enemyUnit != null) {
                // The camera follows an enemy only when autoMove is on and its cell's fog bit is
                // clear.
                if (this.autoMove && !hasUnit(this.mapCells[this.enemyUnit.pos.x][this.enemyUnit.pos.y])) {
                    this.centerOn(this.enemyUnit.pos, false);
                }
                if (this.autoMove && !hasUnit(this.mapCells[this.enemyUnit.pos.x][this.enemyUnit.pos.y])) {
                    if (this.autoMove) {
                        this.moveState = 5;
                        this.phaseStart = System.currentTimeMillis();
                    }
                } else {
                    // Instant resolution: restore the player's view and remember to run the next
                    // action in this same frame.
                    this.finishMoveAll();
                    this.cameraX = this.savedCameraX;
                    this.cameraY = this.savedCameraY;
                    this.redrawMap = true;
                    this.redrawOverlay = true;
                    resumed = true;
                }
                // A plan step equal to endStep is a walk step along the path slot bestChoice;
                // others are attacks on nearby[plan[1]].
                if (this.enemyUnit.plan[0][this.enemyUnit.planPos] == this.enemyUnit.endStep) {
                    this.enemyUnit.stepPath(this.enemyUnit.bestChoice, true, false);
                    // Hidden or unfollowed walk steps are committed immediately and planPos moves
                    // on.
                    if (!this.autoMove || hasUnit(this.mapCells[this.enemyUnit.pos.x][this.enemyUnit.pos.y])) {
                        this.finishMove(this.enemyUnit, false);
                        this.moveState = 3;
                        ++this.enemyUnit.planPos;
                    }
                } else if (!this.autoMove || hasUnit(this.mapCells[this.enemyUnit.pos.x][this.enemyUnit.pos.y])) {
                    this.enemyUnit.stepIndex = this.enemyUnit.plan[0][this.enemyUnit.planPos];
                    this.enemyUnit.moveAlong(this.enemyUnit.nearby[this.enemyUnit.plan[1][this.enemyUnit.planPos]].pos, this);
                    this.moveState = 3;
                    ++this.enemyUnit.planPos;
                }
            } else {
                this.setState(1);
                this.finishMoveAll();
                this.cameraX = this.savedCameraX;
                this.cameraY = this.savedCameraY;
                this.redrawMap = true;
                this.redrawOverlay = true;
                this.updateSelection();
                GameScreen.busy = false;
            }
        } else if (this.enemyUnit != null) {
            // Animated branch: advanceMove returns true when the step is over, and only then
            // planPos advances.
            if (this.enemyUnit.plan[0][this.enemyUnit.planPos] == this.enemyUnit.endStep) {
                if (this.advanceMove(this.enemyUnit, null, this.enemyUnit.plan[0][this.enemyUnit.planPos]) && GameScreen.mode == 0) {
                    ++this.enemyUnit.planPos;
                }
            } else if (this.enemyUnit.nearby[this.enemyUnit.plan[1][this.enemyUnit.planPos]] != null) {
                if (this.advanceMove(this.enemyUnit, this.enemyUnit.nearby[this.enemyUnit.plan[1][this.enemyUnit.planPos]].pos, this.enemyUnit.plan[0][this.enemyUnit.planPos]) && GameScreen.mode == 0) {
                    ++this.enemyUnit.planPos;
                }
            } else {
                this.setState(1);
                this.finishMoveAll();
                this.cameraX = this.savedCameraX;
                this.cameraY = this.savedCameraY;
                this.redrawMap = true;
                this.redrawOverlay = true;
                this.updateSelection();
                GameScreen.busy = false;
            }
        }
        if (!this.dirty) {
            this.tickUpdates();
            // Recursion resolves consecutive instant actions in one frame; each level needs the
            // game still running and more than two frames drawn.
            if (resumed && this.hasSave && this.state == 6 && this.frameCount > 2) {
                this.processMoves();
            }
        }
    }

    /**
     * Steps one animated action and returns true when it has finished. 5: walk steps go straight
     * to 1, others wait 500 ms, set the target and play a sound; 2: after moveDelay and once the
     * attack marker has ended, act through moveAlong; 0: wait for the move marker; 1: walk, or
     * online replay the whole path.
     */
    private boolean advanceMove(MapBasicObject unit, Point target, int step) {
        // tickCounter also advances the marker's timer, so the marker runs faster while an action
        // waits on it.
        if (this.moveState == 0 && !this.tickCounter(1)) {
            this.moveState = 3;
            return true;
        }
        if (this.moveState == 2 && this.phaseStart + this.moveDelay < System.currentTimeMillis()) {
            if (!this.tickCounter(0)) {
                unit.stepIndex = step;
                // moveAlong returning false ends the action without waiting for a marker.
                if (!unit.moveAlong(target, this)) {
                    this.moveState = 3;
                    return true;
                }
                this.moveState = 0;
                this.phaseStart = System.currentTimeMillis();
            }
        } else if (this.moveState == 5) {
            if (step == unit.endStep) {
                if (GameScreen.mode == 1) {
                    this.activeUnit = null;
                }
                this.releaseUnit(unit);
                this.moveState = 1;
            } else if (this.phaseStart + 500L < System.currentTimeMillis()) {
                unit.setPathTarget(target);
                this.phaseStart = System.currentTimeMillis();
                GameMidlet.playSound(246, 1);
                this.moveState = 2;
            }
        } else if (this.moveState == 1) {
            // releaseUnit false means the step finished (or nothing moved), which ends the walk
            // action.
            if (GameScreen.mode == 0 && !this.releaseUnit(unit)) {
                this.moveState = 3;
                return true;
            }
            if (GameScreen.mode == 1) {
                // Online the remote path is planned locally and walked in full at once, with fog
                // cleared only where the unit's cell was already revealed...
                this.setPath(unit.pos.x, unit.pos.y, -1, target.x, target.y);
                this.planPath(unit, target, 0);
                while (unit.stepPath(0, true, false)) {
                    this.finishMove(unit, !hasUnit(this.mapCells[unit.pos.x][unit.pos.y]));
                    this.updateFog(true);
                }
                this.clearFlags();
                GameScreen.busy = false;
                this.moveUnit = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Acts on the cursor tile: applies an action-0 order to a free tile, selects or opens a
     * friendly unit, attacks an enemy with a kind-4 order, confirms a walk along the planned path,
     * or plans a new path.
     */
    private void handleTileTap() {
        // Odd cursor coordinates are between cells.
        if (((this.cursorX | this.cursorY) & 1) != 0) {
            return;
        }
        Point tile = new Point(this.cursorX >> 1, this.cursorY >> 1);
        MapBasicObject target = this.unitAt(tile);
        MapObject order = null;
        // Only a kind-4 current order is considered; any other is treated as no order.
        if (this.selectedUnit.orderList.size() > 0 && (order = (MapObject) this.selectedUnit.orderList.elementAt(this.selectedUnit.stepIndex)).kind != 4) {
            order = null;
        }
        if (order != null && order.action == 0 && (target == null || target.health <= 0 || !target.selectable)) {
            this.selectedUnit.setPathTarget(tile);
            if (GameScreen.mode == 1) {
                this.sendMove(2, this.selectedUnit, tile, this.selectedUnit.stepIndex);
            }
            this.selectedUnit.moveAlong(tile, this);
            this.redrawOverlay = true;
            this.redrawMap = true;
            return;
        }
        if (target != null && target.health > 0) {
            // Tapping the already selected unit opens its order list; another friendly unit
            // becomes selected.
            if (target.selectable && target.health > 0) {
                if (target == this.selectedUnit) {
                    this.savedCameraX = this.cameraX;
                    this.savedCameraY = this.cameraY;
                    this.setState(4);
                    if (GameMidlet.options[GameMidlet.optionIndex]) {
                        this.showMessage(new String[] {
                            GameMidlet.getString(111), GameMidlet.getString(112), GameMidlet.getString(113)
                        }, null, false);
                    }
                    this.releaseSprites();
                    this.openDetail();
                    return;
                }
                this.selectUnit(target);
                return;
            }
            if (target.team != 0 && this.selectedUnit.orderList.size() > 0 && ((MapObject) this.selectedUnit.orderList.elementAt(this.selectedUnit.stepIndex)).kind == 4) {
                // Without a clear line the attack is refused with a message placed away from the
                // target.
                if (!this.lineClear(this.selectedUnit.pos.x, this.selectedUnit.pos.y, tile.x, tile.y)) {
                    this.showMessage(GameMidlet.getStrings(116), target.pos, true);
                    return;
                }
                this.selectedUnit.setPathTarget(tile);
                if (GameScreen.mode == 1) {
                    this.sendMove(2, this.selectedUnit, tile, this.selectedUnit.stepIndex);
                }
                this.selectedUnit.moveAlong(tile, this);
                this.redrawOverlay = true;
                this.redrawMap = true;
                return;
            }
        } else {
            // Tapping a cell of the planned path walks only up to it: the path is stored target
            // first, so the index entries before that cell are dropped; a path of 5 tapped at
            // index 2 keeps 3 cells.
            int index;
            if ((index = this.selectedUnit.pathLength(tile)) != -1) {
                for (int i = 0; i < index; ++i) {
                    this.selectedUnit.paths[0].removeElementAt(0);
                }
                this.clearFlags();
                this.selectedUnit.stepPath(0, false, true);
                // From here updateTimers moves activeUnit a step at a time and the labels offer
                // stop and finish.
                this.activeUnit = this.selectedUnit;
                this.setLabels(GameMidlet.getString(219), "", GameMidlet.getString(187));
                this.cancelPending = false;
                return;
            }
            // A new path is searched until the tile is reached; an unreachable tile clears the old
            // path.
            this.setPath(this.selectedUnit.pos.x, this.selectedUnit.pos.y, -1, tile.x, tile.y);
            if (!this.planPath(this.selectedUnit, tile, 0)) {
                this.selectedUnit.paths[0].removeAllElements();
            }
            this.clearFlags();
        }
    }

    /**
     * Counts a turn and flips blink every 15 turns locally or 30 online: turn 30 in local play
     * flips it, and a message announces the new value.
     */
    private void tickTurn() {
        ++this.turn;
        int interval = (GameScreen.mode == 0) ? 15 : 30;
        if (this.turn % interval == 0) {
            this.blink = !this.blink;
            if (this.blink) {
                this.showMessage(GameMidlet.getStrings(221), null, false);
                return;
            }
            this.showMessage(GameMidlet.getStrings(220), null, false);
        }
    }

    /**
     * True when any unit is selectable, first pulling selectedIndex back inside the list if it
     * shrank.
     */
    private boolean hasSelectable() {
        if (this.selectableUnits.size() > 0) {
            if (this.selectedIndex > this.selectableUnits.size() - 1) {
                this.selectedIndex = this.selectableUnits.size() - 1;
                this.selectUnit((MapBasicObject) this.selectableUnits.elementAt(this.selectedIndex));
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Shifts a digit into the four-digit buffer and acts on complete codes, only during a local
     * game. previous gathers the three newer digits before the shift: buffer 0,3,1,1 plus 7 gives
     * 3117, which jumps to map 2.
     */
    private void handleCheatCode(int digit) {
        if (this.hasSave && GameScreen.mode != 1) {
            int previous = 0;
            for (int i = 0; i < this.cheatBuffer.length - 1; ++i) {
                previous = previous * 10 + this.cheatBuffer[i + 1];
                this.cheatBuffer[i] = this.cheatBuffer[i + 1];
            }
            this.cheatBuffer[this.cheatBuffer.length - 1] = digit;
            int code;
            if ((code = previous * 10 + this.cheatBuffer[this.cheatBuffer.length - 1]) == 1317) {
                this.clearCheatBuffer();
                GameScreen.showFog = !GameScreen.showFog;
                return;
            }
            if (code == 3111) {
                this.clearCheatBuffer();
                this.changeMap(0);
                return;
            }
            if (code == 3113) {
                this.clearCheatBuffer();
                this.changeMap(1);
                return;
            }
            if (code == 3117) {
                this.clearCheatBuffer();
                this.changeMap(2);
                return;
            }
            if (code == 3119) {
                this.clearCheatBuffer();
                this.changeMap(3);
                return;
            }
            if (code == 3131) {
                this.clearCheatBuffer();
                this.changeMap(4);
                return;
            }
            if (code == 3133) {
                this.clearCheatBuffer();
                this.changeMap(5);
                return;
            }
            if (code == 3137) {
                this.clearCheatBuffer();
                this.changeMap(6);
                return;
            }
            if (code == 3139) {
                this.clearCheatBuffer();
                this.changeMap(7);
                return;
            }
            if (code == 3171) {
                this.clearCheatBuffer();
                this.changeMap(8);
                return;
            }
            if (code == 3173) {
                this.clearCheatBuffer();
                this.changeMap(9);
            }
            return;
        }
    }

    private void clearCheatBuffer() {
        for (int i = 0; i < this.cheatBuffer.length; ++i) {
            this.cheatBuffer[i] = 0;
        }
    }

    /**
     * Restores a saved game. The bytes are read in the order saveGame writes them: map index,
     * units and orders (through loadMap), fog bits, trigger flags, cursor and camera, blink, turn
     * counters, difficulty, state and selection.
     */
    private void loadGame(int slot) {
        // loading keeps paint and keyPressed away from half-built state; the pixel buffers are
        // dropped for the duration.
        GameMidlet.loading = true;
        this.releaseSprites();
        this.mapBuffer = null;
        this.minimapBuffer = null;
        RecordStore store = null;
        byte[] data = null;
        try {
            // Reads record slot+4, only when the store holds more than one record and more than
            // slot+1.
            if ((store = RecordStore.openRecordStore("SHSaveGame", false)).getNumRecords() > 1
                    && slot + 1 < store.getNumRecords()) {
                data = store.getRecord(slot + 4);
            }
            if (data != null) {
                DataReader in = new DataReader(new ByteArrayInputStream(data));
                this.saveSlot = in.readInt();
                DataReader map = GameMidlet.openSave(GameMidlet.saveIds[this.saveSlot]);
                this.loadMap(map, true, in);
                map.close();
                // fog bits are packed eight cells per byte, row by row
                int fullBytes = this.mapWidth / 8;
                Point cell = new Point();
                for (int row = 0; row < this.mapHeight; ++row) {
                    for (int column = 0; column < fullBytes; ++column) {
                        byte bits = in.readByte();
                        for (int bit = 0; bit < 8; ++bit) {
                            cell.set(column * 8 + bit, row);
                            this.setUnitFlag(cell, (bits & 1 << bit) > 0);
                        }
                    }
                    byte bits = in.readByte();
                    int done = fullBytes * 8;
                    for (int bit = 0; bit < this.mapWidth - done; ++bit) {
                        cell.set(done + bit, row);
                        this.setUnitFlag(cell, (bits & 1 << bit) > 0);
                    }
                }
                for (int i = 0; i < this.triggers.length; ++i) {
                    this.triggers[i].fired = in.readBoolean();
                }
                this.cursorX = in.readShort();
                this.cursorY = in.readShort();
                this.cameraX = in.readShort();
                this.cameraY = in.readShort();
                this.blink = in.readBoolean();
                this.turn = in.readInt();
                this.turnLimit = in.readInt();
                this.hasSave = true;
                GameScreen.difficulty = in.readByte();
                // The saved state is read but the finally block sets state 1 regardless.
                this.state = in.readByte();
                this.selectedIndex = in.readByte();
                // selectedIndex picks a unit first; the saved unit id then selects the one
                // actually chosen.
                this.selectedUnit = (MapBasicObject) this.selectableUnits.elementAt(this.selectedIndex);
                this.selectUnit(this.unitById(in.readShort()));
            }
        } catch (Throwable ex) {
            return;
        } finally {
            GameMidlet.closeStore(store);
            this.mapBuffer = new short[this.mapViewSize.x * this.mapViewSize.y];
            this.minimapBuffer = new short[this.minimapSize.x * this.minimapSize.y];
            this.setState(1);
            GameScreen.busy = false;
            GameMidlet.loading = false;
        }
    }

    /**
     * Writes the game into slot through GameMidlet.writeSave, in the order loadGame and loadMap
     * read it back.
     */
    private void saveGame(int slot) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataWriter out = new DataWriter(stream);
        try {
            out.writeInt(this.saveSlot);
            int count = this.units.length;
            out.writeShort(count);
            for (int i = 0; i < count; ++i) {
                // Per-unit fields follow writeFields in exactly the order loadMap reads them when
                // fromSave is true.
                this.units[i].writeFields(out);
                out.writeShort(this.units[i].maxMoves);
                out.writeShort(this.units[i].maxHealth);
                out.writeInt(this.units[i].experience);
                out.writeByte(this.units[i].upgrades);
                out.writeByte(this.units[i].endStep);
                out.writeShort(this.units[i].moves);
                out.writeShort(this.units[i].health);
                out.writeByte(this.units[i].frame);
                out.writeByte(this.units[i].stepIndex);
                out.writeByte(this.units[i].status);
                out.writeByte(this.units[i].patrolIndex);
            }
            MapObject.writeAll(out, this.orders);
            // Fog is packed eight cells per byte with one trailing byte per row even when the
            // width is a multiple of 8: width 20 gives 2 full bytes plus 1, so 3 bytes per row.
            int fullBytes = this.mapWidth / 8;
            for (int row = 0; row < this.mapHeight; ++row) {
                for (int column = 0; column < fullBytes; ++column) {
                    int bits = 0;
                    for (int bit = 0; bit < 8; ++bit) {
                        bits |= (hasUnit(this.mapCells[column * 8 + bit][row]) ? 1 : 0) << bit;
                    }
                    out.writeByte(bits);
                }
                int rest = 0;
                int done = fullBytes * 8;
                for (int bit = 0; bit < this.mapWidth - done; ++bit) {
                    rest |= (hasUnit(this.mapCells[done + bit][row]) ? 1 : 0) << bit;
                }
                out.writeByte(rest);
            }
            for (int i = 0; i < this.triggers.length; ++i) {
                out.writeBoolean(this.triggers[i].fired);
            }
            out.writeShort(this.cursorX);
            out.writeShort(this.cursorY);
            out.writeShort(this.cameraX);
            out.writeShort(this.cameraY);
            out.writeBoolean(this.blink);
            out.writeInt(this.turn);
            out.writeInt(this.turnLimit);
            out.flush();
            out.writeByte(GameScreen.difficulty);
            out.writeByte(this.state);
            out.writeByte(this.selectedIndex);
            out.writeShort(this.selectedUnit.id);
        } catch (Exception ex) {}
        GameMidlet.writeSave(slot, stream.toByteArray());
    }

    /**
     * Evaluates the map's triggers each frame. Locally, a passed trigger with a message shows it
     * (mode 2 meaning a loss), and an exhausted turnLimit is a loss; in both modes a passed mode-1
     * trigger either changes map or, with target 127, ends the game as won.
     */
    private void tickUpdates() {
        if (GameScreen.mode == 0) {
            boolean lost = false;
            if (this.turnLimit > 0) {
                for (int i = 0; i < this.triggers.length; ++i) {
                    // checkTrigger with fire false may still fire linked and prerequisite triggers
                    // as a side effect.
                    if (this.triggers[i].messageId != -1 && this.checkTrigger(this.triggers[i].id, false)) {
                        this.messageId = this.triggers[i].messageId;
                        if (this.triggers[i].mode == 2) {
                            lost = true;
                            break;
                        }
                        this.showMenu(15);
                        break;
                    }
                }
            } else {
                this.messageId = 217;
                lost = true;
            }
            // A loss shows its message, ends the game (so dismissing it leads to the end screen)
            // and sets endState 2.
            if (lost) {
                this.showMenu(15);
                this.hasSave = false;
                this.endState = 2;
                return;
            }
        }
        for (int i = 0; i < this.triggers.length; ++i) {
            if (this.triggers[i].mode == 1 && this.checkTrigger(this.triggers[i].id, false)) {
                if (this.triggers[i].mapTarget != -1 && this.triggers[i].mapTarget != 127) {
                    this.changeMap(this.triggers[i].mapTarget);
                } else if (this.triggers[i].mapTarget == 127) {
                    this.hasSave = false;
                    this.endState = 1;
                    if (GameScreen.mode == 1) {
                        this.sendRequest(15, 1, null, false, false);
                        this.state = 8;
                    } else {
                        this.messageId = 186;
                        this.showMenu(15);
                    }
                }
            }
        }
    }

    /**
     * Ends any game and online session and drops the server connection.
     */
    private void resetSession() {
        this.hasSave = false;
        this.saveRequested = false;
        this.loadRequested = false;
        GameScreen.mode = 0;
        this.sessionId = -1L;
        this.sendPending = false;
        this.midlet.disconnect();
    }

    /**
     * Loads map index and carries the player's team over. Team-0 units keep experience, upgrades,
     * orders, strength and agility when the new map has a unit with the same id; units with ids 0
     * to 2 then lose every order with action 2.
     */
    private void changeMap(int index) {
        Vector party = new Vector();
        for (int i = 0; i < this.units.length; ++i) {
            if (this.units[i].team == 0) {
                party.addElement(this.units[i]);
            }
        }
        // units is cleared before loadMap so the old party lives only in the party list.
        this.units = null;
        this.saveSlot = index;
        this.loadMap(GameMidlet.openSave(GameMidlet.saveIds[this.saveSlot]), false, null);
        for (int i = 0; i < this.units.length; ++i) {
            if (this.units[i].team == 0) {
                for (int j = 0; j < party.size(); ++j) {
                    MapBasicObject old;
                    if ((old = (MapBasicObject) party.elementAt(j)).id == this.units[i].id) {
                        this.units[i].experience = old.experience;
                        this.units[i].upgrades = old.upgrades;
                        this.units[i].orderList = old.orderList;
                        this.units[i].strength = old.strength;
                        this.units[i].agility = old.agility;
                        this.units[i].resetStats();
                        this.units[i].resetPlan();
                    }
                }
            }
        }
        this.refreshSelectable();
        this.showMenu(15);
        GameScreen.busy = false;
        this.activeUnit = null;
        // This filter checks only the id, whatever the unit's team.
        for (int i = 0; i < this.units.length; ++i) {
            MapBasicObject unit;
            if ((unit = this.units[i]).id == 0 || unit.id == 1 || unit.id == 2) {
                Vector kept = new Vector();
                for (int j = 0; j < unit.orderList.size(); ++j) {
                    MapObject order;
                    if ((order = (MapObject) unit.orderList.elementAt(j)).action != 2) {
                        kept.addElement(order);
                    }
                }
                unit.orderList = kept;
                unit.stepIndex = 0;
            }
        }
        if (this.selectableUnits.size() > 0) {
            this.centerOn(((MapBasicObject) this.selectableUnits.firstElement()).pos, true);
        }
    }

    /**
     * Per-frame timers outside menus: damage numbers, the three markers and the player's walk.
     */
    private void updateTimers() {
        if (this.state != 0) {
            for (int i = 0; i < this.units.length; ++i) {
                if (this.units[i].showDamage) {
                    this.redrawOverlay = true;
                    this.redrawMap = true;
                    // Damage text lasts four frames, 25 per frame to 100.
                    this.units[i].damageTimer += 25;
                    if (this.units[i].damageTimer >= 100) {
                        this.units[i].showDamage = false;
                        GameScreen.busy = false;
                    }
                }
            }
            this.tickCounter(1);
            this.tickCounter(0);
            this.tickCounter(2);
            if (this.activeUnit != null) {
                // A walk step takes two frames at 50 progress each.
                this.activeUnit.progress += 50;
                this.redrawOverlay = true;
                this.redrawMap = true;
                if (this.activeUnit.progress >= 100) {
                    this.finishMove(this.activeUnit, true);
                    this.updateFog(false);
                    this.clearFlags();
                    // The walk stops after this step if cancelled or if stepPath has no further
                    // step.
                    if (this.cancelPending || !this.activeUnit.stepPath(0, true, true)) {
                        this.resetFogFlags();
                        this.activeUnit.progress = 0;
                        if (GameScreen.mode == 1) {
                            this.sendMove(2, this.activeUnit, this.activeUnit.pos, this.activeUnit.endStep);
                        }
                        if (this.cancelPending) {
                            this.finishMoveAll();
                        }
                        this.activeUnit.animFrame = 0;
                        this.activeUnit = null;
                        this.setState(this.state);
                        this.cancelPending = false;
                        GameScreen.busy = false;
                    }
                }
            }
        }
    }

    /**
     * Switches to menu id in state 0: builds its items, title and soft-key labels, then sizes the
     * visible window. Entering any menu from the main menu remembers its selection.
     */
    public final void showMenu(int id) {
        this.state = 0;
        this.suppressInput = false;
        if (this.menuId == -1) {
            this.lastMenuSelected = this.menuSelected;
        }
        this.menuSelected = 0;
        this.menuId = id;
        switch (id) {
            case -1: {
                // Main menu size: 4 plus a resume entry when showLoad, plus 1 or 2 local entries;
                // local with a game and a resume entry gives 7 rows.
                this.menuItems = new String[4 + (this.showLoad ? 1 : 0) + ((GameScreen.mode == 0) ? (this.hasSave ? 2 : 1) : 0)];
                int index = 0;
                this.menuItems[index++] = GameMidlet.getString(1);
                if (GameScreen.mode == 0) {
                    this.menuItems[index++] = GameMidlet.getString(2);
                    if (this.hasSave) {
                        this.menuItems[index++] = GameMidlet.getString(3);
                    }
                }
                if (this.showLoad) {
                    this.menuItems[index++] = GameMidlet.getString(7);
                }
                this.menuItems[index++] = GameMidlet.getString(4);
                this.menuItems[index++] = GameMidlet.getString(5);
                this.menuItems[index] = GameMidlet.getString(0);
                this.menuTitle = GameMidlet.getString(14);
                this.menuSelectable = true;
                this.setLabels(this.hasSave ? GameMidlet.getString(46) : "", "", GameMidlet.getString(45));
                if (this.lastSelected != -10) {
                    this.menuSelected = this.lastMenuSelected;
                }
                break;
            }
            case 0:
                this.menuSelectable = true;
                this.menuTitle = GameMidlet.getString(15);
                this.menuItems = new String[] {
                    GameMidlet.getString(34), GameMidlet.getString(35)
                };
                this.setLabels(GameMidlet.getString(47), "", GameMidlet.getString(45));
                break;
            case 1:
                this.menuItems = GameMidlet.getStrings(33);
                this.menuTitle = GameMidlet.getString(16);
                this.menuSelectable = false;
                this.setLabels("", "", GameMidlet.getString(45));
                break;
            case 2:
                this.menuItems = new String[] {
                    GameMidlet.getString(36), GameMidlet.getString(37), GameMidlet.getString(4)
                };
                this.menuTitle = GameMidlet.getString(17);
                this.menuSelectable = true;
                this.setLabels(GameMidlet.getString(47), "", GameMidlet.getString(45));
                break;
            case 3:
                this.menuItems = GameMidlet.getStrings(43);
                this.menuTitle = GameMidlet.getString(22);
                this.menuSelectable = false;
                this.setLabels("", "", GameMidlet.getString(45));
                break;
            case 9:
                this.menuItems = GameMidlet.getStrings(185);
                this.menuSelectable = false;
                this.setLabels(GameMidlet.getString(44), "", GameMidlet.getString(45));
                break;
            case 11:
            case 12: {
                this.menuTitle = GameMidlet.getString((id == 11) ? 18 : 21);
                GameMidlet.loadSaveSlots();
                // skip 1 lists only slot 1; the load menu with hideFirstSave lists slots 0 and 1.
                int skip = (id == 12 && GameScreen.hideFirstSave) ? 0 : 1;
                this.menuItems = new String[2 - skip];
                GameScreen.saveSlotLocked = new boolean[2 - skip];
                GameScreen.saveSlotNumbers = new byte[2 - skip];
                for (int i = 0; i < 2 - skip; ++i) {
                    this.menuItems[i] = GameScreen.saveSlotNames[i + skip];
                    GameScreen.saveSlotLocked[i] = GameScreen.saveSlotFlags[i + skip] == 1;
                    GameScreen.saveSlotNumbers[i] = GameScreen.saveSlotCodes[i + skip];
                }
                this.menuSelectable = true;
                this.setLabels(GameMidlet.getString(47), "", GameMidlet.getString(45));
                break;
            }
            case 13:
                this.menuItems = new String[this.hasSave ? 3 : 2];
                this.menuItems[0] = GameMidlet.getString(40);
                this.menuItems[1] = GameMidlet.getString(41);
                if (this.hasSave) {
                    this.menuItems[2] = GameMidlet.getString(42);
                }
                this.menuTitle = GameMidlet.getString(19);
                this.menuSelectable = true;
                this.setLabels(GameMidlet.getString(47), "", GameMidlet.getString(45));
                break;
            case 14:
            case 15:
                this.menuItems = GameMidlet.getStrings(this.messageId);
                this.menuTitle = GameMidlet.getString(20);
                this.menuSelectable = false;
                this.setLabels("", "", GameMidlet.getString(45));
                GameMidlet.playSound(249, 1);
                break;
            case 16:
                this.menuTitle = GameMidlet.getString(32);
                this.menuSelectable = false;
                this.setLabels("", "", GameMidlet.getString(45));
                break;
            case 18:
                this.menuTitle = GameMidlet.getString(132);
                this.menuItems = new String[3];
                this.menuItems[0] = GameMidlet.getString(133);
                this.menuItems[1] = GameMidlet.getString(134);
                this.menuItems[2] = GameMidlet.getString(135);
                this.menuSelectable = true;
                this.setLabels(GameMidlet.getString(47), "", GameMidlet.getString(45));
                break;
            case 19:
                this.menuItems = GameMidlet.getStrings(184);
                this.menuSelectable = false;
                this.setLabels(GameMidlet.getString(44), "", GameMidlet.getString(45));
                break;
            case 21:
                this.menuItems = new String[] {
                    GameMidlet.getString(8), GameMidlet.getString(9), GameMidlet.getString(10), GameMidlet.getString(11)
                };
                this.menuTitle = GameMidlet.getString(23);
                this.menuSelectable = true;
                this.setLabels("", "", GameMidlet.getString(45));
                break;
            case 22:
                this.menuTitle = GameMidlet.getString(31);
                this.setLabels("", "", GameMidlet.getString(53));
                this.menuSelectable = false;
                break;
            case 25:
                this.menuTitle = GameMidlet.getString(26);
                this.setLabels(GameMidlet.getString(51), GameMidlet.getString(50), GameMidlet.getString(49));
                this.menuSelectable = true;
                break;
            case 26:
                this.menuItems = new String[5];
                this.menuItems[0] = new StringBuffer().append(GameMidlet.getString(54)).append(this.playerName).toString();
                this.menuItems[1] = new StringBuffer().append(GameMidlet.getString(55)).append(this.rank).toString();
                this.menuItems[2] = new StringBuffer().append(GameMidlet.getString(56)).append(this.statusText).toString();
                this.menuItems[3] = new StringBuffer().append(GameMidlet.getString(57)).append(this.statA).toString();
                this.menuItems[4] = new StringBuffer().append(GameMidlet.getString(58)).append(this.statB).toString();
                this.menuTitle = GameMidlet.getString(27);
                if (this.inGame) {
                    this.setLabels(GameMidlet.getString(44), "", "");
                } else {
                    this.setLabels(GameMidlet.getString(44), "", GameMidlet.getString(52));
                }
                this.menuSelectable = false;
                break;
            case 28:
                this.menuTitle = GameMidlet.getString(28);
                this.setLabels(GameMidlet.getString(44), "", GameMidlet.getString(48));
                this.menuSelectable = true;
                break;
            case 29:
                this.menuItems = new String[2];
                this.menuItems[0] = new StringBuffer().append(GameMidlet.getString(63)).append(this.pendingName).toString();
                this.menuItems[1] = new StringBuffer().append(GameMidlet.getString(64)).append(this.pendingValue).toString();
                this.menuTitle = GameMidlet.getString(29);
                this.menuSelectable = false;
                this.setLabels(GameMidlet.getString(66), "", GameMidlet.getString(67));
                break;
            case 30:
                this.menuTitle = GameMidlet.getString(30);
                this.menuItems = new String[] {
                    GameMidlet.getString(60), GameMidlet.getString(61), GameMidlet.getString(62)
                };
                this.menuSelectable = false;
                this.setLabels(GameMidlet.getString(44), "", "");
                break;
            case 31:
                this.menuTitle = "";
                this.menuId = 31;
                this.menuItems = GameMidlet.getStrings(254);
                this.setLabels("", "", GameMidlet.getString(45));
                this.menuSelectable = false;
                break;
            case 32:
                this.menuTitle = "";
                this.menuId = 32;
                this.menuItems = GameMidlet.getStrings(222);
                this.setLabels("", "", GameMidlet.getString(45));
                this.menuSelectable = false;
                break;
            default:
                break;
        }
        // With a 15 px title, a 20 px row gap and 12 px lines, listHeight is 93 and 7 rows fit.
        this.menuCount = this.menuItems.length;
        this.listHeight = GameScreen.screenH - GameScreen.titleHeight - 0 - this.rowHeight;
        this.menuScroll = 0;
        this.maxRows = this.listHeight / this.lineHeight - ((this.inGame && this.menuId == 26) ? 1 : 0);
        this.visibleRows = (this.menuCount >= this.maxRows) ? this.maxRows : this.menuCount;
    }

    /**
     * Selectable lists move the selection, scrolling the window one row when it reaches the top;
     * text screens page back three rows, or reset to the top once fewer than three remain above.
     */
    private void moveMenuUp() {
        if (this.suppressInput) {
            return;
        }
        if (this.menuSelectable) {
            if (this.menuSelected > this.menuScroll) {
                --this.menuSelected;
                return;
            }
            if (this.menuSelected > 0) {
                --this.menuSelected;
                --this.visibleRows;
                --this.menuScroll;
                return;
            }
        } else {
            if (this.menuCount < 3) {
                return;
            }
            if (this.menuScroll > 2) {
                this.visibleRows -= 3;
                this.menuScroll -= 3;
                return;
            }
            this.visibleRows = (this.maxRows < this.menuCount) ? this.maxRows : this.menuCount;
            this.menuScroll = 0;
        }
    }

    /**
     * Text screens page forward three rows until near the end, then snap so the last rows show: 10
     * rows with 6 visible go 0..5, then 3..8, then 4..9.
     */
    private void moveMenuDown() {
        if (this.suppressInput) {
            return;
        }
        if (this.menuSelectable) {
            if (this.menuSelected < this.visibleRows - 1) {
                ++this.menuSelected;
                return;
            }
            if (this.menuSelected < this.menuCount - 1) {
                ++this.menuSelected;
                ++this.visibleRows;
                ++this.menuScroll;
                return;
            }
        } else {
            if (this.menuCount < 3) {
                return;
            }
            if (this.visibleRows < this.menuCount - 2) {
                this.visibleRows += 3;
                this.menuScroll += 3;
                return;
            }
            this.visibleRows = this.menuCount;
            this.menuScroll = (this.maxRows < this.menuCount) ? (this.visibleRows - this.maxRows) : 0;
        }
    }

    private void setLabels(String left, String center, String right) {
        this.rightLabel = right;
        this.centerLabel = center;
        this.leftLabel = left;
    }

    /**
     * Sizes the window for a server list of count entries, whose text lives in the item arrays
     * rather than menuItems.
     */
    private void resetList(int count) {
        this.listHeight = GameScreen.screenH - GameScreen.titleHeight - 0 - this.rowHeight;
        this.menuSelected = 0;
        this.menuScroll = 0;
        this.menuCount = count;
        this.maxRows = this.listHeight / this.lineHeight;
        this.visibleRows = (this.menuCount >= this.maxRows) ? this.maxRows : this.menuCount;
    }

    /**
     * Starts a marker above unit: kind 0 the attack marker, offset by the unit's facing frame;
     * kind 1 the move marker, which also sets busy until it expires.
     */
    public final void showIndicator(MapBasicObject unit, int kind) {
        if (kind == 0) {
            this.attackMarkerTime = 0;
            this.attackMarkerPos.copyFrom(unit.pos);
            int offsetX = 0;
            int offsetY = 0;
            if (unit.frame == 0) {
                offsetX = -10;
            } else if (unit.frame == 1) {
                offsetX = 10;
            } else if (unit.frame == 2) {
                offsetX = 10;
                offsetY = 5;
            } else if (unit.frame == 3) {
                offsetX = -10;
                offsetY = 5;
            }
            this.attackMarkerOffset.set(offsetX, offsetY);
            this.attackMarker = true;
            return;
        }
        if (kind == 1) {
            this.moveMarkerTime = 0;
            GameScreen.busy = true;
            this.moveMarkerPos.copyFrom(unit.pos);
            this.moveMarkerOffset.set(0, 5);
            this.moveMarker = true;
        }
    }

    /**
     * Sets the state, forces a full redraw and picks the soft-key labels; the left label appears
     * only when the state has something to act on.
     */
    private void setState(int state) {
        this.state = state;
        this.redrawOverlay = true;
        this.redrawMap = true;
        if (state == 1 || state == 2) {
            this.setLabels(GameMidlet.getString(70), "", GameMidlet.getString(71));
            return;
        }
        if (state == 5) {
            this.setLabels((this.selectedOrder != null) ? GameMidlet.getString(76) : "", "", GameMidlet.getString(74));
            return;
        }
        if (state == 4) {
            this.setLabels((this.selectableUnits.size() > 0 && this.selectedUnit.orderList.size() > 0) ? GameMidlet.getString(75) : "", "", GameMidlet.getString(74));
            return;
        }
        if (state == 3) {
            this.setLabels((this.selectableUnits.size() > 0) ? GameMidlet.getString(72) : "", "", GameMidlet.getString(73));
            return;
        }
        if (state == 6) {
            if (GameScreen.mode == 0) {
                this.setLabels("", "", GameMidlet.getString(187));
                return;
            }
            this.setLabels("", "", "");
        }
    }

    // Map cell layout: bits 0-1 kind, 2-3 variant, 4 frame, 5-8 height, 9-11 tile,
    // 0x1000 fog, 0x2000 object present, 0x4000 on planned path.
    public static final int kindOf(int value) {
        // Two bits give kinds 0 to 3; kind 3 cells use the bit-2 and bit-3 flags and separate
        // sprite sheets.
        return value & 0x3;
    }

    private static int variantOf(int value) {
        return value >> 2 & 0x3;
    }

    private static int bit4Of(int value) {
        return value >> 4 & 0x1;
    }

    /**
     * Four bits, so heights 0 to 15; 0 means nothing raised on the cell.
     */
    private static int heightOf(int value) {
        return value >> 5 & 0xF;
    }

    /**
     * Three bits, 0 to 7; 0 draws no tile sprite.
     */
    private static int tileOf(int value) {
        return value >> 9 & 0x7;
    }

    /**
     * loadMap sets bit 12 on every cell and updateFog clears it around team-0 units, so a set bit
     * marks a cell not yet revealed.
     */
    private static boolean hasUnit(int value) {
        if ((value & 0x1000) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Bit 13 says an order or unit may be on the cell, letting lookups skip the lists; addOrder,
     * removeOrder, finishMove and checkTrigger2 keep it current.
     */
    private static boolean hasObject(int value) {
        if ((value & 0x2000) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Bit 14 marks cells of the selected unit's planned path, set by clearFlags.
     */
    private static boolean hasGoal(int value) {
        if ((value & 0x4000) > 0) {
            return true;
        }
        return false;
    }

    private static boolean hasFlag4(int value) {
        if ((value & 0x4) > 0) {
            return true;
        }
        return false;
    }

    /**
     * On kind-3 cells bit 3 marks areas not connected to a team-0 unit; drawLayer covers those
     * instead of drawing their contents.
     */
    private static boolean hasFlag8(int value) {
        if ((value & 0x8) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Only the low 9 bits matter for the lookup tables.
     */
    private static boolean isStandable(int value) {
        return GameScreen.standable[value & 0x1FF];
    }

    private static boolean blocksPath(int value) {
        return GameScreen.blocksPath[value & 0x1FF];
    }

    /**
     * Replaces bits 9 to 11 with tile: withTile(0x0205, 7) gives 0x0E05.
     */
    public static final short withTile(int value, int tile) {
        return (short) ((value & 0xF1FF) | tile << 9);
    }

    /**
     * 61439 is 0xEFFF, clearing only bit 12.
     */
    private void setUnitFlag(Point cell, boolean set) {
        if (set) {
            this.mapCells[cell.x][cell.y] |= 4096;
            return;
        }
        // Compound assignment narrows the result back to short.
        this.mapCells[cell.x][cell.y] &= 61439;
    }

    private void setObjectFlag(Point cell, boolean set) {
        if (set) {
            this.mapCells[cell.x][cell.y] |= 8192;
            return;
        }
        // 57343 is 0xDFFF, clearing only bit 13.
        this.mapCells[cell.x][cell.y] &= 57343;
    }

    private void setGoalFlag(Point cell, boolean set) {
        if (set) {
            this.mapCells[cell.x][cell.y] |= 16384;
            return;
        }
        // 49151 is 0xBFFF, clearing only bit 14.
        this.mapCells[cell.x][cell.y] &= 49151;
    }

    private void setFlag8(Point cell, boolean set) {
        if (set) {
            this.mapCells[cell.x][cell.y] |= 8;
            return;
        }
        // 65527 is 0xFFF7, clearing only bit 3.
        this.mapCells[cell.x][cell.y] &= 65527;
    }

    /**
     * Replaces the whole map from map, taking units and orders from save when fromSave is set,
     * then rebuilds the lookup tables, path buffers, object and fog bits, selection and trigger
     * marks. Reading stops silently on any error, leaving whatever was read.
     */
    private void loadMap(DataReader map, boolean fromSave, DataReader save) {
        this.blink = false;
        this.triggerLimit = -1;
        this.triggers = null;
        this.units = null;
        this.mapCells = null;
        this.orders = null;
        this.pathFrontier = null;
        this.pathNext = null;
        this.pathDist = null;
        this.releaseSprites();
        this.turn = 0;
        try {
            this.mapWidth = map.readByte();
            this.mapHeight = map.readByte();
            this.mapCells = map.readCells();
            this.startMessageId = map.readInt();
            this.messageId = this.startMessageId;
            short triggerCount = map.readShort();
            this.triggers = new Trigger[triggerCount];
            for (int i = 0; i < triggerCount; ++i) {
                this.triggers[i] = new Trigger();
                this.triggers[i].read(map);
                // A trigger with a position marks its cell with tile 7.
                if (this.triggers[i].pos.x != -1 && this.triggers[i].pos.y != -1) {
                    this.mapCells[this.triggers[i].pos.x][this.triggers[i].pos.y] = withTile(this.mapCells[this.triggers[i].pos.x][this.triggers[i].pos.y], 7);
                }
            }
            DataReader source;
            // After the triggers, units and orders come from the save stream when loading a save,
            // otherwise from the map stream.
            short unitCount = (source = fromSave ? save : map).readShort();
            this.units = new MapBasicObject[unitCount];
            for (int i = 0; i < unitCount; ++i) {
                this.units[i] = new MapBasicObject();
                this.units[i].readFields(source);
                if (fromSave) {
                    this.units[i].maxMoves = source.readShort();
                    this.units[i].maxHealth = source.readShort();
                    this.units[i].experience = source.readInt();
                    this.units[i].upgrades = source.readByte();
                    this.units[i].endStep = source.readByte();
                    this.units[i].moves = source.readShort();
                    this.units[i].health = source.readShort();
                    this.units[i].frame = source.readByte();
                    this.units[i].stepIndex = source.readByte();
                    this.units[i].status = source.readByte();
                    this.units[i].patrolIndex = source.readByte();
                    // Dead units from a save mark their cell with tile 5.
                    if (this.units[i].health <= 0) {
                        this.mapCells[this.units[i].pos.x][this.units[i].pos.y] = withTile(this.mapCells[this.units[i].pos.x][this.units[i].pos.y], 5);
                    }
                }
            }
            this.orders = MapObject.readAll(source);
            source.close();
        } catch (Exception ex) {}
        this.cursorX = 10;
        this.cursorY = 10;
        this.cameraX = 0;
        this.cameraY = 0;
        // Path queues get twice the longer side plus two rows: a 20x12 map gives 42.
        int size = (this.mapWidth >= this.mapHeight) ? ((this.mapWidth + 1) * 2) : ((this.mapHeight + 1) * 2);
        this.pathFrontier = new byte[size][2];
        this.pathNext = new byte[size][2];
        this.pathDist = new byte[this.mapWidth][this.mapHeight];
        // Walk and sight rules for all 512 low-bit values. Kind 3 cells with bit 2 block both
        // unless taller than 6; other kinds with variant 1 or 3 and a height block both; variant 0
        // with a height blocks walking but not sight. Example: value 103 (kind 3, bit 2, height 3)
        // blocks both.
        for (int value = 0; value < 512; ++value) {
            boolean canStand = true;
            boolean blocks = false;
            if (kindOf(value) == 3) {
                if (hasFlag4(value)) {
                    if (heightOf(value) > 6) {
                        canStand = true;
                        blocks = false;
                    } else {
                        canStand = false;
                        blocks = true;
                    }
                }
            } else {
                int variant;
                if ((variant = variantOf(value)) != 1 && variant != 3) {
                    if (variant == 0 && heightOf(value) != 0) {
                        canStand = true;
                        blocks = true;
                    }
                } else if (heightOf(value) != 0) {
                    canStand = false;
                    blocks = true;
                }
            }
            GameScreen.standable[value] = canStand;
            GameScreen.blocksPath[value] = blocks;
        }
        Enumeration elements = this.orders.elements();
        while (elements.hasMoreElements()) {
            MapObject order;
            if ((order = (MapObject) elements.nextElement()) != null && order.pos.inBounds(this.mapWidth, this.mapHeight)) {
                this.setObjectFlag(order.pos, true);
            }
        }
        for (int i = 0; i < this.units.length; ++i) {
            if (this.units[i].pos.inBounds(this.mapWidth, this.mapHeight)) {
                this.setObjectFlag(this.units[i].pos, true);
            }
        }
        // Every cell starts fogged.
        Point cell = new Point(0, 0);
        while (cell.x < this.mapWidth) {
            cell.y = 0;
            while (cell.y < this.mapHeight) {
                this.setUnitFlag(cell, true);
                ++cell.y;
            }
            ++cell.x;
        }
        // A new map is revealed around all team-0 units; a save's fog bits are restored afterwards
        // by loadGame.
        if (!fromSave) {
            this.updateFog(true);
        }
        this.resetFogFlags();
        this.refreshSelectable();
        for (byte i = 0; i < this.units.length; ++i) {
            if (this.units[i].selectable) {
                this.selectUnit(this.units[i]);
                break;
            }
        }
        // Enemies named by kind 2, 5 and 6 triggers get flag set, which drawUnit shows with a
        // different base marker.
        for (int i = 0; i < this.triggers.length; ++i) {
            if (this.triggers[i].kind == 2 || this.triggers[i].kind == 6 || this.triggers[i].kind == 5) {
                for (int j = 0; j < this.triggers[i].refIds.length; ++j) {
                    MapBasicObject unit;
                    if ((unit = this.unitById(this.triggers[i].refIds[j])) != null && unit.team != 0) {
                        unit.flag = true;
                    }
                }
            }
        }
        this.hasSave = true;
    }

    /**
     * Selecting re-plans the unit's stored path and redraws the path markers.
     */
    private void selectUnit(MapBasicObject unit) {
        this.selectedUnit = unit;
        this.finishMoveAll();
    }

    /**
     * Recomputes bit 13 of cell: set when any order, or any unit living or dead, is there.
     */
    private boolean checkTrigger2(Point cell) {
        Enumeration elements = this.orders.elements();
        while (elements.hasMoreElements()) {
            MapObject order;
            if ((order = (MapObject) elements.nextElement()) != null && order.pos.equals(cell)) {
                this.setObjectFlag(cell, true);
                return true;
            }
        }
        for (int i = 0; i < this.units.length; ++i) {
            if (this.units[i].pos.equals(cell)) {
                this.setObjectFlag(cell, true);
                return true;
            }
        }
        this.setObjectFlag(cell, false);
        return false;
    }

    /**
     * Clears fog in a disc of each team-0 unit's range, around every such unit when all is true or
     * only the selected one otherwise; range 2 clears up to 13 cells.
     */
    private void updateFog(boolean all) {
        Point cell = new Point();
        for (int i = 0; i < this.units.length; ++i) {
            MapBasicObject unit = this.units[i];
            if ((all || unit == this.selectedUnit) && unit.team == 0) {
                int range = unit.range;
                for (int dx = -range; dx <= range; ++dx) {
                    for (int dy = -range; dy <= range; ++dy) {
                        cell.set(dx + unit.pos.x, dy + unit.pos.y);
                        if (cell.inBounds(this.mapWidth, this.mapHeight) && dx * dx + dy * dy <= range * range) {
                            this.setUnitFlag(cell, false);
                        }
                    }
                }
            }
        }
        this.redrawMap = true;
        this.redrawOverlay = true;
    }

    /**
     * Marks every kind-3 cell with bit 3, then clears it over each kind-3 area a team-0 unit
     * stands in, using floodClear.
     */
    private void resetFogFlags() {
        Point cell = new Point(0, 0);
        while (cell.x < this.mapWidth) {
            cell.y = 0;
            while (cell.y < this.mapHeight) {
                if (kindOf(this.mapCells[cell.x][cell.y]) == 3) {
                    this.setFlag8(cell, true);
                }
                ++cell.y;
            }
            ++cell.x;
        }
        for (int i = 0; i < this.units.length; ++i) {
            if (this.units[i].team == 0 && kindOf(this.mapCells[this.units[i].pos.x][this.units[i].pos.y]) == 3 && hasFlag8(this.mapCells[this.units[i].pos.x][this.units[i].pos.y])) {
                this.floodClear(this.units[i].pos);
            }
        }
    }

    /**
     * Recursive fill over straight neighbours; recursion depth grows with the size of the
     * connected kind-3 area.
     */
    private void floodClear(Point start) {
        Point next = new Point();
        this.setFlag8(start, false);
        for (int i = 0; i < 4; ++i) {
            next.x = start.x + GameScreen.DIRECTIONS[i][0];
            next.y = start.y + GameScreen.DIRECTIONS[i][1];
            short value;
            if (next.inBounds(this.mapWidth, this.mapHeight) && kindOf(value = this.mapCells[next.x][next.y]) == 3 && hasFlag8(value)) {
                this.floodClear(next);
            }
        }
    }

    /**
     * Redraws the path markers: clears bit 14 everywhere, then sets it on each cell of the
     * selected unit's path except its own cell.
     */
    private void clearFlags() {
        Point cell = new Point(0, 0);
        while (cell.x < this.mapWidth) {
            cell.y = 0;
            while (cell.y < this.mapHeight) {
                this.setGoalFlag(cell, false);
                ++cell.y;
            }
            ++cell.x;
        }
        if (this.selectedUnit != null) {
            Enumeration elements = this.selectedUnit.paths[0].elements();
            while (elements.hasMoreElements()) {
                Point step = (Point) elements.nextElement();
                if (!this.selectedUnit.pos.equals(step)) {
                    this.setGoalFlag(step, true);
                }
            }
        }
        this.redrawMap = true;
        this.redrawOverlay = true;
    }

    /**
     * First living unit on cell, or null; dead units are skipped.
     */
    public final MapBasicObject unitAt(Point cell) {
        for (int i = 0; i < this.units.length; ++i) {
            MapBasicObject unit;
            if ((unit = this.units[i]).pos.equals(cell) && unit.health > 0) {
                return unit;
            }
        }
        return null;
    }

    /**
     * First unit with the id, dead or alive, or null.
     */
    private MapBasicObject unitById(int id) {
        for (int i = 0; i < this.units.length; ++i) {
            MapBasicObject unit;
            if ((unit = this.units[i]).id == id) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Sight test used by lineClear: false when the table forbids the cell, when an order with
     * active false lies there, or when a living unit stands there.
     */
    private boolean isStandableAt(Point cell) {
        short value;
        if (!isStandable(value = this.mapCells[cell.x][cell.y])) {
            return false;
        }
        if (!hasObject(value)) {
            return true;
        }
        Enumeration elements = this.orders.elements();
        while (elements.hasMoreElements()) {
            MapObject order;
            if ((order = (MapObject) elements.nextElement()) != null && order.pos.equals(cell) && !order.active) {
                return false;
            }
        }
        for (int i = 0; i < this.units.length; ++i) {
            MapBasicObject unit;
            if ((unit = this.units[i]).health > 0 && unit.pos.equals(cell)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walk test: true when the table blocks the cell, a solid order lies there or a living unit
     * stands there.
     */
    private boolean isBlockedAt(Point cell) {
        short value;
        if (blocksPath(value = this.mapCells[cell.x][cell.y])) {
            return true;
        }
        if (!hasObject(value)) {
            return false;
        }
        Enumeration elements = this.orders.elements();
        while (elements.hasMoreElements()) {
            MapObject order;
            if ((order = (MapObject) elements.nextElement()) != null && order.pos.equals(cell) && order.solid) {
                return true;
            }
        }
        for (int i = 0; i < this.units.length; ++i) {
            MapBasicObject unit;
            if ((unit = this.units[i]).health > 0 && unit.pos.equals(cell)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills orderQueue with the orders on cell, leaving out kind-3 ones when skipDecor, and
     * returns their count; 0 without a scan when bit 13 is clear.
     */
    private int countOrdersAt(Point cell, boolean skipDecor) {
        this.orderQueue.removeAllElements();
        if (!hasObject(this.mapCells[cell.x][cell.y])) {
            return 0;
        }
        Enumeration elements = this.orders.elements();
        while (elements.hasMoreElements()) {
            MapObject order;
            if ((order = (MapObject) elements.nextElement()) != null && order.pos.equals(cell) && (!skipDecor || order.kind != 3)) {
                this.orderQueue.addElement(order);
            }
        }
        return this.orderQueue.size();
    }

    /**
     * Puts order on cell and sets the cell's object bit; it returns true in every case.
     */
    public final boolean addOrder(MapObject order, Point cell) {
        this.orders.addElement(order);
        order.pos.copyFrom(cell);
        this.setObjectFlag(cell, true);
        return true;
    }

    /**
     * Removes order, recomputes its old cell's object bit and parks it at (-1,-1) so the bounds
     * checks skip it; false when it was not listed.
     */
    public final boolean removeOrder(MapObject order) {
        if (!this.orders.removeElement(order)) {
            return false;
        }
        this.checkTrigger2(order.pos);
        order.pos.x = -1;
        order.pos.y = -1;
        return true;
    }

    /**
     * Bresenham line of sight. Endpoints are swapped so the line always runs from the left, which
     * makes the result the same in both directions; the start is skipped and the loop ends before
     * the end cell, so units at either end never block. (0,0) to (4,2) tests (1,1), (2,1) and
     * (3,2).
     */
    private boolean lineClear(int fromX, int fromY, int toX, int toY) {
        if (fromX > toX || fromX == toX && fromY > toY) {
            int swap = fromX;
            fromX = toX;
            toX = swap;
            swap = fromY;
            fromY = toY;
            toY = swap;
        }
        Point cell = new Point(0, 0);
        int x = fromX;
        int y = fromY;
        int endX = toX;
        int endY = toY;
        int error = 0;
        int stepY = 1;
        int stepX = 1;
        int dx = endX - x;
        int dy = endY - y;
        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        }
        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        }
        if (dx >= dy) {
            int half = dx >> 1;
            for (; x != endX; x += stepX) {
                cell.x = x;
                cell.y = y;
                if ((cell.x != fromX || cell.y != fromY) && !this.isStandableAt(cell)) {
                    return false;
                }
                if ((error += dy) >= half) {
                    y += stepY;
                    error -= dx;
                }
            }
        } else {
            int half = dy >> 1;
            for (; y != endY; y += stepY) {
                cell.x = x;
                cell.y = y;
                if ((cell.x != fromX || cell.y != fromY) && !this.isStandableAt(cell)) {
                    return false;
                }
                if ((error += dx) >= half) {
                    x += stepX;
                    error -= dy;
                }
            }
        }
        return true;
    }

    // Breadth-first fill of pathDist from the start cell; maxDistance -1 means search until the target cell is reached.
    private void setPath(int startX, int startY, int maxDistance, int targetX, int targetY) {
        this.clearPathMap();
        // The start cell gets 0 even though clearPathMap marked the unit standing on it as
        // blocked.
        this.pathDist[startX][startY] = 0;
        this.pathFrontier[0][0] = (byte) startX;
        this.pathFrontier[0][1] = (byte) startY;
        int distance = 1;
        int count = 1;
        boolean found = false;
        while (count != 0 && !found) {
            int previous = count;
            count = 0;
            for (int i = 0; i < previous; ++i) {
                this.pathNext[i][0] = this.pathFrontier[i][0];
                this.pathNext[i][1] = this.pathFrontier[i][1];
            }
            for (int i = 0; i < previous; ++i) {
                // With maxDistance -1, reaching the target stops the search after the current
                // layer, whose neighbours are still labelled.
                if (maxDistance == -1 && targetX == this.pathNext[i][0] && targetY == this.pathNext[i][1]) {
                    found = true;
                }
                for (int d = 0; d < 4; ++d) {
                    int nextX = this.pathNext[i][0] + GameScreen.DIRECTIONS[d][0];
                    int nextY = this.pathNext[i][1] + GameScreen.DIRECTIONS[d][1];
                    // Only cells still at -1 are taken: unlabelled and passable, in bounds because
                    // pathValue reports -2 outside.
                    if (this.pathValue(nextX, nextY) == -1) {
                        this.pathDist[nextX][nextY] = (byte) distance;
                        this.pathFrontier[count][0] = (byte) nextX;
                        this.pathFrontier[count][1] = (byte) nextY;
                        ++count;
                    }
                }
            }
            ++distance;
            // Stops after maxDistance layers when positive, and after 120 layers in any case,
            // which keeps labels inside a byte.
            if (maxDistance > 0 && distance > maxDistance || distance >= 120) {
                break;
            }
        }
    }

    /**
     * Marks blocked cells -2 (terrain, solid orders, living units) and every other cell -1, ready
     * for setPath.
     */
    private void clearPathMap() {
        Point cell;
        (cell = new Point()).x = 0;
        while (cell.x < this.mapWidth) {
            cell.y = 0;
            while (cell.y < this.mapHeight) {
                if (blocksPath(this.mapCells[cell.x][cell.y])) {
                    this.pathDist[cell.x][cell.y] = -2;
                } else {
                    this.pathDist[cell.x][cell.y] = -1;
                }
                ++cell.y;
            }
            ++cell.x;
        }
        Enumeration elements = this.orders.elements();
        while (elements.hasMoreElements()) {
            MapObject order;
            Point pos = (order = (MapObject) elements.nextElement()).pos;
            if (order.solid && pos.inBounds(this.mapWidth, this.mapHeight)) {
                this.pathDist[pos.x][pos.y] = -2;
            }
        }
        for (int i = 0; i < this.units.length; ++i) {
            Point pos = this.units[i].pos;
            if (this.units[i].health > 0 && pos.inBounds(this.mapWidth, this.mapHeight)) {
                this.pathDist[pos.x][pos.y] = -2;
            }
        }
    }

    /**
     * Label of a cell, with -2 outside the map.
     */
    private int pathValue(int x, int y) {
        if (x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight) {
            return this.pathDist[x][y];
        }
        return -2;
    }

    /**
     * Builds unit.paths[slot] from the last setPath result, target first and each later entry one
     * step nearer the unit, leaving out the unit's own cell. An unreachable target falls back to
     * its nearest labelled neighbour; false when none exists or that neighbour is the unit's cell.
     * Example: target at distance 3 gives target, a distance-2 cell and a distance-1 cell.
     */
    private boolean planPath(MapBasicObject unit, Point target, int slot) {
        int x = target.x;
        int y = target.y;
        int distance;
        if ((distance = this.pathValue(x, y)) != -2 && distance != -1) {
            unit.paths[slot].removeAllElements();
            unit.paths[slot].addElement(target);
        } else {
            int best = 5000;
            int bestX = x;
            int bestY = y;
            for (int d = 0; d < 4; ++d) {
                int nextX = x + GameScreen.DIRECTIONS[d][0];
                int nextY = y + GameScreen.DIRECTIONS[d][1];
                int value;
                if ((value = this.pathValue(nextX, nextY)) != -2 && value != -1 && value < best) {
                    bestX = nextX;
                    bestY = nextY;
                    best = value;
                }
            }
            if (best == 5000) {
                unit.paths[slot].removeAllElements();
                return false;
            }
            distance = this.pathValue(bestX, bestY);
            x = bestX;
            y = bestY;
            unit.paths[slot].removeAllElements();
            if (unit.pos.x == x && unit.pos.y == y) {
                return false;
            }
            unit.paths[slot].addElement(new Point(x, y));
        }
        for (int step = 0; step < distance; ++step) {
            int d = 0;
            while (d < 4) {
                int nextX = x + GameScreen.DIRECTIONS[d][0];
                int nextY = y + GameScreen.DIRECTIONS[d][1];
                int value;
                // Cells labelled 0 are skipped, so the start cell never enters the path.
                if ((value = this.pathValue(nextX, nextY)) == -2 || value == -1 || value != distance - step - 1 || value == 0) {
                    ++d;
                    continue;
                }
                if (unit.pos.x != nextX || unit.pos.y != nextY) {
                    unit.paths[slot].addElement(new Point(nextX, nextY));
                }
                x = nextX;
                y = nextY;
                break;
            }
        }
        return true;
    }

    /**
     * Advances unit half a step toward its target; true while still moving, false when the step
     * completed (committed by finishMove) or there was nothing to do.
     */
    private boolean releaseUnit(MapBasicObject unit) {
        if (unit != null && !unit.pos.equals(unit.target)) {
            unit.progress += 50;
            this.redrawOverlay = true;
            this.redrawMap = true;
            if (unit.progress >= 100) {
                this.finishMove(unit, false);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Commits unit's move to its target, updates both cells' object bits and, with follow,
     * re-centres when the unit comes within 16 px of the left, 8 px of the right, 4 px of the
     * bottom or above the top.
     */
    private void finishMove(MapBasicObject unit, boolean follow) {
        Point old;
        (old = new Point()).copyFrom(unit.pos);
        unit.pos.copyFrom(unit.target);
        this.checkTrigger2(old);
        this.setObjectFlag(unit.pos, true);
        if (follow) {
            Point screen = new Point();
            toIso(new Point(unit.pos.x * 2 - this.cameraX, unit.pos.y * 2 - this.cameraY), screen);
            if (screen.x < 16 || screen.x >= GameScreen.screenW - 8 || screen.y >= GameScreen.screenH - 4 || screen.y <= 0) {
                this.centerOn(unit.pos, true);
            }
        }
        this.redrawOverlay = true;
        this.redrawMap = true;
    }

    /**
     * Advances marker which (0 attack, 1 move, 2 hit) by 25 and reports whether it was running;
     * each runs four calls, and expiry of the move marker releases busy.
     */
    private boolean tickCounter(int which) {
        if (which == 0) {
            if (this.attackMarker) {
                this.redrawOverlay = true;
                this.redrawMap = true;
                this.attackMarkerTime += 25;
                if (this.attackMarkerTime >= 100) {
                    this.attackMarker = false;
                }
                return true;
            }
        } else if (which == 1) {
            if (this.moveMarker) {
                this.redrawOverlay = true;
                this.redrawMap = true;
                this.moveMarkerTime += 25;
                if (this.moveMarkerTime >= 100) {
                    this.moveMarker = false;
                    GameScreen.busy = false;
                }
                return true;
            }
        } else if (this.hitMarker) {
            this.redrawOverlay = true;
            this.redrawMap = true;
            this.hitMarkerTime += 25;
            if (this.hitMarkerTime >= 100) {
                this.hitMarker = false;
            }
            return true;
        }
        return false;
    }

    /**
     * Shows lines in the floating box for 5 s; skipped online during the other side's turn. Height
     * is lineH*(230+90*lines)/100: two lines at lineH 10 give 41 px. The box sits at the bottom
     * unless avoidPoint and the point lies more than 32 px below the middle, then at the top.
     */
    public final void showMessage(String[] lines, Point at, boolean avoidPoint) {
        if (GameScreen.mode == 1 && this.state == 6) {
            return;
        }
        GameScreen.messageLines = lines;
        GameScreen.boxX = GameScreen.screenW / 2 - GameScreen.boxW / 2;
        GameScreen.messageVisible = true;
        GameScreen.messageTime = System.currentTimeMillis();
        GameScreen.boxH = GameScreen.lineH * (110 + GameScreen.messageLines.length * 90 + 120) / 100;
        if (avoidPoint) {
            Point screen = new Point();
            toIso(new Point(at.x * 2 - this.cameraX, at.y * 2 - this.cameraY), screen);
            if (screen.y > GameScreen.screenH / 2 + 32) {
                GameScreen.boxY = 2;
                // This early return leaves the redraw flags to later steps.
                return;
            }
        }
        GameScreen.boxY = GameScreen.screenH - GameScreen.boxH - 2;
        this.redrawOverlay = true;
        this.redrawMap = true;
    }

    // Depth-first search over action sequences for planUnit; keeps the one with the best total score.
    private void searchPlan(int movesLeft, int pathStep) {
        boolean leaf = true;
        // Depth is bounded by the length of the unit's plan rows.
        if (this.planLevel < this.enemyUnit.plan[0].length) {
            for (int option = 0; option < this.planUnit.endStep + 1; ++option) {
                // Option endStep is a walk step: it needs two moves, scores -20 and advances
                // planCursor one cell along pathBuffer from the unit's end.
                if (option == this.planUnit.endStep) {
                    if (movesLeft >= 2 && pathStep < this.pathBuffer.size()) {
                        this.planCosts[this.planLevel] = -20;
                        this.planChoice[0][this.planLevel] = (byte) option;
                        this.planCursor = (Point) this.pathBuffer.elementAt(this.pathBuffer.size() - 1 - pathStep);
                        leaf = false;
                        ++this.planLevel;
                        this.searchPlan(movesLeft - 2, pathStep + 1);
                        --this.planLevel;
                        // After returning, planCursor goes back to the previous path cell, or the
                        // unit's own cell when no step had been taken.
                        if (pathStep > 0) {
                            this.planCursor = (Point) this.pathBuffer.elementAt(this.pathBuffer.size() - 1 - (pathStep - 1));
                        } else {
                            this.planCursor = this.planUnit.pos;
                        }
                    }
                } else {
                    MapObject order = (MapObject) this.planUnit.orderList.elementAt(option);
                    // Other options are orders with a non-zero action costing order.group moves;
                    // each target within order.divisor and in sight from planCursor is tried,
                    // scoring -10 per move spent plus rateAttack.
                    if (movesLeft >= order.group && order.action != 0) {
                        for (int t = 0; t < this.nearCount; ++t) {
                            MapBasicObject target = this.planUnit.nearby[t];
                            int distance = Point.isqrt(this.planCursor.distSquared(target.pos));
                            if (order.divisor >= distance && this.lineClear(this.planCursor.x, this.planCursor.y, target.pos.x, target.pos.y)) {
                                this.planCosts[this.planLevel] = order.group * -10;
                                this.planCosts[this.planLevel] += target.rateAttack(order, distance, this.planUnit, this.blink ? 1 : 0);
                                this.planChoice[0][this.planLevel] = (byte) option;
                                this.planChoice[1][this.planLevel] = (byte) t;
                                leaf = false;
                                ++this.planLevel;
                                this.searchPlan(movesLeft - order.group, pathStep);
                                --this.planLevel;
                            }
                        }
                    }
                }
            }
        }
        // A sequence that could not be extended is scored as the sum of its level costs.
        if (leaf) {
            int score = 0;
            for (int i = 0; i < this.planLevel; ++i) {
                score += this.planCosts[i];
            }
            if (score > this.bestPlanScore) {
                this.bestPlanScore = score;
                this.planUnit.planLength = this.planLevel;
                // The whole choice arrays are copied; planLength tells how many entries are valid.
                for (int i = 0; i < this.planChoice.length; ++i) {
                    for (int j = 0; j < this.planChoice[i].length; ++j) {
                        this.planUnit.plan[i][j] = this.planChoice[i][j];
                    }
                }
                // Records which path slot the winning walk steps use.
                this.planUnit.bestChoice = this.planDepth + 1;
            }
        }
    }

    /**
     * Searches action sequences toward each gathered target in turn, planning a path to target t
     * into slot t+1 first, and returns the best score found; the best plan is left in unit.plan.
     */
    private int bestPlan(MapBasicObject unit) {
        this.planUnit = unit;
        this.nearCount = unit.nearCount;
        this.bestPlanScore = Integer.MIN_VALUE;
        this.planDepth = 0;
        while (this.planDepth < this.nearCount) {
            this.planPath(unit, unit.nearby[this.planDepth].pos, this.planDepth + 1);
            this.pathBuffer = this.planUnit.paths[this.planDepth + 1];
            this.planCursor = this.planUnit.pos;
            this.planLevel = 0;
            this.searchPlan(unit.moves, 0);
            ++this.planDepth;
        }
        return this.bestPlanScore;
    }

    /**
     * Picks the next enemy action, returning true when every enemy has finished. Each unit first
     * seeks an attack plan against up to three threats in range; without one it follows its path
     * or patrol, one walk step per call. A unit is finished once its moves are 0.
     */
    private boolean tickEnemies() {
        boolean done = false;
        while (true) {
            if (this.enemyUnit == null) {
                if (this.enemyIndex < this.units.length) {
                    // Team-0 units and units with health exactly 0 are skipped.
                    if (this.units[this.enemyIndex].team != 0 && this.units[this.enemyIndex].health != 0) {
                        this.enemyUnit = this.units[this.enemyIndex];
                        this.planFound = false;
                        // Labels up to 100 steps from the enemy for the later path plans.
                        this.setPath(this.enemyUnit.pos.x, this.enemyUnit.pos.y, 100, -1, -1);
                        continue;
                    }
                    ++this.enemyIndex;
                    continue;
                }
                done = true;
            } else {
                if (this.enemyUnit.moves <= 0) {
                    this.enemyUnit = null;
                    ++this.enemyIndex;
                    continue;
                }
                if (!this.planFound && this.enemyUnit.team == 1) {
                    this.enemyUnit.nearCount = 0;
                    for (int i = 0; i < this.units.length; ++i) {
                        MapBasicObject other;
                        // Threats need positive threat, life and squared distance within range
                        // squared; at difficulty 0 they must also be in sight.
                        if ((other = this.units[i]).threat > 0 && other.health > 0 && other.pos.distSquared(this.enemyUnit.pos) <= this.enemyUnit.range * this.enemyUnit.range
                                && (GameScreen.difficulty != 0 || this.lineClear(this.enemyUnit.pos.x, this.enemyUnit.pos.y, other.pos.x, other.pos.y))) {
                            if (this.enemyUnit.nearCount < 3) {
                                this.enemyUnit.nearby[this.enemyUnit.nearCount++] = other;
                            } else {
                                // A fourth candidate goes into slot 3 and one bubble pass moves
                                // the farthest of the four there, so slots 0 to 2 keep the three
                                // nearest.
                                this.enemyUnit.nearby[3] = other;
                                for (int j = 0; j < 3; ++j) {
                                    if (this.enemyUnit.nearby[j].pos.distSquared(this.enemyUnit.pos) > this.enemyUnit.nearby[j + 1].pos.distSquared(this.enemyUnit.pos)) {
                                        MapBasicObject swap = this.enemyUnit.nearby[j];
                                        this.enemyUnit.nearby[j] = this.enemyUnit.nearby[j + 1];
                                        this.enemyUnit.nearby[j + 1] = swap;
                                    }
                                }
                            }
                        }
                    }
                    if (this.enemyUnit.nearCount > 0) {
                        this.setPath(this.enemyUnit.pos.x, this.enemyUnit.pos.y, 100, -1, -1);
                        this.enemyUnit.planPos = 0;
                        // Only a plan scoring above the unit's minScore is accepted.
                        if (this.bestPlan(this.enemyUnit) > this.enemyUnit.minScore) {
                            this.planFound = true;
                            GameMidlet.playSound(252, 1);
                        } else {
                            this.enemyUnit.planLength = 0;
                        }
                    }
                }
                if (this.planFound) {
                    // After its last planned step the unit's turn ends.
                    if (this.enemyUnit.planPos >= this.enemyUnit.planLength) {
                        this.enemyUnit.moves = 0;
                        continue;
                    }
                } else {
                    if (this.enemyUnit.paths[0].size() <= 0) {
                        Point goal = null;
                        // Patrol type 1 cycles through patrol points, moving on when the current
                        // one is reached; other types stay put.
                        switch (this.enemyUnit.patrolType) {
                            case 1:
                                if (this.enemyUnit.patrol[this.enemyUnit.patrolIndex].equals(this.enemyUnit.pos)) {
                                    ++this.enemyUnit.patrolIndex;
                                    if (this.enemyUnit.patrolIndex >= this.enemyUnit.patrol.length) {
                                        this.enemyUnit.patrolIndex = 0;
                                    }
                                }
                                if ((goal = this.enemyUnit.patrol[this.enemyUnit.patrolIndex]).equals(this.enemyUnit.pos)) {
                                    goal = null;
                                }
                                break;
                            default:
                                break;
                        }
                        if (goal == null) {
                            this.enemyUnit.moves = 0;
                            continue;
                        }
                        this.setPath(this.enemyUnit.pos.x, this.enemyUnit.pos.y, 100, goal.x, goal.y);
                        // With a path planned the loop runs again, this time using the path.
                        if (this.planPath(this.enemyUnit, goal, 0)) {
                            continue;
                        }
                        this.enemyUnit.moves = 0;
                        continue;
                    }
                    if (this.enemyUnit.moves < 2) {
                        this.enemyUnit.moves = 0;
                        continue;
                    }
                    // A path crossing a blocked cell is dropped and planned afresh on the next
                    // pass.
                    if (!this.noneBlocked(this.enemyUnit.paths[0])) {
                        this.enemyUnit.paths[0].removeAllElements();
                        continue;
                    }
                    // A one-step plan: walk along path slot 0.
                    this.enemyUnit.plan[0][0] = (byte) this.enemyUnit.endStep;
                    this.enemyUnit.planPos = 0;
                    this.enemyUnit.planLength = 1;
                    this.enemyUnit.bestChoice = 0;
                }
            }
            return done;
        }
    }

    /**
     * True when no cell of path is currently blocked.
     */
    private boolean noneBlocked(Vector path) {
        Enumeration elements = path.elements();
        while (elements.hasMoreElements()) {
            if (this.isBlockedAt((Point) elements.nextElement())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Re-plans the selected unit's path to its goal (the first entry), dropping it when the goal
     * is no longer reachable, then redraws the path markers.
     */
    private void finishMoveAll() {
        if (this.selectedUnit.paths[0].size() > 0) {
            Point goal = (Point) this.selectedUnit.paths[0].firstElement();
            this.setPath(this.selectedUnit.pos.x, this.selectedUnit.pos.y, -1, goal.x, goal.y);
            if (!this.planPath(this.selectedUnit, goal, 0)) {
                this.selectedUnit.paths[0].removeAllElements();
            }
        }
        this.clearFlags();
    }

    /**
     * Moves the camera so cell appears at screen centre, optionally putting the cursor on it.
     * fromIso overwrites offset with the cell under the centre: on 128 px that is (6,6), so cell
     * (10,4) gives camera (8,-4).
     */
    public final void centerOn(Point cell, boolean moveCursor) {
        Point offset = new Point(cell.x * 2 - this.cameraX, cell.y * 2 - this.cameraY);
        fromIso(new Point(GameScreen.screenW >> 1, GameScreen.screenH >> 1), offset);
        if (moveCursor) {
            this.cursorX = cell.x << 1;
            this.cursorY = cell.y << 1;
        }
        this.cameraX = (cell.x << 1) - offset.x * 2;
        this.cameraY = (cell.y << 1) - offset.y * 2;
        this.redrawOverlay = true;
        this.redrawMap = true;
    }

    /**
     * Refills every unit's moves for a new turn.
     */
    private void resetMoves() {
        for (int i = 0; i < this.units.length; ++i) {
            this.units[i].moves = this.units[i].maxMoves;
        }
    }

    /**
     * Rebuilds selectableUnits; if the selected unit stopped being selectable and the list changed
     * size, the first selectable unit is selected.
     */
    public final void refreshSelectable() {
        int oldSize = this.selectableUnits.size();
        this.selectableUnits.removeAllElements();
        for (int i = 0; i < this.units.length; ++i) {
            if (this.units[i].selectable) {
                this.selectableUnits.addElement(this.units[i]);
            }
        }
        if (this.selectedUnit != null && !this.selectedUnit.selectable && this.selectableUnits.size() > 0 && oldSize != this.selectableUnits.size()) {
            this.selectUnit((MapBasicObject) this.selectableUnits.elementAt(0));
        }
    }

    /**
     * Fires trigger id with its side effects; -1 means no trigger.
     */
    private boolean fireTrigger(int id) {
        if (id != -1) {
            return this.checkTrigger(id, true);
        }
        return false;
    }

    /**
     * Tests trigger id by its kind, setting fired and firing its linked trigger when the condition
     * holds. A prerequisite in needTrigger must pass first. Kinds 9 and 11 act only when fire is
     * true, so tickUpdates alone never sets them off.
     */
    private boolean checkTrigger(int id, boolean fire) {
        int index = -1;
        // The loop keeps going, so the last trigger with the id wins.
        for (int i = 0; i < this.triggers.length; ++i) {
            if (this.triggers[i].id == id) {
                index = i;
            }
        }
        if (index == -1) {
            return false;
        }
        if (this.triggers[index].needTrigger != -1 && !this.fireTrigger(this.triggers[index].needTrigger)) {
            return false;
        }
        switch (this.triggers[index].kind) {
            case 1: {
                Point cell = new Point();
                int found = 0;
                for (int dx = -1; dx < 2; ++dx) {
                    for (int dy = -1; dy < 2; ++dy) {
                        cell.x = this.triggers[index].pos.x + dx;
                        cell.y = this.triggers[index].pos.y + dy;
                        MapBasicObject unit;
                        if (cell.inBounds(this.mapWidth, this.mapHeight) && (unit = this.unitAt(cell)) != null && unit.selectable) {
                            ++found;
                        }
                    }
                }
                // Kind 1 passes when every selectable unit stands, alive, within one cell of pos.
                if (found == this.selectableUnits.size()) {
                    this.triggers[index].fired = true;
                    this.fireTrigger(this.triggers[index].linkedTrigger);
                    return true;
                }
                return false;
            }
            case 2:
            case 6:
                for (int i = 0; i < this.triggers[index].refIds.length; ++i) {
                    MapBasicObject unit;
                    if ((unit = this.unitById(this.triggers[index].refIds[i])) != null) {
                        // Kind 2 and 6 one-shot triggers pass only once every referenced unit is
                        // down; others pass as soon as one has health exactly 0.
                        if (this.triggers[index].oneShot) {
                            if (unit.health > 0) {
                                return false;
                            }
                        } else if (unit.health == 0) {
                            this.triggers[index].fired = true;
                            this.fireTrigger(this.triggers[index].linkedTrigger);
                            return true;
                        }
                    }
                }
                if (this.triggers[index].oneShot) {
                    this.fireTrigger(this.triggers[index].linkedTrigger);
                }
                this.triggers[index].fired = this.triggers[index].oneShot;
                return this.triggers[index].oneShot;
            case 3:
                for (int i = 0; i < this.orders.size(); ++i) {
                    MapObject order;
                    if ((order = (MapObject) this.orders.elementAt(i)) != null) {
                        for (int j = 0; j < this.triggers[index].refIds.length; ++j) {
                            // Kind 3 passes when a referenced order lies on pos.
                            if (order.id == this.triggers[index].refIds[j] && order.pos.equals(this.triggers[index].pos)) {
                                this.triggers[index].fired = true;
                                this.fireTrigger(this.triggers[index].linkedTrigger);
                                return true;
                            }
                        }
                    }
                }
                return false;
            case 4:
                for (int i = 0; i < this.units.length; ++i) {
                    if (this.units[i].team == 0) {
                        for (int j = 0; j < this.units[i].orderList.size(); ++j) {
                            // Kind 4 passes when a team-0 unit carries the order whose id equals
                            // count.
                            if (((MapObject) this.units[i].orderList.elementAt(j)).id == this.triggers[index].count) {
                                this.triggers[index].fired = true;
                                this.fireTrigger(this.triggers[index].linkedTrigger);
                                return true;
                            }
                        }
                    }
                }
                return false;
            case 5: {
                // Kind 5 passes once, when a referenced living unit stands on pos.
                if (this.triggers[index].fired) {
                    return false;
                }
                MapBasicObject unit;
                if ((unit = this.unitAt(this.triggers[index].pos)) != null) {
                    for (int i = 0; i < this.triggers[index].refIds.length; ++i) {
                        if (unit.id == this.triggers[index].refIds[i]) {
                            this.triggers[index].fired = true;
                            this.fireTrigger(this.triggers[index].linkedTrigger);
                            return true;
                        }
                    }
                }
                return false;
            }
            case 7:
                if (this.triggerLimit == -1) {
                    this.redrawOverlay = true;
                    this.redrawMap = true;
                }
                // Kind 7 shows turn/amount on screen and passes once turn reaches amount.
                this.triggerLimit = this.triggers[index].amount;
                if (this.turn >= this.triggerLimit) {
                    this.triggers[index].fired = true;
                    return true;
                }
                return false;
            case 8: {
                int defeated = 0;
                for (int i = 0; i < this.units.length; ++i) {
                    // Kind 8 counts dead team-2 units against amount.
                    if (this.units[i].team == 2 && this.units[i].health <= 0) {
                        ++defeated;
                    }
                }
                if (defeated >= this.triggers[index].amount) {
                    this.triggers[index].fired = true;
                    return true;
                }
                return false;
            }
            case 9:
                if (fire && !this.triggers[index].fired) {
                    // Kind 9 adds amount to turnLimit (amountKind 1) or to referenced units'
                    // experience (2), once.
                    if (this.triggers[index].amountKind == 1) {
                        this.turnLimit += this.triggers[index].amount;
                    } else if (this.triggers[index].amountKind == 2) {
                        for (int i = 0; i < this.triggers[index].refIds.length; ++i) {
                            MapBasicObject unit;
                            if ((unit = this.unitById(this.triggers[index].refIds[i])) != null) {
                                unit.experience += this.triggers[index].amount;
                            }
                        }
                    }
                    this.triggers[index].fired = true;
                    return true;
                }
                return false;
            case 11:
                if (fire && !this.triggers[index].fired) {
                    // Kind 11 removes the referenced orders from the map, once.
                    for (int i = 0; i < this.triggers[index].refIds.length; ++i) {
                        for (int j = 0; j < this.orders.size(); ++j) {
                            MapObject order = (MapObject) this.orders.elementAt(j);
                            if (this.triggers[index].refIds[i] == order.id) {
                                this.removeOrder(order);
                                this.redrawOverlay = true;
                                this.redrawMap = true;
                                break;
                            }
                        }
                    }
                    this.triggers[index].fired = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Frees every sheet's frames; terrainSheets[2] is skipped because it is spriteSheet[5],
     * unloaded just above.
     */
    public final void releaseSprites() {
        this.spriteSheet[0].unload();
        this.spriteSheet[1].unload();
        this.spriteSheet[2].unload();
        this.spriteSheet[3].unload();
        this.spriteSheet[4].unload();
        this.spriteSheet[5].unload();
        this.terrainSheets[0].unload();
        this.terrainSheets[1].unload();
        this.terrainSheets[3].unload();
        this.unitSheet.unload();
        this.healthBar.unload();
        this.countSheet.unload();
        this.targetSheet.unload();
        this.statusSheet.unload();
        this.arrowSheet.unload();
        this.flagSheet.unload();
        this.orderIcons[0].unload();
        this.orderIcons[2].unload();
    }

    /**
     * Half-cell offset to screen: x=(cx-cy)*8+W/2, y=(cx+cy)*4-H/4, so (12,12) gives (64,64) on
     * the 128 px screen.
     */
    private static void toIso(Point cell, Point screen) {
        screen.x = (cell.x - cell.y) * 32 / 4 + GameScreen.screenW / 2;
        screen.y = (cell.y + cell.x) * 16 / 4 - GameScreen.screenH / 4;
    }

    /**
     * Inverse of toIso in 8-bit fixed point, rounded by +128 before the shift; it returns whole
     * cells, half of toIso's units, so (64,64) gives (6,6) on a 128 px screen.
     */
    private static void fromIso(Point screen, Point cell) {
        cell.y = (-64 * screen.x + 32 * GameScreen.screenH + 128 * screen.y + 32 * GameScreen.screenW << 8) / 2048 + 128 >> 8;
        cell.x = (64 * screen.x + 32 * GameScreen.screenH + 128 * screen.y - 32 * GameScreen.screenW << 8) / 2048 + 128 >> 8;
    }

    /**
     * Draws one layer of a cell at a screen point: 1 ground, 2 raised part by height, 3 tile
     * decoration, 5 the cover over hidden kind-3 areas, 6 the fog image.
     */
    private void drawTileSprite(Graphics g, int x, int y, int value, int layer) {
        int tile = tileOf(value);
        if (layer == 5) {
            if (tile != 0) {
                this.terrainSheets[3].drawFrame(g, 0, x, y - 16 + 1, 3);
            }
            return;
        }
        if (layer == 6) {
            g.drawImage(this.selectImage, x, y, 3);
            return;
        }
        int kind = kindOf(value);
        int frame = bit4Of(value);
        int variant = variantOf(value);
        int height = heightOf(value);
        if (kind == 3) {
            switch (layer) {
                case 1:
                    this.terrainSheets[0].drawFrame(g, frame, x, y, 3);
                    return;
                case 2:
                    if (height != 0) {
                        if (hasFlag4(value)) {
                            // Kind-3 heights above 6 reuse frames from 2 upward: height 8 draws
                            // frame 2.
                            if (height > 6) {
                                height -= 5;
                            }
                            this.terrainSheets[1].drawFrame(g, height - 1, x, y + 8, 33);
                            this.terrainSheets[1].drawFrame(g, height - 1, x, y - 8, 33);
                            return;
                        }
                        this.terrainSheets[2].drawFrame(g, height - 1, x, y, 3);
                        return;
                    }
                    break;
                case 3:
                    if (tile != 0) {
                        this.terrainSheets[3].drawFrame(g, tile - 1, x, y, 3);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (layer) {
            case 1:
                this.spriteSheet[0].drawFrame(g, frame, x, y, 3);
                return;
            case 2:
                if (height != 0) {
                    this.spriteSheet[1 + variant].drawFrame(g, height - 1, x, y + 8, 33);
                    return;
                }
                break;
            case 3:
                if (tile != 0) {
                    this.spriteSheet[5].drawFrame(g, tile - 1, x, y, 3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one pass over the visible cells: 0 ground, flat raised parts and tiles; 1 tall parts,
     * orders, units, path marks and markers; 2 fog. Cell offsets come from the cache, shifted by
     * the camera in whole cells.
     */
    private void drawLayer(Graphics g, int layer) {
        Point cell = new Point();
        this.releaseSprites();
        if (this.needSpriteCache) {
            // cache which cell offsets land on screen, with their screen coordinates
            for (int column = -GameScreen.viewCols * 2; column < GameScreen.viewCols * 2; ++column) {
                for (int row = -GameScreen.viewRows * 2; row < GameScreen.viewRows * 2; ++row) {
                    this.isoPos.set(column << 1, row << 1);
                    toIso(this.isoPos, this.screenPos);
                    if (this.screenPos.x + 16 > 0 && this.screenPos.y + 8 > 0 && this.screenPos.x - 16 < GameScreen.screenW && this.screenPos.y - 8 < GameScreen.screenH + 16) {
                        this.spriteCells[this.spriteCount][0] = (short) column;
                        this.spriteCells[this.spriteCount][1] = (short) row;
                        this.spriteCoords[this.spriteCount][0] = (short) this.screenPos.x;
                        this.spriteCoords[this.spriteCount][1] = (short) this.screenPos.y;
                        ++this.spriteCount;
                    }
                }
            }
            this.needSpriteCache = false;
        }
        synchronized (g) {
            g.setColor(0);
            for (int i = 0; i < this.spriteCount; ++i) {
                // The camera is halved to cells, so drawing moves in whole-cell steps.
                cell.set(this.spriteCells[i][0] + (this.cameraX >> 1), this.spriteCells[i][1] + (this.cameraY >> 1));
                if (cell.inBounds(this.mapWidth, this.mapHeight)) {
                    short value = this.mapCells[cell.x][cell.y];
                    this.screenPos.set(this.spriteCoords[i][0], this.spriteCoords[i][1]);
                    int variant = variantOf(value);
                    if (layer == 0) {
                        this.drawTileSprite(g, this.screenPos.x, this.screenPos.y, value, 1);
                        if (kindOf(value) != 3) {
                            if (variant == 0 || variant == 2) {
                                this.drawTileSprite(g, this.screenPos.x, this.screenPos.y, value, 2);
                            }
                            this.drawTileSprite(g, this.screenPos.x, this.screenPos.y, value, 3);
                        }
                    } else if (layer == 1) {
                        // Fogged cells still draw their contents when showFog is off or they are
                        // not on row or column 0.
                        if (!GameScreen.showFog || !hasUnit(value) || cell.x != 0 && cell.y != 0) {
                            if (kindOf(value) == 3 && hasFlag8(value) && tileOf(value) != 0) {
                                this.drawTileSprite(g, this.screenPos.x, this.screenPos.y, value, 5);
                            } else {
                                if (variant != 0 && variant != 2) {
                                    this.drawTileSprite(g, this.screenPos.x, this.screenPos.y, value, 2);
                                }
                                if (hasObject(value)) {
                                    int count;
                                    if ((count = this.countOrdersAt(cell, false)) > 0) {
                                        // A stack of orders draws its kind-3 orders plus a stack
                                        // icon; a single order draws itself.
                                        if (this.orderQueue.size() > 1) {
                                            for (int j = 0; j < count; ++j) {
                                                MapObject order;
                                                if ((order = (MapObject) this.orderQueue.elementAt(j)).kind == 3) {
                                                    this.drawOrder(g, this.screenPos.x, this.screenPos.y, order);
                                                }
                                            }
                                            this.orderIcons[0].drawFrame(g, 2, this.screenPos.x, this.screenPos.y, 3);
                                        } else {
                                            this.drawOrder(g, this.screenPos.x, this.screenPos.y, (MapObject) this.orderQueue.firstElement());
                                        }
                                    }
                                    MapBasicObject unit;
                                    if ((unit = this.unitAt(cell)) != null) {
                                        this.drawUnit(g, this.screenPos.x, this.screenPos.y, unit, true);
                                        this.unitSheet.unload();
                                    }
                                }
                            }
                            if ((GameScreen.mode == 0 || this.state != 6) && hasGoal(value)) {
                                // Path cells within reach are drawn with frame 2, others frame 3,
                                // at 2 moves per step: path size 5, cell at index 3 and no step in
                                // progress means 2 steps, affordable with 4 moves.
                                if ((this.selectedUnit.paths[0].size() - this.selectedUnit.pathLength(cell) - (!this.selectedUnit.pos.equals(this.selectedUnit.target) ? 1 : 0)) * 2 <= this.selectedUnit.moves) {
                                    this.targetSheet.drawFrame(g, 2, this.screenPos.x, this.screenPos.y, 3);
                                } else {
                                    this.targetSheet.drawFrame(g, 3, this.screenPos.x, this.screenPos.y, 3);
                                }
                            }
                            if (this.moveMarker && this.moveMarkerPos.equals(cell)) {
                                int frame = this.moveMarkerTime / 50 % 2;
                                this.markerSheet.drawAt(g, 2 + frame, 0, this.screenPos.x + this.moveMarkerOffset.x, this.screenPos.y - 20 + this.moveMarkerOffset.y, 3);
                            }
                            if (this.attackMarker && this.attackMarkerPos.equals(cell)) {
                                int frame = this.attackMarkerTime / 50 % 2;
                                this.markerSheet.drawAt(g, frame, 0, this.screenPos.x + this.attackMarkerOffset.x, this.screenPos.y - 20 + this.attackMarkerOffset.y, 3);
                            }
                            if (this.hitMarker && this.hitMarkerPos.equals(cell)) {
                                int frame = this.hitMarkerTime / 25 % 4;
                                this.markerSheet.drawAt(g, frame, 0, this.screenPos.x, this.screenPos.y, 3);
                            }
                        }
                    } else if (layer == 2 && hasUnit(value) && GameScreen.showFog) {
                        this.drawTileSprite(g, this.screenPos.x, this.screenPos.y, value, 6);
                        // Cells on column or row 0 draw an extra fog tile outward.
                        if (cell.x == 0) {
                            this.drawTileSprite(g, this.screenPos.x - 16, this.screenPos.y - 8, value, 6);
                        } else if (cell.y == 0) {
                            this.drawTileSprite(g, this.screenPos.x + 16, this.screenPos.y - 8, value, 6);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws a unit at a screen point. On the map a moving unit is shifted toward its target by
     * progress percent (half a step right gives +8,+4) with a walk frame, a standing one gets a
     * base marker, then health and move bars and a rising damage number follow.
     */
    private void drawUnit(Graphics g, int x, int y, MapBasicObject unit, boolean onMap) {
        int walkFrame = 0;
        if (onMap) {
            if (!unit.pos.equals(unit.target)) {
                int dx = unit.target.x - unit.pos.x;
                int dy = unit.target.y - unit.pos.y;
                int offsetX = (dx - dy) * 32 / 2;
                int offsetY = (dx + dy) * 16 / 2;
                x += offsetX * unit.progress / 100;
                y += offsetY * unit.progress / 100;
                walkFrame = unit.animFrame % 4;
                ++unit.animFrame;
            } else {
                this.targetSheet.drawFrame(g, (unit == this.selectedUnit) ? 0 : (unit.flag ? 4 : 1), x, y, 3);
                unit.animFrame = 0;
            }
        }
        if (unit.health > 0) {
            int shift = -3;
            if (onMap && (unit.frame == 1 || unit.frame == 2)) {
                shift = 3;
            }
            // Sprite row: team-0 units use their id locally and row 0 online, other teams team+2.
            this.unitSheet.drawAt(g, onMap ? unit.frame : 3, (unit.team == 0) ? ((GameScreen.mode == 0) ? unit.id : 0) : (unit.team + 2), x + shift, y - this.healthBar.frameH + 4, 33);
            this.healthBar.drawAt(g, walkFrame, onMap ? ((unit.frame != 3 && unit.frame != 0) ? 0 : 1) : 0, x, y - this.healthBar.frameH + 4, 17);
        }
        if (!onMap) {
            return;
        }
        g.setColor(16711680);
        int barWidth;
        // The 20 px health bar shows at least 1 px while alive: 7 of 30 health gives 4 px.
        if ((barWidth = unit.health * 20 / unit.maxHealth) == 0 && unit.health > 0) {
            barWidth = 1;
        }
        g.fillRect(x - 10, y - this.unitSheet.frameH / 2 - 15, barWidth, 2);
        if (unit.team == 0) {
            g.setColor(255);
            g.fillRect(x - 10, y - this.unitSheet.frameH / 2 - 17, unit.moves * 20 / unit.maxMoves, 2);
        }
        if (unit.showDamage) {
            g.setFont(Font.getFont(32, 1, 0));
            g.setColor(16711680);
            // Damage text rises up to 30 px over its four frames.
            g.drawString(new StringBuffer().append("").append(unit.damageValue).toString(), x, y - 10 - unit.damageTimer * 30 / 100, 33);
        }
    }

    /**
     * Draws an order icon by kind: 2 and 4 from their sheets; kind 3 by icon range, 50 and up as a
     * count sheet frame offset up-right, 41 a fixed sprite, below 10 and 30 and up from other
     * sheets, 10 to 29 other than 41 not at all.
     */
    private void drawOrder(Graphics g, int x, int y, MapObject order) {
        if (order.kind == 2) {
            this.orderIcons[0].drawFrame(g, order.icon, x, y, 3);
            return;
        }
        if (order.kind == 3) {
            if (order.icon >= 50) {
                this.countSheet.drawFrame(g, order.icon - 50, x + 16, y - 16, 3);
                return;
            }
            if (order.icon == 41) {
                this.spriteSheet[4].drawFrame(g, 1, x, y + 8, 33);
                return;
            }
            if (order.icon < 10) {
                this.orderIcons[1].drawFrame(g, order.icon, x, y, 3);
                return;
            }
            if (order.icon >= 30) {
                this.statusSheet.drawFrame(g, order.icon - 31, x, y - 8, 3);
                return;
            }
        } else if (order.kind == 4) {
            this.orderIcons[2].drawFrame(g, order.icon - 1, x, y, 3);
        }
    }

    /**
     * Draws the current state: menus and detail screens fully each frame; the map in full only
     * when redrawMap, otherwise by restoring saved pixels and redrawing the cursor and preview;
     * state 6 redraws fully every frame.
     */
    private void drawScreen(Graphics g) {
        switch (this.state) {
            case 0: {
                g.setColor(0);
                g.fillRect(0, 0, GameScreen.screenW, GameScreen.screenH);
                if (this.suppressInput) {
                    g.setFont(Font.getFont(32, 0, 16));
                    g.setColor(16711680);
                    g.drawString(GameMidlet.getString(92), GameScreen.screenW >> 1, (GameScreen.screenH >> 1) - g.getFont().getHeight(), 17);
                    g.drawString(GameMidlet.getString(91), GameScreen.screenW >> 1, GameScreen.screenH >> 1, 17);
                    return;
                }
                g.setFont(Font.getFont(32, 1, 0));
                g.setColor(13421772);
                g.drawString(this.menuTitle, GameScreen.screenW >> 1, 0, 17);
                int top = 0 + this.rowHeight;
                if (this.inGame && this.menuId == 26) {
                    g.setFont(Font.getFont(32, 0, 0));
                    g.setColor(16711680);
                    g.drawString(GameMidlet.getString(88), GameScreen.screenW >> 1, top, 17);
                    top += this.lineHeight;
                }
                g.setFont(Font.getFont(32, 0, 8));
                g.setColor(16777215);
                // Rows are centred in listHeight: 4 rows of 12 px in 93 px start 22 px down.
                int rowY = top + (this.listHeight - (this.visibleRows - this.menuScroll) * this.lineHeight >> 1);
                if (this.menuScroll > 0) {
                    this.arrowSheet.drawFrame(g, 4, GameScreen.screenW >> 1, rowY - 5, 3);
                }
                for (int row = this.menuScroll; row < this.visibleRows; ++row) {
                    if (this.menuSelectable && row == this.menuSelected || this.menuId == 19 || this.menuId == 9) {
                        g.setFont(Font.getFont(32, 1, 0));
                        g.setColor(16777011);
                    } else {
                        g.setFont(Font.getFont(32, 1, 8));
                        g.setColor(13421619);
                    }
                    int textY = rowY - (g.getFont().getHeight() - this.lineHeight >> 1);
                    if (this.menuId == 22) {
                        g.drawString(this.itemNames[row], 3, textY, 20);
                        g.drawString(new StringBuffer().append("").append(this.itemCur[row]).append("/").append(this.itemMax[row]).toString(), GameScreen.screenW - 3, textY, 24);
                    } else if (this.menuId == 28) {
                        g.drawString(this.itemLabels[row], 3, textY, 20);
                        g.drawString(new StringBuffer().append("").append(this.itemStack[row]).append("x").append(this.itemSize[row]).toString(), GameScreen.screenW - 3, textY, 24);
                    } else if (this.menuId == 25) {
                        g.drawString(this.itemNames[row], 1, textY, 20);
                        g.drawString(new StringBuffer().append("").append(this.itemCur[row]).toString(), 70, textY, 20);
                        g.drawString(this.itemLabels[row], GameScreen.screenW, textY, 24);
                    } else if (this.menuId == 2) {
                        g.drawString(this.menuItems[row], 20, textY, 20);
                        g.drawString(GameMidlet.options[row] ? GameMidlet.getString(89) : GameMidlet.getString(90), GameScreen.screenW - 20, textY, 24);
                    } else if (this.menuId == 1) {
                        g.drawString(this.menuItems[row], GameScreen.screenW >> 1, textY, 17);
                    } else if (this.menuId != 12 && this.menuId != 11) {
                        g.drawString(this.menuItems[row], GameScreen.screenW >> 1, textY, 17);
                    } else {
                        g.drawString(this.menuItems[row], GameScreen.screenW >> 1, textY, 17);
                    }
                    rowY += this.lineHeight;
                }
                if (this.visibleRows < this.menuCount) {
                    this.arrowSheet.drawFrame(g, 5, GameScreen.screenW >> 1, rowY + 5, 3);
                }
                g.setFont(Font.getFont(32, 1, 0));
                g.setColor(16737792);
                g.drawString(this.leftLabel, 2, GameScreen.screenH - g.getFont().getHeight(), 20);
                g.setColor(16763955);
                g.drawString(this.centerLabel, GameScreen.screenW >> 1, GameScreen.screenH - g.getFont().getHeight(), 17);
                g.setColor(13434675);
                g.drawString(this.rightLabel, GameScreen.screenW - 2, GameScreen.screenH - g.getFont().getHeight(), 24);
                return;
            }
            case 1:
            case 2:
                break;
            case 3:
            case 4:
            case 5: {
                // The first frame after a detail change only rebuilds the rows.
                if (this.needsDetail) {
                    this.openDetail();
                    return;
                }
                g.setColor(0);
                g.fillRect(0, 0, GameScreen.screenW, GameScreen.screenH);
                if (this.selectableUnits.size() > 0 && this.state == 3) {
                    this.drawUnit(g, GameScreen.screenW / 2, 30, this.selectedUnit, false);
                } else if (this.detailIcon != null) {
                    this.detailIcon.drawFrame(g, this.iconFrame, GameScreen.screenW >> 1, 25, 3);
                }
                int rowY = 60;
                if (this.detailTitle != null) {
                    g.setColor(13421772);
                    g.setFont(Font.getFont(32, 1, 0));
                    g.drawString(this.detailTitle, GameScreen.screenW >> 1, 32, 17);
                }
                if (this.detailSubtitle != null) {
                    g.setColor(13421772);
                    g.setFont(Font.getFont(32, 1, 8));
                    g.drawString(this.detailSubtitle, GameScreen.screenW >> 1, 32 + Font.getFont(32, 1, 0).getHeight(), 17);
                }
                g.setFont(Font.getFont(32, 0, 8));
                for (int row = this.pageStart; row < this.pageEnd; ++row) {
                    if (GameScreen.detailRows[row][0] != null) {
                        g.setColor(16776960);
                        g.drawString(GameScreen.detailRows[row][0], 20, rowY, 20);
                    }
                    if (GameScreen.detailRows[row][1] != null) {
                        g.setColor(16777215);
                        g.drawString(GameScreen.detailRows[row][1], GameScreen.screenW - 30, rowY, 24);
                    }
                    rowY += this.detailRowH;
                }
                if (this.showDigits) {
                    g.setColor(16724736);
                    if (this.pageStart == 0) {
                        this.arrowSheet.drawFrame(g, 4, GameScreen.screenW - 20, 65, 3);
                        g.drawString("1", GameScreen.screenW - 13, 60, 20);
                        this.arrowSheet.drawFrame(g, 4, GameScreen.screenW - 20, 65 + this.detailRowH, 3);
                        g.drawString("3", GameScreen.screenW - 13, 60 + this.detailRowH, 20);
                    } else if (this.pageStart == 1) {
                        this.arrowSheet.drawFrame(g, 4, GameScreen.screenW - 20, 65, 3);
                        g.drawString("3", GameScreen.screenW - 13, 60, 20);
                    }
                }
                if (this.pageStart > 0) {
                    this.arrowSheet.drawFrame(g, 4, 13, 65, 3);
                }
                if (this.pageEnd < this.detailCount) {
                    this.arrowSheet.drawFrame(g, 5, 13, GameScreen.screenH - 10 - 10, 3);
                }
                this.arrowSheet.drawFrame(g, this.canPrev ? 0 : 2, 17, 22, 3);
                this.arrowSheet.drawFrame(g, this.canNext ? 1 : 3, GameScreen.screenW - 18, 22, 3);
                if (GameScreen.messageVisible) {
                    if (GameScreen.messageTime + 5000L > System.currentTimeMillis()) {
                        drawMessage(g);
                    } else {
                        GameScreen.messageVisible = false;
                    }
                }
                g.setFont(Font.getFont(32, 1, 0));
                g.setColor(16737792);
                g.drawString(this.leftLabel, 2, GameScreen.screenH - g.getFont().getHeight(), 20);
                g.setColor(16763955);
                g.drawString(this.centerLabel, GameScreen.screenW >> 1, GameScreen.screenH - g.getFont().getHeight(), 17);
                g.setColor(13434675);
                g.drawString(this.rightLabel, GameScreen.screenW - 2, GameScreen.screenH - g.getFont().getHeight(), 24);
                return;
            }
            case 6:
                this.redrawOverlay = true;
                this.redrawMap = true;
                break;
            case 8:
                g.setColor(0);
                g.fillRect(0, 0, GameScreen.screenW, GameScreen.screenH);
                g.setColor(16711680);
                g.setFont(Font.getFont(32, 1, 16));
                if (this.endState == 1) {
                    g.drawString(GameMidlet.getString(86), GameScreen.screenW >> 1,
                            GameScreen.screenH / 2 - g.getFont().getHeight() / 2 + g.getFont().getHeight(), 17);
                    return;
                }
                g.drawString(GameMidlet.getString(85), GameScreen.screenW >> 1, GameScreen.screenH / 2 - g.getFont().getHeight() / 2, 17);
                g.drawString(GameMidlet.getString(87), GameScreen.screenW >> 1,
                        GameScreen.screenH / 2 - g.getFont().getHeight() / 2 + g.getFont().getHeight(), 17);
                return;
            default:
                return;
        }
        boolean mapAgain = false;
        boolean overlayAgain = false;
        if (this.redrawMap) {
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.screenW, GameScreen.screenH);
            this.drawLayer(g, 0);
            this.drawLayer(g, 1);
            this.drawLayer(g, 2);
            this.releaseSprites();
            this.flagSheet.drawFrame(g, this.blink ? 1 : 0, GameScreen.screenW / 2, GameScreen.screenH, 33);
            if (this.selectedUnit != null) {
                // Unspent upgrade points beside the unit icon at top right.
                int points = (this.selectedUnit.experience + 350) / 1500 - this.selectedUnit.upgrades;
                int width = GameScreen.screenW;
                g.setFont(Font.getFont(32, 1, 8));
                g.setColor(16777215);
                int left = width - 16 - ((points > 0)
                        ? g.getFont().stringWidth(new StringBuffer().append("").append(points).toString()) : 0) - 2;
                this.fillImage(g, left, 0,
                        16 + ((points > 0)
                        ? g.getFont().stringWidth(new StringBuffer().append("").append(points).toString()) : 0) + 2,
                        16);
                this.unitSheet.drawAt(g, 3, (this.selectedUnit.team == 0) ? ((GameScreen.mode == 0) ? this.selectedUnit.id : 0) : (this.selectedUnit.team + 2), left + 8 + 1, 0, 17);
                if (points > 0) {
                    g.drawString(new StringBuffer().append("").append(points).toString(), left + 16 + 2, 0, 20);
                }
                if (this.selectedUnit.orderList.size() > 0) {
                    MapObject order = (MapObject) this.selectedUnit.orderList.elementAt(this.selectedUnit.stepIndex);
                    this.fillImage(g, -2, -2, 34, 18);
                    if (order.kind == 2) {
                        this.orderIcons[0].drawAt(g, order.icon, 0, 0, 0, 20);
                    } else if (order.kind == 4) {
                        this.orderIcons[2].drawAt(g, order.icon - 1, 0, 0, 0, 20);
                    }
                }
            }
            int leftWidth = Font.getFont(32, 1, 0).stringWidth(this.leftLabel) + 4;
            int labelHeight = Font.getFont(32, 1, 0).getHeight() + 4;
            int labelY = GameScreen.screenH - labelHeight;
            if (!"".equals(this.leftLabel)) {
                this.fillImage(g, 0, labelY, leftWidth, labelHeight);
            }
            int rightWidth = Font.getFont(32, 1, 0).stringWidth(this.rightLabel) + 4;
            int rightX = GameScreen.screenW - rightWidth;
            if (!"".equals(this.rightLabel)) {
                this.fillImage(g, rightX, labelY, rightWidth, labelHeight);
            }
            if (this.triggerLimit > 0) {
                String counter = new StringBuffer().append("").append(this.turn).append("/").append(this.triggerLimit).toString();
                int counterWidth = Font.getFont(32, 1, 8).stringWidth(counter) + 4;
                int counterHeight = Font.getFont(32, 1, 8).getHeight() + 4;
                this.fillImage(g, GameScreen.screenW - counterWidth >> 1, 0, counterWidth, counterHeight);
                g.drawString(counter, GameScreen.screenW >> 1, 0, 17);
            }
            g.setFont(Font.getFont(32, 1, 0));
            g.setColor(14540253);
            g.drawString(this.leftLabel, 2, GameScreen.screenH - g.getFont().getHeight(), 20);
            g.setColor(14540253);
            g.drawString(this.centerLabel, GameScreen.screenW >> 1, GameScreen.screenH - g.getFont().getHeight(), 17);
            g.setColor(14540253);
            g.drawString(this.rightLabel, GameScreen.screenW - 2, GameScreen.screenH - g.getFont().getHeight(), 24);
            // Captures the fresh background under the cursor and preview for the next overlay-only
            // frame.
            this.syncPixels(g);
        }
        if (GameScreen.messageVisible) {
            if (GameScreen.messageTime + 5000L > System.currentTimeMillis()) {
                drawMessage(g);
            } else {
                GameScreen.messageVisible = false;
                overlayAgain = true;
                mapAgain = true;
            }
        }
        if (this.state != 6) {
            if (this.redrawOverlay) {
                // Overlay-only frame: put back the saved pixels, erasing the previous cursor and
                // preview.
                if (!GameScreen.messageVisible && !this.redrawMap) {
                    // restore the saved background under the cursor and the damage box
                    DirectGraphics direct;
                    (direct = DirectUtils.getDirectGraphics(g))
                            .drawPixels(this.mapBuffer, false, 0, this.mapViewSize.x, this.mapViewOrigin.x, this.mapViewOrigin.y, this.mapViewSize.x, this.mapViewSize.y, 0,
                            direct.getNativePixelFormat());
                    direct.drawPixels(this.minimapBuffer, false, 0, this.minimapSize.x, this.minimapOrigin.x, this.minimapOrigin.y, this.minimapSize.x, this.minimapSize.y, 0,
                            direct.getNativePixelFormat());
                    this.syncPixels(g);
                }
                this.cursorPos.set(this.cursorX - this.cameraX, this.cursorY - this.cameraY);
                toIso(this.cursorPos, this.screenPos);
                g.setColor(16711680);
                // Cursor diamond 32 px wide, 16 px high.
                g.drawLine(this.screenPos.x - 16, this.screenPos.y, this.screenPos.x, this.screenPos.y - 8);
                g.drawLine(this.screenPos.x, this.screenPos.y - 8, this.screenPos.x + 16, this.screenPos.y);
                g.drawLine(this.screenPos.x - 16, this.screenPos.y, this.screenPos.x, this.screenPos.y + 8);
                g.drawLine(this.screenPos.x, this.screenPos.y + 8, this.screenPos.x + 16, this.screenPos.y);
                if (this.hoverState == 1) {
                    g.drawImage(this.previewImage, this.cursorScreen.x, this.cursorScreen.y, 3);
                    g.setFont(Font.getFont(32, 1, 8));
                    g.setColor(16719904);
                    if (this.previewMin > 0 && this.previewMax > 0) {
                        this.fillImage(g, this.cursorScreen.x + this.previewImage.getWidth() / 2 + 4, this.cursorScreen.y - this.previewImage.getHeight() / 2 - 10, 24, 24);
                        g.drawString(new StringBuffer().append("").append(this.previewMin).toString(),
                                this.cursorScreen.x + this.previewImage.getWidth() / 2 + 16, this.cursorScreen.y - this.previewImage.getHeight() / 2 - 8, 17);
                        g.drawString(new StringBuffer().append("").append(this.previewMax).toString(),
                                this.cursorScreen.x + this.previewImage.getWidth() / 2 + 16, this.cursorScreen.y - this.previewImage.getHeight() / 2 + 11 - 8, 17);
                    }
                }
            }
        } else {
            g.setFont(Font.getFont(32, 1, 8));
            g.setColor(13421772);
            g.drawString(GameMidlet.getString(83), GameScreen.screenW >> 1, 10, 17);
        }
        // Both flags are cleared unless forced or a message just expired.
        this.redrawOverlay = GameScreen.forceRedrawAll || overlayAgain;
        this.redrawMap = GameScreen.forceRedrawAll || mapAgain;
    }

    /**
     * Box with light top and left edges, dark bottom and right edges, and each line centred.
     */
    private static void drawMessage(Graphics g) {
        g.setColor(0);
        g.fillRect(GameScreen.boxX, GameScreen.boxY, GameScreen.boxW, GameScreen.boxH);
        int left = GameScreen.boxX - 1;
        int top = GameScreen.boxY - 1;
        int right = GameScreen.boxX + GameScreen.boxW;
        int bottom = GameScreen.boxY + GameScreen.boxH;
        g.setColor(16777011);
        g.drawLine(left, top, right, top);
        g.drawLine(left, top, left, bottom);
        g.setColor(6710784);
        g.drawLine(left, bottom, right, bottom);
        g.drawLine(right, top, right, bottom);
        int textY = GameScreen.boxY + GameScreen.lineH * 90 / 100;
        g.setFont(Font.getFont(32, 0, 8));
        g.setColor(16777011);
        for (int i = 0; i < GameScreen.messageLines.length; ++i) {
            g.drawString(GameScreen.messageLines[i], GameScreen.boxX + (GameScreen.boxW - g.getFont().stringWidth(GameScreen.messageLines[i]) >> 1), textY, 20);
            textY += GameScreen.lineH;
        }
    }

    /**
     * Tiles tileImage across the rectangle under a clip, then resets the clip to the full screen.
     */
    private void fillImage(Graphics g, int x, int y, int width, int height) {
        int tileWidth = this.tileImage.getWidth();
        int tileHeight = this.tileImage.getHeight();
        g.setClip(x, y, width, height);
        for (int dx = 0; dx < width; dx += tileWidth) {
            for (int dy = 0; dy < height; dy += tileHeight) {
                g.drawImage(this.tileImage, x + dx, y + dy, 20);
            }
        }
        g.setClip(0, 0, GameScreen.screenW, GameScreen.screenH);
    }

    // Saves the screen pixels under the cursor and the damage box so the overlay can be redrawn without a full repaint.
    private void syncPixels(Graphics g) {
        DirectGraphics direct = DirectUtils.getDirectGraphics(g);
        this.cursorPos.set(this.cursorX - this.cameraX, this.cursorY - this.cameraY);
        toIso(this.cursorPos, this.mapViewOrigin);
        // The diamond spans 16 px each side and 8 px up and down; a 2 px margin gives the 36x20
        // area, clamped only at the left and top.
        this.mapViewOrigin.set(this.mapViewOrigin.x - 16 - 2, this.mapViewOrigin.y - 8 - 2);
        if (this.mapViewOrigin.x < 0) {
            this.mapViewOrigin.x = 0;
        }
        if (this.mapViewOrigin.y < 0) {
            this.mapViewOrigin.y = 0;
        }
        direct.getPixels(this.mapBuffer, 0, this.mapViewSize.x, this.mapViewOrigin.x, this.mapViewOrigin.y, this.mapViewSize.x, this.mapViewSize.y, direct.getNativePixelFormat());
        // Same 24x24 spot, 4 px right of the preview image and 10 px above it, that drawScreen
        // fills behind the preview numbers.
        this.minimapOrigin.set(this.cursorScreen.x + this.previewImage.getWidth() / 2 + 4, this.cursorScreen.y - this.previewImage.getHeight() / 2 - 10);
        if (this.minimapOrigin.x < 0) {
            this.minimapOrigin.x = 0;
        }
        if (this.minimapOrigin.y < 0) {
            this.minimapOrigin.y = 0;
        }
        direct.getPixels(this.minimapBuffer, 0, this.minimapSize.x, this.minimapOrigin.x, this.minimapOrigin.y, this.minimapSize.x, this.minimapSize.y, direct.getNativePixelFormat());
    }

    /**
     * Drops the detail content so the next detail frame rebuilds it.
     */
    private void closeDetail() {
        this.needsDetail = true;
        GameScreen.detailRows = null;
        this.detailTitle = null;
        this.detailSubtitle = null;
        this.detailIcon = null;
    }

    /**
     * Builds the rows for states 3 to 5 and centres the view on the selected unit without moving
     * the cursor. States 4 and 5 with nothing to show get one placeholder row; the page then
     * covers what fits in screen height minus 70 px.
     */
    private void openDetail() {
        this.closeDetail();
        this.needsDetail = false;
        this.detailCount = 0;
        this.detailRowH = 10;
        this.pageStart = 0;
        this.showDigits = false;
        this.canPrev = false;
        this.canNext = false;
        this.centerOn(this.selectedUnit.pos, false);
        switch (this.state) {
            case 3:
                this.detailTitle = GameMidlet.getString(this.selectedUnit.nameId);
                // Key hints show while upgrade points remain.
                this.showDigits = this.selectedUnit.upgrades < (this.selectedUnit.experience + 350) / 1500;
                GameScreen.detailRows = new String[7][2];
                this.addDetail(GameMidlet.getString(95), new StringBuffer().append("").append(this.selectedUnit.strength).toString());
                this.addDetail(GameMidlet.getString(96), new StringBuffer().append("").append(this.selectedUnit.agility).toString());
                this.addDetail(GameMidlet.getString(97), new StringBuffer().append("").append(this.selectedUnit.health).append("/").append(this.selectedUnit.maxHealth).toString());
                this.addDetail(GameMidlet.getString(98), new StringBuffer().append("").append(this.selectedUnit.moves).append("/").append(this.selectedUnit.maxMoves).toString());
                this.addDetail(GameMidlet.getString(99), new StringBuffer().append("").append(this.selectedUnit.experience).toString());
                this.addDetail(GameMidlet.getString(100), new StringBuffer().append("").append(this.selectedUnit.range).toString());
                this.canPrev = this.selectedIndex > 0;
                this.canNext = this.selectedIndex < this.selectableUnits.size() - 1;
                break;
            case 4:
                this.detailTitle = GameMidlet.getString(101);
                if (this.selectedUnit.orderList.size() > 0) {
                    this.detailSubtitle = new StringBuffer().append(" (").append(this.selectedUnit.stepIndex + 1).append("/").append(this.selectedUnit.orderList.size())
                            .append(")").toString();
                }
                if (this.selectedUnit.orderList.size() == 0) {
                    GameScreen.detailRows = new String[2][2];
                    this.addDetail(GameMidlet.getString(94), "");
                    break;
                }
                this.showOrderDetails((MapObject) this.selectedUnit.orderList.elementAt(this.selectedUnit.stepIndex));
                this.canPrev = this.selectedUnit.stepIndex > 0;
                this.canNext = this.selectedUnit.stepIndex < this.selectedUnit.orderList.size() - 1;
                break;
            case 5:
                this.detailTitle = GameMidlet.getString(102);
                if (this.selectedOrder == null) {
                    GameScreen.detailRows = new String[2][2];
                    this.addDetail(GameMidlet.getString(94), "");
                    break;
                }
                if (this.orderQueue.size() > 0) {
                    this.detailSubtitle = new StringBuffer().append(" (").append(this.orderIndex + 1).append("/").append(this.orderQueue.size()).append(")")
                            .toString();
                }
                this.showOrderDetails(this.selectedOrder);
                this.canPrev = this.orderIndex > 0;
                this.canNext = this.orderIndex < this.orderQueue.size() - 1;
                break;
            default:
                break;
        }
        this.listBottom = GameScreen.screenH - 10 - 60;
        this.pageEnd = this.detailCount;
        // 58 px at 10 px rows gives 5 rows per page.
        this.pageSize = this.listBottom / this.detailRowH;
        this.clampPage();
    }

    private void addDetail(String label, String value) {
        // Entries stop one short of the array length.
        if (this.detailCount < GameScreen.detailRows.length - 1) {
            GameScreen.detailRows[this.detailCount][0] = label;
            GameScreen.detailRows[this.detailCount][1] = value;
            ++this.detailCount;
        }
    }

    /**
     * Height of the rows from pageStart down.
     */
    private int pageHeight() {
        return this.detailRowH * (this.detailCount - this.pageStart);
    }

    /**
     * pageEnd is pageStart plus pageSize, capped at the row count: 6 rows, page of 5, start 1
     * gives 1..5.
     */
    private void clampPage() {
        if (this.pageStart + this.pageSize > this.detailCount) {
            this.pageEnd = this.detailCount;
            return;
        }
        this.pageEnd = this.pageStart + this.pageSize;
    }

    private void showOrderDetails(MapObject order) {
        this.detailTitle = GameMidlet.getString(order.nameId);
        if (order.kind == 2) {
            this.detailIcon = this.orderIcons[0];
            this.iconFrame = order.icon;
            String[] lines;
            GameScreen.detailRows = new String[(lines = GameMidlet.getStrings(order.descId)).length + 1][2];
            for (int i = 0; i < lines.length; ++i) {
                this.addDetail(lines[i], "");
            }
            if (order.action == 1) {
                // Heal figure scaled 100, 175 or 300 percent by difficulty: amount 20 at
                // difficulty 1 reads 35hp; it is added to the title and to the last description
                // row.
                String heal = new StringBuffer().append(" ").append(order.amount * ((GameScreen.difficulty == 0) ? 100 : ((GameScreen.difficulty == 1) ? 175 : 300)) / 100)
                        .append("hp").toString();
                this.detailTitle = new StringBuffer().append(this.detailTitle).append(heal).toString();
                StringBuffer buffer = new StringBuffer();
                String[] row = GameScreen.detailRows[lines.length - 1];
                row[0] = buffer.append(row[0]).append(heal).toString();
                return;
            }
        } else if (order.kind == 4) {
            this.detailIcon = this.orderIcons[2];
            this.iconFrame = order.icon - 1;
            this.detailTitle = GameMidlet.getString(order.descId);
            // Kind-4 orders list chance, divisor, group and amount.
            GameScreen.detailRows = new String[5][2];
            this.addDetail(GameMidlet.getString(105), new StringBuffer().append("").append(order.chance).append("%").toString());
            this.addDetail(GameMidlet.getString(106), new StringBuffer().append("").append(order.divisor).toString());
            this.addDetail(GameMidlet.getString(107), new StringBuffer().append("").append(order.group).toString());
            this.addDetail(GameMidlet.getString(108), new StringBuffer().append("").append(order.amount).toString());
        }
    }

    /**
     * Applies one server message under the object lock, switching on its leading tag. Lists fill
     * the item arrays and open their menus; tag 10 loads an online map, tag 11 carries match
     * events (turn start, remote moves, upgrades, attacks, powers) and tag 12 ends the match. Any
     * read error silently drops the rest of the message.
     */
    private void readState(DataReader in) {
        synchronized (this) {
            try {
                switch (in.readShort()) {
                    // An error code picks one of five texts for menu 16.
                    case -1:
                        switch (in.readShort()) {
                            case 1:
                                this.menuItems = GameMidlet.getStrings(136);
                                break;
                            case 2:
                                this.menuItems = GameMidlet.getStrings(137);
                                break;
                            case 3:
                                this.menuItems = GameMidlet.getStrings(138);
                                break;
                            case 4:
                                this.menuItems = GameMidlet.getStrings(139);
                                break;
                            case 5:
                                this.menuItems = GameMidlet.getStrings(140);
                                break;
                            default:
                                break;
                        }
                        this.showMenu(16);
                        break;
                    case 1: {
                        short count = in.readShort();
                        // An oversized count throws before any entry is written; readState's catch
                        // drops the message.
                        checkCount(count, this.itemNames.length);
                        for (int i = 0; i < count; ++i) {
                            this.itemNames[i] = in.readUTF();
                            this.itemCur[i] = in.readShort();
                            this.itemMax[i] = in.readShort();
                        }
                        this.showMenu(22);
                        this.resetList(count);
                        break;
                    }
                    case 2:
                        GameScreen.hostId = in.readInt();
                        GameScreen.hostSlots = in.readShort();
                        GameScreen.hostLevel = in.readShort();
                        GameScreen.hostName = in.readUTF();
                        GameMidlet.saveOptions(1);
                        this.sendRequest(12, 0, null, false, true);
                        break;
                    case 3: {
                        short count = in.readShort();
                        checkCount(count, this.recordIds.length);
                        for (int i = 0; i < count; ++i) {
                            this.recordIds[i] = in.readInt();
                            this.itemNames[i] = in.readUTF();
                            this.itemCur[i] = (short) in.readByte();
                            this.itemLabels[i] = GameMidlet.getString(in.readShort());
                        }
                        // The list opens only when the player asked for it with request 12.
                        if (this.saveRequested) {
                            this.showMenu(25);
                            this.resetList(count);
                            this.loadRequested = true;
                        }
                        break;
                    }
                    case 4:
                        this.sessionKey = in.readInt();
                        this.playerName = in.readUTF();
                        this.rank = in.readByte();
                        this.statusText = GameMidlet.getString(in.readShort());
                        this.statA = in.readShort();
                        this.statB = in.readShort();
                        this.selectedId = in.readInt();
                        this.showMenu(26);
                        break;
                    case 5: {
                        short count = in.readShort();
                        checkCount(count, this.itemIds.length);
                        for (int i = 0; i < count; ++i) {
                            this.itemIds[i] = in.readInt();
                            this.itemLabels[i] = GameMidlet.getString(in.readShort());
                            this.itemStack[i] = in.readShort();
                            this.itemSize[i] = in.readShort();
                        }
                        this.showMenu(28);
                        this.resetList(count);
                        break;
                    }
                    case 6:
                        this.pendingId = in.readInt();
                        this.pendingName = in.readUTF();
                        this.pendingValue = in.readShort();
                        this.showMenu(29);
                        break;
                    case 7:
                        if (!this.pendingNotice) {
                            this.sendRequest(13, this.selectedId, null, true, true);
                            break;
                        }
                        this.pendingNotice = false;
                        break;
                    case 8:
                        this.sendRequest(12, 0, null, false, false);
                        break;
                    case 9:
                        this.showMenu(26);
                        break;
                    case 10:
                        // Online map: seeds the shared random generator with the server value,
                        // then reads the map from the response.
                        GameScreen.mode = 1;
                        GameMidlet.random.setSeed(in.readLong());
                        this.loadMap(in, false, null);
                        this.centerOn(((MapBasicObject) this.selectableUnits.firstElement()).pos, true);
                        if (!this.inGame) {
                            this.sendAction(0, 0, 0, false);
                            this.showMenu(15);
                        }
                        break;
                    case 11:
                        switch (in.readShort()) {
                            case 0:
                                if (this.inGame) {
                                    this.showMenu(15);
                                }
                                break;
                            case 1:
                                this.tickTurn();
                                this.finishMoveAll();
                                this.resetMoves();
                                this.updateSelection();
                                this.setState(1);
                                break;
                            case 2:
                                // awaitingReply makes pollServer wait until paint finishes playing
                                // this move through advanceMove.
                                this.awaitingReply = true;
                                this.moveUnit = this.unitById(in.readShort());
                                this.moveTarget = new Point();
                                this.moveTarget.read(in);
                                this.moveStepIndex = in.readByte();
                                this.moveUnit.stepIndex = in.readByte();
                                this.moveUnit.endStep = in.readByte();
                                this.moveUnit.paths[0].removeAllElements();
                                if (this.moveUnit != null && !hasUnit(this.mapCells[this.moveUnit.pos.x][this.moveUnit.pos.y])) {
                                    this.centerOn(this.moveUnit.pos, true);
                                }
                                this.moveState = 5;
                                this.state = 6;
                                break;
                            case 3: {
                                MapBasicObject unit = this.unitById(in.readShort());
                                if (in.readBoolean()) {
                                    unit.raiseStrength();
                                    break;
                                }
                                unit.raiseAgility();
                                break;
                            }
                            case 4: {
                                MapBasicObject unit = this.unitById(in.readShort());
                                short value = in.readShort();
                                if (in.readBoolean()) {
                                    unit.stepIndex = value;
                                    unit.attack(this);
                                    break;
                                }
                                MapObject found = null;
                                Enumeration elements = this.orders.elements();
                                while (elements.hasMoreElements()) {
                                    MapObject order;
                                    if ((order = (MapObject) elements.nextElement()).id == value) {
                                        found = order;
                                    }
                                }
                                unit.useOrder(this, found);
                                break;
                            }
                            case 5: {
                                MapBasicObject unit;
                                (unit = this.unitById(in.readShort())).applyPower(in.readShort());
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 12:
                        this.endState = in.readByte();
                        this.state = 8;
                        this.hasSave = false;
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * Throws IllegalArgumentException for a negative count or one above capacity.
     */
    private static void checkCount(int count, int capacity) {
        if (count < 0 || count > capacity) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Pads single digits with a leading zero: 7 gives "07".
     */
    private static String twoDigits(int value) {
        if (value < 10) {
            return new StringBuffer().append("0").append(value).toString();
        }
        return new StringBuffer().append("").append(value).toString();
    }

    /**
     * One HTTP exchange: posts the session id and any waiting request bytes, then reads the reply.
     * A new session id replaces the stored one, ending a running game if one existed. Messages
     * follow until reading a length fails, which closes the connection; other failures end the
     * session and show menu 32.
     */
    public final void pollServer() {
        DataWriter out = null;
        DataReader in = null;
        try {
            // Connector mode 3 opens the connection for reading and writing.
            this.connection = (HttpConnection) Connector.open(GameScreen.serverUrl, 3);
            this.connection.setRequestMethod("POST");
            (out = new DataWriter(this.connection.openOutputStream())).writeLong(this.sessionId);
            synchronized (this.sendBuffer) {
                // Sending the batch clears the buffer and wakes any sender blocked in
                // waitForSender.
                if (this.sendPending) {
                    out.writeArray(this.sendBuffer.toByteArray());
                    this.sendBuffer.reset();
                    this.sendPending = false;
                    this.sendBuffer.notifyAll();
                }
            }
            long id;
            if ((id = (in = new DataReader(new ResponseStream(this.connection.openInputStream()))).readLong()) != this.sessionId) {
                if (this.sessionId != -1L && this.hasSave) {
                    this.endState = 2;
                    this.state = 8;
                    this.hasSave = false;
                }
                this.sessionId = id;
                this.suppressInput = false;
            }
            while (true) {
                short length;
                try {
                    length = in.readShort();
                } catch (Exception ex) {
                    if (this.connection != null) {
                        this.connection.close();
                    }
                    return;
                }
                // After each message the thread waits while a remote move is being animated, so
                // the next message sees its result.
                if (length > 0) {
                    this.readState(in);
                    synchronized (this.sendLock) {
                        if (this.awaitingReply) {
                            try {
                                this.sendLock.wait();
                            } catch (Exception ex) {}
                        }
                    }
                }
            }
        } catch (Exception ex) {
            this.resetSession();
            this.showMenu(32);
            return;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (this.connection != null) {
                    this.connection.close();
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * Queues request type with its payload: an int for types 2, 4, 6, 8, 10, 13 and 15, text for 3
     * and a flag for 13; suppress blocks menu input until a reply. Write failures are ignored.
     */
    public final void sendRequest(int type, int value, String text, boolean flag, boolean suppress) {
        try {
            this.suppressInput = suppress;
            // Waits for pollServer to take the previous batch before writing the next.
            this.waitForSender();
            this.sendStream.writeShort(type);
            if (type == 2 || type == 4 || type == 6 || type == 8 || type == 10 || type == 15 || type == 13) {
                this.sendStream.writeInt(value);
            }
            if (type == 3) {
                this.sendStream.writeUTF(text);
            }
            if (type == 13) {
                this.sendStream.writeBoolean(flag);
            }
            // Request 12 marks that the next list reply should be shown.
            if (type == 12) {
                this.saveRequested = true;
            }
            this.flushSendBuffer();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Queues a type-14 message describing a unit's move: unit id, target cell ((0,0) when null),
     * step and the unit's stepIndex and endStep.
     */
    private void sendMove(int type, MapBasicObject unit, Point target, int step) {
        try {
            this.waitForSender();
            this.sendStream.writeShort(14);
            this.sendStream.writeShort(type);
            this.sendStream.writeShort(unit.id);
            if (target == null) {
                target = new Point();
            }
            target.write(this.sendStream);
            this.sendStream.writeByte(step);
            this.sendStream.writeByte(unit.stepIndex);
            this.sendStream.writeByte(unit.endStep);
            this.flushSendBuffer();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Queues a type-14 game event; unit id, value and flag are added only for the subtypes that
     * use them.
     */
    private void sendAction(int type, int unitId, int value, boolean flag) {
        try {
            this.waitForSender();
            this.sendStream.writeShort(14);
            this.sendStream.writeShort(type);
            if (type == 3 || type == 4 || type == 5) {
                this.sendStream.writeShort(unitId);
            }
            if (type == 4 || type == 5) {
                this.sendStream.writeShort(value);
            }
            if (type == 3 || type == 4) {
                this.sendStream.writeBoolean(flag);
            }
            this.flushSendBuffer();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Blocks while a batch is still waiting to be sent; pollServer's notifyAll releases it.
     */
    private void waitForSender() {
        synchronized (this.sendBuffer) {
            if (this.sendPending) {
                try {
                    this.sendBuffer.wait();
                } catch (Exception ex) {}
            }
            return;
        }
    }

    /**
     * Releases pollServer after a remote move has finished playing.
     */
    private void wakeSender() {
        synchronized (this.sendLock) {
            this.awaitingReply = false;
            this.sendLock.notifyAll();
        }
    }

    /**
     * Marks the buffer ready and wakes threads waiting on the midlet object.
     */
    private void flushSendBuffer() {
        this.sendPending = true;
        synchronized (this.midlet) {
            this.midlet.notifyAll();
        }
    }

    static {
        mode = 0;
        difficulty = 0;
        hideFirstSave = false;
        busy = false;
        // Header height for menus, 5/4 of the medium font.
        titleHeight = Font.getFont(32, 0, 0).getHeight() * 5 / 4;
        hostId = -1;
        hostSlots = -1;
        hostLevel = -1;
        hostName = null;
        blocksPath = new boolean[512];
        standable = new boolean[512];
        // The first four entries are the straight neighbours used by path search and flood fill.
        DIRECTIONS = new int[][] { { 0, 1 }, { 0, -1 }, { 1, 0 }, { -1, 0 }, { -1, -1 }, { -1, 1 }, { 1, -1 }, { 1, 1 }, { 0, 0 } };
        messageLines = new String[2];
        messageVisible = false;
        // Initial detail table of 10 rows, replaced whenever openDetail runs.
        detailRows = new String[10][2];
        serverUrl = GameMidlet.getString(131);
    }
}
