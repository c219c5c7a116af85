/*
 * Shows a picture built from three horizontal strips, each cut from one of sixteen raw images, and
 * lets the user swipe any strip sideways to swap it for the previous or next image. LockFigure
 * picks the strip under the touch and records where the drag started. MoveFigure updates the
 * horizontal offset that onDraw uses to slide the strip and its incoming neighbour. ReleaseFigure
 * either snaps the strip back or commits the change of image index. The three chosen indices are
 * written to a private file by SaveGame and read back by LoadGame.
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

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class TalesView extends View {

    private static final String DEBUG_TAG = "SwapTales";
	/**
	 * Static, so every instance shares the last activity that was constructed; the scale fields,
	 * DrawLogo and ShowText are all read through it.
	 */
	static SwapTalesActivity mContext;

	final String strFileName = "SwapTales.dat";

	Paint paint = new Paint();
	
	// Tales Figure Images Container
	final int miMaxTales = 16; 
	Bitmap[] mTaleFigures = new Bitmap[miMaxTales];
	
	// RESOURCE INDEX
	private final int[] miImgRes =
	{	 R.raw.pic_01
		,R.raw.pic_02
		,R.raw.pic_03
		,R.raw.pic_04
		,R.raw.pic_05
		,R.raw.pic_06
		,R.raw.pic_07
		,R.raw.pic_08
		,R.raw.pic_09
		,R.raw.pic_10
		,R.raw.pic_11
		,R.raw.pic_12
		,R.raw.pic_13
		,R.raw.pic_14
		,R.raw.pic_15
		,R.raw.pic_16
	};
	
	// VISIBLE TALE FIGURE IDENTIFIER
	private int miPic01 = 0;
	private int miPic02 = 0;
	private int miPic03 = 0;
	
	// VISIBLE TALE FIGURE POSITION
	Rect[] mRImg = new Rect[3];
	
	// TALE FIGURE SIZE
	private int miTaleFigW = 220;
	private int miTaleFigH = 300;
	
	// TALE FIXED CUT IMAGE  300PX HEIGHT !!!
	private int miCut0 =   0;
	/**
	 * Strip boundaries in source-image rows, fixed for a 300-pixel-high image: strip one covers
	 * rows 0–108, strip two 108–203, strip three 203–300. The constructor rescales them to the
	 * real height.
	 */
	private int miCut1 = 108;
	private int miCut2 = 203;
	private int miCut3 = 300;

	Bitmap mPageBitmap;
	BitmapFactory.Options options;
	Rect mSrcRect;
	Rect mDestRect;
	
	Rect mSrcFigRect;
	Rect mDestFigRect;
	
	final int FIG_NONE  = 0;
	final int FIG_PIC01 = 1;
	final int FIG_PIC02 = 2;
	final int FIG_PIC03 = 3;
	/**
	 * Records which strip the current drag holds; FIG_NONE means no drag is active, and MoveFigure
	 * and ReleaseFigure then do nothing.
	 */
	private int miFigureType = FIG_NONE;
	
    // HELPER VARIABLES
	private int miPosLockX;
    /**
     * Horizontal drag distance, as the current x minus miPosLockX; negative means a drag to the
     * left. onDraw reads it and ReleaseFigure resets it.
     */
    private int miPosDiffX;

    /**
     * Every image is decoded once here, so images too large for memory fail at construction rather
     * than when drawn. The cast means the view can only be created by a SwapTalesActivity.
     */
    public TalesView(Context context) {
    	super(context);
    	mContext = (SwapTalesActivity) context;
    	paint.setColor(Color.BLACK);
    	paint.setTextSize(25);
    	
    	options=new BitmapFactory.Options();
    	options.inPreferredConfig=Bitmap.Config.ARGB_8888;
    	
    	// IMAGE LOAD
    	mSrcRect = new Rect();
    	mDestRect = new Rect();
    	
    	mSrcFigRect = new Rect();
    	mDestFigRect = new Rect();
    	
    	mRImg[0] = new Rect();
    	mRImg[1] = new Rect();
    	mRImg[2] = new Rect();
    	
    	mPageBitmap = BitmapFactory.decodeResource(getResources(),R.raw.talespage,options);
    	mSrcRect.set(0, 0, mPageBitmap.getWidth(), mPageBitmap.getHeight());
    	mDestRect.set(mSrcRect);

    	for (int ii=0; ii<miMaxTales;ii++){    		
        	Log.d(DEBUG_TAG, "LoadImg: " + ii );
    		mTaleFigures[ii] = BitmapFactory.decodeResource(getResources(),miImgRes[ii],options);
    	}
    	// Only the first figure is measured, so all sixteen raw images are assumed to share its
    	// size.
    	mSrcFigRect.set(0, 0, mTaleFigures[0].getWidth(), mTaleFigures[0].getHeight());
    	mDestFigRect.set(mSrcFigRect);
    	
        Log.d(DEBUG_TAG, "IMG : mSrcFigRect: " + mSrcFigRect);
    	// For example, a 600-pixel-high image gives fRate 2.0, and the cuts become 0, 216, 406 and
    	// 600.
    	double fRate = mSrcFigRect.height()/300.0f;
    	
    	miCut0 = (int) (miCut0*fRate);
    	miCut1 = (int) (miCut1*fRate);
    	miCut2 = (int) (miCut2*fRate);
    	miCut3 = (int) (miCut3*fRate);	
    	
    	miTaleFigW = mSrcFigRect.width();
    	miTaleFigH = mSrcFigRect.height();

    	Log.d(DEBUG_TAG, "IMG : fRate: " + fRate);    	
    }      

    // CLEAR FREE RESOURCES
    @Override
    public void finalize() throws Throwable   {
    	// Recycles the decoded bitmaps so their pixel memory is released when the garbage
    	// collector finalizes the view.
    	options = null;
    	paint = null;
    	mSrcRect = null;
    	mDestRect = null;
    	
    	mSrcFigRect = null;
    	mDestFigRect = null;
    	
    	if (mPageBitmap!=null) mPageBitmap.recycle();
    	
    	mPageBitmap = null;
    	
    	for (int ii=0; ii<miMaxTales;ii++){
    		
    		if (mTaleFigures[ii]!=null) mTaleFigures[ii].recycle();
    		mTaleFigures[ii]=null;
    	}
    	mTaleFigures = null;
    	
    	mRImg[0] = null;
    	mRImg[1] = null;
    	mRImg[2] = null;
    	mRImg = null;
    	
         super.finalize();
    }

	@Override
	protected void onDraw(Canvas canvas) {
		int iHeight = getHeight();
		int iWidth= getWidth();
		paint.setColor(Color.BLACK);
		canvas.drawRect(0, 0, iWidth, iHeight, paint);
		// The page bitmap is anchored at the top-left and scaled by the activity's mfViewRate, not
		// stretched to the view.
		mDestRect.set(0, 0, (int) (mPageBitmap.getWidth()*mContext.mfViewRate), (int) (mPageBitmap.getHeight()*mContext.mfViewRate) );
		canvas.drawBitmap(mPageBitmap, mSrcRect, mDestRect, paint);
		
		// DRAW TALES FIGURES
		
		int iHShift = (int) (70.0 * mContext.mfViewRateEV);
		
		// mfViewRateEV cancels out when multiplied back in below, so a row y lands at roughly
		// y*width/miTaleFigW plus iHShift, which keeps the aspect ratio. For example, with a
		// 220x300 figure and a 660-pixel-wide view, cut 108 maps to 324, a scale of 3.
		double fRateHeight = (1.0f*miTaleFigH*iWidth/(1.0f*miTaleFigW))/ (miCut3*mContext.mfViewRateEV) ;
		
		int iMoveX1 = 0; 
		int iMoveX2 = 0; 
		int iMoveX3 = 0;

		// This is the index of the neighbour image that slides in: dragging left shows the next
		// image, dragging right shows the previous one. It stays -1 when no strip is held.
		int iShiftFig = -1;
		
		if (miFigureType == FIG_PIC01) {
			iMoveX1 = miPosDiffX;
			if (miPosDiffX<=0){
				iShiftFig=miPic01+1;
			} else {
				iShiftFig=miPic01-1;
			}
		} else if (miFigureType == FIG_PIC02) {
			iMoveX2 = miPosDiffX;
			if (miPosDiffX<=0){
				iShiftFig=miPic02+1;
			} else {
				iShiftFig=miPic02-1;
			}
		} else if (miFigureType == FIG_PIC03) {
			iMoveX3 = miPosDiffX;
			if (miPosDiffX<=0){
				iShiftFig=miPic03+1;
			} else {
				iShiftFig=miPic03-1;
			}
		} 

		// Puts the neighbour one view width away on the side the strip is leaving. For example, a
		// width of 720 and a diff of -100 give 620, so the neighbour enters from the right edge.
		int iMoveShift; 
    	if (miPosDiffX<0)
    		iMoveShift = miPosDiffX + iWidth;
    	else {
    		iMoveShift = miPosDiffX - iWidth;
    	}
    	
		// Wraps the neighbour index into 0..miMaxTales-1 so dragging past the first or last figure
		// shows the other end, matching the wrap in ReleaseFigure.
		if (iShiftFig<0) iShiftFig=miMaxTales-1;
		if (iShiftFig>=miMaxTales) iShiftFig=0;
    	
		mSrcFigRect.set(0, miCut0, miTaleFigW, miCut1);
		mDestFigRect.set(iMoveX1 +0, (int) (miCut0*fRateHeight*mContext.mfViewRateEV)+iHShift, iWidth+iMoveX1, (int) (miCut1*fRateHeight*mContext.mfViewRateEV)+iHShift);
		canvas.drawBitmap(mTaleFigures[miPic01], mSrcFigRect, mDestFigRect, paint);
		// Stores each strip's on-screen rectangle for hit-testing in LockFigure. Until the first
		// draw they are empty, so touches select nothing.
		mRImg[0].set(mDestFigRect);
		
		mSrcFigRect.set(0, miCut1, miTaleFigW, miCut2);
		mDestFigRect.set(iMoveX2 +0, (int) (miCut1*fRateHeight*mContext.mfViewRateEV)+iHShift, iWidth+iMoveX2, (int) (miCut2*fRateHeight*mContext.mfViewRateEV)+iHShift);
		canvas.drawBitmap(mTaleFigures[miPic02], mSrcFigRect, mDestFigRect, paint);
		mRImg[1].set(mDestFigRect);
		
		mSrcFigRect.set(0, miCut2, miTaleFigW, miCut3);
		mDestFigRect.set(iMoveX3 +0, (int) (miCut2*fRateHeight*mContext.mfViewRateEV)+iHShift, iWidth+iMoveX3, (int) (miCut3*fRateHeight*mContext.mfViewRateEV)+iHShift);
		canvas.drawBitmap(mTaleFigures[miPic03], mSrcFigRect, mDestFigRect, paint);
		mRImg[2].set(mDestFigRect);

		// DRAW SHIFT FIGURE
		
	    if (miPosDiffX!=0) {
	    	
	    	// Draws the neighbour only for the strip being dragged, using that strip's same source
	    	// and destination rows.
	    	if (miFigureType == FIG_PIC01) {
	    		mSrcFigRect.set(0, miCut0, miTaleFigW, miCut1);
	    		mDestFigRect.set(iMoveShift +0, (int) (miCut0*fRateHeight*mContext.mfViewRateEV)+iHShift, iWidth+iMoveShift, (int) (miCut1*fRateHeight*mContext.mfViewRateEV)+iHShift);
	    	} 
	    	if (miFigureType == FIG_PIC02) {
	    		mSrcFigRect.set(0, miCut1, miTaleFigW, miCut2);
	    		mDestFigRect.set(iMoveShift +0, (int) (miCut1*fRateHeight*mContext.mfViewRateEV)+iHShift, iWidth+iMoveShift, (int) (miCut2*fRateHeight*mContext.mfViewRateEV)+iHShift);
	    	}
	    	if (miFigureType == FIG_PIC03) {	
	    		mSrcFigRect.set(0, miCut2, miTaleFigW, miCut3);
	    		mDestFigRect.set(iMoveShift +0, (int) (miCut2*fRateHeight*mContext.mfViewRateEV)+iHShift, iWidth+iMoveShift, (int) (miCut3*fRateHeight*mContext.mfViewRateEV)+iHShift);
	    	}

	    	// When no strip is held but miPosDiffX is non-zero, iShiftFig has already wrapped to a
	    	// valid index. The destination rect then still holds strip three's position from
	    	// above.
	    	canvas.drawBitmap(mTaleFigures[iShiftFig], mSrcFigRect, mDestFigRect, paint);	    	
	    }
		
		// DRAW BUTTONS
		mContext.DrawLogo(canvas,iHeight);
	}
	
	/**
	 * Writes a single line such as "Pic01:3#Pic02:7#Pic03:12#"; LoadGame depends on this exact
	 * layout. Failures are only printed, so the caller cannot tell whether the save worked.
	 */
	public void SaveGame(){
		Log.d(DEBUG_TAG, "SaveGame -> FILE");
        FileOutputStream fos = null;
		try {
			fos = mContext.openFileOutput(strFileName, Context.MODE_PRIVATE);
	        System.out.print("open OK\n");
	        String strBody = "Pic01:" + miPic01 +"#";
	        strBody = strBody + "Pic02:" + miPic02 +"#";
	        strBody = strBody + "Pic03:" + miPic03 +"#";
	        Log.d(DEBUG_TAG, "File: " + strBody);
	        fos.write(strBody.getBytes());
	        System.out.print("write OK\n");
	        fos.close();
	        System.out.print("close OK\n");
		}  
	    catch (IOException e) {
		    System.out.print("Write Exception\n");
		  }	 	
		finally {
			if (fos != null) try { fos.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Restores the three indices from the file written by SaveGame. A missing file, a short line
	 * or a non-number is caught by the catch below. Indices already parsed before a failure keep
	 * their new values, and the rest keep their old ones.
	 */
	public void LoadGame(){
		Log.d(DEBUG_TAG, "LoadGame -> FILE");
	
		FileInputStream fis = null;
		try {
			fis = mContext.openFileInput(strFileName);

		    System.out.print("open OK\n");

		    InputStreamReader inputStreamReader = new InputStreamReader(fis);
		    System.out.print("input stream OK\n");
		    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		    System.out.print("buffer OK\n");
	        System.out.print("close OK\n");
	        // Only the first line is read, which is enough because SaveGame writes no line breaks.
	        String strBody = bufferedReader.readLine();
	        System.out.print("readline OK\n");
	        Log.d(DEBUG_TAG, "File: " + strBody);
	        fis.close();
	        
	        // PROCESSING THE READED STRING
	        String strLines[] = strBody.split("#");
	        // Each "#"-separated piece is split on ":" and the part after the colon is parsed, so
	        // the key text itself is never checked.
	        String strOneLine[] = strLines[0].split(":");

	        Log.d(DEBUG_TAG, "L1: " +  strLines[0]);
	        miPic01 = Integer.parseInt(strOneLine[1]);
	        Log.d(DEBUG_TAG, "L1.val: " +  miPic01);
	        
	        strOneLine = strLines[1].split(":");
	        Log.d(DEBUG_TAG, "L2: " +  strLines[1]);
	        miPic02 = Integer.parseInt(strOneLine[1]);
	        Log.d(DEBUG_TAG, "L2.val: " +  miPic02);
	        
	        strOneLine = strLines[2].split(":");
	        Log.d(DEBUG_TAG, "L3: " +  strLines[2]);
	        miPic03 = Integer.parseInt(strOneLine[1]);
	        Log.d(DEBUG_TAG, "L3.val: " +  miPic03);
		}  
	    catch (IOException | RuntimeException e) {
		    System.out.print("Read Exception\n");
		  }	 	
		finally {
			if (fis != null) try { fis.close(); } catch (IOException e) {}
		}
		
	}
	
    // TOUCH LOCK FIGURE
    public void LockFigure(MotionEvent ev){
    	// Called on touch-down; it resets any earlier drag state before deciding what was touched.
    	Log.d(DEBUG_TAG, "LockFigure");
    
        int pointerCount = ev.getPointerCount();
        int iPosX=0;
        int iPosY=0;
        miPosDiffX = 0;
    	miFigureType = FIG_NONE;

    	if (pointerCount!=0){
    		for (int p = 0; p < pointerCount; p++) {
    			// With several pointers, only the last pointer's position is kept.
    			iPosX = (int)ev.getX(p);
    			iPosY = (int)ev.getY(p);
    		}
    		Log.d(DEBUG_TAG, "L.iPosX: " + iPosX);
    		Log.d(DEBUG_TAG, "L.iPosY: " + iPosY);
    		// The top-right corner, in scaled coordinates, is a randomize button. It picks three
    		// independent indices from 0 to 15, saves them and starts no drag.
    		if ((iPosX>=328.0*mContext.mfViewRateEV) && (iPosY<=32.0*mContext.mfViewRateEV)){
    			Log.d(DEBUG_TAG, "Random");
    			miPic01 = (int) (Math.random()*miMaxTales);
    			miPic02 = (int) (Math.random()*miMaxTales);
    			miPic03 = (int) (Math.random()*miMaxTales);

    			SaveGame();

    			invalidate();   // FORCE REFRESH
    			return;
    		}
    		if ((iPosX<=32.0*mContext.mfViewRateEV) && (iPosY<=32.0*mContext.mfViewRateEV)){
    			Log.d(DEBUG_TAG, "Help");
    			mContext.ShowText("Touch and move the tale image parts.");
    			invalidate();   // FORCE REFRESH
    			return;
    		}
    		// The strips are tested in top-to-bottom order, and the first match wins. A touch
    		// outside all three leaves miFigureType as FIG_NONE.
    		if (mRImg[0].contains(iPosX, iPosY)){
    			miFigureType = FIG_PIC01;
    			miPosLockX = iPosX;
    		} else if (mRImg[1].contains(iPosX, iPosY)){
    			miFigureType = FIG_PIC02;
    			miPosLockX = iPosX;
    		} else if (mRImg[2].contains(iPosX, iPosY)){
    			miFigureType = FIG_PIC03;
    			miPosLockX = iPosX;
    		}
    		Log.d(DEBUG_TAG, "miFigureType: " + miFigureType);

    	} 
    	
    }

    
    // TOUCH MOVE FIGURE
    public void MoveFigure(MotionEvent ev){
    	// The y coordinate is ignored, so the strip follows the finger horizontally even after the
    	// finger leaves the strip.
    	if (miFigureType != FIG_NONE) {
	        int pointerCount = ev.getPointerCount();
	    	if (pointerCount!=0){
	    		int iPosX = 0;
	    		for (int p = 0; p < pointerCount; p++) {
	    			iPosX = (int)ev.getX(p);
	    		}
	    		miPosDiffX = iPosX - miPosLockX;
	    		invalidate();   // FORCE REFRESH
	    	} 
    	} 
    }
    
    // TOUCH RELEASE FIGURE
    public void ReleaseFigure(MotionEvent ev){
    	Log.d(DEBUG_TAG, "R.miFigureType: " + miFigureType);
    	if (miFigureType != FIG_NONE) {
	        int pointerCount = ev.getPointerCount();
	        int iPosX=0;
	        int iPosY=0;
	
	    	if (pointerCount!=0){
	    		for (int p = 0; p < pointerCount; p++) {
	    			iPosX = (int)ev.getX(p);
	    			iPosY = (int)ev.getY(p);
	    		}
	    		Log.d(DEBUG_TAG, "R.iPosX: " + iPosX);
	    		Log.d(DEBUG_TAG, "R.iPosY: " + iPosY);
	    		
	    		// A drag to the left, or a zero drag, moves forward in the image list, matching
	    		// the neighbour that onDraw showed.
	    		boolean bInc = true;
	    		if (miPosDiffX>0){
	    			bInc=false;
	    		}
	    		Log.d(DEBUG_TAG, "R.ScrWidth: " + mRImg[0].width());
	    		Log.d(DEBUG_TAG, "R.MoveDiff: " + miPosDiffX);
	
	    		// A swipe commits only if it covers at least a third of the strip width. For
	    		// example, with a 720-pixel strip, |diff| must be at least 240; a shorter swipe
	    		// snaps back.
	    		if (mRImg[0].width()>Math.abs(miPosDiffX*3)){
	    			miPosDiffX = 0;
	    			invalidate();   // FORCE REFRESH
	    			return;
	    		}
	    		Log.d(DEBUG_TAG, "R.NextPIC");
	    		
	    		// The index wraps in a ring of sixteen, so one step back from 0 gives 15, and one
	    		// step forward from 15 gives 0.
	    		if (miFigureType == FIG_PIC01) {
	    			if (bInc)
	    				miPic01++;
	    			else
	    				miPic01--;
	    			if (miPic01<0) miPic01=miMaxTales-1;
	    			if (miPic01>=miMaxTales) miPic01=0;
	    		} else if (miFigureType == FIG_PIC02) {
	    			if (bInc)
	    				miPic02++;
	    			else
	    				miPic02--;
	    			if (miPic02<0) miPic02=miMaxTales-1;
	    			if (miPic02>=miMaxTales) miPic02=0;
	    		} else if (miFigureType == FIG_PIC03) {
	    			if (bInc)
	    				miPic03++;
	    			else
	    				miPic03--;
	    			if (miPic03<0) miPic03=miMaxTales-1;
	    			if (miPic03>=miMaxTales) miPic03=0;
	    		}
	    		// The offset is cleared on both paths, so the next draw shows the strips at rest.
	    		// miFigureType is left set until the next LockFigure.
	    		miPosDiffX = 0;
	    		invalidate();   // FORCE REFRESH
	    	} 
    	} 

    }

}
