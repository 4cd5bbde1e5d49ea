/*
 * Runs one level of a 7x7 board game on top of BaseGameLevel: init() wires a new GameLogic and
 * KrHolder to the field stored in mData, then either restores the saved state or starts fresh
 * through startGameLevel. Each tick, process() advances kh, turns popped events into bursts and
 * bonuses, animates and removes dying cells, collects mosaic pieces from the bottom row, and runs
 * the freeze, big-bang, timer, reward and survival logic; draw() paints that state in fixed
 * layers. handle() turns touches into cell selection, swaps and the hammer, next-bonus and
 * big-bang controls. mData holds everything saveData writes, guarded by a check value that
 * loadData recomputes. init must run before process, draw or handle, because they use the sprites
 * and objects it builds.
 */
package evvadex.jewels;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;
import evvadex.engine.GraphicElement;
import evvadex.engine.R;
import evvadex.engine.Sprite;
import evvadex.engine.SpriteAnimation;
import evvadex.engine.Text;
import evvadex.engine.Utils;
import evvadex.jewels.KrHolder.Kr;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Board cells are 44 px squares in a 7x7 grid indexed row*7+col, so index i is row i/7 and column
 * i%7; every loop over 49 entries walks that grid.
 */
public class CardinalGame extends BaseGameLevel {

// ============================================================================
//
//    ELEMENTS
//
// ============================================================================

	private static final int COORD_HAMMER_LEFT	= 250;		// for hammer touchpad handling
	/**
	 * Together with COORD_HAMMER_LEFT these bound the hammer hit box checked in onSelectCtrl: x in
	 * [250, 300) and y in [342, 412), both half-open.
	 */
	private static final int COORD_HAMMER_RIGHT	= 300;
	private static final int COORD_HAMMER_TOP	= 342;
	private static final int COORD_HAMMER_BOTTOM= 342+70;
	
	// Sounds
	private static final int SND_KILL_KR	= 1;
	/**
	 * These ids are only keys for the switch in playSound, which maps each one to a raw resource;
	 * SND_BIGBANG and SND_BKR_3 play the same resource.
	 */
	private static final int SND_BKR_1		= 2;
	private static final int SND_BKR_2		= 3;
	private static final int SND_BKR_3		= 4;
	private static final int SND_BKR_7		= 5;
	private static final int SND_SELECT 	= 6;
	private static final int SND_HAMMER 	= 7;
	private static final int SND_MOSCOLLECT = 8;
	private static final int SND_BIGBANG	= 9;
	private static final int SND_WIN		= 10;
	private static final int SND_LOOSE		= 11;
	private static final int SND_TICTAC		= 12;
	private static final int SND_GAMESTART	= 13;
	private static final int SND_HAMMERTAKE = 14;

	/**
	 * Values of mData.gameMode, and checkLoadedData rejects anything outside 0..3. NORMAL runs the
	 * countdown; SHOW_HELP and END_GAME make the next touch-down dismiss them; SURVIVAL_HELP
	 * replaces both the tick and the drawing with mHelpLevel.
	 */
	private static final int GMODE_NORMAL	 	= 0;
	private static final int GMODE_END_GAME		= 1;
	private static final int GMODE_SHOW_HELP	= 2;
	private static final int GMODE_SURVIVAL_HELP= 3;

	// Game Field parameters
	private static final int GF_BX				= 6;	// 6.0f
	/**
	 * Cell i is drawn at x = i%7*44 + GF_BX, y = i/7*44 + GF_BY; for example cell 10 (row 1,
	 * column 3) sits at (138, 67), and getSelectedKr inverts the same formula.
	 */
	private static final int GF_BY				= 23;	// 23f
		  
	/**
	 * initSpecialSprites sets mSpecSprites[k] to mGraphicElementsArray[k + SPHAND_IDX], so every
	 * SP_* constant indexes mSpecSprites while the first three array elements stay the background
	 * drawn in draw().
	 */
	private static final int SPHAND_IDX		= 3;		// index of the first special sprite in the elements array

	/**
	 * Sprite List.
	 */
	private static final int SP_HAMMER_STATIC	=  0;						// 0
	private static final int SP_HAMMER_PROG_L	=  1;						// 1 - hammer progress background
	private static final int SP_HAMMER_PROG_H	=  2;						// 2 - hammer progress bar
	private static final int SP_MARKER	  		=  SPHAND_IDX +  0;			// 3 - marker
	
	private static final int SP_DLINE_H			=  SPHAND_IDX +  1;			// 4 - death line h
	private static final int SP_DLINE_V			=  SPHAND_IDX +  2;			// 5 - death line v
	private static final int SP_KRDEATH			=  SPHAND_IDX +  3;			// 6 - died template
	private static final int SP_NEXTBONUS		=  SPHAND_IDX +  4;			// 7 - next bonus
	private static final int SP_FREEZE_KR		=  SPHAND_IDX +  5;			// 8 - freeze effect
	
	/**
	 * SP_ICE_1..SP_ICE_4 are walked as a range in drawKrs and doFreeze, so the four ice overlays
	 * must keep consecutive indices.
	 */
	private static final int SP_ICE_1			=  SPHAND_IDX +  6;			// 9  - 10 - 11 - 12: ice overlays
	private static final int SP_ICE_4			=  SPHAND_IDX +  9;			// 12
	private static final int SP_BLINK01			=  SPHAND_IDX + 10;			// 13 - blinking line
	/**
	 * SP_BKRA_1..SP_BKRA_3 are also walked as a range, and drawBonusEffects uses the offset from
	 * SP_BKRA_1 to index mBonEffShowTime.
	 */
	private static final int SP_BKRA_1			=  SPHAND_IDX + 11;			// 14 - bonus killing animation 1
	private static final int SP_BKRA_2			=  SPHAND_IDX + 12;			// 15 - bonus killing animation 2
	private static final int SP_BKRA_3			=  SPHAND_IDX + 13;			// 16 - bonus killing animation 3

	private static final int SP_TIMER			=  SPHAND_IDX + 14;	// 17 - progress timer sprite
	private static final int ZAMOK_BIAS			= 11;
	private static final int SP_ZAMOK			=  SPHAND_IDX + 15;	// 18 - lock
	private static final int SP_TIMER_SHINE		=  SPHAND_IDX + 16;	// 19 - progress + hammer blinking
	private static final int SP_CLOCK			=  SPHAND_IDX + 17;	// 20 - clock animation
	
	private static final int SP_KR_STATIC		=  SPHAND_IDX + 18;	// 21 - kr with single frame
	private static final int SP_MOS_BG			=  SPHAND_IDX + 19;	// 22 - mosaic piece background
	/**
	 * drawArrows loops from SP_ARROWS_H to SP_ARROWS_V, so these two must stay adjacent.
	 */
	private static final int SP_ARROWS_H		=  SPHAND_IDX + 20;	// 23
	private static final int SP_ARROWS_V		=  SPHAND_IDX + 21;	// 24
	
	private static final int SP_REW_GOOD		=  SPHAND_IDX + 22;	// 25 : reward message
	private static final int SP_REW_EXCELLENT	=  SPHAND_IDX + 23;	// 26
	private static final int SP_REW_CONGRAT		=  SPHAND_IDX + 24;	// 27
	private static final int SP_RESETTING		=  SPHAND_IDX + 25;	// 28
	
	private static final int SP_WIN				=  SPHAND_IDX + 26;	// 29
	private static final int SP_LOOSE			=  SPHAND_IDX + 27;	// 30
	private static final int SP_HAMMER_ANIM		=  SPHAND_IDX + 28;	// 31
	
	/**
	 * drawNextBonusAndBigbang adds the current big-bang type 0..2 to this index, so the three
	 * survival meters must be consecutive (32, 33, 34).
	 */
	private static final int SP_BB_SRV_1		=  SPHAND_IDX + 29;	// 32,33,34 - big bang survival progress
	private static final int SP_SURVSCORE		=  SPHAND_IDX + 32;	// 35
	/**
	 * 36 entries, filled from elements 3..38; kr sprites start right after them, which is why
	 * mKrBegin is 38 and kind id 1 uses element 39.
	 */
	private static final int SP_COUNT			= SP_SURVSCORE + 1;
	
	/**
	 * Flat x,y pairs: piece p lands at (table[2p], table[2p+1]), and each table holds as many
	 * pairs as its suffix. startGameLevel picks the table by glogic.getMosaicCount() and falls
	 * back to the 4-piece table for any other count.
	 */
	private static final int[] mMosPlaces_4		= {137,366, 108,383, 166,383, 137,400};
	private static final int[] mMosPlaces_7		= {137,332, 108,349, 166,349, 137,366, 108,383, 166,383, 137,400};
	private static final int[] mMosPlaces_9		= {137,332, 108,349, 166,349, 79,366,137,366,195,366,108,383,166,383,137,400};
	private static final int[] mMosPlaces_10	= {137,332, 108,349, 166,349, 137,366, 108,383, 166,383, 137,400,108,417, 166,417, 137,434};
	private static final int[] mMosPlaces_11	= {137,332, 108,349, 166,349, 79,366,137,366,195,366,108,383,166,383,79,400,137,400,195,400};
	private static final int[] mMosPlaces_13	= {137,332, 108,349, 166,349, 79,366,137,366,195,366,108,383,166,383,79,400,137,400,195,400, 108,417, 166,417};
	private static final int[] mMosPlaces_14	= {137,332, 108,349, 166,349, 79,366,137,366,195,366,108,383,166,383,79,400,137,400,195,400, 108,417, 166,417, 137,434};
	
	/**
	 * Base decay rate of the reward density level in processRewScores, scaled there by 4 /
	 * glogic.getMaxKrIndex().
	 */
	private final static float REWDENS_FALLSPEED	= 2.8f;				// reward density fall speed
	
	/**
	 * Density thresholds that processRewScores maps to stages 1, 2 and 3; crossing the top one
	 * also resets the level to 0.
	 */
	private final static float REWPTS_GOOD		= 4.0f;				// scores for reward info
	private final static float REWPTS_EXC		= 9.0f;
	private final static float REWPTS_CONGR		= 14.0f;
	/**
	 * Seconds a reward sprite stays on screen, reused as the display time of the field-resetting
	 * sprite.
	 */
	private final static float REWARD_SHOW_TIME	= 1.5f;
    
	/**
	 * Upper limit for gameTime in survival, enforced wherever survival adds time.
	 */
	public final static float SRV_MAXGAMETIME	= 600.0f;			// 10 minutes
	/**
	 * processSurvivalMode sets the number of kinds to sqrt(score / 460) + 4, capped at 7.
	 */
	private final static float SRV_KR_ADD_PERIOD= 460.0f;			// survival period
	private final static float ARROWS_SHOW_TIME	= 13f;				// show arrows after 13 seconds
	/**
	 * Survival points needed to raise the big-bang type by one step.
	 */
	private final static float SURVIVAL_BBANG_PRICE 	= 300.0f;	// points needed for a big bang
	/**
	 * Each 500 points of survival score unlocks the next bonus, up to index 7, and the same period
	 * scales the compensation factor.
	 */
	private final static int	SRV_BONUS_OPEN_PERIOD	= 500;			// bonus access period
	/**
	 * processFreeze fades the ice in during the first FREEZE_PROGRESS_TIME seconds of the 20 s
	 * freeze and out during the last.
	 */
	private final static float FREEZE_TOTAL_TIME= 20.0f;
	private final static float FREEZE_PROGRESS_TIME= 1.0f;				// freeze fade time
	
	/**
	 * Multiplies every tick's time in process; debug key handling toggles it between 1 and 0.1.
	 * Being static, it outlives the level instance.
	 */
	private static float mDbgTimerMult	= 1.0f;

	// classes
	public GameLogic glogic;
	public KrHolder kh;
	
	// counters / timers /time stamps
	private float mShineTimer		= 0;
	/**
	 * Seconds since the last kill, swap or bonus; processArrows shows a hint once it passes
	 * ARROWS_SHOW_TIME.
	 */
	private float mArrowsTimer 		= 0;
	private float mHelpTimer		= 0;
	/**
	 * Runs down from 0.8 s after a survival help page opens; onHideSurvModeHelp ignores taps until
	 * it reaches 0.
	 */
	private float mSurvHelpTimer	= 0;

	private HelpLevel mHelpLevel	= null;

	// drawing state
	private boolean draw_vscr		= false;
	private boolean redraw_content	= true;
	private Sprite mScreen			= null;

	// selection
	private int mSelectedKr			= -1;
	private boolean mHammerSelected	= false;

	// 4 special 
	private boolean mToHideScreen 		= false;
	/**
	 * Element index just before the first kr sprite: the sprite for kind id is
	 * mGraphicElementsArray[mKrBegin + id]. initSpecialSprites sets it to 38.
	 */
	private int 	mKrBegin			= 0;

	// helper sprites array
	Sprite[] mSpecSprites			= new Sprite[SP_COUNT];
	// mosaic 
	Sprite mMosaicBg 				= null;		// bg of presentation mosaic
	Sprite mMosaicPieces 			= null;		// all pieces
	// help 
	Sprite mHelpTabula 				= null;
	Sprite mHelpArrow 				= null;
	// 
	private Sprite[] mMosaicSprites = null;
	private Sprite[]mLockSprites 	= null;
	/**
	 * Six floats per cell: [0],[1] draw position and [2] current frame, with -1 meaning idle.
	 * killKr starts it at 0, process adds one frame per tick, and draw shows it while it is 0 or
	 * more.
	 */
	private float[] mDeathAnProps	= new float[49*6];
	/**
	 * Six floats per cell: [0],[1] start, [3],[4] target (the score text), [5] progress from 0 to
	 * 1 and [2] a tick counter, with -1 meaning idle.
	 */
	private float[] mFlySoulsProps	= new float[49*6];
	private Sprite mDeathAnSp  		= null;
	private Sprite mFlySoulsSp 		= null;
	private Text mScoreText			= new Text( "score", "0" );
	/**
	 * Set whenever the score changes; process pushes the score into mScoreText only when it is
	 * set, then clears it.
	 */
	private boolean mScoreUpdateNeeded = false;
	
	// positions
	private int[] mCurrentMosPlaces = null;
	// big bang animation
	private SpriteAnimation mBbang = null;						// bbang
	// rewards
	Sprite mRewSp 					= null;
	/**
	 * Seconds left on the current reward sprite, counted down in drawRewards.
	 */
	private float mDrawRevTimer		= 0;

