package com.landavex.scm.model.api;

/**
 * Raised in case problems arise during retrieval of commits from a SCM system.
 */
public final class RetrieveException extends Exception
{
  /**
   * Fixed so serialized instances stay readable; changing it breaks deserialization.
   */
  private static final long serialVersionUID = 4979777830920544998L;

  public RetrieveException(final Throwable cause)
  {
    super(cause);
  }
  
  public RetrieveException(final String msg)
  {
    super(msg);
  }
}
