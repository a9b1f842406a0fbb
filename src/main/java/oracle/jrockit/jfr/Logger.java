package oracle.jrockit.jfr;

import java.util.logging.Level;

final class Logger {
	private final java.util.logging.Logger log = java.util.logging.Logger.getLogger("oracle.jrockit.jfr");

	void trace(String message) { log.fine(message); }

	void warn(String message, Throwable t) { log.log(Level.WARNING, message, t); }
}
