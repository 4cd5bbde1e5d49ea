/*
 * Checks that each level's XML file holds the elements its level class looks up in different game
 * states, with the right types and with an image for every sprite. setUp gives Hub an activity
 * context, a fresh ResourceManager and a MainGame; load writes the profile level, crystals, bang
 * and survival flag before building the level, since the classes read that state as they load.
 * CASES lists states with compact name lists that expand unfolds. Further tests check elements the
 * code reads by array position, and that images named in the code exist with the expected sizes.
 */
package evvadex.jewels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GraphicElement;
import evvadex.engine.GuiButton;
import evvadex.engine.ResourceManager;
import evvadex.engine.Sprite;
import evvadex.engine.SpriteAnimation;
import evvadex.engine.Text;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelFilesTest {

	/**
	 * Level, profile level, crystals, bang, survival, and the names its code looks up in that
	 * state (a:b-c is a range; :B button, :A animation, :T text). For "help" in survival the
	 * profile level is the page CardinalGame loads.
	 */
	private static final Object[][] CASES = {
		{"loading", 0, 0, 0, false, "bg"},
		{"map", 0, 0, 0, false, "label:T k1-7"},
		{"bonus2", 0, 0, 0, false, "light frame panel sector1-7 k1-7"},
		{"menu", 0, 0, 0, false, "main main_small profile credits scores_camp scores_surv text_credits"
				+ " but_play:B but_profile:B but_play_surv:B but_scores:B but_community:B but_credits:B"
				+ " but_main_menu:B but_camp:B but_surv:B but_del1-7:B text_field1-7:B empty_field1-7:B"},
		{"cardinal", 1, 0, 0, false, "scoretext:T surv_score:T"},
		{"final", 23, 6, 0, false, "bg label"},
		{"final", 24, 8, 0, false, "bg1 label panel"},
		{"final", 1, 0, 0, true, "bg2 label panel"},
		{"pyramid", 2, 0, 0, false, "entrance 2rooms r1d1-2 player"},
		{"pyramid", 4, 0, 0, false, "entrance 3rooms_p6 pyr_ic5 p2_mkr r2d1-3 player"},
		{"pyramid", 7, 0, 0, false, "entrance 3rooms_p6 pyr_ic5 p3_mkr r3d1-3 player"},
		{"pyramid", 10, 0, 0, false, "entrance 3rooms_p6 4rooms_p4 r4d1-4 player"},
		{"pyramid", 14, 0, 0, false, "entrance 3rooms_p6 pyr_ic5 p5_mkr r5d1-3 player"},
		{"pyramid", 17, 0, 0, false, "entrance 3rooms_p6 pyr_ic5 r6d1-3 player"},
		{"pyramid", 20, 0, 0, false, "entrance 3rooms_p6 pyr_ic5 p7_mkr r7d1-3 r7cristal r7stairway player"},
		{"pyramid", 23, 0, 0, false, "room8 r8d1 player"},
		{"pyramid", 24, 0, 0, false, "room9 r9d1-8 player"},
		{"help", 1, 0, 0, false, "help label:T syms_1 syms_2 text0-7:T k11-13 k21-23 mosaic mosaic_surv fire1-6:A"},
		{"help", 3, 0, 0, false, "help label:T syms_1 syms_2 text0-7:T"},
		{"help", 23, 7, 0, false, "help label:T syms_1 syms_2 text0-7:T"},
		{"help", 23, 8, 0, false, "help label:T syms_1 syms_2 text0-7:T"},
		{"help", 12, 0, 0, true, "help label:T syms_1 syms_2 text0-7:T k11-13 k21-23 mosaic mosaic_surv fire1-6:A"},
		{"help", 10, 0, 0, true, "help label:T syms_1 syms_2 text0-7:T k11-13 k21-23 mosaic mosaic_surv fire1-6:A"},
		{"help", 11, 0, 0, true, "help label:T syms_1 syms_2 text0-7:T k11-13 k21-23 mosaic mosaic_surv fire1-6:A"},
		{"bigbang", 0, 0, 0, false, "bg big_bang:A indicator label:T"},
		{"bigbang", 0, 0, 1, false, "bg big_bang_extra:A indicator label:T"},
		{"bigbang", 0, 0, 2, false, "bg big_bang_super:A indicator label:T"},
	};

	/** Profile levels giving help pages BONUS1..7, with the crystals that avoid GAME1. */
	private static final int[][] HELP_BONUS = {{2, 0}, {3, 1}, {6, 2}, {9, 3}, {13, 4}, {16, 5}, {19, 6}};

	@Before
	public void setUp() {
		Hub.MainContext = Robolectric.buildActivity(main.class).get();
		Hub.ResManager = ResourceManager.Init();
		Hub.Game = new MainGame();
	}

	/**
	 * Any name not matched here gives BigBangLevel, which is how "bigbang" is made.
	 */
	private static BaseGameLevel make(String name) {
		if (name.equals("loading")) return new LoadingLevel();
		if (name.equals("map")) return new MapLevel();
		if (name.equals("bonus2")) return new Bonus2Level();
		if (name.equals("menu")) return new MenuLevel();
		if (name.equals("cardinal")) return new CardinalGame();
		if (name.equals("final")) return new FinalLevel();
		if (name.equals("pyramid")) return new PyramidLevel();
		if (name.equals("bonus1")) return new Bonus1Level();
		if (name.equals("help")) return new HelpLevel();
		return new BigBangLevel();
	}

	/**
	 * For "text_field1-7:B", the type is ":B" and the stem is "text_field1-7". The lazy first
	 * group leaves "text_field", 1 and 7, giving text_field1:B through text_field7:B. In "r1d1-2",
	 * the group takes "r1d", giving r1d1 and r1d2. A token without a range, such as "2rooms",
	 * passes through unchanged.
	 */
	private static List<String> expand(String names) {
		List<String> out = new ArrayList<String>();
		for (String t : names.split(" ")) {
			String type = t.contains(":") ? t.substring(t.indexOf(':')) : "";
			String n = t.replace(type, "");
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.*?)(\\d+)-(\\d+)").matcher(n);
			if (!m.matches()) out.add(n + type);
			else for (int i = Integer.parseInt(m.group(2)); i <= Integer.parseInt(m.group(3)); i++) out.add(m.group(1) + i + type);
		}
		return out;
	}

	private static BaseGameLevel load(String name, int level, int crystals, int bang, boolean surv, String names) throws Exception {
		Hub.Game.getProfileData().level = level;
		Hub.Game.getProfileData().crystals = crystals;
		Hub.Game.getProfileData().bang = bang;
		Hub.Game.getMainData().survMode = surv;
		BaseGameLevel l = make(name);
		// In survival mode, help is loaded with the profile level as its page.
		if (name.equals("help") && surv) ((HelpLevel)l).load("xml/levels/help.xml", level);
		else l.load("xml/levels/" + name + ".xml");
		// The prefix names the failing state in every message, as in "pyramid 4/0/0/false: r2d3".
		String state = name + " " + level + "/" + crystals + "/" + bang + "/" + surv + ": ";
		assertTrue(state + "not loaded", l.isContLoaded());
		for (String t : expand(names)) {
			// The type suffix is stripped for the lookup and only used for the type check.
			GraphicElement e = l.getElement(t.replaceAll(":.*", ""));
			assertNotNull(state + t, e);
			if (t.endsWith(":B")) assertTrue(state + t, e instanceof GuiButton);
			if (t.endsWith(":A")) assertTrue(state + t, e instanceof SpriteAnimation);
			if (t.endsWith(":T")) assertTrue(state + t, e instanceof Text);
		}
		for (GraphicElement e : l.getGraphicElementsArray()) {
			// This covers every element in the file, not only the named ones.
			if (e instanceof Sprite) assertNotNull(state + "image of " + e.getName(), e.getBitmap());
		}
		return l;
	}

	@Test
	public void everyLevelFileHoldsWhatItsCodeAsksFor() throws Exception {
		for (Object[] c : CASES) {
			load((String)c[0], (Integer)c[1], (Integer)c[2], (Integer)c[3], (Boolean)c[4], (String)c[5]);
		}
		for (int c = 0; c <= 7; c++) {
			// Crystals 0 to 7 give v = min(c + 1, 7): 0 gives k1 and fk1, while both 6 and 7 give
			// k7 and fk1-7.
			int v = Math.min(c + 1, 7);
			load("bonus1", 0, c, 0, false, "bg but1-5 panel lightning1-4 k" + v + " fk1-" + v);
		}
		// Each bonus page is reached twice: through the campaign level and crystals in HELP_BONUS,
		// and as survival page p. For p = 3 that is level 6 with 2 crystals, expecting bkr_3.
		for (int p = 1; p <= 7; p++) {
			String names = "help label:T syms_1 syms_2 bonus_place text0-7:T k12 k22 bkr_" + p + ":A";
			load("help", HELP_BONUS[p - 1][0], HELP_BONUS[p - 1][1], 0, false, names);
			load("help", p, 0, 0, true, names);
		}
	}

	@Test
	public void elementsReadByPositionSitThere() throws Exception {
		BaseGameLevel menu = load("menu", 0, 0, 0, false, "main");
		assertEquals("main main_small", menu.getElement(0).getName() + " " + menu.getElement(1).getName());
		// 2 + 16 + 21 = 39, so indices 2 to 38 must all be blinks.
		for (int i = 2; i < 2 + 16 + 21; i++) assertTrue(menu.getElement(i).getName().startsWith("blink"));

		// Each row gives the level, the survival flag and the blink count. For level 23, indices 1
		// to 66 hold blink0 to blink65.
		for (Object[] c : new Object[][] {{23, false, 66}, {24, false, 8}, {1, true, 28}}) {
			BaseGameLevel fin = load("final", (Integer)c[0], 0, 0, (Boolean)c[1], "label");
			for (int i = 1; i <= (Integer)c[2]; i++) assertEquals("blink" + (i - 1), fin.getElement(i).getName());
		}

		BaseGameLevel game = load("cardinal", 1, 0, 0, false, "scoretext");
		GraphicElement[] els = game.getGraphicElementsArray();
		assertEquals(2, ((Sprite)els[0]).getFramesCount());
		// Indices 3 to 38 hold 36 sprites, of which only numbers 6, 23, 24 and 31 are animations.
		for (int k = 0; k < 36; k++) {
			boolean anim = k == 6 || k == 23 || k == 24 || k == 31;
			assertEquals("special " + k, anim, els[3 + k] instanceof SpriteAnimation);
			assertTrue(els[3 + k] instanceof Sprite);
		}
		// Indices 39 to 52 must be plain sprites.
		for (int id = 1; id <= 14; id++) assertTrue(els[38 + id] instanceof Sprite && !(els[38 + id] instanceof SpriteAnimation));
	}

	@Test
	public void imagesNamedInCodeExist() throws Exception {
		List<String> paths = new ArrayList<String>();
		for (String p : expand("pause orient snd_bg ic_volume ic_volume_off progress")) paths.add("img/common/" + p + ".png");
		for (String p : expand("krdeath.jpg soul.png zamok.png help_t1-3 help_arrow help_arrow1 bbang_1-3")) {
			paths.add("img/cardinal/" + p + (p.contains(".") ? "" : p.startsWith("help_t") ? ".jpg" : ".png"));
		}
		// a piece sheet is one row of mosaic-count frames of a 44 px cell
		GameLogic g = new GameLogic();
		// Values 1 to 30 are campaign levels, and 31 means survival level 1. A sheet's width is 44
		// times its mosaic count, so a count of 6 needs 264 px. The background is named by the
		// same count.
		for (int l = 1; l <= 31; l++) {
			g.setSurvmode(l == 31);
			g.setLevelIndex(l == 31 ? 1 : l);
			String p = l == 31 ? "img/cardinal/mosaic/surv1.png" : String.format("img/cardinal/mosaic/lev%02d.png", l);
			assertEquals(p, 44 * g.getMosaicCount(), Hub.ResManager.getImage(p).bitmap.getWidth());
			paths.add(String.format("img/cardinal/%02d.jpg", g.getMosaicCount()));
		}
		paths.add("img/final/blink01.png");
		paths.add("img/loading/text.png");
		// Every collected path must load to a non-null image.
		for (String p : paths) assertNotNull(p, Hub.ResManager.getImage(p));
	}
}
