/*
 * Finds the person responsible for a test class by mapping its class name to a source file under
 * the module's test directories and asking Git who wrote most of its non-blank lines at HEAD. open
 * decides once whether a repository with a HEAD is usable; without one, every file resolves to
 * unknown. resolve strips nested-class suffixes, locates the source (exact package path first,
 * then a unique simple-name match), and resolveSource blames it, falling back to the newest commit
 * touching that path. Three caches avoid repeated lookups, walks and blames, while counters feed
 * summary; close releases the repository after the last resolve.
 */
package com.weltetor.basetech.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.blame.BlameResult;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * 基于用例源码文件的 Git blame，为报告中的用例补充维护责任人。
 * <p>
 * 类级责任人解析：优先找到 src/test 下的源码，再用 HEAD blame 结果中行数最多的作者作为主责任人；
 * blame 无结果时退回到该文件最近一次提交的作者，仍无法解析时降级为未识别。
 */
final class TestOwnerResolver implements AutoCloseable {

    /**
     * Searched with roots in the outer loop and extensions in the inner one, so
     * src/test/java/a/B.java wins over src/test/kotlin/a/B.kt.
     */
    private static final String[] SOURCE_ROOTS = new String[]{
            "src/test/java",
            "src/test/kotlin",
            "src/test/groovy",
            "src/test/scala"
    };

    private static final String[] SOURCE_EXTENSIONS = new String[]{
            ".java",
            ".kt",
            ".groovy",
            ".scala"
    };

    private final File projectRoot;
    private final Git git;
    /**
     * Null together with git whenever open found no usable repository; resolveSource checks both
     * before blaming.
     */
    private final ObjectId head;
    /**
     * Keyed by canonical module path, a newline and the normalized class name; unknown results are
     * stored too, so failed lookups are not repeated.
     */
    private final Map<String, OwnerInfo> ownerCache = new HashMap<String, OwnerInfo>();
    /**
     * Values may be null for classes with no source; locateTestSource tests containsKey, so a
     * cached miss still short-circuits.
     */
    private final Map<String, File> sourceCache = new HashMap<String, File>();
    /**
     * Keyed by repository-relative path, so outer and nested classes sharing one file are blamed
     * once.
     */
    private final Map<String, OwnerInfo> fileOwnerCache = new HashMap<String, OwnerInfo>();
    /**
     * uniqueClasses counts cache misses in resolve and equals matchedClasses plus classes with no
     * source; unresolvedClasses also includes matched classes whose owner stayed unknown.
     */
    private int uniqueClasses;
    private int matchedClasses;
    private int blamedFiles;
    private int unresolvedClasses;

    private TestOwnerResolver(File projectRoot, Git git, ObjectId head) {
        this.projectRoot = projectRoot;
        this.git = git;
        this.head = head;
    }

    static TestOwnerResolver open(File projectRoot) {
        // Only a .git entry directly under projectRoot enables Git; otherwise the resolver runs
        // without a repository.
        if (projectRoot == null || !projectRoot.isDirectory() || !new File(projectRoot, ".git").exists()) {
            return new TestOwnerResolver(projectRoot, null, null);
        }
        try {
            Git git = Git.open(projectRoot);
            ObjectId head = git.getRepository().resolve("HEAD");
            // A repository with no commits has no HEAD; the handle is closed here because close()
            // only sees the git field, which will be null.
            if (head == null) {
                git.close();
                return new TestOwnerResolver(projectRoot, null, null);
            }
            return new TestOwnerResolver(projectRoot, git, head);
        } catch (Exception e) {
            System.out.println("[SUREFIRE-OWNER] Git 仓库打开失败，责任人将显示未识别：" + e.getMessage());
            return new TestOwnerResolver(projectRoot, null, null);
        }
    }

