/*
 * Loads assets through the application's AssetManager: XML files parsed into DOM documents, raw
 * file descriptors, and images decoded into bitmaps. Init creates a single shared instance and
 * DeInit drops it. Decoded images are cached in a sorted map. The key is the asset name for a
 * whole image, or the name plus '#x.y.w.h' for a cropped region. Each entry holds a reference
 * count: every successful getImage adds a reference and releaseImage removes one. When a count
 * falls to zero the entry's bitmap is dropped but the entry stays, so the next request decodes the
 * image again and restarts the count at one.
 */
package evvadex.engine;

import diagnostics.ErrorHook;

import evvadex.jewels.Hub;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * ResourceManager
 * 
 * This unit is responsible for loading various content:
 * XML documents, images and raw asset files.
 */
public class ResourceManager
{

  private static ResourceManager mObj = null;

  /**
   * Creates the instance on first use; repeated calls return the same object until DeInit clears
   * it, after which the next call builds a fresh one with an empty cache.
   */
  public static ResourceManager Init()
  {
    if (mObj != null)
    {
      return mObj;
    }

    mObj = new ResourceManager();
    return mObj;
  }

  public static void DeInit()
  {
    mObj = null;
  }

  private ResourceManager()
  {
    mBitmaps = new TreeMap<String, BitmapResource>();
  }

  /**
   * Returned by every successful getImage. It holds the bitmap plus the cache key under which the
   * reference was counted, which is the key releaseImage expects; for a region this is the
   * '#'-suffixed key, not the asset name.
   */
  public static class ImageResult
  {
    public String path;
    public Bitmap bitmap;
    
    public ImageResult()
    {
      bitmap = null;
    }
  }

  /**
   * Reference counter for cache entries; construction counts as the first reference, so a new
   * entry starts at one.
   */
  private static class Resource
  {
    protected int counter;

    public Resource()
    {
      counter = 0;
      ++counter;
    }

    public int getCounter()
    {
      return counter;
    }

    public void addRef()
    {
      ++counter;
    }

    /**
     * Used together with addRef when an entry whose bitmap was dropped gets a fresh bitmap, which
     * brings the count back to one.
     */
    public void resetCounter()
    {
      counter = 0;
    }

    public void release()
    {
      --counter;
    }
  }

  /**
   * Cache entry for one decoded bitmap. w and h are taken from the first bitmap and kept after the
   * bitmap is dropped, so getImageDimensions can still answer from them. x and y are the region's
   * offset in the source image, and are zero for a whole image.
   */
  private static class BitmapResource extends Resource
  {
    // assertion failures are reported to the error hook before being thrown
    private static final boolean ASSERTIONS_ENABLED = ResourceManager.class.desiredAssertionStatus();

    private Bitmap bitmap;
    private int w;
    private int h;
    private int x;
    private int y;

    public BitmapResource(Bitmap bitmap_)
    {
      w = 0;
      h = 0;
      x = 0;
      y = 0;
      init(bitmap_, 0, 0);
    }

    public BitmapResource(Bitmap bitmap_, int x_, int y_)
    {
      w = 0;
      h = 0;
      x = 0;
      y = 0;
      init(bitmap_, x_, y_);
    }
    
    private void init(Bitmap bitmap_, int x_, int y_)
    {
      bitmap = bitmap_;
      if (bitmap != null)
      {
        w = bitmap.getWidth();
        h = bitmap.getHeight();
      }
      x = x_;
      y = y_;
    }

    /**
     * A replacement bitmap must match the recorded size; with assertions enabled, a mismatch is
     * reported and then thrown. Passing null drops the bitmap without touching w or h.
     */
    public void setBitmap(Bitmap bitmap_)
    {
      if (bitmap_ != null)
      {
        if (ASSERTIONS_ENABLED && bitmap_.getWidth() != w)
        {
          AssertionError e = new AssertionError();
          ErrorHook.onThrow(e);
          throw e;
        }
        if (ASSERTIONS_ENABLED && bitmap_.getHeight() != h)
        {
          AssertionError e = new AssertionError();
          ErrorHook.onThrow(e);
          throw e;
        }
        bitmap = bitmap_;
      }
      else
      {
        bitmap = null;
      }
    }

    public int getW()
    {
      return w;
    }

    public int getH()
    {
      return h;
    }
    
    public int getX()
    {
      return x;
    }

