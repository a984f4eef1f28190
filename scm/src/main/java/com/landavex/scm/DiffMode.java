package com.landavex.scm;

/** Describes the type of change done between two commits. */
public enum DiffMode {
	/** Added file or directory */
	ADDED,
	/** File or directory contents changed */
	MODIFIED,
	/** Deleted file or directory */
	DELETED,
	/** Renamed file or directory */
	RENAMED
}
