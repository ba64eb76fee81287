package orsc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The editor's undo and redo: a list of records, each the list of changes of one edit, and the position
 * between the done records and the undone ones. A new record drops the undone ones.
 */
public final class UndoHistory {

	/** One change: the value under key went from before to after. */
	public static final class HistoryEntry {
		public final Object key;
		public final Object before;
		public final Object after;

		private HistoryEntry(Object key, Object before, Object after) {
			this.key = key;
			this.before = before;
			this.after = after;
		}

		public static HistoryEntry of(long key, Object before, Object after) {
			return new HistoryEntry(key, before, after);
		}
	}

	/** The changes an undo or redo made, from the values read before it to the values it wrote. */
	public static final class HistoryResult {
		public final List<HistoryEntry> entries;

		HistoryResult(List<HistoryEntry> entries) {
			this.entries = entries;
		}
	}

	private final List<List<HistoryEntry>> records = new ArrayList<>();
	/** records[0 .. position) are done, the rest undone. */
	private int position;

	/** Adds a record of done changes (sequence and label name the edit); a record with no changes is not kept. */
	public void record(long sequence, String label, List<HistoryEntry> entries) {
		if (entries.isEmpty()) {
			return;
		}
		records.subList(position, records.size()).clear();
		records.add(new ArrayList<>(entries));
		position = records.size();
	}

	public boolean canUndo() {
		return position > 0;
	}

	public boolean canRedo() {
		return position < records.size();
	}

	/** The changes that undo the last done record, newest first: before is the value now. */
	public List<HistoryEntry> undoEntries() {
		List<HistoryEntry> entries = new ArrayList<>();
		if (canUndo()) {
			for (HistoryEntry entry : records.get(position - 1)) {
				entries.add(new HistoryEntry(entry.key, entry.after, entry.before));
			}
			Collections.reverse(entries);
		}
		return entries;
	}

	/** The changes of the first undone record, in their order. */
	public List<HistoryEntry> redoEntries() {
		return canRedo() ? new ArrayList<>(records.get(position)) : new ArrayList<>();
	}

	/** Moves back over the last done record once its undoEntries were written over currentValues. */
	public HistoryResult undo(Map<Long, Object> currentValues) {
		List<HistoryEntry> entries = undoEntries();
		if (canUndo()) {
			position--;
		}
		return result(entries, currentValues);
	}

	/** Moves over the first undone record once its redoEntries were written over currentValues. */
	public HistoryResult redo(Map<Long, Object> currentValues) {
		List<HistoryEntry> entries = redoEntries();
		if (canRedo()) {
			position++;
		}
		return result(entries, currentValues);
	}

	private static HistoryResult result(List<HistoryEntry> entries, Map<Long, Object> currentValues) {
		List<HistoryEntry> changed = new ArrayList<>();
		for (HistoryEntry entry : entries) {
			changed.add(new HistoryEntry(entry.key, currentValues.get(entry.key), entry.after));
		}
		return new HistoryResult(changed);
	}

	public void clear() {
		records.clear();
		position = 0;
	}
}
