package com.moe.pushlibrary.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.exceptions.APIFailedException;
import com.moe.pushlibrary.internal.MoERestClient.API_VERSION;
import com.moe.pushlibrary.models.InAppMessage;
import com.moe.pushlibrary.models.UnifiedInboxMessage;
import com.moe.pushlibrary.utils.MoEHelperUtils;
import com.moengage.config.ConfigurationProvider;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This parses the HTTP response received from server. Also contains the logic to handle the response.
 *
 */
final class MoEParser {

    private MoEParser() {}

    /**
     * Checks whether the response has a success status code or not.
     *
     * @param responseCode the code to check
     * @return {@code true} if the codes matches, {@code false} otherwise
     */
    private static boolean isHttpStatusOk(int responseCode) {
        // Only 200 counts as success; other 2xx codes are treated as failures.
        return HttpURLConnection.HTTP_OK == responseCode;
    }

    /**
     * V1 responses signal success with "result" equal to "OK"; every other version uses "status"
     * equal to "success". A missing key throws JSONException, which callers treat as failure.
     */
    private static boolean isValidAPIResponse(JSONObject jsonResponse, API_VERSION appVersion)
            throws JSONException {
        if (appVersion == API_VERSION.V1) {
            final String result = jsonResponse.getString("result");
            if ("OK".equals(result)) {
                return true;
            }
        } else {
            final String result = jsonResponse.getString("status");
            if ("success".equals(result)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Parses the HTTP response received after sending the {@code Registration} information to the server. The response
     * is validated here. If there is a success information from the server, success is returned otherwise an error.
     *
     * @param response     response body from server
     * @param responseCode the http status code
     * @return {@code true} if the response was successfully processed, {@code false} otherwise
     */
    static boolean parseRegistrationResponse(String response, int responseCode, API_VERSION apiVersion) {
        boolean isValid = false;

        if (isHttpStatusOk(responseCode)) {
            try {
                final JSONObject jsonResponse = new JSONObject(response);
                if (isValidAPIResponse(jsonResponse, apiVersion)) {
                    isValid = true;
                }
            } catch (JSONException e) {
                Log.e(MoEHelper.TAG, "MoEParser: parseRegistrationResponse", e);
            }
        }

        return isValid;
    }

    /**
     * Parses the HTTP response for the geofence hit. The response
     * is validated here. If there is a success information from the server, success is returned otherwise an error.
     *
     * @param response     response body from server
     * @param responseCode the http status code
     * @return {@code true} if the response was successfully processed, {@code false} otherwise
     */
    static boolean parseGeoFenceHitResponse(String response, int responseCode, API_VERSION apiVersion) {
        boolean isValid = false;

        if (isHttpStatusOk(responseCode)) {
            try {
                final JSONObject jsonResponse = new JSONObject(response);
                if (isValidAPIResponse(jsonResponse, apiVersion)) {
                    isValid = true;
                }
            } catch (JSONException e) {
                Log.e(MoEHelper.TAG, "MoEParser: parseGeoFenceHitResponse", e);
            }
        }

        return isValid;
    }

    /**
     * Parses the {@code HTTP response} received for the place information.
     *
     * @param response HTTP response for place information
     * @return the geofences built from the response, or {@code null} if the response could not be processed
     */
    static ArrayList<Geofence> parseFencesInfo(String response, int responseCode, API_VERSION apiVersion) {
        ArrayList<Geofence> fences = null;

        if (!isHttpStatusOk(responseCode)) {
            return fences;
        }

        try {
            final JSONObject jsonResponse = new JSONObject(response);

            if (isValidAPIResponse(jsonResponse, apiVersion)) {

                /* Extracting fences info */
                final JSONArray jsonPlaces = jsonResponse.getJSONArray("fencesInfo");
                final int placesLength = jsonPlaces.length();

                fences = new ArrayList<Geofence>(placesLength);

                for (int i = 0; i < placesLength; i++) {
                    try {
                        final JSONObject jsonFence = jsonPlaces.getJSONObject(i);
                        final String reqTransition = jsonFence.getString("transitionType");
                        if (TextUtils.isEmpty(reqTransition)) {
                            // An empty transition type aborts the whole parse and returns null,
                            // discarding any fences already built, unlike other per-fence errors,
                            // which only skip that fence.
                            return null;
                        }
                        // Any transition value other than "exit" or "dwell" falls back to enter.
                        int transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
                        if (reqTransition.equals("exit")) {
                            transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
                        } else if (reqTransition.equals("dwell")) {
                            transitionType = Geofence.GEOFENCE_TRANSITION_DWELL;
                        }
                        int loiteringDelay = 0;
                        // Fences never expire unless the response carries an "expiry" value.
                        long expirationDuration = Geofence.NEVER_EXPIRE;
                        final Geofence.Builder builder = new Geofence.Builder().setRequestId(jsonFence.getString("geoId"))
                                .setCircularRegion(jsonFence.getDouble("lat"), jsonFence.getDouble("lng"),
                                        (float) jsonFence.getDouble("distance")).setExpirationDuration(expirationDuration).setTransitionTypes(transitionType);
                        if (jsonFence.has("ldelay")) {
                            loiteringDelay = Integer.parseInt(jsonFence.getString("ldelay"));
                            builder.setLoiteringDelay(loiteringDelay);
                        }
                        if (jsonFence.has("expiry")) {
                            expirationDuration = Long.parseLong(jsonFence.getString("expiry"));
                            builder.setExpirationDuration(expirationDuration);
                        }
                        if (jsonFence.has("responsiveness")) {
                            builder.setNotificationResponsiveness(Integer.parseInt(jsonFence.getString("responsiveness")));
                        }
                        fences.add(builder.build());
                    } catch (Exception e) {
                        if (DEBUG) {
                            Log.e(MoEHelper.TAG, "MoEParser: parseFencesInfo - INNER", e);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            if (DEBUG) {
                Log.e(MoEHelper.TAG, "MoEParser: parseFencesInfo", e);
            }
            fences = null;
        }

        return fences;
    }

    /**
     * Parses the HTTP response received after sending a report to the server.
     *
     * @param response     response body from server
     * @param responseCode the http status code
     * @return {@code true} if the server accepted the report, {@code false} otherwise
     * @throws APIFailedException if the http status code is not a success
     */
    static boolean parseReportAddResponse(String response, int responseCode, API_VERSION appVersion)
            throws APIFailedException {
        if (!isHttpStatusOk(responseCode)) {
            // Unlike the other parsers, a non-200 status throws instead of returning false, so
            // callers can tell a transport failure from a rejected report.
            throw new APIFailedException("Getting : " + responseCode);
        }

        try {
            final JSONObject jsonResponse = new JSONObject(response);
            if (isValidAPIResponse(jsonResponse, appVersion)) {
                if (DEBUG) {
                    Log.d(MoEHelper.TAG, "MoEParser:parseReportAddResponse:Valid response From server.. stored report");
                }
                return true;
            }
        } catch (JSONException e) {
            Log.e(MoEHelper.TAG, "MoEParser:parseReportAddResponse:", e);
        }

        return false;
    }

    /**
     * @param response     response body from server
     * @param responseCode the http status code
     * @return boolean
     */
    static boolean parseChatResponse(String response, int responseCode, API_VERSION apiVersion) {
        boolean isValid = false;

        if (isHttpStatusOk(responseCode)) {
            try {
                final JSONObject jsonResponse = new JSONObject(response);
                if (isValidAPIResponse(jsonResponse, apiVersion)) {
                    isValid = true;
                }
            } catch (JSONException e) {
                Log.e(MoEHelper.TAG, "MoEParser: parseChatResponse", e);
            }
        }

        return isValid;
    }

    /**
     * @param response     response body from server
     * @param responseCode the http status code
     * @return the given message with its server uri and blob id set, or {@code null} if the upload failed
     */
    static UnifiedInboxMessage parseImageUploadResponse(String response, int responseCode, API_VERSION apiVersion,
                                                        UnifiedInboxMessage msg) {
        UnifiedInboxMessage ret = null;

        if (isHttpStatusOk(responseCode)) {
            try {
                final JSONObject jsonResponse = new JSONObject(response);
                if (isValidAPIResponse(jsonResponse, apiVersion)) {
                    // The given message is updated in place and returned; on any failure it is
                    // left unchanged and null is returned.
                    msg.serverUri = jsonResponse.getString("url");
                    msg.blobId = jsonResponse.getString("id");
                    ret = msg;
                }
            } catch (JSONException e) {
                Log.e(MoEHelper.TAG, "MoEParser: parseImageUploadResponse", e);
            }
        }

        return ret;
    }

    /**
     * @param response     response body from server
     * @param responseCode the http status code
     * @param context      the application context
     */
    static ArrayList<UnifiedInboxMessage> parseChatSyncResponse(String response, int responseCode, Context context,
                                                                API_VERSION apiVersion) {
        ArrayList<UnifiedInboxMessage> missedChat = null;

        if (!isHttpStatusOk(responseCode)) {
            return missedChat;
        }

        try {
            final JSONObject jsonResponse = new JSONObject(response);
            if (isValidAPIResponse(jsonResponse, apiVersion)) {
                /* Extracting chat messages */

                if (!jsonResponse.has("ChatMessages")) {
                    return null;
                }
                final JSONArray msgs = jsonResponse.getJSONArray("ChatMessages");
                if (msgs == null) {
                    return null;
                }

                final int length = msgs.length();
                // An empty message list yields null, the same as a failed sync, and does not
                // update the last chat time.
                if (length == 0) {
                    return null;
                }

                missedChat = new ArrayList<UnifiedInboxMessage>();

                // The last chat update time is recorded before the messages are parsed, so it is
                // set even if parsing a later message fails and null is returned.
                ConfigurationProvider.getInstance().setLastChatUpdatedNow(context);

                for (int i = 0; i < length; i++) {
                    final UnifiedInboxMessage unified = new UnifiedInboxMessage();
                    final JSONObject obj = msgs.getJSONObject(i);
                    if (DEBUG) {
                        Log.d(MoEHelper.TAG, "MoEParser:parsing: " + obj.toString());
                    }
                    unified.msg_id = obj.getString("msg_id");
                    unified.messageType = obj.getInt("message_type");
                    // The server timestamp is in seconds; multiplying by 1000 gives milliseconds,
                    // e.g. 1500000000 becomes 1500000000000. The value is parsed from a string, so
                    // a non-numeric timestamp throws NumberFormatException, which the
                    // JSONException handler below does not catch.
                    unified.gtime = Long.parseLong(obj.getString("timestamp")) * 1000;

                    if (unified.messageType == 2) {
                        final JSONArray picsArray = obj.getJSONArray("pics");
                        // Only the first attachment is used; any further entries are ignored.
                        if (picsArray != null && picsArray.length() > 0) {
                            final JSONObject picObj = picsArray.getJSONObject(0);
                            unified.blobId = picObj.getString("id");
                            unified.serverUri = picObj.getString("url");
                        }
                    } else if (unified.messageType == 3) {
                        final JSONArray voiceArray = obj.getJSONArray("voicenotes");
                        if (voiceArray != null && voiceArray.length() > 0) {
                            final JSONObject voiceObj = voiceArray.getJSONObject(0);
                            unified.blobId = voiceObj.getString("id");
                            unified.serverUri = voiceObj.getString("url");
                        }
                    } else {
                        // Message types other than 2 and 3 keep the whole raw JSON object as their
                        // details.
                        unified.details = obj.toString();
                    }

                    if (obj.has("linkify")) {
                        final JSONObject linkify = obj.getJSONObject("linkify");
                        if (linkify != null) {
                            unified.linkify = linkify.toString();
                        }
                    }
                    unified.setTimestamp(unified.gtime);
                    // messages expire 90 days after their timestamp
                    unified.msgTtl = unified.gtime + 90 * 24 * 3600 * 1000L;
                    unified.author = obj.getString("author");
                    missedChat.add(unified);
                }
            }
        } catch (JSONException e) {
            Log.e(MoEHelper.TAG, "MoEParser: parseChatSyncResponse", e);
            // A failure on any message discards every message parsed so far and returns null.
            missedChat = null;
        }

        return missedChat;
    }

    /**
     * Parses the {@code HTTP response} for the in-app campaign information.
     *
     * @param response HTTP response for in-app information
     */
    static ArrayList<InAppMessage> parseInAppCampaignResponse(String response, int responseCode, Context context,
                                                              API_VERSION appVersion) {

        ArrayList<InAppMessage> inAppMsgs = null;
        if (!isHttpStatusOk(responseCode)) {
            return inAppMsgs;
        }

        try {
            final JSONObject jsonResponse = new JSONObject(response);

            if (isValidAPIResponse(jsonResponse, appVersion)) {

                /* Extracting campaigns info */
                if (jsonResponse.has("campaignsInfo")) {
                    // A null result means the campaign list was missing or empty; event triggers
                    // are still saved.
                    inAppMsgs = parseCampaignInfo(jsonResponse);
                }

                if (jsonResponse.has("eventsInfo")) {
                    final String eventList = parseEventsInfo(jsonResponse);
                    if (DEBUG) {
                        Log.d(MoEHelper.TAG, "MoEParser: parseInAppCampaignResponse: has smart triggers ]" + ": "
                                + eventList);
                    }
                    MoEUtils.saveSmartTriggerList(context, eventList);
                }

            }
        } catch (JSONException e) {
            Log.e(MoEHelper.TAG, "MoEParser: parseInAppCampaignResponse", e);
            inAppMsgs = null;
        }

        return inAppMsgs;
    }

    /**
     * Parses the {@code campaign information} from the server response. Will get the campaigns information from the
     * JSON object and get required fields to create and initialize a campaign object.
     *
     * @param jsonResponse parsed JSON
     */
    private static ArrayList<InAppMessage> parseCampaignInfo(JSONObject jsonResponse) {

        ArrayList<InAppMessage> newCampaigns = null;
        if (!jsonResponse.has("campaignsInfo")) {
            return newCampaigns;
        }

        final long currentTime = System.currentTimeMillis();

        try {
            final JSONArray jsonCampaigns = jsonResponse.getJSONArray("campaignsInfo");
            final int campaignsLength = jsonCampaigns.length();

            if (campaignsLength == 0) {
                return newCampaigns;
            }

            newCampaigns = new ArrayList<InAppMessage>(campaignsLength);

            // A bad campaign is logged and skipped; campaigns before and after it are still
            // returned.
            for (int i = 0; i < campaignsLength; i++) {
                try {
                    final JSONObject jsonCampaign = jsonCampaigns.getJSONObject(i);
                    final InAppMessage newCampaign = new InAppMessage();

                    /*
                     A campaign without a cid is skipped.
                     */

                    if (jsonCampaign.has("cid")) {
                        if (jsonCampaign.has("type")) {
                            newCampaign.type = jsonCampaign.getInt("type");
                        }
                        // Type 3 campaigns carry their body in "content"; all others need a
                        // "params" object, and its absence skips the campaign.
                        if (newCampaign.type == InAppMessage.TYPE_SELF_HANDLED) {
                            newCampaign.content = jsonCampaign.getString("content");
                        } else {
                            newCampaign.payload = jsonCampaign.getJSONObject("params");
                        }
                        newCampaign.cid = jsonCampaign.getString("cid");
                        if (jsonCampaign.has("msgttl")) {
                            newCampaign.ttl = jsonCampaign.getLong("msgttl");
                        }

                        if (jsonCampaign.has("msg_max_times")) {
                            newCampaign.max_times = jsonCampaign.getInt("msg_max_times");
                        }

                        if (jsonCampaign.has("msg_delay_in_secs")) {
                            newCampaign.delay_in_secs = jsonCampaign.getInt("msg_delay_in_secs");
                        }

                        // Every campaign in one response gets the same receive time, taken once
                        // before the loop.
                        newCampaign.gtime = currentTime;

                        newCampaigns.add(newCampaign);
                    } else {
                        if (DEBUG) {
                            Log.d(MoEHelper.TAG, "MoEParser: Campaign does not have CID");
                        }
                    }

                } catch (JSONException e) {
                    // only this campaign is skipped; opt does not throw for an entry that is not an object
                    Log.e(MoEHelper.TAG, "MoEParser: parseCampaignInfo for : " + jsonCampaigns.opt(i), e);
                }
            }

        } catch (JSONException e) {
            // campaigns parsed before the failure are kept
            Log.e(MoEHelper.TAG, "MoEParser: parseCampaignInfo", e);
        }

        return newCampaigns;
    }

    /**
     * Parses the {@code event information} from the server response and returns it in a <b>;</b> separated format.
     *
     * @param jsonResponse parsed JSON
     * @return string delimited by <b>;</b>
     */
    private static String parseEventsInfo(JSONObject jsonResponse){
        final StringBuilder builder = new StringBuilder();

        try {
            final JSONArray events = jsonResponse.getJSONArray("eventsInfo");

            for (int i = 0; i < events.length(); i++) {
                // Each element must be a string; a non-string element throws ClassCastException,
                // which is not caught here. Elements are joined without a trailing separator, e.g.
                // ["a","b"] becomes "a;b".
                builder.append((String)events.get(i));

                if (i != events.length() - 1) {
                    builder.append(";");
                }
            }

        } catch (JSONException e) {
            Log.e(MoEHelper.TAG, "MoEParser: parseEventsInfo", e);
            // Returning null here means saveSmartTriggerList receives null rather than a partial
            // list.
            return null;
        }

        return builder.toString();
    }

    /**
     * Read once when the class loads; changing the debug setting later has no effect on logging
     * here.
     */
    private static final boolean DEBUG = MoEHelperUtils.isDebugEnabled();
}
