/*
 * Keeps the game's saved state and moves play from level to level. A SaveData object holding
 * profile slots, high-score tables and the last survival score goes to main.dat as a Java
 * serialized object. Each player profile goes to <name>.dat as a length-prefixed, key-encoded byte
 * record followed by a checksum. An optional <name>.sav holds in-progress board state. Files are
 * written both to app-private internal storage and to a folder on external storage; readers try
 * the internal copy first and then the external one, and the proceedWith* methods use the current
 * profile's level, crystal and bang counters to pick the next level through startGameLevel.
 */
package evvadex.jewels;

import evvadex.engine.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;

public class MainGame {

	/**
	 * Eight ints written by saveSecureData and restored by loadSecureData; the on-disk layout has
	 * room for exactly these eight slots.
	 */
	public int[] SecureData = new int[8];

	/**
	 * Reserved profile name under which survival-mode progress is stored; loadSmart and
	 * initStatisticsVals skip its .dat when they scan for campaign profiles.
	 */
	public static final String SURVIVER_PROFILE_NAME = "__SURVIVER__";
	/**
	 * Level key of the main match level; a profile whose view equals it is the only case in which
	 * .sav game state is written or loaded.
	 */
	public static final String MAINGAME_NAME = "cardinal";

	/**
	 * Score thresholds for the three bang stages, checked in order by proceedWithBigBang and
	 * isMustLaunchBigBang against the bang counters 0, 1 and 2.
	 */
	public static final int BIG_BANG_VAL = 3000;
	public static final int BIG_BANG_EXTRA_VAL = 6000;
	public static final int BIG_BANG_SUPER_VAL = 9000;
	
	
	/**
	 * Packed into four bytes to form the fixed key that encodes profile records and their
	 * checksums; saved records are encoded with it, so loading them depends on it staying the
	 * same.
	 */
	public static final int PROFILE_KEY = 1745837267;

	// 8 ints, 4-byte key, 2-byte crc
	private static final int SECURE_DATA_SIZE = 8 * 4 + 4 + 2;

	
	/**
	 * Global state that saveMain writes to main.dat; loadMain replaces the whole instance with
	 * what it reads, so the field set and serialVersionUID must stay compatible with files already
	 * on disk.
	 */
	public static class SaveData implements Serializable {
		
		private static final long serialVersionUID = 1L;
				
		/**
		 * Name of the selected campaign profile, or empty when none is chosen; deleteProfile
		 * clears it when the matching slot is deleted.
		 */
		public String currentProfile = "";
		/**
		 * True while survival mode is active; saveCurrentProfile then writes to the reserved
		 * survival profile instead of currentProfile.
		 */
		public boolean survMode = false;
		/**
		 * Best survival score seen; survivalPassed only ever raises it, and the score statistics
		 * take the larger of it and the saved survival profile's score.
		 */
		public int last_survival_score = 0;
		/**
		 * Cleared when a profile is played and by the delayed menu task in startGame; set by
		 * proceedWithFinal, and by startGame when there is no current profile or
		 * Hub.EmergencyStart is on.
		 */
		public boolean userExit = true;
		/**
		 * Seven profile slots; an empty string marks a free slot, and saveAll, createProfile and
		 * loadSmart rely on that convention.
		 */
		public String[] profiles = new String[] { "", "", "", "", "", "", "" };
		
		/**
		 * Campaign high scores in descending order of val; an insertion shifts the lower rows down
		 * and drops the last one, so the table always keeps seven rows.
		 */
		public Score[] scoresTable = new Score[]{
			new Score("", 0), new Score("", 0), new Score("", 0), new Score("", 0),		
			new Score("", 0), new Score("", 0), new Score("", 0)
		};	
		public Score[] scoresTableSurvival = new Score[]{
				new Score("", 0), new Score("", 0), new Score("", 0), new Score("", 0),		
				new Score("", 0), new Score("", 0), new Score("", 0)
			};	
		
		/**
		 * One table row; both fields are changed in place when rows are shifted, rather than the
		 * row being replaced.
		 */
		public static class Score implements Serializable{
			private static final long serialVersionUID = 1L;			
			public Score(String name,int val) {
				this.name = name;
				this.val = val;				
			}
			public String name;
			public int val;
		}
		
		/**
		 * Replaces both tables with seeded entries in descending order; the constructor calls it,
		 * so the seeds show until loadMain reads a saved SaveData.
		 */
		public void fakeScoresInit()
		{
			scoresTable = new Score[]{
				new Score("Hufu", 13000), new Score("Tutankhamun", 11500), new Score("Sekhemhet", 10000), new Score("Khafra", 9000),		
				new Score("Nefertiti", 8500), new Score("Akhenaten", 8000), new Score("Userkaf", 7500)
			};	
			scoresTableSurvival = new Score[]{
				new Score("Tutankhamun", 8000), new Score("Hufu", 7200), new Score("Khafra", 6500), new Score("Nefertiti", 5800),		
				new Score("Amenemhet", 5100), new Score("Sekhemhet", 4500), new Score("Sakhur", 4000)
			};	
		}
	}

	/**
	 * Per-profile progress. view is the level key to resume at, level runs from 0 up to 31,
	 * crystals counts bonuses earned (proceedWithBonus2 sets it to 8), and bang is the bang stage
	 * 0 to 3, with old_bang holding the previous stage. On disk it is stored as a custom byte
	 * record, not through Java serialization.
	 */
	public static class SaveDataProfile implements Serializable {

		private static final long serialVersionUID = 1L;

		public String view = "";
		public int level = 0;
		public int crystals = 0;
		public int score = 0;
		public int bang = 0;
		public int old_bang = 0;
	};

	/**
	 * Replaced wholesale by loadMain, so callers should re-read getMainData rather than keep an
	 * old reference.
	 */
	private SaveData mMainData = new SaveData();

	/**
	 * Progress of the profile being played; loadProfileForPlay copies into it field by field,
	 * while playSurvival replaces the whole object.
	 */
	private SaveDataProfile mProfileData = new SaveDataProfile();
	
	/**
	 * Seeds the score tables; a later loadMain replaces them with the saved ones.
	 */
	public MainGame() {
		mMainData.fakeScoresInit();
	}

	/**
	 * True only when every field still has its constructor value; in that case saveAll skips
	 * writing the profile file.
	 */
	public boolean isProfileDataEmpty() {
		return mProfileData.view.length() == 0
				&& mProfileData.level == 0
				&& mProfileData.crystals == 0
				&& mProfileData.score == 0
				&& mProfileData.old_bang == 0
				&& mProfileData.bang == 0;
	}

	/**
	 * Accepts scores from 0 to 200000 inclusive; loadProfile treats any other score as a failed
	 * record.
	 */
	public boolean isOk(SaveDataProfile sd) {
		return !((sd.score > 200000 || sd.score < 0));
	}

	/**
	 * Checksum over the encoded record that serializeProfile produces. It takes the Utils.crc32
	 * value of those bytes, swaps the first and last of its four bytes, then encodes them with the
	 * profile key. For a profile that round-trips, this equals getChecksum(byte[]) applied to the
	 * bytes saveProfile writes, which is how loadProfile checks a loaded profile.
	 */
	public int getChecksum(SaveDataProfile sd) {
		byte[] bytes = serializeProfile(sd);
		byte[] tmp = new byte[4];
		byte[] key = new byte[4];
		int val;
		Utils.intIntoByteArr(PROFILE_KEY, key, 0);

		val = Utils.crc32(bytes, 0, bytes.length);

		Utils.intIntoByteArr(val, tmp, 0);

		byte t = tmp[0];
		tmp[0] = tmp[3];
		tmp[3] = t;
		Utils.encodeByteArray(tmp, key);

		return Utils.intFromByteArr(tmp, 0);
	}
	
	/**
	 * Same computation as the profile overload, but over bytes that are already serialized and
	 * encoded; saveProfile stores its result right after the record.
	 */
	public int getChecksum(byte[] bytes) {		
		byte[] tmp = new byte[4];
		byte[] key = new byte[4];
		int val;
		Utils.intIntoByteArr(PROFILE_KEY, key, 0);

		val = Utils.crc32(bytes, 0, bytes.length);

		Utils.intIntoByteArr(val, tmp, 0);

		byte t = tmp[0];
		tmp[0] = tmp[3];
		tmp[3] = t;
		Utils.encodeByteArray(tmp, key);

		return Utils.intFromByteArr(tmp, 0);
	}

