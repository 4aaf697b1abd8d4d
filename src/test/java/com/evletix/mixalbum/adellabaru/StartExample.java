/*
 * Runs one activity the way a user starts it, against MediaServer on its configured port, and
 * reports what it shows. The screen system property names the activity class. ScreenJobs sets up
 * the host's part and then launches the activity. The test prints the toolbar title, the visible
 * texts of each list row and of the music controls, then draws the window into a PNG under
 * buildDir.
 */
package com.evletix.mixalbum.adellabaru;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import mediaserver.MediaServer;

/**
 * The start: runs one screen as a user starts it (mvn test -Dtest=StartExample -Dscreen=Audio600842).
 * It does the host's part only (ScreenJobs.host(): the services bound, the player's decoding), the media stand-in and a
 * screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio600842");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.evletix.mixalbum.adellabaru." + screen);
        ScreenJobs host = new ScreenJobs(type) { };
        // Uses the configured port (8089 by default) rather than a free one, because the app's
        // data points at that port.
        MediaServer server = MediaServer.start();
        try {
            // host() runs before launch(), and the activity field is read only after launching.
            host.host();
            host.launch();
            Activity activity = host.activity;

            System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                System.out.println("Row " + i + ": " + texts(host.row(i)));
            }
            System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));

            View root = activity.getWindow().getDecorView();
            // The bitmap is sized to the laid-out decor view, and drawing into it captures the
            // whole window.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // With no properties set, this gives target/Audio600842.png.
            String file = System.getProperty("buildDir", "target") + "/" + screen + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        } finally {
            // Services and server are stopped even if a step above throws.
            host.stopServices();
            server.stop();
        }
    }

    /**
     * Collects texts depth-first: each visible TextView, buttons included, gives its text in
     * brackets. A hidden TextView gives nothing, a hidden group skips its whole subtree, and any
     * other view gives nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? "[" + ((TextView) view).getText() + "]" : "";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
