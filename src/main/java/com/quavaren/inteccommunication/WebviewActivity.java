/*
 * Hosts the application's web pages in a WebView and connects them to native features. onCreate
 * sends the user to login when no technician id is stored; otherwise it picks a start page from
 * the launching intent's extras and keeps the WebView hidden behind a progress dialog until
 * myWebClient reports the page finished. Pages call WebAppInterface, exposed to JavaScript as
 * "Android", to show toasts, navigate, pick an image and upload files. A picked image returns
 * through onActivityResult, which calls the page's GetJobImagePath function.
 */
package com.quavaren.inteccommunication;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

@SuppressLint("SetJavaScriptEnabled")
public class WebviewActivity extends ActionBarActivity {
    private WebView webView;
    String currentUrl;
    /**
     * onPageStarted replaces it whenever the previous dialog has been dismissed, so it refers to
     * the most recent one.
     */
    private ProgressDialog dialog;
    /**
     * Holds the value the page passed to SelectImageFromGalery until onActivityResult hands it
     * back; reset to "" after each handled result.
     */
    String jobimgdiv = "";
    /**
     * Set for three seconds after a back press on the root page; a second press within that window
     * goes to login with EXIT.
     */
    private Boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // An empty id means there is no session, so this screen finishes after opening login and
        // never sets up the WebView.
        String tid = CommonMethods.LoadPreferences("techid", getApplicationContext());

        if (tid == null || TextUtils.isEmpty(tid)) {
            Intent homepage = new Intent(WebviewActivity.this,
                    LoginActivity.class);
            startActivity(homepage);
            finish();
        } else {
            dialog = new ProgressDialog(WebviewActivity.this,
                    R.style.MyTheme);
            dialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            webView = (WebView) findViewById(R.id.webView1);

            // Kept invisible until onPageFinished so a partly loaded page is not shown under the
            // dialog.
            webView.setVisibility(View.INVISIBLE);
            webView.setWebViewClient(new myWebClient());
            webView.getSettings().setJavaScriptEnabled(true);

            // Exposes WebAppInterface's @JavascriptInterface methods to page scripts as
            // window.Android.
            webView.addJavascriptInterface(new WebAppInterface(this), "Android");

            // LOAD_NO_CACHE sends every load to the network, so pages reflect the server's current
            // state.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);


            Intent intent = getIntent();

            // Start page by precedence: gcm, then gcmteamnotify, then goto, else home.aspx. In the
            // goto branch only the value "home" loads a page; any other value loads nothing and
            // the dialog stays up.
            if (intent.hasExtra("gcm")) {
                webView.loadUrl(CommonMethods.postwaitUrl + "notification.htm");
            } else if (intent.hasExtra("gcmteamnotify")) {
                webView.loadUrl(CommonMethods.postwaitUrl + "teamnotification.htm");
            } else if (intent.hasExtra("goto")) {
                if (getIntent().getExtras().getString("goto").equals("home")) {
                    webView.loadUrl(CommonMethods.postwaitUrl + "LogRequest.aspx?id=9092&tid=" + tid);
                }
            } else {
                webView.loadUrl(CommonMethods.postwaitUrl + "home.aspx?id=9092&tid=" + tid);
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
    }

    public boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        else
            return false;
    }

    /**
     * Keeps navigation to the app's own hosts inside the WebView and sends other links to the
     * system, and drives the dialog and visibility around each load.
     */
    public class myWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading manually means the WebView never navigates by itself; a
            // link on the postwaitUrl host is loaded here, while a mailto: link goes to an
            // external app.
            if (isAppUrl(url)) {
                view.loadUrl(url);
            } else {
                try {
                    // If no installed app handles the link, ActivityNotFoundException is caught
                    // and the tap does nothing.
                    Intent external = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(external);
                } catch (ActivityNotFoundException e) {
                }
            }
            return true;

        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // A load error reported here opens NoNetworkActivity on top of this one.
            Intent nonetwork = new Intent(WebviewActivity.this, NoNetworkActivity.class);
            startActivity(nonetwork);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A new dialog is made only when the old one is gone, so onCreate's first load reuses
            // the dialog already showing.
            if (!dialog.isShowing()) {
                webView.setVisibility(View.INVISIBLE);
                dialog = new ProgressDialog(WebviewActivity.this,
                        R.style.MyTheme);
                dialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }

