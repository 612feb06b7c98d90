/*
 * Checks the notification registration screen against the local server. It covers the redirect
 * when logged out, sending the push token, a refused request, the offline path, a token that is
 * not available, the "no thanks" choice, the floating button, the options menu, and the
 * register-then-save path. open() seeds a logged-in technician before starting the activity.
 */
package com.quavaren.inteccommunication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RegisterGMSTest extends AppTest {

    RegisterGMS open() {
        login();
        return start(RegisterGMS.class);
    }

    @Test
    public void loggedOutGoesToLogin() {
        // Only techname is stored and there is no techid, which the screen treats as logged out,
        // and it clears what is left.
        prefs().edit().putString("techname", "Ann").commit();
        next(start(RegisterGMS.class), LoginActivity.class);
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void registerSendsToken() {
        RegisterGMS activity = open();
        assertEquals("Welcome Ann!", text(activity, R.id.headertext));
        click(activity, R.id.btnGetRegId);
        // The server must have stored, under this technician's id, the same token that
        // FirebaseInstanceId reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.tokens.get(techid));
        assertToast("Thank you for registering.");
        next(activity, WebviewActivity.class);
    }

    @Test
    public void refusedOrOffline() {
        RegisterGMS activity = open();
        // Swapping in id "9" leads to the retry toast, after which nothing is recorded for it.
        prefs().edit().putString("techid", "9").commit();
        click(activity, R.id.btnGetRegId);
        assertToast("Please try again.");
        // With the active network removed, the No button stops at the connectivity check, so
        // neither list on the server gets an entry.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(activity, R.id.buttonNo);
        assertToast("Please check your internet connection.");
        assertTrue(server.tokens.isEmpty() && server.noThanks.isEmpty());
    }

    @Test
    public void tokenNotReadyYet() throws Exception {
        RegisterGMS activity = open();
        // Reflection clears the private token field for one click. The finally block restores the
        // original value even if the click throws, because the instance is shared by later tests.
        Field token = FirebaseInstanceId.class.getDeclaredField("token");
        token.setAccessible(true);
        Object made = token.get(FirebaseInstanceId.getInstance());
        token.set(FirebaseInstanceId.getInstance(), null);
        try {
            click(activity, R.id.btnGetRegId);
        } finally {
            token.set(FirebaseInstanceId.getInstance(), made);
        }
        assertToast("Please try after some time.");
        assertTrue(server.tokens.isEmpty());
    }

    @Test
    public void noThanksIsRecorded() {
        RegisterGMS activity = open();
        click(activity, R.id.buttonNo);
        assertTrue(server.noThanks.contains(techid));
        assertToast("Thank you. You can register notification any time.");
        next(activity, WebviewActivity.class);
    }

    @Test
    public void floatingButtonOpensRequests() {
        RegisterGMS activity = open();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Child 0 is the inflated layout. Child 1 is the button that
        // FloatingActionButton.Builder.create added afterwards.
        content.getChildAt(1).performClick();
        assertEquals("home", next(activity, WebviewActivity.class).getStringExtra("goto"));
    }

    @Test
    public void menu() {
        RegisterGMS activity = open();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Four of the five items are checked against screens, and the fifth, logout, is checked
        // inside assertMenu.
        assertEquals(5, menu.size());
        assertMenu(activity, new int[]{R.id.feedback, R.id.Home, R.id.myprofile, R.id.changepassword},
                FeedBackActivity.class, WebviewActivity.class, MyprofileActivity.class, ChangePswdActivity.class);
    }

    @Test
    public void legacyRegistrationThenSaves() {
        RegisterGMS activity = open();
        activity.getRegId();
        // finishTasks is called twice so that work queued while the first round completes also
        // runs before the checks.
        finishTasks();
        finishTasks();
        // The registration id is the joined sender list, then ":", then the token, as
        // GoogleCloudMessaging.register builds it.
        assertTrue(activity.regid.startsWith("656167379867:"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.tokens.get(techid));
    }
}
