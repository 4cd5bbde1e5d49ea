package evvadex.jewels;

import app.integrity.IntegrityChecker;

import evvadex.engine.DelayedCaller;
import evvadex.engine.GameProcessor;
import evvadex.engine.LevelManager;
import evvadex.engine.ResourceManager;
import evvadex.engine.SoundManager;
import evvadex.engine.Utils;
import evvadex.tools.NetCallback;
import evvadex.tools.ClientConfig;
import evvadex.tools.NetClient;
import evvadex.tools.NetTransport;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Static hub holding the shared application state, the logging helpers
 * and the network response handling.
 */
public class Hub {
	/** Tag used in debugging log output. */
	public final static String LOGTAG = "JEWELLUST";

	public final static int DATA_CODE_SIZE = 459;

	/**********************************************
	 * Static variables used for communication and
	 * cross-thread access of program areas
	 *********************************************/

	/** Pattern bitmap, set by setPattern. */ 
	public static Bitmap Pat = null;

	/** The game processor owning the game thread. */
	public static GameProcessor Processor = null;

	/** Current level manager. */
	public static LevelManager Levels = null;

	/** Delayed call manager. */
	public static DelayedCaller CallManager = null;

	/** Resource manager. */
	public static ResourceManager ResManager = null;

	/** Network request thread. */
	public static OnlineRequester Net = null;

	/** Current game. */
	public static MainGame Game = null;

	/** Sound manager. */
	public static SoundManager Sound = null;

	/** Original default uncaught exception handler, restored by DeInit. */
	public static Thread.UncaughtExceptionHandler original_handler = null;

	/** Main activity. */
	public static main MainContext = null;

	/** Progress dialog, dismissed when a server response arrives. */
	public static ProgressDialog Progress = null;

	/** Resolution height, set by setRes. */
	public static int ResY = 0;

	/** Resolution width, set by setRes. */
	public static int ResX = 0;

	/** Height of current screen. */
	public static int ScreenY = 0;

	/** Width of current screen. */
	public static int ScreenX = 0;

	/** Time quantum, reset by ResetTimer. */
	public static float TimeQuantum = 0;

	/** Timer inertness coefficient. */
	public static float TimerInertness = 0.2f;

	/** Touch ratio along the X coordinate. */
	public static float TouchRatioX = 0;

	/** Touch ratio along the Y coordinate. */
	public static float TouchRatioY = 0;

	/** Last timer value on System clock scale. */
	public static long LastTime = 0;

	/** Current timer value on System clock scale. */
	public static long CurTime = 0;

	/**
	 * These four views are set together by setViews.
	 */
	public static PicView PView1 = null;
	public static PicView PView2 = null;
	public static PicView PView3 = null;
	public static PicView PView4 = null;

	/** Base frame rate. */
	public static int BaseFps = 0;

	/** Debugging variable, if true shows debug info. */
	public static boolean ShowInfo = false;

	/** Variable used to allow debugging keys, if on allows debugging keys. */
	public static boolean DebugKeysAvailable = true;

	/** Whether the game thread should run. */
	public static boolean ThreadRun = false;

	public static boolean DontSaveData = false;

	/**
	 * Read by initNetwork into the client configuration. Neither Init nor DeInit resets it.
	 */
	public static String Imei = "";

	public static boolean EmergencyStart = false;

	/** Whether the network thread should run. */
	public static boolean NetThreadRun = false;

	public static boolean CheckImei = false;

	public static boolean DebugGame = false;

	public static boolean DebugCardinalGame = false;

	public static boolean Orientation = false;

	public static boolean DialogShown = false;

	public static boolean FadeShown = false;

	public static int Acount = 0;

	/**
	 * Set by setViews together with GView2.
	 */
	public static LinearLayout GView1 = null;

	public static LinearLayout GView2 = null;

	public static boolean ScaleOn = true;

	public static boolean DrawStripes = false;

	/** Maximum survival score. */
	public static int MaxSurvScore = 0;

	/** Maximum campaign score. */
	public static int MaxCampScore = 0;

	/**
	 * Neither Init nor DeInit resets this field.
	 */
	public static String MaxName = "";

	/**
	 * 24 bytes. initNetwork decodes the first 20 bytes with the last 4 as the key.
	 */
	private static final byte[] foo_ = {
		(byte) 0x8c, (byte) 0xad, (byte) 0x1e, (byte) 0xcf,
		(byte) 0x89, (byte) 0x27, (byte) 0x5f, (byte) 0xd1,
		(byte) 0x8f, (byte) 0x15, (byte) 0xad, (byte) 0x7d,
		(byte) 0x96, (byte) 0x20, (byte) 0x46, (byte) 0xec,
		(byte) 0x0b, (byte) 0xb7, (byte) 0x38, (byte) 0x61,
		(byte) 0x58, (byte) 0x0b, (byte) 0x63, (byte) 0xd3
	};

