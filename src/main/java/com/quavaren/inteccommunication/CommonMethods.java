/*
 * Static helpers shared by the screens: the server base URLs, which are public and reassignable so
 * the tests can point them at a local server, plus a blocking HTTP GET, a multipart upload, URL
 * encoding of query values, resolving a gallery pick to a file path, a connectivity check,
 * preference access and toasts. GET and uploadFile both read the body through readReply, and both
 * turn every exception into an empty string, so callers treat "" as failure. The activities call
 * them from AsyncTask.doInBackground, off the main thread.
 */
package com.quavaren.inteccommunication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class CommonMethods {
    public static String appUrl = "https://dispatch.example/";
    public static String postwaitUrl = "https://dispatch.example/";
    public static String postUrl = "https://dispatch.example/handler.ashx";

    /**
     * url and para are joined as they are, so para must begin with "?" and carry already-encoded
     * values, for example postUrl + "?id=9090&uid=ann&pwd=n3w%26pw".
     */
    public static String GET(String url, String para) {
        try {
            return readReply((HttpURLConnection) new URL(url + para).openConnection());
        } catch (Exception e) {
            return "";
        }
    }

    private static String readReply(HttpURLConnection con) throws Exception {
        // The "\\A" delimiter matches only the start of input, so next() returns the whole body as
        // one token. An empty body makes hasNext false and yields "". Trimming stops a trailing
        // newline from breaking the "no" comparisons and the "|" split in the callers.
        Scanner scanner = new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A");
        String reply = scanner.hasNext() ? scanner.next().trim() : "";
        scanner.close();
        return reply;
    }

    /**
     * Form encoding turns spaces into "+" and & into "%26". The catch exists only because encode
     * declares a checked exception, and in that case it returns the raw value.
     */
    public static String ReplaceSpecialChar(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    public static String uploadFile(String url, String path, Context context) {
        // The boundary must match the header below and both delimiters written into the body. The
        // time suffix varies it from call to call.
        String boundary = "*****" + System.currentTimeMillis();
        try {
            File file = new File(path);
            FileInputStream in = new FileInputStream(file);
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            // The body holds a single part, field "uploaded_file", carrying the file's own name
            // and no part Content-Type.
            out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploaded_file\";filename=\""
                    + file.getName() + "\"\r\n\r\n");
            byte[] buffer = new byte[4096];
            // The file is copied 4096 bytes at a time until read returns -1. An empty file still
            // produces a part with no content, which the upload test checks as a zero-length saved
            // file.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The closing delimiter ends with "--" to mark the last part. The output is closed
            // before the reply is read.
            out.writeBytes("\r\n--" + boundary + "--\r\n");
            out.close();
            // Reading the input stream completes the request and returns the server's trimmed
            // reply text.
            return readReply(con);
        } catch (Exception e) {
            return "";
        }
    }

    public static String imageFromGallery(int resultCode, Intent data, Context context) {
        String path = "";
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            path = uri.getPath();
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return path;
    }

    public static boolean isConnected(Context context) {
        // getActiveNetworkInfo gives null when there is no network, which counts as offline.
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String LoadPreferences(String keyName, Context context) {
        // An absent key yields "", which the screens test with TextUtils.isEmpty to spot a
        // logged-out user.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(keyName, "");
    }

    public static void DeletePreference(Context context) {
        // Clears every key, including techid and techname, which is how logout forgets the
        // technician. commit writes synchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
    }

    public static void showtoast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void animationrighttoleft(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.anim_slide_in_left));
    }
}
