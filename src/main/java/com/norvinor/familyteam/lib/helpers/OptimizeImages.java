package com.norvinor.familyteam.lib.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Loads PNGs from assets/drawable and keeps them until they are recycled together; callers hold
 * weak references to them.
 */
public class OptimizeImages {
	
    private HashMap<String, Bitmap>  bitmaps;
    
	public WeakReference getAssetImage(Context c, String filename) {
		WeakReference bitmap = null;
		Bitmap r = null;
	    InputStream st = null;
	    try {
	    	if (bitmaps == null){
	    		bitmaps = new HashMap<String, Bitmap>();
	    	}
	        AssetManager mngr = c.getResources().getAssets();
	        st = new BufferedInputStream((mngr.open("drawable/" + filename + ".png")));	   
	        r = BitmapFactory.decodeStream(st);
	        // The cache holds the bitmap until recycleBitmaps, while the caller gets a weak
	        // reference to it.
	        bitmaps.put(filename,r); 
	        st.close();

	        bitmap =  new WeakReference(r);
	        
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

	    // Null when opening or decoding throws.
	    return bitmap;
	}
	
	/**
	 * Throws if no image was ever loaded, because the map is created lazily.
	 */
	public void recycleBitmaps(){
	      Iterator whoIter = bitmaps.entrySet().iterator();
	      while (whoIter.hasNext()){
	          Map.Entry who = (Map.Entry)whoIter.next();
		      System.out.println("Eliminar:" + who.getKey());
		      // A file that could not be decoded left a null entry, which is skipped.
		      if (bitmaps.get(who.getKey())!=null)
		    	  bitmaps.get(who.getKey()).recycle();

	      }	
	      bitmaps.clear(); 
	}

}
