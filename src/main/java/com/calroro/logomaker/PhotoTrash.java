/*
 * Keeps a soft-delete record for photo files in a private preferences store, mapping
 * "parentDirName/fileName" to the time the file was trashed, while the files themselves stay on
 * disk. move, restore and available read and write that record within a 30-day window. purge runs
 * from a periodic persisted job registered by schedule and calls permanentlyDelete for each
 * expired entry. permanentlyDelete removes the file, its enhanced copy, its temp file, its album
 * entry and its enhancement settings, and drops the trash entry last, so a failed step leaves the
 * entry for the next run. The mutating methods share one class lock.
 */
package com.calroro.logomaker;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class PhotoTrash extends JobService {
    private static final int JOB_ID = 831;
    private static final long RETENTION =
            TimeUnit.DAYS.toMillis(30);

    private static SharedPreferences entries(Context context) {
        return context.getSharedPreferences("camera-trash", MODE_PRIVATE);
    }
    /**
     * Keys use only the parent folder name and the file name, so "originals/album/a.jpg" and any
     * other ".../album/a.jpg" share the key "album/a.jpg".
     */
    private static String key(File source) {
        return source.getParentFile().getName() + "/" + source.getName();
    }
    static boolean contains(Context context, File source) {
        return entries(context).contains(key(source));
    }
    /**
     * Returns true only when the file exists, is not already trashed and commit() reports a
     * successful write. A second move of the same file returns false and keeps the first
     * timestamp.
     */
    static synchronized boolean move(Context context, File source) {
        return source.isFile() && !contains(context, source) &&
                entries(context).edit().putLong(key(source),
                        System.currentTimeMillis()).commit();
    }
    static synchronized boolean restore(Context context, File source) {
        // A missing entry reads as 0 and fails the removed > 0 test, so untracked files cannot be
        // restored.
        long removed = entries(context).getLong(key(source), 0);
        // Restore is refused once the 30 days have passed, even if purge has not yet deleted the
        // file.
        return source.isFile() && removed > 0 &&
                System.currentTimeMillis() - removed < RETENTION &&
                entries(context).edit().remove(key(source)).commit();
    }
    static boolean available(Context context, File source) {
        long removed = entries(context).getLong(key(source), 0);
        return removed > 0 &&
                System.currentTimeMillis() - removed < RETENTION;
    }

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(
                JobScheduler.class);
        // A pending job with the same id is left untouched, so repeated calls do not reset its
        // period.
        if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null) return;
        scheduler.schedule(new JobInfo.Builder(JOB_ID,
                new ComponentName(context, PhotoTrash.class))
                        .setPeriodic(TimeUnit.HOURS.toMillis(6))
                        .setPersisted(true).build());
    }

    static synchronized void purge(Context context) {
        for (Map.Entry<String, ?> entry : entries(context).getAll().entrySet()) {
            String key = entry.getKey();
            // Keys rejected by DevicePhotos.validKey and values that are not Long are skipped, so
            // other entries in the store are left alone.
            if (!DevicePhotos.validKey(key) || !(entry.getValue() instanceof Long)) continue;
            long removed = (Long) entry.getValue();
            if (System.currentTimeMillis() - removed < RETENTION) continue;
            // The result is not checked; an entry whose deletion fails stays in the store and is
            // tried again on the next run.
            permanentlyDelete(context, new File(context.getFilesDir(), "originals/" + key));
        }
    }

    static synchronized boolean permanentlyDelete(Context context, File source) {
        String key = key(source);
        if (!DevicePhotos.validKey(key)) return false;
        File original = new File(context.getFilesDir(), "originals/" + key);
        // The path must rebuild exactly as filesDir/originals/<key>, and the file must currently
        // be trashed.
        if (!source.equals(original) || !contains(context, source)) return false;

        SharedPreferences enhancements = context.getSharedPreferences(
                "camera-enhancements", MODE_PRIVATE);
        String name = original.getName();
        File enhanced = new File(original.getParentFile(), "enhanced");
        // Without a stored request id, the file name minus its last four characters is used, so a
        // 36-character stem followed by ".jpg" yields that stem.
        String rawRequest = enhancements.getString(name + ":request",
                name.substring(0, name.length() - 4));
        if (!rawRequest.matches("[0-9a-fA-F-]{36}")) return false;
        // Each step stops the deletion on failure. remove counts an already missing file as
        // success, so a rerun after a partial failure passes the steps that were already done.
        if (!CameraAlbum.forget(context, original) || !remove(new File(enhanced, name)) ||
                !remove(new File(enhanced, rawRequest + ".tmp")) || !remove(original)) return false;
        if (!enhancements.edit()
                .remove(name).remove(name + ":request").remove(name + ":quality")
                .remove(name + ":composition").remove(name + ":compositionAspect")
                .remove(name + ":resolution_tiers")
                .remove(name + ":compositionCredits")
                .remove(name + ":compositionParent")
                .remove(name + ":owner").remove(name + ":error")
                .remove(name + ":bokeh").remove(name + ":skin")
                .remove(name + ":fx").remove(name + ":cinematic")
                .remove(rawRequest + ":ack").commit()) return false;
        // Dropped only after every earlier step succeeded, so any failure keeps the entry and lets
        // purge retry.
        return entries(context).edit().remove(key).commit();
    }
    private static boolean remove(File file) { return !file.exists() || file.delete(); }

    @Override public boolean onStartJob(JobParameters parameters) {
        // Purge off the main thread; commit() may block on slow storage.
        new Thread(
                () -> {
                    try { purge(this); }
                    finally { jobFinished(parameters, false); }
                },
                "camera-trash-cleanup").start();
        // Returning true keeps the job open while the thread runs. jobFinished with false asks for
        // no extra retry, and the periodic schedule continues.
        return true;
    }
    /**
     * Returning true asks the scheduler to retry a run that was stopped.
     */
    @Override public boolean onStopJob(JobParameters parameters) { return true; }
}
