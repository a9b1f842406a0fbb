import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;
import oracle.jrockit.jfr.JFR;
import org.junit.Test;

public class JFRTest {
	static String read(InputStream in) throws Exception {
		return new String(in.readAllBytes(), "ISO-8859-1");
	}

	static String vm(String commands) throws Exception {
		java.lang.Process p = new ProcessBuilder("stubs/vm").start();
		p.getOutputStream().write(commands.replace(';', '\n').getBytes());
		p.getOutputStream().close();
		return read(p.getInputStream());
	}

	/** Runs a command's method in this VM, as the VM does; returns the file it wrote. */
	static String call(String command, Object... args) throws Exception {
		for (Method m : JFR.get().getClass().getDeclaredMethods())
			if (m.getName().equals(command + "Recording")) {
				m.setAccessible(true);
				m.invoke(JFR.get(), args);
			}
		return command == "dump" ? read(new FileInputStream("target/r")) : null;
	}

	static void event(String text) throws Exception {
		JFR.get().releaseThreadBuffer(JFR.get().getThreadBuffer(text.length()).put(text.getBytes()), text != "lost");
	}

	static String id(Class<?> c) throws Exception {
		return new String(ByteBuffer.allocate(8).putLong(JFR.get().classID(c)).array(), "ISO-8859-1");
	}

	@Test
	public void commandsRunTheRecordingsAndTheVmEvents() throws Exception {
		String out = vm("JFR.start name=a events=vm/ interval=500 path=target/e dumpOnExit=1;JFR.start events=vm/cpu interval=200 size=1;"
				+ "JFR.check id=1 verbose=true;JFR.stop name=2 path=target/z;JFR.check name=a verbose=true;JFR.start events=java/;"
				+ "JFR.dump name=a path=target/d compress=true;JFR.stop name=a keepAll=true;JFR.check verbose=true;JFR.stop name=x;"
				+ "JFR.dump name=a;JFR.start size=-1");
		assertTrue(out, out.matches("(?s).*load threshold=0 period=200\n.*load threshold=0 period=500\n.*a stopped\n  vm/gc/collection "
				+ "threshold=9223372036854775807.*Recording3 running\n  java/throwables.*x\nJFR.dump needs a path\nnegative.*"));
		String d = read(new GZIPInputStream(new FileInputStream("target/d")));
		assertTrue(d.contains("java/errors") && read(new FileInputStream("target/e")).startsWith(d) && new File("target/z").length() == 0);
	}

	static class Marker extends Error {
	}

	@Test
	public void eventsErrorsAndTimesReachTheRecordings() throws Exception {
		JFR jfr = JFR.get();
		long chunks = jfr.getJFRStats().getChunksWritten(), bytes = jfr.getJFRStats().getBytesWritten();
		call("start", "r", new String[] {"java/errors"}, false, 0L, 0L, null, false, 0L, 0L);
		call("start", "t", new String[] {"x"}, false, 100L, 0L, "target/t", false, 0L, 0L);
		event("small");
		event("big" + new String(new char[70000]));
		for (int i = 0; i < 99; i++) event(i + "/" + new String(new char[999]));
		event("lost");
		new Marker();
		new IOException();
		Thread.sleep(300);
		event("new");
		String all = call("dump", "r", 0L, "target/r", false), last = call("dump", "r", 100L, "target/r", false);
		assertTrue(all.contains("small0/") && all.contains("big\0") && all.contains("98/") && !all.contains("lost"));
		assertTrue(all.contains(id(Marker.class)) && !all.contains(id(IOException.class)) && jfr.classID(null) == 0);
		assertTrue(last.contains("new") && !last.contains("small") && !read(new FileInputStream("target/t")).contains("new"));
		assertTrue(jfr.getJFRStats().getChunksWritten() == chunks + 3 && jfr.getJFRStats().getBytesWritten() > bytes + 150000);
		assertTrue(jfr.stackTraceID(0) != jfr.stackTraceID(0) && jfr.threadID() > 0 && jfr.getpid() == ProcessHandle.current().pid());
		call("stop", "r", 0L, false, null, false);
		call("stop", "t", 0L, false, null, false);
	}
}
