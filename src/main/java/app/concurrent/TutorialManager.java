/*
 * A singleton on top of AppPrefs.getInstance2 storage. Hint keys get the pref_key_tutorial_ prefix
 * and are stored as booleans, and the widget theme is stored as an int. The active flag lives only
 * in memory, and while it is set, shouldShowTutorial returns false for every hint.
 */
package app.concurrent;

import app.dialog.AppPrefs;

/**
 * Remembers which one-time hints (TutorialView) have been shown, whether one is on screen now,
 * and the colour theme of the home-screen widgets. All of it but the on-screen flag is kept in
 * the app's preferences.
 */
public class TutorialManager {
    private static final String KEY_TUTORIAL_ = "pref_key_tutorial_";
    private static final String KEY_WIDGET_THEME = "pref_key_widget_theme";

    private static TutorialManager instance;
    private boolean active = false;

    public static TutorialManager getInstance() {
        // Created on first use, and the same instance is returned after that, so the in-memory
        // active flag lasts as long as the process.
        if (instance == null) {
            instance = new TutorialManager();
        }
        return instance;
    }

    /**
     * True when the hint has never been dismissed and no other hint is on screen.
     */
    public boolean shouldShowTutorial(String key) {
        // The stored key is the prefix plus the hint's name, e.g. "home_menu" is read as
        // "pref_key_tutorial_home_menu". A missing entry reads as false, so a hint never marked
        // shown is offered.
        return !active && !AppPrefs.getInstance2().get(KEY_TUTORIAL_ + key, false);
    }

    public void setShown(String key) {
        AppPrefs.getInstance2().put(KEY_TUTORIAL_ + key, true);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Never negative; the widgets take it modulo their number of themes.
     */
    public int getWidgetTheme() {
        return AppPrefs.getInstance2().get(KEY_WIDGET_THEME, 0);
    }

    public void nextWidgetTheme() {
        // The mask clears the sign bit, so the theme after Integer.MAX_VALUE wraps to 0 instead of
        // going negative: MAX_VALUE + 1 overflows to MIN_VALUE, and MIN_VALUE & MAX_VALUE is 0.
        AppPrefs.getInstance2().put(KEY_WIDGET_THEME, (getWidgetTheme() + 1) & Integer.MAX_VALUE);
    }
}
