package nx.core.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's node library: an in-memory list of log entries.
 */
public class Log {

	private final List<String> entries = new ArrayList<String>();

	public synchronized void add(final String entry) {
		entries.add(entry);
	}

	public synchronized void clear() {
		entries.clear();
	}

	public synchronized List<String> getEntries() {
		return new ArrayList<String>(entries);
	}
}
