package com.landavex.scm.controllerinterface;

import com.landavex.scm.ConfigurationException;
import com.landavex.scm.model.api.ICommitRetriever;
import com.landavex.scm.model.api.IScmDataAndConfigurationProvider;
import com.landavex.scm.model.api.RetrieveException;

/**
 * Factory interface for the creation of objects that implement the ICommitRetriever interface.
 */
public interface ICommitRetrieverFactory
{
    /**
     * Creates a new ICommitRetriever with the given configuration.
     *
     * @param scmDataAndConfigProvider is the configuration.
     * @return a new object. Must not be null.
     * @throws ConfigurationException if the configuration is problematic.
     * @throws RetrieveException for all other problematic situations.
     */
    ICommitRetriever create(IScmDataAndConfigurationProvider scmDataAndConfigProvider) throws ConfigurationException, RetrieveException;

    /**
     * Provides the SCM name for which the factory and the retriever build.
     * @return SCM name. Never empty or null.
     */
    String getScmName();

    /**
     * Tries to automatically detect the corresponding SCM system based on the configuration.
     * @param scmDataAndConfigProvider provides the SCM configuration.
     * @return true if a SCM system has been detected. Otherwise false.
     */
    boolean autoDetect(IScmDataAndConfigurationProvider scmDataAndConfigProvider);
}
