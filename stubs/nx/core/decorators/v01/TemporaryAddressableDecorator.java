package nx.core.decorators.v01;

import nx.core.Addressable;

/**
 * Stand-in for the maker's node library: a node that stands for no stored node.
 */
public interface TemporaryAddressableDecorator extends Addressable {
}
