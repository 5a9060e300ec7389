/*
 * Holds one in-app message record and carries it across Android Parcels. writeToParcel and
 * readFromParcel must keep the same field order, because Parcel values are read back by position.
 * The payload travels as JSON text, with an empty string standing for a null payload. dump builds
 * a single-line log string, and isNudge reads the template name from the payload.
 */
package com.moe.pushlibrary.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.moe.pushlibrary.MoEHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppMessage implements Parcelable {

    public static final int TYPE_STATIC = 0;
    public static final int TYPE_SMART = 1;
    public static final int TYPE_ADVANCED = 2;
    public static final int TYPE_SELF_HANDLED = 3;

    public long _id;
    public String cid;
    public JSONObject payload;
    public int max_times;
    public int delay_in_secs;
    public long ttl;
    public int shown_count;
    public long gtime;
    public boolean isClicked;
    public Bitmap image;
    public boolean isSmart;
    public int type;
    public String content;

    public InAppMessage() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(cid);
        // A null payload is written as an empty string so its slot in the sequence is kept, and
        // readFromParcel leaves payload null for it.
        if (payload != null)
            dest.writeString(payload.toString());
        else
            dest.writeString("");
        dest.writeLong(ttl);
        dest.writeInt(isClicked ? 1 : 0);
        dest.writeInt(max_times);
        dest.writeInt(delay_in_secs);
        dest.writeInt(shown_count);
        dest.writeLong(gtime);
        dest.writeInt(isSmart ? 1 : 0);
        dest.writeParcelable(image, 0);
        dest.writeInt(type);
        dest.writeString(content);
    }

    public void readFromParcel(Parcel in) {
        _id = in.readLong();
        cid = in.readString();
        String payloadString = in.readString();
        // The empty string written for a null payload skips parsing, and a malformed string is
        // logged while payload stays unset.
        if (!TextUtils.isEmpty(payloadString)) {
            try {
                payload = new JSONObject(payloadString);
            } catch (JSONException e) {
                Log.e("Event", "readFromParcel", e);
            }
        }
        ttl = in.readLong();
        // Reads must follow writeToParcel's order exactly: ttl, isClicked, max_times,
        // delay_in_secs, shown_count, gtime, isSmart, image, type, content.
        isClicked = in.readInt() != 0;
        max_times = in.readInt();
        delay_in_secs = in.readInt();
        shown_count = in.readInt();
        gtime = in.readLong();
        isSmart = in.readInt() == 1;
        // The Bitmap class loader is passed so the nested Parcelable image can be recreated.
        image = in.readParcelable(Bitmap.class.getClassLoader());
        type = in.readInt();
        content = in.readString();
    }

    public InAppMessage(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Android needs this public static CREATOR to rebuild instances, and it routes each parcel to
     * the Parcel constructor.
     */
    public static final Creator<InAppMessage> CREATOR = new Creator<InAppMessage>() {
        @Override
        public InAppMessage createFromParcel(Parcel source) {
            return new InAppMessage(source);
        }

        @Override
        public InAppMessage[] newArray(int size) {
            return new InAppMessage[size];
        }
    };

    public String dump() {
        StringBuilder builder = new StringBuilder();
        builder.append(" _id: ").append(_id).append(" , cid: ").append(cid).append(" , payload: ");
        if (payload != null)
            builder.append(payload.toString());
        else
            builder.append("null");
        builder.append(" , max_times: ").append(max_times).append(" , delay_in_secs: ").append(delay_in_secs).append(" , show_count: ").append(shown_count)
                .append(" , gtime: ").append(gtime).append(" , isClicked: ").append(isClicked);
        // content is appended only when it is non-null, while a missing payload prints as "null".
        if (content != null)
            builder.append(" , content: ").append(content);
        builder.append(" , type: ").append(type);
        return builder.toString();
    }

    /**
     * Method to find if this InApp Message is a Nudge
     *
     * @return true if Nudge, false otherwise
     */
    public boolean isNudge() {
        if (payload != null) {
            try {
                // Returns true only for the "message_and_close_button_embedded" template; a
                // missing key throws JSONException, which is logged and leads to false.
                return payload.getString("template_name").equals("message_and_close_button_embedded");
            } catch (JSONException e) {
                Log.e(MoEHelper.TAG, "InAppMessage: isANudgeInAppMessage", e);
            }
        }
        return false;
    }
}
