/*
 * Uses ASM to rewrite the constructors of Throwable and Error so each RETURN first passes this to
 * traceThrowable or traceError. enable keeps the JFR, creates a thread-name pool at index 1, and
 * registers producer 2 with the throwables and errors controls. Each traced construction whose
 * control is on writes one fixed-size record into the calling thread's buffer.
 */
package oracle.jrockit.jfr.jdkevents;

import static org.objectweb.asm.Opcodes.*;

import com.oracle.jrockit.jfr.Producer;

import oracle.jrockit.jfr.*;

import org.objectweb.asm.*;

public final class ThrowableTracer {
	private static final EventControl throwables = new EventControl(1, "java/throwables", null);
	private static final EventControl errors = new EventControl(2, "java/errors", null);
	private static JFR jfr;
	private static StringConstantPool threadNames;

	public static byte[] generateThrowableAsm() throws Exception { return generate("java/lang/Throwable", "traceThrowable"); }

	public static byte[] generateErrorAsm() throws Exception { return generate("java/lang/Error", "traceError"); }

	private static byte[] generate(final String type, final String method) throws Exception {
		ClassReader reader = new ClassReader(type);
		ClassWriter writer = new ClassWriter(reader, 0);
		reader.accept(new ClassVisitor(ASM9, writer) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String sign, String[] ex) {
				MethodVisitor mv = super.visitMethod(access, name, desc, sign, ex);
				// Only constructors are changed. The injected ALOAD 0 and INVOKESTATIC go before
				// each plain RETURN, so the call sees a fully built object.
				return !name.equals("<init>") ? mv : new MethodVisitor(ASM9, mv) {
					@Override
					public void visitInsn(int opcode) {
						if (opcode == RETURN) {
							visitVarInsn(ALOAD, 0);
							visitMethodInsn(INVOKESTATIC, "oracle/jrockit/jfr/jdkevents/ThrowableTracer", method, "(L" + type + ";)V", false);
						}
						super.visitInsn(opcode);
					}
				};
			}
		}, 0);
		return writer.toByteArray();
	}

	public static void enable(JFR jfr, Producer producer) {
		ThrowableTracer.jfr = jfr;
		threadNames = new StringConstantPool((JFRImpl) jfr, 1);
		// These controls have no vm, so enabling them only sets the flag that write checks.
		EventControl[] controls = {throwables, errors};
		((JFRImpl) jfr).addProducer(new ProducerDescriptor(2, producer, controls), controls);
	}

	public static void traceThrowable(Throwable t) { write(throwables, t); }

	public static void traceError(Error e) { write(errors, e); }

	private static void write(EventControl event, Throwable t) {
		if (!event.isEnabled()) return;
		int name = threadNames.lookup(Thread.currentThread().getName());
		// The record is 40 bytes: size 4, event id 4, time 8, thread id 4, stack trace id 8, class
		// id 8 and thread-name id 4.
		jfr.releaseThreadBuffer(jfr.getThreadBuffer(40).putInt(40).putInt(event.id).putLong(jfr.counterTime())
				.putInt(jfr.threadID()).putLong(jfr.stackTraceID(2)).putLong(jfr.classID(t.getClass())).putInt(name), true);
	}
}
