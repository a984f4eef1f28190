package com.landavex.scm;

import com.landavex.foundation.activity.IWorkerContext;

import java.util.Date;
import java.util.List;

/** Interface used for retrieving commits from an SCM system. */
public interface ICommitRetriever {
	/**
	 * @param lastCheck
	 *            the date of the last call, all commits newer than the date will be
	 *            included in the result. The minimal precision is seconds. Can be
	 *            null.
	 * @param context
	 *            the {@link IWorkerContext} allowing process cancellation
	 * @return all commits (<code>null</code> must be prcessed to <code>empty</code>
	 *         list with no branch name), and null if nothing changed or if no
	 *         retrieval is possible due to misconfiguration.
	 * @throws RetrieveException
	 * @throws IWorkerContext.WorkerContextCancelledException
	 */
	BranchCommits retrieveCommits(IScmDataProvider dataProvider, Date lastCheck, IWorkerContext context)
			throws RetrieveException, IWorkerContext.WorkerContextCancelledException;

	/**
	 * @param request
	 *            the {@link BlameRequest} containing all paths and line numbers
	 * @param context
	 *            the {@link IWorkerContext} allowing process cancellation
	 * @return the BlameInfo objects (one per path) or null of no blame is supported
	 * @throws RetrieveException
	 * @throws IWorkerContext.WorkerContextCancelledException
	 */
	List<BlameInfo> getBlameInfos(IScmDataProvider dataProvider, BlameRequest request, IWorkerContext context)
			throws RetrieveException, IWorkerContext.WorkerContextCancelledException;
}
