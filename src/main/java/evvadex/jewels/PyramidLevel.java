/*
 * Shows the pyramid map between game levels: the profile level picks which of nine pyramid scenes
 * to load and which door the player walks to next. load chooses the element names for that scene,
 * and init then plays the pyramid sound and runs openAfterResume. openAfterResume hides the doors
 * already passed, recolours the current one, moves the player sprite from a start point to that
 * door and schedules Hub.Game.proceedWithPyramid once the walk has had time to finish. init looks
 * elements up by the names load passed on, so the two lists must match.
 */
package evvadex.jewels;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;
import evvadex.engine.R;

import android.graphics.Canvas;
import android.graphics.Point;

import java.io.ObjectOutputStream;

import org.xmlpull.v1.XmlPullParserException;

public class PyramidLevel extends BaseGameLevel {

	/**
	 * Door count per pyramid, indexed by pyramid number minus one; it bounds the door-hiding loops
	 * in openAfterResume.
	 */
	private static final int[] DOOR_NUMS = new int[] {2, 3, 3, 4, 3, 3, 3, 1, 8}; 
	/**
	 * One row per pyramid, each holding a start and an end point for every door: door d uses
	 * indices (d-1)*2 and (d-1)*2+1, so row lengths are twice the DOOR_NUMS entry (4 points for 2
	 * doors, 16 for 8).
	 */
	private static final Point[][] PLAYER_POS = new Point[][] { 
		{	new Point(48, 353),
			new Point(48, 220), new Point(115, 220),
			new Point(115, 82)							},				

		{	new Point(48, 353),
			new Point(48, 228), new Point(48, 228), new Point(184, 228), new Point(184, 228),
			new Point(184, 46)							},	
		
		{	new Point(48, 353),
			new Point(48, 228), new Point(48, 228), new Point(184, 228), new Point(184, 228),
			new Point(184, 46)							},	

		{	new Point(48, 353),
			new Point(48, 228), new Point(48, 228), new Point(207, 228), new Point(207, 228), new Point(207, 58), new Point(207, 56),
			new Point(89, 56)							},		
		
		{	new Point(48, 353),
			new Point(48, 228), new Point(48, 228), new Point(184, 228), new Point(184, 228),
			new Point(184, 46)							},	

		{	new Point(48, 353),
			new Point(48, 228), new Point(48, 228), new Point(184, 228), new Point(184, 228),
			new Point(184, 46)							},	
		
		{	new Point(48, 353),
			new Point(48, 228), new Point(48, 228), new Point(184, 228), new Point(184, 228),
			new Point(184, 46), new Point(184, 46),
			new Point(134, 46) 							},	
			
		{	new Point(138, 423),
			new Point(138, 93)							},
			
		{   new Point(208, 398),
			new Point(35, 398), new Point(35, 398), new Point(35, 305), new Point(35, 305),
			new Point(134, 305), new Point(134, 305), new Point(235, 305), new Point(235, 305),
			new Point(235, 161), new Point(235, 161), new Point(35, 161), new Point(35, 161),
			new Point(35, 54)  , new Point(35, 54)  , new Point(220, 54)
		}
	};
	
	/**
	 * Fixed screen positions for the eight doors of pyramid 9, applied in openAfterResume in place
	 * of any layout from the loaded file.
	 */
	private static final Point[] DOOR9_POS = new Point[] {
		new Point(149, 407),
		new Point(37, 362),
		new Point(96, 325),
		new Point(204, 322),
		new Point(246, 220),
		new Point(201, 168),
		new Point(39, 131),
		new Point(170, 61)
		
	};
	
	@Override
	public void draw(Canvas canvas) {
		drawAll(canvas);
	}

	@Override
	public void process(float timeQuant) {

	}

	@Override
	public boolean handle(GameProcessor.ControlMessage msg) {
		return false;
	}

