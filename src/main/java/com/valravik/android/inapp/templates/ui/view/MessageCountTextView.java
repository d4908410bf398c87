/*
 * A TextView that shows a message position as "current/total"; the constructors only pass through,
 * so it can be built in code or inflated from a layout.
 */
package com.valravik.android.inapp.templates.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the position of the current in-app message, as "current/total".
 */
public class MessageCountTextView extends TextView {

    public MessageCountTextView(Context context) {
        super(context);
    }

    public MessageCountTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageCountTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Values are shown as given, with no range check: (2, 5) shows "2/5" and (0, 0) shows "0/0".
     */
    public void setMessageCount(int current, int total) {
        setText(current + "/" + total);
    }
}