    /**
     * Nested classes collapse to their outer class, so com.a.FooTest$Inner and com.a.FooTest share
     * one cache entry.
     */
    OwnerInfo resolve(File moduleDirectory, String className) {
        String normalizedClass = normalizeClassName(className);
        String cacheKey = canonicalPath(moduleDirectory) + "\n" + normalizedClass;
        OwnerInfo cached = ownerCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        uniqueClasses++;
        File source = locateTestSource(moduleDirectory, normalizedClass);
        OwnerInfo owner;
        if (source == null) {
            unresolvedClasses++;
            owner = OwnerInfo.unknown("");
        } else {
            matchedClasses++;
            owner = resolveSource(source);
            if (!owner.isKnown()) {
                unresolvedClasses++;
            }
        }
        ownerCache.put(cacheKey, owner);
        return owner;
    }

    private OwnerInfo resolveSource(File source) {
        // Empty when the file lies outside projectRoot or canonicalization fails; such files stay
        // unknown and are cached under the empty key.
        String relativePath = repositoryPath(source);
        OwnerInfo cached = fileOwnerCache.get(relativePath);
        if (cached != null) {
            return cached;
        }
        if (git == null || head == null || relativePath.length() == 0) {
            OwnerInfo unknown = OwnerInfo.unknown(relativePath);
            fileOwnerCache.put(relativePath, unknown);
            return unknown;
        }

        OwnerInfo owner = OwnerInfo.unknown(relativePath);
        try {
            BlameResult blame = git.blame()
                    .setStartCommit(head)
                    .setFilePath(relativePath)
                    .call();
            // Counts successful blame calls only, not cache hits or failures.
            blamedFiles++;
            owner = primaryBlameOwner(blame, relativePath);
            // Blame gives no owner when every line is blank, has neither author nor commit, or the
            // winner has an empty name and email; the newest commit touching the path is tried
            // next.
            if (!owner.isKnown()) {
                owner = latestCommitOwner(relativePath);
            }
        } catch (Exception e) {
            System.out.println("[SUREFIRE-OWNER] Git blame 失败：" + relativePath + "，原因=" + e.getMessage());
            owner = latestCommitOwner(relativePath);
        }
        fileOwnerCache.put(relativePath, owner);
        return owner;
    }

    /**
     * Tallies non-blank lines per author identity, then returns the author with the most lines.
     */
    private OwnerInfo primaryBlameOwner(BlameResult blame, String relativePath) {
        if (blame == null || blame.getResultContents() == null) {
            return OwnerInfo.unknown(relativePath);
        }
        Map<String, OwnerAccumulator> owners = new LinkedHashMap<String, OwnerAccumulator>();
        int lines = blame.getResultContents().size();
        for (int i = 0; i < lines; i++) {
            String lineText = blame.getResultContents().getString(i);
            if (lineText.trim().length() == 0) {
                continue;
            }
            PersonIdent author = blame.getSourceAuthor(i);
            RevCommit commit = blame.getSourceCommit(i);
            if (author == null && commit == null) {
                continue;
            }
            String name = author == null ? "" : safe(author.getName());
            String email = author == null ? "" : safe(author.getEmailAddress());
            // Name and email together form the identity, so one name used with two emails counts
            // as two authors.
            String identity = name + "\n" + email;
            OwnerAccumulator accumulator = owners.get(identity);
            if (accumulator == null) {
                accumulator = new OwnerAccumulator(name, email);
                owners.put(identity, accumulator);
            }
            accumulator.lines++;
            // A missing date counts as time 0; the >= lets a later line with an equal time replace
            // commitId, and only a non-null commit does so.
            long authorTime = author == null || author.getWhen() == null ? 0L : author.getWhen().getTime();
            if (authorTime >= accumulator.latestAuthorTime) {
                accumulator.latestAuthorTime = authorTime;
                accumulator.commitId = commit == null ? accumulator.commitId : safe(commit.getName());
            }
        }
        if (owners.isEmpty()) {
            return OwnerInfo.unknown(relativePath);
        }
        List<OwnerAccumulator> sorted = new ArrayList<OwnerAccumulator>(owners.values());
        // Most lines first, then ascending name and email as deterministic tie-breakers: Alice and
        // Bob with 10 lines each give Alice.
        Collections.sort(sorted, new Comparator<OwnerAccumulator>() {
            @Override
            public int compare(OwnerAccumulator left, OwnerAccumulator right) {
                int byLines = Integer.compare(right.lines, left.lines);
                if (byLines != 0) {
                    return byLines;
                }
                int byName = left.name.compareTo(right.name);
                if (byName != 0) {
                    return byName;
                }
                return left.email.compareTo(right.email);
            }
        });
        OwnerAccumulator primary = sorted.get(0);
        // The commit is the one behind the winner's most recently authored line; OwnerInfo marks
        // the result unknown if both name and email are empty.
        return new OwnerInfo(primary.name, primary.email, primary.commitId, relativePath, primary.lines, true);
    }

