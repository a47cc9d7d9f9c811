/*
 * Shows the user's category streams in a pull-to-refresh grid and opens a gallery for the tapped
 * stream. Every load goes through requestStreams, whose listener keeps only listed "Category"
 * streams with a valid service. With no such stream it shows a wait screen and retries in 3
 * seconds; otherwise it fills the grid. While any kept stream is "crawling" or "queued", it polls
 * again every 3 seconds without crawling and updates the items in place. onFront drops answers
 * that arrive while paused, and onResume requests again, forcing the request when the number of
 * valid services changed since onPause.
 */
package com.elrenia.photofeed.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.models.Stream;
import com.elrenia.photofeed.models.User;
import com.elrenia.photofeed.ui.component.StreamsAdapter;
import com.elrenia.photofeed.ui.phone.GalleryActivity;
import com.elrenia.photofeed.ui.widgets.PullToRefreshGridView;
import com.elrenia.photofeed.ui.widgets.internal.PullToRefreshBase;

import java.util.ArrayList;

public class MyFeedsFragment extends Fragment{
	/**
	 * Intent extra key under which the tapped Stream is passed to GalleryActivity.
	 */
	public static final String EXTRA_FEED = "feed";

	private Activity activity;
	/** A reference to our custom PullRefreshGridView. */
	private PullToRefreshGridView mPullRefreshGridView;

	private GridView mGridView;

	private ElreniaApplication myApp;

	private ViewGroup mRootView;
	/**
	 * True from onResume until onPause. Stream answers that arrive while it is false are ignored,
	 * which also stops the retry and poll chains.
	 */
	private boolean onFront = false;
	private StreamsAdapter oMyFeedsAdapter;
	/**
	 * Count of valid services at the last onPause. onResume compares it with the current count to
	 * decide whether to force the request.
	 */
	private int iActiveService = 0;

