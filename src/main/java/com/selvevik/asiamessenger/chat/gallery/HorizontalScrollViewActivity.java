/*
 * Shows image file paths handed over by the launching screen as a swipeable full-size pager, with
 * a centred thumbnail strip below it, and lets the user send the set back or cancel. onCreate
 * copies the paths into an array for PhotoPagerAdapter and into a list for GalleryAdapter that has
 * one extra trailing entry. A page change recentres the strip, and a thumbnail tap moves the
 * pager. Send returns the original list under "images_selected" with result -1 (RESULT_OK); home
 * and cancel return 0 (RESULT_CANCELED).
 */
package com.selvevik.asiamessenger.chat.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.gallery.utils.CenterLockHorizontalScrollview;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class HorizontalScrollViewActivity extends AppCompatActivity implements OnItemClickListener{

	/**
	 * Scroll View
	 */
	CenterLockHorizontalScrollview scrollView;
	/**
	 * Adapter for Gallery view
	 */
	GalleryAdapter galleryAdapter;
	
	/**
	 * Paths received from the intent; this same list is returned on send, so it never holds the
	 * extra thumbnail entry.
	 */
	ArrayList<String> selectedImages;
	/**
	 * Thumbnail strip items: every selected path plus one trailing entry, so its size is always
	 * selectedImages.size() + 1.
	 */
	ArrayList<String> galleryItems;
	/**
	 * Array copy of selectedImages that backs the pager; pager position i and thumbnail position i
	 * refer to the same image.
	 */
	String[] imagePaths;
	
	ViewPager viewPager;
	int currentIndex = 0;
	private TextView titleView;
	public Toolbar mToolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_horizontal_scroll_view);

		mToolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(mToolbar);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.app_name);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		selectedImages = new ArrayList<>();
		// Requires the launching intent to carry an ArrayList of paths under "imagesArray";
		// without it this is null and the size() call below throws.
		selectedImages = loadImagesFromIntent();

		imagePaths = new String[selectedImages.size()];
		selectedImages.toArray(imagePaths);

		// Setting up horizontal scroll view for Gallery
		galleryItems = new ArrayList<>(selectedImages);
		// This appended entry has no matching pager page; onItemClick treats a tap on its
		// position as a request to close.
		galleryItems.add("0000");

		scrollView = (CenterLockHorizontalScrollview)findViewById(R.id.scrollView);
		galleryAdapter = new GalleryAdapter(this,
				R.layout.gallery_image_list_item,
				galleryItems, this);
		scrollView.setAdapter(this,galleryAdapter);


		viewPager = (ViewPager) findViewById(R.id.view_pager);
		PhotoPagerAdapter photoPagerAdapter = new PhotoPagerAdapter(imagePaths);
		viewPager.setAdapter(photoPagerAdapter);
		// The page listener is attached only after this, so the strip is centred on the first
		// image by hand.
		viewPager.setCurrentItem(0);
		scrollView.setCenter(0);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the strip centred on whichever page a swipe lands on.
				scrollView.setCenter(position);
			}
		});

		initImageLoader(getApplicationContext());
	}

	public static void initImageLoader(Context context) {
		// LIFO order makes the most recently queued image request run first; the loader singleton
		// is set up here before the pager builds its first page during layout.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(5).denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);
	}

	private ArrayList<String> loadImagesFromIntent() {

		Intent yourIntent = getIntent();
		ArrayList<String> entries = (ArrayList<String>) yourIntent.getSerializableExtra("imagesArray");

		return entries;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_cancel_send, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Home and cancel both close with RESULT_CANCELED and no data.
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				return true;
			case R.id.id_cancel:
				setResult(RESULT_CANCELED);
				finish();
				return true;
			case R.id.id_send:
				Intent returnIntent = new Intent();
				// Returns the list exactly as received; the trailing thumbnail entry lives only in
				// galleryItems.
				returnIntent.putExtra("images_selected",selectedImages);
				setResult(RESULT_OK,returnIntent);
				finish();
				return true;
		}
		return false;
	}

	View.OnClickListener noOpClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	@Override
	public void onItemClick(View v, int position) {
		// Example: with 3 images the strip holds 4 items, so tapping position 3 closes without
		// setting a result, while positions 0 to 2 move both views.
		if (position == galleryItems.size() - 1) {
			finish();
		} else {
			viewPager.setCurrentItem(position);
			scrollView.setCenter(position);
		}
	}

	/**
	 * Builds one PhotoView page per path on demand and removes it when the pager drops it; the
	 * view itself is the key object for its page.
	 */
	private class PhotoPagerAdapter extends PagerAdapter {
		private String[] imagePaths;

		private com.nostra13.universalimageloader.core.listener.ImageLoadingListener displayListener;

		public PhotoPagerAdapter(String[] imagePaths) {
			this.imagePaths = imagePaths;
		}

		@Override
		public int getCount() {
			return imagePaths.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the PhotoView itself, so an identity comparison is enough.
			return view == ((ImageView) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Context context = HorizontalScrollViewActivity.this;
			PhotoView imageView = new PhotoView(context);
			int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_medium);
			imageView.setPadding(padding, padding, padding, padding);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			((ViewPager) container).addView(imageView, 0);

			ImageLoader imageLoader = ImageLoader.getInstance();
			// RGB_565 decodes at two bytes per pixel instead of four, halving the memory of each
			// full-size page.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.avatar_contact)
					.showImageForEmptyUri(R.drawable.avatar_contact)
					.showImageOnFail(R.drawable.avatar_contact)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			imageLoader.displayImage("file:///" + imagePaths[position], imageView, options, displayListener);

			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((ImageView) object);
		}
	}
}
