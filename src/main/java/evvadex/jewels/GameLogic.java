package evvadex.jewels;

import evvadex.jewels.KrHolder.Kr;

import java.io.Serializable;

/**
 * The match-3 rules of the cardinal level: per-level settings, lines, bonuses, hints and the
 * mosaic count.
 */
public class GameLogic {

	/**
	 * One row per level 1..30: mosaic pieces, locked pieces, game time in seconds, gem kinds
	 * dealt and hammer points (0 = no hammer yet; level 8 teaches it).
	 */
	private static final int[][] LEVELS = {
		{ 4, 0, 180, 5,  0}, { 4, 0, 180, 5,  0}, { 7, 0, 210, 5,  0}, { 7, 0, 210, 5,  0}, { 7, 1, 210, 5,  0},
		{ 9, 1, 300, 6,  0}, { 9, 1, 300, 6,  0}, { 9, 2, 300, 6,100}, {10, 2, 330, 6,100}, {10, 2, 330, 6,100},
		{10, 3, 330, 6,110}, {11, 3, 360, 6,110}, {11, 3, 360, 6,110}, {11, 4, 360, 6,120}, {13, 4, 420, 6,120},
		{13, 4, 420, 7,120}, {13, 5, 420, 7,130}, {13, 5, 420, 7,130}, {14, 5, 480, 7,130}, {14, 6, 480, 7,140},
		{14, 6, 480, 7,140}, {14, 6, 480, 7,140}, {10, 4, 330, 7,150}, {11, 5, 360, 7,150}, {13, 6, 420, 7,150},
		{13, 7, 420, 7,160}, {14, 7, 480, 7,160}, {14, 8, 480, 7,160}, {14, 9, 480, 7,160}, {14,10, 480, 7,160}
	};
	/** Survival: the same columns; it starts with 4 gem kinds and widens them itself. */
	private static final int[] SURVIVAL = { 7, 1, 600, 4, 120 };
	/**
	 * Level where bonus 8 + k first appears, taught there by HelpLevel's page BONUS1 + k.
	 * Survival opens bonus 8 + k at access k + 1.
	 */
	private static final int[] BONUS_LEVELS = { 2, 3, 6, 9, 13, 16, 19 };
	private static final int MOS_ON_FIELD = 3;		// mosaic pieces on the field at once

	// <--------------- class SaveData begin --------------->
	public static class SaveData implements Serializable {
		private static final long serialVersionUID = 1L;

		public int mosaicOnGf			= 0;		// pieces on the field
		public int mosaicPiecesLeft		= 0;		// pieces not dealt yet
		public int maxKrIndex			= 4;		// gems 1..maxKrIndex are dealt
		public int nextBonus			= 0;		// 8..14, 0 while none is given
		public boolean bonusChangeable	= false;
		public int survBonusAccess		= 0;
		public int bigBangType			= 0;
	}
	public SaveData mData = null;
	// <--------------- class SaveData end --------------->

	/** Negative where the cell dies: -(bonus*100 + id), with bonus 0 when none is left. */
	public int[] analyzedKrs	= new int[49];
	/** Bit 1 horizontal, bit 2 vertical line through the cell. */
	public int[] analyzedLinks	= new int[49];

	private KrHolder kh			= null;
	private boolean mSurvMode	= false;
	private int mLevel			= 1;
	private int mUserCell		= -1;
	private int[] mIds			= new int[49];
	private int[] mCol			= new int[49];
	private int[] mLinks		= new int[49];
	private int[] mBon			= new int[49];
	private int[] mRep			= new int[49];

	public void Initialize(){
		mData = new SaveData();
		mUserCell = -1;
	}

	public void setSurvmode( boolean survMode ){ mSurvMode = survMode; }
	public void setLevelIndex( int level ){ mLevel = level; }
	public int getLevelIndex(){ return mLevel; }
	public void setKrHolder( KrHolder holder ){ kh = holder; }
	public SaveData getData(){ return mData; }
	public void setData( SaveData data ){ mData = data; }

	private int[] level(){ return mSurvMode ? SURVIVAL : LEVELS[mLevel - 1]; }
	public int getMosaicCount(){ return level()[0]; }
	public int getLockedCellsCount(){ return level()[1]; }
	public float getTotalGameTime(){ return level()[2]; }
	public int getHammerPointsMax(){ return level()[4]; }

	public int getMaxKrIndex(){ return mData.maxKrIndex; }
	public void setMaxKrIndex( int max ){ mData.maxKrIndex = max; }
	public int getBigBangType(){ return mData.bigBangType; }
	public void setBigBangType( int type ){ mData.bigBangType = type; }
	public void setSurvBonusAccess( int access ){ mData.survBonusAccess = access; }
	public int getNextBonus(){ return mData.nextBonus; }
	public void setBonusChangeable(){ mData.bonusChangeable = true; }
	public boolean isBonusChangeable(){ return mData.bonusChangeable; }
	public void setUserCell( int cell ){ mUserCell = cell; }
	public int[] getRepArray(){ return mRep; }
	public void mosaicCollected(){ mData.mosaicOnGf --; }

	/**
	 * Resets the mosaic and the bonus. In survival the gem kinds, bonus access and big bang stay
	 * as CardinalGame set them; the campaign takes them from the level and the profile.
	 */
	public void startNewGame(){
		mData.mosaicPiecesLeft = getMosaicCount();
		mData.mosaicOnGf = 0;
		if( !mSurvMode ){
			mData.maxKrIndex = level()[3];
			mData.bigBangType = Hub.Game.getProfileData().bang;
		}
		mData.bonusChangeable = !mSurvMode && mLevel >= 10;
		mUserCell = -1;
		defineBonus();
	}

