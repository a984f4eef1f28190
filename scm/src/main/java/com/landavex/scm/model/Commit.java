/*
 * Holds one commit: id, author, log message, timestamp and the per-file Diff entries it changed.
 * It persists as scalar attributes with its Diffs as children. On restore it takes its fields from
 * the reader and adds itself to the enclosing BranchCommits, while each restored Diff adds itself
 * back here through addChange. isEqualTo compares all fields and the diffs in order.
 */
package com.landavex.scm.model;

import com.landavex.foundation.persistence.IObjectReader;
import com.landavex.foundation.persistence.IObjectWriter;
import com.landavex.foundation.persistence.IPersistable;
import com.landavex.foundation.persistence.RestoreException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Representation of one commit.
 */
public class Commit implements IPersistable
{
    private static final String TIMESTAMP = "timestamp";
    private static final String LOG_MESSAGE = "logMessage";
    private static final String AUTHOR = "author";
    private static final String ID = "id";

    private String m_id;
    private String m_author;
    private String m_logMessage;
    private long m_timeStamp;
    /**
     * Only grows through addChange; getChanges hands out a read-only view.
     */
    private final List<Diff> m_changes;

    /**
     * Used by the persistence reader; fields stay unset until readAttributes runs and diffs arrive
     * through addChange.
     */
    public Commit()
    {
        m_changes = new ArrayList<>();
    }

    public Commit(String id, String author, String logMessage, long timeStamp, List<Diff> changes)
    {
        assert id != null && id.length() > 0 : "Parameter 'id' of method 'Commit' must not be empty";
        assert author != null && author.length() > 0 : "Parameter 'author' of method 'Commit' must not be empty";
        assert logMessage != null : "Parameter 'logMessage' of method 'Commit' must not be null";
        // At least one change is required when building a commit directly, but a restored commit
        // starts with none.
        assert changes != null && !changes.isEmpty() : "Parameter 'changes' of method 'Commit' must not be empty";

        m_id = id;
        m_author = author;
        m_logMessage = logMessage;
        m_timeStamp = timeStamp;
        // Keeps the caller's list object, so changes the caller makes to it later show up here.
        m_changes = changes;
    }

    public String getId()
    {
        return m_id;
    }

    public String getAuthor()
    {
        return m_author;
    }

    public String getLogMessage()
    {
        return m_logMessage;
    }

    public long getTimeStamp()
    {
        return m_timeStamp;
    }

    public List<Diff> getChanges()
    {
        // A view backed by the internal list: later addChange calls appear in it, but it cannot be
        // modified.
        return Collections.unmodifiableList(m_changes);
    }

    public void addChange(Diff change)
    {
        assert change != null : "Parameter 'change' of method 'addChange' must not be null";
        m_changes.add(change);
    }

    @Override
    public void writeAttributes(IObjectWriter writer) throws IOException
    {
        writer.writeString(ID, m_id);
        writer.writeString(AUTHOR, m_author);
        writer.writeString(LOG_MESSAGE, m_logMessage);
        writer.writeLong(TIMESTAMP, m_timeStamp);
    }

    @Override
    public void readAttributes(IObjectReader reader) throws IOException, RestoreException
    {
        m_id = reader.readString(ID);
        m_author = reader.readString(AUTHOR);
        m_logMessage = reader.readString(LOG_MESSAGE);
        // The timestamp is the only required attribute; the string attributes are read as
        // returned, even if null.
        Long val = reader.readLong(TIMESTAMP);
        if (val == null)
        {
            throw new RestoreException("Missing attribute '" + TIMESTAMP + "'");
        }
        m_timeStamp = val.longValue();

        // Registration with the parent relies on the reader being inside a BranchCommits when this
        // commit is read.
        BranchCommits parent = reader.getCurrentParent(BranchCommits.class);
        parent.addCommit(this);
    }

    @Override
    public List<? extends IPersistable> getPersistableChildren()
    {
        return m_changes;
    }

    @Override
    public boolean isEqualTo(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        Commit other = (Commit) obj;
        if (m_author == null)
        {
            if (other.m_author != null)
            {
                return false;
            }
        }
        else if (!m_author.equals(other.m_author))
        {
            return false;
        }
        // Diffs are compared in order using their own isEqualTo.
        if (m_changes != null)
        {
            if (m_changes.size() != other.m_changes.size())
            {
                return false;
            }
            for (int i = 0; i < m_changes.size(); i++)
            {
                if (!m_changes.get(i).isEqualTo(other.m_changes.get(i)))
                {
                    return false;
                }
            }
        }
        else if (other.m_changes != null)
        {
            return false;
        }
        if (!m_id.equals(other.m_id))
        {
            return false;
        }
        if (!m_logMessage.equals(other.m_logMessage))
        {
            return false;
        }
        if (m_timeStamp != other.m_timeStamp)
        {
            return false;
        }

        return true;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(m_id).append(" [").append(m_author).append("] ");
        sb.append(" [").append(m_logMessage).append("] ");
        // Date(long) treats the timestamp as milliseconds since the epoch.
        sb.append(new Date(m_timeStamp)).append('\n');

        for (Diff diff : m_changes)
        {
            sb.append("  ").append(diff).append('\n');
        }

        return sb.toString();
    }
}
