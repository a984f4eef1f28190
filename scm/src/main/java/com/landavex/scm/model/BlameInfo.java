/*
 * Holds per-line blame data for one file, keyed by line number. Each entry is either a
 * CommittedEntry with author, hash and timestamp, or a NoCommitEntry subclass whose type is fixed
 * by its constructor (unversioned, uncommitted, ignored, error). Callers build a BlameInfo with
 * the file path, add one entry per line, and read the live map back through getEntries.
 */
package com.landavex.scm.model;

import gnu.trove.map.hash.THashMap;

import java.util.Map;

/**
 * A class which represents the 'blame' information for a file in one version
 * control system.
 */
public class BlameInfo
{
    public static class UnversionedEntry extends NoCommitEntry
    {
        public UnversionedEntry(int line, long timestamp)
        {
            super(line, timestamp, EntryType.UNVERSIONED);
        }
    }

    public static class UncommmittedEntry extends NoCommitEntry
    {
        public UncommmittedEntry(int line, long timestamp)
        {
            super(line, timestamp, EntryType.UNCOMMITTED);
        }
    }

    public static class IgnoredEntry extends NoCommitEntry
    {
        public IgnoredEntry(int line, long timestamp)
        {
            super(line, timestamp, EntryType.IGNORED);
        }
    }

    /**
     * The only no-commit entry with extra data; the error text is stored without a null check.
     */
    public static class ErrorEntry extends NoCommitEntry
    {
        private final String m_error;

        public ErrorEntry(int line, long timestamp, String error)
        {
            super(line, timestamp, EntryType.ERROR);
            m_error = error;
        }

        public String getError()
        {
            return m_error;
        }
    }

    /**
     * COMMITTED is returned only by CommittedEntry; the other values are passed up by the
     * NoCommitEntry subclasses.
     */
    public enum EntryType
    {
        COMMITTED, UNCOMMITTED, UNVERSIONED, ERROR, IGNORED
    }

    public interface IEntry
    {
        /**
         * Provides the line this entry belongs to.
         */
        int getLine();

        /**
         * The timestamp of this entry.
         */
        long getTimestamp();

        /**
         * Provides the type of this entry.
         */
        EntryType getType();
    }

    public static class CommittedEntry implements IEntry
    {
        private final int m_line;
        private final String m_hash;
        private final long m_timestamp;
        private final String m_author;

        /**
         * Requires a non-empty author and hash and a timestamp above zero; the line number itself
         * is not checked.
         */
        public CommittedEntry(int lineNumber, String author, long timestamp, String hash)
        {
            assert author != null && author.length() > 0 : "Parameter 'author' of method 'CommittedEntry' must not be empty";
            assert timestamp > 0 : "Parameter 'timestamp' of method 'CommittedEntry' must be > 0";
            assert hash != null && hash.length() > 0 : "Parameter 'hash' of method 'CommittedEntry' must not be empty";

            m_line = lineNumber;
            m_author = author;
            m_timestamp = timestamp;
            m_hash = hash;
        }

        @Override
        public EntryType getType()
        {
            return EntryType.COMMITTED;
        }

        @Override
        public int getLine()
        {
            return m_line;
        }

        @Override
        public long getTimestamp()
        {
            return m_timestamp;
        }

        @Override
        public String toString()
        {
            // The label printed is "CommitEntry" rather than the class's simple name.
            StringBuilder builder = new StringBuilder();
            builder.append("CommitEntry [m_line=");
            builder.append(m_line);
            builder.append(", m_hash=");
            builder.append(m_hash);
            builder.append(", m_timestamp=");
            builder.append(m_timestamp);
            builder.append(", m_author=");
            builder.append(m_author);
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Package-private base that stores the type chosen by each subclass; its getters are final so
     * subclasses cannot change line, timestamp or type.
     */
    static abstract class NoCommitEntry implements IEntry
    {
        private final int m_line;
        private final long m_timestamp;
        private final EntryType m_type;

        public NoCommitEntry(int line, long timestamp, EntryType type)
        {
            // Like CommittedEntry, every no-commit entry needs a positive timestamp.
            assert timestamp > 0 : "Parameter 'timestamp' of method 'NoCommitEntry' must be > 0: " + timestamp;
            assert type != null : "Parameter 'type' of method 'NoCommitEntry' must not be null";

            m_line = line;
            m_timestamp = timestamp;
            m_type = type;
        }

        @Override
        public final int getLine()
        {
            return m_line;
        }

        @Override
        public final long getTimestamp()
        {
            return m_timestamp;
        }

        @Override
        public final EntryType getType()
        {
            return m_type;
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            // Uses the runtime subclass name, so an IgnoredEntry prints as "IgnoredEntry [...]".
            builder.append(getClass().getSimpleName());
            builder.append(" [m_line=");
            builder.append(m_line);
            builder.append(", m_timestamp=");
            builder.append(m_timestamp);
            builder.append("]");
            return builder.toString();
        }
    }

    private final String m_absolutePath;
    /**
     * One entry per line number; initial capacity 2 keeps small files cheap.
     */
    private final Map<Integer, IEntry> m_entries = new THashMap<>(2);

    public BlameInfo(String absolutePath)
    {
        assert absolutePath != null : "Parameter 'absolutePath' of method 'BlameInfo' must not be null";

        m_absolutePath = absolutePath;
    }

    public void addEntry(IEntry entry)
    {
        assert entry != null : "Parameter 'entry' of method 'addEntry' must not be null";

        // With assertions off, a second entry for the same line silently replaces the first; with
        // them on, the duplicate still replaces it before the assertion fails.
        IEntry replaced = m_entries.put(entry.getLine(), entry);
        assert replaced == null : "Entry for line " + replaced.getLine() + " already exists!";
    }

    /**
     * Returns the internal map itself, so callers see later additions and can modify it.
     */
    public Map<Integer, IEntry> getEntries()
    {
        return m_entries;
    }

    public String getPath()
    {
        return m_absolutePath;
    }
}
