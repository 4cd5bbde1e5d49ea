/*
 * Shows the end screen of the game in three variants, chosen from the profile level and survival
 * mode. Before the last level it shows only twinkling sprites and an exit label; otherwise it adds
 * a final score, a panel and an animated high score table. load picks the image set, afterContLoad
 * builds the matching sprites and texts, init then either waits for a tap or starts the score
 * sequence, and process drives the twinkles each frame. In survival mode the table waits for a
 * name entered in a query box, whose result comes back through handle, and taps are blocked
 * through allow_exit until the last scheduled step sets it.
 */
package evvadex.jewels;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;
import evvadex.engine.GraphicElement;
import evvadex.engine.Sprite;
import evvadex.engine.Text;
import evvadex.engine.Utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.ObjectOutputStream;

import org.xmlpull.v1.XmlPullParserException;

public class FinalLevel extends BaseGameLevel
{		
	@Override
	public void afterContLoad()
	{
		// Same level and mode test as in load and process; these must agree so the blink count and
		// the loaded elements match.
		if(Hub.Game.getProfileData().level<=23 && !Hub.Game.getMainData().survMode)	
		{
			for(int i=0; i< BLINK_COORDS.length; ++i)
			{
				// All blinks share one name prefix and image; screen blending only lightens what
				// is under them, and process toggles their visibility later.
				Sprite sp = new Sprite("blink"+i,"img/final/blink01.png");
				sp.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
				sp.setPos(BLINK_COORDS[i].x, BLINK_COORDS[i].y);
				sp.setVisible(false);
				addElement(sp);				
			}
		}
		else 
		{
			if(Hub.Game.getMainData().survMode)
			{
				for(int i=0; i< BLINK_COORDS_BIG.length; ++i)
				{
					Sprite sp = new Sprite("blink"+i,"img/final/blink01.png");
					sp.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
					sp.setPos(BLINK_COORDS_BIG[i].x, BLINK_COORDS_BIG[i].y);
					sp.setVisible(false);
					addElement(sp);				
				}
			}
			else
			{			
				for(int i=0; i< BLINK_COORDS1.length; ++i)
				{
					Sprite sp = new Sprite("blink"+i,"img/final/blink01.png");
					sp.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
					sp.setPos(BLINK_COORDS1[i].x, BLINK_COORDS1[i].y);
					sp.setVisible(false);
					addElement(sp);				
				}
			}
			// The score display is built only in variants whose load also loads "panel", which the
			// z-order lines below rely on.
			Text txt = new Text("main_score", "0");
			txt.setFontFromAsset("fonts/DALEK.TTF");
			txt.setFontSize(30);
			addElement(txt);
			getElement("main_score").getPaint().setSubpixelText(true);
			getElement("main_score").getPaint().setAntiAlias(true);
			getElement("main_score").getPaint().setDither(true);
			getElement("main_score").getPaint().setTextAlign(Paint.Align.CENTER);
			getElement("main_score").setColor(0xff, 0xcb, 0xff, 0x40);			
			// A 2x2 bitmap scaled by 320 and 480 covers the whole screen as a dimming layer that
			// initScoresMenu fades in.
			Sprite shade = new Sprite("shade", 2, 2, Bitmap.Config.RGB_565);
			shade.getBitmap().eraseColor(0x00000000);
			shade.setScale(320, 480);		
			shade.setColor(0,0,0,0);
			shade.setVisible(false);
			addElement(shade);
			// The panel sits just under the score text, and the label above the shade so it stays
			// readable when the table dims the screen.
			getElement("panel").setZOrder(getElement("main_score").getZOrder()-0.5f);
			getElement("label").setZOrder(getElement("shade").getZOrder()+0.51f);
			getElement("label").setColor(0.7f, 0, 0, 0);
			// Eight rows are made: rows up to the table length hold stored scores and row 8 is
			// kept for inserting the current score, so a table must have at most eight entries,
			// since rows are looked up by these names.
			for(int i = 1; i<=8; ++i)
			{
				Text txt1 = new Text("score_value"+i, "empty");
				txt1.setFontFromAsset("fonts/POORICH.TTF");
				txt1.setFontSize(30);
				txt1.getPaint().setTextAlign(Paint.Align.CENTER);
				addElement(txt1);	
				Text txt2 = new Text("score_name"+i, "empty");
				txt2.setFontFromAsset("fonts/POORICH.TTF");
				txt2.setFontSize(30);
				addElement(txt2);
				getElement("score_name"+i).getPaint().setSubpixelText(true);
				getElement("score_name"+i).getPaint().setAntiAlias(true);
				getElement("score_name"+i).getPaint().setDither(true);								
				getElement("score_value"+i).getPaint().setSubpixelText(true);
				getElement("score_value"+i).getPaint().setAntiAlias(true);
				getElement("score_value"+i).getPaint().setDither(true);								
			}
		}			
	}

