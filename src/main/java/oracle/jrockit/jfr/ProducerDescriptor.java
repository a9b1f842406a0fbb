package oracle.jrockit.jfr;

import com.oracle.jrockit.jfr.Producer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ProducerDescriptor {
	private final int id;
	private ByteBuffer descriptor;

	ProducerDescriptor(int id, ByteBuffer descriptor) {
		this.id = id;
		this.descriptor = descriptor;
	}

	/** A Java producer: its name, description and URI, then each event's id and path, a line each. */
	public ProducerDescriptor(int id, Producer producer, EventControl... controls) {
		this(id, null);
		String s = producer.name + "\n" + producer.description + "\n" + producer.uri + "\n";
		for (EventControl c : controls) s += c.id + " " + c.path + "\n";
		descriptor = ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8));
	}

	int getId() { return id; }

	ByteBuffer getBinaryDescriptor() { return descriptor; }
}
