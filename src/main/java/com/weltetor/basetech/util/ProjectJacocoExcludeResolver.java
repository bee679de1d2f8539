/*
 * Collects jacoco-maven-plugin exclude entries from every pom.xml in a checkout, walking the
 * folder tree from the root. resolve starts the walk, collect recurses into subfolders, and
 * readPom adds each plugin's excludes to one shared ordered set, so the result lists patterns in
 * discovery order without duplicates.
 */
package com.weltetor.basetech.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the exclude entries that a checked-out project gives jacoco-maven-plugin, from the root
 * pom.xml and every module's pom.xml (target/ and hidden folders are left out).
 */
public class ProjectJacocoExcludeResolver {

    public static List<String> resolve(String projectRoot) {
        // Insertion order is kept and repeats are dropped, so an exclude defined in both a parent
        // and a module appears once, where it was first found.
        Set<String> excludes = new LinkedHashSet<String>();
        if (projectRoot != null && projectRoot.length() > 0) {
            // A null or empty root gives an empty list without touching the file system.
            collect(new File(projectRoot), excludes);
        }
        return new ArrayList<String>(excludes);
    }

    private static void collect(File dir, Set<String> excludes) {
        File pom = new File(dir, "pom.xml");
        if (pom.isFile()) {
            readPom(pom, excludes);
        }
        File[] children = dir.listFiles();
        // listFiles returns null for a non-folder or an unreadable folder; the walk simply stops
        // there.
        if (children == null) {
            return;
        }
        // Sorting makes the order deterministic: a folder's own pom comes first, then its
        // subfolders by name.
        Arrays.sort(children);
        for (File child : children) {
            // Build output and hidden folders such as .git are skipped, so copied poms there add
            // nothing.
            if (child.isDirectory() && !child.getName().startsWith(".") && !"target".equals(child.getName())) {
                collect(child, excludes);
            }
        }
    }

    /**
     * Every exclude under a jacoco-maven-plugin element counts: build/plugins, pluginManagement
     * and the configuration of each execution.
     */
    private static void readPom(File pom, Set<String> excludes) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // DefaultHandler throws on a fatal error without printing it; the catch below logs it once.
            builder.setErrorHandler(new DefaultHandler());
            Document document = builder.parse(pom);
            // Plugin elements are found at any depth, including pluginManagement and profiles.
            NodeList plugins = document.getElementsByTagName("plugin");
            for (int i = 0; i < plugins.getLength(); i++) {
                Element plugin = (Element) plugins.item(i);
                // Only a direct artifactId child counts, so artifactIds nested deeper in the
                // plugin, for example inside dependencies, do not make it match.
                if (!"jacoco-maven-plugin".equals(childText(plugin, "artifactId"))) {
                    continue;
                }
                // All exclude descendants are taken, whether under the plugin configuration or an
                // execution's configuration.
                NodeList entries = plugin.getElementsByTagName("exclude");
                for (int j = 0; j < entries.getLength(); j++) {
                    String value = entries.item(j).getTextContent().trim();
                    if (value.length() > 0) {
                        excludes.add(value);
                    }
                }
            }
        } catch (Exception e) {
            // A broken pom is logged and skipped; excludes from the other poms are still returned.
            System.out.println("[JACOCO-EXCLUDE] pom 解析失败，已跳过：" + pom.getAbsolutePath() + "，原因=" + e.getMessage());
        }
    }

    private static String childText(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // The factory is not namespace-aware by default, so a pom with an xmlns still reports
            // plain element names.
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return node.getTextContent().trim();
            }
        }
        return "";
    }
}
