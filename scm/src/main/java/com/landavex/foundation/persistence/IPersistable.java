package com.landavex.foundation.persistence;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** An object that the host's persistence writes and restores attribute by attribute. */
public interface IPersistable {
	void writeAttributes(IObjectWriter writer) throws IOException;

	/**
	 * Implementations here also attach themselves to their current parent while reading, so a
	 * parent must be restored before its children.
	 */
	void readAttributes(IObjectReader reader) throws IOException, RestoreException;

	/** @return the children that are written below this object */
	default List<? extends IPersistable> getPersistableChildren() {
		// Leaf objects keep this empty default; Commit returns its diffs so they are written below
		// it.
		return Collections.emptyList();
	}

	boolean isEqualTo(Object obj);
}
