/*
 * Shows one photo of a list full screen, starting at the index passed in the intent, and moves on
 * at each tap. Each photo string goes through PoloUtils.parseImageURL before the shared
 * ImageLoader loads it into the single ImageView.
 */
package com.priverix.pololink;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.priverix.pololink.utils.PoloUtils;

import java.util.List;

/**
 * A report's photo full screen, opened with "galleryImages" and "galleryImageSelected"; a tap
 * shows the next photo of the list.
 */
public class Gallery extends Activity {

	ImageView image;
	List<String> images;
	int position;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		images = getIntent().getStringArrayListExtra("galleryImages");
		position = getIntent().getIntExtra("galleryImageSelected", 0);
		image = (ImageView) findViewById(R.id.galleryImage);
		showImage();
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The modulo wraps from the last photo back to the first: with 3 photos, position
				// 2 becomes (2 + 1) % 3 = 0.
				position = (position + 1) % images.size();
				showImage();
			}
		});
	}

	private void showImage() {
		imageLoader.displayImage(PoloUtils.parseImageURL(images.get(position)), image);
	}
}
