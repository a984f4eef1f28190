package com.landavex.scm;

/**
 * Provides the data for persistent SCM data and the working base directory
 */
public interface IScmDataProvider {

	/**
	 * Read persisted data
	 * 
	 * @param scmName
	 *            the SCM system name
	 * @param branchName
	 *            the branch name
	 * @return {@link BranchCommits} or {@link BranchCommits#BranchCommits(String, String)}
	 *         if persisted data does not exist yet
	 */
	default BranchCommits readData(String scmName, String branchName) {
		// Nothing is ever read by default. Each call returns a new, empty object for the given
		// names.
		return new BranchCommits(scmName, branchName);
	}

	/**
	 * Store persisted data
	 * 
	 * @param bc
	 *            the data
	 */
	default void storeData(BranchCommits bc) {
		// By default the data is discarded after the null check, which only runs when assertions
		// are enabled.
		assert bc != null : "Parameter 'bc' of method 'storeData' must not be null";
	}

}
