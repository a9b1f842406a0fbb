/* Stand-in for the VM's native recorder: the natives of VMJFR, kept plain. */
#include <jvmti.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/syscall.h>

#define F(t, n) JNIEXPORT t JNICALL Java_oracle_jrockit_jfr_VMJFR_##n(JNIEnv *e, jobject o
#define J(f, ...) (*e)->f(e, __VA_ARGS__)
#define LOCK while (__sync_lock_test_and_set(&mu, 1))
#define UNLOCK __sync_lock_release(&mu)
/* The header that VMJFR.ThreadBuffer reads; the data follows. */
typedef struct B { struct B *prev, *next; char *start, *top, *pos, *end; int used, reserved; } B;

static int mu, chunks, descLen[8];
static jint *pools[8];
static char repo[4096], path[4200], *desc[8];
static jvmtiEnv *ti;
static jobject self;
static B *list;
static FILE *chunk;
static jlong stats[2], began, tags, thresholds[3], periods[3];
static struct { jint id; char path[20]; } events[] = {{1, "vm/gc/collection"}, {2, "vm/cpu/load"}};

static jlong now() {
	struct timespec t;
	clock_gettime(CLOCK_REALTIME, &t);
	return t.tv_sec * 1000000000LL + t.tv_nsec;
}

static void put(const void *p, size_t n) {
	if (chunk) stats[0] += fwrite(p, 1, n, chunk);
}

F(jboolean, isEnabled)) { return 1; }
F(jobject, options)) { return J(AllocObject, J(FindClass, "oracle/jrockit/jfr/Options")); }

F(jobject, init), jstring locale, jint tz, jstring repository) {
	JavaVM *vm;
	jvmtiCapabilities c = {.can_redefine_classes = 1, .can_tag_objects = 1};
	J(GetJavaVM, &vm);
	(*vm)->GetEnv(vm, (void **) &ti, JVMTI_VERSION_1_2);
	(*ti)->AddCapabilities(ti, &c);
	J(GetStringUTFRegion, repository, 0, J(GetStringLength, repository), repo);
	self = J(NewGlobalRef, o);
	return J(NewDirectByteBuffer, stats, sizeof stats);
}

F(jobject, buffer)) {
	B *b = calloc(1, sizeof(B) + 65536);
	b->start = b->top = b->pos = (char *) (b + 1);
	b->end = b->start + 65536;
	LOCK;
	if ((b->next = list)) list->prev = b;
	list = b;
	UNLOCK;
	return J(NewDirectByteBuffer, b, sizeof(B) + 65536);
}

F(void, flush)) {
	LOCK;
	for (B *b = list; b; b = b->next)
		if (!b->used) put(b->start, b->pos - b->start), b->pos = b->start;
	UNLOCK;
}

F(void, write), jbyteArray a, jint off, jint len) {
	jbyte *p = J(GetByteArrayElements, a, 0);
	LOCK;
	put(p + off, len);
	UNLOCK;
	J(ReleaseByteArrayElements, a, p, JNI_ABORT);
}

F(void, start), jboolean fromJCmd) {
	LOCK;
	if (!chunk) {
		sprintf(path, "%s/%d.chunk", repo, chunks++);
		chunk = fopen(path, "wb");
		began = now();
		for (int i = 0; i < 8; i++) put(desc[i], descLen[i]);
	}
	UNLOCK;
}

F(void, stop)) {
	Java_oracle_jrockit_jfr_VMJFR_flush(e, o);
	LOCK;
	if (!chunk) return (void) UNLOCK;
	for (int i = 0; i < 8; i++)
		if (pools[i]) put(pools[i], *pools[i]);
	jboolean empty = !ftell(chunk);
	fclose(chunk);
	chunk = 0;
	stats[1]++;
	jstring p = J(NewStringUTF, path);
	jlong from = began;
	UNLOCK;
	jmethodID m = J(GetMethodID, J(GetObjectClass, self), "finishChunk", "(Ljava/lang/String;JJZ)V");
	J(CallVoidMethod, self, m, p, from, now(), empty);
}

F(void, rotate)) {
	if (chunk) Java_oracle_jrockit_jfr_VMJFR_stop(e, o), Java_oracle_jrockit_jfr_VMJFR_start(e, o, 1);
}

F(void, shutdown)) { Java_oracle_jrockit_jfr_VMJFR_stop(e, o); }

F(void, add), jint id, jbyteArray a, jint off, jint len) {
	J(GetByteArrayRegion, a, off, descLen[id] = len, (jbyte *) (desc[id] = malloc(len)));
}

F(void, remove), jint id) { descLen[id] = 0; }
F(void, addConstPool), jobject data, jint i, jboolean emptyOnRotation) { pools[i] = J(GetDirectBufferAddress, data); }
F(void, removeConstPool), jint i) { pools[i] = 0; }

F(jboolean, storeConstPool), jint i) {
	LOCK;
	jboolean open = chunk != 0;
	if (open) put(pools[i], *pools[i]);
	UNLOCK;
	return open;
}

F(jint, descriptors), jint max, jobjectArray out) {
	int n = 0;
	for (; n < 2 && n < max; n++)
		J(SetObjectArrayElement, out, n, J(NewDirectByteBuffer, &events[n], 4 + strlen(events[n].path)));
	return n;
}

F(void, setThreshold), jint id, jlong threshold) { thresholds[id] = threshold; }
F(void, setPeriod), jint id, jlong period) { periods[id] = period; }
F(jlong, getPeriod), jint id) { return periods[id]; }

F(jlong, classID0), jclass c) {
	jlong t;
	LOCK;
	(*ti)->GetTag(ti, c, &t);
	if (!t) (*ti)->SetTag(ti, c, t = ++tags);
	UNLOCK;
	return t;
}

F(jlong, stackTraceID), jint skip) {
	jvmtiFrameInfo f[64];
	jint n = 0;
	jlong h = 1;
	(*ti)->GetStackTrace(ti, 0, skip, 64, f, &n);
	while (n--) h = h * 31 + (jlong) f[n].method * 17 + f[n].location;
	return h;
}

F(jint, threadID)) { return syscall(SYS_gettid); }

F(jboolean, redefineClass0), jclass c, jbyteArray a) {
	unsigned char p[J(GetArrayLength, a)];
	J(GetByteArrayRegion, a, 0, sizeof p, (jbyte *) p);
	jvmtiClassDefinition d = {c, sizeof p, p};
	return !(*ti)->RedefineClasses(ti, 1, &d);
}
