/*
 * Tests Utils helpers and MainGame's save files: saves read back from their second copies, byte
 * coding that depends on key and position, CRC check values, and packing of ints and chars into
 * byte arrays and back. The save test starts the activity through Host so that Hub has the context
 * MainGame's save methods use.
 */
package evvadex.engine;

import static org.junit.Assert.*;

import evvadex.jewels.Host;
import evvadex.jewels.Hub;
import evvadex.jewels.MainGame;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void mainGameSaveFilesRoundTrip() {
		Host.startLicensed(true);
		MainGame g = new MainGame();
		g.SecureData[3] = 123456789;
		g.saveSecureData();
		g.saveName("Player_1");
		// the second copies lie in the external storage and are read when the app's own are gone
		File saves = new File(Environment.getExternalStorageDirectory(), "SmartpixGames/saves/Jewellust");
		assertTrue(new File(saves, "stat.dt").exists());
		assertTrue(new File(saves, "pref.nm").exists());
		// Deleting the app's own copies forces the loads to use the external ones.
		Hub.MainContext.deleteFile("stat.dt");
		Hub.MainContext.deleteFile("pref.nm");
		MainGame h = new MainGame();
		assertTrue(h.loadSecureData());
		assertEquals(123456789, h.SecureData[3]);
		assertEquals("Player_1", h.loadName());
	}

	@Test
	public void codingDependsOnKeyAndPositionAndDecodesWholeBuffers() {
		byte[] key = { 1, 2, 3, 4 }, other = { 1, 2, 3, 5 };
		byte[] a = new byte[12], b = new byte[12];
		// Only the first 8 of 12 bytes are coded. With a 4-byte key, a[0] would equal a[4] for a
		// key simply repeated over zeros, so their difference shows the position matters.
		Utils.encodeByteArray(a, key, 8);
		Utils.encodeByteArray(b, other, 8);
		assertNotEquals(a[0], a[4]);
		assertFalse(java.util.Arrays.equals(a, b));
		// decoding the whole buffer, tail included, restores its front
		Utils.decodeByteArray(a, key);
		for (int i = 0; i < 8; i++) assertEquals(0, a[i]);
	}

	@Test
	public void crcsMatchTheirCheckValuesAndSeeAChangedByte() {
		byte[] d = "123456789".getBytes();
		// "123456789" is the usual CRC check string. 0xcbf43926 is the standard CRC-32 value for
		// it, and 0x29b1 matches CRC-16/CCITT-FALSE.
		assertEquals(0x29b1, Utils.crc16(d, d.length));
		assertEquals(0xcbf43926, Utils.crc32(d, 0, d.length));
		d[4] ^= 1;
		assertNotEquals(0x29b1, Utils.crc16(d, d.length));
	}

	@Test
	public void packingRoundTrips() {
		byte[] b = new byte[8];
		// Each write returns the bytes it used. Later writes overlap earlier ones only after those
		// have been read back; 0xbeef comes back unsigned.
		assertEquals(4, Utils.intIntoByteArr(-5, b, 1));
		assertEquals(-5, Utils.intFromByteArr(b, 1));
		assertEquals(2, Utils.int16IntoByteArr(0xbeef, b, 0));
		assertEquals(0xbeef, Utils.int16FromByteArr(b, 0));
		Utils.charIntoByteArr('\u0416', b, 2);
		assertEquals('\u0416', Utils.charFromByteArr(b, 2));
		char[] c = new char[16];
		Utils.bytesToChars(b, c, 8);
		byte[] back = new byte[8];
		Utils.charsToBytes(c, back, 8);
		assertArrayEquals(b, back);
		Utils.charsToBytes(c, 4, back, 2);
		assertEquals(b[2], back[0]);
		char[] digits = new char[12];
		assertEquals(4, Utils.IntConv(5000, digits));
		assertEquals("5000", new String(digits, 0, 4));
	}
}
