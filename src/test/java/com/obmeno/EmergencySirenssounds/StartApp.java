/*
 * Launches the screen and forces a 480 by 800 layout on the window's decor view. It then prints
 * the title and the two text views of each laid-out row, draws the window into a bitmap of the
 * same size and saves it as PNG.
 */
package com.obmeno.EmergencySirenssounds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its launcher does, under Robolectric as the host: prints what the screen shows
 * and writes a screenshot to target/screenshot.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Audio305386 screen = AppHost.launch().get();
        View window = screen.getWindow().getDecorView();
        // Exact specs fix the window at 480 by 800 whatever the host's display is, matching the
        // bitmap drawn below.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        System.out.println("Title: " + screen.getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Only rows the list has laid out as children are printed, so tracks below the 800-pixel
        // height are not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.item_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.item_description)).getText());
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist there for
        // the stream to open.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
