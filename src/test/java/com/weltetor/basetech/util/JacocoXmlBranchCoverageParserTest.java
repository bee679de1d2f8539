/*
 * Parses a JaCoCo XML report into an index of per-line branch counters. Sources are looked up by
 * module group and class path. Lookup falls back to the only source of that name when the group is
 * unknown. A missing or broken file is reported as an IOException.
 */
package com.weltetor.basetech.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JacocoXmlBranchCoverageParserTest {

    @TempDir
    File tmp;

    private final JacocoXmlBranchCoverageParser parser = new JacocoXmlBranchCoverageParser();

    @Test
    void findsTheSourceOfTheModuleGroupOrTheOnlyOne() throws Exception {
        // The fixture has Foo in nested groups svc/api and again in core, Bar only in core, and
        // Top in the default package outside any group.
        File xml = TestFiles.write(tmp, "jacoco.xml", "<report name=\"all\">",
                "<group name=\"svc\"><group name=\"api\"><package name=\"com/a\"><sourcefile name=\"Foo.java\">",
                "<line nr=\"3\" mb=\"2\" cb=\"1\"/></sourcefile></package></group></group>",
                "<group name=\"core\"><package name=\"com/a\"><sourcefile name=\"Foo.java\"><line nr=\"3\" mb=\"0\" cb=\"4\"/>",
                "</sourcefile><sourcefile name=\"Bar.java\"><line nr=\"8\" mb=\"1\" cb=\"0\"/></sourcefile></package></group>",
                "<package name=\"\"><sourcefile name=\"Top.java\"><line nr=\"1\" mb=\"0\" cb=\"2\"/></sourcefile></package>",
                "</report>");
        JacocoXmlBranchCoverageParser.BranchCoverageIndex index = parser.parse(xml);
        // The inner group name "api" finds the source. mb is missed and cb is covered, so the
        // total is 2 + 1 = 3.
        JacocoXmlBranchCoverageParser.BranchCounter api = index.findSource("api", "com/a/Foo").getLine(3);
        assertEquals(1, api.getCovered());
        assertEquals(2, api.getMissed());
        assertEquals(3, api.getTotal());
        assertEquals(4, index.findSource("core", "com/a/Foo").getLine(3).getCovered());
        // "web" is not a group, and Foo exists in two groups, so no single source can be chosen.
        assertNull(index.findSource("web", "com/a/Foo"));
        // Bar exists once, so the unknown group falls back to it.
        assertEquals(1, index.findSource("web", "com/a/Bar").getLine(8).getMissed());
        assertEquals(2, index.findSource("", "Top").getLine(1).getCovered());
        // A line with no record returns the shared ZERO counter rather than null.
        assertSame(JacocoXmlBranchCoverageParser.BranchCounter.ZERO, index.findSource("", "com/a/Bar").getLine(9));
        assertNull(index.findSource("core", "com/b/Foo"));
    }

    @Test
    void missingOrMalformedXmlIsAnIOException() throws Exception {
        assertThrows(IOException.class, () -> parser.parse(new File(tmp, "none.xml")));
        // Unclosed elements make the XML malformed.
        File broken = TestFiles.write(tmp, "broken.xml", "<report><group name=\"x\">");
        assertThrows(IOException.class, () -> parser.parse(broken));
        // The unavailable index stands in when no report could be read, and it finds nothing.
        JacocoXmlBranchCoverageParser.BranchCoverageIndex unavailable = JacocoXmlBranchCoverageParser.BranchCoverageIndex.unavailable();
        assertFalse(unavailable.isAvailable());
        assertNull(unavailable.findSource("core", "com/a/Foo"));
    }
}
