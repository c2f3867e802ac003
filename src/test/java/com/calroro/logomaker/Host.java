package com.calroro.logomaker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calroro.standin.DeviceMediaStore;
import com.calroro.standin.StandIn;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * The phone and the outside world the tests run the app in: the stand-in servers, the camera
 * and notification permissions granted, the framework credential service absent (so sign-in
 * reaches the sign-in service stand-in) and the media store stand-in registered.
 */
final class Host implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final StandIn servers;

    Host() throws Exception {
        servers = StandIn.start();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        ShadowServiceManager.setServiceAvailability("credential", false);
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override public void close() { servers.stop(); }

    /** Creates an account through the app's own client and opens its verification link. */
    void account(String email, String username, String password) throws Exception {
        NativeApi api = new NativeApi(app);
        JSONObject legal = api.get("/native-account-api.php").getJSONObject("legal");
        api.post("/native-account-api.php", new JSONObject().put("action", "signup").put("email", email).put("username", username).put("password", password)
                .put("legal_agreed", true).put("age_confirmed", true).put("marketing_allowed", false).put("legal_versions", legal.getJSONObject("versions")));
        open(servers.outbox().get(servers.outbox().size() - 1).link);
    }

    /** Opens a link as the browser would, and answers the page. */
    static String open(String link) throws Exception { try (InputStream in = new URL(link).openStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); } }

    /** What the launcher does when the user taps the icon. */
    ActivityController<CameraActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(CameraActivity.class, intent).setup();
    }

    /** A verified account signed in, and the app launched onto its camera. */
    ActivityController<CameraActivity> camera() throws Exception {
        account("ada@example.com", "ada", "correct horse");
        ActivityController<CameraActivity> camera = launch();
        until(() -> find(camera.get(), "Take photo") != null);
        return camera;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The view showing this text or content description in the activity or the latest dialog. */
    static View find(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        return found != null ? found : find(activity.getWindow().getDecorView(), text);
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) || text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits until the text shows, then taps it. */
    static void tap(Activity activity, String text) {
        until(() -> find(activity, text) != null);
        find(activity, text).performClick();
    }
}
