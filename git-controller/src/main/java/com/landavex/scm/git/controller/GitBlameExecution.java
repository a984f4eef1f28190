/*
 * Answers a blame request for the files of one repository. Each requested absolute path that lies
 * in this work tree, and not in a nested repository, gets one BlameInfo with either an entry per
 * requested line or a single entry for the whole file. A single status call over all in-repository
 * paths first sorts files into untracked, added, ignored and dirty. Files the status does not
 * report, and dirty ones, are blamed through JGit, while the rest get unversioned entries carrying
 * the file's timestamp. Files outside the repository are skipped silently, so several instances
 * can work on one shared request, and cancellation is checked before each file.
 */
package com.landavex.scm.git.controller;

import com.landavex.foundation.activity.IWorkerContext;
import com.landavex.foundation.file.FileUtility;
import com.landavex.foundation.utilities.Iso8601DateFormat;
import com.landavex.scm.BlameInfo;
import com.landavex.scm.BlameRequest;
import com.landavex.scm.IScmDataProvider;
import com.landavex.scm.StatusInfo;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.api.BlameCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.StatusCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.blame.BlameResult;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GitBlameExecution extends AbstractGitCommandExecution<List<BlameInfo>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(GitBlameExecution.class);

    private final BlameRequest m_blameRequest;

    public GitBlameExecution(IScmDataProvider scmDataProvider, File repositoryDir, String branchName, BlameRequest blameRequest) {
        super(scmDataProvider, repositoryDir, branchName);

        assert(blameRequest != null) : "Parameter 'blameRequest' of method 'GitBlameExecution' must not be null";

        m_blameRequest = blameRequest;
    }

    @Override
    List<BlameInfo> internalExecute(IWorkerContext workerContext, Repository repository, Git git, ObjectId branch)
        throws GitAPIException, IOException, IWorkerContext.WorkerContextCancelledException {
        assert(workerContext != null) : "Parameter 'workerContext' of method 'internalExecute' must not be null";
        assert(repository != null) : "Parameter 'repository' of method 'internalExecute' must not be null";
        assert(git != null) : "Parameter 'git' of method 'internalExecute' must not be null";
        assert(branch != null) : "Parameter 'branch' of method 'internalExecute' must not be null";

        final List<BlameInfo> result = new ArrayList<>();

        // The canonical work tree path is the prefix that request keys and status keys are
        // compared against, so request paths must use the same canonical form with '/' separators.
        final String rootPath = FileUtility.getCanonicalFilePath(new TFile(repository.getWorkTree()));
        final Map<String, StatusInfo> statusInfos = executeStatusCommand(git, rootPath, m_blameRequest);

        for(final Map.Entry<String, List<Integer>> nextEntry: m_blameRequest.getItems().entrySet()) {
            if(workerContext.hasBeenCanceled()) {
                throw new IWorkerContext.WorkerContextCancelledException();
            }

            final String absolutePath = nextEntry.getKey();
            if(!liesInRepository(rootPath, absolutePath)) {
                continue;
            }
            final StatusInfo statusInfo = statusInfos.get(absolutePath);

            // A missing status means the file is tracked and unchanged, or shows up only in a
            // status set that executeStatusCommand does not map; both cases are blamed from
            // history just like dirty files.
            if(statusInfo == null || statusInfo.getStatus() == StatusInfo.Status.DIRTY) {
                // Strips the root and its separator: root '/w/repo' and '/w/repo/src/A.java' give
                // 'src/A.java', the repository-relative form that the JGit commands take.
                final String path = absolutePath.substring(rootPath.length() + 1, absolutePath.length());
                final List<Integer> lineNumbers = nextEntry.getValue();

                // Timestamp for every entry that has no commit time of its own: unversioned,
                // uncommitted, ignored or failed lines.
                final long lastModified = new File(absolutePath).lastModified();
                final BlameInfo blameInfo = new BlameInfo(absolutePath);

                try {
                    // Only the first element is checked, so the caller must sort -1 to the front
                    // and must not pass an empty list; when -1 comes first, the other requested
                    // lines of that file get no entries.
                    if(lineNumbers.get(0) == -1) {
                        final BlameInfo.IEntry entry = getNewestCommit(git, branch, path, lastModified);
                        blameInfo.addEntry(entry);
                    }
                    else {
                        final List<BlameInfo.IEntry> entries =
                            getBlameInfoForLines(workerContext, git, lineNumbers, path, lastModified);
                        entries.forEach(entry -> blameInfo.addEntry(entry));
                    }
                }
                catch(final GitAPIException ex) {
                    blameInfo.addEntry(new BlameInfo.ErrorEntry(-1, lastModified, ex.getMessage()));
                }
                result.add(blameInfo);
            }
            else {
                final BlameInfo blameInfo = new BlameInfo(absolutePath);
                // Untracked, added and ignored files get one unversioned entry per requested line,
                // -1 included, stamped with the time stored in the status map.
                for(final int nextLine: nextEntry.getValue()) {
                    blameInfo.addEntry(new BlameInfo.UnversionedEntry(nextLine, statusInfo.getTimestamp()));
                }
                result.add(blameInfo);
            }
        }
        return result;
    }


    /**
     * Returns the status of the requested in-repository files, keyed by absolute path; an empty
     * map leaves every file to be blamed.
     */
    private Map<String, StatusInfo> executeStatusCommand(Git git, String rootPath, BlameRequest blameRequest)
        throws GitAPIException {
        assert(git != null) : "Parameter 'git' of method 'executeStatusCommand' must not be null";
        assert(rootPath != null && rootPath.length() > 0) : "Parameter 'rootPath' of method 'executeStatusCommand' must not be empty";
        assert(blameRequest != null) : "Parameter 'blameRequest' of method 'executeStatusCommand' must not be null";

        StatusCommand statusCommand = git.status();
        boolean hasPaths = false;

        for(final String nextAbsolutePath: blameRequest.getItems().keySet()) {
            if(!liesInRepository(rootPath, nextAbsolutePath)) {
                continue;
            }
            final String path = nextAbsolutePath.substring(rootPath.length() + 1, nextAbsolutePath.length());
            statusCommand = statusCommand.addPath(path);
            hasPaths = true;
        }
        if(!hasPaths) {
            return Collections.emptyMap(); // without a path the status command would scan the whole work tree
        }

        final Status status = statusCommand.call();
        if(status.isClean()) {
            return Collections.emptyMap();
        }
        else {
            final Map<String, StatusInfo> result = new HashMap<>();

            LOGGER.debug("Untracked: {}", status.getUntracked());
            // The order of these calls decides the status of a path reported in several sets,
            // because a status once stored is kept: a file added to the index and then edited is
            // in both the added and modified sets and ends up NOT_VERSION_CONTROLLED.
            addStatusForFiles(
                rootPath, status.getUntracked(), StatusInfo.Status.NOT_VERSION_CONTROLLED, result);

            LOGGER.debug("Added/staged: {}", status.getAdded());
            addStatusForFiles(
                rootPath, status.getAdded(), StatusInfo.Status.NOT_VERSION_CONTROLLED, result);

            LOGGER.debug("Modified: {}", status.getModified());
            addStatusForFiles(rootPath, status.getModified(), StatusInfo.Status.DIRTY, result);

            LOGGER.debug("Changed/staged: {}", status.getChanged());
            addStatusForFiles(rootPath, status.getChanged(), StatusInfo.Status.DIRTY, result);

            LOGGER.debug("Conflicting: {}", status.getConflicting());
            addStatusForFiles(rootPath, status.getConflicting(), StatusInfo.Status.DIRTY, result);

            LOGGER.debug("Ignored: {}", status.getIgnoredNotInIndex());
            addStatusForFiles(
                rootPath, status.getIgnoredNotInIndex(), StatusInfo.Status.IGNORED, result);

            return result;
        }
    }


    /**
     * @return true if the path lies under the work tree root and no directory in between holds its own '.git' (as a submodule does)
     */
    private static boolean liesInRepository(String rootPath, String absolutePath) {
        // Appending '/' keeps a sibling such as '/w/repo2/x' from matching root '/w/repo'.
        if(!absolutePath.startsWith(rootPath + '/')) {
            return false; // lies in another repository
        }
        // Walks each directory between the root and the file: for '/w/repo/lib/sub/X.java' it
        // checks '/w/repo/lib/.git' and then '/w/repo/lib/sub/.git', and stops when indexOf
        // returns -1; the root's own '.git' and the file name are never checked.
        for(int index = absolutePath.indexOf('/', rootPath.length() + 1); index > 0; index = absolutePath.indexOf('/', index + 1)) {
            if(new File(absolutePath.substring(0, index), ".git").exists()) {
                return false; // lies in a nested repository
            }
        }
        return true;
    }


    /**
     * Turns Git's repository-relative paths back into absolute keys of the form the request uses
     * and stamps each with the file's current modification time; a path already in the map keeps
     * its earlier status.
     */
    private void addStatusForFiles(String rootPath, Set<String> paths, StatusInfo.Status status, Map<String, StatusInfo> result) {
        for(final String next: paths) {
            final String absolutePath = new StringBuilder(rootPath).append('/').append(next).toString();
            if(!result.containsKey(absolutePath)) {
                final TFile file = new TFile(absolutePath);
                final StatusInfo info = new StatusInfo(absolutePath, status, file.lastModified());
                result.put(absolutePath, info);
            }
        }
    }


    /**
     * Finds the newest non-merge commit on the resolved branch that touched the path and reports
     * it as one entry with line -1. With no such commit the file gets an unversioned entry, and a
     * failing log call gets an error entry, both stamped with lastModified, which the assertion
     * requires to be positive.
     */
    private BlameInfo.IEntry getNewestCommit(Git git, ObjectId branch, String path, long lastModified)
        throws IOException, GitAPIException {
        assert(git != null) : "Parameter 'git' of method 'getNewestCommit' must not be null";
        assert(path != null && path.length() > 0) : "Parameter 'path' of method 'getNewestCommit' must not be empty";
        assert(lastModified > 0) : "Parameter 'lastModified' of method 'getNewestCommit' must be > 0";

        final LogCommand log = git.log().add(branch).addPath(path).setRevFilter(RevFilter.NO_MERGES).setMaxCount(1);

        try {
            final Iterator<RevCommit> iterator = log.call().iterator();
            if(iterator.hasNext()) {
                final RevCommit next = iterator.next();
                // Commit time is in seconds; the long literal makes the product long, since a
                // value such as 1,700,000,000 times 1000 would overflow int.
                final long timestamp = next.getCommitTime() * 1000L;
                final String author = next.getAuthorIdent().getName();
                return new BlameInfo.CommittedEntry(-1, author, timestamp, next.getName());
            }
            else {
                LOGGER.error("No log entry retrieved for {}", path);
                return new BlameInfo.UnversionedEntry(-1, lastModified);
            }
        }
        catch(GitAPIException ex) {
            LOGGER.error("Failed to call git log for " + path, ex);
            return new BlameInfo.ErrorEntry(-1, lastModified, ex.getMessage());
        }
    }


    /**
     * Blames the whole file once and then reads one entry per requested 1-based line. Unlike
     * getNewestCommit, it does not pass the resolved branch to the blame command. A null blame
     * result marks every requested line as ignored.
     */
    private List<BlameInfo.IEntry> getBlameInfoForLines(IWorkerContext workerContext, Git git, List<Integer> lineNumbers, String path, long lastModified)
        throws GitAPIException {
        assert(workerContext != null) : "Parameter 'workerContext' of method 'getBlameInfoForLines' must not be null";
        assert(git != null) : "Parameter 'git' of method 'getBlameInfoForLines' must not be null";
        assert(path != null && path.length() > 0) : "Parameter 'path' of method 'getBlameInfoForLines' must not be empty";
        assert(lineNumbers != null && !lineNumbers.isEmpty()) : "Parameter 'lineNumbers' of method 'getBlameInfoForLines' must not be empty";

        final BlameCommand blameCommand = git.blame();
        // Following renames lets a line keep the commit that wrote it before the file was moved,
        // and WS_IGNORE_ALL keeps whitespace-only edits from taking over a line's blame.
        blameCommand.setFollowFileRenames(true);
        final BlameResult result = blameCommand.setFilePath(path).setTextComparator(RawTextComparator.WS_IGNORE_ALL).call();

        final List<BlameInfo.IEntry> entries = new ArrayList<>();
        if(result == null) {
            LOGGER.info("No blame result received for {}. Assuming 'ignored'", path);
            for(final int nextLine: lineNumbers) {
                entries.add(new BlameInfo.IgnoredEntry(nextLine, lastModified));
            }
            return entries;
        }

        final RawText rawText = result.getResultContents();
        for(final int nextLine: lineNumbers) {
            final int lineNumber = nextLine - 1; // BlameResult counts lines from zero

            final PersonIdent sourceAuthor = result.getSourceAuthor(lineNumber);
            final String author = sourceAuthor.getName();

            final RevCommit sourceCommit = result.getSourceCommit(lineNumber);

            // Without a source commit the line has no commit time or hash, so it is reported as
            // uncommitted and stamped with the file's modification time.
            if(sourceCommit != null) {
                final long timestamp = sourceCommit.getCommitTime() * 1000L;
                final String hash = sourceCommit.getName();

                // The formatted string is built only when debug output is on and is not part of
                // the result.
                if(LOGGER.isDebugEnabled()) {
                    final String shortHash = sourceCommit.abbreviate(8).name();
                    final String sourceCommitString = new StringBuilder(Iso8601DateFormat.formatDateAndTime(new Date(timestamp)))
                        .append(" - ")
                        .append(hash)
                        .append(" (")
                        .append(shortHash)
                        .append(")")
                        .toString();
                    LOGGER.debug("{} {}: {} {} ({})",
                        lineNumber+1,
                        rawText.getString(lineNumber),
                        author,
                        sourceCommitString,
                        sourceCommit.getFullMessage().trim());
                }
                // Entries keep the caller's 1-based line number, not the zero-based index used for
                // the lookup.
                entries.add(new BlameInfo.CommittedEntry(nextLine, author, timestamp, hash));
            }
            else {
                LOGGER.debug("Failed to retrieve source commit for {}, line {}", path, lineNumber);
                entries.add(new BlameInfo.UncommmittedEntry(nextLine, lastModified));
            }
        }
        return entries;
    }
}
