// Stand-in for the VM: starts the recorder and runs the commands typed on standard input.
import java.lang.reflect.*;
import java.util.Scanner;

public class Host {
	public static void main(String[] args) throws Exception {
		Object jfr = Class.forName("oracle.jrockit.jfr.JFR").getMethod("get").invoke(null);
		for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) {
			String line = " " + in.nextLine().trim() + " ";
			for (Method m : jfr.getClass().getDeclaredMethods()) {
				if (!m.getName().endsWith("Recording") || !line.startsWith(" JFR." + m.getName().replace("Recording", " "))) continue;
				Parameter[] ps = m.getParameters();
				Object[] a = new Object[ps.length];
				for (int i = 0; i < a.length; i++) {
					Class<?> t = ps[i].getType();
					String v = line.replaceFirst(".* " + ps[i].getName() + "=(\\S+) .*|.*", "$1");
					a[i] = t == long.class ? Long.valueOf(v.isEmpty() ? "0" : v) : t == boolean.class ? Boolean.valueOf(v)
							: v.isEmpty() ? null : t == String.class ? v : v.split(",");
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