	/**
	 * Guards endGameLevel so a game's ending is reported only once.
	 */
	private boolean  mGameEnded 	= false;
	/**
	 * Keeps mainGameLevelPassed from being reported twice for the same win.
	 */
	private	boolean mLevPassed		= false;
	/**
	 * Seconds since the last touch, capped at 5 in process; draw sleeps 3 ms longer per idle
	 * second, so up to 50 ms per frame.
	 */
	private float mUserIdleTime		= 0;

	// <--------------- class SaveData begin --------------->
	static class SaveData implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		public GameLogic.SaveData logicData = null;		// data for glogic
		
		/**
		 * One entry per cell, row*7+col; checkLoadedData rejects the save if any entry is null or
		 * holds an invalid id.
		 */
		public Kr[] gamefield			= new Kr[49];	// game field data
		public int mosaicCollected		= 0;			// collected mosaic pieces
		public float gameTime			= 0.0f;			// total game time, sec
		private float freezeTimer		= 0.0f;			// freeze timer 
		public float localScore			= 0.0f;			// score
		private int hammerPoints		= 0;
				
		public boolean bbangActive	= false;			// big bang available
		/**
		 * Sized 14, the largest mosaic table; entry p tells whether piece p arrives locked or has
		 * already been collected.
		 */
		public boolean[] lockedMosaics 		= new boolean[14];
		public boolean[] placedMosaics 		= new boolean[14];
				
