/*
 * Shows a stream's items as a paged list, 30 at a time. onCreateView builds an ItemAdapter and
 * calls updateAdapter, which GETs one page. oItemsRestResponse adds the page to the adapter, marks
 * favourites once the user's marked items arrive, and then hides the loading views. The scroll
 * listener asks for the next page near the end of the list, and refresh() resets paging and may
 * POST a crawl before reloading. Rows report viewed items through mHandlerSendWatch, which sends a
 * watch request after a 5-second debounce; hiding the loading views waits for onResume when the
 * fragment is not in front.
 */
package com.elrenia.photofeed.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.models.Item;
import com.elrenia.photofeed.models.MarkedItems;
import com.elrenia.photofeed.models.Stream;
import com.elrenia.photofeed.models.User;
import com.elrenia.photofeed.network.http.JsonHttpResponseHandler;
import com.elrenia.photofeed.network.http.RequestParams;
import com.elrenia.photofeed.ui.component.ItemAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crea una vista de galería para todos los items que tenga cada uno de los feeds
 */
@SuppressLint("HandlerLeak")
public class GalleryFragment extends Fragment {
	/**
	 * Page size, used as the limit of each request and to decide whether a reply was a full page.
	 */
	public static final int SLIDES_LIMIT = 30;
	
	/**
	 * The reply's slides are read from data.Stream.Slide.
	 */
	private static final String JSON_SLIDE = "Slide";
	private static final String JSON_STREAM = "Stream";
	
	public static final String EXTRA_OBJECT = "object_send";
	public static final String EXTRA_OWNER_STREAM = "object_owner";
	public static final String EXTRA_MESSAGE = "extra_message";
	
	/**
	 * The watch handler acts only on messages with this what; it ignores any other value.
	 */
	public static final int HANDLER_START = 100;
	
	/**
	 * Adaptador para crear items
	 */
	private ItemAdapter oItemAdapter;
	
	/**
	 * Variable con la actividad
	 */
	private Activity activity;
	
	/**
	 * Variable con el elemento que muestra todos los componentes
	 */
	private ListView oMyListView;
	
	/**
	 * Numero desde donde se opera, para elementos de cada carga de paginado
	 */
	private int iOffSet = 0;
	/**
	 * Total de items de la lista en la ultima carga
	 */
	private int previousTotal = 0;
	/**
	 * Limite de elementos para pintar
	 */
	private int iLimitTotal = SLIDES_LIMIT;
	
	/**
	 * Bloquea para no lanzar mas llamadas mientras se esta cargando
	 */
	private boolean bLoading = true;
	/**
	 * Comprueba si existen mas elementos en el feed para bajarnos (si se trae el tamaño de items el cual estamos offseteando)
	 */
	private boolean bMoreElements = false;
	/**
	 * Indica si el fragment esta en primer plano
	 */
	private boolean bOnFront = false;
	/**
	 * The loading views were to be hidden while the fragment was not in front; onResume does it.
	 */
	private boolean bHideOnResume = false;
	
	/**
	 * Variable feed con la que se crea la galería
	 */
	private Stream myFeed;
	
	/**
	 * Item cuya visualizacion se notifica al servidor
	 */
	private Item gItem;
	
	/**
	 * Inflated root view; the empty-state and progress views are looked up in it.
	 */
	private ViewGroup mRootView;
	
	private ElreniaApplication myApp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // onAttach runs before onCreate, so activity is already set here.
        myApp = ((ElreniaApplication)activity.getApplication());
        
        Intent intent = ActionActivity.fragmentArgumentsToIntent(getArguments());
        