	/**
	 * Resets a profile to a new-game state that opens on the help level; loadProfile uses it when
	 * an external copy fails validation.
	 */
	public void fixProfile(SaveDataProfile dataProfile) {
		dataProfile.view = "help";
		dataProfile.level = 0;
		dataProfile.crystals = 0;
		dataProfile.score = 0;
		dataProfile.bang = 0;
		dataProfile.old_bang = 0;
	}

	/**
	 * Builds a 38-byte record. The eight ints sit at offsets 0 to 31 and are encoded with a
	 * freshly generated key. The plain key follows at 32 to 35, and a CRC-16 of bytes 0 to 35 sits
	 * at 36 and 37. The key is copied in after encoding so that loadSecureData can read it back
	 * and decode.
	 */
	public void saveSecureData() {
		byte[] buf = new byte[SECURE_DATA_SIZE];
		byte[] key = new byte[4];
		FileOutputStream[] fs = new FileOutputStream[2];

		int i;
		int marker = 0;

		for (i = 0; i < 8; i++)
			marker += Utils.intIntoByteArr(SecureData[i], buf, marker);

		Utils.genNewKey(key);

		Utils.encodeByteArray(buf, key, SECURE_DATA_SIZE - 4 - 2);
		
		System.arraycopy(key, 0, buf, SECURE_DATA_SIZE - 4 - 2, 4);
		int v = Utils.crc16(buf, SECURE_DATA_SIZE - 2);

		Utils.int16IntoByteArr(v, buf, SECURE_DATA_SIZE - 2);
		
        // Each target is opened in its own try, so a failure on one still lets the other be
        // written; all errors are swallowed.
        try
        {
            fs[0] = Hub.MainContext.openFileOutput("stat.dt", Context.MODE_PRIVATE);
        }
        catch(Exception e){}

		File path = Environment.getExternalStorageDirectory();
		final String pname = path.getPath();
        path = new File(pname + "/SmartpixGames/saves/Jewellust");
        final File file = new File(path, "stat.dt");
        try{
                path.mkdirs();
                fs[1] = new FileOutputStream(file);
        }
        catch (Exception e){}    
        for(i = 0; i < 2; i++)
        {
                if(fs[i] != null)
                {
                        try{
                                fs[i].write(buf);
                                fs[i].close();
                        }
                        catch(Exception e){}
                }            	    
        }                               
	}

