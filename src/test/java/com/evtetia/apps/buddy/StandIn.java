package com.evtetia.apps.buddy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Runs the stand-in server (stubs/server/StubServer.java) in its own JVM, on the port that the
 * buddy.server setting names, with a copy of stubs/server/data.json.
 */
final class StandIn implements AutoCloseable {

    private static final Path LOG = Paths.get("target/stand-in.log");

    private final Process process;

    private StandIn(Process process) {
        this.process = process;
    }

    /** Pairs of text in data.json and what replaces it in this run's copy. */
    static StandIn start(String... replacements) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            if (!data.contains(replacements[i])) {
                throw new IllegalArgumentException("not in data.json: " + replacements[i]);
            }
            data = data.replace(replacements[i], replacements[i + 1]);
        }
        Path file = Files.createTempFile(Paths.get("target"), "stand-in-", ".json");
        Files.write(file, data.getBytes(StandardCharsets.UTF_8));
        String port = System.getProperty("buddy.server").split(":")[1];
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "-Dstub.keystore=stubs/server/stub-keystore.p12",
                "stubs/server/StubServer.java", port, file.toString())
                .redirectError(ProcessBuilder.Redirect.appendTo(LOG.toFile()))
                .start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("listening")) {
            process.destroy();
            throw new IllegalStateException("the stand-in server did not start; see target/stand-in.log");
        }
        return new StandIn(process);
    }

    /** Where the requests logged from now on begin. */
    static long logMark() throws Exception {
        return Files.exists(LOG) ? Files.size(LOG) : 0;
    }

    /** The requests (one line each, "POST /api/device/create_device -> 201") logged since a mark. */
    static String logSince(long mark) throws Exception {
        byte[] bytes = Files.readAllBytes(LOG);
        return new String(bytes, (int) mark, bytes.length - (int) mark, StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
