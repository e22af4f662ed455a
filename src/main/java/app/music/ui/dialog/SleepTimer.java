/*
 * Reads the sleep-timer state from AppPrefs for the player screen. The object keeps no fields of
 * its own, so every instance returns the same values.
 */
package app.music.ui.dialog;

import app.dialog.AppPrefs;

/**
 * The sleep timer as the player screen reads it. The state itself is kept in AppPrefs, where
 * SleepTimerDialogs writes it and App.setUpTimerStop schedules it.
 */
public class SleepTimer {

    private static SleepTimer instance;

    /**
     * The instance is created on the first call and reused after that.
     */
    public static SleepTimer getInstance() {
        if (instance == null) {
            instance = new SleepTimer();
        }
        return instance;
    }

    /**
     * Time in milliseconds at which playback stops, or 0 when no timer is set.
     */
    public long getEndTime() {
        return AppPrefs.getInstance2().getTimerTurnOffTime();
    }

    /**
     * True once the end time has passed with "stop after the last song" chosen, until that song
     * ends: App's timer then only sets the turn-off flag and the end of the song stops playback.
     */
    public boolean isWaitingLastSong() {
        return AppPrefs.getInstance2().isTimerTurnOff();
    }
}
