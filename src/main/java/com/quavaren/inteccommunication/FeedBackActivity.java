/*
 * Sends a technician's free-text feedback. The button handler trims the text, rejects empty input
 * and checks connectivity, then a background task GETs CommonMethods.postUrl with the technician
 * id and the URL-encoded feedback. As in ChangePswdActivity, a progress dialog covers the screen
 * and a "no" or empty reply shows a retry toast. Any other reply thanks the user and closes the
 * screen.
 */
package com.quavaren.inteccommunication;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

public class FeedBackActivity extends ActionBarActivity {
    EditText etFeedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        etFeedback = (EditText) findViewById(R.id.feedbacktext);

        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because the text is trimmed, input made only of whitespace counts as empty, and
                // what gets sent has no outer spaces.
                String feedback = etFeedback.getText().toString().trim();
                if (TextUtils.isEmpty(feedback)) {
                    CommonMethods.showtoast(getBaseContext(), "Please enter your feedback.");
                } else if (CommonMethods.isConnected(getBaseContext())) {
                    // Encoding stops the "&" in "Gate code & map were right" from starting a new
                    // query parameter.
                    new HttpAsyncTask().execute(CommonMethods.postUrl, "?id=9095&tid=" + CommonMethods.LoadPreferences("techid", getApplicationContext())
                            + "&fb=" + CommonMethods.ReplaceSpecialChar(feedback));
                } else {
                    CommonMethods.showtoast(getBaseContext(), "Please check your internet connection.");
                }
            }
        });
    }

    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = new ProgressDialog(FeedBackActivity.this, R.style.MyTheme);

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
            // An empty result also covers network failures, because GET returns "" on any
            // exception.
            if ("no".equals(result) || TextUtils.isEmpty(result)) {
                CommonMethods.showtoast(getBaseContext(), "Please try again.");
            } else {
                CommonMethods.showtoast(getBaseContext(), "Thank you for your feedback.");
                finish();
            }
        }
    }
}