    public int getY()
    {
      return y;
    }

    public Bitmap getBitmap()
    {
      return bitmap;
    }

    /**
     * Drops the bitmap only when the count reaches exactly zero; the map entry remains so the next
     * load can refill it.
     */
    @Override
    public void release()
    {
      super.release();
      if (getCounter() == 0)
      {
        setBitmap(null);
      }
    }

  };

  /**
   * Keys are asset names for whole images and 'name#x.y.w.h' for regions.
   */
  private TreeMap<String, BitmapResource> mBitmaps;

  // getXml : loads XML assuming asset subath is fed.
  public Document getXml(final String file_name)
  {
    // Any failure to open or parse the file is logged and yields null. The stream is closed on
    // both the parse-failure path and the success path.
    AssetManager assets = Hub.MainContext.getResources().getAssets();

    InputStream is = null;

    try
    {
      is = assets.open(file_name);
    }
    catch (IOException e)
    {
      Hub.LogError("Error reading file: " + file_name);
      return null;
    }

    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder docBuilder = null;
    try
    {
      docBuilder = docBuilderFactory.newDocumentBuilder();
    }
    catch (ParserConfigurationException e)
    {
    }
    Document doc;
    try
    {
      doc = docBuilder.parse(is);
    }
    catch (Exception e)
    {
      Hub.LogError("Error parsing xml: " + file_name);
      try
      {
        is.close();
      }
      catch (IOException e2)
      {
      }
      return null;
    }

    try
    {
      is.close();
    }
    catch (Exception e)
    {
    }
    return doc;
  }

  // getImage : loads image assuming asset subath is fed.
  public ImageResult getImage(final String name)
  {
    return getImage(name, false);
  }
  
  public ImageResult getImage(final String name, boolean forced_opaque)
  {
    BitmapResource br = null;
    
    // A cached entry with a live bitmap is shared: its count goes up and no decoding happens. An
    // entry whose bitmap was released falls through to the load below and keeps br, so the same
    // map entry is reused.
    if (mBitmaps.containsKey(name))
    {
      br = mBitmaps.get(name);
      // An entry that carries a region offset is not served as a whole image.
      if(br.getX() > 0 || br.getY() > 0)
      {
        return null;
      }
      
      if (br.bitmap != null)
      {
        br.addRef();
        ImageResult ret = new ImageResult();
        ret.bitmap = br.getBitmap();
        ret.path = name;
        return ret;
      }
    }
    
    AssetManager a = Hub.MainContext.getResources().getAssets();

    InputStream is = null;

    try
    {
      is = a.open(name);
    }
    catch (IOException e)
    {
      Hub.LogError("Error reading file: " + name);
      return null;
    }
    
    BitmapFactory.Options opts = new BitmapFactory.Options();

    // Opaque requests and bmp, jpeg or jpg files decode to RGB_565; all other files decode to
    // ARGB_8888. For example, 'tile.PNG' has the extension 'PNG' and gets ARGB_8888, and a name
    // without a dot has an empty extension and also gets ARGB_8888.
    if (forced_opaque)
    {
      opts.inPreferredConfig = Bitmap.Config.RGB_565;
    }
    else
    {
      int pos = name.lastIndexOf('.');
      String ext = "";

      if (pos > -1)
      {
        ext = name.substring(pos + 1);
      }
      
      if(ext.equalsIgnoreCase("bmp") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg"))
      {
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
      }
      else
      {
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
      }
    }
    
    Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);
    if (bmp == null)
    {
      Hub.LogError("Error decoding file: " + name);
    }

    if (bmp != null)
    {
      // The preferred config only asks the decoder for a format, so an opaque request is copied to
      // RGB_565 to be sure of the result.
      if (forced_opaque)
      {
        bmp = bmp.copy(Bitmap.Config.RGB_565, false);
      }
    }

    try
    {
      is.close();
    }
    catch (IOException e)
    {
    }

    if (bmp == null)
    {
      return null;
    }

    // A refilled entry restarts at one reference; a new entry starts at one through its
    // constructor.
    if (br != null) // using existing one with counter
    {
      br.bitmap = bmp;
      br.resetCounter();
      br.addRef();
    } else
    {
      br = new BitmapResource(bmp);
      mBitmaps.put(name, br);
    }

    ImageResult ret = new ImageResult();
    ret.bitmap = br.getBitmap();
    ret.path = name;

    return ret;
  }

