package mx.gwtutils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the maker's GWT utility library: the list and URI helpers the project calls.
 */
public class MxroGWTUtils {

	/**
	 * Returns a reversed copy; the given list is left as it is.
	 */
	public static <T> List<T> flip(final List<T> list) {
		final List<T> flipped = new ArrayList<T>(list);
		Collections.reverse(flipped);
		return flipped;
	}

	/**
	 * Returns the URI unchanged and refuses one that ends with a slash.
	 */
	public static String assertNoSlash(final String uri) {
		Preconditions.checkArgument(!uri.endsWith("/"), "URI must not end with a slash: [" + uri + "]");
		return uri;
	}
}
