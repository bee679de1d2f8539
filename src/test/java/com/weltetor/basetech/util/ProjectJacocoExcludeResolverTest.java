/*
 * Walks a project tree for pom.xml files and collects the exclude patterns configured for the
 * JaCoCo Maven plugin. Patterns come back trimmed, deduplicated and in the order found, root
 * first. Blank entries, other plugins, unreadable poms and the target and hidden directories are
 * left out.
 */
package com.weltetor.basetech.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectJacocoExcludeResolverTest {

    @TempDir
    File root;

    @Test
    void readsJacocoExcludesFromEveryPom() throws Exception {
        // The root pom uses the Maven namespace, sets the JaCoCo excludes under pluginManagement,
        // has a blank exclude, and gives Surefire excludes that must not be collected.
        TestFiles.write(root, "pom.xml", "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><build><pluginManagement><plugins>",
                "<plugin><artifactId>jacoco-maven-plugin</artifactId>",
                "<configuration><excludes><exclude> **/dto/* </exclude><exclude> </exclude></excludes></configuration></plugin>",
                "</plugins></pluginManagement><plugins><plugin><artifactId>maven-surefire-plugin</artifactId>",
                "<configuration><excludes><exclude>**/*IT.java</exclude></excludes></configuration></plugin>",
                "</plugins></build></project>");
        TestFiles.write(root, "core/pom.xml", "<project><build><plugins><plugin>",
                "<groupId>org.jacoco</groupId><artifactId>jacoco-maven-plugin</artifactId><executions><execution>",
                "<configuration><excludes><exclude>com/a/config/**</exclude><exclude>**/dto/*</exclude></excludes>",
                "</configuration></execution></executions></plugin></plugins></build></project>");
        // A truncated pom must be skipped without failing the whole resolve.
        TestFiles.write(root, "broken/pom.xml", "<project><build>");
        // The patterns in target and hidden directories must never show up in the result.
        TestFiles.write(root, "core/target/pom.xml", jacocoPom("target/*"));
        TestFiles.write(root, ".hidden/pom.xml", jacocoPom("hidden/*"));
        assertEquals(Arrays.asList("**/dto/*", "com/a/config/**"), ProjectJacocoExcludeResolver.resolve(root.getPath()));
    }

    /**
     * Builds a minimal pom with one JaCoCo exclude.
     */
    private static String jacocoPom(String exclude) {
        return "<project><build><plugins><plugin><artifactId>jacoco-maven-plugin</artifactId><configuration><excludes>"
                + "<exclude>" + exclude + "</exclude></excludes></configuration></plugin></plugins></build></project>";
    }

    @Test
    void noRootGivesNoExcludes() {
        // A null, empty or missing root gives an empty list, not an exception.
        assertTrue(ProjectJacocoExcludeResolver.resolve(null).isEmpty());
        assertTrue(ProjectJacocoExcludeResolver.resolve("").isEmpty());
        assertTrue(ProjectJacocoExcludeResolver.resolve(new File(root, "missing").getPath()).isEmpty());
    }
}
