/*
 * Defines a no-argument constructor and an onModuleLoad method, both with empty bodies.
 */
package nx.sync.internal;

public class DummyEntryPoint {

	public DummyEntryPoint() {

	}

	public void onModuleLoad() {

	}
}
