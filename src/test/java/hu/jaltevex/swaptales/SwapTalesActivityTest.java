package hu.jaltevex.swaptales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = SwapTalesActivityTest.LoggedWebView.class)
public class SwapTalesActivityTest {

    /** Keeps the URL of the last WebView load, since the activity holds its WebView nowhere. */
    @Implements(WebView.class)
    public static class LoggedWebView extends ShadowWebView {
        static String lastUrl;

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            lastUrl = url;
        }
    }

    static SwapTalesActivity start() {
        SwapTalesActivity activity = Robolectric.buildActivity(SwapTalesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Object content(SwapTalesActivity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startShowsIntroAndLogsVisit() {
        SwapTalesActivity activity = start();
        IntroView intro = activity.mIntroView;
        assertSame(intro, content(activity));

        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                intro.getWidth(), intro.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        intro.draw(new android.graphics.Canvas(bitmap));
        assertEquals(720, intro.getWidth());
        assertEquals(2.0, activity.mfViewRate, 1e-9);

        String url = LoggedWebView.lastUrl;
        assertEquals("http://www.gamestudio.example/pages/userlog.php?gid=swaptales_0108&tid="
                + android.provider.Settings.Secure.getString(activity.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID)
                + "&gmode=startgame", url);
    }
}
