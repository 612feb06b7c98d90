/*
 * Entry screen. onCreate handles three cases: an EXIT extra closes it at once, which logout uses
 * together with FLAG_ACTIVITY_CLEAR_TOP; a stored techid forwards straight to WebviewActivity;
 * otherwise the login form is shown. On submit, a background task GETs the handler with the
 * encoded user id and password. It expects a reply of the form "techid|techname" and, on success,
 * saves both values to default preferences and opens RegisterGMS.
 */
package com.quavaren.inteccommunication;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

public class LoginActivity extends ActionBarActivity {
    EditText etUserId;
    EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView means no layout is inflated for an exit request.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        etUserId = (EditText) findViewById(R.id.userid);
        etPassword = (EditText) findViewById(R.id.password);

        // The form is still set up and this activity is not finished, so it stays under
        // WebviewActivity and shows the form if the user comes back to it.
        if (!TextUtils.isEmpty(CommonMethods.LoadPreferences("techid", getApplicationContext()))) {
            startActivity(new Intent(LoginActivity.this, WebviewActivity.class));
        }

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user id is trimmed but the password is not, so spaces inside a password are
                // kept.
                String uid = etUserId.getText().toString().trim();
                String pwd = etPassword.getText().toString();
                if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(pwd)) {
                    CommonMethods.showtoast(getBaseContext(), "Please enter user id and password.");
                } else if (CommonMethods.isConnected(getBaseContext())) {
                    new HttpAsyncTask().execute(CommonMethods.postUrl, "?id=9090&uid=" + CommonMethods.ReplaceSpecialChar(uid) + "&pwd=" + CommonMethods.ReplaceSpecialChar(pwd));
                } else {
                    CommonMethods.showtoast(getBaseContext(), "Please check your internet connection.");
                }
            }
        });
    }

    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = new ProgressDialog(LoginActivity.this, R.style.MyTheme);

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
            // split takes a regex, so the pipe is escaped. "12|Ann" gives ["12","Ann"]. An empty
            // reply from a failed request gives [""], whose length is 1, so network errors also
            // show the invalid-credentials toast. Extra fields are ignored.
            String[] tech = result.split("\\|");
            if ("no".equals(result) || tech.length < 2) {
                CommonMethods.showtoast(getBaseContext(), "Invalid user id or password.");
            } else {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString("techid", tech[0]).putString("techname", tech[1]).commit();
                startActivity(new Intent(LoginActivity.this, RegisterGMS.class));
            }
        }
    }
}
