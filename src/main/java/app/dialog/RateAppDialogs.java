/*
 * Runs a two-step in-app rating prompt. checkRateReminder reads a rate state and the last prompt
 * time from AppPrefs and decides when to show step one. Step one is a five-star picker: touch
 * position sets the static ratingStars, which the submit button then reads. Five stars marks
 * rating done and opens the store. One to four stars opens step two, which offers the store, a
 * support email or a refusal. A rate state of 1 stops all further reminders.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.text.StringUtils;

import com.redplayer.redmusicplayer.musicplayer.R;

public class RateAppDialogs {

    /**
     * Shared between the touch listener and the submit listener of the current step-one dialog; 0
     * means no star chosen yet.
     */
    private static int ratingStars;

    // Rate state: 1 = done, 0/2/3 = next reminder after 1 hour, 4 hours, 1 day
    public static void checkRateReminder(Activity activity) {
        if (AppPrefs.getInstance2().getRateApp() == 1) {
            return;
        }
        // Each state fires once and moves to the next. For example, state 0 with the last prompt
        // time 61 minutes ago shows the prompt and moves to 2. After state 3 fires it sets 1, so
        // at most three reminders appear.
        boolean needShowRate = false;
        if (AppPrefs.getInstance2().getRateApp() == 0) {
            if (System.currentTimeMillis() - AppPrefs.getInstance2().getTimeDialogRate() >= 1000 * 60 * 60) {
                AppPrefs.getInstance2().setRateApp(2);
                needShowRate = true;
            }
        } else if (AppPrefs.getInstance2().getRateApp() == 2) {
            if (System.currentTimeMillis() - AppPrefs.getInstance2().getTimeDialogRate() >= 1000 * 60 * 60 * 4) {
                AppPrefs.getInstance2().setRateApp(3);
                needShowRate = true;
            }
        } else if (AppPrefs.getInstance2().getRateApp() == 3) {
            if (System.currentTimeMillis() - AppPrefs.getInstance2().getTimeDialogRate() >= 1000 * 60 * 60 * 24) {
                AppPrefs.getInstance2().setRateApp(1);
                needShowRate = true;
            }
        }
        if (needShowRate) {
            // Called each time a reminder fires, before step one is shown.
            AppPrefs.getInstance2().saveRateDialogTime(false);
            showRateStep1(activity);
        }
    }

    /**
     * Public, so callers can show step one directly without going through the reminder state.
     */
    public static void showRateStep1(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_rate_step1, null);
        builder.setView(view);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
        ImageView iv0 = view.findViewById(R.id.dialog_rate_step1_iv0);
        ImageView iv1 = view.findViewById(R.id.dialog_rate_step1_iv1);
        ImageView iv2 = view.findViewById(R.id.dialog_rate_step1_iv2);
        ImageView iv3 = view.findViewById(R.id.dialog_rate_step1_iv3);
        ImageView iv4 = view.findViewById(R.id.dialog_rate_step1_iv4);
        // Reset on every show so a rating from an earlier dialog cannot be submitted here.
        ratingStars = 0;

        // Sharing sends a store link built from the package name and does not change the rate
        // state, so reminders continue.
        view.findViewById(R.id.dialog_rate_step1_tvShare).setOnClickListener(v -> {
            StringUtils.share(activity, "Let me recommend you this application\n" +
                            "https://play.google.com/store/apps/details?id=" + activity.getPackageName(), activity.getString(R.string.app_name),
                    "Choose one");
            dialog.dismiss();
        });
        // Later only closes the dialog; the rate state is left as checkRateReminder set it.
        view.findViewById(R.id.dialog_rate_step1_tvLater).setOnClickListener(v -> {
            dialog.dismiss();
        });
        // With zero stars the dialog stays open behind a toast. With 1 to 4 stars the rate state
        // is not changed here; step two sets it.
        view.findViewById(R.id.dialog_rate_step1_tvSubmit).setOnClickListener(v -> {
            if (ratingStars == 0) {
                Toast.makeText(activity, activity.getString(R.string.dialog_rate_0_star), Toast.LENGTH_SHORT).show();
            } else if (ratingStars == 5) {
                dialog.dismiss();
                AppPrefs.getInstance2().setRateApp(1);
                StringUtils.openStore(activity, activity.getPackageName());
            } else {
                dialog.dismiss();
                showRateStep2(activity);
            }
        });
        // The star count follows the touch position relative to the star views
        view.findViewById(R.id.dialog_rate_step1_cl).setOnTouchListener((v, event) -> {
            float x = event.getX();
            // Every star is reset on each touch event, then stars are filled from the left. Each
            // threshold is the left edge of a star view. For example, x past iv2's left edge but
            // short of iv3's gives 3 stars; x left of iv0 gives 0.
            iv0.setImageResource(R.drawable.dialog_rate_ic_star);
            iv1.setImageResource(R.drawable.dialog_rate_ic_star);
            iv2.setImageResource(R.drawable.dialog_rate_ic_star);
            iv3.setImageResource(R.drawable.dialog_rate_ic_star);
            iv4.setImageResource(R.drawable.dialog_rate_ic_star);

            ratingStars = 0;
            if (x >= iv4.getX()) {
                iv0.setImageResource(R.drawable.dialog_rate_ic_star_selected);
                iv1.setImageResource(R.drawable.dialog_rate_ic_star_selected);
                iv2.setImageResource(R.drawable.dialog_rate_ic_star_selected);
                iv3.setImageResource(R.drawable.dialog_rate_ic_star_selected);
                iv4.setImageResource(R.drawable.dialog_rate_ic_star_selected);
                ratingStars = 5;
            } else if (x >= iv3.getX()) {
                iv0.setImageResource(R.drawable.dialog_rate_ic_star_selected);
                iv1.setImageResource(R.drawable.dialog_rate_ic_star_selected);
                iv2.setImageResource(R.drawable.dialog_rate_ic_star_selected);
                iv3.setImageResource(R.drawable.dialog_rate_ic_star_selected);
                ratingStars = 4;
            } else if (x >= iv2.getX()) {
                iv0.setImageResource(R.drawable.dialog_rate_ic_star_selected);
                iv1.setImageResource(R.drawable.dialog_rate_ic_star_selected);
                iv2.setImageResource(R.drawable.dialog_rate_ic_star_selected);
                ratingStars = 3;
            } else if (x >= iv1.getX()) {
                iv0.setImageResource(R.drawable.dialog_rate_ic_star_selected);
                iv1.setImageResource(R.drawable.dialog_rate_ic_star_selected);
                ratingStars = 2;
            } else if (x >= iv0.getX()) {
                iv0.setImageResource(R.drawable.dialog_rate_ic_star_selected);
                ratingStars = 1;
            }

            // Consuming the event keeps move events coming, so the rating follows a drag.
            return true;
        });
    }

    /**
     * Both the store button and the no button set the rate state to 1. The email button leaves the
     * state unchanged.
     */
    private static void showRateStep2(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_rate_step2, null);
        builder.setView(view);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
        view.findViewById(R.id.dialog_rate_step2_tvRate5).setOnClickListener(v -> {
            dialog.dismiss();
            AppPrefs.getInstance2().setRateApp(1);
            StringUtils.openStore(activity, activity.getPackageName());
        });
        view.findViewById(R.id.dialog_rate_step2_tvNo).setOnClickListener(v -> {
            dialog.dismiss();
            AppPrefs.getInstance2().setRateApp(1);
        });
        view.findViewById(R.id.dialog_rate_step2_tvOk).setOnClickListener(v -> {
            dialog.dismiss();
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Support " + activity.getString(R.string.app_name));

            // If no app can handle a mailto intent, nothing opens and the dialog is already gone.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        });

    }

}
