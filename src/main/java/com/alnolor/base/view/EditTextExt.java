/*
 * Edit text for XML inflation that reads one integer attribute in its constructor. A value of 0
 * sets the regular BaseTypeface face and 1 the medium face; any other value keeps the typeface set
 * up by the AppCompat parent.
 */
package com.alnolor.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import app.StyleableIds;

import com.alnolor.base.model.BaseTypeface;

public class EditTextExt extends AppCompatEditText {
    /**
     * Stays 0 when the attribute is absent, which selects the regular face.
     */
    private int fontStyle = 0;

    public EditTextExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.attrsExtra);
            setAttributes(a);
            // Recycled only after setAttributes has read the value it needs.
            a.recycle();
        }
        applyTypeface();
    }

    private void applyTypeface() {
        switch (fontStyle) {
            case 0:
                setTypeface(BaseTypeface.getInstance().getRegular());
                break;
            case 1:
                setTypeface(BaseTypeface.getInstance().getMedium());
                break;
            default:
                break;
        }
    }

    private void setAttributes(TypedArray a) {
        if (a.hasValue(StyleableIds.indexDefault)) {
            fontStyle = a.getInt(StyleableIds.indexDefault, 0);
        }
    }
}
