package com.valravik.android.inapp.dto;

import com.valravik.android.constants.Constants;

import java.io.Serializable;

/**
 * Which in-app messages to show and the colours the host app wants for them.
 */
public class CustomMessage implements Serializable {

    /**
     * Fixed, because the object travels to the dialog as a Serializable in a Bundle. Every field
     * must stay Serializable.
     */
    private static final long serialVersionUID = 1L;

    /** Type of messages to show. */
    public Constants.PyzeInAppMessageType type;

    /** Colours as "#RRGGBB" strings; an invalid one falls back to the default colour. */
    public String buttonTextColor;
    public String buttonBackgroundColor;
    public String backgroundColor;
    public String navigationBarColor;
}
