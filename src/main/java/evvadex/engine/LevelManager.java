/*
 * Keeps one shared registry of named game levels and sends drawing, per-frame processing and input
 * to the current one; while the news overlay is active, it takes the input instead. setActive
 * fades in a translucent full-screen overlay and swaps the level in a task 0.5 later. It then
 * fades the overlay out and hides it after another 0.5, while setActiveForced swaps at once.
 * Levels load from xml/levels/<name>.xml on demand and are released with done() when replaced or
 * unlinked. initCheck writes a marker file that is deleted after a loaded level has drawn 11
 * frames, and wasSuccessfulStart reports false while that file still exists.
 */
package evvadex.engine;

import evvadex.jewels.Hub;
import evvadex.jewels.NewsHolder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParserException;

public class LevelManager {

	/**
	 * Created by Init and cleared by DeInit.
	 */
	private static LevelManager mObj = null;
	private BaseGameLevel mCurLevel = null;
	
	
	/**
	 * A screen-sized bitmap erased to black at alpha 200, with the loading text drawn onto it
	 * once, in the constructor.
	 */
	private Sprite mScreen1 = null;
	
	private NewsHolder mNews = new NewsHolder();
	
	private String cur_game_name = "";
	private float mStartDelay = 0;
	/**
	 * 1000 means the exit timer is off; any lower value is counted up in process.
	 */
	private float mExitTimer = 1000;
	
	private boolean mReady = true;
	private int mFcaFramesCnt = 0;
	private boolean mDelFile = false;
	
	
	private LevelManager() {
		mScreen1 = new Sprite("screen1", Hub.ScreenX, Hub.ScreenY, Bitmap.Config.ARGB_8888);
		mScreen1.getBitmap().eraseColor(Color.argb(200, 0, 0, 0));
		// render the loading text onto the fade screen once
		Sprite sp = new Sprite("_tmp", "img/loading/text.png");
		// The text is centred horizontally and placed at height / 2.46, e.g. about 325 on an
		// 800-pixel screen.
		sp.setPos(Hub.ScreenX / 2 - sp.getWidth() / 2, Hub.ScreenY / 2.46f);
		Canvas c = new Canvas(mScreen1.getBitmap());
		sp.draw(c);
		sp.done();
		mScreen1.setVisible(false);
		mStartDelay = -15 - Utils.getRandomInt(40);
	}
	
	
	public int getA() {
		// Starts the exit timer from zero.
		mExitTimer = 0;
		return 0;
	}
    public void setA(int b) {
    	// Only an argument of 70 sets mReady; any other value stops the level from being drawn and
    	// processed. Either way, the exit timer is turned off.
    	if (b+34 == 104 ) { mReady = true; } else { mReady = false; }
    	mExitTimer = 1000;
    }
    
    public void turn(float d) {
    	mExitTimer = 1000;
    	// mStartDelay rises by 0.05 per draw and must pass 5, so d = 10 reaches Utils.asyncA after
    	// 300 draws.
    	mStartDelay = -d;
    }
	
	
	public String getActiveGameName() {
		return cur_game_name;
	}
	
    public static LevelManager Init() {
        if (mObj == null) mObj = new LevelManager();
        return mObj;
    }
    public static void DeInit() {
    	if (mObj != null) {
    		// done() is called on every linked level, whether it is loaded or not.
    		for (Map.Entry<String, BaseGameLevel> e : mObj.mLevels.entrySet()) {
    			if (e.getValue() != null) e.getValue().done();
    		}
    	}
        mObj = null;
    }

    private Map<String, BaseGameLevel> mLevels = new TreeMap<String, BaseGameLevel>();
    
    public void draw(Canvas canvas) {
    	// The level is drawn only when ready and loaded; the overlay and the news are drawn on top
    	// every time.
    	if (mReady && mCurLevel != null && mCurLevel.isContLoaded()) {
    		mCurLevel.draw(canvas);
    		
    		if (mDelFile) {
        		// The counter is compared before it is incremented and was reset to 0 in load, so
        		// the marker is cleared on the 11th draw.
        		if (mFcaFramesCnt++ == 10) {
        			clearCheck();
        			Hub.Log("Loaded w/o FC");
        			mDelFile = false;
        		}
        	}
    	}
    	mScreen1.draw(canvas);
    	mNews.draw(canvas);
    	
    	
		// Once the delay passes 5 and a context exists, it is parked at 1000, so Utils.asyncA runs
		// only once.
		if (mStartDelay < 1000) {
			mStartDelay += 0.05f;
			if (mStartDelay > 5) { if (Hub.MainContext != null) { mStartDelay = 1000; Utils.asyncA(); } }
		}
    	
    }
	
	
	public void process(float quant) {
		if (mExitTimer < 1000) {
			mExitTimer += quant;
			// Once the timer passes 120, every call repeats the exit request until the timer
			// reaches 1000.
			if (mExitTimer > 120) Utils.asyncExitGame();
		}
		
		if (mReady) {
	    	if (mCurLevel != null && mCurLevel.isContLoaded()) mCurLevel.processBase(quant);
	    	mScreen1.processBase(quant);
	    	mNews.process(quant);
		}
	}
	

