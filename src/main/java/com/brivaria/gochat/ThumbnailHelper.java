package com.brivaria.gochat;

import android.graphics.Bitmap;

/**
 * Makes the small preview kept in the thumbnails cache for an image the user sends, at
 * THUMBNAIL_SIZE_DIP on this device's screen. The service builds one helper when it starts.
 */
public class ThumbnailHelper {

	/**
	 * Longest side of a thumbnail, in density independent pixels.
	 */
	public static final int THUMBNAIL_SIZE_DIP = 100;

	public ThumbnailHelper(GtokService service) {
	}

	/**
	 * Scales the image so its longest side is THUMBNAIL_SIZE_DIP, keeping its proportions. An
	 * image that is already that small is copied, not enlarged. The result is always a new
	 * bitmap, so the caller may recycle the source.
	 */
	public static Bitmap getThumbnailBitmap(Bitmap source) {
		int maxSide = GtokApplication.getInstance().toDip(THUMBNAIL_SIZE_DIP);
		int width = source.getWidth();
		int height = source.getHeight();

		if (width <= maxSide && height <= maxSide) {
			Bitmap.Config config = source.getConfig();
			return source.copy(config != null ? config : Bitmap.Config.ARGB_8888, false);
		}

		int thumbWidth;
		int thumbHeight;
		if (width >= height) {
			thumbWidth = maxSide;
			thumbHeight = Math.max(1, Math.round((float) height * maxSide / width));
		} else {
			thumbHeight = maxSide;
			thumbWidth = Math.max(1, Math.round((float) width * maxSide / height));
		}
		return Bitmap.createScaledBitmap(source, thumbWidth, thumbHeight, true);
	}
}
