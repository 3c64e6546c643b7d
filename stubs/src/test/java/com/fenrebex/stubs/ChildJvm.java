package com.fenrebex.stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: runs a tool's {@code main} in a child JVM on the test class path, as a user runs the tool,
 * since {@code main} calls {@link System#exit}.
 */
public final class ChildJvm {

    public final int exitCode;
    public final String out;
    public final String err;

    private ChildJvm(int exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    /**
     * Runs {@code main} with {@code args}, {@code input} (maybe null) as its standard input, and waits for it.
     */
    public static ChildJvm run(Class<?> main, String input, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).start();
        try (var stdin = process.getOutputStream()) {
            if (input != null) {
                stdin.write(input.getBytes(StandardCharsets.UTF_8));
            }
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new ChildJvm(process.waitFor(), out, err);
    }
}
