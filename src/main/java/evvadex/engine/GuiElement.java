package evvadex.engine;

import android.graphics.Rect;

public abstract class GuiElement extends Sprite {

	private boolean enabled = true;
	// taps could only be received if enabled.

	private Rect rt = new Rect();
	
	
	public GuiElement( String name, String fname, int frames_per_line, int frames_total ) {
		super( name, fname, frames_per_line, frames_total );
	}

	
	/**
	 * True only for a touch down inside the element's bounds, and only while enabled and visible. The
	 * right and bottom edges are outside the rect.
	 */
	public boolean update( GameProcessor.ControlMessage msg ) {
		if ( !isEnabled() ) return false;
		if ( !isVisible() ) return false;
		
		if ( msg.message != GameProcessor.TOUCH_DOWN ) return false;
		
		rt.left   = (int)getXBeforeGen();
		rt.top    = (int)getYBeforeGen();
		rt.right  = (int)getXBeforeGen() + getWidth();
		rt.bottom = (int)getYBeforeGen() + getHeight();
		
		if ( rt.contains( msg.val1, msg.val2 ) ) {
			return true;
		}
		return false;
	}
	
	
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
}
