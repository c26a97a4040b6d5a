package unnamed;

import java.util.Vector;

/**
 * Navigation history stack for the browser. Maintains an ordered list of
 * HistoryItem entries for a given store and tracks the current position
 * with an index. Supports stepping backward and forward through pages.
 */
public final class PageHistory {
    /**
     * Name of the store passed to PageLoader2 when forward entries are discarded on push.
     */
    private String storeName = null;

    // ordered list of HistoryItem entries (oldest first)
    private Vector entries = new Vector(5, 2);

    // current position in the entries vector (-1 = none)
    private int index = -1;

    public PageHistory(String storeName) {
        this.storeName = storeName;
    }

    /**
     * Returns the HistoryItem one position behind the current index,
     * or null if none exists.
     */
    public final HistoryItem peekPrevious() {
        // Index 0 has no predecessor, so this returns null whenever index is 0 or -1.
        int prevIndex = index - 1;
        if (prevIndex >= 0) {
            return (HistoryItem) entries.elementAt(prevIndex);
        }
        return null;
    }

    /**
     * Moves the current index one step backward in history.
     */
    public final void stepBack() {
        // No bounds check; callers should test hasPrevious() first or index can drop below 0.
        index--;
    }

    /**
     * Returns the HistoryItem at the current index, or null.
     */
    public final HistoryItem current() {
        if (index >= 0) {
            return (HistoryItem) entries.elementAt(index);
        }
        return null;
    }

    /**
     * Moves the current index one step forward in history.
     */
    public final void stepForward() {
        // No bounds check; callers should test hasNext() first or current() would read past the
        // end.
        index++;
    }

    /**
     * Returns the HistoryItem one position ahead of the current index,
     * or null if none exists.
     */
    public final HistoryItem peekNext() {
        int nextIndex = index + 1;
        if (nextIndex < entries.size()) {
            return (HistoryItem) entries.elementAt(nextIndex);
        }
        return null;
    }

    /**
     * Removes a history item matching by URL and POST data, then shifts
     * the index back by one when the removed entry was at or before it.
     */
    public final void removeEntry(HistoryItem item) {
        // search backwards for exact match by URL and post body
        for (int i = entries.size(); --i >= 0; ) {
            HistoryItem candidate = (HistoryItem) entries.elementAt(i);
            // Entries are compared by URL first; post bodies are compared only when the URLs are
            // equal.
            if (!candidate.url.equals(item.url)) {
                continue;
            }
            byte[] data = candidate.postData;
            byte[] btmp = item.postData;
            boolean matches;
            // Two null bodies match, one null and one non-null do not, and arrays are compared
            // byte by byte.
            if (data == null && btmp == null) {
                matches = true;
            } else if (data != null && btmp != null) {
                if (data == btmp) {
                    matches = true;
                } else if (data.length != btmp.length) {
                    matches = false;
                } else {
                    boolean eq = true;
                    for (int k = 0; k < data.length; k++) {
                        if (data[k] != btmp[k]) {
                            eq = false;
                            break;
                        }
                    }
                    matches = eq;
                }
            } else {
                matches = false;
            }
            if (matches) {
                // Only the newest matching entry is removed, since the search runs from the end.
                removeAt(i);
                // The index moves back one only when the removed entry was at or before the
                // current position.
                if (i <= index) {
                    index--;
                }
                return;
            }
        }
    }

    /**
     * Removes the entry at the given position.
     */
    private void removeAt(int i) {
        // Out-of-range positions are ignored silently rather than throwing.
        if (i < 0 || i > entries.size() - 1) {
            return;
        }
        Object obj = entries.elementAt(i);
        if (obj == null) {
            return;
        }
        entries.removeElementAt(i);
    }

    /**
     * Pushes a new HistoryItem onto the history stack. Intermediate
     * forward entries are discarded, and duplicates at the current
     * position are collapsed.
     */
    public final void push(HistoryItem item) {
        // enforce maximum stack size by dropping the oldest entry
        if (entries.size() == 20) {
            // With at most 20 entries, dropping the oldest shifts every position down by one, so
            // the index follows. For example, 20 entries at index 19 become 19 entries at index
            // 18.
            removeAt(0);
            index--;
        }

        // discard any forward history (we navigated to a new location)
        while (index < entries.size() - 1) {
            int last = entries.size() - 1;
            HistoryItem trailing = (HistoryItem) entries.elementAt(last);
            // The store entry for each discarded URL is handed to PageLoader2 before the history
            // drops it.
            PageLoader2.getInstance().rename(this.storeName, trailing.url);
            removeAt(last);
        }

        // skip duplicate if the current top has the same URL and post data
        if (index >= 0) {
            HistoryItem top = (HistoryItem) entries.elementAt(index);
            if (StringUtil.equals(top.url, item.url)) {
                // An empty body and a null body count as the same here, unlike in removeEntry.
                if ((top.postData == null || top.postData.length == 0)
                        && (item.postData == null || item.postData.length == 0)) {
                    return;
                }
                // Bodies are compared as strings decoded with the platform charset, not byte by
                // byte.
                if (top.postData != null && item.postData != null
                        && StringUtil.equals(
                                new String(top.postData),
                                new String(item.postData))) {
                    return;
                }
            }
        }

        // The new item becomes the last entry, so index always points at the end after a push.
        entries.addElement(item);
        index++;
    }

    /**
     * Returns true if there are entries before the current position.
     */
    public final boolean hasPrevious() {
        // Index 0 is the first entry, so back navigation needs index of at least 1.
        if (index > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if there are entries after the current position.
     */
    public final boolean hasNext() {
        // Also true when index is -1 and at least one entry exists.
        if (index < entries.size() - 1) {
            return true;
        }
        return false;
    }

    /**
     * Removes all entries and releases the history vector.
     */
    public final void clear() {
        if (entries != null) {
            entries.removeAllElements();
            // After clear the vector is null, and every method except trimToCurrent then
            // dereferences it.
            entries = null;
        }
    }

    /**
     * Discards all entries except the current one, making it the sole
     * entry and resetting the index to 0.
     */
    public final void trimToCurrent() {
        // Does nothing when there is no valid current entry.
        if (entries != null && index >= 0 && index < entries.size()) {
            HistoryItem cur = (HistoryItem) entries.elementAt(index);
            entries.removeAllElements();
            entries.addElement(cur);
            index = 0;
        }
    }

    /**
     * Marks entries as stale. When exceptCurrent is true, the item at
     * the current index is skipped so it is not marked stale.
     */
    public final void markStale(boolean exceptCurrent) {
        for (int i = entries.size(); --i >= 0; ) {
            HistoryItem entry = (HistoryItem) entries.elementAt(i);
            // The current entry is skipped only when exceptCurrent is true.
            if (exceptCurrent && i == index) {
                // skip the current item
            } else {
                entry.stale = true;
            }
        }
    }
}
