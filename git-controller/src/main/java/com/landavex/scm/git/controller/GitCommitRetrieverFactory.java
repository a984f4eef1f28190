/*
 * Finds the Git repositories behind the configured source root directories and builds a commit
 * retriever from them. Each source root is walked upward through its parent directories until a
 * .git directory or file turns up. The resulting list is cached in the configuration provider
 * under a property key and reused by later calls. The checked-out branch of each repository is
 * read again on every call. Both autoDetect and create go through getGitRoots; autoDetect turns
 * any failure into false instead of throwing.
 */
package com.landavex.scm.git.controller;

import com.landavex.foundation.file.FileUtility;
import com.landavex.scm.ConfigurationException;
import com.landavex.scm.ICommitRetriever;
import com.landavex.scm.ICommitRetrieverFactory;
import com.landavex.scm.IScmDataAndConfigurationProvider;
import com.landavex.scm.RetrieveException;
import com.landavex.scm.ScmManager;

import de.schlichtherle.truezip.file.TFile;

import gnu.trove.set.hash.THashSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to generate and retrieve git log information from a repository
 */
public final class GitCommitRetrieverFactory implements ICommitRetrieverFactory
{
    public static final String SCM_NAME = "Git";

    private static final Logger LOGGER = LoggerFactory.getLogger(GitCommitRetrieverFactory.class);
    private static final String DOT_GIT = ".git";
    /**
     * Key under which the detected repository list is stored in the configuration provider; once a
     * list is stored there, detection is skipped.
     */
    private static final String GIT_REPOS = "git.repos";

    public GitCommitRetrieverFactory()
    {
        LOGGER.debug("[" + this + "] Instantiated");
        // Registration happens in the constructor, so each new instance is handed to the
        // ScmManager singleton as soon as it exists.
        ScmManager.getInstance().addCommitRetrieverFactory(this);
    }

    /**
     * Synchronized; returns true only when detection and branch reading both succeed. Any
     * exception, such as ConfigurationException when no root is found or RetrieveException for a
     * bare repository, is logged and becomes false.
     */
    @Override
    public synchronized boolean autoDetect(final IScmDataAndConfigurationProvider configProvider)
    {
        assert configProvider != null : "Parameter 'configProvider' of method 'autoDetect' must not be null";
        try
        {
            // The list is discarded here, but a successful call has also stored it in the
            // provider, so a later create reuses it.
            getGitRoots(configProvider);
            return true;
        }
        catch (Exception e)
        {
            LOGGER.error("Git auto-detection failed", e);
            return false;
        }
    }

    @Override
    public ICommitRetriever create(final IScmDataAndConfigurationProvider configProvider) throws ConfigurationException, RetrieveException
    {
        // Throws ConfigurationException when no repository is found and RetrieveException when a
        // branch cannot be read; the retriever gets repositories whose branches are already set.
        assert configProvider != null : "Parameter 'configProvider' of method 'create' must not be null";
        final List<GitRepository> repositories = getGitRoots(configProvider);
        return new GitCommitRetriever(repositories, configProvider.getBaseDirectory(), configProvider.getFileExtensions());
    }

    @Override
    public String getScmName()
    {
        return SCM_NAME;
    }

    /**
     * Reads the branch that is currently checked out into <code>repositoryDir</code>
     */
    private String getCurrentBranch(final File repositoryDir) throws RetrieveException
    {
        assert repositoryDir != null;

        final FileRepositoryBuilder builder = new FileRepositoryBuilder();
        // The directory is taken as the git directory itself, not as a working tree, so callers
        // pass the .git directory or the directory a .git file points to.
        builder.setGitDir(repositoryDir);
        String branchName = null;
        try (Repository repository = builder.build())
        {
            // A bare repository has no working tree and is rejected; the message calls it empty.
            if (repository.isBare())
                throw new RetrieveException("Repository is empty");
            branchName = repository.getBranch();
            // A null branch becomes an exception, so callers never receive a null branch name.
            if (branchName == null)
                throw new RetrieveException("Could not determine current branch");
        }
        catch (final IOException e)
        {
            throw new RetrieveException(e);
        }
        return branchName;
    }

