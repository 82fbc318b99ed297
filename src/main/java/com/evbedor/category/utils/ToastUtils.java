/*
 * Shows short toasts through the application context, so callers need no Activity.
 */
package com.evbedor.category.utils;

import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.evbedor.category.KekeApplication;

public class ToastUtils {

    public static void show(String text) {
        Toast.makeText(KekeApplication.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 带图标的提示，图标在文字上方
     */
    public static void show(int iconRes, String text) {
        // A plain TextView replaces the standard toast layout so the icon can sit on top.
        TextView view = new TextView(KekeApplication.getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        // The second argument is the top drawable; 0 leaves the other sides empty.
        view.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        Toast toast = new Toast(KekeApplication.getContext());
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
