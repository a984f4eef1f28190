package com.landavex.scm.model.api;

import com.landavex.foundation.activity.IWorkerContext;
import com.landavex.scm.model.BlameInfo;
import com.landavex.scm.model.BlameRequest;
import com.landavex.scm.model.BranchCommits;

import java.util.Date;
import java.util.List;

/**
 * Implements the generic access to the commits of an arbitrary SCM system.
 */
public interface ICommitRetriever
{
  /**
   * Retrieves BranchCommits using the given data provider.
   * @param dataProvider an IScmDataProvider, must not be null
   * @param since the earliest date for the retrieved commits, when null all commits are retrieved
   * @param workerContext to manage a potential cancellation
   * @return never null.
   * @throws RetrieveException in case of failure.
   * @throws IWorkerContext.WorkerContextCancelledException if the cancel request of the worker context has answered
   */
  public BranchCommits retrieveCommits(IScmDataProvider dataProvider, Date since, IWorkerContext workerContext)
      throws RetrieveException, IWorkerContext.WorkerContextCancelledException;

  /**
   * Returns the lines with their last change date (called blame).
   * @param dataProvider an IScmDataProvider, must not be null
   * @param blameRequest with the parameters
   * @param workerContext to manage a potential cancellation
   * @return a list with blame information for the files, possibly empty but never null.
   * @throws RetrieveException in case of failure.
   * @throws IWorkerContext.WorkerContextCancelledException if the cancel request of the worker context has answered
   */
  public List<BlameInfo> getBlameInfos(IScmDataProvider dataProvider, BlameRequest blameRequest, IWorkerContext workerContext)
      throws RetrieveException, IWorkerContext.WorkerContextCancelledException;
}
