/*
 * Callback that receives the theme mode chosen in the custom theme-interval dialog.
 */
package app.dialog;

public interface SleepTimerListener {
    void onTimerSelected(AppPrefs.ThemeMode customThemeMode);
}
