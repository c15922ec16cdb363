/*
 * Wraps a SynchronizedNetwork and loads nodes on demand. Before a translatable statement is
 * forwarded, its hook node is synchronized through the wrapped network if that network lacks the
 * node or holds only a reference to it. The statement is then forwarded whether or not the sync
 * has reported back. Whether the node is present by then depends on when the wrapped synchronize
 * calls its callback. All other calls pass straight through.
 */
package nx.sync.internal.networks;

import java.util.List;

import nx.core.Addressable;
import nx.core.Network;
import nx.core.Nx;
import nx.core.domain.Version;
import nx.core.grammars.network.AbstractNetworkStatement;
import nx.core.nodes.v01.Reference;
import nx.core.statements.IsModifiying;
import nx.core.statements.IsRetrieving;
import nx.persistence.ModifyingStatement;
import nx.persistence.NxPersistenceExt;
import nx.persistence.RetrievingStatement;
import nx.persistence.validationmessages.ValidationMessage;
import nx.sync.InvalidAuthorizationCause;
import nx.sync.SyncManager;
import nx.sync.SynchronizedNetwork;
import nx.sync.grammars.CommittedCallback;
import nx.sync.grammars.SynchronizationResult;
import nx.sync.grammars.WhenSynchronized;
import nx.versions.nodes.ChainedVersion;
import nx.versions.nodes.v01.ChainedVersionData;

@Deprecated
public class InternalAutoLoadNetwork implements SynchronizedNetwork {
	
	/**
	 * Wrapped network; it answers the definedness tests, performs the syncs and receives every
	 * forwarded call.
	 */
	private final SynchronizedNetwork decorated;
	
	private final void assureLoaded(final Addressable node) {
		// The sync condition is the inverse of the local test in AssureLoadedNetwork: a node that
		// is missing, or present only as a reference, is fetched.
		if (!Nx.test().ifNode(node).isDefined().in(decorated)
				|| Nx.test().ifNodeId(node.getURI()).isDefinedAsReference().in(decorated)) {
			// The callback's results only raise errors or are ignored, because the statement is
			// forwarded right after this call returns.
			decorated.synchronize(Nx.reference(node), new WhenSynchronized() {
				
				@Override
				public void thenDo(Object node, SynchronizationResult result) {
					/* nothing to do; processing continues on the decorated network */
				}
				
				@Override
				public void onFailure(Throwable t) {
					// The failure is rethrown inside the callback, so it surfaces on whatever
					// thread the wrapped network uses to report it.
					throw new RuntimeException(t);
				}

				@Override
				public void onUnauthorized(InvalidAuthorizationCause cause, String message) {
					// Only the message is kept; the authorization cause is dropped.
					throw new RuntimeException(message);
				}

				@Override
				public void onUndefined(Reference<?> node) {
				}

			});
		}
	}
	
	private final <GPResult, GPNetwork extends Network> void assureLoaded(
			final AbstractNetworkStatement<GPResult, GPNetwork> statement) {
		// Statements that cannot be translated are forwarded without any sync.
		if (NxPersistenceExt.isTranslatable(statement)) {
			if (statement instanceof IsModifiying) {
				final ModifyingStatement modifiyingStatement = NxPersistenceExt
						.translateIntoModifiyingStatement(statement, this);
				assureLoaded(modifiyingStatement.getHook());
			}
			// A statement that is both modifying and retrieving can trigger a sync for each
			// translation's hook.
			if (statement instanceof IsRetrieving) {
				final RetrievingStatement<GPResult> retrievingStatement = NxPersistenceExt
						.translateIntoRetrievingStatement(statement, this);
				assureLoaded(retrievingStatement.getHook());
			}
		}
	}
	
	@Override
	public <GPResult extends Version<?>, GPNetwork extends Network> void processStatement(
			final AbstractNetworkStatement<GPResult, GPNetwork> statement, CommittedCallback callback) {
		assureLoaded(statement);
		decorated.processStatement(statement, callback);
	}

	@Override
	public <GPResult, GPNetwork extends Network> GPResult processStatement(
			final AbstractNetworkStatement<GPResult, GPNetwork> statement) {
		assureLoaded(statement);
		return decorated.processStatement(statement);
	}

	@Override
	public boolean removeVersion(final Version<?> version) {
		return decorated.removeVersion(version);
	}

	@Override
	public List<ChainedVersionData> pullVersionsForNode(final Addressable forNode, final Reference<?> fromVersion, final Reference<?> toVersion) {
		return decorated.pullVersionsForNode(forNode, fromVersion, toVersion);
	}

	@Override
	public List<ChainedVersionData> pullVersionsForNode(Addressable forNode, ChainedVersionData fromVersion,
			ChainedVersionData toVersion) {
		return decorated.pullVersionsForNode(forNode, fromVersion, toVersion);
	}
	
	@Override
	public ChainedVersionData getLatestVersionForNode(final Addressable node) {
		return decorated.getLatestVersionForNode(node);
	}

	@Override
	public boolean hasVersions(final Addressable node) {
		return decorated.hasVersions(node);
	}
	
	@Override
	public ValidationMessage undoVersion(Version<?> versionParam) {
		return decorated.undoVersion(versionParam);
	}

	@Override
	public ValidationMessage undoPossible(Version<?> versionParam) {
		return decorated.undoPossible(versionParam);
	}
	
	@Override
	public void appendVersion(Addressable node, ChainedVersion version) {
		decorated.appendVersion(node, version);
	}
	
	@Override
	public void synchronize(Reference<?> node, WhenSynchronized callback) {
		// Explicit syncs pass straight through; the load check applies only to processStatement.
		decorated.synchronize(node, callback);
	}
	
	@Override
	public SyncManager getSyncManager() {
		return decorated.getSyncManager();
	}
	
	public InternalAutoLoadNetwork(SynchronizedNetwork decorated) {
		this.decorated = decorated;
	}
	
}
