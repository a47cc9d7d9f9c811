package com.elrenia.photofeed.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.elrenia.photofeed.R;

/**
 * TUTORIAL
 */
//PAGE 1

public class TutorialPage1Fragment extends Fragment
{
	/**
	 * The pager that shows this page: set by newInstance, and again by onCreateView, since a page
	 * that the system restores after rotation is not built through newInstance.
	 */
	private ViewPager oVP;
	private ViewGroup mRootView;
	
	public static TutorialPage1Fragment newInstance(ViewPager v) {
		TutorialPage1Fragment pageFragment = new TutorialPage1Fragment();
		pageFragment.oVP = v;

		return pageFragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

		mRootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_tutorial_page1, null);
		oVP = (ViewPager) container;
		
		ImageButton oGetStartedButton = (ImageButton) mRootView.findViewById(R.id.button_getstarted);
		
		oGetStartedButton.setOnClickListener(new ImageButton.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // Position 1 is the second page, the services page.
	            oVP.setCurrentItem(1);
	        }
	    });
		
		return mRootView;
	}
}
