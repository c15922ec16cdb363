package delight.concurrency.schedule;

/**
 * Stand-in for the maker's concurrency library: one unit of work in a ThreadSpace.
 */
public interface Step {
	void process();
}
