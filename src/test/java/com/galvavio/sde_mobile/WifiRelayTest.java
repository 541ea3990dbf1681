/*
 * Runs the wifi activity against a SplicerProcess and a RelayServer child process, feeding relay
 * commands and checking the files wifi uploads into a per-test folder. start brings up the
 * splicer, then the relay, then wifi through WifiStart; the @After method stops them in reverse.
 * Relay.run writes one command to the relay's standard input and blocks until the relay prints a
 * line that shows the command was handled, most often the END report. zip reads an uploaded zip
 * under R001/UP/File into a name-to-bytes map, and lines splits a CSV on CRLF, so each test
 * asserts on entry names, line counts and single fields.
 */
package com.galvavio.sde_mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** wifi started by a remote-support launcher, working the relay stand-in's commands on the splicer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiRelayTest {

    /**
     * The line RelayServer prints when wifi posts a zero-length report to R001/UP/WEnd/END; most
     * commands are awaited on it.
     */
    static final String END = "report R001/UP/WEnd/END";

    /**
     * JUnit makes a fresh folder for each test and deletes it after, so one test's uploads never
     * show in another.
     */
    @Rule
    public TemporaryFolder relayDir = new TemporaryFolder();

    /**
     * Set by start, or directly by a test; each may stay null when a test fails early, which the
     * null checks in stop allow for.
     */
    SplicerProcess splicer;
    Relay relay;
    ActivityController<wifi> wifi;

    void start(String model, String version) throws Exception {
        splicer = new SplicerProcess(model);
        relay = new Relay(relayDir.getRoot());
        // wifi is started last, once the splicer and the relay it is pointed at are both running.
        wifi = WifiStart.start(model, Relay.CMD, Relay.MON, "R001", version);
    }

    @After
    public void stop() throws Exception {
        // Stops in the reverse order of start, so wifi lets go of both connections before their
        // processes end.
        if (wifi != null) WifiStart.stop(wifi);
        if (relay != null) relay.close();
        if (splicer != null) splicer.close();
    }

    @Test
    public void recordJobsUploadTheModelsCsvAndImages() throws Exception {
        start("S185", "2.03");
        relay.run("LD NUM", END);
        Map<String, byte[]> zip = zip("Zip");
        assertEquals(Set.of("data.csv", "X1.png", "Y1.png", "X2.png", "Y2.png"), zip.keySet());
        String[] csv = lines(zip.get("data.csv"));
        // The first three lines are the record count, model and serial; records follow from index
        // 3, so index 6 is record 4.
        assertEquals(List.of("5", "S185", "100185"), List.of(csv).subList(0, 3));
        // 3 header lines plus the 5 records gives 8.
        assertEquals(8, csv.length);
        String[] row4 = csv[6].split(",");
        assertEquals(30, row4.length);
        // Column 19 of record 4 holds the splice result the splice test shows for that record,
        // LOSS_LIMIT.
        assertEquals("LOSS_LIMIT", row4[19]);
        BufferedImage x1 = ImageIO.read(new ByteArrayInputStream(zip.get("X1.png")));
        assertEquals(320, x1.getWidth());
        assertEquals(240, x1.getHeight());
        assertEquals(0x00FFFF, x1.getRGB(295, 25) & 0xFFFFFF); // its X mark, top right: the whole picture came

        relay.run("RR DOWN", END); // page 2 of 100 records each: none
        assertEquals(Set.of("data.csv"), zip("Zip").keySet());
        // Only the 3 header lines are left when page 2 has no records.
        assertEquals(3, lines(zip("Zip").get("data.csv")).length);
        relay.run("RR UP", END);
        // Paging back up restores the 8 lines of page 1.
        assertEquals(8, lines(zip("Zip").get("data.csv")).length);

        relay.run("ER NUM", END); // ER 0003 is an empty slot (SE): the export ends there
        zip = zip("Zip");
        assertEquals(Set.of("data.csv", "X1.png", "Y1.png", "X2.png", "Y2.png"), zip.keySet());
        csv = lines(zip.get("data.csv"));
        // The ER export has its own layout, with the error text in column 6 of its third line.
        assertEquals(4, csv.length);
        assertEquals("FIBER_DIRTY", csv[2].split(",")[6]);
        relay.run("AD NUM", END);
        assertEquals(5, lines(zip("Zip").get("data.csv")).length);
        relay.run("CD C NUM", END);
        csv = lines(zip("Zip").get("data.csv"));
        // The third line of the CD C NUM export is a date and time, "yyyy/MM/dd HH:mm:ss".
        assertTrue(csv[2], csv[2].matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        relay.run("QQ A 1", END);
        // QQ A 1 uploads the record's images without a data.csv.
        assertEquals(Set.of("X1.png", "Y1.png", "X2.png", "Y2.png"), zip("Zip").keySet());

        Files.writeString(relay.file("UP/File/CapSPlice"), "CD S 0001 X,a.png\r\nCD S 0051 Y,b.png\r\n");
        relay.run("II S", END);
        assertEquals(Set.of("a.png", "b.png"), zip("ZipPlice").keySet());
        // Both ends of the II D range are today, written with underscores, so only today's records
        // are exported.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy_MM_dd"));
        relay.run("II D " + today + " " + today, END); // records 1 and 2 are of today
        csv = lines(zip("ZipPlice").get("splice.csv"));
        assertEquals(3, csv.length);
        assertTrue(csv[0], csv[0].startsWith("No.,Before Images,"));
        // A header line comes first, then the records newest first: 00002 before 00001.
        assertTrue(csv[1].startsWith("00002,") && csv[2].startsWith("00001,"));
    }

    @Test
    public void repliesWhoseLineEndComesInASecondReadAreReadWhole() throws Exception {
        // The splicer process gets "-Dsplit=true" ahead of the model; this test is started by hand
        // rather than through start for that reason.
        splicer = new SplicerProcess("-Dsplit=true", "S124");
        relay = new Relay(relayDir.getRoot());
        wifi = WifiStart.start("S124", Relay.CMD, Relay.MON, "R001", "1.07");
        relay.run("AD NUM", END);
        String[] csv = lines(zip("Zip").get("data.csv"));
        assertEquals(5, csv.length);
        // The record line must hold both its middle fields and its last ones, so a reply read in
        // two parts was joined, not cut.
        assertTrue(csv[3], csv[3].contains(",MM-MM,S124,100124,3,") && csv[3].endsWith(",0.5,ARC_UNSTABLE"));
    }

    @Test
    public void settingJobsUploadParametersScaledWithUnitAndRange() throws Exception {
        start("S179", "1.20");
        relay.run("PI ALL_PM", END);
        Map<String, byte[]> zip = zip("Zip");
        // data.csv lists each PM program as "name,name", with "," for an empty slot; each
        // parameter line of data_1.csv below is name, shown value, unit, digit count, min, max,
        // with min and max left unscaled.
        assertEquals(List.of("PM-PANDA,PM-PANDA", "PM-BOWTIE,PM-BOWTIE", ","), List.of(lines(zip.get("data.csv"))).subList(0, 3));
        // ROT_ANGLE is held as 1810 with one digit: 181.0 deg
        assertArrayEquals(new String[]{"PM-PANDA,PM-PANDA,,PANDA,181,15", "ROT_ANGLE,181,deg,1,0,3600", "ROT_SPEED,15,step,0,1,10"},
                lines(zip.get("data_1.csv")));
        relay.run("QQ F 1", END); // after PI ALL_PM a program number is a PM one
        // QQ F 1 gives the second PM program in data.csv, so program numbers count from 0 here;
        // only its program line comes back.
        assertArrayEquals(new String[]{"PM-BOWTIE,PM-BOWTIE,,BOWTIE,182,25"}, lines(zip("Zip").get("data_1.csv")));

        relay.run("PI ALL_HEATER", END);
        // HEAT_TEMP has no decimal digit, so 185 is shown as held, with range 100 to 250.
        assertEquals("HEAT_TEMP,185,degC,0,100,250", lines(zip("Zip").get("data_1.csv"))[1]);
        relay.run("PC R HEND", END);
        String[] csv = lines(zip("Zip").get("data.csv"));
        // PC R HEND writes one line per heater slot, "," for an empty one.
        assertEquals(100, csv.length); // the heater table's 100 slots
        assertEquals("40mm,40mm,40MM_SLEEVE,195,175,170", csv[1]);
        assertEquals(",", csv[99]);
        relay.run("QQ H 2", END);
        // One heater line in the same six-column layout that PC R HEND uses.
        assertArrayEquals(new String[]{"MICRO,MICRO,MICRO_SLEEVE,205,185,180"}, lines(zip("Zip").get("data_1.csv")));

        relay.run("PI ALL_SYSTEM", END); // LANGUAGE is left out
        // System lines carry one more column than program parameters; in all three it equals the
        // value.
        assertArrayEquals(new String[]{"AUTO_START,1,-,0,0,1,1", "BUZZER,1,-,0,0,1,1", "LCD_BRIGHT,5,-,0,1,10,5"},
                lines(zip("Zip").get("data.csv")));
    }

    @Test
    public void writingSettingsSendsEachLineOfTheRelaysCsvInOrder() throws Exception {
        start("S179", "1.20");
        // The test writes the zip itself where wifi reads it, its data.csv holding one PC W
        // command per CRLF line.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(relay.file("UP/File/Zip")))) {
            out.putNextEntry(new ZipEntry("data.csv"));
            out.write("PC W 001 ALL_HEATER HEAT_TEMP 200\r\nPC W 002 ALL_HEATER COOL_TIME 30\r\n".getBytes(UTF_8));
        }
        relay.run("PC W FEND", END);
        // Waits for the last command to reach the splicer, then collects every PC W line the
        // splicer logged, after its "] " prefix, to check both order and that nothing extra was
        // sent.
        assertTrue(splicer.waitFor("PC W 002 ALL_HEATER COOL_TIME 30", 5000));
        List<String> sent = new ArrayList<>();
        for (String line : splicer.lines) if (line.contains("] PC W")) sent.add(line.substring(line.indexOf("] ") + 2));
        assertEquals(List.of("PC W 001 ALL_HEATER HEAT_TEMP 200", "PC W 002 ALL_HEATER COOL_TIME 30"), sent);
    }

    @Test
    public void firmwareFromTheRelayGoesToTheSplicerAndItsNewVersionIsReported() throws Exception {
        start("S179", "1.19");
        byte[] firmware = new byte[3000]; // three chunks: 1430, 1430, 140
        new Random(1).nextBytes(firmware);
        // The firmware file is named after model and version, under DOWN/FarmUp in the relay
        // folder.
        Files.write(relay.file("DOWN/FarmUp/S179_0120.fitel"), firmware);
        // "sent" is what RelayServer prints after serving a file over EE=, so wifi has fetched the
        // firmware.
        relay.run("VX S179_0120", "sent");
        // Waits only until wifi has taken VG UPW off the queue; the upload itself is checked on
        // the splicer's side.
        relay.run("VG UPW", "DD=VG UPW");
        assertTrue(splicer.waitFor("firmware: got 3000 bytes", 20000));
        assertTrue(splicer.waitFor("] RS", 20000)); // after wifi waits up to 10 s for the "UP END" it may have missed
        // wifi then waits 60 s for the splicer to restart; the stand-in is back at once, so cut that wait short
        long end = System.currentTimeMillis() + 5000;
        while (wifi.get().connectionState != 0 && System.currentTimeMillis() < end) Thread.sleep(20);
        // Interrupts any thread whose stack is inside uploadFirmware, which ends wifi's wait for
        // the splicer to restart.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) if (e.getMethodName().equals("uploadFirmware")) t.interrupt();
        }
        assertTrue(relay.waitFor(0, END, 20000));
        assertTrue(relay.waitFor(0, "CC=R001/UP/Version/VG 1.19 S179 -> CC=OK", 0));
        assertTrue(relay.waitFor(0, "report R001/UP/Version/VG 1.20 S179", 0));
    }

    @Test
    public void remoteControlSendsKeyOrTouchThenUploadsTheScreen() throws Exception {
        start("S179", "1.20");
        String tips = "upload R001/UP/Capture/tips.png";
        relay.run("KC PS START", "report R001/UP/WEnd/CL");
        // Each command makes wifi upload a capture of the splicer's 480 by 272 screen as tips.png.
        BufferedImage screen = ImageIO.read(relay.file("UP/Capture/tips.png").toFile());
        assertEquals(480, screen.getWidth());
        assertEquals(272, screen.getHeight());
        assertEquals(0xFFE300, screen.getRGB(360, 250) & 0xFFFFFF); // START's key cell lit (RGB565)
        relay.run("TC 100 50", "report R001/UP/WEnd/CL");
        // The touched point at 100, 50 comes back red in the next capture.
        assertEquals(0xFF0000, ImageIO.read(relay.file("UP/Capture/tips.png").toFile()).getRGB(100, 50) & 0xFFFFFF);
        relay.run("CL", "report R001/UP/WEnd/CL");
        // Three commands, three uploads of tips.png.
        assertEquals(3, relay.lines.stream().filter(line -> line.startsWith(tips)).count());
        assertTrue(splicer.waitFor("] TC 100 50", 1000));
    }

    @Test
    public void newFirmwareIsLookedForThroughAProxyHereNeverOnTheMakersSite() throws Exception {
        byte[] firmware = "new firmware".getBytes(UTF_8);
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // A one-element array so the handler lambda sees the test's later change of the index
        // text.
        String[] index = {"S179\r\nS179_0130.fitel\r\n"};
        // Port 0 lets the system pick a free port, which is then handed to the app through
        // http.proxyPort.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            String url = exchange.getRequestURI().toString();
            asked.add(url);
            // The URL ending in S179.txt gets the index; every other URL gets the firmware bytes.
            byte[] body = url.endsWith("/S179.txt") ? index[0].getBytes(UTF_8) : firmware;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        try {
            start("S179", "1.20");
            relay.run("VG DW", "DD=VG DW");
            File got = new File(Environment.getExternalStorageDirectory(), "SDE Mobile/S179_0130.fitel");
            // Polls the file length for up to 10 s, as the download goes on after the relay has
            // handed out VG DW.
            long end = System.currentTimeMillis() + 10000;
            while (got.length() < firmware.length && System.currentTimeMillis() < end) Thread.sleep(20);
            assertArrayEquals(firmware, Files.readAllBytes(got.toPath()));
            // The index is fetched first, then the firmware file it names on its second line.
            assertEquals(List.of("http://updates.example/software/S179.txt", "http://updates.example/software/S179_0130.fitel"), asked);

            index[0] = "S179\r\n";   // an index naming no firmware file: the app folder stays as it was
            File kept = new File(got.getParentFile(), "kept.csv");
            Files.writeString(kept.toPath(), "kept");
            relay.run("VG DW", "DD=VG DW");
            relay.run("VG", "-> DD=VG");   // handed out once VG DW is over
            assertTrue(kept.exists());
            // The second VG DW fetches only the index: 3 requests in all.
            assertEquals(3, asked.size());
        } finally {
            // Clearing the properties keeps other tests in the same JVM from going through the
            // proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.stop(0);
        }
    }

    /**
     * Reads every entry of R001/UP/File/<name>; an entry name seen twice keeps the last one's
     * bytes.
     */
    Map<String, byte[]> zip(String name) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(relay.file("UP/File/" + name)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e.getName(), in.readAllBytes());
        }
        return entries;
    }

    static String[] lines(byte[] csv) {
        // split drops trailing empty strings, so a CSV ending in CRLF gives no empty last line.
        return new String(csv, UTF_8).split("\r\n");
    }

    /** stubs/RelayServer.java run for a test on 127.0.0.1: commands typed on its standard input, what it prints kept. */
    static class Relay implements AutoCloseable {
        /**
         * The same fixed ports are given to RelayServer and, through WifiStart.start, to wifi.
         */
        static final int CMD = 52016, MON = 52017;
        final Process process;
        final Path dir;
        final Writer commands;
        /**
         * Synchronized because the process output is added from another thread while waitFor scans
         * it under the list's lock.
         */
        final List<String> lines = Collections.synchronizedList(new ArrayList<>());

        Relay(File dir) throws IOException {
            this.dir = dir.toPath();
            process = SplicerProcess.startStandIn("relay stand-in", lines, "stubs/RelayServer.java", "" + CMD, "" + MON, dir.getPath());
            commands = new OutputStreamWriter(process.getOutputStream(), UTF_8);
        }

        /** A path under the relay's folder for this relay's root R001, its folders made. */
        Path file(String path) throws IOException {
            Path f = dir.resolve("R001/" + path);
            Files.createDirectories(f.getParent());
            return f;
        }

        /** Queues a command, then waits until the stand-in prints a line holding done. */
        void run(String command, String done) throws Exception {
            // Taken before writing, so a matching line printed for an earlier command does not
            // count.
            int from = lines.size();
            commands.write(command + "\n");
            commands.flush();
            assertTrue(command + ": no " + done, waitFor(from, done, 60000));
        }

        /**
         * A do-while, so a wait of 0 ms still scans once.
         */
        boolean waitFor(int from, String text, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            do {
                synchronized (lines) {
                    for (int i = from; i < lines.size(); i++) if (lines.get(i).contains(text)) return true;
                }
                Thread.sleep(20);
            } while (System.currentTimeMillis() < end);
            return false;
        }

        @Override
        public void close() throws Exception {
            // Waits for the process to exit after destroy, so it is gone before the next test
            // starts its own.
            process.destroy();
            process.waitFor();
        }
    }
}
