package evvadex.engine;

import evvadex.jewels.Hub;

import android.graphics.Canvas;
import android.graphics.Typeface;

/**
 * A line of text drawn with its paint, its baseline at the element's y.
 */
public class Text extends GraphicElement {

	private String mText;

	public Text(String name, String text) {
		super(name);
		mText = text;
		applyColor(1, 1, 1, 1);
	}

	public String getText() {
		return mText;
	}
	public void setText(String text) {
		mText = text;
	}
	public void setIntValue(int v) {
		mText = Integer.toString(v);
	}

	public void setFontFromAsset(String path) {
		mPaint.setTypeface(Typeface.createFromAsset(Hub.MainContext.getAssets(), path));
	}
	public void setFontSize(float size) {
		mPaint.setTextSize(size);
	}

	/** Text shows all four values as its colour. */
	@Override
	protected void applyColor(float a, float r, float g, float b) {
		mPaint.setARGB((int)(a * 255.0f), (int)(r * 255.0f), (int)(g * 255.0f), (int)(b * 255.0f));
	}

	@Override
	public int getWidth() {
		return (int)mPaint.measureText(mText);
	}
	@Override
	public int getHeight() {
		return (int)mPaint.getTextSize();
	}

	@Override
	public void draw(Canvas canvas) {
		if (!isVisible()) return;
		if (isJustTranslateFlag()) {
			canvas.drawText(mText, getX(), getY(), mPaint);
		} else {
			canvas.save();
			canvas.concat(getMatrix());
			canvas.drawText(mText, 0, 0, mPaint);
			canvas.restore();
		}
	}
}
