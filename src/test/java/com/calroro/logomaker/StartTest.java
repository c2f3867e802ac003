package com.calroro.logomaker;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Launched as the launcher does, with no session, the app asks the user to sign in. */
    @Test public void launcherOpensTheSignInScreen() throws Exception {
        try (Host host = new Host()) {
            CameraActivity activity = host.launch().get();
            Host.until(() -> Host.find(activity, "Sign in with your Lumenfield Labs account.") != null);
            assertNotNull(Host.find(activity, "Sign in"));
            assertNotNull(Host.find(activity, "Create account"));
        }
    }
}
