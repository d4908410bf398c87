package com.valravik.android.inapp.dto;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Header of an in-app message: the message id and the campaign id.
 */
public class Metadata implements Parcelable {

    /** Message id. */
    public String mid;

    /** Campaign id. */
    public String cid;

    /**
     * Leaves both ids null, unlike the JSON constructor, which gives empty strings.
     */
    public Metadata() {
    }

    /**
     * Reads "mid" and "cid"; a missing key gives an empty string.
     */
    public Metadata(JSONObject o) {
        mid = o.optString("mid");
        cid = o.optString("cid");
    }

    /**
     * Reads in the order writeToParcel writes, mid then cid. Changing one order without the other
     * swaps the two ids.
     */
    protected Metadata(Parcel in) {
        mid = in.readString();
        cid = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mid);
        dest.writeString(cid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Metadata> CREATOR = new Creator<Metadata>() {
        @Override
        public Metadata createFromParcel(Parcel in) {
            return new Metadata(in);
        }

        @Override
        public Metadata[] newArray(int size) {
            return new Metadata[size];
        }
    };
}
