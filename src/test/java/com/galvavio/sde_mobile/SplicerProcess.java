package com.galvavio.sde_mobile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Runs stubs/Splicer.java (the splicer stand-in) on 127.0.0.1 for a test, and keeps what it prints. */
public class SplicerProcess implements AutoCloseable {

    public final Process process;
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    public SplicerProcess(String model) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/Splicer.java", model).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String first = out.readLine();
        if (first == null || !first.startsWith("Splicer stand-in")) throw new IllegalStateException("stand-in: " + first);
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits until the stand-in has printed a line containing text. */
    public boolean waitFor(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            synchronized (lines) {
                for (String line : lines) if (line.contains(text)) return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
