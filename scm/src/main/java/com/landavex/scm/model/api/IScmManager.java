package com.landavex.scm.model.api;

import com.landavex.scm.ConfigurationException;
import com.landavex.scm.ICommitRetriever;
import com.landavex.scm.IScmDataAndConfigurationProvider;
import com.landavex.scm.RetrieveException;

import java.util.Collection;

/**
 * Supports the generic access to the commits of an arbitrary SCM system.
 */
public interface IScmManager
{
  /** Key for the case that no valid SCM system is found. */
  public static final String NO_SCM = "No SCM System";
  
  /** Key for automatic detection of the scm manager. */
  public static final String AUTO = "Auto Detect";
  
  /**
   * @return the names of the available SCM drivers.
   */
  public Collection<String> getAvailableScmDrivers();

  /**
   * @param scmName identifies the SCM adapter
   * @param dataAndConfigurationProvider to request needed information
   * @return true if the scm manager can and should be used; for instance, perhaps an executable cannot be found.
   */
  boolean canRun( String scmName, IScmDataAndConfigurationProvider dataAndConfigurationProvider );

  /**
   * Get the commit retriever for the SCM specified in [scmName], which determines whether the auto detection is active.
   * @param scmName identifies the SCM adapter, may be “AUTO”
   * @param dataAndConfigurationProvider to request needed information
   * @return the commit retriever, never null.
   * @throws RetrieveException in case of failure.
   * @throws ConfigurationException in case of failure.
   */
  public ICommitRetriever getCommitRetriever(String scmName, IScmDataAndConfigurationProvider dataAndConfigurationProvider) throws RetrieveException, ConfigurationException;
}
