package app.definitions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Downloaded artifacts kept in the cache folder, one file each, named by kind and digest:
 * "defs-HEX.zip" (definitions) or "art-HEX.zip" (art overlays).
 */
public final class ArtCacheStore {

	public static final int DEFS_KIND = 1;
	public static final int ART_KIND = 2;

	private final File dir;
	private final String prefix;
	private final int maxBytes;
	private final String logTag;

	public ArtCacheStore(String dir) {
		this(dir, DEFS_KIND, 8388608, "VOIDSCAPE_DEFS");
	}

	public ArtCacheStore(String dir, int kind, int maxBytes, String logTag) {
		this.dir = new File(dir);
		this.prefix = kind == ART_KIND ? "art-" : "defs-";
		this.maxBytes = maxBytes;
		this.logTag = logTag;
	}

	public File file(String hex) {
		return new File(dir, prefix + hex + ".zip");
	}

	/** The stored bytes, or null when there are none (or they are over the size limit or unreadable). */
	public byte[] read(String hex) {
		File file = file(hex);
		try {
			return file.isFile() && file.length() <= maxBytes ? Files.readAllBytes(file.toPath()) : null;
		} catch (IOException e) {
			System.out.println(logTag + " could not read the cached " + file.getName() + ": " + e);
			return null;
		}
	}

	public void delete(String hex) {
		file(hex).delete();
	}

	/** Writes through a temporary file, so a reader never sees half a file. */
	public void write(String hex, byte[] bytes) throws IOException {
		dir.mkdirs();
		File temporary = new File(dir, prefix + hex + ".tmp");
		Files.write(temporary.toPath(), bytes);
		Files.move(temporary.toPath(), file(hex).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Deletes every other artifact of this kind; returns how many went. */
	public int pruneExcept(String keepHex) {
		return prune(keepHex, 1);
	}

	/** Keeps keepHex and the newest others up to keep files in all; returns how many were deleted. */
	public int prune(String keepHex, int keep) {
		File[] files = dir.listFiles((d, name) -> name.startsWith(prefix) && name.endsWith(".zip")
				&& !name.equals(file(keepHex).getName()));
		if (files == null) {
			return 0;
		}
		Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
		int deleted = 0;
		for (int i = keep - 1; i < files.length; i++) {
			if (files[i].delete()) {
				deleted++;
			}
		}
		return deleted;
	}
}
