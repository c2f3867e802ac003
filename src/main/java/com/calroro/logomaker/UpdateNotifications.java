/*
 * Posts a notification when a newer verified update exists, from a job scheduled every six hours
 * on any network. enable, called with an activity, creates the channel, schedules the job if it is
 * absent and asks once for the notification permission. onStartJob skips the run when
 * notifications or the channel are off. Otherwise it fetches on a worker thread and notifies at
 * most once per version, recorded in "notified_version". The active field ties the worker to the
 * current run: once onStopJob clears it, the worker neither posts nor calls jobFinished.
 */
package com.calroro.logomaker;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.concurrent.TimeUnit;

/** Periodic job that notifies about verified app updates. */
public final class UpdateNotifications extends JobService {
    private static final String CHANNEL = "version_updates";
    /**
     * NOTICE serves as the notification id, the permission request code and the pending intent
     * request code.
     */
    private static final int JOB = 836, NOTICE = 836;
    static final String OPEN_UPDATE = "com.calroro.OPEN_UPDATE";
    /**
     * Declared volatile because the worker thread reads it while the main thread may clear it in
     * onStopJob.
     */
    private volatile JobParameters active;

    static void enable(Activity activity) {
        NotificationManager notifications =
                activity.getSystemService(NotificationManager.class);
        if (notifications == null) return;
        notifications.createNotificationChannel(new NotificationChannel(
                CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT));
        JobScheduler scheduler =
                activity.getSystemService(JobScheduler.class);
        // An already pending job is kept as is, so calling enable on each launch does not restart
        // its period.
        if (scheduler != null && scheduler.getPendingJob(JOB) == null)
            scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(
                    activity, UpdateNotifications.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(TimeUnit.HOURS.toMillis(6))
                    .setPersisted(true).build());
        SharedPreferences prefs = activity.getSharedPreferences("updates", MODE_PRIVATE);
        // Ask for the notification permission only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                activity.checkSelfPermission(
                        android.Manifest.permission.POST_NOTIFICATIONS) !=
                        android.content.pm.PackageManager.PERMISSION_GRANTED &&
                !prefs.getBoolean("asked_update_notifications", false)) {
            // The flag is set before the request, so a denied prompt is not shown again. Before
            // Android 13 no request is made.
            prefs.edit().putBoolean("asked_update_notifications", true).apply();
            activity.requestPermissions(new String[]{
                    android.Manifest.permission.POST_NOTIFICATIONS}, NOTICE);
        }
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // Returning false ends this run at once; the periodic job comes back at its next interval.
        if (notifications == null || !notifications.areNotificationsEnabled()) return false;
        NotificationChannel channel = notifications.getNotificationChannel(CHANNEL);
        if (channel == null || channel.getImportance() ==
                NotificationManager.IMPORTANCE_NONE) return false;
        active = parameters;
        // onStartJob runs on the main thread; fetch and verify the update off it.
        new Thread(() -> {
            try {
                AppUpdates.Update update = AppUpdates.fetchVerified(this);
                // active was cleared or replaced, so this run's result is dropped and the finally
                // block also skips jobFinished.
                if (active != parameters) return;
                if (update == null) {
                    // When no verified update is available, any earlier notice is cleared.
                    notifications.cancel(NOTICE);
                } else {
                    SharedPreferences prefs =
                            getSharedPreferences("updates", MODE_PRIVATE);
                    // Only versions above the last notified one are announced. Version 5 after 5
                    // is skipped, while 6 after 5 is shown.
                    if (update.version > prefs.getLong("notified_version", 0)) {
                        Intent intent = getPackageManager()
                                .getLaunchIntentForPackage(getPackageName());
                        // Without a launch intent, nothing is posted and notified_version is left
                        // unchanged, so a later run tries again. The finally block still finishes
                        // the job.
                        if (intent == null) return;
                        intent.putExtra(OPEN_UPDATE, true);
                        PendingIntent open = PendingIntent.getActivity(this, NOTICE, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                                        | PendingIntent.FLAG_IMMUTABLE);
                        CharSequence label =
                                getApplicationInfo().loadLabel(getPackageManager());
                        notifications.notify(NOTICE, new Notification.Builder(this, CHANNEL)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle("Update available for " + label)
                                .setContentText("Version " + update.name + " · Tap to review")
                                .setAutoCancel(true)
                                .setContentIntent(open).build());
                        prefs.edit().putLong("notified_version", update.version).apply();
                    }
                }
            } catch (Exception ignored) {
                // Update checks are best effort; failures are ignored.
            } finally {
                if (active == parameters) {
                    active = null;
                    jobFinished(parameters, false);
                }
            }
        }, "verified-update-notice").start();
        return true;
    }
    @Override public boolean onStopJob(JobParameters parameters) {
        if (active == parameters) active = null;
        // Returning false means a stopped run is not retried on its own; the next periodic run
        // checks again.
        return false;
    }
}
