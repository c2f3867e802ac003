// Stand-in for the CameraX class CameraSelector on the camera device.
package androidx.camera.core;

public final class CameraSelector {
    public static final int LENS_FACING_FRONT = 0, LENS_FACING_BACK = 1;
    public static final CameraSelector DEFAULT_BACK_CAMERA = new Builder().requireLensFacing(LENS_FACING_BACK).build();
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new Builder().requireLensFacing(LENS_FACING_FRONT).build();

    private final int lensFacing;

    private CameraSelector(int lensFacing) { this.lensFacing = lensFacing; }

    /** The lens this selector requires, or -1 when it requires none. */
    public int getLensFacing() { return lensFacing; }

    public static final class Builder {
        private int lensFacing = -1;

        public Builder requireLensFacing(int lensFacing) { this.lensFacing = lensFacing; return this; }

        public CameraSelector build() { return new CameraSelector(lensFacing); }
    }
}
