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
 * Loads PNGs from assets/drawable and keeps weak references so the bitmaps can be recycled
 * together.
 */
public class OptimizeImages {
	
    private HashMap<String, WeakReference>  bitmaps;
    
	public WeakReference getAssetImage(Context c, String filename) {
		WeakReference bitmap = null;
		WeakReference r = null;
	    InputStream st = null;
	    try {
	    	if (bitmaps == null){
	    		bitmaps = new HashMap<String, WeakReference>();
	    	}
	        AssetManager mngr = c.getResources().getAssets();
	        st = new BufferedInputStream((mngr.open("drawable/" + filename + ".png")));	   
	        r = new WeakReference(BitmapFactory.decodeStream(st));
	        // Cache holds the reference to the bitmap, while the caller gets a reference wrapping
	        // that reference.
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
		      // Weakly held bitmaps that were already collected are skipped.
		      if (bitmaps.get(who.getKey()).get()!=null)
		    	  ((Bitmap)bitmaps.get(who.getKey()).get()).recycle();

	      }	
	      bitmaps.clear(); 
	}

}
