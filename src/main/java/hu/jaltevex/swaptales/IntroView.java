/*
 * Shows one intro image until the user lifts a finger. The constructor decodes the image once from
 * a raw resource as ARGB_8888. On each draw, onDraw clears the view to black and draws the image
 * from the top-left corner, scaled by the activity's mfViewRate, which it asks the activity to
 * compute on first use. The activity sends touch-up events here through OnViewTouch, which
 * switches to the main view. FreeBMP nulls the bitmap that onDraw reads, so it belongs after the
 * view is no longer drawn.
 */
package hu.jaltevex.swaptales;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class IntroView extends View {
    
    private static final String DEBUG_TAG = "IntroView";
    
    /**
     * Static, so all instances share the activity from the most recent constructor; the cast means
     * the view only works inside a SwapTalesActivity.
     */
    static SwapTalesActivity mContext;
    Paint paint = new Paint();
    
    BitmapFactory.Options options;
    
    Rect mSrcRect;
    Rect mDestRect;
    
    Bitmap mIntroBitmap;

    public IntroView(Context context) {
        super(context);
        
        mContext = (SwapTalesActivity)context;

        paint.setColor(Color.BLACK);
        
        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        
        mSrcRect  = new Rect();
        mDestRect = new Rect();
        
        mIntroBitmap = BitmapFactory.decodeResource(getResources(), R.raw.introview, options);

        // The source rectangle always covers the whole bitmap; the destination copy is replaced
        // with a scaled size on every draw.
        mSrcRect.set(0, 0, mIntroBitmap.getWidth(), mIntroBitmap.getHeight());
        mDestRect.set(mSrcRect);
    }
    
    public void FreeBMP() {
        
        if (mIntroBitmap != null)
            mIntroBitmap.recycle();
        mIntroBitmap = null;
    }

    @Override
    public void finalize() throws Throwable {
        // Drops the references, then recycles the bitmap through FreeBMP.
        options = null;
        paint = null;

        mSrcRect  = null;
        mDestRect = null;
        
        FreeBMP();
        
        super.finalize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        
        int iHeight, iWidth;
        
        iHeight = this.getHeight();
        iWidth = this.getWidth();

        // Calc new scale rate
        if (mContext.mfViewRate == 1.0) {
            // 1.0 marks a rate not yet computed. A 1080-wide view over a 720-wide bitmap sets it
            // to 1.5, so later draws skip this. Equal widths keep it at 1.0, and then this runs on
            // every draw.
            mContext.CalcNewRate(mIntroBitmap.getWidth(), mIntroBitmap.getHeight(), iWidth, iHeight);
        }
        
        // Clear the screen to black
        canvas.drawRect(0, 0, iWidth, iHeight, paint);
        
        // Anchored at 0,0 and truncated to int, so a 720x1280 bitmap at rate 1.5 fills 1080x1920.
        mDestRect.set(0, 0, (int)(mIntroBitmap.getWidth() * mContext.mfViewRate), (int)(mIntroBitmap.getHeight() * mContext.mfViewRate));
        Log.d(DEBUG_TAG, "mSrcRect: " + mSrcRect.toString());
        Log.d(DEBUG_TAG, "mDestRect: " + mDestRect.toString());
        canvas.drawBitmap(mIntroBitmap, mSrcRect, mDestRect, paint);
    }

    public void OnViewTouch(MotionEvent ev) {
        mContext.SetMainView();
    }
}
