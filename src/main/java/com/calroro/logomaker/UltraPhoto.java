/*
 * Exports a bitmap as a JPEG whose longer side is 3840 pixels, resampled with a separable
 * Catmull-Rom filter, then tags it as 300 DPI. write snaps the aspect ratio, calls scale, encodes
 * at quality 100 and sets the Exif resolution fields. It then walks the JPEG segments to overwrite
 * the density in the APP0 header in place. scale runs a horizontal pass into an intermediate array
 * of sourceHeight rows, then a vertical pass. Axis supplies four clamped source indices and
 * fixed-point weights for each output position.
 */
package com.calroro.logomaker;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

final class UltraPhoto {
    private static final int DPI = 300;
    // Length in pixels of the exported image's longer side.
    private static final int LONG_EDGE = 3840;

    static void write(Bitmap source, double aspect, File output)
            throws IOException {
        // Ratios within 0.002 of a common one are snapped to it so rounding gives exact sizes. For
        // example, 1.7778 becomes 16/9 and gives 3840 by 2160.
        for (double standard : new double[]{1.0, 4.0 / 3, 3.0 / 4, 16.0 / 9, 9.0 / 16})
            if (Math.abs(aspect - standard) < 0.002) { aspect = standard; break; }
        // A portrait 3:4 ratio gives width round(3840 × 0.75) = 2880 and height 3840, and a square
        // gives 3840 by 3840. max(1, …) keeps extreme ratios at least one pixel wide.
        int width = aspect >= 1
                ? LONG_EDGE : Math.max(1, (int) Math.round(LONG_EDGE * aspect));
        int height = aspect <= 1
                ? LONG_EDGE : Math.max(1, (int) Math.round(LONG_EDGE / aspect));
        // sized is recycled only when scale made a new bitmap; the caller's source is never
        // recycled here.
        Bitmap sized = scale(source, width, height);
        try (FileOutputStream stream =
                     new FileOutputStream(output)) {
            if (!sized.compress(Bitmap.CompressFormat.JPEG, 100, stream))
                throw new IOException("Could not encode Ultra photo.");
        } finally { if (sized != source) sized.recycle(); }

        ExifInterface exif = new ExifInterface(output.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_X_RESOLUTION, DPI + "/1");
        exif.setAttribute(ExifInterface.TAG_Y_RESOLUTION, DPI + "/1");
        // Resolution unit 2 = inches.
        exif.setAttribute(ExifInterface.TAG_RESOLUTION_UNIT, "2");
        exif.saveAttributes();

        // Patch the JFIF pixel density in-place. This keeps the Exif data
        // written above and avoids decoding/re-encoding.
        try (RandomAccessFile file = new RandomAccessFile(output, "rw")) {
            if (file.readUnsignedShort() != 0xFFD8)
                throw new IOException("Invalid Ultra JPEG.");
            // The walk stops at start-of-scan, at end-of-image, at bytes that are not a marker, or
            // at a length that runs past the file end. If no matching APP0 header is found, the
            // file keeps its existing density and no error is raised.
            while (file.getFilePointer() + 4 < file.length()) {
                int marker = file.readUnsignedShort();
                if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) return;
                int segment = file.readUnsignedShort();
                long start = file.getFilePointer();
                // A segment length counts its own two bytes, so the payload ends at start +
                // segment - 2.
                if (segment < 2 || start + segment - 2 > file.length()) return;
                // Only an APP0 segment of at least 16 bytes whose identifier and terminating zero
                // byte match is patched.
                if (marker == 0xFFE0 && segment >= 16 && file.readInt() == 0x4A464946 &&
                        file.readUnsignedByte() == 0) {
                    // Offset 7 holds the density unit byte (1 means dots per inch), followed by
                    // the two-byte horizontal and vertical densities.
                    file.seek(start + 7);
                    file.writeByte(1);
                    file.writeShort(DPI);
                    file.writeShort(DPI);
                    return;
                }
                file.seek(start + segment - 2);
            }
        }
    }

    // Catmull-Rom bicubic taps along one axis, with 10-bit fixed-point weights.
    private static final class Axis {
        final int[] indices, weights;
        Axis(int source, int target) {
            indices = new int[target * 4]; weights = new int[target * 4];
            for (int i = 0; i < target; i++) {
                // Pixel centres are aligned. Scaling 4 source pixels to 2 maps output 0 to source
                // position 0.5.
                double sourceX = (i + .5) * source / target - .5;
                int base = (int) Math.floor(sourceX), offset = i * 4;
                double t = sourceX - base, squared = t * t, cubed = squared * t;
                // For t = 0.5 the weights are −64, 576, 576 and −64 out of 1024. With base 0 the
                // indices clamp to 0, 0, 1, 2.
                weights[offset] = (int) Math.round((-.5 * t + squared - .5 * cubed) * 1024);
                weights[offset + 1] = (int) Math.round((1 - 2.5 * squared + 1.5 * cubed) * 1024);
                weights[offset + 2] = (int) Math.round((.5 * t + 2 * squared - 1.5 * cubed) * 1024);
                weights[offset + 3] = (int) Math.round((-.5 * squared + .5 * cubed) * 1024);
                // Any rounding remainder goes to the second tap, so the weights always sum to 1024
                // and flat colours pass through unchanged.
                weights[offset + 1] += 1024 - weights[offset] - weights[offset + 1] - weights[offset + 2] - weights[offset + 3];
                for (int tap = 0; tap < 4; tap++) indices[offset + tap] =
                        Math.min(source - 1, Math.max(0, base + tap - 1));
            }
        }
    }

    /**
     * Adding 512 before the 10-bit shift rounds the fixed-point sum to the nearest value. The
     * clamp absorbs overshoot from the negative lobes.
     */
    private static int channel(int value) { return Math.min(255, Math.max(0, (value + 512) >> 10)); }
    /**
     * stride 1 with start 0 reads along a row, while stride width with start col reads down one
     * column of the intermediate array. Source alpha is ignored and the result is always opaque.
     */
    private static int mix(int[] pixels, int start, int stride, Axis axis, int output) {
        int offset = output * 4, red = 0, green = 0, blue = 0;
        for (int tap = offset; tap < offset + 4; tap++) {
            int color = pixels[axis.indices[tap] * stride + start], weight = axis.weights[tap];
            red += ((color >> 16) & 0xFF) * weight;
            green += ((color >> 8) & 0xFF) * weight;
            blue += (color & 0xFF) * weight;
        }
        return 0xFF000000 | (channel(red) << 16) | (channel(green) << 8) | channel(blue);
    }

    private static Bitmap scale(Bitmap source, int width, int height) {
        int sourceWidth = source.getWidth(), sourceHeight = source.getHeight();
        // Returns the same bitmap when no resize is needed; write relies on this to decide whether
        // to recycle.
        if (width == sourceWidth && height == sourceHeight) return source;
        // The intermediate array holds width × sourceHeight pixels.
        int[] horizontal = new int[width * sourceHeight], inputRow = new int[sourceWidth];
        int[] outputRow = new int[width];
        Axis x = new Axis(sourceWidth, width), y = new Axis(sourceHeight, height);
        for (int row = 0; row < sourceHeight; row++) {
            source.getPixels(inputRow, 0, sourceWidth, 0, row, sourceWidth, 1);
            for (int col = 0; col < width; col++)
                horizontal[row * width + col] = mix(inputRow, 0, 1, x, col);
        }
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++)
                outputRow[col] = mix(horizontal, col, width, y, row);
            target.setPixels(outputRow, 0, width, 0, row, width, 1);
        }
        return target;
    }
}
