/*
 * Runs the app for viewing rather than testing. It prints the test server's address and brings
 * Game7 through create, start, postCreate, resume and visible. Once Today's first tile has a tag
 * and the loading image is gone, it renders the window to target/game7.png and prints the texts on
 * show. The qualifiers fix a 360x640 dp mdpi screen, and native graphics mode makes draw produce
 * real pixels.
 */
package cn.ixvivex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README), not a test: the server stand-in comes up, Game7 goes through its
 * lifecycle on Robolectric, Today loads from the stand-in, and the window is written to
 * target/game7.png with the texts it shows printed. The test run leaves it out (pom).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Game7Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("server stand-in: http://127.0.0.1:" + sServer.getPort() + "/api");
        // postCreate and visible are called explicitly so the window is attached and can be drawn.
        final Game7 game7 = Robolectric.buildActivity(Game7.class).create().start().postCreate(null)
                .resume().visible().get();
        final View today = game7.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView();
        waitFor(() -> today.findViewById(R.id.btn_1).getTag() != null
                && game7.findViewById(R.id.iv_loadingimage).getVisibility() == View.GONE);
        // A further 1.5 seconds of wall clock lets late images arrive before the window is drawn.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);

        View root = game7.getWindow().getDecorView();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // The decor view is measured and laid out at exactly the display size so the bitmap
        // matches; at mdpi, 360x640 dp is 360x640 px.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/game7.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/game7.png (" + width + "x" + height + ")");
        printTexts(root);
    }

    /**
     * Depth-first walk that skips a hidden view together with its whole subtree. A TextView with
     * text prints that text, any other view prints its content description if set, and groups then
     * recurse over their children in order.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
