package nx.versions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nx.core.Addressable;
import nx.core.Network;
import nx.core.Nx;
import nx.core.domain.InternalNetwork;
import nx.core.domain.Version;
import nx.core.grammars.network.AbstractNetworkStatement;
import nx.core.nodes.v01.Reference;
import nx.persistence.ModifyingStatement;
import nx.persistence.validationmessages.ValidationMessage;
import nx.persistence.validationmessages.ValidationMessages;
import nx.versions.nodes.ChainedVersion;
import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.UndefinedVersionData;

/**
 * Stand-in for the maker's versions library: a versioned network over an in-memory network. A
 * possible modifying statement is applied and answered with a new version of its hook node,
 * numbered on from the node's latest version (null where it is impossible); every other statement,
 * a decorated one too, is run on the in-memory network as it is, without recording a version.
 */
public class InMemoryVersionedNetwork implements VersionedNetwork {

	private final InternalNetwork network = new InternalNetwork();
	private final Map<String, List<ChainedVersionData>> versions = new HashMap<String, List<ChainedVersionData>>();

	@SuppressWarnings("unchecked")
	@Override
	public synchronized <R, N extends Network> R processStatement(final AbstractNetworkStatement<R, N> statement) {
		if (!(statement instanceof ModifyingStatement)) {
			return network.processStatement(statement);
		}
		final ModifyingStatement modifying = (ModifyingStatement) statement;
		final ChainedVersionData applied = (ChainedVersionData) network.processStatement(modifying);
		if (applied == null) {
			return null;
		}
		final Addressable hook = modifying.getHook();
		final int number = getLatestVersionForNode(hook).getVersionNumber() + 1;
		final ChainedVersionData version = new ChainedVersionData(hook.getURI() + "#v" + number, hook, number, modifying,
				applied.getUndoStatement());
		appendVersion(hook, version);
		return (R) version;
	}

	private List<ChainedVersionData> chain(final Addressable node) {
		List<ChainedVersionData> chain = versions.get(node.getURI());
		if (chain == null) {
			chain = new ArrayList<ChainedVersionData>();
			versions.put(node.getURI(), chain);
		}
		return chain;
	}

	private static int numberOf(final List<ChainedVersionData> chain, final Reference<?> version, final int otherwise) {
		for (final ChainedVersionData candidate : chain) {
			if (version != null && candidate.getURI().equals(version.getURI())) {
				return candidate.getVersionNumber();
			}
		}
		return otherwise;
	}

	@Override
	public synchronized List<ChainedVersionData> pullVersionsForNode(final Addressable forNode, final Reference<?> fromVersion,
			final Reference<?> toVersion) {
		final List<ChainedVersionData> chain = chain(forNode);
		final int from = numberOf(chain, fromVersion, 0);
		final int to = numberOf(chain, toVersion, Integer.MAX_VALUE);
		final List<ChainedVersionData> result = new ArrayList<ChainedVersionData>();
		for (final ChainedVersionData version : chain) {
			if (version.getVersionNumber() > from && version.getVersionNumber() <= to) {
				result.add(version);
			}
		}
		return result;
	}

	@Override
	public List<ChainedVersionData> pullVersionsForNode(final Addressable forNode, final ChainedVersionData fromVersion,
			final ChainedVersionData toVersion) {
		return pullVersionsForNode(forNode, fromVersion == null ? null : Nx.reference(fromVersion),
				toVersion == null ? null : Nx.reference(toVersion));
	}

	@Override
	public synchronized ChainedVersionData getLatestVersionForNode(final Addressable node) {
		final List<ChainedVersionData> chain = chain(node);
		return chain.isEmpty() ? new UndefinedVersionData(Nx.reference(node)) : chain.get(chain.size() - 1);
	}

	/**
	 * Applies the undo statement, where it is possible, and takes the version out of its chain.
	 */
	@Override
	public synchronized ValidationMessage undoVersion(final Version<?> version) {
		final ValidationMessage check = undoPossible(version);
		if (!ValidationMessages.isImpossible(check)) {
			network.processStatement(((ChainedVersionData) version).getUndoStatement());
			removeVersion(version);
		}
		return check;
	}

	@Override
	public ValidationMessage undoPossible(final Version<?> version) {
		return ((ChainedVersionData) version).getUndoStatement().isPossible(this);
	}

	@Override
	public synchronized void appendVersion(final Addressable node, final ChainedVersion version) {
		chain(node).add((ChainedVersionData) version);
	}

	@Override
	public synchronized boolean hasVersions(final Addressable node) {
		return !chain(node).isEmpty();
	}

	@Override
	public synchronized boolean removeVersion(final Version<?> version) {
		return chain(((ChainedVersionData) version).getHook()).remove(version);
	}
}