	/**
	 * Stays true until an adapter is built for the current grid, so the first crawling pass builds
	 * it even when changed is false.
	 */
	private boolean bForceChanged = true;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp =  ((ElreniaApplication)activity.getApplication());
	}

	/**
	 * Created with the fragment, so posted tasks run on the looper of the thread that built it.
	 */
	Handler handler = new Handler();
	/**
	 * Full request with crawling. It is used for pull-to-refresh and for the retry while no stream
	 * qualifies.
	 */
	private Runnable mUpdateTask = new Runnable() {
		public void run() {
			requestStreams(true, true);
		}
	};

	/**
	 * Status poll without crawling. It rewrites the existing adapter's items instead of building a
	 * new adapter.
	 */
	private Runnable mRefreshUpdateTask = new Runnable() {
		public void run() {
			requestStreams(true, false);
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_myfeeds, null);

		mPullRefreshGridView = (PullToRefreshGridView) mRootView.findViewById(R.id.gridview_feeds);
		mGridView = mPullRefreshGridView.getRefreshableView();
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pending poll is dropped so it does not run beside the full reload.
				handler.removeCallbacks(mRefreshUpdateTask);
				handler.post(mUpdateTask);
			}
		});

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Intent myIntent = new Intent(activity, GalleryActivity.class);
				myIntent.putExtra(EXTRA_FEED, (Stream)oMyFeedsAdapter.getItem(position));
				((com.elrenia.photofeed.ui.BaseActivity)activity).openActivityOrFragment(myIntent);
			}
		});		

		// Hidden until a pass finds at least one stream. A new grid, as when the view comes back
		// from the back stack, needs a new adapter even when the streams are unchanged.
		mPullRefreshGridView.setVisibility(View.INVISIBLE);
		bForceChanged = true;
		return mRootView;
	}

	public void requestStreams(boolean force, final boolean doCrawling) {
		// Cancelling any pending poll first keeps polls from stacking up when requests overlap.
		handler.removeCallbacks(mRefreshUpdateTask);		
		myApp.getElreniaUser().setStreamsListener(new User.OnStreamsListener() {
			@Override
			public void onStreams(ArrayList<Stream> streams, boolean changed) {
				if (streams == null) return;
				if (!onFront) return;
				ArrayList<Stream> myStreams = new ArrayList<Stream>(); 				
				for (int i = 0; i < streams.size(); i++) {
					Stream oStream = streams.get(i); 
					// A stream qualifies only if its show-in-list flag is "1" and its type is
					// "Category"; the next check also requires its service to exist and be valid.
					if (oStream.getShowInList().equals("1") && oStream.getType().equals("Category")) {
						if (myApp.getElreniaUser().getService(oStream.getServiceInternalName()) != null && myApp.getElreniaUser().getService(oStream.getServiceInternalName()).isStateValid()) {
							myStreams.add(oStream);
						}
					}
				}		
				mPullRefreshGridView.onRefreshComplete();
				ProgressBar loading = (ProgressBar)mRootView.findViewById(R.id.myfeeds_loading_progress);
				loading.setVisibility(View.GONE);
				// With no qualifying stream, the wait screen replaces the grid and a full request
				// is retried after 3000 ms. The retries stop once a paused fragment drops an
				// answer or onDestroy removes the task.
				if(myStreams.size() == 0){
					LinearLayout loading_screen = (LinearLayout)mRootView.findViewById(R.id.myfeeds_wait_screen);
					loading_screen.setVisibility(View.VISIBLE);
					mPullRefreshGridView.setVisibility(View.GONE);
					handler.postDelayed(mUpdateTask, 3000);
				}else{
					LinearLayout loading_screen = (LinearLayout)mRootView.findViewById(R.id.myfeeds_wait_screen);
					loading_screen.setVisibility(View.GONE);
					// The adapter is rebuilt only on crawling passes, and only when the streams
					// changed or the grid is new.
					if (bForceChanged || changed) {
						if (doCrawling) {
							oMyFeedsAdapter = new StreamsAdapter(activity, myStreams);                                                                     
							mGridView.setAdapter(oMyFeedsAdapter);
							oMyFeedsAdapter.notifyDataSetChanged();
							bForceChanged = false;
						}
					}
					// A polling pass writes each stream into its slot by index. It relies on an
					// adapter built by an earlier crawling pass.
					if (!doCrawling) {
						for (int i = 0; i < myStreams.size(); i++) {
							oMyFeedsAdapter.setItem(myStreams.get(i), i);	
						}
						oMyFeedsAdapter.notifyDataSetChanged();						
					}
					// For example, statuses "done" and "queued" set doRecall, and another poll
					// runs 3000 ms later. When all streams are finished, polling ends.
					boolean doRecall = false;
					for (int i = 0; i < myStreams.size(); i++) {
						if (myStreams.get(i).getStatus().equals("crawling") || myStreams.get(i).getStatus().equals("queued") ) {
							doRecall = true;
							break;
						}
					}

					if (doRecall) {
						handler.postDelayed(mRefreshUpdateTask, 3000);
					}
					// The grid is shown only here, after at least one stream has qualified.
					mPullRefreshGridView.setVisibility(View.VISIBLE);
				}				
			}
		}, force, doCrawling);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity =  activity;
	}

	@Override
	public void onPause() {
		super.onPause();
		onFront = false;
		handler.removeCallbacks(mRefreshUpdateTask);
		// The count is saved for the comparison in onResume.
		iActiveService = myApp.getElreniaUser().getServiceValidCount(); 
	}

	@Override
	public void onResume() {
		super.onResume();
		onFront = true;
		// For example, pausing with 2 valid services and resuming with 3 gives force true. With no
		// change the request is not forced.
		requestStreams(iActiveService != myApp.getElreniaUser().getServiceValidCount(), true);	
		// Any exception here only prints its trace. The bar keeps its previous visibility. A
		// service that was never connected has no entry, and is offered like an invalid one.
		try {
			// The bar is shown when any of the three services is missing or invalid; its logos
			// then mark which ones still need to be added.
			if (myApp.getElreniaUser().getService("twitter") == null || !myApp.getElreniaUser().getService("twitter").isStateValid() 
					|| myApp.getElreniaUser().getService("instagram") == null || !myApp.getElreniaUser().getService("instagram").isStateValid()
					|| myApp.getElreniaUser().getService("gdrive") == null || !myApp.getElreniaUser().getService("gdrive").isStateValid()) {
				mRootView.findViewById(R.id.add_account_bar_view).setVisibility(View.VISIBLE);
				
            	// The dimensions are pixels already; only the 20dp gap is scaled, e.g. density 2.0,
            	// bar 100px, padding 20px: 100 + 40 + 20 = 160.
            	mGridView.setPadding(0, 0, 0, activity.getResources().getDimensionPixelSize(R.dimen.add_account_bar_height) + (int) (20 * getResources().getDisplayMetrics().density) + activity.getResources().getDimensionPixelSize(R.dimen.pullrefresh_padding_bottom));
				ImageView mTwitterLogo = (ImageView) mRootView.findViewById(R.id.add_account_bar_twitter_image);					
				if (myApp.getElreniaUser().getService("twitter") != null && myApp.getElreniaUser().getService("twitter").isStateValid()) {
					mTwitterLogo.setVisibility(View.GONE);
				} else {
					mTwitterLogo.setVisibility(View.VISIBLE);
				}
				ImageView mInstagramLogo = (ImageView) mRootView.findViewById(R.id.add_account_bar_instagram_image);					
				if (myApp.getElreniaUser().getService("instagram") != null && myApp.getElreniaUser().getService("instagram").isStateValid()) {
					mInstagramLogo.setVisibility(View.GONE);
				} else {
					mInstagramLogo.setVisibility(View.VISIBLE);
				}
				ImageView mGDriveLogo = (ImageView) mRootView.findViewById(R.id.add_account_bar_gdrive_image);					
				if (myApp.getElreniaUser().getService("gdrive") != null && myApp.getElreniaUser().getService("gdrive").isStateValid()) {
					mGDriveLogo.setVisibility(View.GONE);
				} else {
					mGDriveLogo.setVisibility(View.VISIBLE);
				}
				
			} else {	
				mRootView.findViewById(R.id.add_account_bar_view).setVisibility(View.GONE);
				// With the bar hidden, the grid keeps only the pull-to-refresh bottom padding.
				mGridView.setPadding(0, 0, 0, activity.getResources().getDimensionPixelSize(R.dimen.pullrefresh_padding_bottom));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		// mRefreshUpdateTask was already removed in onPause, so only the retry task is cleared
		// here.
		handler.removeCallbacks(mUpdateTask);
		super.onDestroy();
	}
}
