/*
 * Base recorder type, held as a lazily built singleton. While it is null, get asks VMJFR.create
 * for an instance and, when one comes back, registers the Java throwables producer on it. After
 * that, the same object is returned.
 */
package oracle.jrockit.jfr;

import com.oracle.jrockit.jfr.Producer;

import java.nio.ByteBuffer;

public abstract class JFR {
	private static JFR jfr;

	public static synchronized JFR get() throws Exception {
		if (jfr == null) {
			jfr = VMJFR.create();
			if (jfr != null) VMJFR.instrument(jfr, new Producer("Java", "Throwables and errors", "jfr:java"));
		}
		return jfr;
	}

	public abstract boolean isNativeImplementation();
	public abstract ByteBuffer getThreadBuffer(int size);
	public abstract void releaseThreadBuffer(ByteBuffer buffer, boolean commit);
	public abstract long classID(Class<?> clz);
	public abstract long counterTime();
	public abstract long nanoToCounter(long nanos);
	public abstract long stackTraceID(int excludeFrames);
	public abstract int threadID();
	public abstract int getpid();
	public abstract JFRStats getJFRStats();
}
