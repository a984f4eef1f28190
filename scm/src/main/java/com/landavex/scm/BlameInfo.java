package com.landavex.scm;

import gnu.trove.map.hash.THashMap;

import java.util.Map;

/**
 *  Beagle specific model for post processing git's blame output.
 */
public final class BlameInfo {

	/** Git specific model for committed lines */
	public static final class CommittedEntry implements IEntry {
		private final int m_line;
		private final String m_hash;
		private final long m_timestamp;
		private final String m_author;

		/**
		 * lineNumber is not checked, but addEntry keys entries by it, so it must be unique per
		 * file. Author and hash must be non-empty and the timestamp positive, though this is
		 * checked only when assertions are enabled.
		 */
		public CommittedEntry(int lineNumber, String author, long timestamp, String hash) {
			assert author != null && author.length() > 0 : "Parameter 'author' of method 'CommittedEntry' must not be empty";
			assert timestamp > 0 : "Parameter 'timestamp' of method 'CommittedEntry' must be > 0";
			assert hash != null && hash.length() > 0 : "Parameter 'hash' of method 'CommittedEntry' must not be empty";

			m_line = lineNumber;
			m_author = author;
			m_timestamp = timestamp;
			m_hash = hash;
		}

		@Override
		public EntryType getType() {
			return EntryType.COMMITTED;
		}

		@Override
		public int getLine() {
			return m_line;
		}

		@Override
		public long getTimestamp() {
			return m_timestamp;
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("CommitEntry [m_line="); //$NON-NLS-1$
			builder.append(m_line);
			builder.append(", m_hash="); //$NON-NLS-1$
			builder.append(m_hash);
			builder.append(", m_timestamp="); //$NON-NLS-1$
			builder.append(m_timestamp);
			builder.append(", m_author="); //$NON-NLS-1$
			builder.append(m_author);
			builder.append("]"); //$NON-NLS-1$
			return builder.toString();
		}
	}

	/**
	 * Shared base for entries that have no commit. Each subclass passes its own EntryType, and the
	 * getters are final so that type cannot be overridden.
	 */
	abstract static class NoCommitEntry implements IEntry {
		private final int m_line;
		private final long m_timestamp;
		private final EntryType m_type;

		public NoCommitEntry(int line, long timestamp, EntryType type) {
			// Without -ea, a zero or negative timestamp is stored as given.
			assert timestamp > 0 : "Parameter 'timestamp' of method 'NoCommitEntry' must be > 0: " + timestamp; //$NON-NLS-1$
			assert type != null : "Parameter 'type' of method 'NoCommitEntry' must not be null";

			m_line = line;
			m_timestamp = timestamp;
			m_type = type;
		}

		@Override
		public final int getLine() {
			return m_line;
		}

		@Override
		public final long getTimestamp() {
			return m_timestamp;
		}

		@Override
		public final EntryType getType() {
			return m_type;
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append(getClass().getSimpleName());
			builder.append(" [m_line="); //$NON-NLS-1$
			builder.append(m_line);
			builder.append(", m_timestamp="); //$NON-NLS-1$
			builder.append(m_timestamp);
			builder.append("]"); //$NON-NLS-1$
			return builder.toString();
		}
	}

	/** Git specific model for uncommitted lines */
	public static class UncommmittedEntry extends NoCommitEntry {
		public UncommmittedEntry(int line, long timestamp) {
			super(line, timestamp, EntryType.UNCOMMITTED);
		}
	}

	/** Git specific model for ignored lines */
	public static class IgnoredEntry extends NoCommitEntry {
		public IgnoredEntry(int line, long timestamp) {
			super(line, timestamp, EntryType.IGNORED);
		}
	}

	/** Git specific model for unversioned lines */
	public static class UnversionedEntry extends NoCommitEntry {
		public UnversionedEntry(int line, long timestamp) {
			super(line, timestamp, EntryType.UNVERSIONED);
		}
	}

	/** Git specific model for errors */
	public static class ErrorEntry extends NoCommitEntry {
		private final String m_error;

		/**
		 * error is stored unchecked and may be null.
		 */
		public ErrorEntry(int line, long timestamp, String error) {
			super(line, timestamp, EntryType.ERROR);
			m_error = error;
		}

		public String getError() {
			return m_error;
		}
	}

	/** Denotes the type of a blame entry */
	public enum EntryType {
		/** entry from a commit, normal case */
		COMMITTED,
		/** entry is not yet committed */
		UNCOMMITTED,
		/** entry from untracked file */
		UNVERSIONED,
		/** entry retrieved an error from blame call, e.g. not under version control */
		ERROR,
		/** entry from ignored file (e.g. .gitignore) */
		IGNORED
	}

	/** Is implemented for every blame entry. */
	public interface IEntry {

		/** return one-based line number */
		int getLine();

		/** @return time stamp since 1970 */
		long getTimestamp();

		/** @return type of blame information for this line */
		EntryType getType();

	}

	/**
	 * Keyed by one-based line number, starting at capacity 2; the map grows as entries are added.
	 */
	private final Map<Integer, IEntry> m_entries = new THashMap<>(2);
	private final String m_absolutePath;

	public BlameInfo(String absolutePath) {
		assert absolutePath != null : "Parameter 'absolutePath' of method 'BlameInfo' must not be null";
		m_absolutePath = absolutePath;
	}

	/** Add one entry to the blame information */
	public void addEntry(IEntry entry) {
		assert entry != null : "Parameter 'entry' of method 'addEntry' must not be null";
		// A second entry for the same line replaces the first. Only the assertion reports this,
		// and its message is built only when replaced is non-null.
		IEntry replaced = m_entries.put(entry.getLine(), entry);
		assert replaced == null : "Entry for line " + replaced.getLine() + " already exists!";
	}

	/**
	 * @return a map from one-based line numbers to entry objects.
	 */
	public Map<Integer, IEntry> getEntries() {
		// This is the live map, not a copy, so changes made by callers change this object.
		return m_entries;
	}

	public String getPath() {
		return m_absolutePath;
	}
}
