package com.quatatec.remotepollclient;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The program's exit on bad start arguments, each run in a JVM of its own.
 */
class StartArgumentsTest {

    /** Starts the program from a class of its own: Java refuses a main class that is an Application. */
    public static class Launcher {
        public static void main(String[] args) {
            RemotePollClientApplication.main(args);
        }
    }

    private static int exitCode(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.util.prefs.userRoot=target/prefs", "-Djdk.net.hosts.file=stubs/hosts",
                "-cp", System.getProperty("java.class.path"), Launcher.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertThat(process.waitFor(90, TimeUnit.SECONDS)).isTrue();
        return process.exitValue();
    }

    @Test
    void badArgumentsOrNoControlHostExitWithMinusOne() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertThat(exitCode("port")).isEqualTo(255);
        assertThat(exitCode("port", "many")).isEqualTo(255);
        assertThat(exitCode("weblaunch", "com-quatatec-remotepoll://no-session")).isEqualTo(255);
        assertThat(exitCode("port", Integer.toString(closedPort))).isEqualTo(255);
    }
}
