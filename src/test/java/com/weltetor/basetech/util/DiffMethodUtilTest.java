/*
 * Checks how a diff-method string is split into classes and method keys, and how those keys match
 * class names and method signatures. Entries are separated by '%', class from methods by ':', and
 * methods by '#'. Dotted names with ".java" become slash paths, and "true" stands for every
 * method. A class named twice merges its methods and keeps its first position.
 */
package com.weltetor.basetech.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DiffMethodUtilTest {

    private final DiffMethodUtil util = new DiffMethodUtil();

    @Test
    void parsesClassesMethodsAndMatchesJacocoNames() {
        // Foo appears twice, so "qux" joins the set opened by the first entry rather than starting
        // a new key.
        String diffMethod = "com.a.Foo.java:bar,String#baz%com/a/Bar:true%com/a/Foo:qux";
        Map<String, Set<String>> parsed = util.parseDiffClassMethods(diffMethod);
        assertEquals(Arrays.asList("com/a/Foo", "com/a/Bar"), Arrays.asList(parsed.keySet().toArray()));
        assertEquals(new LinkedHashSet<String>(Arrays.asList("bar,String", "baz", "qux")), parsed.get("com/a/Foo"));
        assertEquals(Collections.singleton(DiffMethodUtil.ALL_METHODS), parsed.get("com/a/Bar"));
        // The include patterns end in '*', so they are wider than matchesDiffClass, which accepts
        // Foo$Inner but not FooBar.
        assertEquals(new LinkedHashSet<String>(Arrays.asList("com/a/Foo*", "com/a/Bar*")), util.buildJacocoIncludePatterns(diffMethod));

        assertTrue(util.matchesDiffClass(diffMethod, "com/a/Foo$Inner"));
        assertFalse(util.matchesDiffClass(diffMethod, "com/a/FooBar"));
        // The key "bar,String" accepts (String, int) but not (Integer), so the simple name of the
        // parameter type decides.
        assertTrue(util.matchesDiffMethod(parsed.get("com/a/Foo"), "bar(java.lang.String, int)"));
        assertFalse(util.matchesDiffMethod(parsed.get("com/a/Foo"), "bar(java.lang.Integer)"));
        assertTrue(util.matchesDiffMethod(parsed.get("com/a/Bar"), "anything(long)"));
    }

    @Test
    void normalizesJacocoParameters() {
        Set<String> keys = Collections.singleton("run,List,Map");
        // After generic arguments and the varargs dots are dropped, the key listing List and Map
        // is expected to match a signature that also carries int[].
        assertTrue(util.matchesDiffMethod(keys, "run(java.util.List<java.lang.String>, int[], java.util.Map...)"));
        assertTrue(util.matchesDiffMethod(Collections.singleton("stop"), "stop()"));
    }

    @Test
    void emptyInputsAndMalformedEntries() {
        assertTrue(util.parseDiffClassMethods(null).isEmpty());
        // An entry with an empty class part or with no ':' is skipped, while "com.a.Foo:" still
        // yields its class with an empty method set.
        assertEquals(Collections.singleton("com/a/Foo"), util.parseDiffClasses(":x%noColon%com.a.Foo:"));
        assertTrue(util.parseDiffClassMethods("com.a.Foo:").get("com/a/Foo").isEmpty());
        // An empty diff string restricts nothing, so every class matches.
        assertTrue(util.matchesDiffClass("", "com/a/Any"));
        assertFalse(util.matchesDiffClass("com/a/Foo:true", null));
        // An empty method set matches nothing, unlike the ALL_METHODS marker.
        assertFalse(util.matchesDiffMethod(Collections.<String>emptySet(), "bar()"));
    }
}
