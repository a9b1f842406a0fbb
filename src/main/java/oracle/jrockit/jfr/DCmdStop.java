package oracle.jrockit.jfr;

final class DCmdStop extends DCmd {
	DCmdStop(JFRImpl jfr) { super(jfr); }

	void execute(String name, long timestamp, boolean keepAll, String path, boolean compress) throws DCmdException {
		Recording r = jfr.find(name);
		jfr.end(r);
		if (path != null) r.write(path, timestamp * 1000000, compress);
		if (!keepAll) jfr.close(r);
		result = "Stopped recording " + r.id + ".";
	}
}
