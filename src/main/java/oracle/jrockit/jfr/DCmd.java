/*
 * Implements the JFR.start, JFR.stop, JFR.dump and JFR.check commands over one shared JFRImpl.
 * Each command finds or creates a Recording, moves it through begin, end, rotate or close, and
 * leaves a one-line reply in result. Bad input surfaces as a DCmdException carrying the reply
 * text.
 */
package oracle.jrockit.jfr;

import java.util.*;

abstract class DCmd {
	final JFRImpl jfr;
	String result;

	DCmd(JFRImpl jfr) { this.jfr = jfr; }

	String getResult() { return result; }
}

final class DCmdStart extends DCmd {
	DCmdStart(JFRImpl jfr) { super(jfr); }

	void execute(String name, String[] events, boolean singleProcessOnly, long duration, long interval,
				 String path, boolean compress, long dumpOnExit, long size) throws DCmdException {
		if (duration < 0 || interval < 0 || size < 0)
			throw new DCmdException("negative duration, interval or size");
		final Recording r = new Recording();
		r.name = name;
		r.events = events;
		r.singleProcessOnly = singleProcessOnly;
		r.interval = interval;
		r.path = path;
		r.compress = compress;
		r.dumpOnExit = dumpOnExit;
		r.size = size;
		jfr.begin(r);
		// A positive duration in milliseconds arms a daemon timer that ends the recording and
		// saves it to path. Because end returns false on a stopped recording, stopping it by hand
		// first means nothing is saved.
		if (duration > 0)
			new Timer(true).schedule(new TimerTask() {
				@Override
				public void run() {
					if (jfr.end(r) && r.path != null) jfr.save(r, r.path);
				}
			}, duration);
		result = "Started recording " + r.id + ".";
	}
}

final class DCmdStop extends DCmd {
	DCmdStop(JFRImpl jfr) { super(jfr); }

	void execute(String name, long timestamp, boolean keepAll, String path, boolean compress) throws DCmdException {
		Recording r = jfr.find(name);
		jfr.end(r);
		// The millisecond timestamp is scaled by 1,000,000 before write compares it with each
		// chunk's end, so 5 becomes 5,000,000.
		if (path != null) r.write(path, timestamp * 1000000, compress);
		if (!keepAll) jfr.close(r);
		result = "Stopped recording " + r.id + ".";
	}
}

final class DCmdDump extends DCmd {
	DCmdDump(JFRImpl jfr) { super(jfr); }

	void execute(String name, long timespan, String path, boolean compress) throws DCmdException {
		Recording r = jfr.find(name);
		if (path == null) throw new DCmdException("JFR.dump needs a path");
		synchronized (jfr) {
			// Rotating a running recording first hands it the chunk in progress, so the dump
			// reaches up to now.
			if (r.running) jfr.rotate();
		}
		r.write(path, timespan > 0 ? (System.currentTimeMillis() - timespan) * 1000000 : 0, compress);
		result = "Dumped recording " + r.id + " to " + path + ".";
	}
}

final class DCmdCheck extends DCmd {
	DCmdCheck(JFRImpl jfr) { super(jfr); }

	void execute(String name, long id, boolean verbose) throws DCmdException {
		String s = "";
		synchronized (jfr) {
			// With neither a name nor an id, every recording is listed. Otherwise the name, or
			// else the id as text, goes to find, which throws if nothing matches.
			for (Recording r : name == null && id == 0 ? jfr.recordings : Arrays.asList(jfr.find(name != null ? name : "" + id))) {
				s += "\nRecording " + r.id + ": name=" + r.name + (r.running ? " running" : " stopped");
				for (EventControl c : jfr.controls)
					if (verbose && r.matches(c.path))
						s += "\n  " + c.path + " threshold=" + (c.isEnabled() ? 0 : Long.MAX_VALUE) + " period=" + c.getPeriod();
			}
		}
		result = s.isEmpty() ? "No recordings." : s.substring(1);
	}
}

final class DCmdException extends Exception {
	DCmdException(String message) { super(message); }
}
