package oracle.jrockit.jfr;

/** What the four diagnostic commands share: the recorder they run on and their answer. */
abstract class DCmd {
	final JFRImpl jfr;
	String result;

	DCmd(JFRImpl jfr) { this.jfr = jfr; }

	String getResult() { return result; }
}
