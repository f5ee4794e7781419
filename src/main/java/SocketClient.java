/*
 * Runs a framed binary protocol over a MIDP stream connection and reports to one GameEngine
 * listener through onSocketEvent. The constructor starts a thread whose run opens the connection,
 * passes an empty array once connected, then hands over each incoming frame; on failure it passes
 * the Throwable and closes, and close itself passes null. Each send method builds a message
 * starting with a tag byte followed by big-endian fields written by DataOutputStream, and
 * sendFrame prefixes its length. Send errors are swallowed, so a message sent before the streams
 * are open is dropped.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class SocketClient implements Runnable {
    public String url;
    public GameEngine listener;
    public StreamConnection connection;
    public OutputStream outputStream;
    public DataInputStream inputStream;

    /**
     * The URL is trimmed before the thread starts, and the thread starts before the constructor
     * returns, so run may begin at once.
     */
    public SocketClient(String url, GameEngine listener) {
        this.url = url.trim();
        this.listener = listener;
        new Thread(this).start();
    }

    /**
     * The listener is notified with null and detached before the connection is closed, so the read
     * failure that the closing causes in run is not reported again.
     */
    public final void close() {
        try {
            if (this.listener != null) {
                this.listener.onSocketEvent(null);
                this.listener = null;
            }
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
                // The streams are closed only when a connection exists, since run opens them from
                // that connection.
                if (this.outputStream != null) {
                    this.outputStream.close();
                    this.outputStream = null;
                }
                if (this.inputStream != null) {
                    this.inputStream.close();
                    this.inputStream = null;
                }
            }
        } catch (Throwable e) {
        }

    }

    public final void run() {
        try {
            this.connection = (StreamConnection) Connector.open(this.url, Connector.READ_WRITE);
            this.inputStream = this.connection.openDataInputStream();
            this.outputStream = this.connection.openOutputStream();
            // An empty array signals a successful connect, distinct from the null sent on close
            // and from real frames.
            this.listener.onSocketEvent(new byte[0]);

            // Each incoming frame is a 16-bit length followed by that many bytes
            while (this.connection != null) {
                // The length is read as a signed 16-bit value, so a prefix of 0x8000 or more makes
                // the array size negative, and the exception ends the connection through the catch
                // below.
                byte[] frame = new byte[this.inputStream.readShort()];
                this.inputStream.readFully(frame);
                this.listener.onSocketEvent(frame);
            }
        } catch (Throwable e) {
            // The listener may already be null when close ran first, and then the failure is not
            // passed on.
            if (this.listener != null) {
                this.listener.onSocketEvent(e);
            }

            this.close();
        }

    }

    // Writes a two-byte big-endian length prefix followed by the payload
    private boolean sendFrame(byte[] data) {
        try {
            // Example: a 300-byte payload gets the prefix bytes 1 and 44, high byte first.
            this.outputStream.write(255 & data.length >> 8);
            this.outputStream.write(255 & data.length);
            this.outputStream.write(data);
            this.outputStream.flush();
            return true;
        } catch (Throwable e) {
            // Failures, including a null outputStream before run has opened it, come back as
            // false, which no send method here checks.
            return false;
        }
    }

    /**
     * The client id is written last, after the name and the password.
     */
    public final void sendHello(String clientId, String name, String password) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).write(1);
            // Tag 1, then a 16-bit 1, then three writeUTF strings, each with its own 2-byte
            // length.
            out.writeShort(1);
            out.writeUTF(name);
            out.writeUTF(password);
            out.writeUTF(clientId);
            this.sendFrame(buffer.toByteArray());
        } catch (Throwable e) {
        }

    }

    public final void sendOption(int option, String value) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).write(2);
            out.write(option);
            // Only options 4 and 6 carry a string value; any other option is sent as the tag and
            // the option byte alone.
            if (option == 4 || option == 6) {
                out.writeUTF(value);
            }

            this.sendFrame(buffer.toByteArray());
        } catch (Throwable e) {
        }

    }

    /**
     * Tag 3 followed by the 8-byte id.
     */
    public final void sendLeave(long id) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).write(3);
            out.writeLong(id);
            this.sendFrame(buffer.toByteArray());
        } catch (Throwable e) {
        }

    }

    public final void sendMove(long id, int sequence, byte[] data, int offset, int length, int side) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).write(4);
            out.writeLong(id);
            out.writeShort(sequence);
            out.writeShort(length);
            // With length 0 no data bytes are written, so data may then be null.
            if (length > 0) {
                out.write(data, offset, length);
            }

            // The side byte follows the data, so the receiver can find it only from the length
            // field.
            out.write(side);
            this.sendFrame(buffer.toByteArray());
        } catch (Throwable e) {
        }

    }

    /**
     * Tag 6, the id, a 16-bit length, then the bytes; a null array throws and the message is
     * silently not sent.
     */
    public final void sendNotice(long id, byte[] data) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).write(6);
            out.writeLong(id);
            out.writeShort(data.length);
            out.write(data);
            this.sendFrame(buffer.toByteArray());
        } catch (Throwable e) {
        }

    }

    /**
     * Tag 10 followed by the 8-byte id.
     */
    public final void sendOpenGame(long id) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).write(10);
            out.writeLong(id);
            this.sendFrame(buffer.toByteArray());
        } catch (Throwable e) {
        }

    }

    public final void sendResult(long id, int first, int second, byte[] data) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).write(7);
            out.writeLong(id);
            out.write(first);
            out.write(second);
            // The data length is written as a single byte, and null is sent as length 0, giving
            // the same bytes as an empty array.
            if (data == null) {
                out.write(0);
            } else {
                out.write(data.length);
                out.write(data);
            }

            this.sendFrame(buffer.toByteArray());
        } catch (Throwable e) {
        }

    }

    /**
     * Tag 9 with no body.
     */
    public final void sendListGames() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).write(9);
            this.sendFrame(buffer.toByteArray());
        } catch (Throwable e) {
        }

    }

    public final void sendStatsRequest() {
        try {
            // A stats request is the single tag byte with no body.
            this.sendFrame(new byte[]{12});
        } catch (Throwable e) {
        }

    }

    /**
     * Tag 13 and the count as one byte, so only its low 8 bits are sent.
     */
    public final void sendRankingRequest(int count) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).write(13);
            out.write(count);
            this.sendFrame(buffer.toByteArray());
        } catch (Throwable e) {
        }

    }

    /**
     * Tag 16 followed by two 16-bit values, offset then count.
     */
    public final void sendPlayersRequest(int offset, int count) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).write(16);
            out.writeShort(offset);
            out.writeShort(count);
            this.sendFrame(buffer.toByteArray());
        } catch (Throwable e) {
        }

    }

    /**
     * Tag 17 followed by the status as one byte.
     */
    public final void sendStatus(int status) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).write(17);
            out.write(status);
            this.sendFrame(buffer.toByteArray());
        } catch (Throwable e) {
        }

    }
}