	/**
	 * Stores a name in pref.nm using the secure-data layout but with variable length: name bytes,
	 * then a 4-byte key, then a 2-byte checksum. A 5-byte name gives an 11-byte file, with the key
	 * at 5 to 8 and the checksum at 9 and 10. A null or empty name writes nothing.
	 */
	public void saveName(String name) {

		if (name == null || name.length() == 0)
			return;

		// getBytes uses the platform default charset, and loadName decodes with the same default
		// through new String.
		byte[] nmarr = name.getBytes();
		byte[] buf = new byte[nmarr.length + 4 + 2];
		byte[] key = new byte[4];
		FileOutputStream[] fs = new FileOutputStream[2];

		int i;

		System.arraycopy(nmarr, 0, buf, 0, nmarr.length);

		Utils.genNewKey(key);

		Utils.encodeByteArray(buf, key, buf.length - 4 - 2);
		System.arraycopy(key, 0, buf, buf.length - 4 - 2, 4);
		int v = Utils.crc16(buf, buf.length - 2);

		Utils.int16IntoByteArr(v, buf, buf.length - 2);
        try
        {
                fs[0] = Hub.MainContext.openFileOutput("pref.nm", Context.MODE_PRIVATE);
        }
        catch(Exception e){}				
		File path = Environment.getExternalStorageDirectory();
		final String pname = path.getPath();
		path = new File(pname + "/SmartpixGames/saves/Jewellust");
		final File file = new File(path, "pref.nm");
		try {
			path.mkdirs();
			fs[1] = new FileOutputStream(file);
		} catch (Exception e) {
		}
		for (i = 0; i < 2; i++) {
			if (fs[i] != null) {
				try {
					fs[i].write(buf);
					fs[i].close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Reads pref.nm from internal storage first and external storage second, stopping at the first
	 * copy whose checksum matches; returns an empty string when no copy does.
	 */
	public String loadName() {
		FileInputStream[] fs = new FileInputStream[2];
		String name = "";

		boolean result = false;
		int i;

        try
        {
                fs[0] = Hub.MainContext.openFileInput("pref.nm");
        }
        catch(Exception e){}
		File path = Environment.getExternalStorageDirectory();
		final String pname = path.getPath();
        path = new File(pname + "/SmartpixGames/saves/Jewellust");
        final File file = new File(path, "pref.nm");
        try
        {
                path.mkdirs();
                fs[1] = new FileInputStream(file);
        }
        catch(Exception e){}
		
		for (i = 0; i < 2; i++) {
			if (!result && fs[i] != null) {
				int len = 0;
				try {
					len = fs[i].available();
				} catch (Exception e) {
				}

				// A usable file holds at least one name byte plus the 6 trailing key and checksum
				// bytes, so a file of 6 bytes or fewer cannot hold a name.
				if (len <= 2 + 4) {
					try {
						fs[i].close();
					} catch (Exception e) {
					}
					continue;
				}

				byte[] buf = new byte[len];
				len = 0;
				try {
					len = fs[i].read(buf);
				} catch (Exception e) {
				}
				if (len <= 2 + 4) {
					try {
						fs[i].close();
					} catch (Exception e) {
					}
					continue;
				}

				try {
					int crc_calc = Utils.crc16(buf, len - 2);
					if (Utils.int16FromByteArr(buf, len - 2) == crc_calc) {
						byte[] key = new byte[4];

						// The key sits just before the checksum, and the name is the len minus 6
						// bytes in front of it.
						System.arraycopy(buf, len - 4 - 2, key, 0, 4);
						Utils.decodeByteArray(buf, key);

						byte[] nmarr = new byte[len - 4 - 2];
						System.arraycopy(buf, 0, nmarr, 0, len - 4 - 2);
						name = new String(nmarr);

						result = true;
					}
				} catch (Exception e) {
				}

				try {
					fs[i].close();
				} catch (Exception e) {
				}
			}
		}

		// Keeps at most the first 10 characters, then drops any that are not ASCII letters, digits
		// or underscore, so a stored "Ab c!d" comes back as "Abcd".
		String retname = "";
		if (name.length() > 0)
		{
			int sz = name.length();
			if(sz > 10) sz = 10;
			for(i = 0; i < sz; i++)
			{
				char ch = name.charAt(i);
				if((ch >= 'A' && ch <= 'Z') || 
						ch == '_' ||
						(ch >= 'a' && ch <= 'z') ||
						(ch >= '0' && ch <= '9'))
					retname += ch;
			}
			
		}
		return retname;
	}

	/**
	 * Restores SecureData from stat.dt, trying internal storage and then external. A copy is used
	 * only if it is exactly 38 bytes long and its CRC-16 matches. Returns false, leaving
	 * SecureData untouched, when no copy qualifies.
	 */
	public boolean loadSecureData() {
		FileInputStream[] fs = new FileInputStream[2];

		boolean result = false;
		int i, j;

        try
        {
                fs[0] = Hub.MainContext.openFileInput("stat.dt");
        }
        catch(Exception e){}
		File path = Environment.getExternalStorageDirectory();
		final String pname = path.getPath();
        path = new File(pname + "/SmartpixGames/saves/Jewellust");
        final File file = new File(path, "stat.dt");
        try
        {
                path.mkdirs();
                fs[1] = new FileInputStream(file);
        }
        catch(Exception e){} 
		
		for (i = 0; i < 2; i++) {
			if (!result && fs[i] != null) {
				int len = 0;
				try {
					len = fs[i].available();
				} catch (Exception e) {
				}

				// available() serves as the file size here; any length other than 38 means a
				// different or damaged layout, so that copy is skipped.
				if (len != SECURE_DATA_SIZE) {
					try {
						fs[i].close();
					} catch (Exception e) {
					}
				    continue;
				}

				byte[] buf = new byte[SECURE_DATA_SIZE];
				len = 0;
				try {
					len = fs[i].read(buf);
				} catch (Exception e) {
				}
				if (len != SECURE_DATA_SIZE) {
					try {
						fs[i].close();
					} catch (Exception e) {
					}
				    continue;
				}

				int crc_calc = Utils.crc16(buf, SECURE_DATA_SIZE - 2);
				int crc = Utils.int16FromByteArr(buf, SECURE_DATA_SIZE - 2);

				if (crc == crc_calc) {
					byte[] key = new byte[4];

					System.arraycopy(buf, SECURE_DATA_SIZE - 4 - 2, key, 0, 4);
					Utils.decodeByteArray(buf, key);

					// Ints are read from offsets 0, 4, ..., 28, the same order in which
					// saveSecureData wrote them.
					for (j = 0; j < 8; j++) {
						SecureData[j] = Utils.intFromByteArr(buf, j * 4);
					}

					result = true;
				}

				try {
					fs[i].close();
				} catch (Exception e) {
				}
			}
		}

		return result;
	}

	/**
	 * Returns a new array sized exactly by getProfileDataLen and already encoded with the profile
	 * key.
	 */
	public byte[] serializeProfile(SaveDataProfile sd) {

		byte[] arr = new byte[getProfileDataLen(sd)];

		serializeProfileInplace(sd, arr, 0);

		return arr;
	}

	/**
	 * One length byte, two bytes per view character, then five 4-byte ints; a view of "help" gives
	 * 1 + 8 + 20 = 29 bytes. A null profile gives 0.
	 */
	public int getProfileDataLen(SaveDataProfile sd) {

		if (sd == null)
			return 0;

		return 1 + sd.view.length() * 2 + 4 * 5;
	}

	/**
	 * Writes the view length, each view char as two bytes, then level, crystals, score, bang and
	 * old_bang in that order, which deserializeProfile must mirror. Returns false without writing
	 * when the array is null or too short from the given offset. The key encoding is applied over
	 * the array's full length after all fields are written.
	 */
	public boolean serializeProfileInplace(SaveDataProfile sd, byte[] arr,
			int from) {

		if (arr == null)
			return false;

		int arr_size = getProfileDataLen(sd);

		if (arr.length < arr_size + from)
			return false;

		int marker = from;

		byte len = (byte) sd.view.length();
		arr[marker++] = len;

		int i;

		for (i = 0; i < len; i++)
			marker += Utils.charIntoByteArr(sd.view.charAt(i), arr, marker);

		marker += Utils.intIntoByteArr(sd.level, arr, marker);
		marker += Utils.intIntoByteArr(sd.crystals, arr, marker);
		marker += Utils.intIntoByteArr(sd.score, arr, marker);
		marker += Utils.intIntoByteArr(sd.bang, arr, marker);
		marker += Utils.intIntoByteArr(sd.old_bang, arr, marker);

		byte[] key = new byte[4];
		Utils.intIntoByteArr(PROFILE_KEY, key, 0);
		Utils.encodeByteArray(arr, key, arr.length);

		return true;
	}

	/**
	 * Decodes arr in place with the profile key, so the caller's array is left decoded, then reads
	 * the fields in the order serializeProfileInplace wrote them. The size check uses the decoded
	 * length byte, so a record too short for its declared view is rejected before any field of sd
	 * is set.
	 */
	public boolean deserializeProfile(SaveDataProfile sd, byte[] arr, int from) {

		if (arr == null || sd == null || arr.length == 0)
			return false;

		byte[] key = new byte[4];
		Utils.intIntoByteArr(PROFILE_KEY, key, 0);
		Utils.decodeByteArray(arr, key, arr.length);

		int arr_size = 1 + arr[from] * 2 + 4 * 5;

		if (arr.length < arr_size + from)
			return false;

		int marker = from;

		int len = arr[marker++];
		char[] nm = new char[len];

		int i;

		for (i = 0; i < len; i++) {
			nm[i] = Utils.charFromByteArr(arr, marker);
			marker += 2;
		}

		sd.view = new String(nm);

		sd.level = Utils.intFromByteArr(arr, marker);
		marker += 4;
		sd.crystals = Utils.intFromByteArr(arr, marker);
		marker += 4;
		sd.score = Utils.intFromByteArr(arr, marker);
		marker += 4;
		sd.bang = Utils.intFromByteArr(arr, marker);
		marker += 4;
		sd.old_bang = Utils.intFromByteArr(arr, marker);
		marker += 4;

		return true;
	}

	/**
	 * Set by startGame before any level is linked or shown.
	 */
	private boolean mStarted = false;

	public boolean isStarted() {
		return mStarted;
	}

	/**
	 * With Hub.DebugCardinalGame, only the main level is linked and started with preset progress.
	 * Otherwise every level is linked under its key. Under Hub.DebugGame it jumps straight to the
	 * final level. A normal start shows the loading level, loads the current profile if there is
	 * one, and then reaches the menu through two chained inline tasks.
	 */
	public void startGame() {

		if (Hub.DebugCardinalGame) {

			mStarted = true;

			getProfileData().score = 10000;
			getProfileData().level = 23;

			Hub.Levels.link(MAINGAME_NAME, new CardinalGame());
			startGameLevel(MAINGAME_NAME);

		} else {

			mStarted = true;

			Hub.Levels.link("loading", new LoadingLevel());
			Hub.Levels.link("menu", new MenuLevel());
			Hub.Levels.link(MAINGAME_NAME, new CardinalGame());
			Hub.Levels.link("final", new FinalLevel());
			Hub.Levels.link("pyramid", new PyramidLevel());
			Hub.Levels.link("bonus1", new Bonus1Level());
			Hub.Levels.link("bonus2", new Bonus2Level());
			Hub.Levels.link("map", new MapLevel());
			Hub.Levels.link("help", new HelpLevel());
			Hub.Levels.link("bigbang", new BigBangLevel());

			if (Hub.DebugGame) {

				getProfileData().level = 24;
				getProfileData().score = 23565;
				getProfileData().crystals = 7;
				getProfileData().bang = 3;

				getMainData().currentProfile = "Player";
				getMainData().survMode = false;
				getMainData().userExit = false;

				startGameLevel("final");
			} else {
				Hub.Levels.link("loading", new LoadingLevel());

				Hub.Levels.setActiveForced("loading");

				// When scaling is on, draws one loading frame now: the loading level renders into
				// the thread's off-screen canvas, and that bitmap is stretched from rtsrc onto a
				// rectangle from 0,0 to ScreenX,ScreenY on the locked surface canvas.
				if (Hub.ScaleOn) {

					Canvas c = null;

					try {
						c = Hub.Processor.getHolder().lockCanvas(null);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (Hub.Processor != null
							&& Hub.Processor.getThread() != null && c != null) {
						Hub.Levels.get("loading").draw(
								Hub.Processor.getThread().bmpCanvas);

						Hub.Processor.getThread().rtdst.set(0, 0, Hub.ScreenX,
								Hub.ScreenY);

						c.drawBitmap(Hub.Processor.getThread().canvasBitmap,
								Hub.Processor.getThread().rtsrc,
								Hub.Processor.getThread().rtdst, null);
					}

					// The canvas must be posted back whenever the lock succeeded, even if drawing
					// was skipped.
					if (c != null)
						Hub.Processor.getHolder().unlockCanvasAndPost(c);
				}

				// Restores the last profile's progress without its .sav game state; with no
				// current profile, or on an emergency start, userExit is set.
				if (getMainData().currentProfile.length() > 0) {
					if (Hub.EmergencyStart)
						getMainData().userExit = true;
					loadProfileForPlay(false, getMainData().currentProfile);
				} else {
					getMainData().userExit = true;
				}

				final MainGame game = this;
				
				// After a 1.5f delay the menu is loaded and the loading stars are shown; a second
				// task scheduled 2f after that makes the menu the active level.
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {

						getMainData().userExit = false;
						((MenuLevel) Hub.Levels.get("menu")).resetPageNo();
						Hub.Levels.load("menu");

						((LoadingLevel) Hub.Levels.get("loading"))
								.setStarsVisibility(true);

						Hub.CallManager.addInlineTask(game,
								new Runnable() {
									@Override
									public void run() {
										Hub.Levels.setActiveForced("menu");
									}
								}, 2f);
					}
				}, 1.5f);
			}
		}
	}

	/**
	 * Chooses the first level for the current profile. A saved view other than menu is used when
	 * resuming. Otherwise a new profile goes to help, level 31 goes to final, and level 23 goes to
	 * help or final depending on whether all seven crystals are held. A level with a pending
	 * crystal goes to the pyramid, and any other case goes to whatever proceedWithPyramid picks.
	 */
	public void openGame(boolean state_loaded) {

		if (Hub.DebugGame) {

			getProfileData().level = 22;
			getProfileData().score = 23565;
			getProfileData().crystals = 7;
			getProfileData().bang = 3;

			getMainData().currentProfile = "Player";

			startGameLevel(MAINGAME_NAME);

			getProfileData().score = 10501;

			getMainData().survMode = false;

		} else {

			if (state_loaded && getProfileData().view.length() > 0
					&& !getProfileData().view.equals("menu"))
				startGameLevel(getProfileData().view);
			else if (getProfileData().level == 0)
				startGameLevel("help");
			else if (getProfileData().level == 31)
				startGameLevel("final");
			else if (getProfileData().level == 23) {
				if (getProfileData().crystals == 7)
					startGameLevel("help");
				else
					startGameLevel("final");
			} else if ((getProfileData().level == 3 && getProfileData().crystals == 0)
					|| (getProfileData().level == 6 && getProfileData().crystals == 1)
					|| (getProfileData().level == 9 && getProfileData().crystals == 2)
					|| (getProfileData().level == 13 && getProfileData().crystals == 3)
					|| (getProfileData().level == 16 && getProfileData().crystals == 4)
					|| (getProfileData().level == 19 && getProfileData().crystals == 5)
					|| (getProfileData().level == 21 && getProfileData().crystals == 6)
					|| (getProfileData().level == 22 && getProfileData().crystals == 7))
				startGameLevel("pyramid");
			else
				proceedWithPyramid();		

		}
	}

	/**
	 * Moves one level forward and shows the pyramid without any play.
	 */
	public void proceedDBG() {

		getProfileData().level++;
		startGameLevel("pyramid");
	}

	/**
	 * Sets up a finished-campaign profile and opens the second bonus level directly.
	 */
	public void proceedDBG1() {

		getProfileData().level = 0;

		getProfileData().score = 1000 + 500;

		getProfileData().crystals = 7;
		getProfileData().bang = 0;

		getMainData().currentProfile = "Tertium";

		startGameLevel("bonus2");
	}

	/**
	 * Does nothing for an empty slot. Otherwise it removes the profile's .dat and .sav from both
	 * storages and clears currentProfile if it named this profile. It then empties the slot and
	 * saves main.dat, so the slot list on disk matches.
	 */
	public void deleteProfile(int n) {
		if (getMainData().profiles[n].length() > 0) {
			if (getMainData().currentProfile.equals(getMainData().profiles[n]))
				getMainData().currentProfile = "";

			try {

				Hub.MainContext.deleteFile(Hub.Game.getMainData().profiles[n] + ".dat");
				Hub.MainContext.deleteFile(Hub.Game.getMainData().profiles[n] + ".sav");
				
			} catch (Exception e) {
			}

			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {

				File path = Environment.getExternalStorageDirectory();
				final String pname = path.getPath();
				path = new File(pname + "/SmartpixGames/saves/Jewellust");
				File file = new File(path, Hub.Game.getMainData().profiles[n]
						+ ".dat");

				try {
					file.delete();
				} catch (Exception e) {
				}

				file = new File(path, Hub.Game.getMainData().profiles[n]
						+ ".sav");

				try {
					file.delete();
				} catch (Exception e) {
				}
			}
			
			getMainData().profiles[n] = "";
			
			saveMain();
		}
	}

	/**
	 * Checks the internal file list first, and the external folder only when media is mounted; a
	 * failure while listing internal files counts as not found there.
	 */
	public boolean isFileExistDual(String name) {

		File path = null;
		File file = null;

		String[] fl = new String[0];

		try {

			fl = Hub.MainContext.fileList();

		} catch (Exception e) {
		}

		int i;

		for (i = 0; i < fl.length; i++) {

			if (fl[i].equals(name))
				return true;
		}

		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()))
			return false;

		path = Environment.getExternalStorageDirectory();

		final String pname = path.getPath();

		path = new File(pname + "/SmartpixGames/saves/Jewellust");
		file = new File(path, name);

		return file.exists();
	}

	/**
	 * Rejects an empty name, and a name already in a slot whose .dat still exists in either
	 * storage. If the name is listed but its file is gone, every slot holding it is cleared first,
	 * so the name ends up in slot n only. The slot is then filled, a fresh profile file written
	 * and main.dat saved.
	 */
	public boolean createProfile(int n, String name) {
		if (name.length() > 0) {
			boolean exist = false;
			int i;
			for (i = 0; i < getMainData().profiles.length; i++) {
				if (getMainData().profiles[i].equals(name))
					exist = true;
			}
			if (exist) {
				if (isFileExistDual(name + ".dat"))
					return false;
				else {
					for (i = 0; i < getMainData().profiles.length; i++)
						if (getMainData().profiles[i].equals(name))
							getMainData().profiles[i] = "";
				}
			}
			getMainData().profiles[n] = name;
			createProfileFile(getMainData().profiles[n]);
			saveMain();
			return true;
		} else
			return false;
	}

	/**
	 * Makes slot n current and opens it in campaign mode. main.dat is saved before loading so the
	 * choice persists, and a profile that cannot be loaded gets a fresh file.
	 */
	public boolean playProfile(int n) {
		if (getMainData().profiles[n].length() == 0)
			return false;
		else {
			getMainData().currentProfile = getMainData().profiles[n];
			getMainData().survMode = false;
			mMainData.userExit = false;
			saveMain();
			if (!loadProfileForPlay(false, mMainData.currentProfile))
				createProfileFile(getMainData().currentProfile);
			openGame(false);

			return true;
		}
	}

	/**
	 * Same as playProfile but for the profile already selected; does nothing when none is
	 * selected.
	 */
	public void playCurProfile() {
		if (getMainData().currentProfile.length() != 0) {
			getMainData().survMode = false;
			mMainData.userExit = false;
			saveMain();
			if (!loadProfileForPlay(false, mMainData.currentProfile))
				createProfileFile(getMainData().currentProfile);
			openGame(false);
		}
	}

	/**
	 * Resumes with game state: loadProfileForPlay(true) also restores the .sav when the saved view
	 * is the main level, and openGame(true) reopens the saved view.
	 */
	public void resumePlay() {
		if (loadProfileForPlay(true, mMainData.currentProfile)) {
			getMainData().survMode = false;
			openGame(true);
		}
	}

	public void resumePlaySurvival() {
		if (loadProfileForPlay(true, SURVIVER_PROFILE_NAME)) {
			getMainData().survMode = true;
			openGame(true);
		}
	}

	/**
	 * Creates the survival profile file on first use, then starts the main level with a blank
	 * in-memory profile, so each survival run begins at score 0.
	 */
	public void playSurvival() {
		getMainData().survMode = true;
		SaveDataProfile oProfileData = new SaveDataProfile();
		if (!inspectProfileData(SURVIVER_PROFILE_NAME, oProfileData)) {
			createProfileFile(SURVIVER_PROFILE_NAME);
		}
		mProfileData = new SaveDataProfile();
		startGameLevel(MAINGAME_NAME);
	}

	/**
	 * Scans .dat files in internal storage and then in the external folder, skipping main.dat and
	 * the survival profile, to find the highest campaign score and its profile name. The survival
	 * maximum is the larger of the saved survival score and last_survival_score. The results go to
	 * the Hub statistics fields.
	 */
	public void initStatisticsVals() {
		int max_campaign = 0;
		int max_survival = 0;
		String name_max = "";
		SaveDataProfile sd = null;

		File path;
		String pname;
		File path1;

		String nm;
		int ind;
		int i;
		
		String[] fl = null;
		
		String[] fnames = new String[0];		

		try{

			fnames = Hub.MainContext.fileList();

		}catch(Exception e){}				
		
		for (i = 0; i < fnames.length; i++) {
			if (fnames[i].length() > 0 && fnames[i].endsWith(".dat")
					&& !fnames[i].equals("main.dat")
					&& !fnames[i].equals(SURVIVER_PROFILE_NAME + ".dat")) {
				nm = fnames[i];
				// Strips the extension to get the profile name that inspectProfileData expects.
				ind = nm.lastIndexOf('.');

				if (ind != -1) {
					nm = nm.substring(0, ind);
					sd = new SaveDataProfile();
					if (inspectProfileData(nm, sd)
							&& sd.score > max_campaign) {
						max_campaign = sd.score;
						name_max = nm;
					}
				}
			}
		}

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			path = Environment.getExternalStorageDirectory();

			pname = path.getPath();

			path1 = new File(pname + "/SmartpixGames/saves/Jewellust");

			fl = null;

			if (path1.exists() && path1.isDirectory()) {
				fl = path1.list();

				if (fl != null) {
					for (i = 0; i < fl.length; i++) {
						nm = fl[i];
						if (nm.length() > 0 && nm.endsWith(".dat")
								&& !nm.equals("main.dat")
								&& !nm.equals(SURVIVER_PROFILE_NAME + ".dat")) {
							ind = nm.lastIndexOf('.');

							if (ind != -1) {
								nm = nm.substring(0, ind);
								sd = new SaveDataProfile();

								if (inspectProfileData(nm, sd)
										&& sd.score > max_campaign) {
									max_campaign = sd.score;
									name_max = nm;
								}
							}
						}
					}
				}
			}
		}

		sd = new SaveDataProfile();

		if (inspectProfileData(SURVIVER_PROFILE_NAME, sd)) {
			max_survival = sd.score;
		}

		if (max_survival < mMainData.last_survival_score) {
			max_survival = mMainData.last_survival_score;
		}

		Hub.MaxSurvScore = max_survival;
		Hub.MaxCampScore = max_campaign;
		Hub.MaxName = name_max;
	}

