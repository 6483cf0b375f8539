package unnamed;

import static org.junit.Assert.*;

import Main.Main_2;

import javax.microedition.lcdui.Display;

/**
 * Runs inside the MIDlet's class loader (see Emulator) and plays the game through the keys of its
 * GameCanvas, as a player does.
 */
public final class Driver {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, UP = 50, DOWN = 56, STAR = 42, HASH = 35;

    /** The game's canvas, waiting up to 10 s for the MIDlet to show it. */
    static GameCanvas canvas() {
        for (int i = 0; i < 200; i++) {
            Object current = Display.getDisplay(Main_2.midlet).getCurrent();
            if (current instanceof GameCanvas) {
                return (GameCanvas) current;
            }
            pause(50);
        }
        throw new AssertionError("no game canvas");
    }

    static Menu menu() {
        return canvas().gameState;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Presses and releases a key, then waits past the canvas's 100 ms debounce. */
    static void key(int code) {
        canvas().keyPressed(code);
        canvas().keyReleased(code);
        pause(150);
    }

    /** Waits up to 10 s for the given menu to show. */
    static void waitMenu(int id) {
        for (int i = 0; i < 200 && !(menu() != null && menu().mode == 0 && menu().menuId == id
                && !canvas().splashVisible); i++) {
            pause(50);
        }
        assertEquals("menu", id, menu().menuId);
        assertEquals("mode", 0, menu().mode);
    }

    public static void startShowsMainMenu() {
        waitMenu(-1);
        assertArrayEquals(new String[] { "New game", "Load", "Options", "Help", "Exit" }, menu().items);
        assertEquals("OK", menu().softKeyRight);
    }
}
