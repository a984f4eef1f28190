/*
 * Immutable record of one file's SCM status at a timestamp: dirty, not under version control, or
 * ignored. The path and status must be non-null, while the timestamp is stored without any range
 * check. toString lists all three fields for logging.
 */
package com.landavex.scm.model;

/**
 * A class which represents the 'status' information for a file in one version
 * control system.
 */
public final class StatusInfo
{
    public enum Status
    {
        DIRTY, NOT_VERSION_CONTROLLED, IGNORED
    }

    private final String m_absolutePath;
    private final Status m_status;
    private final long m_timestamp;

    public StatusInfo(String absolutePath, Status status, long timestamp)
    {
        assert absolutePath != null : "Parameter 'absolutePath' of method 'StatusInfo' must not be null";
        assert status != null : "Parameter 'status' of method 'StatusInfo' must not be null";

        m_absolutePath = absolutePath;
        m_status = status;
        m_timestamp = timestamp;
    }

    public String getAbsolutePath()
    {
        return m_absolutePath;
    }

    public Status getStatus()
    {
        return m_status;
    }

    public long getTimestamp()
    {
        return m_timestamp;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("StatusInfo [m_absolutePath=");
        builder.append(m_absolutePath);
        builder.append(", m_status=");
        builder.append(m_status);
        builder.append(", m_timestamp=");
        builder.append(m_timestamp);
        builder.append("]");
        return builder.toString();
    }
}
