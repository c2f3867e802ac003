package com.calroro.logomaker.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calroro.logomaker.CameraActivity;
import com.calroro.standin.StandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The start: does what Android does when the user taps the launcher icon, and no more. It starts the
 * stand-in servers, launches CameraActivity from its launcher intent under Robolectric, runs the main
 * looper until the screen settles, and writes target/start/screen.png and screen.txt (the texts on
 * screen). It is no test and asserts nothing; run it with `mvn test-compile exec:exec@start`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class Start {
    public static void main(String[] arguments) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void launch() throws Exception {
        StandIn servers = StandIn.start();
        try {
            // The host's part: the phone's camera permission is granted and its framework credential
            // service is absent, so sign-in goes to the sign-in service stand-in.
            Application application = RuntimeEnvironment.getApplication();
            shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
            ShadowServiceManager.setServiceAvailability("credential", false);
            Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            Activity activity = Robolectric.buildActivity(CameraActivity.class, launch).setup().get();
            String texts = settle(activity);
            File folder = new File(System.getProperty("start.output", "target/start"));
            folder.mkdirs();
            View screen = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream output = new FileOutputStream(new File(folder, "screen.png"))) { picture.compress(Bitmap.CompressFormat.PNG, 100, output); }
            try (PrintWriter output = new PrintWriter(new File(folder, "screen.txt"), "UTF-8")) { output.print(texts); }
            System.out.println("Screen written to " + folder + "\n" + texts);
        } finally { servers.stop(); }
    }

    /** Runs the main looper until the texts on screen have stayed the same for a second. */
    private static String settle(Activity activity) throws InterruptedException {
        String last = null;
        for (int stable = 0, round = 0; stable < 10 && round < 300; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
            stable = now.equals(last) ? stable + 1 : 0; last = now;
            Thread.sleep(100);
        }
        return last;
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }
}
