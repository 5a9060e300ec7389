package com.facebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.allaria.stubs.FacebookGraph;
import com.facebook.internal.NativeProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part in the Facebook SDK's runs: Android's HttpURLConnection, the SDK pointed at the
 * Graph stand-in, the sign-in answer given in the sign-in server's place, and the Facebook app's
 * stand-in.
 */
public final class FacebookHost {
    private static final URL HTTPS; // made before the factory is set, so it keeps the JVM's handler

    static {
        try {
            HTTPS = new URL("https://localhost/");
        } catch (MalformedURLException e) {
            throw new AssertionError(e);
        }
    }

    private FacebookHost() {
    }

    /** Starts the Graph stand-in on a free port and points the SDK at it. */
    public static FacebookGraph graph() throws Exception {
        try {
            // The factory can be set only once per JVM, and a second set throws an Error.
            // Returning null for other protocols leaves them on the default handler.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Resolving against HTTPS, whose protocol matches, takes HTTPS's handler. This
                    // reaches the JVM's connection instead of this factory again.
                    return new AndroidConnection(url, (HttpURLConnection) new URL(HTTPS, url.toString()).openConnection());
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier run in this JVM
        }
        FacebookGraph graph = new FacebookGraph(0);
        Settings.setFacebookDomain("localhost:" + graph.port());
        return graph;
    }

    /**
     * Answers the LoginActivity that the activity started as LoginActivity does: a token granting the
     * permissions asked, or with no token a cancel. Returns those permissions, or null if no login
     * was started.
     */
    public static List<String> signIn(Activity activity, String token) {
        ShadowActivity shadow = shadowOf(activity);
        // This takes the started intent off the queue, so a second signIn with no new login
        // returns null.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        Intent login = started == null ? null : started.intent;
        if (login == null || !login.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            return null;
        }
        AuthorizationClient.AuthorizationRequest request =
                (AuthorizationClient.AuthorizationRequest) login.getSerializableExtra("request");
        // A null token cancels. Otherwise the token carries exactly the permissions asked, e.g.
        // ["publish_actions"] when publishing.
        AuthorizationClient.Result result = token == null
                ? AuthorizationClient.Result.createCancelResult(request, "User canceled log in.")
                : AuthorizationClient.Result.createTokenResult(request, AccessToken.createFromExistingAccessToken(
                        token, null, null, AccessTokenSource.WEB_VIEW, request.getPermissions()));
        shadow.receiveResult(login, token == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra(LoginActivity.RESULT_KEY, result));
        return request.getPermissions();
    }

    /**
     * Makes the device an emulator (where the SDK checks no signature) running a debug build, with the
     * Facebook app's platform activity and versions provider. Call it before Game is launched.
     */
    public static void installFacebookApp() {
        ShadowBuild.setBrand("generic_x86");
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ComponentName platform = new ComponentName("com.facebook.katana", "com.facebook.katana.PlatformActivity");
        // The platform activity is found by this action with the default category.
        IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(platform);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(platform, filter);
        // Registered under the authority that the versions query uses.
        Robolectric.buildContentProvider(PlatformProvider.class).create("com.facebook.katana.provider.PlatformProvider");
    }

    /** Answers the share screen the activity started last as the Facebook app does; returns its intent. */
    public static Intent share(Activity activity, boolean ok) {
        // With nothing started, reading .intent throws NullPointerException.
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bundle result = new Bundle();
        // didComplete is true even for a cancel. Only the gesture tells "post" from "cancel".
        result.putBoolean("didComplete", true);
        result.putString("completionGesture", ok ? "post" : "cancel");
        // The protocol version and bridge args are copied from the request's own intent.
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, new Intent()
                .putExtra(NativeProtocol.EXTRA_PROTOCOL_VERSION, NativeProtocol.getProtocolVersionFromIntent(share))
                .putExtra(NativeProtocol.EXTRA_PROTOCOL_BRIDGE_ARGS, NativeProtocol.getBridgeArgumentsFromIntent(share))
                .putExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_RESULTS, result));
        return share;
    }

    /**
     * Reads each photo of the share screen's intent through the content resolver, as the Facebook app
     * does; returns the bytes read by address.
     */
    public static Map<String, Integer> readPhotos(Intent share) throws IOException {
        Map<String, Integer> read = new LinkedHashMap<>();
        Bundle args = share.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS);
        List<String> photos = args == null ? null : args.getStringArrayList("PHOTOS");
        // Missing args or no PHOTOS list gives an empty map.
        for (String photo : photos == null ? Collections.<String>emptyList() : photos) {
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(photo))) {
                read.put(photo, in.readAllBytes().length);
            }
        }
        return read;
    }

    /** Answers the protocol versions that the SDK knows. */
    public static final class PlatformProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor versions = new MatrixCursor(new String[] {"version"});
            // The SDK's own private list is read, so every version it knows is answered.
            for (int version : ReflectionHelpers.<List<Integer>>getStaticField(NativeProtocol.class, "KNOWN_PROTOCOL_VERSIONS")) {
                versions.addRow(new Object[] {version});
            }
            return versions;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Android's HttpURLConnection sends a GET as a GET in chunked mode, which the SDK always sets;
     * the JVM's would want a body and make it a POST, so chunked mode waits for the body here.
     */
    private static final class AndroidConnection extends HttpURLConnection {
        private final HttpURLConnection real;

        AndroidConnection(URL url, HttpURLConnection real) {
            super(url);
            this.real = real;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            // Chunked mode is set on the real connection only when a body is asked for.
            // chunkLength is whatever was set on this wrapper, and -1 when unset, which the JVM
            // takes as its default size.
            real.setDoOutput(true);
            real.setChunkedStreamingMode(chunkLength);
            return real.getOutputStream();
        }

        @Override
        public void setRequestMethod(String method) throws ProtocolException {
            // super also rejects unknown methods with ProtocolException and keeps getRequestMethod
            // right on the wrapper.
            super.setRequestMethod(method);
            real.setRequestMethod(method);
        }

        @Override
        public void setRequestProperty(String key, String value) {
            super.setRequestProperty(key, value);
            real.setRequestProperty(key, value);
        }

        @Override
        public void setConnectTimeout(int timeout) {
            // Timeouts go only to the real connection. The wrapper's own getters still report 0.
            real.setConnectTimeout(timeout);
        }

        @Override
        public void setReadTimeout(int timeout) {
            real.setReadTimeout(timeout);
        }

        @Override
        public int getResponseCode() throws IOException {
            return real.getResponseCode();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return real.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return real.getErrorStream();
        }

        @Override
        public void connect() throws IOException {
            real.connect();
        }

        @Override
        public void disconnect() {
            real.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return real.usingProxy();
        }
    }
}
