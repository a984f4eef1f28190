/*
 * Serves the Git tests as both SCM provider and worker context and builds their repositories with
 * JGit. Tests set m_read to feed commits the retriever should find already stored, read m_stored
 * to see what it stored, and set m_canceled to make hasBeenCanceled report cancellation.
 * Properties go to an in-memory map, and configuration properties are always empty.
 */
package com.landavex.scm.git.controller;

import com.landavex.foundation.activity.IWorkerContext;
import com.landavex.scm.BranchCommits;
import com.landavex.scm.IScmDataAndConfigurationProvider;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

/** The host's part in the tests: a provider and a worker context, plus commits made with JGit. */
final class TestHost implements IScmDataAndConfigurationProvider, IWorkerContext {
	final Map<String, Object> m_properties = new HashMap<>();
	final TFile m_base;
	final List<TFile> m_roots = new ArrayList<>();
	final String[] m_extensions;
	BranchCommits m_read;
	BranchCommits m_stored;
	boolean m_canceled;

	TestHost(File base, String[] extensions, String... roots) {
		m_base = new TFile(base);
		for (String root : roots) {
			// Each root is resolved against base, so an empty name makes base itself a root.
			m_roots.add(new TFile(base, root));
		}
		m_extensions = extensions;
	}

	/** Writes each path with its content (null deletes it) and commits at the given second. */
	static RevCommit commit(Git git, String author, int second, String message, String... pathsAndContents) throws Exception {
		final File work = git.getRepository().getWorkTree();
		// Arguments come as path/content pairs, so their count must be even.
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			final File file = new File(work, pathsAndContents[i]);
			if (pathsAndContents[i + 1] == null) {
				// Removes the file from both the index and the work tree.
				git.rm().addFilepattern(pathsAndContents[i]).call();
			} else {
				// Parent directories are created so nested paths such as src/A.java can be
				// written.
				file.getParentFile().mkdirs();
				Files.writeString(file.toPath(), pathsAndContents[i + 1]);
				git.add().addFilepattern(pathsAndContents[i]).call();
			}
		}
		// Author and committer share one fixed UTC time, 1700000000000 ms plus the second, so
		// second 40 gives commit time 1700000040 in seconds.
		final PersonIdent ident = new PersonIdent(author, author + "@example.org", 1_700_000_000_000L + second * 1000L, 0);
		return git.commit().setMessage(message).setAuthor(ident).setCommitter(ident).call();
	}

	@Override
	public TFile getBaseDirectory() {
		return m_base;
	}

	@Override
	public List<TFile> getSourceRootDirectories() {
		return m_roots;
	}

	@Override
	public Properties getConfigurationProperties(String scmSystemName) {
		return new Properties();
	}

	@Override
	public void storeProperty(String key, Object value) {
		m_properties.put(key, value);
	}

	@Override
	public <T> T retrieveProperty(String key, Class<T> type) {
		return type.cast(m_properties.get(key));
	}

	@Override
	public String[] getFileExtensions() {
		return m_extensions;
	}

	@Override
	public BranchCommits readData(String scmName, String branchName) {
		// Without a prepared branch the retriever starts from an empty one with the requested
		// names.
		return m_read != null ? m_read : new BranchCommits(scmName, branchName);
	}

	@Override
	public void storeData(BranchCommits bc) {
		// Only the last stored branch is kept.
		m_stored = bc;
	}

	@Override
	public boolean hasBeenCanceled() {
		return m_canceled;
	}

	@Override
	public void setNumberOfSteps(int steps) {
	}

	@Override
	public void beginSubTask(String name) {
	}

	@Override
	public void endSubTask() {
	}

	@Override
	public void beginBlockOfWork(int items) {
	}

	@Override
	public void workItemCompleted() {
	}
}
