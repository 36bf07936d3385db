/*
 * Shows one image full screen with no title bar. The image is loaded, by a key taken from the
 * launching intent, through an image loader backed by a memory cache. The activity closes when the
 * back image is tapped.
 */
package com.tordemex.konotor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.cache.ImageCache;
import com.tordemex.konotor.asynctask.image.ImageLoader;

public class KonotorPhotoViewActivity extends Activity {

	private String imageKey;

	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conv_photo_layout);

		// The "kon_m" extra is the key passed to loadImage below.
		imageKey = this.getIntent().getStringExtra("kon_m");
		ImageView photoView = (ImageView) findViewById(R.id.photo_view);

		Context appContext = getApplicationContext();

		// The cache and the loader are given the application context rather than this activity.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(appContext,
				"k_cache");

		// Set memory cache to 5% of mem class
		cacheParams.setMemCacheSizePercent(appContext, 0.05f);
		// The image loader loads the image into the view
		imageLoader = new ImageLoader(appContext,
				-21);

		// The cache and the placeholder image are set up before loadImage is called.
		imageLoader.setImageCache(cacheParams);
		imageLoader.setLoadingImage(R.drawable.empty_photo);

		imageLoader.loadImage(imageKey, photoView);

		ImageView backBt = (ImageView) findViewById(R.id.message_p_back_bt);
		backBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				// Tapping the back image only finishes this activity.
				KonotorPhotoViewActivity.this.finish();
			}
		});

	}

}
