/*
 * Holds the commits of one branch of one SCM, as an ordered list plus an index by commit id. It
 * persists through the foundation persistence interfaces: only the SCM and branch names are
 * written as attributes, and the commits are written as persistable children. On restore, the
 * no-argument constructor is used, then each restored Commit adds itself here through addCommit.
 * sort orders the list newest first, and isEqualTo compares names and commits in list order.
 */
package com.landavex.scm.model;

import com.landavex.foundation.persistence.IObjectReader;
import com.landavex.foundation.persistence.IObjectWriter;
import com.landavex.foundation.persistence.IPersistable;
import com.landavex.foundation.persistence.RestoreException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Representation of the commits on one branch.
 */
public class BranchCommits implements IPersistable
{
    private static final String SCM = "scm";
    private static final String BRANCH = "branch";

    private String m_scmName;
    private String m_branchName;
    /**
     * Insertion order until sort is called; this is also the order used for persistence and
     * equality.
     */
    private final List<Commit> m_commits;
    /**
     * Lookup by commit id; not part of equality or persistence, and rebuilt through addCommit when
     * restored.
     */
    private final Map<String, Commit> m_commitMap;

    /**
     * Used by the persistence reader; names stay null until readAttributes runs.
     */
    public BranchCommits()
    {
        m_commits = new ArrayList<>();
        m_commitMap = new HashMap<>();
    }

    public BranchCommits(String scmName, String branchName)
    {
        assert scmName != null && scmName.length() > 0 : "Parameter 'scmName' of method 'BranchCommits' must not be empty";
        assert branchName != null && branchName.length() > 0 : "Parameter 'branchName' of method 'BranchCommits' must not be empty";

        m_commits = new ArrayList<>();
        m_commitMap = new HashMap<>();

        m_branchName = branchName;
        m_scmName = scmName;
    }

    public void addCommit(Commit commit)
    {
        assert commit != null : "Parameter 'commit' of method 'addCommit' must not be null";

        // A duplicate id is kept twice in the list, while the map keeps only the last commit
        // added.
        m_commits.add(commit);
        m_commitMap.put(commit.getId(), commit);
    }

    /**
     * Sorts the commits from newest to oldest.
     */
    public void sort()
    {
        // Descending by timestamp: for c1=100 and c2=300, diff is -200, signum is -1, negated to
        // 1, so c2 comes first; equal timestamps keep their relative order because List.sort is
        // stable.
        m_commits.sort((c1, c2) -> {
            long diff = c1.getTimeStamp() - c2.getTimeStamp();
            return -Long.signum(diff);
        });
    }

    public Commit getCommit(String id)
    {
        return m_commitMap.get(id);
    }

    /**
     * Provides the name of the SCM system.
     *
     * @return SCM name.
     */
    public String getScmName()
    {
        return m_scmName;
    }

    public String getBranchName()
    {
        return m_branchName;
    }

    public List<Commit> getCommits()
    {
        return m_commits;
    }

    @Override
    public void writeAttributes(IObjectWriter writer) throws IOException
    {
        writer.writeString(SCM, m_scmName);
        writer.writeString(BRANCH, m_branchName);
    }

    @Override
    public void readAttributes(IObjectReader reader) throws IOException, RestoreException
    {
        m_scmName = reader.readString(SCM);
        m_branchName = reader.readString(BRANCH);
    }

    @Override
    public List<? extends IPersistable> getPersistableChildren()
    {
        // Returns the live list, so the writer sees the commits in their current order.
        return m_commits;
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
        BranchCommits other = (BranchCommits) obj;
        // Branch names are compared null-safely, since a restored instance may lack them.
        if (m_branchName == null)
        {
            if (other.m_branchName != null)
            {
                return false;
            }
        }
        else if (!m_branchName.equals(other.m_branchName))
        {
            return false;
        }
        if (m_commits != null)
        {
            if (m_commits.size() != other.m_commits.size())
            {
                return false;
            }
            // Commits must match position by position, so the same commits in another order are
            // unequal.
            for (int i = 0; i < m_commits.size(); i++)
            {
                if (!m_commits.get(i).isEqualTo(other.m_commits.get(i)))
                {
                    return false;
                }
            }
        }
        else if (other.m_commits != null)
        {
            return false;
        }
        if (m_scmName == null)
        {
            return other.m_scmName == null;
        }

        return m_scmName.equals(other.m_scmName);
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(m_branchName).append(":\n");

        m_commits.forEach(c -> sb.append("  ").append(c).append('\n'));

        return sb.toString();
    }
}
