/*
 * Keeps the registered producers, event controls, string pools and recordings, and turns the
 * recording lifecycle into calls on abstract native hooks. The first recording to begin starts the
 * native recorder. The last to end stops it, and others in between trigger a rotate. After each
 * begin or end, update recomputes every control. Finished chunks reach all running recordings
 * through addChunk and are size-trimmed by chunkDone. A shutdown hook saves the recordings marked
 * for dump on exit and tears down producers and pools.
 */
package oracle.jrockit.jfr;

import java.util.*;
import java.util.logging.Level;

public abstract class JFRImpl extends JFR {
	protected final Logger logger = new Logger();
	private final Repository repository;
	private final List<ProducerDescriptor> producers = new ArrayList<>();
	final List<EventControl> controls = new ArrayList<>();
	final List<StringConstantPool> pools = new ArrayList<>();
	final List<Recording> recordings = new ArrayList<>();
	private int lastId, running;

	JFRImpl(Options options) throws Exception {
		repository = new Repository(options.repository());
		// The hook runs exit at JVM shutdown, so every JFRImpl registers its own teardown.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				exit();
			}
		});
	}

	Repository getRepository() { return repository; }

	public synchronized void addProducer(ProducerDescriptor descriptor, EventControl[] controls) {
		producers.add(descriptor);
		this.controls.addAll(Arrays.asList(controls));
		add(descriptor);
	}

	synchronized void addChunk(RepositoryChunk chunk) {
		// Each running recording takes its own reference on the chunk, so the file outlives any
		// single recording.
		for (Recording r : recordings)
			if (r.running) r.add(chunk);
	}

	synchronized void chunkDone() {
		for (Recording r : recordings) r.trim();
	}

	synchronized Recording find(String name) throws DCmdException {
		for (Recording r : recordings)
			if (r.name.equals(name) || ("" + r.id).equals(name)) return r;
		throw new DCmdException("Unknown recording: " + name);
	}

	synchronized void begin(Recording r) {
		r.id = ++lastId;
		if (r.name == null) r.name = "Recording" + r.id;
		recordings.add(r);
		// The running count starts the native recorder only when it goes from 0 to 1.
		if (running++ == 0) start(true);
		r.running = true;
		update();
	}

	// Closing the chunk, or rotating it while others run, hands r the data so far.
	synchronized boolean end(Recording r) {
		if (!r.running) return false;
		if (--running == 0) stop();
		else rotate();
		r.running = false;
		update();
		return true;
	}

	synchronized void close(Recording r) {
		recordings.remove(r);
		r.close();
	}

	void save(Recording r, String path) {
		try {
			r.write(path, 0, r.compress);
		} catch (DCmdException e) {
			logger.warn(e.getMessage(), e);
		}
	}

	private void update() {
		for (EventControl c : controls) {
			long period = -1;
			// The smallest positive interval among running recordings that match the event wins.
			// Intervals 500 and 200 give 200, and 0 and 500 give 500. A period left at -1 means no
			// match and disables the event.
			for (Recording r : recordings)
				if (r.running && r.matches(c.path) && (period <= 0 || r.interval > 0 && r.interval < period))
					period = r.interval;
			c.set(period >= 0, Math.max(period, 0));
		}
	}

	/**
	 * This rotates first so recordings hold the last data, then saves each one with a non-zero
	 * dumpOnExit. Without a path, the file is named pid-id.jfr, as in 4711-2.jfr.
	 */
	private synchronized void exit() {
		rotate();
		for (Recording r : recordings)
			if (r.dumpOnExit != 0) save(r, r.path != null ? r.path : getpid() + "-" + r.id + ".jfr");
		for (ProducerDescriptor d : producers) remove(d);
		for (StringConstantPool p : pools) removeConstpool(p);
		shutdown();
	}

	protected abstract void addConstpool(StringConstantPool pool);
	protected abstract void removeConstpool(StringConstantPool pool);
	protected abstract boolean storeConstpool(StringConstantPool pool);
	protected abstract void rotate();
	protected abstract void shutdown();
	protected abstract void start(boolean fromJCmd);
	protected abstract void stop();
	protected abstract void add(ProducerDescriptor descriptor);
	protected abstract void remove(ProducerDescriptor descriptor);
}

final class Options {
	/**
	 * The repository directory is created under java.io.tmpdir.
	 */
	java.io.File repository() { return new java.io.File(System.getProperty("java.io.tmpdir")); }
}

final class Logger {
	private final java.util.logging.Logger log = java.util.logging.Logger.getLogger("oracle.jrockit.jfr");

	void trace(String message) { log.fine(message); }

	void warn(String message, Throwable t) { log.log(Level.WARNING, message, t); }
}

final class Timing {
	/**
	 * The counter is System.nanoTime, so nanoToCounter returns its input unchanged.
	 */
	static long counterTime() { return System.nanoTime(); }

	static long nanoToCounter(long nanos) { return nanos; }
}

final class Process {
	static final Process current = new Process();

	/**
	 * The process id is narrowed to int.
	 */
	int pid() { return (int) ProcessHandle.current().pid(); }
}
