/*
 * Checks that a BranchCommits survives writing and restoring through the persistence interfaces,
 * with Node as a small in-memory writer and reader. Node.write records each object's class and
 * attributes and recurses into its persistable children; Node.read rebuilds the tree top-down,
 * giving each child its restored parent. The test then removes single attributes to see restoring
 * fail.
 */
package com.landavex.scm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.landavex.foundation.persistence.IObjectReader;
import com.landavex.foundation.persistence.IObjectWriter;
import com.landavex.foundation.persistence.IPersistable;
import com.landavex.foundation.persistence.RestoreException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class BranchCommitsTest {
	/** One persisted object: its attributes in a map, its children below it; the host's writer and reader in small. */
	private static final class Node implements IObjectWriter, IObjectReader {
		private final Map<String, Object> m_values = new HashMap<>();
		private final List<Node> m_children = new ArrayList<>();
		/**
		 * The class instantiated on read, so it needs a no-argument constructor.
		 */
		private Class<? extends IPersistable> m_type;
		/**
		 * Set during read so getCurrentParent can hand the restored parent to readAttributes.
		 */
		private Object m_parent;

		static Node write(IPersistable object) throws IOException {
			final Node node = new Node();
			node.m_type = object.getClass();
			object.writeAttributes(node);
			for (IPersistable child : object.getPersistableChildren()) {
				node.m_children.add(write(child));
			}
			return node;
		}

		IPersistable read(Object parent) throws Exception {
			// The object is filled by readAttributes before its children are read, so each child
			// is restored under an already complete parent.
			final IPersistable object = m_type.getDeclaredConstructor().newInstance();
			m_parent = parent;
			object.readAttributes(this);
			for (Node child : m_children) {
				child.read(object);
			}
			return object;
		}

		@Override
		public void writeString(String name, String value) {
			m_values.put(name, value);
		}

		@Override
		public void writeLong(String name, long value) {
			m_values.put(name, value);
		}

		@Override
		public void writeInt(String name, int value) {
			m_values.put(name, value);
		}

		@Override
		public void writeOther(String name, Object value) {
			m_values.put(name, value);
		}

		@Override
		public String readString(String name) {
			return (String) m_values.get(name);
		}

		@Override
		public Long readLong(String name) {
			// Null for an attribute that was never written, as IObjectReader documents for missing
			// attributes.
			return (Long) m_values.get(name);
		}

		@Override
		public Integer readInt(String name) {
			return (Integer) m_values.get(name);
		}

		@Override
		public <T> void readOther(String name, Class<T> type, Consumer<T> setter) {
			// A missing attribute reaches the setter as null, since casting null yields null.
			setter.accept(type.cast(m_values.get(name)));
		}

		@Override
		public <T> T getCurrentParent(Class<T> type) {
			return type.cast(m_parent);
		}
	}

	private static BranchCommits branch(int removed) {
		final BranchCommits branch = new BranchCommits("Git", "main");
		// The null author and the null paths of the rename and delete diffs exercise null
		// attributes; removed is the only value that varies between built branches.
		branch.addCommit(new Commit("c2", null, "rename", 2000, new ArrayList<>(List.of(new Diff(DiffMode.RENAMED, "b/C.java", "b/B.java", 0, 0),
				new Diff(DiffMode.DELETED, null, "b/D.java", 0, removed)))));
		branch.addCommit(new Commit("c1", "Alice", "add", 1000, new ArrayList<>(List.of(new Diff(DiffMode.ADDED, "b/B.java", null, 3, 0)))));
		return branch;
	}

	@Test
	void restoredBranchCommitsEqualTheWrittenOnes() throws Exception {
		final Node written = Node.write(branch(4));
		final BranchCommits restored = (BranchCommits) written.read(null);
		assertTrue(restored.isEqualTo(branch(4)));
		// branch(5) differs only in the removed count of one diff, so equality must reach down to
		// the diffs.
		assertFalse(restored.isEqualTo(branch(5)));
		assertEquals("rename", restored.getCommit("c2").getLogMessage());

		// Removing the timestamp of the first child commit must make restore fail with a message
		// naming the attribute.
		written.m_children.get(0).m_values.remove("timestamp");
		assertEquals("Missing attribute 'timestamp'", assertThrows(RestoreException.class, () -> written.read(null)).getMessage());
		final Node diffWritten = Node.write(branch(4));
		// The first diff of the second child commit loses its added count, which must also stop
		// the restore.
		diffWritten.m_children.get(1).m_children.get(0).m_values.remove("added");
		assertThrows(RestoreException.class, () -> diffWritten.read(null));
	}
}
