/*
 * Runs the launch path once under Robolectric: the splash screen, the MainActivity it forwards to,
 * and its first list filled with server data and posters. Every wait goes through StubApi.await
 * because the data and the images arrive from other threads. NATIVE graphics mode makes Bitmap and
 * Canvas produce real pixels, so the saved image shows what was drawn. The server is stopped in
 * finally, so a failed wait or write still shuts it down.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apistub.ApiServer;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.activities.SplashScreen;
import com.dorteza.animex.android.gp2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import support.StubApi;

/**
 * The start (README): launches SplashScreen with the stand-in API server running, follows the
 * app to its main screen, prints the screen's visible texts and writes it to target/start.png.
 * Run by name only: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // StubApi also points the app at this server before the splash makes its requests.
        ApiServer server = StubApi.start();
        try {
            Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            Intent[] next = new Intent[1];
            // The intent is kept as soon as it appears, because getNextStartedActivity removes it.
            StubApi.await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
            Activity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
            RecyclerView list = main.findViewById(R.id.base_recycler_view_fragment_recyclerView);
            StubApi.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
            // Picasso fetches the posters from the server on its own threads
            StubApi.await(() -> list.getChildCount() > 0 && ((ImageView) list.getChildAt(0).findViewById(R.id.row_item_newest_episode_poster)).getDrawable() != null);

            // The decor view covers the whole window, including the toolbar and the drawer.
            View root = main.getWindow().getDecorView();

            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("Screen: " + main.getClass().getSimpleName() + "\n" + texts);

            // createBitmap throws on a zero size, so the window must already be measured and laid
            // out, which setup did.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // frames as a device draws them, with the frame time moving on, so the rows' fade-in ends
            for (int frame = 0; frame < 80; frame++) {
                // 80 frames of 16 ms move the clock on by 1280 ms in all.
                drawFrame(root, bitmap);
                // idleFor advances the main looper's clock and runs the tasks and animation
                // callbacks that fall due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            }
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Draws the window as its view root would, with this frame's time as the drawing time. */
    private static void drawFrame(View root, Bitmap bitmap) throws Exception {
        // View.getDrawingTime returns mAttachInfo.mDrawingTime. Setting it to the looper's current
        // uptime lets time-based animations drawn here see the clock move.
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(root);
        Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        drawingTime.setLong(info, SystemClock.uptimeMillis());
        // Clearing to transparent means every frame starts blank, so the file holds only the last
        // frame.
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown is false if the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
