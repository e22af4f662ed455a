/*
 * Lets the user browse color themes in a pager, previews the chosen one as a gradient behind a
 * demo image, and saves it to AppPrefs as the COLOR theme style with its position. The "showBack"
 * extra picks one of two flows. With it, a back button and an action-bar Set button open a
 * confirmation overlay whose Reload card saves the choice and restarts the app. Without it, the
 * action bar is hidden and a bottom Set button saves, reports RESULT_OK and finishes. Selections
 * from the pager adapter update selectedColor, which applyBackgroundGradient maps to a drawable.
 */
package com.ixvodex.media.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import app.adapter.OnThemeSelectListener;
import app.adapter.ThemePagerAdapter;
import app.dialog.AppPrefs;

import com.ixvodex.media.app.App;
import com.ixvodex.media.view.VPFixed;
import com.rd.PageIndicatorView;
import com.redplayer.redmusicplayer.musicplayer.R;

public class ThemeColorActivity extends AppCompatActivity {
    private RelativeLayout actionBar;
    private VPFixed viewPager;
    private ThemePagerAdapter colorAdapter;
    private PageIndicatorView pageIndicator;
    private ImageView backButton;
    private TextView actionSetButton;
    private TextView setButton;

    /**
     * Theme position, 0 to 47 in the gradient table; seeded from AppPrefs and changed by pager
     * selections, but saved only by Set or Reload.
     */
    private int selectedColor;

    private RelativeLayout reloadLayout;
    private CardView reloadCard;
    private CardView cancelCard;
    private ProgressBar loadingBar;
    private ImageView demoImage;
    private View demoBackground;
    /**
     * Set from the "showBack" extra; stays false when the intent has no extras.
     */
    private boolean showBack = false;

