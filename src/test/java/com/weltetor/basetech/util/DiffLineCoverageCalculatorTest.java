/*
 * Exercises DiffLineCoverageCalculator end to end on a small base checkout, a git repository for
 * the current checkout and a hand-written JaCoCo HTML and XML report. The setup fixes every number
 * the tests assert, and each test adjusts the shared request, deletes a report file or adds a
 * source file before one calculation. JUnit creates a new instance and a new temporary folder per
 * test, so these changes never leak between tests.
 */
package com.weltetor.basetech.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import com.weltetor.basetech.entity.CoverageReportEntity;
import com.weltetor.basetech.util.DiffLineCoverageCalculator.DiffLineCoverageReport;
import com.weltetor.basetech.util.DiffLineCoverageCalculator.DiffLineCoverageStats;
import com.weltetor.basetech.util.DiffLineCoverageCalculator.FileCoverage;
import com.weltetor.basetech.util.DiffLineCoverageCalculator.LineCoverage;
import com.weltetor.basetech.util.DiffLineCoverageCalculator.LineState;
import com.weltetor.basetech.util.DiffLineCoverageCalculator.MethodCoverage;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiffLineCoverageCalculatorTest {

    /**
     * Both paths lie under the "core" folder, which matches the "core" group in jacoco.xml.
     */
    private static final String FOO = "core/src/main/java/com/a/Foo.java";
    private static final String DTO = "core/src/main/java/com/a/dto/UserDto.java";

    @TempDir
    File tmp;

    private final CoverageReportEntity request = new CoverageReportEntity();

    /**
     * Base has Foo with 6 lines; now changes lines 4-7 of Foo (Alice) and adds UserDto, which the
     * project's pom excludes from JaCoCo. Report: Foo L4 partly covered with 1 of 2 branches, L5
     * covered, L7 missed; UserDto L2 covered.
     */
    @BeforeEach
    void checkoutsAndReport() throws Exception {
        // Base is a plain folder; only the current checkout is a git repository, which supplies
        // authors and commits.
        File base = new File(tmp, "base");
        File now = new File(tmp, "now");
        File report = new File(tmp, "report");
        String[] oldFoo = {"package com.a;", "public class Foo {", "    int bar(int x) {", "        return x;", "    }", "}"};
        TestFiles.write(base, FOO, oldFoo);
        try (Git git = Git.init().setDirectory(now).call()) {
            TestFiles.write(now, FOO, oldFoo);
            // Bob commits the old Foo first, so lines left unchanged later keep Bob's commit.
            TestFiles.commit(git, "Bob", "add Foo");
            TestFiles.write(now, FOO, "package com.a;", "public class Foo {", "    int bar(int x) {", "        if (x > 0) {",
                    "            return x;", "        }", "        return -x;", "    }", "}");
            // UserDto is new, so all three of its lines count as changed.
            TestFiles.write(now, DTO, "package com.a.dto;", "public class UserDto {", "}");
            TestFiles.write(now, "pom.xml", "<project><build><plugins><plugin>",
                    "<artifactId>jacoco-maven-plugin</artifactId>",
                    "<configuration><excludes><exclude>**/dto/*</exclude></excludes></configuration>",
                    "</plugin></plugins></build></project>");
            TestFiles.commit(git, "Alice", "branch in bar");
        }
        // index.html only fixes the report folder; the source pages and jacoco.xml sit beside it.
        TestFiles.write(report, "index.html", "<html></html>");
        TestFiles.write(report, "com.a/Foo.java.html", "<pre>", "<span class=\"pc bpc\" id=\"L4\">if</span>",
                "<span class=\"fc\" id=\"L5\">return x;</span>", "<span class=\"nc\" id=\"L7\">return -x;</span></pre>");
        // The class page links each method to its first line: Foo() at 2, bar(int) at 3.
        TestFiles.write(report, "com.a/Foo.html", "<a href=\"Foo.java.html#L2\" class=\"el_method\">Foo()</a>",
                "<a href=\"Foo.java.html#L3\" class=\"el_method\">bar(int)</a>");
        TestFiles.write(report, "com.a.dto/UserDto.java.html", "<span class=\"fc\" id=\"L2\">class</span>");
        // The DOCTYPE names report.dtd, which is absent, so parsing depends on the external DTD
        // not being loaded.
        TestFiles.write(report, "jacoco.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>",
                "<!DOCTYPE report PUBLIC \"-//JACOCO//DTD Report 1.1//EN\" \"report.dtd\">",
                "<report name=\"svc\"><group name=\"core\"><package name=\"com/a\"><sourcefile name=\"Foo.java\">",
                "<line nr=\"4\" mi=\"0\" ci=\"3\" mb=\"1\" cb=\"1\"/><line nr=\"7\" mi=\"2\" ci=\"0\" mb=\"0\" cb=\"0\"/>",
                "</sourcefile></package><package name=\"com/a/dto\"><sourcefile name=\"UserDto.java\">",
                "<line nr=\"2\" mi=\"0\" ci=\"3\" mb=\"0\" cb=\"2\"/></sourcefile></package></group></report>");
        // Sub-module and excludes stay null unless a test sets them.
        request.setBaseLocalPath(base.getPath());
        request.setNowLocalPath(now.getPath());
        request.setReportFile(new File(report, "index.html").getPath());
    }

    private FileCoverage file(DiffLineCoverageReport report, String sourcePath) {
        return report.getFiles().stream().filter(f -> f.getSourcePath().equals(sourcePath)).findFirst().get();
    }

    @Test
    void coverageOfTheChangedLines() throws Exception {
        DiffLineCoverageReport report = new DiffLineCoverageCalculator().calculateReport(request);
        DiffLineCoverageStats stats = report.getStats();
        // Foo and UserDto are the two changed files; pom.xml does not count.
        assertEquals(2, stats.getDiffFiles());
        assertEquals(3, stats.getCoveredLines());
        assertEquals(1, stats.getMissedLines());
        assertEquals(3, stats.getIgnoredLines());
        assertEquals("75.00%", stats.formatCoverage());
        assertEquals(2, stats.getTotalBranches());
        assertEquals("50.00%", stats.formatBranchCoverage());
        assertTrue(stats.isBranchDataAvailable());

        FileCoverage foo = file(report, FOO);
        assertEquals("com/a/Foo", foo.getInternalClassName());
        assertEquals("66.67%", foo.formatCoverage());
        // Foo is the first file in the report.
        assertEquals(report.getFiles().get(0), foo);
        // Changed lines 4-7 with context 1-9; line 6 has no JaCoCo mark.
        assertEquals(9, foo.getLines().size());
        LineCoverage line3 = foo.getLines().get(2);
        assertEquals(LineState.CONTEXT, line3.getState());
        assertNull(line3.getGitInfo());
        LineCoverage line4 = foo.getLines().get(3);
        assertEquals(LineState.COVERED, line4.getState());
        assertEquals(1, line4.getCoveredBranches());
        assertEquals(1, line4.getMissedBranches());
        assertEquals("Alice", line4.getGitInfo().getAuthorName());
        // The short commit id is 12 characters long.
        assertEquals(12, line4.getGitInfo().getShortCommitId().length());
        assertEquals(LineState.NON_EXECUTABLE, foo.getLines().get(5).getState());
        assertEquals(LineState.MISSED, foo.getLines().get(6).getState());

        assertEquals(1, foo.getMethods().size());
        MethodCoverage bar = foo.getMethods().get(0);
        assertEquals("bar(int)", bar.getName());
        assertEquals(4, bar.getFirstChangedLine());
        assertEquals("66.67%", bar.formatCoverage());
        assertEquals("50.00%", bar.formatBranchCoverage());
    }

    @Test
    void projectAndRequestExcludesTakeOnlyBranchData() throws Exception {
        // Commas, semicolons and a newline all separate patterns here.
        request.setExcludes("com.a.Other*, **/dto/*;\n**/*Mapper.class");
        DiffLineCoverageReport report = new DiffLineCoverageCalculator().calculateReport(request);
        assertEquals(Collections.singletonList("**/dto/*"), report.getProjectJacocoExcludes());
        assertEquals(Arrays.asList("com.a.Other*", "**/dto/*", "**/*Mapper.class"), report.getRequestJacocoExcludes());
        assertEquals(Arrays.asList("**/dto/*", "com.a.Other*", "**/*Mapper.class"), report.getEffectiveJacocoExcludes());
        FileCoverage dto = file(report, DTO);
        // The exclude removes only UserDto's branch data; its covered line still counts.
        assertTrue(dto.isBranchExcluded());
        assertEquals(0, dto.getTotalBranches());
        assertEquals(1, dto.getCoveredLines());
        assertEquals(1, report.getStats().getExcludedBranchSourceFiles());
        // Foo is the one source file whose branch data was matched and used.
        assertEquals(1, report.getStats().getMatchedBranchSourceFiles());
    }

    @Test
    void aChangedFileNotInUtf8KeepsTheReport() throws Exception {
        String legacy = "core/src/main/java/com/a/Legacy.java";
        // Legacy.java exists only in the current checkout, written in ISO-8859-1, so é is a byte
        // that is not valid UTF-8.
        Files.write(new File(tmp, "now/" + legacy).toPath(), "package com.a;\n// caf\u00e9\n".getBytes(StandardCharsets.ISO_8859_1));
        DiffLineCoverageReport report = new DiffLineCoverageCalculator().calculateReport(request);
        assertEquals(3, report.getStats().getDiffFiles());
        // The undecodable byte becomes U+FFFD and the file still appears as a third changed file.
        assertEquals("// caf\uFFFD", file(report, legacy).getLines().get(1).getSource());
    }

    @Test
    void withoutJacocoXmlBranchCoverageIsNotAvailable() throws Exception {
        // Removing jacoco.xml leaves the HTML pages, so line coverage is unchanged.
        assertTrue(new File(tmp, "report/jacoco.xml").delete());
        // calculate returns the statistics alone.
        DiffLineCoverageStats stats = new DiffLineCoverageCalculator().calculate(request);
        assertEquals("75.00%", stats.formatCoverage());
        assertEquals("N/A", stats.formatBranchCoverage());
        assertFalse(stats.isBranchDataAvailable());
    }

    @Test
    void subModuleFilterAndUnmatchedSourcePages() throws Exception {
        // Only changed paths matching "dto" are kept, so Foo drops out.
        request.setSubModule("dto");
        // Without its source page, UserDto has no line marks at all.
        assertTrue(new File(tmp, "report/com.a.dto/UserDto.java.html").delete());
        DiffLineCoverageReport report = new DiffLineCoverageCalculator().calculateReport(request);
        assertEquals(1, report.getStats().getDiffFiles());
        assertEquals(1, report.getStats().getUnmatchedSourceFiles());
        // No covered or missed lines remain, so coverage is "N/A" instead of a percentage.
        assertEquals("N/A", report.getStats().formatCoverage());
        assertFalse(report.getStats().hasNoExecutableChangedLines());
        // Lines of a file without a source page are UNMATCHED, which is not the same as
        // NON_EXECUTABLE.
        assertEquals(LineState.UNMATCHED, file(report, DTO).getLines().get(0).getState());
    }
}
