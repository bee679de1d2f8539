/*
 * Checks that test classes are resolved to source files under src/test and named after the author
 * who owns most of their lines, using git blame. When blame gives no owner, the resolver falls
 * back to the last commit's author. With no repository the owner is unknown. Results are cached
 * per source, and a summary counts classes, matches, blamed files and unresolved cases.
 */
package com.weltetor.basetech.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestOwnerResolverTest {

    @TempDir
    File root;

    @Test
    void namesTheAuthorOfMostLinesAndFallsBack() throws Exception {
        // The repository is at the root and the module is a subdirectory, so reported source paths
        // start with "svc/".
        File module = new File(root, "svc");
        try (Git git = Git.init().setDirectory(root).call()) {
            TestFiles.write(module, "src/test/java/com/a/FooTest.java", "package com.a;", "", "class FooTest {", "}");
            TestFiles.write(module, "src/test/kotlin/com/b/BlankTest.kt", "", "  ");
            TestFiles.commit(git, "Alice", "add tests");
            TestFiles.write(module, "src/test/java/com/a/FooTest.java", "package com.a;", "", "class FooTest { int x; }", "}");
            TestFiles.commit(git, "Bob", "edit test");
        }
        try (TestOwnerResolver resolver = TestOwnerResolver.open(root)) {
            // The nested class name resolves to its outer class's file.
            TestOwnerResolver.OwnerInfo owner = resolver.resolve(module, "com.a.FooTest$Nested");
            assertEquals("Alice", owner.displayName());
            assertEquals(2, owner.getOwnedLines());
            assertEquals("svc/src/test/java/com/a/FooTest.java", owner.getSourcePath());
            // The same OwnerInfo comes back for the outer name, so results are cached.
            assertSame(owner, resolver.resolve(module, "com.a.FooTest"));
            // Unique simple-name match under src/test.
            assertEquals("Alice", resolver.resolve(module, "other.FooTest").displayName());
            // A file of blank lines has no blame owner: the last commit's author is named.
            TestOwnerResolver.OwnerInfo blank = resolver.resolve(module, "com.b.BlankTest");
            assertEquals("Alice", blank.displayName());
            assertEquals(0, blank.getOwnedLines());
            // A class with no source file is not known and shows a fixed placeholder label.
            TestOwnerResolver.OwnerInfo missing = resolver.resolve(module, "com.c.MissingTest");
            assertFalse(missing.isKnown());
            assertEquals("未识别", missing.displayName());
            // The nested name folds into com.a.FooTest, giving 4 unique classes. Three of them
            // found files, two files were blamed and MissingTest was unresolved. A negative
            // duration is shown as 0.
            assertEquals("uniqueClasses=4, matchedClasses=3, blamedFiles=2, unresolved=1, durationMs=0",
                    resolver.summary(-5L));
        }
    }

    @Test
    void withoutGitEveryOwnerIsUnknown() throws Exception {
        TestFiles.write(root, "src/test/java/FooTest.java", "class FooTest {}");
        try (TestOwnerResolver resolver = TestOwnerResolver.open(root)) {
            assertEquals("未识别", resolver.resolve(root, "FooTest").displayName());
            // Without git the file is still found but cannot be blamed, so it counts as
            // unresolved. A positive duration passes through unchanged.
            assertEquals("uniqueClasses=1, matchedClasses=1, blamedFiles=0, unresolved=1, durationMs=3", resolver.summary(3L));
        }
    }
}