    /**
     * Runs checkFirstShowPolicy on every back navigation, including the action-bar back button,
     * before the default handling.
     */
    @Override
    public void onBackPressed() {
        AppPrefs.getInstance().checkFirstShowPolicy();
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app = (App) getApplication();
        setContentView(R.layout.activity_theme_color);
        demoBackground = findViewById(R.id.activity_theme_color_bgDemo);
        actionBar = findViewById(R.id.activity_theme_color_actionbar);
        pageIndicator = findViewById(R.id.activity_theme_color_indicator);
        viewPager = findViewById(R.id.activity_theme_color_vp);
        reloadLayout = findViewById(R.id.activity_theme_color_reload);
        // Tapping the overlay itself dismisses it without saving; the two cards handle their own
        // taps.
        reloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadLayout.setVisibility(View.GONE);
            }
        });
        reloadCard = findViewById(R.id.activity_theme_color_cvReload);
        reloadCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadLayout.setVisibility(View.GONE);
                // Saves the choice before the restart, so the relaunched app finds it in AppPrefs.
                AppPrefs.getInstance2().setThemeStyle(AppPrefs.ThemeStyle.COLOR);
                AppPrefs.getInstance2().setThemePosition(selectedColor);

                loadingBar.setVisibility(View.VISIBLE);
                // Waits 1 s with the progress bar showing, then schedules MainActivityNew through
                // an alarm and ends the process, so the app starts again from MainActivityNew.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent mStartActivity = new Intent(ThemeColorActivity.this, MainActivityNew.class);
                        int mPendingIntentId = 123456;
                        // FLAG_CANCEL_CURRENT discards any earlier pending intent with the same
                        // request code, so only this launch is scheduled.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(ThemeColorActivity.this, mPendingIntentId, mStartActivity,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) ThemeColorActivity.this.getSystemService(Context.ALARM_SERVICE);
                        // The RTC alarm is set for the current time, so it is already due when
                        // System.exit(0) on the next line ends the process.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis(), mPendingIntent);
                        System.exit(0);
                    }
                }, 1000);
            }
        });
        cancelCard = findViewById(R.id.activity_theme_color_cvCancel);
        cancelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadLayout.setVisibility(View.GONE);
            }
        });
        // Assigned after the Reload listener was set; that listener reads loadingBar only on a
        // click, when it is already assigned.
        loadingBar = findViewById(R.id.activity_theme_color_pb);
        backButton = findViewById(R.id.activity_theme_color_actionbar_ivBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        setButton = findViewById(R.id.activity_theme_color_tvSet);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same save as Reload but without a restart; the caller gets RESULT_OK and handles
                // the change itself.
                AppPrefs.getInstance2().setThemeStyle(AppPrefs.ThemeStyle.COLOR);
                AppPrefs.getInstance2().setThemePosition(selectedColor);
                AppPrefs.getInstance().checkFirstShowPolicy();
                setResult(RESULT_OK);
                finish();
            }
        });
        actionSetButton = findViewById(R.id.activity_theme_color_actionbar_tvSet);
        actionSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only opens the confirmation overlay; nothing is saved until Reload is tapped.
                reloadLayout.setVisibility(View.VISIBLE);
            }
        });

        demoImage = findViewById(R.id.activity_theme_color_ivDemo);


        if (getIntent() != null && getIntent().getExtras() != null) {
            showBack = getIntent().getExtras().getBoolean("showBack", false);
        }
        // Back-capable mode: shows back and action-bar Set, hides the bottom Set, and pins the
        // page indicator to the parent's bottom edge.
        if (showBack) {
            backButton.setVisibility(View.VISIBLE);
            setButton.setVisibility(View.GONE);
            actionSetButton.setVisibility(View.VISIBLE);
            // Edits the existing layout params and sets them back so the new rule takes effect.
            RelativeLayout.LayoutParams paramPh = (RelativeLayout.LayoutParams) pageIndicator.getLayoutParams();
            paramPh.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            pageIndicator.setLayoutParams(paramPh);
        } else {
            actionBar.setVisibility(View.GONE);
            setButton.setVisibility(View.VISIBLE);
        }

        //sau khi set show action bar
        selectedColor = AppPrefs.getInstance2().getThemePosition();
        colorAdapter = new ThemePagerAdapter(this);
        // Each selection updates the preview at once, while AppPrefs is left untouched until Set
        // or Reload.
        colorAdapter.setListener(new OnThemeSelectListener() {
            @Override
            public void onThemeSelected(int position) {
                selectedColor = position;
                applyBackgroundGradient();
            }
        });
        viewPager.setAdapter(colorAdapter);
        pageIndicator.setViewPager(viewPager);

        //check viewPager
        if (selectedColor <= 11) {
            // Opens the page holding the saved position, twelve positions per page: 0–11 on page
            // 0, 12–23 on page 1, 24–35 on page 2, anything higher on page 3; e.g. 30 opens page
            // 2, and a negative value falls to page 0.
            viewPager.setCurrentItem(0);
        } else if (selectedColor <= 23) {
            viewPager.setCurrentItem(1);
        } else if (selectedColor <= 35) {
            viewPager.setCurrentItem(2);
        } else {
            viewPager.setCurrentItem(3);
        }

        // Draws the preview for the saved position before any selection is made.
        applyBackgroundGradient();
    }

    /**
     * Clears any color filter on the demo image, then gives the demo background the gradient
     * drawable numbered like selectedColor; position 0 and every value outside 0–47 use
     * background_gradient_0_v2.
     */
    private void applyBackgroundGradient() {
        demoImage.clearColorFilter();
        switch (selectedColor) {
            case 0:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_0_v2);
                break;
            case 1:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_1);
                break;
            case 2:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_2);
                break;
            case 3:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_3);
                break;
            case 4:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_4);
                break;
            case 5:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_5);
                break;
            case 6:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_6);
                break;
            case 7:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_7);
                break;
            case 8:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_8);
                break;
            case 9:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_9);
                break;
            case 10:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_10);
                break;
            case 11:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_11);
                break;
            case 12:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_12);
                break;
            case 13:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_13);
                break;
            case 14:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_14);
                break;
            case 15:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_15);
                break;
            case 16:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_16);
                break;
            case 17:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_17);
                break;
            case 18:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_18);
                break;
            case 19:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_19);
                break;
            case 20:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_20);
                break;
            case 21:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_21);
                break;
            case 22:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_22);
                break;
            case 23:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_23);
                break;
            case 24:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_24);
                break;
            case 25:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_25);
                break;
            case 26:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_26);
                break;
            case 27:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_27);
                break;
            case 28:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_28);
                break;
            case 29:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_29);
                break;
            case 30:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_30);
                break;
            case 31:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_31);
                break;
            case 32:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_32);
                break;
            case 33:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_33);
                break;
            case 34:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_34);
                break;
            case 35:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_35);
                break;
            case 36:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_36);
                break;
            case 37:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_37);
                break;
            case 38:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_38);
                break;
            case 39:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_39);
                break;
            case 40:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_40);
                break;
            case 41:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_41);
                break;
            case 42:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_42);
                break;
            case 43:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_43);
                break;
            case 44:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_44);
                break;
            case 45:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_45);
                break;
            case 46:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_46);
                break;
            case 47:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_47);
                break;
            // Positions the table lacks, e.g. 48 or -1, get the position-0 gradient.
            default:
                demoBackground.setBackgroundResource(R.drawable.background_gradient_0_v2);
                break;
        }
    }
}
