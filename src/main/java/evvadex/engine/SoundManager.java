/*
 * Wraps one SoundPool that plays up to eight simultaneous streams on the music stream. The
 * constructor loads each int field read from R.raw into the pool. It pairs each resource id with
 * its pool sample id in two parallel arrays, and playSound looks the resource id up there. A
 * master volume and a mute flag gate all playback. One looping stream id is tracked so it can be
 * paused, resumed, replaced or stopped.
 */
package evvadex.engine;

import evvadex.jewels.Hub;

import android.media.AudioManager;
import android.media.SoundPool;

import java.lang.reflect.Field;

public class SoundManager
{
  private int[] resIdArray;
  private int[] sndIdArray;

  private SoundPool soundPool;
  
  private int mLoopedSoundId = -1;
  private float mVolume = 1f;
  private boolean mMuted = false;
  
  public SoundManager()
  {
    resIdArray = null;
    sndIdArray = null;
    mLoopedSoundId = -1;
    mVolume = 1f;
    mMuted = false;
    
    soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);

    Field flds[] = R.raw.class.getDeclaredFields();

    int n = 0;
    
    resIdArray = new int[flds.length];
    sndIdArray = new int[flds.length];
    
    // Only the first n slots get filled. A field that cannot be read or loaded is skipped, so the
    // two arrays stay paired index by index.
    for (int i = 0; i < flds.length; i++)
    {
      int val = -1;
      try
      {
        val = flds[i].getInt(null);
      }
      catch (Exception ignored) {}
      
      if (val != -1)
      {
        try
        {
          sndIdArray[n] = soundPool.load(Hub.MainContext, val, 1);
          resIdArray[n] = val;
          n++;
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  public static SoundManager Init()
  {
    return new SoundManager();
  }
  
  public void setVolume(float volume)
  {
    float vol = volume;
    
    if(vol > 1f) vol = 1f;
    if(vol < 0f) vol = 0f;
    
    mVolume = vol;
    
    if(mLoopedSoundId != -1)
    {
      soundPool.setVolume(mLoopedSoundId, mVolume, mVolume);
    }
  }
  
  public float getVolume()
  {
    return mVolume;
  }
  
  /**
   * Only one loop runs at a time, so the previous loop is stopped first. A loop count of -1
   * repeats until stopped; if the manager is muted or at zero volume, the stored id becomes -1.
   */
  public void playLoopSound(int sound)
  {
    if(mLoopedSoundId != -1)
    {
      soundPool.stop(mLoopedSoundId);
    }
    mLoopedSoundId = playSound(sound, 1f, 0f, -1);
  }
  
  public void pauseLoopSound()
  {
    if(mLoopedSoundId != -1)
    {
      soundPool.pause(mLoopedSoundId);
    }
  }
  
  public boolean resumeLoopSound()
  {
    if(mLoopedSoundId != -1)
    {
      soundPool.resume(mLoopedSoundId);
    }
    return false;
  }
  
  public void stopLoopSound()
  {
    if(mLoopedSoundId != -1)
    {
      soundPool.stop(mLoopedSoundId);
      mLoopedSoundId = -1;
    }
  }

  public void release()
  {
    if (soundPool != null)
    {
      soundPool.release();
      soundPool = null;
    }
  }

  public void playSound(int sound)
  {
    playSound(sound, 1f, 0f, 0);
  }

  /**
   * Volume is clamped to 0..1 and pan to -1..1, and pan lowers the opposite channel. For example,
   * master volume 0.8, volume 1 and pan -0.5 play left at 0.8 and right at 0.4. Returns the stream
   * id, or -1 when nothing plays.
   */
  public int playSound(int sound, float volume, float panoram, int loop)
  {
    float vol = volume;
    float pan = panoram;

    if (vol > 1f) vol = 1f;
    if (vol < 0f) vol = 0f;

    if (pan > 1f) pan = 1f;
    if (pan < -1f) pan = -1f;
    
    int retId = -1;
  
    if (soundPool != null)
    {
      if (mMuted || mVolume <= 0f)
      {
        return retId;
      }
      
      int found = -1;
      
      for (int ii = 0; ii < resIdArray.length; ++ii)
      {
        if (resIdArray[ii] == sound)
        {
          found = ii;
          break;
        }
      }

      if (found != -1)
      {
        int priority = 1;
        if (loop != 0)
        {
          priority = 2;
        }
        
        if (pan == 0)
        {
          retId = soundPool.play(sndIdArray[found], mVolume * vol, mVolume * vol, priority, loop, 1f);
        }
        else if (pan < 0)
        {
          retId = soundPool.play(sndIdArray[found], mVolume * vol, mVolume * vol * (1f + pan), priority, loop, 1f);
        }
        else
        {
          retId = soundPool.play(sndIdArray[found], mVolume * vol * (1f - pan), mVolume * vol, priority, loop, 1f);
        }
      }
    }
    return retId;
  }
  
  /**
   * Muting stops and forgets the current loop, and playSound refuses to play while muted.
   */
  public void mute(boolean muted)
  {
    mMuted = muted;
    if(mMuted)
    {
      stopLoopSound();
    }
    else
    {
      resumeLoopSound();
    }
  }
  
  public boolean isMuted()
  {
    return mMuted;
  }
}
