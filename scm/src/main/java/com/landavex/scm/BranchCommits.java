package com.landavex.scm;

import com.landavex.foundation.persistence.IObjectReader;
import com.landavex.foundation.persistence.IObjectWriter;
import com.landavex.foundation.persistence.IPersistable;
import com.landavex.foundation.persistence.RestoreException;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Contains a list of all commits for a branch. The list is sorted by the time
 * stamp of all commits, i.e. the most recent commit is first in the list.
 */
public final class BranchCommits implements Commit.IBranchCommits {
	private static final String SCM = "scm"; //$NON-NLS-1$
	private static final String BRANCH = "branch"; //$NON-NLS-1$
	private String m_scmName;
	private String m_branchName;
	private final List<Commit> m_commits = new ArrayList<>();
	/**
	 * Keyed by commit id. A duplicate id keeps both entries in the list, while the map holds only
	 * the commit added last.
	 */
	private final Map<String, Commit> m_commitMap = new THashMap<>();

	/**
	 * Required for persistence
	 */
	public BranchCommits() {
	}

	/**
	 * Create a new {@link BranchCommits} for the specified SCM system and the
	 * specified branch.
	 * 
	 * @param scmName
	 *            the name of the {@link ScmManager#getAvailableScmDrivers() SCM
	 *            system} used
	 * @param branchName
	 *            the name of the branch
	 */
	public BranchCommits(String scmName, String branchName) {
		assert scmName != null && scmName.length() > 0 : "Parameter 'scmName' of method 'BranchCommits' must not be empty";
		assert branchName != null && branchName.length() > 0 : "Parameter 'branchName' of method 'BranchCommits' must not be empty";

		m_branchName = branchName;
		m_scmName = scmName;
	}

	@Override
	public void addCommit(Commit commit) {
		assert commit != null : "Parameter 'commit' of method 'addCommit' must not be null";
		// List and map are filled together only here, so any other change to the list leaves
		// getCommit out of step.
		m_commits.add(commit);
		m_commitMap.put(commit.getId(), commit);
	}

	/**
	 * Sort all {@link #addCommit(Commit) commits} by {@link Commit#getTimeStamp()
	 * time}, i.e. the commit with the most recent time stamp is the first element
	 * in the list.
	 */
	public void sort() {
		m_commits.sort((c1, c2) -> {
			// Newest first: timestamps 200 and 100 give difference 100, signum 1, negated -1, so
			// the 200 commit sorts ahead. Equal timestamps give 0, and List.sort is stable, so
			// they keep insertion order.
			return -Long.signum(c1.getTimeStamp() - c2.getTimeStamp());
		});
	}

	/**
	 * @param id
	 *            the {@link Commit#getId() identifier} of the commit
	 * @return the commit if already existing within this {@link BranchCommits}
	 *         object, otherwise <code>null</code>
	 */
	public Commit getCommit(String id) {
		return m_commitMap.get(id);
	}

	/**
	 * @return the name of the {@link ScmManager#getAvailableScmDrivers() SCM system}
	 *         used
	 */
	public String getScmName() {
		return m_scmName;
	}

	/**
	 * @return the branch name
	 */
	public String getBranchName() {
		return m_branchName;
	}

	/**
	 * @return all {@link #addCommit(Commit) commits} associated with this
	 *         {@link BranchCommits} object, listed by time with the oldest commit
	 *         being last
	 */
	public List<Commit> getCommits() {
		// Returns the internal list, not a copy, so the caller's changes also alter the persisted
		// children and are not seen by getCommit.
		return m_commits;
	}

	@Override
	public void writeAttributes(IObjectWriter writer) throws IOException {
		// Only the names are written here. The commits are persisted as children through
		// getPersistableChildren.
		writer.writeString(SCM, m_scmName);
		writer.writeString(BRANCH, m_branchName);
	}

	@Override
	public void readAttributes(IObjectReader reader) throws IOException, RestoreException {
		m_scmName = reader.readString(SCM);
		m_branchName = reader.readString(BRANCH);
	}

	@Override
	public List<? extends IPersistable> getPersistableChildren() {
		return m_commits;
	}

	@Override
	public boolean isEqualTo(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		BranchCommits other = (BranchCommits) obj;
		if (m_branchName == null) {
			if (other.m_branchName != null) {
				return false;
			}
		} else if (!m_branchName.equals(other.m_branchName)) {
			return false;
		}
		// Commits are compared by position, so two objects with the same commits in a different
		// order are not equal.
		if (m_commits != null) {
			if (m_commits.size() != other.m_commits.size()) {
				return false;
			}
			for (int i = 0; i < m_commits.size(); i++) {
				if (!m_commits.get(i).isEqualTo(other.m_commits.get(i))) {
					return false;
				}
			}
		} else if (other.m_commits != null) {
			return false;
		}
		if (m_scmName == null) {
			return other.m_scmName == null;
		} else if (!m_scmName.equals(other.m_scmName)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(m_branchName).append(":\n"); //$NON-NLS-1$
		m_commits.forEach(c -> sb.append("  ").append(c).append('\n')); //$NON-NLS-1$
		return sb.toString();
	}
}
