package com.landavex.foundation.persistence;

import java.io.IOException;

/** Writes the attributes of an {@link IPersistable}; handed in by the host. */
public interface IObjectWriter {
	void writeString(String name, String value) throws IOException;

	void writeLong(String name, long value) throws IOException;

	void writeInt(String name, int value) throws IOException;

	/**
	 * Used for values that are neither strings nor numbers, such as the mode of a Diff.
	 */
	void writeOther(String name, Object value) throws IOException;
}
