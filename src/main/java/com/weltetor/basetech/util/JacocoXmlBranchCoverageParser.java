/*
 * Streams a JaCoCo XML report with SAX and builds an index from "package/File.java" to per-line
 * branch counters. ReportHandler keeps the current group stack, package name and source file as it
 * walks the elements, and fills the index as each sourcefile and line opens.
 * BranchCoverageIndex.findSource then picks one copy per class, using the enclosing group names to
 * tell modules apart, and SourceBranchCoverage.getLine returns zero counters for lines without
 * data.
 */
package com.weltetor.basetech.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the per-line branch counters of a JaCoCo XML report: report, any nested group, package,
 * sourcefile and line (mb = missed branches, cb = covered branches).
 */
public class JacocoXmlBranchCoverageParser {

    /**
     * A successful parse yields an available index even when the report holds no source files;
     * parse errors, including malformed numbers, all surface as IOException with the file name.
     */
    public BranchCoverageIndex parse(File jacocoXml) throws IOException {
        BranchCoverageIndex index = new BranchCoverageIndex(true);
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The DOCTYPE names report.dtd, which is never shipped beside the report.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser parser = factory.newSAXParser();
            // The handler writes into the index as it goes, so a parse that fails halfway never
            // returns a partial index.
            parser.parse(jacocoXml, new ReportHandler(index));
        } catch (SAXException | ParserConfigurationException | NumberFormatException e) {
            throw new IOException("jacoco.xml 解析失败: " + jacocoXml + ", " + e.getMessage(), e);
        }
        return index;
    }

    /**
     * The handler relies on element nesting: groups can nest, a package holds sourcefiles and a
     * sourcefile holds lines.
     */
    private static class ReportHandler extends DefaultHandler {
        private final BranchCoverageIndex index;
        /**
         * Used as a stack: push on a group start and pop on its end, so it always lists the
         * enclosing groups, innermost first.
         */
        private final LinkedList<String> groups = new LinkedList<String>();
        private String packageName = "";
        /**
         * Null outside a sourcefile element, which makes stray line elements be ignored.
         */
        private SourceBranchCoverage source;

        private ReportHandler(BranchCoverageIndex index) {
            this.index = index;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if ("group".equals(qName)) {
                groups.push(attributes.getValue("name"));
            } else if ("package".equals(qName)) {
                packageName = attributes.getValue("name");
            } else if ("sourcefile".equals(qName)) {
                // The group list is copied so that later pushes and pops do not change what this
                // source file records.
                source = new SourceBranchCoverage(new ArrayList<String>(groups));
                index.add(sourceKey(packageName, attributes.getValue("name")), source);
            } else if ("line".equals(qName) && source != null) {
                // A missing cb or mb counts as 0, and a repeated line number replaces the earlier
                // counter.
                source.lines.put(intValue(attributes, "nr"),
                        new BranchCounter(intValue(attributes, "cb"), intValue(attributes, "mb")));
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if ("group".equals(qName)) {
                groups.pop();
            } else if ("sourcefile".equals(qName)) {
                source = null;
            }
        }

        private int intValue(Attributes attributes, String name) {
            String value = attributes.getValue(name);
            // Values are trimmed before parsing; a non-numeric value throws NumberFormatException,
            // which parse rewraps.
            return value == null ? 0 : Integer.parseInt(value.trim());
        }
    }

    private static String sourceKey(String packageName, String fileName) {
        // "com/a" and "Foo.java" give "com/a/Foo.java"; the default package gives just "Foo.java".
        return packageName == null || packageName.length() == 0 ? fileName : packageName + "/" + fileName;
    }

    public static class BranchCoverageIndex {
        /**
         * False only for the unavailable() index, which tells callers that no report was read, as
         * opposed to a report without the class.
         */
        private final boolean available;
        /**
         * A list per key because the same package and file name can appear under several groups,
         * for example one per module.
         */
        private final Map<String, List<SourceBranchCoverage>> sources = new HashMap<String, List<SourceBranchCoverage>>();

        private BranchCoverageIndex(boolean available) {
            this.available = available;
        }

        /**
         * Its map is never filled, so findSource always returns null on it.
         */
        public static BranchCoverageIndex unavailable() {
            return new BranchCoverageIndex(false);
        }

        public boolean isAvailable() {
            return available;
        }

        private void add(String key, SourceBranchCoverage source) {
            List<SourceBranchCoverage> list = sources.get(key);
            if (list == null) {
                list = new ArrayList<SourceBranchCoverage>();
                sources.put(key, list);
            }
            list.add(source);
        }

        /**
         * "com/a/Foo" looks for Foo.java in package com/a. The copy inside a group named like
         * moduleHint wins; otherwise only a single copy is taken, and several give null.
         */
        public SourceBranchCoverage findSource(String moduleHint, String internalClassName) {
            if (internalClassName == null) {
                return null;
            }
            // "com/a/Foo" is looked up as "com/a/Foo.java", the key sourceKey built when parsing.
            List<SourceBranchCoverage> candidates = sources.get(internalClassName + ".java");
            if (candidates == null) {
                return null;
            }
            for (SourceBranchCoverage candidate : candidates) {
                // The hint must equal one of the enclosing group names exactly, at any nesting
                // depth; a null or empty hint skips this step.
                if (moduleHint != null && moduleHint.length() > 0 && candidate.groups.contains(moduleHint)) {
                    return candidate;
                }
            }
            // Without a matching group, an ambiguous class gives no data rather than a guess from
            // the wrong module.
            return candidates.size() == 1 ? candidates.get(0) : null;
        }
    }

    public static class SourceBranchCoverage {
        private final List<String> groups;
        private final Map<Integer, BranchCounter> lines = new HashMap<Integer, BranchCounter>();

        private SourceBranchCoverage(List<String> groups) {
            this.groups = groups;
        }

        public BranchCounter getLine(int lineNo) {
            BranchCounter counter = lines.get(lineNo);
            // Lines without a counter, such as lines with no branches in the report, give ZERO
            // instead of null.
            return counter == null ? BranchCounter.ZERO : counter;
        }
    }

    public static class BranchCounter {
        /**
         * Shared and immutable, so returning it from getLine is harmless.
         */
        public static final BranchCounter ZERO = new BranchCounter(0, 0);

        private final int covered;
        private final int missed;

        private BranchCounter(int covered, int missed) {
            this.covered = covered;
            this.missed = missed;
        }

        public int getCovered() {
            return covered;
        }

        public int getMissed() {
            return missed;
        }

        public int getTotal() {
            return covered + missed;
        }
    }
}
