package mx.gwtutils;

/**
 * Stand-in for the maker's GWT utility library: argument and state checks.
 */
public class Preconditions {

	public static void checkArgument(final boolean expression, final String message) {
		if (!expression) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void checkState(final boolean expression) {
		if (!expression) {
			throw new IllegalStateException();
		}
	}

	public static void checkState(final boolean expression, final String template, final Object... args) {
		if (!expression) {
			throw new IllegalStateException(String.format(template, args));
		}
	}
}
