/*
 * Tests commit retrieval through the auto-detected Git retriever against a six-commit repository
 * that the setup rebuilds in a fresh temporary directory before each test. The commits add,
 * modify, rename and delete Java files and touch README.md alone once, so roots and extension
 * filters decide which commits appear. The tests check order, change modes, paths and line counts,
 * the since date, reuse of commits the host already holds, merging of two repositories, and
 * cancellation. TestHost serves as provider and worker context and records what the retriever
 * stores.
 */
package com.landavex.scm.git.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.landavex.foundation.activity.IWorkerContext;
import com.landavex.scm.BranchCommits;
import com.landavex.scm.Commit;
import com.landavex.scm.Diff;
import com.landavex.scm.DiffMode;
import com.landavex.scm.ICommitRetriever;
import com.landavex.scm.ScmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitLogExecutionTest {
	private static final String[] JAVA = { ".java" };

	@TempDir
	File m_dir;

	/**
	 * The commits in creation order, so index 3 is rename at second 40.
	 */
	private final List<RevCommit> m_revs = new ArrayList<>();

	@BeforeEach
	void createRepository() throws Exception {
		// Constructed first so AUTO can find the Git driver.
		new GitCommitRetrieverFactory();
		try (Git git = Git.init().setDirectory(m_dir).setInitialBranch("main").call()) {
			m_revs.add(TestHost.commit(git, "Alice", 10, "add", "src/A.java", "a\n--b\n", "README.md", "r\n"));
			m_revs.add(TestHost.commit(git, "Bob", 20, "modify", "src/A.java", "a\n++B\nc\n")); // content lines that look like "---"/"+++" headers
			m_revs.add(TestHost.commit(git, "Alice", 30, "add B", "src/B.java", "x\ny\nz\n"));
			// The null content deletes B.java while C.java gets the same text, a pure rename.
			m_revs.add(TestHost.commit(git, "Alice", 40, "rename", "src/B.java", null, "src/C.java", "x\ny\nz\n"));
			m_revs.add(TestHost.commit(git, "Alice", 50, "docs only", "README.md", "r2\n"));
			m_revs.add(TestHost.commit(git, "Bob", 60, "delete", "src/C.java", null));
		}
	}

	/**
	 * The host is passed as both provider and worker context.
	 */
	private static BranchCommits retrieve(TestHost host, Date since) throws Exception {
		final ICommitRetriever retriever = ScmManager.getInstance().getCommitRetriever(ScmManager.AUTO, host);
		return retriever.retrieveCommits(host, since, host);
	}

	private static List<String> messages(BranchCommits commits) {
		return commits.getCommits().stream().map(Commit::getLogMessage).collect(Collectors.toList());
	}

	@Test
	void historyHasModesPathsAndLineCountsNewestFirst() throws Exception {
		final TestHost host = new TestHost(m_dir, JAVA, "src");
		// The repository's first commit, add, is expected in no list here, and docs only is left
		// out by the .java filter.
		final BranchCommits commits = retrieve(host, null);

		assertEquals("main", commits.getBranchName());
		assertEquals(List.of("delete", "rename", "add B", "modify"), messages(commits));
		// Deleting C.java counts its three lines as removed; the rename counts none since the
		// content is unchanged.
		assertEquals("[DELETED [+0,-3] src/C.java]", commits.getCommits().get(0).getChanges().toString());
		assertEquals("[RENAMED [+0,-0] src/B.java -> src/C.java]", commits.getCommits().get(1).getChanges().toString());
		assertEquals("[ADDED [+3,-0] src/B.java]", commits.getCommits().get(2).getChanges().toString());
		final Diff modified = commits.getCommits().get(3).getChanges().get(0);
		assertEquals(DiffMode.MODIFIED, modified.getMode());
		assertEquals("src/A.java", modified.getPath());
		// modify turns --b into ++B and appends c, giving two added lines and one removed, even
		// though these content lines resemble diff headers.
		assertEquals(2, modified.getAddedLines());
		assertEquals(1, modified.getRemovedLines());
		assertEquals("Bob", commits.getCommits().get(3).getAuthor());
		// The retriever hands the same BranchCommits it returns to storeData.
		assertSame(commits, host.m_stored);

		// the repository's diff.algorithm, as git writes it, counts the lines: histogram gives 5/5 here, myers 4/4
		final File histogram = new File(m_dir, "histogram");
		try (Git git = Git.init().setDirectory(histogram).setInitialBranch("main").call()) {
			git.getRepository().getConfig().setString("diff", null, "algorithm", "histogram");
			TestHost.commit(git, "Carol", 1, "c1", "t.java", "a\nb\nb\na\nb\na\nc\n");
			TestHost.commit(git, "Carol", 2, "c2", "t.java", "b\nc\nc\nb\nb\nb\nb\n");
			// The setting reaches the repository's config file only with save().
			git.getRepository().getConfig().save();
		}
		// The empty root name makes the histogram directory the root; index 0 is c2, the newest.
		assertEquals("[MODIFIED [+5,-5] t.java]", retrieve(new TestHost(histogram, JAVA, ""), null).getCommits().get(0).getChanges().toString());
	}

	@Test
	void extensionsAndSinceDateFilterCommits() throws Exception {
		// An empty extension array filters nothing, so docs only appears; .md and A.java keep only
		// commits touching README.md or src/A.java, matching as name endings.
		assertEquals(List.of("delete", "docs only", "rename", "add B", "modify"), messages(retrieve(new TestHost(m_dir, new String[0], "src"), null)));
		assertEquals(List.of("docs only", "modify"), messages(retrieve(new TestHost(m_dir, new String[] { ".md", "A.java" }, "src"), null)));
		// Half a second before rename at second 40: rename and delete are newer and kept, add B at
		// second 30 is dropped.
		final Date since = new Date(m_revs.get(3).getCommitTime() * 1000L - 500);
		assertEquals(List.of("delete", "rename"), messages(retrieve(new TestHost(m_dir, JAVA, "src"), since)));
	}

	@Test
	void storedCommitIsReusedOnlyWithSameTime() throws Exception {
		final TestHost host = new TestHost(m_dir, JAVA, "src");
		// readData will hand back this prepared branch instead of an empty one.
		host.m_read = new BranchCommits(GitCommitRetrieverFactory.SCM_NAME, "main");
		final Diff marker = new Diff(DiffMode.ADDED, "stored", null, 0, 0);
		// same carries the exact commit time of modify in milliseconds; older carries timestamp 1,
		// which differs from add B's time.
		final Commit same = new Commit(m_revs.get(1).getName(), "Bob", "stored", m_revs.get(1).getCommitTime() * 1000L, new ArrayList<>(List.of(marker)));
		final Commit older = new Commit(m_revs.get(2).getName(), "Alice", "stored", 1, new ArrayList<>(List.of(marker)));
		host.m_read.addCommit(same);
		host.m_read.addCommit(older);

		final BranchCommits commits = retrieve(host, null);
		// The matching time keeps the stored object itself, while the differing time makes the
		// retriever rebuild add B from the repository.
		assertSame(same, commits.getCommit(m_revs.get(1).getName()));
		assertEquals("add B", commits.getCommit(m_revs.get(2).getName()).getLogMessage());
	}

	@Test
	void twoRepositoriesAreMergedRelativeToTheBase() throws Exception {
		final File other = new File(m_dir, "other");
		try (Git git = Git.init().setDirectory(other).setInitialBranch("main").call()) {
			TestHost.commit(git, "Carol", 1, "other root", "src/A.java", "a\n");
			TestHost.commit(git, "Carol", 35, "other change", "src/A.java", "a\nb\n");
		}
		// The base is the temp directory's parent, so paths from both repositories start with the
		// temp directory's name.
		final File base = m_dir.getParentFile();
		final String self = m_dir.getName();
		final BranchCommits commits = retrieve(new TestHost(base, JAVA, self + "/src", self + "/other"), null);
		// other change at second 35 falls between add B at 30 and rename at 40, so commits of both
		// repositories are ordered together by time; other root, the first commit of that
		// repository, is absent like add.
		assertEquals(List.of("delete", "rename", "other change", "add B", "modify"), messages(commits));
		// The substring drops the temp directory's name and the slash after it.
		assertEquals("other/src/A.java", commits.getCommits().get(2).getChanges().get(0).getPath().substring(self.length() + 1));
		assertEquals(self + "/src/A.java", commits.getCommits().get(4).getChanges().get(0).getPath());
	}

	@Test
	void canceledContextStopsRetrieval() throws Exception {
		final TestHost host = new TestHost(m_dir, JAVA, "src");
		final ICommitRetriever retriever = ScmManager.getInstance().getCommitRetriever(ScmManager.AUTO, host);
		// Set after the retriever is obtained, so it is retrieveCommits that must notice it and
		// throw.
		host.m_canceled = true;
		assertThrows(IWorkerContext.WorkerContextCancelledException.class, () -> retriever.retrieveCommits(host, null, host));
	}
}
