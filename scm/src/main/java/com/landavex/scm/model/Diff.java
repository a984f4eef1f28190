/*
 * Describes one file touched by a commit: the change mode, the current and original paths, and the
 * counts of added and removed lines. The original path is dropped for MODIFIED entries, so a
 * modified file carries only its current path. The class persists through the foundation
 * persistence interfaces, and on restore it adds itself to the Commit currently being read.
 * isEqualTo compares every field, and toString shows a rename as "old -> new" and a deletion by
 * its original path.
 */
package com.landavex.scm.model;

import com.landavex.foundation.persistence.IObjectReader;
import com.landavex.foundation.persistence.IObjectWriter;
import com.landavex.foundation.persistence.IPersistable;
import com.landavex.foundation.persistence.RestoreException;

import java.io.IOException;

/**
 * Representation of one entry of the diff for one commit.
 * They represent the 'insertions' and 'deletions' for one file inside the commit.
 */
public class Diff implements IPersistable
{
    private static final String MODE = "mode";
    private static final String PATH = "path";
    private static final String ORIGINAL_PATH = "originalPath";
    private static final String ADDED = "added";
    private static final String REMOVED = "removed";

    private DiffMode m_mode;
    private String m_path;
    private String m_originalPath;
    private int m_addedLines;
    private int m_removedLines;

    /**
     * Used by the persistence reader; all fields stay unset until readAttributes runs.
     */
    public Diff()
    {
    }

    /**
     * Constructs a new instance with the given arguments
     * @param mode: DiffMode
     * @param path: currently affected file.
     * @param originalPath: original file name; ignored for modified files.
     * @param addedLines: no of inserted lines.
     * @param removedLines: no of deleted lines.
     */
    public Diff(DiffMode mode, String path, String originalPath, int addedLines, int removedLines)
    {
        assert mode != null : "Parameter 'mode' of method 'Diff' must not be null";

        m_mode = mode;
        m_path = path;

        // For example, Diff(MODIFIED, "b", "a", 3, 1) stores null as the original path, while
        // RENAMED with the same arguments keeps "a".
        if (mode != DiffMode.MODIFIED)
        {
            m_originalPath = originalPath;
        }
        else
        {
            m_originalPath = null;
        }
        m_addedLines = addedLines;
        m_removedLines = removedLines;
    }

    public DiffMode getMode()
    {
        return m_mode;
    }

    public String getPath()
    {
        return m_path;
    }

    public String getOriginalPath()
    {
        return m_originalPath;
    }

    public int getAddedLines()
    {
        return m_addedLines;
    }

    public int getRemovedLines()
    {
        return m_removedLines;
    }

    @Override
    public void writeAttributes(IObjectWriter writer) throws IOException
    {
        // The mode is written with writeOther because it is an enum rather than a plain scalar.
        writer.writeOther(MODE, m_mode);
        writer.writeString(PATH, m_path);
        // May write null for MODIFIED entries, since the constructor clears that path.
        writer.writeString(ORIGINAL_PATH, m_originalPath);
        writer.writeInt(ADDED, m_addedLines);
        writer.writeInt(REMOVED, m_removedLines);
    }

    @Override
    public void readAttributes(IObjectReader reader) throws IOException, RestoreException
    {
        // The mode is delivered through the callback; if the reader never calls it, m_mode stays
        // null.
        reader.readOther(MODE, DiffMode.class, m -> m_mode = m);

        m_path = reader.readString(PATH);
        // The stored value is taken as-is; the MODIFIED rule from the constructor is not applied
        // again here.
        m_originalPath = reader.readString(ORIGINAL_PATH);
        Integer added = reader.readInt(ADDED);
        // Both line counts are required, and a missing one aborts the restore.
        if (added == null)
        {
            throw new RestoreException("Unknown attribute '" + ADDED + "'");
        }
        m_addedLines = added.intValue();
        Integer removed = reader.readInt(REMOVED);
        if (removed == null)
        {
            throw new RestoreException("Unknown attribute '" + REMOVED + "'");
        }
        m_removedLines = removed.intValue();

        // Registration with the parent relies on the reader being inside a Commit when this diff
        // is read.
        Commit parent = reader.getCurrentParent(Commit.class);
        parent.addChange(this);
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
        Diff other = (Diff) obj;
        if (m_addedLines != other.m_addedLines)
        {
            return false;
        }
        if (m_mode != other.m_mode)
        {
            return false;
        }
        if (m_originalPath == null)
        {
            if (other.m_originalPath != null)
            {
                return false;
            }
        }
        else if (!m_originalPath.equals(other.m_originalPath))
        {
            return false;
        }
        if (m_path == null)
        {
            if (other.m_path != null)
            {
                return false;
            }
        }
        else if (!m_path.equals(other.m_path))
        {
            return false;
        }
        if (m_removedLines != other.m_removedLines)
        {
            return false;
        }

        return true;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(m_mode).append(' ');
        sb.append("[+").append(m_addedLines).append(",-").append(m_removedLines).append("] ");
        // For a RENAMED diff of "a" to "b" with 3 added and 1 removed lines, this prints "RENAMED
        // [+3,-1] a -> b".
        if (m_mode == DiffMode.RENAMED)
        {
            sb.append(m_originalPath).append(" -> ");
        }

        // A deleted file is shown by its original path, so DELETED entries rely on that path being
        // set.
        if (m_mode != DiffMode.DELETED)
        {
            sb.append(m_path);
        }
        else
        {
            sb.append(m_originalPath);
        }

        return sb.toString();
    }
}
