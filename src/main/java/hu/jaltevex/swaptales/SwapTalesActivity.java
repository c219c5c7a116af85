/*
 * Hosts the game. It builds the tales and intro views, shows the intro full screen, and switches
 * to the tales view through SetMainView after a touch-up on the intro or a back press. Touch
 * events reach the activity and are forwarded according to iViewVisible, so that field must change
 * whenever setContentView does. The activity also holds the scale rates that IntroView fills in on
 * its first draw and that DrawLogo reads. At creation it sends a start-up request carrying the
 * device's ANDROID_ID through a WebView.
 */
package hu.jaltevex.swaptales;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

public class SwapTalesActivity extends Activity {
    
    private static final String DEBUG_TAG = "SwapTales";
    
    TalesView mTalesView;
    IntroView mIntroView;
    
    /**
     * Values for iViewVisible, which decides where touches and back presses go.
     */
    final int VIEW_NONE  = 0;
    final int VIEW_TALES = 1;
    final int VIEW_INTRO = 2;
    
    Paint paint = new Paint();
    
    private int iViewVisible;
    
    // Used for back mechanism
    private long dtTimePrev = 0;
    
    // View modification ratio for InTales view
    double mfViewRate = 1.0;
    /**
     * Device width relative to a 360-pixel base, kept apart from mfViewRate, which is relative to
     * the bitmap width.
     */
    double mfViewRateEV = 1.0;

