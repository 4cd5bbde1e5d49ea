/*
 * Holds a fixed set of text values as encoded byte arrays and returns them decoded by numeric id.
 * encodeAll takes the plain strings, encodes each with a fresh key through Utils, and logs Java
 * source for a byte table whose layout getString reads back. getString splits an entry into data
 * and key, decodes it with Utils.decodeByteArray and builds a String. Both methods work in the
 * same two static buffers, tmpkey and tmpdata, and getString holds mStrLock while it uses them.
 */
package evvadex.jewels;

import evvadex.engine.Utils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StringHolder {

	/**
	 * Ids passed to getString; each value is a row index into ENCRYPTED_STRINGS.
	 */
	public final static int STR0  = 0;
	public final static int STR1 = 1;
	public final static int STR2 = 2;
	public final static int STR3 = 3;
	public final static int STR4 = 4;
	public final static int STR5 = 5;
	public final static int STR6 = 6;
	public final static int STR7 = 7;
	public final static int STR8 = 8;
	public final static int STR9 = 9;
	public final static int STR10 = 10;
	public final static int STR11 = 11;
	public final static int STR12 = 12;
	public final static int STR13 = 13;
	public final static int STR14 = 14;
	public final static int STR15 = 15;
	public final static int STR16 = 16;
	public final static int STR17 = 17;
	public final static int STR18 = 18;
	public final static int STR19 = 19;
	public final static int STR20 = 20;
	public final static int STR21 = 21;
	public final static int STR22 = 22;
	public final static int STR23 = 23;

	/**
	 * Upper bound checked by getString; ids from 0 to 23 are accepted.
	 */
	public final static int STR_CNT = 24;
	
	
	   private static final String[] STRINGS_TO_ENCRYPT  =  new String [] { 
		   	   "Error: can't bind to Android Market service on this device!",
		   	   "evvadex.engine",
		   	   "SHA1withRSA",
		   	   "com.android.inputmethod.prana",
		   	   "smpxg_lastResponse_",
		   	   "smpxg_validityTimestamp_",
		   	   "smpxg_retryUntil_",
		   	   "smpxg_maxRetries_",
		   	   "smpxg_retryCount_",
		   	   "Sorry, but it seems that you are not licensed to use this game or some server error has occuped.",
		   	   "Find on Market",
		   	   "market://search?q=pname:",
		   	   "Application can't connect to Android Market server. Please check network settings and try again.",
		   	   "Exit",
		   	   "Retry",
		   	   "License check error. Possibly corrupted package.",
		   	   "Exception while obtaining license. Please try one more time or restart phone and check again.",
		   	   "UTF-8",
		   	   "PBEWITHSHAAND256BITAES-CBC-BC",
		   	   "AES/CBC/PKCS5Padding",
		   	   "evvadex.tools.AESObfuscator-1|",
		   	   "AES",
		};
		
		// Each entry holds the encoded string bytes followed by its 4-byte key
		private static final byte [][] ENCRYPTED_STRINGS  =  new byte [][] { 
			 new byte []  { -56, 109, -17, -92, -11, 41, -59, -76, -20, -127, -60, -57, -81, -119, 6, -79, -9, 75, -3, -76, -73, 110, 7, -61, 9, -112, 18, -57, -65, 114, 30, -35, 10, -98, 13, 19, 22, -94, 19, -31, 20, -92, 38, 27, 26, -91, -19, -21, 27, -94, 32, 35, 27, -78, 31, -34, 26, -74, -6, -126, 25, -98, -49},
			 new byte []  { -37, 24, -55, -47, -50, 34, -28, -30, -31, 41, -89, -39, -30, 43, -22, -42, -17, -69, 122, -78, -88},
			 new byte []  { -7, -124, -20, -36, -31, -87, -29, -119, 2, -93, -12, -85, -54, -88, -23},
			 new byte []  { -80, 1, 72, -71, -78, 4, 83, -15, -84, 3, 87, -63, -78, 12, 103, -2, -55, 15, 96, 3, -71, 21, 99, -51, -43, -4, 100, 17, -54, -52, -112, 40, -101},
			 new byte []  { 89, 15, 23, -41, 81, 69, 15, -46, 97, 30, 65, -38, 101, 30, 26, -43, 105, 23, 78, 43, 96, 100, -85},
			 new byte []  { -113, 28, -56, -19, -97, 46, -54, -8, -102, 40, -36, 4, -106, 28, -16, 8, -95, 36, -39, -7, -79, 48, -36, -26, -3, 119, -75, -111},
			 new byte []  { 111, 22, 29, -34, 127, 44, 31, -49, 114, 21, 30, 3, -128, 27, 18, -34, 83, 29, 121, 106, -94},
			 new byte []  { 6, -78, -72, 31, 22, -120, -81, 10, 23, -103, -85, 35, 17, -62, -81, 32, 58, 118, -35, -59, 99},
			 new byte []  { 119, -19, 95, -66, 103, -33, 101, -81, 122, -2, 96, -115, 119, 1, 81, -58, 107, 5, -122, 44, -62},
			 new byte []  { -33, -46, -119, -113, -7, -103, -37, -93, 1, -43, -33, -100, 6, -83, -106, -84, -7, -28, -102, -19, 14, -19, -84, -91, -58, -32, -74, -88, -54, -4, -91, -68, -50, -13, -66, -79, -46, -7, -60, -62, 17, -5, -78, -56, 22, -51, -81, -58, -34, -4, -70, -48, -30, 1, -45, -56, 55, -39, -50, -44, 29, 24, 19, -42, 64, -31, -54, -38, 37, 32, 27, -46, 49, 23, -51, -24, 76, -19, -32, -37, 80, 34, -39, 45, 58, 52, -34, 49, 59, 54, -14, -24, 90, 56, -17, 55, -115, -65, -12, -7},
			 new byte []  { 96, 1, -18, -103, 62, -1, -14, -39, 93, 1, 2, -90, -119, -16, 25, -106, -123, -15},
			 new byte []  { -63, -36, -67, 36, -51, -43, -7, 108, -117, -46, -72, 54, -20, -26, -81, -124, -19, -104, -53, 57, -31, -20, -60, -119, -83, -69, -56, 75},
			 new byte []  { -10, 52, 40, -104, -30, 39, 59, -108, -26, 55, 70, -28, -28, 49, 74, -17, -47, 116, 73, -85, -17, 66, 71, -77, -39, 124, 60, -77, -79, 33, 90, -68, -25, 79, 95, -64, -71, 53, 91, -78, 8, 81, 76, 4, -12, 85, 86, -66, 2, 98, -82, 12, 25, 100, 103, -47, 0, 97, -80, -41, 25, 101, 117, -45, -43, 110, 115, -48, 8, 115, 110, -37, -35, 123, 123, -40, 13, 121, -118, -17, 24, -76, -121, -22, 37, -72, 120, -30, 38, -68, -113, -5, 50, -119, -102, 54, -76, 66, 85, -8},
			 new byte []  { 87, -46, 68, 73, 19, -88, 40, 49},
			 new byte []  { -112, -96, 99, -55, -87, -35, -5, 20, -73},
			 new byte []  { 18, -81, -55, 103, 56, -67, -57, 46, 71, -74, -53, 113, 67, -14, -49, -124, 64, -67, -22, 60, -110, -86, -31, -115, 71, -57, -30, -122, 65, 2, -27, -119, 80, -40, -13, -102, 78, -57, -24, 78, 86, -49, -15, -103, 105, -47, -17, 88, 93, -60, -91, 6},
			 new byte []  { -85, 55, -61, -49, -92, 63, -47, -55, -118, 119, -33, -46, -109, 47, -43, -98, -111, 65, -22, -29, -101, 57, -31, -40, -95, -121, -22, -29, -87, 70, -20, -3, -85, -123, -90, 34, -88, 78, -23, 5, -77, -105, 2, 8, -61, -101, -5, -16, -69, -97, 1, -11, -46, 94, -70, 18, -65, 90, 1, -54, -67, 125, -62, 28, -53, -128, 26, 19, -30, 127, -54, 38, -48, 108, 24, 23, 28, 122, 28, 26, 32, -128, 30, 31, -31, 124, -38, 39, -31, -122, 37, 28, 30, -17, 77, -93, -82},
			 new byte []  { 97, 101, -90, 30, 18, 53, 55, -27, 55},
			 new byte []  { -78, -103, 2, 35, -83, -121, -7, 35, -78, -98, 6, 18, -78, -11, -98, -114, -76, -82, 1, 29, -71, -100, -82, 35, -68, -80, -78, 38, -65, -31, -43, -70, 72},
			 new byte []  { -51, -4, -17, 117, -45, 3, 3, 121, -26, -2, 7, 25, -59, -3, -19, 74, -6, -24, -28, 77, -115, -65, -65, 94},
			 new byte []  { -44, -104, -41, 5, -59, -94, -42, 30, -38, -87, -103, 28, -22, -93, -37, 39, -83, -51, -8, 75, 18, -82, -35, 41, -38, -77, -36, 44, -6, -90, -84, 117, -17, -78, -6, -96, 100},
			 new byte []  { -128, -112, -120, 62, -53, -42, 127},
			 new byte []  { -92, 91, 92, -16, -120, 92, 99, -64, -108, 76, 79, -4, -100, 103, 83, 1, -102, 104, 87, 5, -102, 111, 51, -86, -77, 117, 112, 21, -74, 112, 47, 15, -84, -128, 103, -38, -23, 63, -22, 55, 48, -104},
			 new byte []  { -74, 28, -91, 101, 9, -49, -78, 44, 27, -27, -78, 124, 88, -94, -17, 101, -70, -50, 4}
		};	

	 /**
	  * Shared scratch buffers: 4 bytes for a key, and 128 bytes that cap how much text one entry
	  * can hold, key included when encoding.
	  */
	 private static byte[] tmpkey = new byte [4];
	 private static byte[] tmpdata = new byte [128];
	 
	 /**
	  * Serialises getString calls, since all of them decode into the same static buffers.
	  */
	 private static Lock mStrLock = new ReentrantLock();
	
	/**
	 * Logs, one line per string, the source text of a byte table in the layout getString expects,
	 * with the last row left without a trailing comma so the output compiles as it stands.
	 */
	public static void encodeAll() {
		Hub.Log("private static final byte [][] ENCRYPTED_STRINGS = new byte [][] { ");

		for (int j = 0; j < STRINGS_TO_ENCRYPT.length; j++) {
			// getBytes uses the platform default charset, and each string must take at most 124
			// bytes so that text and key fit in tmpdata.
			byte [] str_bytes = STRINGS_TO_ENCRYPT [j].getBytes();
			System.arraycopy(str_bytes, 0, tmpdata, 0, str_bytes.length);
			// A new key per string, so equal strings still get different encoded bytes.
			Utils.genNewKey(tmpkey);
			Utils.encodeByteArray(tmpdata, tmpkey, str_bytes.length); 
			// The key goes straight after the encoded text, which is why getString takes the last
			// four bytes of an entry as the key.
			System.arraycopy(tmpkey, 0, tmpdata, str_bytes.length, 4);
			String v = "";
			// Only the first length+4 bytes are printed, since tmpdata may still hold bytes left
			// from a longer earlier string.
			for (int i = 0; i < str_bytes.length + 4; i++) {
				if (i < str_bytes.length + 4 - 1) {
					v = v + tmpdata [i] + ", "; 
				} else {
					v = v + tmpdata [i]; 
				}
			}
			if (j < STRINGS_TO_ENCRYPT.length - 1) {
				Hub.Log("new byte[]  { " + v + "},");
			} else {
				Hub.Log("new byte[]  { " + v + "}");
			}
		}
		Hub.Log("};");
	}
	
	/**
	 * Returns the decoded text for id, or an empty string when id is out of range or decoding
	 * throws.
	 */
	public static String getString(int id) {
		String v = "";
		// Checked before taking the lock, so a bad id never touches the shared buffers.
		if (id < 0 || id >= STR_CNT) return v;
		mStrLock.lock();
		try {
			// A 21-byte entry, for example, gives a key from indices 17 to 20 and 17 bytes of
			// data.
			System.arraycopy(ENCRYPTED_STRINGS[id], ENCRYPTED_STRINGS[id].length - 4, tmpkey, 0, 4);
			System.arraycopy(ENCRYPTED_STRINGS[id], 0, tmpdata, 0, ENCRYPTED_STRINGS[id].length - 4);
			int len = ENCRYPTED_STRINGS[id].length - 4;
			Utils.decodeByteArray(tmpdata, tmpkey, len);
			// Only len bytes are read, so bytes left in tmpdata from longer entries do not end up
			// in the result.
			v = new String(tmpdata, 0, len);
		} catch (Exception e) {
			
		} finally {
			// Released in finally so that an exception while decoding cannot leave later callers
			// blocked.
			mStrLock.unlock();
		}
		return v;
	}
	
	
	
	
}
