/*
 * Robolectric tests of GoogleAccountLogin over the app's sign-in screen, with Google accounts
 * added to Robolectric's AccountManager. Each test launches the app to the sign-in text, then
 * builds the login with its own single-thread executor and a callback that sets signedIn. picker()
 * starts the login and waits for a new account picker; outcomes are read from toasts, the callback
 * flag and the account endpoint.
 */
package com.calroro.logomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Executors;

/** GoogleAccountLogin started over the app's sign-in screen, with the phone's Google accounts. */
@RunWith(RobolectricTestRunner.class)
public class GoogleAccountLoginTest {
    private Host host;
    private boolean signedIn;
    private GoogleAccountLogin login;

    @Before public void signInScreen() throws Exception {
        host = new Host();
        CameraActivity activity = host.launch().get();
        Host.until(() -> Host.find(activity, "Sign in with your Lumenfield Labs account.") != null);
        // The callback only raises the flag that the tests wait on.
        login = new GoogleAccountLogin(activity, new NativeApi(activity), Executors.newSingleThreadExecutor(), () -> signedIn = true);
    }

    @After public void close() { host.close(); }

    private void device(String account) {
        // Accounts of type com.google are the ones the login lists.
        shadowOf(AccountManager.get(host.app)).addAccount(new Account(account, "com.google"));
    }

    /** Starts sign-in and waits for the sign-in service's account picker. */
    private AlertDialog picker() {
        // Remembered so the wait can tell a new picker from an earlier one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        login.start();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void signsInWithThePickedAccountAfterACancelledPicker() throws Exception {
        device("grace@example.com");
        picker().cancel();
        // Runs pending main-thread work so that any toast from the cancel would already show.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        shadowOf(picker()).clickOnItem(0);
        // Picking the only account completes sign-in, and the server then reports it.
        Host.until(() -> signedIn);
        JSONObject state = new NativeApi(host.app).get("/native-account-api.php");
        assertEquals("signed_in", state.getString("auth_state"));
        assertEquals("grace@example.com", state.getJSONObject("account").getString("email"));
    }

    @Test public void showsTheHintWithoutADeviceAccountAndTheServiceMessageOnFailure() {
        login.start();
        // With no account on the device, the login only shows a hint.
        Host.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Add a Google account in your phone settings, then try again.", ShadowToast.getTextOfLatestToast());
        // "grace" is not an email address; the test expects verification to fail and the service's
        // message to be shown.
        device("grace");
        shadowOf(picker()).clickOnItem(0);
        // The second toast is the failure message.
        Host.until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Google sign-in could not be verified.", ShadowToast.getTextOfLatestToast());
        assertFalse(signedIn);
    }
}
