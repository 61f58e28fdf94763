// CPU stand-in for the GPU renderer GPUImageToneCurveFilter, written for this project.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Tone curves from a Photoshop .acv file. Each channel goes through its own curve (red, green,
 * blue) and then through the composite one. The identity until a file is loaded.
 */
public class GPUImageToneCurveFilter extends GPUImageFilter {

    /** Lookup tables for composite, red, green, blue; null means identity. */
    private volatile int[][] tables;

    /** Loads the curves from the stream; on a read error the filter becomes the identity. */
    public void setFromCurveFileInputStream(InputStream input) {
        int[][] loaded = new int[4][];
        try {
            DataInputStream in = new DataInputStream(input);
            in.readUnsignedShort(); // version
            int count = in.readUnsignedShort();
            for (int c = 0; c < 4; c++) {
                loaded[c] = c < count ? readTable(in) : table(new int[0][]);
            }
        } catch (IOException e) {
            e.printStackTrace();
            loaded = null;
        }
        tables = loaded;
    }

    /** Reads one curve: a point count, then (output, input) pairs. */
    private static int[] readTable(DataInputStream in) throws IOException {
        int[][] points = new int[in.readUnsignedShort()][];
        for (int i = 0; i < points.length; i++) {
            int output = in.readShort();
            points[i] = new int[] {clamp(in.readShort()), clamp(output)};
        }
        return table(points);
    }

    /** Interpolates linearly between (input, output) points; no points gives the identity. */
    private static int[] table(int[][] points) {
        // Linear between points in this stub, where the real filter fits a spline through them, so
        // curved midtones can differ.
        Arrays.sort(points, (a, b) -> a[0] - b[0]);
        int[] table = new int[256];
        int next = 0;
        for (int v = 0; v < 256; v++) {
            while (next < points.length && points[next][0] < v) {
                next++;
            }
            if (points.length == 0) {
                table[v] = v;
            } else if (next == 0 || next == points.length) {
                table[v] = points[Math.min(next, points.length - 1)][1];
            } else {
                int[] a = points[next - 1];
                int[] b = points[next];
                float step = (float) (v - a[0]) / (b[0] - a[0]);
                table[v] = clamp(Math.round(a[1] + (b[1] - a[1]) * step));
            }
        }
        return table;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    @Override
    Bitmap apply(Bitmap source) {
        int[][] t = tables;
        if (t == null) {
            return super.apply(source);
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = t[0][t[1][(p >> 16) & 0xff]];
            int g = t[0][t[2][(p >> 8) & 0xff]];
            int b = t[0][t[3][p & 0xff]];
            pixels[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }
}
