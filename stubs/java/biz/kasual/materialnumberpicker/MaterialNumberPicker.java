// Stand-in for the MaterialNumberPicker library (biz.kasual.materialnumberpicker), which no
// registry here serves: the platform NumberPicker with a range that starts at 0.
package biz.kasual.materialnumberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * The callers only set and read the value, so the range comes from the layout: android:max gives
 * the highest value (59 when absent, enough for minutes). Values, range and the value-change
 * listener are NumberPicker's own.
 */
public class MaterialNumberPicker extends NumberPicker {

    public MaterialNumberPicker(Context context) {
        this(context, null);
    }

    public MaterialNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinValue(0);
        setMaxValue(attrs == null ? 59
                : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 59));
    }
}
