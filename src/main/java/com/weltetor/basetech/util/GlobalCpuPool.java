/*
 * Limits how many test JVMs forked by Maven Surefire run at once, using a bash wrapper that must
 * hold one of a fixed number of flock lock files before it starts the real java. create reads
 * system properties, checks that bash can find flock, and writes the wrapper into a fresh temp
 * directory. If any step is off or fails, it returns a disabled pool instead of throwing.
 * mavenReactorArgs and surefireArgs turn the pool into command-line fragments, which are empty
 * strings when disabled, so callers can append them unconditionally. close deletes the temp
 * directory with the lock files and wrapper.
 */
package com.weltetor.basetech.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

final class GlobalCpuPool implements AutoCloseable {

    /**
     * Read as system properties in create; a size that is not an integer falls back to the
     * automatic size, and moduleThreads and pollMs are raised to at least 1.
     */
    static final String ENABLED_PROPERTY = "super.jacoco.cpu.pool.enabled";
    static final String SIZE_PROPERTY = "super.jacoco.cpu.pool.size";
    static final String MODULE_THREADS_PROPERTY = "super.jacoco.cpu.pool.moduleThreads";
    static final String POLL_MS_PROPERTY = "super.jacoco.cpu.pool.pollMs";

    private static final long DEFAULT_POLL_MS = 50L;

    private final boolean enabled;
    private final int detectedProcessors;
    /**
     * Number of lock files, and so the most wrapped JVMs that can hold a slot together; a disabled
     * pool stores the processor count here but never emits it.
     */
    private final int slots;
    private final int moduleThreads;
    private final long pollMs;
    private final String sizingMode;
    /**
     * Null only in disabled pools; close treats a null directory as nothing to clean up, and
     * surefireArgs reads javaWrapper only when enabled.
     */
    private final Path poolDirectory;
    private final Path javaWrapper;
    /**
     * Empty for an enabled pool; otherwise one of property-disabled, flock-unavailable or
     * initialization-failed, shown by summary.
     */
    private final String disabledReason;

    private GlobalCpuPool(boolean enabled, int detectedProcessors, int slots, int moduleThreads, long pollMs,
                          String sizingMode, Path poolDirectory, Path javaWrapper, String disabledReason) {
        this.enabled = enabled;
        this.detectedProcessors = detectedProcessors;
        this.slots = slots;
        this.moduleThreads = moduleThreads;
        this.pollMs = pollMs;
        this.sizingMode = sizingMode;
        this.poolDirectory = poolDirectory;
        this.javaWrapper = javaWrapper;
        this.disabledReason = disabledReason;
    }

    static GlobalCpuPool create() {
        // Clamped to 1 so the sizing arithmetic and the disabled pool never see zero processors.
        final int availableProcessors = Math.max(1, Runtime.getRuntime().availableProcessors());
        if (!isRequested()) {
            return disabled("property-disabled", availableProcessors);
        }
        if (!isFlockAvailable()) {
            System.out.println("[CPU-POOL] 已请求全局 CPU 池，但运行机缺少 flock，回退到静态 Maven/Surefire 并行参数");
            return disabled("flock-unavailable", availableProcessors);
        }

        String configuredSize = System.getProperty(SIZE_PROPERTY);
        int slots = resolvePoolSize(availableProcessors, configuredSize);
        // Mode is fixed only when the property parses as an integer, so "0" reports fixed with 1
        // slot, while "abc" gets the automatic size and reports auto.
        String sizingMode = isInteger(configuredSize) ? "fixed" : "auto";
        int defaultModuleThreads = defaultModuleThreads(slots);
        int moduleThreads = positiveIntProperty(MODULE_THREADS_PROPERTY, defaultModuleThreads);
        // Module threads cannot exceed slots: size 1 with moduleThreads=4 yields 1, and
        // mavenReactorArgs then emits nothing.
        moduleThreads = Math.max(1, Math.min(slots, moduleThreads));
        long pollMs = positiveLongProperty(POLL_MS_PROPERTY, DEFAULT_POLL_MS);

        Path poolDirectory = null;
        try {
            // Each pool gets its own directory, so its lock files and wrapper are private to this
            // instance.
            poolDirectory = Files.createTempDirectory("super-jacoco-cpu-pool-");
            Path javaWrapper = javaWrapperPath(poolDirectory);
            Files.createDirectories(javaWrapper.getParent());
            // The wrapper execs the JVM running this code, found through java.home, rather than
            // whatever java is on PATH.
            String realJava = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
            Files.write(javaWrapper, buildWrapperScript(poolDirectory, realJava, slots, pollMs).getBytes(StandardCharsets.UTF_8));
            // setExecutable(true, true) sets owner-only execute; a false result is still accepted
            // if the file is already executable.
            if (!javaWrapper.toFile().setExecutable(true, true) && !javaWrapper.toFile().canExecute()) {
                throw new IOException("无法设置 JVM 包装器可执行权限: " + javaWrapper);
            }

            GlobalCpuPool pool = new GlobalCpuPool(
                    true,
                    availableProcessors,
                    slots,
                    moduleThreads,
                    pollMs,
                    sizingMode,
                    poolDirectory,
                    javaWrapper,
                    "");
            System.out.println("[CPU-POOL] " + pool.summary());
            return pool;
        } catch (IOException e) {
            // A partly built directory is removed here because the disabled pool returned below
            // has no directory for close to delete.
            if (poolDirectory != null) {
                FileUtils.deleteQuietly(poolDirectory.toFile());
            }
            System.out.println("[CPU-POOL] 初始化失败，回退到静态 Maven/Surefire 并行参数: " + e.getMessage());
            return disabled("initialization-failed", availableProcessors);
        }
    }

