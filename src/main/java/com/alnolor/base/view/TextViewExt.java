/*
 * Text view that picks its BaseTypeface face from one integer attribute read at construction: 1
 * gives medium, and every other value, an absent attribute included, gives regular.
 */
package com.alnolor.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.StyleableIds;

import com.alnolor.base.model.BaseTypeface;

public class TextViewExt extends AppCompatTextView {
    private int fontStyle = 0;

    public TextViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.attrsExtra);
            setAttributes(a);
            a.recycle();
        }
        applyTypeface();
    }

    private void applyTypeface() {
        // Unlike EditTextExt, values other than 0 and 1 still get the regular face.
        if (fontStyle == 1)
            setTypeface(BaseTypeface.getInstance().getMedium());
        else
            setTypeface(BaseTypeface.getInstance().getRegular());
    }

    private void setAttributes(TypedArray a) {
        if (a.hasValue(StyleableIds.indexDefault)) {
            fontStyle = a.getInt(StyleableIds.indexDefault, 0);
        }
    }
}
