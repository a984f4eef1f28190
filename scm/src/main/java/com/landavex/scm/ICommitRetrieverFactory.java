package com.landavex.scm;

import java.io.File;
import java.util.List;

/** Factory interface for retrieving commits from an SCM system. */
public interface ICommitRetrieverFactory {
	/**
	 * Queries the type of SCM system can be used.
	 * 
	 * @return a string describing the SCM system.
	 */
	String getScmName();

	/**
	 * Create a commit retriever for an SCM system type.
	 * 
	 * @param scmDataAndConfigProvider
	 *            provides the data for the configuration and the source root
	 *            directories
	 * @return the commit retriever or null if the configuration is not appropriate.
	 * @throws ConfigurationException
	 *             if the creation failed due to an incomplete configuration
	 * @throws RetrieveException
	 *             if the creation failed as no commit data could be retrieved.
	 */
	ICommitRetriever create(IScmDataAndConfigurationProvider scmDataAndConfigProvider) throws ConfigurationException, RetrieveException;

	/**
	 * Detects if the SCM system can be used with a given set of source root
	 * directories.
	 * 
	 * @param scmDataAndConfigProvider
	 *            provides the data for the configuration and the source root
	 *            directories
	 * @return true if the SCM system can be used with the directories
	 */
	boolean autoDetect(IScmDataAndConfigurationProvider scmDataAndConfigProvider);

	/**
	 * @param scmDataAndConfigProvider
	 *            provides the data for the configuration and the source root
	 *            directories
	 * @return a list detected SCM system root directories
	 * @throws ConfigurationException
	 *             if the root directories cannot be detected
	 */
	List<File> detectRepositoryRoots(IScmDataAndConfigurationProvider scmDataAndConfigProvider)
			throws ConfigurationException;
}
