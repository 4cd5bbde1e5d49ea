package evvadex.jewels;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Transparent filler strip for the space between the screen area (Hub.ScreenX by Hub.ScreenY) and
 * the full resolution (Hub.ResX by Hub.ResY).
 */
public class PicView extends View {

	private int no = 0;
	private int width = 0, height = 0;
	
	public PicView(Context context, int picNo) {
		super(context);

		no = picNo;

		// Cases 1 and 2 are strips above and below the screen, and cases 3 and 4 are strips to its
		// sides. Any other picNo leaves the view at 0x0 until setDimensions is called. Integer
		// halving drops an odd pixel: a gap of 25 gives a 12-pixel strip.
		switch (no)
		{
			case 1: {
				setMinimumHeight((Hub.ResY - Hub.ScreenY) / 2);
				setMinimumWidth(Hub.ResX);
				width = Hub.ResX;
				height = (Hub.ResY - Hub.ScreenY) / 2;
				break;
			}
			case 2: {
				setMinimumHeight((Hub.ResY - Hub.ScreenY) / 2);
				setMinimumWidth(Hub.ResX);
				width = Hub.ResX;
				height = (Hub.ResY - Hub.ScreenY) / 2;
				break;
			}
			case 3: {
				setMinimumHeight((Hub.ScreenY));
				setMinimumWidth((Hub.ResX - Hub.ScreenX) / 2);
				width = (Hub.ResX - Hub.ScreenX) / 2;
				height = Hub.ScreenY;
				break;
			}
			case 4: {
				
				setMinimumHeight(Hub.ScreenY);
				setMinimumWidth((Hub.ResX - Hub.ScreenX) / 2);
				width = (Hub.ResX - Hub.ScreenX) / 2;
				height = Hub.ScreenY;
				break;
			}
		}
	}

	public void setDimensions(int newWidth, int newHeight)
	{
		setMinimumHeight((newHeight));
		setMinimumWidth((newWidth));
		width = newWidth; height = newHeight;
	}
	

	@Override
	protected void onDraw(Canvas canvas) {

		canvas.drawColor(0x00000000);
	}

	
	
}
