package evvadex.jewels;

import java.io.Serializable;

/**
 * Holds the 7x7 field (index = row*7 + column) and moves its krs: swaps, slide-backs and falls.
 * When the field is still it asks GameLogic to analyse it and raises an event.
 */
public class KrHolder {

	private static final float FALL_SPEED		= 44 * 8.0f;	// px per second
	private static final float SWAP_SPEED		= 44 * 5.0f;	// px per second
	private static final float ANIM_SPEED		= 20.0f;		// frames per second while animated
	private static final float MOSAIC_CHANCE	= 0.2f;			// chance a new kr is a mosaic piece
	private static final float CHAMELEON_CHANCE	= 0.01f;		// chance a new kr is a chameleon stone

	// <--------------- class Kr begin --------------->
	public static class Kr implements Serializable {
		private static final long serialVersionUID = 1L;

		public int id				= 1;		// 1..7 gems, 8..14 bonuses, 101.. mosaic pieces
		public int mode				= 0;		// 0 rest, 1 swapping, 2 falling, 3 dying
		public float hbias			= 0;		// pixel offsets from the cell while moving
		public float vbias			= 0;
		public float animTime		= 0;		// seconds left to animate
		public float animSpeed		= 0;		// frames per second, 0 when not looping
		public float frameIndex		= 0;
		public float dyingTime		= 0;
		public int dyingFlags		= 0;		// bit 1 horizontal, bit 2 vertical line
		public int afterDeathBkr	= 0;		// bonus the kr turns into after dying
		public int bonusOverlay		= 0;		// 12 or 13 drawn over a gem
		public boolean marked		= false;	// bonus already fired
		public boolean locked		= false;
		public float lockInvisible	= 0;
	}
	// <--------------- class Kr end --------------->

	public Kr[] gamefield		= null;
	public int mCurEvent		= 0;		// 1 = analysis ready, 2 = no move left, field reset
	public int mExcKrIdx1		= -1;		// cells of the running swap
	public int mExcKrIdx2		= -1;

	private GameLogic glogic	= null;
	private Kr mExcKr1			= null;
	private Kr mExcKr2			= null;
	private boolean mExchanging	= false;
	private boolean mSlideBack	= false;
	private boolean mAnalyzeNeeded = true;

	public void setGamefield( Kr[] field ){ gamefield = field; }
	public void setGlogic( GameLogic logic ){ glogic = logic; }
	public void setAnalyzeNeeded(){ mAnalyzeNeeded = true; }
	public boolean isKrExchangingMode(){ return mExchanging; }

	public int popEvent(){
		int evt = mCurEvent;
		mCurEvent = 0;
		return evt;
	}

	public void initialize(){
		for( int i = 0; i < gamefield.length; i ++ ) gamefield[i] = new Kr();
	}

	/**
	 * Deals a new field that drops in from above: one mosaic piece in the top row, gems without
	 * ready-made lines and with at least one move.
	 */
	public void initialFill(){
		for( int i = 0; i < 49; i ++ ){
			reset( gamefield[i], 1 );
			gamefield[i].vbias = -7 * 44;
		}
		gamefield[(int)(Math.random() * 7)].id = glogic.newKrId( 1, 0 );
		deal();
		mExchanging = false;
		mAnalyzeNeeded = true;
		mCurEvent = 0;
	}

	/**
	 * Rerolls the gems (ids 1..7) until no line is left and a move exists. Bonuses, mosaic
	 * pieces, locks and overlays stay.
	 */
	private void deal(){
		for( boolean all = true;; ){
			for( int i = 0; i < 49; i ++ )
				if( gamefield[i].id <= 7 && ( all || glogic.analyzedKrs[i] < 0 ) ) gamefield[i].id = glogic.newKrId( 0, 0 );
			if( glogic.analyze() ) all = false;
			else if( glogic.hasMoves() ) return;
			else all = true;
		}
	}

	private static void reset( Kr k, int id ){
		k.id = id;
		k.mode = 0;
		k.hbias = 0;
		k.vbias = 0;
		k.animTime = 0;
		k.animSpeed = 0;
		k.frameIndex = 0;
		k.dyingTime = 0;
		k.dyingFlags = 0;
		k.afterDeathBkr = 0;
		k.bonusOverlay = 0;
		k.marked = false;
		k.locked = false;
		k.lockInvisible = 0;
	}

