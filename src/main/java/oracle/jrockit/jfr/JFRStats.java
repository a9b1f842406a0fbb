package oracle.jrockit.jfr;

public interface JFRStats {
	long getBytesWritten();

	long getChunksWritten();
}
