package com.landavex.scm.model.api;

import com.landavex.scm.model.BranchCommits;

/**
 * Access to SCM data. The provider is used by the individual SCM adapter to acquire the data.
 */
public interface IScmDataProvider
{
  /**
   * Retrieves stored data for SCM analysis.
   *
   * @param origin for the BranchCommits
   * @param branch name of the SCM branch
   * @return always a BranchCommits instance
   */
  default public BranchCommits readData( final String origin, final String branch ) { return new BranchCommits( origin, branch ); }

  /**
   * Stores the data input for SCM analysis.
   *
   * @param bc with the input data
   */
  default public void storeData( final BranchCommits bc ) { assert ( bc != null ) : "Parameter 'bc' of method 'storeData' must not be null"; }
}
