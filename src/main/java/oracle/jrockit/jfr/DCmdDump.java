package oracle.jrockit.jfr;

final class DCmdDump extends DCmd {
	DCmdDump(JFRImpl jfr) { super(jfr); }

	void execute(String name, long timespan, String path, boolean compress) throws DCmdException {
		Recording r = jfr.find(name);
		if (path == null) throw new DCmdException("JFR.dump needs a path");
		if (r.running) jfr.rotate();
		r.write(path, timespan > 0 ? (System.currentTimeMillis() - timespan) * 1000000 : 0, compress);
		result = "Dumped recording " + r.id + " to " + path + ".";
	}
}
