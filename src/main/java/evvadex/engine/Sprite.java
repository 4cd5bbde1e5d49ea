package evvadex.engine;

import evvadex.jewels.Hub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * An image element. The image is a grid of frames, framesPerLine columns wide; the frame size is
 * the image width divided by the columns and the image height divided by the rows.
 */
public class Sprite extends GraphicElement {

	private static final PorterDuffXfermode ADD_MODE = new PorterDuffXfermode(PorterDuff.Mode.ADD);

	private Bitmap mSheet = null;
	/** Asset path the sheet was taken from, null for a blank bitmap. */
	private String mPath = null;
	private Bitmap[] mFrames = null;
	private int mFramesPerLine = 1;
	private int mFramesTotal = 1;
	private int mFrameW = 0;
	private int mFrameH = 0;
	private int mCurFrame = 0;

	private Rect mClipRect = new Rect();
	public boolean ClipRectExists = false;
	protected Rect mClipRecTmp = new Rect();

	public Sprite(String name, String fname) {
		this(name, fname, 1, 1, false);
	}

	public Sprite(String name, String fname, int frames_per_line, int frames_total) {
		this(name, fname, frames_per_line, frames_total, false);
	}

	/**
	 * forced_opaque loads the image without alpha.
	 */
	public Sprite(String name, String fname, int frames_per_line, int frames_total, boolean forced_opaque) {
		super(name);
		ResourceManager.ImageResult res = Hub.ResManager.getImage(fname, forced_opaque);
		if (res != null) {
			mPath = res.path;
			setSheet(res.bitmap, frames_per_line, frames_total);
		}
	}

	/** A blank bitmap of the given size. */
	public Sprite(String name, int width, int height, Bitmap.Config config) {
		super(name);
		setSheet(Bitmap.createBitmap(width, height, config), 1, 1);
	}

	private void setSheet(Bitmap sheet, int frames_per_line, int frames_total) {
		mPaint.setFilterBitmap(true);
		mSheet = sheet;
		mFramesPerLine = frames_per_line;
		mFramesTotal = frames_total;
		mFrames = new Bitmap[frames_total];
		int rows = (frames_total + frames_per_line - 1) / frames_per_line;
		mFrameW = sheet.getWidth() / frames_per_line;
		mFrameH = sheet.getHeight() / rows;
		setPivot(mFrameW / 2, mFrameH / 2);
	}

	@Override
	public Bitmap getBitmap() {
		if (mSheet == null) return null;
		if (mFramesTotal == 1) return mSheet;
		if (mFrames[mCurFrame] == null) {
			mFrames[mCurFrame] = Bitmap.createBitmap(mSheet, (mCurFrame % mFramesPerLine) * mFrameW,
					(mCurFrame / mFramesPerLine) * mFrameH, mFrameW, mFrameH);
		}
		return mFrames[mCurFrame];
	}

	@Override
	public void setCurFrame(int n) {
		if (n >= 0 && n < mFramesTotal) mCurFrame = n;
	}
	public int getCurFrame() {
		return mCurFrame;
	}
	public int getFramesCount() {
		return mFramesTotal;
	}

	@Override
	public int getWidth() {
		return mFrameW;
	}
	@Override
	public int getHeight() {
		return mFrameH;
	}

	/**
	 * 15 adds the image onto what is below it, 16 draws normally.
	 */
	public void setMode(int mode) {
		if (mode == 15) mPaint.setXfermode(ADD_MODE);
		else if (mode == 16) mPaint.setXfermode(null);
	}

	/**
	 * Part of the frame that is drawn, relative to the frame; -1 for right or bottom means the
	 * frame's full width or height.
	 */
	public void setClipRect(int l, int t, int r, int b) {
		if (r == -1) r = mFrameW;
		if (b == -1) b = mFrameH;
		mClipRect.set(l, t, r, b);
		ClipRectExists = true;
	}
	public Rect getClipRect() {
		return mClipRect;
	}

	@Override
	public void draw(Canvas canvas) {
		if (!isVisible()) return;
		Bitmap b = getBitmap();
		if (b == null) return;
		Paint p = getPaint();
		if (isJustTranslateFlag()) {
			if (ClipRectExists) {
				mClipRecTmp.set(mClipRect);
				mClipRecTmp.offset((int)getX(), (int)getY());
				canvas.drawBitmap(b, mClipRect, mClipRecTmp, p);
			} else {
				canvas.drawBitmap(b, getX(), getY(), p);
			}
		} else {
			canvas.save();
			canvas.concat(getMatrix());
			if (ClipRectExists) canvas.drawBitmap(b, mClipRect, mClipRect, p);
			else canvas.drawBitmap(b, 0, 0, p);
			canvas.restore();
		}
	}

	/** Gives the image back to the resource manager. */
	@Override
	public void done() {
		if (mPath != null) Hub.ResManager.releaseImage(mPath);
		mPath = null;
		mSheet = null;
		mFrames = null;
	}
}
