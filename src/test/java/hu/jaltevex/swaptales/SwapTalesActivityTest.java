/*
 * Drives SwapTalesActivity under Robolectric on a 720 by 1280 pixel xhdpi screen with natively
 * drawn pixels, and checks intro, game, save file, hints, back handling and menu. Helpers feed
 * synthetic touches and back keys through the activity's dispatch methods, then idle the main
 * looper so posted work runs before asserting. Game state is read back from rendered pixels via
 * shown() and from the save file via saved(), not from internal fields. A shadow WebView records
 * the last loaded URL because the activity keeps no reference to its WebView.
 */
package hu.jaltevex.swaptales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = SwapTalesActivityTest.LoggedWebView.class)
public class SwapTalesActivityTest {

    /** Keeps the URL of the last WebView load, since the activity holds its WebView nowhere. */
    @Implements(WebView.class)
    public static class LoggedWebView extends ShadowWebView {
        /**
         * Static, so it holds the last URL loaded by any WebView in the process, across activities
         * and tests alike.
         */
        static String lastUrl;

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // Recorded after the shadow's own load, so the shadow's behaviour is kept and only
            // logging is added.
            lastUrl = url;
        }
    }

    static SwapTalesActivity start() {
        // setup() takes the activity through create, start, resume and visible; idling then runs
        // anything those steps posted.
        SwapTalesActivity activity = Robolectric.buildActivity(SwapTalesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Object content(SwapTalesActivity activity) {
        // The first child of the content frame is whichever view the activity last passed to
        // setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap takes the view's current size, so the view must already be laid out or the
        // size is zero.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void touch(SwapTalesActivity activity, int action, float x, float y) {
        // Down and event time are both 0 and meta state is 0; the action decides whether it is a
        // down, move or up.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        // Dispatching through the activity lets the event reach whichever view is currently the
        // content.
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(SwapTalesActivity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void drag(SwapTalesActivity activity, float x, float y, float dx) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_MOVE, x + dx, y);
        // No looper idle here, unlike tap(); the tests read the result by drawing, which runs
        // synchronously.
        touch(activity, MotionEvent.ACTION_UP, x + dx, y);
    }

    static void back(SwapTalesActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity, shows its intro as a user sees it, and taps it away. */
    static SwapTalesActivity game() {
        SwapTalesActivity activity = start();
        // Drawing the intro first matters: startShowsIntroAndLogsVisit shows the view scale is
        // only set on draw.
        draw(activity.mIntroView);
        tap(activity, 100, 100);
        draw(activity.mTalesView);
        return activity;
    }

    /** The figures that the three bands show, read off the drawn pixels. */
    static List<Integer> shown(SwapTalesActivity activity) {
        TalesView view = activity.mTalesView;
        Bitmap screen = draw(view);
        Integer[] figures = new Integer[3];
        for (int band = 0; band < 3; band++) {
            // A figure is identified by matching the band's centre pixel to its top-left pixel; if
            // none matches the entry stays null, and if several match the last figure index wins.
            int pixel = screen.getPixel(view.mRImg[band].centerX(), view.mRImg[band].centerY());
            for (int figure = 0; figure < view.miMaxTales; figure++)
                if (view.mTaleFigures[figure].getPixel(0, 0) == pixel)
                    figures[band] = figure;
        }
        return Arrays.asList(figures);
    }

    static int bandY(SwapTalesActivity activity, int band) {
        return activity.mTalesView.mRImg[band].centerY();
    }

    static String saved(SwapTalesActivity activity) throws Exception {
        return new BufferedReader(new InputStreamReader(activity.openFileInput("SwapTales.dat"))).readLine();
    }

    @Test
    public void startShowsIntroAndLogsVisit() {
        SwapTalesActivity activity = start();
        IntroView intro = activity.mIntroView;
        assertSame(intro, content(activity));

        // Scale is 1.0 until the intro is drawn; after drawing it becomes 720 divided by the intro
        // bitmap width.
        assertEquals(1.0, activity.mfViewRate, 0);
        draw(intro);
        assertEquals(720, intro.getWidth());
        assertEquals(2.0, activity.mfViewRateEV, 1e-9);
        assertEquals(720.0 / intro.mIntroBitmap.getWidth(), activity.mfViewRate, 1e-9);

        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The visit log URL carries the device's ANDROID_ID as tid and startgame as the mode.
        assertEquals("https://www.gamestudio.example/pages/userlog.php?gid=swaptales_0108&tid="
                + androidId + "&gmode=startgame", LoggedWebView.lastUrl);
    }

    @Test
    public void tapOrBackOnIntroOpensSavedGame() throws Exception {
        SwapTalesActivity activity = start();
        try (OutputStream out = activity.openFileOutput("SwapTales.dat", 0)) {
            // Each band's figure index is stored as PicNN:index# in band order, so this file
            // restores figures 3, 7 and 15.
            out.write("Pic01:3#Pic02:7#Pic03:15#".getBytes());
        }
        draw(activity.mIntroView);
        touch(activity, MotionEvent.ACTION_DOWN, 100, 100);
        touch(activity, MotionEvent.ACTION_MOVE, 120, 100);
        // A move alone does not leave the intro; only the up does.
        assertSame(activity.mIntroView, content(activity));
        touch(activity, MotionEvent.ACTION_UP, 120, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity.mTalesView, content(activity));
        assertEquals(Arrays.asList(3, 7, 15), shown(activity));

        SwapTalesActivity second = start();
        // Back on the intro opens the game rather than finishing the activity.
        back(second);
        assertSame(second.mTalesView, content(second));
        assertFalse(second.isFinishing());
        assertEquals(Arrays.asList(3, 7, 15), shown(second));

        // An empty save file restores no figures, so every band falls back to figure 0.
        second.openFileOutput("SwapTales.dat", 0).close();
        SwapTalesActivity third = start();
        back(third);
        assertSame(third.mTalesView, content(third));
        assertEquals(Arrays.asList(0, 0, 0), shown(third));
    }

    @Test
    public void drawsPageBandsAndLogo() {
        SwapTalesActivity activity = game();
        TalesView view = activity.mTalesView;
        assertSame(view, content(activity));
        int width = view.getWidth();
        StringBuilder text = new StringBuilder();
        Bitmap screen = Bitmap.createBitmap(width, view.getHeight(), Bitmap.Config.ARGB_8888);
        // Each string passed to this drawText overload is captured while still being drawn
        // normally.
        view.draw(new Canvas(screen) {
            @Override
            public void drawText(String str, float x, float y, Paint paint) {
                text.append(str);
                super.drawText(str, x, y, paint);
            }
        });

        // Without a save file the game starts at the first figure in every band.
        assertEquals(Arrays.asList(0, 0, 0), shown(activity));
        // Bands are cut at rows 108, 203 and 300 of the 220 px wide figure, stretched to the view
        // width, below a shift of 70 px at the 360 px design width.
        assertEquals(new Rect(0, 140, width, 140 + 108 * width / 220), view.mRImg[0]);
        // Integer division truncates: at width 720, 108*720/220 = 353 and 203*720/220 = 664, so
        // band 1 spans rows 493 to 804.
        assertEquals(new Rect(0, 140 + 108 * width / 220, width, 140 + 203 * width / 220), view.mRImg[1]);
        // 300*720/220 = 981, so band 2 ends at row 1121; the top shift of 140 is the 70 px at 360
        // width scaled by 720/360.
        assertEquals(new Rect(0, 140 + 203 * width / 220, width, 140 + 300 * width / 220), view.mRImg[2]);
        // The page is scaled to the view: its shuffle corner sits in the view's top-right corner.
        assertEquals(view.mPageBitmap.getPixel(view.mPageBitmap.getWidth() - 1, 0), screen.getPixel(width - 1, 0));
        assertEquals("(C) android.gamestudio.example; " + activity.getString(R.string.app_reldate)
                + "; " + activity.getString(R.string.app_ver), text.toString());
    }

    @Test
    public void dragSwapsOneBandAndWraps() {
        SwapTalesActivity activity = game();
        // A leftward drag of 300 on band 0 advances it from figure 0 to 1; 300 exceeds a third of
        // 720, which is 240.
        drag(activity, 600, bandY(activity, 0), -300);
        assertEquals(Arrays.asList(1, 0, 0), shown(activity));
        // A rightward drag steps band 1 back from 0, wrapping to 15.
        drag(activity, 100, bandY(activity, 1), 300);
        assertEquals(Arrays.asList(1, 15, 0), shown(activity));
        drag(activity, 600, bandY(activity, 1), -300);
        assertEquals(Arrays.asList(1, 0, 0), shown(activity));

        // A drag of less than a third of the width snaps back; a touch outside the bands moves nothing.
        drag(activity, 600, bandY(activity, 2), -200);
        // 20 px below band 2's bottom lies outside every band, so this full-length drag changes
        // nothing.
        drag(activity, 600, activity.mTalesView.mRImg[2].bottom + 20, -300);
        assertEquals(Arrays.asList(1, 0, 0), shown(activity));
    }

    @Test
    public void shuffleSavesAndNextStartRestores() throws Exception {
        SwapTalesActivity activity = game();
        // Tapping 10 px inside the top-right corner shuffles the bands and writes the new figures
        // to the save file.
        tap(activity, activity.mTalesView.getWidth() - 10, 20);
        List<Integer> figures = shown(activity);
        assertEquals("Pic01:" + figures.get(0) + "#Pic02:" + figures.get(1) + "#Pic03:" + figures.get(2) + "#",
                saved(activity));

        // A fresh activity reloads the saved file and shows the same figures.
        assertEquals(figures, shown(game()));
    }

    @Test
    public void helpCornerShowsHintAndSelectsNoBand() {
        SwapTalesActivity activity = game();
        // The top-left corner shows a hint toast instead of acting on a band.
        tap(activity, 20, 20);
        assertEquals("Touch and move the tale image parts.", ShadowToast.getTextOfLatestToast());
        touch(activity, MotionEvent.ACTION_DOWN, 20, 20);
        // A touch that starts in the hint corner selects no band, even after it moves into band 0
        // and drags far enough.
        touch(activity, MotionEvent.ACTION_MOVE, 20, bandY(activity, 0));
        touch(activity, MotionEvent.ACTION_MOVE, 400, bandY(activity, 0));
        touch(activity, MotionEvent.ACTION_UP, 400, bandY(activity, 0));
        assertEquals(Arrays.asList(0, 0, 0), shown(activity));
    }

    @Test
    public void secondBackWithinFiveSecondsExits() {
        SwapTalesActivity activity = game();
        // The first back only warns; the second, sent straight after, finishes the activity.
        back(activity);
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuHoldsSettings() {
        SwapTalesActivity activity = start();
        Menu menu = new RoboMenu(activity);
        // The menu is inflated into a plain RoboMenu, so only its items are checked, not an action
        // bar.
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(1, menu.size());
        assertEquals(activity.getString(R.string.action_settings),
                menu.findItem(R.id.action_settings).getTitle().toString());
    }
}
