// Stand-in for the sign-in service that Google Play services provides on a phone.
package com.calroro.standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.IBinder;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.ClearCredentialUnsupportedException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers Sign in with Google from the device's Google accounts: the user picks one in a dialog
 * and gets an unsigned ID token (alg none) carrying the request's client id and nonce and the
 * account's email. The credential library finds it through the meta-data of the Holder service.
 */
public final class DeviceSignIn implements CredentialProvider {
    public DeviceSignIn(Context context) {}

    /**
     * Always true in this stub, while the Play services provider reports whether Play services can
     * be used on the device.
     */
    @Override public boolean isAvailableOnDevice() { return true; }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        // The cancellation signal is ignored here: the dialog stays until an account is picked or
        // the dialog is dismissed.
        GetSignInWithGoogleOption google = null;
        for (CredentialOption option : request.getCredentialOptions()) if (option instanceof GetSignInWithGoogleOption found) google = found;
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (google == null || accounts.length == 0) { executor.execute(() -> callback.onError(new NoCredentialException("No Google account on this device."))); return; }
        String[] emails = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) emails[i] = accounts[i].name;
        String clientId = google.getServerClientId(), nonce = google.getNonce();
        boolean[] chosen = {false};
        new AlertDialog.Builder(context).setTitle("Choose an account")
                .setItems(emails, (dialog, which) -> {
                    chosen[0] = true;
                    GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder().setId(emails[which]).setIdToken(idToken(clientId, nonce, emails[which])).build();
                    executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                })
                .setOnDismissListener(dialog -> { if (!chosen[0]) executor.execute(() -> callback.onError(new GetCredentialCancellationException("The account picker was closed."))); })
                .show();
    }

    /**
     * The token is unsigned, with an empty signature part and no exp or iat claims, unlike
     * Google's RS256-signed ID tokens.
     */
    private static String idToken(String clientId, String nonce, String email) {
        try {
            JSONObject payload = new JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId).put("nonce", nonce).put("email", email)
                    .put("sub", UUID.nameUUIDFromBytes(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString()).put("email_verified", true);
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            return base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "." + base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        // Play services can save passwords and passkeys; this stub fails every create request.
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Saving credentials is not supported.")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Play services clears its stored sign-in state and answers with a result; this stub
        // always answers with an error.
        executor.execute(() -> callback.onError(new ClearCredentialUnsupportedException("Clearing credentials is not supported.")));
    }

    /** The manifest service whose meta-data names DeviceSignIn; it is never started. */
    public static final class Holder extends Service {
        @Override public IBinder onBind(Intent intent) { return null; }
    }
}
