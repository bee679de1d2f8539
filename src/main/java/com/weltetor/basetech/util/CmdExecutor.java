/*
 * Runs chains of shell commands through bash and sends the child's merged stdout and stderr to
 * System.out through a reader task, then returns the exit code. Each call joins the commands with
 * && into one bash string and starts the process. It hands the output stream to a ReadLine, which
 * filters noise, caps repeated lines and feeds a FailureDigest. On a non-zero exit the digest
 * summary goes into a static field read by getLastFailureDiagnosis. On timeout the whole process
 * tree is sent TERM and then KILL, with child PIDs found through pgrep or ps. Most tuning values
 * come from system properties read once at class load; a few are reread for every line.
 */
package com.weltetor.basetech.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CmdExecutor {
    /**
     * Read once at class load. A negative value is clamped to 0 in formatOutputLine, so every
     * overlong line prints only the truncation marker.
     */
    private static final int MAX_LOG_LINE_LENGTH = Integer.getInteger("super.jacoco.log.maxLineLength", 2000);
    /**
     * A normalized key prints this many times before later copies are dropped; a negative value
     * turns repeat limiting off. With 0, every non-important line is suppressed from its first
     * occurrence.
     */
    private static final int REPEAT_LOG_LIMIT = Integer.getInteger("super.jacoco.log.repeatLimit", 3);
    private static final boolean DEBUG_LOG = Boolean.getBoolean("super.jacoco.log.debug");
    /**
     * Minimum gap between "still running" notices while lines are being suppressed; 0 or less
     * disables them.
     */
    private static final long HEARTBEAT_INTERVAL_MS = Long.getLong("super.jacoco.log.heartbeatMs", 30000L);
    /**
     * Grace periods after TERM and after KILL, used by terminateProcessTree and destroyAndWait.
     */
    private static final long PROCESS_TERM_WAIT_MS = Long.getLong("super.jacoco.process.termWaitMs", 5000L);
    private static final long PROCESS_KILL_WAIT_MS = Long.getLong("super.jacoco.process.killWaitMs", 3000L);
    /**
     * Matches a line holding only an offset timestamp and an INFO/DEBUG/TRACE level; such lines
     * collapse to one repeat key per level.
     */
    private static final Pattern SERVER_TIMESTAMP_LINE = Pattern.compile(
        "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3,9}[+-]\\d{4}\\s+(INFO|DEBUG|TRACE)$");
    /**
     * Captures the level, logger name and message of time-prefixed application log lines, so
     * repeats are keyed on level, logger and normalized message.
     */
    private static final Pattern APP_LOG_LINE = Pattern.compile(
        "^\\d{2}:\\d{2}:\\d{2}\\.\\d{3}\\s+\\[[^]]+]\\s+(DEBUG|INFO|TRACE)\\s+([\\w.$-]+)\\s+-\\s+(.*)$");
    /**
     * Matches stack frames ("at ...(...)" with an optional jar suffix) and "... N more"; all of
     * them share one key, so frames beyond the repeat limit are dropped unless the line is an
     * important diagnostic line.
     */
    private static final Pattern JAVA_STACK_FRAME = Pattern.compile("^(at\\s+.+\\(.+\\)(?:\\s+~?\\[.*])?|\\.\\.\\.\\s+\\d+\\s+more)$");
    /**
     * Thread duration lines are dropped as noise by shouldSuppressLine and also get their own
     * repeat key.
     */
    private static final Pattern THREAD_EXECUTION_LINE = Pattern.compile(
        "^Thread\\s+\\d+\\s+executing,\\s+lasting\\s+\\d+\\s+ms$");
    /**
     * This pattern and the next four mask changing tokens in normalizeDynamicContent, so lines
     * that differ only in ids, hashes or large numbers share a repeat key; UUIDs may use - or _
     * separators and either letter case.
     */
    private static final Pattern UUID_TOKEN = Pattern.compile(
        "(?i)\\b[0-9a-f]{8}[-_][0-9a-f]{4}[-_][0-9a-f]{4}[-_][0-9a-f]{4}[-_][0-9a-f]{12}\\b");
    private static final Pattern OBJECT_IDENTITY = Pattern.compile("@[0-9a-fA-F]{6,}\\b");
    private static final Pattern HASH_CODE = Pattern.compile("\\bhashCode:\\s*\\d+\\b");
    private static final Pattern DYNAMIC_KEY_VALUE_NUMBER = Pattern.compile(
        "\\b([A-Za-z][A-Za-z0-9_]*(?:Id|ID|No|Number|Count|Code|DbId))=\\d+\\b");
    /**
     * Any standalone run of four or more digits; a three-digit number is left as is.
     */
    private static final Pattern LONG_NUMBER = Pattern.compile("\\b\\d{4,}\\b");
    /**
     * Shared by all callers. Each execute call clears it at start and sets it only on a non-zero
     * exit, so it holds whatever the last writing call stored.
     */
    private static volatile String lastFailureDiagnosis = "";

    /**
     * Reads one command's output line by line on a pool thread or a daemon thread. Each non-blank
     * trimmed line goes first to the FailureDigest, so lines that are hidden from the console
     * still feed the diagnosis. The line then passes the noise filter and the repeat limiter, and
     * the lines that survive are printed, possibly truncated. The counters and the heartbeat time
     * are touched only by the reading thread.
     */
    private static class ReadLine implements Runnable{
        private final InputStream is;
        /**
         * Volatile because the caller clears it from another thread after a timeout; it is checked
         * only between lines.
         */
        private volatile boolean flag;
        /**
         * Reset whenever a line is printed, so a heartbeat appears only after
         * HEARTBEAT_INTERVAL_MS in which lines arrived but none were printed.
         */
        private long lastHeartbeatTime = System.currentTimeMillis();
        /**
         * Running totals for the command, never reset, so each heartbeat reports cumulative
         * counts.
         */
        private long suppressedLines;
        private long duplicateSuppressedLines;
        private final FailureDigest failureDigest;
        private final RepeatedLineLimiter repeatedLineLimiter = new RepeatedLineLimiter();

        private ReadLine(InputStream is, StringBuffer sb, boolean flag, FailureDigest failureDigest){
            this.is = is;
            this.flag = flag;
            this.failureDigest = failureDigest;
        }

        public void setFlag(boolean flag){
            this.flag = flag;
        }

        public void run() {

            BufferedReader reader = new BufferedReader(new InputStreamReader(this.is));
            String line = null;
            try {
                // Clearing flag ends the loop at the next line boundary; null means the child's
                // side of the pipe closed.
                while (this.flag && (line = reader.readLine()) != null) {
                    String trimmed = line.trim();
                    if (trimmed.length() == 0) {
                        continue;
                    }
                    // Observed before filtering, so the digest sees every non-blank line.
                    this.failureDigest.observe(trimmed);
                    if (shouldSuppressLine(trimmed)) {
                        this.suppressedLines += 1L;
                        logHeartbeatIfNeeded();
                        continue;
                    }
                    if (this.repeatedLineLimiter.shouldSuppress(trimmed)) {
                        this.duplicateSuppressedLines += 1L;
                        logHeartbeatIfNeeded();
                        continue;
                    }
                    System.out.println(formatOutputLine(trimmed));
                    // Printing a line restarts the heartbeat interval.
                    this.lastHeartbeatTime = System.currentTimeMillis();
                }
            } catch (IOException e) {
                System.out.println("@@@@@@@@@@@@@@ ReadLine Thread, read IOException :");
                e.printStackTrace();
            }finally {
                // Runs once per command, whether the loop ended at end of stream, on the flag or
                // on a read error.
                this.repeatedLineLimiter.printSummary();
                try {
                    reader.close();
                }catch (IOException e){
                    System.out.println("@@@@@@@@@@@@@@ ReadLine Thread, close IOException : ");
                    e.printStackTrace();
                }
            }

        }

        /**
         * Called only for suppressed lines, so a command that prints nothing at all never triggers
         * a heartbeat. Example with the 30000 ms default: after a print at t=0, the first
         * suppressed line at or after t=30000 prints the totals and moves the mark to that time.
         */
        private void logHeartbeatIfNeeded() {
            long now = System.currentTimeMillis();
            if (HEARTBEAT_INTERVAL_MS <= 0L || now - this.lastHeartbeatTime < HEARTBEAT_INTERVAL_MS) {
                return;
            }
            printHeartbeat(this.suppressedLines, this.duplicateSuppressedLines);
            this.lastHeartbeatTime = now;
        }
    }

    /**
     * Counts occurrences per normalized key for one command's output. The map keeps every distinct
     * key until the reader is dropped. Important diagnostic lines never reach the map.
     */
    private static class RepeatedLineLimiter {
        private final Map<String, RepeatState> states = new HashMap<String, RepeatState>();
        private long suppressed;
        private int suppressedPatterns;
        private boolean suppressionNoticePrinted;

        /**
         * Example with limit 3: a key arriving five times prints the first three copies and
         * suppresses the last two. That adds 2 to suppressed and 1 to suppressedPatterns. The
         * one-time notice prints on the first suppressed line of the whole command.
         */
        private boolean shouldSuppress(String line) {
            if (!shouldSuppressRepeatedLine(line)) {
                return false;
            }
            String key = normalizeRepeatedLine(line);
            RepeatState state = this.states.get(key);
            if (state == null) {
                state = new RepeatState();
                this.states.put(key, state);
            }
            state.count++;
            if (state.count <= REPEAT_LOG_LIMIT) {
                return false;
            }
            this.suppressed += 1L;
            // summaryPrinted only marks that this key is already counted in suppressedPatterns;
            // nothing prints per key.
            if (!state.summaryPrinted) {
                state.summaryPrinted = true;
                this.suppressedPatterns++;
            }
            if (!this.suppressionNoticePrinted) {
                this.suppressionNoticePrinted = true;
                System.out.println("[CMD] 重复日志已省略：repeatLimit=" + REPEAT_LOG_LIMIT + "，" + verboseHint());
            }
            return true;
        }

        /**
         * Called from ReadLine's finally block; prints nothing when no line was dropped.
         */
        private void printSummary() {
            if (this.suppressed > 0L) {
                System.out.println("[CMD] 重复日志汇总：patterns=" + this.suppressedPatterns
                    + ", suppressedLines=" + this.suppressed + "，" + verboseHint());
            }
        }
    }

    private static class RepeatState {
        private int count;
        private boolean summaryPrinted;
    }

    /**
     * Collects a short, de-duplicated excerpt of Maven-style failure output plus the module being
     * built. Capture starts on a compile-error or failed-goal line and ends at the reactor summary
     * or the build-failure banner. While capturing, only diagnostic lines are kept, up to
     * MAX_LINES.
     */
    private static class FailureDigest {
        private static final int MAX_LINES = 18;
        private String currentModule = "";
        private boolean capturing;
        private final List<String> lines = new ArrayList<String>();

        private void observe(String line) {
            // Module tracking runs on every line before the capture checks, so currentModule is
            // the last module announced before the failure.
            updateCurrentModule(line);
            if (line.indexOf("COMPILATION ERROR") >= 0 || line.indexOf("Failed to execute goal") >= 0) {
                this.capturing = true;
                add(line);
                return;
            }
            if (!this.capturing) {
                return;
            }
            // Stop lines are never added; a later start line resumes capture into the same list.
            if (line.indexOf("Reactor Summary") >= 0 || line.indexOf("BUILD FAILURE") >= 0) {
                this.capturing = false;
                return;
            }
            if (isDiagnosticLine(line)) {
                add(line);
            }
        }

        /**
         * The marker may appear anywhere in the line. Example: "[INFO] Building core 1.0-SNAPSHOT
         * [2/5]" yields "core 1.0-SNAPSHOT [2/5]". Cutting at " [" leaves "core 1.0-SNAPSHOT", and
         * the last word contains a digit, so the result is "core". A blank result keeps the
         * previous module.
         */
        private void updateCurrentModule(String line) {
            String marker = "[INFO] Building ";
            int idx = line.indexOf(marker);
            if (idx < 0) {
                return;
            }
            String value = line.substring(idx + marker.length()).trim();
            int bracketIdx = value.indexOf(" [");
            if (bracketIdx > 0) {
                value = value.substring(0, bracketIdx).trim();
            }
            int lastSpaceIdx = value.lastIndexOf(' ');
            if (lastSpaceIdx > 0 && looksLikeMavenVersion(value.substring(lastSpaceIdx + 1))) {
                value = value.substring(0, lastSpaceIdx).trim();
            }
            if (value.length() > 0) {
                this.currentModule = value;
            }
        }

        /**
         * Any digit qualifies, so a final word such as "v2" is also stripped; a word without
         * digits qualifies only through SNAPSHOT or RELEASE.
         */
        private boolean looksLikeMavenVersion(String value) {
            if (value == null || value.length() == 0) {
                return false;
            }
            for (int i = 0; i < value.length(); i++) {
                if (Character.isDigit(value.charAt(i))) {
                    return true;
                }
            }
            return value.indexOf("SNAPSHOT") >= 0 || value.indexOf("RELEASE") >= 0;
        }

        /**
         * Matches Maven error lines and the detail lines that javac prints under a symbol or type
         * mismatch error.
         */
        private boolean isDiagnosticLine(String line) {
            return line.startsWith("[ERROR]")
                || line.startsWith("required:")
                || line.startsWith("found:")
                || line.startsWith("reason:")
                || line.startsWith("symbol:")
                || line.startsWith("location:")
                || line.indexOf("cannot be applied to given types") >= 0;
        }

        /**
         * The cap is checked first, so after 18 entries every later line is ignored. Level tags
         * are stripped before de-duplication, so the same message under different tags is kept
         * once.
         */
        private void add(String line) {
            if (this.lines.size() >= MAX_LINES) {
                return;
            }
            String normalized = line.replace("[ERROR]", "").replace("[INFO]", "").trim();
            if (normalized.length() == 0) {
                return;
            }
            if (!this.lines.contains(normalized)) {
                this.lines.add(normalized);
            }
        }

        /**
         * Returns an empty string when no line was captured, even if a module is known. Otherwise
         * it returns the module prefix followed by the lines joined with a full-width semicolon.
         */
        private String summary() {
            if (this.lines.isEmpty()) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            if (this.currentModule != null && this.currentModule.length() > 0) {
                builder.append("模块 ").append(this.currentModule).append("：");
            }
            for (int i = 0; i < this.lines.size(); i++) {
                if (i > 0) {
                    builder.append("；");
                }
                builder.append(this.lines.get(i));
            }
            return builder.toString();
        }
    }

    /**
     * One counter numbers both pool reader threads and independent reader threads.
     */
    private static AtomicInteger counter = new AtomicInteger(0);
    /**
     * The pool below has core size 1 and at most maxThread threads, and idle extra threads end
     * after 300 s. Its SynchronousQueue passes tasks straight to a thread, so when all threads are
     * busy, submit is refused with the default AbortPolicy's RejectedExecutionException.
     */
    private static int maxThread = 64;
    //thread pool
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1,maxThread,300,
            TimeUnit.SECONDS,new SynchronousQueue<Runnable>(), r -> new Thread(r, "CmdThread-" + counter.getAndIncrement()));
    /**
     * 通过 bash -c 执行命令，子进程输出由线程池读取
     * @param commands String[]
     * @param timeout Long
     * @return int
     */
    public static int executeCmd(String[] commands, Long timeout) throws Exception{

        StringBuffer ret = new StringBuffer();
        // Cleared before validation, so even a rejected call wipes the previous diagnosis.
        lastFailureDiagnosis = "";

        // timeout must also be non-null, because it is unboxed after the process has started.
        if(commands == null || commands.length == 0){
            throw new IllegalArgumentException();
        }

        Process process = null;
        ReadLine readLine = null;
        Future readLineFuture = null;
        boolean timedOut = false;
        try {
            StringBuilder commandLine = new StringBuilder();
            // Example: {"cd app", "mvn test"} becomes "cd app && mvn test", so bash stops at the
            // first failing command and returns its exit code. Elements are passed unquoted and
            // are parsed as shell syntax.
            for (int i = 0; i < commands.length; i++) {
                commandLine.append(commands[i]);
                if (i < commands.length - 1) {
                    commandLine.append(" && ");
                }
            }

            debug("CmdThreadPool:"+executor);
            // Only a warning: at this size the submit below may be refused.
            if(executor.getPoolSize()>=maxThread){
                System.out.println("CmdThreadPoolBusy");
            }

            debug("executeCmd : bash -c " + commandLine.toString());
            ProcessBuilder pb = new ProcessBuilder("bash", "-c", commandLine.toString());
            // Merging stderr lets one reader drain everything, so the child cannot block on a
            // full, unread error pipe.
            pb.redirectErrorStream(true);
            process = pb.start();

            FailureDigest failureDigest = new FailureDigest();
            readLine = new ReadLine(process.getInputStream(), ret, true, failureDigest);
            readLineFuture = executor.submit(readLine);

            long begin = System.currentTimeMillis();
            long timeoutMs = timeout;
            // Timeout is in milliseconds. The TimeoutException leaves through finally, which stops
            // the process tree and the reader.
            if(!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)){
                timedOut = true;
                System.out.println("executeCmd timeout timeoutMs=" + timeoutMs + " command=bash -c " + commandLine);
                throw new TimeoutException("command timeout " + timeoutMs + "ms");
            }
            // Gives the reader up to 5 s to drain the remaining output, so the digest is complete
            // before summary() is read. A slow or failed reader does not change the returned exit
            // code.
            waitForReadFuture(readLineFuture);
            int exit = process.exitValue();
            if (exit == 0) {
                debug("executeCmd done, times = " + (System.currentTimeMillis() - begin) / 1000 + "s");
            } else {
                lastFailureDiagnosis = failureDigest.summary();
                System.out.println("executeCmd failed exitCode=" + exit + " command=bash -c " + commandLine);
            }

            return exit;

        } catch (IOException | InterruptedException ex) {
            System.out.println("executeCmd builder.start(); IOException :");
            ex.printStackTrace();
            throw ex;
        }finally {
            // After a normal exit, cleanupProcess returns at once. After a timeout it kills the
            // tree first, and only then is the reader flagged and awaited, since ending the
            // child's output lets a pending readLine return.
            if(process != null){
                cleanupProcess(process, timedOut, "executeCmd");
            }
            if(timedOut && readLine != null){
                readLine.setFlag(false);
                waitForReadFuture(readLineFuture);
            }
        }
    }

    /**
     * 新线程处理流,命令在后台执行，前台只监听返回
     * 不隶属于线程池的管理
     *
     * @param commands String[]
     * @param timeout Long
     * @return int
     * @throws Exception
     */
    public static int executeCmdIndependent(String[] commands, Long timeout) throws Exception{

        // Same flow as executeCmd, but bash runs as a login shell (-l) and output is read on a new
        // daemon thread instead of the pool, so it is never refused for lack of pool threads. The
        // daemon flag keeps a stuck reader from holding the JVM open.
        lastFailureDiagnosis = "";
        if(commands == null || commands.length == 0){
            throw new IllegalArgumentException();
        }
        StringBuilder commandLine = new StringBuilder();
        for (int i = 0; i < commands.length; i++) {
            commandLine.append(commands[i]);
            if (i < commands.length - 1) {
                commandLine.append(" && ");
            }
        }

        debug("executeCmdIndependent : bash -l -c " + commandLine);
        ProcessBuilder pb = new ProcessBuilder("bash", "-l", "-c", commandLine.toString());
        pb.redirectErrorStream(true);
        // Started before the try block, so a start failure propagates without any cleanup step.
        Process process = pb.start();

        StringBuffer ret = new StringBuffer();
        FailureDigest failureDigest = new FailureDigest();
        ReadLine readLine = new ReadLine(process.getInputStream(), ret, true, failureDigest);
        Thread readThread = new Thread(readLine, "CmdIndependent-" + counter.getAndIncrement());
        readThread.setDaemon(true);
        readThread.start();

        long begin = System.currentTimeMillis();
        boolean timedOut = false;
        try {
            if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                timedOut = true;
                System.out.println("executeCmdIndependent timeout timeoutMs=" + timeout + " command=bash -l -c " + commandLine);
                throw new TimeoutException("command timeout " + timeout + "ms");
            }
            // Unlike waitForReadFuture, an interrupt during this wait propagates as
            // InterruptedException.
            waitForReadThread(readThread);
            int exit = process.exitValue();
            if (exit == 0) {
                debug("executeCmdIndependent done, times = " + (System.currentTimeMillis() - begin) / 1000 + "s");
            } else {
                lastFailureDiagnosis = failureDigest.summary();
                System.out.println("executeCmdIndependent failed exitCode=" + exit + " command=bash -l -c " + commandLine);
            }
            return exit;
        } finally {
            cleanupProcess(process, timedOut, "executeCmdIndependent");
            if (timedOut) {
                readLine.setFlag(false);
                waitForReadThread(readThread);
            }
        }

    }

    /**
     * A process that has already exited is left alone. A live process after a timeout gets the
     * full tree shutdown. A live process otherwise, for example after an exception, gets only
     * destroy() on bash itself, with no wait.
     */
    private static void cleanupProcess(Process process, boolean timedOut, String label) {
        if (process == null || !process.isAlive()) {
            return;
        }
        if (timedOut) {
            terminateProcessTree(process, label);
            return;
        }
        process.destroy();
    }

    /**
     * Without a PID, only the bash process is stopped. With one, the PID tree is gathered once,
     * all of it gets TERM, and the code waits for the root to exit. Whatever kill -0 still reports
     * alive then gets KILL, and the root is force-destroyed if it survives. Both waits watch only
     * the root, so descendants may still be exiting when the alive check runs.
     */
    private static void terminateProcessTree(Process process, String label) {
        Long rootPid = findProcessId(process);
        if (rootPid == null) {
            System.out.println(label + " timeout，无法获取进程 PID，仅终止外层进程");
            destroyAndWait(process);
            return;
        }

        // A snapshot: processes spawned after this call are not signalled.
        List<Long> processTree = collectProcessTree(rootPid);
        System.out.println(label + " timeout，终止进程树 rootPid=" + rootPid + ", processes=" + processTree.size());
        sendSignal(processTree, "TERM");
        waitForProcessExit(process, PROCESS_TERM_WAIT_MS);

        List<Long> alive = filterAlive(processTree);
        if (!alive.isEmpty()) {
            System.out.println(label + " timeout，TERM 后仍有进程存活，强制 KILL: " + alive);
            sendSignal(alive, "KILL");
            waitForProcessExit(process, PROCESS_KILL_WAIT_MS);
        }

        if (process.isAlive()) {
            process.destroyForcibly();
        }
    }

    /**
     * Fallback when no PID is known: a polite destroy, then a forced one if the process outlives
     * PROCESS_TERM_WAIT_MS.
     */
    private static void destroyAndWait(Process process) {
        process.destroy();
        waitForProcessExit(process, PROCESS_TERM_WAIT_MS);
        if (process.isAlive()) {
            process.destroyForcibly();
            waitForProcessExit(process, PROCESS_KILL_WAIT_MS);
        }
    }

    /**
     * Restores the interrupt flag instead of throwing, so cleanup continues and later blocking
     * calls still see the interrupt.
     */
    private static void waitForProcessExit(Process process, long waitMs) {
        try {
            process.waitFor(waitMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * First looks up Process.pid() by reflection. If that fails or returns a non-number, it reads
     * a declared field named pid from the runtime Process class. A failure in that second step
     * returns null.
     */
    private static Long findProcessId(Process process) {
        try {
            Method pidMethod = Process.class.getMethod("pid");
            Object value = pidMethod.invoke(process);
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
        } catch (Exception ignored) {
            // 没有 Process.pid 时，继续尝试内部字段。
        }

        try {
            Field pidField = process.getClass().getDeclaredField("pid");
            pidField.setAccessible(true);
            Object value = pidField.get(process);
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    /**
     * The walk adds every descendant before its parent, and the reversal puts the root first.
     * Example: bash 100 with child 200, whose child is 300, collects [300, 200, 100] and returns
     * [100, 200, 300].
     */
    private static List<Long> collectProcessTree(Long rootPid) {
        Set<Long> visited = new HashSet<Long>();
        List<Long> result = new ArrayList<Long>();
        collectProcessTree(rootPid, visited, result);
        Collections.reverse(result);
        return result;
    }

    private static void collectProcessTree(Long pid, Set<Long> visited, List<Long> result) {
        // The visited set stops a PID from being walked twice and prevents cycles.
        if (pid == null || !visited.add(pid)) {
            return;
        }
        for (Long childPid : findChildPids(pid)) {
            collectProcessTree(childPid, visited, result);
        }
        result.add(pid);
    }

    /**
     * pgrep -P lists direct children. An empty result, from no children or from pgrep failing,
     * falls back to parsing ps output, so leaf processes are queried twice.
     */
    private static List<Long> findChildPids(Long parentPid) {
        List<Long> childPids = runPidListCommand("pgrep", "-P", String.valueOf(parentPid));
        if (!childPids.isEmpty()) {
            return childPids;
        }
        return runPsChildPidCommand(parentPid);
    }

    /**
     * The pid= and ppid= options print two unlabeled columns. A row whose second column equals the
     * parent PID contributes its first column. A parse error returns whatever was collected before
     * it.
     */
    private static List<Long> runPsChildPidCommand(Long parentPid) {
        List<Long> result = new ArrayList<Long>();
        Process process = null;
        try {
            process = new ProcessBuilder("ps", "-o", "pid=", "-o", "ppid=").start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 2 && String.valueOf(parentPid).equals(parts[1])) {
                    result.add(Long.parseLong(parts[0]));
                }
            }
            reader.close();
            process.waitFor(2, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            return result;
        } finally {
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
        return result;
    }

    /**
     * Each non-blank line is parsed as a PID, and a non-numeric line ends parsing with what was
     * collected so far. The output is read to the end before the 2 s wait, so that limit applies
     * only after output ends.
     */
    private static List<Long> runPidListCommand(String... command) {
        List<Long> result = new ArrayList<Long>();
        Process process = null;
        try {
            process = new ProcessBuilder(command).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                String value = line.trim();
                if (value.length() > 0) {
                    result.add(Long.parseLong(value));
                }
            }
            reader.close();
            process.waitFor(2, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            return result;
        } finally {
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
        return result;
    }

    private static List<Long> filterAlive(List<Long> pids) {
        List<Long> alive = new ArrayList<Long>();
        for (Long pid : pids) {
            if (pid != null && isPidAlive(pid)) {
                alive.add(pid);
            }
        }
        return alive;
    }

    /**
     * kill -0 delivers no signal and only tests whether the PID can be signalled; exit code 0
     * counts as alive. A timeout or an error counts as not alive.
     */
    private static boolean isPidAlive(Long pid) {
        Process process = null;
        try {
            process = new ProcessBuilder("kill", "-0", String.valueOf(pid)).start();
            return process.waitFor(2, TimeUnit.SECONDS) && process.exitValue() == 0;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * One kill call carries every PID: [100, 200] with TERM runs "kill -TERM 100 200". Null PIDs
     * are skipped, and if none remain the size stays 2 and nothing runs. Failures are ignored.
     */
    private static void sendSignal(List<Long> pids, String signal) {
        if (pids == null || pids.isEmpty()) {
            return;
        }
        List<String> command = new ArrayList<String>();
        command.add("kill");
        command.add("-" + signal);
        for (Long pid : pids) {
            if (pid != null) {
                command.add(String.valueOf(pid));
            }
        }
        if (command.size() <= 2) {
            return;
        }

        Process process = null;
        try {
            process = new ProcessBuilder(command).start();
            process.waitFor(2, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            return;
        } finally {
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * Waits at most 5 s and only logs if the reader is still running; the daemon thread is then
     * left to finish on its own.
     */
    private static void waitForReadThread(Thread readThread) throws InterruptedException {
        if (readThread == null) {
            return;
        }
        readThread.join(5000);
        if (readThread.isAlive()) {
            System.out.println("ReadLine 线程 5s 内未结束，继续等待输出可能已截断");
        }
    }

    /**
     * A timeout, an interrupt and an exception from the reader are all swallowed, so the caller
     * always goes on to read the exit code.
     */
    private static void waitForReadFuture(Future readLineFuture) {
        if (readLineFuture == null) {
            return;
        }
        try {
            readLineFuture.get(5, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // 输出读取线程的异常不影响命令结果。
        }
    }

    /**
     * Returns an empty string after success, after a timeout, or after a failure in which no
     * diagnostic lines were captured.
     */
    public static String getLastFailureDiagnosis() {
        return lastFailureDiagnosis;
    }

    /**
     * super.jacoco.log.full is reread for every line, so either it or LogOptions.VERBOSE turns
     * this filter off.
     */
    private static boolean shouldSuppressLine(String line) {
        if (LogOptions.VERBOSE || Boolean.getBoolean("super.jacoco.log.full")) {
            return false;
        }
        return line.startsWith("Progress ")
            || line.startsWith("Downloading from ")
            || line.startsWith("Downloaded from ")
            || THREAD_EXECUTION_LINE.matcher(line).matches();
    }

    /**
     * Important lines are never counted as repeats, however often they occur.
     */
    private static boolean shouldSuppressRepeatedLine(String line) {
        if (LogOptions.VERBOSE || Boolean.getBoolean("super.jacoco.log.full") || REPEAT_LOG_LIMIT < 0) {
            return false;
        }
        if (line == null || line.length() == 0) {
            return false;
        }
        return !isImportantDiagnosticLine(line);
    }

    private static boolean isImportantDiagnosticLine(String line) {
        return line.startsWith("[ERROR]")
            || line.startsWith("[WARNING]")
            || line.indexOf("BUILD FAILURE") >= 0
            || line.indexOf("COMPILATION ERROR") >= 0
            || line.indexOf("Failed to execute goal") >= 0
            || line.indexOf("Exception") >= 0
            || line.indexOf("Caused by:") >= 0
            || line.indexOf("No space left on device") >= 0;
    }

    /**
     * Checks run from the most specific pattern to the most general. Maven-tagged lines are keyed
     * verbatim, so only exact repeats of them collapse; other lines have ids and numbers masked.
     * Example: "Processed 12345 rows" and "Processed 67890 rows" both become "Processed <num>
     * rows".
     */
    private static String normalizeRepeatedLine(String line) {
        if (JAVA_STACK_FRAME.matcher(line).matches()) {
            return "<java-stack-frame>";
        }
        if (THREAD_EXECUTION_LINE.matcher(line).matches()) {
            return "<thread-execution>";
        }

        Matcher matcher = SERVER_TIMESTAMP_LINE.matcher(line);
        if (matcher.matches()) {
            return "<app-timestamp:" + matcher.group(1) + ">";
        }

        matcher = APP_LOG_LINE.matcher(line);
        if (matcher.matches()) {
            return "<app-log:" + matcher.group(1) + ":" + matcher.group(2) + ":"
                + normalizeDynamicContent(matcher.group(3)) + ">";
        }

        if (isMavenLine(line)) {
            return line;
        }

        return normalizeDynamicContent(line);
    }

    private static boolean isMavenLine(String line) {
        return line.startsWith("[INFO]") || line.startsWith("[WARNING]") || line.startsWith("[ERROR]");
    }

    /**
     * Order matters: UUIDs are masked before the number rules can break up their digit groups.
     * Example: "orderId=42 took 1500" becomes "orderId=<num> took <num>".
     */
    private static String normalizeDynamicContent(String line) {
        String normalized = UUID_TOKEN.matcher(line).replaceAll("<uuid>");
        normalized = OBJECT_IDENTITY.matcher(normalized).replaceAll("@<id>");
        normalized = HASH_CODE.matcher(normalized).replaceAll("hashCode:<num>");
        normalized = DYNAMIC_KEY_VALUE_NUMBER.matcher(normalized).replaceAll("$1=<num>");
        return LONG_NUMBER.matcher(normalized).replaceAll("<num>");
    }

    /**
     * Builds the suffix for the heartbeat notice and omits any count that is zero.
     */
    private static String compactSuppressedLineCount(long noisyCount, long duplicateCount) {
        StringBuilder builder = new StringBuilder();
        if (noisyCount > 0) {
            builder.append("，已省略下载进度/低价值子进程日志 ").append(noisyCount).append(" 行");
        }
        if (duplicateCount > 0) {
            builder.append("，已省略重复日志 ").append(duplicateCount).append(" 行");
        }
        return builder.toString();
    }

    private static void printHeartbeat(long noisyCount, long duplicateCount) {
        System.out.println("[CMD] 命令仍在运行" + compactSuppressedLineCount(noisyCount, duplicateCount) + "，" + verboseHint());
    }

    private static String verboseHint() {
        return "如需完整子进程输出，启动 jar 时添加 -Dsuper.jacoco.log.verbose=true";
    }

    /**
     * Example with the default 2000: a 2500-character line prints its first 2000 characters plus a
     * marker showing length=2500.
     */
    private static String formatOutputLine(String line) {
        if (Boolean.getBoolean("super.jacoco.log.full")) {
            return line;
        }
        if (line == null || line.length() <= MAX_LOG_LINE_LENGTH) {
            return line;
        }
        int maxLength = Math.max(MAX_LOG_LINE_LENGTH, 0);
        return line.substring(0, maxLength) + "... [truncated, length=" + line.length()
            + ", use -Dsuper.jacoco.log.full=true to print full line]";
    }

    private static void debug(String message) {
        // Fixed at class load from super.jacoco.log.debug.
        if (DEBUG_LOG) {
            System.out.println(message);
        }
    }
}
