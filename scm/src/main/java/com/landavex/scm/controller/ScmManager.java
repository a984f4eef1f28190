/*
 * Picks and creates a commit retriever for a named SCM from the drivers registered as OSGi
 * services, keyed by the name each driver reports. The reserved name "Auto Detect" asks each
 * driver in turn whether it recognises the configuration, and the first that does is used. The
 * detection result and a "done" flag are stored on the configuration provider, so detection runs
 * at most once per provider. canRun and getCommitRetriever share this lookup, and either may be
 * called first.
 */
package com.landavex.scm.controller;

import com.landavex.scm.ConfigurationException;
import com.landavex.scm.ICommitRetriever;
import com.landavex.scm.ICommitRetrieverFactory;
import com.landavex.scm.IScmDataAndConfigurationProvider;
import com.landavex.scm.RetrieveException;
import com.landavex.scm.model.api.IScmManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicyOption;

@Component(name="SonargraphScmManager", immediate=true)
public final class ScmManager implements IScmManager
{
    /**
     * Reserved driver name listed first by getAvailableScmDrivers; a driver registered under this
     * same name is never looked up directly, because this name is checked first.
     */
    private static final String AUTO_DETECTION = "Auto Detect";
    /**
     * Provider property that holds the factory found by auto-detection; it is only stored when a
     * driver matched.
     */
    private static final String AUTO_KEY = "scm.auto";
    private static final String AUTO_DETECTION_DONE = "scm.auto.done";

    /**
     * Drivers keyed by getScmName(); a second factory reporting the same name replaces the first.
     */
    private final Map<String, ICommitRetrieverFactory> m_scmDrivers = new HashMap<>();

    /**
     * Called by the OSGi runtime once for each matching service; GREEDY binds better-ranked
     * services as they appear.
     */
    @Reference(cardinality=ReferenceCardinality.MULTIPLE, policyOption=ReferencePolicyOption.GREEDY)
    public void initializeDriver(ICommitRetrieverFactory factory)
    {
        assert factory != null : "Parameter 'factory' of method 'initializeDriver' must not be null";
        m_scmDrivers.put(factory.getScmName(), factory);
    }

    @Override
    public Collection<String> getAvailableScmDrivers()
    {
        List<String> result = new ArrayList<>();
        result.add(AUTO_DETECTION);

        // Driver names follow the order of the HashMap, so only the auto-detect entry has a fixed
        // position.
        result.addAll(m_scmDrivers.keySet());

        return result;
    }

    private ICommitRetrieverFactory autoDetectScm(IScmDataAndConfigurationProvider scmDataAndConfigProvider)
    {
        // Once the flag is set, the cached factory is returned without asking the drivers again;
        // this is null when no driver matched.
        if (scmDataAndConfigProvider.retrieveProperty(AUTO_DETECTION_DONE, Boolean.class) != null)
        {
            return scmDataAndConfigProvider.retrieveProperty(AUTO_KEY, ICommitRetrieverFactory.class);
        }

        ICommitRetrieverFactory factory = null;
        // HashMap order decides which driver wins when more than one reports a match.
        for (ICommitRetrieverFactory f : m_scmDrivers.values())
        {
            if (f.autoDetect(scmDataAndConfigProvider))
            {
                scmDataAndConfigProvider.storeProperty(AUTO_KEY, f);
                factory = f;
                break;
            }
        }
        // Set even when no driver matched, so a failed detection is not retried for this provider.
        scmDataAndConfigProvider.storeProperty(AUTO_DETECTION_DONE, Boolean.TRUE);
        return factory;
    }

    @Override
    public boolean canRun(String scmName, IScmDataAndConfigurationProvider scmDataAndConfigProvider)
    {
        assert scmName != null && scmName.length() > 0 : "Parameter 'scmName' of method 'canRun' must not be empty";
        assert scmDataAndConfigProvider != null : "Parameter 'scmDataAndConfigProvider' of method 'canRun' must not be null";

        if (scmName.equals(AUTO_DETECTION))
        {
            // Running detection here also fills the provider's cache for a later
            // getCommitRetriever call.
            if (autoDetectScm(scmDataAndConfigProvider) != null)
            {
                return true;
            }

            return false;
        }

        if (m_scmDrivers.get(scmName) != null)
        {
            return true;
        }

        return false;
    }

    @Override
    public ICommitRetriever getCommitRetriever(String scmName, IScmDataAndConfigurationProvider scmDataAndConfigProvider)
            throws ConfigurationException, RetrieveException
    {
        assert scmName != null && scmName.length() > 0 : "Parameter 'scmName' of method 'getCommitRetriever' must not be empty";
        assert scmDataAndConfigProvider != null : "Parameter 'scmDataAndConfigProvider' of method 'getCommitRetriever' must not be null";

        ICommitRetrieverFactory factory;
        if (scmName.equals(AUTO_DETECTION))
        {
            factory = autoDetectScm(scmDataAndConfigProvider);
            if (factory == null)
            {
                throw new ConfigurationException("Unable to auto-detect SCM system");
            }
        }
        else
        {
            factory = m_scmDrivers.get(scmName);
            if (factory == null)
            {
                throw new ConfigurationException("No driver for SCM '" + scmName + "'");
            }
        }

        // Exceptions from the factory's create pass through to the caller unchanged.
        return factory.create(scmDataAndConfigProvider);
    }
}
