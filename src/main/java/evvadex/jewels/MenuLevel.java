/*
 * Runs the game's menu screen: it adds extra sprites and text once content is loaded, switches
 * between the main, profile, scores and credits pages, and reacts to button presses and dialog
 * results. Every page change goes through changeToMode. It snapshots the current page into an
 * offscreen bitmap sprite, spins and shrinks that sprite, then swaps element visibility with
 * setPageNo and runs the page's init. After that it snapshots again and grows the sprite back,
 * while draw renders only that bitmap as long as draw_vscr is set. Timing comes from delayed
 * inline tasks: the GUI is disabled when a transition starts and a later task enables it again.
 * mData.page holds the current page, and process twinkles the star sprites while mVisib is true.
 */
package evvadex.jewels;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;
import evvadex.engine.GraphicElement;
import evvadex.engine.GuiButton;
import evvadex.engine.R;
import evvadex.engine.Sprite;
import evvadex.engine.Text;
import evvadex.engine.Utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;

import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MenuLevel extends BaseGameLevel {

	/**
	 * Everything here is layered relative to the z-order of "main_small", so that element must
	 * already exist in the loaded content. Small blinks sit at z + 0.0001 * (i + 1), big ones add
	 * 0.001, and score texts add 0.01. Each name row gets an extra 0.0005, which places name i
	 * between value i and value i + 1.
	 */
	@Override
	public void afterContLoad() {
		// A 320x480 ARGB bitmap sprite that changeToMode paints snapshots into and draw shows
		// while a page transition runs.
		mScreen = new Sprite("screen_bmp", 320, 480, Bitmap.Config.ARGB_8888);
		addElement(mScreen);
		float z = getElement("main_small").getZOrder();
		for (int i = 0; i < BLINK_COORDS.length; i++) {
			Sprite sp = new Sprite("blink" + i,	"img/final/blink01.png");
			// SCREEN blending only lightens what lies beneath, so the star image brightens the
			// background rather than covering it.
			sp.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			sp.setPos(BLINK_COORDS[i].x, BLINK_COORDS[i].y);
			// Starts hidden; process switches each star on and off once mVisib is true.
			sp.setVisible(false);
			sp.setZOrder(z + 0.0001f * (i + 1));
			addElement(sp);
		}
		for (int i = 0; i < BLINK_COORDS_BIG.length; i++) {
			Sprite sp = new Sprite("blink_big" + i, "img/final/blink01.png");
			sp.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			sp.setPos(BLINK_COORDS_BIG[i].x, BLINK_COORDS_BIG[i].y);
			sp.setVisible(false);
			sp.setZOrder(z + 0.001f + 0.0001f * (i + 1));
			addElement(sp);
		}
		// Seven score rows, numbered 1 to 7 so the names match the lookups in initScoresItems,
		// initScoresMenu and setPageNo.
		for (int i = 1; i <= 7; i++) {
			Text txt = new Text("score_value" + i, "empty");
			txt.setFontFromAsset("fonts/POORICH.TTF");
			txt.setFontSize(30.0f);
			txt.setZOrder(z + 0.01f + 0.001f * (i + 1));
			txt.getPaint().setTextAlign(Paint.Align.CENTER);
			addElement(txt);
			Text nameTxt = new Text("score_name" + i, "empty");
			nameTxt.setFontFromAsset("fonts/POORICH.TTF");
			nameTxt.setFontSize(30.0f);
			nameTxt.setZOrder(z + 0.01f + 0.0005f + 0.001f * (i + 1));
			addElement(nameTxt);
			getElement("score_name" + i).setColor(1.0f, 1.0f, 0.9843137f, 0.81960785f);
			getElement("score_value" + i).setColor(1.0f, 1.0f, 0.9843137f, 0.81960785f);
			getElement("score_name" + i).getPaint().setSubpixelText(true);
			getElement("score_name" + i).getPaint().setAntiAlias(true);
			getElement("score_name" + i).getPaint().setDither(true);
			getElement("score_value" + i).getPaint().setSubpixelText(true);
			getElement("score_value" + i).getPaint().setAntiAlias(true);
			getElement("score_value" + i).getPaint().setDither(true);
		}
		// The profile rows come from the loaded content and are cast to GuiButton, so each
		// text_field and empty_field element must be of that type or the cast throws.
		for (int i = 1; i <= 7; i++) {
			((GuiButton)getElement("text_field" + i)).setTextSize(28.0f);
			((GuiButton)getElement("text_field" + i)).setOffset(17, 33);
			((GuiButton)getElement("empty_field" + i)).setTextSize(28.0f);
			((GuiButton)getElement("empty_field" + i)).setOffset(17, 33);
		}
	}

	/**
	 * Opens the credits page. The back button is made transparent at once, the page swap starts at
	 * 1.0 and finishes at 2.0, and then a task enables the GUI and gives the back button a timed
	 * colour change back to alpha 1. The first setColor argument is alpha, as process uses it.
	 */
	public void showCreditsPage() {
		setAllGuiEnabled(false);
		getElement("but_main_menu").setColor(0.0f, 0.0f, 0.0f, 0.0f);
		hideMainPage();
		changeToMode(CREDITS, new Runnable() {
			@Override
			public void run() {
				initCreditsMenu();
			}}, 1.0f);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				setAllGuiEnabled(true);
				getElement("but_main_menu").setColor(1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 2);
			}}, 1.0f + 1.0f);
	}

	/**
	 * Runs inside changeToMode's swap step and from openAfterResume. It puts the credits text at
	 * its start position, fully transparent, and gives it a 0.5 fade-in 0.6 later.
	 */
	private void initCreditsMenu() {
		getElement("text_credits").setPos(42, 160);
		getElement("text_credits").setColor(0.0f, 0.0f, 0.0f, 0.0f);
		Hub.Sound.playSound(R.raw.menu_roll);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				getElement("text_credits").setColor(1.0f, 0.0f, 0.0f, 0.0f, 0.5f);
			}}, 0.6f);
	}

	/**
	 * Stores the flag that process reads. Switching off hides the small stars right away because
	 * process stops updating them; switching on shows nothing here, since process makes stars
	 * visible on its next ticks.
	 */
	public void setStarsVisibility(boolean v) {
		mVisib = v;
		if (!v) {
			for (int i = 0; i < BLINK_COORDS.length; i++) {
				getElement("blink" + i).setVisible(false);
			}
			return;
		}
	}

	public void hideCreditsPage() {
	}

	/**
	 * Same timing as showCreditsPage, but it opens the campaign table and enables the GUI at 2.0
	 * without touching the back button.
	 */
	public void showScoresPage() {
		setAllGuiEnabled(false);
		hideMainPage();
		changeToMode(SCORES, new Runnable() {
			@Override
			public void run() {
				initScoresMenu(true);
			}}, 1.0f);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				setAllGuiEnabled(true);
			}}, 1.0f + 1.0f);
	}

	public void hideScoresPage() {
	}
	
	/**
	 * Fills the seven rows from the campaign or survival table. The loop is bounded by the
	 * campaign table's length in both modes, so the survival table needs at least that many
	 * entries, and there must be a row element for each entry.
	 */
	public void initScoresItems(boolean camp) {
		for (int i = 1; i <= Hub.Game.getMainData().scoresTable.length; i++) {
			if (camp) {
				((Text)getElement("score_name" + i)).setText(Hub.Game.getMainData().scoresTable[i - 1].name);
				((Text)getElement("score_value" + i)).setText("" + Hub.Game.getMainData().scoresTable[i - 1].val);
			} else {
				((Text)getElement("score_name" + i)).setText(Hub.Game.getMainData().scoresTableSurvival[i - 1].name);
				((Text)getElement("score_value" + i)).setText("" + Hub.Game.getMainData().scoresTableSurvival[i - 1].val);
			}
		}
	}
	
	/**
	 * Each name row is parked off-screen left at x = -320 and each value row off-screen right at x
	 * = 360. Row i then flies in after i * 0.1, reaching x = 15 and 268 over 0.5 while moving down
	 * 22 pixels. For example, row 3 starts at y = 168 at time 0.3 and ends at y = 190. The buttons
	 * then show the switch for the table not currently displayed.
	 */
	public void initScoresMenu(boolean camp) {
		initScoresItems(camp);
		for (int i = 1; i <= Hub.Game.getMainData().scoresTable.length; i++) {
			getElement("score_name" + i).setPos(-320, (i - 1) * 34 + 100);
			getElement("score_value" + i).setPos(360, (i - 1) * 34 + 100);
			final int n = i;
			Hub.CallManager.addInlineTask(this, new Runnable() {
				@Override
				public void run() {
					Hub.Sound.playSound(R.raw.menu_short_fly);
					getElement("score_name" + n).setPos(15, (n - 1) * 34 + 122, 0.5f, 3);
					getElement("score_value" + n).setPos(268, (n - 1) * 34 + 122, 0.5f, 2);
				}}, i * 0.1f);
		}
		if (!camp) {
			getElement("but_camp").setVisible(true);
			getElement("but_surv").setVisible(false);
			getElement("scores_camp").setVisible(false);
			getElement("scores_surv").setVisible(true);
		} else {
			getElement("but_camp").setVisible(false);
			getElement("but_surv").setVisible(true);
			getElement("scores_camp").setVisible(true);
			getElement("scores_surv").setVisible(false);
		}
		// Each button is set transparent first, so the following timed calls fade it in over 0.5
		// instead of starting from its old colour.
		getElement("but_main_menu").setColor(0.0f, 0.0f, 0.0f, 0.0f);
		getElement("but_camp").setColor(0.0f, 0.0f, 0.0f, 0.0f);
		getElement("but_surv").setColor(0.0f, 0.0f, 0.0f, 0.0f);
		getElement("but_main_menu").setColor(1.0f, 0.0f, 0.0f, 0.0f, 0.5f, 2);
		getElement("but_camp").setColor(1.0f, 0.0f, 0.0f, 0.0f, 0.5f, 2);
		getElement("but_surv").setColor(1.0f, 0.0f, 0.0f, 0.0f, 0.5f, 2);
	}

	/**
	 * Unlike the other pages, this one does not enable the GUI itself; initProfileMenu does that
	 * from its last task, 1.3 after the swap.
	 */
	public void showProfilesPage() {
		setAllGuiEnabled(false);
		hideMainPage();
		changeToMode(PROFILE, new Runnable() {
			@Override
			public void run() {
				initProfileMenu();
			}}, 1.0f);
	}
	
	/**
	 * For each of the seven slots it hides all three elements, then shows either a named row with
	 * its delete button or an empty slot. A slot counts as filled only when its name is non-empty
	 * and inspectProfileData returns true. The label is name + "/" + progress: "-" at level 0,
	 * "all" once crystals >= 8 and level >= 31, otherwise level - 1. For example, a profile at
	 * level 5 reads "Name/4". The current profile is drawn in red and the rest in black.
	 */
	private void initProfileItems() {
		for (int i = 1; i <= 7; i++) {
			getElement("text_field" + i).setVisible(false);
			getElement("but_del" + i).setVisible(false);
			getElement("empty_field" + i).setVisible(false);
			// A fresh object per slot, so inspectProfileData fills it for that slot alone.
			MainGame.SaveDataProfile profile = new MainGame.SaveDataProfile();
			String cur_profile = Hub.Game.getMainData().currentProfile;
			if (Hub.Game.getMainData().profiles[i - 1].length() > 0 
					&& 
				Hub.Game.inspectProfileData(Hub.Game.getMainData().profiles[i - 1], profile)) {
				getElement("text_field" + i).setVisible(true);
				String text = Hub.Game.getMainData().profiles[i - 1];
				if (profile.level == 0) text += "/" + "-";
				else
				if (profile.crystals >= 8 && profile.level >= 31) text += "/" + "all";
				else
				text += "/" + (profile.level - 1);
				((GuiButton)getElement("text_field" + i)).setText(text);
				if (Hub.Game.getMainData().profiles[i - 1].equals(cur_profile)) {
					((GuiButton)getElement("text_field" + i)).setTypeColor( Color.rgb(178, 1, 1));
				} else 
					((GuiButton)getElement("text_field" + i)).setTypeColor( Color.rgb(0, 0, 0));
				getElement("but_del" + i).setVisible(true);
			} else {
				getElement("empty_field" + i).setVisible(true);
				((GuiButton)getElement("empty_field" + i)).setText("empty");
			}
		}
	}

	/**
	 * Parks every row off-screen to the left, rebuilds the row contents, then gives each visible
	 * row a two-step slide. The first step overshoots to x = 109 at n * 0.1 + 0.3, and the second
	 * settles at x = 9 a further 0.3 later; the delete button moves 379 then 279. For example,
	 * slot 2 sits at y = 142, starts at 0.5 and settles at 0.8. Slot 7 settles at 1.3, which is
	 * when the GUI comes back. The method is also called again after a profile is created or
	 * deleted, to redraw the list.
	 */
	private void initProfileMenu() {
		for (int i = 1; i <= 7; i++) {
			getElement("text_field" + i).setPos	(-320, (i - 1) * 47 + 95);
			getElement("but_del" + i).setPos(-50, (i - 1) * 47 + 95 + 8);
			getElement("empty_field" + i).setPos(-320, (i - 1) * 47 + 95);
		}
		initProfileItems();
		for (int n = 1; n <= 7; n++) {
			int i = n;
			if (getElement("empty_field" + i).isVisible()) {
				final int idx = i;
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						Hub.Sound.playSound(R.raw.menu_short_fly);
						getElement("empty_field" + idx).setPos(109, (idx - 1) * 47 + 95, 0.3f, 2);
					}}, n * 0.1f + 0.3f);
				
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						getElement("empty_field" + idx).setPos(9, (idx - 1) * 47 + 95, 0.3f, 3);
					}}, n * 0.1f + 0.3f + 0.3f);
			} else {
				final int idx = i;
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						Hub.Sound.playSound(R.raw.menu_short_fly);
						getElement("text_field" + idx).setPos(109, (idx - 1) * 47 + 95, 0.3f, 2);
						getElement("but_del" + idx).setPos(379, (idx - 1) * 47 + 95 + 8, 0.3f, 2);
					}}, n * 0.1f + 0.3f);
				
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						getElement("text_field" + idx).setPos(9, (idx - 1) * 47 + 95, 0.3f, 3);
						getElement("but_del" + idx).setPos(279, (idx - 1) * 47 + 95 + 8, 0.3f, 3);
					}}, n * 0.1f + 0.3f + 0.3f);
			}
		}
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				setAllGuiEnabled(true);
			}}, 1.3f);
	}
	
	/**
	 * n is the zero-based slot; the menu is rebuilt afterwards so the slot shows as empty.
	 */
	private void deleteProfile(int n) {
		Log.v("JEWELLUST", "Profile " + n + " about to be deleted!");
		Hub.Game.deleteProfile(n);
		initProfileMenu();
	}
	
	private void playProfile(int n) {
		Log.v("JEWELLUST", "Profile " + n + " about to be played!");
		Hub.Game.playProfile(n);
	}

	/**
	 * Returns true only when the profile was created. "main" and "__SURVIVER__" are refused
	 * outright; the latter is the file prefix that survival saves use in handle. On failure the
	 * GUI is disabled again and a message box opens with NEW_ALREADY_EXISTS_OK, whose result
	 * enables the GUI once more.
	 */
	private boolean addProfile(int n, String name) {
		Log.v("JEWELLUST", "Profile " + n + " about to be created!");
		boolean ok = true;
		if (name.equals("main") || name.equals("__SURVIVER__")) {
			setAllGuiEnabled(false);
			ok = false;
			Utils.launchMessageBox("Sorry, you can not use this name!", NEW_ALREADY_EXISTS_OK);
		} else 
			if (!Hub.Game.createProfile(n, name)) {
				setAllGuiEnabled(false);
				ok = false;
				Utils.launchMessageBox("Profile with this name already exists!", NEW_ALREADY_EXISTS_OK);
			}
		return ok;
	}
	
	/**
	 * Drops each visible row 480 pixels down over 0.4, bottom row first: slot 7 starts at 0 and
	 * slot 1 at 0.6. Positions are read when each task runs, so a row still mid-slide falls from
	 * wherever it is. showMainPage adds 0.2 to its transition start to leave room for this.
	 */
	public void hideProfilePage() {
		for (int n = 1; n <= 7; n++) {
			final int i = n;
			if (getElement("empty_field" + i).isVisible()) {
					Hub.CallManager.addInlineTask(this, new Runnable() {
						@Override
						public void run() {
							Hub.Sound.playSound(R.raw.menu_short_fly);
							getElement("empty_field" + i).setPos(getElement("empty_field" + i).getX(), getElement("empty_field" + i).getY() + 480, 0.4f, 2);
						}}, 0.7f - n * 0.1f);
			} else {
					Hub.CallManager.addInlineTask(this, new Runnable() {
						@Override
						public void run() {
							Hub.Sound.playSound(R.raw.menu_short_fly);
							getElement("text_field" + i).setPos(getElement("text_field" + i).getX(), getElement("text_field" + i).getY() + 480, 0.4f, 2);
							getElement("but_del" + i).setPos(getElement("but_del" + i).getX(), getElement("but_del" + i).getY() + 480, 0.4f, 2);
						}}, 0.7f - n * 0.1f);
			}
		}
	}

	/**
	 * Acts only on the main page. It turns the stars off and slides each main button to x = 330
	 * and 100 pixels lower over 0.3, staggered by 0.08. It reads active_buttons, which stays null
	 * until showMainPageInternal has run.
	 */
	public void hideMainPage() {
		if (mData.page == MAIN) {
			setStarsVisibility(false);
			Hub.Sound.playSound(R.raw.menu_down);
			for (int n = 0; n < active_buttons.length; n++) {
				final int i = n;
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						getElement(active_buttons[i]).setPos(330, getElement(active_buttons[i]).getY() + 100, 0.3f);
					}}, n * 0.08f);
			}
		}
	}
	
	/**
	 * The transition start depends on the page being left: 1.2 from the profile page so its rows
	 * can drop first, 0 from scores or credits, and 1.0 otherwise. When already on the main page,
	 * the buttons are rebuilt directly with no transition. From NONE there is no transition
	 * either; the main page is simply built after 1.0.
	 */
	public void showMainPage() {
		setAllGuiEnabled(false);
		float time = 1.0f;
		if (mData.page != NONE) {
			if (mData.page == PROFILE) {
				hideProfilePage();
				time += 0.2f;
			};
			if (mData.page == SCORES) {
				hideScoresPage();
				time = 0.0f;
			};
			if (mData.page == CREDITS) {
				hideCreditsPage();
				time = 0.0f;
			};
			if (mData.page != MAIN)
				changeToMode(MAIN, new Runnable() {
					@Override
					public void run() {
						showMainPageInternal();
					}}, time);
			else 
				showMainPageInternal();
		} else {
			Hub.CallManager.addInlineTask(this, new Runnable() {
				@Override
				public void run() {
					showMainPageInternal();
				}}, time);
		}
	}
	
	/**
	 * Names of the main-page buttons; shared with hideMainPage, which slides them away.
	 */
	private String[] active_buttons = null;
	/**
	 * Builds the main page as a timed sequence, using button n as the example at each step. At 0.2
	 * each button appears, fades in and drops from y = -50 to 70n + 275. At 0.6 it squashes to 0.6
	 * vertical scale. At 0.9 it jumps up to 90n + 12 while its scale comes back. At 1.4 it settles
	 * at 65n + 82, with a duration of 0.4 - 0.05n, and gets its bobbing generator. At 1.8 the GUI
	 * is enabled. For n = 2 this gives 415, then 192, then 212, with a final move of 0.3.
	 */
	public void showMainPageInternal() {
		setPageNo(MAIN);
		float time = 0.6f;
		String[] active_buttons_new = new String[]{"but_play","but_profile","but_play_surv","but_scores","but_community","but_credits"};
		active_buttons = active_buttons_new;
		final int spacing_f = 65;
		final String[] active_buttons_f = active_buttons_new;
		for (int n = 0; n < active_buttons_f.length; n++) {
			// setPageNo shows five of these buttons; all six are hidden here so they appear
			// together in the first task.
			getElement(active_buttons_f[n]).setVisible(false);
		}
		setStarsVisibility(true);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				Hub.Sound.playSound(R.raw.menu_fly);
				for (int n = 0; n < active_buttons_f.length; n++) {
					getElement(active_buttons_f[n]).setVisible(true);
				}
				for (int n = 0; n < active_buttons_f.length; n++) {
							getElement(active_buttons_f[n]).setScale(1.0f, 1.0f);
							getElement(active_buttons_f[n]).setColor(0.0f, 0.0f, 0.0f, 0.0f);
							getElement(active_buttons_f[n]).setColor(1.0f, 0.0f, 0.0f, 0.0f, 0.9f, 2);
							getElement(active_buttons_f[n]).setPos(67, -50);
							getElement(active_buttons_f[n]).setPos(67, (spacing_f+5) * n + 75 + 200, 0.7f, 2);
				}
			}}, 0.2f);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				for (int n = 0; n < active_buttons_f.length; n++) {
							getElement(active_buttons_f[n]).setScale(1.0f, 0.6f, 0.3f, 3);
				}
			}}, time);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				for (int n = 0; n < active_buttons_f.length; n++) {
							getElement(active_buttons_f[n]).setPos(67, (spacing_f+25) * n + 75 + 7 - 70, 0.5f, 3);
							getElement(active_buttons_f[n]).setScale(1.0f, 1.0f, 0.3f, 2);
				}
			}}, time + 0.3f);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				for (int n = 0; n < active_buttons_f.length; n++) {
							getElement(active_buttons_f[n]).setPos(67, spacing_f * n + 75 + 7, 0.4f - 0.05f * n, 2);
							// The generator is found by field name through reflection, so
							// Generators must keep a public static field named posGen1 upward for
							// each button index; six buttons use posGen1 to posGen6.
							getElement(active_buttons_f[n]).setPosGen(Utils.getStaticClassPropertyValue(Generators.class, "posGen" + (n + 1)));
				}
			}}, time * 2.0f + 0.2f);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
					setAllGuiEnabled(true);
			}}, time * 2.0f + 0.6f);
	}
	

	/**
	 * Read by process to decide whether stars twinkle.
	 */
	private boolean mVisib = false;
	/**
	 * Current page; showMainPage, hideMainPage, openAfterResume and setPageNo depend on it.
	 */
	private SaveData mData = new SaveData();
	private static class SaveData implements Serializable {
		private static final long serialVersionUID = 1L;
		public int page = NONE;
	}
	
	/**
	 * Page ids are used for mData.page. The dialog ids that follow are compared only against
	 * msg.val1 of QUERY_RESULT, so EXIT_YES sharing the value 1 with MAIN does not clash; among
	 * themselves the dialog ids are all distinct.
	 */
	private static final int CREDITS = 4; 
	private static final int SCORES = 3; 
	private static final int PROFILE = 2; 
	private static final int MAIN = 1; 
	private static final int NONE = 0; 
	private static final int PLAY_YES = 5; 
	private static final int PLAY_NO = 6; 
	private static final int NEW_YES = 7; 
	private static final int NEW_NO = 8; 
	private static final int NEW_ALREADY_EXISTS_OK = 9; 
	private static final int USE_FIRST_SLOT_YES = 10; 
	private static final int USE_FIRST_SLOT_NO = 11; 
	private static final int EXIT_YES = 1;
	private static final int EXIT_NO = 2;
	private static final int DELETE_YES = 3;
	private static final int DELETE_NO = 4;
	private static final int NEW_YES_PLAY = 12;
	private static final int REPORT = 21;

	/**
	 * Sixteen small-star positions. Their count fixes where the big stars begin in process's
	 * positional lookup.
	 */
	private static final Point[] BLINK_COORDS = new Point[]{
		new Point(167, 14),
		new Point(123, 18),
		new Point(102, 37),
		new Point(216, 15),
		new Point(198, 14),
		new Point(199, 38),
		new Point(143, 16),
		new Point(53, 14),
		new Point(52, 34),
		new Point(74, 25),
		new Point(96, 23),
		new Point(125, 33),
		new Point(237, 19),
		new Point(220, 33),
		new Point(186, 25),
		new Point(169, 39),
	};
	
	/**
	 * Twenty-one big-star positions; a few have negative x and so sit partly past the left edge.
	 */
	private static final Point[] BLINK_COORDS_BIG = new Point[]{
		new Point(47, 428),
		new Point(21, 412),
		new Point(-1, 400),
		new Point(39, 410),
		new Point(99, 461),
		new Point(8, 444),
		new Point(-2, 453),
		new Point(19, 432),
		new Point(25, 458),
		new Point(112, 443),
		new Point(95, 429),
		new Point(64, 459),
		new Point(81, 454),
		new Point(65, 420),
		new Point(16, 338),
		new Point(-1, 323),
		new Point(0, 374),
		new Point(6, 410),
		new Point(12, 377),
		new Point(23, 354),
		new Point(27, 387),
	};

	/**
	 * posGen advances phase by 3 * iDt and writes a horizontal offset of 10 * sin(phase) into
	 * arr[0]. For example, iDt = 0.1 from phase 0 gives phase 0.3 and an offset of about 2.96.
	 * Each posGenK keeps its own phase and array, with starting phases about 0.17 apart, so the
	 * buttons sway slightly out of step. Each generator zeroes its array before the call, which
	 * leaves the vertical offset at 0. The same array is returned on every call, so callers must
	 * read it before the next call.
	 */
	public static class Generators {
		public static float posGen(float iDt, float posX, float posY, float phase, float[] arr) {
			phase += iDt * 3.0f;
			arr[0] = 10.0f * (float) Math.sin(phase);
			return phase;
		}
		private static float cur_val1 = 0.0f;
		private static float cur_val2 = 0.17f;
		private static float cur_val3 = 0.33f;
		private static float cur_val4 = 0.50f;
		private static float cur_val5 = 0.67f;
		private static float cur_val6 = 0.83f;
		private static float cur_val7 = 1.00f;
		private static float[] arr1 = new float[]{0.0f, 0.0f};
		private static float[] arr2 = new float[]{0.0f, 0.0f};
		private static float[] arr3 = new float[]{0.0f, 0.0f};
		private static float[] arr4 = new float[]{0.0f, 0.0f};
		private static float[] arr5 = new float[]{0.0f, 0.0f};
		private static float[] arr6 = new float[]{0.0f, 0.0f};
		private static float[] arr7 = new float[]{0.0f, 0.0f};
		public static GraphicElement.CallBack2Param posGen1 = new GraphicElement.CallBack2Param() {
			@Override
			public float[] generate(float iDt, float posX, float posY) {
				arr1[0] = 0.0f;
				arr1[1] = 0.0f;
				cur_val1 = posGen(iDt, posX, posY, cur_val1, arr1);
				return arr1;
			}
		};
		public static GraphicElement.CallBack2Param posGen2 = new GraphicElement.CallBack2Param() {
			@Override
			public float[] generate(float iDt, float posX, float posY) {
				arr2[0] = 0.0f;
				arr2[1] = 0.0f;
				cur_val2 = posGen(iDt, posX, posY, cur_val2, arr2);
				return arr2;
			}
		};
		public static GraphicElement.CallBack2Param posGen3 = new GraphicElement.CallBack2Param() {
			@Override
			public float[] generate(float iDt, float posX, float posY) {
				arr3[0] = 0.0f;
				arr3[1] = 0.0f;
				cur_val3 = posGen(iDt, posX, posY, cur_val3, arr3);
				return arr3;
			}
		};
		public static GraphicElement.CallBack2Param posGen4 = new GraphicElement.CallBack2Param() {
			@Override
			public float[] generate(float iDt, float posX, float posY) {
				arr4[0] = 0.0f;
				arr4[1] = 0.0f;
				cur_val4 = posGen(iDt, posX, posY, cur_val4, arr4);
				return arr4;
			}
		};
		public static GraphicElement.CallBack2Param posGen5 = new GraphicElement.CallBack2Param() {
			@Override
			public float[] generate(float iDt, float posX, float posY) {
				arr5[0] = 0.0f;
				arr5[1] = 0.0f;
				cur_val5 = posGen(iDt, posX, posY, cur_val5, arr5);
				return arr5;
			}
		};
		public static GraphicElement.CallBack2Param posGen6 = new GraphicElement.CallBack2Param() {
			@Override
			public float[] generate(float iDt, float posX, float posY) {
				arr6[0] = 0.0f;
				arr6[1] = 0.0f;
				cur_val6 = posGen(iDt, posX, posY, cur_val6, arr6);
				return arr6;
			}
		};
		public static GraphicElement.CallBack2Param posGen7 = new GraphicElement.CallBack2Param() {
			@Override
			public float[] generate(float iDt, float posX, float posY) {
				arr7[0] = 0.0f;
				arr7[1] = 0.0f;
				cur_val7 = posGen(iDt, posX, posY, cur_val7, arr7);
				return arr7;
			}
		};
	}
	
	/**
	 * Throttles via doSleepFps(35). While draw_vscr is set, the screen is cleared to black and
	 * elements are drawn into the bitmap through canv, but only when redraw_content is true; the
	 * bitmap sprite is then drawn with its own rotation and scale. During a transition
	 * redraw_content is false, so the frozen snapshot spins instead of the live page. mScreen is
	 * skipped in the element loop so the bitmap is never drawn into itself.
	 */
	@Override
	public void draw(Canvas canvas) {
		Utils.doSleepFps(35);
		Canvas c = canvas;
		if (draw_vscr) {
			canvas.drawRGB(0, 0, 0);
			canv.setBitmap(mScreen.getBitmap());
			c = canv;
		}
		if (redraw_content || !draw_vscr)
		for (int n = 0; n < getGraphicElementsArray().length; n++) {
			if (mGraphicElementsArray[n] != mScreen) mGraphicElementsArray[n].draw(c); 
		}
		if (draw_vscr)
			mScreen.draw(canvas);
	}

	/**
	 * One-based slot of the last row pressed. It is set when a dialog opens and read when that
	 * dialog's result arrives.
	 */
	private int num_profile = 0;
	
	/**
	 * Maps '1' to '7' to their values and anything else to 0. Callers pass the character right
	 * after a fixed prefix: "but_del" is 7 characters long, "text_field" 10 and "empty_field" 11,
	 * so only single-digit slots decode.
	 */
	private int decodeNumChar(char c) {
		return c == '1' ? 1 :
			c == '2' ? 2 :
			c == '3' ? 3 :
			c == '4' ? 4 :
			c == '5' ? 5 :
			c == '6' ? 6 :
			c == '7' ? 7 : 0;
	}
	
	/**
	 * Packs a 44-byte buffer in order. First come the imei characters at one four-bit value per
	 * byte, in a field of 18 bytes. Next are the two scores, where intIntoByteArr returns the
	 * bytes it wrote to advance m, and then up to 10 bytes of the name. The packed bytes are
	 * encoded with a fresh key, the 4 key bytes are appended after them, and then a crc16 of
	 * everything so far. Each byte becomes two chars, hence the 88-char buffer. All fields
	 * together must fit in 44 bytes.
	 */
	private String buildGetString(String name, String imei, int camp_val, int surv_val) {
		byte[] byte_buf = new byte[44];
		char[] char_buf = new char[44*2];
		int m = 0;
		byte[] key_buf = new byte[4];
		for (int i = 0; i < imei.length(); i++) {
			byte_buf[m + i] = Utils.charToFourBits(imei.charAt(i));
		}
		m += 9*2;
		m += Utils.intIntoByteArr(camp_val, byte_buf, m);
		m += Utils.intIntoByteArr(surv_val, byte_buf, m);
		byte[] data = name.getBytes();
		int len = Math.min(10, data.length);
		for (int i = 0; i < len; i++) {
			byte_buf[m + i] = data[i];
		}
		m += 10;
		Utils.genNewKey(key_buf);
		Utils.encodeByteArray(byte_buf, key_buf, m);
		for (int i = 0; i < 4; i++) {
			byte_buf[m + i] = key_buf[i];
		}
		m += 4;
		int crc = Utils.crc16(byte_buf, m);
		m += Utils.intIntoByteArr(crc, byte_buf, m);
		Utils.bytesToChars(byte_buf, char_buf, m);
		return new String(char_buf);
	}
	
	@Override
	public boolean handle(GameProcessor.ControlMessage msg) {
				// Each press plays the click sound. The checks are separate ifs, but each tests a
				// different name, so one press triggers a single action.
				if (msg.message == GameProcessor.BUTTON_UP) {
					Hub.Sound.playSound(R.raw.menu_btn);
					// Opens a web page through an ACTION_VIEW intent; any failure, such as no
					// activity able to handle it, is ignored.
					if (checkElementName(msg.val0, "but_credits")) {
						try {
						    Intent i = new Intent(Intent.ACTION_VIEW);
						    Uri u = Uri.parse("http://studio.example/index_ad.php");
							i.setData(u);
							Hub.MainContext.startActivity(i);
						} catch (Exception e) {}
					}
					// Resumes only when a real profile is current (not the survival one), both its
					// .dat and .sav files exist, and the last start succeeded. Otherwise a named
					// profile that is not finished (crystals < 8 or level < 31) is started fresh.
					// For example, crystals 8 with level 31 counts as finished, so the current
					// profile is cleared and the profile page opens.
					if (checkElementName(msg.val0, "but_play")) {
						if (Hub.Game.getMainData().currentProfile.length() > 0
								&&
							!Hub.Game.getMainData().currentProfile.equals("__SURVIVER__")
								&&
							Hub.Game.isFileExistDual(Hub.Game.getMainData().currentProfile + ".dat")
								&&
							Hub.Game.isFileExistDual(Hub.Game.getMainData().currentProfile + ".sav")
								&&
							Hub.Levels.wasSuccessfulStart()
							) {
							Hub.Levels.initCheck();
							Hub.Game.resumePlay();
						} else {
							boolean ok = false;
							if (Hub.Game.getMainData().currentProfile.length() > 0
									&&
								!Hub.Game.getMainData().currentProfile.equals("__SURVIVER__")) {
								MainGame.SaveDataProfile oProfileData = new MainGame.SaveDataProfile();
								if (Hub.Game.inspectProfileData(Hub.Game.getMainData().currentProfile, oProfileData)) {
									if (oProfileData.crystals < 8 || oProfileData.level < 31) {
										ok = true;
										Hub.Game.playCurProfile();
									}
								}
								if (!ok) { 
									Hub.Game.getMainData().currentProfile = "";
								}
							}
							if (!ok) 
							showProfilesPage();
						}
					}
					// Resumes survival when both of its files exist and the last start succeeded;
					// otherwise a new survival run begins.
					if (checkElementName(msg.val0, "but_play_surv")) {
						if (Hub.Game.isFileExistDual("__SURVIVER__.dat")
								&&
							Hub.Game.isFileExistDual("__SURVIVER__.sav")
								&&
							Hub.Levels.wasSuccessfulStart()
							) {
							Hub.Levels.initCheck();
							Hub.Game.resumePlaySurvival();
						} else {
							Hub.Game.playSurvival();
						}
					}
					if (checkElementName(msg.val0, "but_profile")) {
						showProfilesPage();
					}
					// Uses the saved name, falling back to Hub.MaxName. With a name, a text dialog
					// tagged REPORT asks which name to post; without one, the scores web page
					// opens instead.
					if (checkElementName(msg.val0, "but_community")) {
						Hub.Game.initStatisticsVals();
						String name = Hub.Game.loadName();
						if (name.length() == 0) name = Hub.MaxName;
						if (name.length() > 0) {
							Utils.launchQueryTextBox("Choose the name to post your score \n(campaign: " + Hub.MaxCampScore + ", survival: " + Hub.MaxSurvScore + ")", name, REPORT, NEW_NO);
						} else {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								Uri u = Uri.parse("http://studio.example/jewellust_scores.php");
								intent.setData(u);
								Hub.MainContext.startActivity(intent);
							} catch (Exception e) {
							}
						}
					}
					if (checkElementName(msg.val0, "but_scores")) {
						showScoresPage();
					}
					if (checkElementName(msg.val0, "but_main_menu")) {
						showMainPage();
					}
					// All three row kinds record the slot, disable the GUI and open a dialog; the
					// QUERY_RESULT branch below acts on the answer.
					if (checkElementNameStartsWith(msg.val0, "but_del")) {
						num_profile = decodeNumChar(getElement(msg.val0).getName().charAt(7));
						setAllGuiEnabled(false);
						Utils.launchQueryBox("Delete profile?", DELETE_YES, DELETE_NO);
					}
					if (checkElementNameStartsWith(msg.val0, "text_field")) {
						num_profile = decodeNumChar(getElement(msg.val0).getName().charAt(10));
						setAllGuiEnabled(false);
						Utils.launchQueryBox("Play with this profile?", PLAY_YES, PLAY_NO);
					}
					if (checkElementNameStartsWith(msg.val0, "empty_field")) {
						num_profile = decodeNumChar(getElement(msg.val0).getName().charAt(11));
						setAllGuiEnabled(false);
						Utils.launchQueryTextBox("Enter profile name", "Player", NEW_YES, NEW_NO);
					}
					if (checkElementName(msg.val0, "but_camp")) {
						initScoresMenu(true);
					}
					if (checkElementName(msg.val0, "but_surv")) {
						initScoresMenu(false);
					}
				}
				// Most branches re-enable the GUI that was disabled when the dialog opened.
				if (msg.message == GameProcessor.QUERY_RESULT) {
					Hub.ResetTimer();
					// An empty answer posts nothing. Otherwise the name is saved and the
					// submission page is opened, with the name URL-encoded and the packed score
					// string attached.
					if (msg.val1 == REPORT) {
						setAllGuiEnabled(true);
						String v = Hub.Processor.getThread().getLastQueryValue();
						if (v.length() > 0) {
							String sent = buildGetString(v, Hub.Imei, Hub.MaxCampScore, Hub.MaxSurvScore);
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								Hub.Game.saveName(v);
								Uri u = Uri.parse("http://studio.example/scoresubmit.php" + "?n=" + Uri.encode(v) +"&v="+sent);
								intent.setData(u);
								Hub.MainContext.startActivity(intent);
								} catch (Exception e) {
							}
						}
					}	
					if (msg.val1 == EXIT_YES) {
						Utils.asyncExitGame();
					};
					if (msg.val1 == EXIT_NO) {
						setAllGuiEnabled(true);
					};
					if (msg.val1 == DELETE_YES) {
						setAllGuiEnabled(true);
						deleteProfile(num_profile - 1);
					};
					if (msg.val1 == DELETE_NO) {
						setAllGuiEnabled(true);
					};
					// Starts the chosen profile, then repaints every row black and the chosen one
					// red.
					if (msg.val1 == PLAY_YES) {
						setAllGuiEnabled(true);
						playProfile(num_profile - 1);
						for (int i = 1; i <= 7; i++) {
							((GuiButton)getElement("text_field" + i)).setTypeColor( Color.rgb(0, 0, 0));
						}
						if (getElement("text_field" + num_profile) != null)
							((GuiButton)getElement("text_field" + num_profile)).setTypeColor( Color.rgb(178, 1, 1));
					};
					if (msg.val1 == PLAY_NO) {
						setAllGuiEnabled(true);
					};
					if (msg.val1 == NEW_ALREADY_EXISTS_OK) {
						setAllGuiEnabled(true);
					};
					if (msg.val1 == USE_FIRST_SLOT_YES) {
						playProfile(0);
					};
					// NEW_YES_PLAY starts the new profile at once, while NEW_YES makes it current
					// and redraws the list. In both, addProfile disables the GUI again if creation
					// fails.
					if (msg.val1 == NEW_YES_PLAY) {
						setAllGuiEnabled(true);
						if (addProfile(num_profile - 1, Hub.Processor.getThread().getLastQueryValue())) {
							playProfile(num_profile - 1);
						};
					};
					if (msg.val1 == NEW_YES) {
						setAllGuiEnabled(true);
						if (addProfile(num_profile - 1, Hub.Processor.getThread().getLastQueryValue())) {
							Hub.Game.getMainData().currentProfile = Hub.Processor.getThread().getLastQueryValue();
							initProfileMenu();
						};
					};
					if (msg.val1 == NEW_NO) {
						setAllGuiEnabled(true);
					};
					if (msg.val1 == USE_FIRST_SLOT_NO) {
						setAllGuiEnabled(true);
					};
				}
				// Debug keys, active only when Hub.DebugKeysAvailable is set. Keys 1 and 2 move
				// the level within 0 to 31, and 3 and 4 move crystals within 0 to 9. Key 6
				// subtracts 1000 from the score, clamped at 0, and key 5 adds 1000. The profile is
				// saved only when one of these changed it.
				if (Hub.DebugKeysAvailable)
				if (msg.message == GameProcessor.KEY_DOWN) {
					boolean changed = false;
					if (msg.val1 == KeyEvent.KEYCODE_1 && Hub.Game.getProfileData().level < 31) {
						Hub.Game.getProfileData().level++;
						changed = true;
					}
					if (msg.val1 == KeyEvent.KEYCODE_2 && Hub.Game.getProfileData().level > 0) {
						Hub.Game.getProfileData().level--;
						changed = true;
					}
					if (msg.val1 == KeyEvent.KEYCODE_3 && Hub.Game.getProfileData().crystals < 9) {
						Hub.Game.getProfileData().crystals++;
						changed = true;
					}
					if (msg.val1 == KeyEvent.KEYCODE_4 && Hub.Game.getProfileData().crystals > 0) {
						Hub.Game.getProfileData().crystals--;
						changed = true;
					}
					if (msg.val1 == KeyEvent.KEYCODE_6 && Hub.Game.getProfileData().score > 0) {
						Hub.Game.getProfileData().score -= 1000;
						if (Hub.Game.getProfileData().score < 0)
								Hub.Game.getProfileData().score = 0;
						changed = true;
					}
					if (msg.val1 == KeyEvent.KEYCODE_5 && Hub.Game.getProfileData().crystals > 0) {
						Hub.Game.getProfileData().score += 1000;
						changed = true;
					}
					if (changed)
					Hub.Game.saveCurrentProfile(false);
				}
		return false;
	}
	
	@Override
	public void loadData(Object loadStream) {
	}
	
	/**
	 * Total time accumulated while stars are shown; it drives the sine phase of every star.
	 */
	private float last_time = 0.0f;
	@Override
	public void process(float timeQuant) {
		if (mVisib) {
			last_time += timeQuant;
			for (int i = 0; i < BLINK_COORDS.length; i++) {
				float speed = 1.8f + 0.03f * (((i % 100) * 13) % 100);
				float alpha = (float) Math.sin(speed * (last_time + i));
				// Blink sprites are fetched by list position, not by name. This relies on the
				// small blinks occupying positions 2 to 17 and the big ones following from 18, so
				// any element added before them shifts every lookup. The per-star speed is 1.8 +
				// 0.03 * ((i * 13) % 100). For example, i = 3 gives 2.97 and i = 8 gives 1.92, so
				// neighbouring stars twinkle out of step.
				getElement(i + 2).setVisible(alpha > 0.0f);
				if (alpha > 0.0f) getElement(i + 2).setColor(alpha, 1.0f, 1.0f, 1.0f);
			}
			// Big stars use the same formula, indexed from their own 0, so big star i pulses in
			// step with small star i.
			for (int i = 0; i < BLINK_COORDS_BIG.length; i++) {
				float speed = 1.8f + 0.03f * (((i % 100) * 13) % 100);
				float alpha = (float) Math.sin(speed * (last_time + i));
				getElement(i + 2 + BLINK_COORDS.length).setVisible(alpha > 0.0f);
				if (alpha > 0.0f) getElement(i + 2 + BLINK_COORDS.length).setColor(alpha, 1.0f, 1.0f, 1.0f);
			}
		}
	}

	@Override
	public void saveData(ObjectOutputStream saveStream) {
	}
	
	/**
	 * Restores the page held in mData: setPageNo applies its visibility first, then the matching
	 * init runs. On MAIN, setPageNo has already recorded MAIN, so showMainPage rebuilds the
	 * buttons directly with no transition. On NONE, the buttons are built after 1.0.
	 */
	public void openAfterResume() {
		setPageNo(mData.page);
		if (mData.page == NONE) showMainPage();
		if (mData.page == PROFILE) {
			initProfileMenu();
		}
		if (mData.page == SCORES) {
			initScoresMenu(true);
		}
		if (mData.page == CREDITS) {
			initCreditsMenu();
		}
		if (mData.page == MAIN) {
			showMainPage();
		}
	}

	private Sprite mScreen = null;
	/**
	 * Records the page, hides every element, then shows the background, the page's elements and
	 * the bitmap sprite. On the profile page all three elements per slot are shown, and
	 * initProfileItems later hides the ones a slot does not use.
	 */
	private void setPageNo(int val) {
		mData.page = val;
		setVisibleAllElements(false);
		getElement("main").setVisible(true);
		switch (mData.page) {
			case MAIN:
				getElement("but_play").setVisible(true);
				getElement("but_profile").setVisible(true);
				getElement("but_scores").setVisible(true);
				getElement("but_credits").setVisible(true);
				getElement("but_community").setVisible(true);
				break;
			case PROFILE:
				getElement("main_small").setVisible(true);
				getElement("profile").setVisible(true);
				for (int i = 1; i <= 7; i++) {
					getElement("but_del" + i).setVisible(true);
					getElement("empty_field" + i).setVisible(true);
					getElement("text_field" + i).setVisible(true);
				}
				getElement("but_main_menu").setVisible(true);
				break;
			case SCORES:
				getElement("main_small").setVisible(true);
				for (int i = 1; i <= 7; i++) {
					getElement("score_name" + i).setVisible(true);
					getElement("score_value" + i).setVisible(true);
				}
				getElement("but_main_menu").setVisible(true);
				break;
			case CREDITS:
				getElement("main_small").setVisible(true);
				getElement("credits").setVisible(true);
				getElement("text_credits").setVisible(true);
				getElement("but_main_menu").setVisible(true);
				break;
		}
		getElement("screen_bmp").setVisible(true);
	}
	
	/**
	 * draw_vscr routes drawing through the bitmap sprite; redraw_content decides whether elements
	 * are re-rendered into it each frame.
	 */
	private boolean draw_vscr = false;
	private boolean redraw_content = true;

	/**
	 * Reused each frame and rebound to the bitmap inside draw.
	 */
	private Canvas canv = new Canvas();

	/**
	 * Changes only the stored page, with no change to visibility.
	 */
	public void resetPageNo() {
		mData.page = MAIN;
	}

	/**
	 * Schedules three steps. At start_time, draw_vscr is still false, so draw renders the current
	 * page straight into the bitmap; drawing then switches to the frozen bitmap, which spins 720
	 * degrees and shrinks to 0 over 0.5. At start_time + 0.6, after the shrink, the new page is
	 * applied and its init runs. The new page is snapshotted in its starting positions and grows
	 * back with the rotation unwinding over 0.5. At start_time + 1.0, live drawing resumes. For
	 * example, start_time 1.0 means a shrink at 1.0, a swap at 1.6 and live drawing from 2.0.
	 */
	public void changeToMode(final int new_page, final Runnable pageInit, float start_time) {
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				getElement("screen_bmp").getBitmap().eraseColor(0);
				draw(new Canvas(getElement("screen_bmp").getBitmap()));
				draw_vscr = true;
				redraw_content = false;
				getElement("screen_bmp").setRot(0.0f);
				getElement("screen_bmp").setRot(720.0f, 0.5f);
				getElement("screen_bmp").setScale(1.0f, 1.0f);
				getElement("screen_bmp").setScale(0.0f, 0.0f, 0.5f);
						}}, start_time);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				setPageNo(new_page);
				if (pageInit != null)
				pageInit.run();
				draw_vscr = false;
				redraw_content = true;
				getElement("screen_bmp").getBitmap().eraseColor(0);
				draw(new Canvas(getElement("screen_bmp").getBitmap()));
				redraw_content = false;
				draw_vscr = true;
				getElement("screen_bmp").setScale(1.0f, 1.0f, 0.5f);
				getElement("screen_bmp").setRot(0.0f, 0.5f);
						}}, 0.6f + start_time);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				redraw_content = true;
				draw_vscr = false;
						}}, 0.6f + 0.4f + start_time);
	}

	/**
	 * Entering the level restores whichever page mData holds.
	 */
	@Override
	public void init() {
		openAfterResume();
	}

	/**
	 * Drops the screen sprite reference after the base level has finished its own cleanup.
	 */
	@Override
	public void done() {
		super.done();
		mScreen = null;
	}

}
