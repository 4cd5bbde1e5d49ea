/*
 * Shows a news panel on a canvas and reacts to taps on it. While the panel is active, process runs
 * a countdown and the sprite animations, and draw renders the background, the button, the text and
 * an optional picture at an animated position. handle tests touch-up points against hit boxes. The
 * close box deletes news.dt and tears the panel down. The button or picture starts a 0.3
 * countdown, after which draw saves the game, deletes news.dt and opens mLink1.
 */
package evvadex.jewels;

import evvadex.engine.DynValue;
import evvadex.engine.GameProcessor;
import evvadex.engine.Sprite;
import evvadex.engine.TextAg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

public class NewsHolder {

	private Sprite mNewsButton = null;
	private TextAg mNewsText = null;
	private Sprite mNewsBg = null;
	private Bitmap mNewsPic = null;
	private boolean mActive = false;
	private DynValue mTextPos = new DynValue();
	private String mNews = "";
	private String mLink1 = "";
	private String mLink2 = "";
	private int mNewsType = 0;
	/**
	 * Countdown set to 0.3 by a tap; process lowers it by each quant while it stays positive.
	 */
	private float mCnt = 0.0f;
	private boolean mLaunch = false;
	private Paint mPaint = new Paint();
	
	
//  ---------------------------------------
//	----------- Public methods ------------
//  ---------------------------------------
	
	public boolean isActive()
	{
		return mActive;
	}
	
	/**
	 * Only deactivates the panel; unlike uninit, it keeps the sprites.
	 */
	public void check()
	{
		mActive = false;
	}
	
	public void draw(Canvas canvas)
	{
		if(mActive)
		{
			mNewsBg.draw(canvas);
			mNewsButton.draw(canvas);
			
			// With text_offx 10 and text_from_pic_offx -1, the text sits 9 pixels right of the
			// animated x.
			mNewsText.posX = (int)mTextPos.V[0] + text_offx + text_from_pic_offx;
			mNewsText.posY = (int)mTextPos.V[1] + text_offy;
			
			mNewsText.draw(canvas);
			
			if(mNewsPic != null)
			{				
				canvas.drawBitmap(mNewsPic, mTextPos.V[0] + pic_offx, mTextPos.V[1] + pic_offy, mPaint);
			}
			
			// The counter can end below zero because process subtracts only while it is positive:
			// 0.3 minus two 0.2 quanta gives -0.1, which still fires here.
			if(!(mCnt > 0.0f) && mLaunch)
			{
				// mActive must be cleared after uninit, because the sprites are now null and
				// process would otherwise call them.
				uninit();

				mActive = false;
				
				Hub.Game.getMainData().userExit = false;
				Hub.Game.saveAll(false);					
				try {
					Hub.MainContext.deleteFile("news.dt");
				} 
				catch (Exception e) 
				{
				}	
				
				try 
				{
					// A bad link or a missing handler throws; the exception is swallowed.
					Intent browserIntent = new Intent( "android.intent.action.VIEW" );						
					Uri u = Uri.parse(mLink1);
					browserIntent.setData(u);
					Hub.MainContext.startActivity(browserIntent);
				} catch (Exception e) 
				{
				}
			}
		}		
	}
	
	public void handle(GameProcessor.ControlMessage msg)
	{
		// Taps are ignored once a launch has started, so a second tap cannot restart the
		// countdown.
		if(mActive && !(mCnt > 0.0f) && !mLaunch)
		{	
			if(msg.message == GameProcessor.TOUCH_UP)
			{
				// Check mark
								
				if(msg.val1 >= origin_x + 272 && msg.val1 <= origin_x + 272 + 44 && msg.val2 >= origin_y - 5 && msg.val2 <= origin_y - 5 + 44)
				{

					try 
					{
						Hub.MainContext.deleteFile("news.dt");
					} 
					catch (Exception e) 
					{
					}	
					
					uninit();
					mActive = false;					
				}
				
				// The null check matters because the close branch above may have just run uninit
				// on this same tap.
				if(mNewsType == 0 && mNewsButton != null)
				{
					if(msg.val1 >= origin_x + butt_offx && msg.val1 <= origin_x + butt_offx + mNewsButton.getWidth() && msg.val2 >= origin_y + butt_offy && msg.val2 <= origin_y + butt_offy + mNewsButton.getHeight())
					{
						mLaunch = true;
						mCnt = 0.3f;
						mNewsButton.setCurFrame(1);
					} 
					
					if(mNewsPic != null)
					{
						if(msg.val1 >= origin_x + pic_offx && msg.val1 <= origin_x + pic_offx + mNewsPic.getWidth() && msg.val2 >= origin_y + pic_offy && msg.val2 <= origin_y + pic_offy + mNewsPic.getHeight())
						{
							mLaunch = true;
							mNewsButton.setCurFrame(1);
							mCnt = 0.3f;
						}
					}
					
				}				
			}
		}					
	}
	
	public void process(float quant)
	{
		if(mActive)
		{
			// Counter
			
			if(mCnt > 0.0f)
			{
				mCnt -= quant;
			}
			
			// Process individual elements
			
			mNewsButton.processBase(quant);
			mNewsBg.processBase(quant);
			
			mTextPos.update(quant);
		}		
	}
	
	
//  ---------------------------------------
//  ---------- Private methods ------------
//  ---------------------------------------
	private int butt_offx = 243;
	private int butt_offy = 68;
	
	private int pic_offx = 8;
	private int pic_offy = 27;
	
	private int text_offx = 10;
	private int text_offy = 38;
	
	private int text_from_pic_offx = -1;
	
	/**
	 * Hit tests use this origin, while draw positions come from mTextPos.
	 */
	private int origin_x = -1;
	private int origin_y = -1;

	private int vertical_off = -1;
	
	/**
	 * Every sprite is null-checked, so calling this twice is harmless.
	 */
	private void uninit()
	{		
		mNewsPic = null;				
		
		if(mNewsBg != null){
			mNewsBg.done();
			mNewsBg = null;
		}
		
		if(mNewsButton != null){
			mNewsButton.done();
			mNewsButton = null;
		}
		
		mNewsText = null;
	}
}
