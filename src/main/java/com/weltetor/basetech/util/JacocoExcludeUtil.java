/*
 * Turns JaCoCo exclude strings into compiled regular expressions and tests slash-form class names
 * against them. splitExcludes breaks one free-text setting into patterns. buildMatchers compiles
 * each pattern once, and matchesAny answers for one class, so callers should build the matchers
 * once and reuse them for every class.
 */
package com.weltetor.basetech.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * JaCoCo exclude patterns as jacoco-maven-plugin takes them: Ant-style class-file patterns where
 * "**" spans folders, "*" stays within one folder and "?" is one character.
 */
public class JacocoExcludeUtil {

    /**
     * Splits at commas, semicolons, colons (the agent's separator) and white space.
     */
    public static List<String> splitExcludes(String excludes) {
        // A null setting yields an empty, modifiable list, so callers can append to it without a
        // null check.
        List<String> result = new ArrayList<String>();
        if (excludes == null) {
            return result;
        }
        for (String part : excludes.split("[,;:\\s]+")) {
            if (part.trim().length() > 0) {
                result.add(part.trim());
            }
        }
        return result;
    }

    /**
     * Null or blank patterns are skipped, so the matcher list may be shorter than the input.
     */
    public static List<ExcludeMatcher> buildMatchers(Collection<String> patterns) {
        List<ExcludeMatcher> matchers = new ArrayList<ExcludeMatcher>();
        if (patterns == null) {
            return matchers;
        }
        for (String pattern : patterns) {
            if (pattern != null && pattern.trim().length() > 0) {
                matchers.add(new ExcludeMatcher(pattern.trim()));
            }
        }
        return matchers;
    }

    /**
     * The class name is in slash form without extension, as "com/a/dto/UserDto".
     */
    public static boolean matchesAny(List<ExcludeMatcher> matchers, String internalClassName) {
        // No matchers or no class name means nothing is excluded.
        if (matchers == null || internalClassName == null) {
            return false;
        }
        for (ExcludeMatcher matcher : matchers) {
            if (matcher.matches(internalClassName)) {
                return true;
            }
        }
        return false;
    }

    public static class ExcludeMatcher {
        private final Pattern regex;

        /**
         * Each pattern is normalized and translated once here, so matches only runs the compiled
         * regex.
         */
        private ExcludeMatcher(String pattern) {
            this.regex = Pattern.compile(toRegex(normalize(pattern)));
        }

        /**
         * matches() requires the whole name to match; a pattern without wildcards therefore
         * excludes exactly one class.
         */
        public boolean matches(String internalClassName) {
            return regex.matcher(internalClassName).matches();
        }

        /**
         * "com.a.dto.*" becomes "com/a/dto/*"; a trailing ".class" or ".java" is dropped.
         */
        private static String normalize(String pattern) {
            String value = pattern;
            if (value.endsWith(".class")) {
                value = value.substring(0, value.length() - ".class".length());
            } else if (value.endsWith(".java")) {
                value = value.substring(0, value.length() - ".java".length());
            }
            return value.indexOf('/') < 0 ? value.replace('.', '/') : value;
        }

        // A "**" folder may stand for no folder at all, so com/**/dto/* also matches com/dto/A;
        // a trailing "/**" takes the folder's whole subtree.
        private static String toRegex(String pattern) {
            StringBuilder regex = new StringBuilder();
            int i = 0;
            while (i < pattern.length()) {
                if (pattern.startsWith("**/", i)) {
                    regex.append("(?:.*/)?");
                    i += 3;
                } else if (pattern.startsWith("/**", i) && i + 3 == pattern.length()) {
                    regex.append("(?:/.*)?");
                    i += 3;
                } else if (pattern.startsWith("**", i)) {
                    regex.append(".*");
                    i += 2;
                } else {
                    char c = pattern.charAt(i);
                    if (c == '*') {
                        regex.append("[^/]*");
                    } else if (c == '?') {
                        regex.append("[^/]");
                    } else {
                        // Every other character is quoted on its own, so "$" in inner class names
                        // and any leftover dots match literally.
                        regex.append(Pattern.quote(String.valueOf(c)));
                    }
                    i++;
                }
            }
            return regex.toString();
        }
    }
}
