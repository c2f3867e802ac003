// Stand-in for the CameraX class Camera on the camera device.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Rational;

/**
 * One lens of the device with a group of use cases bound to it. The back lens has a flash unit,
 * the front lens has none. The lens sees a fixed scene: a sky over a field, the sun on the left
 * and a red house on the right.
 */
public final class Camera {
    final boolean front;
    private final CameraInfo info;
    private final UseCaseGroup useCases;

    /** Opens the selected lens and binds the group's use cases to it. */
    public Camera(CameraSelector selector, UseCaseGroup useCases) {
        front = selector.getLensFacing() == CameraSelector.LENS_FACING_FRONT;
        info = new CameraInfo(!front);
        this.useCases = useCases;
        for (UseCase useCase : useCases.useCases) useCase.attach(this, useCases.viewPort);
    }

    public CameraInfo getCameraInfo() { return info; }

    /** Unbinds the group's use cases that are still bound to this lens. */
    public void close() { for (UseCase useCase : useCases.useCases) if (useCase.camera == this) useCase.attach(null, null); }

    /**
     * Draws a frame of a sensor that is sensorWidth x sensorHeight in portrait, turned to the
     * target rotation and cropped to the viewport's ratio at the viewport's scale type.
     */
    Bitmap frame(int sensorWidth, int sensorHeight, ViewPort viewPort, int rotation, boolean mirrored, boolean flash) {
        boolean landscape = rotation % 2 == 1;
        int sw = landscape ? sensorHeight : sensorWidth, sh = landscape ? sensorWidth : sensorHeight, w = sw, h = sh;
        float crop = 1;
        if (viewPort != null) {
            // The viewport's ratio is given in the orientation of its own rotation.
            Rational ratio = (viewPort.rotation + rotation) % 2 == 1 ? new Rational(viewPort.aspectRatio.getDenominator(), viewPort.aspectRatio.getNumerator()) : viewPort.aspectRatio;
            if (ratio.floatValue() > (float) sw / sh) h = sw * ratio.getDenominator() / ratio.getNumerator(); else w = sh * ratio.getNumerator() / ratio.getDenominator();
            // FILL_START, FILL_CENTER and FILL_END (0, 1, 2) keep the start, middle or end.
            crop = viewPort.scaleType / 2f;
        }
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float u = ((mirrored ? w - 1 - x : x) + (sw - w) * crop) / sw, v = (y + (sh - h) * crop) / sh;
                int color = scene(u, v, (float) sw / sh);
                pixels[y * w + x] = flash && info.hasFlashUnit() ? mix(color, 0xFFFFFFFF, .3f) : color;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int scene(float u, float v, float aspect) {
        float sunX = (u - .25f) * aspect, sunY = v - .2f;
        if (sunX * sunX + sunY * sunY < .006f) return 0xFFFFD54F;
        if (u > .55f && u < .85f && v > .42f && v < .68f) return u > .65f && u < .75f && v > .55f ? 0xFF4E342E : 0xFFC62828;
        return v < .6f ? mix(0xFF1E4E9C, 0xFF9CC8F0, v / .6f) : mix(0xFF5DA33A, 0xFF2E5E1E, (v - .6f) / .4f);
    }

    private static int mix(int from, int to, float amount) {
        int color = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) color |= Math.round(((from >> shift) & 255) * (1 - amount) + ((to >> shift) & 255) * amount) << shift;
        return color;
    }
}