	/**
	 * Passed unchanged to Utils.handleFailure and Utils.handleResponse in onDialogMessage.
	 */
	private static final byte[] fuuData = new byte[] {
		(byte)0x09, (byte)0x3f, (byte)0x79, (byte)0x97, (byte)0x18, (byte)0x2a, (byte)0x2d, (byte)0xa5, (byte)0x16, (byte)0x2e, (byte)0x6e, (byte)0x9a,
		(byte)0x14, (byte)0x4d, (byte)0x83, (byte)0xaf, (byte)0x15, (byte)0x90, (byte)0x7f, (byte)0xad, (byte)0x2b, (byte)0x4b, (byte)0x81, (byte)0xa7,
		(byte)0x68, (byte)0x57, (byte)0x82, (byte)0xb1, (byte)0x2c, (byte)0x89, (byte)0x8e, (byte)0xb1, (byte)0x32, (byte)0x61, (byte)0x97, (byte)0xac,
		(byte)0x66, (byte)0x57, (byte)0x91, (byte)0xb0, (byte)0x2d, (byte)0x4c, (byte)0x8b, (byte)0xbf, (byte)0x40, (byte)0x61, (byte)0x92, (byte)0x02,
		(byte)0x3c, (byte)0x67, (byte)0xa4, (byte)0xcd, (byte)0x42, (byte)0x59, (byte)0x5f, (byte)0xec, (byte)0x4d, (byte)0x6c, (byte)0x78, (byte)0xd1,
		(byte)0x49, (byte)0x5e, (byte)0xa8, (byte)0xce, (byte)0x56, (byte)0xb2, (byte)0xaa, (byte)0xd4, (byte)0x5a, (byte)0x7b, (byte)0xbb, (byte)0xe2,
		(byte)0x57, (byte)0x6c, (byte)0xb0, (byte)0xe5, (byte)0x9c, (byte)0x83, (byte)0xb7, (byte)0xeb, (byte)0x59, (byte)0x90, (byte)0xb6, (byte)0x26,
		(byte)0x7b, (byte)0x87, (byte)0xc2, (byte)0xf1, (byte)0x8a, (byte)0x7c, (byte)0xc4, (byte)0xfb, (byte)0x61, (byte)0x81, (byte)0xd4, (byte)0xf3,
		(byte)0x74, (byte)0xcd, (byte)0xd2, (byte)0xf5, (byte)0x76, (byte)0xa5, (byte)0xdb, (byte)0xf0, (byte)0xaa, (byte)0x9b, (byte)0xd5, (byte)0xf4,
		(byte)0x71, (byte)0x90, (byte)0xcf, (byte)0x03, (byte)0x84, (byte)0xa5, (byte)0xd6, (byte)0x46, (byte)0x80, (byte)0xab, (byte)0xe8, (byte)0x11,
		(byte)0x86, (byte)0x9d, (byte)0xa3, (byte)0x2d, (byte)0x7d, (byte)0xb7, (byte)0xe7, (byte)0x3b, (byte)0x81, (byte)0xbf, (byte)0xe6, (byte)0x4b,
		(byte)0x8d, (byte)0xc3, (byte)0xfd, (byte)0x1b, (byte)0x9c, (byte)0xae, (byte)0xb1, (byte)0x29, (byte)0x9a, (byte)0xb2, (byte)0xf2, (byte)0x1e,
		(byte)0x98, (byte)0xd1, (byte)0x07, (byte)0x33, (byte)0x99, (byte)0x14, (byte)0xfa, (byte)0x2a, (byte)0x9f, (byte)0xd3, (byte)0x03, (byte)0x35,
		(byte)0xec, (byte)0xb2, (byte)0x02, (byte)0x30, (byte)0xa1, (byte)0xcb, (byte)0x06, (byte)0x3c, (byte)0xc7, (byte)0xd7, (byte)0x11, (byte)0x38,
		(byte)0xad, (byte)0xcc, (byte)0xe8, (byte)0x41, (byte)0xb9, (byte)0xce, (byte)0x18, (byte)0x3e, (byte)0xc6, (byte)0x22, (byte)0x1a, (byte)0x44,
		(byte)0xca, (byte)0xeb, (byte)0x2b, (byte)0x52, (byte)0xc7, (byte)0xdc, (byte)0x20, (byte)0x55, (byte)0x0c, (byte)0xf3, (byte)0x27, (byte)0x5b,
		(byte)0xc9, (byte)0x00, (byte)0x26, (byte)0x96, (byte)0xf7, (byte)0x05, (byte)0x3a, (byte)0x5a, (byte)0xce, (byte)0xe7, (byte)0x32, (byte)0x5e,
		(byte)0xcd, (byte)0x05, (byte)0x32, (byte)0x5e, (byte)0x2b, (byte)0xea, (byte)0x46, (byte)0x72, (byte)0x24, (byte)0xf9, (byte)0x3a, (byte)0x60,
		(byte)0xff, (byte)0x0b, (byte)0x46, (byte)0x75,
		(byte)0x26, (byte)0x1c, (byte)0x42, (byte)0x6b, (byte)0x22, (byte)0xff, (byte)0x4a, (byte)0x79, (byte)0xf4, (byte)0xfd, (byte)0x4e, (byte)0x79,
		(byte)0xed, (byte)0x62, (byte)0x1a, (byte)0xc1, (byte)0x47, (byte)0x06, (byte)0x62, (byte)0x8e, (byte)0x40, (byte)0x15, (byte)0x56, (byte)0x7c,
		(byte)0x17, (byte)0x27, (byte)0x61, (byte)0x88, (byte)0x25, (byte)0x2b, (byte)0x63, (byte)0xd0, (byte)0x0c, (byte)0x33, (byte)0x70, (byte)0xdc,
		(byte)0x26, (byte)0x37, (byte)0x6d, (byte)0xa1, (byte)0x1d, (byte)0x3b, (byte)0x69, (byte)0xc7, (byte)0x09, (byte)0x46, (byte)0x75, (byte)0xa5,
		(byte)0x20, (byte)0x86, (byte)0x3e, (byte)0xe5, (byte)0x6b, (byte)0x2a, (byte)0x86, (byte)0xb2, (byte)0x64, (byte)0x39, (byte)0x7a, (byte)0xa0,
		(byte)0x39, (byte)0x3f, (byte)0x7d, (byte)0xb1, (byte)0x2b, (byte)0x96, (byte)0x74, (byte)0xb3, (byte)0x35, (byte)0x60, (byte)0x85, (byte)0xd5,
		(byte)0x25, (byte)0x64, (byte)0x8e, (byte)0xc3, (byte)0x2d, (byte)0x4c, (byte)0x53, (byte)0xe1, (byte)0x3c, (byte)0x67, (byte)0xa1, (byte)0x04,
		(byte)0x79, (byte)0xab, (byte)0x70, (byte)0xe8, (byte)0x49, (byte)0x68, (byte)0x5f, (byte)0xea, (byte)0x3d, (byte)0x5e, (byte)0x63, (byte)0xcb,
		(byte)0x52, (byte)0x6f, (byte)0xb3, (byte)0xc8, (byte)0x8a, (byte)0xbb, (byte)0x80, (byte)0xf8, (byte)0x59, (byte)0x78, (byte)0x6f, (byte)0x03,
		(byte)0x49, (byte)0x87, (byte)0xae, (byte)0x1e, (byte)0x5a, (byte)0x8d, (byte)0xb6, (byte)0xe8, (byte)0x83, (byte)0x8f, (byte)0xba, (byte)0xe2,
		(byte)0x6a, (byte)0xce, (byte)0x86, (byte)0x1f, (byte)0x82, (byte)0x7f, (byte)0xbf, (byte)0x2e, (byte)0x6f, (byte)0x93, (byte)0xd1, (byte)0x0c,
		(byte)0x74, (byte)0xa1, (byte)0xc8, (byte)0xfd, (byte)0x77, (byte)0x89, (byte)0xd0, (byte)0xf6, (byte)0xb2, (byte)0xa8, (byte)0xce, (byte)0xf7,
		(byte)0xae, (byte)0x85, (byte)0xd6, (byte)0x01, (byte)0x75, (byte)0x72, (byte)0xe7, (byte)0x07, (byte)0x77, (byte)0xab, (byte)0xec, (byte)0x07,
		(byte)0x87, (byte)0x9c, (byte)0xa9, (byte)0x30, (byte)0x91, (byte)0xb0, (byte)0xa7, (byte)0x31, (byte)0x81, (byte)0xbb, (byte)0xeb, (byte)0x43,
		(byte)0x93, (byte)0xc4, (byte)0xf9, (byte)0x21, (byte)0xa2, (byte)0xae, (byte)0xba, (byte)0x61, (byte)0xe7, (byte)0xa6, (byte)0x02, (byte)0x2e,
		(byte)0xe0, (byte)0x92, (byte)0x07, (byte)0x27, (byte)0x97, (byte)0xcb, (byte)0x0c, (byte)0x27, (byte)0xa7, (byte)0xbc, (byte)0xc3, (byte)0x37,
		(byte)0xab, (byte)0x16, (byte)0xce, (byte)0x67, (byte)0xca, (byte)0xc7, (byte)0x07, (byte)0x76, (byte)0xd1, (byte)0xd7, (byte)0x16, (byte)0x3a,
		(byte)0xcb, (byte)0xe9, (byte)0x13, (byte)0x34, (byte)0xb1, (byte)0xd6, (byte)0x21, (byte)0x82, (byte)0xb9, (byte)0xf0, (byte)0x22, (byte)0x3c,
		(byte)0xd9, (byte)0xf4, (byte)0x19, (byte)0x8c, (byte)0x01, (byte)0x25, (byte)0x61, (byte)0x50, (byte)0x06, (byte)0xfc
	};

