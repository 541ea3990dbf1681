// Splicer.java - a plain stand-in for the fusion splicer the app talks to. It is NOT the device
// nor its firmware: it is written only from what the app's code sends and how it parses the
// replies, and holds a few made-up records of one model (splices, errors, arc checks, arc images,
// fusion/heater/PM programs) that it answers from, together with what it is sent.
// It listens on 127.0.0.1 only and prints every command it gets, one line each.
//
// Run: java stubs/Splicer.java S179|S185|S124 [serial] [port]     (port 2016 by default)
// UDP: "VG" -> "<model>,<serial>\r" to the sender.
// TCP: one command per line ("\n" or "\r\n"), or what has come when nothing more comes for 50 ms.
//      Text replies end with "\r\n" (record lines are joined by "\r\n"); each reply is one write
//      (two with java -Dsplit=true: the closing "\n" comes 100 ms after the rest).
//      "CD <kind> <id> X|Y" -> "CD <kind> <id> X|Y <length> \r\n" + 320x240 24-bit BMP ("BM6").
//      ER 4's After images and AD 3's are named but no longer held: "SE ... IMAGE NOT FOUND".
//      "CL A" -> the screen as a 480x272 16-bit BMP of 261186 bytes ("BMB"), nothing else.
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.*;

/**
 * Answers a fusion splicer's network protocol from made-up records: main checks the model
 * argument, and build must run before any socket opens, since it fills the record, image, program
 * and parameter tables that answer reads. A UDP thread replies to "VG" with the model and serial,
 * while every TCP connection gets its own thread running serve, which splits the input into
 * commands at "\n" or after 50 ms of silence. After "UP AP n", serve counts the next n bytes of
 * that connection instead of reading them as commands, then sends "UP END". answer is synchronized
 * because all connections share its static state: the stored parameter values, the last key, the
 * last touch and the frame count drawn by screen. CD image requests succeed only for numbers that
 * img recorded while building the records, or for the capture numbers.
 */
public class Splicer {

    static String model, serial, version;
    static final int NLD = 5, NER = 4, NAD = 3, NCD = 3;
    static final Map<String, String> records = new HashMap<>();   // "LD 1", "ER 2", "AD 3", "CD C 1"
    static final Set<String> images = new HashSet<>();             // "S1", "E51", "A2", "C3"
    static final Set<String> lost = Set.of("E54", "A53");          // overwritten on the device
    static final LocalDate TODAY = LocalDate.now();

    // Programs: FUS {name, left fiber, right fiber}, HEA {name, info}, ROT {name, fiber}.
    static final Map<String, List<String[]>> progs = new HashMap<>();
    static final Map<String, String> sides = Map.of("FUS", "NLR", "HEA", "NI", "ROT", "NF");
    static final Map<String, Integer> slots = Map.of("FUS", 300, "HEA", 100, "ROT", 300);
    // Parameter groups: ALL_x -> program kind and its items {NAME, DIGIT, MIN, MAX, UNIT}.
    static final Map<String, String> groupKind = Map.of("ALL_FUSION", "FUS", "ALL_HEATER", "HEA", "ALL_PM", "ROT", "ALL_SYSTEM", "SYS");
    static final Map<String, String[][]> items = new HashMap<>();
    static final Map<String, LinkedHashMap<String, String>> values = new HashMap<>();   // "FUS1", "HEA2", "SYS"

