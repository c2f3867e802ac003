// Stand-in for the CameraX class Preview on the camera device.
package androidx.camera.core;

import android.graphics.Bitmap;

/** Hands the surface provider a frame of what the bound lens sees, mirrored for the front lens. */
public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    private Preview() {}

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) { this.surfaceProvider = surfaceProvider; show(); }

    @Override void attach(Camera camera, ViewPort viewPort) { super.attach(camera, viewPort); show(); }

    private void show() {
        if (surfaceProvider != null && camera != null) surfaceProvider.onSurfaceRequested(camera.frame(300, 400, viewPort, viewPort == null ? 0 : viewPort.rotation, camera.front, false));
    }

    public interface SurfaceProvider {
        void onSurfaceRequested(Bitmap frame);
    }

    public static final class Builder {
        public Preview build() { return new Preview(); }
    }
}
