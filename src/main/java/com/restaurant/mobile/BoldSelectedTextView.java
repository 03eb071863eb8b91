/*
 * A text view that swaps its font each time its selected state is set. Selected uses the bold font
 * resource and unselected the regular one, applied through Calligraphy before the normal selection
 * handling runs.
 */
package com.restaurant.mobile;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * A special TextView that changes between bold and not bold when selected.
 */
public class BoldSelectedTextView extends AppCompatTextView {
    public BoldSelectedTextView(Context context) {
        super(context);
    }

    public BoldSelectedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoldSelectedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelected(boolean selected) {
        String openSans;
        if (selected) {
            openSans = getContext().getString(R.string.OpenSans_Bold);
        } else {
            openSans = getContext().getString(R.string.OpenSans);
        }

        // Applied on every call, even when the selected state does not change, so the font always
        // matches the latest argument.
        CalligraphyUtils.applyFontToTextView(getContext(), this, openSans);

        super.setSelected(selected);
    }
}
