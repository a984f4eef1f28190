package com.landavex.scm;

/**
 * Information about a status element.
 */
public final class StatusInfo
{
  /**
   * Possible status.
   */
  public enum Status
  {
    /** Element is modified. */
    DIRTY,
    /** A file is not under version control. */
    NOT_VERSION_CONTROLLED,
    /** A file is ignored. */
    IGNORED
  }

  /** Absolute path of this element. */
  private final String m_absolutePath;
  /** Status. */
  private final Status m_status;
  /** Timestamp of this element. */
  private final long m_timestamp;

  /**
   * Constructs the object.
   * @param absolutePath absolute path of this element
   * @param status status
   * @param timestamp timestamp of this element
   */
  public StatusInfo(final String absolutePath,
                    final Status status,
                    final long timestamp)
  {
    // These checks run only when assertions are enabled with -ea; otherwise a null path or status
    // is stored as is and later prints as "null" in toString.
    assert (absolutePath != null) : "Parameter 'absolutePath' of method 'StatusInfo' must not be null";
    assert (status != null) : "Parameter 'status' of method 'StatusInfo' must not be null";
    m_absolutePath = absolutePath;
    m_status = status;
    // The timestamp is stored unchecked, so zero or negative values are kept.
    m_timestamp = timestamp;
  }

  /** @return absolute path of this element */
  public String getAbsolutePath()
  {
    return m_absolutePath;
  }

  /** @return status */
  public Status getStatus()
  {
    return m_status;
  }

  /** @return timestamp of this element */
  public long getTimestamp()
  {
    return m_timestamp;
  }

  @Override
  public String toString()
  {
    // Produces for example "StatusInfo [m_absolutePath=/a, m_status=DIRTY, m_timestamp=5]".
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
