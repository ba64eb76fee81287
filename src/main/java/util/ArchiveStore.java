package util;

import app.bzip2.EntryIndex;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * A named-entry archive (EntryIndex's format: a u16 entry count, 10-byte records of name hash,
 * length and packed length, then the entries, bzip2-packed where the lengths differ), with
 * entries put over it at run time (the art overlay's sprites) that shadow the baked ones.
 */
public class ArchiveStore {

	private final byte[] archive;
	private final Map<String, byte[]> added = new HashMap<>();

	/** An archive's bytes; null for an empty one. */
	public ArchiveStore(byte[] archive) {
		this.archive = archive;
	}

	/** The entry's bytes, or null when the archive has none of that name. */
	public synchronized byte[] get(String name) {
		byte[] entry = added.get(name);
		return entry != null || archive == null ? entry : EntryIndex.getEntry(name, 0, archive);
	}

	public synchronized void put(String name, byte[] data) {
		added.put(name, data);
	}

	public synchronized void remove(String name) {
		added.remove(name);
	}

	public ByteBuffer getBuffer(String name) {
		byte[] entry = get(name);
		return entry == null ? null : ByteBuffer.wrap(entry);
	}

	public ByteBuffer load(String name) {
		return getBuffer(name);
	}
}
