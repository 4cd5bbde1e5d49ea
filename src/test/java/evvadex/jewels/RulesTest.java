package evvadex.jewels;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.KeyEvent;

import evvadex.engine.GraphicElement;
import evvadex.jewels.KrHolder.Kr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The match-3 rules through GameLogic and KrHolder. run() stands in for CardinalGame: on event
 * 1 it turns bonus cells into their bonus and kills the other dying cells the way killKr does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {

	private GameLogic gl;
	private KrHolder kh;
	private int lastEvent;

	@Before
	public void setUp(){
		Hub.TimeQuantum = 0.05f;
		gl = new GameLogic();
		gl.Initialize();
		gl.setSurvmode( true );
		gl.setLevelIndex( 1 );
		kh = new KrHolder();
		kh.setGamefield( new Kr[49] );
		gl.setKrHolder( kh );
		kh.setGlogic( gl );
		kh.initialize();
		gl.startNewGame();
		kh.initialFill();
		run( true );
	}

	/** A field without lines or moves: row r is 1..7 shifted by 3r. */
	private void fill(){
		gl.setMaxKrIndex( 7 );
		for( int i = 0; i < 49; i ++ ) kh.gamefield[i].id = (i % 7 + 3 * (i / 7)) % 7 + 1;
	}

	private void run( boolean notFrozen ){
		for( int t = 0; t < 200; t ++ ){
			kh.process( notFrozen );
			int evt = kh.popEvent();
			if( evt != 0 ) lastEvent = evt;
			if( evt != 1 ) continue;
			int[] cols = new int[49];
			Kr[] dead = new Kr[49];
			int n = 0;
			for( int i = 0; i < 49; i ++ ){
				int a = -gl.analyzedKrs[i];
				if( a > 100 ) kh.gamefield[i].id = a / 100;
				else if( a > 0 ){
					dead[n] = kh.gamefield[i];
					for( int j = i; j >= 7; j -= 7 ) kh.gamefield[j] = kh.gamefield[j - 7];
					kh.gamefield[i % 7] = null;
					cols[n ++] = i % 7;
				}
			}
			for( int k = 0; k < n; k ++ ) kh.addKr( cols[k], dead[k] );
		}
	}

	@Test
	public void dealtFieldHasNoLinesAndSettles(){
		assertEquals( 1, lastEvent );
		assertFalse( gl.analyze() );
		assertTrue( gl.hasMoves() );
		int pieces = 0;
		for( Kr k : kh.gamefield ){
			assertEquals( 0, k.mode );
			assertEquals( 0, k.vbias, 0 );
			if( k.id > 100 ) pieces ++;
			else assertTrue( k.id >= 1 && k.id <= 4 );
		}
		assertEquals( 1, pieces );
		assertEquals( 7, gl.mData.mosaicPiecesLeft + pieces );
	}

	@Test
	public void swapWithLineKillsAndRefillsFromTop(){
		fill();
		kh.gamefield[42].id = kh.gamefield[37].id = 1;		// row 6: 1 11 7 6, a 1 above the 7
		kh.gamefield[43].id = 11;
		kh.gamefield[45].id = 6;
		Kr above = kh.gamefield[35];
		assertTrue( kh.playerChangeKrs( 37, 44, false ) );	// the chameleon joins the line
		run( true );
		assertSame( above, kh.gamefield[42] );		// the column fell by one
		for( Kr k : kh.gamefield ) assertEquals( 0, k.vbias, 0 );
		assertFalse( gl.analyze() );
	}

	@Test
	public void swapWithoutLineSlidesBackButStaysWhileFrozen(){
		fill();
		Kr a = kh.gamefield[0], b = kh.gamefield[1];
		assertFalse( kh.playerChangeKrs( 0, 1, false ) );
		run( true );
		assertSame( a, kh.gamefield[0] );
		assertTrue( kh.playerChangeKrs( 0, 1, true ) );
		run( false );
		assertSame( b, kh.gamefield[0] );
		assertFalse( kh.isKrExchangingMode() );
	}

	@Test
	public void lineOfFourLeavesBonusInPlayersCell(){
		fill();
		gl.setSurvBonusAccess( 1 );
		gl.defineBonus();
		kh.gamefield[42].id = kh.gamefield[44].id = kh.gamefield[45].id = kh.gamefield[36].id = 1;
		assertTrue( kh.playerChangeKrs( 36, 43, false ) );	// row 6: 1 1 1 1
		gl.setUserCell( 43 );
		run( true );
		assertEquals( 8, kh.gamefield[43].id );
	}

	@Test
	public void fieldWithoutMovesIsReset(){
		fill();
		kh.setAnalyzeNeeded();
		run( true );
		assertEquals( 2, lastEvent );
		assertFalse( gl.analyze() );
		assertTrue( gl.hasMoves() );
	}

	@Test
	public void mosaicPieceFallsToBottomRow(){
		fill();
		kh.gamefield[35].id = 101;
		kh.gamefield[42].id = kh.gamefield[43].id = kh.gamefield[44].id = 1;
		kh.setAnalyzeNeeded();
		run( true );
		assertEquals( 101, kh.gamefield[42].id );
	}

	@Test
	public void survivalOpensBonusesAndWidensGems(){
		gl.startNewGame();
		assertEquals( 0, gl.getNextBonus() );
		gl.setSurvBonusAccess( 4 );
		for( int i = 0; i < 50; i ++ ){
			gl.defineBonus();
			assertTrue( gl.getNextBonus() >= 8 && gl.getNextBonus() <= 10 );
		}
		assertEquals( 11, gl.newKrId( 0, 1 ) );
		gl.setMaxKrIndex( 6 );
		int max = 0;
		for( int i = 0; i < 300; i ++ ) max = Math.max( max, gl.newKrId( 0, 0 ) );
		assertEquals( 6, max );
	}

	/** A level 5 game as the player reaches it, with the field of fill() and its piece. */
	private CardinalGame cardinal(){
		GameDriver.start();
		GameDriver.profile( 0, "Anna", 5, 1, 0 );
		GameDriver.tap( "but_play" );
		GameDriver.step( 3 );
		CardinalGame cg = (CardinalGame)GameDriver.level();
		gl = cg.glogic;
		kh = cg.kh;
		fill();
		kh.gamefield[35].id = 101;						// the piece dealt at the start
		return cg;
	}

	/** Taps on cells a and b of a level 5 game: the line scores and the piece above it is collected. */
	@Test
	public void cardinalGameScoresLineAndCollectsPiece(){
		CardinalGame cg = cardinal();
		kh.gamefield[42].id = kh.gamefield[43].id = kh.gamefield[37].id = 1;
		kh.gamefield[45].id = 6;
		for( int cell : new int[]{ 37, 44 } ) GameDriver.touch( cell % 7 * 44 + 28, cell / 7 * 44 + 45 );
		GameDriver.step( 3 );
		assertTrue( cg.getLocalScore() >= 3 );
		assertEquals( 6, gl.mData.mosaicPiecesLeft + gl.mData.mosaicOnGf );
	}

	/**
	 * A kr of kind 6 in cell 20 with overlay 13 dies into a bonus: the overlay kills the krs of
	 * its kind. Back in the menu, the game keeps the kr and special sprites for its next start.
	 */
	@Test
	public void overlayOfADyingKrKillsItsKindAndLeavingKeepsTheKrSprites(){
		CardinalGame cg = cardinal();
		int score = cg.getLocalScore();
		Kr kr = kh.gamefield[20];
		kr.mode = 3;
		kr.afterDeathBkr = 8;
		kr.bonusOverlay = 13;
		GameDriver.step( 0.1f );
		assertTrue( cg.getLocalScore() >= score + 6 );

		GameDriver.keyUp( KeyEvent.KEYCODE_BACK );
		GameDriver.click( AlertDialog.BUTTON_POSITIVE );
		GameDriver.step( 3 );
		assertEquals( "menu", GameDriver.active() );
		for( GraphicElement e : cg.mNonDead ) assertNotNull( e.getBitmap() );
	}
}
