package com.allaria.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.allaria.gamedoithuong.Device;
import com.allaria.gamedoithuong.Game;
import com.allaria.gamedoithuong.Launch;
import com.allaria.stubs.FacebookGraph;
import com.facebook.FacebookHost;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.internal.NativeProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookInterfaceTest {
    private FacebookGraph graph;
    private ActivityController<Game> launch;
    private Game game;

    @Before
    public void start() throws Exception {
        graph = FacebookHost.graph();
        launch = Launch.game();
        game = launch.get();
    }

    @After
    public void stop() {
        launch.pause().stop().destroy();
        // The SDK's statics (its session, token cache and app id) outlive a test.
        Session.getActiveSession().closeAndClearTokenInformation();
        Session.setActiveSession(null);
        Settings.setApplicationId(null);
        graph.stop();
    }

    /** What native code got, once it has n lines. */
    private static String calls(int n) throws Exception {
        String calls = "";
        for (int i = 0; i < 500 && calls.split("\n", -1).length <= n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            calls += Launch.nativeCalls();
            Thread.sleep(20);
        }
        return calls;
    }

    private void login(int cbIndex, String token) throws Exception {
        FacebookInterface.login(cbIndex);
        // Idling first lets the login start LoginActivity, which signIn then answers.
        shadowOf(Looper.getMainLooper()).idle();
        FacebookHost.signIn(game, token);
    }

    @Test
    public void appIdLoginStatusTokenLogout() throws Exception {
        // functionName 3 sets the SDK's app id, as the next line checks.
        Game.callOut("{\"functionName\":3,\"params\":[\"4242\"]}");
        assertEquals("4242", Settings.getApplicationId());
        assertEquals("CREATED", FacebookInterface.getStatus());
        assertEquals("", FacebookInterface.getFacebookAccessToken());
        login(1, "t1");
        assertEquals("nativeCallback 1 OPENING\nnativeCallback 1 OPENED\n", calls(2));
        assertEquals("OPENED", FacebookInterface.getStatus());
        assertEquals("t1", FacebookInterface.getFacebookAccessToken());
        FacebookInterface.logout(2);
        // The logout is reported under the login's index 1, not under 2.
        assertEquals("nativeCallback 1 CLOSED\n", calls(1));
        assertEquals("CLOSED", FacebookInterface.getStatus());
        assertEquals("", FacebookInterface.getFacebookAccessToken());
    }

    @Test
    public void cancelledLogin() throws Exception {
        login(1, null);
        assertEquals("nativeCallback 1 OPENING\nnativeCallback 1 CLOSED_LOGIN_FAILED\n", calls(2));
    }

    @Test
    public void profileAndInvitableFriends() throws Exception {
        login(1, "t1");
        calls(2);
        FacebookInterface.getMyProfile(3);
        String profile = calls(1);
        // "nativeCallback 3 " is 17 characters, so the JSON starts at 17. The same holds for index
        // 4 and 5 below.
        assertEquals("nativeCallback 3 ", profile.substring(0, 17));
        JSONObject me = new JSONObject(profile.substring(17));
        assertEquals("An Nguyen", me.getString("fbName"));
        assertEquals("1001", me.getString("sid"));
        assertEquals("https://graph.localhost:" + graph.port() + "/1001/picture", me.getString("avatarUrl"));
        FacebookInterface.getInviteFriend(4, "");
        JSONObject page = new JSONObject(calls(1).substring(17));
        assertEquals(10, page.getJSONArray("data").length());
        FacebookInterface.getInviteFriend(5, page.getJSONObject("paging").getJSONObject("cursors").getString("after"));
        page = new JSONObject(calls(1).substring(17));
        assertEquals(2, page.getJSONArray("data").length());
        assertEquals("Oanh Duong", page.getJSONArray("data").getJSONObject(0).getString("name"));
        assertFalse(page.getJSONObject("paging").has("next"));
        graph.stop(); // the network fails: native code gets the error
        FacebookInterface.getMyProfile(9);
        assertTrue(calls(1).startsWith("nativeCallback 9 {HttpStatus: -1"));
        FacebookInterface.getInviteFriend(10, "");
        assertTrue(calls(1).startsWith("nativeCallback 10 {HttpStatus: -1"));
    }

    /** The web view of the dialog shown last. */
    private static WebView dialog() {
        // Idle first so the dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return Device.webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void dialogsAndShareLink() throws Exception {
        login(1, "t1");
        calls(2);
        FacebookInterface.getFriendList(6);
        WebView web = dialog();
        Uri requests = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/v2.2/dialog/apprequests", requests.getPath());
        assertEquals("Game 3C", requests.getQueryParameter("message"));
        // the redirect that Facebook's page sends once the requests are sent
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success?request=9&to%5B0%5D=AVf01");
        assertEquals("Mời bạn thành công!", ShadowToast.getTextOfLatestToast());
        FacebookInterface.getFriendList(6);
        web = dialog();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success?error_code=4201"); // cancelled
        // Still one toast: a cancelled request shows none.
        assertEquals(1, ShadowToast.shownToastCount());
        FacebookInterface.getPublishStory(7);
        Uri feed = Uri.parse(shadowOf(dialog()).getLastLoadedUrl());
        assertEquals("/v2.2/dialog/feed", feed.getPath());
        assertEquals("Spam test :v:v", feed.getQueryParameter("name"));
        assertEquals("Comeon baby", feed.getQueryParameter("caption"));
        assertEquals("https://developers.facebook.com/android", feed.getQueryParameter("link"));
        Dialog shown = ShadowDialog.getLatestDialog();
        // Without the Facebook app, sharing a link shows no new dialog, starts nothing and tells
        // native code nothing.
        Game.callOut("{\"functionName\":15,\"params\":[\"https://example.org\"]}");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertEquals("", Launch.nativeCalls());
    }

    @Test
    public void shareLinkWithFacebookApp() throws Exception {
        FacebookHost.installFacebookApp();
        Game.callOut("{\"functionName\":15,\"params\":[\"https://example.org\"]}");
        shadowOf(Looper.getMainLooper()).idle();
        // Answers the share screen started by functionName 15 and returns its intent.
        Intent share = FacebookHost.share(game, true);
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals("https://example.org", share.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getString("LINK"));
    }

    @Test
    public void sharedPhotoReadByFacebookApp() throws Exception {
        FacebookHost.installFacebookApp();
        launch.pause().stop().destroy();
        launch = Launch.game(); // the app looks for the photo share screen on start
        game = launch.get();
        login(1, "t1");
        calls(2);
        FacebookInterface.publish_photo(8, "res/mipmap/ic_launcher.png");
        shadowOf(Looper.getMainLooper()).idle();
        // Grants the publish permission asked for, so the photo share screen is started.
        FacebookHost.signIn(game, "t2");
        shadowOf(Looper.getMainLooper()).idle();
        // peek keeps the started intent in place.
        Map<String, Integer> read = FacebookHost.readPhotos(shadowOf(game).peekNextStartedActivityForResult().intent);
        assertEquals(1, read.size());
        // A nonzero count shows the content resolver served the photo's bytes to the reader.
        assertTrue(read.values().iterator().next() > 0);
    }

    @Test
    public void publishPhotoAsksPermissionThenUploads() throws Exception {
        login(1, "t1");
        calls(2);
        File photo = new File(game.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 4×4 PNG, so the upload has a file to send.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FacebookInterface.publish_photo(8, photo.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("publish_actions"), FacebookHost.signIn(game, "t2"));
        // Callback 8 first reports the widened token, then null once the upload is done.
        assertEquals("nativeCallback 8 OPENED_TOKEN_UPDATED\nnativeCallback 8 null\n", calls(2));
        assertEquals(1, graph.photos.size());
    }
}
