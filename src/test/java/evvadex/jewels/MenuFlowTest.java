/*
 * Robolectric tests of the main menu's jobs, run through GameDriver: making, refusing, choosing
 * and deleting profiles, where Play leads, saving and resuming a game, the scores page, outside
 * pages, the score report, and the Back and volume keys. Dialogs are answered through answer()
 * with MenuLevel's dialog codes, which are declared below. Most tests only step game time by hand.
 * The volume and tapped-button tests instead start Hub.Processor's real thread, poll until it
 * takes input, and always kill it in a finally block so no thread outlives the test.
 */
package evvadex.jewels;

import static evvadex.jewels.GameDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import evvadex.engine.GuiButton;
import evvadex.engine.R;
import evvadex.engine.Text;
import evvadex.engine.Utils;

import evvadex.engine.GraphicElement;

import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** The menu's jobs, run from the menu as a player reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuFlowTest {

	// MenuLevel's dialog codes
	static final int DELETE_YES = 3, PLAY_YES = 5, NEW_YES = 7, NEW_ALREADY_EXISTS_OK = 9, REPORT = 21;

	/**
	 * Reads the message of the dialog currently shown, through its Robolectric shadow.
	 */
	private static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/**
	 * Slots are numbered from 1; slot 1 fills profiles[0].
	 */
	private static void newProfile(int slot, String name) {
		tap("empty_field" + slot);
		answer(AlertDialog.BUTTON_POSITIVE, name, NEW_YES);
	}

	@Test
	public void profileIsMadeRefusedChosenAndDeleted() {
		main m = start();
		tap("but_profile");
		step(3);
		newProfile(1, "Anna");
		step(1.5f);
		assertEquals("Anna", Hub.Game.getMainData().profiles[0]);
		assertEquals("Anna", Hub.Game.getMainData().currentProfile);
		assertTrue(Hub.Game.isFileExistDual("Anna.dat"));
		assertEquals("Anna/-", ((GuiButton)level().getElement("text_field1")).getText());

		// This name is refused, in the same way as a name that is already in use.
		newProfile(2, "main");
		assertEquals("Sorry, you can not use this name!", message());
		answer(AlertDialog.BUTTON_NEUTRAL, null, NEW_ALREADY_EXISTS_OK);
		newProfile(2, "Anna");
		assertEquals("Profile with this name already exists!", message());
		answer(AlertDialog.BUTTON_NEUTRAL, null, NEW_ALREADY_EXISTS_OK);
		// A refused name leaves the slot empty.
		assertEquals("", Hub.Game.getMainData().profiles[1]);

		newProfile(2, "Bob");
		step(1.5f);
		assertEquals("Bob", Hub.Game.getMainData().currentProfile);
		// Deleting the current profile clears currentProfile and removes its .dat file.
		tap("but_del2");
		assertEquals("Delete profile?", message());
		answer(AlertDialog.BUTTON_POSITIVE, null, DELETE_YES);
		step(1.5f);
		assertEquals("", Hub.Game.getMainData().profiles[1]);
		assertEquals("", Hub.Game.getMainData().currentProfile);
		assertFalse(Hub.Game.isFileExistDual("Bob.dat"));
		assertTrue(level().getElement("empty_field2").isVisible());

		// Tapping a filled slot asks before it plays with that profile.
		tap("text_field1");
		assertEquals("Play with this profile?", message());
		answer(AlertDialog.BUTTON_POSITIVE, null, PLAY_YES);
		assertEquals("Anna", Hub.Game.getMainData().currentProfile);
		step(1);
		assertEquals("help", active());
	}

	/**
	 * Inside a level, Back opens a dialog with a CANCEL button; the positive button returns to the
	 * menu after 3 s.
	 */
	private static void backToMenu() {
		keyUp(KeyEvent.KEYCODE_BACK);
		assertEquals("CANCEL", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		step(3);
		assertEquals("menu", active());
	}

	@Test
	public void playGoesWhereTheProfileHasGot() {
		start();
		// Without any progress, Play goes straight to the help page.
		profile(0, "Anna", 0, 0, 0);
		tap("but_play");
		step(1);
		assertEquals("help", active());
		backToMenu();

		// level 3 without a crystal: pyramid 1, the player walks to door 2, then the help
		profile(0, "Anna", 3, 0, 0);
		tap("but_play");
		step(1);
		assertEquals("pyramid", active());
		// On level 3 with no crystal, the r1d1 door stays hidden.
		assertFalse(level().getElement("r1d1").isVisible());
		step(3);
		// After 3 s the player has walked to (115, 82).
		assertEquals(115f, level().getElement("player").getXBeforeGen(), 0.01f);
		assertEquals(82f, level().getElement("player").getYBeforeGen(), 0.01f);
		step(1.5f);
		assertEquals("help", active());
		backToMenu();

		profile(0, "Anna", 5, 1, 0);
		tap("but_play");
		step(1);
		assertEquals("cardinal", active());
	}

	@Test
	public void savedGameIsResumedByPlay() throws Exception {
		// External storage must be mounted so that the second copies are written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main m = start();
		profile(0, "Anna", 5, 1, 0);
		tap("but_play");
		step(1);
		assertEquals("cardinal", active());
		((CardinalGame)level()).setLocalScore(777);
		keyUp(KeyEvent.KEYCODE_BACK);
		assertEquals("RETURN TO MENU", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The neutral button saves the game and finishes the activity.
		click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(m.isFinishing());
		assertTrue(Hub.Game.isFileExistDual("Anna.sav"));
		// the second copies lie in the external storage and are read when the app's own are gone
		assertTrue(new File(Environment.getExternalStorageDirectory(), "SmartpixGames/saves/Jewellust/Anna.sav").exists());
		// Deleting the app's own copies forces the next start to read the external ones.
		Hub.MainContext.deleteFile("Anna.dat");
		Hub.MainContext.deleteFile("Anna.sav");

		start();
		tap("but_play");
		step(1);
		assertEquals("cardinal", active());
		assertEquals(777, ((CardinalGame)level()).getLocalScore());

		// a saved game file that holds anything else is not read
		ObjectOutputStream o = new ObjectOutputStream(Hub.Game.openOutputFile("Eve.sav", true));
		o.writeObject(new ArrayList<String>());
		o.close();
		assertNull(Hub.Game.loadSaveGame("Eve", true));
	}

	@Test
	public void optionsMenuStopSavesAndExits() {
		main m = start();
		profile(0, "Anna", 5, 1, 0);
		tap("but_play");
		step(1);
		assertEquals("cardinal", active());
		// Options item 3 saves the game and closes the activity.
		shadowOf(m).clickMenuItem(3);
		assertTrue(m.isFinishing());
		assertTrue(Hub.Game.isFileExistDual("Anna.sav"));
	}

	private static String firstName() {
		return ((Text)level().getElement("score_name1")).getText();
	}

	@Test
	public void scoresPageSwitchesBetweenCampaignAndSurvival() {
		start();
		tap("but_scores");
		step(2.5f);
		assertEquals(Hub.Game.getMainData().scoresTable[0].name, firstName());
		assertTrue(level().getElement("scores_camp").isVisible());
		// While the survival table is shown, its own button is hidden.
		tap("but_surv");
		assertEquals(Hub.Game.getMainData().scoresTableSurvival[0].name, firstName());
		assertTrue(level().getElement("scores_surv").isVisible());
		assertFalse(level().getElement("but_surv").isVisible());
		tap("but_camp");
		assertEquals(Hub.Game.getMainData().scoresTable[0].name, firstName());
		tap("but_main_menu");
		step(3);
		assertTrue(level().getElement("but_play").isVisible());
	}

	@Test
	public void creditsOpenTheStudioPage() {
		main m = start();
		tap("but_credits");
		// Credits start a browser activity on the studio's page.
		assertEquals("http://studio.example/index_ad.php", shadowOf(m).getNextStartedActivity().getDataString());
	}

	@Test
	public void scoreIsPostedUnderTheEnteredName() {
		main m = start();
		// With no profile, this button opens the online scores page.
		tap("but_community");
		assertEquals("http://studio.example/jewellust_scores.php", shadowOf(m).getNextStartedActivity().getDataString());

		profile(0, "Anna", 5, 1, 1200);
		tap("but_community");
		// The name box starts with the current profile's name.
		assertEquals("Anna", ((EditText)dialog().findViewById(R.id.profilename_edit)).getText().toString());
		answer(AlertDialog.BUTTON_POSITIVE, "Zed", REPORT);
		String url = shadowOf(m).getNextStartedActivity().getDataString();
		String head = "http://studio.example/scoresubmit.php?n=Zed&v=";
		assertTrue(url, url.startsWith(head));
		// 44 bytes: device id, campaign and survival scores, name, coded under the key that
		// follows them, then the CRC of all that
		byte[] b = new byte[44];
		// The 44 bytes after the head are rebuilt from the URL's characters. Offsets: 18 holds the
		// campaign score, 22 the survival score, 26 the name, 36..39 the key, and 40..43 the CRC.
		Utils.charsToBytes(url.substring(head.length()).toCharArray(), b, 44);
		// The CRC is checked before decoding, so it covers the coded first 40 bytes.
		assertEquals(Utils.crc16(b, 40), Utils.intFromByteArr(b, 40));
		// Decodes the first 36 bytes with the four key bytes.
		Utils.decodeByteArray(b, new byte[] { b[36], b[37], b[38], b[39] }, 36);
		assertEquals(1200, Utils.intFromByteArr(b, 18));
		assertEquals(0, Utils.intFromByteArr(b, 22));
		assertEquals("Zed", new String(b, 26, 3));
		// The typed name is stored for the next report.
		assertEquals("Zed", Hub.Game.loadName());
	}

	@Test
	public void backInTheMenuAsksToQuit() {
		main m = start();
		keyUp(KeyEvent.KEYCODE_BACK);
		assertEquals("Quit application?", message());
		click(AlertDialog.BUTTON_NEGATIVE);
		// Cancel clears the dialog flag and keeps the activity running.
		assertFalse(Hub.DialogShown);
		assertFalse(m.isFinishing());
		keyUp(KeyEvent.KEYCODE_BACK);
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(m.isFinishing());
		// Quitting finishes the activity and leaves the processor without a thread.
		assertNull(Hub.Processor.getThread());
	}

	@Test
	public void volumeKeysSetTheVolume() throws Exception {
		start();
		Hub.Sound.setVolume(0.5f);
		Hub.Processor.onWindowFocusChanged(true);
		Hub.Processor.getThread().start();
		try {
			press(KeyEvent.KEYCODE_VOLUME_UP);
			// Each key press changes the volume by 0.05.
			assertEquals(0.55f, Hub.Sound.getVolume(), 0.001f);
			press(KeyEvent.KEYCODE_VOLUME_DOWN);
			press(KeyEvent.KEYCODE_VOLUME_DOWN);
			assertEquals(0.45f, Hub.Sound.getVolume(), 0.001f);
		} finally {
			// The thread is killed even when an assertion fails, so later tests do not share it.
			Hub.Processor.killThread();
		}
	}

	@Test
	public void aTappedButtonActsInTheGameLoopWithoutFurtherInput() throws Exception {
		start();
		GraphicElement b = level().getElement("but_scores");
		assertFalse(level().getElement("scores_camp").isVisible());
		Hub.Processor.onWindowFocusChanged(true);
		Hub.Processor.getThread().start();
		try {
			// The button's centre, scaled from level coordinates to touch coordinates.
			MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
					(b.getXBeforeGen() + b.getWidth() / 2) * Hub.TouchRatioX, (b.getYBeforeGen() + b.getHeight() / 2) * Hub.TouchRatioY, 0);
			// one tap, once the thread takes input
			while (!Hub.Processor.onTouchEvent(down)) Thread.sleep(20);
			// Waits up to 150 × 20 ms = 3 s for the button to act.
			for (int i = 0; i < 150 && !level().getElement("scores_camp").isVisible(); i++) Thread.sleep(20);
			assertTrue(level().getElement("scores_camp").isVisible());
		} finally {
			Hub.Processor.killThread();
		}
	}

	/**
	 * A key pressed on the game view while its thread runs; pressed again while the thread still
	 * refuses input (for a second after the menu came up), and waited for until the thread takes it.
	 */
	private static void press(int keyCode) throws Exception {
		// Up to 10 presses, each followed by up to 50 × 20 ms = 1 s of waiting for the volume to
		// change; the worst case is about 10 s.
		float before = Hub.Sound.getVolume();
		for (int n = 0; n < 10 && Hub.Sound.getVolume() == before; n++) {
			Hub.Processor.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			Hub.Processor.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
			for (int i = 0; i < 50 && Hub.Sound.getVolume() == before; i++) Thread.sleep(20);
		}
	}
}
