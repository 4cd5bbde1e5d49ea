/*
 * Robolectric tests of the loading screen, the map and the second bonus level, as the game reaches
 * them. The loading test starts the game without GameDriver.start() so that the loading level can
 * be watched before the menu appears. The other tests seed a profile and open the map or bonus2
 * directly through startGameLevel. anyStar and crystal wrap the element checks and the touches on
 * the current level().
 */
package evvadex.jewels;

import static evvadex.jewels.GameDriver.*;
import static org.junit.Assert.*;

import evvadex.engine.BaseGameLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** LoadingLevel, MapLevel and Bonus2Level as the game reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewLevelsTest {

	/**
	 * Returns true as soon as one of the 12 stars, star0 to star11, is visible.
	 */
	private static boolean anyStar(BaseGameLevel l) {
		for (int i = 0; i < 12; i++)
			if (l.getElement("star" + i).isVisible()) return true;
		return false;
	}

	@Test
	public void loadingStarsSwitchOnWhileTheMenuLoads() {
		Host.startLicensed(false);
		Hub.Game.startGame();
		assertEquals("loading", active());
		step(1);
		assertFalse(anyStar(level()));
		step(1);
		assertEquals("loading", active());
		assertTrue(anyStar(level()));
		step(2);
		assertEquals("menu", active());
	}

	@Test
	public void tapOnTheMapGoesOnToHelp() {
		start();
		profile(1, "Anna", 3, 1, 900);
		Hub.Game.startGameLevel("map");
		step(1.5f);
		assertEquals("map", active());
		assertTrue(level().getElement("k1").isVisible());
		assertFalse(level().getElement("k2").isVisible());
		touch(160, 240);
		step(1);
		assertEquals("help", active());
	}

	private static void crystal(int n) {
		// x positions for crystals 1 to 7: crystals 1–4 sit on row y = 367 and 5–7 on row y = 427.
		// For example, crystal 5 is touched at (96, 427).
		touch(new int[]{ 64, 128, 192, 256, 96, 160, 224 }[n - 1], n <= 4 ? 367 : 427);
		step(0.7f);
	}

	@Test
	public void treasuryRefusesAWrongCrystalAndOpensToTheRightOrder() {
		start();
		profile(1, "Anna", 23, 7, 9000);
		Hub.Game.startGameLevel("bonus2");
		step(1.5f);
		assertEquals("bonus2", active());
		// sector 1 takes red, yellow, cyan and blue; of those only yellow (k3)
		touch(128, 367);
		assertEquals(352, level().getElement("k2").getY(), 0);
		step(0.5f);
		crystal(1);
		assertEquals(49, level().getElement("k1").getX(), 0);
		assertEquals(352, level().getElement("k1").getY(), 0);
		// Once all crystals are placed in this order, the vault opens; three more seconds lead to
		// the final level.
		for (int n : new int[]{ 3, 6, 1, 7, 2, 5, 4 }) crystal(n);
		assertEquals("bonus2", active());
		step(3);
		assertEquals(8, Hub.Game.getProfileData().crystals);
		assertEquals("final", active());
	}
}
