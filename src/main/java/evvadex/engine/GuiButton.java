/*
 * Draws a sprite-sheet button with an optional text label, and turns a touch on it into a short
 * timed press. update marks the button pressed when the base element accepts a touch down, and
 * starts a 0.3 timer. process counts that timer down by each frame's delta; when it runs out, it
 * clears the press and raises a one-shot flag that isJustUnpressed consumes. draw picks frame 1
 * while pressed, frame 2 when disabled and the sheet has more than two frames, and frame 0
 * otherwise. It then draws the label, shifted by the bias while pressed and at half alpha while
 * disabled.
 */
package evvadex.engine;

import evvadex.jewels.Hub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

public class GuiButton extends GuiElement {
	/**
	 * Set by update, cleared by process when the timer expires, and read by draw to pick the frame
	 * and the label position.
	 */
	private boolean pressed = false;
	
	private String mText = null;
	private Paint mTextPaint = null;
	private Point mOffset = new Point( 0, 0 );
	
	/**
	 * With the default (0, 1), the label drops one pixel while the button is held.
	 */
	private Point mBias = new Point(0, 1);
	// additional offset while pressing.
	
	private float mTime = 0;
	/**
	 * Raised by process when the press timer runs out; it is public, so callers may also set or
	 * clear it directly.
	 */
	public boolean mJustUnpressed = false;

	/**
	 * Reading clears the flag, so it reports each release only once; a second call before the next
	 * release returns false.
	 */
	public boolean isJustUnpressed() {
		if (mJustUnpressed) {
			mJustUnpressed = false;
			return true;
		}
		return false;
	}
	
	
	
	public GuiButton( String name, String fname, int frames_per_line, int frames_total, String text_ ) {
		super( name, fname, frames_per_line, frames_total );
		mText = text_;
    	mTextPaint = new Paint(  );
		mTextPaint.setSubpixelText(true);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(10);
		mTextPaint.setTypeface( Typeface.create(Typeface.SERIF, Typeface.NORMAL) );
    	// The default label is size 10, serif and opaque white: (1, 1, 1, 1) becomes ARGB 255,
    	// 255, 255, 255.
    	setTypeColor(1, 1, 1, 1);
	}
	
	@Override
	public void draw(Canvas canvas) {
		if ( !isVisible() ) return;
		
		// With rotation or scaling, the canvas takes the element matrix and everything is drawn at
		// the local origin. Otherwise the position is added by hand through getX and getY.
		if ( !isJustTranslateFlag() ) {
    		// complex case (with rotations and scaling)
			canvas.save();
	        canvas.setMatrix( getMatrix() );
	        
			Bitmap b = null;
	        if ( getBitmap() != null ) {
	        	if ( !pressed ) {
		        	// A disabled button with a 3-frame sheet shows frame 2; with only 2 frames it
		        	// falls back to frame 0.
		        	if ( isEnabled() || getFramesCount() <= 2 ) {
		    			setCurFrame( 0 );
	        		} else {
		    			setCurFrame( 2 );
	        		}
		    		b = getBitmap();
		    		// The current frame is put back to 0 right after the bitmap is read, so the
		    		// stored frame stays 0 between draws.
		    		setCurFrame( 0 );
	        		
	        	} else {
	    			setCurFrame( 1 );
	    			b = getBitmap();
	    			setCurFrame( 0 );
	        	}
	            
	        	if ( b != null ) {
		        	// The matrix already places the button, so the clip rect serves as both the
		        	// source and the destination.
		        	if ( ClipRectExists == true )	        		
		        		canvas.drawBitmap(b, getClipRect(), getClipRect(), getPaint());
		        	else
		        		canvas.drawBitmap(b, 0, 0, getPaint());
	        	}
	        }
	        
	    	// The label alpha follows the sprite paint alpha and is halved while disabled, e.g.
	    	// 200 becomes 100. It is only reset when it differs.
	    	int alpha_ = getPaint().getAlpha();
	    	if ( isEnabled() ) {
		    	if ( mTextPaint.getAlpha() != alpha_ ) mTextPaint.setAlpha( alpha_ );
	    	} else {
		    	if ( mTextPaint.getAlpha() != alpha_/2 ) mTextPaint.setAlpha( alpha_/2 );
	    	}
	    	
	        if ( mText != null ) {
	        	if ( !pressed ) 
	        		canvas.drawText( mText, mOffset.x, mOffset.y, mTextPaint );
	        	else 
	        		canvas.drawText( mText, mOffset.x+mBias.x, mOffset.y+mBias.y, mTextPaint );
	        }
	        
	        canvas.restore();


		} else {
			// light draw function optimized for speed
			
			Bitmap b = null;
	        if ( getBitmap() != null ) {
	        	if ( !pressed ) {
		        	if ( isEnabled() || getFramesCount() <= 2) {
		    			setCurFrame( 0 );
	        		} else {
		    			setCurFrame( 2 );
	        		}
		    		b = getBitmap();
		    		setCurFrame( 0 );
	        		
	        	} else {
	    			setCurFrame( 1 );
	    			b = getBitmap();
	    			setCurFrame( 0 );
	        	}
	            
	        	if ( b != null ) {
		        	if ( ClipRectExists ) {
		        		// The clip rect is moved by the position: a clip of (0, 0, 50, 20) at x
		        		// 10, y 5 draws into (10, 5, 60, 25).
		        		mClipRecTmp.left = getClipRect().left  + (int)getX();
		        		mClipRecTmp.top  = getClipRect().top   + (int)getY();
		        		mClipRecTmp.right  = getClipRect().right  + (int)getX();
		        		mClipRecTmp.bottom = getClipRect().bottom + (int)getY();
		            	canvas.drawBitmap(b, getClipRect(), mClipRecTmp, getPaint());
		        	} else { 
		        		canvas.drawBitmap(b, getX(), getY(), getPaint());
		        	}
	        	}
	        }

	    	int alpha_ = getPaint().getAlpha();
	    	if ( isEnabled() ) {
		    	if ( mTextPaint.getAlpha() != alpha_ ) mTextPaint.setAlpha( alpha_ );
	    	} else {
		    	if ( mTextPaint.getAlpha() != alpha_/2 ) mTextPaint.setAlpha( alpha_/2 );
	    	}
	    	
	        if ( mText != null ) {
	        	if ( !pressed ) 
	        		canvas.drawText( mText, getX()+mOffset.x, getY()+mOffset.y, mTextPaint );
	        	else 
	        		canvas.drawText( mText, getX()+mOffset.x+mBias.x, 
	        				         getY()+mOffset.y+mBias.y, mTextPaint );
	        }
			
		}
	}
	
	
	@Override
	public boolean update( GameProcessor.ControlMessage msg ) {
		boolean res = super.update( msg );
		// The base check fails unless the button is enabled and visible and the touch down lands
		// inside its bounds.
		if ( !res ) return false;
		
		
		// A touch while the button is already pressed returns false and does not restart the
		// timer.
		if ( msg.message == GameProcessor.TOUCH_DOWN && pressed == false ) {
			pressed = true;
			// The value is in the same units as the deltaTime passed to process.
			mTime = .3f;
			return true;
		}
		
		return false;
	}
	
