/*
 * Plays online matches against GameServer, run as its own process for each test, with Bob as a
 * Peer client and Ann as the game driven through Emulator. Each step pairs a Peer send or expect
 * with the Emulator call that makes Ann act. Peer.expect discards replies of other types, so each
 * wait names only the reply it needs.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The online jobs: the game against the stand-in server, with a test client as the other player. */
public class OnlineTest {
    private Process server;
    private Peer bob;

    @Before
    public void startServer() throws Exception {
        // Bob creates an account (request 3) and waits for the login reply (2), so on each fresh
        // server Bob is account 1.
        server = Peer.startServer();
        bob = new Peer();
        bob.send(Peer.request(3).utf("Bob"));
        bob.expect(2);
    }

    @After
    public void stopServer() throws Exception {
        bob.close();
        server.destroy();
        // Waiting for the process to exit frees port 7707 for the next test's server.
        server.waitFor();
    }

    @Test
    public void lobbyAccountsAndLogIn() throws Throwable {
        Emulator.run("unnamed.Online", "lobby");
    }

    @Test
    public void serverErrorShowsItsMessage() throws Throwable {
        Emulator.run("unnamed.Online", "takenName");
    }

    /** Bob opens a game on map 100; Ann joins it and waits for his answer. */
    private ClassLoader annJoins() throws Throwable {
        bob.send(Peer.request(6).int32(100));
        // Opening a game (request 6) is answered with the game's details (reply 4).
        bob.expect(4);
        ClassLoader game = Emulator.start();
        Emulator.call(game, "unnamed.Online", "newAccount");
        Emulator.call(game, "unnamed.Online", "joinBobsGame");
        return game;
    }

    /** Bob is asked to take Ann and reads her id. */
    private int annAsks() throws Exception {
        DataInputStream asked = bob.expect(6);
        // Reply 6 holds the guest's id, name and wins; the id feeds the accept request (10), and
        // the wins are left unread.
        int id = asked.readInt();
        assertEquals("Ann", asked.readUTF());
        return id;
    }

    @Test
    public void joinRefused() throws Throwable {
        ClassLoader game = annJoins();
        annAsks();
        bob.send(Peer.request(11));
        Emulator.call(game, "unnamed.Online", "refused");
    }

    @Test
    public void joinCancelledThenAcceptedPlayAndTheHostLeaves() throws Throwable {
        ClassLoader game = annJoins();
        annAsks();
        Emulator.call(game, "unnamed.Online", "cancelJoin");
        // Ann's cancel removes her as guest, and the server tells Bob with reply 9.
        bob.expect(9);
        Emulator.call(game, "unnamed.Online", "joinBobsGame");
        bob.send(Peer.request(10).int32(annAsks()));
        bob.send(Peer.request(13).int32(100).bool(false));
        // The start reply (10) is sent only once host and guest have both declared themselves
        // ready.
        bob.expect(10);
        Emulator.call(game, "unnamed.Online", "matchStarts");
        DataInputStream ready = bob.expect(11);
        assertEquals("the guest is ready", 0, ready.readShort());
        // Bob's moves use the layouts that Ann's moves are checked against below: kinds 2 and 5,
        // then kind 1, which ends the turn.
        bob.send(Peer.request(14).int16(2).int16(1).int8(2).int8(2).int8(1).int8(0).int8(1));
        bob.send(Peer.request(14).int16(5).int16(1).int16(40).int8(1));
        bob.send(Peer.request(14).int16(1));
        Emulator.call(game, "unnamed.Online", "seeHostsTurn");
        Emulator.call(game, "unnamed.Online", "playTurn");
        DataInputStream move = bob.expect(11);
        assertEquals(2, move.readShort());
        assertEquals("Ann's unit", 10, move.readShort());
        assertEquals(7, move.readByte());
        assertEquals(7, move.readByte());
        DataInputStream medkit = bob.expect(11);
        assertEquals(5, medkit.readShort());
        assertEquals(10, medkit.readShort());
        assertEquals(40, medkit.readShort());
        assertEquals("the medkit's index", 1, medkit.readByte());
        assertEquals("turn ended", 1, bob.expect(11).readShort());
        // Closing Bob's socket makes the server award the running match to Ann (reply 12, result
        // 1).
        bob.close();
        Emulator.call(game, "unnamed.Online", "opponentLeft");
    }

    @Test
    public void hostWinAndLoseTheConnection() throws Throwable {
        ClassLoader game = Emulator.start();
        Emulator.call(game, "unnamed.Online", "hostGame");
        // Request 12 lists the games not yet started and without a guest, count first, then id,
        // host name, a byte and the map name.
        bob.send(Peer.request(12));
        DataInputStream list = bob.expect(3);
        assertEquals("Ann's game is open", 1, list.readShort());
        bob.send(Peer.request(8).int32(list.readInt()));
        Emulator.call(game, "unnamed.Online", "acceptBob");
        bob.expect(7);
        bob.send(Peer.request(13).int32(100).bool(true));
        bob.expect(10);
        bob.send(Peer.request(14).int16(0));
        Emulator.call(game, "unnamed.Online", "startAsHost");
        Emulator.call(game, "unnamed.Online", "winMatch");
        // Ann's win (request 15) reaches Bob as reply 12 with result 2.
        assertEquals("Bob has lost", 2, bob.expect(12).readByte());
        server.destroy();
        Emulator.call(game, "unnamed.Online", "connectionLost");
    }
}