    static final String[] KEYS = {"POWER", "HEAT", "ESC", "UP", "DOWN", "ENTER", "MENU", "START", "LEFT", "RIGHT"};
    static String lastKey = "";
    static int touchX = -1, touchY = -1, frames = 0;

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || !List.of("S179", "S185", "S124").contains(args[0])) {
            System.err.println("usage: java stubs/Splicer.java S179|S185|S124 [serial] [port]");
            System.exit(2);
        }
        model = args[0];
        serial = args.length > 1 ? args[1] : "100" + model.substring(1);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 2016;
        version = model.equals("S185") ? "2.03" : model.equals("S179") ? "1.20" : "1.07";
        build();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(lo, port));
        ServerSocket tcp = new ServerSocket(port, 50, lo);
        System.out.println("Splicer stand-in " + model + " serial " + serial + " on 127.0.0.1 UDP/TCP " + port);
        new Thread(() -> {
            byte[] b = new byte[512];
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    udp.receive(p);
                    String m = new String(b, 0, p.getLength(), StandardCharsets.ISO_8859_1).trim();
                    System.out.println("[udp] " + m);
                    if (m.equals("VG")) {
                        byte[] r = (model + "," + serial + "\r").getBytes(StandardCharsets.ISO_8859_1);
                        udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                    }
                } catch (IOException e) {
                    System.out.println("[udp] " + e);
                }
            }
        }).start();
        for (int n = 1; ; n++) {
            Socket s = tcp.accept();
            int no = n;
            new Thread(() -> serve(s, no)).start();
        }
    }

    // ---- records ---------------------------------------------------------------------------

    static String f(String fmt, Object... a) {
        return String.format(Locale.ROOT, fmt, a);
    }

    static LocalDate day(int i) {
        return i <= 2 ? TODAY : TODAY.minusDays(1);   // two dates: No.1 is the newest
    }

    static String time(int i) {
        return f("%02d:%02d:%02d", 18 - i, 7 * i % 60, 11 * i % 60);
    }

    // Fields 2-5 of every record header: day/month/year, time, temperature, pressure.
    static String common(int i) {
        LocalDate d = day(i);
        return f(" %02d/%02d/%04d %s %d %d", d.getDayOfMonth(), d.getMonthValue(), d.getYear(), time(i), 22 + i, 1008 + i);
    }

    // An image number as the records carry it; 0 means none.
    static String img(String kind, int id) {
        if (id != 0) {
            images.add(kind + id);
        }
        return f("%04d", id);
    }

    static void build() {
        progs.put("FUS", new ArrayList<>(List.of(new String[]{"SM-SM", "SMF", "SMF"}, new String[]{"MM-MM", "MMF50", "MMF50"},
                new String[]{"DS-DS", "DSF", "DSF"}, new String[]{"NZ-NZ", "NZDSF", "NZDSF"}, new String[]{"SM-SM FAST", "SMF", "SMF"})));
        progs.put("HEA", new ArrayList<>(List.of(new String[]{"60mm", "60MM_SLEEVE"}, new String[]{"40mm", "40MM_SLEEVE"},
                new String[]{"MICRO", "MICRO_SLEEVE"})));
        progs.put("ROT", new ArrayList<>(List.of(new String[]{"PM-PANDA", "PANDA"}, new String[]{"PM-BOWTIE", "BOWTIE"})));
        items.put("FUS", new String[][]{{"CLEAN_ARC", "0", "0", "500", "ms"}, {"PREFUSE_TIME", "0", "0", "1000", "ms"},
                {"ARC_POWER", "1", "0", "2000", "%"}, {"ARC_TIME", "0", "0", "5000", "ms"}, {"GAP", "1", "0", "500", "um"},
                {"OVERLAP", "1", "0", "300", "um"}});
        items.put("HEA", new String[][]{{"HEAT_TEMP", "0", "100", "250", "degC"}, {"HEAT_TIME", "0", "10", "300", "s"},
                {"COOL_TIME", "0", "0", "300", "s"}});
        items.put("ROT", new String[][]{{"ROT_ANGLE", "1", "0", "3600", "deg"}, {"ROT_SPEED", "0", "1", "10", "step"}});
        items.put("SYS", new String[][]{{"AUTO_START", "0", "0", "1", "-"}, {"BUZZER", "0", "0", "1", "-"},
                {"LCD_BRIGHT", "0", "1", "10", "-"}, {"LANGUAGE", "0", "0", "9", "-"}});
        for (String k : List.of("FUS", "HEA", "ROT")) {
            for (int n = 1; n <= progs.get(k).size(); n++) {
                LinkedHashMap<String, String> v = new LinkedHashMap<>();
                for (String[] it : items.get(k)) {
                    v.put(it[0], String.valueOf((Integer.parseInt(it[2]) + Integer.parseInt(it[3])) / 2 + 10 * n));
                }
                values.put(k + n, v);
            }
        }
        LinkedHashMap<String, String> sys = new LinkedHashMap<>();
        for (String[] it : items.get("SYS")) {
            sys.put(it[0], it[2].equals("1") ? "5" : "1");
        }
        values.put("SYS", sys);

        List<String[]> fus = progs.get("FUS");
        for (int i = 1; i <= NLD; i++) {
            String[] p = fus.get((i - 1) % fus.size());
            String res = i == 4 ? "LOSS_LIMIT" : "NULL";
            double loss = 0.01 * i + (i == 4 ? 0.3 : 0);
            String h = f("LD %05d", i) + common(i), r;
            if (model.equals("S179")) {
                h += f(" %.1f %d %.2f %.1f %.1f %.1f %d %d %s %s", 10.0 + i, 1500 + 3 * i, loss, 0.1 * i, 0.2 * i, 0.3 * i,
                        118 + i, i - 2, res, img("S", i == 5 ? 0 : i));
                r = String.join("\r\n", h, p[0], p[1], p[2]);
            } else if (model.equals("S185")) {
                h += f(" %.1f %d %.2f %.1f %.1f %.1f %d %d %.1f %.1f %.1f %.1f %.1f %.1f %s %s %s %s %s", 10.0 + i, 1500 + 3 * i,
                        loss, 0.1 * i, 0.2 * i, 0.3 * i, 118 + i, i - 2, 30.0 + i, 0.5 * i, 0.4, 0.1, 0.6, 0.2,
                        i % 2 == 1 ? "CORE" : "CLAD", res, version, img("S", i), img("S", i == 5 ? 0 : i + 50));
                r = String.join("\r\n", h, p[0], p[1], p[2], i % 2 == 1 ? "SM" : "PANDA", i % 2 == 1 ? "SM" : "PANDA");
            } else {
                h += f(" %d %d %d %s %s", 1500 + 3 * i, 118 + i, i - 2, img("S", i), img("S", i == 5 ? 0 : i + 50));
                r = h;
                for (int k = 1; k <= 4; k++) {
                    r += f("\r\n%d %.2f %.1f %.1f %.1f %.1f %s", k, loss + 0.01 * k, 0.1 * k, 0.2 * k, 0.1, 10.0 + k,
                            i == 4 && k == 2 ? res : "NULL");
                }
                r = String.join("\r\n", r, p[0], p[1], p[2]);
            }
            records.put("LD " + i, r);
        }
        String[][] errs = {{"E021", "FIBER_DIRTY"}, {"E034", "GAP_ERROR"}, null, {"E052", "ANGLE_ERROR"}};
        for (int i = 1; i <= NER; i++) {
            if (errs[i - 1] == null) {
                continue;   // an empty slot: answered "SE ER 0003"
            }
            String[] p = fus.get((i - 1) % fus.size());
            String h = f("ER %04d", i) + common(i) + f(" %d %s %s %s %s %s", 1600 + i, errs[i - 1][0], errs[i - 1][1],
                    version, img("E", i), img("E", i == 2 ? 0 : i + 50));
            records.put("ER " + i, model.equals("S185") ? String.join("\r\n", h, p[0], p[1], p[2], "SM", "SM")
                    : String.join("\r\n", h, p[0], p[1], p[2]));
        }
        for (int i = 1; i <= NAD; i++) {
            String p = fus.get((i - 1) % fus.size())[0];
            String h = f("AD %04d", i) + common(i), r;
            if (model.equals("S124")) {
                r = h + f(" %d %d %d %d %s %s", 1700 + i, 115 + i, i - 1, 116 + i, img("A", i), img("A", i + 50));
                for (int k = 1; k <= (i == 3 ? 2 : 3); k++) {   // No.3 has two arcs
                    r += f("\r\n%d %.1f %.1f %s", k, 5.0 + k, 0.5 * k - 1, i == 2 && k == 3 ? "ARC_UNSTABLE" : "NULL");
                }
                r += "\r\n" + p;
            } else {
                r = h + f(" %d %d %d %.1f %.1f %d %s %s", 1700 + i, 115 + i, i - 1, 5.0 + i, 0.5 * i - 1, 116 + i,
                        img("A", i), img("A", i + 50)) + "\r\n" + p;
            }
            records.put("AD " + i, r);
        }
        for (int i = 1; i <= NCD; i++) {
            LocalDate d = day(i);
            records.put("CD C " + i, f("CD C %04d D %04d%02d%02d%s", i, d.getYear(), d.getMonthValue(), d.getDayOfMonth(),
                    time(i).replace(":", "")));
            images.add("C" + i);   // the capture's own number is its image number
        }
    }

    // ---- connection ------------------------------------------------------------------------

    static void serve(Socket s, int no) {
        try (s) {
            s.setSoTimeout(50);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            long[] up = {0, 0};   // firmware bytes still expected, bytes got
            byte[] b = new byte[8192];
            while (true) {
                int n;
                try {
                    n = in.read(b);
                } catch (SocketTimeoutException e) {
                    n = 0;
                }
                if (n < 0) {
                    return;
                }
                if (n == 0 && line.size() > 0 && command(no, line, out, up)) {
                    return;   // idle: what has come is one command (probeDevice sends "VG" with no line end)
                }
                for (int i = 0; i < n; i++) {
                    if (up[0] > 0) {
                        up[1]++;
                        if (--up[0] == 0) {
                            System.out.println("[tcp#" + no + "] firmware: got " + up[1] + " bytes");
                            send(out, text("UP END " + up[1]));
                        }
                    } else if (b[i] == '\n') {
                        if (command(no, line, out, up)) {
                            return;
                        }
                    } else {
                        line.write(b[i]);
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("[tcp#" + no + "] " + e);
        }
    }

    // Answers one command; true when the connection is to close (RS: the device restarts).
    static boolean command(int no, ByteArrayOutputStream line, OutputStream out, long[] up) throws IOException {
        String cmd = line.toString(StandardCharsets.ISO_8859_1).replace("\r", "").trim();
        line.reset();
        if (cmd.isEmpty()) {
            return false;
        }
        System.out.println("[tcp#" + no + "] " + cmd);
        send(out, answer(cmd, up));
        return cmd.equals("RS");
    }

    // java -Dsplit=true stubs/Splicer.java ...: a reply's closing "\n" comes in a second write, 100 ms after the rest.
    static void send(OutputStream out, byte[] reply) throws IOException {
        int n = Boolean.getBoolean("split") && reply[reply.length - 1] == '\n' ? reply.length - 1 : reply.length;
        out.write(reply, 0, n);
        out.flush();
        if (n < reply.length) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            out.write('\n');
            out.flush();
        }
    }

    static byte[] text(String s) {
        return (s + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static synchronized byte[] answer(String cmd, long[] up) {
        String[] t = cmd.split(" +");
        switch (t[0]) {
            case "VG":
                return text("VG " + version + " " + model);
            case "SR":
                return text("SR " + serial);
            case "LD":
            case "ER":
            case "AD":
                if (t.length == 2 && t[1].equals("NUM")) {
                    return text(t[0] + " NUM " + (t[0].equals("LD") ? NLD : t[0].equals("ER") ? NER : NAD));
                }
                String r = t.length == 2 ? records.get(t[0] + " " + num(t[1])) : null;
                return text(r != null ? r : "SE " + cmd);
            case "CD":
                if (t.length == 3 && t[1].equals("C") && t[2].equals("NUM")) {
                    return text((model.equals("S185") ? "CD C NUM " : "CD NUM ") + NCD);
                }
                if (t.length == 4 && t[3].equals("D") && records.containsKey("CD " + t[1] + " " + num(t[2]))) {
                    return text(records.get("CD " + t[1] + " " + num(t[2])));
                }
                if (t.length == 4 && lost.contains(t[1] + num(t[2]))) {
                    return text("SE " + cmd + " IMAGE NOT FOUND");   // 32 bytes
                }
                if (t.length == 4 && (t[3].equals("X") || t[3].equals("Y")) && images.contains(t[1] + num(t[2]))) {
                    byte[] bmp = photo(t[1], num(t[2]), t[3]);
                    byte[] head = ("CD " + t[1] + " " + t[2] + " " + t[3] + " " + bmp.length + " \r\n").getBytes(StandardCharsets.ISO_8859_1);
                    byte[] all = Arrays.copyOf(head, head.length + bmp.length);
                    System.arraycopy(bmp, 0, all, head.length, bmp.length);
                    return all;
                }
                return text("SE " + cmd);
            case "NC":
                return nc(t, cmd);
            case "PI": {
                String k = t.length == 2 ? groupKind.get(t[1]) : null;
                if (k == null) {
                    return text("SE PI");
                }
                StringBuilder sb = new StringBuilder("PI " + t[1] + "\n");
                for (String[] it : items.get(k)) {
                    sb.append(' ').append(String.join(" ", it));
                }
                return text(sb.toString());
            }
            case "PC":
                return pc(t, cmd);
            case "CL":
                return t.length == 2 && t[1].equals("A") ? screen() : text("SE CL");
            case "KC":
                if (t.length == 3 && t[1].equals("PS")) {
                    lastKey = t[2];
                    return text(cmd);
                }
                return text("SE KC");
            case "TC":
                if (t.length == 3 && num(t[1]) >= 0 && num(t[2]) >= 0) {
                    touchX = num(t[1]);
                    touchY = num(t[2]);
                    return text(cmd);
                }
                return text("SE TC");
            case "DP":
                return text(cmd);
            case "UP":
                if (t.length == 3 && t[1].equals("AP") && num(t[2]) >= 0) {
                    up[0] = num(t[2]);
                    up[1] = 0;
                    return text("UP AP " + up[0]);
                }
                return text("SE UP");
            case "RS":
                return text("RS");
            default:
                return text("SE " + t[0]);
        }
    }

    // NC R FUS|HEA|ROT nnn side: held programs give their line, further slots up to the device's
    // number of slots are empty (the echo with no name), past that "SE NC <kind> <nnn>".
    static byte[] nc(String[] t, String cmd) {
        if (t.length != 5 || !t[1].equals("R") || !sides.containsKey(t[2])) {
            return text("SE NC");
        }
        int n = num(t[3]), col = sides.get(t[2]).indexOf(t[4]);
        if (n < 1 || n > slots.get(t[2]) || col < 0) {
            return text("SE NC " + t[2] + " " + t[3]);
        }
        List<String[]> ps = progs.get(t[2]);
        return text(n <= ps.size() ? cmd + " " + ps.get(n - 1)[col] : cmd);
    }

    // PC R nnn ALL_x -> "PC R nnn ALL_x NAME VALUE ..."; PC W nnn NAME VALUE ... stores the values.
    static byte[] pc(String[] t, String cmd) {
        if (t.length == 4 && t[1].equals("R") && groupKind.containsKey(t[3])) {
            String k = groupKind.get(t[3]);
            LinkedHashMap<String, String> v = values.get(k.equals("SYS") ? k : k + num(t[2]));
            if (v == null) {
                return text("SE PC R " + t[2]);
            }
            StringBuilder sb = new StringBuilder("PC R " + t[2] + " " + t[3]);
            v.forEach((name, val) -> sb.append(' ').append(name).append(' ').append(val));
            return text(sb.toString());
        }
        if (t.length >= 3 && t[1].equals("W")) {
            for (int i = 3; i + 1 < t.length; i++) {
                if (t[i].startsWith("ALL_")) {
                    continue;
                }
                for (String k : List.of("FUS" + num(t[2]), "HEA" + num(t[2]), "ROT" + num(t[2]), "SYS")) {
                    if (values.containsKey(k) && values.get(k).containsKey(t[i])) {
                        values.get(k).put(t[i], t[i + 1]);
                        break;
                    }
                }
                i++;
            }
            return text(cmd);
        }
        return text("SE PC");
    }

    // ---- pictures --------------------------------------------------------------------------

    static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    static void fill(int[] px, int w, int x0, int y0, int rw, int rh, int rgb) {
        for (int y = Math.max(0, y0); y < Math.min(px.length / w, y0 + rh); y++) {
            for (int x = Math.max(0, x0); x < Math.min(w, x0 + rw); x++) {
                px[y * w + x] = rgb;
            }
        }
    }

    static void digits(int[] px, int w, String s, int x, int y, int sc, int rgb) {
        for (char c : s.toCharArray()) {
            if (c >= '0' && c <= '9') {
                for (int b = 0; b < 15; b++) {
                    if (DIGITS[c - '0'].charAt(b) == '1') {
                        fill(px, w, x + b % 3 * sc, y + b / 3 * sc, sc, sc, rgb);
                    }
                }
            }
            x += 4 * sc;
        }
    }

    // Top-down RGB pixels -> BMP: 24-bit plain, or 16-bit RGB565 with BI_BITFIELDS masks.
    static byte[] bmp(int w, int h, int[] px, boolean rgb565) {
        int bpp = rgb565 ? 2 : 3, off = rgb565 ? 66 : 54, size = w * bpp * h;
        ByteBuffer bb = ByteBuffer.allocate(off + size).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) 'B').put((byte) 'M').putInt(off + size).putInt(0).putInt(off);
        bb.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) (bpp * 8)).putInt(rgb565 ? 3 : 0)
                .putInt(size).putInt(2835).putInt(2835).putInt(0).putInt(0);
        if (rgb565) {
            bb.putInt(0xF800).putInt(0x07E0).putInt(0x001F);
        }
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x], r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                if (rgb565) {
                    bb.putShort((short) ((r >> 3) << 11 | (g >> 2) << 5 | b >> 3));
                } else {
                    bb.put((byte) b).put((byte) g).put((byte) r);
                }
            }
        }
        return bb.array();
    }

    // A 320x240 camera picture: colour by kind, two fibers with a gap, the image number, and a
    // corner mark for the side (X cyan, Y magenta).
    static byte[] photo(String kind, int id, String side) {
        int w = 320, h = 240;
        int[] px = new int[w * h];
        int bg = kind.equals("C") ? 0x203060 : kind.equals("E") ? 0x602020 : kind.equals("A") ? 0x205020 : 0x404040;
        fill(px, w, 0, 0, w, h, bg);
        int y = side.equals("X") ? 110 : 90, gap = 4 + id % 20;
        fill(px, w, 0, y, w / 2 - gap, 30, 0xD0D0D0);
        fill(px, w, w / 2 + gap, y, w / 2 - gap, 30, 0xD0D0D0);
        digits(px, w, f("%04d", id), 10, 10, 6, 0xFFFFFF);
        fill(px, w, w - 40, 10, 30, 30, side.equals("X") ? 0x00FFFF : 0xFF00FF);
        return bmp(w, h, px, false);
    }

    // The 480x272 screen: model number and frame count at the top, the last touch as a red cross
    // with its coordinates, and a row of key cells with the last pressed key lit.
    static byte[] screen() {
        int w = 480, h = 272;
        int[] px = new int[w * h];
        fill(px, w, 0, 0, w, h, 0x102040);
        frames++;
        digits(px, w, model.substring(1), 10, 10, 8, 0xFFFFFF);
        digits(px, w, String.valueOf(frames), 300, 10, 5, 0xA0A0A0);
        if (touchX >= 0) {
            fill(px, w, touchX - 10, touchY - 1, 21, 3, 0xFF0000);
            fill(px, w, touchX - 1, touchY - 10, 3, 21, 0xFF0000);
            digits(px, w, touchX + " " + touchY, 10, 70, 4, 0xFF8080);
        }
        for (int k = 0; k < KEYS.length; k++) {
            fill(px, w, k * 48 + 2, h - 40, 44, 36, KEYS[k].equals(lastKey) ? 0xFFE000 : 0x606060);
        }
        return bmp(w, h, px, true);
    }
}
