// CPU stand-in for the GPU renderer GPUImage, written for this project.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

/** Holds one source image and one filter, and renders the filtered result on the CPU. */
public class GPUImage {

    private Bitmap image;
    private GPUImageFilter filter = new GPUImageFilter();

    /**
     * Context is ignored; the real GPUImage throws when OpenGL ES 2.0 is missing.
     */
    public GPUImage(Context context) {
    }

    /** The source is kept as given and never modified. */
    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /** Returns a new bitmap with the filter applied to the source, or null if no image is set. */
    public Bitmap getBitmapWithFilterApplied() {
        return image == null ? null : filter.apply(image);
    }
}
