package delight.concurrency.schedule;

import java.util.LinkedList;
import java.util.List;

/**
 * Stand-in for the maker's concurrency library: runs the added steps one after the other, in the
 * order they were added, when processSteps is called. A step added while steps run is run by the
 * same pass, after the step that is running.
 */
public class ThreadSpace {

	private final List<Step> steps = new LinkedList<Step>();
	private boolean processing = false;

	public void add(final Step step) {
		steps.add(step);
	}

	public void processSteps() {
		if (processing) {
			return;
		}
		processing = true;
		try {
			while (!steps.isEmpty()) {
				steps.remove(0).process();
			}
		} finally {
			processing = false;
		}
	}
}
