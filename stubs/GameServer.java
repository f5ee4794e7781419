// A stand-in for the online game server, which is not part of this project. It speaks the protocol
// as the MIDlet's SocketClient and GameEngine speak it, on localhost, and keeps everything in memory:
// who is online, each name's stats from the results games report, and the sessions with their last
// move. Run: java stubs/GameServer.java [port]   (port 5050 by default, as the JAD's URL names)

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
    static final Map<String, Player> online = new HashMap<>();
    static final Map<String, long[]> stats = new HashMap<>(); // rating, played, won, lost
    static final List<Session> sessions = new ArrayList<>();
    static Player waiting;
    static long nextId = 1;

    static class Player {
        String name;
        int status = 1;
        DataOutputStream out;

        synchronized void send(Frame frame) throws IOException {
            byte[] data = frame.bytes.toByteArray();
            out.writeShort(data.length);
            out.write(data);
            out.flush();
        }
    }

    static class Session {
        long id;
        String[] names;
        boolean started, finished, reported;
        byte[] lastMove;
        int lastSide, lastMover = -1;

        boolean has(String name) {
            return names[0].equalsIgnoreCase(name) || names[1].equalsIgnoreCase(name);
        }

        int index(String name) {
            return names[0].equalsIgnoreCase(name) ? 0 : 1;
        }

        Player other(String name) {
            return online.get(names[1 - index(name)].toLowerCase());
        }
    }

    /** One outgoing frame: its type byte, then whatever the caller writes. */
    static class Frame extends DataOutputStream {
        final ByteArrayOutputStream bytes;

        Frame(int type) throws IOException {
            this(new ByteArrayOutputStream());
            write(type);
        }

        private Frame(ByteArrayOutputStream bytes) {
            super(bytes);
            this.bytes = bytes;
        }

        Frame stats(String name) throws IOException {
            long[] s = statsOf(name);
            write(0);
            write(s.length);
            for (long value : s) writeLong(value);
            return this;
        }
    }

    static long[] statsOf(String name) {
        return stats.computeIfAbsent(name.toLowerCase(), n -> new long[] { 1000, 0, 0, 0 });
    }

    static void send(Player to, Frame frame) throws IOException {
        if (to != null) to.send(frame);
    }

    static Frame match(Session s) throws IOException {
        Frame f = new Frame(4);
        f.writeLong(s.id);
        f.writeShort(2);
        for (String name : s.names) {
            f.writeUTF(name);
            f.stats(name);
        }
        return f;
    }

    static Frame own(Session s, String name) throws IOException {
        Frame f = new Frame(3);
        f.writeLong(s.id);
        f.write(0);
        f.writeUTF(name);
        f.write(0);
        return f.stats(name);
    }

    static Frame invitation(Session s, String name) throws IOException {
        Frame f = new Frame(20);
        f.writeLong(s.id);
        f.writeUTF(name);
        return f.stats(name);
    }

    static Frame named(int type, String name) throws IOException {
        Frame f = new Frame(type);
        f.writeUTF(name);
        return f;
    }

    static Session session(long id) {
        for (Session s : sessions) if (s.id == id) return s;
        return null;
    }

    static Session newSession(String first, String second) {
        Session s = new Session();
        s.id = nextId++;
        s.names = new String[] { first, second };
        sessions.add(s);
        return s;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5050;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("game server stand-in on localhost:" + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        Player me = new Player();
        try {
            me.out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                synchronized (GameServer.class) {
                    handle(me, new DataInputStream(new ByteArrayInputStream(frame)));
                }
                if (me.name == null) break;
            }
        } catch (IOException e) {
            // the phone closed the connection
        } finally {
            try {
                synchronized (GameServer.class) {
                    closed(me);
                }
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    static void handle(Player me, DataInputStream in) throws IOException {
        int type = in.read();
        if (type == 1) {
            in.readShort();
            String name = in.readUTF();
            if (online.containsKey(name.toLowerCase())) {
                Frame refused = named(2, name + " is already logged in");
                refused.write(1);
                me.send(refused);
                return;
            }
            me.name = name;
            online.put(name.toLowerCase(), me);
            statsOf(name);
            me.send(new Frame(1));
            return;
        }
        if (me.name == null) return;
        switch (type) {
            case 2: {
                int option = in.read();
                if (option == 3) {
                    if (waiting != null && waiting != me && online.containsValue(waiting)) {
                        Session s = newSession(waiting.name, me.name);
                        s.started = true;
                        for (Player p : new Player[] { waiting, me }) {
                            p.send(own(s, p.name));
                            p.send(match(s));
                        }
                        waiting = null;
                    } else {
                        waiting = me;
                    }
                } else if (option == 6) {
                    Player target = online.get(in.readUTF().toLowerCase());
                    if (target != null && target != me) {
                        Session s = newSession(me.name, target.name);
                        target.send(invitation(s, me.name));
                        target.send(match(s));
                    }
                }
                break;
            }
            case 3: {
                long id = in.readLong();
                Session s = session(id);
                if (id == 0 && waiting == me) waiting = null;
                if (s == null || s.finished) break;
                s.finished = true;
                if (!s.started) {
                    send(online.get(s.names[0].toLowerCase()), named(21, me.name));
                } else {
                    Frame ended = new Frame(14);
                    ended.writeLong(s.id);
                    send(s.other(me.name), ended);
                }
                break;
            }
            case 4: {
                long id = in.readLong();
                Session s = session(id);
                if (s == null) break;
                int seq = in.readShort();
                byte[] move = new byte[in.readShort()];
                in.readFully(move);
                s.lastMove = move;
                s.lastSide = in.read();
                s.lastMover = s.index(me.name);
                send(s.other(me.name), moveFrame(s, seq));
                break;
            }
            case 6: {
                long id = in.readLong();
                byte[] notice = new byte[in.readShort()];
                in.readFully(notice);
                Session s = id == 0 ? pendingChallenge(me.name) : session(id);
                if (s == null || s.finished || notice.length == 0) break;
                if (!s.started && s.index(me.name) == 1 && notice[0] == 8) {
                    // the challenged player accepts
                    s.started = true;
                    Player challenger = online.get(s.names[0].toLowerCase());
                    send(challenger, own(s, s.names[0]));
                    send(challenger, match(s));
                    send(challenger, invitation(s, me.name));
                    break;
                }
                if (!s.started && s.index(me.name) == 1 && notice[0] == 7) {
                    s.finished = true;
                    send(online.get(s.names[0].toLowerCase()), named(21, me.name));
                    break;
                }
                if (notice[0] == 7 || notice[0] == 6) s.finished = true;
                Frame forward = new Frame(11);
                forward.writeLong(s.id);
                forward.writeShort(notice.length);
                forward.write(notice);
                send(s.other(me.name), forward);
                break;
            }
            case 7: {
                Session s = session(in.readLong());
                in.read();
                in.read();
                byte[] result = new byte[in.read()];
                in.readFully(result);
                if (s == null || s.reported || result.length != 2) break;
                s.reported = true;
                for (int i = 0; i < 2; i++) {
                    long[] st = statsOf(s.names[i]);
                    st[1]++;
                    if (result[i] != 0) {
                        st[0] += 10;
                        st[2]++;
                    } else if (result[1 - i] != 0) {
                        st[0] -= 10;
                        st[3]++;
                    }
                }
                break;
            }
            case 9: {
                List<Session> mine = new ArrayList<>();
                for (Session s : sessions) {
                    if (s.started && !s.finished && s.has(me.name)) mine.add(s);
                }
                Frame list = new Frame(15);
                list.writeShort(mine.size());
                for (Session s : mine) {
                    list.writeLong(s.id);
                    list.writeShort(2);
                    list.writeUTF(s.names[0]);
                    list.writeUTF(s.names[1]);
                    list.write(s.lastMover < 0 ? 0 : 1 - s.lastMover);
                }
                me.send(list);
                break;
            }
            case 10: {
                Session s = session(in.readLong());
                if (s == null || s.finished) break;
                Frame reopened = new Frame(5);
                reopened.writeLong(s.id);
                reopened.writeLong(s.id);
                me.send(reopened);
                me.send(match(s));
                me.send(moveFrame(s, 0));
                send(s.other(me.name), named(21, me.name));
                break;
            }
            case 12:
                me.send(named(6, me.name).stats(me.name));
                break;
            case 13: {
                List<String> names = new ArrayList<>(stats.keySet());
                names.sort((a, b) -> Long.compare(stats.get(b)[0], stats.get(a)[0]));
                int n = Math.min(names.size(), 255);
                Frame ranking = new Frame(16);
                ranking.write(n);
                ranking.write(n);
                ranking.writeShort(1);
                for (int i = 0; i < n; i++) {
                    ranking.writeUTF(displayName(names.get(i)));
                    ranking.writeLong(stats.get(names.get(i))[0]);
                }
                me.send(ranking);
                break;
            }
            case 16: {
                int offset = in.readShort(), count = in.readShort();
                List<Player> others = new ArrayList<>();
                for (Player p : online.values()) if (p != me && p.status == 1) others.add(p);
                others.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
                Frame page = new Frame(18);
                page.writeShort(offset);
                for (int i = offset; i < Math.min(others.size(), offset + count); i++) {
                    page.writeLong(0);
                    page.writeUTF(others.get(i).name);
                    page.stats(others.get(i).name);
                }
                page.writeLong(-1);
                me.send(page);
                break;
            }
            case 17:
                me.status = in.read();
                break;
        }
    }

    static String displayName(String key) {
        Player p = online.get(key);
        return p != null ? p.name : key;
    }

    static Frame moveFrame(Session s, int seq) throws IOException {
        Frame f = new Frame(8);
        f.writeLong(s.id);
        f.writeShort(seq);
        if (s.lastMove == null) {
            f.writeShort(0);
        } else {
            f.writeShort(s.lastMove.length);
            f.write(s.lastMove);
            f.write(s.lastSide);
        }
        return f;
    }

    static Session pendingChallenge(String challenger) {
        for (Session s : sessions) {
            if (!s.started && !s.finished && s.names[0].equalsIgnoreCase(challenger)) return s;
        }
        return null;
    }

    static void closed(Player me) throws IOException {
        if (me.name == null || online.get(me.name.toLowerCase()) != me) return;
        online.remove(me.name.toLowerCase());
        if (waiting == me) waiting = null;
        for (Session s : sessions) {
            if (s.finished || !s.has(me.name)) continue;
            if (!s.started) {
                s.finished = true;
            } else {
                Frame ended = new Frame(14);
                ended.writeLong(s.id);
                send(s.other(me.name), ended);
            }
        }
    }
}
