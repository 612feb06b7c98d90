/*
 * Drives the login, feedback, profile and change-password screens end to end against the local
 * server from AppTest. It checks what the server recorded, which toasts appeared, what is stored
 * in preferences, and whether each screen finished.
 */
package com.quavaren.inteccommunication;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.*;

public class ScreensTest extends AppTest {

    @Test
    public void loginSavesTechnicianAndOpensRegistration() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.userid, "ann");
        type(login, R.id.password, "secret");
        click(login, R.id.btnLogin);
        assertEquals("Ann", prefs().getString("techname", ""));
        // The intent fired by the login screen is replayed into a real RegisterGMS to check that
        // the greeting uses the saved name.
        assertEquals("Welcome Ann!", text(start(RegisterGMS.class, next(login, RegisterGMS.class)), R.id.headertext));
        // Now that techid is stored, a fresh login screen forwards straight to WebviewActivity.
        next(start(LoginActivity.class), WebviewActivity.class);
        // The EXIT extra makes onCreate call finish before inflating anything.
        assertTrue(start(LoginActivity.class, new Intent().putExtra("EXIT", true)).isFinishing());
    }

    @Test
    public void feedbackIsSent() {
        login();
        FeedBackActivity activity = start(FeedBackActivity.class);
        type(activity, R.id.feedbacktext, "Gate code & map were right");
        click(activity, R.id.btnSend);
        // The server recorded "<techid>: <text>" with the & intact, which shows the encoded value
        // arrived whole.
        assertEquals(techid + ": Gate code & map were right", server.feedback.get(0));
        assertToast("Thank you for your feedback.");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void profileShowsTechnician() {
        login();
        MyprofileActivity activity = start(MyprofileActivity.class);
        assertEquals("Ann", text(activity, R.id.techname));
        assertTrue(text(activity, R.id.techid).endsWith(techid));
    }

    @Test
    public void changedPasswordLogsIn() {
        login();
        ChangePswdActivity activity = start(ChangePswdActivity.class);
        type(activity, R.id.oldpswd, "secret");
        type(activity, R.id.newpswd, "n3w&pw");
        type(activity, R.id.confirmpswd, "n3w&pw");
        click(activity, R.id.btnChange);
        assertToast("Password changed.");
        assertTrue(activity.isFinishing());
        // Logs in directly with the new password, with & encoded by hand as %26, and expects
        // "techid|Ann". This confirms the server stored the decoded password.
        assertEquals(techid + "|Ann", CommonMethods.GET(CommonMethods.postUrl, "?id=9090&uid=ann&pwd=n3w%26pw"));
    }

    @Test
    public void formErrors() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.userid, "ann");
        // The password is still empty, so the check fails before any request is made.
        click(login, R.id.btnLogin);
        assertToast("Please enter user id and password.");
        type(login, R.id.password, "wrong");
        click(login, R.id.btnLogin);
        assertToast("Invalid user id or password.");
        // A failed login leaves preferences empty.
        assertEquals(0, prefs().getAll().size());

        login();
        FeedBackActivity feedback = start(FeedBackActivity.class);
        click(feedback, R.id.btnSend);
        assertToast("Please enter your feedback.");

        ChangePswdActivity change = start(ChangePswdActivity.class);
        type(change, R.id.oldpswd, "wrong");
        click(change, R.id.btnChange);
        assertToast("Please enter old and new password.");
        type(change, R.id.newpswd, "a");
        click(change, R.id.btnChange);
        assertToast("New and confirm password do not match.");
        type(change, R.id.confirmpswd, "a");
        // The confirm field now matches, so a request goes out with the wrong old password and the
        // failure reply keeps the screen open.
        click(change, R.id.btnChange);
        assertToast("Please try again.");
        assertFalse(change.isFinishing() || feedback.isFinishing());
    }
}
