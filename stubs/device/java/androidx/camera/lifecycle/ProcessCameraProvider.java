// Stand-in for the CameraX class ProcessCameraProvider on the camera device.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCaseGroup;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/** The device's cameras: a back lens with a flash unit and a front lens without one. */
public final class ProcessCameraProvider {
    private Camera camera;

    private ProcessCameraProvider() {}

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) { return Futures.immediateFuture(new ProcessCameraProvider()); }

    public boolean hasCamera(CameraSelector selector) { return selector.getLensFacing() == CameraSelector.LENS_FACING_BACK || selector.getLensFacing() == CameraSelector.LENS_FACING_FRONT; }

    public void unbindAll() { if (camera != null) camera.close(); camera = null; }

    /** Binds the group to the selected lens until unbindAll or until the owner is destroyed. */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCaseGroup useCases) {
        if (!hasCamera(selector)) throw new IllegalArgumentException("No available camera can be found.");
        Camera bound = new Camera(selector, useCases);
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> { if (event == Lifecycle.Event.ON_DESTROY) bound.close(); });
        return camera = bound;
    }
}
