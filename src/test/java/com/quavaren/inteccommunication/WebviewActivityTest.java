/*
 * Tests WebviewActivity with a logged-in technician. It covers which page loads first for each
 * intent extra, links inside and outside the server, a page load error, the JavaScript bridge
 * registered as "Android", gallery picks handed back to the page, image uploads, the back button
 * and the options menu with logout. open() returns that bridge object and keeps the activity, its
 * WebView and the WebView's shadow in fields for later assertions.
 */
package com.quavaren.inteccommunication;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WebviewActivityTest extends AppTest {
    WebviewActivity activity;
    WebView webView;
    ShadowWebView web;

    WebviewActivity.WebAppInterface open(String extra) {
        login();
        // A null extra starts with a bare intent. Any other key gets the value "home".
        activity = start(WebviewActivity.class, extra == null ? new Intent() : new Intent().putExtra(extra, "home"));
        webView = (WebView) activity.findViewById(R.id.webView1);
        web = shadowOf(webView);
        return (WebviewActivity.WebAppInterface) web.getJavascriptInterface("Android");
    }

    @Test
    public void loggedOutGoesToLogin() {
        WebviewActivity activity = start(WebviewActivity.class);
        next(activity, LoginActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstPageFollowsExtras() {
        String[] extras = {null, "goto", "gcm", "gcmteamnotify"};
        // Extras and pages are paired by index. No extra loads home.aspx with the technician id,
        // "goto" loads LogRequest.aspx, and the two notification extras load static pages.
        String[] pages = {"home.aspx?id=9092&tid=" + techid, "LogRequest.aspx?id=9092&tid=" + techid, "notification.htm", "teamnotification.htm"};
        for (int i = 0; i < pages.length; i++) {
            open(extras[i]);
            assertEquals(server.url() + pages[i], web.getLastLoadedUrl());
        }
        // Finishing the page load should hide the progress dialog and make the WebView visible.
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void appLinksStayOthersOpenOutside() {
        open(null);
        WebViewClient client = web.getWebViewClient();
        // A URL under server.url() stays in the WebView. Any other URL is handed to an outside
        // activity with that URL as its data.
        client.shouldOverrideUrlLoading(webView, server.url() + "Jobs.aspx");
        assertEquals(server.url() + "Jobs.aspx", web.getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, "https://maps.example.org/x");
        assertEquals("https://maps.example.org/x", shadowOf(activity).getNextStartedActivity().getDataString());
        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP. A load error like this opens
        // NoNetworkActivity.
        client.onReceivedError(webView, -2, "offline", server.url());
        start(NoNetworkActivity.class, next(activity, NoNetworkActivity.class));
    }

    @Test
    public void bridgeCallsFromThePage() {
        WebviewActivity.WebAppInterface bridge = open(null);
        bridge.showToast("Saved");
        assertToast("Saved");
        bridge.RedirectMyProfile();
        next(activity, MyprofileActivity.class);
        bridge.DownLoadApp();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // RedirectLogin both empties preferences and opens RegisterGMS.
        bridge.RedirectLogin();
        next(activity, RegisterGMS.class);
        assertEquals(0, prefs().getAll().size());
    }

    @Test
    public void galleryPickGoesToThePage() {
        open(null).SelectImageFromGalery("div1");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The page receives the path, the element id passed in, and the file name, each with the
        // apostrophe escaped as \' so the javascript: string literal stays intact.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/it's.jpg")));
        assertEquals("javascript:GetJobImagePath('/sdcard/it\\'s.jpg','div1','it\\'s.jpg')", web.getLastLoadedUrl());
        // A non-image extension sends 'notimage' with two empty strings.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.txt")));
        assertEquals("javascript:GetJobImagePath('notimage','','')", web.getLastLoadedUrl());
    }

    @Test
    public void uploadsEachImage() throws Exception {
        File a = folder.newFile("a.jpg"), b = folder.newFile("b.png");
        // The bytes 0xff, CR and LF make sure the upload is byte-exact. A mismatch result of -1
        // means the saved file is identical.
        Files.write(b.toPath(), new byte[]{(byte) 0xff, 13, 10});
        // Paths are joined with "|" and empty entries are skipped. Each file is saved under the
        // "77_" prefix, and the call returns "77_b.png", the name for the last file.
        assertEquals("77_b.png", open(null).UploadJobImages("|" + a + "||" + b, "77"));
        assertEquals(0, new File(server.uploads, "77_a.jpg").length());
        assertEquals(-1, Files.mismatch(b.toPath(), new File(server.uploads, "77_b.png").toPath()));
    }

    @Test
    public void backWalksHistoryThenExitsOnSecondPress() {
        open(null);
        web.setCanGoBack(true);
        // While the WebView has history, back steps within it instead of leaving the activity.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertToast("Press back again to exit.");
        // Waiting three seconds expires the first press, so the next press only warns again and
        // starts nothing, and the press right after it opens LoginActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        next(activity, LoginActivity.class);
    }

    @Test
    public void menuAndLogoutClearingCookies() {
        open(null);
        // A cookie is set on the server URL so the final check can confirm that logout removed it.
        CookieManager.getInstance().setCookie(server.url(), "session=1");
        assertMenu(activity, new int[]{R.id.feedback, R.id.menu_preferences, R.id.myprofile, R.id.changepassword},
                FeedBackActivity.class, RegisterGMS.class, MyprofileActivity.class, ChangePswdActivity.class);
        assertNull(CookieManager.getInstance().getCookie(server.url()));
    }
}