        public void onPageFinished(WebView view, String url) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // The entry animation is applied before the WebView is made visible again.
            CommonMethods.animationrighttoleft(view);

            view.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Methods called from page script run on a WebView background thread, not the UI thread.
     */
    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Show a toast from the web page
         */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        /**
         * used to call android  and redirect to login page
         */
        @JavascriptInterface
        public void RedirectLogin() {
            Toast.makeText(mContext, "Please Login to continue.",
                    Toast.LENGTH_SHORT).show();

            // Preferences are deleted before RegisterGMS opens; if techid is gone, its onCreate
            // forwards to LoginActivity.
            CommonMethods.DeletePreference(WebviewActivity.this.getApplicationContext());

            Intent register = new Intent(WebviewActivity.this,
                    RegisterGMS.class);
            startActivity(register);
        }

        /**
         * used to call android  and redirect to my profile page
         */
        @JavascriptInterface
        public void RedirectMyProfile() {
            Intent mprofile = new Intent(WebviewActivity.this,
                    MyprofileActivity.class);
            startActivity(mprofile);
        }

        /**
         * used to call android  and select the job image
         */
        @JavascriptInterface
        public void SelectImageFromGalery(String content) {
            // Kept so onActivityResult can hand this value back to the page together with the
            // chosen file.
            jobimgdiv = content;

            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");

            // The chooser's result comes back through onActivityResult.
            startActivityForResult(Intent.createChooser(intent, "Images from gal"), 302);
        }

        /**
         * Opens a fixed download address in whichever app handles ACTION_VIEW for it.
         */
        @JavascriptInterface
        public void DownLoadApp() {
            String url = "https://dispatch.example/tool.apk";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }

