package com.landavex.scm;

import com.landavex.foundation.persistence.IObjectReader;
import com.landavex.foundation.persistence.IObjectWriter;
import com.landavex.foundation.persistence.IPersistable;
import com.landavex.foundation.persistence.RestoreException;

import java.io.IOException;

/** Contains information about changes done to a file. */
public final class Diff implements IPersistable {
	private static final String MODE = "mode"; //$NON-NLS-1$
	private static final String PATH = "path"; //$NON-NLS-1$
	private static final String ORIGINAL_PATH = "originalPath"; //$NON-NLS-1$
	private static final String ADDED = "added"; //$NON-NLS-1$
	private static final String REMOVED = "removed"; //$NON-NLS-1$
	private DiffMode m_mode;
	private String m_path;
	private String m_originalPath;
	private int m_addedLines;
	private int m_removedLines;

	/**
	 * Interface for parent of a {@link Diff} in the persistence file.
	 * Implemented e.g. by {@link Commit}.
	 */
	public interface ICommit extends IPersistable {
		/**
		 * Add another change to the list of changes.
		 * 
		 * @param change
		 *            the change to be added
		 */
		void addChange(Diff change);
	}

	/**
	 * Required for persistence
	 */
	public Diff() {
	}

	/**
	 * @param mode
	 *            change mode (new, modified, deleted, etc.)
	 * @param path
	 *            path relative to Git's repositiory root directory
	 * @param originalPath
	 *            not used for DiffMode.MODIFIED, always relative to Git's
	 *            repositiory root directory
	 * @param addedLines
	 *            a number equal or greater zero
	 * @param removedLines
	 *            a number equal or greater zero
	 */
	public Diff(DiffMode mode, String path, String originalPath, int addedLines, int removedLines) {
		// Neither path is checked. path may be null for DELETED, where toString prints
		// originalPath instead.
		assert mode != null : "Parameter 'mode' of method 'Diff' must not be null";

		m_mode = mode;
		m_path = path;
		// For MODIFIED, the given original path is dropped, so getOriginalPath returns null and
		// isEqualTo never sees it.
		if (mode != DiffMode.MODIFIED) {
			m_originalPath = originalPath;
		} else {
			m_originalPath = null;
		}
		m_addedLines = addedLines;
		m_removedLines = removedLines;
	}

	/**
	 * @return the change mode.
	 */
	public DiffMode getMode() {
		return m_mode;
	}

	/**
	 * @return the path of the changed file relative from the repository root
	 *         directory. Null if the diff describes a DELETED file.
	 */
	public String getPath() {
		return m_path;
	}

	/**
	 * @return the path of the changed file relative from the repository root
	 *         directory as it was before a change.
	 */
	public String getOriginalPath() {
		return m_originalPath;
	}

	/**
	 * @return the number of lines added due to this diff.
	 */
	public int getAddedLines() {
		return m_addedLines;
	}

	/**
	 * @return the number of lines removed due to this diff.
	 */
	public int getRemovedLines() {
		return m_removedLines;
	}

	@Override
	public void writeAttributes(IObjectWriter writer) throws IOException {
		writer.writeOther(MODE, m_mode);
		writer.writeString(PATH, m_path);
		writer.writeString(ORIGINAL_PATH, m_originalPath);
		writer.writeInt(ADDED, m_addedLines);
		writer.writeInt(REMOVED, m_removedLines);
	}

	@Override
	public void readAttributes(IObjectReader reader) throws IOException, RestoreException {
		// The mode is delivered through the callback passed to readOther, not as a return value.
		reader.readOther(MODE, DiffMode.class, m -> m_mode = m);
		m_path = reader.readString(PATH);
		m_originalPath = reader.readString(ORIGINAL_PATH);

		// The added and removed counts are required, and a missing one fails the restore. Paths
		// are taken as readString returns them.
		Integer added = reader.readInt(ADDED);
		if (added == null) {
			throw new RestoreException("Unknown attribute 'added'"); //$NON-NLS-1$
		}
		m_addedLines = added.intValue();

		Integer removed = reader.readInt(REMOVED);
		if (removed == null) {
			throw new RestoreException("Unknown attribute 'removed'"); //$NON-NLS-1$
		}
		m_removedLines = removed.intValue();

		// A diff must be read below an ICommit, which receives it. Diffs are added in read order,
		// and that order matters to Commit.isEqualTo.
		reader.getCurrentParent(ICommit.class).addChange(this);
	}

	@Override
	public boolean isEqualTo(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Diff other = (Diff) obj;
		if (m_addedLines != other.m_addedLines) {
			return false;
		}
		if (m_mode != other.m_mode) {
			return false;
		}
		if (m_originalPath == null) {
			if (other.m_originalPath != null) {
				return false;
			}
		} else if (!m_originalPath.equals(other.m_originalPath)) {
			return false;
		}
		if (m_path == null) {
			if (other.m_path != null) {
				return false;
			}
		} else if (!m_path.equals(other.m_path)) {
			return false;
		}
		if (m_removedLines != other.m_removedLines) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(m_mode).append(' ');
		sb.append("[+").append(m_addedLines).append(",-").append(m_removedLines).append("] "); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
		// After the mode, a rename with 3 added and 1 removed lines prints [+3,-1] old -> new.
		// DELETED prints the original path, because its path may be null.
		if (m_mode == DiffMode.RENAMED) {
			sb.append(m_originalPath).append(" -> "); //$NON-NLS-1$
		}
		if (m_mode != DiffMode.DELETED) {
			sb.append(m_path);
		} else {
			sb.append(m_originalPath);
		}
		return sb.toString();
	}
}
