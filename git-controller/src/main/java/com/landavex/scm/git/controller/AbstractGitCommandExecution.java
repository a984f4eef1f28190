/*
 * Opens the Git directory given at construction, checks that it is usable and hands an open
 * repository, a Git wrapper and the resolved branch commit to a subclass, which computes the
 * result of type T. execute is the only entry point. It validates the directory, repairs an
 * unsupported diff setting in the loaded configuration and resolves the branch. It closes both the
 * Git wrapper and the repository when the subclass returns or throws. IO and Git API failures
 * reach callers as RetrieveException, while cancellation passes through unchanged.
 */
package com.landavex.scm.git.controller;

import com.landavex.foundation.activity.IWorkerContext;
import com.landavex.scm.IScmDataProvider;
import com.landavex.scm.RetrieveException;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the translation of generic SCM commands to Git commands.
 */
abstract class AbstractGitCommandExecution<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractGitCommandExecution.class);

    private final IScmDataProvider m_scmDataProvider;
    /**
     * execute passes this to setGitDir, so it is used as the Git directory itself and not as a
     * work tree to search from.
     */
    private final File m_repositoryDir;
    /**
     * Resolved with Repository.resolve on every call to execute, so any revision string that
     * resolve accepts works here; a name that does not resolve fails the call with 'Unknown
     * branch'.
     */
    private final String m_branchName;

    public AbstractGitCommandExecution(
        IScmDataProvider scmDataProvider, File repositoryDir, String branchName) {

        assert(scmDataProvider != null) : "Parameter 'scmDataProvider' of method 'AbstractGitCommandExecution' must not be null";
        assert(repositoryDir != null) : "Parameter 'repositoryDir' of method 'AbstractGitCommandExecution' must not be null";

        m_scmDataProvider = scmDataProvider;
        m_repositoryDir = repositoryDir;
        m_branchName = branchName;
    }


    /**
     * Each call opens a fresh repository and closes it before returning, so the Repository and Git
     * handed to internalExecute must not be kept past that call. A missing directory, a bare
     * repository or an unresolvable branch raises RetrieveException, and IOException or
     * GitAPIException from building or from the subclass is wrapped the same way.
     */
    final T execute(IWorkerContext workerContext)
        throws RetrieveException, IWorkerContext.WorkerContextCancelledException {

        assert(workerContext != null) : "Parameter 'workerContext' of method 'execute' must not be null";

        if(!m_repositoryDir.isDirectory()) {
            throw new RetrieveException(m_repositoryDir.getAbsolutePath() + " is not a directory");
        }

        final FileRepositoryBuilder builder = new FileRepositoryBuilder();
        builder.setGitDir(new File(m_repositoryDir.getPath())); // a plain File: JGit's work tree iterator calls toPath(), which TFile refuses
        // With mustExist set, build throws an IOException for a directory that holds no
        // repository, and the catch below turns it into a RetrieveException.
        builder.setMustExist(true);

        try(Repository repository = builder.build()) {

            // A bare repository has no work tree, and subclasses read the work tree
            // (GitBlameExecution calls getWorkTree), so it is rejected before any command runs.
            if(repository.isBare()) {
                throw new RetrieveException("Empty repository");
            }

            // Runs before any subclass command so that diffs and blames read the repaired setting;
            // the value is changed on the loaded configuration only, since nothing here saves it.
            fixUnsupportedDiffAlgorithm(repository);

            final ObjectId branch = repository.resolve(m_branchName);
            if(branch == null) {
                throw new RetrieveException("Unknown branch: " + m_branchName);
            }

            try(final Git git = new Git(repository)) {
                return internalExecute(workerContext, repository, git, branch);
            }
        }
    catch(final IOException | GitAPIException ex) {
            throw new RetrieveException(ex);
        }
    }

    abstract T internalExecute(IWorkerContext workerContext, Repository repository, Git git, ObjectId branch)
    throws GitAPIException, IOException, IWorkerContext.WorkerContextCancelledException;

    /**
     * Git's diff.algorithm setting may name algorithms that JGit's DiffAlgorithm does not support.
     * Such a setting is replaced by the Myers algorithm.
     */
    private void fixUnsupportedDiffAlgorithm(Repository repository) {
        assert(repository != null) : "Parameter 'repository' of method 'fixUnsupportedDiffAlgorithm' must not be null";

        final String diffAlgorithm = repository.getConfig().getString("diff", null, "algorithm");
        if(diffAlgorithm != null) {
            // For example 'histogram' maps to HISTOGRAM and is kept; a name with no matching
            // constant makes valueOf throw and is replaced.
            try {
                final DiffAlgorithm.SupportedAlgorithm supported = DiffAlgorithm.SupportedAlgorithm.valueOf(diffAlgorithm.toUpperCase()); // git writes the names in lower case
                LOGGER.debug("Configured diff algorithm {} is supported by JGit {}", diffAlgorithm, supported);
            }
            catch(IllegalArgumentException ex) {
                final DiffAlgorithm.SupportedAlgorithm defaultAlgorithm = DiffAlgorithm.SupportedAlgorithm.MYERS;
                repository.getConfig().setString("diff", null, "algorithm", defaultAlgorithm.toString().toLowerCase());
                LOGGER.warn("Configured diff algorithm '{}' is NOT supported by JGit, replaced it with {}", diffAlgorithm, defaultAlgorithm);
            }
        }
    }

    protected final String getBranchName() {
        return m_branchName;
    }


    protected final IScmDataProvider getScmDataProvider() {
        return m_scmDataProvider;
    }


    protected final File getRepositoryDir() {
        return m_repositoryDir;
    }
}