  /**
   * openFd works only for assets stored uncompressed; otherwise this logs and returns null. The
   * asset's bytes lie in the descriptor from its start offset for its length; the caller closes it.
   */
  public AssetFileDescriptor getRawFile(final String name)
  {
    AssetManager a = Hub.MainContext.getResources().getAssets();

    AssetFileDescriptor fd = null;
    try
    {
      fd = a.openFd(name);
    }
    catch (IOException e)
    {
    }
    // Errors from openFd are swallowed above, so this single null check covers them.
    if (fd == null)
    {
      Hub.LogError("Error reading file: " + name);
      return null;
    }

    return fd;
  }

  public Point getImageDimensions(final String name)
  {
    BitmapResource br;
    
    // A cached entry answers from its stored size without decoding, even after its bitmap has been
    // released; an entry under this name that carries a region offset yields null.
    if (mBitmaps.containsKey(name))
    {
      br = mBitmaps.get(name);
      if(br.getX() <= 0 && br.getY() <= 0)
      {
        return new Point(br.getW(), br.getH());
      }
      return null;
    }
    
    AssetManager a = Hub.MainContext.getResources().getAssets();

    InputStream is = null;

    try
    {
      is = a.open(name);
    }
    catch (IOException e)
    {
      Hub.LogError("Error reading file: " + name);
      return null;
    }

    BitmapFactory.Options opts = new BitmapFactory.Options();
    // Only the header is read, so no pixel memory is allocated; a zero width or height afterwards
    // means the file could not be parsed.
    opts.inJustDecodeBounds = true;

    BitmapFactory.decodeStream(is, null, opts);

    try
    {
      is.close();
    }
    catch (IOException e)
    {
    }

    if (opts.outHeight == 0 || opts.outWidth == 0)
    {
      Hub.LogError("Error parsing file: " + name);
      return null;
    }

    return new Point(opts.outWidth, opts.outHeight);
  }

  public ImageResult getImage(final String name, int x_, int y_, int w_, int h_)
  {
    return getImage(name, x_, y_, w_, h_, false);
  }
  
