/*
 * Collects the non-merge commits reachable from one branch, optionally only those after a date,
 * and describes each commit as per-file diffs with added and removed line counts. Commit data
 * stored earlier for the same SCM name and branch is read first. A commit whose id and timestamp
 * match a stored one is reused instead of being diffed again, and the sorted result is stored
 * back. Each diff compares a commit with its single parent, is limited to paths ending in the
 * configured extensions and goes through rename detection. Paths are rewritten relative to the
 * scanned system's root using the repository's prefix.
 */
package com.landavex.scm.git.controller;

import com.landavex.foundation.activity.IWorkerContext;
import com.landavex.foundation.file.FileUtility;
import com.landavex.scm.BranchCommits;
import com.landavex.scm.Commit;
import com.landavex.scm.Diff;
import com.landavex.scm.DiffMode;
import com.landavex.scm.IScmDataProvider;

import de.schlichtherle.truezip.file.TFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RenameDetector;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.filter.AndRevFilter;
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.OrTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathSuffixFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

final class GitLogExecution extends AbstractGitCommandExecution<BranchCommits>
{
    /**
     * Also serves as the SCM name under which commit data is read and stored.
     */
    final static String SCM_NAME = "Git";

    /**
     * Null means commits are not limited by time.
     */
    private final Date m_after;
    /**
     * Prepended to every diff path before it is resolved against m_systemRoot.
     */
    private final String m_rootDirPrefix;
    private final TreeFilter m_filter;
    private final TFile m_systemRoot;

    GitLogExecution(final IScmDataProvider scmDataProvider, final File repositoryDir, final TFile systemRoot, final String rootDirPrefix,
            final String branch, final Date after, final String[] extensions)
    {
        super(scmDataProvider, repositoryDir, branch);
        m_after = after;
        m_rootDirPrefix = rootDirPrefix;
        m_filter = getTreeFilter(extensions);
        m_systemRoot = systemRoot;
    }

    private TreeFilter getTreeFilter(final String[] fileExtensions)
    {
        assert fileExtensions != null : "Parameter 'fileExtensions' of method 'getTreeFilter' must not be null";
        // Example: {".java", ".xml"} gives ANY_DIFF AND (suffix .java OR suffix .xml); an empty
        // array leaves ANY_DIFF alone, and a single extension uses its suffix filter directly.
        TreeFilter filter = TreeFilter.ANY_DIFF;
        if (fileExtensions.length > 0)
        {
            if (fileExtensions.length > 1)
            {
                final TreeFilter[] suffixFilters = new TreeFilter[fileExtensions.length];
                for (int i = 0; i < fileExtensions.length; i++)
                    suffixFilters[i] = PathSuffixFilter.create(fileExtensions[i]);
                filter = AndTreeFilter.create(filter, OrTreeFilter.create(suffixFilters));
            }
            else
                filter = AndTreeFilter.create(filter, PathSuffixFilter.create(fileExtensions[0]));
        }
        return filter;
    }

    @Override
    BranchCommits internalExecute(final IWorkerContext workerContext, final Repository repository, final Git git, final ObjectId branch)
            throws GitAPIException, IOException, IWorkerContext.WorkerContextCancelledException
    {
        final BranchCommits result = new BranchCommits(SCM_NAME, getBranchName());
        final BranchCommits storedCommits = getScmDataProvider().readData(result.getScmName(), result.getBranchName());

        final LogCommand log = git.log().add(branch);
        // Merge commits are dropped by the log walk itself; a date bound is combined with it by
        // AND.
        RevFilter revFilter = RevFilter.NO_MERGES;
        if (m_after != null)
            revFilter = AndRevFilter.create(revFilter, CommitTimeRevFilter.after(m_after));
        log.setRevFilter(revFilter);
        final Iterable<RevCommit> logsIterable = log.call();
        final List<RevCommit> logs = new ArrayList<RevCommit>();

        // The commits are copied into a list first, so the number of work items is known before
        // progress is reported.
        logsIterable.forEach(rc -> logs.add(rc));

        workerContext.beginBlockOfWork(logs.size());
        for (RevCommit rev : logs)
        {
            // Cancellation is checked before each commit, so an aborted run throws before anything
            // is stored.
            if (workerContext.hasBeenCanceled())
                throw new IWorkerContext.WorkerContextCancelledException();
            // Root commits with no parent are skipped here, but they still count as completed
            // work.
            if (rev.getParentCount() == 1)
            {
                // only commits with exactly one parent are diffed against that parent
                Commit commit = storedCommits.getCommit(rev.getName());
                // Git commit time is in seconds; widening to long before multiplying avoids int
                // overflow. For example, 1,700,000,000 s becomes 1,700,000,000,000 ms, far past
                // the int range.
                final long ts = ((long) rev.getCommitTime()) * 1000;
                // A stored commit is reused only when its timestamp matches; otherwise the commit
                // is diffed again.
                if (commit == null || commit.getTimeStamp() != ts)
                {
                    final List<DiffEntry> diffs = computeDifference(repository, rev);
                    // When the filtered diff is empty, no new Commit is built, so commit keeps its
                    // earlier value.
                    if (diffs.size() > 0)
                    {
                        final List<Diff> diffList = new ArrayList<Diff>();
                        for (DiffEntry diff : diffs)
                        {
                            diffList.add(processDiffEntry(repository, diff));
                        }
                        commit = new Commit(rev.getName(), rev.getAuthorIdent().getName(), rev.getShortMessage(), ts, diffList);
                    }
                }
                if (commit != null)
                    result.addCommit(commit);
            }
            workerContext.workItemCompleted();
        }
        result.sort();
        // Commits that are reused, newly built or both are written back together, so the next run
        // can reuse them.
        getScmDataProvider().storeData(result);
        return result;
    }

