package oracle.jrockit.jfr;

import java.util.TimerTask;

final class DCmdStart extends DCmd {
	DCmdStart(JFRImpl jfr) { super(jfr); }

	void execute(String name, String[] events, boolean singleProcessOnly, long duration, long interval,
				 String path, boolean compress, long dumpOnExit, long size) throws DCmdException {
		if (duration < 0 || interval < 0 || size < 0)
			throw new DCmdException("duration, interval and size must not be negative");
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
		if (duration > 0)
			jfr.timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (jfr.end(r) && r.path != null) jfr.save(r, r.path);
				}
			}, duration);
		result = "Started recording " + r.id + ".";
	}
}
