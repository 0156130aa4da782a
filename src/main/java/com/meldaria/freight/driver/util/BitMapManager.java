/*
 * Loads bitmaps from file paths with a fixed or caller-given sample size. Every variant funnels
 * into getBitmap, which does a bounds-only decode and then a sampled decode. It returns null when
 * the file can't be decoded or memory runs out.
 */
package com.meldaria.freight.driver.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitMapManager extends BitmapFactory{

	/**
	 * 按1/2采样读取图片文件
	 * @param context
	 * @param fileName	图片文件路径
	 * @return 图片为空时返回null
	 */
	public static Bitmap getBitmapToFileName(Context context, String fileName){
		Bitmap bitmap = null;
		// A null or empty path returns null without reading anything.
		if(fileName != null && !"".equals(fileName)){
			// Its result is not used; the call makes the app's external files directory exist.
			context.getExternalFilesDir(""); 
			File f = new File(fileName);
			bitmap = getBitmap(f.getPath(), 2);
		}
		return bitmap;
	}
	
	public static Bitmap getBitmapOptimizeToFileName(Context context, String fileName){
		Bitmap bitmap = null;
		if(fileName != null && !"".equals(fileName)){
			context.getExternalFilesDir(""); 
			File f = new File(fileName);
			bitmap = getBitmap(f.getPath(), 4);
		}
		return bitmap;
	}
	
	public static Bitmap getBitmapOptimizeToFileName(Context context, String fileName, int num){
		Bitmap bitmap = null;
		if(fileName != null && !"".equals(fileName)){
			context.getExternalFilesDir(""); 
			File f = new File(fileName);
			bitmap = getBitmap(f.getPath(), num);
		}
		return bitmap;
	}
	
	public static Bitmap getBitmapOptimizeToFileName(File f,int num){
		return getBitmap(f.getPath(), num);
	}
	
	/**
	 * 返回压缩后的图片
	 * @param file
	 * @return
	 */
	public static Bitmap getBitmap(String file,int size){
		Bitmap bmp = null;
		BitmapFactory.Options opts=new BitmapFactory.Options();
	 	opts.inJustDecodeBounds=true;
	 	BitmapFactory.decodeFile(file, opts);
		// Each dimension is divided by this value: 2 turns 2000x1000 into 1000x500. The decoder
		// rounds values that are not powers of two down.
		opts.inSampleSize = size;
		opts.inJustDecodeBounds = false; 
		// An OutOfMemoryError is swallowed, leaving the result null.
		try{
			bmp = BitmapFactory.decodeFile(file,opts);
		}catch(OutOfMemoryError e){
		}
		return bmp;
	}
}