	@Override
	public void load(String file_name) throws XmlPullParserException {
		// Left null when getPyrNum gives 0 (profile level 1 or below), so nothing is loaded for
		// that case.
		String [] arr = null;


		switch (getPyrNum()) {
			case 1 : {
				arr = new String[] {"entrance", "2rooms", "r1d1", "r1d2", "player"};
				break;
			}	
			case 2 : {
				arr = new String[] {"entrance", "3rooms_p6", "pyr_ic5", "p2_mkr", "r2d1", "r2d2", "r2d3", "player"};
				break;
			}
			case 3 : {
				arr = new String[] {"entrance", "3rooms_p6", "pyr_ic5", "p3_mkr", "r3d1", "r3d2", "r3d3", "player"};
				break;
			}
			case 4 : {
				arr = new String[] {"entrance", "3rooms_p6", "4rooms_p4", "r4d1", "r4d2", "r4d3", "r4d4", "player"};
				break;
			}
			case 5 : {
				arr = new String[] {"entrance", "3rooms_p6", "pyr_ic5", "p5_mkr", "r5d1", "r5d2", "r5d3", "player"};
				break;
			}	
			case 6 : {
				arr = new String[] {"entrance", "3rooms_p6", "pyr_ic5", "r6d1", "r6d2", "r6d3", "player"};
				break;
			}
			case 7 : {
				arr = new String[] {"entrance", "3rooms_p6", "pyr_ic5", "p7_mkr", "r7d1", "r7d2", "r7d3", "r7cristal", "r7stairway", "player"};
				break;
			}
			case 8 : {
				arr = new String[] {"room8", "r8d1", "player"};
				break;
			}	
			case 9 : {
				arr = new String[] {"room9", "r9d1", "r9d2", "r9d3", "r9d4", "r9d5", "r9d6", "r9d7", "r9d8", "player"};
				break;
			}	
		}
		
		
		if (arr != null) {
			load(file_name, arr);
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
		// Element lookups below depend on load having already created the named elements.
		Hub.Sound.playSound(R.raw.otb_pyr);
		openAfterResume();
	}

	@Override
	public void afterContLoad() {
	}

	private int getDoorNum() {
		// Converted to the number of levels already finished, so profile level 11 gives 10 here.
		int level = Hub.Game.getProfileData().level - 1;
		
		int door_no = 0; 
	
		// Past level 22 every level is one door of pyramid 9, so level 25 gives door 3; below that
		// the switch numbers doors within each pyramid, and level 0 or any unlisted value leaves
		// door 0.
		if (level > 22) {
			door_no = level - 22;
		} else {
			switch (level) {
				case 1:
				case 3:
				case 6:
				case 9:
				case 13:
				case 16:
				case 19:
				case 22: {door_no = 1; break;}
				case 2:
				case 4:
				case 7:
				case 10:
				case 14:
				case 17:
				case 20: {door_no = 2; break;}
				case 5:
				case 8:
				case 11:
				case 15:
				case 18: {door_no = 3; break;}
				case 12: {door_no = 4; break;}
				// Level 21 is the last door of pyramid 7; with all six crystals it stops at door
				// 3, otherwise it uses a fourth door that has no element of its own.
				case 21: {
					if (Hub.Game.getProfileData().crystals == 6) {
						door_no = 3;
					} else {
						door_no = 4;
					}
					break;
				}
			}	
		}
		return door_no;
	}
	
	private int getPyrNum() {
		int pyr = 0;

		// Same zero-based level as getDoorNum, so level 10 here means pyramid 4 and, from
		// getDoorNum, door 2.
		int level = Hub.Game.getProfileData().level - 1;
		if (level  >= 1 && level <= 2) {
			pyr = 1;
		}
		if (level  >= 3 && level <= 5) {
			pyr = 2;
		}	
		if (level  >= 6 && level <= 8) {
			pyr = 3;
		}	
		if (level  >= 9 && level <= 12) {
			pyr = 4;
		}
		if (level  >= 13 && level <= 15) {
			pyr = 5;
		}	
		if (level  >= 16 && level <= 18) {
			pyr = 6;
		}	
		if (level  >= 19 && level <= 21) {
			pyr = 7;
		}
		if (level == 22) {
			pyr = 8;
		}	
		if (level > 22) {
			pyr = 9;
		}	
		
		return pyr;
	}
	
	private void openAfterResume() {
		int pyr = getPyrNum();
		int door_no = getDoorNum();

		// Pyramid 9 takes its own path because its doors are repositioned from DOOR9_POS before
		// the player moves.
		if (pyr >= 9) {
			for (int i = 1; i <= DOOR_NUMS[pyr - 1]; i++) {
				if (i < door_no) {
					// Doors below the current one stay hidden, while every door, hidden or not, is
					// still moved to its DOOR9_POS slot.
					getElement("r" + pyr + "d" + i).setVisible(false);
				}
				getElement("r" + pyr + "d" + i).setPos(DOOR9_POS[i - 1].x, DOOR9_POS[i - 1].y);
			}
			getElement("r" + pyr + "d" + door_no).setColor(0, 1.0f, 1.0f, 1, 0.9f);
		
			// Door 3, for example, uses points 4 and 5 of the pyramid's row as the walk's start
			// and end.
			Point pt1 = PLAYER_POS[pyr - 1][(door_no - 1) * 2];
			Point pt2 = PLAYER_POS[pyr - 1][(door_no - 1) * 2 + 1];

			if (getElement("player") != null)
			{
				getElement("player").setPos(pt1.x, pt1.y);
			}
			// tm is passed to the timed setPos and also delays the follow-up call, so
			// proceedWithPyramid runs one unit after the walk's time (4 for a value of 3).
			float tm = 3;
			if (pyr == 8) tm = 6;

			getElement("player").setPos(pt2.x, pt2.y, tm, 2);
			Hub.CallManager.addInlineTask(this, new Runnable() {
				public void run() {
					Hub.Game.proceedWithPyramid();
				};
			}, 1f + tm);
			return;
		}
		
		// Doors 1 to 4 cover pyramids 1 to 8; door 0 falls through to the else branch below.
		if (door_no > 0 && door_no <= 4) {
			for (int i = 1; i <= DOOR_NUMS[pyr - 1]; i++) {
				if (i < door_no) {
					getElement("r" + pyr + "d" + i).setVisible(false);
				}	
			}
			
			// Door 4 only gets the highlight in pyramid 4, since the fourth door of pyramid 7 has
			// no r7d4 element to recolour.
			if (door_no < 4 || pyr == 4) getElement("r" + pyr + "d" + door_no).setColor(0, 1.0f, 1.0f, 1, 0.9f);
			
			
			
			// With six crystals the crystal is shown in place of the stairway, matching getDoorNum
			// ending pyramid 7 at door 3.
			if (pyr == 7) {
				
				if (Hub.Game.getProfileData().crystals == 6) {
					getElement("r7cristal").setVisible(true);
					getElement("r7stairway").setVisible(false);
				} else {
					getElement("r7cristal").setVisible(false);
					getElement("r7stairway").setVisible(true);
				}
			}
		
			// Worked case: profile level 11 gives pyramid 4 and door 2, so the player walks from
			// (48, 228) to (207, 228).
			Point pt1 = PLAYER_POS[pyr - 1][(door_no - 1) * 2];
			Point pt2 = PLAYER_POS[pyr - 1][(door_no - 1) * 2 + 1];
			
			if (getElement("player") != null)
			{
				getElement("player").setPos(pt1.x, pt1.y);
			}
			
			// Pyramid 8 has a single long walk, so it gets twice the time of the others.
			float tm = 3;
			if (pyr == 8) tm = 6;

			if (getElement("player") != null)
				getElement("player").setPos(pt2.x, pt2.y, tm, 2);
			Hub.CallManager.addInlineTask(this, new Runnable() {
				public void run() {
					Hub.Game.proceedWithPyramid();
				};
			}, 1f + tm);
		} else {
			
			// Door 0 can come with pyramid 0; clamping to 1 keeps the PLAYER_POS index at 0 or
			// above.
			if (pyr < 1) pyr = 1;
			
			Point pt1 = PLAYER_POS[pyr - 1][0];
			
			if (getElement("player") != null)
			{
				// With no door to reach, the player is only placed 5 pixels off the first start
				// point and the map moves on after a fixed delay of 2.
				getElement("player").setPos(pt1.x + 5, pt1.y + 5);
			}
			Hub.CallManager.addInlineTask(this, new Runnable() {
				public void run() {
					Hub.Game.proceedWithPyramid();
				};
			}, 2f);
		}
	}

}
