/*
 * Displays a static no-network layout and has no other behaviour.
 */
package com.quavaren.inteccommunication;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class NoNetworkActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_network);
    }
}