	/**
	 * 220 bytes. initNetwork decodes the first 216 bytes with the last 4 as the key and turns them
	 * into the string given to NetClient.
	 */
	private static byte[] feeData = new byte[220];
	static {
		feeData[0] = 0x1a;
		feeData[1] = (byte)0xb6;
		feeData[2] = 0x04;
		feeData[3] = 0x3b;
		feeData[4] = 0x1e;
		feeData[5] = (byte)0xc2;
		feeData[6] = 0x7d;
		feeData[7] = 0x1e;
		feeData[8] = 0x20;
		feeData[9] = (byte)0xb8;
		feeData[10] = 0x42;
		feeData[11] = 0x22;
		feeData[12] = 0x14;
		feeData[13] = (byte)0xc2;
		feeData[14] = 0x33;
		feeData[15] = 0x72;
		feeData[16] = 0x21;
		feeData[17] = (byte)0xbe;
		feeData[18] = 0x16;
		feeData[19] = 0x27;
		feeData[20] = 0x2a;
		feeData[21] = (byte)0xc2;
		feeData[22] = 0x2a;
		feeData[23] = 0x28;
		feeData[24] = 0x2e;
		feeData[25] = (byte)0xe3;
		feeData[26] = 0x1c;
		feeData[27] = 0x3b;
		feeData[28] = 0x32;
		feeData[29] = (byte)0xd7;
		feeData[30] = 0x24;
		feeData[31] = 0x33;
		feeData[32] = 0x5e;
		feeData[33] = (byte)0xce;
		feeData[34] = 0x30;
		feeData[35] = 0x37;
		feeData[36] = 0x58;
		feeData[37] = (byte)0xd2;
		feeData[38] = 0x2c;
		feeData[39] = 0x4b;
		feeData[40] = 0x4f;
		feeData[41] = (byte)0xbc;
		feeData[42] = 0x4b;
		feeData[43] = 0x68;
		feeData[44] = (byte)0xa8;
		feeData[45] = (byte)0xbb;
		feeData[46] = 0x3e;
		feeData[47] = 0x55;
		feeData[48] = (byte)0x94;
		feeData[49] = (byte)0xe5;
		feeData[50] = 0x43;
		feeData[51] = 0x4d;
		feeData[52] = 0x67;
		feeData[53] = (byte)0xcc;
		feeData[54] = 0x75;
		feeData[55] = 0x6c;
		feeData[56] = 0x78;
		feeData[57] = (byte)0xeb;
		feeData[58] = 0x6d;
		feeData[59] = 0x63;
		feeData[60] = 0x49;
		feeData[61] = (byte)0xf7;
		feeData[62] = 0x5b;
		feeData[63] = (byte)0xa3;
		feeData[64] = 0x5e;
		feeData[65] = (byte)0xe6;
		feeData[66] = 0x52;
		feeData[67] = 0x6f;
		feeData[68] = 0x64;
		feeData[69] = (byte)0xe4;
		feeData[70] = 0x7c;
		feeData[71] = 0x62;
		feeData[72] = 0x6c;
		feeData[73] = (byte)0xfa;
		feeData[74] = (byte)0x87;
		feeData[75] = (byte)0x8a;
		feeData[76] = 0x6f;
		feeData[78] = 0x4f;
		feeData[79] = (byte)0x8e;
		feeData[80] = 0x53;
		feeData[81] = (byte)0xfd;
		feeData[82] = (byte)0xca;
		feeData[83] = 0x75;
		feeData[84] = (byte)0xc2;
		feeData[85] = 0x06;
		feeData[86] = (byte)0x8d;
		feeData[87] = 0x5a;
		feeData[88] = 0x5b;
		feeData[89] = (byte)0xe2;
		feeData[90] = 0x6c;
		feeData[91] = 0x72;
		feeData[92] = (byte)0x96;
		feeData[93] = (byte)0xfc;
		feeData[94] = (byte)0xcf;
		feeData[95] = 0x7c;
		feeData[96] = 0x63;
		feeData[97] = (byte)0xfd;
		feeData[98] = 0x78;
		feeData[99] = 0x6d;
		feeData[100] = 0x73;
		feeData[101] = (byte)0xf9;
		feeData[102] = (byte)0x8e;
		feeData[103] = (byte)0x9c;
		feeData[104] = 0x77;
		feeData[105] = 0x12;
		feeData[106] = (byte)0xdc;
		feeData[107] = (byte)0xa5;
		feeData[108] = (byte)0xd0;
		feeData[109] = 0x3a;
		feeData[110] = (byte)0xa0;
		feeData[111] = (byte)0x87;
		feeData[112] = (byte)0xa7;
		feeData[113] = 0x1d;
		feeData[114] = (byte)0xe0;
		feeData[115] = (byte)0xb0;
		feeData[116] = (byte)0x8a;
		feeData[117] = 0x04;
		feeData[118] = (byte)0xaa;
		feeData[119] = 0x7f;
		feeData[120] = (byte)0x89;
		feeData[121] = 0x33;
		feeData[122] = (byte)0xfa;
		feeData[123] = (byte)0xa7;
		feeData[124] = 0x7f;
		feeData[125] = 0x09;
		feeData[126] = (byte)0xfd;
		feeData[127] = (byte)0xe2;
		feeData[128] = (byte)0xe6;
		feeData[129] = 0x16;
		feeData[130] = (byte)0xb7;
		feeData[131] = (byte)0xc1;
		feeData[132] = (byte)0xa5;
		feeData[133] = 0x1d;
		feeData[134] = (byte)0xf0;
		feeData[135] = (byte)0x98;
		feeData[136] = (byte)0xbb;
		feeData[137] = 0x31;
		feeData[138] = (byte)0xae;
		feeData[139] = (byte)0x97;
		feeData[140] = (byte)0xac;
		feeData[141] = 0x1d;
		feeData[142] = (byte)0xff;
		feeData[143] = (byte)0xb0;
		feeData[144] = (byte)0xf4;
		feeData[145] = 0x5b;
		feeData[146] = (byte)0x9a;
		feeData[147] = (byte)0xfb;
		feeData[148] = (byte)0xaf;
		feeData[149] = 0x1b;
		feeData[150] = (byte)0xbb;
		feeData[151] = (byte)0xb2;
		feeData[152] = (byte)0xd3;
		feeData[153] = 0x69;
		feeData[154] = 0x0e;
		feeData[155] = (byte)0xc5;
		feeData[156] = (byte)0xbc;
		feeData[157] = 0x29;
		feeData[158] = (byte)0xad;
		feeData[159] = (byte)0xb7;
		feeData[160] = (byte)0xde;
		feeData[161] = 0x59;
		feeData[162] = (byte)0xcc;
		feeData[163] = (byte)0xa9;
		feeData[164] = 0x20;
		feeData[165] = 0x4d;
		feeData[166] = (byte)0xb3;
		feeData[167] = (byte)0xde;
		feeData[168] = (byte)0xc5;
		feeData[169] = 0x33;
		feeData[170] = (byte)0xb9;
		feeData[171] = (byte)0xe3;
		feeData[172] = (byte)0xcc;
		feeData[173] = 0x7b;
		feeData[174] = (byte)0xeb;
		feeData[175] = (byte)0xb0;
		feeData[176] = (byte)0xe4;
		feeData[177] = 0x7e;
		feeData[178] = (byte)0xe6;
		feeData[179] = (byte)0xb8;
		feeData[180] = (byte)0xf0;
		feeData[181] = 0x7f;
		feeData[182] = (byte)0xc4;
		feeData[183] = (byte)0xe8;
		feeData[184] = (byte)0xce;
		feeData[185] = 0x49;
		feeData[186] = (byte)0xdf;
		feeData[187] = (byte)0xef;
		feeData[188] = (byte)0xc9;
		feeData[189] = (byte)0x88;
		feeData[190] = 0x36;
		feeData[191] = (byte)0xcb;
		feeData[192] = (byte)0xde;
		feeData[193] = 0x5e;
		feeData[194] = (byte)0xe5;
		feeData[195] = (byte)0xe1;
		feeData[196] = (byte)0xf1;
		feeData[197] = 0x6a;
		feeData[198] = 0x3e;
		feeData[199] = (byte)0xff;
		feeData[200] = (byte)0xe1;
		feeData[201] = 0x7c;
		feeData[202] = (byte)0xea;
		feeData[203] = (byte)0xeb;
		feeData[204] = 0x33;
		feeData[205] = (byte)0xa4;
		feeData[206] = (byte)0xf1;
		feeData[207] = 0x32;
		feeData[208] = (byte)0xf4;
		feeData[209] = 0x7e;
		feeData[210] = (byte)0xe2;
		feeData[211] = (byte)0xe9;
		feeData[212] = (byte)0xea;
		feeData[213] = (byte)0x82;
		feeData[214] = (byte)0xde;
		feeData[215] = (byte)0xeb;
		feeData[216] = 0x54;
		feeData[217] = (byte)0xfd;
		feeData[218] = 0x46;
		feeData[219] = 0x51;
	}

