/*
 * Tests the filter and crop tools on a selected collage cell. Filters are chosen from the filters
 * container and judged by the end pixels of the cell's shown bitmap. Crop starts CropActivity for
 * result; crop() builds that activity from the recorded intent and done() passes its result back
 * to the collage, so each crop must call crop() and then done().
 */
package net.zalsano.collagemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;

/** Filter and crop on a selected cell; a crop keeps an EXIF-rotated photo upright. */
@RunWith(RobolectricTestRunner.class)
public class FilterCropTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Intent recorded by crop and reused by done to deliver the crop result.
     */
    private Intent started;

    @Before
    public void setUp() {
        App.freshProcess();
    }

    private static Bitmap shown(CollageActivity c, int cell) {
        return ((BitmapDrawable) c.iv_list.get(cell).getDrawable()).getBitmap();
    }

    private static void filter(CollageActivity c, String name) {
        c.findViewById(R.id.layoutFilterBtn).performClick();
        App.settle();
        // The container always holds four filter entries; one is found by the name's index in
        // filters_list.
        assertEquals(4, c.filtersContainer.getChildCount());
        c.filtersContainer.getChildAt(Arrays.asList(c.filters_list).indexOf(name)).performClick();
        App.settle();
    }

    private static void assertEnds(Bitmap b, int left, int right) {
        assertEquals(left, b.getPixel(0, 0));
        assertEquals(right, b.getPixel(b.getWidth() - 1, 0));
    }

    @Test
    public void filter() throws Exception {
        CollageActivity c = App.collage(App.picture(dir.getRoot(), "b.png", Color.BLUE),
                App.picture(dir.getRoot(), "r.png", 200, 120, Color.RED, 0xFF800000));
        App.select(c, 1);
        filter(c, "inverted.acv");
        // Inverting takes each channel from 255: red 0xFFFF0000 becomes cyan, and 0xFF800000
        // becomes 0xFF7FFFFF since 0x80 turns to 0x7F; cell 0 is untouched.
        assertEnds(shown(c, 1), Color.CYAN, 0xFF7FFFFF);
        assertEnds(shown(c, 0), Color.BLUE, Color.BLUE);
        // darker keeps 0 and 255 and maps 128 to 80: it starts again from the unfiltered picture.
        filter(c, "darker.acv");
        assertEnds(shown(c, 1), Color.RED, 0xFF500000);
        filter(c, "inverted.acv");
        // The cell is selected again, and the filter then holds through a flip: the ends swap but
        // keep their inverted colours.
        App.select(c, 1);
        c.findViewById(R.id.flipHorBtn).performClick();
        App.settle();
        assertEnds(shown(c, 1), 0xFF7FFFFF, Color.CYAN);
    }

    private CropActivity crop(CollageActivity c) {
        c.findViewById(R.id.cropBtn).performClick();
        IntentForResult request = shadowOf(c).getNextStartedActivityForResult();
        // Crop is requested with code 1.
        assertEquals(1, request.requestCode);
        started = request.intent;
        // Robolectric records the start without launching it, so the activity is built from the
        // recorded intent and run through setup.
        return Robolectric.buildActivity(CropActivity.class, started).setup().get();
    }

    private int done(CollageActivity c, CropActivity crop) {
        assertTrue(crop.isFinishing());
        int code = shadowOf(crop).getResultCode();
        // Passes the crop's result code and intent back to the collage as a finished activity's
        // result.
        shadowOf(c).receiveResult(started, code, shadowOf(crop).getResultIntent());
        App.settle();
        return code;
    }

    @Test
    public void crop() throws Exception {
        CollageActivity c = App.collage(App.picture(dir.getRoot(), "rg.png", 200, 120, Color.RED, Color.GREEN),
                App.picture(dir.getRoot(), "b.png", Color.BLUE));
        App.select(c, 0);
        Bitmap before = shown(c, 0);
        CropActivity crop = crop(c);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A back key down and up cancels the crop, and the cell keeps the very same bitmap object.
        crop.dispatchKeyEvent(back);
        crop.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
        assertEquals(Activity.RESULT_CANCELED, done(c, crop));
        assertSame(before, shown(c, 0));

        crop = crop(c);
        // The 200 px picture shows unscaled and centred; the crop window's right edge starts 80 px
        // right of its centre. Drag it to the centre.
        float[] p = App.at(crop.findViewById(R.id.crop_view), .5f, .5f);
        App.touch(crop, p[0] + 80, p[1], p[0], p[1]);
        crop.onOptionsItemSelected(new RoboMenuItem(R.id.crop_done_btn));
        assertEquals(Activity.RESULT_OK, done(c, crop));
        // No crop_ files remain in the cache directory after the result is taken.
        assertEquals(0, c.getCacheDir().list((d, name) -> name.startsWith("crop_")).length);
        Bitmap b = shown(c, 0);
        // Only the red left part survives, at a width to height of 100:120.
        assertEquals(100f / 120, (float) b.getWidth() / b.getHeight(), .01f);
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        for (int pixel : pixels) {
            assertEquals(Color.RED, pixel);
        }
    }

    @Test
    public void cropKeepsPhotoUpright() throws Exception {
        Uri turned = App.picture(dir.getRoot(), "t.jpg", 200, 120, Color.RED, Color.GREEN);
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        CollageActivity c = App.collage(turned, App.picture(dir.getRoot(), "b.png", Color.BLUE));
        App.select(c, 0);
        CropActivity crop = crop(c);
        crop.onOptionsItemSelected(new RoboMenuItem(R.id.crop_done_btn));
        done(c, crop);
        // Without dragging, the result is 96:160, which is 0.6, the same as 120:200: taller than
        // wide, so the EXIF turn is kept although the stored pixels are 200 by 120.
        assertEquals(96f / 160, (float) shown(c, 0).getWidth() / shown(c, 0).getHeight(), .01f);
    }
}
