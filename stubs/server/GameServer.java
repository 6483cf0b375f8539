/*
 * Stand-in for the game's online server, which is not part of this project: a plain server for
 * 127.0.0.1 that speaks what ConnectionHandler, GameCanvas.handleSubmenuChoice and NameInputBox
 * write and read. Requests arrive as a 2-byte length and a payload that starts with a short
 * request type; replies go out as lowercase hex pairs of a short length, a short reply type and
 * the fields ConnectionHandler.processPacket reads for that type.
 *
 *     java -cp target/classes server.GameServer [port]      (port 7707, string 227, by default)
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class GameServer {
    /** The maps offered: level resource id (lvl/N.bin, with lvl/N-guest.bin for the guest), name string id. */
    static final int[][] MAPS = { { 100, 155 }, { 101, 156 } };

    final List<Account> accounts = new ArrayList<Account>();
    final List<Game> games = new ArrayList<Game>();
    private final Random random = new Random();
    private int nextGameId = 1;

    static final class Account {
        int id;
        String name;
        int wins, played;
    }

    final class Game {
        int id, map;
        Client host, guest;
        boolean hostReady, guestReady, started, over;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7707;
        new GameServer().serve(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
    }

    /** Accepts players until the socket is closed. */
    public void serve(ServerSocket socket) throws IOException {
        while (!socket.isClosed()) {
            final Client client = new Client(socket.accept());
            new Thread(client).start();
        }
    }

    /** One connected player. */
    final class Client implements Runnable {
        private final Socket socket;
        private final OutputStream out;
        Account account;
        Game game;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] payload = new byte[in.readUnsignedShort()];
                    in.readFully(payload);
                    DataInputStream request = new DataInputStream(new java.io.ByteArrayInputStream(payload));
                    synchronized (GameServer.this) {
                        handle(request.readShort(), request, payload);
                    }
                }
            } catch (IOException e) {
                synchronized (GameServer.this) {
                    leave();
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        /** Sends one reply: a short length, then the reply, as lowercase hex. */
        void send(Reply reply) {
            byte[] body = reply.toByteArray();
            StringBuilder hex = new StringBuilder();
            int[] bytes = new int[body.length + 2];
            bytes[0] = body.length >> 8 & 255;
            bytes[1] = body.length & 255;
            for (int i = 0; i < body.length; i++) {
                bytes[i + 2] = body[i] & 255;
            }
            for (int i = 0; i < bytes.length; i++) {
                hex.append(Character.forDigit(bytes[i] >> 4, 16)).append(Character.forDigit(bytes[i] & 15, 16));
            }
            try {
                synchronized (out) {
                    out.write(hex.toString().getBytes("US-ASCII"));
                    out.flush();
                }
            } catch (IOException e) {
            }
        }

        void error(int code) {
            send(new Reply(-1).shortField(code));
        }

        Client opponent() {
            return game == null ? null : game.host == this ? game.guest : game.host;
        }

        void handle(int type, DataInputStream request, byte[] payload) throws IOException {
            switch (type) {
            case 0: // heartbeat: answered so the client knows the line is alive
                send(new Reply(0));
                break;
            case 1: { // the players
                Reply reply = new Reply(1).shortField(accounts.size());
                for (int i = 0; i < accounts.size(); i++) {
                    Account a = accounts.get(i);
                    reply.utf(a.name).shortField(a.wins).shortField(a.played);
                }
                send(reply);
                break;
            }
            case 2: { // log in with a stored account id
                Account found = null;
                int id = request.readInt();
                for (int i = 0; i < accounts.size(); i++) {
                    if (accounts.get(i).id == id) {
                        found = accounts.get(i);
                    }
                }
                if (found == null) {
                    error(1);
                } else {
                    logIn(found);
                }
                break;
            }
            case 3: { // a new account
                String name = request.readUTF();
                for (int i = 0; i < accounts.size(); i++) {
                    if (accounts.get(i).name.equalsIgnoreCase(name)) {
                        error(2);
                        return;
                    }
                }
                Account a = new Account();
                a.id = accounts.size() + 1;
                a.name = name;
                accounts.add(a);
                logIn(a);
                break;
            }
            case 4: { // a game's details
                Game g = find(request.readInt());
                if (g == null) {
                    error(4);
                } else {
                    sendInfo(this, g);
                }
                break;
            }
            case 7: // the host withdraws its open game; a guest who waits is sent back (8)
                if (game != null && game.host == this && !game.started) {
                    leave();
                }
                break;
            case 5: { // the maps
                Reply reply = new Reply(5).shortField(MAPS.length);
                for (int i = 0; i < MAPS.length; i++) {
                    byte[] level = level(MAPS[i][0], false);
                    reply.intField(MAPS[i][0]).shortField(MAPS[i][1]).shortField(level[0]).shortField(level[1]);
                }
                send(reply);
                break;
            }
            case 6: { // a map chosen: opens a game on it, whose details (4) the host waits on
                leave();
                Game g = new Game();
                g.id = nextGameId++;
                g.map = request.readInt();
                g.host = this;
                game = g;
                games.add(g);
                sendInfo(this, g);
                break;
            }
            case 8: { // join a game: the host is asked (6) with the guest's id, name and wins
                Game g = find(request.readInt());
                if (g == null) {
                    error(4);
                } else if (g.guest != null || g.host == this) {
                    error(3);
                } else {
                    leave();
                    g.guest = this;
                    g.hostReady = g.guestReady = false;
                    game = g;
                    g.host.send(new Reply(6).intField(account == null ? 0 : account.id).utf(name(this))
                            .shortField(account == null ? 0 : account.wins));
                }
                break;
            }
            case 9: // the guest stops waiting: the host is told (9)
                if (game != null && game.guest == this && !game.started) {
                    leave();
                }
                break;
            case 10: { // the host takes the guest with this id: the guest is asked to confirm (7)
                int id = request.readInt();
                if (game != null && game.host == this && !game.started && game.guest != null
                        && game.guest.account != null && game.guest.account.id == id) {
                    game.guest.send(new Reply(7));
                }
                break;
            }
            case 11: // the host turns the guest away: the guest goes back to the list (8)
                if (game != null && game.host == this && !game.started && game.guest != null) {
                    game.guest.game = null;
                    game.guest.send(new Reply(8));
                    game.guest = null;
                }
                break;
            case 12: { // back to the game list, leaving any game
                leave();
                List<Game> open = new ArrayList<Game>();
                for (int i = 0; i < games.size(); i++) {
                    if (!games.get(i).started && games.get(i).guest == null) {
                        open.add(games.get(i));
                    }
                }
                Reply reply = new Reply(3).shortField(open.size());
                for (int i = 0; i < open.size(); i++) {
                    Game g = open.get(i);
                    reply.intField(g.id).utf(name(g.host)).byteField(1).shortField(mapName(g.map));
                }
                send(reply);
                break;
            }
            case 13: { // ready to play the game's map: the host (false), then the guest (true)
                int map = request.readInt();
                boolean guest = request.readBoolean();
                if (game != null && !game.started && game.guest != null && game.map == map) {
                    game.hostReady |= !guest && game.host == this;
                    game.guestReady |= guest && game.guest == this;
                    if (game.hostReady && game.guestReady) {
                        start(game);
                    }
                }
                break;
            }
            case 14: { // a move: passed on to the other player as type 11 with the same fields
                Client other = opponent();
                if (other != null && game.started && !game.over) {
                    Reply reply = new Reply(11);
                    reply.bytes(payload, 2, payload.length - 2);
                    other.send(reply);
                }
                break;
            }
            case 15: { // the sender has won: the other player has lost (12, result 2)
                if (game != null && game.started && !game.over) {
                    end(this);
                    opponent().send(new Reply(12).byteField(2));
                }
                break;
            }
            default:
                error(5);
            }
        }

        void logIn(Account a) {
            account = a;
            send(new Reply(2).intField(a.id).shortField(a.wins).shortField(a.played).utf(a.name));
        }

        /**
         * Leaves the player's game: an open game closes and its guest goes back to the list (8), a
         * guest who waits is gone for the host (9), a running match is won by the other player (12,
         * result 1).
         */
        void leave() {
            if (game == null) {
                return;
            }
            Game g = game;
            Client other = opponent();
            if (g.started && !g.over && other != null) {
                end(other);
                other.send(new Reply(12).byteField(1));
            }
            if (!g.started && g.host == this) {
                games.remove(g);
                if (other != null) {
                    other.game = null;
                    other.send(new Reply(8));
                }
            } else if (!g.started) {
                g.guest = null;
                g.host.send(new Reply(9));
            } else {
                games.remove(g);
            }
            game = null;
        }
    }

    /** Ends a match: both accounts count the game, the winner's as won. */
    void end(Client winner) {
        Game g = winner.game;
        g.over = true;
        Client loser = g.host == winner ? g.guest : g.host;
        if (winner.account != null) {
            winner.account.wins++;
            winner.account.played++;
        }
        if (loser.account != null) {
            loser.account.played++;
        }
    }

    /** Starts a match: each player gets the seed and the map as seen from its side. */
    void start(Game g) throws IOException {
        g.started = true;
        long seed = random.nextLong();
        g.host.send(new Reply(10).longField(seed).bytes(level(g.map, false)));
        g.guest.send(new Reply(10).longField(seed).bytes(level(g.map, true)));
    }

    void sendInfo(Client to, Game g) {
        Account host = g.host.account;
        to.send(new Reply(4).intField(g.id).utf(name(g.host)).byteField(g.guest == null ? 1 : 2)
                .shortField(mapName(g.map)).shortField(host == null ? 0 : host.wins)
                .shortField(host == null ? 0 : host.played).intField(g.map));
    }

    Game find(int id) {
        for (int i = 0; i < games.size(); i++) {
            if (games.get(i).id == id && !games.get(i).started) {
                return games.get(i);
            }
        }
        return null;
    }

    static String name(Client c) {
        return c.account == null ? "?" : c.account.name;
    }

    static int mapName(int map) {
        for (int i = 0; i < MAPS.length; i++) {
            if (MAPS[i][0] == map) {
                return MAPS[i][1];
            }
        }
        return 0;
    }

    /** The game's level file for a map, from the host's side or the guest's. */
    static byte[] level(int map, boolean guest) throws IOException {
        InputStream in = GameServer.class.getResourceAsStream("/lvl/" + map + (guest ? "-guest" : "") + ".bin");
        if (in == null) {
            throw new EOFException("no level " + map);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    /** A reply under construction: its type, then its fields. */
    static final class Reply extends DataOutputStream {
        Reply(int type) {
            super(new ByteArrayOutputStream());
            shortField(type);
        }

        byte[] toByteArray() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        Reply shortField(int v) {
            try {
                writeShort(v);
            } catch (IOException e) {
            }
            return this;
        }

        Reply byteField(int v) {
            try {
                writeByte(v);
            } catch (IOException e) {
            }
            return this;
        }

        Reply intField(int v) {
            try {
                writeInt(v);
            } catch (IOException e) {
            }
            return this;
        }

        Reply longField(long v) {
            try {
                writeLong(v);
            } catch (IOException e) {
            }
            return this;
        }

        Reply utf(String v) {
            try {
                writeUTF(v);
            } catch (IOException e) {
            }
            return this;
        }

        Reply bytes(byte[] bytes) {
            return bytes(bytes, 0, bytes.length);
        }

        Reply bytes(byte[] bytes, int offset, int length) {
            try {
                super.write(bytes, offset, length);
            } catch (IOException e) {
            }
            return this;
        }
    }
}
