package evvadex.jewels;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;
import evvadex.engine.GraphicElement;

import android.graphics.Canvas;

import java.io.ObjectOutputStream;

/**
 * The journey's map, reached after a won Bonus1: shows crystals k1..k(crystals), the newest one
 * fading in, and goes on with the game on a tap.
 */
public class MapLevel extends BaseGameLevel {

	@Override
	public void afterContLoad() {
		getElement("label").getPaint().setSubpixelText(true);
		getElement("label").getPaint().setAntiAlias(true);
		getElement("label").getPaint().setDither(true);
	}

	@Override
	public void draw(Canvas canvas) {
		drawAll(canvas);
	}

	@Override
	public boolean handle(GameProcessor.ControlMessage message) {
		if (message.message == GameProcessor.TOUCH_DOWN) {
			Hub.Game.proceedWithMap();
		}
		return false;
	}

	@Override
	public void loadData(Object loadStream) {
	}

	private void openAfterResume() {
		int n = Hub.Game.getProfileData().crystals;
		for (int i = 1; i <= 7; i++) {
			getElement("k" + i).setVisible(i <= n);
		}
		// The crystal just found fades in after the screen's own fade.
		if (n >= 1 && n <= 7) {
			final GraphicElement ge = getElement("k" + n);
			ge.setColor(0, 0, 0, 0);
			Hub.CallManager.addInlineTask(this, new Runnable() {
				@Override
				public void run() {
					ge.setColor(1, 0, 0, 0, 1.0f);
				}
			}, 0.5f);
		}
	}

	@Override
	public void process(float timeQuant) {
	}

	@Override
	public void saveData(ObjectOutputStream saveStream) {
	}

	@Override
	public void init() {
		openAfterResume();
	}
}
