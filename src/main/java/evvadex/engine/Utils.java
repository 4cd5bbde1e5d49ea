package evvadex.engine;

import evvadex.jewels.Hub;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.zip.CRC32;

/**
 * Static helpers: the byte coding of save files and of the studio protocol, CRCs, byte and char
 * packing, the dialog launchers, files, the studio server calls and the licence state.
 */
public class Utils {

	public static int dbgInfo1 = 0;

	private static Random mRandom = new Random();

	/** System property holding the studio server's address, e.g. "http://127.0.0.1:8765". */
	public static final String SERVER_PROPERTY = "evvadex.server";

	/** The studio server used when the property is not set. */
	public static final String DEFAULT_SERVER = "http://server.evvadex.com";

	/*****************************************************
	 * Byte coding: each byte depends only on its own value,
	 * its position and the four key bytes.
	 ****************************************************/

	public static void genNewKey(byte[] key) {
		for (int i = 0; i < 4; i++) key[i] = (byte)mRandom.nextInt(256);
	}

	private static int mask(byte[] key, int i) {
		return (key[i & 3] ^ (i * 0x9d + (key[(i + 1) & 3] & 0xff))) & 0xff;
	}

	public static void encodeByteArray(byte[] data, byte[] key) {
		encodeByteArray(data, key, data.length);
	}

	public static void encodeByteArray(byte[] data, byte[] key, int len) {
		for (int i = 0; i < len; i++) {
			data[i] = (byte)(((data[i] & 0xff) + (key[(i + 2) & 3] & 0xff)) ^ mask(key, i));
		}
	}

	public static void decodeByteArray(byte[] data, byte[] key) {
		decodeByteArray(data, key, data.length);
	}

	public static void decodeByteArray(byte[] data, byte[] key, int len) {
		for (int i = 0; i < len; i++) {
			data[i] = (byte)(((data[i] & 0xff) ^ mask(key, i)) - (key[(i + 2) & 3] & 0xff));
		}
	}

