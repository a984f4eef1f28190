package com.landavex.scm;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager class which handles the supported Scm implementations.
 */
public final class ScmManager {
	public static final String NO_SCM = "No SCM System"; //$NON-NLS-1$
	/**
	 * Listed first by getAvailableScmDrivers, this name selects auto detection in canRun and
	 * getCommitRetriever. A driver registered under the same name is never reached through those
	 * two methods.
	 */
	public static final String AUTO = "Auto Detect"; //$NON-NLS-1$

	private static final Logger LOGGER = LoggerFactory.getLogger(ScmManager.class);
	private static final String AUTO_KEY = "scm.auto"; //$NON-NLS-1$
	private static final String AUTO_DETECTION_DONE = "scm.auto.done"; //$NON-NLS-1$

	/**
	 * Created on the first getInstance call and kept for the life of the class.
	 */
	private static ScmManager s_instance;
	/**
	 * Keyed by getScmName, so a second factory with the same name replaces the first.
	 */
	private final Map<String, ICommitRetrieverFactory> m_scmDrivers = new THashMap<>();

	private ScmManager() {
		LOGGER.debug("[" + this + "] Instantiated"); //$NON-NLS-1$ //$NON-NLS-2$
		assert s_instance == null : "'s_instance' of method 'SonargraphPluginManager' must be null";
	}

	/**
	 * @return a single instance of this class
	 */
	public static ScmManager getInstance() {
		if (s_instance == null) {
			s_instance = new ScmManager();
		}

		return s_instance;
	}

	/**
	 * @return true if the SCM driver has been registered with
	 *         {@link #addCommitRetrieverFactory}
	 */
	public boolean isAvailable(String scmName) {
		assert scmName != null && scmName.length() > 0 : "Parameter 'scmName' of method 'isAvailable' must not be empty";

		return m_scmDrivers.containsKey(scmName);
	}

	/**
	 * Add an SCM retriever.
	 * 
	 * @param factory
	 *            the factory for a commit retriever to add
	 */
	public void addCommitRetrieverFactory(ICommitRetrieverFactory factory) {
		assert factory != null : "Parameter 'factory' of method 'addCommitRetrieverFactory' must not be null";

		m_scmDrivers.put(factory.getScmName(), factory);
	}

	/**
	 * Remove an SCM retriever.
	 * 
	 * @param factory
	 *            the factory for a commit retriever to remove
	 */
	public void removeCommitRetrieverFactory(ICommitRetrieverFactory factory) {
		assert factory != null : "Parameter 'factory' of method 'removeCommitRetrieverFactory' must not be null";

		// Removes by name, so it drops whichever factory is registered under that name, even a
		// different instance.
		m_scmDrivers.remove(factory.getScmName());
	}

	/**
	 * @return an unordered list with all available SCM provider to be displayed to
	 *         a user.
	 */
	public Collection<String> getAvailableScmDrivers() {
		List<String> result = new ArrayList<>();
		result.add(AUTO);
		// Driver names follow hash map order, so the list order is not stable.
		result.addAll(m_scmDrivers.keySet());
		return result;
	}

	private ICommitRetrieverFactory autoDetectScm(IScmDataAndConfigurationProvider scmDataAndConfigProvider) {
		// Detection runs once per provider. The done flag is stored even when nothing matched, so
		// later calls return the cached factory, or null, without probing again.
		if (scmDataAndConfigProvider.retrieveProperty(AUTO_DETECTION_DONE, Boolean.class) != null) {
			// Cached data for auto detection
			return scmDataAndConfigProvider.retrieveProperty(AUTO_KEY, ICommitRetrieverFactory.class);
		}

		ICommitRetrieverFactory factory = null;
		// The first factory whose autoDetect returns true wins, and map iteration order decides
		// between several matches.
		for (ICommitRetrieverFactory f : m_scmDrivers.values()) {
			if (f.autoDetect(scmDataAndConfigProvider)) {
				scmDataAndConfigProvider.storeProperty(AUTO_KEY, f);
				factory = f;
				break;
			}
		}

		scmDataAndConfigProvider.storeProperty(AUTO_DETECTION_DONE, Boolean.TRUE);
		return factory;
	}

	/**
	 * Checks if an SCM provider can be run in the current code base.
	 * 
	 * @param scmName
	 *            the SCM provider
	 * @param scmDataAndConfigProvider
	 *            provides the data for the configuration and the source root
	 *            directories
	 * @return <code>true</code> if the SCM provider is usable with the passed
	 *         parameters.
	 */
	public boolean canRun(String scmName, IScmDataAndConfigurationProvider scmDataAndConfigProvider) {
		assert scmName != null && scmName.length() > 0 : "Parameter 'scmName' of method 'canRun' must not be empty";
		assert scmDataAndConfigProvider != null : "Parameter 'scmDataAndConfigProvider' of method 'canRun' must not be null";

		// For a named driver this only checks registration, not whether the driver suits the code
		// base.
		if (scmName.equals(AUTO)) {
			if (autoDetectScm(scmDataAndConfigProvider) != null) {
				return true;
			}
		} else {
			if (m_scmDrivers.get(scmName) != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Retrieves a suitable ICommitRetriever.
	 * 
	 * @param scmName
	 *            the SCM provider
	 * @param scmDataAndConfigProvider
	 *            provides the data for the configuration and the source root
	 *            directories
	 * @return a commit retriever
	 * @throws ConfigurationException
	 *             if no SCM can be found or auto detection is not possible or if
	 *             the creation of the driver failed due to its configuration
	 * @throws RetrieveException
	 *             if the creation of driver failed
	 */
	public ICommitRetriever getCommitRetriever(String scmName,
			IScmDataAndConfigurationProvider scmDataAndConfigProvider) throws ConfigurationException, RetrieveException {
		assert scmName != null && scmName.length() > 0 : "Parameter 'scmName' of method 'getCommitRetriever' must not be empty";
		assert scmDataAndConfigProvider != null : "Parameter 'scmDataAndConfigProvider' of method 'getCommitRetriever' must not be null";

		ICommitRetrieverFactory factory;
		if (scmName.equals(AUTO)) {
			factory = autoDetectScm(scmDataAndConfigProvider);
			if (factory == null) {
				throw new ConfigurationException("Unable to auto-detect SCM system"); //$NON-NLS-1$
			}
		} else {
			factory = m_scmDrivers.get(scmName);
			if (factory == null) {
				throw new ConfigurationException("No driver for SCM '" + scmName + "'"); //$NON-NLS-1$, $NON-NLS-2$
			}
		}
		// create may itself throw ConfigurationException or RetrieveException, and both pass
		// through to the caller.
		return factory.create(scmDataAndConfigProvider);
	}

	/**
	 * Detects all SCM system default root directories for a set of existing source
	 * root directories and all SCM systems.
	 * 
	 * @param scmDataAndConfigProvider
	 *            the {@link IScmDataAndConfigurationProvider}
	 * @return a non <code>null</code> but possible empty default root directories
	 */
	public List<File> getScmRootDirectories(IScmDataAndConfigurationProvider scmDataAndConfigProvider) {
		// Stays empty when nothing is detected or detectRepositoryRoots throws
		// ConfigurationException. The empty list is immutable, so callers must not add to it.
		List<File> result = Collections.emptyList();
		try {
			ICommitRetrieverFactory factory = autoDetectScm(scmDataAndConfigProvider);
			if (factory != null) {
				result = factory.detectRepositoryRoots(scmDataAndConfigProvider);
			}
		} catch (ConfigurationException e) {
			// Nothing to do
		}
		return result;
	}
}
