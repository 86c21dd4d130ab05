// Stand-in for the internet game server at AppUtils.primaryHost (the saved setting G.servDs,
// "host:port"), which the internet lobby and the network game of linkType 2 talk to (GAME.md §6).
// A plain JDK program, not part of the app:  java stubs/server/stubs/GameServer.java [port]
// It listens on 127.0.0.1 (port 7370 unless given) and keeps one table of up to 4. Frames are a
// body followed by "<X>", as PeerConnection.writeFrame/readFrame make them. "join_"+flag+name
// seats a member (seat order 1, 3, 4, 2 as the LAN lobbies fill seats; the first is the owner) and
// every member gets the roster "stol_n_names_" on each join and leave before the first deal. The
// owner's "play_P_L_V_" deals: each member gets "play_<seat>_P_L_V_CODE_<flag+name for seats
// 1..4>_". Frames longer than 5 bytes ("game_" flags, moves, chat) go to the other members and the
// sender gets "conf_". Once dealt, a member leaving sends "fish_" to the others and newcomers get
// "join_0_"; the owner leaving sends "stol_" and closes the table. It prints joins, leaves, deals.
// Photos take the LAN host's part: each member is asked with "foto_" on joining and its reply is
// kept; a member's first "foto_" in a game is answered with the others' photos, "foto_<seat>_"
// and the image, each after its "foto_" acknowledgement.
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class GameServer {

    public static final int DEFAULT_PORT = 7370;

    // the seat of each member, by the order of joining
    private static final int[] SEATS = {1, 3, 4, 2};

    private final ServerSocket server;
    // the table in the order of joining; the first is the owner
    private final List<Member> table = new ArrayList<>();
    // true from the first deal until the table empties: no one else joins
    private boolean dealt = false;

    private static final class Member {
        final Socket socket;
        final String name;
        int seat;
        // the image of its "foto_" reply, null without one
        byte[] photo;
        // its first "foto_" in a game asked for the others' photos; the later ones acknowledge them
        boolean photosAsked;
        final Semaphore photoAcks = new Semaphore(0);

        Member(Socket socket, String name) {
            this.socket = socket;
            this.name = name;
        }

        void send(String body) {
            send(body.getBytes(StandardCharsets.UTF_8));
        }

        synchronized void send(byte[] body) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(body);
                out.write(new byte[]{'<', 'X', '>'});
                out.flush();
            } catch (IOException e) {
                // its reader sees the closed link and takes it off the table
            }
        }
    }

    /** Listens on 127.0.0.1 at the given port (0: any free port). */
    public GameServer(int port) throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Accepts members on a background thread. */
    public void start() {
        Thread t = new Thread(this::serve, "game-server");
        t.setDaemon(true);
        t.start();
    }

    /** Closes the listening socket and every member's link. */
    public synchronized void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        for (Member m : table) close(m.socket);
        table.clear();
        dealt = false;
    }

    public static void main(String[] args) throws IOException {
        GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("game server on 127.0.0.1:" + s.getPort());
        s.serve();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> member(s), "game-member");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void member(Socket s) {
        Member m = null;
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            byte[] join = readFrame(in);
            if (join == null || join.length < 6 || !startsWith(join, "join_")) {
                close(s);
                return;
            }
            m = new Member(s, new String(join, 5, join.length - 5, StandardCharsets.UTF_8));
            synchronized (this) {
                if (dealt || table.size() >= 4) {
                    // not "stol": the lobby takes it as a refusal
                    m.send("join_0_");
                    close(s);
                    return;
                }
                table.add(m);
                System.out.println("join " + m.name.substring(1) + ", " + table.size() + " at the table");
                sendRoster();
                m.send("foto_");
            }
            byte[] body;
            while ((body = readFrame(in)) != null) {
                onFrame(m, body);
            }
        } catch (IOException e) {
            // the link is gone
        } finally {
            close(s);
            if (m != null) leave(m);
        }
    }

    private synchronized void onFrame(Member from, byte[] body) {
        if (startsWith(body, "play_")) {
            if (!table.isEmpty() && table.get(0) == from) deal(new String(body, StandardCharsets.UTF_8).split("_"));
            return;
        }
        if (startsWith(body, "foto_")) {
            if (body.length > 5) {
                // the reply to the join's request ("foto_0_": no photo); kept, not relayed
                from.photo = body[5] != '0' ? Arrays.copyOfRange(body, 5, body.length) : null;
            } else if (dealt && !from.photosAsked) {
                from.photosAsked = true;
                List<Member> others = new ArrayList<>();
                for (Member m : table) {
                    if (m != from && m.photo != null) others.add(m);
                }
                others.sort((a, b) -> a.seat - b.seat);
                Thread t = new Thread(() -> sendPhotos(from, others), "game-photos");
                t.setDaemon(true);
                t.start();
            } else {
                from.photoAcks.release();
            }
            return;
        }
        // 5-byte frames ("conf_", "over_") are answers between a member and its link
        if (body.length <= 5) return;
        // confirmed first: until it comes, the sender answers no other frame
        from.send("conf_");
        for (Member m : table) {
            if (m != from) m.send(body);
        }
    }

    // parts: "play", P, L, V
    private void deal(String[] parts) {
        if (parts.length < 4) return;
        if (table.size() < 2) {
            // no one to play with: a lobby gets its roster again; a game goes back to the lobby and
            // its table closes now, so the owner's new join does not wait for the old link's leave
            if (!dealt) {
                sendRoster();
                return;
            }
            table.get(0).send("stol_");
            close(table.get(0).socket);
            table.clear();
            dealt = false;
            return;
        }
        List<Integer> deck = new ArrayList<>();
        for (int v = 0; v < 36; v++) deck.add(v);
        Collections.shuffle(deck);
        StringBuilder code = new StringBuilder();
        for (int v : deck) code.append(v < 10 ? "0" + v : "" + v);
        String[] names = {"", "", "", ""};
        for (int i = 0; i < table.size(); i++) names[SEATS[i] - 1] = table.get(i).name;
        String rest = parts[1] + "_" + parts[2] + "_" + parts[3] + "_" + code + "_"
                + names[0] + "_" + names[1] + "_" + names[2] + "_" + names[3] + "_";
        for (int i = 0; i < table.size(); i++) {
            Member m = table.get(i);
            m.seat = SEATS[i];
            m.photosAsked = false;
            m.send("play_" + SEATS[i] + "_" + rest);
        }
        dealt = true;
        System.out.println("deal to " + table.size());
    }

    /** The others' photos to one member, one at a time, each after its acknowledgement (20 s at most). */
    private static void sendPhotos(Member to, List<Member> others) {
        for (Member o : others) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.writeBytes(("foto_" + o.seat + "_").getBytes(StandardCharsets.UTF_8));
            frame.writeBytes(o.photo);
            to.send(frame.toByteArray());
            try {
                if (!to.photoAcks.tryAcquire(20, TimeUnit.SECONDS)) return;
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized void leave(Member m) {
        int at = table.indexOf(m);
        if (at < 0) return;
        table.remove(at);
        System.out.println("leave " + m.name.substring(1) + ", " + table.size() + " at the table");
        if (at == 0) {
            // the owner closed the table
            for (Member o : table) {
                o.send("stol_");
                close(o.socket);
            }
            table.clear();
        } else if (dealt) {
            for (Member o : table) o.send("fish_");
        } else {
            sendRoster();
        }
        if (table.isEmpty()) dealt = false;
    }

    // "stol_n_" and the names without their gender flag
    private void sendRoster() {
        StringBuilder roster = new StringBuilder("stol_" + table.size() + "_");
        for (Member m : table) roster.append(m.name.substring(1)).append("_");
        for (Member m : table) m.send(roster.toString());
    }

    /** One frame's body without "<X>", or null at the end of the stream. */
    static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int a = -1, b = -1, c;
        while ((c = in.read()) != -1) {
            buf.write(c);
            if (a == '<' && b == 'X' && c == '>') {
                byte[] all = buf.toByteArray();
                return Arrays.copyOf(all, all.length - 3);
            }
            a = b;
            b = c;
        }
        return null;
    }

    private static boolean startsWith(byte[] body, String prefix) {
        if (body.length < prefix.length()) return false;
        for (int i = 0; i < prefix.length(); i++) {
            if (body[i] != prefix.charAt(i)) return false;
        }
        return true;
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
