package com.landavex.foundation.activity;

/** Progress and cancellation of a piece of work; handed in by the host. */
public interface IWorkerContext {
	/** Thrown when the work stops because it has been canceled. */
	final class WorkerContextCancelledException extends Exception {
		private static final long serialVersionUID = 3605317290542125743L;
	}

	boolean hasBeenCanceled();

	void setNumberOfSteps(int steps);

	void beginSubTask(String name);

	void endSubTask();

	/**
	 * GitLogExecution reports one completed item per commit walked.
	 */
	void beginBlockOfWork(int items);

	void workItemCompleted();
}
