// RelayServer.java - a plain stand-in for the remote-support relay server that the wifi activity
// talks to. It is NOT the real server: it is written only from what wifi.java sends and reads.
// It listens on 127.0.0.1 only, one request per connection, no line ends in requests.
//
// Run: java stubs/RelayServer.java <cmdPort> <monPort> <dir> [command ...]
//   <cmdPort> = wf_nport_no, <monPort> = wf_mport_no, <dir> = the folder files are served from and stored in.
//   The command queue starts with the [command ...] arguments; each non-empty line read on stdin is added.
// Command port: "DD=<path>" -> "DD=<next queued command, empty when none>\r\n"
//               "EE=<path>" -> file length as 10 zero-padded ASCII digits, then the bytes of <dir>/<path>
//                              (connection closed with no answer when the file is missing)
//               "CC=<path>" -> "CC=OK\r\n"
// Monitor port: "<length>,<path>" -> "OK"; when <length> > 0: then <length> bytes -> stored as <dir>/<path>, "OK"
//               (<length> 0 is a plain report such as <root>/UP/WEnd/END: printed only)
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RelayServer {

    static final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();
    static Path dir;

    public static void main(String[] args) throws IOException {
        dir = Paths.get(args[2]).toAbsolutePath().normalize();
        for (int i = 3; i < args.length; i++) {
            queue.add(args[i]);
        }
        listen(Integer.parseInt(args[0]), true);
        listen(Integer.parseInt(args[1]), false);
        System.out.println("relay stand-in: command port " + args[0] + ", monitor port " + args[1]
                + ", folder " + dir + ", queue " + queue);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                queue.add(line);
                System.out.println("queued: " + line);
            }
        }
    }

    static void listen(int port, boolean command) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s, command)).start();
                } catch (IOException e) {
                    System.out.println(e);
                }
            }
        }).start();
    }

    static void serve(Socket s, boolean command) {
        try (s) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buf = new byte[4096];
            int n = in.read(buf); // wifi writes each request in one go, with no line end
            if (n <= 0) {
                return;
            }
            String req = new String(buf, 0, n, StandardCharsets.UTF_8);
            if (command) {
                commandRequest(req, out);
            } else {
                monitorRequest(req, in, out);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    static void commandRequest(String req, OutputStream out) throws IOException {
        String path = req.length() < 3 ? "" : req.substring(3);
        if (req.startsWith("DD=")) {
            String next = queue.poll();
            String answer = "DD=" + (next == null ? "" : next);
            System.out.println(req + " -> " + answer);
            out.write((answer + "\r\n").getBytes(StandardCharsets.UTF_8));
        } else if (req.startsWith("EE=")) {
            Path f = local(path);
            if (f == null || !Files.isRegularFile(f)) {
                System.out.println(req + " -> no such file, closed");
                return;
            }
            byte[] data = Files.readAllBytes(f);
            System.out.println(req + " -> sent " + f + " (" + data.length + " bytes)");
            out.write(String.format("%010d", data.length).getBytes(StandardCharsets.US_ASCII));
            out.write(data);
        } else if (req.startsWith("CC=")) {
            System.out.println(req + " -> CC=OK");
            out.write("CC=OK\r\n".getBytes(StandardCharsets.US_ASCII));
        } else {
            System.out.println(req + " -> unknown request, closed");
        }
    }

    static void monitorRequest(String req, InputStream in, OutputStream out) throws IOException {
        int comma = req.indexOf(',');
        int len = Integer.parseInt(req.substring(0, comma));
        String path = req.substring(comma + 1);
        if (len == 0) {
            System.out.println("report " + path);
            out.write("OK".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        out.write("OK".getBytes(StandardCharsets.US_ASCII)); // wifi waits for this before it sends the bytes
        out.flush();
        byte[] data = in.readNBytes(len);
        Path f = local(path);
        if (f == null) {
            System.out.println("upload " + path + " (" + data.length + " bytes) -> outside " + dir + ", dropped");
            out.write("NG".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        Files.createDirectories(f.getParent());
        Files.write(f, data);
        System.out.println("upload " + path + " -> stored " + f + " (" + data.length + " of " + len + " bytes)");
        out.write("OK".getBytes(StandardCharsets.US_ASCII));
    }

    // <dir>/<path> with the path's leading slashes dropped; null when it would leave <dir>
    static Path local(String path) {
        Path p = dir.resolve(path.replaceFirst("^/+", "")).normalize();
        return p.startsWith(dir) && !p.equals(dir) ? p : null;
    }
}
