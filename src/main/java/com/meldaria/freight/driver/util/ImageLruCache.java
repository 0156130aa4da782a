/*
 * Memory cache of bitmaps sized in bytes; entries pushed out by size pressure are kept as soft
 * references in a map that callers read through getMap.
 */
package com.meldaria.freight.driver.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressLint("NewApi") 
public class ImageLruCache extends LruCache<String, Bitmap> {
	
	/**
	 * Insertion-ordered; a key evicted again replaces its earlier reference.
	 */
	private Map<String, SoftReference<Bitmap>> map = new LinkedHashMap<String, SoftReference<Bitmap>>();
	
	public ImageLruCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap bmp){
		// The budget is in bytes, e.g. 100 rows of 400 bytes cost 40000.
		return bmp.getRowBytes()*bmp.getHeight();
	}
	
	
	@Override
	protected void entryRemoved(boolean evicted, String key,Bitmap oldValue, Bitmap newValue) {
		// Only size evictions are kept; explicit removal or replacing a key skips the soft map.
		if(evicted){
			SoftReference<Bitmap> soft = new SoftReference<Bitmap>(oldValue);
			map.put(key, soft);//将移除对象放进软引用缓存中  
		}
	}
	
	public Map<String, SoftReference<Bitmap>> getMap(){
		return map;
	}
}
