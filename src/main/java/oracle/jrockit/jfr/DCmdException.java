package oracle.jrockit.jfr;

final class DCmdException extends Exception {
	DCmdException(String message) { super(message); }
}