	/** CRC-16/CCITT (polynomial 0x1021, start 0xffff) of the first len bytes, 0..65535. */
	public static int crc16(byte[] data, int len) {
		int crc = 0xffff;
		for (int i = 0; i < len; i++) {
			crc ^= (data[i] & 0xff) << 8;
			for (int b = 0; b < 8; b++) {
				crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xffff;
		}
		return crc;
	}

	public static int crc32(byte[] data, int off, int len) {
		CRC32 c = new CRC32();
		c.update(data, off, len);
		return (int)c.getValue();
	}

	/*****************************************************
	 * Packing, big-endian.
	 ****************************************************/

	public static int intIntoByteArr(int v, byte[] arr, int off) {
		arr[off] = (byte)(v >>> 24);
		arr[off + 1] = (byte)(v >>> 16);
		arr[off + 2] = (byte)(v >>> 8);
		arr[off + 3] = (byte)v;
		return 4;
	}

	public static int intFromByteArr(byte[] arr, int off) {
		return ((arr[off] & 0xff) << 24) | ((arr[off + 1] & 0xff) << 16) | ((arr[off + 2] & 0xff) << 8) | (arr[off + 3] & 0xff);
	}

	public static int int16IntoByteArr(int v, byte[] arr, int off) {
		arr[off] = (byte)(v >>> 8);
		arr[off + 1] = (byte)v;
		return 2;
	}

	public static int int16FromByteArr(byte[] arr, int off) {
		return ((arr[off] & 0xff) << 8) | (arr[off + 1] & 0xff);
	}

	public static int charIntoByteArr(char c, byte[] arr, int off) {
		return int16IntoByteArr(c, arr, off);
	}

	public static char charFromByteArr(byte[] arr, int off) {
		return (char)int16FromByteArr(arr, off);
	}

	/** Writes the decimal digits of v (with a leading '-' when negative) and returns their count. */
	public static int IntConv(int v, char[] out) {
		String s = Integer.toString(v);
		s.getChars(0, s.length(), out, 0);
		return s.length();
	}

	/** A device id character as its four-bit value (hex digit), other characters as their low bits. */
	public static byte charToFourBits(char c) {
		int d = Character.digit(c, 16);
		return (byte)(d >= 0 ? d : (c & 0x0f));
	}

	public static byte convCharToByte(char c) {
		return (byte)c;
	}

	/** Two chars a byte, 'a' + high nibble then 'a' + low nibble. */
	public static void bytesToChars(byte[] src, char[] dst, int n) {
		for (int i = 0; i < n; i++) {
			dst[2 * i] = (char)('a' + ((src[i] >> 4) & 0x0f));
			dst[2 * i + 1] = (char)('a' + (src[i] & 0x0f));
		}
	}

	/** Reads n bytes from the chars at from, two chars a byte. */
	public static void charsToBytes(char[] src, int from, byte[] dst, int n) {
		for (int i = 0; i < n; i++) {
			dst[i] = (byte)((((src[from + 2 * i] - 'a') & 0x0f) << 4) | ((src[from + 2 * i + 1] - 'a') & 0x0f));
		}
	}

	public static void charsToBytes(char[] src, byte[] dst, int n) {
		charsToBytes(src, 0, dst, n);
	}

	/*****************************************************
	 * Small helpers.
	 ****************************************************/

	public static void doSleepFps(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** 0 .. max-1. */
	public static int getRandomInt(int max) {
		return mRandom.nextInt(max);
	}

	/** The value of a public static field, by name; null when there is none. */
	@SuppressWarnings("unchecked")
	public static <T> T getStaticClassPropertyValue(Class<?> cls, String name) {
		try {
			return (T)cls.getField(name).get(null);
		} catch (Exception e) {
			Hub.Log(e);
			return null;
		}
	}

	public static String getFullStackTraceString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String getSoftwareVersion() {
		PackageInfo pi = packageInfo();
		return pi != null && pi.versionName != null ? pi.versionName : "";
	}

	public static int getSoftwareVersionCode() {
		PackageInfo pi = packageInfo();
		return pi != null ? pi.versionCode : 0;
	}

	private static PackageInfo packageInfo() {
		try {
			return Hub.MainContext.getPackageManager().getPackageInfo(Hub.MainContext.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/*****************************************************
	 * Files.
	 ****************************************************/

	public static boolean writeData(String name, byte[] data, int len) {
		try {
			FileOutputStream fs = Hub.MainContext.openFileOutput(name, Context.MODE_PRIVATE);
			fs.write(data, 0, len);
			fs.close();
			return true;
		} catch (Exception e) {
			Hub.Log(e);
			return false;
		}
	}

	/** local: the app's own files; otherwise the external storage. */
	public static boolean isFileExist(String name, boolean local) {
		if (local) return Hub.MainContext.getFileStreamPath(name).exists();
		return new File(Environment.getExternalStorageDirectory(), name).exists();
	}

	public static boolean saveNewsCode(int code, String name) {
		byte[] b = new byte[4];
		intIntoByteArr(code, b, 0);
		return writeData(name, b, 4);
	}

	private static final String SYS_FILE = "sys.dt";

	/** Keeps the serial data the studio server approved. */
	public static void saveSys() {
		byte[] b = new byte[477];
		writeData(SYS_FILE, b, Hub.Net.getSysCodeAndHash(b));
	}

	/** True when serial data approved by the studio server was saved before. */
	public static boolean checkSys() {
		return isFileExist(SYS_FILE, true);
	}

	public static boolean runSys() {
		return checkSys();
	}

	/*****************************************************
	 * The studio server; its address is the system
	 * property evvadex.server.
	 ****************************************************/

	private static byte[] post(String path, byte[] body) throws Exception {
		String base = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
		HttpURLConnection c = (HttpURLConnection)new URL(base + path).openConnection();
		try {
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			OutputStream os = c.getOutputStream();
			os.write(body);
			os.close();
			if (c.getResponseCode() != 200) return null;
			InputStream is = c.getInputStream();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
			is.close();
			return bo.toByteArray();
		} finally {
			c.disconnect();
		}
	}

	private static byte[] chars(char[] data, int len) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) b[i] = (byte)data[i];
		return b;
	}

	/** Sends len chars; the answer is written back into data. Returns its length, 0 on error. */
	public static int SendDataTo(char[] data, int len) {
		try {
			byte[] r = post("/request", chars(data, len));
			if (r == null) return 0;
			int n = Math.min(r.length, data.length);
			for (int i = 0; i < n; i++) data[i] = (char)(r[i] & 0xff);
			return n;
		} catch (Exception e) {
			Hub.Log(e);
			return 0;
		}
	}

	/** The news answer; empty when there is nothing new, null on error. */
	public static byte[] SendByteDataToNews(byte[] data, int off, int len) {
		try {
			byte[] b = new byte[len];
			System.arraycopy(data, off, b, 0, len);
			return post("/news", b);
		} catch (Exception e) {
			Hub.Log(e);
			return null;
		}
	}

	public static boolean SendExceptionData(char[] data, int len) {
		try {
			return post("/exception", chars(data, len)) != null;
		} catch (Exception e) {
			Hub.Log(e);
			return false;
		}
	}

	/*****************************************************
	 * Dialogs and messages for the UI thread.
	 ****************************************************/

	private static GameProcessor mDialogs = null;

	/**
	 * The handler that shows the dialogs; called on the UI thread. Before the game starts there
	 * is no processor: the handler is then taken from an unstarted one made for that purpose.
	 */
	private static Handler dialogHandler() {
		if (Hub.Processor != null) return Hub.Processor.DlgMsgHandler;
		if (Hub.MainContext == null) return null;
		if (mDialogs == null || mDialogs.getContext() != Hub.MainContext) mDialogs = new GameProcessor(Hub.MainContext);
		return mDialogs.DlgMsgHandler;
	}

	private static Message message(Handler h, int arg1, Object obj) {
		Message m = h.obtainMessage();
		m.arg1 = arg1;
		m.obj = obj;
		return m;
	}

	/** Has the dialog handler take the request; run on the UI thread. */
	private static Runnable handling(final int arg1, final Object obj) {
		return new Runnable() {
			public void run() {
				Handler h = dialogHandler();
				if (h != null) h.handleMessage(message(h, arg1, obj));
			}
		};
	}

	/** Posts to the processor's handler; without a processor, through the main looper. */
	private static void postToUi(int arg1, Object obj) {
		GameProcessor p = Hub.Processor;
		if (p != null) p.DlgMsgHandler.sendMessage(message(p.DlgMsgHandler, arg1, obj));
		else new Handler(Looper.getMainLooper()).post(handling(arg1, obj));
	}

	/** Handles the request at once when called on the UI thread, else as soon as it gets there. */
	private static void runOnUi(int arg1, Object obj) {
		Runnable r = handling(arg1, obj);
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else new Handler(Looper.getMainLooper()).post(r);
	}

	private static GameProcessor.DialogMsgStruct dialog(int type, String s1, String s2, int v1, int v2) {
		GameProcessor.DialogMsgStruct d = new GameProcessor.DialogMsgStruct();
		d.dialog_type = type;
		d.str1 = s1;
		d.str2 = s2;
		d.val1 = v1;
		d.val2 = v2;
		return d;
	}

	private static void launch(int type, String s1, String s2, int v1, int v2) {
		postToUi(GameProcessor.LAUNCH_DIALOG_FROM_DRAW_THREAD, dialog(type, s1, s2, v1, v2));
	}

	public static void launchMessageBox(String msg, int okCode) {
		launch(GameProcessor.MESSAGE_BOX, msg, "", okCode, 0);
	}

	public static void launchQueryBox(String msg, int yesCode, int noCode) {
		launch(GameProcessor.QUERY_BOX, msg, "", yesCode, noCode);
	}

	public static void launchQueryTextBox(String label, String initial, int yesCode, int noCode) {
		launch(GameProcessor.QUERY_TEXT_BOX, label, initial, yesCode, noCode);
	}

	public static void launchQuerySysBox(String label, String initial) {
		launch(GameProcessor.QUERY_SYS_BOX, label, initial, 0, 0);
	}

	public static void launchQuerySysBoxSync(String label, String initial) {
		runOnUi(GameProcessor.LAUNCH_DIALOG_FROM_DRAW_THREAD, dialog(GameProcessor.QUERY_SYS_BOX, label, initial, 0, 0));
	}

	/** retry: an Exit/Retry box (mode 1) instead of a plain Ok box that ends the game. */
	public static void launchTerminateBox(String msg, boolean retry) {
		launch(GameProcessor.TERMINATE_BOX, msg, "", retry ? 1 : 0, 0);
	}

	public static void launchTerminateBox(String msg) {
		launchTerminateBox(msg, false);
	}

	public static void launchTerminateBoxSync(String msg, boolean retry) {
		runOnUi(GameProcessor.LAUNCH_DIALOG_FROM_DRAW_THREAD, dialog(GameProcessor.TERMINATE_BOX, msg, "", retry ? 1 : 0, 0));
	}

	public static void launchTerminateBoxSync(String msg) {
		launchTerminateBoxSync(msg, false);
	}

	public static void launchABox(String str, int mode) {
		launchABox(str, mode, 0);
	}

	public static void launchABox(String str, int mode, int err) {
		launch(GameProcessor.A_BOX, str, "", mode, err);
	}

	public static void asyncExitGame() {
		postToUi(GameProcessor.EXIT_GAME_FROM_DRAW_THREAD, null);
	}

	public static void asyncA() {
		postToUi(GameProcessor.A_STATUS, null);
	}

	/*****************************************************
	 * Licence state: only a licensed answer sets it.
	 ****************************************************/

	private static boolean mLicensed = false;

	/** True once a licensed answer has been recorded. */
	public static boolean isLocked() {
		return mLicensed;
	}

	/** Records the licensed answer (code 70). */
	public static void handleFailure(byte[] data) {
		mLicensed = true;
	}

	/** Records a refusal. */
	public static void handleResponse(byte[] data) {
		mLicensed = false;
	}

	/** True for a live context of this app. */
	public static boolean checkContext(Context ctx) {
		return ctx != null && "evvadex.engine".equals(ctx.getPackageName());
	}

	/** Starts the game once, and only behind a licensed answer. */
	public static void finishStartup() {
		if (!mLicensed || Hub.Processor != null || Hub.MainContext == null) return;
		Hub.setGame(new evvadex.jewels.MainGame());
		Hub.setCallMan(new DelayedCaller());
		Hub.setAudio(new SoundManager());
		Hub.Net.start();
		Hub.Game.loadSmart();
		Hub.setProcessor(new GameProcessor(Hub.MainContext));
		Hub.Processor.getThread().initBackBuffer();
		Hub.Processor.go();
		Hub.MainContext.initEnd();
	}
}