    private Diff processDiffEntry(final Repository repository, final DiffEntry diff) throws IOException
    {
        assert repository != null : "Parameter 'repository' of method 'processDiffEntry' must not be null";
        assert diff != null : "Parameter 'diff' of method 'processDiffEntry' must not be null";

        // Get the diff as a string
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(64 * 1024);
        try (DiffFormatter formatter = new DiffFormatter(baos))
        {
            formatter.setRepository(repository);
            formatter.format(diff);
        }

        // Parse the string
        final String diffText = new String(baos.toByteArray(), StandardCharsets.ISO_8859_1);
        int addedLines = 0;
        int removedLines = 0;
        boolean inHunks = false; // the "---"/"+++" header lines come before the first "@@" hunk, content lines may start alike
        try (BufferedReader reader = new BufferedReader(new StringReader(diffText)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Lines before the first hunk header are skipped, and later '@@' lines count as
                // neither added nor removed. Example: '--- a/X', '+++ b/X', '@@ -1,2 +1,2 @@',
                // '-old', '+new', ' same' gives 1 added and 1 removed.
                if (!inHunks)
                    inHunks = line.startsWith("@@");
                else if (line.startsWith("+"))
                    addedLines++;
                else if (line.startsWith("-"))
                    removedLines++;
            }
        }

        // Create Diff instance
        DiffMode mode = null;
        // COPY is reported as ADDED; each other change type has its own mode.
        switch (diff.getChangeType())
        {
            case ADD:
            case COPY:
                mode = DiffMode.ADDED;
                break;
            case MODIFY:
                mode = DiffMode.MODIFIED;
                break;
            case DELETE:
                mode = DiffMode.DELETED;
                break;
            case RENAME:
                mode = DiffMode.RENAMED;
                break;
        }

        // For an added file the old path, and for a deleted file the new path, translate to null.
        return new Diff(mode, translatePath(diff.getNewPath()), translatePath(diff.getOldPath()), addedLines, removedLines);
    }

    /** Translate a path returned by a Git diff to a name that is relative to the root of the scanned system. */
    private String translatePath(String path)
    {
        // JGit reports the missing side of an add or delete as /dev/null, which maps to null just
        // like a null path.
        if (path == null)
            return null;

        // I consider this a bit a hack but - well - it works
        if (path.equals("/dev/null"))
            return null;
        // Example: prefix 'lib/' and path 'src/A.java' resolve to m_systemRoot/lib/src/A.java.
        // Normalization removes any '.' or '..' segments the prefix brings in, and the path is
        // then made relative to m_systemRoot.
        final TFile file = new TFile(m_systemRoot, m_rootDirPrefix + path).getNormalizedAbsoluteFile();
        return FileUtility.calculateRelativePath(file, m_systemRoot);
    }

    private List<DiffEntry> computeDifference(final Repository repository, final RevCommit revision) throws IOException, GitAPIException
    {
        assert repository != null : "Parameter 'repository' of method 'computeDifference' must not be null";
        assert revision != null : "Parameter 'revision' of method 'computeDifference' must not be null";

        final RevTree tree = revision.getTree();
        // Only the first parent is used; internalExecute calls this only for commits with exactly
        // one parent.
        final RevTree parentTree = revision.getParent(0).getTree();
        try (ObjectReader reader = repository.newObjectReader())
        {
            final CanonicalTreeParser previousTreeIter = new CanonicalTreeParser();
            final CanonicalTreeParser currentTreeIter = new CanonicalTreeParser();
            previousTreeIter.reset(reader, parentTree);
            currentTreeIter.reset(reader, tree);

            List<DiffEntry> diffs;
            try (final Git git = new Git(repository))
            {
                // The path filter drops entries outside the configured extensions and, through
                // ANY_DIFF, paths that did not change.
                diffs = git.diff().setNewTree(currentTreeIter).setOldTree(previousTreeIter).setPathFilter(m_filter).call();
            }
            // Rename detection pairs deleted and added entries with similar content into RENAME or
            // COPY entries; the null argument means no progress monitor.
            final RenameDetector renameDetector = new RenameDetector(repository);
            renameDetector.addAll(diffs);
            return renameDetector.compute(reader, null);
        }
    }
}
