package nx.versions;

import java.util.List;

import nx.core.Addressable;
import nx.core.Network;
import nx.core.domain.Version;
import nx.core.nodes.v01.Reference;
import nx.persistence.validationmessages.ValidationMessage;
import nx.versions.nodes.ChainedVersion;
import nx.versions.nodes.v01.ChainedVersionData;

/**
 * Stand-in for the maker's versions library: a network that keeps a chain of versions per node.
 */
public interface VersionedNetwork extends Network {

	/**
	 * The versions of the node after fromVersion up to and including toVersion; a version the
	 * chain does not hold (or null) stands for its start or its end.
	 */
	List<ChainedVersionData> pullVersionsForNode(Addressable forNode, Reference<?> fromVersion, Reference<?> toVersion);

	List<ChainedVersionData> pullVersionsForNode(Addressable forNode, ChainedVersionData fromVersion,
			ChainedVersionData toVersion);

	/**
	 * The newest version of the node; its undefined version where it has none.
	 */
	ChainedVersionData getLatestVersionForNode(Addressable node);

	ValidationMessage undoVersion(Version<?> version);

	ValidationMessage undoPossible(Version<?> version);

	void appendVersion(Addressable node, ChainedVersion version);

	boolean hasVersions(Addressable node);

	boolean removeVersion(Version<?> version);
}
