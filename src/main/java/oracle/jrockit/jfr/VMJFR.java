/*
 * Connects the flight recorder to a native library. The static block loads the "jfr" library and
 * sizes a header layout by pointer width. The constructor takes options from native code,
 * initializes it with locale, time zone offset and repository path, and registers the built-in VM
 * producer. Each thread writes events into a ThreadBuffer over native memory: getThreadBuffer
 * reserves space and must be paired with releaseThreadBuffer, which either advances the native
 * write position or copies an oversized heap buffer out through write. Constant pools, producer
 * descriptors, recording commands and chunk completion are handed to native methods or DCmd
 * helpers.
 */
package oracle.jrockit.jfr;

import com.oracle.jrockit.jfr.Producer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.TimeZone;

import oracle.jrockit.jfr.jdkevents.ThrowableTracer;

@Deprecated
public final class VMJFR extends JFRImpl {
    /**
     * Pointer width in bytes: 8 on a 64-bit data model, 4 on 32-bit. Every header offset below
     * scales by it, and ThreadBuffer chooses long or int access from it.
     */
    private static final int addressSize;

    private final NativeProducerDescriptor vm;
    private final NativeJFRStats jfrStats;

    VMJFR() throws Exception {
        super(options());
        assert isEnabled();
        // The returned buffer holds the recorder statistics and is read in platform byte order so
        // its fields match the native layout.
        ByteBuffer buffer = init(Locale.getDefault().toString(),
                                 TimeZone.getDefault().getRawOffset(),
                                 getRepository().getPath().getPath());
        jfrStats = new NativeJFRStats(buffer.order(ByteOrder.nativeOrder()));
        // The VM producer uses id 1 and is registered here directly, which is why add and remove
        // skip it.
        vm = new NativeProducerDescriptor(1, this);
        addProducer(vm, vm.controls());

        logger.trace("VMJFR created.");
    }

    private static native boolean isEnabled();

    private static native Options options();

    private native ByteBuffer init(String locale, int tzoffset, String repository);

    /**
     * Views one native thread buffer as a header at fixed offsets (START, POS, END, USED) followed
     * by the event data area. ensure must run before finish, and finish clears the USED flag that
     * ensure sets.
     */
    private final class ThreadBuffer {
        private final ByteBuffer base;
        private final ByteBuffer buffer;

        public ThreadBuffer(ByteBuffer buffer) {
            // base and the incoming buffer are the same object. base is only read by absolute
            // index, so moving the position to DATA for slicing does not disturb it, and index 0
            // of the slice is the first data byte.
            base = buffer.order(ByteOrder.nativeOrder());
            buffer.position(DATA);
            this.buffer = buffer.slice();
        }

        public void acquire() {
            // The USED byte marks the buffer as being written by Java code between ensure and
            // finish.
            base.put(USED, (byte) 1);
        }

        public void release() {
            base.put(USED, (byte) 0);
        }

        public void finish(ByteBuffer buffer, boolean commit) {
            // A buffer other than the slice came from the oversized path in ensure, which never
            // acquired, so it is only copied out. flip makes limit equal to the bytes written.
            if (buffer != this.buffer && commit) {
                // buffer needs to be flushed
                buffer.flip();
                write(buffer.array(), buffer.arrayOffset(), buffer.limit());
            }
            else {
                if (commit) {
                    // buffer is the right one, update top
                    int position = this.buffer.position();
                    if (addressSize == 8) {
                        long start = base.getLong(START);
                        base.putLong(POS, start + position);
                    }
                    if (addressSize == 4) {
                        int start = base.getInt(START);
                        base.putInt(POS, start + position);
                    }
                }
                release();
            }
        }