        /**
         * used to call android  and upload the image to server.
         */
        @JavascriptInterface
        public String UploadJobImages(String path, String JobID) {
            // Splits path on '|', uploads each non-blank trimmed entry with the job and technician
            // ids, and returns only the last upload's result. "a.jpg| |b.png" uploads a.jpg and
            // b.png and returns b.png's result, while an all-blank path returns "". The page's
            // call blocks until every upload ends.
            String savedfile = "";
            String tid = CommonMethods.LoadPreferences("techid", getApplicationContext());
            // Inside a character class the pipe is literal, not regex alternation.
            String delims = "[|]";
            String[] tokens = path.split(delims);
            if (tokens.length > 0) {
                for (int i = 0; i < tokens.length; i++) {
                    if (!TextUtils.isEmpty(tokens[i].trim())) {
                        savedfile = CommonMethods.uploadFile(CommonMethods.postUrl + "?id=9099&jid=" + JobID + "&tid=" + tid,
                                tokens[i].trim(), getBaseContext());
                    }
                }
            }
            return savedfile;
        }
    }

    // Pages on the application's own server are shown inside the WebView
    private static boolean isAppUrl(String url) {
        // Accepts only http or https URLs whose host matches, ignoring case, the host of
        // postwaitUrl or appUrl; path and port are not compared. A relative URL has no host and a
        // javascript: URL has another scheme, so both return false.
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || scheme == null
                || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }
        String[] bases = {CommonMethods.postwaitUrl, CommonMethods.appUrl};
        for (String base : bases) {
            // A null base is skipped, and a base whose parsed host is null never matches because
            // equalsIgnoreCase(null) is false.
            if (base != null && host.equalsIgnoreCase(Uri.parse(base).getHost())) {
                return true;
            }
        }
        return false;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String jsEscape(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped; the reverse order would double the
        // backslash added for each quote. a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {

            // Any exception in this block is caught at the end, and the page then gets no
            // callback.
            String actualpath = CommonMethods.imageFromGallery(resultCode, data, getBaseContext());
            // Takes the text after the last dot, lower-cased; with no dot, lastIndexOf gives -1,
            // so the whole path is taken and fails the image check.
            String extention = actualpath.substring(actualpath.lastIndexOf('.') + 1).toLowerCase(Locale.getDefault());
            File sourceFile = new File(actualpath);

            if (extention.equals("jpg") || extention.equals("jpeg") || extention.equals("png") || extention.equals("gif") || extention.equals("tiff") || extention.equals("bmp")) {

                // Every argument is escaped so a quote or backslash in a path or page value cannot
                // end the single-quoted JavaScript strings.
                webView.loadUrl("javascript:GetJobImagePath('" + jsEscape(actualpath) + "','" + jsEscape(jobimgdiv) + "','" + jsEscape(sourceFile.getName()) + "')");
                jobimgdiv = "";

            } else {
                // Non-image files are reported with the fixed "notimage" marker and empty div and
                // name.
                webView.loadUrl("javascript:GetJobImagePath('notimage','','')");
                jobimgdiv = "";
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // History is walked back first; only on the first page does back count toward exiting.
        if (webView.canGoBack() == true) {
            webView.goBack();
        } else {

            if (exit) {
                final Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
            } else {

                Toast.makeText(this, "Press back again to exit.", Toast.LENGTH_SHORT).show();
                exit = true;

                // The Handler is bound to the main thread's looper, so the reset runs on the UI
                // thread three seconds later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exit = false;
                    }
                }, 3 * 1000);
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.feedback:
                Intent feedback = new Intent(WebviewActivity.this,
                        FeedBackActivity.class);
                startActivity(feedback);
                break;
            case R.id.menu_preferences:
                Intent register = new Intent(WebviewActivity.this,
                        RegisterGMS.class);
                startActivity(register);
                break;
            case R.id.myprofile:
                Intent mprofile = new Intent(WebviewActivity.this,
                        MyprofileActivity.class);
                startActivity(mprofile);
                break;
            case R.id.logout:

                // Cookies for appUrl's host are reset by name before removeAllCookie clears the
                // rest.
                final CookieManager mCookieManager = CookieManager.getInstance();
                final CookieSyncManager mCookieSyncManager = CookieSyncManager.createInstance(getApplicationContext());
                clearCookieByUrl(CommonMethods.appUrl, mCookieManager, mCookieSyncManager);

                CommonMethods.DeletePreference(getApplicationContext());
                CookieManager.getInstance().removeAllCookie();

                final Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);

                break;
            case R.id.changepassword:
                Intent changepassword = new Intent(WebviewActivity.this,
                        ChangePswdActivity.class);
                startActivity(changepassword);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public static void clearCookieByUrl(String url,
                                        CookieManager pCookieManager,
                                        CookieSyncManager pCookieSyncManager) {
        final Uri uri = Uri.parse(url);
        final String host = uri.getHost();
        clearCookieByUrlInternal(url, pCookieManager, pCookieSyncManager);
        clearCookieByUrlInternal("http://." + host, pCookieManager,
                pCookieSyncManager);
        clearCookieByUrlInternal("https://." + host, pCookieManager,
                pCookieSyncManager);
    }

    private static void clearCookieByUrlInternal(String url,
                                                 CookieManager pCookieManager,
                                                 CookieSyncManager pCookieSyncManager) {
        if (!TextUtils.isEmpty(url)) {
            // getCookie gives a "name=value; name2=value2" string, or null when there are none.
            final String cookieString = pCookieManager.getCookie(url);
            final Vector<String> cookie = getCookieNamesByUrl(cookieString);
            if (cookie != null && !cookie.isEmpty()) {
                int len = cookie.size();
                for (int i = 0; i < len; i++) {
                    // Each name is set to the value -1 for this URL, then sync pushes the changes
                    // to storage.
                    pCookieManager.setCookie(url, cookie.get(i) + "=-1");
                }
                pCookieSyncManager.sync();
            }
        }
    }

    /**
     * Splits a cookie string on ';', trims each part and keeps the text before the first '=' of
     * any part containing '='. Returns null rather than an empty Vector when the input is empty or
     * no part has '='. "a=1; b=2; c" gives [a, b].
     */
    private static Vector<String> getCookieNamesByUrl(String cookie) {
        Vector<String> allCookieField;
        if (TextUtils.isEmpty(cookie)) {
            allCookieField = null;
        } else {
            final String[] cookieField = cookie.split(";");
            int len = cookieField.length;
            for (int i = 0; i < len; i++) {
                cookieField[i] = cookieField[i].trim();
            }
            allCookieField = new Vector<String>();
            for (int i = 0; i < len; i++) {
                if (!TextUtils.isEmpty(cookieField[i])
                        && cookieField[i].contains("=")) {
                    allCookieField.add(cookieField[i].split("=")[0]);
                }
            }
            if (allCookieField.isEmpty()) {
                allCookieField = null;
            }
        }
        return allCookieField;
    }
}
