/*
 * Tests engine parts under Robolectric: loading levels from XML in z-order, image regions and raw
 * asset bytes, timed position and colour changes and generators on sprites, a released button
 * reaching a level's handle, and DelayedCaller's timing and removal of tasks. setUp gives Hub an
 * activity context and a fresh ResourceManager, which the loaders read from. TestLevel counts
 * afterContLoad calls and records the indices of released buttons.
 */
package evvadex.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import evvadex.jewels.Hub;
import evvadex.jewels.main;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	/**
	 * The only behaviour this level adds is recording; handle returns false for every message.
	 */
	static class TestLevel extends BaseGameLevel {
		List<Integer> ups = new ArrayList<Integer>();
		int afterLoads = 0;
		public void init() {}
		public void afterContLoad() { afterLoads++; }
		public void process(float timeQuant) {}
		public boolean handle(GameProcessor.ControlMessage msg) {
			if (msg.message == GameProcessor.BUTTON_UP) ups.add(msg.val0);
			return false;
		}
		public void draw(Canvas canvas) {}
		public void loadData(Object loadStream) {}
		public void saveData(ObjectOutputStream saveStream) {}
	}

	/**
	 * bump is public because addTask is given it by the name "bump".
	 */
	public static class Owner {
		public int calls = 0;
		public void bump() { calls++; }
	}

	@Before
	public void setUp() {
		Hub.MainContext = Robolectric.buildActivity(main.class).get();
		Hub.ResManager = ResourceManager.Init();
	}

	/**
	 * Names are joined in the level's array order, which is its drawing order.
	 */
	private static String names(BaseGameLevel l) {
		StringBuilder sb = new StringBuilder();
		for (GraphicElement e : l.getGraphicElementsArray()) sb.append(e.getName()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void levelLoadsAllOrNamedElementsInZOrder() throws Exception {
		TestLevel all = new TestLevel();
		all.load("xml/levels/map.xml");
		assertTrue(all.isContLoaded());
		// A single load calls afterContLoad exactly once.
		assertEquals(1, all.afterLoads);
		assertEquals("map k1 k2 k3 k4 k5 k6 k7 label", names(all));

		TestLevel some = new TestLevel();
		// The result follows the file's order, not the order of the list: asking for "label k3
		// map" gives "map k3 label".
		some.load("xml/levels/map.xml", new String[] { "label", "k3", "map" });
		assertEquals("map k3 label", names(some));
		assertEquals(240f, some.getElement("k3").getX(), 0);
		assertEquals("k3", some.getElement(1).getName());

		// a new z takes effect only on resort; equal z keeps the order of adding
		some.getElement("label").setZOrder(1);
		assertEquals("map k3 label", names(some));
		some.resortArray();
		some.addElement(new Sprite("late", 2, 2, Bitmap.Config.ARGB_8888));
		// "late" lands between map and k3 rather than at the end, so addElement places an element
		// by its z.
		assertEquals("map late k3 label", names(some));

		// done unloads the level and empties its element array.
		some.done();
		assertFalse(some.isContLoaded());
		assertEquals(0, some.getGraphicElementsArray().length);
	}

	/** A region of an image that is not loaded yet, and an asset's raw bytes, come from the asset. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageRegionsAndRawFilesReadTheAsset() throws Exception {
		String name = "img/cardinal/zamok.png";
		// A 5-wide bitmap comes back for (1, 1, 5, 5), so the last two arguments are the region's
		// size.
		assertEquals(5, Hub.ResManager.getImage(name, 1, 1, 5, 5).bitmap.getWidth());
		AssetFileDescriptor fd = Hub.ResManager.getRawFile(name);
		// The extra byte lets the read show that the asset holds no more bytes than the
		// descriptor's length.
		byte[] raw = new byte[(int)fd.getLength()], asset = new byte[raw.length + 1];
		FileInputStream in = new FileInputStream(fd.getFileDescriptor());
		// A raw descriptor can point into a larger file, so reading starts at its offset.
		in.getChannel().position(fd.getStartOffset());
		new DataInputStream(in).readFully(raw);
		fd.close();
		assertEquals(raw.length, Hub.MainContext.getAssets().open(name).read(asset));
		assertArrayEquals(raw, Arrays.copyOf(asset, raw.length));
	}

	@Test
	public void timedChangesAndGeneratorsReachTheirValues() {
		Sprite s = new Sprite("s", 4, 4, Bitmap.Config.ARGB_8888);
		assertFalse(s.isColorActive());
		s.setPos(0, 0);
		// This moves to (100, 50) over 1 s in mode 2. After 0.25 s, linear motion would give x =
		// 25. Four more 0.25 s steps run past the end (1.25 s in all) and must land exactly on the
		// target.
		s.setPos(100, 50, 1f, 2);
		s.setColor(0, 0, 0, 0);
		s.setColor(1, 0, 0, 0, 0.5f);
		s.processBase(0.25f);
		assertTrue(s.getX() > 25 && s.getX() < 100); // ease-out runs ahead of linear
		assertTrue(s.isColorActive());
		for (int i = 0; i < 4; i++) s.processBase(0.25f);
		assertEquals(100f, s.getX(), 0);
		assertEquals(50f, s.getY(), 0);
		assertEquals(255, s.getPaint().getAlpha());
		assertFalse(s.isColorActive());

		// A 0.5 s fade stepped once by 0.5 s must end at alpha 0 and stop.
		s.setColor(0, 0, 0, 0, 0.5f);
		s.processBase(0.5f);
		assertEquals(0, s.getPaint().getAlpha());
		assertFalse(s.isColorActive());

		s.setPosGen(new GraphicElement.CallBack2Param() {
			public float[] generate(float dt, float x, float y) { return new float[] { 3, -2 }; }
		});
		// The generator's offset is applied to the base each step, not accumulated: after two
		// steps x is 103, not 106, and the base stays at 100.
		s.processBase(0.1f);
		s.processBase(0.1f);
		assertEquals(103f, s.getX(), 0);
		assertEquals(100f, s.getXBeforeGen(), 0);

		// text shows all four values, clamped to 0..1
		Text t = new Text("t", "0");
		t.setColor(255, 4, 0, -1);
		assertEquals(Color.argb(255, 255, 0, 0), t.getPaint().getColor());
	}

	@Test
	public void releasedButtonReachesHandleWithItsIndex() {
		TestLevel l = new TestLevel();
		l.addElement(new Sprite("bg", 8, 8, Bitmap.Config.ARGB_8888));
		GuiButton b = new GuiButton("but", "img/loading/text.png", 1, 1, "go");
		b.setPos(10, 20);
		b.setZOrder(1);
		l.addElement(b);

		// (12, 22) falls inside the button placed at (10, 20). It is the second element added, so
		// its index is 1.
		GameProcessor.ControlMessage tap = new GameProcessor.ControlMessage();
		tap.message = GameProcessor.TOUCH_DOWN;
		tap.val1 = 12;
		tap.val2 = 22;
		l.handleBase(tap);
		l.dispatchAllGuiMessages();
		assertTrue(l.ups.isEmpty());
		// 0.35 s lets the pressed button come up again. After both dispatch passes, the list holds
		// one entry.
		l.processBase(0.35f);
		l.dispatchAllGuiMessages();
		l.dispatchAllGuiMessages();
		assertEquals("[1]", l.ups.toString());
	}

	@Test
	public void delayedTasksRunOnceWhenDueAndKillDropsOnlyTheOwners() {
		DelayedCaller dc = new DelayedCaller();
		final Owner a = new Owner();
		Owner b = new Owner();
		dc.addTask(b, "bump", 0.2f);
		dc.addInlineTask(a, new Runnable() {
			public void run() { a.bump(); }
		}, 0.5f);
		// At 0.3 s only b's 0.2 s task is due. At 0.6 s a's 0.5 s task runs, and the extra 1 s
		// runs neither again.
		dc.process(0.3f);
		assertEquals(0, a.calls);
		assertEquals(1, b.calls);
		dc.process(0.3f);
		dc.process(1f);
		assertEquals(1, a.calls);
		assertEquals(1, b.calls);

		dc.addTask(a, "bump", 0.1f);
		dc.addTask(b, "bump", 0.1f);
		// Only a's task is dropped; b's still runs, taking b to 2.
		dc.killAllObjectTasks(a);
		dc.process(0.2f);
		assertEquals(1, a.calls);
		assertEquals(2, b.calls);

		// a task added by a running task counts from the next call; one dropped meanwhile never runs
		dc.addInlineTask(a, new Runnable() {
			public void run() {
				a.bump();
				dc.addInlineTask(a, new Runnable() {
					public void run() { a.bump(); }
				}, 0f);
				dc.killAllObjectTasks(b);
			}
		}, 0f);
		dc.addTask(b, "bump", 0f);
		// The first task runs and kills b's zero-delay task in the same pass, so b stays at 2. The
		// task it added waits for the next call.
		dc.process(0.1f);
		assertEquals(2, a.calls);
		assertEquals(2, b.calls);
		dc.process(0.1f);
		assertEquals(3, a.calls);
	}
}
