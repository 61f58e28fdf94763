/*
 * Tests the decorating tools of CollageActivity: the background board, stickers and text. Each
 * test opens a collage of two or three solid-colour pictures, clicks a tool button and settles,
 * then acts through App's touch helpers or the dialogs that open. pickRed drives the colour picker
 * dialog, type drives the text dialog, and addSticker puts the first special emoji on the collage.
 * Assertions read the views the activity keeps in mStickers, text_array, current_text and
 * inLayout.
 */
package net.zalsano.collagemaker;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Background, stickers and text on the collage. */
@RunWith(RobolectricTestRunner.class)
public class DecorateTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void setUp() {
        App.freshProcess();
    }

    private CollageActivity collage(int count) throws Exception {
        // Cell i gets colors[i]: red, blue, then green.
        int[] colors = {Color.RED, Color.BLUE, Color.GREEN};
        android.net.Uri[] pictures = new android.net.Uri[count];
        for (int i = 0; i < count; i++) {
            pictures[i] = App.picture(dir.getRoot(), i + ".png", colors[i]);
        }
        return App.collage(pictures);
    }

    /** Opens the colour picker by the button, touches its square's top-right corner, OK. */
    private static void pickRed(View button) {
        button.performClick();
        App.settle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View square = picker.findViewById(R.id.ambilwarna_viewSatBri);
        // The touch lands at the square's right edge on its top row; the callers expect the picked
        // colour to be Color.RED.
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, square.getWidth(), 0, 0));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle();
    }

    @Test
    public void background() throws Exception {
        CollageActivity a = collage(2);
        a.findViewById(R.id.background_btn).performClick();
        App.settle();
        ViewGroup board = (ViewGroup) a.findViewById(R.id.background_layout);
        // The board lists two fixed entries and then one per file under assets/backgrounds, and
        // every entry shows an image.
        assertEquals(2 + a.getAssets().list("backgrounds").length, board.getChildCount());
        for (int i = 0; i < board.getChildCount(); i++) {
            assertNotNull(((ImageView) board.getChildAt(i)).getDrawable());
        }
        View back = a.findViewById(R.id.back_v);
        // Entry 1 opens the colour picker, and the collage background becomes a plain red
        // ColorDrawable.
        pickRed(board.getChildAt(1));
        assertEquals(Color.RED, ((ColorDrawable) back.getBackground()).getColor());
        // Entry 2 sets a bitmap background that repeats as tiles.
        board.getChildAt(2).performClick();
        App.settle();
        assertEquals(Shader.TileMode.REPEAT, ((BitmapDrawable) back.getBackground()).getTileModeX());
        // Entry 0 brings back white, and entry 0 now has a background while entry 2's is cleared.
        board.getChildAt(0).performClick();
        App.settle();
        assertEquals(Color.WHITE, App.colorAt(back, 0.5f, 0.5f));
        assertNotNull(board.getChildAt(0).getBackground());
        assertNull(board.getChildAt(2).getBackground());
    }

    private static StickerView addSticker(CollageActivity a) {
        a.findViewById(R.id.stickers_btn).performClick();
        App.settle();
        GridView grid = (GridView) a.findViewById(R.id.special_emojis_grid);
        // Clicks the first emoji in the grid; the new sticker is read back as the first of
        // mStickers.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        App.settle();
        return a.mStickers.get(0);
    }

    @Test
    public void stickers() throws Exception {
        CollageActivity a = collage(2);
        StickerView s = addSticker(a);
        assertSame(a.inLayout, s.getParent());
        // o is the on-screen point of the sticker's origin, added to content-rectangle coordinates
        // to build touches.
        float[] o = App.at(s, 0, 0);
        RectF r = s.getContentRect();
        // Dragging from the centre by (30, 20) moves the content rectangle by the same amount.
        App.touch(a, o[0] + r.centerX(), o[1] + r.centerY(), o[0] + r.centerX() + 30, o[1] + r.centerY() + 20);
        assertEquals(r.left + 30, s.getContentRect().left, 0.5f);
        assertEquals(r.top + 20, s.getContentRect().top, 0.5f);
        r = s.getContentRect();
        // The control handle (bottom right) dragged to twice its distance at bottom left: twice
        // the size, turned 90 degrees, so the delete handle (top left) goes to the top right.
        float d = r.width() / 2 - 1;
        App.touch(a, o[0] + r.centerX() + d, o[1] + r.centerY() + d,
                o[0] + r.centerX() - 2 * d, o[1] + r.centerY() + 2 * d);
        RectF turned = s.getContentRect();
        assertEquals(2 * r.width(), turned.width(), 0.5f);
        // A tap 1 px inside the new top-right corner hits the delete handle and takes the sticker
        // out of its parent and out of mStickers.
        App.touch(a, o[0] + turned.right - 1, o[1] + turned.top + 1);
        assertNull(s.getParent());
        assertTrue(a.mStickers.isEmpty());
    }

    @Test
    public void stickerStaysWhenAPhotoIsRemoved() throws Exception {
        CollageActivity a = collage(3);
        StickerView s = addSticker(a);
        App.select(a, 0);
        a.findViewById(R.id.layoutRemoveBtn).performClick();
        App.settle();
        assertEquals(2, a.inriv_list.size());
        // After cell 0 is removed the sticker is still inLayout's last child, so it draws above
        // the two remaining cells.
        assertSame(s, a.inLayout.getChildAt(a.inLayout.getChildCount() - 1));
    }

    /**
     * Opens the text dialog by the given button, types the text and confirms; the dialog is
     * returned so callers can check whether a later click opened a new one.
     */
    private static MaterialDialog type(CollageActivity a, int button, String text) {
        a.findViewById(button).performClick();
        App.settle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        App.settle();
        return dialog;
    }

    @Test
    public void text() throws Exception {
        CollageActivity a = collage(2);
        type(a, R.id.text_btn, "Hello");
        TextView hello = CollageActivity.current_text;
        assertSame(a.inLayout, hello.getParent());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fonts_nav).getVisibility());
        // Dragging the text from its centre by (60, 100) leaves its x at 60, so it started at x 0.
        float[] c = App.at(hello, 0.5f, 0.5f);
        App.touch(a, c[0], c[1], c[0] + 60, c[1] + 100);
        assertEquals(60, hello.getX(), 0.5f);
        type(a, R.id.text_btn, "Two");
        // Touching the first text at its new place makes it current_text again, marked by a
        // background the second text lacks, and shows text_nav.
        App.touch(a, c[0] + 60, c[1] + 100, c[0] + 80, c[1] + 100);
        assertSame(hello, CollageActivity.current_text);
        assertNull(a.text_array.get(1).getBackground());
        assertNotNull(hello.getBackground());
        assertEquals(View.VISIBLE, a.findViewById(R.id.text_nav).getVisibility());
        // text_type_btn edits current_text, which is now the first text.
        type(a, R.id.text_type_btn, "Bye");
        assertEquals("Bye", hello.getText().toString());
        a.findViewById(R.id.text_font_btn).performClick();
        App.settle();
        TextView font = (TextView) ((ViewGroup) a.findViewById(R.id.fonts_layout)).getChildAt(1);
        font.performClick();
        App.settle();
        assertEquals(font.getTypeface(), hello.getTypeface());
        pickRed(a.findViewById(R.id.text_color_btn));
        assertEquals(Color.RED, hello.getCurrentTextColor());
        float size = hello.getTextSize();
        // Each plus or minus changes the size by 3: one plus gives size + 3, and two minuses then
        // give size - 3.
        a.findViewById(R.id.text_plus_btn).performClick();
        assertEquals(size + 3, hello.getTextSize(), 0.01f);
        a.findViewById(R.id.text_minus_btn).performClick();
        a.findViewById(R.id.text_minus_btn).performClick();
        assertEquals(size - 3, hello.getTextSize(), 0.01f);
        a.findViewById(R.id.text_remove_btn).performClick();
        assertEquals(View.GONE, hello.getVisibility());
    }

    @Test
    public void emptyTextAndAnEleventhAreRefused() throws Exception {
        CollageActivity a = collage(2);
        // Empty text adds nothing to text_array.
        type(a, R.id.text_btn, "");
        assertEquals(0, a.text_array.size());
        MaterialDialog last = null;
        for (int i = 0; i < 10; i++) {
            last = type(a, R.id.text_btn, "T" + i);
        }
        // After ten texts, text_btn opens no dialog: the latest dialog is still the tenth, and
        // text_array stays at 10.
        a.findViewById(R.id.text_btn).performClick();
        App.settle();
        assertSame(last, ShadowDialog.getLatestDialog());
        assertEquals(10, a.text_array.size());
    }
}
