/*
 * Makes a copy of text in which one range is both styled and coloured.
 */
package com.evbedor.category.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

public class SpannableUtils {

    /**
     * [start, end) 的文字使用 style（Typeface 的样式）和 color
     */
    public static SpannableString getSpannable(String text, int start, int end, int style, int color) {
        SpannableString spannable = new SpannableString(text);
        // start and end must lie within text, or setSpan throws. EXCLUSIVE_EXCLUSIVE means text
        // inserted at either edge of the range does not take the style.
        spannable.setSpan(new StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
