/*
 * Shows one page of twelve theme swatches and reports which one the user taps. The page index
 * given to the constructor picks the swatch backgrounds: page 0 sets only the first swatch, pages
 * 1 and 2 fill all twelve from their own ranges, and any other index uses the last range. A check
 * icon is moved with a ConstraintSet onto the selected swatch. At start it marks the stored theme
 * only if that theme falls on this page, and afterwards it follows taps. Taps are mapped from view
 * id to a position from 0 to 11 and passed to the listener, which never learns the page.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.BaseApplication;
import app.dialog.AppPrefs;

import com.redplayer.redmusicplayer.musicplayer.R;

public class SelectThemeView extends RelativeLayout implements View.OnClickListener {

    // swatches used to show the palette
    private ConstraintLayout selectContainer;
    private ImageView swatch0;
    private ImageView swatch1;
    private ImageView swatch2;
    private ImageView swatch3;
    private ImageView swatch4;
    private ImageView swatch5;
    private ImageView swatch6;
    private ImageView swatch7;
    private ImageView swatch8;
    private ImageView swatch9;
    private ImageView swatch10;
    private ImageView swatch11;

    /**
     * Optional and set through setSelectThemeListener. With none set, a tap only moves the check
     * mark.
     */
    private SelectThemeListener listener;

    /**
     * The page this view shows, fixed at construction. It is compared with the stored theme
     * position divided by 12.
     */
    private int themeIndex = 0;

    /**
     * Must be a direct child of selectContainer so that the constraints in highlightSelected apply
     * to it. It is GONE when the stored theme lies on another page.
     */
    private ImageView checkIcon;

    /**
     * themeIndex has to be assigned before initViews runs, because initViews reads it both to
     * choose backgrounds and to decide whether the check mark shows.
     */
    public SelectThemeView(final Context context, int index) {
        super(context);
        themeIndex = index;
        initViews();
    }

    /**
     * Pins the check mark's left and bottom edges to the left and bottom of the chosen swatch,
     * placing it at that swatch's lower-left corner. It clones the container's current
     * constraints, changes only the mark's two connections and applies them back, so other views
     * keep their layout. It also makes the mark visible, since the mark starts GONE on pages that
     * do not hold the stored theme.
     */
    private void highlightSelected(int index) {
        checkIcon.setVisibility(VISIBLE);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(selectContainer);
        // This is the default for any index outside 0..11, which matches no case below, so such an
        // index puts the mark on the first swatch.
        int id = swatch0.getId();
        switch (index) {
            case 0:
                id = swatch0.getId();
                break;
            case 1:
                id = swatch1.getId();
                break;
            case 2:
                id = swatch2.getId();
                break;
            case 3:
                id = swatch3.getId();
                break;
            case 4:
                id = swatch4.getId();
                break;
            case 5:
                id = swatch5.getId();
                break;
            case 6:
                id = swatch6.getId();
                break;
            case 7:
                id = swatch7.getId();
                break;
            case 8:
                id = swatch8.getId();
                break;
            case 9:
                id = swatch9.getId();
                break;
            case 10:
                id = swatch10.getId();
                break;
            case 11:
                id = swatch11.getId();
                break;
        }
        constraintSet.connect(checkIcon.getId(), ConstraintSet.LEFT, id, ConstraintSet.LEFT);
        constraintSet.connect(checkIcon.getId(), ConstraintSet.BOTTOM, id, ConstraintSet.BOTTOM);
        // Applying the set is what actually moves the mark; connect alone only edits the copy.
        constraintSet.applyTo(selectContainer);
    }

    /**
     * Set up all the views
     */
    private void initViews() {
        // inflate our layout
        BaseApplication app = (BaseApplication) getContext().getApplicationContext();
        // Inflated with a null root. The height comes from a dimension resource, not the layout,
        // so every page gets the same fixed height.
        View v = View.inflate(getContext(), R.layout.view_select_theme, null);
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.select_theme_size_vp_select)));
        // Looked up through this view rather than v, which works because v was just added as a
        // child.
        selectContainer = findViewById(R.id.view_select_theme_select);
        checkIcon = v.findViewById(R.id.view_select_theme_ivCb);

        // initialise swatches
        swatch0 = v.findViewById(R.id.view_select_theme_select_0);
        swatch1 = v.findViewById(R.id.view_select_theme_select_1);
        swatch2 = v.findViewById(R.id.view_select_theme_select_2);
        swatch3 = v.findViewById(R.id.view_select_theme_select_3);
        swatch4 = v.findViewById(R.id.view_select_theme_select_4);
        swatch5 = v.findViewById(R.id.view_select_theme_select_5);
        swatch6 = v.findViewById(R.id.view_select_theme_select_6);
        swatch7 = v.findViewById(R.id.view_select_theme_select_7);
        swatch8 = v.findViewById(R.id.view_select_theme_select_8);
        swatch9 = v.findViewById(R.id.view_select_theme_select_9);
        swatch10 = v.findViewById(R.id.view_select_theme_select_10);
        swatch11 = v.findViewById(R.id.view_select_theme_select_11);

        // Page 0 replaces only the first swatch's background, and the other eleven keep what the
        // layout gives them. Page 1 uses gradients 12 to 23 and page 2 uses 24 to 35. Every other
        // index, including negative ones and those above 2, uses 36 to 47.
        if (themeIndex == 0) {
            swatch0.setBackgroundResource(R.drawable.background_gradient_0_select_v2);
        } else if (themeIndex == 1) {
            swatch0.setBackgroundResource(R.drawable.background_gradient_12_select);
            swatch1.setBackgroundResource(R.drawable.background_gradient_13_select);
            swatch2.setBackgroundResource(R.drawable.background_gradient_14_select);
            swatch3.setBackgroundResource(R.drawable.background_gradient_15_select);
            swatch4.setBackgroundResource(R.drawable.background_gradient_16_select);
            swatch5.setBackgroundResource(R.drawable.background_gradient_17_select);
            swatch6.setBackgroundResource(R.drawable.background_gradient_18_select);
            swatch7.setBackgroundResource(R.drawable.background_gradient_19_select);
            swatch8.setBackgroundResource(R.drawable.background_gradient_20_select);
            swatch9.setBackgroundResource(R.drawable.background_gradient_21_select);
            swatch10.setBackgroundResource(R.drawable.background_gradient_22_select);
            swatch11.setBackgroundResource(R.drawable.background_gradient_23_select);
        } else if (themeIndex == 2) {
            swatch0.setBackgroundResource(R.drawable.background_gradient_24_select);
            swatch1.setBackgroundResource(R.drawable.background_gradient_25_select);
            swatch2.setBackgroundResource(R.drawable.background_gradient_26_select);
            swatch3.setBackgroundResource(R.drawable.background_gradient_27_select);
            swatch4.setBackgroundResource(R.drawable.background_gradient_28_select);
            swatch5.setBackgroundResource(R.drawable.background_gradient_29_select);
            swatch6.setBackgroundResource(R.drawable.background_gradient_30_select);
            swatch7.setBackgroundResource(R.drawable.background_gradient_31_select);
            swatch8.setBackgroundResource(R.drawable.background_gradient_32_select);
            swatch9.setBackgroundResource(R.drawable.background_gradient_33_select);
            swatch10.setBackgroundResource(R.drawable.background_gradient_34_select);
            swatch11.setBackgroundResource(R.drawable.background_gradient_35_select);
        } else {
            swatch0.setBackgroundResource(R.drawable.background_gradient_36_select);
            swatch1.setBackgroundResource(R.drawable.background_gradient_37_select);
            swatch2.setBackgroundResource(R.drawable.background_gradient_38_select);
            swatch3.setBackgroundResource(R.drawable.background_gradient_39_select);
            swatch4.setBackgroundResource(R.drawable.background_gradient_40_select);
            swatch5.setBackgroundResource(R.drawable.background_gradient_41_select);
            swatch6.setBackgroundResource(R.drawable.background_gradient_42_select);
            swatch7.setBackgroundResource(R.drawable.background_gradient_43_select);
            swatch8.setBackgroundResource(R.drawable.background_gradient_44_select);
            swatch9.setBackgroundResource(R.drawable.background_gradient_45_select);
            swatch10.setBackgroundResource(R.drawable.background_gradient_46_select);
            swatch11.setBackgroundResource(R.drawable.background_gradient_47_select);
        }

        // the check mark is shown only on the page that holds the current theme
        if ((AppPrefs.getInstance2().getThemePosition() / 12) == themeIndex) {
            highlightSelected(AppPrefs.getInstance2().getThemePosition() % 12);
        } else {
            checkIcon.setVisibility(GONE);
        }

        // set on click listeners
        swatch0.setOnClickListener(this);
        swatch1.setOnClickListener(this);
        swatch2.setOnClickListener(this);
        swatch3.setOnClickListener(this);
        swatch4.setOnClickListener(this);
        swatch5.setOnClickListener(this);
        swatch6.setOnClickListener(this);
        swatch7.setOnClickListener(this);
        swatch8.setOnClickListener(this);
        swatch9.setOnClickListener(this);
        swatch10.setOnClickListener(this);
        swatch11.setOnClickListener(this);
    }

    /**
     * Gives callers direct access to the check mark view. A later tap on this page makes it
     * visible again through highlightSelected.
     */
    public ImageView getIvCb() {
        return checkIcon;
    }

    /**
     * Maps the tapped swatch's id back to its position, then moves the mark before notifying the
     * listener. An id that matches no case leaves index 0. Any exception from highlighting or from
     * the listener is caught and dropped, so neither one propagates out of the click.
     */
    @Override
    public void onClick(View v) {
        try {
            int index = 0;
            switch (v.getId()) {
                case R.id.view_select_theme_select_0:
                    index = 0;
                    break;
                case R.id.view_select_theme_select_1:
                    index = 1;
                    break;
                case R.id.view_select_theme_select_2:
                    index = 2;
                    break;
                case R.id.view_select_theme_select_3:
                    index = 3;
                    break;
                case R.id.view_select_theme_select_4:
                    index = 4;
                    break;
                case R.id.view_select_theme_select_5:
                    index = 5;
                    break;
                case R.id.view_select_theme_select_6:
                    index = 6;
                    break;
                case R.id.view_select_theme_select_7:
                    index = 7;
                    break;
                case R.id.view_select_theme_select_8:
                    index = 8;
                    break;
                case R.id.view_select_theme_select_9:
                    index = 9;
                    break;
                case R.id.view_select_theme_select_10:
                    index = 10;
                    break;
                case R.id.view_select_theme_select_11:
                    index = 11;
                    break;
            }
            highlightSelected(index);
            // Only the page-relative position is passed. Under the scheme initViews reads, page 2
            // with position 3 corresponds to stored position 2 * 12 + 3 = 27.
            if (listener != null) {
                listener.onThemeSelected(index);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces any earlier listener. Passing null is allowed and stops notifications.
     */
    public void setSelectThemeListener(SelectThemeListener listener) {
        this.listener = listener;
    }
}
