/*
 * Shows a help page chosen from the player's level and crystal count, loading only the elements
 * that page uses and laying out its title, seven text lines and decorations. load() calls
 * generatePageNo() to pick the element list before content loads. afterContLoad() then adds a
 * translucent black backdrop and sets the text paints. init() recomputes the page and hands it to
 * setPageNo(), which does nothing until content is loaded. The main and survival-main pages loop a
 * timed demo through Hub.CallManager, and any touch down returns control to
 * Hub.Game.proceedWithHelp().
 */
package evvadex.jewels;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;
import evvadex.engine.Sprite;
import evvadex.engine.SpriteAnimation;
import evvadex.engine.Text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import java.io.ObjectOutputStream;

import org.xmlpull.v1.XmlPullParserException;

public class HelpLevel extends BaseGameLevel {
	
	/**
	 * Page numbers 0 to 13 index the rows of TEXTS. BONUS1 to BONUS7 also name the animation
	 * element "bkr_" plus the number. NONE means no page, and load() then loads nothing.
	 */
	public static final int NONE = -1;
	public static final int MAIN = 0;
	public static final int BONUS1 = 1;
	public static final int BONUS2 = 2;
	public static final int BONUS3 = 3;
	public static final int BONUS4 = 4;
	public static final int BONUS5 = 5;
	public static final int BONUS6 = 6;
	public static final int BONUS7 = 7;
	public static final int GAME1 = 8;
	public static final int GAME2 = 9;
	public static final int SURV_HELP1 = 10;
	public static final int SURV_HELP2 = 11;
	public static final int SURV_MAIN = 12;
	public static final int UNDERGROUND = 13;

	/**
	 * Offset from each k sprite to its fire sprite in the demo layout. For example, k11 at
	 * (100,300) puts fire1 at (76,290).
	 */
	private static final Point FIRE_OFF = new Point(-24,-10);
	
	/**
	 * One row per page constant, each holding eight strings for text0 to text7. The first string
	 * is the title, which afterContLoad() makes bold, and empty strings leave a line blank.
	 */
	private static final String[][] TEXTS = {
		{"Main Rules","Exchange gems with each","other to destroy a combination","of 3 or more gems of one kind.","You must collect all mosaic","fragments before time runs out.","",""},
		{"Horizontal Blast","","When it is activated","the whole line of gems","will be destroyed.","(Destroy group of 4 or more","gems to get a bonus)",""},
		{"Vertical Blast","","When it is activated ","the whole column of gems","will be destroyed.","(Destroy group of 4 or more","gems to get a bonus)",""},
		{"Bomb Blast","","Destroys 3x3 gems","around bomb.","","(Destroy group of 4 or more","gems to get a bonus)",""},
		{"Chameleon Time Stone","If it is surrounded by 2 or","more gems of one kind","it turns into a gem","of that color.","After its destruction","some time will be added.",""},
		{"Ice Stone","Turns gem into freezer. When","it is destroyed screen will be","frozen. During several seconds","you can freely exchange","gems of any kind.","(Destroy group of 4 or more","gems to get a bonus)"},
		{"Destroyer","","Causes chain reaction:","when this gem is destroyed","all gems of this kind will be","destroyed as well.","(Destroy group of 4 or more","gems to get a bonus)"},
		{"Magic Ball","","If it is activated","3 random bonuses appears.","","(Destroy group of 4 or more","gems to get a bonus)",""},
		{"Magic Crystal","You've found a magic crystal!"," But it is locked by ancient"," charms. Slabs must be pushed","in right order to take crystal","from the enchanted pedestal."," Wrong slab pulls out","pushed ones."},
		{"Pharaoh's Treasury","At last! Your jewelry lust will be","surely satisfied!","To enter to pharaoh's treasury","you must place magic crystals","in right order. Each sector","accepts only four colors.",""},
		{"Survival Mode","Each destroyed gem increases","remained game time.","If all mosaic tiles are gathered,","time increases by 3 minutes.","Hammer is available.","Time reward decreases gradually","and game becomes harder."},
		{"Survival Mode","After each 500 points a new","bonus gem becomes available.","Each 300 points gives a new","level of BigBang (up to 3).","You can use BigBang or","wait until next level.","Good Luck!"},
		{"Survival Rules","Exchange gems with each","other to destroy a combination","of 3 or more gems of one kind.","You may collect all mosaic","fragments to get extra time.","",""},
		{"Underground Temple","Below the Pharaoh's Tomb the","Underground Temple is situated.","What mysteries are kept inside?","They say in the last room there","is an ancient artifact, which","can make its owner a Pharaoh.","Is it true? You should find it out!"}
	};

