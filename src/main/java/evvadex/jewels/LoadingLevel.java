/*
 * Shows the loading screen's twelve star sprites and makes them twinkle while enabled.
 * afterContLoad creates every star hidden with screen blending, setStarsVisibility switches the
 * twinkling on or off, and process turns the elapsed time into each star's visibility and colour.
 */
package evvadex.jewels;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;
import evvadex.engine.Sprite;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.ObjectOutputStream;

/**
 * The first screen, shown while the menu loads. Its stars twinkle once setStarsVisibility(true)
 * is called.
 */
public class LoadingLevel extends BaseGameLevel {

	private static final Point[] STAR_COORDS = new Point[]{
		new Point(152, 142), new Point(98, 224), new Point(214, 236), new Point(132, 300),
		new Point(60, 318), new Point(250, 312), new Point(30, 60), new Point(280, 40),
		new Point(200, 90), new Point(90, 110), new Point(150, 30), new Point(240, 170)
	};

	/**
	 * Set only by setStarsVisibility; process does nothing while it is false.
	 */
	private boolean mVisib = false;

	/**
	 * Seconds of twinkling so far; it is never reset, so the phases carry on after a pause.
	 */
	private float last_time = 0.0f;

	@Override
	public void afterContLoad() {
		for (int i = 0; i < STAR_COORDS.length; i++) {
			Sprite sp = new Sprite("star" + i, "img/loading/star.png");
			sp.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			sp.setPos(STAR_COORDS[i].x, STAR_COORDS[i].y);
			sp.setVisible(false);
			sp.setZOrder(2);
			addElement(sp);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		drawAll(canvas);
	}

	@Override
	public boolean handle(GameProcessor.ControlMessage message) {
		return false;
	}

	public void setStarsVisibility(boolean v) {
		mVisib = v;
		// Turning on shows nothing at once; stars appear from the next process call.
		if (!v) {
			for (int i = 0; i < STAR_COORDS.length; i++) {
				getElement("star" + i).setVisible(false);
			}
		}
	}

	@Override
	public void process(float timeQuant) {
		if (mVisib) {
			last_time += timeQuant;
			// Each star has its own rate, 1.8 + 0.03 * ((i * 13) % 100), so neighbours twinkle out
			// of step; a star shows while its sine is above 0.
			for (int i = 0; i < STAR_COORDS.length; i++) {
				// Star 1, for example, runs at 1.8 + 0.03 * 13 = 2.19 and is offset by one second.
				float alpha = (float) Math.sin((1.8f + 0.03f * ((i * 13) % 100)) * (last_time + i));
				getElement("star" + i).setVisible(alpha > 0.0f);
				if (alpha > 0.0f) getElement("star" + i).setColor(alpha, 1.0f, 1.0f, 1.0f);
			}
		}
	}

	@Override
	public void loadData(Object loadStream) {
	}

	@Override
	public void saveData(ObjectOutputStream saveStream) {
	}

	@Override
	public void init() {
		// Each entry starts with dark, still stars until they are switched on.
		setStarsVisibility(false);
	}
}
