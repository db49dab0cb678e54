package com.ralronia.aegis.testing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Runs the platform stand-in (stubs/PlatformStub.java) on a free loopback port for one test class
 * and points the SDK's server setting at it.
 */
public final class StubServer implements AutoCloseable {

    public final String base;
    public final Path log;
    private final Process process;

    private StubServer(Process process, String base, Path log) {
        this.process = process;
        this.base = base;
        this.log = log;
    }

    public static StubServer start() throws IOException {
        // The stub is given this temporary file as its log path, and received() reads it back.
        Path log = Files.createTempFile("received", ".log");
        // Launches with the java binary of the JVM running the tests, so the stub runs on the same
        // runtime.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Port argument 0 lets the OS pick a free port, which is why the URL has to be read from
        // the output instead of being known up front.
        Process process = new ProcessBuilder(java, "stubs/PlatformStub.java", "0", log.toString(), "--allow-missing-otp")
                .redirectErrorStream(true).start();
        // redirectErrorStream merges stderr into this stream, so one reader sees every line the
        // stub prints.
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Pattern listening = Pattern.compile("(http://127\\.0\\.0\\.1:\\d+)");
        String line;
        while ((line = out.readLine()) != null) {
            Matcher m = listening.matcher(line);
            if (m.find()) {
                String base = m.group(1);
                // Keeps consuming output after startup so the child never blocks writing to a full
                // pipe.
                new Thread(() -> drain(out)).start();
                System.setProperty("aegis.server", base);
                return new StubServer(process, base, log);
            }
        }
        // Reached only when the output ends with no URL line, meaning the process exited before
        // listening.
        throw new IOException("stand-in did not start");
    }

    private static void drain(BufferedReader out) {
        try {
            while (out.readLine() != null) {
                // keep the pipe empty
            }
        } catch (IOException ignored) {
        }
    }

    /** A fresh {"videoId","otp","playbackInfo","token"} for a catalogue video. */
    public JSONObject credentials(String videoId) throws Exception {
        try (java.io.InputStream in = new URL(base + "/otp/" + videoId).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The requests the stand-in recorded, one JSON line each. */
    public List<String> received() throws IOException {
        return Files.readAllLines(log, StandardCharsets.UTF_8);
    }

    /** Whether a request that the stand-in recorded contains the text. */
    public boolean hasReceived(String text) {
        try {
            return received().stream().anyMatch(line -> line.contains(text));
        } catch (IOException e) {
            // Rethrown unchecked so callers can use this inside waitUntil lambdas without handling
            // IOException.
            throw new AssertionError(e);
        }
    }

    @Override
    public void close() {
        // Clears the property before stopping the process, so later code no longer targets the
        // dead port.
        System.clearProperty("aegis.server");
        process.destroy();
    }
}
