// Stand-in for the CameraX class ImageCaptureException on the camera device.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message, Throwable cause) { super(message, cause); }
}