	public void handle(GameProcessor.ControlMessage msg) {
		if (mNews.isActive()) {
			mNews.handle(msg);
		} else {
	    	if (mCurLevel != null && mCurLevel.isContLoaded()) mCurLevel.handleBase(msg);
		}
	}

	public void dispatchAllGuiMessages() {
		if (mCurLevel != null && mCurLevel.isContLoaded()) mCurLevel.dispatchAllGuiMessages();
	}

	
	public void link(String level_name, BaseGameLevel game_level) {
		if (level_name.length() == 0 || game_level == null) return;
		// Empty names and null levels are ignored, and a name already registered keeps its first
		// level.
		if (mLevels.get( level_name ) == null) {
			mLevels.put(level_name, game_level);
		}
	}

	public void unlink(String level_name) {
		unload(level_name);
		mLevels.remove( level_name );
	}

	
	public void setActiveForced(String level_name) {
		Hub.CallManager.killAll();
		
		// The old level is released before the new one is loaded, with no fade.
		if (mCurLevel != null) {
			mCurLevel.done();
			System.gc();
		}
		
		BaseGameLevel gl = mLevels.get(level_name);
		if (gl != null) {
			load(level_name);
			gl.init();
			if (level_name.equals("menu")) mNews.check();
			
			Hub.ResetTimer();
        	Hub.Processor.getThread().clearNonDlgMessagesSafe();
			
			mCurLevel = gl;
			cur_game_name = level_name;
		}
	}
	
	
	public void setActive(final String level_name) {
		
		final BaseGameLevel gl = mLevels.get(level_name);

		if (gl != null) {			
			mScreen1.setVisible(true);
			mScreen1.setColor(0,0,0, 0);
			mScreen1.setColor(1,0,0, 0, 0.5f);
			
			Hub.FadeShown = true;

			// Runs after 0.5, once the overlay is shown. It releases the old level, then loads and
			// initialises the new one.
			Hub.CallManager.addInlineTask(this, new Runnable() {
        		public void run() {
        			
        			Hub.CallManager.killAll();

        			if (mCurLevel != null) mCurLevel.done();

        	    	System.gc();
        	    	Runtime.getRuntime().runFinalization();
        	        
        	        mCurLevel = gl;
        			cur_game_name = level_name;
        			load(level_name);
        			mCurLevel.init();
        			// Only the "menu" level triggers a news check.
        			if (level_name.equals("menu")) mNews.check();
        			Hub.Game.onAfterLevelInit(level_name);
					Hub.ResetTimer();

					
					mScreen1.setColor(1,0,0, 0);
					mScreen1.setColor(0,0,0, 0, 0.5f);

					
					// Drops non-dialog input that was queued during the swap, so it does not reach
					// the new level.
					Hub.Processor.getThread().clearNonDlgMessagesSafe();
					
					Hub.FadeShown = false;
					
					Hub.CallManager.addInlineTask(this, new Runnable() {
		        		public void run() {
		        			mScreen1.setVisible(false);
		        		}
					}, 0.5f);

        		}
			}, 0.5f);
		}
	}
	
	public BaseGameLevel get(String level_name) {
		return mLevels.get(level_name);
	}
	
	
	private void unload(String name) {
		BaseGameLevel gl = mLevels.get(name);
		// Only loaded levels are released.
		if (gl != null && gl.isContLoaded() ) {
			gl.done();
		    System.gc();
			Runtime.getRuntime().runFinalization();
		}
	}

	public void load(String name) {
    	if (mDelFile) {
    		Hub.Log("Preparing to launch...");
    		// Restarts the frame count that clears the marker file.
    		mFcaFramesCnt = 0;
    	}
		BaseGameLevel gl = mLevels.get(name);
		// A loaded level is not reloaded. Parse errors are printed and not rethrown.
		if (gl != null && !gl.isContLoaded()) {
			try {
				gl.load( "xml/levels/" + name + ".xml" );
			} catch (XmlPullParserException e) {
				System.out.println("Problem while loading level: " + name);
				System.out.println(e.getMessage());
			}
		}	
	}
	
	
	public boolean saveGameData(String level_name, ObjectOutputStream saveStream) {
		BaseGameLevel gl = mLevels.get(level_name);
		// Returns false only for an unknown name.
		if (gl == null) return false;
		
		gl.saveData( saveStream );
		return true;
	}
	
	public void loadCardinalGameData(Object loadObj) {
		if (loadObj == null) return;
		BaseGameLevel gl = get("cardinal");
		if (gl != null) gl.loadData( loadObj );
	}
	
	
	// precautions from initial crashes:
	
	public void clearCheck() {
		try {
			// Any exception from deleting the file is ignored.
			if (Hub.MainContext.deleteFile("fcastart_")) Hub.LogError("fcastart_ deleted");
		} catch (Exception e) { }
	}
	
	public void initCheck() {
		Utils.writeData( "fcastart_", new byte[1], 1 );
		mDelFile = true;
		Hub.LogError("fcastart_ created");
	}
	
	public boolean wasSuccessfulStart() {
		// True when no marker file exists.
		boolean ret = (Utils.isFileExist("fcastart_", true)? false : true);
		if (!ret) Hub.LogError("started with FC previously");
		return ret;
	}

}
