/*
 * Shows the user's public streams in a pull-to-refresh grid. Each request registers a stream
 * listener on the app's User: onResume asks without forcing a refresh, while a pull posts
 * mUpdateTask to ask with one. The listener keeps only streams whose show-in-list flag is "1" and
 * whose type is "Public", rebuilds the adapter when the list changed or the grid is new, and then
 * reveals the grid. Tapping a cell opens GalleryActivity with that stream through BaseActivity.
 */
package com.elrenia.photofeed.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.models.Stream;
import com.elrenia.photofeed.models.User;
import com.elrenia.photofeed.ui.component.StreamsAdapter;
import com.elrenia.photofeed.ui.phone.GalleryActivity;
import com.elrenia.photofeed.ui.widgets.PullToRefreshGridView;
import com.elrenia.photofeed.ui.widgets.internal.PullToRefreshBase;

import java.util.ArrayList;

public class PublicFeedsFragment extends Fragment {

	public static final String EXTRA_FEED = "feed";
	private ViewGroup mRootView;
	private StreamsAdapter oMyFeedsAdapter;
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView mGridView;
	private ElreniaApplication myApp;
	/**
	 * True for each new grid, so its first delivery builds the adapter even when isChanged is
	 * false.
	 */
	private boolean bForceChanged = true;
	
    Handler mHandler = new Handler();
    /**
     * Posted on the main-thread Handler, so the forced request starts on the UI thread; onDestroy
     * removes it if it is still pending.
     */
    private Runnable mUpdateTask = new Runnable() {
        public void run() {
    		requestStreams(true);
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		//get the data
		super.onCreate(savedInstanceState);
		myApp = (ElreniaApplication)getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		//inflate
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_myfeeds, null);

		//grab the view
		mPullRefreshGridView = (PullToRefreshGridView) mRootView.findViewById(R.id.gridview_feeds);
		mGridView = mPullRefreshGridView.getRefreshableView();
		
		//add pull to refresh
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh() {
				//refresh
                mHandler.post(mUpdateTask);
			}
		});
		
		//set item listener
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				Intent myIntent = new Intent(getActivity(), GalleryActivity.class);
				// The position indexes the filtered public list held by the adapter, not the full
				// stream list.
				myIntent.putExtra(EXTRA_FEED, (Stream)oMyFeedsAdapter.getItem(position));
				
				((BaseActivity)getActivity()).openActivityOrFragment(myIntent);
			}
		});				

		// Hidden until the first non-null stream delivery makes it visible and removes the wait
		// screen. A new grid, as when the view comes back from the back stack, needs a new adapter
		// even when the streams are unchanged.
		mPullRefreshGridView.setVisibility(View.INVISIBLE);
		bForceChanged = true;
		
		return mRootView;
	}
	
	public void requestStreams(final boolean bForceRefresh) {
		myApp.getElreniaUser().setStreamsListener(new User.OnStreamsListener() {
			
			public void onStreams(ArrayList<Stream> myStreams, boolean isChanged) {
				// A null delivery changes nothing, so on a first load the wait screen stays up and
				// the grid stays hidden.
				if (myStreams != null) {
					ArrayList<Stream> myPublicStreams = new ArrayList<Stream>();
					for (int i = 0; i < myStreams.size(); i++) {
						Stream myStream = myStreams.get(i);

						// Example: if five streams arrive and two are "Public" with show-in-list
						// "1", the adapter receives only those two.
						if (
							(myStream.getShowInList().equals("1")) &&
							(myStream.getType().equals("Public"))
							)
							myPublicStreams.add(myStream);
					}

					// Called on every non-null delivery, so the pull indicator stops even when
					// nothing changed.
					mPullRefreshGridView.onRefreshComplete();

					// When the list is unchanged and the grid already has an adapter, the current
					// adapter is kept.
					if (isChanged || bForceChanged) {
						oMyFeedsAdapter = new StreamsAdapter(getActivity(), myPublicStreams);
						mGridView.setAdapter(oMyFeedsAdapter);
						oMyFeedsAdapter.notifyDataSetChanged();

						bForceChanged = false;
					}					
					mRootView.findViewById(R.id.myfeeds_wait_screen).setVisibility(View.GONE);
					mRootView.findViewById(R.id.myfeeds_loading_progress).setVisibility(View.GONE);
					mPullRefreshGridView.setVisibility(View.VISIBLE);
				}
			}
		}, bForceRefresh, true);
	}

    public void onResume() {
    	super.onResume();

			// onCreateView has run before onResume, so mRootView and mGridView are set by this
			// point.
			requestStreams(false);

    		mRootView.findViewById(R.id.add_account_bar_view).setVisibility(View.GONE);
			mGridView.setPadding(0, 0, 0, getActivity().getResources().getDimensionPixelSize(R.dimen.pullrefresh_padding_bottom));
    }

	public void onDestroy() {
		mHandler.removeCallbacks(mUpdateTask);
		super.onDestroy();
	}
}