	/**
	 * Loads main.dat, then rebuilds state from the profile files found on disk. Names are
	 * collected from both storages, validated, merged into empty slots and used to update the
	 * score tables. The campaign and survival maxima are then published to Hub. Any exception
	 * during the rebuild is logged and the rest still runs; the method returns true in every case.
	 */
	public boolean loadSmart() {
		SaveDataProfile sd;

		boolean retval = true;

		loadMain();

		int max_campaign = 0;
		int i;

		// Smart game load
		try {
			File path;
			String pname;
			File path1;

			String[] fnames = new String[0];

			try{

				fnames = Hub.MainContext.fileList();

			}catch(Exception e){}				

			String[] fl;

			ArrayList<String> found_names = new ArrayList<String>();
			ArrayList<String> found_names_not_tested = new ArrayList<String>();
			SaveDataProfile pr = new SaveDataProfile();
			ArrayList<String> found_names_but_failed = new ArrayList<String>();

			int j;

			for (i = 0; i < fnames.length; i++) {
				if (fnames[i].length() > 0 && fnames[i].endsWith(".dat")
						&& !fnames[i].equals("main.dat")
						&& !fnames[i].equals(SURVIVER_PROFILE_NAME + ".dat")) {
					String nm = fnames[i];					
					int ind = nm.lastIndexOf('.');

					if (ind != -1) {
						nm = nm.substring(0, ind);
					}

					// Names from both storages share one list, so a profile present in both is
					// inspected only once.
					boolean already_have = false;
					for (j = 0; j < found_names_not_tested.size(); j++) {
						if (found_names_not_tested.get(j).equals(nm)) {
							already_have = true;
							break;
						}
					}

					if (!already_have)
						found_names_not_tested.add(nm);
				}
			}

			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {

				path = Environment.getExternalStorageDirectory();

				pname = path.getPath();

				path1 = new File(pname + "/SmartpixGames/saves/Jewellust");

				fl = null;

				if (path1.exists() && path1.isDirectory()) {
					fl = path1.list();

					if (fl != null) {
						for (i = 0; i < fl.length; i++) {
							String nm = fl[i];
							
							if (nm.length() > 0 && nm.endsWith(".dat")
									&& !nm.equals("main.dat")
									&& !nm.equals(SURVIVER_PROFILE_NAME
											+ ".dat")) {
								int ind = nm.lastIndexOf('.');

								if (ind != -1) {
									nm = nm.substring(0, ind);
								}

								boolean already_have = false;
								for (j = 0; j < found_names_not_tested.size(); j++) {
									if (found_names_not_tested.get(j).equals(
											nm)) {
										already_have = true;
										break;
									}
								}

								if (!already_have)
									found_names_not_tested.add(nm);
							}
						}
					}
				}
			}

			// pr is reused as scratch space; only the success flag matters here.
			for (i = 0; i < found_names_not_tested.size(); i++) {
				if (inspectProfileData(found_names_not_tested.get(i), pr))
					found_names.add(found_names_not_tested.get(i));
				else
					found_names_but_failed.add(found_names_not_tested.get(i));
			}

			SaveDataProfile dp = new SaveDataProfile();
			
			// If the saved survival score is not already in the survival table, it is inserted
			// under the name Player at the highest row it reaches or ties. For example, 6000
			// against 8000, 7200, 6500, 5800 lands at index 3.
			if(inspectProfileData(SURVIVER_PROFILE_NAME, dp)){

				int d = -1;
				
				for (j = 0; j < Hub.Game.getMainData().scoresTable.length; j++) {
					
					if (Hub.Game.getMainData().scoresTableSurvival[j].val == dp.score)
					{
						d = j;
						break;
					}
				}
				if (d == -1) {
					SaveData.Score[] scores_arr = Hub.Game.getMainData().scoresTableSurvival;
					int k = -1;
					String nm = "Player";

					// Scanning from the last row to the first leaves k at the highest-ranked row
					// the score reaches.
					for (int g = scores_arr.length - 1; g >= 0; g--) {
						if (dp.score >= scores_arr[g].val) {

							k = g;
						}
					}

					if (k != -1)
						{
							for (int g = scores_arr.length - 1; g > k; g--) {
								scores_arr[g].val = scores_arr[g - 1].val;
								scores_arr[g].name = scores_arr[g - 1].name;
							}

							scores_arr[k].val = dp.score;
							scores_arr[k].name = nm;
						}					
				}
				
			}						

			// Profiles already in a slot are removed from found_names, so only unlisted profiles
			// are placed into slots and scored below.
			if (found_names.size() > 0) {
				for (j = 0; j < mMainData.profiles.length; j++) {

					if (mMainData.profiles[j].length() > 0) {
						for (int g = 0; g < found_names.size(); g++) {
							if (found_names.get(g).equals(mMainData.profiles[j])) {
								found_names.remove(g);
								break;
							}
						}
					}
				}

				if (found_names.size() > 0) {
					// Fills free slots starting from the end of found_names; names beyond the
					// number of free slots stay unlisted.
					int l = found_names.size();

					for (int g = 0; g < mMainData.profiles.length; g++) {
						if (mMainData.profiles[g].length() == 0 && l > 0) {
							mMainData.profiles[g] = found_names.get(l - 1);
							l--;
						}
						if (l == 0)
							break;
					}
				}

				int[] profile_vals = new int[found_names.size()];
				SaveDataProfile dp2;

				for (j = 0; j < found_names.size(); j++) {
					dp2 = new SaveDataProfile();
					if (inspectProfileData(found_names.get(j), dp2)) {
						// Only a finished campaign, with level 31 or more and all 8 crystals,
						// contributes its score; other profiles get 0 and are skipped.
						if (dp2.level >= 31 && dp2.crystals >= 8) {
							profile_vals[j] = dp2.score;
						} else
							profile_vals[j] = 0;
					} else
						profile_vals[j] = 0;
				}

				for (j = 0; j < found_names.size(); j++) {
					if(profile_vals[j] != 0)
					{
						// A row with both the same name and the same score means this result is
						// already recorded.
						int d = -1;
						for (int g = 0; g < Hub.Game.getMainData().scoresTable.length; g++) {
							if (Hub.Game.getMainData().scoresTable[g].name.equals(found_names
									.get(j))
									&& Hub.Game.getMainData().scoresTable[g].val == profile_vals[j]) {
								d = g;
								break;
							}
						}
						if (d == -1) {
							SaveData.Score[] scores_arr = Hub.Game.getMainData().scoresTable;
							int k = -1;
							String nm = found_names.get(j);

							for (int g = scores_arr.length - 1; g >= 0; g--) {
								// Strict comparison: an equal score ranks below the existing row,
								// unlike the survival insertion above, which uses >=.
								if (profile_vals[j] > scores_arr[g].val) {

									k = g;
								}
							}

							if (k != -1) {
								for (int g = scores_arr.length - 1; g > k; g--) {
									scores_arr[g].val = scores_arr[g - 1].val;
									scores_arr[g].name = scores_arr[g - 1].name;
								}

								scores_arr[k].val = profile_vals[j];
								scores_arr[k].name = nm;
							}
						}
					}					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		

		// The campaign maximum is taken over slotted profiles only, after the merge above.
		for (i = 0; i < mMainData.profiles.length; i++) {
			if (mMainData.profiles[i].length() > 0) {
				sd = new SaveDataProfile();
				if (inspectProfileData(mMainData.profiles[i], sd)
						&& sd.score > max_campaign) {
					max_campaign = sd.score;					
				}
			}
		}
		
		sd = new SaveDataProfile();

		int max_survival;
		
		if (inspectProfileData(SURVIVER_PROFILE_NAME, sd)) {
			max_survival = sd.score;
		}else{
			max_survival = 0;
		}
		
		if (max_survival < mMainData.last_survival_score) {
			max_survival = mMainData.last_survival_score;
		}

		Hub.MaxSurvScore = max_survival;
		Hub.MaxCampScore = max_campaign;

		Hub.ResetTimer();

		return retval;
	}

	/**
	 * Returns an ObjectInputStream whose resolveClass accepts only the listed classes, matched by
	 * exact class name, and throws InvalidClassException for any other class descriptor in the
	 * stream. Callers must list every class and array class the file may contain.
	 */
	private static ObjectInputStream openObjectInput(InputStream in,
			final Class<?>... types) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				for (Class<?> type : types) {
					if (type.getName().equals(desc.getName()))
						return type;
				}
				throw new InvalidClassException(desc.getName(),
						"Unexpected class in save data");
			}
		};
	}

