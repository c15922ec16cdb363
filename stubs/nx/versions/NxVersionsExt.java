package nx.versions;

import nx.core.nodes.v01.Reference;
import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.UndefinedVersionData;

/**
 * Stand-in for the maker's versions library: references to versions and undefined versions.
 */
public class NxVersionsExt {

	/**
	 * In memory a version is its own reference.
	 */
	public static ChainedVersionData reference(final ChainedVersionData version) {
		return version;
	}

	public static boolean isUndefinedVersion(final Reference<?> version) {
		return version.getURI().endsWith(UndefinedVersionData.SUFFIX);
	}

	public static ChainedVersionData undefinedVersion(final Reference<?> node) {
		return new UndefinedVersionData(node);
	}
}
