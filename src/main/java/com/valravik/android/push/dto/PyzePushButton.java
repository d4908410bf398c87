package com.valravik.android.push.dto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class represents a push notification button.
 */
public class PyzePushButton {

    /** Name of the button. */
    public String buttonName;

    /** Button id. */
    public String buttonId;

    /** Button action type. */
    public String actionType;

    /** Button action info. */
    public String actionInfo;

    /**
     * Constructs {@link PyzePushButton} instance.
     */
    public PyzePushButton() {

    }

    /**
     * Constructs {@link PyzePushButton} instance.
     * @param actionObject {@link JSONObject} instance.
     * @throws JSONException in case of invalid {@link JSONObject} instance.
     */
    public PyzePushButton(JSONObject actionObject) throws JSONException {
        // All four keys are required; a missing or non-string value throws JSONException, so one
        // bad button aborts parsing of the whole button list.
        this.buttonName = actionObject.getString("btnName");
        this.buttonId = actionObject.getString("btnId");
        this.actionType = actionObject.getString("a_type");
        this.actionInfo = actionObject.getString("a_info");
    }

}
