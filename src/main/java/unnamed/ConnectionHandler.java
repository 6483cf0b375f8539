/*
 * Keeps one stream connection to a server open, with a writer loop and a reader thread sharing it:
 * outgoing requests become length-prefixed frames, and incoming frames become changes to the
 * owner's game state. Send methods write a message body into the inherited byte buffer through the
 * packet writer and then raise flushPending. The run loop sees the flag, writes a two-byte length
 * and the buffer, resets the buffer and clears the flag, so only one outgoing message is buffered
 * at a time. The reader thread handles each frame in processPacket and can park after a move
 * packet until release() is called. Both loops stop once running is cleared.
 */
package unnamed;

import Main.Main_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ConnectionHandler extends ByteArrayOutputStream implements Runnable {
    /**
     * Set only after the connection is opened in run(), and cleared by stopSession().
     */
    private Thread readerThread;
    /**
     * Created inside the reader thread over a HexInputStream-wrapped connection input;
     * processPacket reads every packet body through it.
     */
    private DataReader packetReader;
    private GameCanvas owner;
    private StreamConnection connection;
    /**
     * One-slot handoff flag: send methods set it after filling the buffer, and the run loop clears
     * it only after the frame is written and the buffer reset. Send methods wait on it so they
     * never write into a buffer that is still being sent.
     */
    private boolean flushPending = false;
    private OutputStream out;
    private PacketWriter packetWriter;
    /**
     * Updated each time processPacket handles an incoming packet, and set to 0 by stopSession().
     */
    public long lastReceiveTime = 0L;
    private boolean running = false;
    /**
     * Monitor shared by the reader thread, which waits on it while paused, and release(), which
     * clears paused and notifies.
     */
    private Object lock = new Object();
    private Thread runThread;
    private boolean paused;
    /**
     * Counts 100 ms idle sleeps in the run loop; at 10 (about one second without outgoing data) a
     * heartbeat is sent and the count restarts.
     */
    private int idleCounter = 0;

    /**
     * The initial buffer holds 100 bytes and grows as ByteArrayOutputStream does; the packet
     * writer is given this handler, and its bytes end up in the buffer that run() frames.
     */
    public ConnectionHandler(GameCanvas owner) {
        super(100);
        this.owner = owner;
        this.packetWriter = new PacketWriter(this);
    }

    public final void start() throws IOException {
        // Set before the thread starts, because both loops in run() check this flag on every pass
        // and would otherwise exit at once.
        this.running = true;
        this.runThread = new Thread(this);
        this.runThread.start();
    }

    public final void stopSession() {
        // Clearing running lets the writer loop and the reader loop exit at their next check; the
        // threads are not interrupted, only dropped.
        this.lastReceiveTime = 0L;
        this.running = false;
        this.readerThread = null;
        this.runThread = null;
    }

    // Empty frame sent periodically while idle to keep the connection alive.
    private static void sendHeartbeat(OutputStream out) throws IOException {
        // Read with the framing used in run(), these four bytes are a length of 2 followed by a
        // two-byte zero body.
        out.write(0);
        out.write(2);
        out.write(0);
        out.write(0);
        out.flush();
    }

    public final void run() {
        try {
            // The connection address comes from the string table; the write side is opened here,
            // and the read side inside the reader thread.
            this.connection = (StreamConnection)Connector.open(Main_2.getString(227), Connector.READ_WRITE);
            this.out = this.connection.openOutputStream();
            this.readerThread = new Thread(new Runnable() {
                public final void run() {
                    try {
                        packetReader = new DataReader(new HexInputStream(connection.openInputStream()));
                        while (running) {
                            short length;
                            try {
                                // Polls instead of blocking: with nothing buffered it sleeps 100
                                // ms and checks running again, so stopSession() can end this loop.
                                if (packetReader.available() <= 0) {
                                    try {
                                        Thread.sleep(100L);
                                    } catch (Exception ignored) {
                                    }
                                    continue;
                                }

                                // The frame length is only tested for being positive;
                                // processPacket reads the body by its packet type, not by this
                                // count.
                                length = packetReader.readShort();
                            } catch (Exception ex) {
                                // A read failure ends the loop quietly and skips the error menu,
                                // which is shown only when packet handling throws.
                                break;
                            }

                            if (length > 0) {
                                processPacket(packetReader);
                                // Checked under the lock, so a release() from the paint thread
                                // cannot fall between the check and the wait.
                                synchronized (lock) {
                                    if (paused) {
                                        try {
                                            // paused is set by the move packet (type 11, sub-case
                                            // 2); the reader then stops taking packets until
                                            // release() clears it and calls notifyAll.
                                            lock.wait();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Wakes any waiter on the lock and shows menu 32 before the reader is
                        // closed below.
                        release();
                        owner.gameState.showMenu(32, (String)null);
                    }

                    try {
                        if (packetReader != null) {
                            packetReader.close();
                        }
                    } catch (Exception ignored) {
                    }

                }
            });
            this.readerThread.start();
            // Input is unlocked only once the reader thread is running.
            this.owner.gameState.inputLocked = false;

            while(this.running) {
                // While nothing is queued, each pass sleeps 100 ms and counts it; after 10 such
                // passes the heartbeat goes out first.
                if (!this.flushPending) {
                    if (this.idleCounter >= 10) {
                        sendHeartbeat(this.out);
                        this.idleCounter = 0;
                    }

                    try {
                        Thread.sleep(100L);
                    } catch (Exception ignored) {
                    }

                    ++this.idleCounter;
                }

                if (this.flushPending) {
                    // Frame: two-byte big-endian length followed by the buffered payload.
                    this.out.write(super.count >> 8 & 255);
                    this.out.write(super.count & 255);
                    this.out.write(super.buf, 0, super.count);
                    this.out.flush();
                    // Reset before clearing the flag so a waiting sender never sees old bytes
                    // still in the buffer.
                    this.reset();
                    this.flushPending = false;
                }
            }
        } catch (Exception ex) {
            // Any failure to open, write or flush ends the session the same way as a reader
            // failure: it frees a parked reader and shows menu 32.
            this.release();
            this.owner.gameState.showMenu(32, (String)null);
        }

        try {
            if (this.out != null) {
                this.out.close();
            }
        } catch (Exception ignored) {
        }

        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (Exception ignored) {
        }

    }

    private void processPacket(DataReader reader) throws Exception {
        // Held on the Menu instance for the whole packet, so game state changes here do not
        // interleave with other code that locks the same object. Unknown packet types only update
        // lastReceiveTime.
        synchronized(Menu.instance) {
            this.lastReceiveTime = System.currentTimeMillis();
            switch(reader.readShort()) {
            case -1: {
                short code = reader.readShort();
                String[] messages = null;
                // Codes 1 to 5 pick string arrays 136 to 140; any other code leaves messages null,
                // and items is set to null.
                switch(code) {
                case 1:
                    messages = Main_2.readStringArray(136);
                    break;
                case 2:
                    messages = Main_2.readStringArray(137);
                    break;
                case 3:
                    messages = Main_2.readStringArray(138);
                    break;
                case 4:
                    messages = Main_2.readStringArray(139);
                    break;
                case 5:
                    messages = Main_2.readStringArray(140);
                }

                this.owner.gameState.items = messages;
                this.owner.gameState.showMenu(16, (String)null);
                break;
            }
            case 1: {
                short count = reader.readShort();

                // Entries fill slots 0 to count-1 of the shared arrays, so count must not exceed
                // their length or the write throws and the error path runs.
                for(int i = 0; i < count; ++i) {
                    this.owner.gameState.texts[i] = reader.readUTF();
                    this.owner.gameState.costs[i] = reader.readShort();
                    this.owner.gameState.ranges[i] = reader.readShort();
                }

                this.owner.gameState.showMenu(22, (String)null);
                // The menu is shown before the item count is set.
                this.owner.gameState.setItemCount(count);
                break;
            }
            case 2:
                Menu.pendingSlot = reader.readInt();
                Menu.lastSlot = reader.readShort();
                Menu.selectedSlot = reader.readShort();
                Menu.lastMessage = reader.readUTF();
                Main_2.saveUserInfo();

                // The reply request is sent with input locked; if sending throws, the exception is
                // swallowed and the packet still counts as handled.
                try {
                    this.sendRequest(12, 0, (String)null, false, true);
                    this.owner.exitPending = true;
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 3: {
                short count = reader.readShort();

                for(int i = 0; i < count; ++i) {
                    this.owner.gameState.indices[i] = reader.readInt();
                    this.owner.gameState.texts[i] = reader.readUTF();
                    this.owner.gameState.costs[i] = reader.readByte();
                    this.owner.gameState.hints[i] = Main_2.getString(reader.readShort());
                }

                // The list is always stored, but its menu is shown only while an exit request is
                // outstanding.
                if (this.owner.exitPending) {
                    this.owner.awaitingReply = true;
                    this.owner.gameState.showMenu(25, (String)null);
                    this.owner.gameState.setItemCount(count);
                }
                break;
            }
            case 4:
                this.owner.gameState.savedPage = reader.readInt();
                this.owner.gameState.heroName = reader.readUTF();
                this.owner.gameState.heroLevel = reader.readByte();
                this.owner.gameState.heroTitle = Main_2.getString(reader.readShort());
                this.owner.gameState.heroGold = reader.readShort();
                this.owner.gameState.heroSteps = reader.readShort();
                this.owner.gameState.savedRow = reader.readInt();
                this.owner.gameState.showMenu(26, (String)null);
                break;
            case 5: {
                short count = reader.readShort();

                for(int i = 0; i < count; ++i) {
                    this.owner.gameState.counts[i] = reader.readInt();
                    this.owner.gameState.hints[i] = Main_2.getString(reader.readShort());
                    this.owner.gameState.powers[i] = reader.readShort();
                    this.owner.gameState.durations[i] = reader.readShort();
                }

                this.owner.gameState.showMenu(28, (String)null);
                this.owner.gameState.setItemCount(count);
                break;
            }
            case 6:
                this.owner.gameState.bestScore = reader.readInt();
                this.owner.gameState.itemName = reader.readUTF();
                this.owner.gameState.itemAmount = reader.readShort();
                // A fresh two-slot array replaces any earlier items before menu 29 is shown.
                this.owner.gameState.items = new String[2];
                this.owner.gameState.showMenu(29, (String)null);
                break;
            case 7:
                // Answers with request 13 carrying savedRow and flag true, unless sessionEnded is
                // set; in that case the flag is cleared, so it suppresses exactly one reply.
                if (!this.owner.sessionEnded) {
                    this.sendRequest(13, this.owner.gameState.savedRow, (String)null, true, true);
                } else {
                    this.owner.sessionEnded = false;
                }
                break;
            case 8:
                // Same request as packet 2, but with input left unlocked.
                this.sendRequest(12, 0, (String)null, false, false);
                this.owner.exitPending = true;
                break;
            case 9:
                this.owner.gameState.showMenu(26, (String)null);
                break;
            case 10:
                Menu.variant = 1;
                // The random generator is seeded from the packet before the level is read, so
                // random draws after this point follow the server-sent seed.
                Main_2.seedRandom(reader.readLong());
                this.owner.gameState.world.readLevel(reader, false, null);
                this.owner.gameState.current = this.owner.gameState.world.selectedUnit;
                // The view centers on the first unit in the list, so the loaded level must contain
                // at least one unit.
                this.owner.gameState.world.centerOn(((Unit)this.owner.gameState.world.unitList.firstElement()).position, true);
                if (!this.owner.gameState.alternate) {
                    // Unless in alternate mode, the client answers with move action 0, which
                    // carries only the type and action shorts, and shows menu 15.
                    this.sendMoveRequest(0, 0, 0, false);
                    this.owner.gameState.showMenu(15, (String)null);
                }
                break;
            case 11:
                switch(reader.readShort()) {
                case 0:
                    if (this.owner.gameState.alternate) {
                        this.owner.gameState.showMenu(15, (String)null);
                    }
                    break;
                case 1:
                    this.owner.gameState.world.advanceSelected();
                    this.owner.gameState.world.resetUnitRoutes();
                    this.owner.restoreCursor();
                    this.owner.gameState.handleKey(1);
                    break;
                case 2:
                    // Set before the move fields are read, so the reader thread parks after this
                    // packet until release() is called.
                    this.paused = true;
                    this.owner.movingUnit = this.owner.gameState.world.unitById(reader.readShort());
                    this.owner.moveDestination = new GridPoint();
                    this.owner.moveDestination.readFrom(reader);
                    this.owner.moveStep = reader.readByte();
                    this.owner.movingUnit.actionIndex = reader.readByte();
                    this.owner.movingUnit.pieceCount = reader.readByte();
                    this.owner.movingUnit.queues[0].removeAllElements();
                    if (this.owner.movingUnit != null && !TileMap.isFogged(this.owner.gameState.world.tiles[this.owner.movingUnit.position.column][this.owner.movingUnit.position.row])) {
                        this.owner.gameState.world.centerOn(this.owner.movingUnit.position, true);
                    }

                    // Phase 5 and mode 6 hand the move to the owner's update code; reading resumes
                    // only after release().
                    this.owner.movePhase = 5;
                    this.owner.gameState.mode = 6;
                    break;
                case 3: {
                    Unit unit = this.owner.gameState.world.unitById(reader.readShort());
                    if (reader.readBoolean()) {
                        // The boolean picks between the two upgrades: true raises level, false
                        // raises defense.
                        unit.increaseLevel();
                    } else {
                        unit.increaseDefense();
                    }
                    break;
                }
                case 4: {
                    Unit unit = this.owner.gameState.world.unitById(reader.readShort());
                    short value = reader.readShort();
                    // true: the short is stored as the unit's action index before the drop; false:
                    // the short is an object id to pick up.
                    if (reader.readBoolean()) {
                        unit.actionIndex = value;
                        unit.dropItem(this.owner.gameState.world);
                    } else {
                        unit.pickUp(this.owner.gameState.world, this.owner.gameState.world.objectById(value));
                    }
                    break;
                }
                case 5: {
                    Unit unit = this.owner.gameState.world.unitById(reader.readShort());
                    short value = reader.readShort();
                    // The action index is set before heal is called with the sent amount.
                    unit.actionIndex = reader.readByte();
                    unit.heal(value);
                }
                }
                break;
            case 12:
                this.owner.gameState.pendingAction = reader.readByte();
                this.owner.gameState.mode = 8;
                // Marks the world as not loaded and enters mode 8, keeping the sent action byte
                // for later handling.
                this.owner.gameState.world.loaded = false;
                this.owner.gameState.hasChoice = false;
            }
        }
    }

    public final void sendRequest(int type, int value, String text, boolean flag, boolean lockInput) throws IOException {
        // Input lock is set before waiting, so it takes effect even while an earlier frame is
        // still being sent.
        this.owner.gameState.inputLocked = lockInput;
        this.awaitFlush();
        this.packetWriter.writeShort(type);
        // Only these types carry the int value. Example: sendRequest(13, row, null, true, true)
        // writes short 13, int row, then boolean true.
        if (type == 2 || type == 4 || type == 6 || type == 8 || type == 10 || type == 15 || type == 13) {
            this.packetWriter.writeInt(value);
        }

        if (type == 3) {
            this.packetWriter.writeUTF(text);
        }

        if (type == 13) {
            this.packetWriter.writeBoolean(flag);
        }

        if (type == 12) {
            // Type 12 also records when it was sent and marks an exit as pending.
            this.owner.exitPending = true;
            this.owner.requestSentTime = System.currentTimeMillis();
        }

        this.markFlushPending();
    }

    /**
     * Always writes a fixed layout: type 14, action, the unit's value, the target point (an empty
     * point if null) and three bytes for extra, action index and piece count.
     */
    public final void sendSlotAction(int action, Unit unit, GridPoint target, int extra) throws IOException {
        this.awaitFlush();
        this.packetWriter.writeShort(14);
        this.packetWriter.writeShort(action);
        this.packetWriter.writeShort(unit.value);
        if (target == null) {
            target = new GridPoint();
        }

        target.writeTo(this.packetWriter);
        this.packetWriter.writeByte(extra);
        this.packetWriter.writeByte(unit.actionIndex);
        this.packetWriter.writeByte(unit.pieceCount);
        this.markFlushPending();
    }

    public final void sendMoveRequest(int action, int unitId, int value, boolean flag) throws IOException {
        this.awaitFlush();
        this.packetWriter.writeShort(14);
        this.packetWriter.writeShort(action);
        // Fields depend on action: 3 adds unit id and flag; 4 adds unit id, value and flag; 5 adds
        // unit id, value and the unit's action index byte; others send only type 14 and the
        // action.
        if (action == 3 || action == 4 || action == 5) {
            this.packetWriter.writeShort(unitId);
        }

        if (action == 4 || action == 5) {
            this.packetWriter.writeShort(value);
        }

        if (action == 3 || action == 4) {
            this.packetWriter.writeBoolean(flag);
        }

        if (action == 5) {
            this.packetWriter.writeByte(this.owner.gameState.world.unitById(unitId).actionIndex);
        }

        this.markFlushPending();
    }

    /**
     * Sleeps in 100 ms steps until the run loop has sent the previous frame; interrupts are
     * ignored, so this returns only when the flag is clear.
     */
    private void awaitFlush() {
        while(true) {
            if (this.flushPending) {
                try {
                    Thread.sleep(100L);
                    continue;
                } catch (InterruptedException ex) {
                    continue;
                }
            }

            return;
        }
    }

    /**
     * Must be the last step of each send method, since the run loop may send the buffer as soon as
     * this flag is seen.
     */
    private void markFlushPending() {
        this.flushPending = true;
    }

    /**
     * Safe to call when the reader is not paused; it just clears the flag and notifies no one. It
     * is also used on error paths so a parked reader does not wait forever.
     */
    public final void release() {
        synchronized(this.lock) {
            this.paused = false;
            this.lock.notifyAll();
        }
    }
}
