/*
 * Polls a server for credit grants in the background and posts one notification with their total.
 * register checks that the account is verified, creates the notification channel, binds the stored
 * state to the user, fetches a token, cursor and expiry when the stored one has expired, and then
 * schedules a persisted job every 15 minutes. Each job run reads the token and cursor, fetches
 * items after that cursor on a worker thread, sums their amounts, notifies and then moves the
 * cursor forward. clear wipes the state, bumps a stored generation counter and revokes the token.
 * Work holding the class lock compares that counter or the token first, so results from before a
 * clear are dropped.
 */
package com.calroro.logomaker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Job service that runs one credit check per scheduled run; the static methods manage its stored
 * state and schedule.
 */
public final class CreditNotifications extends JobService {
    private static final String ENDPOINT = "/ai-credit-notifications.php";
    private static final String CHANNEL = "credit_grants";
    private static final int NOTICE = 917;
    private static final int JOB = 917;
    /**
     * Parameters of the run in progress; onStopJob resets it so a still-running worker neither
     * posts nor calls jobFinished for a stopped run.
     */
    private volatile JobParameters active;
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("credit-notifications", MODE_PRIVATE);
    }
    static void register(Context context, NativeApi api, JSONObject account) {
        if (account == null || account.optLong("verified_at") <= 0 || account.optLong("id") <= 0) return;
        var manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return;
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Credits received", NotificationManager.IMPORTANCE_DEFAULT));
        var preferences = prefs(context);
        var user = account.optLong("id");
        // The generation is captured before any network call so later writes can tell whether
        // clear ran in between.
        var generation = preferences.getLong("generation", 0);
        // Fresh state has owner 0, so the first registration also goes through clear, which bumps
        // the generation from 0 to 1 and has no token to revoke.
        if (preferences.getLong("owner", 0) != user) {
            clear(context);
            generation = preferences.getLong("generation", 0);
        }
        // The expiry is stored in epoch seconds, and its default of 0 forces a fetch.
        if (preferences.getLong("expires", 0) <= System.currentTimeMillis() / 1000) {
            // Any failure, such as a network error or a missing field, returns before scheduling.
            try {
                var response = api.post(ENDPOINT, new JSONObject());
                var token = response.getString("token");
                synchronized (CreditNotifications.class) {
                    // A clear during the request makes this token stale, so it is dropped.
                    if (preferences.getLong("generation", 0) != generation) return;
                    preferences.edit().putString("token", token).putLong("owner", user)
                            .putLong("cursor", response.getLong("cursor"))
                            .putLong("expires", response.getLong("expires_at")).apply();
                }
            } catch (Exception ignored) { return; }
        }
        synchronized (CreditNotifications.class) {
            if (preferences.getLong("generation", 0) != generation) return;
            var scheduler = context.getSystemService(JobScheduler.class);
            // An already pending job is left as it is rather than replaced by a new schedule.
            if (scheduler != null && scheduler.getPendingJob(JOB) == null) scheduler.schedule(
                    new JobInfo.Builder(JOB, new ComponentName(context, CreditNotifications.class))
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setPeriodic(TimeUnit.MINUTES.toMillis(15)).setPersisted(true).build());
        }
    }
    /**
     * Being static synchronized, this takes the same class lock as the blocks in register and
     * onStartJob.
     */
    static synchronized void clear(Context context) {
        var preferences = prefs(context);
        // The token is read before the wipe so it can still be revoked.
        var token = preferences.getString("token", "");
        preferences.edit().clear().putLong("generation",
                preferences.getLong("generation", 0) + 1L).apply();
        var scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(JOB);
        var manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(NOTICE);
        // Revocation runs on its own thread and ignores failures; reading the response code is
        // what sends the request.
        if (!token.isEmpty()) new Thread(() -> {
            try {
                var connection = request("DELETE", token, 0);
                try { connection.getResponseCode(); } finally { connection.disconnect(); }
            }
            catch (Exception ignored) {}
        }, "credit-notification-revoke").start();
    }
    /**
     * Builds a request for items after the cursor and sends the token in a header. Redirects are
     * not followed, so a 3xx reply counts as a non-200 status.
     */
    private static HttpURLConnection request(String method, String token, long cursor) throws Exception {
        var connection = (HttpURLConnection) new URL("https://credits-app.example" + ENDPOINT
                + "?after=" + cursor).openConnection();
        connection.setRequestMethod(method); connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
        connection.setRequestProperty("X-Pexure-Credit-Notice", token);
        return connection;
    }
    /**
     * Returning false ends the run at once; returning true leaves the worker thread to call
     * jobFinished.
     */
    @Override public boolean onStartJob(JobParameters parameters) {
        var preferences = prefs(this);
        var token = preferences.getString("token", "");
        var manager = getSystemService(NotificationManager.class);
        if (token.isEmpty() || manager == null || !manager.areNotificationsEnabled()) return false;
        var channel = manager.getNotificationChannel(CHANNEL);
        // A channel the user has blocked counts the same as notifications being off.
        if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        var cursor = preferences.getLong("cursor", 0);
        active = parameters;
        new Thread(() -> {
            try {
                var latest = cursor;
                var connection = request("GET", token, cursor);
                // A non-200 status gives a null stream, which try-with-resources accepts, so the
                // run ends without changes.
                try (var input = connection.getResponseCode() == HttpURLConnection.HTTP_OK
                        ? connection.getInputStream() : null) {
                    if (input == null) return;
                    var items = new JSONObject(new String(NativeApi.read(input, 16_384),
                            StandardCharsets.UTF_8)).getJSONArray("items");
                    long amount = 0;
                    // The cursor becomes the highest item id and the amounts are summed: with
                    // cursor 40 and items (41, 50) and (43, 25), latest is 43 and the title reads
                    // "You received +75 credits".
                    for (var index = 0; index < items.length(); index++) {
                        var item = items.getJSONObject(index);
                        latest = Math.max(latest, item.getLong("id"));
                        amount += item.getLong("amount");
                    }
                    synchronized (CreditNotifications.class) {
                        // The run's results are dropped if it was stopped, if the token changed or
                        // was cleared, or if the total is zero or less. In that last case the
                        // cursor stays put and the same items are fetched again next time.
                        if (active != parameters || !token.equals(preferences.getString("token", ""))
                                || amount <= 0) return;
                        var launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        if (launch == null) return;
                        var pending = PendingIntent.getActivity(this, NOTICE, launch,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        // The fixed id NOTICE makes each new notice replace the previous one.
                        manager.notify(NOTICE, new Notification.Builder(this, CHANNEL)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle("You received +" + NumberFormat.getIntegerInstance()
                                        .format(amount) + " credits")
                                .setContentText("Tap to open Logo Maker.")
                                .setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true)
                                .setContentIntent(pending).build());
                        // The cursor moves forward only after the notification has been posted.
                        preferences.edit().putLong("cursor", latest).apply();
                    }
                } finally { connection.disconnect(); }
            } catch (Exception ignored) {
            } finally { if (active == parameters) { active = null; jobFinished(parameters, false); } }
        }, "credit-notification-check").start();
        return true;
    }
    @Override public boolean onStopJob(JobParameters parameters) {
        // Returning false asks for no retry of this run; the periodic schedule still stands.
        if (active == parameters) active = null; return false;
    }
}
