/*
 * Drives GlobalCpuPool through system properties and checks what it hands to Maven and Surefire.
 * When enabled, the pool creates a directory holding a JVM wrapper script and slot lock files. The
 * wrapper takes a slot with flock before it starts the real JVM, and closing the pool removes the
 * directory. The host needs the flock command.
 */
package com.weltetor.basetech.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GlobalCpuPoolTest {

    /**
     * System properties are shared by the whole JVM, so each test clears them so that the next
     * test sees the disabled default.
     */
    @AfterEach
    void clearProperties() {
        System.clearProperty(GlobalCpuPool.ENABLED_PROPERTY);
        System.clearProperty(GlobalCpuPool.SIZE_PROPERTY);
    }

    @Test
    void enabledPoolRunsTheJvmThroughAFlockSlot() throws Exception {
        System.setProperty(GlobalCpuPool.ENABLED_PROPERTY, "true");
        System.setProperty(GlobalCpuPool.SIZE_PROPERTY, "1");
        Path wrapper;
        Path directory;
        try (GlobalCpuPool pool = GlobalCpuPool.create()) {
            assertTrue(pool.isEnabled());
            // The wrapper path is the text after "wrapper=" and runs to the end of the summary.
            wrapper = Paths.get(pool.summary().substring(pool.summary().indexOf("wrapper=") + "wrapper=".length()));
            assertTrue(Files.isExecutable(wrapper));
            // The lock files sit beside the wrapper's parent directory, which is why the code goes
            // up two levels.
            directory = wrapper.getParent().getParent();
            assertEquals("", pool.mavenReactorArgs());
            assertEquals("-DforkCount=1 -DreuseForks=false -Djvm='" + wrapper + "' ", pool.surefireArgs("false"));

            // With the only slot held, the wrapper waits; once it is free, the real JVM runs.
            String lock = directory.resolve("slot-0.lock").toString();
            Process holder = new ProcessBuilder("flock", lock, "sleep", "2").start();
            // The non-blocking flock succeeds until the background holder really owns the lock, so
            // the wrapper below is only started once the slot is taken.
            while (new ProcessBuilder("flock", "-n", lock, "true").start().waitFor() == 0) {
                Thread.sleep(20);
            }
            Process java = new ProcessBuilder(wrapper.toString(), "-version").start();
            // If the wrapper had not waited for the slot, "java -version" would already have
            // exited within 300 ms.
            assertFalse(java.waitFor(300, TimeUnit.MILLISECONDS));
            holder.waitFor();
            assertTrue(java.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, java.exitValue());
        }
        // Closing the pool must delete the whole slot directory, wrapper included.
        assertFalse(Files.exists(directory));
    }

    @Test
    void disabledPoolGivesNoArguments() {
        GlobalCpuPool pool = GlobalCpuPool.create();
        assertFalse(pool.isEnabled());
        assertEquals("", pool.mavenReactorArgs());
        assertEquals("", pool.surefireArgs("true"));
        // With no property set, the pool is disabled and says so in its summary.
        assertEquals("disabled reason=property-disabled", pool.summary());
        pool.close();
    }

    @Test
    void poolSizeAndReactorThreads() {
        // The test fixes only these pairs: 3 CPUs give 3, 5 give 4 and 8 give 6.
        assertEquals(3, GlobalCpuPool.automaticPoolSize(3));
        assertEquals(4, GlobalCpuPool.automaticPoolSize(5));
        assertEquals(6, GlobalCpuPool.automaticPoolSize(8));
        // A requested size of "0" is raised to 1, and text that is not a number falls back to the
        // automatic size, 6 for 8 CPUs.
        assertEquals(1, GlobalCpuPool.resolvePoolSize(8, "0"));
        assertEquals(6, GlobalCpuPool.resolvePoolSize(8, "many"));
        // Six slots give two module threads, written with a leading space so the flag can be
        // appended directly.
        assertEquals(" -T 2", GlobalCpuPool.buildMavenReactorArgs(GlobalCpuPool.defaultModuleThreads(6)));
        // The value goes inside single quotes, and each embedded quote becomes '"'"' to close, add
        // and reopen the quoting.
        assertEquals("'it'\"'\"'s'", GlobalCpuPool.shellQuote("it's"));
    }
}
