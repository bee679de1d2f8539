/*
 * Builds test fixtures: text files under a root directory and JGit commits of the whole working
 * tree.
 */
package com.weltetor.basetech.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;

/**
 * Writes fixture files and commits them under a named author.
 */
final class TestFiles {

    private TestFiles() {
    }

    /**
     * Creates missing parent directories and overwrites any existing file. Lines are joined with
     * "\n", and a final newline is added, so two lines give "a\nb\n".
     */
    static File write(File root, String relativePath, String... lines) throws IOException {
        File file = new File(root, relativePath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static void commit(Git git, String author, String message) throws Exception {
        PersonIdent ident = new PersonIdent(author, author.toLowerCase() + "@example.com");
        git.add().addFilepattern(".").call();
        git.commit().setMessage(message).setAuthor(ident).setCommitter(ident).call();
    }
}
