/*
 * Computes line and branch coverage restricted to the Java lines that differ between a base and a
 * current checkout, using a JaCoCo HTML report directory and its jacoco.xml. calculateReport first
 * diffs every src/main/java file of the two trees to get changed line numbers, attaches git blame
 * for those lines, then for each changed file reads the current source, looks up its .java.html
 * page for per-line states and its class page for method start lines, and merges in branch
 * counters from the XML index. Counts are added at the same time to the shared
 * DiffLineCoverageStats, to each FileCoverage and to the MethodCoverage that holds the line. The
 * nested result types expose getters only; their counters are written directly by the outer class,
 * which Java allows for private members of nested classes.
 */
package com.weltetor.basetech.util;

import com.weltetor.basetech.entity.CoverageReportEntity;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.blame.BlameResult;
import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DiffLineCoverageCalculator {
    /**
     * One parser instance per calculator; parse is called once per calculateReport with the
     * jacoco.xml beside the report file.
     */
    private final JacocoXmlBranchCoverageParser branchCoverageParser = new JacocoXmlBranchCoverageParser();

    /**
     * Runs the full report build and keeps only the aggregate counters, so the per-line and
     * per-method detail is built and then dropped.
     */
    public DiffLineCoverageStats calculate(CoverageReportEntity coverageReport) throws IOException {
        return calculateReport(coverageReport).getStats();
    }

    /**
     * The report file is only used to locate its parent directory, which must exist; every other
     * lookup (jacoco.xml, .java.html pages, class pages) is made under that directory.
     */
    public DiffLineCoverageReport calculateReport(CoverageReportEntity coverageReport) throws IOException {
        File reportFile = new File(coverageReport.getReportFile());
        File reportRoot = reportFile.getParentFile();
        if (reportRoot == null || !reportRoot.exists()) {
            throw new IOException("报告目录不存在: " + coverageReport.getReportFile());
        }

        // Changed files are collected before any report parsing, so a missing git checkout or
        // unreadable source fails here with an IOException rather than after partial work.
        Map<String, ChangedFile> changedFiles = collectChangedFiles(
                coverageReport.getBaseLocalPath(),
                coverageReport.getNowLocalPath(),
                coverageReport.getSubModule()
        );
        JacocoXmlBranchCoverageParser.BranchCoverageIndex branchCoverageIndex;
        // A missing or unreadable jacoco.xml does not abort the report: line coverage still comes
        // from the HTML pages and branch figures fall back to an index that reports itself
        // unavailable.
        try {
            branchCoverageIndex = branchCoverageParser.parse(new File(reportRoot, "jacoco.xml"));
        } catch (IOException e) {
            System.out.println("[DIFF-LINE] JaCoCo XML 分支数据不可用: " + e.getMessage());
            branchCoverageIndex = JacocoXmlBranchCoverageParser.BranchCoverageIndex.unavailable();
        }

        DiffLineCoverageReport report = new DiffLineCoverageReport();
        List<String> projectExcludes = ProjectJacocoExcludeResolver.resolve(coverageReport.getNowLocalPath());
        List<String> requestExcludes = JacocoExcludeUtil.splitExcludes(coverageReport.getExcludes());
        // Insertion order is kept and duplicates collapse, so a pattern given both by the project
        // and by the request appears once, in the project's position.
        LinkedHashSet<String> effectiveExcludes = new LinkedHashSet<String>();
        effectiveExcludes.addAll(projectExcludes);
        effectiveExcludes.addAll(requestExcludes);
        List<JacocoExcludeUtil.ExcludeMatcher> excludeMatchers = JacocoExcludeUtil.buildMatchers(effectiveExcludes);
        report.getProjectJacocoExcludes().addAll(projectExcludes);
        report.getRequestJacocoExcludes().addAll(requestExcludes);
        report.getEffectiveJacocoExcludes().addAll(effectiveExcludes);
        // diffFiles counts files with at least one changed line in the current tree; deleted files
        // are not in the map, so they are never counted.
        report.getStats().diffFiles = changedFiles.size();
        for (ChangedFile changedFile : changedFiles.values()) {
            // The exclude test uses the slash-separated internal name such as com/x/Foo, not the
            // source path.
            boolean branchExcluded = JacocoExcludeUtil.matchesAny(excludeMatchers, changedFile.internalClassName);
            report.getFiles().add(buildFileCoverage(reportRoot, changedFile, report.getStats(), branchCoverageIndex, branchExcluded));
        }
        // Branch data is reported as available overall only when the XML index loaded and every
        // non-excluded changed file found its source entry in it; a single unmatched file turns
        // the overall branch percentage into N/A.
        report.getStats().branchDataAvailable = branchCoverageIndex.isAvailable() && report.getStats().unmatchedBranchSourceFiles == 0;
        // Sorting must follow the loop because FileCoverage.compareTo reads missedLines, which are
        // only final once each file is built.
        Collections.sort(report.getFiles());
        return report;
    }

    /**
     * Builds one file's entry and adds to stats in the same pass. Without a matching .java.html
     * page only the changed lines are listed, as UNMATCHED, and no line totals are counted; with a
     * page, changed lines plus three lines of context on each side are listed and changed lines
     * are counted as covered, missed or ignored.
     */
    private FileCoverage buildFileCoverage(File reportRoot,
                                           ChangedFile changedFile,
                                           DiffLineCoverageStats stats,
                                           JacocoXmlBranchCoverageParser.BranchCoverageIndex branchCoverageIndex,
                                           boolean branchExcluded) throws IOException {
        FileCoverage fileCoverage = new FileCoverage(changedFile.internalClassName, changedFile.sourcePath);
        // Bytes that are not valid UTF-8 are read as U+FFFD, so a file in another encoding does not
        // abort the whole report.
        List<String> sourceLines = IOUtils.readLines(new StringReader(
                new String(Files.readAllBytes(changedFile.nowFile.toPath()), StandardCharsets.UTF_8)));
        // Excluded files skip the index lookup, so their branch counters are always ZERO; the
        // module hint narrows the lookup when several modules hold a class of the same name.
        JacocoXmlBranchCoverageParser.SourceBranchCoverage branchSource = branchExcluded ? null
                : branchCoverageIndex.findSource(moduleHint(changedFile.sourcePath), changedFile.internalClassName);
        fileCoverage.branchExcluded = branchExcluded;
        // An excluded file is marked as having branch data so it does not count as unmatched and
        // does not switch off the overall branch figure, even though it contributes no branches.
        fileCoverage.branchDataAvailable = branchExcluded || (branchCoverageIndex.isAvailable() && branchSource != null);
        // Each changed file lands in exactly one of the three branch buckets, so excluded +
        // matched + unmatched equals diffFiles.
        if (branchExcluded) {
            stats.excludedBranchSourceFiles++;
        } else if (fileCoverage.branchDataAvailable) {
            stats.matchedBranchSourceFiles++;
        } else {
            stats.unmatchedBranchSourceFiles++;
        }

        File sourceReport = findSourceReport(reportRoot, changedFile.internalClassName);
        if (sourceReport == null) {
            stats.unmatchedSourceFiles++;
            // Branch counters are still added for unmatched files, so branch totals can include
            // files whose lines add nothing to totalLines.
            for (Integer lineNo : changedFile.lineNumbers) {
                JacocoXmlBranchCoverageParser.BranchCounter branches = branchCounter(branchSource, lineNo);
                addBranchCoverage(stats, fileCoverage, branches);
                fileCoverage.addLine(lineNo, sourceLine(sourceLines, lineNo), LineState.UNMATCHED, true,
                        changedFile.gitLineInfos.get(lineNo), branches, fileCoverage.branchDataAvailable);
            }
            return fileCoverage;
        }

        stats.matchedSourceFiles++;
        fileCoverage.matchedSourceReport = true;
        SourceLineCoverage sourceCoverage = parseSourceLineCoverage(sourceReport);
        List<MethodCoverage> methods = parseMethodCoverages(reportRoot, changedFile.internalClassName);
        // The display set is ordered, so lines reach addLine in ascending order with context and
        // changed lines interleaved.
        Set<Integer> displayLines = buildDisplayLines(changedFile.lineNumbers, sourceLines.size());
        for (Integer lineNo : displayLines) {
            boolean changed = changedFile.lineNumbers.contains(lineNo);
            LineState lineState = LineState.CONTEXT;
            JacocoXmlBranchCoverageParser.BranchCounter branches = changed ? branchCounter(branchSource, lineNo)
                    : JacocoXmlBranchCoverageParser.BranchCounter.ZERO;
            if (changed) {
                // A line the HTML page gave no coverage class to is absent from the map and yields
                // null, which falls to the NON_EXECUTABLE branch below.
                lineState = sourceCoverage.lineStates.get(lineNo);
                if (lineState == LineState.COVERED) {
                    stats.coveredLines++;
                    stats.totalLines++;
                    fileCoverage.coveredLines++;
                    fileCoverage.totalLines++;
                } else if (lineState == LineState.MISSED) {
                    stats.missedLines++;
                    stats.totalLines++;
                    fileCoverage.missedLines++;
                    fileCoverage.totalLines++;
                } else {
                    lineState = LineState.NON_EXECUTABLE;
                    stats.ignoredLines++;
                    fileCoverage.ignoredLines++;
                }
                addBranchCoverage(stats, fileCoverage, branches);
                // Lines before the first method start, or any line when no class page was found,
                // have no method and only count at file level.
                MethodCoverage methodCoverage = findMethodCoverage(methods, lineNo);
                if (methodCoverage != null) {
                    methodCoverage.addChangedLine(lineNo, lineState, branches, fileCoverage.branchDataAvailable);
                }
            }
            // Context lines carry no blame and ZERO branches, and are marked as having no branch
            // data whatever the file's status.
            fileCoverage.addLine(lineNo, sourceLine(sourceLines, lineNo), lineState, changed,
                    changed ? changedFile.gitLineInfos.get(lineNo) : null, branches, changed && fileCoverage.branchDataAvailable);
        }
        // Only methods touched by at least one changed line are kept, in start-line order from
        // parseMethodCoverages.
        for (MethodCoverage method : methods) {
            if (method.changedLineCount > 0) {
                fileCoverage.methods.add(method);
            }
        }
        return fileCoverage;
    }

    /**
     * Falls back to ZERO when the file has no branch source, whether from exclusion or a failed
     * lookup, so callers never handle null.
     */
    private JacocoXmlBranchCoverageParser.BranchCounter branchCounter(
            JacocoXmlBranchCoverageParser.SourceBranchCoverage branchSource,
            int lineNo) {
        return branchSource == null
                ? JacocoXmlBranchCoverageParser.BranchCounter.ZERO
                : branchSource.getLine(lineNo);
    }

    /**
     * Adds the same counter to both the report-wide and per-file totals so the two stay
     * consistent; method totals are added separately in MethodCoverage.addChangedLine.
     */
    private void addBranchCoverage(DiffLineCoverageStats stats,
                                   FileCoverage fileCoverage,
                                   JacocoXmlBranchCoverageParser.BranchCounter branches) {
        stats.coveredBranches += branches.getCovered();
        stats.missedBranches += branches.getMissed();
        stats.totalBranches += branches.getTotal();
        fileCoverage.coveredBranches += branches.getCovered();
        fileCoverage.missedBranches += branches.getMissed();
        fileCoverage.totalBranches += branches.getTotal();
    }

    /**
     * Returns the directory name directly above /src/main/java/. For example
     * "svc/api/src/main/java/com/x/Foo.java" gives "api", while "src/main/java/com/x/Foo.java" has
     * no slash before src and gives an empty hint.
     */
    private String moduleHint(String sourcePath) {
        if (sourcePath == null) {
            return "";
        }
        final String marker = "/src/main/java/";
        int idx = sourcePath.indexOf(marker);
        if (idx < 0) {
            return "";
        }
        String modulePath = sourcePath.substring(0, idx);
        int slash = modulePath.lastIndexOf('/');
        return slash < 0 ? modulePath : modulePath.substring(slash + 1);
    }

    /**
     * Linear scan over methods sorted by start line; the first range that contains the line wins.
     */
    private MethodCoverage findMethodCoverage(List<MethodCoverage> methods, int lineNo) {
        for (MethodCoverage method : methods) {
            if (lineNo >= method.startLine && lineNo <= method.endLine) {
                return method;
            }
        }
        return null;
    }

    private Set<Integer> buildDisplayLines(Set<Integer> changedLines, int sourceLineCount) {
        Set<Integer> displayLines = new TreeSet<Integer>();
        for (Integer lineNo : changedLines) {
            int start = Math.max(1, lineNo - 3);
            int end = Math.min(sourceLineCount, lineNo + 3);
            for (int i = start; i <= end; i++) {
                displayLines.add(i);
            }
        }
        return displayLines;
    }

    /**
     * Line numbers are 1-based; an out-of-range number yields an empty string rather than an
     * exception.
     */
    private String sourceLine(List<String> sourceLines, int lineNo) {
        int idx = lineNo - 1;
        if (idx >= 0 && idx < sourceLines.size()) {
            return sourceLines.get(idx);
        }
        return "";
    }

    /**
     * Keys from both trees are joined so every path is considered once, in sorted order. Paths
     * present only in the base tree are skipped because there is no current file to report on, and
     * files whose diff is empty are dropped.
     */
    private Map<String, ChangedFile> collectChangedFiles(String baseRoot, String nowRoot, String subModule) throws IOException {
        Map<String, File> baseFiles = collectMainJavaFiles(baseRoot);
        Map<String, File> nowFiles = collectMainJavaFiles(nowRoot);
        Set<String> allPaths = new TreeSet<String>();
        allPaths.addAll(baseFiles.keySet());
        allPaths.addAll(nowFiles.keySet());

        Map<String, ChangedFile> result = new HashMap<String, ChangedFile>();
        for (String relativePath : allPaths) {
            // The submodule filter is a plain substring test on the relative path, so "api" also
            // matches "gateway-api/...".
            if (subModule != null && subModule.length() > 0 && relativePath.indexOf(subModule) < 0) {
                continue;
            }
            File nowFile = nowFiles.get(relativePath);
            if (nowFile == null) {
                continue;
            }
            File baseFile = baseFiles.get(relativePath);
            Set<Integer> lineNumbers = collectChangedLineNumbers(baseFile, nowFile);
            if (lineNumbers.isEmpty()) {
                continue;
            }
            // The map is keyed by internal class name, so if two paths in different modules map to
            // the same name, the later path in sorted order replaces the earlier entry.
            String internalClassName = toInternalClassName(relativePath);
            result.put(internalClassName, new ChangedFile(internalClassName, relativePath, nowFile, lineNumbers));
        }
        // Blame runs only after all diffs are known, so the repository is opened once for the
        // whole set.
        attachBlameInfo(nowRoot, result.values());
        return result;
    }

    /**
     * Blame is best effort: a missing root, a missing .git entry, an unresolvable HEAD or any
     * failure leaves the lines without author data instead of failing the report.
     */
    private void attachBlameInfo(String nowRoot, Collection<ChangedFile> changedFiles) {
        if (nowRoot == null || nowRoot.length() == 0 || changedFiles == null || changedFiles.isEmpty()) {
            return;
        }
        File root = new File(nowRoot);
        File gitDir = new File(root, ".git");
        if (!gitDir.exists()) {
            return;
        }
        // The source paths are relative to nowRoot, so they serve as repository paths only when
        // nowRoot is the repository's top directory.
        try (Git git = Git.open(root)) {
            ObjectId head = git.getRepository().resolve("HEAD");
            if (head == null) {
                return;
            }
            for (ChangedFile changedFile : changedFiles) {
                attachFileBlameInfo(git, head, changedFile);
            }
        } catch (Exception e) {
            System.out.println("[DIFF-LINE] Git blame 信息采集失败：" + e.getMessage());
        }
    }

    /**
     * Failures are caught per file, so one file that cannot be blamed does not stop blame for the
     * rest.
     */
    private void attachFileBlameInfo(Git git, ObjectId head, ChangedFile changedFile) {
        try {
            BlameResult blame = git.blame()
                    .setStartCommit(head)
                    .setFilePath(changedFile.sourcePath)
                    .call();
            if (blame == null) {
                return;
            }
            for (Integer lineNo : changedFile.lineNumbers) {
                // Blame results are indexed from 0 while changed line numbers start at 1.
                int index = lineNo - 1;
                RevCommit commit = blame.getSourceCommit(index);
                PersonIdent author = blame.getSourceAuthor(index);
                // Lines where blame knows neither commit nor author get no entry, so the later
                // lookup returns null for them.
                if (commit == null && author == null) {
                    continue;
                }
                changedFile.gitLineInfos.put(lineNo, new GitLineInfo(commit, author));
            }
        } catch (Exception e) {
            System.out.println("[DIFF-LINE] Git blame 文件失败：" + changedFile.sourcePath + "，原因=" + e.getMessage());
        }
    }

    /**
     * Keys are paths relative to the root with forward slashes, which makes base and current trees
     * comparable on any OS. Only files under some src/main/java/ directory are kept, so test
     * sources and generated sources elsewhere are ignored.
     */
    private Map<String, File> collectMainJavaFiles(String rootPath) throws IOException {
        Map<String, File> files = new HashMap<String, File>();
        if (rootPath == null || rootPath.length() == 0) {
            return files;
        }
        Path root = Paths.get(rootPath);
        if (!Files.exists(root)) {
            return files;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            paths.filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".java"))
                    .forEach(path -> {
                        String relative = root.relativize(path).toString().replace(File.separatorChar, '/');
                        if (relative.indexOf("src/main/java/") >= 0) {
                            files.put(relative, path.toFile());
                        }
                    });
        }
        return files;
    }

    /**
     * Returns 1-based line numbers in the current file that were added or replaced. A file with no
     * base version counts every line as changed.
     */
    private Set<Integer> collectChangedLineNumbers(File baseFile, File nowFile) throws IOException {
        Set<Integer> result = new TreeSet<Integer>();
        RawText nowText = new RawText(nowFile);
        if (baseFile == null) {
            for (int i = 0; i < nowText.size(); i++) {
                result.add(i + 1);
            }
            return result;
        }
        RawText baseText = new RawText(baseFile);
        // The histogram diff compares whole lines with the default comparator, so whitespace
        // changes count as changes.
        EditList edits = DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM)
                .diff(RawTextComparator.DEFAULT, baseText, nowText);
        for (Edit edit : edits) {
            // Edit ranges on the B side are 0-based and end-exclusive; a pure deletion has an
            // empty B range and adds no line. For an edit with B range 4 to 6 the changed lines
            // are 5 and 6.
            for (int i = edit.getBeginB(); i < edit.getEndB(); i++) {
                result.add(i + 1);
            }
        }
        return result;
    }

    /**
     * Reads the per-line CSS classes from a JaCoCo source page, where each source line is a span
     * with id L followed by its number. Lines marked partly covered count as covered here, since
     * the partial part is reported through branches.
     */
    private SourceLineCoverage parseSourceLineCoverage(File sourceReport) throws IOException {
        Document doc = Jsoup.parse(sourceReport.getAbsoluteFile(), "UTF-8", "");
        SourceLineCoverage sourceCoverage = new SourceLineCoverage();
        // The attribute selector matches any span whose id starts with L; parseLineId filters out
        // ids that are not L followed by digits.
        for (Element line : doc.select("span[id^=L]")) {
            int lineNo = parseLineId(line.id());
            if (lineNo <= 0) {
                continue;
            }
            Set<String> classes = line.classNames();
            if (classes.contains("fc") || classes.contains("pc")) {
                sourceCoverage.lineStates.put(lineNo, LineState.COVERED);
            } else if (classes.contains("nc")) {
                sourceCoverage.lineStates.put(lineNo, LineState.MISSED);
            }
        }
        return sourceCoverage;
    }

    /**
     * Method starts come from the links on the class page whose href ends in an anchor like #L42.
     * Each method is assumed to end one line before the next method starts, and the last one runs
     * to the end of the file. With starts 10 and 25, the ranges are 10 to 24 and 25 to the last
     * line.
     */
    private List<MethodCoverage> parseMethodCoverages(File reportRoot, String className) throws IOException {
        File classReport = findClassReport(reportRoot, className);
        List<MethodCoverage> methods = new ArrayList<MethodCoverage>();
        if (classReport == null) {
            return methods;
        }
        Document doc = Jsoup.parse(classReport.getAbsoluteFile(), "UTF-8", "");
        Elements links = doc.select("a.el_method");
        for (Element link : links) {
            int startLine = parseLineHref(link.attr("href"));
            if (startLine <= 0) {
                continue;
            }
            methods.add(new MethodCoverage(link.text(), startLine));
        }
        // Sorting must come before the end-line pass, which relies on neighbours in start order.
        Collections.sort(methods);
        for (int i = 0; i < methods.size(); i++) {
            MethodCoverage method = methods.get(i);
            if (i < methods.size() - 1) {
                // When two methods share a start line the earlier one gets an end below its start,
                // so findMethodCoverage never picks it and the later one takes those lines.
                method.endLine = methods.get(i + 1).startLine - 1;
            } else {
                method.endLine = Integer.MAX_VALUE;
            }
        }
        return methods;
    }

    /**
     * Takes the digits after the first "#L"; for "Foo.java.html#L42" it returns 42. A missing
     * anchor or a non-numeric tail gives 0, which callers skip.
     */
    private int parseLineHref(String href) {
        if (href == null) {
            return 0;
        }
        int idx = href.indexOf("#L");
        if (idx < 0) {
            return 0;
        }
        try {
            return Integer.parseInt(href.substring(idx + 2).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the number in ids like "L17", or 0 when the id has another shape.
     */
    private int parseLineId(String id) {
        if (id == null || !id.startsWith("L")) {
            return 0;
        }
        try {
            return Integer.parseInt(id.substring(1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * JaCoCo names a source page after the source file, for example Foo.java.html.
     */
    private File findSourceReport(File reportRoot, String className) {
        return findReportFile(reportRoot, className, ".java.html");
    }

    /**
     * The class page has the class's simple name with only .html, for example Foo.html.
     */
    private File findClassReport(File reportRoot, String className) {
        return findReportFile(reportRoot, className, ".html");
    }

    /**
     * Searches the whole report tree for the file name and prefers a hit whose parent directory is
     * named after the dotted package, as in the JaCoCo HTML layout. For "com/x/Foo" it looks for a
     * directory named "com.x"; when none matches, the first hit found is used, and listFiles order
     * is not defined.
     */
    private File findReportFile(File reportRoot, String className, String suffix) {
        String packageName = "";
        String simpleName = className;
        int idx = className.lastIndexOf('/');
        if (idx >= 0) {
            packageName = className.substring(0, idx).replace('/', '.');
            simpleName = className.substring(idx + 1);
        }
        List<File> candidates = new ArrayList<File>();
        collectSourceReportCandidates(reportRoot, simpleName + suffix, candidates);
        for (File candidate : candidates) {
            File parent = candidate.getParentFile();
            if (parent != null && packageName.equals(parent.getName())) {
                return candidate;
            }
        }
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    /**
     * Depth-first recursive walk that collects every file with exactly this name; unreadable
     * directories are skipped.
     */
    private void collectSourceReportCandidates(File dir, String fileName, List<File> result) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectSourceReportCandidates(child, fileName, result);
            } else if (fileName.equals(child.getName())) {
                result.add(child);
            }
        }
    }

    /**
     * Strips ".java" and everything up to and including "src/main/java/". For
     * "svc/src/main/java/com/x/Foo.java" the result is "com/x/Foo".
     */
    private String toInternalClassName(String relativePath) {
        String withoutExt = relativePath.substring(0, relativePath.length() - ".java".length());
        String marker = "src/main/java/";
        int idx = withoutExt.indexOf(marker);
        if (idx >= 0) {
            return withoutExt.substring(idx + marker.length());
        }
        return withoutExt;
    }

    /**
     * COVERED, MISSED and NON_EXECUTABLE apply to changed lines with a source page; UNMATCHED to
     * changed lines without one; CONTEXT to neighbouring unchanged lines shown for reading.
     */
    public enum LineState {
        COVERED,
        MISSED,
        NON_EXECUTABLE,
        UNMATCHED,
        CONTEXT
    }

    /**
     * The exclude lists are filled once in calculateReport and the effective list keeps project
     * patterns first.
     */
    public static class DiffLineCoverageReport {
        private final DiffLineCoverageStats stats = new DiffLineCoverageStats();
        private final List<FileCoverage> files = new ArrayList<FileCoverage>();
        private final List<String> projectJacocoExcludes = new ArrayList<String>();
        private final List<String> requestJacocoExcludes = new ArrayList<String>();
        private final List<String> effectiveJacocoExcludes = new ArrayList<String>();

        public DiffLineCoverageStats getStats() {
            return stats;
        }

        public List<FileCoverage> getFiles() {
            return files;
        }

        public List<String> getProjectJacocoExcludes() {
            return projectJacocoExcludes;
        }

        public List<String> getRequestJacocoExcludes() {
            return requestJacocoExcludes;
        }

        public List<String> getEffectiveJacocoExcludes() {
            return effectiveJacocoExcludes;
        }
    }

    /**
     * Counters written directly by the outer class while files are built; totalLines is always
     * coveredLines plus missedLines, and ignoredLines are kept out of it.
     */
    public static class DiffLineCoverageStats {
        private int coveredLines;
        private int missedLines;
        private int totalLines;
        private int ignoredLines;
        private int coveredBranches;
        private int missedBranches;
        private int totalBranches;
        private int diffFiles;
        private int matchedSourceFiles;
        private int unmatchedSourceFiles;
        private int matchedBranchSourceFiles;
        private int unmatchedBranchSourceFiles;
        private int excludedBranchSourceFiles;
        /**
         * Set only after all files are processed, so it reads false until calculateReport
         * finishes.
         */
        private boolean branchDataAvailable;

        public int getCoveredLines() {
            return coveredLines;
        }

        public int getMissedLines() {
            return missedLines;
        }

        public int getTotalLines() {
            return totalLines;
        }

        public int getIgnoredLines() {
            return ignoredLines;
        }

        public int getCoveredBranches() {
            return coveredBranches;
        }

        public int getMissedBranches() {
            return missedBranches;
        }

        public int getTotalBranches() {
            return totalBranches;
        }

        public int getDiffFiles() {
            return diffFiles;
        }

        public int getMatchedSourceFiles() {
            return matchedSourceFiles;
        }

        public int getUnmatchedSourceFiles() {
            return unmatchedSourceFiles;
        }

        /**
         * True when no changed line was executable and every changed file had a source page;
         * unmatched files keep it false because their lines were never classified.
         */
        public boolean hasNoExecutableChangedLines() {
            return totalLines == 0 && unmatchedSourceFiles == 0;
        }

        public int getMatchedBranchSourceFiles() {
            return matchedBranchSourceFiles;
        }

        public int getUnmatchedBranchSourceFiles() {
            return unmatchedBranchSourceFiles;
        }

        public int getExcludedBranchSourceFiles() {
            return excludedBranchSourceFiles;
        }

        public boolean isBranchDataAvailable() {
            return branchDataAvailable;
        }

        /**
         * Uses Locale.US so the decimal mark is always a dot; 3 covered of 8 gives "37.50%".
         */
        public String formatCoverage() {
            if (totalLines <= 0) {
                return "N/A";
            }
            return String.format(Locale.US, "%.2f%%", coveredLines * 100D / totalLines);
        }

        public String formatBranchCoverage() {
            return DiffLineCoverageCalculator.formatBranchCoverage(branchDataAvailable, coveredBranches, totalBranches);
        }
    }

    /**
     * Shared by report, file and method formatting; N/A appears both when branch data is missing
     * and when there are no branches to count.
     */
    private static String formatBranchCoverage(boolean available, int covered, int total) {
        if (!available || total <= 0) {
            return "N/A";
        }
        return String.format(Locale.US, "%.2f%%", covered * 100D / total);
    }

    /**
     * Holds the listed lines in display order and only the methods touched by a changed line.
     */
    public static class FileCoverage implements Comparable<FileCoverage> {
        private final String internalClassName;
        /**
         * Path relative to the scanned root, with forward slashes, as used by the diff and blame
         * steps.
         */
        private final String sourcePath;
        private final List<LineCoverage> lines = new ArrayList<LineCoverage>();
        private final List<MethodCoverage> methods = new ArrayList<MethodCoverage>();
        private int coveredLines;
        private int missedLines;
        private int totalLines;
        private int ignoredLines;
        private int coveredBranches;
        private int missedBranches;
        private int totalBranches;
        /**
         * True when a .java.html page was found; when false the lines are all UNMATCHED and no
         * context is listed.
         */
        private boolean matchedSourceReport;
        private boolean branchDataAvailable;
        private boolean branchExcluded;

        private FileCoverage(String internalClassName, String sourcePath) {
            this.internalClassName = internalClassName;
            this.sourcePath = sourcePath;
        }

        /**
         * Stores the branch counter as separate covered and missed counts; the line's total is
         * derived from them.
         */
        private void addLine(int lineNo, String source, LineState state, boolean changed, GitLineInfo gitInfo,
                             JacocoXmlBranchCoverageParser.BranchCounter branches, boolean lineBranchDataAvailable) {
            lines.add(new LineCoverage(lineNo, source, state, changed, gitInfo, branches.getCovered(),
                    branches.getMissed(), lineBranchDataAvailable));
        }

        public String getInternalClassName() {
            return internalClassName;
        }

        public String getSourcePath() {
            return sourcePath;
        }

        public List<LineCoverage> getLines() {
            return lines;
        }

        public List<MethodCoverage> getMethods() {
            return methods;
        }

        public int getCoveredLines() {
            return coveredLines;
        }

        public int getMissedLines() {
            return missedLines;
        }

        public int getTotalLines() {
            return totalLines;
        }

        public int getIgnoredLines() {
            return ignoredLines;
        }

        public int getCoveredBranches() {
            return coveredBranches;
        }

        public int getMissedBranches() {
            return missedBranches;
        }

        public int getTotalBranches() {
            return totalBranches;
        }

        public boolean isMatchedSourceReport() {
            return matchedSourceReport;
        }

        public boolean isBranchDataAvailable() {
            return branchDataAvailable;
        }

        public boolean isBranchExcluded() {
            return branchExcluded;
        }

        public String formatCoverage() {
            if (totalLines <= 0) {
                return "N/A";
            }
            return String.format(Locale.US, "%.2f%%", coveredLines * 100D / totalLines);
        }

        public String formatBranchCoverage() {
            return DiffLineCoverageCalculator.formatBranchCoverage(branchDataAvailable, coveredBranches, totalBranches);
        }

        /**
         * Files with more missed changed lines come first, with ties broken by source path so the
         * order is stable.
         */
        @Override
        public int compareTo(FileCoverage other) {
            int missedCompare = Integer.compare(other.missedLines, missedLines);
            if (missedCompare != 0) {
                return missedCompare;
            }
            return sourcePath.compareTo(other.sourcePath);
        }
    }

    /**
     * Covers one method of a class page, from its start line to the line before the next method.
     */
    public static class MethodCoverage implements Comparable<MethodCoverage> {
        private final String name;
        private final int startLine;
        private int endLine;
        private int coveredLines;
        private int missedLines;
        private int totalLines;
        private int ignoredLines;
        private int coveredBranches;
        private int missedBranches;
        private int totalBranches;
        private boolean branchDataAvailable;
        /**
         * Used by buildFileCoverage to keep only methods that a changed line falls into.
         */
        private int changedLineCount;
        /**
         * Zero means no changed line yet; line numbers start at 1, so zero is never a real line.
         */
        private int firstChangedLine;

        private MethodCoverage(String name, int startLine) {
            this.name = name;
            this.startLine = startLine;
        }

        /**
         * Each call overwrites branchDataAvailable, but within one file every changed line passes
         * the same file-level value.
         */
        private void addChangedLine(int lineNo, LineState state,
                                    JacocoXmlBranchCoverageParser.BranchCounter branches,
                                    boolean lineBranchDataAvailable) {
            changedLineCount++;
            branchDataAvailable = lineBranchDataAvailable;
            if (firstChangedLine == 0 || lineNo < firstChangedLine) {
                firstChangedLine = lineNo;
            }
            if (state == LineState.COVERED) {
                coveredLines++;
                totalLines++;
            } else if (state == LineState.MISSED) {
                missedLines++;
                totalLines++;
            } else {
                ignoredLines++;
            }
            coveredBranches += branches.getCovered();
            missedBranches += branches.getMissed();
            totalBranches += branches.getTotal();
        }

        public String getName() {
            return name;
        }

        public int getStartLine() {
            return startLine;
        }

        public int getCoveredLines() {
            return coveredLines;
        }

        public int getMissedLines() {
            return missedLines;
        }

        public int getTotalLines() {
            return totalLines;
        }

        public int getIgnoredLines() {
            return ignoredLines;
        }

        public int getCoveredBranches() {
            return coveredBranches;
        }

        public int getMissedBranches() {
            return missedBranches;
        }

        public int getTotalBranches() {
            return totalBranches;
        }

        public boolean isBranchDataAvailable() {
            return branchDataAvailable;
        }

        /**
         * Falls back to the start line when no changed line has been recorded.
         */
        public int getFirstChangedLine() {
            return firstChangedLine > 0 ? firstChangedLine : startLine;
        }

        public String formatCoverage() {
            if (totalLines <= 0) {
                return "N/A";
            }
            return String.format(Locale.US, "%.2f%%", coveredLines * 100D / totalLines);
        }

        public String formatBranchCoverage() {
            return DiffLineCoverageCalculator.formatBranchCoverage(branchDataAvailable, coveredBranches, totalBranches);
        }

        @Override
        public int compareTo(MethodCoverage other) {
            return Integer.compare(startLine, other.startLine);
        }
    }

    /**
     * One listed line; branch counts are ZERO for context lines.
     */
    public static class LineCoverage {
        private final int lineNo;
        private final String source;
        private final LineState state;
        private final boolean changed;
        private final GitLineInfo gitInfo;
        private final int coveredBranches;
        private final int missedBranches;
        private final boolean branchDataAvailable;

        private LineCoverage(int lineNo, String source, LineState state, boolean changed, GitLineInfo gitInfo,
                             int coveredBranches, int missedBranches, boolean branchDataAvailable) {
            this.lineNo = lineNo;
            this.source = source;
            this.state = state;
            this.changed = changed;
            this.gitInfo = gitInfo;
            this.coveredBranches = coveredBranches;
            this.missedBranches = missedBranches;
            this.branchDataAvailable = branchDataAvailable;
        }

        public int getLineNo() {
            return lineNo;
        }

        public String getSource() {
            return source;
        }

        public LineState getState() {
            return state;
        }

        public boolean isChanged() {
            return changed;
        }

        public GitLineInfo getGitInfo() {
            return gitInfo;
        }

        public int getCoveredBranches() {
            return coveredBranches;
        }

        public int getMissedBranches() {
            return missedBranches;
        }

        public int getTotalBranches() {
            return coveredBranches + missedBranches;
        }

        public boolean isBranchDataAvailable() {
            return branchDataAvailable;
        }
    }

    /**
     * Missing commit or author yields empty strings and a time of 0 rather than null.
     */
    public static class GitLineInfo {
        private final String commitId;
        private final String authorName;
        private final String authorEmail;
        private final long authorTime;

        private GitLineInfo(RevCommit commit, PersonIdent author) {
            this.commitId = commit == null ? "" : commit.getName();
            this.authorName = author == null ? "" : author.getName();
            this.authorEmail = author == null ? "" : author.getEmailAddress();
            // Author time is milliseconds since the epoch as given by java.util.Date.getTime.
            this.authorTime = author == null || author.getWhen() == null ? 0L : author.getWhen().getTime();
        }

        public String getCommitId() {
            return commitId;
        }

        /**
         * Returns the first 12 characters of the commit id, or the whole id when it is 12
         * characters or shorter.
         */
        public String getShortCommitId() {
            if (commitId == null || commitId.length() <= 12) {
                return commitId == null ? "" : commitId;
            }
            return commitId.substring(0, 12);
        }

        public String getAuthorName() {
            return authorName;
        }

        public String getAuthorEmail() {
            return authorEmail;
        }

        public long getAuthorTime() {
            return authorTime;
        }
    }

    /**
     * Working record for a file with changes: its changed line numbers in ascending order and the
     * blame entries filled in later by attachFileBlameInfo.
     */
    private static class ChangedFile {
        private final String internalClassName;
        private final String sourcePath;
        private final File nowFile;
        private final Set<Integer> lineNumbers;
        private final Map<Integer, GitLineInfo> gitLineInfos = new HashMap<Integer, GitLineInfo>();

        private ChangedFile(String internalClassName, String sourcePath, File nowFile, Set<Integer> lineNumbers) {
            this.internalClassName = internalClassName;
            this.sourcePath = sourcePath;
            this.nowFile = nowFile;
            this.lineNumbers = lineNumbers;
        }
    }

    /**
     * Maps a 1-based line number to COVERED or MISSED; lines with no coverage class are absent.
     */
    private static class SourceLineCoverage {
        private final Map<Integer, LineState> lineStates = new HashMap<Integer, LineState>();
    }
}