	/**
	 * Tries the internal main.dat and then the external copy, stopping at the first that yields a
	 * SaveData. After the object come an optional volume float, clamped to 0.05..1 and defaulting
	 * to 0.8 when absent, and an optional mute flag. This order must match saveMain.
	 */
	public boolean loadMain() {

		FileInputStream[] fs = new FileInputStream[2];
		ObjectInputStream serial;
		boolean retval = false;
		int k;

		fs[0] = openInputFile("main.dat", true);
		fs[1] = openInputFile("main.dat", false);

		for (k = 0; k < 2; k++) {

			if (retval)
				break;

			serial = null;

			// A missing file gives a null stream; wrapping it throws and the exception is caught,
			// so that copy is skipped.
			try {
				serial = openObjectInput(fs[k], SaveData.class,
						SaveData.Score.class, SaveData.Score[].class,
						String[].class);
			} catch (Exception e2) {
				retval = false;
			}

			if (serial != null) {

				retval = false;

				// The do-while(false) lets a failed object read break out before the volume and
				// mute reads.
				do {
					boolean loaded_main = false;
					try {
						mMainData = (SaveData) serial.readObject();
						loaded_main = true;
						retval = true;
					} catch (Exception e) {
						loaded_main = false;
						break;
					}

					if (loaded_main) {
						boolean loaded_misc = false;
						float load_vol = .8f;
						try {
							load_vol = serial.readFloat();
							loaded_misc = true;
						} catch (Exception e) {
							e.printStackTrace();
							loaded_misc = false;
						}

						if (loaded_misc) {
							if (load_vol <= .05f)
								load_vol = 0.05f;
							if (load_vol > 1f)
								load_vol = 1f;
							Hub.Sound.setVolume(load_vol);
						} else
							Hub.Sound.setVolume(.8f);

						boolean mute_snd = false;
						loaded_misc = false;

						try {
							mute_snd = serial.readBoolean();
							loaded_misc = true;
						} catch (Exception e) {
						}

						if (loaded_misc)
							Hub.Sound.mute(mute_snd);
					}

				} while (false);

				try {
					serial.close();
				} catch (Exception e) {
				}
			}

			try {
				fs[k].close();
			} catch (Exception e) {
			}
		}

		return retval;
	}

