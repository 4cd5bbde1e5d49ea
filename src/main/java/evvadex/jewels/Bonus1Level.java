/*
 * Runs a memory mini-game in which the five buttons must be pressed in the order of one PATTERNS
 * row, chosen by the profile's crystal count. The sequence may start at any button and wraps
 * around. Each touch is hit-tested against BUTTONS, lights its button and, after 0.3, is checked
 * by testValue; a wrong press fades the other lit buttons, and a fifth correct press calls win.
 * win slides in the panel with the earned crystals, swaps in the new crystal and returns control
 * to the game. Meanwhile lightningProcess keeps rescheduling random lightning flashes until win
 * clears lightning_on.
 */
package evvadex.jewels;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;
import evvadex.engine.GraphicElement;
import evvadex.engine.R;
import evvadex.engine.Sprite;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.KeyEvent;

import java.io.ObjectOutputStream;

import org.xmlpull.v1.XmlPullParserException;

public class Bonus1Level extends BaseGameLevel {
	
	/**
	 * Touch areas in screen pixels; index i maps to element "but"+(i+1). Neighbouring rects share
	 * edges, and the first match in array order wins.
	 */
	private static final Rect[] BUTTONS = new Rect[]{
		new Rect(80,336,150,387), new Rect(162,336,236,387),
		new Rect(10,386,113,464), new Rect(112,386,207,464),
		new Rect(207,386,311,464)
	};
	
	private static final Point[] CRISTALS = new Point[]{
		new Point(78,372), new Point(138,372), new Point(199,372), 
		new Point(47,427), new Point(108,427), new Point(170,427), new Point(230,426)
	};	
	
	private static final Point[] BLINKS = new Point[]{
		new Point(18,2), new Point(28,16), new Point(45,2), new Point(62,15), new Point(1,15)
	};
	
	private static final Point PLACE = new Point(124,139);
	private static final Point PLACE_STATIC = new Point(121,129);
	
	/**
	 * One press order per crystal count from 0 to 6; openAfterResume uses the last row for any
	 * other count. Each row holds 1 to 5 once, which testValue relies on to find a single offset.
	 */
	private static final int[][] PATTERNS = new int[][]
                                        	    		{
	                                        	    		new int[]{ 2, 4, 1, 5, 3 },
	                                        	    		new int[]{ 2, 1, 4, 3, 5 },
	                                        	    		new int[]{ 4, 1, 2, 5, 3 },
	                                        	    		new int[]{ 5, 4, 2, 3, 1 },
	                                        	    		new int[]{ 1, 3, 2, 5, 4 },
	                                        	    		new int[]{ 1, 2, 3, 4, 5 },
	                                        	    		new int[]{ 5, 4, 3, 2, 1 },	                                        	    		
	                                        	    		
                                        	    		};
	
	private static final Point FINAL_OFF = new Point(17,17);
	
	private static int[] curPattern = null;
	
	/**
	 * iter counts correct presses after the first one in the current attempt, with -1 meaning
	 * nothing has been pressed yet; off is the index in curPattern of that first press.
	 */
	private int iter = -1;
	private int off = 0;
	
	private boolean lightning_on = false;
	private Sprite[] lightning = new Sprite[4];
	
	private Sprite mBlinkSprite = null;
	
	@Override
	public void afterContLoad() {
	}

	@Override
	public void draw(Canvas canvas) {
		drawAll(canvas);
	}