	@Override
	public void draw(Canvas canvas) 
	{
		drawAll(canvas);
	}

	@Override
	public boolean handle(GameProcessor.ControlMessage msg) 
	{
		// A tap is ignored until allow_exit is set, so the player can't leave mid-animation.
		if(allow_exit && msg.message==GameProcessor.TOUCH_DOWN)
		{
			// Level 23 outside survival is the mid-game ending and goes to the intermediate
			// screen; every other case leaves through the final path.
			if(Hub.Game.getProfileData().level==23 && !Hub.Game.getMainData().survMode)
				Hub.Game.proceedWithFinalIntermediate();
			else
				Hub.Game.proceedWithFinal();
			
		}
		// Result of the name query box: 7 = entered, 8 = cancelled
		if(msg.message == GameProcessor.QUERY_RESULT && ( msg.val1==7 || msg.val1==8))
		{
			// The GUI was disabled while the query box was open in openAfterResume.
			setAllGuiEnabled(true);
			if(msg.val1 == 7)
			{
				// Only a confirmed entry replaces the name; on cancel the current value, initially
				// "Player", goes into the table.
				LastSurvivalName = Hub.Processor.getThread().getLastQueryValue();
			}
			// Same deferred step as the career branch of openAfterResume: after a delay of 5 the
			// score and panel fade to alpha 0 and the table animation starts.
			Hub.CallManager.addInlineTask(this, new Runnable() {
				@Override
				public void run() {
					getElement("main_score").setColor(0, 0xff/255.0f, 0xfb/255.0f,0xd1/255.0f,1);
					getElement("panel").setColor(0, 0xff/255.0f, 0xfb/255.0f,0xd1/255.0f,1);
		            initScoresMenu();
				}
			},5);
						
		}		
		return false;
	}
	
	/**
	 * Blink positions for the pre-final screen; the order of each table fixes which element index
	 * process animates for each point.
	 */
	private static final Point BLINK_COORDS[]=
	{
			new Point(152, 419),
			new Point(116, 298),
			new Point(213, 338),
			new Point(281, 398),
			new Point(284, 328),
			new Point(262, 338),
			
			new Point(-2, 447),
			new Point(63, 453),
			new Point(0, 433),
			new Point(4, 415),			
			new Point(169, 444),
			new Point(200, 360),
			new Point(158, 294),
			
			new Point(54, 366),
			new Point(83, 371),
			new Point(90, 359),
			
			new Point(92, 429),
			new Point(45, 416),
			new Point(42, 421),
			new Point(24, 435),
			
			new Point(228, 430),
			new Point(259, 415),
			new Point(260, 387),
			
			new Point(152, 357),			
			new Point(221, 432),
			new Point(117, 329),
			new Point(118, 443),
			new Point(208, 418),
			new Point(156, 265),
			new Point(150, 345),
			new Point(177, 427),
			new Point(108, 376),
			new Point(198, 452),
			new Point(236, 405),
			new Point(209, 251),
			new Point(218, 243),
			new Point(179, 312),
			new Point(156, 287),
			new Point(125, 334),
			new Point(132, 373),
			new Point(152, 392),
			new Point(170, 399),
			new Point(202, 385),
			new Point(68, 407),
			new Point(63, 386),
			new Point(53, 434),
			new Point(84, 445),
			new Point(133, 412),
			
			new Point(123, 403),
			new Point(119, 343),
			new Point(152, 321),
			new Point(138, 286),
			new Point(178, 284),
			new Point(228, 301 ),
			new Point(236, 330),
			new Point(190, 340),
			new Point(122, 257),
			new Point(155, 374),
			new Point(181, 375),
			new Point(93, 400),
			new Point(271, 446),
			new Point(259, 316),
			new Point(138, 311),
			new Point(230, 378),
			new Point(185, 308),
			new Point(147, 450),

	};
	
	/**
	 * Blink positions for the career final screen.
	 */
	private static final Point BLINK_COORDS1[]=
	{
		new Point(201, 44), //1
		new Point(105, 153), //2
		new Point(163, 92), //3
		new Point(171, 131), //4	
		new Point(124, 81), //5
		new Point(83, 51), //6
		new Point(52, 166), //7
		new Point(63, 123), //8
};	
	
