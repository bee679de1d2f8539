/*
 * Pins the Ant-style matching used for JaCoCo exclude patterns on slash-separated class names, and
 * how an exclude list is split into patterns. Patterns pass through buildMatchers, then matchesAny
 * reports whether any of them accepts the name.
 */
package com.weltetor.basetech.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class JacocoExcludeUtilTest {

    /**
     * Wraps one pattern into a one-element matcher list so that each assertion tests a single
     * pattern.
     */
    private static boolean matches(String pattern, String className) {
        return JacocoExcludeUtil.matchesAny(JacocoExcludeUtil.buildMatchers(Collections.singleton(pattern)), className);
    }

    @Test
    void antStylePatterns() {
        assertTrue(matches("com/**/dto/*", "com/dto/A"));
        assertTrue(matches("com/**/dto/*", "com/x/y/dto/A"));
        assertFalse(matches("com/**/dto/*", "com/x/dto/sub/A"));
        // The ".class" suffix is dropped and the match is anchored at the end, so UserDtoMapper
        // fails.
        assertTrue(matches("**/*Dto.class", "com/a/UserDto"));
        assertFalse(matches("**/*Dto.class", "com/a/UserDtoMapper"));
        assertTrue(matches("com/a/config/**", "com/a/config/B"));
        assertTrue(matches("com/a/config/**", "com/a/config/x/C"));
        assertFalse(matches("com/a/config/**", "com/a/configx/B"));
        // A dotted pattern is turned into slashes before matching.
        assertTrue(matches("com.a.dto.*", "com/a/dto/A"));
        assertFalse(matches("com.a.dto.*", "com/a/dtoX/A"));
        // A ".java" suffix is dropped, and '?' matches one character that is never '/'.
        assertTrue(matches("com/a/Foo?.java", "com/a/Foo1"));
        assertFalse(matches("com/a/Foo?", "com/a/Foo/1"));
        // '$' is taken literally and is not a wildcard.
        assertFalse(matches("com/a/Foo$*", "com/a/FooBar"));
    }

    @Test
    void splitsAndBuildsOnlyNonBlankPatterns() {
        // Commas, semicolons, colons and whitespace, including newline and tab, all separate
        // entries, and each entry is trimmed.
        assertEquals(Arrays.asList("a/*", "b/**", "c.D", "e"), JacocoExcludeUtil.splitExcludes(" a/*, b/**;\n c.D:\te "));
        assertTrue(JacocoExcludeUtil.splitExcludes(null).isEmpty());
        assertTrue(JacocoExcludeUtil.splitExcludes("").isEmpty());
        // Blank and null entries give no matcher, leaving one.
        List<JacocoExcludeUtil.ExcludeMatcher> matchers = JacocoExcludeUtil.buildMatchers(Arrays.asList(" ", "a/*", null));
        assertEquals(1, matchers.size());
        assertFalse(JacocoExcludeUtil.matchesAny(Collections.<JacocoExcludeUtil.ExcludeMatcher>emptyList(), "a/B"));
    }
}