	/**
	 * Created by initNetwork, destroyed by DeInit, and set to null by Init.
	 */
	private static NetClient netClient;
	/**
	 * Chosen by initNetwork and reused by retryLastResult.
	 */
	private static NetCallback callback;
	/**
	 * Set only by retryLastResult, from Levels.getA().
	 */
	private static int mRes = 0;

	/****************************************************************
	 * Functions signaling the main activity threads start-stop-pause
	 ***************************************************************/

	/** Stops the game and network threads and finishes the main activity. */
	public static void ExitGame() {
		if (Game != null) {
			Game.getMainData().userExit = true;
		}

		if (Processor != null) {
			Processor.killThread();
		}

		killNetThread();

		if (MainContext != null) {
			MainContext.finish();
		}
	}

	/** Stops the network thread and waits for it to finish. */
	public static void killNetThread() {
		if (Net != null) {
			// The run flag is cleared before the join so that the network thread's loop can end.
			// Otherwise join would wait forever.
			NetThreadRun = false;
			boolean retry = true;
			while (retry) {
				try {
					// An InterruptedException only repeats the join. Any other exception is logged
					// and stops the wait. Net is cleared in both cases.
					Net.join();
					retry = false;
				} catch (InterruptedException e) {
					// we will try it again and again...
				} catch (Exception x) {
					Log(x);
					break;
				}
			}
			Net = null;
		}
	}

