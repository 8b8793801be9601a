/*
 * Stand-in for com.thebrownarrow.customfont.CustomFontTextView (not served): a TextView that can be
 * inflated from XML. The real one loads a font from the app's assets through a custom attribute;
 * no layout here sets one, so it shows text in the TextView's own typeface.
 */
package com.thebrownarrow.customfont;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
