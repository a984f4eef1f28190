package com.landavex.scm.model;

/**
 * Enum for the modes of a diff entry.
 */
public enum DiffMode
{
    /**
     * Only MODIFIED makes Diff drop the original path; RENAMED and DELETED print it.
     */
    ADDED, MODIFIED, DELETED, RENAMED
}
