package nx.sync.internal.syncworker.revert.operations;

import nx.versions.nodes.v01.ChainedVersionData;

/**
 * A request to revert a local version. Temporary and permanent requests for the same version are
 * equal, so that RevertLog finds one in the lists of the other.
 */
public abstract class RevertRequest {

	private final ChainedVersionData versionToRevert;

	public RevertRequest(final ChainedVersionData versionToRevert) {
		this.versionToRevert = versionToRevert;
	}

	public ChainedVersionData getVersionToRevert() {
		return versionToRevert;
	}

	@Override
	public boolean equals(final Object o) {
		// Compares the version by identity, not by equals: equal-looking versions from different
		// networks stay apart. hashCode uses identityHashCode to keep the contract.
		return o instanceof RevertRequest && ((RevertRequest) o).versionToRevert == versionToRevert;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(versionToRevert);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + versionToRevert + ")";
	}
}
