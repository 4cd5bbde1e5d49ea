package evvadex.engine;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Lines of text drawn one under another from posX, posY (the first baseline).
 */
public class TextAg {

	public int posX = 0;
	public int posY = 0;

	private String[] mLines = new String[0];
	private Paint mPaint = new Paint();

	public void draw(Canvas canvas) {
		float step = mPaint.getFontSpacing();
		for (int i = 0; i < mLines.length; i++) {
			canvas.drawText(mLines[i], posX, posY + i * step, mPaint);
		}
	}
}
