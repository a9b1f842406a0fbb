package oracle.jrockit.jfr;

import java.io.File;

/** Made by the VM's native side: the folder the repository goes under. */
final class Options {
	File repository() { return new File(System.getProperty("java.io.tmpdir")); }
}
