package nx.versions.nodes.v01;

import java.io.Serializable;

import nx.core.Addressable;
import nx.persistence.ModifyingStatement;
import nx.persistence.UndoableVersion;
import nx.versions.nodes.ChainedVersion;

/**
 * Stand-in for the maker's versions library: a version of a node (the hook) with the statement
 * that made it and the one that undoes it; equal to any version with the same URI.
 */
public class ChainedVersionData implements Addressable, ChainedVersion, UndoableVersion, Serializable {

	private static final long serialVersionUID = 1L;

	private final String uri;
	private final Addressable hook;
	private final int versionNumber;
	private final ModifyingStatement doStatement;
	private final ModifyingStatement undoStatement;

	public ChainedVersionData(final String uri, final Addressable hook, final int versionNumber,
			final ModifyingStatement doStatement, final ModifyingStatement undoStatement) {
		this.uri = uri;
		this.hook = hook;
		this.versionNumber = versionNumber;
		this.doStatement = doStatement;
		this.undoStatement = undoStatement;
	}

	@Override
	public String getURI() {
		return uri;
	}

	public Addressable getHook() {
		return hook;
	}

	@Override
	public int getVersionNumber() {
		return versionNumber;
	}

	public ModifyingStatement getDoStatement() {
		return doStatement;
	}

	public ModifyingStatement getUndoStatement() {
		return undoStatement;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof ChainedVersionData && ((ChainedVersionData) o).uri.equals(uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String toString() {
		return "Version(" + uri + ")";
	}
}
