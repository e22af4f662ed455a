/*
 * Shows the sleep-timer dialogs and a theme-change interval dialog. showAlarmDialog offers preset
 * durations, an off row, a custom row and a "last one" toggle. On OK it stores an absolute
 * turn-off time in milliseconds, with 0 meaning off, and then calls App.setUpTimerStop. The custom
 * row opens showCustomTimer, which does the same from hour and minute pickers.
 * showCustomTimerWithCallback reuses the custom layout to set a theme-change interval and report
 * it to a listener. The static fields carry the picked row and toggle between listeners, and from
 * the preset dialog into the custom one.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.util.Logger;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

import com.ixvodex.media.app.App;
import com.redplayer.redmusicplayer.musicplayer.R;

public class SleepTimerDialogs {

    /**
     * 0 = 10 min, 1 = 20, 2 = 30, 3 = 60, 4 = off. This is also the index stored as the last pick;
     * the custom row stores 5.
     */
    private static int selectedIndex;
    /**
     * Loaded from AppPrefs in showAlarmDialog and flipped by the toggle row. It is written back
     * only by the OK button of either sleep-timer dialog. showCustomTimer reads it without loading
     * it, so it relies on showAlarmDialog having run first.
     */
    private static boolean lastOneChecked;

    /**
     * Private; reached only from the custom row of showAlarmDialog, after that dialog is
     * dismissed. Both pickers start at zero.
     */
    private static void showCustomTimer(Activity context) {
        App app = ((App) context.getApplication());
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View viewCustom = context.getLayoutInflater().inflate(R.layout.dialog_alarm_custom, null);
            builder.setView(viewCustom);

            MaterialNumberPicker hourPicker = viewCustom.findViewById(R.id.dialog_alarm_custom_numberPickerH);
            MaterialNumberPicker minutePicker = viewCustom.findViewById(R.id.dialog_alarm_custom_numberPickerM);


            hourPicker.setValue(0);
            minutePicker.setValue(0);

            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();

            viewCustom.findViewById(R.id.dialog_alarm_custom_tvCancel).setOnClickListener(v ->
                    dialog.dismiss());
            viewCustom.findViewById(R.id.dialog_alarm_custom_tvOk).setOnClickListener(v -> {
                dialog.dismiss();
                // Zero hours and zero minutes clear the timer by storing 0.
                if (hourPicker.getValue() == 0 && minutePicker.getValue() == 0) {
                    AppPrefs.getInstance2().setTimerTurnOffTime(0L);
                } else {
                    // For example, 1 hour 30 minutes gives now + 3,600,000 + 1,800,000 = now +
                    // 5,400,000 ms.
                    AppPrefs.getInstance2().setTimerTurnOffTime(System.currentTimeMillis() + 60 * 60 * 1000 * hourPicker.getValue() + 60 * 1000 * minutePicker.getValue());
                    // The toast string's yyy and zzz placeholders are replaced by the hour and
                    // minute values.
                    Toast.makeText(app, context.getString(R.string.alarm_done_toast_hour).replace("yyy", "" + hourPicker.getValue()).replace("zzz", "" + minutePicker.getValue()), Toast.LENGTH_SHORT).show();
                }
                // The toggle is saved and the timer is set up again in both branches, so clearing
                // also takes effect at once.
                AppPrefs.getInstance2().setTimerLastOne(lastOneChecked);
                app.setUpTimerStop();
            });


        } catch (Exception e) {
            Logger.debug("error custom timer: " + e.getMessage());
        }
    }
    
    /**
     * Same layout as the custom sleep timer, with the title replaced; nothing here touches the
     * sleep-timer prefs.
     */
    public static void showCustomTimerWithCallback(Activity context, SleepTimerListener sleepTimerListener){
        App app = ((App) context.getApplication());
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View viewCustom = context.getLayoutInflater().inflate(R.layout.dialog_alarm_custom, null);
            builder.setView(viewCustom);

            TextView tvTitle =  viewCustom.findViewById(R.id.dialog_alarm_custom_tvTitle);
            tvTitle.setText(context.getString(R.string.theme_settings_change_custom));
            MaterialNumberPicker hourPicker = viewCustom.findViewById(R.id.dialog_alarm_custom_numberPickerH);
            MaterialNumberPicker minutePicker = viewCustom.findViewById(R.id.dialog_alarm_custom_numberPickerM);


            hourPicker.setValue(0);
            minutePicker.setValue(0);

            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();

            viewCustom.findViewById(R.id.dialog_alarm_custom_tvCancel).setOnClickListener(v ->
                    dialog.dismiss());
            viewCustom.findViewById(R.id.dialog_alarm_custom_tvOk).setOnClickListener(v -> {
                dialog.dismiss();
                // Zero hours and zero minutes only close the dialog: nothing is saved and the
                // listener is not called.
                if (hourPicker.getValue() == 0 && minutePicker.getValue() == 0) {

                } else {
                    // setMinutes is called on AppPrefs.ThemeMode.CUSTOM itself, so that same
                    // object carries the chosen interval to AppPrefs and to the listener.
                    AppPrefs.ThemeMode customThemeMode = AppPrefs.ThemeMode.CUSTOM;
                    // The interval is stored in minutes; for example, 2 hours 15 minutes gives
                    // 135.
                    customThemeMode.setMinutes(hourPicker.getValue()*60+minutePicker.getValue());
                    AppPrefs.getInstance2().setChangeTheme(customThemeMode);
                    // The theme timer is set up after the pref is written, so it sees the new
                    // interval.
                    app.setUpTimerChangeTheme();
                    // The listener may be null; the prefs and timer are updated either way.
                    if(sleepTimerListener !=null){
                        sleepTimerListener.onTimerSelected(customThemeMode);
                    }
                }
            });


        } catch (Exception e) {
            Logger.debug("error custom timer: " + e.getMessage());
        }
    }

    /**
     * Wraps all setup in a try block, so a failure is logged and the dialog may not open.
     */
    public static void showAlarmDialog(Activity activity) {
        App app = ((App) activity.getApplication());
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View view = activity.getLayoutInflater().inflate(R.layout.dialog_alarm, null);
            builder.setView(view);

            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();

            // Both static fields are loaded from AppPrefs on every open, replacing values from an
            // earlier dialog.
            lastOneChecked = AppPrefs.getInstance2().isTimerLastOne();

            selectedIndex = AppPrefs.getInstance2().getTimerPositionLastPick();

            ImageView iv_check_last_one = view.findViewById(R.id.dialog_alarm_last_one_iv);
            TextView tv_check_last_one = view.findViewById(R.id.dialog_alarm_last_one_tv);

            ImageView iv10 = view.findViewById(R.id.dialog_alarm_10_iv);
            TextView tv10 = view.findViewById(R.id.dialog_alarm_10_tv);
            ImageView iv20 = view.findViewById(R.id.dialog_alarm_20_iv);
            TextView tv20 = view.findViewById(R.id.dialog_alarm_20_tv);
            ImageView iv30 = view.findViewById(R.id.dialog_alarm_30_iv);
            TextView tv30 = view.findViewById(R.id.dialog_alarm_30_tv);
            ImageView iv60 = view.findViewById(R.id.dialog_alarm_60_iv);
            TextView tv60 = view.findViewById(R.id.dialog_alarm_60_tv);
            ImageView iv_off = view.findViewById(R.id.dialog_alarm_off_iv);
            TextView tv_off = view.findViewById(R.id.dialog_alarm_off_tv);
            ImageView iv_custom = view.findViewById(R.id.dialog_alarm_custom_iv);
            TextView tv_custom = view.findViewById(R.id.dialog_alarm_custom_tv);


            // Only the unchecked look is applied here; the checked look comes from the layout
            // until the row is tapped.
            if (!lastOneChecked) {
                iv_check_last_one.setImageResource(R.drawable.alarm_ic_cb);
                tv_check_last_one.setTextColor(Color.BLACK);
            }
            // A stored 5 (custom) matches no case, so no row starts highlighted.
            switch (selectedIndex) {
                case 0:
                    iv10.setImageResource(R.drawable.alarm_ic_selected);
                    tv10.setTextColor(ContextCompat.getColor(activity, R.color.alarm_text));
                    break;
                case 1:
                    iv20.setImageResource(R.drawable.alarm_ic_selected);
                    tv20.setTextColor(ContextCompat.getColor(activity, R.color.alarm_text));
                    break;
                case 2:
                    iv30.setImageResource(R.drawable.alarm_ic_selected);
                    tv30.setTextColor(ContextCompat.getColor(activity, R.color.alarm_text));
                    break;
                case 3:
                    iv60.setImageResource(R.drawable.alarm_ic_selected);
                    tv60.setTextColor(ContextCompat.getColor(activity, R.color.alarm_text));
                    break;
                case 4:
                    iv_off.setImageResource(R.drawable.alarm_ic_selected);
                    tv_off.setTextColor(ContextCompat.getColor(activity, R.color.alarm_text));
                    break;

            }

            // Each preset row highlights itself, resets every other row and saves its index as the
            // last pick at once. That pick persists even if the dialog is later cancelled.
            view.findViewById(R.id.dialog_alarm_10).setOnClickListener(v -> {
                iv10.setImageResource(R.drawable.alarm_ic_selected);
                tv10.setTextColor(ContextCompat.getColor(activity, R.color.alarm_text));
                iv20.setImageResource(R.drawable.alarm_ic_unselect);
                tv20.setTextColor(Color.BLACK);
                iv30.setImageResource(R.drawable.alarm_ic_unselect);
                tv30.setTextColor(Color.BLACK);
                iv60.setImageResource(R.drawable.alarm_ic_unselect);
                tv60.setTextColor(Color.BLACK);
                iv_custom.setImageResource(R.drawable.alarm_ic_unselect);
                tv_custom.setTextColor(Color.BLACK);
                iv_off.setImageResource(R.drawable.alarm_ic_unselect);
                tv_off.setTextColor(Color.BLACK);
                selectedIndex = 0;

                AppPrefs.getInstance2().setTimerPositionLastPick(0);
            });
            // Same pattern for 20 minutes, with index 1.
            view.findViewById(R.id.dialog_alarm_20).setOnClickListener(v -> {
                iv20.setImageResource(R.drawable.alarm_ic_selected);
                tv20.setTextColor(ContextCompat.getColor(activity, R.color.alarm_text));
                iv10.setImageResource(R.drawable.alarm_ic_unselect);
                tv10.setTextColor(Color.BLACK);
                iv30.setImageResource(R.drawable.alarm_ic_unselect);
                tv30.setTextColor(Color.BLACK);
                iv60.setImageResource(R.drawable.alarm_ic_unselect);
                tv60.setTextColor(Color.BLACK);
                iv_custom.setImageResource(R.drawable.alarm_ic_unselect);
                tv_custom.setTextColor(Color.BLACK);
                iv_off.setImageResource(R.drawable.alarm_ic_unselect);
                tv_off.setTextColor(Color.BLACK);
                selectedIndex = 1;

                AppPrefs.getInstance2().setTimerPositionLastPick(1);
            });
            // Same pattern for 30 minutes, with index 2.
            view.findViewById(R.id.dialog_alarm_30).setOnClickListener(v -> {
                iv30.setImageResource(R.drawable.alarm_ic_selected);
                tv30.setTextColor(ContextCompat.getColor(activity, R.color.alarm_text));
                iv10.setImageResource(R.drawable.alarm_ic_unselect);
                tv10.setTextColor(Color.BLACK);
                iv20.setImageResource(R.drawable.alarm_ic_unselect);
                tv20.setTextColor(Color.BLACK);
                iv60.setImageResource(R.drawable.alarm_ic_unselect);
                tv60.setTextColor(Color.BLACK);
                iv_off.setImageResource(R.drawable.alarm_ic_unselect);
                tv_off.setTextColor(Color.BLACK);
                iv_custom.setImageResource(R.drawable.alarm_ic_unselect);
                tv_custom.setTextColor(Color.BLACK);
                selectedIndex = 2;

                AppPrefs.getInstance2().setTimerPositionLastPick(2);
            });
            // Same pattern for 60 minutes, with index 3.
            view.findViewById(R.id.dialog_alarm_60).setOnClickListener(v -> {
                iv60.setImageResource(R.drawable.alarm_ic_selected);
                tv60.setTextColor(ContextCompat.getColor(activity, R.color.alarm_text));
                iv10.setImageResource(R.drawable.alarm_ic_unselect);
                tv10.setTextColor(Color.BLACK);
                iv30.setImageResource(R.drawable.alarm_ic_unselect);
                tv30.setTextColor(Color.BLACK);
                iv20.setImageResource(R.drawable.alarm_ic_unselect);
                tv20.setTextColor(Color.BLACK);
                iv_off.setImageResource(R.drawable.alarm_ic_unselect);
                tv_off.setTextColor(Color.BLACK);
                iv_custom.setImageResource(R.drawable.alarm_ic_unselect);
                tv_custom.setTextColor(Color.BLACK);
                selectedIndex = 3;

                AppPrefs.getInstance2().setTimerPositionLastPick(3);
            });
            // Closes this dialog and opens the custom one. It stores 5 as the last pick but leaves
            // selectedIndex unchanged.
            view.findViewById(R.id.dialog_alarm_custom).setOnClickListener(v -> {
                dialog.dismiss();
                showCustomTimer(activity);
                AppPrefs.getInstance2().setTimerPositionLastPick(5);
            });
            // Off row, with index 4; OK turns this into a turn-off time of 0.
            view.findViewById(R.id.dialog_alarm_off).setOnClickListener(v -> {
                iv_off.setImageResource(R.drawable.alarm_ic_selected);
                tv_off.setTextColor(ContextCompat.getColor(activity, R.color.alarm_text));
                iv10.setImageResource(R.drawable.alarm_ic_unselect);
                tv10.setTextColor(Color.BLACK);
                iv30.setImageResource(R.drawable.alarm_ic_unselect);
                tv30.setTextColor(Color.BLACK);
                iv20.setImageResource(R.drawable.alarm_ic_unselect);
                tv20.setTextColor(Color.BLACK);
                iv_custom.setImageResource(R.drawable.alarm_ic_unselect);
                tv_custom.setTextColor(Color.BLACK);
                iv60.setImageResource(R.drawable.alarm_ic_unselect);
                tv60.setTextColor(Color.BLACK);
                selectedIndex = 4;

                AppPrefs.getInstance2().setTimerPositionLastPick(4);

            });
            // The toggle changes only the static field and the row look; it is saved only on OK.
            view.findViewById(R.id.dialog_alarm_last_one).setOnClickListener(v -> {
                lastOneChecked = !lastOneChecked;
                if (lastOneChecked) {
                    iv_check_last_one.setImageResource(R.drawable.alarm_ic_cb_checked);
                    tv_check_last_one.setTextColor(ContextCompat.getColor(activity, R.color.alarm_text));
                } else {
                    iv_check_last_one.setImageResource(R.drawable.alarm_ic_cb);
                    tv_check_last_one.setTextColor(Color.BLACK);
                }
            });
            // Cancel saves neither the turn-off time nor the toggle; a row's last pick is already
            // saved.
            view.findViewById(R.id.dialog_alarm_tvCancel).setOnClickListener(v -> dialog.dismiss());
            view.findViewById(R.id.dialog_alarm_tvOk).setOnClickListener(v -> {
                dialog.dismiss();
                // Index 4 clears the timer by storing 0.
                if (selectedIndex == 4) {
                    AppPrefs.getInstance2().setTimerTurnOffTime(0L);
                } else {

                    // For example, index 2 stores now + 1,800,000 ms and the toast shows 30 in
                    // place of xxx. If selectedIndex is 5 from a stored custom pick, no case
                    // matches and the turn-off time is left as it was.
                    switch (selectedIndex) {
                        case 0:
                            AppPrefs.getInstance2().setTimerTurnOffTime(System.currentTimeMillis() + 1000 * 60 * 10);
                            Toast.makeText(app, activity.getString(R.string.alarm_done_toast_minutes).replace("xxx", "10"), Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            AppPrefs.getInstance2().setTimerTurnOffTime(System.currentTimeMillis() + 1000 * 60 * 20);
                            Toast.makeText(app, activity.getString(R.string.alarm_done_toast_minutes).replace("xxx", "20"), Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            AppPrefs.getInstance2().setTimerTurnOffTime(System.currentTimeMillis() + 1000 * 60 * 30);
                            Toast.makeText(app, activity.getString(R.string.alarm_done_toast_minutes).replace("xxx", "30"), Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            AppPrefs.getInstance2().setTimerTurnOffTime(System.currentTimeMillis() + 1000 * 60 * 60);
                            Toast.makeText(app, activity.getString(R.string.alarm_done_toast_minutes).replace("xxx", "60"), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }

                // Runs for every index, so the toggle is saved and the timer is set up again even
                // when the time is unchanged.
                AppPrefs.getInstance2().setTimerLastOne(lastOneChecked);
                app.setUpTimerStop();
            });

        } catch (Exception ex) {
            Logger.debug("error onClick tvAlarm PlayerActivity: " + ex.getMessage());
        }
    }

}
