/*
 * Exercises blame through the auto-detected Git retriever on real JGit repositories built in a
 * temporary directory. Each test commits files at fixed seconds, constructs the Git factory,
 * requests chosen lines by canonical path and compares each entry's toString with the text built
 * for the commit expected to own the line. The first test covers ordinary lines, the line -1 and
 * working-tree states; the second covers files in separate repositories and in a submodule below a
 * super repository.
 */
package com.landavex.scm.git.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.landavex.scm.BlameInfo;
import com.landavex.scm.BlameRequest;
import com.landavex.scm.ICommitRetriever;
import com.landavex.scm.ScmManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitBlameExecutionTest {
	@TempDir
	File m_dir;

	/** @return the entries of each blamed file by its path */
	private static Map<String, Map<Integer, BlameInfo.IEntry>> blame(ICommitRetriever retriever, TestHost host, BlameRequest request) throws Exception {
		// The host serves as both provider and worker context; results are keyed by each info's
		// path so tests look them up by canonical path.
		final Map<String, Map<Integer, BlameInfo.IEntry>> result = new HashMap<>();
		for (BlameInfo info : retriever.getBlameInfos(host, request, host)) {
			result.put(info.getPath(), info.getEntries());
		}
		return result;
	}

	/**
	 * The timestamp is the commit time in seconds times 1000, done in long to avoid int overflow:
	 * a commit at second 4 gives 1700000004000.
	 */
	private static String committed(int line, RevCommit commit, String author) {
		return "CommitEntry [m_line=" + line + ", m_hash=" + commit.getName() + ", m_timestamp=" + commit.getCommitTime() * 1000L + ", m_author=" + author + "]";
	}

	@Test
	void blamesRequestedLinesNewestCommitAndWorkingTreeChanges() throws Exception {
		final RevCommit c1;
		final RevCommit c2;
		final RevCommit c4;
		try (Git git = Git.init().setDirectory(m_dir).setInitialBranch("main").call()) {
			// In A.java lines a and d date from c1, c from c2 and b from c4, while the B.java
			// commits c3 and c5 interleave so the repository's newest commit owns no line of
			// A.java.
			c1 = TestHost.commit(git, "Alice", 1, "c1", "src/A.java", "a\nb\nc\nd\n", "src/B.java", "x\n");
			c2 = TestHost.commit(git, "Bob", 2, "c2", "src/A.java", "a\nb\nC\nd\n");
			TestHost.commit(git, "Bob", 3, "c3", "src/B.java", "y\n");
			c4 = TestHost.commit(git, "Alice", 4, "c4", "src/A.java", "a\nB\nC\nd\n");
			TestHost.commit(git, "Bob", 5, "c5", "src/B.java", "z\n");
		}
		new GitCommitRetrieverFactory();
		final TestHost host = new TestHost(m_dir, new String[] { ".java" }, "src");
		final ICommitRetriever retriever = ScmManager.getInstance().getCommitRetriever(ScmManager.AUTO, host);
		final String a = new File(m_dir, "src/A.java").getCanonicalPath();

		BlameRequest request = new BlameRequest();
		for (int line = 1; line <= 4; line++) {
			request.add(a, line);
		}
		Map<Integer, BlameInfo.IEntry> entries = blame(retriever, host, request).get(a);
		assertEquals(committed(1, c1, "Alice"), entries.get(1).toString());
		assertEquals(committed(2, c4, "Alice"), entries.get(2).toString());
		assertEquals(committed(3, c2, "Bob"), entries.get(3).toString());
		assertEquals(committed(4, c1, "Alice"), entries.get(4).toString());

		request = new BlameRequest();
		request.add(a, 2);
		// The entry for line -1 is expected to name c4, the newest commit touching A.java, and
		// keeps -1 as its line.
		request.add(a, -1);
		assertEquals(committed(-1, c4, "Alice"), blame(retriever, host, request).get(a).get(-1).toString());

		Files.writeString(new File(a).toPath(), "e\n", StandardOpenOption.APPEND);
		final File untracked = new File(m_dir, "src/U.java");
		Files.writeString(untracked.toPath(), "u\n");
		request = new BlameRequest();
		request.add(a, 4);
		request.add(a, 5);
		request.add(untracked.getCanonicalPath(), 1);
		final Map<String, Map<Integer, BlameInfo.IEntry>> infos = blame(retriever, host, request);
		entries = infos.get(a);
		assertEquals(BlameInfo.EntryType.COMMITTED, entries.get(4).getType());
		assertEquals(BlameInfo.EntryType.UNCOMMITTED, entries.get(5).getType());
		assertEquals(List.of(BlameInfo.EntryType.UNVERSIONED), infos.get(untracked.getCanonicalPath()).values().stream().map(BlameInfo.IEntry::getType).toList());
	}

	@Test
	void blamesEachFileInItsOwnRepositoryAndInASubmodule() throws Exception {
		final RevCommit m1;
		final RevCommit m2;
		try (Git git = Git.init().setDirectory(new File(m_dir, "m1")).setInitialBranch("main").call()) {
			m1 = TestHost.commit(git, "Dev m1", 1, "m1", "src/A.java", "a\nb\n");
		}
		try (Git git = Git.init().setDirectory(new File(m_dir, "m2")).setInitialBranch("main").call()) {
			TestHost.commit(git, "Dev m2", 2, "c1", "src/A.java", "x\ny\n");
			m2 = TestHost.commit(git, "Dev m2", 3, "c2", "src/A.java", "x\nz\n");
		}
		// a submodule as git makes it: its .git is a file pointing into the super repository's .git/modules
		final File lib = new File(m_dir, "s/lib");
		final RevCommit l2;
		final RevCommit s1;
		// The super repository is committed before lib exists, so s1 holds only src/S.java.
		try (Git git = Git.init().setDirectory(lib.getParentFile()).setInitialBranch("main").call()) {
			s1 = TestHost.commit(git, "Super", 6, "s1", "src/S.java", "s\n");
		}
		// The repository data goes under s/.git/modules/lib while lib stays the working tree.
		try (Git git = Git.init().setDirectory(lib).setGitDir(new File(m_dir, "s/.git/modules/lib")).setInitialBranch("main").call()) {
			TestHost.commit(git, "Lib", 4, "l1", "src/L.java", "1\n2\n3\n4\n");
			l2 = TestHost.commit(git, "Lib", 5, "l2", "src/L.java", "1\nII\n3\nIV\n");
		}
		// Writes the relative gitdir line into lib/.git, so the link resolves from lib's own
		// location.
		Files.writeString(new File(lib, ".git").toPath(), "gitdir: ../.git/modules/lib\n");
		new GitCommitRetrieverFactory();

		// Two separate repositories under one base with m1 and m2 as roots; each file must be
		// blamed in its own repository.
		TestHost host = new TestHost(m_dir, new String[] { ".java" }, "m1", "m2");
		final String a1 = new File(m_dir, "m1/src/A.java").getCanonicalPath();
		final String a2 = new File(m_dir, "m2/src/A.java").getCanonicalPath();
		BlameRequest request = new BlameRequest();
		request.add(a1, 1);
		request.add(a2, 2);
		final ICommitRetriever retriever = ScmManager.getInstance().getCommitRetriever(ScmManager.AUTO, host);
		// One BlameInfo per requested file, here two, not one per line.
		assertEquals(2, retriever.getBlameInfos(host, request, host).size());
		Map<String, Map<Integer, BlameInfo.IEntry>> infos = blame(retriever, host, request);
		assertEquals(committed(1, m1, "Dev m1"), infos.get(a1).get(1).toString());
		assertEquals(committed(2, m2, "Dev m2"), infos.get(a2).get(2).toString());

		// the super repository is a source root too: the submodule's file belongs to the submodule only
		host = new TestHost(m_dir, new String[] { ".java" }, "s/src", "s/lib/src");
		// With roots s/src and s/lib/src, L.java lies inside both work trees; the expected l2
		// commit shows it is blamed in the submodule.
		final String l = new File(lib, "src/L.java").getCanonicalPath();
		final String s = new File(m_dir, "s/src/S.java").getCanonicalPath();
		request = new BlameRequest();
		request.add(l, 2);
		request.add(l, 4);
		request.add(s, 1);
		final ICommitRetriever nested = ScmManager.getInstance().getCommitRetriever(ScmManager.AUTO, host);
		assertEquals(2, nested.getBlameInfos(host, request, host).size());
		infos = blame(nested, host, request);
		assertEquals(committed(2, l2, "Lib"), infos.get(l).get(2).toString());
		assertEquals(committed(4, l2, "Lib"), infos.get(l).get(4).toString());
		assertEquals(committed(1, s1, "Super"), infos.get(s).get(1).toString());
	}
}