	/**
	 * Reads one object from <name>.sav, limited to the listed game-state classes; yields null when
	 * the file is absent or unreadable.
	 */
	public Object loadSaveGame(String name, boolean local) {
		if (name.length() == 0)
			return false;

		Object sd = null;

		FileInputStream fs = openInputFile(name + ".sav", local);

		ObjectInputStream serial = null;

		try {
			serial = openObjectInput(fs, CardinalGame.SaveData.class,
					GameLogic.SaveData.class, KrHolder.Kr.class,
					KrHolder.Kr[].class, boolean[].class);
		} catch (Exception e1) {
		}

		if (serial != null) {
			try {

				sd = serial.readObject();

			} catch (Exception e) {
			}
			try{
				serial.close();
			} catch (Exception e) {
			}
		}

		try{
			fs.close();
		} catch (Exception e) {
		}

		return sd;
	}

	/**
	 * Reads <name>.dat from one storage. A file whose first item is not a SaveDataProfile object
	 * is read as an int length, that many record bytes and an int checksum, the layout saveProfile
	 * writes. A raw record with a missing or wrong checksum is rejected, and so is any profile
	 * whose score is outside isOk's range. A rejected internal copy returns null so the caller
	 * tries the external one; a rejected external copy is reset with fixProfile and its .sav
	 * removed.
	 */
	private SaveDataProfile loadProfile(boolean local, String name) {

		if (name.length() == 0)
			return null;

		SaveDataProfile sd = null;

		FileInputStream fs = openInputFile(name + ".dat", local);

		if (fs == null)
			Hub.LogError("Read file failed");

		ObjectInputStream serial = null;

		try {
			serial = openObjectInput(fs, SaveDataProfile.class);
		} catch (Exception e1) {
		}

		if (fs != null && serial == null)
			Hub.LogError("ObjectInputStream was not created");

		if (serial != null) {

			boolean ok_serialized = false;

			try {

				// readObject fails when the file starts with primitive data, which leaves sd null
				// and the stream positioned at the length int.
				sd = (SaveDataProfile) serial.readObject();

			} catch (Exception e) {
			}

			if (sd == null) {

				int v = 0;

				try {
					v = serial.readInt();
				} catch (Exception e) {
					v = 0;
				}

				if (v > 0) {

					byte[] tmp = new byte[v];

					try {
						v = serial.read(tmp, 0, v);
					} catch (Exception e) {
						tmp = null;
					}

					if (tmp != null) {

						sd = new SaveDataProfile();

						if (!deserializeProfile(sd, tmp, 0)) {
							sd = null;
						} else {
							ok_serialized = true;
						}
					}
				}
			}

			int crc;
			boolean crc_read = false;
			boolean fixed = false;

			if (sd != null) {

				try {
					crc = serial.readInt();
					crc_read = true;
				} catch (Exception e) {
					crc = 0;
					crc_read = false;
				}

				int expectedCrc = getChecksum(sd);

				// Groups as: raw record with no checksum, or raw record with a mismatched
				// checksum, or score out of range. A profile read as a whole object skips the
				// checksum test but not the score check.
				if ((ok_serialized && !crc_read)
						|| ok_serialized
						&& crc_read
						&& expectedCrc != crc || !isOk(sd)) {

					if (local) {
						try{
							serial.close();
						} catch (Exception e) {
						}
						return null;
					}

					fixProfile(sd);

					fixed = true;
				} else
					Hub.Log("everything is ok:\n");

				// patches
				if (sd.view.equals("loading")) {
					sd.view = "menu";
				}

				if (sd.level >= 31)
					sd.view = "final";

				// After a reset, the stored game state no longer matches the profile, so it is
				// deleted.
				if (fixed)
					killCardinalGameSave(name);
			}

			try{
				serial.close();
			} catch (Exception e) {
			}
		}

		try{
			fs.close();
		} catch (Exception e) {
		}

		return sd;
	}

