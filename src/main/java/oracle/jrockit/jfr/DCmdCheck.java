package oracle.jrockit.jfr;

import java.util.Collections;

final class DCmdCheck extends DCmd {
	DCmdCheck(JFRImpl jfr) { super(jfr); }

	void execute(String name, long id, boolean verbose) throws DCmdException {
		String s = "";
		synchronized (jfr) {
			for (Recording r : name == null && id == 0 ? jfr.recordings
					: Collections.singletonList(jfr.find(name != null ? name : "" + id))) {
				s += "\nRecording " + r.id + ": name=" + r.name + (r.running ? " running" : " stopped");
				for (EventControl c : jfr.controls)
					if (verbose && r.matches(c.path))
						s += "\n  " + c.path + " threshold=" + (c.isEnabled() ? 0 : Long.MAX_VALUE) + " period=" + c.getPeriod();
			}
		}
		result = s.isEmpty() ? "No recordings." : s.substring(1);
	}
}
