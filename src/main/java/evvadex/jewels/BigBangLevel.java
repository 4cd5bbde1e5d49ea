/*
 * Shows the big bang screen for the profile's bang value of 0, 1 or 2. load keeps only the
 * background, the matching animation, the indicator and the score label. init then writes the
 * score into the label, clips the indicator to a height derived from the score and plays the
 * animation once. draw paints either straight to the canvas or into a 320x480 off-screen sprite,
 * and any touch-down hands control back to the game.
 */
package evvadex.jewels;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;
import evvadex.engine.GraphicElement;
import evvadex.engine.Sprite;
import evvadex.engine.SpriteAnimation;
import evvadex.engine.Text;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.ObjectOutputStream;

import org.xmlpull.v1.XmlPullParserException;

public class BigBangLevel extends BaseGameLevel {

	private Sprite mScreen = null;
	
	private boolean draw_vscr = false;
	
	private boolean redraw_content = true;
	
	@Override
	public void afterContLoad() {
		// The off-screen sprite is added as an ordinary element, so the loop in draw must skip it
		// and paint it last.
		mScreen = new Sprite("screen_bmp", 320, 480, Bitmap.Config.ARGB_8888);
		addElement( mScreen );			
		getElement("indicator").setColorGen(Generators.colorGen);
		getElement("label").getPaint().setSubpixelText(true);
		getElement("label").getPaint().setAntiAlias(true);
		getElement("label").getPaint().setDither(true);
	}	

	@Override
	public void draw(Canvas canvas) {
		Canvas c = canvas;
		// when drawing to the virtual screen, content is rendered into its bitmap first
		if(draw_vscr)
		{
			canvas.drawRGB(0, 0, 0);
			c = new Canvas(mScreen.getBitmap());
		}
		
		// With the virtual screen off, every element is drawn each frame; with it on, only while
		// redraw_content is set, otherwise the bitmap keeps its previous content.
		if(redraw_content || !draw_vscr)
		for(int n=0;n<getGraphicElementsArray().length;n++)
		{			
			if(mGraphicElementsArray[n] != mScreen)
			{			
				mGraphicElementsArray[n].draw(c);
			}
		}
		if(draw_vscr)
		{
			mScreen.draw(canvas);
		}
	}

	@Override
	public boolean handle(GameProcessor.ControlMessage message) {
		// A touch down continues the game; false is returned in every case.
		if(message.message == GameProcessor.TOUCH_DOWN)
		{
			Hub.Game.proceedWithBigBang();
		}
		return false;
	}
	
	@Override
	public void loadData(Object loadStream) {
	}	

	private void openAfterResume()
	{
		((Text)getElement("label")).setText("" + Hub.Game.getProfileData().score);
		// Indicator fill in pixels: 45 at 3000 points, growing linearly by 142 up to 6000 and by
		// 152 more up to 9000. Score 4500 gives 45 + 1500*142/3000 = 116; score 7500 gives 45 +
		// 142 + 76 = 263. Below 3000, len stays 0 and nothing is shown.
		float delta = 45;
		float cell_height1 = 142;
		float cell_height2 = 152;
		float len = 0;
		if(Hub.Game.getProfileData().score >= 3000 && Hub.Game.getProfileData().score < 6000)
		{
			float score_h = cell_height1/(6000-3000);
			len = delta+(Hub.Game.getProfileData().score-3000)*score_h;
		}
		if(Hub.Game.getProfileData().score >= 6000)
		{
			float score_h = cell_height2/(9000-6000);
			len = delta+cell_height1+(Hub.Game.getProfileData().score-6000)*score_h;
		}
		((Sprite)getElement("indicator")).setClipRect( 0, 
				getElement("indicator").getHeight() - (int)len, 
				getElement("indicator").getWidth(), 
				getElement("indicator").getHeight() );
		
		// Only bang values 0 to 2 start an animation; any other value plays nothing.
		switch(Hub.Game.getProfileData().bang)
		{
		case 0:
			((SpriteAnimation)getElement("big_bang")).play(8, 1, 0);
			break;
		case 1:
			((SpriteAnimation)getElement("big_bang_extra")).play(8, 1, 0);
			break;
		case 2:
			((SpriteAnimation)getElement("big_bang_super")).play(8, 1, 0);
			break;
		}		
					
	}
	
	@Override
	public void process(float timeQuant) {
	}	
	
	@Override
	public void saveData(ObjectOutputStream saveStream) {
	}

	@Override
	public void init() {
		openAfterResume();
	}

	@Override
	public void load(String file_name) throws XmlPullParserException {
		String[] arr = null;
		switch(Hub.Game.getProfileData().bang)
		{
		case 0:
			arr = new String[]{"bg", "big_bang", "indicator", "label"};		
			break;
		case 1:
			arr = new String[]{"bg", "big_bang_extra", "indicator", "label"};
			break;			
		case 2:
			arr = new String[]{"bg", "big_bang_super", "indicator", "label"};
			break;
		}		
		// For a bang value outside 0 to 2, arr stays null and no elements are loaded.
		if(arr != null)
			super.load(file_name, arr);
	}	
	
	/**
	 * The phase cur_val and the returned array are static, so every user of colorGen advances one
	 * shared counter and gets the same array back.
	 */
	public static class Generators 
	{
		  private static float cur_val = 0;
		  private static float[] arr = new float[]{ 0,0,0,0 };
		  public static GraphicElement.CallBack4Param colorGen = new GraphicElement.CallBack4Param() {
		            @Override
		            public float[] generate(float time_quant, float a, float r, float g, float b) {
		          	  arr[0] = a;
		          	  arr[0] = r;
		          	  arr[0] = g;
		          	  arr[0] = b;
		          	  cur_val += 2*time_quant;
		          	  int n = (int)cur_val;
		          	  // Even integer parts ramp the first slot up and odd ones ramp it down, a
		          	  // triangle wave between 0 and 1. For example, cur_val 2.25 gives 0.25 and
		          	  // 3.25 gives 0.75.
		          	  if((n % 2) == 0)
		          		  arr[0] = (cur_val-n);
		          	  else
		          		  arr[0] = 1.0f-(cur_val-n);
		              return arr;           
		            }        
		      };
	}		
	
}