	/** Pauses the game thread and the looping sound if they exist. */
	public static void PauseGame() {
		// The looping sound is paused only when the game thread exists, so pausing without a
		// thread leaves the sound playing.
		if (Processor != null) {
			if (Processor.getThread() != null) {
				Processor.getThread().pause();

				if (Sound != null) {
					Sound.pauseLoopSound();
				}
			}
		}
	}

	/** Resumes the game thread and the looping sound if they exist. */
	public static void ResumeGame() {
		if (Processor != null) {
			if (Processor.getThread() != null) {
				Processor.getThread().unpause();

				if (Sound != null) {
					Sound.resumeLoopSound();
				}
			}
		}
	}

	/** Resets the timer to the current time. */
	public static void ResetTimer() {
		Hub.LastTime = System.currentTimeMillis() + 0;
		// CurTime equals LastTime, so the first time delta after a reset is zero.
		Hub.CurTime = Hub.LastTime;
		Hub.TimeQuantum = 0;
	}

	/*******************************************************
	 * Functions that destroy all references to the major
	 * memory occupying objects.
	 ******************************************************/

	/** Assigns null to all references to the major application objects and halts the process. */
	public static void DeInit() {
		if (netClient != null) {
			netClient.destroy();
		}
		netClient = null;
		Progress = null;

		if (original_handler != null) {
			try {
				Thread.setDefaultUncaughtExceptionHandler(original_handler);
			} catch (Exception e) {
				;
			}
		}

		DrawStripes = false;
		original_handler = null;
		ThreadRun = false;
		Game = null;
		Sound = null;
		Levels = null;
		CallManager = null;
		MainContext = null;
		Processor = null;
		TimeQuantum = 0;
		// The inertness values differ: the field starts at 0.2, DeInit sets 0.9 and Init sets 0.
		TimerInertness = 0.9f;
		LastTime = 0;
		CurTime = 0;
		BaseFps = 0;
		ShowInfo = false;
		ResManager = null;
		DebugGame = false;
		DebugCardinalGame = false;
		DebugKeysAvailable = false;
		Orientation = false;
		DialogShown = false;
		FadeShown = false;
		DontSaveData = false;
		EmergencyStart = false;
		Pat = null;
		Net = null;
		NetThreadRun = false;
		TouchRatioX = 0;
		TouchRatioY = 0;
		// DeInit sets ScaleOn to true, matching its initial value, while Init sets it to false.
		ScaleOn = true;
		MaxSurvScore = 0;
		MaxCampScore = 0;

		Runtime.getRuntime().halt(0);
	}

