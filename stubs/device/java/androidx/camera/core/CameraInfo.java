// Stand-in for the CameraX class CameraInfo on the camera device.
package androidx.camera.core;

public final class CameraInfo {
    private final boolean flashUnit;

    CameraInfo(boolean flashUnit) { this.flashUnit = flashUnit; }

    public boolean hasFlashUnit() { return flashUnit; }
}
