/*
 * Tests saving and sharing the collage image from the action bar. Each test uses a two-cell red
 * and blue collage with cell 0 selected, triggers a menu item, settles, and decodes what was
 * written: the file in the public Pictures CollageMaker folder or the stream in the share intent.
 * read checks format and size, and assertHalves checks the colours and that no selection edge
 * shows. The last test also sets the photo_type and save_on_share preferences and then makes
 * saving fail.
 */
package net.zalsano.collagemaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Save and share the collage from the action bar.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveShareTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Saved collages land here; the tests read its first file.
     */
    private final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CollageMaker");

    @Before
    public void setUp() {
        App.freshProcess();
    }

    /**
     * A collage of a red and a blue picture, its red cell selected.
     */
    private CollageActivity redBlue() throws Exception {
        CollageActivity a = App.collage(App.picture(tmp.getRoot(), "r.png", Color.RED), App.picture(tmp.getRoot(), "b.png", Color.BLUE));
        App.select(a, 0);
        // The selected cell is focusable, so its selection edge is on screen when the image is
        // made.
        assertTrue(a.riv_list.get(0).isFocusable());
        return a;
    }

    private static Bitmap read(InputStream in, String mime, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap b = BitmapFactory.decodeStream(in, null, options);
        assertEquals(mime, options.outMimeType);
        // Output is 512 px wide in every test; the height follows the ratio.
        assertEquals(width, b.getWidth());
        assertEquals(height, b.getHeight());
        return b;
    }

    /**
     * Red left, blue right, and no selection border (sub_color) across the middle.
     */
    private static void assertHalves(Bitmap b) {
        int y = b.getHeight() / 2;
        assertEquals(Color.RED, b.getPixel(b.getWidth() / 4, y));
        assertEquals(Color.BLUE, b.getPixel(3 * b.getWidth() / 4, y));
        for (int x = 0; x < b.getWidth(); x++) {
            // Every pixel on the middle row is scanned.
            assertNotEquals(0xFFFF4081, b.getPixel(x, y));
        }
    }

    private static Bitmap sent(CollageActivity a, int item, String pkg, String mime, int height) throws Exception {
        a.onOptionsItemSelected(new RoboMenuItem(item));
        App.settle();
        // Sharing goes through a chooser wrapping the ACTION_SEND intent; the Instagram item sets
        // its package and the other leaves it null.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(pkg, send.getPackage());
        // The shared image is read back through the content resolver from EXTRA_STREAM.
        try (InputStream in = a.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            return read(in, mime, 512, height);
        }
    }

    @Test
    public void save() throws Exception {
        CollageActivity a = redBlue();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.save_image_btn));
        App.settle();
        assertEquals(a.getString(R.string.saved_success), ShadowToast.getTextOfLatestToast());
        assertHalves(read(new FileInputStream(dir.listFiles()[0]), "image/png", 512, 512));
    }

    @Test
    public void share() throws Exception {
        CollageActivity a = redBlue();
        assertHalves(sent(a, R.id.share_on_instagram_btn, "com.instagram.android", "image/png", 512));
        assertHalves(sent(a, R.id.share_other_btn, null, "image/png", 512));
    }

    /**
     * jpg and save_on_share at 16:9, then a CollageMaker folder that is a plain file.
     */
    @Test
    public void preferencesAndFailure() throws Exception {
        // commit writes the preferences before the activity starts, so they hold from the first
        // save.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("photo_type", "jpg").putBoolean("save_on_share", true).commit();
        CollageActivity a = redBlue();
        a.findViewById(R.id.ratio_btn).performClick();
        a.findViewById(R.id.ratio169_btn).performClick();
        App.settle();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.save_image_btn));
        App.settle();
        // At 16:9 the 512 px wide image is 512 * 9 / 16 = 288 high, saved as JPEG.
        read(new FileInputStream(dir.listFiles()[0]), "image/jpeg", 512, 288);
        sent(a, R.id.share_other_btn, null, "image/jpeg", 288);
        // With save_on_share on, sharing also writes a file, so the folder now holds two.
        assertEquals(2, dir.listFiles().length);
        for (File f : dir.listFiles()) {
            f.delete();
        }
        // Replacing the folder with a plain file of the same name makes the next save fail with
        // the failed_to_save toast.
        assertTrue(dir.delete() && dir.createNewFile());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.save_image_btn));
        App.settle();
        assertEquals(a.getString(R.string.failed_to_save), ShadowToast.getTextOfLatestToast());
    }
}