	/** Resets all state for the given main activity. */
	public static void Init(main mainActivity) {
		netClient = null;
		MainContext = mainActivity; // those vars' validity is not checked etc.
		original_handler = null;
		ThreadRun = true;
		NetThreadRun = true;
		Game = null;
		Sound = null;
		Levels = null;
		CallManager = null;
		Processor = null;
		TimeQuantum = 0;
		TimerInertness = 0;
		LastTime = 0;
		CurTime = 0;
		BaseFps = 0;
		ResManager = null;
		Orientation = false;
		DialogShown = false;
		FadeShown = false;
		DontSaveData = false;
		EmergencyStart = false;
		Pat = null;
		Net = null;
		TouchRatioX = 0;
		TouchRatioY = 0;
		ScaleOn = false;
		DrawStripes = false;
		Acount = 0;
		MaxSurvScore = MaxCampScore = 0;
		Progress = null;

		ShowInfo = false;
		DebugGame = false;
		DebugCardinalGame = false;
		DebugKeysAvailable = false;

		CheckImei = false;
	}

	/********************************************************
	 * Implementation of logging functions, which
	 * makes debugging and logging easier, prints
	 * whole stack trace for an exception.
	 *******************************************************/

	/** Logs a message prefixed with "LICENSE: " at the level given by type. */
	public static void ALog(char type, String tag, String s) {
		if (type == 'w') {
			Log.w(tag, "LICENSE: " + s);
		}
		if (type == 'i') {
			Log.i(tag, "LICENSE: " + s);
		}
		if (type == 'e') {
			Log.e(tag, "LICENSE: " + s);
		}
		if (type == 'v') {
			Log.v(tag, "LICENSE: " + s);
		}
		if (type == 'd') {
			Log.d(tag, "LICENSE: " + s);
		}
	}

	/** Prints the arbitrary exception with stack trace. */
	public static void Log(Throwable e) {
		Log.v(LOGTAG, "Caught an exception:");
		// String.valueOf turns a null message into the text "null" instead of throwing. The stack
		// trace goes to standard error, not to the LOGTAG log.
		Log.v(LOGTAG, String.valueOf(e.getMessage()));
		e.printStackTrace();
	}

	/** Prints the arbitrary verbose message. */
	public static void Log(String s) {
		Log.v(LOGTAG, s);
	}

