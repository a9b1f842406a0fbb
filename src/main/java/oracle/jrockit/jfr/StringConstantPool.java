/*
 * Assigns increasing ids to strings and appends each new string to a direct native-order buffer.
 * The int at offset 0 tracks the bytes used, and entries follow it. When the buffer is full it is
 * handed to storeConstpool and refilled from scratch. lastId keeps counting, so ids stay distinct
 * across refills.
 */
package oracle.jrockit.jfr;

import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class StringConstantPool {
	private final JFRImpl jfr;
	private final int index;
	private final ByteBuffer data = ByteBuffer.allocateDirect(8192).order(ByteOrder.nativeOrder()).putInt(4);
	private final Map<String, Integer> ids = new HashMap<>();
	private int lastId;

	public StringConstantPool(JFRImpl jfr, int index) {
		this.jfr = jfr;
		this.index = index;
		jfr.pools.add(this);
		jfr.addConstpool(this);
	}

	public synchronized int lookup(String s) {
		Integer id = ids.get(s);
		if (id == null) {
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			if (data.remaining() < bytes.length + 8) {
				jfr.storeConstpool(this);
				data.position(4);
				ids.clear();
			}
			id = ++lastId;
			// An entry is id, length and bytes. For "main", 12 bytes are added, and a fresh
			// buffer's header goes from 4 to 16.
			data.putInt(id).putInt(bytes.length).put(bytes).putInt(0, data.position());
			ids.put(s, id);
		}
		return id;
	}

	ByteBuffer getConstantData() { return data; }

	int getConstantIndex() { return index; }

	boolean emptyOnRotation() { return false; }
}