		public	int gameMode		= 0;				// current mode
		public int helpMode			= 0;				// help mode
		public int srvBbangPoints	= 0;				// points towards the next big bang
		public int 	srvBbangType	= 0;				// type of big bang
		public float srvCompensFactor	= 1.0f;			// compensation factor
		public int srvHelpPageIdx	= -1;				// help index
		public int srvLastBonusAccess	= 0;			// last bonus access
		public int srvLastMosIdx	= 0;				// last mosaic index
		public int srvMaxKrIndex	= 4;				// max index of kr
		public int statGemsBursted	= 0;				// gems bursted in this game
		/**
		 * Written by saveData from several other fields and compared in loadData; a mismatch makes
		 * init start a fresh level.
		 */
		public int cf1				= 0;				// checksum
	}
	private SaveData mData = new SaveData();
	// <--------------- class SaveData end --------------->
	
	CardinalGame(){
		// Clears both per-piece flag arrays.
		for( int i = 0; i < mData.lockedMosaics.length; i ++ ){
			mData.lockedMosaics[i] = false;
			mData.placedMosaics[i] = false;
		}
	}
	
	/**
	 * Truncates the float score toward zero, e.g. 12.9 becomes 12.
	 */
	public int getLocalScore(){ return (int)mData.localScore; }
	public void setLocalScore( int score ){ mData.localScore = score; }
	@Override
	public void afterContLoad(){
	}
	
	/**
	 * Looks up the two text elements by name, so it must run after the level's elements are
	 * loaded; the paint flags smooth the score digits.
	 */
	private void initText(){
		mScoreText = (Text) getElement( "scoretext" );
		mScoreText.getPaint().setSubpixelText(true);
		mScoreText.getPaint().setAntiAlias(true);
		mScoreText.getPaint().setDither(true);
		
		mSurvScText = (Text) getElement( "surv_score" );
	}
	
	/**
	 * Binds the 36 special sprites, sets their starting visibility, and precomputes per-cell
	 * positions for the death and soul animations used by killKr and draw.
	 */
	private void initSpecialSprites(){
		// Element 38 is the last special sprite (SP_SURVSCORE + SPHAND_IDX), so kind ids from 1
		// upward map to element 39 onward.
		mKrBegin = 38;
		// special sprites first
		for( int k = 0; k < SP_COUNT; k ++ ){
			mSpecSprites[k] = (Sprite)mGraphicElementsArray[k + SPHAND_IDX];
			mSpecSprites[k].setVisible( true );
		}
		// The marker rotates and scales around its centre instead of its top-left corner.
		centerPivot( mSpecSprites[SP_MARKER] );	
		mSpecSprites[SP_CLOCK].setVisible(false);
		mSpecSprites[SP_RESETTING].setVisible(false);
		mSpecSprites[SP_HAMMER_ANIM].setVisible( false );
		// individual sprites for death
		mSpecSprites[SP_KRDEATH].setMode( 15 );
		mSpecSprites[SP_KRDEATH].setVisible( false );
		// let's create death and molecule explosion animations
		mDeathAnSp = new Sprite( "krdeath", "img/cardinal/krdeath.jpg", 8, 8, false );
		mFlySoulsSp = new Sprite( "soul", "img/cardinal/soul.png", 4, 4, true );
		mDeathAnSp.setMode( 15 );
		mFlySoulsSp.setMode( 15 );				// Transluency

		// Cell 0 has xp = 6, yp = 23, so its death animation starts at (-10, 19) and its soul at
		// (16, 33); -1 in slot 2 marks both idle.
		for( int k = 0; k < 49; k ++ ){
			mDeathAnProps[k * 6 + 2] = -1;
			int xp = k % 7 * 44 + GF_BX;
			int yp = k / 7 * 44 + GF_BY;
			mDeathAnProps[k * 6 + 0] = xp - 16;
			mDeathAnProps[k * 6 + 1] = yp - 4; 
			// flying souls
			mFlySoulsProps[k * 6 + 2] = -1;
			mFlySoulsProps[k * 6 + 0] = xp + 10;
			mFlySoulsProps[k * 6 + 1] = yp + 10;
			mFlySoulsProps[k * 6 + 3] = 0;			// x final
			mFlySoulsProps[k * 6 + 4] = 0; 			// y final
			mFlySoulsProps[k * 6 + 5] = 0; 			// t final
		}
	}
	
	/**
	 * Creates the mosaic background, the mosaic piece sprites and the lock sprites.
	 */
	private void initMosaicScreen(){
		// The background file is named by piece count, e.g. 7 pieces loads img/cardinal/07.jpg.
		String fname = String.format( "img/cardinal/%02d.jpg", glogic.getMosaicCount() ); 	
		// This runs at every level start and after each survival win, so old sprites are released
		// before new ones replace them.
		if( mMosaicBg != null ) mMosaicBg.done();
		mMosaicBg = new Sprite( "mosaic", fname );
		mMosaicBg.setPos( 76, 331 );
		// mosaic pieces
		if( Hub.Game.getMainData().survMode ){
			mData.srvLastMosIdx = (mData.srvLastMosIdx +1) % 3;
			fname = "img/cardinal/mosaic/surv1.png";
		}else{
			fname = String.format( "img/cardinal/mosaic/lev%02d.png", glogic.getLevelIndex() ); 
		}
		if( mMosaicPieces != null ) mMosaicPieces.done();
		for( int i = 0; mMosaicSprites != null && i < mMosaicSprites.length; i ++ ){
			mMosaicSprites[i].done();
			mLockSprites[i].done();
		}
		mMosaicPieces = new Sprite( "mosaic_pieces", fname, glogic.getMosaicCount(), glogic.getMosaicCount() );
		mMosaicSprites = new Sprite[glogic.getMosaicCount()];
		mLockSprites = new Sprite[glogic.getMosaicCount()];
		// Each collected-piece sprite shows its own frame i and stays hidden until processLowLine
		// flies it in; lock sprites stay hidden until distributeMosaic or the restore in
		// startGameLevel places them.
		for( int i = 0; i < mMosaicSprites.length; i ++ ){
			mMosaicSprites[i] = new Sprite( "mosaic_pieces", fname, glogic.getMosaicCount(), glogic.getMosaicCount() );
			mMosaicSprites[i].setCurFrame( i );
			mMosaicSprites[i].setVisible( false );
			mLockSprites[i] = new Sprite( "zamok"+i, "img/cardinal/zamok.png" );
			mLockSprites[i].setVisible( false );
		}
	}
	
	/**
	 * Campaign only: levels 8 and 10 open a tutorial page for 10 s; level 8 also fills the hammer
	 * and level 10 makes the next bonus switchable. Any other level goes straight to onHelpHide.
	 */
	private void initHelpPics(){
		if( !Hub.Game.getMainData().survMode ){
			mData.helpMode = 0;
			switch( glogic.getLevelIndex() ){
			case 8:
				mHelpTabula = new Sprite( "help_tab", "img/cardinal/help_t2.jpg" );
				mHelpTabula.setPos( 81, 215 );
				mHelpArrow = new Sprite( "help_arrow", "img/cardinal/help_arrow1.png" );
				mHelpArrow.setPos( 212, 326 );
				mData.helpMode = 1;
				mData.hammerPoints = glogic.getHammerPointsMax();
				break;
			case 10:
				mHelpTabula = new Sprite( "help_tab", "img/cardinal/help_t1.jpg" );
				mHelpTabula.setPos( 60, 235 );
				mHelpArrow = new Sprite( "help_arrow", "img/cardinal/help_arrow.png" );
				mHelpArrow.setPos( 58, 302 );
				mData.helpMode = 1;
				glogic.setBonusChangeable();
			    break;
			}			
			if( mData.helpMode == 0 ) onHelpHide();
			else {
				mHelpTimer = 10.0f;
				mData.gameMode = GMODE_SHOW_HELP;
			}
		}
	}

	/**
	 * Called when a help page closes or times out. If the profile's bang value differs from
	 * old_bang, it opens the big-bang page once and records the new value; otherwise it returns to
	 * normal play and drops the help sprites. In survival it does nothing.
	 */
	private void onHelpHide(){
		if( !Hub.Game.getMainData().survMode ){
			if( Hub.Game.getProfileData().old_bang != Hub.Game.getProfileData().bang ){
				mData.helpMode = 2;
				mHelpTabula = new Sprite( "help_tab_bb", "img/cardinal/help_t3.jpg" );
				mHelpTabula.setPos( 88, 305 );
				mHelpArrow = new Sprite( "help_arrow", "img/cardinal/help_arrow.png" );
				mHelpArrow.setPos( 65, 392 );
				mHelpTimer = 10.0f;
				mData.gameMode = GMODE_SHOW_HELP;
				Hub.Game.getProfileData().old_bang = Hub.Game.getProfileData().bang;
			}else{
				mData.gameMode = GMODE_NORMAL;
				mData.helpMode = 0;
				mHelpTimer = 0;
				mHelpTabula = null;
				mHelpArrow = null;
			}
		}
	}
	
	private void centerPivot( Sprite sprite ){
		// Puts the pivot at the sprite centre, e.g. (22, 22) for a 44x44 sprite.
		sprite.setPivot( sprite.getWidth() / 2, sprite.getHeight() / 2 );
	}

	/**
	 * With resetData it starts a fresh level: clears score, hammer, counters and time, fills the
	 * board and shows help. Without it, it rebuilds only the visuals from a restored mData. Both
	 * paths rebuild the mosaic and big-bang sprites.
	 */
	public void startGameLevel( boolean resetData ){
		mGameEnded = false;
		mLevPassed = false;
		mToHideScreen = false;
		mScoreUpdateNeeded = true;

		glogic.setSurvmode( Hub.Game.getMainData().survMode );
		// Runs on both paths, which is why init applies saved logic data only after this call.
		glogic.startNewGame();

		mSelectedKr = -1;
		mFreezeAlpha = 0;

		mShineTimer = 0;
		mArrowsTimer = 0;
		mHelpTimer = 0;

		mHammerSelected = false;
		mTicTacPlaying = false;
		mMosBlinkTimer = 0;

		if( resetData ){
			if(! Hub.Game.getMainData().survMode ){
				// Survival keeps the bbangActive and gameMode that initSurvival already set.
				mData.bbangActive = glogic.getBigBangType() > 0;
				mData.gameMode = GMODE_NORMAL;
			}
			mData.helpMode = 0;
			mData.hammerPoints = 0;
			mData.localScore = 0;
			
			mData.srvMaxKrIndex = 4;
			mData.srvLastBonusAccess = 0;
			mData.mosaicCollected = 0;
			// Full time budget from glogic; survival then starts with 60% of it, e.g. 200 s
			// becomes 120 s.
			mData.gameTime = glogic.getTotalGameTime();
			mData.freezeTimer = 0;
			mData.statGemsBursted = 0;
			
			if( Hub.Game.getMainData().survMode ){
				mData.gameTime *= 0.6f;
			}

			// The time bar shines for 2 s at the start.
			mShineTimer = 2.0f;

			kh.initialFill();
			
			initHelpPics();
		}
		// Frame 1 of element 0 is the frame doFreeze shows during a freeze, so a restored freeze
		// looks frozen straight away.
		if( mData.freezeTimer > 0 ) ((Sprite)mGraphicElementsArray[0]).setCurFrame( 1 );

		// Stops any ticking loop left from the previous game.
		Hub.Sound.stopLoopSound();
		initMosaicScreen();
		reloadBbangSprite();
		
		// Must come before the lock restore and distributeMosaic, which both read
		// mCurrentMosPlaces.
		switch( glogic.getMosaicCount() ){
		    case 4:  mCurrentMosPlaces = mMosPlaces_4; 	break;
		    case 7:  mCurrentMosPlaces = mMosPlaces_7; 	break;
		    case 9:  mCurrentMosPlaces = mMosPlaces_9; 	break;
		    case 10: mCurrentMosPlaces = mMosPlaces_10; break;
		    case 11: mCurrentMosPlaces = mMosPlaces_11; break;
		    case 13: mCurrentMosPlaces = mMosPlaces_13; break;
		    case 14: mCurrentMosPlaces = mMosPlaces_14; break;
			default:
				mCurrentMosPlaces = mMosPlaces_4;
		}

		// Each saved lock is drawn at its piece place plus (12, 11), e.g. piece 0 of the 4-piece
		// table at (149, 377), and stays hidden if the piece was already collected.
		if( !resetData ){
			// restore mosaic locks
			int totalCells = glogic.getMosaicCount();
			for( int lInd = 0; lInd < totalCells; lInd ++ ){
				if( mData.lockedMosaics[lInd] ){
					mLockSprites[lInd].setPos(mCurrentMosPlaces[lInd*2 + 0] + ZAMOK_BIAS + 1, mCurrentMosPlaces[lInd*2 + 1] + ZAMOK_BIAS );
					mLockSprites[lInd].setVisible( !mData.placedMosaics[lInd] );
				}
			}
			// A save taken after the last piece arrived but before the result showed replays the
			// win.
			if( mData.gameMode == GMODE_NORMAL && mData.mosaicCollected == glogic.getMosaicCount() ){
				startShowGameResult( true, false );
			}
		}else{
			// show mosaic - do random
			distributeMosaic();
			if( !Hub.Game.getMainData().survMode ) playSound( SND_GAMESTART );
		}
	}

	/**
	 * Checks the saved mosaic bookkeeping: pieces on the field must match logicData.mosaicOnGf,
	 * and pieces left + collected + on field must equal the mosaic count. E.g. 3 left, 2 collected
	 * and 2 on field pass for 7 pieces. A missing logicData fails.
	 */
	private boolean checkMosCount(){
		int mosOnGf = 0;
		for( int i = 0; i < kh.gamefield.length; i ++ ){
			if( mData.gamefield[i] != null && mData.gamefield[i].id >= 100 ) mosOnGf ++;
		}
		boolean consistent = false;
		if( mData.logicData == null ) { consistent = false; }
		else if( mData.logicData.mosaicOnGf != mosOnGf ){ consistent = false; }
		else {
			int totalMos = mData.logicData.mosaicPiecesLeft + mData.mosaicCollected + mosOnGf;
			consistent = totalMos == glogic.getMosaicCount(); 
		}
		return consistent;
	}
	
	/**
	 * Distributes random mosaic.
	 * Mosaic is locked proportionally to count of mosaic pieces locked.
	 */
	private void distributeMosaic(){
		// Walks pieces from index 1, wrapping past the end and skipping piece 0, and locks each
		// visited piece with probability locked / (count - 2) until the quota is used up; e.g. 2
		// locks among 7 pieces gives 0.4.
		int lockedCells = glogic.getLockedCellsCount();
		int totalCells = glogic.getMosaicCount();
		float lsProb = (float)lockedCells / (totalCells-2);
		
		for( int i = 0; i < totalCells; i ++ ){
			// Clears the flags of the current count only; entries past the count keep their
			// values.
			mData.lockedMosaics[i] = false;
			mData.placedMosaics[i] = false;
		}
		int lInd = 1;
		while( lockedCells > 0 ){
			if( (Math.random() < lsProb) && (lInd != 0) ){	// first cell is never locked
				mData.lockedMosaics[lInd] = true;
				mLockSprites[lInd].setPos( mCurrentMosPlaces[lInd*2 + 0] + ZAMOK_BIAS + 1, mCurrentMosPlaces[lInd*2 + 1] + ZAMOK_BIAS );
				mLockSprites[lInd].setVisible( true );
				lockedCells --;
			}
			lInd = (lInd + 1) % (totalCells);
		}
	}
	
	/**
	 * Loads img/cardinal/bbang_<type>.png and places it by type, e.g. type 2 at (20, 426). Type 0
	 * has no sprite, so the big bang is switched off.
	 */
	private void reloadBbangSprite(){
		int bbType = glogic.getBigBangType();
		if( glogic.getBigBangType() > 0 ){
			String bbangFname = "img/cardinal/bbang_" + bbType + ".png";
			if( mBbang != null ) mBbang.done();
			mBbang = new SpriteAnimation( "krdeath", bbangFname, 5, 5 );
			switch( bbType ){
			case 1:
				mBbang.setPos( 25, 431 );
				break;
			case 2:
				mBbang.setPos( 20, 426 );
				break;
			case 3:
				mBbang.setPos( 11, 416 );
				break;
			default:
			}
			mBbangFrame = 0;
		}else{
			mData.bbangActive = false;
		}
	}
	
	/**
	 * Survival reports the score. The campaign restarts the level when time ran out and otherwise
	 * moves on. mGameEnded makes later calls do nothing.
	 */
	public void endGameLevel(){
		if( !mGameEnded ){
			mGameEnded = true;
			if( Hub.Game.getMainData().survMode ){
				Hub.Game.survivalPassed( (int)mData.localScore );
			}else{
				if( mData.gameTime <= 0 ){
					// time ran out - restart the level
					startGameLevel( true );
				}else{
					Hub.Game.proceedWithMainGameLevel();
				}
			}
		}
	}
	
	/**
	 * Paints in layers: background, time bar, selection marker, mosaic, hammer, board, collected
	 * pieces, bonus and score, effects, death markers, shine, arrows, help, hammer animation,
	 * rewards, flying souls, and the result on top.
	 */
	@Override
	public void draw(Canvas canvas) {
		if( !mToHideScreen ){
			int sleepMs = 35;
			// A 35 ms base sleep plus 3 ms per idle second, up to 50 ms after 5 idle seconds.
			Utils.doSleepFps( sleepMs + (int)(mUserIdleTime * 3f) );		// sleep longer while the user is idle
			Canvas c = canvas;
			
			// In survival help mode the help level replaces the whole board.
			if( mData.gameMode != GMODE_SURVIVAL_HELP ){
				if( redraw_content || !draw_vscr ){
					// background - first 3 elements of the array
					for( int n = 0; n <= 2; n ++ )
						if( mGraphicElementsArray[n] != mScreen )
							mGraphicElementsArray[n].draw( c );	
				}
				// calculate timer progress
				int timeProgress = (int) (mSpecSprites[SP_TIMER].getWidth() * mData.gameTime / glogic.getTotalGameTime());
				// The bar is clipped to the share of time left, e.g. a 200 px bar with 30 of 120 s
				// shows 50 px.
				mSpecSprites[SP_TIMER].setClipRect( 0, 0, timeProgress, -1 );
				mSpecSprites[SP_TIMER].draw( c );
				drawSelected( c );
				mMosaicBg.draw( c );
				drawHammer( c );
	
				drawKrs( c );
				drawMosPieces( c );
	
				drawNextBonusAndBigbang( c );
				mScoreText.draw( c );
	
				drawBlinkEffects( c );
				drawBonusEffects( c );
	
				// death markers
				for( int i = 0; i < 49; i ++ ){
					// Only cells whose death animation is running (frame 0 or more) are drawn.
					if( mDeathAnProps[i*6+2] >= 0 ){
						mDeathAnSp.setCurFrame( (int)mDeathAnProps[i*6+2] );
						mDeathAnSp.setPos( mDeathAnProps[i*6 + 0], mDeathAnProps[i*6 + 1] );
						mDeathAnSp.draw(c);
					}
				}
	
				// The shine timer runs down here, once per drawn frame, and alpha swings between
				// 0.4 and 1.0.
				if( mShineTimer > 0 ){
					mShineTimer -= Hub.TimeQuantum;
					float aa = 0.3f * (float)Math.sin( mShineTimer * 20.0 ) + 0.7f;
					mSpecSprites[SP_TIMER_SHINE].setClipRect( 0, 0, timeProgress, -1 );
					mSpecSprites[SP_TIMER_SHINE].setColor( aa, 1, 1, 1 );
					mSpecSprites[SP_TIMER_SHINE].draw( c );
					mSpecSprites[SP_CLOCK].draw( c );
				}
	
				drawArrows( c );
	
				// The help arrow pulses with the same sine, between 0.4 and 1.0.
				if( mData.helpMode != 0 && mHelpTabula != null ){
					mHelpTabula.draw( c );
					float aa = (float)(Math.sin(mHelpTimer * 20.0) * 0.3 + 0.7);
					mHelpArrow.setColor( aa, 1, 1, 1 );
					mHelpArrow.draw( c );
				}
				
				// hammer animation
				if( mSpecSprites[SP_HAMMER_ANIM].isVisible() ) mSpecSprites[SP_HAMMER_ANIM].draw(canvas);
				// reward 
				drawRewards( c );
	
				// flying icons
				for( int i = 0, starsCnt = 0; i < 49; i ++ ){
					// At most eight souls are drawn per frame, because the counter is checked
					// before it is raised.
					if( starsCnt <= 7 && mFlySoulsProps[i*6+2] >= 0 ){
						mFlySoulsSp.setCurFrame( (int) mFlySoulsProps[i*6 + 5] );
						// Linear blend from the start to the target by progress t, e.g. t = 0.25
						// gives three quarters start and one quarter target.
						float px = mFlySoulsProps[i*6 + 0] * ( 1 - mFlySoulsProps[i*6 + 5] ) + mFlySoulsProps[i*6 + 3] * mFlySoulsProps[i*6 + 5];
						float py = mFlySoulsProps[i*6 + 1] * ( 1 - mFlySoulsProps[i*6 + 5] ) + mFlySoulsProps[i*6 + 4] * mFlySoulsProps[i*6 + 5];
						mFlySoulsSp.setPos( px, py );
						mFlySoulsSp.draw(canvas);
						starsCnt ++;
					}
				}
				// end game
				if( mData.gameMode == GMODE_END_GAME ) drawGameResult(c);
			}else{
				// draw survival-mode hints
				mHelpLevel.draw( c );
			}
		}
	}
	
	/**
	 * Campaign only: the lose sprite if time ran out, otherwise the win sprite, drawn with the
	 * jitter effect.
	 */
	private void drawGameResult(Canvas c){
		if( !Hub.Game.getMainData().survMode ){
			Sprite ssp = mSpecSprites[SP_WIN];
			if( mData.gameTime <= 0 ){
				ssp = mSpecSprites[SP_LOOSE];
			}
			drawBlinkedSprite(ssp, c);
		}
	}
	
	/**
	 * Draws the sprite once at full alpha in mode 16, then again in mode 15 shifted by up to 4 px
	 * on each axis with random alpha 0.4..1.0, then restores its position and leaves it in mode
	 * 16.
	 */
	private void drawBlinkedSprite( Sprite ssp, Canvas c){
	// blinking by itself
		float posX = ssp.getX();
		float posY = ssp.getY();
		ssp.setMode(16);
		ssp.setColor(1f, 1f, 1f, 1f);
		ssp.draw(c);
		ssp.setMode( 15 );
		
		ssp.setPos( posX + (float)(Math.random() * 8.0 - 4.0), 
				posY + (float)(Math.random() * 8.0 - 4.0) );				
				
		float aa = (float)(Math.random() * 0.6) + 0.4f;
		ssp.setColor(aa, 1f, 1f, 1f);
		ssp.draw(c);
		
		ssp.setPos(posX, posY);
		ssp.setMode(16);
		
	}
	
	/**
	 * Consumes the stage that processRewScores queued: the stage picks the sprite, which starts at
	 * y 153 and moves 200 px up over 1.5 s.
	 */
	private void drawRewards(Canvas c){
		if( mSpecSprites[SP_RESETTING].isVisible() ){
			mSpecSprites[SP_RESETTING].draw( c );
		}
		
		switch( mScoreDensStage ){
		case 1:	// good
			mDrawRevTimer = REWARD_SHOW_TIME;
			mRewSp = mSpecSprites[SP_REW_GOOD];
			mRewSp.setPos( 116, 153 );
			mRewSp.setPos( 116, 153 - 200, REWARD_SHOW_TIME );
			break;
		case 2:
			mDrawRevTimer = REWARD_SHOW_TIME;
			mRewSp = mSpecSprites[SP_REW_EXCELLENT];
			mRewSp.setPos( 83, 153 );
			mRewSp.setPos( 83, 153 - 200, REWARD_SHOW_TIME );
			break;
		case 3:
			mDrawRevTimer = REWARD_SHOW_TIME;
			mRewSp = mSpecSprites[SP_REW_CONGRAT];
			mRewSp.setPos( 26, 153 );
			mRewSp.setPos( 26, 153 - 200, REWARD_SHOW_TIME );
			break;
		}
		// Cleared at once so that a queued stage starts its sprite only once.
		mScoreDensStage = 0;
		
		if( mDrawRevTimer > 0 && mRewSp != null ){
			// Fades with the time left: at 0.75 s alpha is 0.74..0.9, and near the end it falls to
			// about 0.1.
			float alpha = (float)(Math.sin(mDrawRevTimer * 40.0) * 0.1 + 0.9) * 1.6f * mDrawRevTimer / REWARD_SHOW_TIME + 0.1f;
			mRewSp.setColor( alpha, 1, 1, 1 );
			mRewSp.draw( c );
			mDrawRevTimer -= Hub.TimeQuantum;
			// Once the sprite expires, the pending density is dropped too.
			if( mDrawRevTimer <= 0 ){
				mScoreDensity = 0;
				mDrawRevTimer = 0;
				mScoreDensStage = 0;
			}
		}
	}
		
	private void drawArrows( Canvas c ){
		for( int ai = SP_ARROWS_H; ai <= SP_ARROWS_V; ai ++ ){
			if( mSpecSprites[ai].isVisible() ){
				mSpecSprites[ai].draw( c );
			}
		}
		
	}
	
	/**
	 * Collected pieces with any visible lock, then the burst played where a piece lands.
	 */
	private void drawMosPieces( Canvas canvas ){
		for( int j = 0; j < mMosaicSprites.length; j ++ ){
			mMosaicSprites[j].draw(canvas);
			if( mLockSprites[j].isVisible() ){
				mLockSprites[j].draw(canvas);
			}
		}
		if( mSpecSprites[SP_KRDEATH].isVisible() ) mSpecSprites[SP_KRDEATH].draw(canvas);
	}
	
	private void drawSelected( Canvas canvas ){
		if( mSelectedKr >= 0 ){
			// The marker is placed 2 px up and left of the cell origin.
			mSpecSprites[SP_MARKER].setPos( mSelectedKr % 7 * 44 + GF_BX - 2, mSelectedKr / 7 * 44 + GF_BY - 2 );
			mSpecSprites[SP_MARKER].draw( canvas );
		}
	}

	private Rect mHamRect = new Rect();
	private float mHamBlinkTimer = 0;
	private float mMosBlinkTimer = 0;
	/**
	 * Only for levels with a hammer. The bar fills with hammerPoints / max, e.g. 30 of 60 shows
	 * half its width. Once full, the bar blinks with alpha 0.5..1.0 and the icon shows at full
	 * colour, jittering while selected; otherwise the icon is dimmed to 0.7.
	 */
	private void drawHammer( Canvas canvas ){
		if( glogic.getHammerPointsMax() != 0 ){
			mSpecSprites[SP_HAMMER_PROG_L].draw( canvas );

			float progF = (float)mData.hammerPoints / glogic.getHammerPointsMax();
			mHamRect.left = 0;
			mHamRect.top = 0;
			mHamRect.right = (int)(mSpecSprites[SP_HAMMER_PROG_H].getWidth() * progF);
			mHamRect.bottom = mSpecSprites[SP_HAMMER_PROG_H].getHeight();

			mSpecSprites[SP_HAMMER_PROG_H].setClipRect( mHamRect.left, mHamRect.top, mHamRect.right, mHamRect.bottom );
			if( mData.hammerPoints >= glogic.getHammerPointsMax() ){
				mHamBlinkTimer += Hub.TimeQuantum;
				float aa = (float)(0.25f * Math.sin( 20.0 * mHamBlinkTimer ) + 0.75 );
				mSpecSprites[SP_HAMMER_PROG_H].setColor( aa, 1,1,1 );
				mSpecSprites[SP_HAMMER_PROG_H].draw( canvas );
				mSpecSprites[SP_HAMMER_PROG_H].setColor( 1,1,1,1 );
				if( mHammerSelected ){
					drawBlinkedSprite( mSpecSprites[SP_HAMMER_STATIC], canvas );					
				}else{
					mSpecSprites[SP_HAMMER_STATIC].setColor( 1,1,1,1 );
					mSpecSprites[SP_HAMMER_STATIC].draw( canvas );
				}
			}else{
				mHamBlinkTimer = 0;
				mSpecSprites[SP_HAMMER_PROG_H].draw( canvas );
				mSpecSprites[SP_HAMMER_STATIC].setColor( 0.7f, 1, 1, 1 );
				mSpecSprites[SP_HAMMER_STATIC].draw( canvas );
			}
		}
	}

	/**
	 * First pass draws every cell shifted by its hbias/vbias offsets; second pass draws line
	 * explosions on top; ice overlays come last while a freeze is visible.
	 */
	private void	drawKrs( Canvas canvas ){
		final int w = 44;		// never changes
		for( int i = 0; i < 49; i ++ ){
			Kr kr = kh.gamefield[i];
			if( kr != null ){
				int xp = i % 7 * w + GF_BX + (int)kr.hbias;
				int yp = i / 7 * w + GF_BY + (int)kr.vbias;

				// Ids above 100 are mosaic pieces using frame id - 101, e.g. id 103 uses frame 2.
				if( kr.id > 100 ){
					mSpecSprites[SP_MOS_BG].setPos( xp, yp );
					mSpecSprites[SP_MOS_BG].draw( canvas );
					mMosaicPieces.setCurFrame( kr.id - 100 - 1 );
					mMosaicPieces.setPos( xp, yp );
					mMosaicPieces.draw( canvas );
					// some blinking - additive blending, one piece at a time
					mMosBlinkTimer += Hub.TimeQuantum;
					if( ((int)mMosBlinkTimer + i) % 7 < 1 ){
						mMosaicPieces.setMode( 15 );
						float aa = (float)(Math.random() * 0.7);
						mMosaicPieces.setColor( aa, 1, 1, 1 );
						mMosaicPieces.draw( canvas );
						mMosaicPieces.setColor( 1, 1, 1, 1 );
						mMosaicPieces.setMode( 16 );
					}
				}else {
					Utils.dbgInfo1 += kr.id * 1000;
					// Kind sprite from the element array, e.g. id 3 uses element 41.
					Sprite curSp = (Sprite)mGraphicElementsArray[mKrBegin + kr.id];
					// During a freeze, kinds 1..7 show frame 0 under the freeze overlay frame id -
					// 1 at mFreezeAlpha, and the plain sprite is skipped once the overlay is fully
					// opaque.
					if( mData.freezeTimer > 0 && kr.id <= 7 ){
						curSp.setPos(xp, yp);
						curSp.setCurFrame( 0 );
						mSpecSprites[SP_FREEZE_KR].setPos( xp, yp );
						mSpecSprites[SP_FREEZE_KR].setCurFrame( kr.id-1 );
						mSpecSprites[SP_FREEZE_KR].setColor( mFreezeAlpha, 1, 1, 1 );
						if( mFreezeAlpha < 1 ) curSp.draw( canvas );
						mSpecSprites[SP_FREEZE_KR].draw( canvas );
					}else if( !(mData.freezeTimer > 0) && kr.id <= 7 && !(kr.animSpeed > 0) && kr.hbias == 0 && kr.vbias == 0 && kr.frameIndex == 0 ){
						// draw single frame
						mSpecSprites[SP_KR_STATIC].setPos( xp, yp );
						// Idle kinds at rest share one single-frame sprite.
						mSpecSprites[SP_KR_STATIC].setCurFrame( kr.id - 1 );
						mSpecSprites[SP_KR_STATIC].draw( canvas );
					}else{
						curSp.setPos( xp, yp );
						curSp.setCurFrame( (int)kr.frameIndex );
						// During a freeze, bonus kinds 8..14 are drawn dimmed to 0.6.
						if( mData.freezeTimer > 0 && kr.id >= 8 && kr.id <= 14 ){
							curSp.setColor(0.6f, 1, 1, 1);
							curSp.draw(canvas);
							curSp.setColor(1, 1, 1 ,1);
						}else curSp.draw(canvas);
					}
					
					if( kr.bonusOverlay != 0 ){
						// The overlay sprite follows the same element lookup, e.g. overlay 12 uses
						// element 50.
						Sprite bonSp = (Sprite)mGraphicElementsArray[mKrBegin + kr.bonusOverlay];
						bonSp.setPos( xp, yp );
						bonSp.draw(canvas);
					}
	
					// A lock stays hidden while lockInvisible is above 0, the 0.3 s that
					// onMosPieceReached gives while the lock sprite flies in.
					if( kr.locked && kr.lockInvisible <= 0 ){
						mSpecSprites[SP_ZAMOK].setPos( xp + ZAMOK_BIAS, yp + ZAMOK_BIAS );
						mSpecSprites[SP_ZAMOK].draw( canvas );
					}
				}
			}
		}
		
		// draw explosions one more time - ON TOP !
		for( int i = 0; i < 49; i ++ ){
			Kr kr = kh.gamefield[i];
			if( kr != null ){
				int xp = i % 7 * w + GF_BX + (int)kr.hbias;
				int yp = i / 7 * w + GF_BY + (int)kr.vbias;
				
				// Mode 3 cells draw a horizontal line effect for dyingFlags bit 1 and a vertical
				// one for bit 2, stepping at 25 frames per second of dyingTime.
				if( kr.mode == 3 ){
					if( ( kr.dyingFlags & 1 ) != 0 ){
						int cf = (int)(kr.dyingTime * 25.0f);
						cf %= mSpecSprites[SP_DLINE_H].getFramesCount();
						mSpecSprites[SP_DLINE_H].setPos(xp + 8, yp + 10);
						mSpecSprites[SP_DLINE_H].setCurFrame( cf );
						mSpecSprites[SP_DLINE_H].draw(canvas);
					}
					if( ( kr.dyingFlags & 2 ) != 0 ){
						int cf = (int)(kr.dyingTime * 25.0f);
						cf %= mSpecSprites[SP_DLINE_H].getFramesCount();
						mSpecSprites[SP_DLINE_V].setPos(xp + 4,  yp + 8);
						mSpecSprites[SP_DLINE_V].setCurFrame( cf );
						mSpecSprites[SP_DLINE_V].draw(canvas);
					}
				}
			}
		}

		// draw freezy after everything
		if( mFreezeAlpha > 0 ){
			// Ice overlays are drawn whenever mFreezeAlpha is above 0.
			for( int i = SP_ICE_1; i <= SP_ICE_4; i ++ ){
				mSpecSprites[i].draw( canvas );
			}
		}
	}

	private float mNextBonTimer = 0;
	/**
	 * The next-bonus icon pulses with alpha 0..1 and shows frame nextBonus - 8. In survival a
	 * meter fills along an asin curve of points / 300: 150 points gives 0.5 and shows the lower
	 * half, 0 shows nothing, 300 shows it all. The big-bang sprite is drawn while active.
	 */
	private void	drawNextBonusAndBigbang( Canvas canvas ){
		if( glogic.isBonusChangeable() ){
			float alpha = (float)Math.sin(mNextBonTimer * 10.0f) * 0.5f + 0.5f;
			mSpecSprites[SP_NEXTBONUS].setCurFrame( glogic.getNextBonus() - 8 );
			mSpecSprites[SP_NEXTBONUS].setMode( 16 );
			mSpecSprites[SP_NEXTBONUS].setColor(alpha, 1, 1, 1);
			mSpecSprites[SP_NEXTBONUS].draw(canvas);
		}
		// draw surv info
		if( Hub.Game.getMainData().survMode ){
			if( glogic.getBigBangType() < 3 ) {
				Sprite cs = mSpecSprites[SP_BB_SRV_1 + glogic.getBigBangType()];
				cs.setVisible( true );
				int sszX = cs.getWidth();
				int sszY = cs.getHeight();
				float arg = mData.srvBbangPoints / SURVIVAL_BBANG_PRICE;
				arg = (float)(Math.asin(arg * 2 - 1) / Math.PI) + 0.5f;
				float newSzY = sszY * (1 - arg);
				
				mHamRect.left = 0;
				mHamRect.top = (int)newSzY;
				mHamRect.right = sszX;
				mHamRect.bottom = sszY;
				cs.setClipRect( mHamRect.left, mHamRect.top, mHamRect.right, mHamRect.bottom);
				cs.draw( canvas );
			}
		}
		if( mData.bbangActive ) mBbang.draw( canvas );
	}
	
	private float mBlinkTime01 = 0;
	private final float mMaxBlinkTime01 = 0.8f;
	/**
	 * Every 0.8 s the sparkle moves to the first non-empty, unshifted cell at or after a random
	 * start, offset (11, 8). Alpha follows sin(pi * t) as t falls from 1 to 0, and the sprite
	 * turns from 30 degrees to 0.
	 */
	private void drawBlinkEffects( Canvas canvas ){
		mBlinkTime01 -= Hub.TimeQuantum;
		if( mBlinkTime01 <= 0 ){
			int kri = (int)(Math.random() * 49);
			kri %= 49;
			for( int k = 0; k < 49; k ++ ){
				if( kh.gamefield[kri] != null && kh.gamefield[kri].vbias == 0 ){
					break;
				}
				kri = (kri + 1) % 49;
			}
			int px = kri % 7 * 44 + GF_BX + 11;
			int py = kri / 7 * 44 + GF_BY + 8;
			mSpecSprites[SP_BLINK01].setPos(px, py);
			mBlinkTime01 = mMaxBlinkTime01;
		}
		float pbt = mBlinkTime01 / mMaxBlinkTime01;
		float alpha = (float)Math.sin(Math.PI * pbt );
		mSpecSprites[SP_BLINK01].setRot( 30.0f * pbt );
		mSpecSprites[SP_BLINK01].setColor( alpha, 1, 1, 1 );
		mSpecSprites[SP_BLINK01].draw( canvas );
	}
	
	/**
	 * Remaining show time per effect, indexed by the sprite offset from SP_BKRA_1; process also
	 * counts every entry down each tick.
	 */
	private float[] mBonEffShowTime = { 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Row and column effects crossfade frames 0 and 1 with an offset a in -0.1..0.5. The 3x3
	 * effect plays frames backward from time left, e.g. 0.3 s gives cf 3, so frame count - 4. Each
	 * effect hides when its time runs out.
	 */
	private void drawBonusEffects( Canvas canvas ){
		for( int i = SP_BKRA_1; i <= SP_BKRA_3; i ++ ){
			if( mSpecSprites[i].isVisible() ){
				switch( i ){
				case SP_BKRA_1:
				case SP_BKRA_2:
					float a = 0.3f * (float)Math.sin( mBonEffShowTime[i-SP_BKRA_1]*15.0 ) + 0.2f;
					mSpecSprites[i].setCurFrame( 0 );
					mSpecSprites[i].setColor( 0.5f + a, 1, 1, 1 );
					mSpecSprites[i].draw( canvas );
					mSpecSprites[i].setCurFrame( 1 );
					mSpecSprites[i].setColor( 1.0f - a, 1, 1, 1 );
					mSpecSprites[i].draw( canvas );
					mBonEffShowTime[i-SP_BKRA_1] -= Hub.TimeQuantum;
					if( mBonEffShowTime[i-SP_BKRA_1] <= 0 ) mSpecSprites[i].setVisible(false);
					break;
				case SP_BKRA_3:
					int cf = (int) (mBonEffShowTime[i-SP_BKRA_1]*10.0f);
					if( cf > mSpecSprites[i].getFramesCount()-1 ) cf = mSpecSprites[i].getFramesCount()-1;

					cf = mSpecSprites[i].getFramesCount() - 1 - cf;
					mSpecSprites[i].setCurFrame( cf );
					mSpecSprites[i].draw( canvas );
					if( mBonEffShowTime[i-SP_BKRA_1] <= 0 ) mSpecSprites[i].setVisible(false);
					break;
				}
			}
		}
	}
	
	/**
	 * Maps screen coordinates to a cell, or -1 outside the 308 px board; e.g. (100, 200) gives
	 * column 94/44 = 2 and row 177/44 = 4, so cell 30.
	 */
	private int getSelectedKr( int screenX, int screenY ){
		int selKr;
		if( screenX >= GF_BX && screenX < GF_BX + 7 * 44 && screenY >= GF_BY && screenY < GF_BY + 7 * 44 ){
			selKr = (screenX - GF_BX) / 44 + (screenY - GF_BY) / 44 * 7;
			if( selKr < 0 || selKr >= 49 ) selKr = -1;
		} else selKr = -1;
		return selKr;
	}
	
	/**
	 * A touch down first dismisses survival help, level help or the result screen (after its 1 s),
	 * then selects a cell or a control. A touch move highlights a cell, and a touch up drags the
	 * selection one step.
	 */
	@Override
	public boolean handle(GameProcessor.ControlMessage msg) {
		if( msg.message == GameProcessor.TOUCH_DOWN ){
			
			if( mData.gameMode == GMODE_SURVIVAL_HELP ){
				onHideSurvModeHelp();
				return false;
			}
			
			if( mData.gameMode == GMODE_SHOW_HELP ){
				onHelpHide();
				return false;
			}
			
			if( mData.gameMode == GMODE_END_GAME ){
				if( mEndGameTimer <= 0 ) endGameLevel();
				return false;
			}
			// A touch on the board selects a cell; anything else is tested against the controls.
			int newsel = getSelectedKr( msg.val1, msg.val2 );
			if( newsel >= 0 ){
				onSelectKr( newsel );
			} else {
				onSelectCtrl( msg.val1, msg.val2 );
			}
			mUserIdleTime = 0;
		}
		// Hovering a cell other than the selected one sets its animTime to 1.
		if( msg.message == GameProcessor.TOUCH_MOVE && mData.gameMode == GMODE_NORMAL ){
			int selKr = getSelectedKr( msg.val1, msg.val2 );
			if( selKr != -1 && kh.gamefield[selKr] != null && mSelectedKr != selKr ){
				kh.gamefield[selKr].animTime = 1.0f;
			}
			mUserIdleTime = 0;
		}
		// Drag to swap: releasing 1 or 2 cells away in the same row or column calls onSelectKr on
		// the neighbour one step toward the release. E.g. selected 10 and released on 12 gives dx
		// 2, so cell 11. The first call clears mSelectedKr, so the second test fails.
		if( msg.message == GameProcessor.TOUCH_UP ){
			int selKr = getSelectedKr( msg.val1, msg.val2 );
			if( selKr == -1 ) return true;
			
			int dx = selKr % 7 - mSelectedKr % 7;  
			int dy = selKr / 7 - mSelectedKr / 7;  
			int adx = Math.abs(dx);
			int ady = Math.abs(dy);
			
			if( mSelectedKr >= 0 && adx > 0 && adx <= 2 && ady < 1 ){
				if( dx < 0 ) onSelectKr( mSelectedKr - 1 );
				else onSelectKr( mSelectedKr + 1 );
			}
			if( mSelectedKr >= 0 && ady > 0 && ady <= 2 && adx < 1 ){
				if( dy < 0 ) onSelectKr( mSelectedKr - 7 );
				else onSelectKr( mSelectedKr + 7 );
			}
			mUserIdleTime = 0;
		}
		// Debug keys work only when Hub.DebugKeysAvailable is set; they change profile values,
		// time, score or cell ids directly.
		if( Hub.DebugKeysAvailable && msg.message == GameProcessor.KEY_DOWN ){
			int newKrId = 0;
			switch( msg.val1 ){
			case 7:
				Hub.Game.getProfileData().crystals += 1;
				break;
			case 8:
				if( mDbgTimerMult > 0.5f ) mDbgTimerMult = 0.1f; else mDbgTimerMult = 1;
				break;
			case 10: // freeze selected
				if( mSelectedKr >= 0 ) kh.gamefield[mSelectedKr].bonusOverlay = 12;
				break;
			case 49: newKrId = 7; break;
			case 45: newKrId = 1; break;
			case 51: newKrId = 2; break;
			case 33: newKrId = 3; break;
			case 46: newKrId = 4; break;
			case 48: newKrId = 5; break;
			case 53: newKrId = 6; break;
			case 29: newKrId = 8; break;
			case 47: newKrId = 9; break;
			case 32: newKrId = 10; break;
			case 34: newKrId = 11; break;
			case 35: newKrId = 14; break;
			case 11:
				kh.gamefield[46].id = 10;
				kh.gamefield[47].id = 11;
				kh.gamefield[48].id = 8;
				break;
			case 12:
				addScores( 100 );
				break;
			case 54: mData.gameTime -= 10; if( mData.gameTime < 0 ) mData.gameTime = 1; 
				break;
			case 16: Hub.Game.getProfileData().level += 1; break;
			case 13: // prepare test field
						kh.gamefield[1].id = 7;
						kh.gamefield[8].id = 4;
						kh.gamefield[15].id = 4;
						kh.gamefield[22].id = 3;
						kh.gamefield[29].id = 11;
						kh.gamefield[36].id = 7;
						kh.gamefield[43].id = 4;
						kh.gamefield[23].id = 2;
						kh.gamefield[30].id = 4;
						kh.gamefield[37].id = 2;
						kh.gamefield[38].id = 2;
						kh.gamefield[35].id = 101;
				break;
			case 41: mData.mosaicCollected = glogic.getMosaicCount(); mData.localScore = 1000; startShowGameResult( true, false ); break;
			case 42: mData.localScore += 1000; break;
			case 43: mData.statGemsBursted = 4995; break;
			case 39:
				kh.mCurEvent = 2;
				break;
			}
        	// Keys that pick a kind id write it into the selected cell.
        	if( mSelectedKr >= 0 && newKrId > 0 ) kh.gamefield[mSelectedKr].id = newKrId;
		}
		return false;
	}
	
	/**
	 * Tests the next-bonus icon first, then the big-bang sprite, then the hammer box. A tap on an
	 * active big bang is used up even when a freeze blocks it.
	 */
	private void onSelectCtrl(int screenX, int screenY){
		// toggle bonus
		int pl = (int)mSpecSprites[SP_NEXTBONUS].getX();
		int pt = (int)mSpecSprites[SP_NEXTBONUS].getY();
		int szx = mSpecSprites[SP_NEXTBONUS].getWidth(); 
		int szy = mSpecSprites[SP_NEXTBONUS].getHeight();
		
		if( screenX >= pl && screenX < pl + szx && 
				screenY >= pt && screenY < pt + szy ){
			glogic.changeBonus();
			mNextBonTimer = 0;
		}else{
			// toggle big bang
			if( mData.bbangActive ){
				pl = (int)mBbang.getX();
				pt = (int)mBbang.getY();
				szx = mBbang.getWidth();
				szy = mBbang.getHeight();
				if( screenX >= pl && screenX < pl + szx && 
						screenY >= pt && screenY < pt + szy ){
					if( mData.freezeTimer <= 0 ){	// if freeze - ignore big bang
						doBigBang( 0 );
					}
					return;
				}
			}
			// toggle hammer
			if( screenX >= COORD_HAMMER_LEFT && screenX < COORD_HAMMER_RIGHT && screenY >= COORD_HAMMER_TOP && screenY < COORD_HAMMER_BOTTOM )
				activateHammer();
		}
	}

	/**
	 * Toggles selection, but only a full hammer can be selected: full and off turns on, a second
	 * tap turns off, not full stays off. The take sound plays on every tap while full.
	 */
	private void activateHammer(){
		if( glogic.getHammerPointsMax() != 0 ){
			if( mData.hammerPoints >= glogic.getHammerPointsMax() ) playSound( SND_HAMMERTAKE );
			mHammerSelected = !mHammerSelected && mData.hammerPoints >= glogic.getHammerPointsMax();
		}
	}
	
	/**
	 * Plays the swing and, 0.5 s later, kills the cell and plays the hammer sound. It clears
	 * mKrWasKilled right after killKr sets it, so this kill does not also trigger SND_KILL_KR in
	 * process.
	 */
	private void useHammer( final int newsel ){
		// play hammer animation, then kill the kr
		((SpriteAnimation)mSpecSprites[SP_HAMMER_ANIM]).play( 13, 1, 1 );
		Hub.CallManager.addInlineTask( this, new Runnable() {
			public void run() {
				mSpecSprites[SP_HAMMER_ANIM].setVisible( false );
				killKr( newsel );
				mKrWasKilled = false;
				playSound( SND_HAMMER );
			}
		}, 0.5f );
	}

	/**
	 * A cell shifted by more than 3 px is ignored. A selected hammer strikes a kind 1..7 or 11..14
	 * when no freeze runs. Locked cells cannot be picked, tapping a bonus 8..14 other than 11
	 * fires it instead of selecting, and pieces cannot be picked while frozen. Otherwise an
	 * adjacent pick swaps and anything else becomes the new selection.
	 */
	private void onSelectKr(int newsel){
		if( newsel >= 0 && kh.gamefield[newsel] != null && ( Math.abs(kh.gamefield[newsel].vbias) > 3 || Math.abs(kh.gamefield[newsel].hbias) > 3 ) ) newsel = -1;
		
		// hand if bonus selected - activate, don't swap
		if( newsel >= 0 && kh.gamefield[newsel] != null ){
			final Kr selKr = kh.gamefield[newsel];
			// hammer pointed selected
			if( mHammerSelected && (selKr.id <= 7 || ( selKr.id <= 14 && selKr.id >= 11 ) ) && mData.freezeTimer <= 0 ){
				mData.hammerPoints = 0;
				mSpecSprites[SP_HAMMER_ANIM].setVisible( true );
				int xp = newsel % 7 * 44 + GF_BX + 11;
				int yp = newsel / 7 * 44 + GF_BY + 7;
				
				mSpecSprites[SP_HAMMER_ANIM].setPos( 268, 340 );
				mSpecSprites[SP_HAMMER_ANIM].setPos( xp, yp,  0.35f );
				final int newselFin = newsel;
				Hub.CallManager.addInlineTask( this, new Runnable() {
					public void run() {
						useHammer( newselFin );
					}
				}, 0.35f );
				mHammerSelected = false;
				return;
			}
			mHammerSelected = false;
			if( kh.gamefield[newsel].locked ) return; // locked kr
			
			if( mSelectedKr >= 0 ) kh.gamefield[mSelectedKr].animTime = 0;
			
			if( selKr.id >= 8 && selKr.id <= 14 && selKr.id != 11 ){
				// Tapping a bonus fires it only while no freeze runs; the tap is used up either
				// way.
				if( mData.freezeTimer == 0 ) processBonusActivation( newsel, 0 );
				return;
			}
			if( kh.gamefield[newsel].id > 100 && mData.freezeTimer > 0 ) return;
			
		}
		
		// The column tests stop swaps across a row edge: selected 13 (row 1, column 6) and new 14
		// (row 2, column 0) fail because 14 % 7 is 0, so 14 becomes the new selection.
		if( mSelectedKr >= 0 && newsel >= 0 &&
		   ( (newsel == mSelectedKr + 1 && newsel % 7 > 0) || 
		     (newsel == mSelectedKr - 1 && newsel % 7 < 6) || 
		     newsel == mSelectedKr - 7 || newsel == mSelectedKr + 7 ) ){
			
			// exchange kr
			boolean changeOk = false;
			// Swaps only while kh is not already exchanging and both cells are in mode 0; the
			// freeze state is passed on. The selection clears even when the swap is refused.
			if( !kh.isKrExchangingMode() && kh.gamefield[mSelectedKr].mode == 0 && kh.gamefield[newsel].mode == 0 ) {
				changeOk = kh.playerChangeKrs( mSelectedKr, newsel, mData.freezeTimer > 0 );
			}
			mSelectedKr = -1;
			glogic.setUserCell( newsel );
			if( changeOk ) mArrowsTimer = 0;
		}else{
			mSelectedKr = newsel;
			if( mSelectedKr >= 0 ){
				// A large animTime marks the selected cell for as long as it stays selected.
				kh.gamefield[mSelectedKr].animTime = 1000.0f;
				playSound( SND_SELECT );
			}
		}
	}

	private float mEndGameTimer=0;
	private boolean mTicTacPlaying = false;
	@Override
	public void process(float timeQuant) {
		// The debug multiplier is applied both to this tick's time and to the shared
		// Hub.TimeQuantum, which processFreeze and the draw timers read.
		Hub.TimeQuantum *= mDbgTimerMult;
		timeQuant *= mDbgTimerMult;
		
		Utils.dbgInfo1 = 0;
		
		mUserIdleTime += timeQuant;
		if( mUserIdleTime > 5.0E0f ) mUserIdleTime = 5.0E0f; 
		
		// check for hint mode first
		if( mData.gameMode != GMODE_SURVIVAL_HELP ){
			// 0) Process Kr
			mKrWasKilled = false;
			// kh.process moves cells only when no freeze runs; its result tells
			// processSurvivalMode whether the board is still.
			boolean allStill = kh.process( mData.freezeTimer <= 0 );
			
			// 1) read events and process them
			int evt = kh.popEvent();
			
			// Event 1 delivers glogic's match results; event 2 shows the resetting sprite for 1.5
			// s.
			if( evt == 1 ) processLogicResult();
			if( evt == 2 ){
				// field is being reset
				mSpecSprites[SP_RESETTING].setVisible( true );
				Hub.CallManager.addInlineTask( this, new Runnable() {
					public void run() {
						mSpecSprites[SP_RESETTING].setVisible( false );
					}
				}, REWARD_SHOW_TIME );
			}
			
			for( int i = 0; i < 49; i ++ ){
	 			Kr kr = kh.gamefield[i];
				if( kr != null ){
					// 0) Process markers
					if( mDeathAnProps[i*6 + 2] != -1 ){
						// Death markers advance one frame per tick, not per second, and return to
						// -1 after the last frame.
						mDeathAnProps[i*6 + 2] += 1.0f;
						if( mDeathAnProps[i*6 + 2] >= mDeathAnSp.getFramesCount() ){
							mDeathAnProps[i*6 + 2] = -1;
						}
					}				
					if( mFlySoulsProps[i*6 + 2] != -1 ){
						// Souls move at 1.2, 1.44 or 1.68 progress per second by i % 3, so the
						// slowest arrives after about 0.83 s.
						mFlySoulsProps[i*6 + 5] += timeQuant * 1.2f * (1+ (i%3)* 0.2f );
						mFlySoulsProps[i*6 + 2] += 1.0f;
						if( mFlySoulsProps[i*6 + 5] >= 1.0f ){
							mFlySoulsProps[i*6 + 2] = -1;
							mFlySoulsProps[i*6 + 5] = 0.0f;
						}
					}
					
					// 0) Process Kr figures, death and so on
					if( kr.id < 100 ){
						int frc = ((Sprite)mGraphicElementsArray[mKrBegin + kr.id]).getFramesCount();
						// Animated kinds loop their frames; others at a non-zero frame play on at
						// 25 fps once and stop at frame 0.
						if( kr.animSpeed > 0 ){
							kr.frameIndex += kr.animSpeed * timeQuant;
							if( kr.frameIndex >= frc ){
								kr.frameIndex -= frc; 
							}
						} else {
							if( kr.frameIndex != 0 ){
								kr.frameIndex += 25.0f * timeQuant;
								if( kr.frameIndex >= frc ) kr.frameIndex = 0;
							}
						}
		
						// A dying cell is removed when its time ends unless afterDeathBkr names a
						// follow-up: 12 or 13 become an overlay on the same kind, any other value
						// replaces the id and clears the overlay, and the cell returns to a normal
						// unlocked state.
						if( kr.mode == 3 ){
							if( kr.dyingTime <= 0 ){
								if( kr.afterDeathBkr == 0 ) killKr( i );
								else{
									// An overlay fires on the kind of kr, as killKr hands it on.
									if( kr.bonusOverlay != 0 || kr.id == 11 )
										processBonusActivation( kr.bonusOverlay != 0 ? kr.id : i, kr.bonusOverlay );
									if( kr.afterDeathBkr == 12 || kr.afterDeathBkr == 13 ){
										kr.bonusOverlay = kr.afterDeathBkr;
									}else{
										kr.id = kr.afterDeathBkr;
										kr.bonusOverlay = 0;
									}
									kr.mode = 0;
									kr.dyingTime = 0;
									kr.dyingFlags = 0;
									kr.frameIndex = 0;
									kr.afterDeathBkr = 0;
									kr.marked = false;
									kr.locked = false;
									kr.lockInvisible = 0;
								}
							}else{
								// dyingTime is only reduced while above 0, and the removal check
								// runs on the next tick.
								kr.dyingTime -= timeQuant;
							}
						}
						
						// The lock stays hidden until this countdown passes 0.
						if( kr.lockInvisible > 0 ) kr.lockInvisible -= timeQuant;
					}
				}
			}
			
			// Collects settled mosaic pieces from the bottom row after this tick's removals.
			processLowLine();
			
			if( mScoreUpdateNeeded ) mScoreText.setIntValue( (int)mData.localScore );
			mScoreUpdateNeeded = false;
			
			// freeze
			processFreeze();
			
			mNextBonTimer += timeQuant;

			// update blinking time stamps
			for( int j = 0; j < 7; j ++ ){
				if( mBonEffShowTime[j] > 0 ){
					mBonEffShowTime[j] -= timeQuant;
				}
			}
			
			if( mData.bbangActive ){
				// The counter covers twice the frame count and the shown frame is counter / 2, so
				// each image stays for two ticks; e.g. 25 frames count 0..49.
				mBbangFrame = (mBbangFrame + 1) % (mBbang.getFramesCount() * 2);
				
				mBbang.processBase( timeQuant );
				mBbang.setCurFrame( mBbangFrame / 2 );
				
				// After a launch in doBigBang, the sprite pulses while it flies and bursts when
				// the timer reaches 0.
				if( mBbangTimer > 0 ){
					mBbangTimer -= timeQuant;
					float bba = (float)Math.sin(mBbangTimer * 15.0) * 0.3f + 0.7f;
					mBbang.setColor( bba, 1, 1, 1 );
					if( mBbangTimer <= 0 ){
						// burst
						doBigBang( 1 );
					}
				}
			}
			
			// finish flying mosaic
			for( int j = 0; j < mMosaicSprites.length; j ++ ){
				mMosaicSprites[j].processBase( timeQuant );
				if( mLockSprites[j].isVisible() ){
					mLockSprites[j].processBase( timeQuant );
				}
			}
			
	    	if( mSpecSprites[SP_KRDEATH].isVisible() ){
	    		// The burst hides itself once it reaches its last frame.
	    		mSpecSprites[SP_KRDEATH].setVisible( mSpecSprites[SP_KRDEATH].getCurFrame() != mSpecSprites[SP_KRDEATH].getFramesCount()-1 );
	    		mSpecSprites[SP_KRDEATH].process( timeQuant );
	    	}

			processArrows(timeQuant);
	
			// One kill sound per tick, however many cells died.
			if( mKrWasKilled ) playSound( SND_KILL_KR );
	
			// Help pages close themselves when mHelpTimer runs out.
			if( mHelpTimer > 0 ){
				mHelpTimer -= timeQuant;
				if( mHelpTimer <= 0 ) onHelpHide();
			}
	
			// end timer
			if( mEndGameTimer > 0 ) mEndGameTimer -= timeQuant;
			// game timer
			if( mData.gameMode == GMODE_NORMAL ){
				// Time runs only without a freeze. Ticking starts below 15 s and stops only above
				// 30 s, so a 13 s time bonus taken at 10 s (giving 23 s) keeps it going.
				if( mData.freezeTimer <= 0 )  mData.gameTime -= timeQuant;
				if( mData.gameTime < 15 && (!mTicTacPlaying) && mData.freezeTimer <= 0 ){
					mTicTacPlaying = true;
					playSound( SND_TICTAC );
				}
				if( mData.gameTime > 30 && mTicTacPlaying ){
					mTicTacPlaying = false;
					Hub.Sound.stopLoopSound();
				}
				if( mData.gameTime <= 0 ){
					// Running out of time ends the game as a loss.
					startShowGameResult( false, false );
				}
			}
	
			if( Hub.Game.getMainData().survMode ){
				// The board counts as still only when kh reports it and nothing died this tick.
				processSurvivalMode( allStill && !mKrWasKilled );
			}
	
			if( mKilledKrsCount > 0 ){
				for( int k = 0; k < mKilledKrsCount; k ++ ){
					// Objects removed by killKr this tick are handed back to kh with their column
					// only here, after every removal and effect of the tick.
					kh.addKr( mKilledKrCols[k], mKilledKrObjs[k]);
				}
				mKilledKrsCount = 0;
			}
	
			processRewScores(timeQuant);
		}else{
			// process help
			mHelpLevel.processBase( timeQuant );
			if( mSurvHelpTimer > 0 ){
				mSurvHelpTimer -= Hub.TimeQuantum;
			}
		}
	}

	/**
	 * Raises the big-bang type each time 300 points are reached (type 3 stays and resets the
	 * points), sets the time compensation factor, unlocks bonuses at score steps, and raises the
	 * number of kinds with the score.
	 */
	private void processSurvivalMode( boolean allStill ){
		if( mData.srvBbangPoints >= SURVIVAL_BBANG_PRICE ){
			if( mData.srvBbangType < 3 ){
				mData.srvBbangType ++;
				// 15 points carry over into the next level.
				mData.srvBbangPoints = 15;
				mData.bbangActive = true;
				glogic.setBigBangType( mData.srvBbangType );
				reloadBbangSprite();
			}else{
				mData.srvBbangPoints = 0;
			}
		}
		
		// The factor is 0.5^(score / 7000), e.g. 0.707 at 3500 points; values above 0.9, that is
		// below about 1064 points, become 1.
		mData.srvCompensFactor = (float) Math.pow( 0.5, (mData.localScore / (SRV_BONUS_OPEN_PERIOD*14)) );
		if( mData.srvCompensFactor > 0.9f ) mData.srvCompensFactor = 1.0f;
		
		// check for bonus index
		int bonIdx = (int)mData.localScore / SRV_BONUS_OPEN_PERIOD;
		if( bonIdx > 7 ) bonIdx = 7;
		if( bonIdx != 0 && mData.srvLastBonusAccess < bonIdx ){
			// if appropriate window is closed - show help
			if( allStill ){
				mData.srvLastBonusAccess = bonIdx;
				showSurvModeHelp( (bonIdx+1)-1 );
				glogic.setSurvBonusAccess( mData.srvLastBonusAccess );
				glogic.defineBonus();
			}
		}
		
		// E.g. 460 points gives 5 kinds, 1840 gives 6 and 4140 or more gives 7.
		int newMaxKr = (int)Math.sqrt( mData.localScore / SRV_KR_ADD_PERIOD ) + 4;
		if( newMaxKr > 7 ) newMaxKr = 7;
		
		if( mData.srvMaxKrIndex != newMaxKr ){
			mData.srvMaxKrIndex = newMaxKr;
			// add more kr with appropriate type
			glogic.setMaxKrIndex( mData.srvMaxKrIndex );
		}
	}
	
	/**
	 * Survival: a win rewards time and 500 points and deals a new mosaic round; a loss ends the
	 * game. Campaign: shows the result sprite, waits 1 s before a tap can leave, and reports a
	 * first real win once.
	 */
	private void startShowGameResult( boolean win, boolean restored ){
		if( win )
			Hub.Game.SecureData[0]++;
		
		if( Hub.Game.getMainData().survMode ){
			Hub.Sound.stopLoopSound();
			
			if( win ){
				mShineTimer = 3.0f;		// add shining effect
				// E.g. with factor 0.707 the win adds about 127 s, then gameTime is capped at 600
				// and at glogic's total time.
				mData.gameTime += 180 * mData.srvCompensFactor; 	// add up to 3 minutes
				if( mData.gameTime > SRV_MAXGAMETIME ) mData.gameTime = SRV_MAXGAMETIME;
				mData.localScore += 500; 					// add 500
				mScoreUpdateNeeded = true;
				
				if( mData.gameTime > glogic.getTotalGameTime() ) mData.gameTime = glogic.getTotalGameTime();
				mData.mosaicCollected = 0;
				glogic.mData.mosaicPiecesLeft = glogic.getMosaicCount();
				for( int i = 0; i < mData.placedMosaics.length; i ++ ) mData.placedMosaics[i] = false;
				
				playSound(SND_WIN);
				
				initMosaicScreen();
				distributeMosaic();
			}else{
				// endGameLevel reports the score first; the mode then switches to END_GAME.
				endGameLevel();
				mData.gameMode = GMODE_END_GAME;
			}
		}else{
			mSpecSprites[SP_WIN].setVisible( win );
			mSpecSprites[SP_LOOSE].setVisible( !win );
			mData.gameMode = GMODE_END_GAME;
			mEndGameTimer = 1.0f;
			
			mHammerSelected = false;
			mArrowsTimer = 0;
			if( win ){ 
				// A win replayed from a restored save is not reported again.
				if( !restored && !mLevPassed  ){
					mLevPassed = true;
					Hub.Game.mainGameLevelPassed( (int)mData.localScore );
				}
				playSound( SND_WIN );
			}else playSound(SND_LOOSE);
			
			Hub.Sound.stopLoopSound();
		}
	}

	/**
	 * After 13 s without a freeze, kill or swap, scans glogic.getRepArray() from a random cell for
	 * the first non-zero entry and shows arrows there: bit 1 horizontal, bit 2 vertical. Both
	 * arrows hide again when the timer resets.
	 */
	private void processArrows(float timeQuant){
		if( mData.freezeTimer <= 0 ){
			mArrowsTimer += timeQuant;
		}else mArrowsTimer = 0;
		
		if( mArrowsTimer > ARROWS_SHOW_TIME && !mSpecSprites[SP_ARROWS_H].isVisible() && !mSpecSprites[SP_ARROWS_V].isVisible() ){
			int bias = (int)(Math.random() * 49) % 49;
			int j = 0;
			int k = 0;
			int flags = 0;
			
			for( ; k < 49; k++ ){
				if( flags != 0 ) break;
				j = (bias + k) % 49;
				flags = glogic.getRepArray()[j];
			}
			if( flags != 0 ){
				int xp = j % 7 * 44 + GF_BX;
				int yp = j / 7 * 44 + GF_BY;
				if( (flags & 1) != 0 ){
					mSpecSprites[SP_ARROWS_H].setPos( xp + 21, yp + 12 );
					mSpecSprites[SP_ARROWS_H].setVisible(  true );
					((SpriteAnimation)mSpecSprites[SP_ARROWS_H]).play( 8f, 3, 0 );
				}
				if( (flags & 2) != 0 ){
					mSpecSprites[SP_ARROWS_V].setPos( xp + 12, yp + 22 );
					mSpecSprites[SP_ARROWS_V].setVisible(  true );
					((SpriteAnimation)mSpecSprites[SP_ARROWS_V]).play( 8f, 3, 0 );
				}
			}
		}
		else if( mArrowsTimer <= ARROWS_SHOW_TIME ){
			mSpecSprites[SP_ARROWS_H].setVisible(  false );
			mSpecSprites[SP_ARROWS_V].setVisible(  false );
		}
	}
	
	/**
	 * Marked cells have already fired, so each bonus fires once. With ovlBonusIdx 0 the cell's own
	 * id picks the effect; otherwise the overlay does, and callers then pass the kind id in place
	 * of the cell index. Mosaic pieces in the area get a dying time but keep their mode.
	 */
	private void processBonusActivation( int krIdx, int ovlBonusIdx ){
		if( kh.gamefield[krIdx] != null && kh.gamefield[krIdx].marked ) return;
		
		mArrowsTimer = 0;
		
		int ri = krIdx / 7;
		int ci = krIdx % 7;
		
		int realBonIdx = ovlBonusIdx;
		if( ovlBonusIdx == 0 ) realBonIdx = kh.gamefield[krIdx].id;

		switch( realBonIdx ){
		// The whole row of the cell is set to die in 0.3 s.
		case 8: // horz
			for( int i = 0; i < 7; i ++ ){
				int idx = ri * 7 + i;
				if( kh.gamefield[idx] != null ){
					if( kh.gamefield[idx].id < 100 ){
						kh.gamefield[idx].mode = 3;
					}
					kh.gamefield[idx].dyingTime = 0.3f;
					kh.gamefield[idx].dyingFlags = 0;
					kh.gamefield[idx].afterDeathBkr = 0;
				}
			}
			kh.gamefield[krIdx].marked = true;
			mSpecSprites[SP_BKRA_1].setPos( 0, ri * 44 + GF_BY + 12 );
			mSpecSprites[SP_BKRA_1].setVisible( true );
			mBonEffShowTime[0] = 1.0f;
			playSound(SND_BKR_1);
			break;
		// The whole column of the cell is set to die in 0.3 s.
		case 9: // vert
			for( int i = 0; i < 7; i ++ ){
				int idx = i * 7 + ci;
				if( kh.gamefield[idx] != null ){
					if( kh.gamefield[idx].id < 100 ){
						kh.gamefield[idx].mode = 3;
					}
					kh.gamefield[idx].dyingTime = 0.3f;
					kh.gamefield[idx].dyingFlags = 0;
					kh.gamefield[idx].afterDeathBkr = 0;
				}
			}
			kh.gamefield[krIdx].marked = true;
			mSpecSprites[SP_BKRA_2].setPos( ci * 44 + GF_BX + 12, 0 );
			mSpecSprites[SP_BKRA_2].setVisible( true );
			mBonEffShowTime[1] = 1.0f;
			playSound(SND_BKR_2);
			break;
		case 10:
			// 3x3 explosion
			int r1 = Math.max(0, ri-1);
			int r2 = Math.min(6, ri+1);
			int c1 = Math.max(0, ci-1);
			int c2 = Math.min(6, ci+1);
			for( int i = r1; i <= r2; i ++ )
				for( int j = c1; j <= c2; j ++ ){
					int idx = i * 7 + j;
					if( kh.gamefield[idx] != null ){
						if( kh.gamefield[idx].id < 100 ){
							kh.gamefield[idx].mode = 3;
						}
						kh.gamefield[idx].dyingTime = 0.1f;
						kh.gamefield[idx].dyingFlags = 0;
						kh.gamefield[idx].afterDeathBkr = 0;
					}
				}
			kh.gamefield[krIdx].marked = true;
			mSpecSprites[SP_BKRA_3].setPos( ci * 44 + GF_BX - 36, ri * 44 + GF_BY - 36 );
			mSpecSprites[SP_BKRA_3].setVisible( true );
			mBonEffShowTime[2] = 0.3f;
			playSound(SND_BKR_3);
			break;
		case 11:			// "time" bonus
			// Adds 13 s unless time has already run out; the clock rises 120 px, turns 180 degrees
			// and fades over about a second, then is hidden.
			if( mData.gameTime <= 0 ) break; 
			mData.gameTime += 13.0f; 			// time
			mSpecSprites[SP_CLOCK].setVisible( true );
			mSpecSprites[SP_CLOCK].setPos( ci * 44 + GF_BX + 8, ri * 44 + GF_BY + 12 );
			mSpecSprites[SP_CLOCK].setColor( 1, 1, 1, 1 );
			mSpecSprites[SP_CLOCK].setPos( ci * 44 + GF_BX + 8, ri * 44 + GF_BY - 120, 1.0f );
			mSpecSprites[SP_CLOCK].setRot( 180.0f, 1.0f );
			mSpecSprites[SP_CLOCK].setColor(0.3f, 1, 1, 1, 1.2f );
			
			mShineTimer = 3.0f;
			Hub.CallManager.addInlineTask( this, new Runnable() {
				public void run() {
					mSpecSprites[SP_CLOCK].setVisible( false );
				}
			}, 1.0f );
			
			break;
		case 12:	// freeze
			doFreeze( true );
			break;
		// Kills every cell whose id equals the first argument, which here is the kind passed by
		// the caller.
		case 13:
			int krId = krIdx; 
			for( int i = 0; i < 49; i ++ ){
				if( kh.gamefield[i] != null ){
					if( kh.gamefield[i].id == krId ){
						killKr(i);
					}
				}
			}
			break;
		case 14: {
			// turn three krs into bonuses
			int bonStep = (int)(Math.random()*50) + 12;
			for( int i = 0; i < 3; i ++ ){
				int newInd = (i*bonStep + krIdx) % 49;
				if( newInd != krIdx ){
					while( (kh.gamefield[newInd] == null || kh.gamefield[newInd].locked || kh.gamefield[newInd].id > 7 || kh.gamefield[newInd].bonusOverlay != 0) ){
						newInd = (newInd + 1) % 49;
					}
				}
				Kr ckr = kh.gamefield[newInd];
				int bonId = (i+bonStep) % 4 + 8;
				if( bonId < 12 )
					ckr.id = bonId;
				else
					ckr.bonusOverlay = bonId;
				
				mDeathAnProps[newInd*6 + 2] = 0;
				kh.setAnalyzeNeeded();
				playSound( SND_BKR_7 );
			}
			}
			break;
		}
	}

	/**
	 * Negative entries in analyzedKrs mark cells that burst. E.g. -1203 means kind 3 and follow-up
	 * 12: the cell takes id 3, dies in 0.15 s and then gains overlay 12 in process. Ids above 14
	 * become 1, follow-ups above 14 become 8, and analyzedLinks sets the line-effect bits.
	 */
	private void processLogicResult(){
		for( int i = 0; i < glogic.analyzedKrs.length; i ++ ){
			int kri = glogic.analyzedKrs[i];
			if( kri < 0 ){
				int bkrIdx = 0;
				kri *= -1;
				if(  kri > 100 ){
					bkrIdx = kri / 100;
					kri = kri % 100;
				}
				// BONUS!
				if( kh.gamefield[i].id == 11 ){
					processBonusActivation( i, 0 ); 
				}
				if( kri > 14 ) kri = 1;
				if( bkrIdx > 14 ) bkrIdx = 8;
				kh.gamefield[i].id = kri;
				kh.gamefield[i].mode = 3;
				kh.gamefield[i].dyingTime = 0.15f;
				kh.gamefield[i].dyingFlags = 0;
				kh.gamefield[i].afterDeathBkr = bkrIdx;
				kh.gamefield[i].dyingFlags |= glogic.analyzedLinks[i];
			}
		}
	}
	
	/**
	 * A piece at rest in the bottom row flies to its place in 0.5..0.6 s; the cell is removed and
	 * the count raised at once, and onMosPieceReached runs on arrival. If less time is left than
	 * the flight, twice the flight time is added so the game cannot time out before the piece
	 * lands.
	 */
	private void processLowLine(){
		for( int i = 42; i < 49; i ++ ){
			Kr kr = kh.gamefield[i];
			if( kr != null && kr.id > 100 && kr.vbias == 0 ){
				int xp = i % 7 * 44 + GF_BX;
				int yp = i / 7 * 44 + GF_BY;
				final int pmIdx = kr.id - 100-1;
				Utils.dbgInfo1 = mMosaicSprites.length * 10000 + pmIdx;
				mMosaicSprites[pmIdx].setPos( xp, yp );
				mMosaicSprites[pmIdx].setVisible( true );
				float reachTime = 0.1f * (float)Math.random() + 0.5f;		// seconds till reach
				
				if( mData.gameTime < reachTime ){
					mData.gameTime += 2 * reachTime;
				}
				
				mMosaicSprites[pmIdx].setPos( mCurrentMosPlaces[pmIdx*2], mCurrentMosPlaces[pmIdx*2+1], reachTime, 3 );
				mData.placedMosaics[pmIdx] = true;
				killKr( i );
				mData.mosaicCollected ++;
				glogic.mosaicCollected();
				
				Hub.CallManager.addInlineTask( this, new Runnable() {
					public void run() { onMosPieceReached( pmIdx ); }
				}, reachTime );
			}
		}
	}
	
	/**
	 * Plays the burst 19 px left and 5 px above the piece. A locked piece sends its lock to a
	 * random settled plain cell, which locks at once but keeps its lock hidden for 0.3 s; the
	 * flying lock hides after 0.4 s. The last piece wins the round.
	 */
	protected void onMosPieceReached( final int pmIdx ){
		mSpecSprites[SP_KRDEATH].setVisible( true );
		mSpecSprites[SP_KRDEATH].setPos( mMosaicSprites[pmIdx].getX() - 19, mMosaicSprites[pmIdx].getY() - 5 );
		mSpecSprites[SP_KRDEATH].setCurFrame( 0 );
		((SpriteAnimation)mSpecSprites[SP_KRDEATH]).play( 20, 1, 1 );
		if( mData.lockedMosaics[pmIdx] ){
			// play random lock
			int randPiece = (int)(Math.random() * 49) % 49;
			while( kh.gamefield[randPiece] == null ||
				   kh.gamefield[randPiece].vbias != 0 ||
				   kh.gamefield[randPiece].id > 7 ||
				   kh.gamefield[randPiece].locked ||
				   kh.gamefield[randPiece].bonusOverlay != 0 ){
				randPiece = (randPiece+1)%49;
			}
			int xp = randPiece % 7 * 44 + GF_BX;
			int yp = randPiece / 7 * 44 + GF_BY;

			mLockSprites[pmIdx].setPos( xp, yp, 0.4f, 1 );
			kh.gamefield[randPiece].locked = true;
			kh.gamefield[randPiece].lockInvisible = 0.3f;
			
			Hub.CallManager.addInlineTask( this, new Runnable() {
				public void run() { mLockSprites[pmIdx].setVisible( false ); }
			}, 0.4f );
		}

		playSound(SND_MOSCOLLECT);

		if( mData.mosaicCollected == glogic.getMosaicCount() ) startShowGameResult( true, false );
	}

	
	// -------------------------------------------------------------------------------------------
	// FREEZE STUFF (AND BIGBANG)
	// -------------------------------------------------------------------------------------------
	float mFreezeAlpha = 0;
	/**
	 * Alpha ramps in at the start and out at the end, e.g. timer 19.7 gives 0.3, 10 gives 1 and
	 * 0.4 gives 0.4. Crossing 0 ends the freeze through doFreeze(false).
	 */
	public void processFreeze(){
		if( mData.freezeTimer != 0 ){
			mFreezeAlpha = 1;
			if( mData.freezeTimer < FREEZE_PROGRESS_TIME ){
				mFreezeAlpha = mData.freezeTimer;
			}
			else if( mData.freezeTimer > FREEZE_TOTAL_TIME-FREEZE_PROGRESS_TIME ){
				mFreezeAlpha = FREEZE_TOTAL_TIME - mData.freezeTimer;
			}
			
			mData.freezeTimer -= Hub.TimeQuantum;
			if( mData.freezeTimer < 0 ){
				mData.freezeTimer = 0;
				// freeze off
				doFreeze( false );
				mFreezeAlpha = 0;	
			}
		}
	}
	
	private int mBbangFrame = 0;
	private Point mBbangTarget = new Point(0,0);
	private float mBbangTimer = 0;
	private float mBbangRadius = 0;
	
	/**
	 * Pass 0 launches the sprite toward a random target and sets a 2 s timer; process calls pass 1
	 * when it expires, which kills every kind within the radius and shows the 3x3 burst there. In
	 * survival both passes reset the points and type.
	 */
	public void doBigBang( int pass ){
		switch( pass ){
		case 0:
			mBbangTimer = 2.0f;
			// Radius is (type + 3) * 22, e.g. 88 px for type 1; the target then falls within x
			// 50..270 and y 177..309 around (160, 243), and the sprite arrives in 1.8 s.
			mBbangRadius = (glogic.getBigBangType()+3)*44.0f*0.5f;
			float rR = 198f - mBbangRadius;
			mBbangTarget.x = (int)((Math.random()*2.0 - 1) * rR) + 160; 
			mBbangTarget.y = (int)((Math.random()*2.0 - 1) * rR * 0.6f)+243;
			mBbang.setPos( mBbangTarget.x - mBbang.getWidth()/2, mBbangTarget.y - mBbang.getHeight()/2, mBbangTimer*0.9f, 3 );
			break;
		case 1:
			mBbangTimer = 0;
			// remove all krs in radius + add effect
			for( int i = 0; i < 49; i ++ ){
				float dst = calcDistanceToBbang(i);
				if( dst <= mBbangRadius ){
					if( kh.gamefield[i] != null && kh.gamefield[i].id < 100 ){
						killKr( i );
					}
				}
			}
			mSpecSprites[SP_BKRA_3].setPos( mBbangTarget.x - mSpecSprites[SP_BKRA_3].getWidth()/2, mBbangTarget.y - mSpecSprites[SP_BKRA_3].getHeight()/2 );
			mSpecSprites[SP_BKRA_3].setVisible( true );
			mBbang.setVisible( false );
			mData.bbangActive = false;
			
			playSound( SND_BIGBANG );
			break;
		}
		
		if( Hub.Game.getMainData().survMode ){
			mData.srvBbangPoints = 0;
			mData.srvBbangType = 0;
			glogic.setBigBangType( 0 );
		}
	}

	/**
	 * Distance from the cell centre to the target; e.g. cell 24 has its centre at (160, 177), 66
	 * px from (160, 243).
	 */
	private float calcDistanceToBbang( int krIndex ){
		float xd = (krIndex % 7 + 0.5f) * 44.0f + GF_BX - mBbangTarget.x;
		float yd = (krIndex / 7 + 0.5f) * 44.0f + GF_BY - mBbangTarget.y;
		
		float dist = (float)Math.sqrt( (double)(xd*xd) + yd*yd );
		
		return dist;
	}
	
	private boolean mKrWasKilled = false;
	/**
	 * Holds up to 100 removals per tick until process hands them back to kh.
	 */
	private int[] mKilledKrCols = new int[100];		// columns of killed krs
	private Kr[] mKilledKrObjs = new Kr[100];	// killed kr objects
	private int mKilledKrsCount = 0;
	
	/**
	 * Removes a cell: an unmarked bonus fires first, every cell above in the column shifts down
	 * one row with vbias -44 so it slides from its old place, and the top cell becomes empty. The
	 * removed object is queued for refill. Kinds 1..7 score a point and start the death and soul
	 * animations; an overlay fires with the dead id.
	 */
	private void killKr( final int krIndex ){
		if( mSelectedKr == krIndex ) mSelectedKr = -1;
		mKrWasKilled = true;
		mArrowsTimer = 0;

		int ri = krIndex / 7;
		int ci = krIndex % 7;
		
		int deadId = kh.gamefield[krIndex].id;
		Kr deadKr = kh.gamefield[krIndex];
		int ovlBonus = deadKr.bonusOverlay; 
		
		if( (deadKr.id >= 8 && deadKr.id <= 14) && !deadKr.marked ){
			processBonusActivation( krIndex, 0 );
		}
		
		// An exchange involving a cell above in this column would be shifted, so it is finished
		// first.
		if( kh.isKrExchangingMode() && (( kh.mExcKrIdx1 % 7 == ci && kh.mExcKrIdx1 / 7 < ri ) ||
				( kh.mExcKrIdx2 % 7 == ci && kh.mExcKrIdx2 / 7 < ri ))){
			kh.finishExchanging();
		}

		if( ri > 0 ){
			// E.g. removing cell 30 moves 23 to 30, 16 to 23, 9 to 16 and 2 to 9, then empties
			// cell 2.
			for( int i = 1; i <= ri; i ++ ){
				Kr wKr = kh.gamefield[krIndex - i * 7];
				if( wKr != null ){
					wKr.vbias -= 44;
					wKr.animTime = 0;
				}
				kh.gamefield[krIndex - (i-1)*7] = wKr;
			}
		}
		kh.gamefield[ci] = null;
		
		mKilledKrCols[mKilledKrsCount] = ci;
		mKilledKrObjs[mKilledKrsCount] = deadKr;
		mKilledKrsCount ++;
		
		if( deadId >= 1 && deadId <= 7 ){
			addScores( 1.0f );
			// position of particles + speed
			mDeathAnProps[krIndex*6 + 2] = 0;
			mFlySoulsProps[krIndex*6 + 2] = 0;
			mFlySoulsProps[krIndex*6 + 0] = ci * 44 + GF_BX;
			mFlySoulsProps[krIndex*6 + 1] = ri * 44 + GF_BY; 
			mFlySoulsProps[krIndex*6 + 3] = (int)mScoreText.getX();
			mFlySoulsProps[krIndex*6 + 4] = (int)mScoreText.getY();
			mFlySoulsProps[krIndex*6 + 5] = 0;
		}
		
		mScoreUpdateNeeded = true;
		
        if( ovlBonus != 0 ) processBonusActivation( deadId, ovlBonus );
        mData.statGemsBursted ++;
		Hub.Game.SecureData[1]++;
		if( mData.statGemsBursted > Hub.Game.SecureData[2] )
			Hub.Game.SecureData[2] = mData.statGemsBursted;
	}

	/**
	 * Adds to the score, the reward density and a hammer that exists (truncated to int). In
	 * survival, while time is below the total, each point adds 0.7 s times the compensation
	 * factor, capped at 600 s, and counts toward the big bang.
	 */
	private void addScores( float scoresInc ){
		mData.localScore += scoresInc;
		mScoreDensity += scoresInc;
		
		if( glogic.getHammerPointsMax() != 0 )  mData.hammerPoints += scoresInc;
		
		if( Hub.Game.getMainData().survMode ){
			if( mData.gameTime < glogic.getTotalGameTime() ){
				mData.gameTime += 0.7f * scoresInc * mData.srvCompensFactor;
				if( mData.gameTime > SRV_MAXGAMETIME ) mData.gameTime = SRV_MAXGAMETIME;	
			}
			// big bang
			mData.srvBbangPoints += scoresInc;
		}

		mScoreUpdateNeeded = true;
	}
	
	/**
	 * Score gathered this tick raises the density level. Crossing 4, 9 or 14 points queues a
	 * reward stage for drawRewards(), the highest one crossed, and crossing 14 resets the level to 0.
	 */
	private void processRewScores( float dt ){
		float oldDensLev = mRewDensityLevel;
		
		mRewDensityLevel += mScoreDensity;
		// New points reset the fall speed, so the level holds steady while scoring continues.
		if( mScoreDensity > 0){ mRewFallSpeedFct = 0; }
		mScoreDensity = 0;
		int dStg = 0;
		
		if( mRewDensityLevel >= REWPTS_CONGR && oldDensLev < REWPTS_CONGR ){ dStg = 3; mRewDensityLevel = 0; }
		else if( mRewDensityLevel >= REWPTS_EXC && oldDensLev < REWPTS_EXC ) dStg = 2;
		else if( mRewDensityLevel >= REWPTS_GOOD && oldDensLev < REWPTS_GOOD ) dStg = 1;
		
		// A stage is queued only if it differs from the last one or the last one's 1.8 s have
		// passed.
		if( dStg > 0 && ( mRewLastIdx != dStg || !(mRewRemTime > 0)  )){
			mScoreDensStage = dStg;
			mRewLastIdx = dStg;
			mRewRemTime = 1.8f;
		}else{
			mRewRemTime -= dt;
			mRewFallSpeedFct += 2 * dt;
			// The fall accelerates by 2 per second since the last points and is scaled by 4 /
			// getMaxKrIndex, e.g. 2.8 * 4 / 7 = 1.6 with seven kinds.
			mRewDensityLevel -= (mRewFallSpeedFct*dt) * (REWDENS_FALLSPEED * 4 / glogic.getMaxKrIndex());	 
		}
		if( mRewDensityLevel < 0 ){
			mRewDensityLevel = 0;
		}
	}
	
	private int mRewLastIdx = 0;
	private float mRewRemTime = 0;
	private float mRewFallSpeedFct = 0;
	private float mRewDensityLevel = 0;
	private int mScoreDensStage = 0;
	private float mScoreDensity = 0;

	// -------------------------------------------------------------------------------------------
	// /FREEZE STUFF
	// -------------------------------------------------------------------------------------------

	
	private int mSndCnt1= 0;
	/**
	 * Kill sounds pick one of three resources from cg_kill1 through a drifting counter; select
	 * sounds alternate between two from cg_ding1.
	 */
	private int mSndCnt2= 0;
	
	/**
	 * On: shows the ice, switches the background to frame 1, starts the 20 s timer and stops
	 * ticking. Off: restores frame 0, finishes any exchange and asks kh to analyze again.
	 */
	private void doFreeze( boolean toFreeze ){
		for( int i = SP_ICE_1; i <= SP_ICE_4; i ++ )
			mSpecSprites[i].setVisible( toFreeze );
		if( toFreeze ){
			((Sprite)mGraphicElementsArray[0]).setCurFrame( 1 );
			mData.freezeTimer = FREEZE_TOTAL_TIME;
		}
		else {
			((Sprite)mGraphicElementsArray[0]).setCurFrame( 0 );
			mData.freezeTimer = 0;
			kh.finishExchanging();
			kh.setAnalyzeNeeded();
		}
		if( toFreeze ){
			mTicTacPlaying = false;
			Hub.Sound.stopLoopSound();
		}
	}
	
	private void playSound( int sndId ){
		switch( sndId ){
		case SND_KILL_KR:
			mSndCnt1 += (int)(Math.random()*7);
			mSndCnt1 = mSndCnt1 % 3 + 1;
	        Hub.Sound.playSound( R.raw.cg_kill1 + (mSndCnt1-1) );
			break;
		case SND_BKR_1:
            Hub.Sound.playSound( R.raw.cg_bkr1 );
			break;
		case SND_BKR_2:
            Hub.Sound.playSound( R.raw.cg_bkr2 );
			break;
		case SND_BKR_3:
            Hub.Sound.playSound( R.raw.cg_bkr3 );
			break;
		case SND_BKR_7:
            Hub.Sound.playSound( R.raw.cg_bkr7 );
			break;
		case SND_SELECT:
			mSndCnt2 = (mSndCnt2 % 2 ) + 1;
            Hub.Sound.playSound( R.raw.cg_ding1 + (mSndCnt2-1) );
			break;
		case SND_HAMMER:
            Hub.Sound.playSound( R.raw.cg_hammer );
			break;
		case SND_HAMMERTAKE:
            Hub.Sound.playSound( R.raw.menu_btn );
			break;
		case SND_MOSCOLLECT:
            Hub.Sound.playSound( R.raw.cg_mos_collect );
			break;
		case SND_BIGBANG:
            Hub.Sound.playSound( R.raw.cg_bkr3 );
			break;
		case SND_WIN:
	        Hub.Sound.playSound(R.raw.s_win);
			break;
		case SND_LOOSE:
	        Hub.Sound.playSound(R.raw.s_loose);
			break;
		case SND_TICTAC:
			Hub.Sound.playLoopSound( R.raw.cg_timer );
			break;
		case SND_GAMESTART:
			Hub.Sound.playSound( R.raw.otb_gamestart );
			break;
		}
	}
	
	@Override
	public void saveData(ObjectOutputStream saveStream) {
		int cv = mData.statGemsBursted + 723 + (int)mData.localScore 
						+ mData.gameMode + mData.mosaicCollected 
						+ mData.srvBbangPoints + mData.hammerPoints *3;
		cv += 1234567*cv;
		mData.cf1 = cv;
		
		if( saveStream != null ){
			try { saveStream.writeObject( mData ); }
			catch (Exception e) { e.printStackTrace(); }
		}
	}

	private boolean mDataWasRestored = false;
	 
	@Override
	public void loadData(Object loadobj) {
		try{
			mData = (SaveData)loadobj;
			mDataWasRestored = checkLoadedData();
		}catch( Exception e ){
			mDataWasRestored = false;
			e.printStackTrace();
		}
		
		// check checksum
		int cv = mData.statGemsBursted + 723 + (int)mData.localScore 
			+ mData.gameMode + mData.mosaicCollected 
			+ mData.srvBbangPoints + mData.hammerPoints *3;
		cv += 1234567*cv;
		mDataWasRestored &= (mData.cf1 - cv) == 0;
	}

	/**
	 * Game mode must be 0..3, and each cell id must be 101 or more for a piece, otherwise 1..14. A
	 * null cell throws, which loadData catches as a failed restore.
	 */
	private boolean checkLoadedData(){
		if( mData.gameMode < 0 || mData.gameMode > 3 ) return false;
		for( int i = 0; i < 49; i ++ ){
			int ki = mData.gamefield[i].id;
			if( ki >= 100 ){
				ki -= 100;
				if( ki < 1 ) return false;
			}else{
				if( ki <= 0 || ki > 14 ) return false;
			}
		}
		return true;
		
	}
	
	public void openAfterResume() {}

	GraphicElement[] mNonDead = null;
	
	@Override
	public void done() {
		// non-kr sprites
		mNonDead = new Sprite[14+4];
		// The 14 kr sprites from element 39 onward and four specials are kept in mNonDead rather
		// than released; the next init releases them at its end.
		int m = mKrBegin+1;
		int n = 0;
		for( n = 0; n < 14; n ++ ){
			mNonDead[n] = (Sprite)mGraphicElementsArray[n + m];
		}
		mNonDead[n+0] = mSpecSprites[SP_DLINE_H];
		mNonDead[n+1] = mSpecSprites[SP_DLINE_V];
		mNonDead[n+2] = mSpecSprites[SP_KRDEATH];
		mNonDead[n+3] = mSpecSprites[SP_NEXTBONUS];
		
		// Elements 0..mKrBegin are released here, but for the four kept specials.
		for( n = 0; n < m; n ++ )
			if( n < SP_DLINE_H + SPHAND_IDX || n > SP_NEXTBONUS + SPHAND_IDX ) mGraphicElementsArray[n].done();
		
		for( int i = 0; i < mMosaicSprites.length; i ++ ){
			mMosaicSprites[i].done();
		}
		if( mBbang != null ) mBbang.done();
		
		// Pending tasks for this level are killed, so delayed callbacks never touch released
		// sprites.
		mGraphicElements.clear();
		mGraphicElementsArray = new GraphicElement[0];
		Hub.CallManager.killAllObjectTasks( this );
		mContLoaded = false;
	}

	@Override
	public void init() {

		if( Hub.Game.getProfileData().level <= 0 ){
			Hub.Game.getProfileData().level = 1;
			mDataWasRestored = false;
		}
		if( Hub.Game.getProfileData().level > 30 ){
			Hub.Game.getProfileData().level = 30;
			mDataWasRestored = false;
		}
		
		// A save taken during survival help resumes in normal play.
		if( mData.gameMode == GMODE_SURVIVAL_HELP ){
			mData.gameMode = GMODE_NORMAL;
			mData.helpMode = 0;
		}
		
		glogic = new GameLogic();
		glogic.Initialize();
		glogic.setSurvmode( Hub.Game.getMainData().survMode );
		glogic.setLevelIndex( Hub.Game.getProfileData().level );

		kh = new KrHolder();
		kh.setGamefield( mData.gamefield );
		// glogic and kh each get a reference to the other.
		glogic.setKrHolder( kh );
		kh.setGlogic( glogic );

		// check for mosaic corruption
		mDataWasRestored &= checkMosCount();
		
		// add surv mode
		initSurvival();
		
		initSpecialSprites();
		initText();

		if( mDataWasRestored ){
			startGameLevel( false );
			
	 		// Applied after startGameLevel, because its startNewGame call would otherwise override
	 		// the saved logic data.
	 		if( mData.logicData != null ) glogic.setData( mData.logicData );
			checkMosCount();
			
			// restore mosaic
			for( int i = 0; i < glogic.getMosaicCount(); i ++ ){
				mMosaicSprites[i].setVisible( mData.placedMosaics[i] );
				mMosaicSprites[i].setPos( mCurrentMosPlaces[i*2], mCurrentMosPlaces[i*2 + 1] );
			}

			// check for winned/loosed again
			switch( mData.gameMode ){
			// A finished game replays its ending with the screen hidden.
			case GMODE_END_GAME:
				mToHideScreen = true;
				mGameEnded = false; 
				endGameLevel();
				break;
			case GMODE_SHOW_HELP:
				initHelpPics();
				break;
			}
			mDataWasRestored = false;
		}else{
			// A fresh game saves a reference to glogic's data, so later saves write the current
			// logic state.
			mData.logicData = glogic.getData();
			kh.initialize();
			startGameLevel( true );
		}

		if( mNonDead != null ){
			for( int i = 0; i < mNonDead.length; i ++ ){
				mNonDead[i].done();
				mNonDead[i] = null; 
			}
			mNonDead = null;
		}
	}
	
	/**
	 * Survival always uses level index 1. A restore pushes saved kinds, bonus access and big-bang
	 * type back into glogic; a fresh game opens help page 12 and clears the big bang.
	 */
	public void initSurvival(){
		if( Hub.Game.getMainData().survMode ){
			// load help
			mHelpLevel = new HelpLevel();
			glogic.setLevelIndex( 1 );
			
			if( mDataWasRestored ){
				glogic.setMaxKrIndex( mData.srvMaxKrIndex );
				glogic.setSurvBonusAccess( mData.srvLastBonusAccess );
				glogic.setBigBangType( mData.srvBbangType );
				mData.bbangActive = mData.srvBbangType > 0;
				reloadBbangSprite();
			}else{
				showSurvModeHelp(12);
				glogic.setBigBangType(0);
				mData.srvBbangType = 0;
				mData.bbangActive = false;
			}
		}else{
			mHelpLevel = null;
			glogic.setLevelIndex( Hub.Game.getProfileData().level );
		}
	}

	/**
	 * Loads the page and switches to survival help mode, which dismisses only after 0.8 s. A parse
	 * failure leaves the mode unchanged.
	 */
	private void showSurvModeHelp( int pageNo ){
		mTicTacPlaying = false;
		Hub.Sound.stopLoopSound();
		
		try {
			mHelpLevel.load( "xml/levels/help.xml", pageNo );
			mHelpLevel.setPageNo( pageNo );
			mData.srvHelpPageIdx = pageNo;
			mData.gameMode = GMODE_SURVIVAL_HELP;
			mSurvHelpTimer = 0.8f;
		} catch (XmlPullParserException e) {
			System.out.println("Problem while loading HELP level from CardinalGame ");
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * The intro runs through pages 12, 10 and 11 in order, one page per tap; any other page closes
	 * at once. Closing kills all pending tasks, releases the help level and resumes normal play.
	 */
	private void onHideSurvModeHelp(){
		if( mSurvHelpTimer > 0 ) return;
		
		switch( mData.srvHelpPageIdx ){
		case 12:
			mData.srvHelpPageIdx = 10;
			mHelpLevel.setPageNo( HelpLevel.SURV_HELP1 );
			return;
		case 10:
			mData.srvHelpPageIdx = 11;
			mHelpLevel.setPageNo( HelpLevel.SURV_HELP2 );
			return;
		case 11:
			mData.srvHelpPageIdx = -1;
			playSound(SND_GAMESTART);
		}
		Hub.CallManager.killAll();
		mHelpLevel.done();
		mData.gameMode = GMODE_NORMAL;
		Hub.CallManager.killAllObjectTasks( mHelpLevel );
	}
	
	private Text mSurvScText = null;
}