	/**
	 * A 1x1 sprite that each layout stretches with setScale into a darkened panel behind the text.
	 */
	private Sprite mBlack = null;
	
	/**
	 * Which mosaic sprite runDemo() animates. setPageNo() sets it to "mosaic_surv" for SURV_MAIN
	 * and to "mosaic" for MAIN before starting the demo.
	 */
	private String mMosaicName = "mosaic";
	
	private int page_no = 0;
	
	@Override
	public void afterContLoad() {
		// The single pixel is erased to black at alpha 80. Filtering and dithering are off so that
		// scaling it yields a flat translucent rectangle.
		mBlack = new Sprite("black",1,1,Bitmap.Config.ARGB_8888);
		mBlack.getPaint().setAntiAlias(false);
		mBlack.getPaint().setDither(false);
		mBlack.getPaint().setFilterBitmap(false);
		mBlack.getBitmap().eraseColor(Color.argb(80,0,0,0));
		addElement(mBlack);
		// Placed 0.1 above the "help" element, then resortArray() re-sorts so the new z order
		// takes effect.
		getElement("black").setZOrder(getElement("help").getZOrder()+0.1f);
		// With the pivot at the top-left, setPos is the panel's corner and setScale is its width
		// and height in pixels.
		getElement("black").setPivot(0,0);

		resortArray();

		getElement("text0").getPaint().setFakeBoldText(true);
		// Every element list in load() contains text0 to text7, so these lookups exist on every
		// page.
		for(int i=0; i<8; i++){
			getElement("text"+i).getPaint().setSubpixelText(true);
			getElement("text"+i).getPaint().setAntiAlias(true);
			getElement("text"+i).getPaint().setDither(true);
		}
		
		getElement("label").getPaint().setSubpixelText(true);
		getElement("label").getPaint().setAntiAlias(true);
		getElement("label").getPaint().setDither(true);
	}

	@Override
	public void draw(Canvas c) {
		drawAll(c);
	}
	
	@Override
	public boolean handle(GameProcessor.ControlMessage msg) {
		// A touch down hands control back to the game. The message is never reported as
		// consumed.
		if(msg.message == GameProcessor.TOUCH_DOWN){
			Hub.Game.proceedWithHelp();
		}
		return false;
	}
	
	@Override
	public void loadData(Object loadStream) {
		
	}

	private void openAfterResume(){
		// The page is recomputed from the profile on every init, so it follows the current level
		// and crystal count.
		setPageNo(generatePageNo());
	}
	
	@Override
	public void process(float dt) {
		
	}
	
	@Override
	public void saveData(ObjectOutputStream saveStream) {
		
	}
	
	/**
	 * Switches on level minus one. Only the listed levels show a page, and any other level returns
	 * NONE. At the crystal-puzzle levels the count of crystals held decides between the puzzle
	 * text and the new-bonus text. For example, level 3 is case 2: with 0 crystals it returns
	 * GAME1, otherwise BONUS2.
	 */
	public int generatePageNo(){
		int page_no = 0;
		switch(Hub.Game.getProfileData().level-1){
		case -1:
			page_no = MAIN;
			break;
		case 0:
			page_no = MAIN;
			break;
		case 1:
			page_no = BONUS1;
			break;
		case 2:
			if(Hub.Game.getProfileData().crystals==0){
				page_no = GAME1;
			}else{
				page_no = BONUS2;
			}
			break;
		case 5:
			if(Hub.Game.getProfileData().crystals==1){
				page_no = GAME1;
			}else{
				page_no = BONUS3;
			}
			break;
		case 8:
			if(Hub.Game.getProfileData().crystals==2){
				page_no = GAME1;
			}else{
				page_no = BONUS4;
			}
			break;
		case 12:
			if(Hub.Game.getProfileData().crystals==3){
				page_no = GAME1;
			}else{
				page_no = BONUS5;
			}
			break;
		case 15:
			if(Hub.Game.getProfileData().crystals==4){
				page_no = GAME1;
			}else{
				page_no = BONUS6;
			}
			break;
		case 18:
			if(Hub.Game.getProfileData().crystals==5){
				page_no = GAME1;
			}else{
				page_no = BONUS7;
			}
			break;
		// With exactly 6 crystals this returns GAME1. Otherwise there is no break, so control
		// falls into case 22, where 8 crystals give UNDERGROUND and any other count gives GAME2.
		case 21:
			if(Hub.Game.getProfileData().crystals==6){
				page_no = GAME1;
				break;
			}
		case 22:
			if(Hub.Game.getProfileData().crystals==8){
				page_no = UNDERGROUND;
			}else{
				page_no = GAME2;
			}
			break;
		// Levels not listed, for example level 4 (case 3), get NONE.
		default:
			page_no = NONE;
			break;
		}
		return page_no;
	}
	
