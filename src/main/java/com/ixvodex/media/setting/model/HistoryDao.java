/*
 * Lists, inserts, deletes and clears the recorded play-history entries.
 */
package com.ixvodex.media.setting.model;

public interface HistoryDao {
    HistoryItem[] getAll();

    void clear();

    long insert(HistoryItem historyItem);

    void delete(HistoryItem Subscriber);
}
