/*
 * Drives the app under Robolectric: the comma-separated paths in the pictures property become
 * absolute file URIs, App.pick gets them as the picked files, and App.screenshot saves the
 * activity it returns to the screen property's file. When App.pick returns null, only the latest
 * toast's text is printed.
 */
package net.zalsano.collagemaker;

import android.app.Activity;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start command (see README): the launcher, its pick answered with the files in -Dpictures,
 * the collage, and a PNG of the screen in -Dscreen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        App.freshProcess();
        // An unset pictures property gives null here, so split throws and the test fails.
        String[] names = System.getProperty("pictures").split(",");
        Uri[] pictures = new Uri[names.length];
        for (int i = 0; i < names.length; i++) {
            pictures[i] = Uri.fromFile(new File(names[i]).getAbsoluteFile());
        }
        File screen = new File(System.getProperty("screen", "screen.png")).getAbsoluteFile();
        Activity shown = App.pick(pictures);
        if (shown == null) {
            System.out.println("Nothing opened: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        App.screenshot(shown, screen);
        System.out.println("Screen written to " + screen);
    }
}
