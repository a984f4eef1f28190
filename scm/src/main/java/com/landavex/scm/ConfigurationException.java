package com.landavex.scm;

/**
 * Raised when an SCM driver cannot be found or used with the given
 * configuration.
 */
public final class ConfigurationException extends Exception {
	/** SUID */
	private static final long serialVersionUID = -6012386342711839253L;

	/**
	 * @param msg
	 *            the error message.
	 */
	public ConfigurationException(String msg) {
		// Thrown from ScmManager.getCommitRetriever when no driver matches the name or auto
		// detection finds none.
		super(msg);
	}
}