	public void setPageNo(int new_no){
		// Before content is loaded the named elements do not exist, so the call is ignored.
		if(isContLoaded()){
			int i;
			float y;
			// runDemo() keeps rescheduling itself through Hub.CallManager, so survival help pages
			// call killAll() first. They then hide every fire, k and mosaic sprite the demo uses,
			// and show the cardinal level's local score instead of the profile score.
			if(new_no==SURV_HELP1 || new_no==SURV_HELP2){
				Hub.CallManager.killAll();
				((Text)getElement("label")).setText(""+((CardinalGame)Hub.Levels.get("cardinal")).getLocalScore());
				getElement("fire1").setVisible(false);
				getElement("fire2").setVisible(false);
				getElement("fire3").setVisible(false);
				getElement("fire4").setVisible(false);
				getElement("fire5").setVisible(false);
				getElement("fire6").setVisible(false);
				getElement("k11").setVisible(false);
				getElement("k12").setVisible(false);
				getElement("k13").setVisible(false);
				getElement("k21").setVisible(false);
				getElement("k22").setVisible(false);
				getElement("k23").setVisible(false);
				getElement("mosaic_surv").setVisible(false);
				getElement("mosaic").setVisible(false);
				}else{
				((Text)getElement("label")).setText(""+Hub.Game.getProfileData().score);
			}
			// The line height comes from text1's font spacing, and text i sits at y plus spacing
			// times i. With a spacing of 20 on MAIN (y = 92), text3 lands at 152.
			int plain_space = (int) getElement("text1").getPaint().getFontSpacing();
			// new_no indexes TEXTS directly, so NONE (-1) or a value above 13 would throw. Callers
			// must pass a page from 0 to 13.
			for(i=0; i<8; i++){
				((Text)getElement("text"+i)).setText(TEXTS[new_no][i]);
			}
			// Each group sets its own positions for syms_1 and syms_2, the panel rectangle and the
			// first text line. It also positions the extra sprites that its element list in load()
			// brought in.
			switch(new_no){
			case MAIN:
			case SURV_MAIN:
				// The two mosaic sprites are both loaded for these pages, and only one is shown.
				// runDemo() animates the one named in mMosaicName.
				if(SURV_MAIN == new_no){
					((Text)getElement("label")).setText(""+((CardinalGame)Hub.Levels.get("cardinal")).getLocalScore());
					getElement("mosaic").setVisible(false);
					getElement("mosaic_surv").setVisible(true);
					mMosaicName = "mosaic_surv";
				}else{
					mMosaicName = "mosaic";
					getElement("mosaic").setVisible(true);
					getElement("mosaic_surv").setVisible(false);
				}
				getElement("syms_1").setPos(64,41);
				getElement("syms_2").setPos(64,376);
				getElement("black").setPos(13,68);
				getElement("black").setScale(294,308);
				y = 92;
				for(i=0; i<8; i++){
					getElement("text"+i).setPos(160,y+plain_space*i);
				}
				// Each fire sprite is placed FIRE_OFF away from its k sprite, using that sprite's
				// position at this moment.
				getElement("fire1").setPos(getElement("k11").getX()+FIRE_OFF.x,getElement("k11").getY()+FIRE_OFF.y);
				getElement("fire2").setPos(getElement("k12").getX()+FIRE_OFF.x,getElement("k12").getY()+FIRE_OFF.y);
				getElement("fire3").setPos(getElement("k13").getX()+FIRE_OFF.x,getElement("k13").getY()+FIRE_OFF.y);
				getElement("fire4").setPos(getElement("k21").getX()+FIRE_OFF.x,getElement("k21").getY()+FIRE_OFF.y);
				getElement("fire5").setPos(getElement("k22").getX()+FIRE_OFF.x,getElement("k22").getY()+FIRE_OFF.y);
				getElement("fire6").setPos(getElement("k23").getX()+FIRE_OFF.x,getElement("k23").getY()+FIRE_OFF.y);
				runDemo();
				break;
			case BONUS1:
			case BONUS2:
			case BONUS3:
			case BONUS4:
			case BONUS5:
			case BONUS6:
			case BONUS7:
				// k12 and k22 are loaded for every bonus page but stay hidden, except that BONUS5
				// shows k12 and BONUS6 shows k22 at (139,73).
				getElement("syms_1").setVisible(false);
				getElement("k12").setVisible(false);
				getElement("k22").setVisible(false);
				if(new_no==BONUS5){
					getElement("k12").setVisible(true);
					getElement("k12").setPos(139,73);
				}
				if(new_no==BONUS6){
					getElement("k22").setVisible(true);
					getElement("k22").setPos(139,73);
				}
				getElement("syms_1").setPos(64,167);
				getElement("syms_2").setPos(64,376);
				getElement("black").setPos(13,157);
				getElement("black").setScale(294,220);
				y = 182;
				for(i=0; i<8; i++){
					getElement("text"+i).setPos(160,y+plain_space*i);
				}
				((SpriteAnimation)getElement("bkr_"+new_no)).play(20, 1, 0);
				break;
			// These pages load only text and frame elements, so only the layout changes.
			case GAME1:
			case GAME2:
				getElement("syms_1").setPos(64,60);
				getElement("syms_2").setPos(64,334);
				getElement("black").setPos(13,97);
				getElement("black").setScale(294,229);
				y = 128;
				for(i=0; i<8; i++){
					getElement("text"+i).setPos(160,y+plain_space*i);
				}
				break;
			case SURV_HELP1:
			case SURV_HELP2:
			case UNDERGROUND:
				getElement("syms_1").setPos(64,41);
				getElement("syms_2").setPos(64,376);
				getElement("black").setPos(13,68);
				getElement("black").setScale(294,308);
				y = 120;
				for(i=0; i<8; i++){
					getElement("text"+i).setPos(160,y+plain_space*i);
				}
				break;
			}
		}
	}
	
