// Stand-in for the PC program the phone streams to: it listens on TCP, checks the phone's Hello,
// answers HelloAck plus a CameraControl, prints Telemetry and VideoFrame packets, sends the PC's
// commands (lens, zoom, profile, flags, blackout, keyframe, rotate, torch) and answers the USB
// tether UDP discovery query. Wire format: little-endian, 12-byte header (magic, version 1, kind
// u16, size u32), as in protocol/Wire.kt. Run: java stubs/PcStandIn.java [tcpPort] [udpPort]
package app.belvito.camera.stubs;

import java.io.*;
import java.net.*;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PcStandIn implements Closeable {
    static final int MAGIC = 0x5043414D, HEADER = 12, LIMIT = 8 * 1024 * 1024, VIDEO_PREFIX = 24;
    static final int HELLO = 1, HELLO_ACK = 2, VIDEO = 3, TELEMETRY = 4, CONTROL = 5, HEARTBEAT = 6,
            KEYFRAME = 7, ROTATE = 8, TORCH = 9;
    static final String[] NAMES = {"?", "Hello", "HelloAck", "VideoFrame", "Telemetry", "CameraControl",
            "Heartbeat", "RequestKeyframe", "RotateCamera", "SetTorch"};
    /** Accepted payload sizes per kind (VideoFrame only has a minimum). Hello: full, rotation, zoom, legacy. */
    static final int[][] SIZES = {{}, {191, 190, 188, 176}, {12}, {}, {35, 34, 32, 16}, {48, 44}, {0}, {0}, {0}, {2}};
    static final int QUERY = 0x534C5131, REPLY = 0x534C5231;

    private final PrintStream out;
    private final ServerSocket server;
    private final DatagramSocket udp;
    private final List<String> lines = new ArrayList<>();
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ids = new AtomicInteger(), hellos = new AtomicInteger(),
            frames = new AtomicInteger();
    private volatile boolean closed;
    // Control state, guarded by this.
    private int flags = 0b0111, lens, width = 1280, height = 720, fps = 30, kbps = 4000, seq, maxHello = 191;
    private float zoom = 1f;

    /** tcpPort 0 = ephemeral; udpPort 0 = no discovery, -1 = ephemeral. Binds to -Dbind (default 127.0.0.1). */
    public PcStandIn(int tcpPort, int udpPort, PrintStream out) throws IOException {
        this.out = out;
        InetAddress bind = InetAddress.getByName(System.getProperty("bind", "127.0.0.1"));
        server = new ServerSocket(tcpPort, 50, bind);
        udp = udpPort == 0 ? null : new DatagramSocket(new InetSocketAddress(bind, Math.max(udpPort, 0)));
        daemon("pc-standin-accept", this::acceptLoop);
        if (udp != null) daemon("pc-standin-udp", this::discoveryLoop);
        print("Listening tcp=" + server.getLocalPort() + " udp=" + (udp == null ? 0 : udp.getLocalPort()) + " host=" + bind.getHostAddress());
    }

    public static PcStandIn start(int tcpPort, int udpPort, PrintStream out) throws IOException {
        return new PcStandIn(tcpPort, udpPort, out);
    }

    public int port() { return server.getLocalPort(); }
    public int helloCount() { return hellos.get(); }
    public int frames() { return frames.get(); }
    /** Phones that completed the handshake and are still connected. */
    public int connections() { return ready().size(); }
    public List<String> lines() { synchronized (lines) { return List.copyOf(lines); } }
    /** Number of lines printed so far. */
    public int mark() { synchronized (lines) { return lines.size(); } }
    /**
     * Same words as standard input: lens N, zoom X, profile WxH@fps kbps, flags N, blackout on|off,
     * keyframe, rotate, torch N on|off, maxhello N, drop, quit. Prints "Error ..." and
     * throws IllegalArgumentException for a bad command.
     */
    public void command(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            synchronized (this) {
                switch (w[0].toLowerCase(Locale.ROOT)) {
                    case "" -> { }
                    case "lens" -> { lens = number(w[1], 0, 65535); sendControl(); }
                    case "zoom" -> {
                        float z = Float.parseFloat(w[1]);
                        check(Float.isFinite(z), "zoom must be finite");
                        zoom = z; seq++; sendControl();
                    }
                    case "profile" -> {
                        Matcher m = Pattern.compile("(\\d+)x(\\d+)@(\\d+)").matcher(w[1]);
                        check(m.matches(), "use profile WxH@fps kbps");
                        int pw = number(m.group(1), 2, 8192), ph = number(m.group(2), 2, 8192);
                        check(pw % 2 == 0 && ph % 2 == 0, "width and height must be even");
                        int pf = number(m.group(3), 1, 240), pk = w.length > 2 ? number(w[2], 1, 500000) : kbps;
                        width = pw; height = ph; fps = pf; kbps = pk; sendControl();
                    }
                    case "flags" -> { flags = (flags & 8) | number(w[1], 0, 7); sendControl(); }
                    case "blackout" -> { flags = onOff(w[1]) ? flags | 8 : flags & 7; sendControl(); }
                    case "keyframe" -> broadcast(KEYFRAME, new byte[0], 0);
                    case "rotate" -> broadcast(ROTATE, new byte[0], 190);
                    case "torch" -> broadcast(TORCH, new byte[]{(byte) number(w[1], 0, 255), (byte) (onOff(w[2]) ? 1 : 0)}, 191);
                    case "maxhello" -> { maxHello = number(w[1], 0, 191); print("MaxHello bytes=" + maxHello); }
                    case "drop" -> { for (Conn c : conns) c.close(); }
                    case "quit" -> close();
                    default -> throw new IllegalArgumentException("unknown command");
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            String why = e instanceof IndexOutOfBoundsException ? "missing argument" : e.getMessage();
            print("Error " + why + " in: " + line.trim());
            throw new IllegalArgumentException(why, e);
        }
    }

    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        try { server.close(); } catch (IOException ignored) { }
        if (udp != null) udp.close();
        for (Conn c : conns) c.close();
        print("Closed");
    }

    // ---- sending ----

    private static int number(String s, int min, int max) {
        int v = Integer.parseInt(s);
        check(v >= min && v <= max, s + " not in " + min + ".." + max);
        return v;
    }

    private static boolean onOff(String s) { check(s.equals("on") || s.equals("off"), "say on or off"); return s.equals("on"); }

    private static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

    private synchronized byte[] ack() {
        return le(12).putShort((short) width).putShort((short) height).putShort((short) fps).putInt(kbps).putShort((short) 0).array();
    }

    /** Full layout is 48 bytes; a phone that sent the legacy 176-byte Hello gets 44 (no controlSeq). */
    private synchronized byte[] control(boolean legacy) {
        ByteBuffer b = le(legacy ? 44 : 48).putInt(flags).putInt(0).putInt(100).putLong(10_000_000L).putInt(5500)
                .putFloat(0f).putFloat(zoom).putShort((short) lens).putShort((short) width).putShort((short) height)
                .putShort((short) fps).putInt(kbps);
        if (!legacy) b.putInt(seq);
        return b.array();
    }

    private synchronized String describe(int kind, byte[] p) {
        return switch (kind) {
            case HELLO_ACK -> " profile=" + width + "x" + height + "@" + fps + " kbps=" + kbps + " lens=0";
            case CONTROL -> " flags=" + flags + " lens=" + lens + " zoom=" + zoom + " profile=" + width + "x" + height
                    + "@" + fps + " kbps=" + kbps + (p.length == 48 ? " seq=" + seq : "");
            case TORCH -> " lens=" + (p[0] & 0xff) + " on=" + (p[1] == 1);
            default -> "";
        };
    }

    private List<Conn> ready() { return conns.stream().filter(c -> c.ready).sorted(Comparator.comparingInt(c -> c.id)).toList(); }

    private void sendControl() {
        for (Conn c : ready()) c.send(CONTROL, control(c.helloSize == 176));
        if (ready().isEmpty()) print("No phone connected");
    }

    /** Sends to every connected phone whose Hello was at least minHello bytes (older ones would drop the link). */
    private void broadcast(int kind, byte[] payload, int minHello) {
        for (Conn c : ready()) {
            if (c.helloSize >= minHello) c.send(kind, payload);
            else print("Skipped " + NAMES[kind] + " conn=" + c.id + " helloBytes=" + c.helloSize + " needs=" + minHello);
        }
        if (ready().isEmpty()) print("No phone connected");
    }

    // ---- receiving ----

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = server.accept();
                Conn c = new Conn(ids.incrementAndGet(), s);
                conns.add(c);
                if (closed) c.close();
                print("Connected conn=" + c.id + " from=" + s.getRemoteSocketAddress());
                daemon("pc-standin-conn-" + c.id, c::run);
            } catch (IOException e) {
                if (!closed) print("Error accept: " + e.getMessage());
            }
        }
    }

    private void discoveryLoop() {
        while (!closed) {
            try {
                DatagramPacket p = new DatagramPacket(new byte[64], 64);
                udp.receive(p); // the phone sends 14 bytes; more or less is ignored
                ByteBuffer q = ByteBuffer.wrap(p.getData(), 0, p.getLength()); // big-endian
                if (p.getLength() != 14 || q.getInt() != QUERY) {
                    print("Discovery ignored bytes=" + p.getLength() + " from=" + p.getSocketAddress());
                    continue;
                }
                long challenge = q.getLong();
                byte[] reply = ByteBuffer.allocate(14).putInt(REPLY).putLong(challenge).putShort((short) port()).array();
                udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                print("Discovery from=" + p.getSocketAddress() + " challenge=" + Long.toHexString(challenge) + " port=" + port());
            } catch (IOException e) {
                if (!closed) print("Error discovery: " + e.getMessage());
            }
        }
    }

    record Packet(int kind, int size, ByteBuffer body) { }

    /** Reads one packet with Wire.read's header and size rules; throws IllegalArgumentException when they fail. */
    static Packet read(DataInputStream in, int... allowed) throws IOException {
        byte[] h = new byte[HEADER];
        in.readFully(h);
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        check(b.getInt() == MAGIC && u16(b) == 1, "Unsupported protocol");
        int kind = u16(b), size = b.getInt();
        check(kind >= 1 && kind <= 9, "Unknown packet " + kind);
        check(Arrays.stream(allowed).anyMatch(k -> k == kind), "Unexpected packet " + NAMES[kind]);
        check(size >= 0 && size <= LIMIT && (kind == VIDEO ? size >= VIDEO_PREFIX + 4
                : Arrays.stream(SIZES[kind]).anyMatch(s -> s == size)), "Bad size " + size + " for " + NAMES[kind]);
        byte[] data = new byte[size];
        in.readFully(data);
        return new Packet(kind, size, ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
    }

    static void check(boolean ok, String why) { if (!ok) throw new IllegalArgumentException(why); }
    static int u8(ByteBuffer b) { return b.get() & 0xff; }
    static int u16(ByteBuffer b) { return b.getShort() & 0xffff; }

    static String string(ByteBuffer b, int n) {
        byte[] bytes = new byte[n];
        b.get(bytes);
        int end = 0;
        while (end < n && bytes[end] != 0) end++;
        check(end < n, "Unterminated string");
        return new String(bytes, 0, end, StandardCharsets.UTF_8).replaceAll("\\p{Cntrl}", "?");
    }

    static String zoomRange(ByteBuffer b, boolean currentFirst) {
        float a = b.getFloat(), c = b.getFloat(), d = b.getFloat();
        float min = currentFirst ? c : a, max = currentFirst ? d : c, cur = currentFirst ? a : d;
        check(min > 0f && Float.isFinite(max) && min <= cur && cur <= max, "Bad zoom range");
        return currentFirst ? " zoom=" + cur + " min=" + min + " max=" + max : " zoom=" + min + ".." + max;
    }

    static String rotation(ByteBuffer b) {
        int turns = u8(b), locked = u8(b);
        check(turns <= 3 && locked <= 1, "Bad rotation");
        return " rotation=" + turns + " locked=" + (locked == 1);
    }

    private final class Conn {
        final int id;
        final Socket socket;
        volatile int helloSize;
        volatile boolean ready;

        Conn(int id, Socket socket) { this.id = id; this.socket = socket; }

        void run() {
            String reason = "closed by phone";
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                if (!hello(read(in, HELLO))) { reason = "hello too large"; return; }
                while (!closed) {
                    Packet p = read(in, TELEMETRY, VIDEO, HEARTBEAT);
                    switch (p.kind()) {
                        case TELEMETRY -> telemetry(p);
                        case VIDEO -> video(p);
                        default -> print("Heartbeat conn=" + id);
                    }
                }
            } catch (IllegalArgumentException | BufferUnderflowException e) {
                print("Rejected conn=" + id + " " + e.getMessage());
                reason = "rejected";
            } catch (IOException e) {
                if (closed || socket.isClosed()) reason = "closed here";
                else if (!(e instanceof EOFException)) reason = e.getMessage();
            } finally {
                close();
                conns.remove(this);
                print("Disconnected conn=" + id + " reason=" + reason);
            }
        }

        /** Checks and prints the Hello; returns false (dropping the link) when it is larger than maxhello. */
        boolean hello(Packet p) throws IOException {
            ByteBuffer b = p.body();
            int size = p.size();
            String uuid = string(b, 37), name = string(b, 64);
            check(!uuid.isEmpty(), "Empty uuid");
            int transport = u8(b), lenses = u8(b);
            check(transport == 1 || transport == 2 || transport == 3 || transport == 5, "Bad transport " + transport);
            check(lenses > 0, "No lenses");
            int w = u16(b), h = u16(b), f = u16(b), sdk = u16(b);
            check(w > 0 && h > 0 && f > 0, "Bad max profile");
            String token = string(b, 65);
            StringBuilder line = new StringBuilder("Hello name=" + name + " transport=" + transport + " lenses=" + lenses
                    + " max=" + w + "x" + h + "@" + f);
            if (size >= 188) line.append(zoomRange(b, false));
            if (size >= 190) line.append(rotation(b));
            if (size == 191) { int tail = u8(b); check(tail <= 1, "Bad last byte"); line.append(" tail=").append(tail); }
            line.append(" sdk=").append(sdk).append(" bytes=").append(size).append(" uuid=").append(uuid)
                    .append(" token=").append(token).append(" conn=").append(id);
            hellos.incrementAndGet();
            print(line.toString());
            synchronized (PcStandIn.this) {
                if (size > maxHello) { print("Dropped Hello conn=" + id + " bytes=" + size + " max=" + maxHello); return false; }
                helloSize = size;
                send(HELLO_ACK, ack());
                send(CONTROL, control(size == 176));
                ready = true;
            }
            return true;
        }

        void telemetry(Packet p) {
            ByteBuffer b = p.body();
            int battery = u8(b), charging = u8(b), temp = b.getShort(), thermal = u8(b), lens = u8(b);
            check(battery <= 100 || battery == 255, "Bad battery " + battery);
            check(charging <= 1 && (thermal & 0x7f) <= 6, "Bad charging or thermal");
            int kbps = b.getInt(), w = u16(b), h = u16(b), f = u16(b);
            StringBuilder line = new StringBuilder("Telemetry battery=" + battery + " charging=" + (charging == 1)
                    + " tempDeciC=" + temp + " thermal=" + (thermal & 0x7f) + " lens=" + lens
                    + " live=" + w + "x" + h + "@" + f + " kbps=" + kbps);
            if (p.size() >= 32) line.append(zoomRange(b, true)).append(" appliedSeq=").append(Integer.toUnsignedString(b.getInt()));
            if (p.size() >= 34) line.append(rotation(b));
            if (p.size() == 35) { int torch = u8(b); check(torch <= 2, "Bad torch " + torch); line.append(" torch=").append(torch); }
            line.append(" oemLockBlock=").append((thermal & 0x80) != 0).append(" conn=").append(id);
            print(line.toString());
        }

        void video(Packet p) {
            ByteBuffer b = p.body();
            long pts = b.getLong();
            int sequence = b.getInt(), fl = b.getInt(), w = u16(b), h = u16(b), rot = u16(b), lens = u16(b);
            check((fl & ~7) == 0, "Bad frame flags " + fl);
            check(w >= 1 && w <= 8192 && h >= 1 && h <= 8192 && rot < 360 && rot % 90 == 0, "Bad frame geometry");
            byte[] d = b.array();
            boolean start = d[24] == 0 && d[25] == 0 && (d[26] == 1 || d[26] == 0 && d.length >= 29 && d[27] == 1);
            check(start, "Frame without Annex-B start code");
            frames.incrementAndGet();
            print("Frame bytes=" + p.size() + " flags=" + fl + " pts=" + pts + " seq=" + sequence + " size=" + w + "x" + h
                    + " rotation=" + rot + " lens=" + lens + " conn=" + id);
        }

        synchronized void send(int kind, byte[] payload) {
            ByteBuffer b = le(HEADER + payload.length).putInt(MAGIC).putShort((short) 1).putShort((short) kind).putInt(payload.length).put(payload);
            try {
                socket.getOutputStream().write(b.array());
                socket.getOutputStream().flush();
                print("Sent " + NAMES[kind] + " conn=" + id + describe(kind, payload));
            } catch (IOException e) {
                print("Error send " + NAMES[kind] + " conn=" + id + ": " + e.getMessage());
                close();
            }
        }

        void close() { try { socket.close(); } catch (IOException ignored) { } }
    }

    private void print(String line) {
        synchronized (lines) { lines.add(line); }
        out.println(line);
        out.flush();
    }

    private static void daemon(String name, Runnable r) { Thread t = new Thread(r, name); t.setDaemon(true); t.start(); }

    public static void main(String[] args) throws IOException {
        int tcp = args.length > 0 ? Integer.parseInt(args[0]) : 27480;
        int udp = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("udp", 27480);
        PcStandIn pc = new PcStandIn(tcp, udp, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !pc.closed; ) {
            try { pc.command(line); } catch (IllegalArgumentException ignored) { /* already printed */ }
        }
        if (pc.closed) return;
        pc.print("Standard input closed; serving until killed");
        try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException e) { pc.close(); }
    }
}
