/*
 * Holds one detected Git repository: the directory of its git data, the working tree's path
 * relative to the base directory with a trailing slash, and its checked-out branch.
 */
package com.landavex.scm.git.controller;

import java.io.File;

public class GitRepository
{
    /**
     * Directory of the actual ".git" repository
     */
    private final File m_file;
    private final String m_relPath;
    /**
     * Null until setBranch is called; the factory fills it on every getGitRoots call.
     */
    private String m_branch;

    public GitRepository(final File file, final String relPath)
    {
        m_file = file;
        m_relPath = relPath;
    }

    public File getFile()
    {
        return m_file;
    }

    public String getRelPath()
    {
        return m_relPath;
    }

    public void setBranch(String branch)
    {
        m_branch = branch;
    }

    public String getBranch()
    {
        return m_branch;
    }
}
