/*
 * Manages JPEG files under the app's external "image" files directory, each named by an id or tag
 * plus ".jpg". The existence check, path building and decoding all go through getImageFilePath.
 * compressFile downsamples a source image by powers of two until each side is at most 1024 pixels,
 * then writes it there at JPEG quality 80.
 */
package com.meldaria.freight.driver.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片文件工具：外部存储 image 目录下的 <id>.jpg
 */
public class ImageUtil {

	/**
	 * 图片文件是否已存在
	 */
	public static boolean isImageFile(Context context, String id) {
		File file = new File(getImageFilePath(context, id));
		// A zero-length file counts as absent, so an empty leftover file is not taken as a saved
		// image.
		return file.exists() && file.length() > 0;
	}

	/**
	 * 图片文件路径
	 */
	public static String getImageFilePath(Context context, String id) {
		return new File(context.getExternalFilesDir("image"), id + ".jpg").getPath();
	}

	/**
	 * 读取图片
	 */
	public static Bitmap getImage(Context context, String id) {
		return BitmapFactory.decodeFile(getImageFilePath(context, id));
	}

	/**
	 * 按屏幕宽度缩放图片
	 */
	public static Bitmap zoomImage(Bitmap bitmap) {
		int width = Resources.getSystem().getDisplayMetrics().widthPixels;
		// Height is scaled by the same factor as width to keep the aspect ratio, and the long cast
		// keeps the product from overflowing. For example, 800x600 on a 1080-wide screen gives
		// 600*1080/800 = 810.
		int height = (int) ((long) bitmap.getHeight() * width / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * 压缩图片并保存为 image/<tag>.jpg
	 * @return 压缩后的文件，失败时返回null
	 */
	public static File compressFile(Context context, File file, String tag) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), opts);
			int size = 1;
			// The sample size doubles until both sides fit within 1024 after division. For
			// example, 4000x3000 needs size 4, giving 1000x750.
			while (opts.outWidth / size > 1024 || opts.outHeight / size > 1024) {
				size *= 2;
			}
			opts.inSampleSize = size;
			opts.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), opts);
			if (bitmap == null) {
				return null;
			}
			File out = new File(context.getExternalFilesDir("image"), tag + ".jpg");
			FileOutputStream fos = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
			return out;
		} catch (Exception e) {
			return null;
		}
	}
}
