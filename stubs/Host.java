// Stand-in for the VM: starts the recorder, then runs each diagnostic command typed on standard input
// (JFR.start name=a duration=0) through VMJFR's private method, as the VM does.
import java.io.*;
import java.lang.reflect.*;

public class Host {
	public static void main(String[] args) throws Exception {
		Object jfr = Class.forName("oracle.jrockit.jfr.JFR").getMethod("get").invoke(null);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			String[] words = line.trim().split("\\s+");
			for (Method m : jfr.getClass().getDeclaredMethods()) {
				if (!m.getName().equals(words[0].replace("JFR.", "") + "Recording")) continue;
				Parameter[] ps = m.getParameters();
				Object[] a = new Object[ps.length];
				for (int i = 0; i < a.length; i++) {
					Class<?> t = ps[i].getType();
					a[i] = t == boolean.class ? false : t == long.class ? 0L : null;
					for (String w : words)
						if (w.startsWith(ps[i].getName() + "=")) {
							String v = w.substring(w.indexOf('=') + 1);
							a[i] = t == String.class ? v : t == String[].class ? v.split(",")
									: t == boolean.class ? (Object) Boolean.valueOf(v) : (Object) Long.valueOf(v);
						}
				}
				m.setAccessible(true);
				try {
					System.out.println(m.invoke(jfr, a));
				} catch (InvocationTargetException e) {
					System.out.println(e.getCause().getMessage());
				}
			}
		}
	}
}
