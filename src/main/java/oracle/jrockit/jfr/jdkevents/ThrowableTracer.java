package oracle.jrockit.jfr.jdkevents;

import static org.objectweb.asm.Opcodes.*;

import com.oracle.jrockit.jfr.Producer;

import java.io.IOException;
import java.nio.ByteBuffer;

import oracle.jrockit.jfr.*;

import org.objectweb.asm.*;

/** Writes an event for each constructed throwable and error; the redefined classes call it. */
public final class ThrowableTracer {
	private static JFR jfr;
	private static EventControl throwables, errors;
	private static StringConstantPool threadNames;

	public static byte[] generateThrowableAsm() throws IOException {
		return generate("java/lang/Throwable", "traceThrowable");
	}

	public static byte[] generateErrorAsm() throws IOException {
		return generate("java/lang/Error", "traceError");
	}

	/** The runtime's own class, calling method before each constructor's return. */
	private static byte[] generate(final String type, final String method) throws IOException {
		ClassReader reader = new ClassReader(type);
		ClassWriter writer = new ClassWriter(reader, 0);
		reader.accept(new ClassVisitor(ASM9, writer) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String sign, String[] ex) {
				MethodVisitor mv = super.visitMethod(access, name, desc, sign, ex);
				return !name.equals("<init>") ? mv : new MethodVisitor(ASM9, mv) {
					@Override
					public void visitInsn(int opcode) {
						if (opcode == RETURN) {
							super.visitVarInsn(ALOAD, 0);
							super.visitMethodInsn(INVOKESTATIC, "oracle/jrockit/jfr/jdkevents/ThrowableTracer",
									method, "(L" + type + ";)V", false);
						}
						super.visitInsn(opcode);
					}
				};
			}
		}, 0);
		return writer.toByteArray();
	}

	public static void enable(JFR jfr, Producer producer) {
		EventControl t = new EventControl(1, "java/throwables"), e = new EventControl(2, "java/errors");
		threadNames = new StringConstantPool((JFRImpl) jfr, 1);
		((JFRImpl) jfr).addProducer(new ProducerDescriptor(2, producer, t, e), new EventControl[] {t, e});
		ThrowableTracer.jfr = jfr;
		errors = e;
		throwables = t;
	}

	public static void traceThrowable(Throwable t) {
		write(throwables, t);
	}

	public static void traceError(Error e) {
		write(errors, e);
	}

	/** size, event id, time, thread id, stack trace id, class id, id of the thread's name */
	private static void write(EventControl control, Throwable t) {
		if (control == null || !control.isEnabled()) return;
		ByteBuffer b = jfr.getThreadBuffer(40);
		b.putInt(40).putInt(control.id).putLong(jfr.counterTime()).putInt(jfr.threadID())
				.putLong(jfr.stackTraceID(2)).putLong(jfr.classID(t.getClass()))
				.putInt(threadNames.lookup(Thread.currentThread().getName()));
		jfr.releaseThreadBuffer(b, true);
	}
}
