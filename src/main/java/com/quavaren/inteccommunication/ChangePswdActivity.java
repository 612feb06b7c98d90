/*
 * Lets a logged-in technician change their password. The button handler checks the three fields in
 * order, then starts a background task that sends the old and new password, URL-encoded, with the
 * stored technician id as a GET query to CommonMethods.postUrl. A progress dialog covers the
 * screen while the request runs. A reply of "no", or an empty reply (which CommonMethods.GET also
 * returns on any network or I/O error), leaves the screen open with a retry toast. Any other reply
 * closes it.
 */
package com.quavaren.inteccommunication;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

public class ChangePswdActivity extends ActionBarActivity {
    EditText etOld;
    EditText etNew;
    EditText etConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pswd);
        etOld = (EditText) findViewById(R.id.oldpswd);
        etNew = (EditText) findViewById(R.id.newpswd);
        etConfirm = (EditText) findViewById(R.id.confirmpswd);

        findViewById(R.id.btnChange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldpswd = etOld.getText().toString();
                String newpswd = etNew.getText().toString();
                // Only the first failing check shows a toast. The confirm field is compared only
                // once old and new are both non-empty, and an empty confirm field counts as a
                // mismatch.
                if (TextUtils.isEmpty(oldpswd) || TextUtils.isEmpty(newpswd)) {
                    CommonMethods.showtoast(getBaseContext(), "Please enter old and new password.");
                } else if (!newpswd.equals(etConfirm.getText().toString())) {
                    CommonMethods.showtoast(getBaseContext(), "New and confirm password do not match.");
                } else if (CommonMethods.isConnected(getBaseContext())) {
                    // ReplaceSpecialChar turns "n3w&pw" into "n3w%26pw", so the & can't split the
                    // query. techid comes from default shared preferences, is "" when nobody is
                    // logged in, and is sent unencoded.
                    new HttpAsyncTask().execute(CommonMethods.postUrl, "?id=9093&tid=" + CommonMethods.LoadPreferences("techid", getApplicationContext())
                            + "&op=" + CommonMethods.ReplaceSpecialChar(oldpswd) + "&np=" + CommonMethods.ReplaceSpecialChar(newpswd));
                } else {
                    CommonMethods.showtoast(getBaseContext(), "Please check your internet connection.");
                }
            }
        });
    }

    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * The dialog is built when the task object is created, on the UI thread inside onClick,
         * and is tied to this activity's window.
         */
        private ProgressDialog dialog = new ProgressDialog(ChangePswdActivity.this, R.style.MyTheme);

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
            dialog.dismiss();
            // GET never returns null, so this check covers every failure. Any other text, even an
            // unexpected one, counts as success.
            if ("no".equals(result) || TextUtils.isEmpty(result)) {
                CommonMethods.showtoast(getBaseContext(), "Please try again.");
            } else {
                CommonMethods.showtoast(getBaseContext(), "Password changed.");
                // Closing returns the user to whichever screen started this one.
                finish();
            }
        }
    }
}