	/** Prints the arbitrary error message. */
	public static void LogError(String s) {
		Log.e(LOGTAG, s);
	}

	/** Prints the arbitrary warning message. */
	public static void LogWarning(String s) {
		Log.w(LOGTAG, s);
	}

	/** Prints the arbitrary info message. */
	public static void LogInfo(String s) {
		Log.i(LOGTAG, s);
	}

	/** Prints the arbitrary info message accompanied by a few stack frames of the caller. */
	public static void LogWithStack(String str) {
		// The exception is thrown and caught only so that the catch block can turn its stack trace
		// into text.
		try {
			Exception z = new Exception();
			IntegrityChecker.filterStackTrace(z);
			throw z;
		} catch (Exception o) {
			String s = Utils.getFullStackTraceString(o);

			{
				int i;
				int ind = 0;
				int str_cnt = 0;
				int from = 0, to = 0;

				// This looks for at most seven newlines. The search starts at index 1, so a
				// newline at index 0 is never counted.
				for (i = 0; i < 7; i++) {
					ind = s.indexOf('\n', ind + 1);
					if (ind != -1) {
						// Text begins after the second newline, so the first two lines of the
						// trace are dropped.
						if (++str_cnt == 2) {
							from = ind + 1;
						}

						if (str_cnt == 7) {
							to = ind - 1;
						}
					}
				}

				Log.i(LOGTAG, "Msg:" + str);
				// If there are fewer than seven newlines, `to` stays 0 and everything from `from`
				// onward is logged. With fewer than two, `from` stays 0 too and the whole trace is
				// logged.
				if (to == 0) {
					s = s.substring(from);
				} else
					s = s.substring(from, to);

			}

			Log.v(LOGTAG, s);
		}
	}

	/*******************************************************
	 * Straightforward setter methods.
	 ******************************************************/

	public static void setAudio(SoundManager snd) {
		Hub.Sound = snd;
	}

	public static void setCallMan(DelayedCaller caller) {
		Hub.CallManager = caller;
	}

	public static void setGame(MainGame g) {
		Hub.Game = g;
	}

	public static void setResMan(ResourceManager res) {
		Hub.ResManager = res;
	}

	public static void setLevMan(LevelManager lvl) {
		Hub.Levels = lvl;
	}

	public static void setNetwork(OnlineRequester n) {
		Hub.Net = n;
	}

	public static void setProcessor(GameProcessor pr) {
		Hub.Processor = pr;
	}

	public static void setPattern(Bitmap b) {
		Hub.Pat = b;
	}

	public static void setRes(int x, int y) {
		Hub.ResX = x;
		Hub.ResY = y;
	}

	public static void setScreenSize(int x, int y) {
		Hub.ScreenX = x;
		Hub.ScreenY = y;
	}

	public static void setViews(PicView p1, PicView p2, PicView p3,
			final PicView p4, LinearLayout l1, LinearLayout l2) {

		PView1 = p1;
		PView2 = p2;
		PView3 = p3;
		PView4 = p4;

		GView1 = l1;
		GView2 = l2;
	}

	/*************************************************
	 * Several functions reacting to external messages
	 ************************************************/

	/**
	 * Callback handling a handler message. Checks the message value and does
	 * corresponding action.
	 */
	public static void onDialogMessage(int what) {
		if (what == 70) {
			if (Processor == null) {
				Utils.handleFailure(fuuData);
				Utils.finishStartup();
			} else if (!Utils.isLocked()) {
				Utils.handleFailure(fuuData);
			}
		} else {
			// Levels must be set before this point, because turn is called whenever checkContext
			// returns false, whether or not Processor exists.
			boolean uninstall = Utils.checkContext(MainContext);
			if (!uninstall) {
				if (Processor == null) {
					if (Progress != null) {
						Progress.dismiss();
						Progress = null;
					}

					// The progress dialog is dismissed and the response handled only while no game
					// processor exists.
					Utils.handleResponse(fuuData);
				}

				Levels.turn(120f);
			}
		}
	}

	/**
	 * This needs Levels, netClient and callback, so initNetwork must have run first. mRes keeps
	 * the value of Levels.getA() from before the retry.
	 */
	public static void retryLastResult() {
		mRes = Levels.getA();
		netClient.request(callback);
	}

	/**
	 * Each callback does nothing once the activity is missing or finishing. Otherwise it dismisses
	 * the progress dialog, sends its own code to DlgMsgHandler (66 server error, 65 cancelled, 70
	 * failure, 69 no connection), and then sets Levels' value and shows a box.
	 */
	public static class NetResponseHandler implements NetCallback {
		@Override
		public void onServerError(int serverError) {
			if (MainContext == null || MainContext.isFinishing()) {
				return;
			}

			int res = 66;

			if (Progress != null) {
				Progress.dismiss();
				Progress = null;
			}

			MainContext.DlgMsgHandler.sendEmptyMessage(res);

			// When checkContext returns false, all four callbacks do the same thing: set 70 and
			// show box 10.
			boolean uninstall = Utils.checkContext(MainContext);
			if (!uninstall) {
				Levels.setA(70);

				Utils.launchABox(StringHolder.getString(1), 10);

				return;
			}

			boolean loocked = Utils.isLocked();

			if (!loocked) {
				Levels.setA(res);

				int id = 2;
				// Server error 5553 selects box 3 instead of box 2. The error number is passed to
				// the box in both cases.
				if (serverError == 5553) {
					id = 3;
				}

				Utils.launchABox(StringHolder.getString(1), id,
						serverError);
			} else {
				// In the locked state, the server error code is not stored and no box is shown.
				Levels.turn(60f);
			}
		}

