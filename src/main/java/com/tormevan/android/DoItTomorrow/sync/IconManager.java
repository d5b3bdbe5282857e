/*
 * Fetches icons by URL. displayImage serves a bitmap from the static cache at once; otherwise it
 * starts an AsyncTask that downloads and decodes the image off the main thread. onPostExecute then
 * caches the bitmap and sets it on the view only while the view's tag still names that URL.
 */
package com.tormevan.android.DoItTomorrow.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows notice icons: fetches the image at a URL off the main thread and sets it on an ImageView.
 * Fetched icons are kept, so rows rebuilt by the list do not fetch them again.
 */
public class IconManager {

	/**
	 * Static, so fetched bitmaps outlive any one IconManager and are shared by all of them; keys
	 * are the exact URL strings.
	 */
	private static final Map<String, Bitmap> sIcons = new HashMap<String, Bitmap>();

	protected Context mContext;

	public IconManager(Context context) {
		mContext = context;
	}

	public void displayImage(final String url, final ImageView imageView) {
		// The view remembers the last URL asked for, so a recycled row shows only its own icon.
		imageView.setTag(url);
		Bitmap icon = sIcons.get(url);
		if (icon != null) {
			imageView.setImageBitmap(icon);
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... unused) {
				try {
					InputStream in = new URL(url).openStream();
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure ends here as null, and so does an image the decoder cannot read,
					// since decodeStream then returns null. In both cases onPostExecute caches
					// nothing, so a later call fetches the image again.
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					sIcons.put(url, bitmap);
					if (url.equals(imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}.execute();
	}
}
