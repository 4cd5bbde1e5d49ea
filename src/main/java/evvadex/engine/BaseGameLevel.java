package evvadex.engine;

import evvadex.jewels.Hub;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A level: its elements, kept in z-order (equal z in the order they were added), loaded from a
 * level file under assets.
 */
public abstract class BaseGameLevel {

	protected List<GraphicElement> mGraphicElements = new ArrayList<GraphicElement>();
	protected GraphicElement[] mGraphicElementsArray = new GraphicElement[0];
	protected boolean mContLoaded = false;

	private static final Comparator<GraphicElement> BY_Z = new Comparator<GraphicElement>() {
		public int compare(GraphicElement a, GraphicElement b) {
			return Float.compare(a.getZOrder(), b.getZOrder());
		}
	};

	public abstract void init();
	public abstract void afterContLoad();
	public abstract void process(float timeQuant);
	public abstract boolean handle(GameProcessor.ControlMessage msg);
	public abstract void draw(Canvas canvas);
	public abstract void loadData(Object loadStream);
	public abstract void saveData(ObjectOutputStream saveStream);

	public boolean isContLoaded() {
		return mContLoaded;
	}

	/** Loads every element of the level file. */
	public void load(String file_name) throws XmlPullParserException {
		load(file_name, null);
	}