    /**
     * Read the content of a file <code>.git</code>.
     * We need this to evaluate whether this file managed the (new?) submodule explanation approach in git.
     */
    private TFile readDotGitFile(final TFile dotGit)
    {
        TFile result = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(dotGit)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Matches the 8-character prefix ignoring case, so a line such as 'gitdir:
                // ../.git/modules/lib' matches; substring(7) keeps the leading space, which trim
                // removes.
                if (line.regionMatches(true, 0, "gitDir: ", 0, 8))
                {
                    final String dir = line.substring(7).trim();
                    // A relative path resolves against the directory holding the .git file, and
                    // the result is kept only if it is an existing directory.
                    result = new TFile(dotGit.getParentFile(), dir);
                    if (!result.isDirectory())
                    {
                        result = null;
                    }
                    // Only the first matching line is used.
                    break;
                }
            }
        }
        catch (IOException e)
        {
            // Read errors are only logged; the method then returns whatever it had found before
            // the error, which is null unless the line was already processed.
            LOGGER.error("failed to read from " + dotGit.getPath(), e);
        }
        return result;
    }

    /**
     * Returns the working-tree directories, the parents of the found .git entries, without
     * resolving .git files and without caching. Example: a found /work/app/.git yields /work/app.
     */
    public List<File> detectRepositoryRoots(final IScmDataAndConfigurationProvider configProvider) throws ConfigurationException
    {
        final List<GitRepository> roots = detectGitRoots(configProvider, false);
        return roots.stream().map(root -> root.getFile().getParentFile()).collect(Collectors.toList());
    }

    private List<GitRepository> detectGitRoots(final IScmDataAndConfigurationProvider configProvider, final boolean evaluateDotGitFiles)
            throws ConfigurationException
    {
        assert configProvider != null : "Parameter 'configProvider' of method 'detectGitRoots' must not be null";

        final List<TFile> sourceRoots = configProvider.getSourceRootDirectories();
        // Shared by all source roots, so a later upward walk stops at any directory already
        // visited. Example: roots /w/app/src and /w/app/test with /w/app/.git: the first walk adds
        // /w/app/.git. The second checks /w/app/test, moves on to /w/app, fails to add it to the
        // set and stops, so the repository is listed once.
        final Set<TFile> checkedDirs = new THashSet<TFile>();
        final List<GitRepository> gitRepositories = new ArrayList<GitRepository>();
        for (TFile sourceRoot : sourceRoots)
        {
            TFile dir = sourceRoot;
            while (checkedDirs.add(dir))
            {
                final TFile dotGit = new TFile(dir, DOT_GIT);
                // With evaluation on, a .git file always ends the walk, whether or not it names a
                // usable directory. The repository then points at the directory the file names.
                if (dotGit.isFile() && evaluateDotGitFiles)
                {
                    final TFile gitDir = readDotGitFile(dotGit);
                    if (gitDir != null)
                    {
                        // The working tree's path relative to the base directory, plus a trailing
                        // slash, becomes the repository's prefix.
                        final String relativeGitRoot = FileUtility.calculateRelativePath(dotGit.getParentFile(), configProvider.getBaseDirectory());
                        gitRepositories.add(new GitRepository(gitDir, relativeGitRoot + '/'));
                    }
                    break; // I found either the repository or the submodule and that's it
                }
                // The isFile case is reachable only with evaluation off, because with evaluation
                // on a file has already ended the walk above; the .git file itself is then stored.
                if (dotGit.isDirectory() || dotGit.isFile())
                {
                    final String relativeGitRoot = FileUtility.calculateRelativePath(dotGit.getParentFile(), configProvider.getBaseDirectory());
                    gitRepositories.add(new GitRepository(dotGit, relativeGitRoot + '/'));
                    break;
                }
                dir = dir.getParentFile();
                // getParentFile gives null above the file-system root, which ends this root's walk
                // without a result.
                if (dir == null)
                    // we found the absolute root and didn't detect a '.git' or- if evaluation of .git files was requested - a ".git" file
                    break;
            }
        }
        if (gitRepositories.isEmpty())
            throw new ConfigurationException("Unable to locate any Git root directory.");
        return gitRepositories;
    }

    private List<GitRepository> getGitRoots(final IScmDataAndConfigurationProvider configProvider) throws ConfigurationException, RetrieveException
    {
        assert configProvider != null : "Parameter 'configProvider' of method 'getGitRoots' must not be null";

        // A list stored by an earlier call skips detection. The cast is unchecked, so whatever is
        // stored under this key must hold GitRepository elements.
        @SuppressWarnings("unchecked")
        List<GitRepository> repositories = configProvider.retrieveProperty(GIT_REPOS, List.class);
        if (repositories == null)
        {
            repositories = detectGitRoots(configProvider, true);
            configProvider.storeProperty(GIT_REPOS, repositories);
        }

        // Branches are refreshed on every call, including for cached repositories; setBranch
        // updates the cached objects in place.
        for (GitRepository repo : repositories)
            repo.setBranch(getCurrentBranch(repo.getFile()));
        return repositories;
    }
}
