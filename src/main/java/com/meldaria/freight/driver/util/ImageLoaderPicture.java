/*
 * Holds one set of Universal Image Loader display options: a stub image for loading, for an empty
 * URI and for failure, memory and disk caching, and RGB_565 bitmaps. Construction also initialises
 * the global ImageLoader singleton with the default configuration if it is not yet initialised.
 */
package com.meldaria.freight.driver.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.meldaria.freight.driver.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Universal Image Loader 的显示参数；第一次用时初始化ImageLoader
 */
public class ImageLoaderPicture {

	private DisplayImageOptions options;

	public ImageLoaderPicture(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			// The application context is passed so that the singleton does not hold on to the
			// caller's Activity.
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.widget_image_stub)
				.showImageForEmptyUri(R.drawable.widget_image_stub)
				.showImageOnFail(R.drawable.widget_image_stub)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	public DisplayImageOptions getOptions() {
		return options;
	}
}
