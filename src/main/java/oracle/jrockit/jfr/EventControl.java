/*
 * Switches one event type on or off and passes that state, with a period, to a VM when one is
 * given.
 */
package oracle.jrockit.jfr;

public class EventControl {
	public final int id;
	public final String path;
	private final VMJFR vm;
	private volatile boolean enabled;

	public EventControl(int id, String path, VMJFR vm) {
		this.id = id;
		this.path = path;
		this.vm = vm;
	}

	public boolean isEnabled() { return enabled; }

	void set(boolean enabled, long period) {
		this.enabled = enabled;
		// On maps to threshold 0 and off to Long.MAX_VALUE. With a null vm only the flag changes,
		// and getPeriod reports 0.
		if (vm != null) {
			vm.setThreshold(id, enabled ? 0 : Long.MAX_VALUE);
			vm.setPeriod(id, period);
		}
	}

	long getPeriod() { return vm != null ? vm.getPeriod(id) : 0; }
}
