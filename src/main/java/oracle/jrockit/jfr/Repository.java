package oracle.jrockit.jfr;

import java.io.File;
import java.nio.file.Files;

final class Repository {
	private final File path;

	Repository(File parent) throws Exception { path = Files.createTempDirectory(parent.toPath(), "jfr").toFile(); }

	File getPath() { return path; }
}
