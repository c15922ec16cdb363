/*
 * Wraps a SynchronizedNetwork and refuses statements whose hook node has not been loaded. A node
 * counts as loaded when the wrapped network defines it as more than a reference, or when its URI
 * has entered a local set. URIs enter that set when they are passed to synchronize or created by a
 * single-result processStatement. Both processStatement variants run the check before forwarding,
 * and every other call passes straight through. The set lives only in this instance, and no code
 * here removes entries from it.
 */
package nx.sync.internal.networks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import nx.sync.SyncManager;
import nx.sync.SynchronizedNetwork;
import nx.sync.grammars.CommittedCallback;
import nx.sync.grammars.WhenSynchronized;
import nx.versions.nodes.ChainedVersion;
import nx.versions.nodes.v01.ChainedVersionData;

public class AssureLoadedNetwork implements SynchronizedNetwork {
	
	/**
	 * Wrapped network; it receives every call and is the one queried when checking whether a node
	 * is defined.
	 */
	private final SynchronizedNetwork decorated;

	/**
	 * URIs accepted even when the wrapped network holds nothing but a reference for them.
	 */
	private final Set<String> loadedNodes;

	/**
	 * Throws an error unless the node is defined locally (not only as a reference)
	 * or has been synchronized or created through this network.
	 * @param node
	 */
	private final void assureLoaded(final Addressable node) {
		// A node stored only as a reference fails the first test, so it passes only if its URI is
		// in loadedNodes; a fully defined node passes without being in the set.
		if ((Nx.test().ifNode(node).isDefined().in(decorated)
				&& !Nx.test().ifNodeId(node.getURI()).isDefinedAsReference().in(decorated))
				|| loadedNodes.contains(node.getURI())) {

		} else {
			throw new IllegalStateException("Node [" + node + "] has not been synchronized with remote partner. "
					+ "The node should be synchronized before it is accessed.");
		}
	}
	
	private final <GPResult, GPNetwork extends Network> void assureLoaded(
			final AbstractNetworkStatement<GPResult, GPNetwork> statement) {
		// Statements that cannot be translated are not checked and are forwarded as they are.
		if (NxPersistenceExt.isTranslatable(statement)) {
			if (statement instanceof IsModifiying) {
				final ModifyingStatement modifiyingStatement = NxPersistenceExt
						.translateIntoModifiyingStatement(statement, this);
				assureLoaded(modifiyingStatement.getHook());
			}
			// A statement that is both modifying and retrieving has its hook checked once for each
			// translation.
			if (statement instanceof IsRetrieving) {
				final RetrievingStatement<GPResult> retrievingStatement = NxPersistenceExt
						.translateIntoRetrievingStatement(statement, this);
				assureLoaded(retrievingStatement.getHook());
			}
		}
	}
	
	@Override
	public <GPResult extends Version<?>, GPNetwork extends Network> void processStatement(
			final AbstractNetworkStatement<GPResult, GPNetwork> statement, final CommittedCallback callback) {
		// Unlike the single-result variant, this path records no new node ids.
		assureLoaded(statement);
		decorated.processStatement(statement, callback);
	}

	@Override
	public <GPResult, GPNetwork extends Network> GPResult processStatement(
			final AbstractNetworkStatement<GPResult, GPNetwork> statement) {
		assureLoaded(statement);
		
		// New node ids are gathered before forwarding, so later statements on nodes created here
		// pass the check without a sync.
		final List<String> toList = new ArrayList<String>(1);
		NxPersistenceExt.addNewNodeIds(toList, statement, decorated);
		for (final String newNode : toList) {
			loadedNodes.add(newNode);
		}

		return decorated.processStatement(statement);
	}

	@Override
	public List<ChainedVersionData> pullVersionsForNode(final Addressable forNode, final Reference<?> fromVersion,
			final Reference<?> toVersion) {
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
	public boolean removeVersion(final Version<?> version) {
		return decorated.removeVersion(version);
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
		// The URI counts as loaded from this point, before the wrapped sync reports any result and
		// whatever that result is.
		loadedNodes.add(node.getURI());
		decorated.synchronize(node, callback);
	}
	
	@Override
	public SyncManager getSyncManager() {
		return decorated.getSyncManager();
	}
	
	public AssureLoadedNetwork(SynchronizedNetwork decorated) {
		this.decorated = decorated;
		loadedNodes = new HashSet<String>();
	}
	
}
