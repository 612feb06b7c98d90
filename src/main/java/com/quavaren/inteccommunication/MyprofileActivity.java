/*
 * Shows the stored technician name and id read from default shared preferences; these are empty
 * when not logged in, and nothing is fetched from the server.
 */
package com.quavaren.inteccommunication;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

public class MyprofileActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myprofile);
        ((TextView) findViewById(R.id.techname)).setText(CommonMethods.LoadPreferences("techname", getApplicationContext()));
        ((TextView) findViewById(R.id.techid)).setText("Tech id: " + CommonMethods.LoadPreferences("techid", getApplicationContext()));
    }
}
