package com.landavex.scm;

/**
 * Class used to describe errors that occur in classes implementing the
 * {@link ICommitRetriever} interface.
 */
public final class RetrieveException extends Exception {
	/** SUID */
	private static final long serialVersionUID = 4979777830920544998L;

	/**
	 * @param cause
	 *            the cause of the exception.
	 */
	public RetrieveException(Throwable cause) {
		// Throwable(Throwable) takes its message from cause.toString() when the cause is not null.
		super(cause);
	}

	/**
	 * @param msg
	 *            the error message.
	 */
	public RetrieveException(String msg) {
		super(msg);
	}
}
