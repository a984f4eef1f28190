/*
 * Checks that constructing the Git factory makes Git available next to AUTO, both from the shared
 * ScmManager and from a controller ScmManager created directly, and how detection treats a main
 * repository, its submodule and a directory outside any repository. Detection is probed through
 * canRun, getScmRootDirectories and getCommitRetriever, with TestHost providers whose roots select
 * the directories.
 */
package com.landavex.scm.git.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.landavex.scm.ConfigurationException;
import com.landavex.scm.ScmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitCommitRetrieverFactoryTest {
	private static final String[] JAVA = { ".java" };

	@TempDir
	File m_dir;

	@Test
	void registersAndDetectsGitRootsIncludingSubmodules() throws Exception {
		new GitCommitRetrieverFactory();
		final ScmManager manager = ScmManager.getInstance();
		// AUTO comes first; List.copyOf keeps the iteration order so the comparison checks it.
		assertEquals(List.of(ScmManager.AUTO, GitCommitRetrieverFactory.SCM_NAME), List.copyOf(manager.getAvailableScmDrivers()));

		final File main = new File(m_dir, "main");
		try (Git git = Git.init().setDirectory(main).setInitialBranch("main").call()) {
			TestHost.commit(git, "Alice", 1, "c1", "src/A.java", "a\n");
		}
		// a submodule as git makes it: its .git is a file pointing into the main repository's .git/modules
		final File sub = new File(main, "sub");
		try (Git git = Git.init().setDirectory(sub).setGitDir(new File(main, ".git/modules/sub")).setInitialBranch("main").call()) {
			TestHost.commit(git, "Bob", 2, "s1", "B.java", "b\n");
		}
		Files.writeString(new File(sub, ".git").toPath(), "gitdir: ../.git/modules/sub\n");

		// A root inside main's work tree and the submodule directory itself each count as
		// runnable.
		assertTrue(manager.canRun(ScmManager.AUTO, new TestHost(m_dir, JAVA, "main/src")));
		assertTrue(manager.canRun(ScmManager.AUTO, new TestHost(m_dir, JAVA, "main/sub")));
		// Each root maps to the innermost repository holding it, in root order: main/src to main,
		// main/sub to sub.
		final List<String> roots = manager.getScmRootDirectories(new TestHost(m_dir, JAVA, "main/src", "main/sub")).stream()
				.map(File::getAbsolutePath).collect(Collectors.toList());
		assertEquals(List.of(main.getAbsolutePath(), sub.getAbsolutePath()), roots);

		final File outside = new File(m_dir, "outside");
		outside.mkdir();
		// The empty root name makes the outside directory itself the only root, and no repository
		// is found for it.
		final TestHost outsideHost = new TestHost(outside, JAVA, "");
		assertFalse(manager.canRun(ScmManager.AUTO, outsideHost));
		assertTrue(manager.getScmRootDirectories(outsideHost).isEmpty());
		assertEquals("Unable to auto-detect SCM system",
				assertThrows(ConfigurationException.class, () -> manager.getCommitRetriever(ScmManager.AUTO, outsideHost)).getMessage());
		// Naming a driver that was never registered also throws, even where Git would be detected.
		assertThrows(ConfigurationException.class, () -> manager.getCommitRetriever("Svn", new TestHost(main, JAVA, "src")));
	}

	@Test
	void controllerScmManagerTakesTheGitFactory() throws Exception {
		try (Git git = Git.init().setDirectory(m_dir).setInitialBranch("main").call()) {
			TestHost.commit(git, "Alice", 1, "c1", "A.java", "a\n");
			TestHost.commit(git, "Alice", 2, "c2", "A.java", "a\nb\n");
		}
		final com.landavex.scm.controller.ScmManager manager = new com.landavex.scm.controller.ScmManager();
		// The factory is handed over through initializeDriver rather than through the shared
		// instance.
		manager.initializeDriver(new GitCommitRetrieverFactory());
		assertEquals(List.of(ScmManager.AUTO, GitCommitRetrieverFactory.SCM_NAME), List.copyOf(manager.getAvailableScmDrivers()));

		final TestHost host = new TestHost(m_dir, JAVA, "");
		assertTrue(manager.canRun(ScmManager.AUTO, host));
		// Commits come newest first, so index 0 is c2 when no since date is given.
		assertEquals("c2", manager.getCommitRetriever(ScmManager.AUTO, host).retrieveCommits(host, null, host).getCommits().get(0).getLogMessage());
	}
}
