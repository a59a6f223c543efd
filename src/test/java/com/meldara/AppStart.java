package com.meldara;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): launches MainActivity through the launcher intent against the stub
 * server, prints the screen's texts once the first item list has filled, and writes a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppHarness {
    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        final View root = activity.getWindow().getDecorView();
        waitFor(() -> {
            ListView list = (ListView) root.findViewById(com.meldara.arashi.R.id.listview);
            return list != null && list.getAdapter().getCount() > 3;
        });
        // Give Picasso time to bring in the pictures.
        for (int i = 0; i < 30; i++) {
            waitFor(() -> true);
            Thread.sleep(50);
        }
        System.out.println("Screen texts: " + visibleTexts(root));

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
