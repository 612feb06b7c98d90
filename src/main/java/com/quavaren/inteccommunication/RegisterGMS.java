/*
 * Lets a technician either register this device's Firebase token with the server or decline
 * notifications, then moves on to the web view screen. onCreate reads the technician id from
 * default shared preferences; if it is empty, it wipes all preferences and opens the login screen.
 * Both buttons check connectivity first, then start an AsyncTask that calls CommonMethods.GET with
 * postUrl and a query string. Each task shows a progress dialog while running, and on any
 * non-empty reply other than "no" it opens WebviewActivity.
 */
package com.quavaren.inteccommunication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class RegisterGMS extends ActionBarActivity {
    Button btnRegId;
    Button buttonNo;
    EditText etRegId;
    /**
     * Technician id captured in onCreate; it stays empty until then and is sent as the tid
     * parameter when the user declines.
     */
    String tech_id = "";
    String regionid = "";
    GoogleCloudMessaging gcm;
    /**
     * Set only by the background registration in getRegId.
     */
    String regid;
    /**
     * Sender id passed to gcm.register in getRegId.
     */
    String PROJECT_NUMBER = "656167379867";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_gms);
        this.btnRegId = (Button) findViewById(R.id.btnGetRegId);

        buttonNo = (Button) findViewById(R.id.buttonNo);

        TextView headertext = (TextView) findViewById(R.id.headertext);

        // LoadPreferences returns "" when the key is absent or reading fails, so the isEmpty check
        // covers a fresh install.
        tech_id = LoadPreferences("techid");

        if (tech_id == null || TextUtils.isEmpty(tech_id)) {


            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Everything is cleared, not just the id; this activity is not finished, so it remains
            // beneath the login screen.
            preferences.edit().clear().commit();

            Intent loginpage = new Intent(RegisterGMS.this, LoginActivity.class);
            startActivity(loginpage);

        } else {
            String tech_name = LoadPreferences("techname");

            // A name that was never stored reads back as "", giving "Welcome !".
            headertext.setText("Welcome " + tech_name + "!");
        }

        btnRegId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before any request, so an offline tap only shows a toast
                // and starts no task.
                if (isConnected()) {
                    // Registration goes straight to SaveGCM, which fetches the Firebase token
                    // itself.
                    SaveGCM("test");
                } else {
                    CommonMethods.showtoast(getBaseContext(), "Please check your internet connection.");
                }

            }
        });


        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnected()) {
                    // Uses the id captured in onCreate, i.e. whatever preferences held when this
                    // screen was created.
                    SaveNoThanks(tech_id);
                } else {
                    CommonMethods.showtoast(getBaseContext(), "Please check your internet connection.");
                }
            }
        });

        // The bottom-right floating button opens the web view with goto=home, which
        // WebviewActivity maps to its LogRequest page.
        FloatingActionButton fabButton = new FloatingActionButton.Builder(this)
                .withDrawable(getResources().getDrawable(R.drawable.add))
                .withButtonColor(Color.WHITE)
                .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
                .withMargins(0, 0, 10, 10)
                .create();

        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent home = new Intent(RegisterGMS.this, WebviewActivity.class);
                home.putExtra("goto", "home");
                startActivity(home);
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen also plays the slide animation.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
    }

    /**
     * Registers with Google Cloud Messaging off the UI thread and, on success, hands the returned
     * id to SaveGCM; an IOException leaves msg as "error", which onPostExecute turns into a retry
     * toast.
     */
    public void getRegId() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "error";
                try {
                    // Created lazily and kept in the field so later calls reuse the same instance.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    regid = gcm.register(PROJECT_NUMBER);
                    msg = regid;
                } catch (IOException e) {

                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Both the "error" marker and an empty id count as failure and show the retry
                // toast instead of saving.
                if (msg.trim().equals("error") || TextUtils.isEmpty(msg)) {

                    CommonMethods.showtoast(getBaseContext(), "Please try after some time.");

                } else {
                    SaveGCM(msg);
                }
            }
        }.execute(null, null, null);
    }

    public void SaveGCM(String GCM) {
        String techid = LoadPreferences("techid");
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // getToken returns null until Firebase has produced a token, so the user is asked to retry
        // and no request is sent.
        if (refreshedToken == null) {
            CommonMethods.showtoast(getBaseContext(), "Please try after some time.");
            return;
        }

        // The token is trimmed and passed through CommonMethods.ReplaceSpecialChar before going
        // into the query; techid is appended as stored.
        String para = "?id=9091&rid=" + CommonMethods.ReplaceSpecialChar(refreshedToken.trim()) + "&tid=" + techid;
        HttpAsyncTask task = new HttpAsyncTask();
        // Base URL and query travel as two array elements, read back as urls[0] and urls[1] in
        // doInBackground.
        task.execute(new String[]{CommonMethods.postUrl, para});


    }

    public void SaveNoThanks(String techid) {
        String para = "?id=9094&tid=" + techid;
        HttpAsyncTaskForNoThanks task = new HttpAsyncTaskForNoThanks();
        task.execute(new String[]{CommonMethods.postUrl, para});
    }

    /**
     * True only when an active network exists and reports itself connected; a null NetworkInfo,
     * meaning no default network, gives false.
     */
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
     * Reads a string from default shared preferences, returning "" both for a missing key and when
     * reading throws.
     */
    private String LoadPreferences(String keyName) {
        SharedPreferences sharedPreferences;
        String text = "";
        try {
            sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            text = sharedPreferences.getString(keyName, "");
        } catch (Exception e) {
        }
        return text;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register_gm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each handled item starts its screen and returns true; unknown ids go to the superclass.
        switch (id) {
            case R.id.feedback:
                Intent feedback = new Intent(RegisterGMS.this,
                        FeedBackActivity.class);
                startActivity(feedback);
                break;
            case R.id.Home:
                Intent homepage = new Intent(RegisterGMS.this,
                        WebviewActivity.class);
                startActivity(homepage);
                break;
            case R.id.myprofile:
                Intent mprofile = new Intent(RegisterGMS.this,
                        MyprofileActivity.class);
                startActivity(mprofile);
                break;
            case R.id.logout:
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // commit writes synchronously, so preferences are already empty when the login
                // screen starts.
                preferences.edit().clear().commit();

                final Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing LoginActivity in the
                // task, and the EXIT extra is passed to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);

                break;
            case R.id.changepassword:
                Intent changepassword = new Intent(RegisterGMS.this,
                        ChangePswdActivity.class);
                startActivity(changepassword);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Sends the decline request; its dialog is built with the task object on the UI thread and
     * shown in onPreExecute before the request runs.
     */
    private class HttpAsyncTaskForNoThanks extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = new ProgressDialog(RegisterGMS.this,
                R.style.MyTheme);

        protected void onPreExecute() {
            dialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {

            // Runs off the UI thread; urls[0] is the base URL and urls[1] the query string.
            return CommonMethods.GET(urls[0], urls[1]);
        }

        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // A reply of "no" or an empty reply is a failure; anything else counts as accepted and
            // opens the web view.
            if (result.equals("no") || TextUtils.isEmpty(result)) {
                CommonMethods.showtoast(getBaseContext(), "Please try again.");
            } else {
                CommonMethods.showtoast(getBaseContext(), "Thank you. You can register notification any time.");
                Intent web = new Intent(RegisterGMS.this,
                        WebviewActivity.class);
                startActivity(web);
            }
        }
    }


    /**
     * Sends the token registration, with the same dialog and reply handling as the decline task
     * but a different success toast.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = new ProgressDialog(RegisterGMS.this,
                R.style.MyTheme);

        protected void onPreExecute() {
            dialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {

            return CommonMethods.GET(urls[0], urls[1]);
        }

        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Putting the literal first, as in "no".equals(result), sends a null result down the
            // failure path instead of throwing.
            if ("no".equals(result) || TextUtils.isEmpty(result)) {
                CommonMethods.showtoast(getBaseContext(), "Please try again.");
            } else {
                CommonMethods.showtoast(getBaseContext(), "Thank you for registering.");
                Intent web = new Intent(RegisterGMS.this,
                        WebviewActivity.class);
                startActivity(web);
            }
        }
    }

}
