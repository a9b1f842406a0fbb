package oracle.jrockit.jfr;

import java.io.*;

/** A chunk file: its creator and each recording holding it have a reference; the last deletes it. */
final class RepositoryChunk {
	final File file;
	long end;
	private int references = 1;

	RepositoryChunk(Logger logger, File file) { this.file = file; }

	void finish(long start, long end) throws IOException {
		if (!file.isFile()) throw new FileNotFoundException(file.getPath());
		this.end = end;
	}

	synchronized void use() { references++; }

	synchronized void release() {
		if (--references == 0) file.delete();
	}
}
