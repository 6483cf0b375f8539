package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * The second player of the online tests: a client speaking the game's protocol to the stand-in
 * server, which this class also starts and stops as a process of its own.
 */
public final class Peer {
    private final Socket socket;
    private final InputStream in;
    private final DataOutputStream out;

    /** Starts the stand-in server on the port of string 227 and waits until it accepts players. */
    public static Process startServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "server.GameServer")
                .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", 7707).close();
                return server;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the server did not start");
    }

    public Peer() throws IOException {
        socket = new Socket("127.0.0.1", 7707);
        socket.setSoTimeout(15000);
        in = socket.getInputStream();
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** A request under construction: its type, then its fields. */
    public static final class Request extends DataOutputStream {
        Request(int type) throws IOException {
            super(new ByteArrayOutputStream());
            writeShort(type);
        }

        byte[] payload() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        Request int8(int v) throws IOException {
            writeByte(v);
            return this;
        }

        Request int16(int v) throws IOException {
            writeShort(v);
            return this;
        }

        Request int32(int v) throws IOException {
            writeInt(v);
            return this;
        }

        Request bool(boolean v) throws IOException {
            writeBoolean(v);
            return this;
        }

        Request utf(String v) throws IOException {
            writeUTF(v);
            return this;
        }
    }

    public static Request request(int type) throws IOException {
        return new Request(type);
    }

    /** Sends a request as a 2-byte length and the payload. */
    public void send(Request request) throws IOException {
        byte[] payload = request.payload();
        out.writeShort(payload.length);
        out.write(payload);
        out.flush();
    }

    private int hexByte() throws IOException {
        int high = Character.digit(in.read(), 16), low = Character.digit(in.read(), 16);
        assertTrue("lowercase hex pairs", high >= 0 && low >= 0);
        return high << 4 | low;
    }

    /** Reads replies until one of the given type arrives, and returns its fields. */
    public DataInputStream expect(int type) throws IOException {
        while (true) {
            byte[] body = new byte[hexByte() << 8 | hexByte()];
            for (int i = 0; i < body.length; i++) {
                body[i] = (byte) hexByte();
            }
            DataInputStream reply = new DataInputStream(new ByteArrayInputStream(body));
            if (reply.readShort() == type) {
                return reply;
            }
        }
    }

    public void close() throws IOException {
        socket.close();
    }
}
