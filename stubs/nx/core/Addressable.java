package nx.core;

/**
 * Stand-in for the maker's node library: anything with a URI.
 */
public interface Addressable {
	String getURI();
}
