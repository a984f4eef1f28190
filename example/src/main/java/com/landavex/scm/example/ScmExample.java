/*
 * Command-line driver that reads a base directory and option pairs, wraps them in an in-memory
 * provider and a no-op worker context, makes the Git driver available and prints the known
 * drivers, the detected SCM roots, the commit history and any requested blame. The same provider
 * and context are passed to every ScmManager and retriever call, so the parsed roots, extensions
 * and stored properties are the shared state of the run. A detection or retrieval failure prints
 * its message and ends the process with status 1.
 */
package com.landavex.scm.example;

import com.landavex.foundation.activity.IWorkerContext;
import com.landavex.scm.BlameInfo;
import com.landavex.scm.BlameRequest;
import com.landavex.scm.ConfigurationException;
import com.landavex.scm.ICommitRetriever;
import com.landavex.scm.IScmDataAndConfigurationProvider;
import com.landavex.scm.RetrieveException;
import com.landavex.scm.ScmManager;
import com.landavex.scm.git.controller.GitCommitRetrieverFactory;

import de.schlichtherle.truezip.file.TFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Does the host program's part: creates the Git driver, hands in a provider and
 * a worker context, and prints the history and blame of a directory.
 * <p>
 * Arguments: BASE_DIR [-r SOURCE_ROOT]... [-e EXTENSION]... [-s yyyy-MM-dd] [-b FILE:LINE]...
 */
public final class ScmExample {
	public static void main(String[] args) throws Exception {
		final TFile base = new TFile(args[0]).getCanonicalFile();
		final List<TFile> roots = new ArrayList<>();
		final List<String> extensions = new ArrayList<>();
		final BlameRequest blame = new BlameRequest();
		Date since = null;
		// Options come as flag/value pairs from index 1; the bound stops before a last flag that
		// has no value after it.
		for (int i = 1; i + 1 < args.length; i += 2) {
			final String value = args[i + 1];
			switch (args[i]) {
			case "-r": //$NON-NLS-1$
				roots.add(new TFile(base, value));
				break;
			case "-e": //$NON-NLS-1$
				extensions.add(value);
				break;
			case "-s": //$NON-NLS-1$
				// Parsed in the default time zone as local midnight of that day; left null, the
				// history is not limited by date.
				since = new SimpleDateFormat("yyyy-MM-dd").parse(value); //$NON-NLS-1$
				break;
			case "-b": //$NON-NLS-1$
				final int colon = value.lastIndexOf(':');
				blame.add(new TFile(base, value.substring(0, colon)).getCanonicalPath(), Integer.parseInt(value.substring(colon + 1)));
				break;
			default:
				throw new IllegalArgumentException("Unknown option " + args[i]); //$NON-NLS-1$
			}
		}
		// Without -r the base directory itself is the only source root.
		if (roots.isEmpty()) {
			roots.add(base);
		}

		final IScmDataAndConfigurationProvider provider = new IScmDataAndConfigurationProvider() {
			// Stored properties live in memory for this run only.
			private final Map<String, Object> m_properties = new HashMap<>();

			@Override
			public TFile getBaseDirectory() {
				return base;
			}

			@Override
			public List<TFile> getSourceRootDirectories() {
				return roots;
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
				// Empty when no -e was given, which leaves commits unfiltered by extension.
				return extensions.toArray(new String[0]);
			}
		};
		// Never reports cancellation and ignores progress, so the work is never cut short.
		final IWorkerContext context = new IWorkerContext() {
			@Override
			public boolean hasBeenCanceled() {
				return false;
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
		};

		// Only the construction matters: afterwards the shared ScmManager lists the Git driver.
		new GitCommitRetrieverFactory();
		final ScmManager manager = ScmManager.getInstance();
		System.out.println("Drivers: " + manager.getAvailableScmDrivers()); //$NON-NLS-1$
		System.out.println("canRun(AUTO): " + manager.canRun(ScmManager.AUTO, provider)); //$NON-NLS-1$
		System.out.println("SCM roots: " + manager.getScmRootDirectories(provider)); //$NON-NLS-1$
		try {
			// AUTO picks the driver by detection and throws ConfigurationException when no
			// repository is found for the roots.
			final ICommitRetriever retriever = manager.getCommitRetriever(ScmManager.AUTO, provider);
			System.out.println(retriever.retrieveCommits(provider, since, context));
			// Blame is asked for only when at least one -b was given.
			if (!blame.isEmpty()) {
				for (BlameInfo info : retriever.getBlameInfos(provider, blame, context)) {
					System.out.println("Blame " + info.getPath()); //$NON-NLS-1$
					info.getEntries().values().forEach(e -> System.out.println("  " + e)); //$NON-NLS-1$
				}
			}
		} catch (ConfigurationException | RetrieveException e) {
			System.out.println("Error: " + e.getMessage()); //$NON-NLS-1$
			System.exit(1);
		}
	}
}
