// Stand-in for play-services-gcm (not served, and Google's push service can't be reached here):
// register() gives a registration id for the senders and this install.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        return TextUtils.join(",", senderIds) + ":" + FirebaseInstanceId.getInstance().getToken();
    }
}
