/*
 * Launches MainActivity from the package's launcher intent on a 400×800 dp screen with native
 * graphics, visits each of the five tabs in order, lets each one load and saves a PNG of the whole
 * window.
 */
package com.lanmelia.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README: mvn test -Dtest=StartApp): launches it as a phone does, from the
 * launcher intent, against the stand-in server, and writes a picture of each tab to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The launcher intent makes the start go through the same path as tapping the app icon.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.bottomNav);
        int[] tabs = {R.id.nav_agenda, R.id.nav_schedule, R.id.nav_chat, R.id.nav_study, R.id.nav_mine};
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists, which is fine here.
        dir.mkdirs();
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            // The 2.5 s settle lets each tab's network loads finish before it is drawn.
            Run.settle(2500);
            View decor = main.getWindow().getDecorView();
            // The bitmap has the size of the decor view as laid out for the configured qualifiers.
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            // Files are named tab1.png to tab5.png in tab order and overwritten on each run.
            try (FileOutputStream out = new FileOutputStream(new File(dir, "tab" + (i + 1) + ".png"))) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
