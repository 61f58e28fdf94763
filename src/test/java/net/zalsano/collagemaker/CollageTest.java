/*
 * Drives CollageActivity under Robolectric through its main flows: picking 2 to 9 pictures, EXIF
 * orientation, pattern and ratio changes, the margin and corner sliders, per-cell flip, rotate,
 * swap and remove, adding a ninth picture, and leaving by back or up. Each test writes
 * solid-colour pictures into a temporary folder and opens the activity through App. It then acts
 * on views, calls App.settle, and samples cell colours at fractional positions. StarLayout and
 * Util.getCollagePattern are also checked directly, the latter for bounds, overlap and gap rules
 * across every pattern.
 */
package net.zalsano.collagemaker;

import static android.graphics.Color.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.*;
import android.widget.SeekBar;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class CollageTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void setUp() {
        App.freshProcess();
    }

    /**
     * A 200 by 120 picture whose left and right halves have the given colours; cellTools and the
     * EXIF test check where each half ends up.
     */
    Uri pic(String name, int left, int right) throws Exception {
        return App.picture(dir.getRoot(), name, 200, 120, left, right);
    }

    /**
     * Single-colour shorthand named after the colour value, so equal colours share one file name.
     */
    Uri pic(int c) throws Exception {
        return pic(c + ".png", c, c);
    }

    /**
     * Samples cell i of inriv_list at fractions of its size, e.g. .5f, .5f for the centre.
     */
    static int at(CollageActivity a, int i, float fx, float fy) {
        return App.colorAt(a.inriv_list.get(i), fx, fy);
    }

    /**
     * Every click is followed by App.settle so the assertions after it see the result.
     */
    static void click(CollageActivity a, int id) {
        a.findViewById(id).performClick();
        App.settle();
    }

    @Test
    public void start() throws Exception {
        Uri one = pic(RED);
        // One picture is refused with the pick_2_to_9 toast, and ten are refused too, so only 2 to
        // 9 pictures open a collage.
        assertNull(App.pick(one));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pick_2_to_9), ShadowToast.getTextOfLatestToast());
        assertNull(App.pick(one, one, one, one, one, one, one, one, one, one));
        // The same URI may appear twice; the launch intent carries both as strings under
        // uris_list.
        CollageActivity a = App.collage(one, one);
        assertEquals(Arrays.asList(one.toString(), one.toString()), a.getIntent().getStringArrayListExtra("uris_list"));
        // A URI to a file that does not exist still yields two cells, and the readable one still
        // shows red.
        a = App.collage(one, Uri.fromFile(new File(dir.getRoot(), "gone.png")));
        assertEquals(2, a.inriv_list.size());
        assertEquals(RED, at(a, 0, .5f, .5f));
    }

    @Test
    public void collage() throws Exception {
        Uri c = pic("c.jpg", BLUE, YELLOW);
        ExifInterface exif = new ExifInterface(c.getPath());
        // Orientation value 6 is the EXIF tag for a picture to be shown turned 90 degrees
        // clockwise, so blue should display on top and yellow at the bottom.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        CollageActivity a = App.collage(pic(RED), pic(GREEN), c);
        assertEquals(3, a.inriv_list.size());
        assertEquals(RED, at(a, 0, .5f, .5f));
        assertEquals(GREEN, at(a, 1, .5f, .5f));
        // Masking with 0xFF808080 keeps only each channel's top bit, which tolerates JPEG colour
        // loss: BLUE 0xFF0000FF becomes 0xFF000080 and YELLOW 0xFFFFFF00 becomes 0xFF808000.
        assertEquals(0xFF000080, at(a, 2, .5f, .1f) & 0xFF808080); // the JPEG's left (blue) half on top
        assertEquals(0xFF808000, at(a, 2, .5f, .9f) & 0xFF808080);
        // The pattern board holds one entry per pattern listed for three pictures.
        assertEquals(Constants.patternsList[3].length, a.patterns_board.getChildCount());
    }

    @Test
    public void patterns() throws Exception {
        CollageActivity a = App.collage(pic(RED), pic(GREEN), pic(BLUE));
        click(a, R.id.collagePatternsBtn);
        // Choosing the second pattern for three pictures puts the third cell at x 240, spanning
        // the full 360 px height, and gives cell 1 a drawable mask that is transparent near its
        // corner but green in the middle.
        a.patterns_board.getChildAt(1).performClick();
        App.settle();
        MaskableFrameLayout m = a.riv_list.get(1);
        assertEquals(240, a.inriv_list.get(2).getLeft());
        assertEquals(360, a.inriv_list.get(2).getHeight());
        assertNotNull(m.mDrawableMask);
        assertEquals(0, alpha(App.colorAt(m, .02f, .02f)));
        assertEquals(GREEN, App.colorAt(m, .5f, .5f));
        // Going back to the first pattern makes the corner of the same layout object show green
        // again.
        a.patterns_board.getChildAt(0).performClick();
        App.settle();
        assertEquals(GREEN, App.colorAt(m, .02f, .02f));
    }

    @Test
    public void ratio() throws Exception {
        CollageActivity a = App.collage(pic(RED), pic(GREEN));
        click(a, R.id.ratio_btn);
        // Each row is button, expected width, expected height: the longer side stays 360 and the
        // other follows the ratio with the fraction dropped, e.g. 16:9 gives 360 * 9 / 16 = 202.5,
        // so 202, and 4:3 gives 270.
        int[][] ratios = {{R.id.ratio169_btn, 360, 202}, {R.id.ratio43_btn, 360, 270}, {R.id.ratio34_btn, 270, 360},
                {R.id.ratio916_btn, 202, 360}, {R.id.ratio11_btn, 360, 360}};
        for (int[] r : ratios) {
            click(a, r[0]);
            View last = a.inriv_list.get(1);
            assertEquals(r[1], a.inLayout.getWidth());
            assertEquals(r[2], a.inLayout.getHeight());
            // The last cell's right and bottom edges meet the layout's, so the cells are laid out
            // again for every ratio.
            assertEquals(r[1], last.getRight());
            assertEquals(r[2], last.getBottom());
        }
    }

    /**
     * Calls the bar's own listener around setProgress in the start, change, stop order a finger
     * drag produces, so handlers on any of the three callbacks run as for a real drag.
     */
    static void drag(CollageActivity a, int id, int to) {
        SeekBar bar = (SeekBar) a.findViewById(id);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(to, true);
        l.onStopTrackingTouch(bar);
        App.settle();
    }

    @Test
    public void sliders() throws Exception {
        CollageActivity a = App.collage(pic(RED), pic(GREEN));
        click(a, R.id.actions_btn);
        // actions_btn shows the sliders bar, which the test reads as a static field of
        // CollageActivity.
        assertEquals(View.VISIBLE, CollageActivity.layoutsSlidersBar.getVisibility());
        drag(a, R.id.inLayoutMarginSeek, 20);
        // A margin of 20 narrows the 360 px layout to 320, 20 px per side.
        assertEquals(320, a.inLayout.getWidth());
        View last = a.inriv_list.get(1);
        assertEquals(160, last.getLeft());
        assertEquals(300, last.getRight());
        drag(a, R.id.layoutsMarginSeek, 12);
        // The per-cell margin becomes the cell's padding, and a pixel 10 px in from its left edge,
        // inside that padding, is transparent.
        assertEquals(12, last.getPaddingLeft());
        assertEquals(0, alpha(at(a, 1, 10f / last.getWidth(), .5f)));
        drag(a, R.id.roundSeek, 40);
        MaskableFrameLayout m = a.riv_list.get(0);
        // Rounding by 40 makes cell 0's top-left corner transparent while a point near the top
        // centre stays red.
        assertEquals(0, alpha(App.colorAt(m, 0, 0)));
        assertEquals(RED, App.colorAt(m, .5f, .1f));
    }

    @Test
    public void cellTools() throws Exception {
        // Cell 0 starts red on the left and blue on the right; each tool below is checked by where
        // those halves land.
        CollageActivity a = App.collage(pic("rb.png", RED, BLUE), pic(GREEN), pic(YELLOW));
        App.select(a, 0);
        // Selecting a cell draws an edge in 0xFFFF4081, the colour SaveShareTest checks is absent
        // from saved images, and shows the cell tool bar.
        assertEquals(0xFFFF4081, App.colorAt(a.riv_list.get(0), 0, .5f));
        assertEquals(View.VISIBLE, CollageActivity.layoutBar.getVisibility());
        click(a, R.id.flipHorBtn);
        assertEquals(BLUE, at(a, 0, .2f, .5f));
        assertEquals(RED, at(a, 0, .8f, .5f));
        // Rotating the flipped picture, blue on the left, a quarter turn puts blue on top, as a
        // clockwise turn does.
        click(a, R.id.rotateBtn);
        assertEquals(BLUE, at(a, 0, .5f, .2f));
        assertEquals(RED, at(a, 0, .5f, .8f));
        // A vertical flip then swaps top and bottom, bringing red back to the top.
        click(a, R.id.flipVerBtn);
        assertEquals(RED, at(a, 0, .5f, .2f));
        // After swapBtn, tapping another cell exchanges the pictures: green moves to cell 0 and
        // the turned picture, red on top, to cell 1.
        click(a, R.id.swapBtn);
        App.tap(a, a.inriv_list.get(1));
        assertEquals(GREEN, at(a, 0, .5f, .5f));
        assertEquals(RED, at(a, 1, .5f, .2f));
        // Tapping cell 2 selects it for removal; two cells remain, green first, and the remove
        // button is no longer visible.
        App.tap(a, a.inriv_list.get(2));
        click(a, R.id.layoutRemoveBtn);
        assertEquals(2, a.riv_list.size());
        assertEquals(GREEN, at(a, 0, .5f, .5f));
        assertNotEquals(View.VISIBLE, a.layoutRemoveBtn.getVisibility());
    }

    @Test
    public void addImage() throws Exception {
        Uri g = pic(GRAY);
        // Eight pictures plus the one added below reach the nine-picture maximum.
        CollageActivity a = App.collage(g, g, g, g, g, g, g, g);
        click(a, R.id.collagePatternsBtn);
        a.patterns_board.getChildAt(1).performClick();
        click(a, R.id.addImageBtn);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The add button starts a picker for result with request code 3; the test answers it with
        // a red picture.
        assertEquals(3, pick.requestCode);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(pic(RED)));
        App.settle();
        // The ninth cell shows the new picture, the pattern board is rebuilt for nine pictures,
        // back_view stays inside inLayout, and the add button hides because no more can be added.
        assertEquals(9, a.riv_list.size());
        assertEquals(RED, at(a, 8, .5f, .5f));
        assertEquals(Constants.patternsList[9].length, a.patterns_board.getChildCount());
        assertSame(a.inLayout, a.back_view.getParent());
        assertEquals(View.GONE, a.addImageBtn.getVisibility());
        click(a, R.id.ratio_btn);
        click(a, R.id.ratio11_btn);
        assertEquals(120, a.inriv_list.get(0).getWidth()); // still the rebuilt pattern 1
    }

    /**
     * up sends the action bar's home item, otherwise a back key press; backAndUp expects both to
     * behave alike.
     */
    static void back(CollageActivity a, boolean up) {
        if (up) {
            a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        } else {
            a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        App.settle();
    }

    @Test
    public void backAndUp() throws Exception {
        for (boolean up : new boolean[]{false, true}) {
            CollageActivity a = App.collage(pic(RED), pic(RED));
            click(a, R.id.ratio_btn);
            // The first press only closes the open ratio bar and shows no exit dialog.
            back(a, up);
            assertNotEquals(View.VISIBLE, CollageActivity.ratioBar.getVisibility());
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            // With no bar open, a second press asks for confirmation, and the activity finishes
            // only after the positive button.
            back(a, up);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertFalse(a.isFinishing());
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            App.settle();
            assertTrue(a.isFinishing());
            // Forgets this pass's dialog before the next pass.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void starLayout() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Field compat = Canvas.class.getDeclaredField("sCompatibilityVersion"); // as on a device, for targetSdk 34
        compat.setAccessible(true);
        compat.setInt(null, 34);
        // A 100 by 100 StarLayout at (20, 20) with a red 100 by 50 child over a white background;
        // setTriangle and setRect limit what shows to the polygon, and reg holds it in the
        // layout's own coordinates.
        StarLayout s = new StarLayout(c);
        View child = new View(c);
        child.setBackgroundColor(RED);
        s.addView(child, 100, 50);
        s.setBackgroundColor(WHITE);
        int e = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        s.measure(e, e);
        s.layout(20, 20, 120, 120);
        s.setTriangle(new Point(50, 0), new Point(100, 100), new Point(0, 100));
        assertEquals(WHITE, App.colorAt(s, .05f, .05f));
        assertEquals(RED, App.colorAt(s, .5f, .4f));
        // For the triangle (50,0), (100,100), (0,100): (50,70) and (3,98) lie inside, since the
        // left edge is at x 1 when y is 98, while (5,5) lies outside, left of x 47.5.
        assertTrue(s.reg.contains(50, 70));
        assertTrue(s.reg.contains(3, 98));
        assertFalse(s.reg.contains(5, 5));
        s.setRect(new Point(0, 0), new Point(100, 0), new Point(100, 100), new Point(0, 100));
        // With the full square set, its corner shows the red child.
        assertEquals(RED, App.colorAt(s, .05f, .05f));
        assertEquals(0xFF7EB5D6, App.colorAt(s, 1, 1));
        // round(40) makes the extreme corner pixel show white again, while reg still contains (0,
        // 0).
        s.round(40);
        assertEquals(WHITE, App.colorAt(s, 1, 1));
        assertTrue(s.reg.contains(0, 0));
        // Puts the static compatibility value back so later tests in the same JVM draw as before.
        compat.setInt(null, 0);
    }

    @Test
    public void patternRules() {
        // Uneven width, height and gap make any rounding slip show up as a one-pixel gap or
        // overlap.
        int w = 347, h = 263, p = 7;
        boolean masked = false;
        for (int n = 2; n <= 9; n++) {
            for (int k = 1; k <= Constants.patternsList[n].length; k++) {
                List<Rect> rs = new ArrayList<>();
                // Each cell entry is read as left, top, right margin, bottom margin, width and
                // height, then values at 6 and 7; in the first pattern the value at 6 must be 1.
                for (List<Object> c : Util.getCollagePattern(w, h, n, k, p)) {
                    int l = (int) c.get(0), t = (int) c.get(1);
                    Rect r = new Rect(l, t, l + (int) c.get(4), t + (int) c.get(5));
                    assertTrue(l >= 0 && t >= 0 && c.get(2).equals(w - r.right) && c.get(3).equals(h - r.bottom)
                            && r.right <= w && r.bottom <= h && (k > 1 || c.get(6).equals(1)));
                    // At least one cell across all patterns must carry 4 at index 6 with 7 at
                    // index 7.
                    masked |= c.get(6).equals(4) && c.get(7).equals(7);
                    rs.add(r);
                }
                assertEquals(n, rs.size());
                for (Rect r : rs) {
                    // Integer division gives 1 only when the cell reaches the outer edge, e.g. 347
                    // / 347 = 1 but 340 / 347 = 0, because r.right never exceeds w.
                    int right = r.right / w, below = r.bottom / h; // 1 on the outer edge
                    for (Rect o : rs) {
                        boolean row = o.top < r.bottom && r.top < o.bottom, col = o.left < r.right && r.left < o.right;
                        // Fails if two cells overlap, or if a cell sharing rows or columns starts
                        // to the right or below at less than p pixels, so gaps are never thinner
                        // than p.
                        assertFalse(o != r && row && col || row && o.left >= r.right && o.left < r.right + p
                                || col && o.top >= r.bottom && o.top < r.bottom + p);
                        // A neighbour exactly p px to the right or below counts; every cell needs
                        // such a neighbour or the outer edge on both its right and bottom sides.
                        right += row && o.left == r.right + p ? 1 : 0;
                        below += col && o.top == r.bottom + p ? 1 : 0;
                    }
                    assertTrue(right > 0 && below > 0);
                }
            }
        }
        assertTrue(masked);
    }
}
