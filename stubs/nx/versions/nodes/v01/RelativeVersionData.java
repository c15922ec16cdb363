package nx.versions.nodes.v01;

import java.io.Serializable;

import nx.core.nodes.v01.Reference;

/**
 * Stand-in for the maker's versions library: a version counted on from another by an offset.
 */
public class RelativeVersionData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Reference<?> version;
	private final int offset;

	public RelativeVersionData(final Reference<?> version, final int offset) {
		this.version = version;
		this.offset = offset;
	}

	public Reference<?> getVersion() {
		return version;
	}

	public int getOffset() {
		return offset;
	}

	@Override
	public String toString() {
		return version.getURI() + "+" + offset;
	}
}
