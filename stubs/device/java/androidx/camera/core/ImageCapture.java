// Stand-in for the CameraX class ImageCapture on the camera device.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/** Takes JPEG photos on a 1200 x 1600 sensor, cropped to the bound viewport. */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int FLASH_MODE_ON = 1, FLASH_MODE_OFF = 2;

    private final int captureMode;
    private int flashMode = FLASH_MODE_OFF, targetRotation = Surface.ROTATION_0;

    private ImageCapture(int captureMode) { this.captureMode = captureMode; }

    public void setFlashMode(int flashMode) { this.flashMode = flashMode; }

    public void setTargetRotation(int rotation) { targetRotation = rotation; }

    /** Writes the photo to the output file, then answers on the executor. */
    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        // Unlike CameraX, which captures in the background and returns at once, this stub draws,
        // encodes and writes the file on the calling thread, and only the callback goes through
        // the executor.
        try {
            if (camera == null) throw new IOException("Not bound to a valid camera.");
            Bitmap frame = camera.frame(1200, 1600, viewPort, targetRotation, options.metadata.reversedHorizontal, flashMode == FLASH_MODE_ON);
            try (OutputStream out = new FileOutputStream(options.file)) {
                if (!frame.compress(Bitmap.CompressFormat.JPEG, captureMode == CAPTURE_MODE_MINIMIZE_LATENCY ? 85 : 95, out)) throw new IOException("Could not encode the photo.");
            }
            executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
        } catch (IOException exception) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Failed to write the photo: " + exception.getMessage(), exception)));
        }
    }

    public static final class Builder {
        private int captureMode;

        public Builder setCaptureMode(int captureMode) { this.captureMode = captureMode; return this; }

        public ImageCapture build() { return new ImageCapture(captureMode); }
    }

    public static final class Metadata {
        /**
         * Only horizontal reversal is kept here; CameraX's Metadata also carries vertical reversal
         * and a location, which this stub lacks.
         */
        private boolean reversedHorizontal;

        public void setReversedHorizontal(boolean reversedHorizontal) { this.reversedHorizontal = reversedHorizontal; }
    }

    public static final class OutputFileOptions {
        private final File file;
        private final Metadata metadata;

        private OutputFileOptions(File file, Metadata metadata) { this.file = file; this.metadata = metadata; }

        public static final class Builder {
            private final File file;
            private Metadata metadata = new Metadata();

            public Builder(File file) { this.file = file; }

            public Builder setMetadata(Metadata metadata) { this.metadata = metadata; return this; }

            public OutputFileOptions build() { return new OutputFileOptions(file, metadata); }
        }
    }

    public static final class OutputFileResults {
        private OutputFileResults() {}
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }
}
