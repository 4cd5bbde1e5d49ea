package evvadex.jewels;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;
import evvadex.engine.GraphicElement;
import evvadex.engine.R;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.ObjectOutputStream;

/**
 * The pharaoh's treasury: the seven crystals are placed into the seven sectors one after another.
 * Each sector shows the four colours it accepts: another colour only blinks, and of the four it
 * keeps only its one right crystal; a wrong one flies back to the panel.
 */
public class Bonus2Level extends BaseGameLevel {

	/**
	 * Panel places of crystals k1..k7 (top left, 30x30).
	 */
	private static final Point[] PLACES = new Point[]{
		new Point(49,352), new Point(113,352), new Point(177,352), new Point(241,352),
		new Point(81,412), new Point(145,412), new Point(209,412)
	};

	/**
	 * The four crystals each sector accepts, as drawn on its image; RIGHT[i] is the one it takes.
	 */
	private static final int[][] SECTORS = new int[][]{
		new int[]{ 1, 3, 5, 6 },
		new int[]{ 2, 4, 6, 7 },
		new int[]{ 1, 2, 5, 7 },
		new int[]{ 2, 4, 5, 7 },
		new int[]{ 2, 3, 4, 6 },
		new int[]{ 1, 4, 5, 7 },
		new int[]{ 3, 4, 6, 7 }
	};

	private static final int[] RIGHT = new int[]{ 3, 6, 1, 7, 2, 5, 4 };

	/**
	 * Offset of a placed crystal inside its 48x48 sector, and of the 56x56 frame around it.
	 */
	private static final Point IN_SECTOR = new Point(9,9);
	private static final Point FRAME_OFF = new Point(-4,-4);

	/**
	 * The sector waiting for its crystal, 0..6; 7 when all are placed.
	 */
	private int cur = 0;

	private boolean[] placed = new boolean[7];

	/**
	 * True while a crystal is flying, so taps wait.
	 */
	private boolean busy = false;

	@Override
	public void afterContLoad() {
	}

	@Override
	public void draw(Canvas canvas) {
		drawAll(canvas);
	}

	@Override
	public boolean handle(GameProcessor.ControlMessage message) {
		if (message.message == GameProcessor.TOUCH_DOWN && !busy && cur < 7) {
			for (int i = 0; i < 7; i++) {
				Rect r = new Rect(PLACES[i].x - 8, PLACES[i].y - 8, PLACES[i].x + 38, PLACES[i].y + 38);
				if (!placed[i] && r.contains(message.val1, message.val2)) {
					if (accepts(i + 1)) {
						place(i + 1);
					} else {
						// A colour the sector does not take only blinks.
						getElement("k" + (i + 1)).setColor(0.3f, 0, 0, 0);
						getElement("k" + (i + 1)).setColor(1, 0, 0, 0, 0.3f);
					}
					break;
				}
			}
		}
		return false;
	}

	private boolean accepts(int n) {
		for (int i = 0; i < 4; i++) {
			if (SECTORS[cur][i] == n)
				return true;
		}
		return false;
	}

	/**
	 * Flies crystal n to the current sector; after 0.3 s it stays there if it is the right one,
	 * else it flies back.
	 */
	private void place(final int n) {
		busy = true;
		Hub.Sound.playSound(R.raw.b1_press);
		final GraphicElement sector = getElement("sector" + (cur + 1));
		final GraphicElement ge = getElement("k" + n);
		ge.setPos(sector.getX() + IN_SECTOR.x, sector.getY() + IN_SECTOR.y, 0.3f, 2);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				if (RIGHT[cur] == n) {
					placed[n - 1] = true;
					cur++;
					if (cur == 7) {
						win();
						return;
					}
					GraphicElement next = getElement("sector" + (cur + 1));
					getElement("frame").setPos(next.getX() + FRAME_OFF.x, next.getY() + FRAME_OFF.y, 0.3f);
					busy = false;
				} else {
					Hub.Sound.playSound(R.raw.s_loose);
					ge.setPos(PLACES[n - 1].x, PLACES[n - 1].y, 0.3f, 3);
					Hub.CallManager.addInlineTask(this, new Runnable() {
						@Override
						public void run() {
							busy = false;
						}
					}, 0.3f);
				}
			}
		}, 0.3f);
	}

	public void win() {
		Hub.Sound.playSound(R.raw.s_win);
		getElement("frame").setVisible(false);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				getElement("panel").setPos(0, 480, 0.7f, 3);
				getElement("light").setVisible(true);
				getElement("light").setColor(0, 0, 0, 0);
				getElement("light").setColor(1, 0, 0, 0, 1.2f);
			}
		}, 0.5f);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				Hub.Game.proceedWithBonus2();
			}
		}, 2.7f);
	}

	@Override
	public void loadData(Object loadStream) {
	}

	private void openAfterResume() {
		cur = 0;
		busy = false;
		for (int i = 0; i < 7; i++) {
			placed[i] = false;
			getElement("k" + (i + 1)).setPos(PLACES[i].x, PLACES[i].y);
		}
		getElement("frame").setVisible(true);
		getElement("frame").setPos(getElement("sector1").getX() + FRAME_OFF.x, getElement("sector1").getY() + FRAME_OFF.y);
		getElement("panel").setPos(0, 332);
		getElement("light").setVisible(false);
	}

	@Override
	public void process(float timeQuant) {
	}

	@Override
	public void saveData(ObjectOutputStream saveStream) {
	}

	@Override
	public void init() {
		Hub.Sound.playSound(R.raw.otb_gamestart);
		openAfterResume();
	}
}
