/*
 * Draws the bg1 image fifteen times per frame at small shifting offsets, with an Android
 * AvoidXfermode set so it paints only where the target is near white (tolerance 20).
 */
package evvadex.jewels;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;

import android.graphics.AvoidXfermode;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.ObjectOutputStream;

public class GraphTest extends BaseGameLevel 
{

	@Override
	public void init()
	{}
	
	@Override
	public void afterContLoad()
	{
		getElement("bg1").getPaint().setXfermode(new AvoidXfermode(Color.rgb(255, 255, 255), 20, AvoidXfermode.Mode.TARGET));
	}
	
	@Override
	public void process(float timeQuant) 
	{}

	@Override
	public boolean handle(GameProcessor.ControlMessage msg) 
	{
		return false;
	}

	@Override
	public void draw(Canvas canvas) 
	{
		for(int i=0; i<15; ++i)
		{
			val++;
			if(val>offs.length - 1)
			{
				val = 0;
			}
			// offs is an 18-step triangle wave from 10 down to 1 and back; x and y read it from
			// opposite ends, giving offsets from -4 to 5, and val advances 15 steps per frame.
			getElement("bg1").setPos(offs[val]-5, offs[offs.length - val-1]-5);
			getElement("bg1").draw(canvas);		
		}
	}
	
	private int offs[] = {10,9,8,7,6,5,4,3,2,1,2,3,4,5,6,7,8,9};
	private int val = 0;

	@Override
	public void loadData(Object loadStream) 
	{
	}

	@Override
	public void saveData(ObjectOutputStream saveStream)
	{}

}
