/*
 * Runs real bash commands through CmdExecutor and checks the exit codes, the timeout behaviour,
 * concurrent output reading, the condensing of logged output and the failure digest. Each test
 * redirects System.out into a buffer before it runs and restores it afterwards, then inspects the
 * printed lines, so assertions see only what CmdExecutor printed during that test.
 */
package com.weltetor.basetech.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CmdExecutorTest {

    /**
     * Prints an empty line, three download, progress and thread lines, five request and
     * stack-frame pairs that differ only in digits, and one 2100-character line.
     */
    private static final String NOISY_OUTPUT = "echo; echo 'Downloading from central: a.jar'; echo 'Progress 1/2';"
            + " echo 'Thread 3 executing, lasting 20 ms';"
            + " for i in 1 2 3 4 5; do echo \"request id=1000$i done\"; echo \"at a.B.m$i(B.java:$i)\"; done;"
            + " printf 'x%.0s' $(seq 1 2100); echo";

    /**
     * A module header, then 2000 filler lines so the error lies deep in the output, then compiler
     * errors, a BUILD FAILURE and exit status 3.
     */
    private static final String[] FAILING_BUILD = {
            "echo '[INFO] Building core 1.0-SNAPSHOT'",
            "for i in $(seq 1 2000); do echo line $i; done",
            "echo '[ERROR] COMPILATION ERROR :'; echo '[ERROR] /x/A.java:[3,1] cannot find symbol';"
                    + " echo '  symbol:   class Foo'; echo '[INFO] BUILD FAILURE'; echo '[ERROR] later'; exit 3"};

    @TempDir
    File tmp;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream original;

    @BeforeEach
    void captureOutput() {
        original = System.out;
        // Autoflush is on, so every println is in the buffer before assertions read it.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void restoreOutput() {
        System.setOut(original);
        // Clears the property fullLogPrintsEverything sets, so condensing stays on for the tests
        // that follow.
        System.clearProperty("super.jacoco.log.full");
    }

    private List<String> lines() {
        // Splits on "\n" only; the asserted lines contain no carriage returns.
        return Arrays.asList(new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n"));
    }

    @Test
    void executeCmdJoinsTheCommandsAndReturnsTheExitCode() throws Exception {
        // The commands run in order in one shell: "exit 4" ends the run with status 4 and "echo
        // never" is not reached.
        assertEquals(0, CmdExecutor.executeCmd(new String[]{"echo first", "echo second"}, 10000L));
        assertEquals(4, CmdExecutor.executeCmd(new String[]{"true", "exit 4", "echo never"}, 10000L));
        assertTrue(lines().containsAll(Arrays.asList("first", "second")));
        assertFalse(lines().contains("never"));
        // An empty command list is rejected before any process starts.
        assertThrows(IllegalArgumentException.class, () -> CmdExecutor.executeCmd(new String[0], 1000L));
    }

    @Test
    void executeCmdEndsTheWholeProcessTreeOnTimeout() throws Exception {
        // The background sleep writes its process id here, so the test can check the grandchild
        // after the timeout.
        File pidFile = new File(tmp, "pid");
        assertThrows(TimeoutException.class,
                () -> CmdExecutor.executeCmd(new String[]{"sleep 30 & echo $! > " + pidFile + "; wait"}, 1000L));
        String childPid = new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.UTF_8).trim();
        // A killed child may stay a zombie under an init that reaps late; it counts as ended.
        String alive = "ps -o stat= -p " + childPid + " | grep -qv Z";
        // grep -qv Z exits 0 only if a non-zombie process with that id remains, so a non-zero
        // status means the sleep was ended.
        assertNotEquals(0, new ProcessBuilder("bash", "-c", alive).start().waitFor());
    }

    @Test
    void concurrentCommandsEachHaveTheirOutputRead() throws Exception {
        Thread first = new Thread(() -> {
            try {
                CmdExecutor.executeCmd(new String[]{"sleep 3"}, 10000L);
            } catch (Exception ignored) {
                // Only the second command is checked.
            }
        });
        first.start();
        // Gives the first command time to start, so both commands run at once.
        Thread.sleep(500);
        // More output than a pipe holds: the command ends only if its output is read meanwhile.
        assertEquals(0, CmdExecutor.executeCmd(new String[]{"head -c 200000 /dev/zero | tr '\\0' x"}, 2000L));
        first.join();
    }

    @Test
    void executeCmdIndependentRunsInALoginShell() throws Exception {
        // shopt -q login_shell succeeds only inside a login shell; otherwise the run would stop
        // with a non-zero status before echoing.
        assertEquals(0, CmdExecutor.executeCmdIndependent(new String[]{"shopt -q login_shell", "echo login"}, 10000L));
        assertTrue(lines().contains("login"));
    }

    @Test
    void readerCondensesTheLog() throws Exception {
        CmdExecutor.executeCmd(new String[]{NOISY_OUTPUT}, 10000L);
        List<String> lines = lines();
        // Empty lines are dropped from the printed log.
        assertFalse(lines.contains(""));
        assertFalse(lines.stream().anyMatch(l -> l.startsWith("Downloading") || l.startsWith("Progress") || l.startsWith("Thread")));
        // With a repeat limit of 3, the first three occurrences of each repeated shape are
        // printed.
        assertTrue(lines.containsAll(Arrays.asList("request id=10001 done", "request id=10003 done", "at a.B.m3(B.java:3)")));
        // The fourth and fifth request and stack lines are suppressed: two patterns times two
        // suppressed lines gives the 4 in the summary.
        assertFalse(lines.contains("request id=10004 done") || lines.contains("at a.B.m4(B.java:4)"));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[CMD] 重复日志已省略：repeatLimit=3")));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[CMD] 重复日志汇总：patterns=2, suppressedLines=4")));
        String longLine = lines.stream().filter(l -> l.startsWith("xxx")).findFirst().get();
        // The 2100-character line is cut to its first 2000 characters followed by a truncation
        // note carrying the original length.
        assertTrue(longLine.startsWith(new String(new char[2000]).replace('\0', 'x') + "... [truncated, length=2100"));
    }

    @Test
    void fullLogPrintsEverything() throws Exception {
        // With this property set, nothing is filtered, repeated or truncated.
        System.setProperty("super.jacoco.log.full", "true");
        CmdExecutor.executeCmd(new String[]{NOISY_OUTPUT}, 10000L);
        List<String> lines = lines();
        assertTrue(lines.containsAll(Arrays.asList("Progress 1/2", "request id=10005 done", "at a.B.m5(B.java:5)")));
        // The full 2100-character line appears unshortened.
        assertTrue(lines.contains(new String(new char[2100]).replace('\0', 'x')));
    }

    @Test
    void failureDigestReadsTheWholeOutputInBothRunners() throws Exception {
        // The digest joins the module name with the error lines after COMPILATION ERROR, with
        // "[ERROR]" prefixes and indentation removed, and stops before BUILD FAILURE, so "[ERROR]
        // later" is not part of it.
        String digest = "模块 core：COMPILATION ERROR :；/x/A.java:[3,1] cannot find symbol；symbol:   class Foo";
        // The exit code comes from the last command, and the error lines are found even after 2000
        // filler lines.
        assertEquals(3, CmdExecutor.executeCmd(FAILING_BUILD, 20000L));
        assertEquals(digest, CmdExecutor.getLastFailureDiagnosis());
        assertTrue(lines().contains("[ERROR] /x/A.java:[3,1] cannot find symbol"));
        // executeCmdIndependent must produce the same digest from the same output.
        assertEquals(3, CmdExecutor.executeCmdIndependent(FAILING_BUILD, 20000L));
        assertEquals(digest, CmdExecutor.getLastFailureDiagnosis());
        // A successful run resets the diagnosis to an empty string.
        assertEquals(0, CmdExecutor.executeCmd(new String[]{"true"}, 10000L));
        assertEquals("", CmdExecutor.getLastFailureDiagnosis());
    }
}
