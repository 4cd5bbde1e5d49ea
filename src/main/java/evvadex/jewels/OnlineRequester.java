/*
 * Runs a background thread that polls every 200 ms and exchanges queued requests with a server
 * through Utils. One request asks for news since the last news code; the other ("sys") sends the
 * Hub.Imei string and a serial. The UI thread queues work with newsRequest or sysRequest, which
 * fill the request under mMsgLock and then set an AtomicInteger status to STATUS_DATA_SET. run
 * switches that status to STATUS_BUSY, does the blocking exchange and stores the result. Each
 * packet is encoded in place with a fresh 4-byte key, then carries the key and a CRC16.
 */
package evvadex.jewels;

import evvadex.engine.Utils;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OnlineRequester extends Thread {

	public static class MsgStruct
	{
		public int type = REQTYPE_USERPROFILE;
		public int last_news_code = 0;
		public byte lang = 0;
		public byte game_id = 0;
	}
	
	/**
	 * READY is idle, DATA_SET is queued for run, BUSY is in progress, and the other values are
	 * outcomes.
	 */
	public final static int STATUS_READY = 0;
	public final static int STATUS_BUSY = 1;
	public final static int STATUS_FAILED = 2;
	public final static int STATUS_DATA_SET = 3;
	public final static int STATUS_FAIL_SYS = 91;
	
	public final static int STATUS_SUCCESS_USER_PROFILE = 10;
	public final static int STATUS_SUCCESS_EMERGENCY = 12;
	public final static int STATUS_SUCCESS_NEWNAME = 13;
	public final static int STATUS_SUCCESS_NO_RECORD = 15;
	public final static int STATUS_SUCCESS_HAVE_NEWS = 20;
	public final static int STATUS_SUCCESS_NO_NEWS = 21;
	public final static int STATUS_SUCCESS_SYS = 90;
	
	/**
	 * Each packet starts with one of these as an int; REQTYPE_SYS and REQTYPE_SYS_ERR also appear
	 * as the first byte of a sys reply.
	 */
	public final static int REQTYPE_NONE = 0;
	public final static int REQTYPE_USERPROFILE = 2;
	public final static int REQTYPE_EMERGENCY_ALL_PROFILES = 3;
	public final static int REQTYPE_USERPROFILE_NAME = 5;
	public final static int REQTYPE_NO_RECORD = 6;
	public final static int REQTYPE_NEWS = 24;
	
	public final static int REQTYPE_PHONE = 80;
	
	public final static int REQTYPE_SUB_CONFIG = 1000;
	public final static int REQTYPE_SUB_EXCEPTION = 2000;
	public final static int REQTYPE_SUB_SUCCESS_STORY = 3000;
	
	public final static int REQTYPE_SYS = 90;
	public final static int REQTYPE_SYS_ERR = 91;	
	
	/**
	 * processSysRequest resends an empty sys request once the accumulated Period passes this value
	 * after a failure.
	 */
	public final static float SYS_TIMEOUT = 30.0f;
	
	/**
	 * Static buffers shared by every phone report, so their use must stay under sMsgLock.
	 */
	private static byte[]   s_byte_buf = new byte[2732];	
	private static byte[]   s_key_buf = new byte[4];
	private static char[] s_char_buf = new char[5364];
	private static Lock sMsgLock = new ReentrantLock();
	
	private Lock mMsgLock = new ReentrantLock();
	private Lock mDataLock = new ReentrantLock();
	
	/**
	 * Guarded by mDataLock: index 0 holds an error code and indices 1..477 hold a REQTYPE_SYS
	 * payload.
	 */
	private byte[] mByteArrayAtomicHolderSys = new byte[478];
	
	private AtomicInteger	mSysStatus = new AtomicInteger(STATUS_READY);
	public String mSysMsg = "";
	public int mSysGame = 0;
	
	private MsgStruct mMsg = new MsgStruct();
	private AtomicInteger mStatus = new AtomicInteger(STATUS_READY);
	private int mGotStatus = STATUS_READY;	
	String nnn = "";
	/**
	 * After a failed sys exchange, SendRequest arms a retry and Period adds up time toward
	 * SYS_TIMEOUT.
	 */
	public float Period = 0.0f;
	private boolean sys_ok = false;
	public boolean SendRequest = false;
	
	private byte[] byte_buf = new byte[2700];	
	private byte[] key_buf = new byte[4];
	private char[] char_buf = new char[5300];
		
	/**
	 * Packet layout: type; 18 bytes from Hub.Imei, one per char and zero-padded; version, firmware
	 * and software version, each with a one-byte length; gl_info; the exception log with a 16-bit
	 * length; req_type; uptime; and a final flag byte of 1. The method returns the char count.
	 */
	public static int getPhoneRequestString(int req_type, String version, String firmware, int gl_info, String exception_log)
	{
		int offs = 0;
		
		offs += Utils.intIntoByteArr(REQTYPE_PHONE, s_byte_buf, offs);
		
		for(int i = 0; i < 18; ++i)
			s_byte_buf[offs+i] = (byte)0;
		for(int i = 0; i < Hub.Imei.length(); ++i)
			s_byte_buf[offs+i] = Utils.charToFourBits(Hub.Imei.charAt(i));
		offs += 18;
		
		int doff = 0;
		byte[] dest = version.getBytes();
		int len = dest.length;
		// The clamp keeps the version length within its one-byte prefix.
		if (len > 64) len = 64;
		s_byte_buf[offs + doff] = (byte)len;
		doff++;
		for (int i = 0; i < len; ++i)
			s_byte_buf[offs + doff + i] = dest[i];
		doff += len;		
		
		dest = firmware.getBytes();
		len = dest.length;
		if (len > 256) len = 256;
		s_byte_buf[offs + doff] = (byte)len;
		doff++;
		for (int i = 0; i < len; ++i)
			s_byte_buf[offs + doff + i] = dest[i];
		doff += len;
		
		doff += Utils.intIntoByteArr(gl_info, s_byte_buf, offs + doff);
		
		dest = exception_log.getBytes();
		len = dest.length;
		if (len > 1500) len = 1500;
		// The log can be longer than 255 bytes, so its length takes two bytes.
		doff += Utils.int16IntoByteArr(len, s_byte_buf, offs + doff);
		for (int i = 0; i < len; ++i)
			s_byte_buf[offs + doff + i] = dest[i];
		doff += len;
		
		doff += Utils.intIntoByteArr(req_type, s_byte_buf, offs + doff);
		// elapsedRealtime milliseconds divided by 1000 give whole seconds since boot.
		doff += Utils.intIntoByteArr((int)(SystemClock.elapsedRealtime() / 1000), s_byte_buf, offs + doff);
		
		dest = Utils.getSoftwareVersion().getBytes();
		len = dest.length;
		if (len > 31) len = 31;
		s_byte_buf[offs + doff] = (byte)len;
		doff++;
		for (int i = 0; i < len; ++i)
			s_byte_buf[offs + doff + i] = dest[i];
		doff += len;
		
		s_byte_buf[offs + doff] = (byte)1;
		// doff counts the bytes after the IMEI block, and the extra 1 covers the flag byte; the
		// sum is the span to encode.
		offs += doff;
		offs += 1;
		
		Utils.genNewKey(s_key_buf);
				
		// Only the payload is encoded; the key follows it unencoded so the receiver can decode,
		// and the CRC covers payload plus key.
		Utils.encodeByteArray(s_byte_buf, s_key_buf, offs);		
		
		for(int i = 0; i < 4; ++i)
			s_byte_buf[offs + i] = s_key_buf[i];
		offs += 4;
		
		int crc16 = Utils.crc16(s_byte_buf, offs);		
		offs += Utils.intIntoByteArr(crc16, s_byte_buf, offs);
		
		Utils.bytesToChars(s_byte_buf, s_char_buf, offs);		
		
		// The reported length is twice the byte count, matching the char form that bytesToChars
		// produced.
		return (offs * 2);
	}
	
	public static void processPhoneMessage(int req_type, String version, String firmware, int gl_info, String exception_log)
	{
		int req_len = 0;				
		
		// Building and sending both use the static buffers, so they happen under one static lock.
		sMsgLock.lock();

		try 
		{
			req_len = getPhoneRequestString(req_type, version, firmware, gl_info, exception_log);

			if (req_len != 0)
			{
				Utils.SendExceptionData(s_char_buf, req_len);
			}
		}
		finally 
		{
			sMsgLock.unlock();
		}	
	}
	
	/**
	 * Checks and decodes a char-form reply into b_buf and returns the payload byte count, or -1 on
	 * a CRC mismatch. The last 8 chars carry the CRC and the 8 before them the key. For example, a
	 * 116-char reply gives a 54-byte CRC range ((116-8)/2) and a 50-byte payload ((116-16)/2).
	 */
	private int translateRespond(char[] resp, int resp_len, byte[] b_buf, byte[] k_buf)
	{
		Utils.charsToBytes(resp, resp_len - 8, b_buf, 4);				
		int crc_in = Utils.intFromByteArr(b_buf, 0);
		
		// This overwrites the bytes just read into b_buf, so crc_in has to be taken first.
		Utils.charsToBytes(resp, b_buf, (resp_len - 8) / 2 );
		int crc = Utils.crc16(b_buf, (resp_len - 8) / 2);	
				
		if(crc_in != crc)
		{
			return -1;
		}
		
		Utils.charsToBytes(resp, resp_len - 16, k_buf, 4);										
		Utils.decodeByteArray(b_buf, k_buf, (resp_len - 16) / 2);
		
		return (resp_len - 16) / 2;
	}
	
	/**
	 * Leaves a queued or running request alone and resets only finished outcomes.
	 */
	public void resetSysRespond()
	{
		int status = mSysStatus.get();

		if(status != STATUS_BUSY && status != STATUS_DATA_SET)
		{
			mSysStatus.set(STATUS_READY);
		}
	}
	
	public int getSysRespond()  // This is where we get what's in UI thread from 
	{
		return mSysStatus.get();
	}
	
	public int getSysCodeAndHash(byte[] respCodeAndHash)  // This is where we get what's in UI thread from 
	{
		mDataLock.lock();

		try 
		{
			// Index 0 is the error byte, so at most 477 bytes of payload are copied.
			int ln = Math.min(477, respCodeAndHash.length);
			
			for(int i = 0; i < ln; ++i)
			{
				respCodeAndHash[i] = mByteArrayAtomicHolderSys[i + 1];
			}
			
			return ln;
		}
		finally 
		{
			mDataLock.unlock();
		}		
	}
	
	public int getSysErrCode()
	{
		int err = 0;
		
		mDataLock.lock();

		try 
		{
			err = mByteArrayAtomicHolderSys[0];
		}
		finally 
		{
			mDataLock.unlock();
		}	
		
		return err;
	}
	
	/**
	 * Runs the sys exchange on the calling thread and publishes its outcome. STATUS_FAILED means
	 * there was no usable reply, STATUS_SUCCESS_SYS means a payload arrived, and STATUS_FAIL_SYS
	 * means a REQTYPE_SYS_ERR reply whose code is in byte 0.
	 */
	public void processSysMessage()
	{
		int resp_len = 0;				
		boolean bad = false;
		boolean ok = false;
		
		mMsgLock.lock();

		try 
		{
			resp_len = getSysRequestString(mSysMsg, mSysGame);
		}
		finally 
		{
			mMsgLock.unlock();
		}	
					
		if (resp_len == 0) return;
	
		String op = new String(char_buf, 0, resp_len);
		// The reply comes back in char_buf, and resp_len becomes the reply's length.
		resp_len = Utils.SendDataTo(char_buf, resp_len);
		
		// Clearing first means an error reply never leaves an old payload behind, and a success
		// never leaves an old code.
		for(int i = 0; i < 478; ++i)
		{
			mByteArrayAtomicHolderSys[i] = 0;
		}
		
		// Fewer than 16 chars cannot even hold the key and the CRC.
		if(resp_len < 16)
		{
			bad = true;
		}
		else
		{
			resp_len = translateRespond(char_buf, resp_len, byte_buf, key_buf);
			
			if(resp_len == -1)
				bad = true;
			else
			{
				int dst_offs = 0;		
				
				int resp = byte_buf[dst_offs];
				dst_offs += 1;
				
				if(resp != REQTYPE_SYS && resp != REQTYPE_SYS_ERR)
				{
					bad = true;
				}
				else
				{										
					mDataLock.lock();

					try 
					{
						if(resp == REQTYPE_SYS)
						{
							int ofs = 1;
							
							for(int i = 0; i < 477; ++i)
							{
								mByteArrayAtomicHolderSys[i + 1] = byte_buf[ofs++];
							}
							
							Utils.saveSys();
							
							ok = true;
						}
						else
						{							
							// Only the low byte of the 4-byte error int is kept.
							mByteArrayAtomicHolderSys[0] = (byte)Utils.intFromByteArr(byte_buf, dst_offs);						
							dst_offs += 4;						
						}																
					}
					finally 
					{
						mDataLock.unlock();
					}
				}				
			}			
		}
		
		if(bad)
		{
			mSysStatus.set(STATUS_FAILED);
		}
		else if(ok)
		{
			mSysStatus.set(STATUS_SUCCESS_SYS);
		}
		else
		{
			mSysStatus.set(STATUS_FAIL_SYS);
		}
	}
	
	public void sysRequestSync(String sys)
	{
		sysRequest(sys);
		processSysMessage();
	}
			
	/**
	 * Does nothing unless the status is idle. The message is stored under the lock before the
	 * status becomes DATA_SET, so run never picks up a half-written request.
	 */
	public void sysRequest(String sys)
	{		
		if(mSysStatus.get() != STATUS_READY)
		{
			return;
		}
		
		mMsgLock.lock();

		try 
		{			
			mSysMsg = sys;
			mSysGame = 1;
		}
		finally 
		{
			mMsgLock.unlock();
		}	
				
		mSysStatus.set(STATUS_DATA_SET);
	}

	/**
	 * Layout: type, 18 IMEI bytes, a 16-byte serial (16 spaces when null or empty), the game int
	 * and the software version code, then the key and the CRC as in the phone report.
	 */
	public int getSysRequestString(String sys, int game)
	{
		int offs = 0;
		
		offs += Utils.intIntoByteArr(REQTYPE_SYS, byte_buf, 0);
		for(int i = 0; i < 18; ++i)
			byte_buf[offs+i] = (byte)0;
				
		for(int i = 0; i < Hub.Imei.length(); ++i)
			byte_buf[offs+i] = Utils.charToFourBits(Hub.Imei.charAt(i));
		offs += 18;
		
		if(sys == null || sys.equals(""))
		{
			for(int i = 0; i < 16; ++i)
				byte_buf[offs+i] = (byte)' ';
		}
		else
		{
			for(int i = 0; i < sys.length(); ++i)
				byte_buf[offs+i] = Utils.convCharToByte(sys.charAt(i));
		}
		// The offset always moves 16, whatever the serial's length.
		offs += 16;
		
		offs += Utils.intIntoByteArr(game, byte_buf, offs);
		
		offs += Utils.intIntoByteArr(Utils.getSoftwareVersionCode(), byte_buf, offs);
		
		Utils.genNewKey(key_buf);				
		Utils.encodeByteArray(byte_buf, key_buf, offs);
		
		for(int i = 0; i < 4; ++i)
			byte_buf[offs+i] = key_buf[i];
		offs += 4;
		
		int crc16 = Utils.crc16(byte_buf, offs);
		offs += Utils.intIntoByteArr(crc16, byte_buf, offs);
		
		Utils.bytesToChars(byte_buf, char_buf, offs);
		
		return (offs * 2);		
	}

	/**
	 * Handles a sys outcome once with the blocking dialog helpers; initEnd finishes start-up where
	 * the check allows it, and the status is then reset.
	 */
	public void processSysRequestSync()
	{				
		switch(Hub.Net.getSysRespond())
		{		
			case STATUS_FAILED:
			{
				// After a network failure, runSys decides whether start-up may go on; if it may, a
				// retry is armed.
				if(Utils.runSys())
				{			
					Hub.MainContext.initEnd();				
					
					SendRequest = true;
					Period = 0.0f;

				}
				else
				{
					Utils.launchTerminateBoxSync("Check your network settings! Connection required for initial authentication. Application will now exit.", true);
				}			
			}
			break;
	
			case STATUS_SUCCESS_SYS:
			{
				if(Hub.Net.getSysErrCode() == 0)
				{
					if(Utils.runSys())
					{			
						Hub.MainContext.initEnd();				
						
						sys_ok = true;
					}
					else
					{
						Utils.launchTerminateBoxSync("Wrong data error! Application will now exit.");
					}				
				}
				else
				{
					Utils.launchTerminateBoxSync("Unknown error! Application will now exit.");
				}				
			}
			break;
			
			case STATUS_FAIL_SYS:
			{														
				// Codes 1..6 each pick a message; code 1 asks for a serial again instead of
				// exiting.
				if(Hub.Net.getSysErrCode() == 1) Utils.launchQuerySysBoxSync("Please enter your serial, without spaces", "AAAAAAAAAAAAAAAA");
				if(Hub.Net.getSysErrCode() == 2) Utils.launchTerminateBoxSync("Serial is not valid! Application will now exit.");
				if(Hub.Net.getSysErrCode() == 3) Utils.launchTerminateBoxSync("Serial is already in use! Application will now exit.");
				if(Hub.Net.getSysErrCode() == 4) Utils.launchTerminateBoxSync("Serial is intended for another app! Application will now exit.");
				if(Hub.Net.getSysErrCode() == 5) Utils.launchTerminateBoxSync("Unknown serial! Application will now exit.");
				if(Hub.Net.getSysErrCode() == 6) Utils.launchTerminateBoxSync("Serial is not valid anymore! Application will now exit.");
				
				if(Hub.Net.getSysErrCode() == 0) Utils.launchTerminateBoxSync("Unknown error! Application will now exit.");
			}
			break;
		}
		
		Hub.Net.resetSysRespond();						
	}
	
	/**
	 * Called repeatedly: it returns while authenticated or while a request is pending; otherwise
	 * it reacts to the outcome, resets the status and counts toward a retry.
	 */
	public void processSysRequest()
	{				
		if(sys_ok)
		{
			return;			
		}
		
		int sts = Hub.Net.getSysRespond();
		
		// Request is still pending
		if(sts == STATUS_BUSY || sts == STATUS_DATA_SET)
		{
			return;
		}
		
		switch(sts)
		{		
			case STATUS_FAILED:
			{
				if(Utils.checkSys())
				{												
					
					SendRequest = true;
					Period = 0.0f;

				}
				else
				{
					Utils.launchTerminateBox("Check your network settings! Connection required for initial authentication. Application will now exit.", true);
				}			
			}
			break;
	
			case STATUS_SUCCESS_SYS:
			{
				if(Hub.Net.getSysErrCode() == 0)
				{
					sys_ok = true;
				}
				else
				{
					try 
					{
						Hub.MainContext.deleteFile("--");
					} 
					catch (Exception e) 
					{
					}	
					
					Utils.launchTerminateBox("Unknown error! Application will now exit.");
				}				
			}
			break;
			
			case STATUS_FAIL_SYS:
			{														
				try 
				{
					Hub.MainContext.deleteFile("--");
				} 
				catch (Exception e) 
				{
				}
				
				if(Hub.Net.getSysErrCode() == 1) Utils.launchQuerySysBox("Please enter your serial, without spaces", "AAAAAAAAAAAAAAAA");
				if(Hub.Net.getSysErrCode() == 2) Utils.launchTerminateBox("Serial is not valid! Application will now exit.");
				if(Hub.Net.getSysErrCode() == 3) Utils.launchTerminateBox("Serial is already in use! Application will now exit.");
				if(Hub.Net.getSysErrCode() == 4) Utils.launchTerminateBox("Serial is intended for another app! Application will now exit.");
				if(Hub.Net.getSysErrCode() == 5) Utils.launchTerminateBox("Unknown serial! Application will now exit.");
				if(Hub.Net.getSysErrCode() == 6) Utils.launchTerminateBox("Serial is not valid anymore! Application will now exit.");
				
				if(Hub.Net.getSysErrCode() == 0) Utils.launchTerminateBox("Unknown error! Application will now exit.");
			}
			break;
		}
		
		Hub.Net.resetSysRespond();
				
		if(SendRequest)
		{
			// With a TimeQuantum of 0.5, Period first exceeds 30 on the 61st call after arming,
			// counting the arming call.
			Period += Hub.TimeQuantum;
		}
		
		if(Period > SYS_TIMEOUT && SendRequest)
		{
			Period = 0.0f;
			SendRequest = false;
			// An empty serial makes getSysRequestString send 16 spaces.
			Hub.Net.sysRequest("");
		}
	}
	
	
	/**
	 * The loop stops when Hub.NetThreadRun turns false or when sleep is interrupted; each tick
	 * takes at most one news request and one sys request.
	 */
	public void run()
	{
		try 
		{
			while(Hub.NetThreadRun)
			{
				sleep(200);
				int stat = mStatus.get();
				
				if(stat == STATUS_DATA_SET)
				{					
					// Switching to BUSY first makes newsRequest refuse new data while mMsg is
					// being sent.
					mStatus.set(STATUS_BUSY);
					
					if(mMsg.type == REQTYPE_NEWS)
					{
						processNewsMessage(mMsg);
					}				
				}
				
				if(mSysStatus.get() == STATUS_DATA_SET)
				{					
					mSysStatus.set(STATUS_BUSY);	
					processSysMessage();
				}
			}
		} catch (InterruptedException e) 
		{

		}
	}
	
	/**
	 * Byte-form check for news replies: the last 4 bytes are a CRC of everything before them, and
	 * the 4 bytes before that are the key. A 40-byte reply yields a 32-byte payload, decoded in
	 * place.
	 */
	private int translateRespond(byte[] resp)
	{
		int resp_len = resp.length;
		
		if(resp_len < 8)
		{
			return -1;
		}
		
		int crc_in = Utils.intFromByteArr(resp, resp_len - 4);
		int crc = Utils.crc16(resp, resp_len - 4);
		
		if(crc_in != crc)
		{
			return -1;
		}
		
		for(int i = 0; i < 4; ++i)
		{
			mNewsKey[i] = resp[resp_len - 8 + i];
		}
		
		Utils.decodeByteArray(resp, mNewsKey, resp_len - 8);
		
		return resp_len - 8;
	}
	
	/**
	 * 18 bytes: type int, last news code int, game id, language, key and CRC int.
	 */
	private byte[] mNewsArr = new byte[18];
	private byte[] mNewsKey = new byte[4];
	
	private void processNewsMessage(MsgStruct msg_data)
	{		
		int dst_offs = 0;				
		dst_offs += Utils.intIntoByteArr(REQTYPE_NEWS, mNewsArr, dst_offs);
		dst_offs += Utils.intIntoByteArr(msg_data.last_news_code, mNewsArr, dst_offs);
		mNewsArr[dst_offs++] = msg_data.game_id;
		mNewsArr[dst_offs++] = msg_data.lang;
		
		Utils.genNewKey(mNewsKey);
		
		Utils.encodeByteArray(mNewsArr, mNewsKey, dst_offs);
		
		for(int i = 0; i < 4; ++i)
		{
			mNewsArr[dst_offs++] = mNewsKey[i];
		}
		
		int crc16 = Utils.crc16(mNewsArr, dst_offs);
		dst_offs += Utils.intIntoByteArr(crc16, mNewsArr, dst_offs);
		
		byte[] dst_buf = Utils.SendByteDataToNews(mNewsArr, 0, dst_offs);
		
		// null means the exchange failed; an empty array means there is nothing newer than
		// last_news_code.
		if(dst_buf == null)
		{
			mStatus.set(STATUS_FAILED);
			Hub.Log("News system: some error");
			return;
		}
		else if (dst_buf.length == 0)
		{
			mStatus.set(STATUS_SUCCESS_NO_NEWS);
			Hub.Log("News system: Nothing new");
			return;
		}
		else
		{
			int dst_len = translateRespond(dst_buf);
			
			if(dst_len > -1)
			{				
				// A CRC32 of the payload replaces the key bytes. The file then drops the trailing
				// CRC16, so news.dt keeps length minus 4 bytes.
				int crc = Utils.crc32(dst_buf, 0, dst_buf.length - 8);
				Utils.intIntoByteArr(crc, dst_buf, dst_buf.length - 8);
				
				Utils.writeData("news.dt", dst_buf, dst_buf.length - 4);
				
				// The news code is read as the int that starts at byte 1 of the decoded payload.
				Utils.saveNewsCode(Utils.intFromByteArr(dst_buf, 1), "news_code.dat");
				
				mStatus.set(STATUS_SUCCESS_HAVE_NEWS);
			}
			else
			{
				mStatus.set(STATUS_FAILED);
			}
		}
		
		return;
	}
	
	// Last_news_code is received from main thread. 
	// If news system is ready for new data (no request is waiting or running) this method returns true and puts data
	// to shared structure msg, otherwise, if system is busy - returns false.
	public boolean newsRequest(int last_news_code, byte lang, byte game_id)
	{
		int status = mStatus.get();
		if(status == STATUS_BUSY || status == STATUS_DATA_SET)
		{
			return false;
		}
		
		mMsgLock.lock();

		try 
		{			
			mMsg.type = REQTYPE_NEWS;
			mMsg.last_news_code = last_news_code;
			mMsg.lang = lang;
			mMsg.game_id = game_id;
		}
		finally 
		{
			mMsgLock.unlock();
		}	
		
		// The status changes only after mMsg is filled, so run sees a complete request.
		mStatus.set(STATUS_DATA_SET);
		mGotStatus = STATUS_BUSY;		
		
		return true;
	}
}