		@Override
		public void onCancelled(int serverError) {
			if (MainContext == null || MainContext.isFinishing()) {
				return;
			}

			int res = 65;

			if (Progress != null) {
				Progress.dismiss();
				Progress = null;
			}

			MainContext.DlgMsgHandler.sendEmptyMessage(res);

			boolean uninstall = Utils.checkContext(MainContext);
			if (!uninstall) {
				Levels.setA(70);

				Utils.launchABox(StringHolder.getString(1), 10);

				return;
			}

			Levels.setA(res);

			Utils.launchABox(StringHolder.getString(1), 0);
		}

		@Override
		public void onFailure(int serverError) {
			if (MainContext == null || MainContext.isFinishing()) {
				return;
			}

			int res = 70;

			if (Progress != null) {
				Progress.dismiss();
				Progress = null;
			}

			MainContext.DlgMsgHandler.sendEmptyMessage(res);

			boolean uninstall = Utils.checkContext(MainContext);

			// Both branches show box 10. They differ only in the value given to setA.
			if (!uninstall) {
				Levels.setA(70);

				Utils.launchABox(StringHolder.getString(1), 10);
			} else {
				Levels.setA(res);

				Utils.launchABox(StringHolder.getString(1), 10);
			}
		}

		@Override
		public void onNoConnection(int serverError) {
			if (MainContext == null || MainContext.isFinishing()) {
				return;
			}

			int res = 69;

			if (Progress != null) {
				Progress.dismiss();
				Progress = null;
			}

			MainContext.DlgMsgHandler.sendEmptyMessage(res);

			boolean uninstall = Utils.checkContext(MainContext);

			if (!uninstall) {
				Levels.setA(70);

				Utils.launchABox(StringHolder.getString(1), 10);

				return;
			}

			boolean loocked = Utils.isLocked();

			if (!loocked) {
				Levels.setA(res);

				Utils.launchABox(StringHolder.getString(1), 1);
			} else {
				Levels.turn(60f);
			}
		}
	}

	/**
	 * Builds the response handler and the network client. MainContext must already be set, because
	 * its package name and context are passed to NetClient and NetTransport, and Imei must hold
	 * its final value, because it is copied into the ClientConfig here.
	 */
	public static void initNetwork() {
		callback = new NetResponseHandler();
		// one of the two response handlers is picked at random
		if (Math.random() > 0.5) {
			callback = new NetResponseHandler();
		} else {
			callback = new evvadex.jewels.NetworkCallback();
		}

		final byte[] tmpdata_ = new byte[255];
		byte[] tmpkey = new byte[4];

		// The last four bytes of foo_ are the key and the first 20 are the data, since foo_ is 24
		// bytes long and 24 - 4 = 20.
		int i = foo_.length - 4;
	    System.arraycopy (foo_, i, tmpkey, 0, 4);
	    System.arraycopy (foo_, 0, tmpdata_, 0, foo_.length - 4);
	    // decode the data with the key taken from its last four bytes
	    Utils.decodeByteArray(tmpdata_, tmpkey, foo_.length - 4);

	    // This buffer is sized for foo_.length - 4 bytes, so it has to change together with foo_.
	    byte[] foo = new byte[20];
	    // The decoded bytes must be copied out before the second decode below, because it reuses
	    // tmpdata_ and tmpkey and overwrites their first bytes.
	    System.arraycopy(tmpdata_, 0, foo, 0, foo_.length - 4);

		// feeData follows the same layout: 220 bytes, where the last 4 are the key and the first
		// 216 are the data.
		i = feeData.length - 4;
        System.arraycopy (feeData, i, tmpkey, 0, 4);
        System.arraycopy (feeData, 0, tmpdata_, 0, feeData.length - 4);
        Utils.decodeByteArray(tmpdata_, tmpkey, feeData.length - 4);
        // This builds the string from the 216 decoded bytes in the platform default charset.
        // tmpdata_ has 255 bytes, which is enough for either array.
        String fee = new String(tmpdata_, 0, feeData.length - 4);

		netClient = new NetClient(MainContext, new NetTransport(MainContext,
			new ClientConfig(foo, MainContext.getPackageName(), Imei)), fee);

	  // With mode 0 (private), getDir creates this directory in the app's storage if it is
	  // missing. The returned File is not kept.
	  MainContext.getDir("-.-", 0);
	}
}