	private boolean isBonusAvailable( int bonus ){
		return mSurvMode ? bonus - 7 <= mData.survBonusAccess : mLevel >= BONUS_LEVELS[bonus - 8];
	}

	/** Picks a random next bonus among the open ones. The chameleon 11 is dealt, not given. */
	public void defineBonus(){
		mData.nextBonus = 0;
		if( !isBonusAvailable( 8 ) ) return;
		int b;
		do b = 8 + (int)(Math.random() * 7); while( b == 11 || !isBonusAvailable( b ) );
		mData.nextBonus = b;
	}

	public void changeBonus(){
		if( !mData.bonusChangeable || mData.nextBonus == 0 ) return;
		do mData.nextBonus = mData.nextBonus >= 14 ? 8 : mData.nextBonus + 1;
		while( mData.nextBonus == 11 || !isBonusAvailable( mData.nextBonus ) );
	}

	/**
	 * Id for a new kr: a mosaic piece (in piece order) while pieces are left and few are on the
	 * field, a chameleon stone once it is open, else a gem 1..maxKrIndex.
	 */
	public int newKrId( float mosaicChance, float chameleonChance ){
		if( mData.mosaicPiecesLeft > 0 && mData.mosaicOnGf < MOS_ON_FIELD && Math.random() < mosaicChance ){
			mData.mosaicOnGf ++;
			return 101 + getMosaicCount() - mData.mosaicPiecesLeft --;
		}
		if( isBonusAvailable( 11 ) && Math.random() < chameleonChance ) return 11;
		return 1 + (int)(Math.random() * mData.maxKrIndex);
	}

	private static int cell( int dir, int line, int pos ){ return dir == 0 ? line * 7 + pos : pos * 7 + line; }

	/**
	 * Marks runs of three or more equal gems in ids, rows first. A chameleon (11) joins a run
	 * with at least two real gems and takes their colour. With bonuses set, a run of four or
	 * more leaves the next bonus on the user's cell, or else on its middle cell. Returns the
	 * number of cells in lines.
	 */
	private int scan( int[] ids, boolean bonuses ){
		int cnt = 0;
		for( int i = 0; i < 49; i ++ ){
			mCol[i] = 0;
			mLinks[i] = 0;
			mBon[i] = 0;
		}
		for( int d = 0; d < 2; d ++ )
			for( int l = 0; l < 7; l ++ )
				for( int s = 0, end = 0; s < 5; s ++ ){
					int c = 0, real = 0, n = 0;
					for( ; s + n < 7; n ++ ){
						int id = ids[cell( d, l, s + n )];
						if( id == 11 ) continue;
						if( id < 1 || id > 7 || ( c != 0 && id != c ) ) break;
						c = id;
						real ++;
					}
					if( n < 3 || real < 2 || s + n <= end ) continue;
					end = s + n;
					int target = cell( d, l, s + n / 2 );
					for( int k = s; k < s + n; k ++ ){
						int i = cell( d, l, k );
						if( mCol[i] == 0 ) cnt ++;
						mCol[i] = c;
						mLinks[i] |= d + 1;
						if( i == mUserCell ) target = i;
					}
					if( bonuses && n >= 4 && mData.nextBonus != 0 && mBon[target] == 0 ){
						mBon[target] = mData.nextBonus;
						if( !mData.bonusChangeable ) defineBonus();
					}
				}
		return cnt;
	}

	private static boolean movable( Kr k ){
		return k != null && !k.locked && ( k.id <= 7 || k.id == 11 || k.id > 100 );
	}

	/** True when swapping cells a and b of mIds puts one of them into a line. */
	private boolean tryLine( int a, int b ){
		Kr ka = kh.gamefield[a];
		Kr kb = kh.gamefield[b];
		if( !movable( ka ) || !movable( kb ) || ka.id == kb.id ) return false;
		mIds[a] = kb.id;
		mIds[b] = ka.id;
		scan( mIds, false );
		mIds[a] = ka.id;
		mIds[b] = kb.id;
		return mCol[a] != 0 || mCol[b] != 0;
	}

	private void readField(){
		for( int i = 0; i < 49; i ++ ) mIds[i] = kh.gamefield[i] == null ? 0 : kh.gamefield[i].id;
	}

	public boolean isLineSwap( int a, int b ){
		readField();
		return tryLine( a, b );
	}

	/**
	 * Fills analyzedKrs and analyzedLinks for the field and, when no line is found, the hint
	 * bits: bit 1 where swapping with the right neighbour makes a line, bit 2 with the one below.
	 * Returns true when a line is found.
	 */
	public boolean analyze(){
		readField();
		int cnt = scan( mIds, true );
		for( int i = 0; i < 49; i ++ ){
			analyzedKrs[i] = mCol[i] == 0 ? 0 : -( mBon[i] * 100 + mCol[i] );
			analyzedLinks[i] = mLinks[i];
			mRep[i] = 0;
		}
		mUserCell = -1;
		for( int i = 0; i < 49 && cnt == 0; i ++ ){
			if( i % 7 < 6 && tryLine( i, i + 1 ) ) mRep[i] |= 1;
			if( i < 42 && tryLine( i, i + 7 ) ) mRep[i] |= 2;
		}
		return cnt > 0;
	}

	/** A move is a swap that makes a line, or a bonus to tap (8..14 but the chameleon). */
	public boolean hasMoves(){
		for( int i = 0; i < 49; i ++ ){
			Kr k = kh.gamefield[i];
			if( mRep[i] != 0 || ( k != null && k.id >= 8 && k.id <= 14 && k.id != 11 ) ) return true;
		}
		return false;
	}
}
