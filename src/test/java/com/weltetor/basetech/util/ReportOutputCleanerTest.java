/*
 * Prunes a report output directory down to the files needed to view it. It keeps HTML, JSON, CSS,
 * JS, source maps, images and jacoco.xml, removes everything else, drops directories left empty,
 * and never deletes the root itself.
 */
package com.weltetor.basetech.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportOutputCleanerTest {

    @TempDir
    File root;

    @Test
    void keepsRenderableFilesAndJacocoXmlOnly() throws Exception {
        // Suffixes are compared without case (data.JSON), and ".js.map" is kept.
        String[] kept = {"index.html", "data.JSON", "jacoco.xml", "res/report.css", "res/sort.js", "res/a.gif",
                "res/b.png", "res/c.svg", "res/d.ico", "res/e.js.map"};
        // Only jacoco.xml is kept among XML files, so other.xml goes.
        String[] deleted = {"jacoco.exec", "other.xml", "res/readme.txt", "classes/com/a/Foo.class"};
        for (String path : kept) {
            TestFiles.write(root, path, "x");
        }
        for (String path : deleted) {
            TestFiles.write(root, path, "x");
        }
        new ReportOutputCleaner().keepRenderableFilesOnly(root.getPath());
        for (String path : kept) {
            assertTrue(new File(root, path).isFile(), path);
        }
        for (String path : deleted) {
            assertFalse(new File(root, path).exists(), path);
        }
        // The classes tree is emptied and then removed, not left as empty directories.
        assertFalse(new File(root, "classes").exists());
    }

    @Test
    void neverDeletesTheRootAndIgnoresAMissingPath() throws Exception {
        TestFiles.write(root, "jacoco.exec", "x");
        new ReportOutputCleaner().keepRenderableFilesOnly(root.getPath());
        assertTrue(root.isDirectory());
        // The root is emptied but stays a directory.
        assertEquals(0, root.list().length);
        // A path that does not exist is ignored without an exception.
        new ReportOutputCleaner().keepRenderableFilesOnly(new File(root, "missing").getPath());
    }
}
