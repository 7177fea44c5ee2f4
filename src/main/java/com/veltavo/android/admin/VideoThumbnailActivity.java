/*
 * Lets an admin pick one thumbnail for a video passed in as the "video" extra, and returns that
 * choice to the caller. onCreate builds the candidate URL list, either sampled from a numbered
 * file pattern or taken from the single thumbnail URL. The pager adapter reads that same list to
 * show one image fragment per URL. The pager starts on the video's current thumbnail when it is
 * among the candidates. A row of bullet dots and an "N of M" label follow the selected page, and
 * the save menu item returns the selected URL and its filename with RESULT_OK.
 */
package com.veltavo.android.admin;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.veltavo.android.media.ImageItemFragment;
import com.veltavo.android.model.Image;
import com.veltavo.android.model.Video;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.gherbo.R;

import java.util.ArrayList;

public class VideoThumbnailActivity extends AppCompatActivity {

	private ViewPager thumbnailPager;
	private ThumbnailPagerAdapter adapter;
	private LinearLayout dotsLayout;
	private TextView thumbnailIndexLabel;
	private Video video;

	/** Contains the URL of all the thumbnails, calculated as follow:
	 * - If the video contains a pattern/interval, it dynamically builds a list of up to 20 thumbnail URLs
	 * - Otherwise, we take the simple "thumbnailURL" from the video.
	 */
	private ArrayList<String> thumbnailUrls;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_thumbnail);
		ActionBarStyler.styleTitle(this);

		thumbnailPager = findViewById(R.id.thumbnail_pager);
		dotsLayout = findViewById(R.id.dots);
		thumbnailIndexLabel = findViewById(R.id.thumbnail_index);

		Bundle extras = getIntent().getExtras();
		if (extras != null){
			video = extras.getParcelable("video");
		}
		thumbnailUrls = new ArrayList<>();
		// Sampling is used only when the base URL and pattern are non-empty and the interval is
		// positive; the positive check also keeps the division on the next line from dividing by
		// zero.
		if (!video.getThumbnailBaseUrl().equals("") && !video.getThumbnailPattern().equals("") && video.getThumbnailInterval() > 0) {
			// One thumbnail per interval plus the one at the start, e.g. 600 s at a 10 s interval
			// gives 600 / 10 + 1 = 61.
			int totalThumbnails = video.getDurationSeconds() / video.getThumbnailInterval() + 1;
			// Spreads at most 20 picks over the whole run: 61 / min(20, 61) = 3, so indexes 1, 4,
			// 7 ... 58 are used; with 4 thumbnails the step is 4 / 4 = 1 and every one is kept.
			int increment = totalThumbnails / Math.min(20, totalThumbnails);

			// Numbering starts at 1, and the do-while always adds that first URL, so a 5 s video
			// at a 10 s interval gives total 1, step 1 and exactly one URL.
			int index = 1;
			do {
				String filename = video.getThumbnailPattern();
				// Index 4 turns "thumb_{count}" into "thumb_00004", and ".png" is then appended
				// unless the name already ends with it.
				filename = filename.replace("{count}", String.format("%05d", index));
				if (!filename.endsWith(".png")) {
					filename += ".png";
				}
				String thumbnailUrl = video.getThumbnailBaseUrl() + filename;
				thumbnailUrls.add(thumbnailUrl);
				// The loop stops once the next index reaches the thumbnail count or 20 URLs are
				// collected; with total 61 and step 3 both happen together right after index 58.
				index += increment;
			} while (index < totalThumbnails && thumbnailUrls.size() < 20);
		}else if (!video.getThumbnailUrl().equals("")) {
			// Without a usable pattern the single stored thumbnail is the only choice, and with
			// neither the list stays empty.
			thumbnailUrls.add(video.getThumbnailUrl());
		}

		// No adapter is created when there are no URLs, so the page count below is read from the
		// list itself.
		if (thumbnailUrls.size() > 0) {
			adapter = new ThumbnailPagerAdapter(getSupportFragmentManager());
			thumbnailPager.setAdapter(adapter);
		}

		//updates the viewpager if there is an existing thumbnail
		if (video.getThumbnailPicture() != null) {
			for (Image image : video.getThumbnailPicture().getImages()) {
				// Each image URL of the current thumbnail picture is checked against the
				// candidates, so if several match, the last one found decides the starting page.
				if (thumbnailUrls.contains(image.getSourceURL())) {
					thumbnailPager.setCurrentItem(thumbnailUrls.indexOf(image.getSourceURL()), false);
				}
			}
		}

		// Dots are built after the preselection so the highlighted dot matches the starting page:
		// one dot per URL, white for the current page and charcoal for the rest.
		dotsLayout.removeAllViewsInLayout();
		for (int i = 0; i < thumbnailUrls.size(); i++) {
			TextView iv = new TextView(dotsLayout.getContext());
			iv.setTextSize(30);
			iv.setText(Html.fromHtml("&bull;"));
			int colorResource = i == thumbnailPager.getCurrentItem() ? R.color.white : R.color.charcoal_darker;
			iv.setTextColor(getResources().getColor(colorResource));
			iv.setPadding(
				(int) ScreenMetrics.dipToPixels(dotsLayout.getContext(), 3),
				0,
				(int) ScreenMetrics.dipToPixels(dotsLayout.getContext(), 3),
				0
			);
			dotsLayout.addView(iv);
		}

		// The label is 1-based, e.g. page 0 of 20 reads "Thumbnail 1 of 20".
		thumbnailIndexLabel.setText("Thumbnail " + (thumbnailPager.getCurrentItem() + 1) + " of " + thumbnailUrls.size());
		thumbnailIndexLabel.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/futurabt-book-opentype.otf"));

		thumbnailPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				// Every dot is recoloured on each page change instead of tracking the previous
				// one.
				for (int i = 0; i < dotsLayout.getChildCount(); i++) {
					int colorResource = i == thumbnailPager.getCurrentItem() ? R.color.white : R.color.charcoal_darker;
					((TextView) dotsLayout.getChildAt(i)).setTextColor(getResources().getColor(colorResource));
				}
				thumbnailIndexLabel.setText("Thumbnail " + (position + 1) + " of " + adapter.getCount());
			}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}else if (item.getItemId() == R.id.save) {
			// The launching intent itself is returned, so its original extras go back too; the
			// filename is the URL with the base URL removed, e.g. base + "thumb_00004.png" gives
			// "thumb_00004.png".
			Intent i = getIntent();
			i.putExtra("thumbnail_url", thumbnailUrls.get(thumbnailPager.getCurrentItem()));
			i.putExtra("thumbnail_filename", thumbnailUrls.get(thumbnailPager.getCurrentItem()).replace(video.getThumbnailBaseUrl(), ""));
			setResult(RESULT_OK, i);
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Inflated on the first prepare only, which is what shows the save item handled above.
		if (menu.findItem(R.id.save) == null) {
			getMenuInflater().inflate(R.menu.admin_events_add, menu);
		}
		return true;
	}

	/**
	 * Pages directly over the activity's thumbnailUrls, one ImageItemFragment per URL, which
	 * FragmentPagerAdapter creates when a page is first needed.
	 */
	public class ThumbnailPagerAdapter extends FragmentPagerAdapter {

		public ThumbnailPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return thumbnailUrls.size();
		}

		@Override
		public Fragment getItem(int i) {
			return ImageItemFragment.newInstance(thumbnailUrls.get(i), false);
		}

	}

}
