// Stand-in for the CameraX class UseCase on the camera device.
package androidx.camera.core;

public abstract class UseCase {
    /** The lens this use case is bound to, or null while it is unbound. */
    Camera camera;
    ViewPort viewPort;

    void attach(Camera camera, ViewPort viewPort) { this.camera = camera; this.viewPort = viewPort; }
}
