package unnamed;

import static org.junit.Assert.*;
import static unnamed.Driver.*;

import Main.Main_2;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/** Online steps of the game's player, run inside the MIDlet's class loader (see Emulator). */
public final class Online {

    /** Waits for a menu of the online screens, where the game may wait for the server. */
    static void waitReply(int id) {
        for (int i = 0; i < 300 && (menu().menuId != id || menu().inputLocked); i++) {
            pause(50);
        }
        waitMenu(id);
    }

    /** New game -> online: connects and shows the lobby. */
    static void connect() {
        waitMenu(-1);
        Main_2.optionFlags[Main_2.hintsOption] = false;
        pick("New game");
        waitMenu(0);
        pick("Online");
        waitReply(21);
        assertArrayEquals(new String[] { "Players", "Log in", "New account", "Back" }, menu().items);
    }

    /** Types a name into the name box and confirms it. */
    static void enterName(String name) throws Exception {
        NameInputBox box = null;
        for (int i = 0; i < 100 && box == null; i++) {
            Object current = Display.getDisplay(Main_2.midlet).getCurrent();
            box = current instanceof NameInputBox ? (NameInputBox) current : null;
            pause(50);
        }
        assertNotNull("the name box", box);
        box.setString(name);
        Field ok = NameInputBox.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        box.commandAction((Command) ok.get(null), box);
    }

    public static void lobby() throws Exception {
        connect();
        key(FIRE);
        waitReply(22);
        assertEquals("the players' list", 1, menu().itemCount);
        assertEquals("Bob", menu().texts[0]);
        key(RIGHT_SOFT);
        waitMenu(21);
        pick("New account");
        enterName("Ann Lee");
        waitReply(31);
        assertArrayEquals("letters and digits only", Main_2.readStringArray(230), menu().items);
        key(RIGHT_SOFT);
        enterName("Ann");
        waitReply(25);
        assertEquals("account stored", "Ann", Menu.lastMessage);
        key(LEFT_SOFT);
        waitMenu(-1);
        assertNull("left the server", canvas().session);
        connect();
        pick("Log in");
        waitReply(25);
    }

    public static void takenName() throws Exception {
        connect();
        pick("New account");
        enterName("Bob");
        waitReply(16);
        assertArrayEquals(Main_2.readStringArray(137), menu().items);
        key(FIRE);
        waitMenu(-1);
        assertNull(canvas().session);
    }

    /** Creates an account and waits on the game list. */
    public static void newAccount() throws Exception {
        connect();
        pick("New account");
        enterName("Ann");
        waitReply(25);
    }

    /** Waits until the game list shows Bob's game, joins it and waits for Bob's answer. */
    public static void joinBobsGame() {
        for (int i = 0; i < 200 && !(menu().itemCount == 1 && "Bob".equals(menu().texts[0])); i++) {
            pause(50);
        }
        assertEquals("Bob's game listed", "Bob", menu().texts[0]);
        assertEquals(Main_2.getString(155), menu().hints[0]);
        key(FIRE);
        waitReply(26);
        assertEquals("Bob", menu().heroName);
        key(RIGHT_SOFT);
        waitReply(30);
    }

    /** Stops waiting for Bob's answer: back on the game list. */
    public static void cancelJoin() {
        key(LEFT_SOFT);
        waitReply(25);
    }

    /** Bob has turned Ann away: the game list shows his game again. */
    public static void refused() {
        waitReply(25);
        assertEquals("Bob", menu().texts[0]);
    }

    /** Bob has taken Ann: the briefing, then Bob's turn. */
    public static void matchStarts() {
        waitReply(15);
        assertEquals("online", 1, Menu.variant);
        assertArrayEquals(Main_2.readStringArray(157), menu().items);
        key(FIRE);
        assertEquals("the host moves first", 6, menu().mode);
        assertTrue("own units", unit(10).hidden && !unit(1).hidden);
    }

    /** Waits for the host's move of unit 1 to (2, 2) and the end of its turn. */
    public static void seeHostsTurn() {
        for (int i = 0; i < 200 && menu().mode != 1; i++) {
            pause(50);
        }
        assertEquals("the turn came over", 1, menu().mode);
        assertEquals("the host's move shown", new GridPoint(2, 2), unit(1).position);
        assertTrue("the game goes on", world().loaded && canvas().session != null);
        assertEquals("Bob's medkit used, his rifle kept", 1, unit(1).actions.size());
        assertEquals(4, ((MapObject) unit(1).actions.elementAt(0)).type);
    }

    /** Moves unit 10 to (7, 7), uses its medkit and ends the turn. */
    public static void playTurn() {
        pause(800);
        assertEquals(10, world().selectedUnit.value);
        tap(7, 7);
        key(FIRE);
        waitWalk();
        keys(HASH, 54, FIRE, RIGHT_SOFT, RIGHT_SOFT);
        assertEquals("medkit used", 1, unit(10).actions.size());
        waitMap();
        key(48);
        assertEquals("waiting for the opponent", 6, menu().mode);
    }

    /** Bob has left the match: Ann has won it, and a key takes her to the game list. */
    public static void opponentLeft() {
        for (int i = 0; i < 200 && menu().mode != 8; i++) {
            pause(50);
        }
        assertEquals("the match ended", 8, menu().mode);
        assertEquals("won", 1, menu().pendingAction);
        key(FIRE);
        waitReply(25);
    }

    /** Opens a game on the first map and waits for a player. */
    public static void hostGame() throws Exception {
        newAccount();
        key(RIGHT_SOFT);
        waitReply(28);
        assertEquals("the maps", 2, menu().itemCount);
        key(FIRE);
        waitReply(26);
        assertTrue("waiting for players", menu().alternate);
        assertEquals("Ann", menu().heroName);
    }

    /** Bob has joined: Ann is asked, and takes him. */
    public static void acceptBob() {
        waitReply(29);
        assertEquals(Main_2.getString(63) + "Bob", menu().items[0]);
        key(RIGHT_SOFT);
    }

    /** The match starts: the briefing, then Ann's turn. */
    public static void startAsHost() {
        waitReply(15);
        key(FIRE);
        waitMap();
        assertEquals(1, world().selectedUnit.value);
    }

    /** Defeats the guest's squad: the game tells the server it has won. */
    public static void winMatch() {
        unit(10).energy = 0;
        unit(11).energy = 0;
        for (int i = 0; i < 100 && menu().mode != 8; i++) {
            pause(50);
        }
        assertEquals("the match ended", 8, menu().mode);
        assertEquals("won", 1, menu().pendingAction);
    }

    public static void connectionLost() {
        for (int i = 0; i < 800 && menu().menuId != 32; i++) {
            pause(50);
        }
        waitMenu(32);
        assertArrayEquals(Main_2.readStringArray(231), menu().items);
        key(RIGHT_SOFT);
        waitMenu(-1);
        assertNull("the session is closed", canvas().session);
    }
}
