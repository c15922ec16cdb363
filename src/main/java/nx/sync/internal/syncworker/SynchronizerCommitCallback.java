/*
 * Callback contract for the outcome of one commit. Success carries the applied and committed
 * versions, a sequence number and the node; the other methods report an undo-and-pull, an
 * impossible predecessor, a failure, impossibility with its validation message, or missing
 * authorization.
 */
package nx.sync.internal.syncworker;

import nx.core.nodes.v01.Reference;
import nx.persistence.validationmessages.ValidationMessage;
import nx.sync.InvalidAuthorizationCause;
import nx.versions.nodes.ChainedVersion;
import nx.versions.nodes.v01.ChainedVersionData;

public interface SynchronizerCommitCallback {
    void onSuccess(ChainedVersionData appliedVersion,
                   Reference<ChainedVersionData> committedVersion, int sequence,
                   Reference<ChainedVersionData> node);

    void onUndoAndPullVersion(ChainedVersion version);

    void onPredecessorImpossible(ChainedVersion version);

    void onFailure(Throwable t);

    void onImpossible(ChainedVersionData appliedVersion, ValidationMessage validationMessage);

    void onUnauthorized(InvalidAuthorizationCause cause, String message);
}