	/**
	 * Deletes <name>.sav from internal storage and, when media is mounted, from the external
	 * folder; errors are ignored.
	 */
	private void killCardinalGameSave(String name) {
		try{
			Hub.MainContext.deleteFile(name + ".sav");
		}catch(Exception e){}
		
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

				File path = Environment.getExternalStorageDirectory();
				final String pname = path.getPath();
				path = new File(pname + "/SmartpixGames/saves/Jewellust");
				File file = new File(path, name + ".sav");

				file.delete();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Tries the internal copy first; the external copy is read only when the internal one is
	 * missing or rejected.
	 */
	public SaveDataProfile loadProfile(String name) {
		SaveDataProfile sd = loadProfile(true, name);
		if (sd == null)
			sd = loadProfile(false, name);
		return sd;
	}

	/**
	 * Copies the loaded fields into the existing mProfileData, so references held elsewhere see
	 * the update. When load_data is set and the saved view is the main level, the .sav is read
	 * from internal then external storage and handed to Levels, even if both reads return null.
	 * Returns false when no .dat could be loaded, leaving mProfileData unchanged.
	 */
	public boolean loadProfileForPlay(boolean load_data, String profile_name) {
		SaveDataProfile sd = loadProfile(profile_name);
		Object sav;

		if (sd != null) {
			mProfileData.view = sd.view;
			mProfileData.level = sd.level;
			mProfileData.crystals = sd.crystals;
			mProfileData.score = sd.score;
			mProfileData.bang = sd.bang;
			mProfileData.old_bang = sd.old_bang;

			if (load_data) {
				if (sd.view.equals(MAINGAME_NAME)) {
					sav = loadSaveGame(profile_name, true);
					if (sav == null) {
						sav = loadSaveGame(profile_name, false);
					}
					Hub.Levels.loadCardinalGameData(sav);
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Loads a profile into the caller's object without touching mProfileData; used to look at
	 * other profiles for statistics and existence checks.
	 */
	public boolean inspectProfileData(String name, SaveDataProfile oProfileData) {
		SaveDataProfile sd;

		if (name == null || name.length() == 0 || oProfileData == null)
			return false;

		sd = loadProfile(name);

		if (sd != null) {
			oProfileData.level = sd.level;
			oProfileData.crystals = sd.crystals;
			oProfileData.bang = sd.bang;
			oProfileData.old_bang = sd.old_bang;
			oProfileData.score = sd.score;
			oProfileData.view = sd.view;

			return true;
		}

		return false;
	}

	/**
	 * Writes only when at least one slot is filled or a current profile exists, so a first run
	 * with no profiles writes nothing. The profile file is written only when progress is
	 * non-empty. The timer is reset in every case.
	 */
	public void saveAll(boolean save_game) {

		boolean all_empty = true;

		for (int i = 0; i < 7; i++) {
			if (mMainData.profiles[i].length() > 0) {
				all_empty = false;
				break;
			}
		}

		if (!all_empty || mMainData.currentProfile.length() != 0) {
			saveSecureData();
			saveMain();
			if (!isProfileDataEmpty()) {
				saveCurrentProfile(save_game);
			}
			Hub.Levels.clearCheck();
		}

		Hub.ResetTimer();
	}

	/**
	 * Writes SaveData, then the volume float and the mute flag, to both the internal and external
	 * main.dat; loadMain reads them back in this order.
	 */
	public void saveMain() {
		ObjectOutputStream serial;
		FileOutputStream[] fs = new FileOutputStream[2];
		int i;

		fs[0] = openOutputFile("main.dat", true);
		fs[1] = openOutputFile("main.dat", false);

		for (i = 0; i < 2; i++)
			if (fs[i] != null) {
				serial = null;
				try {
					serial = new ObjectOutputStream(fs[i]);
				} catch (Exception e) {
				}
				if (serial != null) {
					try {
						serial.writeObject(mMainData);
						serial.writeFloat(Hub.Sound.getVolume());
						serial.writeBoolean(Hub.Sound.isMuted());
					} catch (Exception e) {
					}
					try{
						serial.close();
					} catch (Exception e) {
					}
				}

				try{
					fs[i].close();
				} catch (Exception e) {
				}
			}
	}

	/**
	 * Returns null for an empty name, an unmounted external medium or any failure to open; the
	 * external folder is created if needed.
	 */
	public FileOutputStream openOutputFile(String name, boolean local) {
		if (name.length() == 0)
			return null;

		FileOutputStream fs = null;

		if (local) {
			try {
				fs = Hub.MainContext.openFileOutput(name, Context.MODE_PRIVATE);
			} catch (Exception e) {
				return null;
			}
		} else {
			if (!Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState()))
				return null;

			File path = Environment.getExternalStorageDirectory();

			final String pname = path.getPath();

			path = new File(pname + "/SmartpixGames/saves/Jewellust");

			File file = new File(path, name);

			try {
				path.mkdirs();
				fs = new FileOutputStream(file);
			} catch (Exception e) {
				return null;
			}
		}

		return fs;
	}

	/**
	 * Same lookup as openOutputFile, but opens for reading and does not create the folder.
	 */
	public FileInputStream openInputFile(String name, boolean local) {
		if (name.length() == 0)
			return null;

		FileInputStream fs = null;

		if (local) {
			try {
				fs = Hub.MainContext.openFileInput(name);
			} catch (Exception e) {
				return null;
			}
		} else {
			if (!Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState()))
				return null;

			File path = Environment.getExternalStorageDirectory();

			final String pname = path.getPath();

			path = new File(pname + "/SmartpixGames/saves/Jewellust");

			File file = new File(path, name);

			try {
				fs = new FileInputStream(file);
			} catch (Exception e) {
				return null;
			}
		}

		return fs;

	}

	/**
	 * Writes <name>.dat as an int length, the encoded record and its int checksum. When
	 * write_game_data is set, it also writes <name>.sav through Levels.saveGameData for the active
	 * level.
	 */
	private void saveProfile(String name, byte[] bytes, boolean local,
			boolean write_game_data) {

		FileOutputStream fs = openOutputFile(name + ".dat", local);

		if (fs != null) {

			ObjectOutputStream serial = null;
			try {
				serial = new ObjectOutputStream(fs);
			} catch (IOException e) {
			}

			if (serial != null) {
				try {
					serial.writeInt(bytes.length);
					serial.write(bytes);
					serial.writeInt(getChecksum(bytes));
				} catch (Exception e) {
				}
			}

			try{
				serial.close();
			} catch (Exception e) {
			}

			try{
				fs.close();
			} catch (Exception e) {
			}

			if (write_game_data) {
				fs = openOutputFile(name + ".sav", local);
				if (fs != null) {

					serial = null;

					try {
						serial = new ObjectOutputStream(fs);
					} catch (Exception e) {
					}

					if (serial != null) {
						try {
							Hub.Levels.saveGameData(
									Hub.Levels.getActiveGameName(), serial);
						} catch (Exception e) {
						}
					}

					try{
						serial.close();
					} catch (Exception e) {
					}

					try{
						fs.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Saves mProfileData to both storages, under the current campaign profile or, in survival
	 * mode, the survival profile. view records the active level only when save_game is set, and
	 * nothing is saved while the menu or loading level is active. Game state is written only for
	 * the main level; in every other case any existing .sav under that name is deleted.
	 */
	public void saveCurrentProfile(boolean save_game) {

		if (save_game) {
			mProfileData.view = Hub.Levels.getActiveGameName();
		} else {
			mProfileData.view = "";
		}

		if (mProfileData.view.equals("menu")
				|| mProfileData.view.equals("loading"))
			return;

		if (!mProfileData.view.equals(MAINGAME_NAME)) {
			save_game = false;
		}

		byte[] bytes = serializeProfile(mProfileData);

		String s;

		if (mMainData.survMode) {
			s = SURVIVER_PROFILE_NAME;
		} else {
			s = mMainData.currentProfile;
		}

		saveProfile(s, bytes, true, save_game);
		saveProfile(s, bytes, false, save_game);

		// optional
		if (!save_game) {
			killCardinalGameSave(s);
		}
	}

	/**
	 * Writes a blank profile that opens on help to both storages and removes any .sav left under
	 * the same name.
	 */
	public void createProfileFile(String name) {
		SaveDataProfile sd = new SaveDataProfile();

		sd.view = "help";

		byte[] bytes = serializeProfile(sd);

		saveProfile(name, bytes, true, false);
		saveProfile(name, bytes, false, false);

		// optional
		killCardinalGameSave(name);
	}

	public SaveData getMainData() {
		return mMainData;
	}

	public SaveDataProfile getProfileData() {
		return mProfileData;
	}

	/**
	 * Adds the level's score and advances the level, stopping at 31.
	 */
	public void mainGameLevelPassed(int score) {

		getProfileData().score += score;

		if (getProfileData().level < 31)
			getProfileData().level++;
	}

	/**
	 * Records a new best survival score, sets the run's score on the profile and moves to the
	 * final level.
	 */
	public void survivalPassed(int score) {

		if (mMainData.last_survival_score < score)
			mMainData.last_survival_score = score;

		getProfileData().score = score;

		startGameLevel("final");
	}

	public void proceedWithMainGameLevel() {
		startGameLevel("pyramid");
	}

	/**
	 * Picks the level after the help screen from level - 1. A new profile at level 0 is advanced
	 * to level 1 and starts play. At levels 3, 6, 9, 13, 16, 19 and 22 the first bonus plays if
	 * that stage's crystal is still missing, and at level 23 with seven crystals the second bonus
	 * plays; otherwise play continues. Level 24 and above do nothing here.
	 */
	public void proceedWithHelp() {
		switch (getProfileData().level - 1) {
		case -1:
			getProfileData().level++;
			startGameLevel(MAINGAME_NAME);
			break;
		case 0:
		case 1:
			startGameLevel(MAINGAME_NAME);
			break;
		case 2:
			if (getProfileData().crystals == 0)
				startGameLevel("bonus1");
			else
				startGameLevel(MAINGAME_NAME);
			break;
		case 5:
			if (getProfileData().crystals == 1)
				startGameLevel("bonus1");
			else
				startGameLevel(MAINGAME_NAME);
			break;
		case 8:
			if (getProfileData().crystals == 2)
				startGameLevel("bonus1");
			else
				startGameLevel(MAINGAME_NAME);
			break;
		case 12:
			if (getProfileData().crystals == 3)
				startGameLevel("bonus1");
			else
				startGameLevel(MAINGAME_NAME);
			break;
		case 15:
			if (getProfileData().crystals == 4)
				startGameLevel("bonus1");
			else
				startGameLevel(MAINGAME_NAME);
			break;
		case 18:
			if (getProfileData().crystals == 5)
				startGameLevel("bonus1");
			else
				startGameLevel(MAINGAME_NAME);
			break;
		case 21:
			if (getProfileData().crystals == 6)
				startGameLevel("bonus1");
			else
				startGameLevel(MAINGAME_NAME);
			break;
		case 22:
			if (getProfileData().crystals == 7)
				startGameLevel("bonus2");
			else
				startGameLevel(MAINGAME_NAME);
			break;
		case 23:
			break;
		default:
			break;
		}
	}

	/**
	 * Level 1 goes straight to play; any other level passes through help first.
	 */
	public void proceedWithMap() {

		switch (getProfileData().level - 1) {
		case 0:
			startGameLevel(MAINGAME_NAME);
			break;
		default:
			startGameLevel("help");
			break;
		}
	}

	/**
	 * Advances bang one stage for each threshold reached, possibly several in one call: a score of
	 * 9500 at stage 0 ends at stage 3 with old_bang 2. It then routes through proceedWithPyramid,
	 * where that score triggers no further bang.
	 */
	public void proceedWithBigBang() {
		if (getProfileData().bang == 0
				&& getProfileData().score >= BIG_BANG_VAL) {
			getProfileData().old_bang = getProfileData().bang;
			getProfileData().bang = 1;
		}

		if (getProfileData().bang == 1
				&& getProfileData().score >= BIG_BANG_EXTRA_VAL) {
			getProfileData().old_bang = getProfileData().bang;
			getProfileData().bang = 2;
		}

		if (getProfileData().bang == 2
				&& getProfileData().score >= BIG_BANG_SUPER_VAL) {
			getProfileData().old_bang = getProfileData().bang;
			getProfileData().bang = 3;
		}

		proceedWithPyramid();
	}

	/**
	 * Awards a crystal, capped at 7, then returns to the pyramid at level 22 and to the map at any
	 * other level.
	 */
	public void proceedWithBonus1() {
		if (getProfileData().crystals < 7)
			getProfileData().crystals++;
		if (getProfileData().level - 1 == 21)
			startGameLevel("pyramid");
		else
			startGameLevel("map");
	}

	/**
	 * Sets crystals to 8; loadSmart counts that, together with level 31 or more, as a finished
	 * campaign.
	 */
	public void proceedWithBonus2() {
		getProfileData().crystals = 8;
		startGameLevel("final");
	}

	public void proceedWithFinalIntermediate() {
		startGameLevel("help");
	}

	/**
	 * Enters the result into the campaign or survival high-score table. An entry with the same
	 * name and score is left alone; otherwise the score takes the highest row it strictly beats,
	 * and the lower rows shift down, dropping the last. Against 13000, 11500, 10000, 9000, 8500,
	 * 8000, 7500, a score of 9500 lands at index 3 and 7500 falls off. It then marks a user exit,
	 * saves everything without game state and opens the menu.
	 */
	public void proceedWithFinal() {
		SaveData.Score[] scores_arr;
		String nm;
		
		if(Hub.Game.getMainData().survMode){
			scores_arr = Hub.Game.getMainData().scoresTableSurvival;
			nm = ((FinalLevel) Hub.Levels.get("final")).LastSurvivalName;
		}else{
			scores_arr = Hub.Game.getMainData().scoresTable;
			nm = Hub.Game.getMainData().currentProfile;
		}
		
		int i;
		boolean fnd = false;
		
		for (i = 0; i < scores_arr.length; i++) {
			
			if (scores_arr[i].val == Hub.Game.getProfileData().score
					&& nm.equals(scores_arr[i].name)) {
				fnd = true;
			}
		}
		
		int k = -1;
		
		if(!fnd){
			
			for (i = scores_arr.length - 1; i >= 0; i--) {
				if (Hub.Game.getProfileData().score > scores_arr[i].val) {

					k = i;
				}
			}
		}

		if (k != -1) {
			for (i = scores_arr.length - 1; i > k; i--) {
				scores_arr[i].val = scores_arr[i - 1].val;
				scores_arr[i].name = scores_arr[i - 1].name;
			}

			scores_arr[k].val = Hub.Game.getProfileData().score;
			scores_arr[k].name = nm;
		}

		Hub.Game.getMainData().userExit = true;
		Hub.Game.saveAll(false);
		startGameLevel("menu");
	}

	/**
	 * A pending bang stage comes first. Otherwise level - 1 sends levels 1, 2, 3, 6, 9, 13, 16, 19
	 * and 23 to help, level 31 to final and the rest to play. Level 22 shows help only when it
	 * holds six crystals.
	 */
	public void proceedWithPyramid() {

		if(isMustLaunchBigBang())
			startGameLevel("bigbang");
		else{			
			switch (getProfileData().level - 1) {
			case 0:
			case 1:
				startGameLevel("help");
				break;
			case 3:
			case 4:
				startGameLevel(MAINGAME_NAME);
				break;
			case 2:
				startGameLevel("help");
				break;
			case 5:
				startGameLevel("help");
				break;
			case 6:
			case 7:
				startGameLevel(MAINGAME_NAME);
				break;
			case 8:
				startGameLevel("help");
				break;
			case 9:
			case 10:
			case 11:
				startGameLevel(MAINGAME_NAME);
				break;
			case 12:
				startGameLevel("help");
				break;
			case 13:
			case 14:
				startGameLevel(MAINGAME_NAME);
				break;
			case 15:
				startGameLevel("help");
				break;
			case 16:
			case 17:
				startGameLevel(MAINGAME_NAME);
				break;
			case 18:
				startGameLevel("help");
				break;
			case 19:
			case 20:
				startGameLevel(MAINGAME_NAME);
				break;
			case 21:
				if (getProfileData().crystals == 6)
					startGameLevel("help");
				else
					startGameLevel(MAINGAME_NAME);
				break;
			case 22:
				startGameLevel("help");
				break;
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
				startGameLevel(MAINGAME_NAME);
				break;
			case 30:
				startGameLevel("final");
				break;
			case 31:
				break;
			default:
				break;
			}
		}		
	}

	/**
	 * Activation is handed to Levels; the name must be one of the keys linked in startGame.
	 */
	public void startGameLevel(String name) {
		Hub.Levels.setActive(name);
	}

	/**
	 * Entering the final or main level saves the profile without game state, which clears view and
	 * removes any existing .sav.
	 */
	public void onAfterLevelInit(String nm) {
		if (nm.equals("final")) {
			saveCurrentProfile(false);
		} else if (nm.equals(MAINGAME_NAME)) {
			saveCurrentProfile(false);
		}
	}
	
	/**
	 * True when the score has reached the next bang stage's threshold: 3000 from stage 0, 6000
	 * from stage 1, 9000 from stage 2; stage 3 never triggers.
	 */
	public boolean isMustLaunchBigBang(){
		
		return getProfileData().bang == 0
				&& getProfileData().score >= BIG_BANG_VAL ? true:

		(getProfileData().bang == 1
				&& getProfileData().score >= BIG_BANG_EXTRA_VAL ? true:

		(getProfileData().bang == 2
				&& getProfileData().score >= BIG_BANG_SUPER_VAL));
	}
}