    public SwapTalesActivity() {
        super();
        
        // Stays VIEW_NONE until onCreate; in that state touch-down, move and up are consumed
        // without reaching either view.
        iViewVisible = VIEW_NONE;
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Both views are built up front. IntroView decodes its bitmap and casts the context here,
        // so it needs this activity.
        mTalesView = new TalesView(this);
        mIntroView = new IntroView(this);

        this.setContentView(mIntroView);
        // Must match the content view so that onTouchEvent routes input to the intro.
        iViewVisible = VIEW_INTRO;
        
        // Full screen window
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                           WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Visit logging URL
        try {
            // The WebView is created only to issue the request and is not added to the layout. Any
            // exception is printed and swallowed so that start-up continues.
            WebView webcall;
            webcall = new WebView(this);
            String gameid = "swaptales_0108";
            // Appended to the query string as tid without encoding.
            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String gmode = "startgame";
            String strurl = "https://www.gamestudio.example/pages/userlog.php?gid=" + gameid +
                            "&tid=" + android_id + "&gmode=" + gmode;
            Log.d(DEBUG_TAG, "strurl: " + strurl);
            webcall.loadUrl(strurl);
        } catch (Exception e) {
            System.out.print("Exception: " + e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.swap_tales, menu);
        return true;
    }
    
    @Override
    protected void finalize() throws Throwable {
        
        // IntroView's finalize recycles its bitmap before the reference is dropped here.
        mTalesView.finalize();
        mTalesView = null;
        mIntroView.finalize();
        mIntroView = null;
        paint = null;
        
        System.gc();
        
        super.finalize();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        boolean pvReturn = true;
        
        // Masking strips the pointer index, so secondary-pointer actions do not match a case and
        // fall to the default branch.
        int action = MotionEventCompat.getActionMasked(event);

        Log.d(DEBUG_TAG,"Action: " + iViewVisible);
        
        switch (action) {
        case (MotionEvent.ACTION_DOWN):
            Log.d(DEBUG_TAG,"Action was DOWN");
            // On the tales view, down, move and up map to lock, move and release. The intro reacts
            // only to up, so it takes a finished tap.
            if (iViewVisible == VIEW_TALES)
                mTalesView.LockFigure(event);
            break;
        case (MotionEvent.ACTION_MOVE) :
            Log.d(DEBUG_TAG,"Action was MOVE");
            if (iViewVisible == VIEW_TALES)
                mTalesView.MoveFigure(event);
            break;
        case (MotionEvent.ACTION_UP) :
            Log.d(DEBUG_TAG,"Action was UP");
            if (iViewVisible == VIEW_TALES)
                mTalesView.ReleaseFigure(event);
            else
            if (iViewVisible == VIEW_INTRO)
                mIntroView.OnViewTouch(event);
            break;
        case (MotionEvent.ACTION_CANCEL) :
            Log.d(DEBUG_TAG,"Action was CANCEL");
            break;
        case (MotionEvent.ACTION_OUTSIDE) :
            Log.d(DEBUG_TAG,"Movement occurred outside bounds " +
                    "of current screen element");
            break;
        default:
            // Only unhandled actions use the Activity's default result; every handled case returns
            // true.
            pvReturn = super.onTouchEvent(event);
         }
        return pvReturn;
    }
    
    public void SetMainView() {
        // The game is loaded after the view is attached, and the visible-view flag is set last.
        this.setContentView(mTalesView);
        mTalesView.LoadGame();
        iViewVisible = VIEW_TALES;
    }

    @Override
    public void onBackPressed() {
        long dtTimeCur, dtTimeDiff;

        // Two back presses within 5s exit the application.

        switch (iViewVisible) {
            case VIEW_TALES:
                // Check previous event time
                dtTimeCur = System.currentTimeMillis();
                dtTimeDiff = dtTimeCur - dtTimePrev;

                Log.d(DEBUG_TAG, "T1:" + dtTimeCur);
                Log.d(DEBUG_TAG, "T2:" + dtTimeDiff);

                // The first press compares against 0, so the difference is the whole clock value
                // and the toast is shown. The timestamp is updated on both paths: presses at 10000
                // and 13000 ms exit, since 3000 < 5000.
                if (dtTimeDiff < 5000)
                    finish();
                else {
                    Toast.makeText(getApplicationContext(), "Press back again to exit.",
                            Toast.LENGTH_LONG).show();
                }
                // Update last call time
                dtTimePrev = dtTimeCur;
                break;
            case VIEW_INTRO:
                // On the intro, back acts like a tap and opens the main view.
                SetMainView();
                break;
            default:
        }
    }
    
    public void DrawLogo(Canvas canvas, int iHeight)
    {
        String str;
        String appver, appdate;

        // Create text to draw
        appver  = this.getString(R.string.app_ver);
        appdate = this.getString(R.string.app_reldate);
        str = "(C) android.gamestudio.example; " + appdate + "; " + appver;

        // Draw text down left
        paint.setColor(Color.DKGRAY);
        // A smaller text size is used when the image is scaled down.
        if(mfViewRate < 1.0)
            paint.setTextSize(14);
        else
            paint.setTextSize(20);
        // The baseline sits 10 px above the caller-supplied height and 10 px from the left edge.
        canvas.drawText(str, 10, (iHeight - 10), paint);
    }
    
    public void CalcNewRate(int BmpWidth, int BmpHeight, int Width, int Height)
    {
        // Called by IntroView with the bitmap and view sizes; the heights are only logged. The
        // 360s cancel, so mfViewRate becomes Width / BmpWidth. For example, Width 1080 and
        // BmpWidth 720 give mfViewRateEV 3.0 and mfViewRate 1.5.
        Log.d(DEBUG_TAG, "BmpWidth: " + BmpWidth);
        Log.d(DEBUG_TAG, "BmpHeight: " + BmpHeight);
        Log.d(DEBUG_TAG, "Width: " + Width);
        Log.d(DEBUG_TAG, "Height: " + Height);

        // Calc raw zoom pct based on device width
        mfViewRate = (1.0 * Width) / 360.0;
        
        // Save mfViewRate for EV overlay
        mfViewRateEV = mfViewRate;
        
        // Calc real zoom pct based on device width and bmp width
        mfViewRate = (1.0 * Width / 360.0) / ( BmpWidth / 360.0);

        Log.d(DEBUG_TAG, "mfViewRate: " + mfViewRate);
        Log.d(DEBUG_TAG, "mfViewRateEV: " + mfViewRateEV);
    }

    public void ShowText(String str) {
        // Uses the application context, so the toast does not hold this activity.
        Toast.makeText(this.getApplicationContext(), str, Toast.LENGTH_LONG).show();
    }

}
