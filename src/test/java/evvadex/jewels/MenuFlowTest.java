package evvadex.jewels;

import static evvadex.jewels.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuFlowTest {

	static void dump(String tag) {
		StringBuilder sb = new StringBuilder(tag + ": ");
		for (evvadex.engine.GraphicElement e : level().getGraphicElementsArray()) if (e.isVisible()) sb.append(e.getName()).append(' ');
		System.out.println(sb);
	}
	@Test
	public void smoke() {
		start();
		step(2);
		dump("menu");
		tap("but_profile");
		dump("after tap");
		for (int i = 0; i < 8; i++) { step(0.3f); dump("t" + i); }
	}
}