        public ByteBuffer ensure(int size) {
            assert size != 0;
            // An event larger than the whole data area gets a heap buffer with 512 spare bytes
            // instead. finish later copies it out through write.
            if (buffer.capacity() < size) {
                return ByteBuffer.allocate(size + 512);
            }
            // Retries until the native buffer has room. When END minus POS is too small, the flag
            // is cleared, the buffer is flushed natively and the header is read again.
            while (true) {
                acquire();
                if (addressSize == 8) {
                    long end = base.getLong(END);
                    long pos = base.getLong(POS);
                    if (end - pos < size) {
                        release();
                        flush();
                    }
                    else {
                        // The slice is positioned at the current write offset. For example, START
                        // 1000, POS 1100 and END 2000 with size 200 leave 900 bytes free, so the
                        // slice is returned at position 100, still marked USED.
                        int offset = (int)(pos - base.getLong(START));
                        buffer.position(offset);
                        return buffer;
                    }
                }
                if (addressSize == 4) {
                    int end = base.getInt(END);
                    int pos = base.getInt(POS);
                    if (end - pos < size) {
                        release();
                        flush();
                    }
                    else {
                        int offset = pos - base.getInt(START);
                        buffer.position(offset);
                        return buffer;
                    }
                }
            }
        }
    }

    /**
     * Each thread lazily gets its own native buffer on its first getThreadBuffer or
     * releaseThreadBuffer call.
     */
    private final ThreadLocal<ThreadBuffer> bufferLocal = new ThreadLocal<ThreadBuffer>() {
        @Override
        protected ThreadBuffer initialValue() {
            return new ThreadBuffer(buffer());
        }
    };

    @Override
    public boolean isNativeImplementation() {
        return true;
    }

    @Override
    public ByteBuffer getThreadBuffer(int size) {
        return bufferLocal.get().ensure(size);
    }

    @Override
    public void releaseThreadBuffer(ByteBuffer buffer, boolean commit) {
        bufferLocal.get().finish(buffer, commit);
    }

    private native void addConstPool(ByteBuffer data, int index, boolean emptyOnRotation);

    private native void removeConstPool(int index);

    private native boolean storeConstPool(int index);

    @Override
    protected void addConstpool(StringConstantPool pool) {
        addConstPool(pool.getConstantData(), pool.getConstantIndex(), pool.emptyOnRotation());
    }

    @Override
    protected void removeConstpool(StringConstantPool pool) {
        removeConstPool(pool.getConstantIndex());
    }

    @Override
    protected boolean storeConstpool(StringConstantPool pool) {
        return storeConstPool(pool.getConstantIndex());
    }

    @Override
    public long classID(Class<?> clz) {
        // A null class maps to id 0 without a native call.
        if (clz == null) {
            return 0;
        }
        return classID0(clz);
    }

    private native long classID0(Class<?> clz);

    @Override
    public long counterTime() {
        return Timing.counterTime();
    }

    @Override
    public long nanoToCounter(long nanos) {
        return Timing.nanoToCounter(nanos);
    }

    @Override
    public native long stackTraceID(int excludeFrames);

    @Override
    public native int threadID();

    @Override
    public int getpid() {
        return Process.current.pid();
    }

    @Override
    public JFRStats getJFRStats() {
        return jfrStats;
    }

    @Override
    protected native void rotate();

    @Override
    protected native void shutdown();

    @Override
    protected native void start(boolean fromJCmd);

    @Override
    protected native void stop();

    private native ByteBuffer buffer();

    private native void flush();

    private native void write(byte[] buffer, int offset, int length);

    private native void add(int id, byte[] buffer, int offset, int length);

    private native void remove(int id);

    native void setThreshold(int id, long threshold);

    native void setPeriod(int id, long period);

    native long getPeriod(int id);

    native int descriptors(int max, ByteBuffer[] descriptors);

    @Override
    protected void add(ProducerDescriptor descriptor) {
        if (descriptor == vm) {
            // vmproducer statically added in constructor
            return;
        }
        final ByteBuffer binaryDescriptor = descriptor.getBinaryDescriptor();
        // The length passed is the buffer capacity, so the whole backing region from arrayOffset
        // is registered regardless of position or limit.
        add(descriptor.getId(), binaryDescriptor.array(), binaryDescriptor.arrayOffset(), binaryDescriptor.capacity());
    }

    @Override
    protected void remove(ProducerDescriptor descriptor) {
        if (descriptor == vm) {
            return;
        }
        remove(descriptor.getId());
    }