	/**
	 * Loads the elements of the level file whose names are listed (all when names is null), then
	 * runs afterContLoad and counts the level as loaded.
	 */
	public void load(String file_name, String[] names) throws XmlPullParserException {
		List<String> wanted = names == null ? null : Arrays.asList(names);
		InputStream is = null;
		try {
			is = Hub.MainContext.getAssets().open(file_name);
			XmlPullParser p = Xml.newPullParser();
			p.setInput(is, null);
			for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				if (ev != XmlPullParser.START_TAG) continue;
				String name = p.getAttributeValue(null, "name");
				if (name == null || (wanted != null && !wanted.contains(name))) continue;
				GraphicElement e = createElement(p, name);
				if (e != null) addElement(e);
			}
		} catch (IOException e) {
			throw new XmlPullParserException("Can't read " + file_name + ": " + e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		afterContLoad();
		mContLoaded = true;
	}

	private static String attr(XmlPullParser p, String key, String def) {
		String v = p.getAttributeValue(null, key);
		return v == null ? def : v;
	}
	private static float attrF(XmlPullParser p, String key, float def) {
		String v = p.getAttributeValue(null, key);
		return v == null ? def : Float.parseFloat(v);
	}
	private static int attrI(XmlPullParser p, String key, int def) {
		String v = p.getAttributeValue(null, key);
		return v == null ? def : Integer.parseInt(v);
	}

	/** Builds the element a tag describes; unknown tags give null. */
	private GraphicElement createElement(XmlPullParser p, String name) {
		String tag = p.getName();
		String image = attr(p, "image", null);
		int fpl = attrI(p, "fpl", 1);
		int frames = attrI(p, "frames", 1);
		String color = attr(p, "color", null);
		GraphicElement e;
		if (tag.equals("sprite")) {
			e = new Sprite(name, image, fpl, frames);
		} else if (tag.equals("animation")) {
			e = new SpriteAnimation(name, image, fpl, frames);
		} else if (tag.equals("button")) {
			GuiButton b = new GuiButton(name, image, fpl, frames, attr(p, "text", null));
			String font = attr(p, "font", null);
			if (font != null) b.setTypefaceFromAsset(font);
			if (attr(p, "size", null) != null) b.setTextSize(attrF(p, "size", 10));
			if (color != null) b.setTypeColor(Color.parseColor(color));
			b.setOffset(attrI(p, "tx", 0), attrI(p, "ty", 0));
			e = b;
		} else if (tag.equals("text")) {
			Text t = new Text(name, attr(p, "text", ""));
			String font = attr(p, "font", null);
			if (font != null) t.setFontFromAsset(font);
			if (attr(p, "size", null) != null) t.setFontSize(attrF(p, "size", 10));
			t.getPaint().setTextAlign(Paint.Align.valueOf(attr(p, "align", "left").toUpperCase(Locale.ROOT)));
			int c = color == null ? Color.WHITE : Color.parseColor(color);
			t.setColor(attrF(p, "alpha", 1) * Color.alpha(c) / 255.0f, Color.red(c) / 255.0f,
					Color.green(c) / 255.0f, Color.blue(c) / 255.0f);
			e = t;
		} else {
			return null;
		}
		e.setPos(attrF(p, "x", 0), attrF(p, "y", 0));
		e.setZOrder(attrF(p, "z", 0));
		e.setVisible(Boolean.parseBoolean(attr(p, "visible", "true")));
		if (!(e instanceof Text)) e.setColor(attrF(p, "alpha", 1), 1, 1, 1);
		return e;
	}

	// ---- elements ----

	/** Inserts the element after every element of lower or equal z. */
	public void addElement(GraphicElement e) {
		int i = 0;
		while (i < mGraphicElements.size() && mGraphicElements.get(i).getZOrder() <= e.getZOrder()) i++;
		mGraphicElements.add(i, e);
		mGraphicElementsArray = mGraphicElements.toArray(new GraphicElement[mGraphicElements.size()]);
	}

	/** Sorts the elements again by their current z, keeping the order of equal ones. */
	public void resortArray() {
		Collections.sort(mGraphicElements, BY_Z);
		mGraphicElementsArray = mGraphicElements.toArray(new GraphicElement[mGraphicElements.size()]);
	}

	public GraphicElement[] getGraphicElementsArray() {
		return mGraphicElementsArray;
	}

	/** The first element of that name, or null. */
	public GraphicElement getElement(String name) {
		for (GraphicElement e : mGraphicElementsArray) {
			if (e.getName().equals(name)) return e;
		}
		return null;
	}

	/** The element at that place in z-order. */
	public GraphicElement getElement(int index) {
		return mGraphicElementsArray[index];
	}

	public boolean checkElementName(int index, String name) {
		return index >= 0 && index < mGraphicElementsArray.length
				&& mGraphicElementsArray[index].getName().equals(name);
	}

	public boolean checkElementNameStartsWith(int index, String prefix) {
		return index >= 0 && index < mGraphicElementsArray.length
				&& mGraphicElementsArray[index].getName().startsWith(prefix);
	}

	public void setVisibleAllElements(boolean visible) {
		for (GraphicElement e : mGraphicElementsArray) e.setVisible(visible);
	}

	public void setAllGuiEnabled(boolean enabled) {
		for (GraphicElement e : mGraphicElementsArray) {
			if (e instanceof GuiElement) ((GuiElement)e).setEnabled(enabled);
		}
	}

	/** Draws every element in z-order. */
	public void drawAll(Canvas canvas) {
		for (GraphicElement e : mGraphicElementsArray) e.draw(canvas);
	}

	/** Releases every element and drops them; the level is no longer loaded. */
	public void done() {
		for (GraphicElement e : mGraphicElementsArray) e.done();
		mGraphicElements.clear();
		mGraphicElementsArray = new GraphicElement[0];
		mContLoaded = false;
	}

	// ---- per frame ----

	public void processBase(float timeQuant) {
		for (GraphicElement e : mGraphicElementsArray) e.processBase(timeQuant);
		process(timeQuant);
	}

	/**
	 * A tap (message 4) goes to every GUI element first; every message then goes to handle.
	 */
	public boolean handleBase(GameProcessor.ControlMessage msg) {
		if (msg.message == GameProcessor.TOUCH_DOWN) {
			for (GraphicElement e : mGraphicElementsArray) {
				if (e instanceof GuiElement) ((GuiElement)e).update(msg);
			}
		}
		return handle(msg);
	}

	/**
	 * Each button released since the last call reaches handle as BUTTON_UP with val0 set to its
	 * place in z-order.
	 */
	public void dispatchAllGuiMessages() {
		GraphicElement[] arr = mGraphicElementsArray;
		for (int n = 0; n < arr.length; n++) {
			if (arr[n] instanceof GuiButton && ((GuiButton)arr[n]).isJustUnpressed()) {
				GameProcessor.ControlMessage msg = new GameProcessor.ControlMessage();
				msg.message = GameProcessor.BUTTON_UP;
				msg.val0 = n;
				handle(msg);
			}
		}
	}
}
