package com.landavex.scm;

import de.schlichtherle.truezip.file.TFile;

import java.util.List;
import java.util.Properties;

/** Provides the data for the configuration and the source root directories */
public interface IScmDataAndConfigurationProvider extends IScmDataProvider {

	/** @return the working base directory where SCM data is stored. */
	TFile getBaseDirectory();

	/** @return the actual source directories for this run or null */
	List<TFile> getSourceRootDirectories();

	/**
	 * @param scmSystemName
	 *            the identifier of the SCM system to be used
	 * @return the Properties with the SCM configuration or null
	 */
	Properties getConfigurationProperties(String scmSystemName);

	/**
	 * Store a property that can be retrieved later with
	 * {@link #retrieveProperty(String, Class)}.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	void storeProperty(String key, Object value);

	/**
	 * @param key
	 *            the key
	 * @param type
	 *            the expected type of the property
	 * @return the property or null if not found
	 */
	<T> T retrieveProperty(String key, Class<T> type);

	/** @return the used list all currently supported file extensions */
	String[] getFileExtensions();
}
