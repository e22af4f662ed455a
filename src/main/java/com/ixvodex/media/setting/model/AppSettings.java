/*
 * Holds the app's playback and display preferences as one process-wide object whose public fields
 * carry the defaults, loaded from a SettingsStore the first time getInstance receives one. The
 * typed setters write a field and then call saveSettings, which hands the whole object to the
 * store's update on a background task. Fields assigned directly are not saved until some later
 * save. getInstance must have run with a non-null store before any save, because the store
 * reference is only set there.
 */
package com.ixvodex.media.setting.model;

import app.concurrent.TaskRunner;
import app.util.Logger;

public class AppSettings {
    public long playlistId = 1L;
    public long lastAudioId = -1L;
    public long lastAlbumId = -1L;
    public long lastFolderId = -1L;
    public String folderPath = "";
    public int shuffleMode = 0;
    public int repeatMode = 2;
    public boolean shuffle = true;
    public long lastPosition = 0L;
    public int sleepTimer = 120;
    public int volume = 0;
    public int timeout = 20000;
    public int fadeDuration = 0;
    public int eqBand = 0;
    public boolean gaplessEnabled = false;
    public boolean repeatAll = false;
    public boolean notificationEnabled = true;
    public boolean lockScreenEnabled = true;
    public int themeIndex = 0;
    public boolean autoPlay = true;
    public boolean muted = false;
    public int bitrate = 0;
    public int downloadLimit = 0;
    public boolean scrobble = true;
    public int visualizerMode = 0;
    public int languageIndex = 0;
    public float playbackSpeed = 1.0f;
    public boolean bassBoost = false;
    public boolean showCover = true;
    public boolean hideShortTracks = false;
    public int gridColumns = 1;
    public int sortOrder = 0;
    public int retryCount = 0;
    public int bufferSize = 0;
    public int eqPreset = 0;
    public int widgetStyle = 0;
    public int dimLevel = 0;
    public int scanDepth = 0;
    public int historyLimit = 0;
    public int ratingFilter = 0;
    private static SettingsStore store;
    private static AppSettings instance;

    /**
     * Synchronized singleton initializer for the store and instance.
     * - If settingsStore provided and instance null, load from store.
     * - If store not provided and instance null, return null.
     */
    public static synchronized AppSettings getInstance(SettingsStore settingsStore) {
        // Before the first initialization a null store gives null. After initialization the
        // argument is ignored and the existing instance comes back, so the first store passed is
        // the one used.
        if (instance == null && settingsStore == null) {
            // nothing to init
            return null;
        }
        if (instance == null) {
            instance = settingsStore.load();
            store = settingsStore;
            // An empty store, where load returned null, gets a default-valued object inserted so
            // that later updates have a record to change.
            if (instance == null) {
                instance = new AppSettings();
                store = settingsStore;
                store.insert(instance);
            }
        }
        return instance;
    }

    /**
     * Like every setter here, this assigns first and then saves, so the background update sees the
     * new value; the save writes every field, not only this one.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
        saveSettings();
    }

    public void setVolume(int volume) {
        this.volume = volume;
        saveSettings();
    }

    public void setSleepTimer(int timer) {
        this.sleepTimer = timer;
        saveSettings();
    }

    public void setFolderPath(String path) {
        this.folderPath = path;
        saveSettings();
    }

    public void setLastFolderId(long id) {
        this.lastFolderId = id;
        saveSettings();
    }

    public void setLastAudioId(long id) {
        this.lastAudioId = id;
        saveSettings();
    }

    public void setLastPosition(long position) {
        this.lastPosition = position;
        saveSettings();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        saveSettings();
    }

    public void setRepeatMode(int mode) {
        this.repeatMode = mode;
        saveSettings();
    }

    public void setShuffleMode(int mode) {
        this.shuffleMode = mode;
        saveSettings();
    }

    public void setFadeDuration(int duration) {
        this.fadeDuration = duration;
        saveSettings();
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
        saveSettings();
    }

    /**
     * Runs asynchronously, so it returns before the write finishes, and several quick calls may
     * each write the whole object. A failure, including a null store, is caught and only logged.
     */
    public void saveSettings() {
        TaskRunner.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    store.update(AppSettings.this);
                } catch (Exception e) {
                    Logger.error("error update setting: " + e.getMessage());
                }
            }
        });
    }
}