  public ImageResult getImage(final String name, int x_, int y_, int w_, int h_, boolean forced_opaque)
  {
    BitmapResource br = null;

    int x = x_ > 0 ? x_ : 0;
    int y = y_ > 0 ? y_ : 0;
    int w = w_ > 0 ? w_ : 0;
    int h = h_ > 0 ? h_ : 0;

    String partname = name + "#" + x + "." + y + "." + w + "." + h;
    String retname = "";
    boolean the_whole = false;

    // A region starting at the origin may cover the whole image. Sizes are clipped to the cached
    // image, so a 500 by 500 request on a 200 by 100 image becomes the whole image and is served
    // from the plain-name entry. Otherwise br is cleared so that the region key is tried next.
    if (x == 0 && y == 0) // checking for full image of this area
    {
      if (mBitmaps.containsKey(name)) // we really have whole image !
      {
        br = mBitmaps.get(name);
        retname = name;

        if (x + w > br.getW())
        {
          w = br.getW() - x;
        }

        if (y + h > br.getH())
        {
          h = br.getH() - y;
        }
        partname = name + "#" + x + "." + y + "." + w + "." + h;

        if (br.getW() == w && br.getH() == h)
        {
          the_whole = true;
          if (br.bitmap != null)
          {
            br.addRef();
            ImageResult ret = new ImageResult();
            ret.bitmap = br.bitmap;
            ret.path = name;
            return ret;
          }
        } 
        else
        {
          br = null;
          retname = "";
        }
      }
    }
    
    // Looks the region up by its own key. A hit whose bitmap was released keeps br, so the load
    // below refills the same entry and skips the header pass.
    if(br == null && mBitmaps.containsKey(partname))  // found requested image
    {
      br = mBitmaps.get(partname);
      retname = partname;
      the_whole = false;
      if (br.bitmap != null)
      {
        br.addRef();
        ImageResult ret = new ImageResult();
        ret.bitmap = br.bitmap;
        ret.path = partname;
        return ret;
      }
    }

    AssetManager a = Hub.MainContext.getResources().getAssets();

    InputStream is = null;

    try
    {
      is = a.open(name);
    }
    catch (IOException e)
    {
      Hub.LogError("Error reading file: " + name);
      return null;
    }

    Bitmap bmp = null;

    BitmapFactory.Options opts = new BitmapFactory.Options();
 
    if (forced_opaque)
    {
      opts.inPreferredConfig = Bitmap.Config.RGB_565;
    }
    else
    {
      int pos = name.lastIndexOf('.');
      String ext = "";

      if (pos > -1)
      {
        ext = name.substring(pos + 1);
      }
      
      if(ext.equalsIgnoreCase("bmp") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg"))
      {
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
      }
      else
      {
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
      }
    }

    // With no entry, the true image size is needed to clip the region, to decide whether it is
    // really the whole image, and so to choose the key to store under.
    if (br == null) // parsing bitmap metadata if not found
    {
      opts.inJustDecodeBounds = true;
      // The header pass reads the stream on; reset brings the full decode back to its start.
      is.mark(Integer.MAX_VALUE);
      BitmapFactory.decodeStream(is, null, opts);
      try
      {
        is.reset();
      }
      catch (IOException e)
      {
      }

      if (opts.outHeight == 0 || opts.outWidth == 0)
      {
        Hub.LogError("Error parsing file: " + name);
        try
        {
          is.close();
        }
        catch (IOException e)
        {
        }
        return null;
      }
      
      if (x + w > opts.outWidth)
      {
        w = opts.outWidth - x;
      }

      if (y + h > opts.outHeight)
      {
        h = opts.outHeight - y;
      }

      partname = name + "#" + x + "." + y + "." + w + "." + h;

      if (opts.outWidth == w && opts.outHeight == h && x == 0 && y == 0)
      {
        the_whole = true;
        retname = name;
      } 
      else
      {
        the_whole = false;
        retname = partname;
      }

      // The clipped key may name an entry that the unclipped key missed; if that entry is live it
      // is shared and nothing more is decoded.
      if (mBitmaps.containsKey(retname)) // found required
      {
        br = mBitmaps.get(retname);

        if (br.bitmap != null)
        {
          try
          {
            is.close();
          }
          catch (IOException e)
          {
          }

          br.addRef();
          ImageResult ret = new ImageResult();
          ret.bitmap = br.getBitmap();
          ret.path = retname;

          return ret;
        }
      }
    }

    opts.inJustDecodeBounds = false;
    
    // A region needs the full image decoded first; createBitmap then takes the w by h rectangle at
    // (x, y).
    if (!the_whole)
    {
      Bitmap bmp_tmp = BitmapFactory.decodeStream(is, null, opts);
      if (bmp_tmp != null)
      {
        bmp = Bitmap.createBitmap(bmp_tmp, x, y, w, h);
        if (bmp != null)
        {
          if (forced_opaque && !bmp.getConfig().equals(Bitmap.Config.RGB_565))
          {
            bmp = bmp.copy(Bitmap.Config.RGB_565, false);
          }
        }
      }
    }
    else
    {
      bmp = BitmapFactory.decodeStream(is, null, opts);
      if (bmp != null)
      {
        if (forced_opaque && !bmp.getConfig().equals(Bitmap.Config.RGB_565))
        {
          bmp = bmp.copy(Bitmap.Config.RGB_565, false);
        }
      }
    }

    try
    {
      is.close();
    }
    catch (IOException e)
    {
    }

    if (bmp == null)
    {
      Hub.LogError("Error parsing file: " + name);
      return null;
    }

    // When refilling an existing entry, its recorded offset must match, setBitmap checks the size,
    // and the count restarts at one. A new entry is stored under the whole-image key or region key
    // chosen above.
    if (br != null) // using existing one with counter
    {
      assert (x == br.getX());
      assert (y == br.getY());
      br.setBitmap(bmp);
      br.resetCounter();
      br.addRef();
    }
    else
    {
      br = new BitmapResource(bmp, x, y);
      mBitmaps.put(retname, br);
    }

    ImageResult ret = new ImageResult();
    ret.bitmap = br.getBitmap();
    ret.path = retname;
    return ret;
  }

  /**
   * Takes the key from ImageResult.path and ignores unknown keys; each call undoes one getImage
   * reference.
   */
  public void releaseImage(final String name)
  {
    if (mBitmaps.containsKey(name))
    {
      BitmapResource br = mBitmaps.get(name);
      br.release();
    }
  }
}