	@Override
	public boolean handle(GameProcessor.ControlMessage message) {
		if(Hub.DebugKeysAvailable && message.message == GameProcessor.KEY_DOWN && message.val1 == KeyEvent.KEYCODE_M)
		{
			win();
		}
		if(message.message == GameProcessor.TOUCH_DOWN)
		{
			int n = -1;
			for(int i=0;i<BUTTONS.length;i++)
			{
				if(BUTTONS[i].contains(message.val1, message.val2))
				{
					n = i;
					break;
				}
			}
			if(n == -1)
				return false;
			// A lit button ignores touches, including one still fading out, because it is hidden
			// only when its fade task runs.
			if(getElement("but"+(n+1)).isVisible())
				return false;
			{
				int m = n+1;
				
				GraphicElement ge = getElement("but"+(n+1));
				ge.setVisible(true);
				ge.setColor(0, 0, 0, 0);
				// The colour is set at once and then animated to 1 in its first component over
				// 0.3, fading the pressed button in.
				ge.setColor(1, 0, 0, 0, 0.3f);
				Hub.Sound.playSound(R.raw.b1_press);
				final Bonus1Level level = this;
				// The check runs only after the fade-in, so iter and off change when this task
				// fires, not when the touch arrives.
				Hub.CallManager.addInlineTask(this, new Runnable() {
					
					@Override
					public void run() {
						if(testValue(m))
						{
							// iter reaches 4 after five consecutive correct presses.
							if(iter == 4)
							{
								win();
								return;
							}
						}
						else
						{
							// wrong button: fade out the other pressed buttons
							for(int n=0;n<5;n++)
							{
								final GraphicElement ge = getElement("but"+(n+1));
								if(ge.isVisible() && n+1!=m)
								{
									ge.setColor(1, 0, 0, 0);
									ge.setColor(0, 0, 0, 0, 0.3f);
									Hub.CallManager.addInlineTask(level, new Runnable() {
										
										@Override
										public void run() {
											ge.setVisible(false);
										}
									}, 0.3f);
								}
							}
						}
					}
				}, 0.3f);
				
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Stops the lightning loop and then schedules three steps: the panel and crystals at 0.5, the
	 * new crystal at 1.2 and the hand-over to the game at 2.7.
	 */
	public void win()
	{
		Hub.Sound.playSound(R.raw.s_win);
		lightning_on = false;
		Hub.CallManager.addInlineTask(this, new Runnable() {
			
			@Override
			public void run() {
				getElement("panel").setPos(0, 332, 0.7f, 3);
				int n = Hub.Game.getProfileData().crystals;
				// At most six already-earned crystals rise with the panel.
				if(n >= 7)
					n = 6;
				for(int i=0;i<n;i++)
				{
					GraphicElement ele = getElement("fk"+(i+1));
					if(ele != null)
					{
						ele.setVisible(true);						
						// Each crystal starts 148 px below its slot and moves up over 0.7, the
						// same distance and time as the panel moving from 480 to 332, so the two
						// travel together.
						ele.setPos(CRISTALS[i].x, CRISTALS[i].y+148);
						ele.setPos(CRISTALS[i].x, CRISTALS[i].y, 0.7f, 3);						
					}					
				}				
			}
		}, 0.5f);
		
		// 1-based index of the newly earned crystal, capped at 7, matching the single "k" element
		// kept by load.
		int v = Hub.Game.getProfileData().crystals + 1;
		if(v > 7)
			v = 7;
		final int finv = v;		
		
		Hub.CallManager.addInlineTask(this, new Runnable() {
			public void run() {
				GraphicElement ge = getElement("k"+finv);
				// The floating crystal fades out while its counterpart fades in at its slot on the
				// panel.
				ge.setColor(0, 0, 0, 0, 0.3f);
				Sprite ge2 = (Sprite)getElement("fk"+finv);
				ge2.setVisible(true);
				ge2.setPos(CRISTALS[finv-1].x,CRISTALS[finv-1].y);
				ge2.setColor(0, 0, 0, 0);
				ge2.setColor(1, 0, 0, 0, 0.3f);
			}
		}, 1.2f);
		
		Hub.CallManager.addInlineTask(this, new Runnable() {
			
			@Override
			public void run() {				
				Hub.Game.proceedWithBonus1();
			}
		}, 2.7f);			
	}
	
	// checks the pressed button against the pattern, continuing cyclically from the first pressed one
	public boolean testValue(int n)
	{
		if(iter == -1)
		{
			for(int i=0;i<5;i++)
			{
				if(n == curPattern[i])
				{
					off = i;
				}
			}
			iter++;
			return true;
		}
		int ind = (off+iter+1)%5;
		if(curPattern[ind]!=n)
		{
			iter = -1;
			for(int i=0;i<5;i++)
			{
				if(n == curPattern[i])
				{
					off = i;
				}
			}  
			iter++;
			return false;			
		}
		iter++;
		return true;
	}	
	
	@Override
	public void loadData(Object loadStream) {
	}
	
	private float last_time = 0;
	
	private void openAfterResume()
	{
		for(int i=0;i<5;i++)
		{
			getElement("but"+(i+1)).setVisible(false);
		}		
		iter = -1;
		off = 0;
		
		// Clamped to 7, because at most seven crystal sprites exist.
		int v = Hub.Game.getProfileData().crystals+1;
		if(v>7)
			v = 7;
		for(int i=0;i<v;i++)
		{
			getElement("fk"+(i+1)).setVisible(false);			
		}
		getElement("k" + v).setVisible(false);
		getElement("k" + v).setVisible(true);
		getElement("k" + v).setPos(PLACE.x, PLACE.y);
		getElement("k" + v).setColor(1, 1, 1, 1);
		// The floating crystal then bobs vertically through posGen1.
		getElement("k" + v).setPosGen(Generators.posGen1);
		
		for(int i=0;i<4;i++)
		{
			lightning[i] = (Sprite)getElement("lightning"+(i+1));
			lightning[i].setVisible(true);
			lightning[i].setColor(0, 0, 0, 0);
		}
		
		getElement("panel").setPos(0, 480);
		
		if(Hub.Game.getProfileData().crystals >= 0 && Hub.Game.getProfileData().crystals <= 6)
			curPattern = PATTERNS[Hub.Game.getProfileData().crystals];
		else
			curPattern = PATTERNS[6];
	
		
		lightning_on = true;
		// Starts the lightning loop, which keeps rescheduling itself.
		lightningProcess();
	}
	
	public void lightningProcess()
	{
		if(!lightning_on)
			return;
		
		for(int i=0;i<4;i++)
		{
			final Sprite sp = lightning[i];
			Hub.CallManager.addInlineTask(this, new Runnable() {
			
			public void run() {
				// Picks a random frame from 0 to 3 and flashes it, fading out over 0.3.
				int f = (int)( (Math.random())*32000 % 4 );
				sp.setCurFrame(f);
				sp.setColor(1, 0, 0, 0);
				sp.setColor(0, 0, 0, 0, 0.3f);
			}
			}, 0.3f + 0.4f*(float)Math.random());	
		}
		// Schedules the next round by method name after 0.7 to 1.7; once lightning_on is false,
		// the check at the top ends the loop.
		Hub.CallManager.addTask(this, "lightningProcess", 0.7f+1.0f*(float)Math.random());
	}	

	@Override
	public void process(float timeQuant) {
		last_time+=3*timeQuant;
	}

	@Override
	public void saveData(ObjectOutputStream saveStream) {
	}
	
	@Override
	public void init() {
		Hub.Sound.playSound(R.raw.otb_gamestart);
		openAfterResume();
	}	

	@Override
	public void load( String file_name ) throws XmlPullParserException {
		String[] arr = null;
		// Loads only the "k" element for crystals+1 and the panel crystals fk1 up to that index. A
		// count of 6 or more, or a negative count, falls to default and loads k7 and all seven.
		switch(Hub.Game.getProfileData().crystals)
		{
		case 0:
		arr = new String[]{"bg", "but1", "but2", "but3", "but4", "but5", "panel", 
				"k1", "lightning1", "lightning2", "lightning3", "lightning4", "fk1" };
		break;		
		case 1:
		arr = new String[]{"bg", "but1", "but2", "but3", "but4", "but5", "panel", 
				"k2", "lightning1", "lightning2", "lightning3", "lightning4", "fk1", "fk2" };
		break;		
		case 2:
		arr = new String[]{"bg", "but1", "but2", "but3", "but4", "but5", "panel", 
				"k3", "lightning1", "lightning2", "lightning3", "lightning4", "fk1", "fk2", "fk3" };
		break;
		case 3:
		arr = new String[]{"bg", "but1", "but2", "but3", "but4", "but5", "panel", 
				"k4", "lightning1", "lightning2", "lightning3", "lightning4", "fk1", "fk2", "fk3", "fk4"};
		break;	
		case 4:
		arr = new String[]{"bg", "but1", "but2", "but3", "but4", "but5", "panel", 
				"k5", "lightning1", "lightning2", "lightning3", "lightning4", "fk1", "fk2", "fk3", "fk4", "fk5" };
		break;	
		case 5:
		arr = new String[]{"bg", "but1", "but2", "but3", "but4", "but5", "panel", 
				"k6", "lightning1", "lightning2", "lightning3", "lightning4", "fk1", "fk2", "fk3", "fk4", "fk5", "fk6" };
		break;	
		default:
		arr = new String[]{"bg", "but1", "but2", "but3", "but4", "but5", "panel", 
				"k7", "lightning1", "lightning2", "lightning3", "lightning4", "fk1", "fk2", "fk3", "fk4", "fk5", "fk6", "fk7" };
		break;	
		}
		super.load( file_name, arr );		
	}
	
	public static class Generators 
	{

		private static float cur_val1 = 0;		
		private static float[] arr1 = new float[]{ 0,0 };
		
	      public static GraphicElement.CallBack2Param posGen1 = new GraphicElement.CallBack2Param() {
	          @Override
	          public float[] generate(float time_quant, float x, float y) {
	        	  arr1[0] = 0; arr1[1] = 0;        	  
	        	  cur_val1 = posGen(time_quant, x, y, cur_val1, arr1);
	              return arr1;           
	            }        
	      };

	      /**
	       * Advances the phase by 3 per time quant and returns it for the caller to store. The y
	       * slot receives 5*sin(phase), a 5-pixel bob, while the x slot is left for the caller,
	       * which posGen1 zeroes.
	       */
	      public static float posGen(float time_quant, float x, float y, float cur_val, float[] arr)
	      {
	    	  float ret = cur_val;
	    	  ret += 3*time_quant; 
	    	  arr[1] = 5 * (float)Math.sin(ret);
	    	  return ret;
	      }
	}	
}