    private OwnerInfo latestCommitOwner(String relativePath) {
        if (git == null) {
            return OwnerInfo.unknown(relativePath);
        }
        try {
            // Only the newest commit touching the path is read, and its author is returned with
            // ownedLines 0.
            Iterator<RevCommit> iterator = git.log().addPath(relativePath).setMaxCount(1).call().iterator();
            if (iterator.hasNext()) {
                RevCommit commit = iterator.next();
                PersonIdent author = commit.getAuthorIdent();
                return new OwnerInfo(
                        author == null ? "" : safe(author.getName()),
                        author == null ? "" : safe(author.getEmailAddress()),
                        safe(commit.getName()),
                        relativePath,
                        0,
                        true
                );
            }
        } catch (Exception e) {
            System.out.println("[SUREFIRE-OWNER] Git 最近提交查询失败：" + relativePath + "，原因=" + e.getMessage());
        }
        return OwnerInfo.unknown(relativePath);
    }

    private File locateTestSource(File moduleDirectory, String className) {
        if (moduleDirectory == null || !moduleDirectory.isDirectory()) {
            return null;
        }
        String normalizedClass = normalizeClassName(className);
        String cacheKey = canonicalPath(moduleDirectory) + "\n" + normalizedClass;
        if (sourceCache.containsKey(cacheKey)) {
            return sourceCache.get(cacheKey);
        }

        // com.a.FooTest becomes com/a/FooTest with the platform separator, then each root and
        // extension is tried.
        String relativeClassPath = normalizedClass.replace('.', File.separatorChar);
        for (String root : SOURCE_ROOTS) {
            for (String ext : SOURCE_EXTENSIONS) {
                File source = new File(moduleDirectory, root + File.separator + relativeClassPath + ext);
                if (source.isFile()) {
                    sourceCache.put(cacheKey, source);
                    return source;
                }
            }
        }
        // The fallback result is cached even when null, so a failed or ambiguous walk is not
        // repeated for this key.
        File fallback = findBySimpleName(moduleDirectory, simpleClassName(normalizedClass));
        sourceCache.put(cacheKey, fallback);
        return fallback;
    }