	/**
	 * Reuses a killed kr for the lowest empty cell at the top of the column. It starts above the
	 * field, and above the kr below it if that one is still falling.
	 */
	public void addKr( int column, Kr kr ){
		int r = 0;
		while( r < 6 && gamefield[(r + 1) * 7 + column] == null ) r ++;
		reset( kr, glogic.newKrId( MOSAIC_CHANCE, CHAMELEON_CHANCE ) );
		kr.vbias = -44 * (r + 1);
		if( r < 6 && gamefield[(r + 1) * 7 + column].vbias < kr.vbias ) kr.vbias = gamefield[(r + 1) * 7 + column].vbias;
		gamefield[r * 7 + column] = kr;
		mAnalyzeNeeded = true;
	}

	/**
	 * Swaps two neighbours. Without a line the pair slides back, except while frozen. Returns
	 * true when the swap stays.
	 */
	public boolean playerChangeKrs( int a, int b, boolean frozen ){
		Kr ka = gamefield[a];
		Kr kb = gamefield[b];
		if( ka == null || kb == null || ka.locked || kb.locked ) return false;
		mSlideBack = !frozen && !glogic.isLineSwap( a, b );
		place( ka, b, a );
		place( kb, a, b );
		ka.mode = 1;
		kb.mode = 1;
		mExcKr1 = ka;
		mExcKr2 = kb;
		mExcKrIdx1 = a;
		mExcKrIdx2 = b;
		mExchanging = true;
		return !mSlideBack;
	}

	/** Puts k into cell to, drawn at cell from, so it slides from there. */
	private void place( Kr k, int to, int from ){
		gamefield[to] = k;
		k.hbias = (from % 7 - to % 7) * 44;
		k.vbias = (from / 7 - to / 7) * 44;
	}

	private static boolean slide( Kr k, float step ){
		k.hbias = k.hbias > 0 ? Math.max( 0, k.hbias - step ) : Math.min( 0, k.hbias + step );
		k.vbias = k.vbias > 0 ? Math.max( 0, k.vbias - step ) : Math.min( 0, k.vbias + step );
		return k.hbias == 0 && k.vbias == 0;
	}

	/**
	 * Ends the running swap at once. A swap that would slide back is put back first, unless its
	 * cells have changed.
	 */
	public void finishExchanging(){
		if( !mExchanging ) return;
		if( mSlideBack && gamefield[mExcKrIdx1] == mExcKr2 && gamefield[mExcKrIdx2] == mExcKr1 ){
			gamefield[mExcKrIdx1] = mExcKr1;
			gamefield[mExcKrIdx2] = mExcKr2;
		}
		for( Kr k : new Kr[]{ mExcKr1, mExcKr2 } ){
			k.hbias = 0;
			k.vbias = 0;
			if( k.mode == 1 ) k.mode = 0;
		}
		mExchanging = false;
		mSlideBack = false;
		mAnalyzeNeeded = true;
	}

	/**
	 * Moves swaps and falls by Hub.TimeQuantum and returns true when every cell is filled and at
	 * rest. A still field that changed is analysed (event 1), or reset when no move is left
	 * (event 2). Nothing is analysed while frozen.
	 */
	public boolean process( boolean notFrozen ){
		float dt = Hub.TimeQuantum;
		boolean still = !mExchanging;
		if( mExchanging && slide( mExcKr1, SWAP_SPEED * dt ) & slide( mExcKr2, SWAP_SPEED * dt ) ){
			if( mSlideBack && gamefield[mExcKrIdx1] == mExcKr2 && gamefield[mExcKrIdx2] == mExcKr1 ){
				place( mExcKr1, mExcKrIdx1, mExcKrIdx2 );
				place( mExcKr2, mExcKrIdx2, mExcKrIdx1 );
				mSlideBack = false;
			}else finishExchanging();
		}
		for( int i = 0; i < 49; i ++ ){
			Kr k = gamefield[i];
			if( k == null ){
				still = false;
				continue;
			}
			if( !mExchanging || ( k != mExcKr1 && k != mExcKr2 ) ){
				if( k.vbias < 0 ) k.vbias = Math.min( 0, k.vbias + FALL_SPEED * dt );
				// a swap restored from a save ends in place
				if( k.vbias > 0 || k.hbias != 0 ) slide( k, SWAP_SPEED * dt );
				if( k.mode != 3 ) k.mode = k.vbias < 0 ? 2 : ( k.hbias != 0 || k.vbias != 0 ? 1 : 0 );
			}
			if( k.mode != 0 || k.hbias != 0 || k.vbias != 0 ) still = false;
			if( k.animTime > 0 ) k.animTime -= dt;
			k.animSpeed = k.animTime > 0 || ( k.id >= 8 && k.id <= 14 ) ? ANIM_SPEED : 0;
		}
		if( still && notFrozen && mAnalyzeNeeded ){
			mAnalyzeNeeded = false;
			if( glogic.analyze() || glogic.hasMoves() ) mCurEvent = 1;
			else {
				deal();
				mCurEvent = 2;
			}
		}
		return still;
	}
}