        // The feed may be null; onCreateView and refresh check for that before using it.
        myFeed = (Stream)intent.getExtras().getSerializable("feed");
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
	}
	
	/**
	 * Handles each page reply; every path except a missing session ends by hiding the loading
	 * views.
	 */
	JsonHttpResponseHandler oItemsRestResponse = new JsonHttpResponseHandler() {
		
		@Override
		public void onSuccess(JSONObject response) {
			try{
				if(activity != null) {
					
					JSONArray postsArray =  (response.getJSONObject("data").getJSONObject(JSON_STREAM)).getJSONArray(JSON_SLIDE);
				
					// The scroll lock stays set unless addItemSet returns true.
					bLoading = !oItemAdapter.addItemSet(postsArray);
				
					// A length divisible by 30 counts as a full page: 30 or 60 sets the flag, and
					// so does 0; 12 leaves it unchanged.
					if((postsArray.length() % SLIDES_LIMIT)==0) {
						bMoreElements = true;
					}
					
					// An empty Favorites feed shows the empty view and clears the flag that the
					// check above set for 0.
					if(postsArray.length() == 0 && myFeed.getType().equals("Favorites")) {
						mRootView.findViewById(R.id.empty_gallery_faves).setVisibility(View.VISIBLE);
						bMoreElements = false;
						
						hideLoading();
					} else {
						mRootView.findViewById(R.id.empty_gallery_faves).setVisibility(View.GONE);
						
						// The listener is registered again for every non-empty page; loading is
						// hidden only when it is called back.
						myApp.getElreniaUser().setOnMarkedItemsListener(new User.OnMarkedItemsListener() {
							
							@Override
							public void onMarkedItems(MarkedItems markeditems) {
								
								if(markeditems != null){
			
			                        // A Favorites feed marks the favourite ids of every service;
			                        // any other feed marks only those under its own service
			                        // internal name.
			                        if(myFeed.getType().equals("Favorites")){
                        					
                    					for (JSONArray feed : markeditems.getType(MarkedItems.Types.FAVORITES).values()){
		                        			for (int i = 0; i  < feed.length(); i++) {
												try {
													oItemAdapter.sendFaved(feed.getString(i));
												} catch (JSONException e) {}
											}
		                        		}
                        				
                        			} else {
                        				if (markeditems.getType(MarkedItems.Types.FAVORITES).containsKey(myFeed.getServiceInternalName()) ){
                        					JSONArray feed = markeditems.getType(MarkedItems.Types.FAVORITES).get(myFeed.getServiceInternalName());
	                        				
                        					for (int i = 0; i  < feed.length(); i++) {
												try {
													oItemAdapter.sendFaved(feed.getString(i));
												} catch (JSONException e) {}
											}
	                        			}
                        			}
			                        
								}
			            		
			            		// Called after the marking so that the rows redraw with the
			            		// favourite state.
			            		oItemAdapter.notifyDataSetChanged();
								
								hideLoading();
							}
						});
					}
				}
			} catch (JSONException e) {
				// A reply without the stream's slides ends loading like a failed request.
				hideLoading();
			}
		}
		
		@Override
		public void onMissingSession() {
			// With no session, the same page is requested again with the same offset and limit,
			// once RECALL_SESSION has had time to open a new one.
			mHandler.postDelayed(mRetryTask, 3000);
		}
		
		@Override
		public void onFailure(Throwable e) {
			// Loading ends; a refresh asks again.
			hideLoading();
		}
	};
	/**
	 * Re-requests the current page with the same offset and limit.
	 */
	private Runnable mRetryTask = new Runnable() {
		@Override
		public void run() {
			updateAdapter();
		}
	};
	/**
	 * Reports gItem as watched for non-Public feeds, posting with no response handler.
	 */
	private Runnable mSendWatchTask = new Runnable() {
		@Override
		public void run() {
			if(!myFeed.getType().trim().equals("Public")) {
				RequestParams oParamsForWatch = new RequestParams();
				oParamsForWatch.put("service_name", gItem.getService());
				oParamsForWatch.put("stream_id", myFeed.getId());
				oParamsForWatch.put("stream_owner_id", myFeed.getOwnerId());
				
				myApp.getElreniaRestClient().post(String.format("/items/%1$s/watch", gItem.getObjectID()), oParamsForWatch, null);			
			}
		}
	};
	/**
	 * Debounces view reports: each HANDLER_START cancels the pending report and starts a new
	 * 5-second wait. If item A arrives at 0 s and item B at 2 s, only B is posted, at 7 s.
	 */
	private Handler mHandlerSendWatch = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_START:
				gItem = (Item)msg.obj;
				
				mHandlerSendWatch.removeCallbacks(mSendWatchTask);
				mHandlerSendWatch.postDelayed(mSendWatchTask, 5000);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated without a parent; onCreateView returns it for the fragment to
		// attach.
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_gallery, null);
		oMyListView = (ListView) mRootView.findViewById(R.id.gridViewGallery);
		
		if(myFeed != null) {
			// The screen width minus 18dp is given to the adapter; at 1080 px and density 3 this
			// is 1080 − 54 = 1026.
			int iDisplayWidth = getResources().getDisplayMetrics().widthPixels - (int)(18 * getResources().getDisplayMetrics().density);
			
	        oItemAdapter = new ItemAdapter(activity, myFeed.getId(), iDisplayWidth, mHandlerSendWatch, myFeed.getOwnerId());
	        oMyListView.setAdapter(oItemAdapter);

			updateAdapter();
		} else {
			// With no feed there is nothing to load, so the empty view shows and the loading views
			// are hidden.
			mRootView.findViewById(R.id.empty_gallery_faves).setVisibility(View.VISIBLE);
			hideLoading();
		}
		
		oMyListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int postion, long id) {
			}
		});
        
        oMyListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
				// Scrolling pages only while the last reply was a full page.
				if(bMoreElements) {
					if (bLoading) {
						// While locked, the lock is released once the row count grows past the
						// last recorded total, which means the new page has been added.
						if (totalItemCount > previousTotal) {
							bLoading = false;
							previousTotal = totalItemCount;
						}
					} else if ( (totalItemCount - visibleItemCount) <= firstVisibleItem + 2) {
						bLoading = true;
						iOffSet = iOffSet + SLIDES_LIMIT;
						iLimitTotal = SLIDES_LIMIT;
						updateAdapter();
					}
				}
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
        });

        if(myFeed != null){
	        // Only non-Public feeds are reported as viewed.
	        if(!myFeed.getType().trim().equals("Public")) {
				myApp.getElreniaRestClient().post(String.format("/streams/%1$s/view", myFeed.getId()), null, null);
	        }
		}
			
		return mRootView;
	}
	
	/**
	 * Whatever the crawl returns, including failure or no session, the current page is then
	 * loaded.
	 */
	JsonHttpResponseHandler oCrawlRestResponse = new JsonHttpResponseHandler() {
		
		@Override
		public void onSuccess(JSONObject response) {
			updateAdapter();
		}
		
		@Override
		public void onMissingSession() {
			updateAdapter();
		}
		
		@Override
		public void onFailure(Throwable e) {
			updateAdapter();
		}
	};
	
	/**
	 * Pide al servidor la pagina actual de items del stream
	 */
	private void updateAdapter(){
		// Sends the same paging fields as crawlAndRefresh; offset and limit come from the scroll
		// state.
		RequestParams oParamsForStreams = new RequestParams();
		oParamsForStreams.put("device", "android");
		oParamsForStreams.put("api_version", "1.0");
		oParamsForStreams.put("stream_owner_id", myFeed.getOwnerId());
		oParamsForStreams.put("offset", ""+iOffSet);
		oParamsForStreams.put("limit", ""+iLimitTotal);
		
		myApp.getElreniaRestClient().get(String.format("/streams/%1$s/items", myFeed.getId()), oParamsForStreams, oItemsRestResponse);
		
		// Locks the scroll listener so that scrolling cannot request the same page twice.
		bLoading = true;
	}
	
	@Override
	public void onDestroy() {
		// Cancels pending hide and retry tasks so they don't touch the views after the fragment is
		// destroyed.
		mHandler.removeCallbacks(mHideLoadingTask);
		mHandler.removeCallbacks(mRetryTask);
		
		// Drops any watch report that has not been sent yet.
		mHandlerSendWatch.removeCallbacks(mSendWatchTask);
		
		oMyListView.setAdapter(null);
		
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		bOnFront = true;
		// Performs a hide that was deferred while the fragment was not in front.
		if (bHideOnResume) {
			bHideOnResume = false;
			hideLoading();
		}
		
		mHandlerSendWatch.removeCallbacks(mSendWatchTask);
	}
	
	@Override
	public void onPause() {
		// From here on, mHideLoadingTask defers its work to onResume.
		bOnFront = false;
		
		super.onPause();
	}
	
	/**
	 * Forzamos que se vuelva a crawlear el stream si es posible
	 */
	public void refresh() {
		// Shows the loading state and a fresh adapter, which discards the loaded rows, then
		// restarts paging from offset 0.
		if(myFeed!=null){
			mRootView.findViewById(R.id.gallery_loading_progress).setVisibility(View.VISIBLE);			
			((BaseSinglePaneActivity)activity).getActionBarHelper().setRefreshActionItemState(true);
			
			int iDisplayWidth = getResources().getDisplayMetrics().widthPixels - (int)(18 * getResources().getDisplayMetrics().density);
	        
			oItemAdapter = new ItemAdapter(activity, myFeed.getId(), iDisplayWidth, mHandlerSendWatch, myFeed.getOwnerId());
			oMyListView.setAdapter(oItemAdapter);
			
			iOffSet = 0;
			previousTotal = 0;
			iLimitTotal = SLIDES_LIMIT;
			
			crawlAndRefresh();
		}
	}
	
	private Runnable mHideLoadingTask = new Runnable() {
		@Override
		public void run() {
			// The action bar and progress bar are only touched while the fragment is in front;
			// otherwise onResume hides them.
			if(bOnFront) {
				((BaseSinglePaneActivity)activity).getActionBarHelper().setRefreshActionItemState(false);
				
				mRootView.findViewById(R.id.gallery_loading_progress).setVisibility(View.GONE);
			} else bHideOnResume = true;
		}
	};
	/**
	 * Runs the hide and retry tasks on the queue of the thread that built the fragment.
	 */
	private Handler mHandler = new Handler();
	
	private void hideLoading(){
		// Posts the hide rather than doing it directly, so it runs later from that queue.
		mHandler.post(mHideLoadingTask);
	}
	
	private void crawlAndRefresh(){
		// When a crawl is not possible the page is loaded directly; otherwise oCrawlRestResponse
		// loads it after the crawl.
		if (myApp.isPossibleCrawl()){
			
			RequestParams oParamsForStreams = new RequestParams();
			oParamsForStreams.put("device", "android");
			oParamsForStreams.put("api_version", "1.0");
			oParamsForStreams.put("stream_owner_id", myFeed.getOwnerId());
			oParamsForStreams.put("offset", ""+iOffSet);
			oParamsForStreams.put("limit", ""+iLimitTotal);
			
			myApp.getElreniaRestClient().post(String.format("/streams/%1$s/crawl", myFeed.getId()), oParamsForStreams, oCrawlRestResponse);            
			
			bLoading = true;
		} else {
			updateAdapter();
		}
	}
}
