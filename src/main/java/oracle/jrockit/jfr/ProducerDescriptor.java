package oracle.jrockit.jfr;

import com.oracle.jrockit.jfr.Producer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ProducerDescriptor {
	private final int id;
	private final ByteBuffer descriptor;

	ProducerDescriptor(int id, ByteBuffer descriptor) {
		this.id = id;
		this.descriptor = descriptor;
	}

	/** A Java producer: its name, description and URI, then each event's id and path, a line each. */
	public ProducerDescriptor(int id, Producer producer, EventControl... controls) {
		this(id, ByteBuffer.wrap(describe(producer, controls).getBytes(StandardCharsets.UTF_8)));
	}

	private static String describe(Producer producer, EventControl[] controls) {
		String s = producer.getName() + "\n" + producer.getDescription() + "\n" + producer.getURI() + "\n";
		for (EventControl c : controls) s += c.id + " " + c.path + "\n";
		return s;
	}

	int getId() { return id; }

	ByteBuffer getBinaryDescriptor() { return descriptor; }
}
