/*
 * Holds a newest-first list of history entries, capped on insert and pruned by age; both methods
 * print, rather than propagate, any exception.
 */
package app.history;

import java.util.Iterator;
import java.util.LinkedList;

public class EntryHistory {
	public LinkedList entries = new LinkedList();

	public EntryHistory() {
	}

	public void add(HistoryEntry entry) {
		try {
			entries.addFirst(entry);
			// The check runs after the insert, so adding a tenth entry drops the oldest and at
			// most nine entries remain.
			if(entries.size() >= 10) {
				this.entries.removeLast();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void removeExpired() {
		try {
			LinkedList messages = this.entries;
			Iterator iterator = messages.iterator();

			while(true) {
				HistoryEntry entry;
				do {
					if(!iterator.hasNext()) {
						return;
					}

					entry = (HistoryEntry)iterator.next();
				} while(System.currentTimeMillis() - entry.timestamp <= 8000L);

				iterator.remove();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
