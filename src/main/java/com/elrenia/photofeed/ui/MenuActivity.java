/*
 * Shows the slide-out menu over a picture of the previous screen. SlideoutActivity supplies the
 * bitmap and its width, and the intent's "width" extra sets how far right the picture is drawn,
 * leaving the menu fragment visible to its left. Rows call onLeftBarClick, which starts the chosen
 * screen and then closes the menu. onResume marks the current row using the id that
 * ElreniaApplication keeps.
 */
package com.elrenia.photofeed.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.ui.phone.GalleryActivity;
import com.elrenia.photofeed.ui.phone.MeActivity;
import com.elrenia.photofeed.ui.phone.MyFeedsActivity;
import com.elrenia.photofeed.ui.phone.PublicFeedsActivity;
import com.elrenia.photofeed.ui.phone.SettingsActivity;
import com.elrenia.photofeed.ui.widgets.SlideoutActivity;

/**
 * The left slide-out menu: MenuFragment, with the picture of the screen it came from shifted
 * right by the intent's "width" over it. A touch on that picture closes the menu.
 */
public class MenuActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slideout);

		ImageView oCover = (ImageView) findViewById(R.id.slidedout_cover);
		oCover.setImageBitmap(SlideoutActivity.getCoverBitmap());
		// The cover keeps the bitmap's full width and fills the height; after the left margin,
		// part of it can extend past the right edge.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(SlideoutActivity.getCoverWidth(), FrameLayout.LayoutParams.MATCH_PARENT);
		// getExtras() is read without a null check, so the starting intent must carry "width".
		params.leftMargin = getIntent().getExtras().getInt("width");
		oCover.setLayoutParams(params);
		oCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		if (savedInstanceState == null) {
			MenuFragment oFragment = new MenuFragment();
			// The same intent extras go on to MenuFragment as its arguments.
			oFragment.setArguments(intentToFragmentArguments(getIntent()));
			getSupportFragmentManager().beginTransaction()
					.add(R.id.slideout_placeholder, oFragment)
					.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The fragment's rows exist from onStart on; the current one is shown selected. No row is
		// current until a phone root screen has resumed (the tablet home sets none).
		View oCurrent = findViewById(((ElreniaApplication) getApplication()).getLeftBarCurrent());
		if (oCurrent != null) {
			oCurrent.setSelected(true);
		}
	}

	/**
	 * android:onClick of the rows of fragment_leftbar.
	 */
	public void onLeftBarClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.leftbar_myfeeds:
			intent = new Intent(this, MyFeedsActivity.class);
			break;
		case R.id.leftbar_public_feeds:
			intent = new Intent(this, PublicFeedsActivity.class);
			break;
		case R.id.leftbar_me:
			intent = new Intent(this, MeActivity.class);
			break;
		case R.id.leftbar_myfaves:
			intent = new Intent(this, GalleryActivity.class);
			// Null until the user has a favorite; GalleryFragment then shows its placeholder.
			intent.putExtra("feed", ((ElreniaApplication) getApplication()).getElreniaUser().getStreamMyFaves());
			break;
		case R.id.leftbar_settings:
			intent = new Intent(this, SettingsActivity.class);
			break;
		}
		// The new screen is started first, and close then finishes the menu so it does not stay on
		// the back stack.
		startActivity(intent);
		close();
	}

	private void close() {
		finish();
		// No transition animation, the same as when the menu opens.
		overridePendingTransition(0, 0);
	}
}
