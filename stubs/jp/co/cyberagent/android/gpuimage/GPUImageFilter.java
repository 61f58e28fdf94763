// CPU stand-in for the GPU renderer GPUImageFilter, written for this project.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

/** The identity filter; subclasses override {@link #apply(Bitmap)}. */
public class GPUImageFilter {

    /** Returns a new ARGB_8888 bitmap with the filtered pixels; the source is left as is. */
    Bitmap apply(Bitmap source) {
        return source.copy(Bitmap.Config.ARGB_8888, true);
    }
}