	/**
	 * Each run resets the demo sprites and then schedules timed steps through Hub.CallManager. The
	 * k sprites swap, the fires play while the k sprites clear and the mosaic slides down, the
	 * fires hide, and the mosaic fades. The last step calls runDemo() again, so the loop runs
	 * until the tasks are killed.
	 */
	public void runDemo(){
		for(int i=1; i<=6; i++){
			getElement("fire"+i).setVisible(false);
		}
		getElement("k12").setPos(138,325);
		getElement("k22").setPos(138,281);
		for(int i=1; i<=3; i++){
			// Each k sprite is set to all zeros, then changed to (1,0,0,0) over 0.2.
			getElement("k1"+i).setColor(0,0,0,0);
			getElement("k2"+i).setColor(0,0,0,0);
			getElement("k1"+i).setColor(1,0,0,0,0.2f);
			getElement("k2"+i).setColor(1,0,0,0,0.2f);
		}
		getElement(mMosaicName).setPos(138,237);
		getElement(mMosaicName).setColor(0,0,0,0);
		getElement(mMosaicName).setColor(1,0,0,0,0.2f);

		/* k12, k22 swap places */
		Hub.CallManager.addInlineTask(this, new Runnable(){
			public void run(){
				getElement("k12").setPos(138,281,0.5f);
				getElement("k22").setPos(138,325,0.5f);
			}
		}, 1.7f);

		/* fire1..6 show; k1x, k2x hide; mosaic moves down */
		Hub.CallManager.addInlineTask(this, new Runnable(){
			public void run(){
				for(int i=1; i<=6; i++){
					getElement("fire"+i).setVisible(true);
					((SpriteAnimation)getElement("fire"+i)).play(25,1,1);
				}
				for(int i=1; i<=3; i++){
					getElement("k1"+i).setColor(0,0,0,0);
					getElement("k2"+i).setColor(0,0,0,0);
				}
				getElement(mMosaicName).setPos(138,369,1.5f);
			}
		}, 2.2f);

		/* fire1..6 hide */
		Hub.CallManager.addInlineTask(this, new Runnable(){
			public void run(){
				for(int i=1; i<=6; i++){
					getElement("fire"+i).setVisible(false);
				}
			}
		}, 2.52f);

		/* mosaic fade out */
		Hub.CallManager.addInlineTask(this, new Runnable(){
			public void run(){
				getElement(mMosaicName).setColor(0,0,0,0,0.3f);
			}
		}, 3.6f);

		/* restart the demo loop */
		Hub.CallManager.addInlineTask(this, new Runnable(){
			public void run(){
				runDemo();
			}
		}, 6.7f);
	}
	
