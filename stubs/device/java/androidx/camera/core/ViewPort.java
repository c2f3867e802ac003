// Stand-in for the CameraX class ViewPort on the camera device.
package androidx.camera.core;

import android.util.Rational;

public final class ViewPort {
    /**
     * CameraX also defines FILL_START, FILL_END and FIT; this stub declares only FILL_CENTER.
     */
    public static final int FILL_CENTER = 1;

    final Rational aspectRatio;
    final int rotation, scaleType;

    private ViewPort(Rational aspectRatio, int rotation, int scaleType) { this.aspectRatio = aspectRatio; this.rotation = rotation; this.scaleType = scaleType; }

    public static final class Builder {
        private final Rational aspectRatio;
        private final int rotation;
        private int scaleType = FILL_CENTER;

        public Builder(Rational aspectRatio, int rotation) { this.aspectRatio = aspectRatio; this.rotation = rotation; }

        public Builder setScaleType(int scaleType) { this.scaleType = scaleType; return this; }

        public ViewPort build() { return new ViewPort(aspectRatio, rotation, scaleType); }
    }
}