    private void finishChunk(String path, long startNanos, long endNanos, boolean emptyChunk) {
        // Wraps a finished native chunk file. If finishing or adding it fails, the exception is
        // only logged.
        RepositoryChunk chunk = new RepositoryChunk(logger, new File(path));
        try {
            chunk.finish(startNanos, endNanos);
            addChunk(chunk);
        } catch (Exception e) {
            // ignore
            logger.warn("VMJFR.finishChunk ignored an exception", e);
        } finally {
            // The finally block always releases the chunk and calls chunkDone, whether or not the
            // chunk was added.
            chunk.release();
            chunk = null;
            chunkDone();
        }
    }

    /**
     * Dump a currently on-going recording to a file.
     *
     * @param name the name or ID of the recording.
     * @throws DCmdException
     */
    private String dumpRecording(String name, long timespan, String path,
                               boolean compress) throws DCmdException {
        // Each recording command builds a DCmd helper bound to this recorder, runs it and returns
        // its text result. A DCmdException reaches the caller.
        DCmdDump dump = new DCmdDump(this);
        dump.execute(name, timespan, path, compress);
        return dump.getResult();
    }

    private String stopRecording(String name, long timestamp,
                                 boolean keepAll, String path, boolean compress) throws DCmdException {
        DCmdStop stop = new DCmdStop(this);
        stop.execute(name, timestamp, keepAll, path, compress);
        return stop.getResult();
    }

    private String startRecording(String name,
                                String[] events, boolean singleProcessOnly,
                                long duration, long interval,
                                String path, boolean compress,
                                long dumpOnExit, long size) throws DCmdException {
        DCmdStart start = new DCmdStart(this);
        start.execute(name, events, singleProcessOnly, duration, interval, path, compress, dumpOnExit, size);
        return start.getResult();
    }

    /**
     * Create a textual summary of the recording.
     *
     * @param name the name or the ID of the recording.
     * @param verbose if the output should include list of all events defined for the recording.
     * @throws DCmdException
     */
    private String checkRecording(String name, long id,
                                boolean verbose) throws DCmdException {
        DCmdCheck check = new DCmdCheck(this);
        check.execute(name, id, verbose);
        return check.getResult();
    }

    static JFR create() throws Exception {
        // Returns null instead of an instance when the native recorder is not enabled.
        if (isEnabled()) {
            return new VMJFR();
        }
        return null;
    }

    private static native boolean redefineClass0(Class<?> clz, byte[] clinit);

    static void instrument(JFR jfr, Producer instrumentProducers) throws Exception {
        final byte[] clinitThrowable = ThrowableTracer.generateThrowableAsm();
        final byte[] clinitError = ThrowableTracer.generateErrorAsm();
        // redefine Throwable and Error to call ThrowableTracer
        if (!redefineClass0(Throwable.class, clinitThrowable)) {
            throw new Exception("Could not instrument Throwable!");
        }
        // Error is redefined only after Throwable succeeds, and either failure aborts with an
        // exception before tracing is enabled.
        if (!redefineClass0(Error.class, clinitError)) {
            throw new Exception("Could not instrument Error!");
        }
        // The tracer is enabled only after both classes are redefined.
        ThrowableTracer.enable(jfr, instrumentProducers);
    }

    static {
        System.loadLibrary("jfr");
        // A data model of "64" gives 8 and "32" gives 4. This block must stay above the offset
        // constants, because static initializers run in textual order and the offsets would
        // otherwise be computed with addressSize 0.
        addressSize = Integer.parseInt(System.getProperty("sun.arch.data.model")) / 8;
    }

    /**
     * Header offsets in multiples of the pointer width. With 8-byte pointers NEXT is 8, START 16,
     * TOP 24, POS 32, END 40 and USED 48.
     */
    static final int PREV = 0;
    static final int NEXT =     1 * addressSize;
    static final int START =    2 * addressSize;
    static final int TOP =      3 * addressSize;
    static final int POS =      4 * addressSize;
    static final int END =      5 * addressSize;
    static final int USED =     6 * addressSize;
    static final int RESERVED = USED + 4;
    /**
     * USED and RESERVED take 4 bytes each, so data starts at 56 with 8-byte pointers and at 32
     * with 4-byte pointers.
     */
    static final int DATA =     RESERVED + 4;
}
