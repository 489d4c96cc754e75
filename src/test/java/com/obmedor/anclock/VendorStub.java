/*
 * Writes the given files into a new temporary folder, then starts stubs/VendorServer.java in a
 * child JVM to serve that folder. The constructor waits for the server's first output line before
 * it returns. A daemon thread then copies every later output line, one per request, into log, and
 * requests counts those lines. close ends the child process.
 */
package com.obmedor.anclock;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: runs stubs/VendorServer.java on port 80, serving files that a test writes, by its own handle. */
final class VendorStub implements AutoCloseable {
    final Path folder;
    final List<String> log = new CopyOnWriteArrayList<String>();
    private final Process process;

    /**
     * Arguments alternate between a relative path and its text, so ("a/b.txt", "hi") writes
     * folder/a/b.txt containing "hi".
     */
    VendorStub(String... pathsAndContents) throws Exception {
        folder = Files.createTempDirectory("vendor");
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            Path f = folder.resolve(pathsAndContents[i]);
            Files.createDirectories(f.getParent());
            Files.write(f, pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        // No port is passed, so the server takes its default of 80. Standard error is merged so
        // that a startup failure shows up as the first line read.
        process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/VendorServer.java", folder.toString()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // This blocks until the server prints its "serving" line, which comes after
        // server.start(), so requests made after the constructor returns are answered.
        String first = out.readLine();
        if (first == null || !first.startsWith("serving")) {
            process.destroy();
            throw new IOException("the vendor stand-in did not start: " + first);
        }
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    log.add(line);
                }
            } catch (IOException e) {
                // the stand-in was stopped
            }
        }, "vendor-stub-log");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Matches by prefix on lines like "GET /a HTTP/1.1", so requests("/a") also counts "/ab" and
     * "/a?x". A request answered moments ago may not be counted yet, because the reader thread
     * copies lines asynchronously.
     */
    long requests(String path) {
        return log.stream().filter(l -> l.startsWith("GET " + path)).count();
    }

    @Override
    public void close() throws InterruptedException {
        // waitFor makes close return only after the process has exited, so its port is released.
        process.destroy();
        process.waitFor();
    }
}
