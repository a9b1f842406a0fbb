/*
 * Holds a producer's id and a byte descriptor listing its event types. The Java form builds the
 * descriptor as UTF-8 text. The native form reads descriptors from the VM and builds an
 * EventControl for each.
 */
package oracle.jrockit.jfr;

import com.oracle.jrockit.jfr.Producer;

import java.nio.*;
import java.nio.charset.StandardCharsets;

public class ProducerDescriptor {
	private final int id;
	private ByteBuffer descriptor;

	ProducerDescriptor(int id, ByteBuffer descriptor) {
		this.id = id;
		this.descriptor = descriptor;
	}

	public ProducerDescriptor(int id, Producer producer, EventControl... controls) {
		this(id, null);
		// The layout is three lines for name, description and URI, then one "id path" line per
		// control, for example "1 java/throwables".
		String s = producer.name + "\n" + producer.description + "\n" + producer.uri + "\n";
		for (EventControl c : controls) s += c.id + " " + c.path + "\n";
		descriptor = ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8));
	}

	int getId() { return id; }

	ByteBuffer getBinaryDescriptor() { return descriptor; }
}

final class NativeProducerDescriptor extends ProducerDescriptor {
	private final EventControl[] controls;

	NativeProducerDescriptor(int id, VMJFR jfr) {
		super(id, null);
		ByteBuffer[] descriptors = new ByteBuffer[16];
		// The VM fills at most 16 buffers and returns how many it filled, which sizes the controls
		// array.
		controls = new EventControl[jfr.descriptors(descriptors.length, descriptors)];
		for (int i = 0; i < controls.length; i++) {
			ByteBuffer d = descriptors[i].order(ByteOrder.nativeOrder());
			// Each buffer holds an int event id at byte 0 in native order and the UTF-8 event path
			// from byte 4 on.
			controls[i] = new EventControl(d.getInt(0), StandardCharsets.UTF_8.decode(d.position(4)).toString(), jfr);
		}
	}

	EventControl[] controls() { return controls; }
}
