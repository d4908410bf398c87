package com.valravik.android.inapp.dto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An in-app message as the growth server returns it.
 */
public class Message {

    /**
     * Every string field is filled by optString, so a missing key gives an empty string, never
     * null.
     */
    public String templateId;
    public String title;
    public String body;

    /** The message's "mid" and "cid". */
    public Metadata metadata;

    /** Never null; empty when the message has no "templateData". */
    public TemplateData templateData;

    /**
     * Colours, image and buttons of a message.
     */
    public static class TemplateData {
        public String titleColor;
        public String msgColor;
        public String canvasBackgroundColor;
        public String imageUrl;

        /** Never null after parsing; empty when there are no buttons. */
        public List<Button> buttons;
    }

    /**
     * A message button; action is a deep link, a webhook or a "unique-id" link.
     */
    public static class Button {
        public String title;
        public String titleColor;
        public String backgroundColor;
        public String action;
    }

    /**
     * Parses the message JSON; missing strings, including those of a missing "templateData",
     * become empty strings.
     */
    public Message(JSONObject o) throws JSONException {
        // The ids are read from the top level of the same object, not from a nested key.
        metadata = new Metadata(o);
        templateId = o.optString("templateId");
        title = o.optString("title");
        body = o.optString("body");

        // The template data and its button list are created before the JSON is read, so both exist
        // even when "templateData" is missing or not an object.
        templateData = new TemplateData();
        templateData.buttons = new ArrayList<>();
        JSONObject td = o.optJSONObject("templateData");
        if (td == null) {
            td = new JSONObject();
        }
        templateData.titleColor = td.optString("titleColor");
        templateData.msgColor = td.optString("msgColor");
        templateData.canvasBackgroundColor = td.optString("canvasBackgroundColor");
        templateData.imageUrl = td.optString("imageUrl");
        JSONArray buttons = td.optJSONArray("buttons");
        if (buttons != null) {
            for (int i = 0; i < buttons.length(); i++) {
                // An element of "buttons" that is not an object throws JSONException, and the
                // whole message fails to parse.
                JSONObject b = buttons.getJSONObject(i);
                Button button = new Button();
                button.title = b.optString("title");
                button.titleColor = b.optString("titleColor");
                button.backgroundColor = b.optString("backgroundColor");
                button.action = b.optString("action");
                templateData.buttons.add(button);
            }
        }
    }
}