    static boolean isRequested() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; an
        // absent property or any other value keeps the pool off.
        return Boolean.getBoolean(ENABLED_PROPERTY);
    }

    private static GlobalCpuPool disabled(String reason, int availableProcessors) {
        // With no directory or wrapper, both argument builders return empty strings and close does
        // nothing.
        return new GlobalCpuPool(false, availableProcessors, availableProcessors, 1, DEFAULT_POLL_MS, "disabled", null, null, reason);
    }

    boolean isEnabled() {
        return enabled;
    }

    String mavenReactorArgs() {
        // The built string starts with a space, so it can be appended directly to an existing
        // command.
        return enabled ? buildMavenReactorArgs(moduleThreads) : "";
    }

    String surefireArgs(String reuseForks) {
        // reuseForks is passed through as given; null becomes the text "null" through
        // String.valueOf.
        return enabled ? buildSurefireArgs(slots, reuseForks, javaWrapper.toAbsolutePath().toString()) : "";
    }

    String summary() {
        if (!enabled) {
            return "disabled reason=" + disabledReason;
        }
        return "enabled slots=" + slots
                + ", mode=" + sizingMode
                + ", detectedC=" + detectedProcessors
                + ", moduleThreads=" + moduleThreads
                + ", pollMs=" + pollMs
                + ", wrapper=" + javaWrapper;
    }

    static int defaultModuleThreads(int slots) {
        // Reactor parallelism defaults to at most 2 modules: 1 slot gives 1, 6 slots give 2.
        return Math.max(1, Math.min(2, slots));
    }

    // Up to 4 processors use all of them; beyond that roughly three quarters, rounded up, but at least 4.
    static int automaticPoolSize(int availableProcessors) {
        int processors = Math.max(1, availableProcessors);
        if (processors <= 4) {
            return processors;
        }
        // Example: 8 processors give (24+3)/4 = 6 slots, 5 give 18/4 = 4, and 16 give 51/4 = 12.
        return Math.max(4, (processors * 3 + 3) / 4);
    }

    static int resolvePoolSize(int availableProcessors, String configuredSize) {
        int automaticSize = automaticPoolSize(availableProcessors);
        if (configuredSize == null || configuredSize.trim().isEmpty()) {
            return automaticSize;
        }
        try {
            // Zero or negative sizes are raised to 1.
            return Math.max(1, Integer.parseInt(configuredSize.trim()));
        } catch (NumberFormatException e) {
            System.out.println("[CPU-POOL] 忽略非法整数参数 " + SIZE_PROPERTY + "=" + configuredSize + "，使用自动值 " + automaticSize);
            return automaticSize;
        }
    }

    static Path javaWrapperPath(Path poolDirectory) {
        return poolDirectory.resolve("bin").resolve("java");
    }

    static String buildMavenReactorArgs(int moduleThreads) {
        // One thread adds no -T flag, so Maven builds modules one at a time; 3 gives " -T 3".
        return moduleThreads <= 1 ? "" : " -T " + moduleThreads;
    }

    static String buildSurefireArgs(int slots, String reuseForks, String javaWrapper) {
        // Each module's Surefire may start up to slots forks, and with -T several modules can fork
        // together; any fork beyond the free lock files waits inside the wrapper.
        return "-DforkCount=" + Math.max(1, slots)
                + " -DreuseForks=" + String.valueOf(reuseForks).trim()
                + " -Djvm=" + shellQuote(javaWrapper)
                + " ";
    }

    // The wrapper polls the slot lock files until flock grants one, then execs the real JVM while holding it.
    static String buildWrapperScript(Path poolDirectory, String realJava, int slots, long pollMs) {
        // Poll interval is at least 1 ms; 50 ms is written as POLL_SECONDS=0.050, and Locale.ROOT
        // keeps the dot decimal separator.
        double pollSeconds = Math.max(1L, pollMs) / 1000.0D;
        // exec replaces the shell without closing descriptor 9, so the flock stays held for the
        // JVM's whole life and is released when the process exits, freeing the slot. A failed
        // flock -n closes descriptor 9 before trying the next file. Each round scans from slot 0,
        // then sleeps before retrying.
        return "#!/usr/bin/env bash\n"
                + "set -u\n"
                + "REAL_JAVA=" + shellQuote(realJava) + "\n"
                + "POOL_DIR=" + shellQuote(poolDirectory.toAbsolutePath().toString()) + "\n"
                + "SLOTS=" + Math.max(1, slots) + "\n"
                + "POLL_SECONDS=" + String.format(Locale.ROOT, "%.3f", pollSeconds) + "\n"
                + "while true; do\n"
                + "  slot=0\n"
                + "  while [ \"$slot\" -lt \"$SLOTS\" ]; do\n"
                + "    lock_file=\"$POOL_DIR/slot-$slot.lock\"\n"
                + "    exec 9>\"$lock_file\"\n"
                + "    if flock -n 9; then\n"
                + "      exec \"$REAL_JAVA\" \"$@\"\n"
                + "    fi\n"
                + "    exec 9>&-\n"
                + "    slot=$((slot + 1))\n"
                + "  done\n"
                + "  sleep \"$POLL_SECONDS\"\n"
                + "done\n";
    }

    static String shellQuote(String value) {
        // A null value is quoted as an empty string.
        String safe = value == null ? "" : value;
        // Example: a'b becomes 'a'"'"'b', closing the single quote, adding a double-quoted
        // apostrophe, then reopening it.
        return "'" + safe.replace("'", "'\"'\"'") + "'";
    }

    private static boolean isInteger(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            Integer.parseInt(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The default is also clamped to 1, though the log line prints the unclamped default.
     */
    private static int positiveIntProperty(String name, int defaultValue) {
        String value = System.getProperty(name);
        if (value == null || value.trim().isEmpty()) {
            return Math.max(1, defaultValue);
        }
        try {
            return Math.max(1, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            System.out.println("[CPU-POOL] 忽略非法整数参数 " + name + "=" + value + "，使用默认值 " + defaultValue);
            return Math.max(1, defaultValue);
        }
    }

    private static long positiveLongProperty(String name, long defaultValue) {
        String value = System.getProperty(name);
        if (value == null || value.trim().isEmpty()) {
            return Math.max(1L, defaultValue);
        }
        try {
            return Math.max(1L, Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            System.out.println("[CPU-POOL] 忽略非法长整数参数 " + name + "=" + value + "，使用默认值 " + defaultValue);
            return Math.max(1L, defaultValue);
        }
    }

    private static boolean isFlockAvailable() {
        Process process = null;
        try {
            process = new ProcessBuilder("bash", "-c", "command -v flock >/dev/null 2>&1").start();
            // A probe still running after 2 seconds counts as flock missing; the finally block
            // then kills it.
            return process.waitFor(2L, TimeUnit.SECONDS) && process.exitValue() == 0;
        } catch (Exception e) {
            // Restores the interrupt flag so callers can still see the interruption after the
            // fallback.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return false;
        } finally {
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    @Override
    public void close() {
        if (poolDirectory == null) {
            return;
        }
        try {
            // Failure is only logged, so close never throws.
            FileUtils.deleteDirectory(poolDirectory.toFile());
        } catch (IOException e) {
            System.out.println("[CPU-POOL] 临时目录清理失败: " + poolDirectory + ", " + e.getMessage());
        }
    }
}