	/**
	 * Blink positions for the survival final screen.
	 */
	private static final Point BLINK_COORDS_BIG[]=
	{
			new Point(72, 399),
			new Point(23, 309),
			new Point(14, 306),
			new Point(33, 370),		
			new Point(11, 395),
			new Point(-2, 453),		
			new Point(19, 432),
			new Point(25, 458),
			new Point(128, 443),
			new Point(134, 444),
			new Point(139, 439),
			new Point(116, 434),
			new Point(129, 418),
			new Point(95, 429),
	
			new Point(90, 406),
			new Point(64, 459),
			new Point(81, 454),
			new Point(68, 434),
				
			new Point(44, 326 ),
			new Point(17, 332 ),
			new Point(-2, 330 ),
			new Point(0, 374 ),			
			new Point(6, 410 ),
			new Point(12, 377 ),
			new Point(23, 354 ),
			new Point(27, 387 ),
			new Point(46, 398 ),
			new Point(56, 370)
	};
	
	@Override
	public void init()
	{
		openAfterResume();
	}
	
	/**
	 * Resets the score elements and then either starts the table sequence (after the last level or
	 * in survival) or, on the mid-game ending, only enables exit after a delay of 1. Rows get
	 * scale 1 and full alpha again because initScoresMenu moves and fades them.
	 */
	private void openAfterResume()
	{
		if(Hub.Game.getProfileData().level>23 || Hub.Game.getMainData().survMode)
		{
			// v comes from the career table also in survival mode, so both tables are assumed to
			// have the same length.
			int v = Hub.Game.getMainData().scoresTable.length;
			
			for(int i = 1; i<=v; ++i)
			{
				getElement("score_name"+i).setVisible(false);
				getElement("score_value"+i).setVisible(false);
				getElement("score_name"+i).setScale(1,1);
				getElement("score_value"+i).setScale(1,1);
				getElement("score_name"+i).setColor(1,0xff/255.0f, 0xfb/255.0f,0xd1/255.0f);
				getElement("score_value"+i).setColor(1,0xff/255.0f, 0xfb/255.0f,0xd1/255.0f);
			}
			// Row 8 is the insertion row and gets a reddish tint to mark the new score.
			getElement("score_name8").setVisible(false);
			getElement("score_value8").setVisible(false);
			getElement("score_name8").setScale(1,1);
			getElement("score_value8").setScale(1,1);
			getElement("score_name8").setColor(1,1,0.4f,0.4f);
			getElement("score_value8").setColor(1,1,0.4f,0.4f);
			
			getElement("main_score").setColor(1,1.2610837f,1.0039216f,4);
			getElement("label").setVisible(false);
			allow_exit = false;
			
			if(Hub.Game.getMainData().survMode)
			{
				// The panel stays 87 to the left of and 84 above the score text in both layouts;
				// survival places the pair higher.
				getElement("main_score").setPos(160, 210);
				getElement("panel").setPos(73, 126);
			}
			else
			{
				getElement("main_score").setPos(160, 350);
				getElement("panel").setPos(73, 266);
			}
			if(Hub.Game.getMainData().survMode)
			{
				((Text)getElement("main_score")).setText(""+Hub.Game.getProfileData().score);
				// Input stays blocked until handle receives query result 7 (confirmed) or 8
				// (cancelled), which then schedules initScoresMenu.
				setAllGuiEnabled(false);
				Utils.launchQueryTextBox("Enter the name for local score table", "Player", 7, 8);
			}
			else
			{
				((Text)getElement("main_score")).setText(""+Hub.Game.getProfileData().score);
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						getElement("main_score").setColor(0, 0xff/255.0f, 0xfb/255.0f,0xd1/255.0f,1);
						getElement("panel").setColor(0, 0xff/255.0f, 0xfb/255.0f,0xd1/255.0f,1);
			            initScoresMenu();
					}
				},5);
			}			
			// The shade starts transparent and hidden; initScoresMenu fades it in.
			getElement("shade").setColor(0,0,0,0);
			getElement("shade").setVisible(false);
		}
		else
		{
			Hub.CallManager.addInlineTask(this, new Runnable() {
				@Override
				public void run() {
					allow_exit = true;	
					getElement("label").setVisible(true);
				}
			},1);
		
		}
	}
	
	/**
	 * Set to true only by scheduled tasks, so taps are ignored until the closing animation step
	 * has run.
	 */
	private boolean allow_exit = false;
	
	/**
	 * Fills rows 1..n from the active table (survival or career) at index i-1 and makes them
	 * visible; the loop length comes from the career table.
	 */
	public void initScoresItems()
	{
		for(int i = 1; i<=Hub.Game.getMainData().scoresTable.length; ++i)
		{
			getElement("score_name"+i).setVisible(true);
			getElement("score_value"+i).setVisible(true);
			if(Hub.Game.getMainData().survMode)
			{
				((Text)getElement("score_name"+i)).setText(Hub.Game.getMainData().scoresTableSurvival[i-1].name);
				((Text)getElement("score_value"+i)).setText(""+Hub.Game.getMainData().scoresTableSurvival[i-1].val);
			}
			else
			{
				((Text)getElement("score_name"+i)).setText(Hub.Game.getMainData().scoresTable[i-1].name);
				((Text)getElement("score_value"+i)).setText(""+Hub.Game.getMainData().scoresTable[i-1].val);				
			}
		}
	}
	
	/**
	 * Builds the table animation: rows slide in one by one, the current score is inserted if it
	 * beats an entry and is not already listed, and at the end the exit label appears. Row i lands
	 * at y = (i-1)*52+120, so row 1 is at 120 and row 7 at 432.
	 */
	public void initScoresMenu()
	{
		initScoresItems();		
				
		int v = Hub.Game.getMainData().scoresTable.length;
		//Animate scores table
		getElement("shade").setVisible(true);
		getElement("shade").setColor(0.4f,0,0,0,0.5f,2);
		for(int i = 1; i<=v; ++i)
		{
			// Rows start off screen on both sides; the tasks scheduled at delays 0.1, 0.2 and so
			// on move names to x 9 and values to x 271, giving a staggered slide-in.
			getElement("score_name"+i).setPos(-320, (i-1)*52+120);
			getElement("score_value"+i).setPos(360, (i-1)*52+120);
			// Copied into a final local because the anonymous Runnable can only capture
			// effectively final values, and i keeps changing.
			final int n = i;
			 Hub.CallManager.addInlineTask(this, new Runnable() {
				@Override
				public void run() {								
					getElement("score_name"+n).setPos(9, (n-1)*52+120, 0.5f, 3);
					getElement("score_value"+n).setPos(271, (n-1)*52+120, 0.5f,2);
				}
			 },i*0.1f);
		}
		// Delay before the exit label appears; it grows when an insertion animation has to finish
		// first.
		float ok_time = 1.2f;
		MainGame.SaveData.Score scores_arr[];
		String nm;
		if(Hub.Game.getMainData().survMode)
		{
			scores_arr = Hub.Game.getMainData().scoresTableSurvival;
			nm = LastSurvivalName;
		}
		else
		{
			scores_arr = Hub.Game.getMainData().scoresTable;
			nm = Hub.Game.getMainData().currentProfile;
		}
		
		// If this exact name and score are already in the table, the score counts as stored and is
		// not inserted again.
		boolean fnd = false;
		
		for(int i=0; i<scores_arr.length; ++i)
		{
			if(scores_arr[i].val == Hub.Game.getProfileData().score &&
				nm.equals(scores_arr[i].name)
					)
			{
				fnd = true;
			}
		}		
		
		int k = -1;
		
		if(!fnd)
		{
			// Scanning from the end keeps the lowest index whose value the score beats, so k is
			// the slot of the first beaten entry and -1 means no insertion. With values 900, 800,
			// 700 and a score of 850, k ends as 1.
			for(int i=scores_arr.length-1; i>=0; --i)
			{
				if(
						(Hub.Game.getProfileData().score>scores_arr[i].val)
				)
				{
					k = i;
				}			
			}
		}
		
		if(k!=-1)
		{
			getElement("score_name8").setVisible(true);
			getElement("score_value8").setVisible(true);
			((Text)getElement("score_name8")).setText(nm);
			((Text)getElement("score_value8")).setText(""+Hub.Game.getProfileData().score);
			// Row 8 starts off screen at slot k.
			getElement("score_name8").setPos(-320, k*52+120);
			getElement("score_value8").setPos(360, k*52+120);
			final int m = k;
			final int sz = scores_arr.length;
			ok_time+=0.5f;
			
			// At delay 1.7, row 8 slides into slot k and rows k+1..sz move down one slot, while
			// row sz lands below the table and fades to alpha 0. In the example above with seven
			// rows, rows 2..7 shift down and row 7 fades out at y 484.
			Hub.CallManager.addInlineTask(this, new Runnable() {
				@Override
				public void run() {								
					getElement("score_name8").setPos(9, m*52+120, 0.5f, 3);
					getElement("score_value8").setPos(271, m*52+120, 0.5f,2);
					for(int i=sz-1; i>=m; --i)
					{
						getElement("score_name"+(i+1)).setPos(9, (i+1)*52+120, 0.3f,3);
						getElement("score_value"+(i+1)).setPos(271, (i+1)*52+120, 0.3f,2);
					}
					getElement("score_name"+sz).setColor(0, 0xff/255.0f, 0xfb/255.0f,0xd1/255.0f,0.3f, 3);
					getElement("score_value"+sz).setColor(0, 0xff/255.0f, 0xfb/255.0f,0xd1/255.0f,0.3f, 2);
									
				}
			},ok_time);
			
			// Leaves 0.7 for the slide and fade, so the label appears at 2.4 instead of 1.2.
			ok_time+=0.7f;
			
			
		}		
		// Last step of the sequence: only now can a tap leave the screen.
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				getElement("label").setVisible(true);
				allow_exit = true;
			}
		},ok_time);

		
	}	 
	/**
	 * Time summed over all process calls; it feeds the twinkle phase.
	 */
	private float last_time = 0;
	@Override
	public void process(float timeQuant) 
	{
		last_time+=timeQuant;
		int cnt = 0;
		if(Hub.Game.getProfileData().level<=23 && !Hub.Game.getMainData().survMode)	
		{
			cnt = BLINK_COORDS.length;
		}
		else
		{
			if(Hub.Game.getMainData().survMode)
				cnt = BLINK_COORDS_BIG.length;
			else
				cnt = BLINK_COORDS1.length;
		}
		for(int i=0; i<cnt; ++i)
		{
			// Each sprite gets a speed from 1.8 to 4.77 so the twinkles drift out of step; for i =
			// 3, 39*0.03 adds 1.17, giving 2.97. The phase offset i also separates them at time 0.
			float speed = 1.8f + (i*13%100)*0.03f;
			float alpha =  (float)Math.sin((last_time+i)*speed);
			// Element i+1 is taken as the i-th blink sprite; it shows only during the positive
			// half of its sine, and that value becomes its alpha.
			getElement(i+1).setVisible(alpha>0);
			
			if(alpha>0)
				getElement(i+1).setColor(alpha,1,1,1);
		}
	}

	/**
	 * No state is saved or restored; both hooks are empty.
	 */
	@Override
	public void loadData(Object loadStream) 
	{}

	@Override
	public void saveData(ObjectOutputStream saveStream)
	{}

	@Override
	public void load(String file_name) throws XmlPullParserException 
	{
		String names[];
		if(Hub.Game.getProfileData().level<=23 && !Hub.Game.getMainData().survMode)				
			names=new String[]{"bg", "label"};
		else
		{
			if(Hub.Game.getMainData().survMode)
				names=new String[]{"bg2","label", "panel"};
			else
				names=new String[]{"bg1","label", "panel"};
		}
		
		// Only the listed names are loaded from the file, so "panel" exists only in the two score
		// variants.
		load(file_name, names);
	}
	
	
	/**
	 * Name for the survival table; it stays "Player" unless the query box was confirmed.
	 */
	public String LastSurvivalName = "Player";
	
	/**
	 * Position callback on a circle of radius 2: posGen advances the phase by quant*10, writes (2
	 * sin f, 2 cos f) into arr and returns the new phase.
	 */
	public static class Generators
	{
		private static float cur_val1 = 0;
		
		
		private static float arr1[] = new float[2];
		

		public static float posGen(float quant, float x, float y, float val, float arr[])
		{
			float f = (val+quant*10);
			arr[0] = (float) Math.sin(f)*2;
			arr[1] = (float) Math.cos(f)*2;
			return f;
		}
		/**
		 * The static phase and output array are shared by every element using this callback, so
		 * all of them move in step and the returned array is overwritten by the next call.
		 */
		public static GraphicElement.CallBack2Param posGen1 = new GraphicElement.CallBack2Param() {
			@Override
			public float[] generate(float quant, float x, float y) 
			{
				arr1[0] = 0;
				arr1[1] = 0;
				cur_val1 = posGen(quant, x, y, cur_val1, arr1);
				return arr1;
			}						
		};		
	}	
}
