/*
 * Drives the game's MIDlet through its canvas's own key handlers and checks the game's state
 * fields after each step, with one public static method per scenario. The scenarios are looked up
 * by name with no parameters (see Emulator.call), so each public job must take no arguments. The
 * helpers are layered: key presses and bounded waits at the bottom, then menu picking and map
 * cursor moves, then flows such as starting a game, ending a turn or typing a cheat. Every wait
 * polls the live canvas and its menu object in 50 ms steps, and a final assertion reports what was
 * seen when the bound runs out.
 */
package unnamed;

import static org.junit.Assert.*;

import Main.Main_2;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Runs inside the MIDlet's class loader (see Emulator) and plays the game through the keys of its
 * GameCanvas, as a player does.
 */
public final class Driver {
    /**
     * Key codes passed to keyPressed. The positive ones are the character codes of '5', '2', '8',
     * '*' and '#', which MIDP also uses as the codes of those keypad keys. The two soft keys use
     * negative codes.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, UP = 50, DOWN = 56, STAR = 42, HASH = 35;

    /** The game's canvas, waiting up to 10 s for the MIDlet to show it. */
    static GameCanvas canvas() {
        // 200 polls of 50 ms give the 10 s bound. Any current displayable that is not a
        // GameCanvas, such as a screen shown before it, is skipped.
        for (int i = 0; i < 200; i++) {
            Object current = Display.getDisplay(Main_2.midlet).getCurrent();
            if (current instanceof GameCanvas) {
                return (GameCanvas) current;
            }
            pause(50);
        }
        throw new AssertionError("no game canvas");
    }

    /**
     * Read through canvas() on every call, so each check sees the state object the canvas holds at
     * that moment.
     */
    static Menu menu() {
        return canvas().gameState;
    }

    /**
     * Interrupts are swallowed, so a pause can end early without notice.
     */
    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Presses and releases a key, then waits past the canvas's 100 ms debounce. */
    static void key(int code) {
        // While input is locked and the game is off the menus (mode 0), the press is held back for
        // up to 5 s (100 × 50 ms) until the lock lifts. On a menu it is sent at once.
        for (int i = 0; i < 100 && GameCanvas.inputLocked && menu().mode != 0; i++) {
            pause(50);
        }
        // Press and release are sent back to back on the test thread. The 150 ms pause afterwards
        // lets the game act on them before the caller reads its state.
        canvas().keyPressed(code);
        canvas().keyReleased(code);
        pause(150);
    }

    /** Waits up to 10 s for the given menu to show. */
    static void waitMenu(int id) {
        // All four must hold at once: a menu object exists, it is in mode 0, it shows the wanted
        // id, and no splash covers it.
        for (int i = 0; i < 200 && !(menu() != null && menu().mode == 0 && menu().menuId == id
                && !canvas().splashVisible); i++) {
            pause(50);
        }
        // Asserted after the loop, so a timeout reports the id and mode actually on screen.
        assertEquals("menu", id, menu().menuId);
        assertEquals("mode", 0, menu().mode);
    }

    /**
     * Reads only the top-left ARGB pixel, used below as a cheap fingerprint to match a drawn image
     * to a loaded one.
     */
    static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    /** Start: splash 250, then splash 247 once the first has had its 2 s, then the main menu. */
    public static void startShowsSplashThenMainMenu() {
        GameCanvas canvas = canvas();
        assertTrue("a splash first", canvas.splashVisible && canvas.splashStage == 0);
        // The canvas's frame and overlay images are matched to resource images 250 and 247 by
        // their first pixel.
        assertEquals("image 250 drawn first", pixel(Main_2.loadImage(250)), pixel(MapRenderer.frameImage));
        assertEquals("image 247 next", pixel(Main_2.loadImage(247)), pixel(MapRenderer.overlayImage));
        // Timing starts at the first splash, so the check below measures how long it stayed before
        // the assets were ready.
        long shown = System.currentTimeMillis();
        for (int i = 0; i < 100 && !canvas.assetsReady; i++) {
            pause(50);
        }
        assertTrue("the second splash drawn", canvas.assetsReady && canvas.splashVisible);
        assertTrue("after the first one's time", System.currentTimeMillis() - shown > 1000);
        waitMenu(-1);
        // Out of a game the main menu has these five entries, and its right soft key reads OK.
        assertArrayEquals(new String[] { "New game", "Load", "Options", "Help", "Exit" }, menu().items);
        assertEquals("OK", menu().softKeyRight);
    }