	public String getText() {
		return mText;
	}
	public void setText(String str_) {
		mText = str_;
	}
	public Point getOffset() {
		// Returns the live Point, so changing it moves the label.
		return mOffset;
	}
	public void setOffset(int x, int y) {
		mOffset.x = x;
		mOffset.y = y;
	}
	
	
	public void setTextSize(float size) {
		mTextPaint.setTextSize( size );
	}
	public float getTextSize() {
		return mTextPaint.getTextSize();
	}
	
	
	public void setTypeface(Typeface face_) {
		mTextPaint.setTypeface( face_ );
	}
	public void setTypefaceFromAsset(String font_path) {
		Typeface face_ = null;
		// An empty path leaves the current typeface unchanged.
		if ( font_path.length() > 0 ) {
			face_ = Typeface.createFromAsset( Hub.MainContext.getAssets(), font_path );
		}
		if (face_ != null) setTypeface( face_ );
	}
	public Typeface getTypeFace() {
		return mTextPaint.getTypeface();
	}
	
	
	public void setTypeColor(float a_, float r_, float g_, float b_) {
		// Each channel is scaled to 0..255, truncated and clamped: 0.5 gives 127, 1.2 gives 306
		// and then 255, and -0.1 gives 0.
		int a = (int)(a_ * 255.0f);
		if ( a > 255 )	a = 255; 
		if ( a < 0 )	a = 0;
		int r = (int)(r_ * 255.0f);
		if ( r > 255 )	r = 255; 
		if ( r < 0 )	r = 0;
		int g = (int)(g_ * 255.0f);
		if ( g > 255 )	g = 255; 
		if ( g < 0 )	g = 0;
		int b = (int)(b_ * 255.0f);
		if ( b > 255 )	b = 255; 
		if ( b < 0 )	b = 0;
		
		mTextPaint.setARGB( a, r, g, b );
	}
	
	public void setTypeColor(int color) {
		mTextPaint.setColor( color );
	}
	
	/**
	 * Fills alpha, red, green and blue as fractions, in that order; an array shorter than 4 is
	 * left untouched.
	 */
	public void getTypeColor( float ret_val[] ) {
		if (ret_val.length >= 4) {
			int rgb_ = mTextPaint.getColor();
			ret_val[0] = Color.alpha( rgb_ ) / 255.0f;
			ret_val[1] = Color.red( rgb_ ) / 255.0f;
			ret_val[2] = Color.green( rgb_ ) / 255.0f;
			ret_val[3] = Color.blue( rgb_ ) / 255.0f;
		}
	}
	
	
	public Point getBias() {
		return mBias;
	}
	public void setBias(int x, int y) {
		mBias.x = x;
		mBias.y = y;
	}
	
	
	@Override
	public void process( float deltaTime ){
    	super.process( deltaTime );
    	
    	// Zero means idle; the countdown only runs after a press.
    	if ( mTime != 0 ) {
    		mTime -= deltaTime;
    		
    		// An overshoot is clamped: mTime 0.05 with delta 0.1 falls to -0.05 and is then set to
    		// 0.
    		if ( mTime <= 0 ) {
    			mTime = 0;
    			pressed = false;
    			mJustUnpressed = true;
    		}
    	}
	}
}