    private File findBySimpleName(File moduleDirectory, String simpleClassName) {
        File srcTest = new File(moduleDirectory, "src/test");
        if (!srcTest.isDirectory() || simpleClassName.length() == 0) {
            return null;
        }
        // 仅当简单类名唯一匹配一个源码文件时才采用
        try (Stream<Path> walk = Files.walk(srcTest.toPath())) {
            // Names must match exactly and case-sensitively; limit(2) stops as soon as a second
            // match proves ambiguity, so two FooTest.java files in different packages yield null.
            List<File> candidates = walk
                    .filter(Files::isRegularFile)
                    .map(Path::toFile)
                    .filter(file -> matchesSourceName(file.getName(), simpleClassName))
                    .limit(2)
                    .collect(Collectors.toList());
            return candidates.size() == 1 ? candidates.get(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean matchesSourceName(String fileName, String simpleClassName) {
        for (String ext : SOURCE_EXTENSIONS) {
            if ((simpleClassName + ext).equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    private String repositoryPath(File source) {
        if (projectRoot == null || source == null) {
            return "";
        }
        try {
            Path root = projectRoot.getCanonicalFile().toPath();
            Path file = source.getCanonicalFile().toPath();
            // Both paths are canonical before the prefix test, and the result uses forward
            // slashes, as JGit paths require.
            if (!file.startsWith(root)) {
                return "";
            }
            return root.relativize(file).toString().replace(File.separatorChar, '/');
        } catch (Exception e) {
            return "";
        }
    }

    private static String normalizeClassName(String className) {
        String normalized = safe(className).trim();
        int nested = normalized.indexOf('$');
        // A $ at index 0 is left in place, since cutting there would leave an empty name.
        if (nested > 0) {
            normalized = normalized.substring(0, nested);
        }
        return normalized;
    }

    private static String simpleClassName(String className) {
        int dot = className.lastIndexOf('.');
        return dot < 0 ? className : className.substring(dot + 1);
    }

    private static String canonicalPath(File file) {
        if (file == null) {
            return "";
        }
        try {
            return file.getCanonicalPath();
        } catch (Exception e) {
            // Falls back to the absolute path so cache keys stay non-empty for a non-null file.
            return file.getAbsolutePath();
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * A negative duration is clamped to 0.
     */
    String summary(long durationMs) {
        return "uniqueClasses=" + uniqueClasses
                + ", matchedClasses=" + matchedClasses
                + ", blamedFiles=" + blamedFiles
                + ", unresolved=" + unresolvedClasses
                + ", durationMs=" + Math.max(0L, durationMs);
    }

    @Override
    public void close() {
        if (git != null) {
            git.close();
        }
    }

    /**
     * Immutable result shared by both owner caches; null strings are stored as empty.
     */
    static final class OwnerInfo {
        private final String name;
        private final String email;
        private final String commitId;
        private final String sourcePath;
        private final int ownedLines;
        private final boolean known;

        private OwnerInfo(String name, String email, String commitId, String sourcePath, int ownedLines, boolean known) {
            this.name = safe(name);
            this.email = safe(email);
            this.commitId = safe(commitId);
            this.sourcePath = safe(sourcePath);
            this.ownedLines = ownedLines;
            // Known only when requested and at least one of name or email is non-empty.
            this.known = known && (this.name.length() > 0 || this.email.length() > 0);
        }

        static OwnerInfo unknown(String sourcePath) {
            return new OwnerInfo("", "", "", sourcePath, 0, false);
        }

        boolean isKnown() {
            return known;
        }

        String displayName() {
            if (name.length() > 0) {
                return name;
            }
            if (email.length() > 0) {
                return email;
            }
            // Both name and email are empty, so the placeholder label is shown.
            return "未识别";
        }

        String getEmail() {
            return email;
        }

        String getShortCommitId() {
            // Shortens a 40-character commit hash to its first 12 characters; shorter or empty ids
            // come back unchanged.
            return commitId.length() <= 12 ? commitId : commitId.substring(0, 12);
        }

        String getSourcePath() {
            return sourcePath;
        }

        int getOwnedLines() {
            return ownedLines;
        }

        /**
         * Same name, newline, email format as the accumulator keys in primaryBlameOwner.
         */
        String identity() {
            return name + "\n" + email;
        }
    }

    /**
     * Per-author tally used only within a single primaryBlameOwner call.
     */
    private static final class OwnerAccumulator {
        private final String name;
        private final String email;
        private int lines;
        private long latestAuthorTime;
        private String commitId = "";

        private OwnerAccumulator(String name, String email) {
            this.name = name;
            this.email = email;
        }
    }
}
