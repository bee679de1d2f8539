/*
 * Builds a CoverageReportEntity from positional arguments, hands it to
 * DiffLineCoverageCalculator.calculateReport, then prints the overall line, branch and file
 * counts, the exclude patterns in force and, per file, its changed lines. The request is filled
 * completely before the single calculateReport call, and everything printed afterwards is read
 * from that one report.
 */
import com.weltetor.basetech.entity.CoverageReportEntity;
import com.weltetor.basetech.util.DiffLineCoverageCalculator;
import com.weltetor.basetech.util.DiffLineCoverageCalculator.DiffLineCoverageReport;
import com.weltetor.basetech.util.DiffLineCoverageCalculator.DiffLineCoverageStats;
import com.weltetor.basetech.util.DiffLineCoverageCalculator.FileCoverage;
import com.weltetor.basetech.util.DiffLineCoverageCalculator.LineCoverage;

/**
 * Prints the coverage of the lines changed between two checkouts, from a JaCoCo HTML report of the
 * newer one (jacoco.xml beside index.html).
 * Arguments: baseCheckout nowCheckout path/to/index.html [subModule] [excludes]
 */
public class DiffLineCoverageExample {

    public static void main(String[] args) throws Exception {
        // Fewer than three arguments exits with status 2 before any request is built, since the
        // two checkouts and the report page are all required.
        if (args.length < 3) {
            System.out.println("usage: baseCheckout nowCheckout path/to/index.html [subModule] [excludes]");
            System.exit(2);
        }
        CoverageReportEntity request = new CoverageReportEntity();
        request.setBaseLocalPath(args[0]);
        request.setNowLocalPath(args[1]);
        request.setReportFile(args[2]);
        // Absent optional arguments stay null rather than empty strings; a fifth argument is only
        // read when a fourth is also given.
        request.setSubModule(args.length > 3 ? args[3] : null);
        request.setExcludes(args.length > 4 ? args[4] : null);

        DiffLineCoverageReport report = new DiffLineCoverageCalculator().calculateReport(request);
        DiffLineCoverageStats stats = report.getStats();
        System.out.println("line coverage   " + stats.formatCoverage() + " (" + stats.getCoveredLines() + "/"
                + stats.getTotalLines() + " covered, " + stats.getIgnoredLines() + " not executable)");
        System.out.println("branch coverage " + stats.formatBranchCoverage() + " (" + stats.getCoveredBranches() + "/"
                + stats.getTotalBranches() + " covered)");
        System.out.println("files " + stats.getDiffFiles() + " changed, " + stats.getMatchedSourceFiles() + " matched, "
                + stats.getUnmatchedSourceFiles() + " unmatched");
        // The effective excludes list project pom patterns and request patterns together, so this
        // line shows which rules actually removed branch data.
        System.out.println("excludes " + report.getEffectiveJacocoExcludes());
        for (FileCoverage file : report.getFiles()) {
            System.out.println();
            System.out.println(file.getSourcePath() + "  lines " + file.formatCoverage() + ", branches "
                    + file.formatBranchCoverage() + (file.isBranchExcluded() ? " (excluded)" : ""));
            for (LineCoverage line : file.getLines()) {
                // Context lines around a change are kept in the report but skipped here, so only
                // changed lines are printed.
                if (!line.isChanged()) {
                    continue;
                }
                // A line without git information prints an empty author column instead of failing.
                String author = line.getGitInfo() == null ? "" : line.getGitInfo().getAuthorName();
                System.out.println(String.format("  %5d %-14s branches %d/%d  %-12s %s", line.getLineNo(), line.getState(),
                        line.getCoveredBranches(), line.getTotalBranches(), author, line.getSource().trim()));
            }
        }
    }
}
