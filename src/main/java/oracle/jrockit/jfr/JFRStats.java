/*
 * Reports the bytes and chunks written. The native version reads them as longs at offsets 0 and 8
 * of a shared buffer.
 */
package oracle.jrockit.jfr;

import java.nio.ByteBuffer;

public interface JFRStats {
	long getBytesWritten();

	long getChunksWritten();
}

final class NativeJFRStats implements JFRStats {
	private final ByteBuffer buffer;

	NativeJFRStats(ByteBuffer buffer) { this.buffer = buffer; }

	public long getBytesWritten() { return buffer.getLong(0); }

	public long getChunksWritten() { return buffer.getLong(8); }
}
