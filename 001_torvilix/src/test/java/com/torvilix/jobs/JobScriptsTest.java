package com.torvilix.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

import com.alibaba.fastjson.JSON;

import standin.Host;

/**
 * Runs every job script of the module under test (src/test/resources/jobs/*.json) and its branch scripts
 * (src/test/resources/branches/*.json) through standin.Host. A script fails when a step ends in an exception (unless it says "blanked")
 * or when its output lacks one of the lines of its "expect" list. A script that runs its SQL on MariaDB (the setting standin.db)
 * first starts the server through the project's mariadb.sh.
 */
public class JobScriptsTest {
    private static boolean mariadbStarted;

    @TestFactory
    Stream<DynamicTest> jobs() throws IOException {
        return scripts("jobs");
    }

    /** Scripts of the other branches and error paths of the handlers, related cases grouped in one script. */
    @TestFactory
    Stream<DynamicTest> branches() throws IOException {
        return scripts("branches");
    }

    private static Stream<DynamicTest> scripts(String folder) throws IOException {
        Path dir = Paths.get("src/test/resources", folder);
        if (!Files.isDirectory(dir)) {
            return Stream.empty();
        }
        List<Path> scripts;
        try (Stream<Path> files = Files.list(dir)) {
            scripts = files.filter(p -> p.toString().endsWith(".json")).sorted().collect(Collectors.toList());
        }
        return scripts.stream().map(p -> DynamicTest.dynamicTest(p.getFileName().toString(), () -> check(p)));
    }

    private static void check(Path script) throws IOException, InterruptedException {
        String text = new String(Files.readAllBytes(script), StandardCharsets.UTF_8);
        if (text.contains("\"standin.db\"")) {
            startMariadb();
        }
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        boolean ok;
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            ok = Host.run(text);
        } finally {
            System.setOut(old);
        }
        String out = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        // a job whose own source is blanked where every run passes fails in the host too: its script says so ("blanked")
        assertTrue(ok || JSON.parseObject(text).containsKey("blanked"), script.getFileName() + " ended in an exception:\n" + out);
        for (Object line : JSON.parseObject(text).getJSONArray("expect")) {
            assertTrue(out.contains(line.toString()), script.getFileName() + " lacks \"" + line + "\" in:\n" + out);
        }
    }

    private static synchronized void startMariadb() throws IOException, InterruptedException {
        if (!mariadbStarted) {
            Process p = new ProcessBuilder("bash", "../mariadb.sh").redirectErrorStream(true).start();
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = p.getInputStream().read(buf)) > 0;) {
                log.write(buf, 0, n);
            }
            assertEquals(0, p.waitFor(), "mariadb.sh failed:\n" + log);
            mariadbStarted = true;
        }
    }
}
