/*
 * Robolectric tests that drive the game's later levels through GameDriver's static helpers, the
 * way a player reaches them. Each test calls start(), seeds a profile, taps Play or touches the
 * screen, then advances game time with step() and checks which level active() reports. The slab
 * and text helpers wrap touches and element lookups on the current level(). The last test draws
 * every help line onto an oversized bitmap to check that no pixel falls outside the screen.
 */
package evvadex.jewels;

import static evvadex.jewels.GameDriver.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import evvadex.engine.Sprite;
import evvadex.engine.Text;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The levels after the menu, reached from it as a player reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelsFlowTest {

	/** Bonus1's slabs, 1..5, at the centres of its touch areas. */
	private static void slab(int n) {
		// Touch centres for slabs 1 to 5, indexed by n - 1; for example, slab(4) touches (159,
		// 425).
		int[][] at = { { 115, 361 }, { 199, 361 }, { 61, 425 }, { 159, 425 }, { 259, 425 } };
		touch(at[n - 1][0], at[n - 1][1]);
		// Gives the level 0.4 s to take this touch before the next one arrives.
		step(0.4f);
	}

	private static String text(String name) {
		// Throws ClassCastException if the named element is not a Text.
		return ((Text)level().getElement(name)).getText();
	}

	@Test
	public void bonus1OpensToItsSlabOrder() {
		start();
		profile(0, "Anna", 3, 0, 0);
		tap("but_play");
		step(1);
		assertEquals("pyramid", active());
		// The pyramid plays for 4.5 s before it hands over to the help page.
		step(4.5f);
		assertEquals("help", active());
		// A tap anywhere closes the help page.
		touch(160, 240);
		step(1);
		assertEquals("bonus1", active());

		// no crystal yet: the order 2 4 1 5 3, begun at any slab; after 2 comes 4, not 1
		slab(2);
		// Slab 1 is out of order after 2, so slab 2's press is dropped and a new run starts at 1;
		// the run then follows the cycle as 1 5 3 2 4.
		slab(1);
		step(0.5f);
		assertFalse(level().getElement("but2").isVisible());
		assertTrue(level().getElement("but1").isVisible());
		slab(5);
		slab(3);
		slab(2);
		// No crystal is given until the fifth correct slab.
		assertEquals(0, Hub.Game.getProfileData().crystals);
		slab(4);
		// Lets the bonus level finish before it passes to the map.
		step(4);
		assertEquals(1, Hub.Game.getProfileData().crystals);
		assertEquals("map", active());
	}

	@Test
	public void bigBangShowsTheScoreThenGoesOn() {
		start();
		profile(0, "Anna", 5, 1, 3500);
		tap("but_play");
		step(1);
		assertEquals("bigbang", active());
		assertEquals("3500", text("label"));
		// 45 px at 3000 points, 142 more at 6000
		assertEquals(45 + 500 * 142 / 3000, ((Sprite)level().getElement("indicator")).getClipRect().height());
		touch(160, 240);
		step(1);
		assertEquals(1, Hub.Game.getProfileData().bang);
		assertEquals("cardinal", active());
	}

	@Test
	public void level23FinalLeadsToTheHelp() {
		start();
		profile(0, "Anna", 23, 6, 0);
		tap("but_play");
		step(0.6f);
		assertEquals("final", active());
		touch(160, 240);
		step(1);
		// The first tap only shows the label and leaves the level where it is.
		assertEquals("final", active());
		assertTrue(level().getElement("label").isVisible());
		touch(160, 240);
		step(1);
		// The second tap moves on to the help page.
		assertEquals("help", active());
	}

	@Test
	public void theEndEntersTheScoreTable() {
		start();
		profile(0, "Anna", 30, 8, 11000);
		// Set and saved before Play, so the menu reads it from the saved profile.
		Hub.Game.getProfileData().bang = 3;
		Hub.Game.saveCurrentProfile(false);
		tap("but_play");
		step(1);
		assertEquals("cardinal", active());
		// the last level won, as CardinalGame reports it
		Hub.Game.mainGameLevelPassed(1000);
		Hub.Game.proceedWithMainGameLevel();
		step(1);
		assertEquals("pyramid", active());
		step(4.5f);
		assertEquals("final", active());
		// The final level shows the score table after 5.5 s, with the new entry in row 8.
		step(5.5f);
		assertEquals("Anna", text("score_name8"));
		assertEquals("12000", text("score_value8"));
		step(2);
		assertTrue(level().getElement("label").isVisible());
		touch(160, 240);
		step(1);
		// In the main data the new entry sits at index 1 of the campaign table.
		assertEquals("Anna", Hub.Game.getMainData().scoresTable[1].name);
		assertEquals(12000, Hub.Game.getMainData().scoresTable[1].val);
		assertEquals("menu", active());
	}

	@Test
	public void survivalRunsFromTheMenuToItsNameBox() {
		start();
		tap("but_play_surv");
		step(1.5f);
		assertEquals("cardinal", active());
		assertTrue(Hub.Game.getMainData().survMode);
		// its three help pages
		for (int i = 0; i < 3; i++) touch(160, 336);
		// points as a player scores them; the help on the bonuses they open closes on a tap
		((CardinalGame)level()).setLocalScore(5000);
		// Each bonus that the score opens shows a help page; one step and one tap each time close
		// them.
		for (int i = 0; i < 4; i++) {
			step(1);
			touch(160, 336);
		}
		// Runs the survival game until it gives way to the final level.
		step(601);
		assertEquals("final", active());
		assertEquals("5000", text("main_score"));
		// Dialog code 7 is the name box; its positive button stores the typed name.
		answer(AlertDialog.BUTTON_POSITIVE, "Tester", 7);
		step(7.5f);
		touch(160, 240);
		step(1);
		assertEquals("menu", active());
		assertEquals("Tester", Hub.Game.getMainData().scoresTableSurvival[5].name);
		assertEquals(5000, Hub.Game.getMainData().scoresTableSurvival[5].val);
	}

	@Test
	public void everyHelpPageShowsItsLinesWithinTheScreen() throws Exception {
		start();
		for (int p = HelpLevel.MAIN; p <= HelpLevel.UNDERGROUND; p++) {
			HelpLevel help = new HelpLevel();
			help.load("xml/levels/help.xml", p);
			help.setPageNo(p);
			// Each page has 8 lines, text0 to text7.
			for (int i = 0; i < 8; i++) {
				// the 320 px screen in the middle of a canvas three times its width
				Bitmap b = Bitmap.createBitmap(960, 480, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				// Screen x 0..319 maps to bitmap columns 320..639, so text that overflows on
				// either side still lands in the bitmap.
				c.translate(320, 0);
				help.getElement("text" + i).draw(c);
				int[] px = new int[960 * 480];
				b.getPixels(px, 0, 960, 0, 0, 960, 480);
				for (int k = 0; k < px.length; k++) {
					// A new ARGB_8888 bitmap starts all zero, so any non-zero pixel was drawn; its
					// column k % 960 must lie in 320..639. For example, k = 1000 is column 40,
					// which fails.
					if (px[k] != 0) assertTrue("page " + p + " line " + i, k % 960 >= 320 && k % 960 < 640);
				}
			}
		}
	}
}