    static TileMap world() {
        return menu().world;
    }

    /** Waits up to 10 s for the map (mode 1 or 2). */
    static void waitMap() {
        // Both mode 1 and mode 2 count as the map; mode 2 is the one reached after choosing a
        // weapon (see inGameMenu).
        for (int i = 0; i < 200 && menu().mode != 1 && menu().mode != 2; i++) {
            pause(50);
        }
        assertTrue("map shown, mode " + menu().mode, menu().mode == 1 || menu().mode == 2);
        // A further 600 ms pass after the mode changes before the caller sends keys.
        pause(600);
    }

    /** New game -> single player -> the given difficulty -> briefing -> the map of level 0. */
    static void newGame(int difficulty, boolean hints) {
        waitMenu(-1);
        // Set straight in the option table, so no trip through the options menu is needed. With
        // hints on, hint menu 17 comes up before the map (see hints), so the map is not awaited in
        // that case.
        Main_2.optionFlags[Main_2.hintsOption] = hints;
        pick("New game");
        // Menu 0 leads to menu 18, where each DOWN moves one difficulty further; for example,
        // difficulty 1 is one DOWN. Menu 15 is the briefing, which FIRE leaves.
        waitMenu(0);
        key(FIRE);
        waitMenu(18);
        for (int i = 0; i < difficulty; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitMenu(15);
        key(FIRE);
        if (!hints) {
            waitMap();
        }
    }

    /** Moves the map cursor to a tile with keys 1/9 (column) and 3/7 (row). */
    static void cursorTo(int column, int row) {
        // Focus coordinates are twice the tile index, so tile column 3 is focusX 6, and each press
        // moves one tile (2 units). '9' (57) raises focusX and '1' (49) lowers it; on rows, '7'
        // (55) raises focusY and '3' (51) lowers it. Each loop stops after 40 presses, and the
        // assertions then catch a cursor that never arrived.
        for (int i = 0; i < 40 && world().focusX != column * 2; i++) {
            key(world().focusX < column * 2 ? 57 : 49);
        }
        for (int i = 0; i < 40 && world().focusY != row * 2; i++) {
            key(world().focusY < row * 2 ? 55 : 51);
        }
        assertEquals("cursor column", column * 2, world().focusX);
        assertEquals("cursor row", row * 2, world().focusY);
    }

    /** Fires on a tile, once the pause after a kill has passed. */
    static void tap(int column, int row) {
        cursorTo(column, row);
        // Waits up to 6 s (120 × 50 ms) while GameCanvas.hintShown is set, so that FIRE is sent
        // only after it clears.
        for (int i = 0; i < 120 && GameCanvas.hintShown; i++) {
            pause(50);
        }
        key(FIRE);
    }

    /** Waits for a walking unit to stop. */
    static void waitWalk() {
        // The first 200 ms give the walk time to begin, so a null movingUnit below means the walk
        // has ended rather than not yet started.
        pause(200);
        for (int i = 0; i < 200 && world().movingUnit != null; i++) {
            pause(50);
        }
        assertNull("unit still walking", world().movingUnit);
    }

    static Unit unit(int id) {
        return world().unitById(id);
    }

    /** Presses keys one after another. */
    static void keys(int... codes) {
        // Each key() waits out its own pause, so the codes are sent strictly in order.
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    /** Opens the in-game menu from the map and picks the entry with the given label. */
    static void inGameMenu(String label) {
        // Left soft on the map opens the in-game menu, which reports id -1 just as the main menu
        // does.
        key(LEFT_SOFT);
        waitMenu(-1);
        pick(label);
    }

    /** Moves the highlight to the entry with the given label and selects it. */
    static void pick(String label) {
        // Up to 10 UPs bring the highlight to the top entry, then up to 10 DOWNs walk to the
        // label, so entries past the eleventh cannot be reached. If the label is not found, the
        // assertion names the menu, the position and the items.
        for (int i = 0; i < 10 && menu().cursorPos > 0; i++) {
            key(UP);
        }
        for (int i = 0; i < 10 && !label.equals(menu().items[menu().cursorPos]); i++) {
            key(DOWN);
        }
        assertEquals("menu " + menu().menuId + " at " + menu().cursorPos + " of " + java.util.Arrays.asList(menu().items), label, menu().items[menu().cursorPos]);
        key(FIRE);
    }

    /** Ends the turn with 0 and waits for the enemy's turn replay to hand the turn back. */
    static void endTurn() {
        // '0' (48) ends the turn, and the replay (mode 6) must already be on once the key's pause
        // is over.
        key(48);
        assertEquals("turn replay", 6, menu().mode);
        waitReplay();
    }

    /** Waits for the turn replay to hand the turn back. */
    static void waitReplay() {
        // Allows the replay up to 30 s (600 × 50 ms), then waitMap checks that the map is back.
        for (int i = 0; i < 600 && menu().mode == 6; i++) {
            pause(50);
        }
        waitMap();
    }

    static String[] message() {
        // Null when no message is active, so comparing it with an expected string list fails when
        // nothing was shown.
        return TileMap.messageActive ? TileMap.messages : null;
    }

    // ---- jobs ------------------------------------------------------------------------------

    public static void menus() {
        waitMenu(-1);
        // Two DOWNs from the top land on Options (index 2), and one UP goes back to index 1.
        key(DOWN);
        key(DOWN);
        assertEquals("Options", menu().items[menu().cursorPos]);
        key(UP);
        assertEquals(1, menu().cursorPos);
        pick("Help");
        waitMenu(13);
        pick("Instructions");
        waitMenu(1);
        // visibleCount is the number of rows on screen. The text must have more rows than that for
        // the scroll check to mean anything: one DOWN scrolls three rows, and UP returns to 0.
        int rows = menu().visibleCount;
        assertTrue("instructions longer than the screen", rows < menu().itemCount);
        key(DOWN);
        assertEquals("paged text scrolls three rows", 3, menu().scrollIndex);
        key(UP);
        assertEquals(0, menu().scrollIndex);
        // Right soft leaves the instructions for help menu 13, and left soft leaves help for the
        // main menu.
        key(RIGHT_SOFT);
        waitMenu(13);
        key(LEFT_SOFT);
        waitMenu(-1);
    }

    public static void newSinglePlayerGame() {
        // Difficulty 1 is one DOWN on menu 18. Menu.version then holds it, two units are listed,
        // and enemy unit 10 gets 90 maximum energy at that level.
        newGame(1, false);
        assertEquals("difficulty", 1, Menu.version);
        assertEquals(0, world().levelIndex);
        assertTrue(world().loaded);
        assertEquals("first player unit selected", 1, world().selectedUnit.value);
        assertEquals(2, world().unitList.size());
        assertEquals("enemy stats follow the difficulty", 90, unit(10).maxEnergy);
    }

    public static void mapAndCamera() {
        newGame(0, false);
        // focusX 2 is column 1, the first unit's tile; one '9' moves it one tile, to 4.
        assertEquals("cursor on the selected unit", 2, world().focusX);
        key(57);
        assertEquals(4, world().focusX);
        // The two offsets are summed, so a scroll on either axis counts.
        int offset = world().offsetX + world().offsetY;
        for (int i = 0; i < 8; i++) {
            key(DOWN);
        }
        assertTrue("view scrolled", offset != world().offsetX + world().offsetY);
        int row = world().focusY;
        // Holding UP for 1.5 s with a single press must move the cursor more than one tile (2
        // units), which only key repeat can do.
        canvas().keyPressed(UP);
        pause(1500);
        canvas().keyReleased(UP);
        pause(150);
        assertTrue("a held key repeats", world().focusY < row - 2);
        // Right soft selects unit 2 and pans to its tile (1, 2), which is focus (2, 4).
        key(RIGHT_SOFT);
        pause(800);
        assertEquals("next unit", 2, world().selectedUnit.value);
        assertEquals("cursor panned to it", 2, world().focusX);
        assertEquals(4, world().focusY);
    }

    public static void units() {
        newGame(0, false);
        // Firing on unit 2's tile (1, 2) selects it, and right soft then cycles back to unit 1.
        tap(1, 2);
        assertEquals("selected by fire", 2, world().selectedUnit.value);
        key(RIGHT_SOFT);
        pause(800);
        assertEquals(1, world().selectedUnit.value);
        // The first '#' opens the unit's items (mode 4), the second the unit info (mode 3).
        key(HASH);
        assertEquals(4, menu().mode);
        key(HASH);
        assertEquals("unit info", 3, menu().mode);
        Unit scout = menu().current;
        // '3' (51) raises defence only when a level-up is pending. With no spare experience it
        // stays at 4; at 1200 experience it goes from 4 to 5 and maximum moves become 10. The
        // following '1' (49) finds no level-up left, so strength stays 2.
        key(51);
        assertEquals("no level-up pending: defence unchanged", 4, scout.defense);
        scout.experience = 1200;
        key(51);
        assertEquals(5, scout.defense);
        assertEquals(10, scout.maxMoves);
        key(49);
        assertEquals("one level-up only", 2, scout.strength);
        // '6' (54) browses to unit 2.
        key(54);
        assertEquals("browse to the next unit", 2, menu().current.value);
        key(RIGHT_SOFT);
        waitMap();
        assertEquals(1, menu().mode);
    }

    public static void move() {
        newGame(0, false);
        Unit scout = unit(1);
        // The first FIRE on a tile draws a path, here two steps long, and a second FIRE walks it.
        tap(3, 1);
        assertEquals("path drawn", 2, scout.queues[0].size());
        key(FIRE);
        waitWalk();
        assertEquals(3, scout.position.column);
        assertEquals(1, scout.position.row);
        // Each step costs two moves: 8 − 2 × 2 = 4 left.
        assertEquals("two steps cost four moves", 4, scout.movesLeft);
        tap(3, 4);
        // Tapping the wall at (3, 4) must not add that tile to the path.
        assertFalse("no path onto a wall", scout.queues[0].contains(new GridPoint(3, 4)));
        // The path to (5, 3) costs more than the four moves left, so the scout walks until its
        // moves run out and stops in column 5.
        tap(5, 3);
        key(FIRE);
        waitWalk();
        assertEquals("walks only as far as its moves", 0, scout.movesLeft);
        assertEquals(5, scout.position.column);
        // With 0 moves, a path to (6, 3) leaves the scout in column 5.
        tap(6, 3);
        key(FIRE);
        waitWalk();
        assertEquals("no moves left: stays", 5, scout.position.column);
    }

    public static void attack() {
        newGame(0, false);
        // After the enemy turn, raider is whichever of units 10 and 11 stands at least 5 tiles
        // (squared distance 25) from unit 1, and other is the other one.
        endTurn();
        Unit raider = unit(10), other = unit(11);
        if (raider.position.distanceSquared(unit(1).position) < 25) {
            raider = other;
            other = unit(10);
        }
        // The positions are copied, so they stay fixed if the units move or die.
        GridPoint at = new GridPoint(raider.position), otherAt = new GridPoint(other.position);
        // Unit 2's carbine must reach the raider (squared distance under 36) while unit 1's rifle
        // does not.
        assertTrue("enemy came within the carbine's reach", at.distanceSquared(unit(2).position) < 36);
        assertTrue("but beyond the rifle's", at.distanceSquared(unit(1).position) >= 25);
        // With unit 1 still selected, the tap shows message 109 and leaves the raider's energy at
        // 70.
        tap(at.column, at.row);
        assertArrayEquals("out of reach", Main_2.readStringArray(109), message());
        assertEquals(70, raider.energy);
        // Selects unit 2 and fires at the raider: it is pushed and loses energy, and unit 2 has 6
        // moves left.
        tap(1, 2);
        tap(at.column, at.row);
        assertTrue("the hit shows", raider.pushed);
        assertTrue("damage dealt", raider.energy < 70);
        assertEquals(6, unit(2).movesLeft);
        // Energy 1 makes the next hit a sure kill. The tile's phase becomes 5, and the experience
        // gained exceeds the damage dealt to the raider.
        other.energy = 1;
        tap(otherAt.column, otherAt.row);
        assertEquals("killed", 0, other.energy);
        assertEquals("tile marked", 5, TileMap.phase(world().tiles[otherAt.column][otherAt.row]));
        assertTrue("experience gained", unit(2).experience > 70 - raider.energy);
        // One move is not enough to fire, so message 110 shows.
        unit(2).movesLeft = 1;
        tap(at.column, at.row);
        assertArrayEquals("no moves", Main_2.readStringArray(110), message());
    }

    public static void items() {
        newGame(0, false);
        Unit scout = unit(1);
        // Walks unit 1 onto (2, 1), a tile with items on the ground.
        tap(2, 1);
        key(FIRE);
        waitWalk();
        key(HASH);
        assertEquals("the unit's items", 4, menu().mode);
        // '1' (49) switches between the unit's items (mode 4) and those on the ground (mode 5).
        // With two items carried, picking one up gives message 220.
        key(49);
        assertEquals("the items on the ground", 5, menu().mode);
        assertNotNull(menu().mapObject);
        key(FIRE);
        assertArrayEquals("full", Main_2.readStringArray(220), message());
        assertEquals(2, scout.actions.size());
        key(49);
        assertEquals(4, menu().mode);
        // '6' then left soft drops the medkit, leaving 1 carried and 2 on the ground; picking it
        // up reverses the counts.
        key(54);
        key(LEFT_SOFT);
        assertEquals("medkit dropped", 1, scout.actions.size());
        assertEquals(2, world().collectAt(menu().entries, scout.position, true, true));
        key(49);
        key(FIRE);
        assertEquals("picked up", 2, scout.actions.size());
        assertEquals(1, world().collectAt(menu().entries, scout.position, true, true));
        key(49);
        // Starting from energy 100, using the medkit gives 140, so it heals 40 and is used up.
        scout.energy = 100;
        key(54);
        key(FIRE);
        assertEquals("healed", 140, scout.energy);
        assertEquals("medkit used", 1, scout.actions.size());
    }

    public static void endTurnAndDayNight() {
        newGame(0, false);
        tap(3, 1);
        key(FIRE);
        waitWalk();
        endTurn();
        // Ending the turn writes the autosave into slot 0.
        assertNotNull("autosaved", Main_2.loadSaveData(0));
        // Units 10 and 11 must have left columns 7 and 8, unit 1 must be below 200 energy, and its
        // moves must be back at 8.
        assertTrue("enemies moved", unit(10).position.column != 7 && unit(11).position.column != 8);
        assertTrue("enemies attacked", unit(1).energy < 200);
        assertEquals("moves restored", 8, unit(1).movesLeft);
        assertEquals(1, world().elapsed);
        // Elapsed is set to 14 so that the next end of turn brings night. Right soft during the
        // replay pauses it (pathActive false), and waitReplay then waits for the replay to end.
        world().elapsed = 14;
        key(48);
        key(RIGHT_SOFT);
        assertFalse("back pauses the replay", canvas().pathActive);
        waitReplay();
        assertTrue("night", world().ended);
        assertArrayEquals(Main_2.readStringArray(222), TileMap.messages);
    }

    /** Confirms the end of a game on menu 15 and leaves the result screen for the main menu. */
    static void resultScreen(int message, int result) {
        // message is the string list that end-of-game menu 15 must show, and result is the
        // pendingAction on the result screen (mode 8): 1 after the wins and 2 after the losses in
        // the triggers job.
        waitMenu(15);
        assertArrayEquals(Main_2.readStringArray(message), menu().items);
        assertFalse("game over", world().loaded);
        key(FIRE);
        assertEquals("result screen", 8, menu().mode);
        assertEquals(result, menu().pendingAction);
        key(FIRE);
        waitMenu(-1);
    }

    public static void triggers() {
        newGame(0, false);
        // The experience is set before the win so the next level can be seen to keep it. Zero
        // energy on both enemies is the victory trigger.
        unit(1).experience = 500;
        unit(1).defense = 5;
        unit(10).energy = 0;
        unit(11).energy = 0;
        waitMenu(15);
        assertEquals("victory loads the next level", 1, world().levelIndex);
        assertArrayEquals(Main_2.readStringArray(142), menu().items);
        assertEquals("progress kept", 500, unit(1).experience);
        assertEquals(10, unit(1).maxMoves);
        key(FIRE);
        waitMap();
        key(LEFT_SOFT);
        waitMenu(-1);
        // Typed on the in-game menu, the digits 3, 1, 9, 1 form cheat 3191, which loads level 12.
        // Killing both enemies there ends with list 186 and result 1.
        keys(51, 49, 57, 49);
        waitMenu(15);
        assertEquals(12, world().levelIndex);
        key(FIRE);
        waitMap();
        unit(10).energy = 0;
        unit(11).energy = 0;
        resultScreen(186, 1);

        // Second game: five DOWNs reach Exit, but left soft returns to the map without leaving.
        // Both own units at 0 energy then give loss list 154 and result 2.
        newGame(0, false);
        key(LEFT_SOFT);
        waitMenu(-1);
        keys(DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals("Exit", menu().items[menu().cursorPos]);
        key(LEFT_SOFT);
        waitMap();
        unit(1).energy = 0;
        unit(2).energy = 0;
        resultScreen(154, 2);

        // Third game: cheat 3117 loads level 2. '0' ends up to 12 turns until the game is back on
        // a menu, which ends with list 217 and result 2.
        newGame(0, false);
        cheat(3117);
        waitMenu(15);
        assertArrayEquals("the farm and its civilians", Main_2.readStringArray(143), menu().items);
        key(FIRE);
        waitMap();
        for (int turn = 0; turn < 12 && menu().mode != 0; turn++) {
            key(48);
            for (int i = 0; i < 600 && menu().mode == 6; i++) {
                pause(50);
            }
        }
        resultScreen(217, 2);
    }

    static Unit walkScout(int column, int row) {
        tap(column, row);
        key(FIRE);
        waitWalk();
        return unit(1);
    }

    public static void saveAndQuit() {
        newGame(0, false);
        // The scout is moved to (3, 1) with 700 experience and then saved; saving names the empty
        // first slot with the date and time.
        walkScout(3, 1).experience = 700;
        inGameMenu("Save");
        waitMenu(11);
        assertEquals("Empty", menu().items[0]);
        key(FIRE);
        assertTrue("named by date and time", menu().items[0].matches("\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Left soft twice: from the save menu to the in-game menu, then back to the map.
        key(LEFT_SOFT);
        waitMenu(-1);
        key(LEFT_SOFT);
        waitMap();
        // Moves on to (5, 1), so that loading can be seen to bring back column 3.
        walkScout(5, 1);
        inGameMenu("Load");
        waitMenu(12);
        // The second slot is empty, so FIRE there stays on menu 12; UP then FIRE loads the first
        // slot.
        key(DOWN);
        key(FIRE);
        assertEquals("an empty slot loads nothing", 12, menu().menuId);
        key(UP);
        key(FIRE);
        waitMap();
        assertEquals("loaded", 3, unit(1).position.column);
        // Ending the turn writes the autosave that loadAfterRestart finds in the next MIDlet,
        // before this one is exited.
        endTurn();
        inGameMenu("Exit");
        confirmExit();
    }

    /** Confirms the exit question (list 185), which ends the MIDlet. */
    static void confirmExit() {
        waitMenu(9);
        assertArrayEquals(Main_2.readStringArray(185), menu().items);
        // Only pressed, with no release and no key() wait, because the press ends the MIDlet.
        // After 500 ms, MicroEmulator's current MIDlet must be a different object.
        canvas().keyPressed(RIGHT_SOFT);
        pause(500);
        assertNotSame("the MIDlet ended", Main_2.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    public static void loadAfterRestart() {
        // Runs in a new MIDlet on the same file stores. Slot 0 is the autosave, and DOWN picks the
        // save with the scout at (3, 1) and 700 experience.
        waitMenu(-1);
        pick("Load");
        waitMenu(12);
        assertEquals("the autosave is listed first", "Autosave", menu().items[0]);
        key(DOWN);
        key(FIRE);
        waitMap();
        assertEquals(3, unit(1).position.column);
        assertEquals(1, unit(1).position.row);
        assertEquals(700, unit(1).experience);
        // Copies unit 10's spot before the turn. The enemy turn moves it, and Continue must bring
        // it back there.
        GridPoint raider = new GridPoint(unit(10).position);
        endTurn();
        assertFalse(raider.equals(unit(10).position));
        inGameMenu("Continue");
        waitMap();
        assertEquals("Continue loads the autosave", raider, unit(10).position);
    }

    public static void toggleOptionsAndQuit() {
        waitMenu(-1);
        // Menu 2 lists the four toggles. Picking Music turns it off and FIRE turns it on again;
        // Vibration and Hints are each picked once, turning them off. This state is what
        // optionsAfterRestart reads in the next MIDlet.
        pick("Options");
        waitMenu(2);
        assertArrayEquals(new String[] { "Sound", "Vibration", "Music", "Hints" }, menu().items);
        pick("Music");
        assertFalse("music off", Main_2.optionFlags[Main_2.musicOption]);
        key(FIRE);
        assertTrue("music on again", Main_2.optionFlags[Main_2.musicOption]);
        pick("Vibration");
        pick("Hints");
        assertFalse(Main_2.optionFlags[Main_2.vibrationOption]);
        key(LEFT_SOFT);
        waitMenu(-1);
        pick("Exit");
        confirmExit();
    }

    public static void optionsAfterRestart() {
        // Checks the flags as read back in a new MIDlet: sound and music on, vibration and hints
        // off.
        waitMenu(-1);
        assertTrue(Main_2.optionFlags[Main_2.soundOption]);
        assertFalse("vibration stays off", Main_2.optionFlags[Main_2.vibrationOption]);
        assertTrue(Main_2.optionFlags[Main_2.musicOption]);
        assertFalse("hints stay off", Main_2.optionFlags[Main_2.hintsOption]);
    }

    public static void help() {
        // Out of a game the help menu has two entries; during a game, Objectives is added at index
        // 2, and going back from its text reselects it. FIRE closes the About text and leaves
        // About (index 0) highlighted.
        waitMenu(-1);
        pick("Help");
        waitMenu(13);
        assertArrayEquals("no objectives outside a game", new String[] { "About", "Instructions" }, menu().items);
        key(LEFT_SOFT);
        newGame(0, false);
        inGameMenu("Help");
        waitMenu(13);
        pick("Objectives");
        waitMenu(14);
        assertArrayEquals(Main_2.readStringArray(141), menu().items);
        key(RIGHT_SOFT);
        waitMenu(13);
        assertEquals("back reselects the entry left", 2, menu().cursorPos);
        pick("About");
        waitMenu(3);
        assertArrayEquals(Main_2.readStringArray(43), menu().items);
        key(FIRE);
        waitMenu(13);
        assertEquals(0, menu().cursorPos);
        key(LEFT_SOFT);
        waitMenu(-1);
    }

    public static void hints() {
        // With hints on, hint list 119 shows before the map and marks consumedHints[0]. Right soft
        // then brings the unit hint 124, whose left soft turns the hints option off, so the next
        // right soft stays on the map in mode 1.
        newGame(0, true);
        waitMenu(17);
        assertArrayEquals("the map's hint", Main_2.readStringArray(119), menu().items);
        key(FIRE);
        waitMap();
        assertTrue(Menu.consumedHints[0]);
        key(RIGHT_SOFT);
        waitMenu(17);
        assertArrayEquals("the selected unit's hint", Main_2.readStringArray(124), menu().items);
        key(LEFT_SOFT);
        waitMap();
        assertFalse("its left soft key turns hints off", Main_2.optionFlags[Main_2.hintsOption]);
        key(RIGHT_SOFT);
        pause(800);
        assertEquals("no more hints", 1, menu().mode);
    }

    public static void inGameMenu() {
        newGame(0, false);
        // '*' also opens the in-game menu. Its left soft is Resume, and it adds Save to the
        // entries of the main menu.
        key(STAR);
        waitMenu(-1);
        assertEquals("Resume", menu().softKeyLeft);
        assertArrayEquals(new String[] { "New game", "Load", "Save", "Options", "Help", "Exit" }, menu().items);
        key(LEFT_SOFT);
        waitMap();
        assertEquals("resumed on the map", 1, menu().mode);
        // '#' then FIRE enters mode 2, which opening the menu and resuming with left soft keeps
        // unchanged.
        key(HASH);
        key(FIRE);
        assertEquals("weapon chosen", 2, menu().mode);
        key(LEFT_SOFT);
        waitMenu(-1);
        key(LEFT_SOFT);
        waitMap();
        assertEquals("resumed as it was", 2, menu().mode);
        endTurn();
        // After help, going back lands on Help in the in-game menu.
        inGameMenu("Help");
        waitMenu(13);
        key(LEFT_SOFT);
        waitMenu(-1);
        assertEquals("Help", menu().items[menu().cursorPos]);
        // New game during a game asks on menu 9: right soft goes on to a new game, and left soft
        // on list 184 declines and keeps the game loaded. Going on and then backing out of menu 0
        // leaves the game, and the main menu is back to five entries.
        pick("New game");
        waitMenu(9);
        key(RIGHT_SOFT);
        waitMenu(0);
        key(FIRE);
        waitMenu(18);
        key(FIRE);
        waitMenu(15);
        key(FIRE);
        waitMap();
        inGameMenu("New game");
        waitMenu(9);
        assertArrayEquals(Main_2.readStringArray(184), menu().items);
        key(LEFT_SOFT);
        waitMenu(-1);
        assertTrue("still in the game", world().loaded);
        assertEquals("New game", menu().items[menu().cursorPos]);
        key(FIRE);
        waitMenu(9);
        key(RIGHT_SOFT);
        waitMenu(0);
        assertFalse("left the game", world().loaded);
        key(LEFT_SOFT);
        waitMenu(-1);
        assertEquals("a shorter main menu", 5, menu().itemCount);
    }

    public static void exit() {
        // Left soft on the exit question declines and keeps Exit highlighted; FIRE asks again, and
        // confirmExit ends the MIDlet.
        waitMenu(-1);
        pick("Exit");
        waitMenu(9);
        key(LEFT_SOFT);
        waitMenu(-1);
        assertEquals("back to the main menu", "Exit", menu().items[menu().cursorPos]);
        key(FIRE);
        confirmExit();
    }

    /** Types a cheat code on the in-game menu. */
    static void cheat(int code) {
        // Cheats are typed on the in-game menu, so it is opened first when the game is not on a
        // menu.
        if (menu().mode != 0) {
            key(LEFT_SOFT);
            waitMenu(-1);
        }
        String digits = "" + code;
        for (int i = 0; i < digits.length(); i++) {
            // charAt gives a char whose value is the key code of that digit: cheat(3117) presses
            // 51, 49, 49 and 55.
            key(digits.charAt(i));
        }
    }

    public static void cheats() {
        newGame(0, false);
        endTurn();
        // The autosave must hold more than one byte before cheat 1331 is checked to reset it.
        assertTrue("autosaved", Main_2.loadSaveData(0).length > 1);
        // 1719 raises the moves of both units to 200. 1311 sets only the selected unit 2 back to 6
        // and leaves unit 1 at 200.
        cheat(1719);
        assertEquals(200, unit(1).maxMoves);
        assertEquals(200, unit(2).movesLeft);
        world().selectUnit(unit(2));
        cheat(1311);
        assertEquals(6, unit(2).maxMoves);
        assertEquals(200, unit(1).maxMoves);
        // 9133 gives 50000 experience; 1317, 1971, 1973, 1977 and 9177 each flip a renderer flag;
        // 9137 resets unit 1's actionIndex to 0.
        cheat(9133);
        assertEquals(50000, unit(1).experience);
        cheat(1317);
        assertFalse(MapRenderer.showEffects);
        cheat(1971);
        assertTrue(MapRenderer.showDebug);
        cheat(1973);
        assertTrue(MapRenderer.paused);
        cheat(1977);
        assertFalse(MapRenderer.useBackBuffer);
        cheat(9177);
        assertFalse(MapRenderer.showTiles);
        unit(1).actionIndex = 1;
        cheat(9137);
        assertEquals(0, unit(1).actionIndex);
        // After 1331, slot 0 reads back as the single character "1".
        cheat(1331);
        assertEquals("saves deleted, empty slots made anew", "1", new String(Main_2.loadSaveData(0)));
        // Thirteen level codes, tried from the last to the first, where code i loads level index
        // i; for example, 3117 loads level 2.
        int[] levels = { 3111, 3113, 3117, 3119, 3131, 3133, 3137, 3139, 3171, 3173, 3177, 3179, 3191 };
        for (int i = levels.length - 1; i >= 0; i--) {
            cheat(levels[i]);
            waitMenu(15);
            assertEquals(i, world().levelIndex);
        }
        // After level 0's briefing the game is left, and 1719 on the main menu then leaves unit
        // 1's maximum moves at 8.
        key(FIRE);
        waitMap();
        inGameMenu("New game");
        waitMenu(9);
        key(RIGHT_SOFT);
        waitMenu(0);
        cheat(1719);
        assertEquals("no cheats once the game is left", 8, unit(1).maxMoves);
    }
}
