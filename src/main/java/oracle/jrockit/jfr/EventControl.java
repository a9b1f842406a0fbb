package oracle.jrockit.jfr;

public class EventControl {
	public final int id;
	public final String path;
	private final VMJFR vm;
	private volatile boolean enabled;
	private long period;

	public EventControl(int id, String path) { this(id, path, null); }

	/** A VM event hands its settings on to the VM and reads its period back. */
	EventControl(int id, String path, VMJFR vm) {
		this.id = id;
		this.path = path;
		this.vm = vm;
	}

	public boolean isEnabled() { return enabled; }

	void set(boolean enabled, long period) {
		this.enabled = enabled;
		this.period = period;
		if (vm != null) {
			vm.setThreshold(id, enabled ? 0 : Long.MAX_VALUE);
			vm.setPeriod(id, period);
		}
	}

	long getPeriod() { return vm != null ? vm.getPeriod(id) : period; }
}
