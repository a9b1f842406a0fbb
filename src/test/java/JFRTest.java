/*
 * Exercises the recorder two ways. The first test starts the stubs/vm process, types JFR commands
 * into it, and checks the replies and dumped files. The second drives the command methods
 * in-process through reflection and checks which events reach a dump.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import oracle.jrockit.jfr.JFR;
import org.junit.Test;

public class JFRTest {
	static String read(String path) throws Exception {
		// ISO-8859-1 maps every byte to one char, so raw bytes can be searched as text.
		return new String(new FileInputStream(path).readAllBytes(), "ISO-8859-1");
	}

	static void call(String command, Object... args) throws Exception {
		// Invokes every declared method named after the command plus "Recording", such as
		// startRecording.
		for (Method m : JFR.get().getClass().getDeclaredMethods())
			if (m.getName().equals(command + "Recording")) {
				m.setAccessible(true);
				m.invoke(JFR.get(), args);
			}
	}

	static void event(String text) throws Exception {
		// A "lost" event is released without commit, so it must not appear in any dump.
		JFR.get().releaseThreadBuffer(JFR.get().getThreadBuffer(text.length()).put(text.getBytes()), !text.equals("lost"));
	}

	static String id(Class<?> c) throws Exception {
		// This gives the class id's 8 big-endian bytes as text to search for in the dump.
		return new String(ByteBuffer.allocate(8).putLong(JFR.get().classID(c)).array(), "ISO-8859-1");
	}

	@Test
	public void commandsRunTheRecordingsAndTheVmEvents() throws Exception {
		java.lang.Process vm = new ProcessBuilder("stubs/vm").start();
		vm.getOutputStream().write(("JFR.start duration=1 path=target/t\nJFR.start name=a events=vm/ interval=500 path=target/e "
				+ "dumpOnExit=1\nJFR.start events=vm/cpu interval=200 size=1\nJFR.check id=2 verbose=true\nJFR.stop name=3 path=target/s\n"
				+ "JFR.check name=a verbose=true\nJFR.start events=java/\nJFR.dump name=a path=target/gz compress=true\n"
				+ "JFR.stop name=a keepAll=true\nJFR.check verbose=true\nJFR.stop name=x\nJFR.dump name=a\nJFR.start size=-1").getBytes());
		vm.getOutputStream().close();
		// Expects periods 200 and 500 from the two vm/ recordings, recording a stopped with a
		// disabled event, and then the replies for the unknown x, the path-less dump and the
		// negative size.
		assertTrue(new String(vm.getInputStream().readAllBytes()).matches("(?s).*load threshold=0 period=200\n.*load threshold=0 "
				+ "period=500\n.*a stopped\n  vm/gc/collection threshold=9223372036854775807.*x\nJFR.dump needs a path\nnegative.*"));
		// "\37\213" is the gzip magic number. The target/s file is expected empty because
		// recording 3's size limit of 1 trims away every chunk.
		assertTrue(read("target/gz").startsWith("\37\213") && read("target/e").contains("java/errors") && read("target/t").contains("java"));
		assertTrue(read("target/s").isEmpty());
	}

	@Test
	public void eventsAndErrorsReachTheRecording() throws Exception {
		JFR jfr = JFR.get();
		call("start", "r", new String[] {"java/errors"}, false, 0L, 0L, null, false, 0L, 0L);
		event("small");
		// The 70,000-char event and the 99 events near 1,000 bytes test large and repeated
		// buffers.
		event("big" + new String(new char[70000]));
		for (int i = 0; i < 99; i++) event(i + "/" + new String(new char[999]));
		event("lost");
		new AssertionError();
		new IOException();
		call("dump", "r", 0L, "target/r", false);
		String data = read("target/r");
		Thread.sleep(200);
		event("new");
		// Stopping with a timestamp 100 ms ago keeps only chunks ending after it, so "new" stays
		// and "small" does not.
		call("stop", "r", System.currentTimeMillis() - 100, false, "target/r", false);
		String last = read("target/r");
		assertTrue(data.contains("small0/") && data.contains("big\0") && data.contains("98/") && !data.contains("lost"));
		// Only java/errors is enabled, so the AssertionError is recorded and the IOException is
		// not.
		assertTrue(data.contains(id(AssertionError.class)) && !data.contains(id(IOException.class)) && jfr.classID(null) == 0);
		assertTrue(last.contains("new") && !last.contains("small"));
		assertEquals(ProcessHandle.current().pid(), jfr.getpid());
	}
}
