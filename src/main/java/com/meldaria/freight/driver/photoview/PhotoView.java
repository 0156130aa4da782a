/*
 * An ImageView that hands its touch handling and image matrix to a PhotoViewAttacher created in
 * its constructor. Every overridden image setter and every size change calls the attacher's
 * update, so the picture is fitted again.
 */
package com.meldaria.freight.driver.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可双指缩放、拖动的ImageView
 */
public class PhotoView extends ImageView {

	/**
	 * Assigned after the superclass constructor returns, which is why the setters below check for
	 * null.
	 */
	private PhotoViewAttacher attacher;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	public PhotoView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		attacher = new PhotoViewAttacher(this);
	}

	public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
		attacher.setOnPhotoTapListener(listener);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// The null check is needed because ImageView's own constructor can set a drawable from the
		// layout attributes before attacher is assigned.
		if (attacher != null) {
			attacher.update();
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (attacher != null) {
			attacher.update();
		}
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		if (attacher != null) {
			attacher.update();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Size changes come after construction, so attacher is set here. Fitting again uses the
		// new width and height and discards any zoom.
		attacher.update();
	}
}