	@Override
	public void init() {
		openAfterResume();
	}

	@Override
	public void load (String filename) throws XmlPullParserException {
		String[] elementNameArray = null;
		int page_no = generatePageNo();
		switch(page_no){
		case NONE:
			break;
		case MAIN:
		case SURV_HELP1:
		case SURV_HELP2:
		case SURV_MAIN:
			// The main and survival pages share one list, because setPageNo() picks between the
			// two mosaic sprites and the survival help pages hide the demo sprites.
			elementNameArray = new String[] { "help", "label", "syms_1", "syms_2", 
					"text0", "text1", "text2", "text3", "text4", "text5", "text6", "text7",
					"k11","k12","k13","k21","k22","k23", "mosaic", "mosaic_surv",
					"fire1","fire2","fire3","fire4","fire5","fire6"
					};
			break;
		case BONUS1:
		case BONUS2:
		case BONUS3:
		case BONUS4:
		case BONUS5:
		case BONUS6:
		case BONUS7:
			// The animation name is built from the page number, so each bonus page loads only its
			// own "bkr_" element, plus k12 and k22 for BONUS5 and BONUS6.
			elementNameArray = new String[] { "help", "label", "syms_1", "syms_2", "bonus_place",
					"text0", "text1", "text2", "text3", "text4", "text5", "text6", "text7","bkr_"+page_no,"k12","k22"};
			break;
		case GAME1:
		case GAME2:
		case UNDERGROUND:
			elementNameArray = new String[] { "help", "label", "syms_1", "syms_2", 
					"text0", "text1", "text2", "text3", "text4", "text5", "text6", "text7"};
			break;
		}
		if(elementNameArray!=null){
			load(filename, elementNameArray);
		}
	}

	/**
	 * Uses the same element lists as load(String), but for a page given by the caller.
	 * generatePageNo() never returns the survival pages, so they are loaded only through this
	 * form.
	 */
	public void load (String filename, int page_no) throws XmlPullParserException {
		String[] elementNameArray = null;
		switch(page_no){
		case NONE:
			break;
		case MAIN:
		case SURV_HELP1:
		case SURV_HELP2:
		case SURV_MAIN:
			elementNameArray = new String[] { "help", "label", "syms_1", "syms_2", 
					"text0", "text1", "text2", "text3", "text4", "text5", "text6", "text7",
					"k11","k12","k13","k21","k22","k23", "mosaic", "mosaic_surv",
					"fire1","fire2","fire3","fire4","fire5","fire6"
					};
			break;
		case BONUS1:
		case BONUS2:
		case BONUS3:
		case BONUS4:
		case BONUS5:
		case BONUS6:
		case BONUS7:
			elementNameArray = new String[] { "help", "label", "syms_1", "syms_2", "bonus_place",
					"text0", "text1", "text2", "text3", "text4", "text5", "text6", "text7","bkr_"+page_no,"k12","k22"};
			break;
		case GAME1:
		case GAME2:
		case UNDERGROUND:
			elementNameArray = new String[] { "help", "label", "syms_1", "syms_2", 
					"text0", "text1", "text2", "text3", "text4", "text5", "text6", "text7"};
			break;
		}
		if(elementNameArray!=null){
			load(filename, elementNameArray);
		}
	}
}
