/*
 * Locates photo originals under originals/ in the app's files directory, where each owner folder
 * is either "device" or a number. A key is valid when it is the folder name, then a slash, then a
 * 36-character hex-and-dash name ending in .jpg. list gathers the valid files that pass a filter,
 * newest first.
 */
package com.calroro.logomaker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.function.Predicate;

final class DevicePhotos {
    static final String LOCAL = "device";
    private static final String JPEG = "[0-9a-fA-F-]{36}\\.jpg";
    private DevicePhotos() {}
    static File captureDirectory(File filesDir) { return new File(filesDir, "originals/" + LOCAL); }
    static boolean validKey(String key) { return key.matches("(?:" + LOCAL + "|[0-9]+)/" + JPEG); }
    /**
     * A numeric folder name gives the owner id; any other name, such as "device", gives 0.
     */
    static long legacyOwner(File original) {
        try { return Long.parseLong(original.getParentFile().getName()); }
        catch (NumberFormatException ignored) { return 0; }
    }
    static File[] list(File filesDir, Predicate<File> filter) {
        var owners = new File(filesDir, "originals").listFiles(File::isDirectory);
        // A missing or unreadable originals folder yields an empty array.
        if (owners == null) return new File[0];
        var files = new ArrayList<File>();
        for (var owner : owners) {
            // Each file must be a regular file, form a valid key with its folder name, and pass
            // the caller's filter.
            var matches = owner.listFiles(file -> file.isFile()
                    && validKey(owner.getName() + "/" + file.getName()) && filter.test(file));
            if (matches != null) Collections.addAll(files, matches);
        }
        // Newest first; equal times fall back to path order.
        files.sort(Comparator.comparingLong(File::lastModified).reversed()
                .thenComparing(File::getPath));
        return files.toArray(new File[0]);
    }
}
