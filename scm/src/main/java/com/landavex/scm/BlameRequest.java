package com.landavex.scm;

import gnu.trove.map.hash.THashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Contains a map from a path that shall be blamed to a list of line numbers
 * for which blame information is requested.
 */
public final class BlameRequest {
	private final Map<String, List<Integer>> m_pathToLineNumbers = new THashMap<>();

	/**
	 * Add additional line to blame in given file path
	 * 
	 * @param path
	 *            absolute path to file to blame
	 * @param line
	 *            line number (one-based index)
	 */
	public void add(String path, int line) {
		// Duplicates are kept: adding the same line twice lists it twice.
		assert path != null && path.length() > 0 : "Parameter 'path' of method 'add' must not be empty";

		List<Integer> lines = m_pathToLineNumbers.get(path);
		if (lines == null) {
			// Starts at capacity 1 and grows as more lines are added for this path.
			lines = new ArrayList<>(1);
			m_pathToLineNumbers.put(path, lines);
		}
		lines.add(line);
	}

	/**
	 * sort all line numbers in ascending order
	 */
	public void sortLines() {
		// Sorts in place; until this is called, lines stay in insertion order.
		for (Map.Entry<String, List<Integer>> next : m_pathToLineNumbers.entrySet()) {
			Collections.sort(next.getValue());
		}
	}

	/**
	 * @return map from an absolute path to the list of lines to blame
	 */
	public Map<String, List<Integer>> getItems() {
		// This is the live map, so sortLines reorders the same lists callers hold.
		return m_pathToLineNumbers;
	}

	/** @return <code>true</code> if no entries have to be blamed */
	public boolean isEmpty() {
		return m_pathToLineNumbers.isEmpty();
	}
}
