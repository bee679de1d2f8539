/*
 * Prunes a report directory tree, keeping only files whose lower-cased name ends in one of the
 * kept extensions or is exactly jacoco.xml. Everything else is deleted depth-first, and
 * directories left empty are then removed, but the base directory itself is never deleted.
 * keepRenderableFilesOnly creates one CleanStats, threads it through the recursive clean, and
 * prints its totals at the end.
 */
package com.weltetor.basetech.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 输出报告清理器。
 * <p>
 * 只保留可被渲染的报告资源（HTML/JSON/CSS/JS/图片等）和 jacoco.xml，删除其它文件，删除后再递归清理空目录。
 */
public class ReportOutputCleaner {

    /**
     * Matched with endsWith against the lower-cased name, so REPORT.JSON and app.min.js are kept
     * while report.html.bak is deleted.
     */
    private static final Set<String> KEEP_EXTENSIONS = new HashSet<String>(Arrays.asList(
            ".html", ".json", ".css", ".js", ".gif", ".png", ".svg", ".ico", ".map"
    ));

    public void keepRenderableFilesOnly(String reportBasePath) {
        File root = new File(reportBasePath);
        // A missing path or a regular file returns silently, with no stats line printed.
        if (!root.isDirectory()) {
            return;
        }
        CleanStats stats = new CleanStats();
        clean(root, root, stats);
        System.out.println("[REPORT-CLEAN] 输出报告清理完成：deletedFiles=" + stats.deletedFiles
                + ", deletedDirs=" + stats.deletedDirs
                + ", failed=" + stats.failed);
    }

    /**
     * The return value tells whether this node was removed; the recursive call inside the loop
     * ignores it.
     */
    private boolean clean(File root, File file, CleanStats stats) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isFile()) {
            if (shouldKeep(file)) {
                return false;
            }
            delete(file, stats, true);
            return true;
        }

        // A null listing skips recursion, and isDirectoryEmpty treats that same null as empty, so
        // deletion is still attempted and any IOException is counted in failed.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                clean(root, child, stats);
            }
        }
        // Checked after the children are processed, so a directory emptied in this pass is removed
        // in the same pass; the root comparison keeps the base directory even when it ends up
        // empty.
        if (!file.equals(root) && isDirectoryEmpty(file)) {
            delete(file, stats, false);
            return true;
        }
        return false;
    }

    private boolean shouldKeep(File file) {
        String name = file.getName().toLowerCase();
        // 只保留可被平台渲染的文件；XML 只保留 Jacoco 数据文件 jacoco.xml。
        if ("jacoco.xml".equals(name)) {
            return true;
        }
        for (String extension : KEEP_EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private boolean isDirectoryEmpty(File dir) {
        File[] children = dir.listFiles();
        return children == null || children.length == 0;
    }

    /**
     * Counts by kind once deleteIfExists returns without throwing; an IOException, such as on a
     * directory that still has entries, only bumps failed and is printed only when
     * LogOptions.VERBOSE is set.
     */
    private void delete(File file, CleanStats stats, boolean regularFile) {
        try {
            Files.deleteIfExists(file.toPath());
            if (regularFile) {
                stats.deletedFiles++;
            } else {
                stats.deletedDirs++;
            }
        } catch (IOException e) {
            stats.failed++;
            if (LogOptions.VERBOSE) {
                System.out.println("[REPORT-CLEAN] 删除失败：" + file.getAbsolutePath() + "，原因=" + e.getMessage());
            }
        }
    }

    private static class CleanStats {
        private int deletedFiles;
        private int deletedDirs;
        private int failed;
    }
}
