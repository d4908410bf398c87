package com.valravik.android.push.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class represents push message payload.
 */
public class PyzePushMessage {

    /** Message Id. */
    public String messageId;

    /** Push campaign Id. */
    public String campaignId;

    /** Message Title. */
    public String title;

    /** Message body. */
    public String message;

    /** Image rich media url of the message. */
    public String imageUrl;

    /** List of buttons for the message. */
    public List<PyzePushButton> actionButtons;

    /** Action type. */
    public String actionType;

    /** Action info. */
    public String actionInfo;

    /**
     * Constructs {@link PyzePushMessage} instance.
     */
    public PyzePushMessage() {

    }

    /**
     * Constructs {@link PyzePushMessage} instance.
     * @param data {@link Map} instance containg data.
     */
    public PyzePushMessage(Map<String, String> data) {
        // Every field is read with Map.get, so any absent key leaves that field null rather than
        // failing.
        this.messageId = data.get("mid");
        this.campaignId = data.get("cid");
        this.title = data.get("title");
        this.message = data.get("msg");
        this.imageUrl = data.get("mediaUrl");
        this.actionType = data.get("a_type");
        this.actionInfo = data.get("a_info");
        // A malformed "pyze_actions" value does not fail construction; the message is kept with
        // actionButtons set to null.
        try {
            this.actionButtons = getParsedActions(data);
        } catch (JSONException e) {
            this.actionButtons = null;
        }
    }

    /*
     * Parse Actions
     */
    private ArrayList<PyzePushButton> getParsedActions(Map<String, String> data)
            throws JSONException {
        // Stays null both when "pyze_actions" is absent and when it is an empty array, so callers
        // see null, never an empty list.
        ArrayList<PyzePushButton> actionButtons = null;
        String msgActions = data.get("pyze_actions");
        if (msgActions != null) {
            JSONArray actionArray = new JSONArray(msgActions);
            if (actionArray.length() > 0) {
                actionButtons = new ArrayList<PyzePushButton>();
                for (int i = 0; i < actionArray.length(); i++) {
                    // The cast assumes each array element is an object; any other element type
                    // throws ClassCastException, which the constructor does not catch.
                    PyzePushButton pushButton = new PyzePushButton(
                            (JSONObject) actionArray.get(i));
                    actionButtons.add(pushButton);
                }
            }
        }
        return actionButtons;
    }

}
