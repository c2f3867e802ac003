// Stand-in for the CameraX class PreviewView on the camera device.
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.Preview;

/** Shows the frames the bound preview hands it in an image view, as the COMPATIBLE mode's texture view would. */
public final class PreviewView extends FrameLayout {
    private final ImageView image;

    public PreviewView(Context context) {
        super(context);
        image = new ImageView(context);
        addView(image, new LayoutParams(-1, -1));
    }

    public void setImplementationMode(ImplementationMode mode) {}

    public void setScaleType(ScaleType scaleType) { image.setScaleType(ImageView.ScaleType.CENTER_CROP); }

    public Preview.SurfaceProvider getSurfaceProvider() { return image::setImageBitmap; }

    public enum ImplementationMode { COMPATIBLE }

    public enum ScaleType { FILL_CENTER }
}
