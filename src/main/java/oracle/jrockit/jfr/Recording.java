/*
 * Describes one recording's settings and the repository chunks it holds. Chunks are shared through
 * reference counts: a recording takes one per chunk it keeps and releases it when trimming or
 * closing. The chunk file is deleted on the last release. write concatenates the kept chunk files,
 * optionally gzipped.
 */
package oracle.jrockit.jfr;

import java.io.*;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.zip.GZIPOutputStream;

final class Recording {
	int id;
	String name, path;
	String[] events;
	boolean singleProcessOnly, compress, running;
	long interval, dumpOnExit, size;
	private final LinkedList<RepositoryChunk> chunks = new LinkedList<>();

	boolean matches(String event) {
		// A null or empty event list becomes the single prefix "", which every path starts with.
		for (String prefix : events == null || events.length == 0 ? new String[] {""} : events)
			if (event.startsWith(prefix)) return true;
		return false;
	}

	synchronized void add(RepositoryChunk chunk) {
		chunk.use();
		chunks.add(chunk);
	}

	synchronized void trim() {
		long total = 0;
		for (RepositoryChunk c : chunks) total += c.file.length();
		// A size of 0 means no limit. Otherwise the oldest chunks go until the total fits: sizes
		// 3, 4 and 5 against a limit of 8 drop the 3 and the 4, leaving 5.
		while (size > 0 && total > size) {
			total -= chunks.getFirst().file.length();
			chunks.removeFirst().release();
		}
	}

	synchronized void close() {
		for (RepositoryChunk c : chunks) c.release();
		chunks.clear();
	}

	synchronized void write(String path, long since, boolean compress) throws DCmdException {
		try (OutputStream file = new FileOutputStream(path);
			 OutputStream out = compress ? new GZIPOutputStream(file) : file) {
			for (RepositoryChunk c : chunks)
				if (c.end >= since) Files.copy(c.file.toPath(), out);
		} catch (IOException e) {
			throw new DCmdException(e.toString());
		}
	}
}

final class RepositoryChunk {
	final File file;
	long end;
	/**
	 * The creator owns the first reference.
	 */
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

final class Repository {
	private final File path;

	Repository(File parent) throws Exception { path = Files.createTempDirectory(parent.toPath(), "jfr").toFile(); }

	File getPath() { return path; }
}
