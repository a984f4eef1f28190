/*
 * Serves commit and blame queries over a fixed list of repositories by running one Git execution
 * per repository, in list order, and merging what they return. Commits from all repositories are
 * collected into the first repository's BranchCommits, and blame answers are concatenated. Both
 * operations set the worker context's step count to the number of repositories and open one
 * subtask per repository.
 */
package com.landavex.scm.git.controller;

import com.landavex.foundation.activity.IWorkerContext;
import com.landavex.scm.BlameInfo;
import com.landavex.scm.BlameRequest;
import com.landavex.scm.BranchCommits;
import com.landavex.scm.ICommitRetriever;
import com.landavex.scm.IScmDataProvider;
import com.landavex.scm.RetrieveException;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class GitCommitRetriever implements ICommitRetriever {
    private List<GitRepository> m_repositories;
    private final TFile m_systemBaseDirectory;
    private final String[] m_extensions;

    public GitCommitRetriever(List<GitRepository> repositories, TFile systemBaseDir, String... extensions) {
        assert(repositories != null && !repositories.isEmpty());
        assert(systemBaseDir != null) : "Parameter 'systemBaseDir' of method 'GitCommitRetriever' must not be null";

        m_repositories = repositories;
        m_systemBaseDirectory = systemBaseDir;
        m_extensions = extensions;
    }

    @Override
    public BranchCommits retrieveCommits(IScmDataProvider scmDataProvider, Date after, IWorkerContext workerContext)
        throws RetrieveException, IWorkerContext.WorkerContextCancelledException {
        assert(scmDataProvider != null) : "Parameter 'scmDataProvider' of method 'retrieveCommits' must not be null";
        assert(workerContext != null) : "Parameter 'workerContext' of method 'retrieveCommits' must not be null";

        BranchCommits result = null;

        workerContext.setNumberOfSteps(m_repositories.size());
        for(final GitRepository repo: m_repositories) {
            // Checked once per repository, before its log runs; a log already running is not
            // interrupted from here.
            if(workerContext.hasBeenCanceled()) {
                throw new IWorkerContext.WorkerContextCancelledException();
            }

            final GitLogExecution log = new GitLogExecution(scmDataProvider,
                repo.getFile(), m_systemBaseDirectory,  repo.getRelPath(),  repo.getBranch(),
                after, m_extensions);
            workerContext.beginSubTask("Scanning repo: " + repo.getRelPath());
            // The first repository's result becomes the accumulator and later commits are added to
            // it, so the method relies on at least one repository and on the first execution
            // returning a non-null value.
            if(result == null) {
                result = log.execute(workerContext);
            }
            else {
                final BranchCommits commits = log.execute(workerContext);
                // A final copy is needed because the lambda cannot capture the reassignable
                // result.
                final BranchCommits thisResult = result;
                commits.getCommits().forEach(c -> thisResult.addCommit(c));
            }
            workerContext.endSubTask();
        }

        // With a single repository the log's own order is returned unchanged; commits merged from
        // several repositories are put in order by BranchCommits.sort.
        if(m_repositories.size() > 1) {
            result.sort();
        }
        return result;
    }


    @Override
    public List<BlameInfo> getBlameInfos(IScmDataProvider scmDataProvider, BlameRequest request, IWorkerContext workerContext)
        throws RetrieveException, IWorkerContext.WorkerContextCancelledException {
        assert(scmDataProvider != null) : "Parameter 'scmDataProvider' of method 'getBlameInfos' must not be null";
        assert(request != null) : "Parameter 'request' of method 'getBlameInfos' must not be null";
        assert(!request.getItems().isEmpty()) : "Parameter 'request' of method 'getBlameInfos' must not be empty";
        assert(workerContext != null) : "Parameter 'workerContext' of method 'getBlameInfos' must not be null";

        final List<BlameInfo> result = new ArrayList<>();
        request.sortLines(); // GitBlameExecution finds a requested -1 (newest commit) first in a file's lines

        workerContext.setNumberOfSteps(m_repositories.size());
        // Every repository receives the whole request. A file outside a repository, or inside a
        // nested one, is skipped there, so each file is answered by the repository whose work tree
        // directly holds it. Files in no listed repository get no BlameInfo.
        for(final GitRepository repo: m_repositories) {
            workerContext.beginSubTask("Scanning repo: " + repo.getRelPath());

            final GitBlameExecution blame = new GitBlameExecution(scmDataProvider, repo.getFile(), repo.getBranch(), request);
            result.addAll(blame.execute(workerContext));
            workerContext.endSubTask();
        }
        return result;
    }
}
