package com.landavex.foundation.persistence;

/** Raised when persisted data cannot be restored. */
public final class RestoreException extends Exception {
	private static final long serialVersionUID = -2817390473260911346L;

	/**
	 * Thrown from readAttributes when a required attribute, such as a timestamp or line count, is
	 * absent.
	 */
	public RestoreException(String msg) {
		super(msg);
	}
}
