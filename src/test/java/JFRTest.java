import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import oracle.jrockit.jfr.JFR;
import org.junit.Test;

public class JFRTest {
	static String call(String method, Object... args) throws Throwable {
		for (Method m : JFR.get().getClass().getDeclaredMethods())
			if (m.getName().equals(method + "Recording")) {
				m.setAccessible(true);
				try {
					return (String) m.invoke(JFR.get(), args);
				} catch (InvocationTargetException e) {
					return e.getCause().getMessage();
				}
			}
		throw new AssertionError(method);
	}

	static String start(String name, String events, long interval, long size) throws Throwable {
		return call("start", name, events == null ? null : events.split(","), false, 0L, interval, null, false, 0L, size);
	}

	static String check(String name) throws Throwable {
		return call("check", name, 0L, true);
	}

	static String dump(String name, long timespan, boolean compress) throws Throwable {
		File f = File.createTempFile("test", ".jfr");
		call("dump", name, timespan, f.getPath(), compress);
		InputStream in = new FileInputStream(f);
		return new String((compress ? new GZIPInputStream(in) : in).readAllBytes(), "ISO-8859-1");
	}

	static void event(String text, boolean commit) throws Exception {
		ByteBuffer b = JFR.get().getThreadBuffer(text.length());
		b.put(text.getBytes());
		JFR.get().releaseThreadBuffer(b, commit);
	}

	@Test
	public void startRegistersTheProducers() throws Throwable {
		assertSame(JFR.get(), JFR.get());
		start("s", null, 0, 0);
		assertTrue(check("s").matches("(?s)Recording \\d+: name=s running.*vm/gc/collection.*java/errors.*"));
		call("stop", "s", 0L, false, null, false);
	}

	@Test
	public void eventsReachTheRecording() throws Throwable {
		start("w", "x", 0, 0);
		event("small", true);
		char[] big = new char[70000];
		big[0] = 'B';
		event(new String(big), true);
		for (int i = 0; i < 100; i++) event(i + ":" + new String(new char[1000]), true);
		event("lost", false);
		String data = dump("w", 0, true);
		call("stop", "w", 0L, false, null, false);
		assertTrue(data.contains("small") && data.contains("B\0\0") && data.contains("0:") && data.contains("99:"));
		assertFalse(data.contains("lost"));
	}
}
