package nx.sync.server;

import java.util.ArrayList;
import java.util.List;

import nx.core.Addressable;
import nx.core.Nx;
import nx.core.NxExt;
import nx.core.grammars.network.AbstractNetworkStatement;
import nx.core.nodes.v01.Reference;
import nx.core.utils.lighttree.TreeNode;
import nx.persistence.validationmessages.ValidationMessage;
import nx.persistence.validationmessages.ValidationMessages;
import nx.sync.VersionConflictType;
import nx.sync.connections.CommitCallback;
import nx.sync.connections.ConnectionClearVersionsCallback;
import nx.sync.connections.ConnectionState;
import nx.sync.connections.LocalNetworkConnection;
import nx.sync.connections.PullVersionsCallback;
import nx.sync.connections.ValidateCallback;
import nx.sync.connections.ValidationStep;
import nx.sync.connections.VersionedResolveCallback;
import nx.sync.internal.InternalSyncUtils;
import nx.sync.nodes.v01.VersionedNode;
import nx.versions.NxVersionsExt;
import nx.versions.VersionedNetwork;
import nx.versions.nodes.v01.ChainedVersionData;
import nx.versions.nodes.v01.InitialVersionData;
import nx.versions.nodes.v01.RelativeVersionData;

/**
 * Stand-in for the server the client talks to: a connection over a master versioned network that
 * several clients can share. Every answer is computed from the master and the arguments, and is
 * given before the call returns.
 */
public class ServerStandIn implements LocalNetworkConnection {

	private final VersionedNetwork master;

	public ServerStandIn(final VersionedNetwork master) {
		this.master = master;
	}

	/**
	 * Answers come back before each call returns, so no commit response is ever pending.
	 */
	@Override
	public ConnectionState getState() {
		return node -> false;
	}

	/**
	 * Null where the version can be applied on the master; otherwise why not: a ValidationMessage
	 * where its do statement is impossible, or how its base conflicts. The base is the client's last
	 * received server version (an undefined version: none) plus its commits in flight.
	 */
	private Object check(final ChainedVersionData version, final RelativeVersionData lastReceivedVersion) {
		final ValidationMessage possible = version.getDoStatement().isPossible(master);
		if (ValidationMessages.isImpossible(possible)) {
			return possible;
		}
		final Addressable node = version.getHook();
		int base = -1;
		if (NxVersionsExt.isUndefinedVersion(lastReceivedVersion.getVersion())) {
			base = 0;
		}
		for (final ChainedVersionData known : allVersions(node)) {
			if (known.getURI().equals(lastReceivedVersion.getVersion().getURI())) {
				base = known.getVersionNumber();
			}
		}
		final int latest = master.getLatestVersionForNode(node).getVersionNumber();
		if (base < 0 || base + lastReceivedVersion.getOffset() > latest) {
			return VersionConflictType.PREDECESSOR_INVALID;
		}
		return base + lastReceivedVersion.getOffset() < latest ? VersionConflictType.NEWER_VERSIONS_ON_SERVER : null;
	}

	private List<ChainedVersionData> allVersions(final Addressable node) {
		return master.pullVersionsForNode(node, Nx.reference(new InitialVersionData(Nx.reference(node))), null);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void commit(final ChainedVersionData version, final RelativeVersionData lastReceivedVersion,
			final CommitCallback callback) {
		final Object problem;
		ChainedVersionData previous = null;
		ChainedVersionData created = null;
		try {
			problem = check(version, lastReceivedVersion);
			if (problem == null) {
				previous = master.getLatestVersionForNode(version.getHook());
				created = (ChainedVersionData) master.processStatement((AbstractNetworkStatement) version.getDoStatement());
			}
		} catch (final RuntimeException e) {
			callback.onFailure(e);
			return;
		}
		if (problem instanceof ValidationMessage) {
			callback.onImpossible(version, (ValidationMessage) problem);
		} else if (problem == VersionConflictType.PREDECESSOR_INVALID) {
			callback.onPredecessorInvalid();
		} else if (problem == VersionConflictType.NEWER_VERSIONS_ON_SERVER) {
			callback.onFirstPullVersionsFromServer();
		} else {
			callback.onSuccess(Nx.reference(created), created.getVersionNumber(), Nx.reference(previous));
		}
	}

	@Override
	public void validate(final List<ValidationStep> steps, final ValidateCallback callback) {
		boolean allValid = true;
		for (int i = 0; i < steps.size(); i++) {
			final Object problem = check(steps.get(i).getVersion(), steps.get(i).getClientsLastReceivedVersionFromServer());
			if (problem instanceof ValidationMessage) {
				callback.onImpossibleStep(i, steps.get(i).getVersion(), (ValidationMessage) problem);
			} else if (problem != null) {
				callback.onOutdatedStep(i, (VersionConflictType) problem);
			}
			allValid = allValid && problem == null;
		}
		if (allValid) {
			callback.onAllValid();
		}
	}

	/**
	 * The versions after the last received one (an initial or unknown version: from the start),
	 * with the versioned trees of the node's children.
	 */
	@Override
	public void pullVersions(final Addressable forNode, final Reference<ChainedVersionData> lastReceivedVersion,
			final PullVersionsCallback callback) {
		final List<ChainedVersionData> versions = master.pullVersionsForNode(forNode, lastReceivedVersion, null);
		if (versions.isEmpty()) {
			callback.onUnchanged();
			return;
		}
		final List<TreeNode<VersionedNode>> children = new ArrayList<TreeNode<VersionedNode>>();
		for (final String child : Nx.getChildrenReferences().ofNode(forNode).in(master)) {
			final Object childNode = Nx.dereference(Nx.reference(child)).in(master);
			if (childNode != null) {
				children.add(InternalSyncUtils.translateTreeIntoVersionedTree(Nx.defineTree().withRoot(childNode).inNetwork(master), master));
			}
		}
		callback.onNewVersions(versions, children);
	}

	@Override
	public void clearVersions(final Addressable forNode, final int noOfVersionsToKeep,
			final ConnectionClearVersionsCallback callback) {
		final List<ChainedVersionData> versions = allVersions(forNode);
		final int dropped = Math.max(0, versions.size() - noOfVersionsToKeep);
		for (int i = 0; i < dropped; i++) {
			master.removeVersion(versions.get(i));
		}
		callback.onSuccess(dropped);
	}

	/**
	 * A node that the master does not define, or holds only as a bare reference, is undefined.
	 */
	@Override
	public <GPType extends Addressable> void resolve(final Reference<GPType> node,
			final VersionedResolveCallback<Addressable> callback) {
		final Object stored = Nx.dereference(node).in(master);
		if (stored == null || NxExt.isReference(stored)) {
			callback.onUndefined(node);
			return;
		}
		callback.onResolve(InternalSyncUtils.translateTreeIntoVersionedTree(Nx.defineTree().withRoot(stored).inNetwork(master), master));
	}
}
