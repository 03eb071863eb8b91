/*
 * Launches the app the way a launcher would, through the package manager's launch intent, then
 * prints the application class, the toolbar title, the selected tab and the last URL loaded by
 * each fragment's WebView. It finishes by drawing the window's decor view into a bitmap and
 * writing it as a PNG. Native graphics mode is what makes the drawing produce real pixels.
 */
package com.restaurant.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.restaurant.mobile.fragments.WebViewFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does, prints what it shows and writes a screenshot to
 * target/screen.png. Not part of the test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launch intent's component, not from a class named in
        // the test; the cast below expects it to be MainActivity.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(main, launch).setup().get();
        System.out.println("Application: " + app.getClass().getName());

        System.out.println("Toolbar title: '" + ((TextView) activity.findViewById(R.id.title_bar)).getText() + "'");
        // Only the tab whose view is selected is printed.
        int[] tabs = {R.id.deal, R.id.cert, R.id.cart, R.id.account};
        for (int tab : tabs) {
            if (activity.findViewById(tab).isSelected()) {
                System.out.println("Selected tab: " + activity.getResources().getResourceEntryName(tab));
            }
        }
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Each fragment is cast to WebViewFragment; any other kind of fragment would throw
            // ClassCastException.
            System.out.println(fragment.getClass().getSimpleName() + " loaded: "
                    + shadowOf(((WebViewFragment) fragment).getWebView()).getLastLoadedUrl());
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The relative path resolves against the working directory the test runs in.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
