package com.landavex.scm.model.api;

import de.schlichtherle.truezip.file.TFile;

import java.util.List;
import java.util.Properties;

/**
 * Access to SCM data and configuration.
 */
public interface IScmDataAndConfigurationProvider extends IScmDataProvider
{
  /**
   * To run a scm manager it is mandatory to provide a base directory. The information about
   * commits will be generated for files in this directory and subdirectories.
   * @return a TFile of the SCMs base directory, must not be null.
   */
  public TFile getBaseDirectory();

  /**
   * As alternative to the base directory information the initial source root directories can be provided.
   * @return null if the base directory should be used, otherwise a list containing all the
   *   configured source root directories.
   */
  public List<TFile> getSourceRootDirectories();

  /**
   * @param name of the configuration file; the default configuration file of the SCM system should be
   *   returned in case of null or empty string.
   * @return the configuration properties, never null
   */
  public Properties getConfigurationProperties( final String name );

  /**
   * @param key to identify the property; must not be null.
   * @param property to store; must not be null.
   */
  public void storeProperty( final String key, final Object property );

  /**
   * Note that the key is qualified for the SCM system.
   * @param <T> Type of the property; automatic determination.
   * @param key to identify the property.
   * @param propertyType Class reference of the type, may be null when the property is null.
   * @return generic property or null.
   */
  public <T> T retrieveProperty( final String key, final Class<T> propertyType );

  /**
   * @return the file extensions to consider, must not be null.
   */
  public String[] getFileExtensions();
}
