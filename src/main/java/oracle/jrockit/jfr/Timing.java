package oracle.jrockit.jfr;

/** The counter counts nanoseconds. */
final class Timing {
	static long counterTime() { return System.nanoTime(); }

	static long nanoToCounter(long nanos) { return nanos; }
}
