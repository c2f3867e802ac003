package com.calroro.logomaker;

import static com.calroro.logomaker.Host.find;
import static com.calroro.logomaker.Host.tap;
import static com.calroro.logomaker.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Signing in, creating and verifying an account and resetting a password, from CameraActivity. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private static final String SIGNED_OUT = "Sign in with your Lumenfield Labs account.", PENDING = "Verify your email, then tap I verified my email.";
    private Host host;

    @Before public void start() throws Exception { host = new Host(); }
    @After public void stop() { host.close(); }

    /** Types the values into the screen's text fields, in order. */
    private static void fill(Activity activity, String... values) {
        List<EditText> fields = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), fields);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    }

    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) fields.add((EditText) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), fields);
    }

    private static void shows(Activity activity, String text) { until(() -> find(activity, text) != null); }

    /** A verified account, and the app signed out (its session cookie forgotten). */
    private void account() throws Exception {
        host.account("ada@example.com", "ada", "correct horse");
        signOut();
    }

    private void signOut() { host.app.getSharedPreferences("native-api", 0).edit().clear().commit(); }

    @Test public void startShowsTheFormWhenSignedOutAndTheCameraWhenVerified() throws Exception {
        Activity activity = host.launch().get();
        shows(activity, SIGNED_OUT);
        assertNotNull(find(activity, "Sign in"));
        assertNull(find(activity, "I verified my email"));
        host.camera();
    }

    @Test public void signsInWithEmailOrUsername() throws Exception {
        host.account("ada@example.com", "ada", "correct horse");
        for (String identifier : new String[] {"ada@example.com", "ada"}) {
            signOut();
            Activity activity = host.launch().get();
            shows(activity, SIGNED_OUT);
            fill(activity, identifier, "correct horse");
            tap(activity, "Sign in");
            shows(activity, "Take photo");
        }
    }

    @Test public void signInNamesWhatIsWrong() throws Exception {
        account();
        Activity activity = host.launch().get();
        tap(activity, "Sign in");
        shows(activity, "Enter your email or username and password.");
        fill(activity, "ada", "wrong horse");
        tap(activity, "Sign in");
        shows(activity, "Incorrect email, username or password.");
        assertNotNull(find(activity, "Sign in"));
    }

    @Test public void sessionLastsAcrossARestart() throws Exception {
        account();
        ActivityController<CameraActivity> first = host.launch();
        shows(first.get(), SIGNED_OUT);
        fill(first.get(), "ada", "correct horse");
        tap(first.get(), "Sign in");
        shows(first.get(), "Take photo");
        first.pause().stop().destroy();
        shows(host.launch().get(), "Take photo");
    }

    @Test public void createdAccountIsPendingUntilItsLinkIsOpened() throws Exception {
        ActivityController<CameraActivity> first = host.launch();
        Activity activity = first.get();
        tap(activity, "Create account");
        fill(activity, "ada.example.com", "ada", "correct horse");
        tap(activity, "Create account");
        assertNotNull(find(activity, "Enter a valid email address."));
        fill(activity, "ada@example.com");
        tap(activity, "Create account");
        assertNotNull(find(activity, "Enter your username and password, accept the terms, and confirm your age."));
        tap(activity, "I agree to the Terms and Beta Terms and acknowledge the Privacy Policy.");
        tap(activity, "I confirm I am at least 16 years old.");
        tap(activity, "Create account");
        shows(activity, PENDING);
        first.pause().stop().destroy();
        Activity again = host.launch().get();
        shows(again, PENDING);
        Host.open(host.servers.outbox().get(0).link);
        tap(again, "I verified my email");
        shows(again, "Take photo");
    }

    @Test public void forgotPasswordMailsALinkThatSetsANewPassword() throws Exception {
        account();
        Activity activity = host.launch().get();
        tap(activity, "Forgot password?");
        fill(activity, "ada");
        tap(activity, "Send reset email");
        assertNotNull(find(activity, "Enter a valid email address."));
        fill(activity, "ada@example.com");
        tap(activity, "Send reset email");
        shows(activity, "If an account exists for that email, a reset link is on its way.");
        assertNotNull(find(activity, "Sign in"));
        // The mailed link's page posts the new password back as a browser form.
        String link = host.servers.outbox().get(host.servers.outbox().size() - 1).link;
        assertTrue(Host.open(link).contains("name=password"));
        HttpURLConnection form = (HttpURLConnection) new URL(link).openConnection();
        form.setDoOutput(true);
        form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        form.getOutputStream().write(("token=" + link.substring(link.indexOf("token=") + 6) + "&password=battery+staple").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, form.getResponseCode());
        fill(activity, "ada", "correct horse");
        tap(activity, "Sign in");
        shows(activity, "Incorrect email, username or password.");
        fill(activity, "ada", "battery staple");
        tap(activity, "Sign in");
        shows(activity, "Take photo");
    }

    @Test public void serviceDownShowsTheFormAgain() {
        host.servers.stop();
        Activity activity = host.launch().get();
        shows(activity, "Could not connect to Lumenfield Labs. Try again.");
        assertNotNull(find(activity, "Sign in"));
    }

    @Test public void failuresCarryTheServiceMessageAndStatus() throws Exception {
        NativeApi api = new NativeApi(host.app);
        NativeApi.Failure forbidden = assertThrows(NativeApi.Failure.class, () -> api.post("/beta-api.php", new JSONObject().put("action", "password_reset_request").put("email", "ada@example.com")));
        assertEquals(403, forbidden.status);
        assertEquals("Your session expired. Try again.", forbidden.getMessage());
        api.get("/beta-api.php");
        NativeApi.Failure wrong = assertThrows(NativeApi.Failure.class, () -> api.post("/beta-api.php", new JSONObject().put("action", "password_login").put("identifier", "ada").put("password", "wrong")));
        assertEquals(401, wrong.status);
        assertEquals("Incorrect email, username or password.", wrong.getMessage());
    }
}
