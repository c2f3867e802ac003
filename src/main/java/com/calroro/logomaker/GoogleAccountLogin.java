/*
 * Signs the user in with a Google ID token through a two-step server handshake. start fetches
 * legal versions and then a client id and nonce on the work executor, and opens the Credential
 * Manager picker on the UI thread. finish posts the returned ID token back to the server, and
 * signedIn runs once that succeeds. The busy flag blocks a second flow while one is running, and
 * every caught error goes through failure, which clears busy on the UI thread and may show a
 * toast.
 */
package com.calroro.logomaker;

import android.app.Activity;
import android.os.CancellationSignal;
import android.widget.Toast;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

import org.json.JSONObject;

final class GoogleAccountLogin {
    private final Activity activity;
    private final NativeApi api;
    private final Executor work;
    private final Runnable signedIn;
    /**
     * Set by start and cleared only after a successful finish or in failure.
     */
    private boolean busy;

    GoogleAccountLogin(Activity activity,
                       NativeApi api,
                       Executor work,
                       Runnable signedIn) {
        this.activity = activity;
        this.api = api;
        this.work = work;
        this.signedIn = signedIn;
    }

    /**
     * The minimum age falls back to 18 when the legal object or its minimum_age field is missing.
     */
    String signupNotice(JSONObject account) {
        JSONObject legal = account.optJSONObject("legal");
        int age = legal == null ? 18 : legal.optInt("minimum_age", 18);
        return "By continuing with Google to create an account, you agree to "
                + "the Terms, acknowledge the Privacy Policy, and confirm "
                + "you are at least " + age + ".";
    }

    void start() {
        // A second call while a flow is running returns silently.
        if (busy) {
            return;
        }
        busy = true;
        work.execute(() -> {
            try {
                // Both requests run on the work executor, off the UI thread, and any exception,
                // including a missing legal or versions field, goes to failure.
                JSONObject bootstrap = api.get("/native-account-api.php");
                JSONObject legal = bootstrap.getJSONObject("legal");
                // Sends legal_agreed and age_confirmed as true, together with the versions object
                // from the bootstrap response.
                JSONObject start = api.post("/native-google.php", new JSONObject()
                        .put("action", "device_start")
                        .put("legal_agreed", true)
                        .put("age_confirmed", true)
                        .put("legal_versions", legal.get("versions")));
                String clientId = start.getString("client_id");
                String nonce = start.getString("nonce");
                activity.runOnUiThread(() -> {
                    // The activity may have finished while the requests ran; the picker is then
                    // not shown.
                    if (!active()) {
                        return;
                    }
                    showPicker(clientId, nonce);
                });
            } catch (Exception error) {
                failure(error);
            }
        });
    }

    private void showPicker(String clientId, String nonce) {
        try {
            // The server-issued nonce is placed in the requested ID token.
            GetSignInWithGoogleOption option =
                    new GetSignInWithGoogleOption.Builder(clientId)
                            .setNonce(nonce)
                            .build();
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(option)
                    .build();
            CredentialManager.create(activity).getCredentialAsync(
                    activity,
                    request,
                    new CancellationSignal(),
                    activity.getMainExecutor(),
                    new CredentialManagerCallback<>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            try {
                                var credential = result.getCredential();
                                // Only a CustomCredential of the Google ID token type is accepted;
                                // any other credential is thrown into failure.
                                if (!(credential instanceof CustomCredential custom)
                                        || !GoogleIdTokenCredential
                                        .TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                        .equals(custom.getType())) {
                                    throw new IllegalStateException(
                                            "Unexpected Google credential."
                                    );
                                }
                                GoogleIdTokenCredential google =
                                        GoogleIdTokenCredential.createFrom(
                                                custom.getData()
                                        );
                                finish(google.getIdToken());
                            } catch (Exception error) {
                                failure(error);
                            }
                        }

                        @Override
                        public void onError(GetCredentialException error) {
                            failure(error);
                        }
                    }
            );
        } catch (Exception error) {
            failure(error);
        }
    }

    private void finish(String token) {
        work.execute(() -> {
            try {
                // The response body is ignored; only the absence of an exception counts as
                // success.
                api.post("/native-google.php", new JSONObject()
                        .put("action", "device_finish")
                        .put("id_token", token));
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (active()) {
                        signedIn.run();
                    }
                });
            } catch (Exception error) {
                failure(error);
            }
        });
    }

    private boolean active() {
        return !activity.isDestroyed() && !activity.isFinishing();
    }

    private void failure(Exception error) {
        activity.runOnUiThread(() -> {
            busy = false;
            // Cancelling the picker clears busy without showing any toast.
            if (!active() || error instanceof GetCredentialCancellationException) {
                return;
            }
            // NativeApi.Failure messages are shown as they are. NoCredentialException means the
            // device has no usable Google account, and everything else gets a generic retry
            // message.
            String message = error instanceof NativeApi.Failure
                    ? error.getMessage()
                    : error instanceof NoCredentialException
                    ? "Add a Google account in your phone settings, then try again."
                    : "Google sign-in could not connect. Try again.";
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        });
    }
}
