package com.norvirix.free.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the Billabong font, kept in assets/fonts.
 */
public class BillabongTextView extends TextView {

    public BillabongTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Billabong.ttf"));
    }
}
