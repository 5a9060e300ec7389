// Stand-in for the OneSignal push service's SDK (what it needs is not served): keeps and prints
// the tags it is sent, and sends nothing.
package com.onesignal;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OneSignal {
    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static class Builder {
        private Builder() {
        }

        public Builder setAutoPromptLocation(boolean enable) {
            return this;
        }

        public void init() {
            userId = UUID.randomUUID().toString();
        }
    }

    private static String userId;
    private static final Map<String, String> tags = new HashMap<String, String>();

    public static Builder startInit(Context context) {
        tags.clear();
        return new Builder();
    }

    public static void idsAvailable(IdsAvailableHandler handler) {
        handler.idsAvailable(userId, null);
    }

    public static void sendTag(String key, String value) {
        tags.put(key, value);
        System.out.println("onesignal: sendTag " + key + " " + value);
    }

    /**
     * OneSignal's getTags takes a handler; this returns the kept map itself.
     */
    public static Map<String, String> getTags() {
        return tags;
    }
}
