package com.landavex.foundation.persistence;

import java.io.IOException;
import java.util.function.Consumer;

/** Reads the attributes of an {@link IPersistable}; handed in by the host. */
public interface IObjectReader {
	String readString(String name) throws IOException;

	/** @return the value or null if the attribute is missing */
	Long readLong(String name) throws IOException;

	/** @return the value or null if the attribute is missing */
	Integer readInt(String name) throws IOException;

	<T> void readOther(String name, Class<T> type, Consumer<T> setter) throws IOException, RestoreException;

	/** @return the object restored above the one being read */
	<T> T getCurrentParent(Class<T> type);
}
