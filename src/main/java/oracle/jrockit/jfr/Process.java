package oracle.jrockit.jfr;

final class Process {
	static final Process current = new Process();

	int pid() { return (int) ProcessHandle.current().pid(); }
}
