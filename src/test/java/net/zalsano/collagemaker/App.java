package net.zalsano.collagemaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Runs the app as a user does under Robolectric: the launcher's pick, the collage, taps and drags.
 */
final class App {

    private App() {
    }

    /**
     * A fresh process: background tasks run at once, and the collage's process-wide state starts
     * anew.
     */
    static void freshProcess() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CollageActivity.inTouch = true;
        // FileProvider caches its roots, which lie in the first test's data folder.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Opens the launcher, answers its photo pick with the pictures and returns what it started,
     * or null when it started nothing.
     */
    static Activity pick(Uri... pictures) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.pick_photos_btn).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).getNextStartedActivity(); // the pick is logged in both lists: drop it here too
        ClipData clip = ClipData.newRawUri("photos", pictures[0]);
        for (int i = 1; i < pictures.length; i++) {
            clip.addItem(new ClipData.Item(pictures[i]));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, result);
        Intent started = shadowOf(main).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        Activity next = Robolectric.buildActivity(CollageActivity.class, started).setup().get();
        settle();
        return next;
    }

    static CollageActivity collage(Uri... pictures) {
        return (CollageActivity) pick(pictures);
    }

    /**
     * Lets posted work, layout and animations run.
     */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A picture file whose left half is one colour and right half another.
     */
    static Uri picture(File dir, String name, int width, int height, int left, int right) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(right);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(left);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static Uri picture(File dir, String name, int color) throws IOException {
        return picture(dir, name, 200, 120, color, color);
    }

    /**
     * A finger down at window point x, y, moved through the given points, then lifted.
     */
    static void touch(Activity activity, float x, float y, float... moves) {
        long time = SystemClock.uptimeMillis();
        dispatch(activity, time, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 0; i + 1 < moves.length; i += 2) {
            x = moves[i];
            y = moves[i + 1];
            dispatch(activity, time, MotionEvent.ACTION_MOVE, x, y);
        }
        dispatch(activity, time, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    private static void dispatch(Activity activity, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The window point at the given fractions of the view's width and height.
     */
    static float[] at(View view, float fx, float fy) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new float[]{location[0] + fx * view.getWidth(), location[1] + fy * view.getHeight()};
    }

    static void tap(Activity activity, View view) {
        float[] point = at(view, 0.5f, 0.5f);
        touch(activity, point[0], point[1]);
    }

    /**
     * Selects a cell as a user does: the first tap only closes panels, the second selects.
     */
    static void select(CollageActivity collage, int cell) {
        tap(collage, collage.inriv_list.get(cell));
        tap(collage, collage.inriv_list.get(cell));
    }

    /**
     * The colour at the given fractions of the view, as drawn on screen.
     */
    static int colorAt(View view, float fx, float fy) {
        Bitmap shot = Util.getCacheBitMap(view);
        return shot.getPixel((int) (fx * (view.getWidth() - 1)), (int) (fy * (view.getHeight() - 1)));
    }

    static void screenshot(Activity activity, File file) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLACK);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
