/*
 * Persistence contract behind AppSettings: insert a record, load, update.
 */
package com.ixvodex.media.setting.model;

public interface SettingsStore {
    long insert(AppSettings settings);
    AppSettings load();
    void update(AppSettings settings);
}
