package com.elrenia.photofeed.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.elrenia.photofeed.R;
import com.elrenia.photofeed.models.Item;
import com.elrenia.photofeed.ui.component.ItemAdapter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Me Fragment
 * Use Facebook API to make a request to see your own photos
 */
public class MeFragment extends Fragment {
    private Facebook mMeFacebook;
    private ElreniaApplication myApp;
    private Activity activity;
    private ItemAdapter oItemAdapter;
    private ArrayList<Item> oItems = new ArrayList<Item>();
    private ListView  oMyListView;
    /**
     * Paging state: iOffSet advances by 30 per page, iLimitTotal is the page size, and
     * previousTotal is the list count when the last page arrived.
     */
    private int iOffSet = 0, previousTotal = 0, iLimitTotal = 30;
    /**
     * bLoading starts true so the scroll listener waits for the first page. bOnFront is true only
     * between onResume and onPause; bUpdateOnResume marks view work that came while it was false.
     */
    private boolean bLoading = true, bMoreElements = false,bOnFront = false, bUpdateOnResume = false;
    private ViewGroup mRootView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so activity is already set here.
        myApp = ((ElreniaApplication) activity.getApplication());  
    }
    
    @Override
    public void onResume() {
        super.onResume();
        bOnFront = true;
        if (bUpdateOnResume) {
            bUpdateOnResume = false;
            hideLoading();
            updateInfo();
        }
    }
    
    @Override
    public void onPause() {
        bOnFront = false;
        super.onPause();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
        
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_me, null);
        // Find the list
        oMyListView = (ListView) mRootView.findViewById(R.id.MeGridViewGallery);
        // List width is the screen width less an 18dp margin, e.g. 720px at density 2.0 gives 720
        // - 36 = 684.
        int iDisplayWidth = getResources().getDisplayMetrics().widthPixels - (int)(18* getResources().getDisplayMetrics().density); 
        // Create and set a new adapter for list
        oItemAdapter = new ItemAdapter(activity, "me", iDisplayWidth,null,myApp.getElreniaUser().getUserId());
        oMyListView.setAdapter(oItemAdapter);
        oMyListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView verview,int scrollState) {}

            @Override
            public void onScroll(AbsListView arg0,int firstVisible,int visibleCount, int totalCount) {
                if(bMoreElements == true){
                    if(bLoading){
                        // While loading, a growth of the list past previousTotal means the page
                        // has arrived, which reopens paging.
                        if(totalCount > previousTotal){
                            bLoading = false;
                            previousTotal = totalCount;
                        }
                    }else if ((totalCount - visibleCount) <= (firstVisible + 2)) {
                        bLoading = true;
                        iOffSet = iOffSet + 30;
                        iLimitTotal = 30;
                        requestMe();
                    }
                }
            }
        });
        // The first page is requested only after the adapter is set, because the listener appends
        // to it.
        requestMe();
        return mRootView;
    }
    
    /**
     * make an API request to get self photos.
     */
    public void requestMe(){
        // The listener reuses mMeFacebook for its likes query, so this must be assigned before any
        // response arrives.
        mMeFacebook            = myApp.getFacebook();
        AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mMeFacebook);
        // With an invalid session nothing is requested and no callback runs, so the loading views
        // keep their current state.
        if (mMeFacebook.isSessionValid()) {
            Bundle params       = new Bundle();
            params.putString("offset",""+iOffSet);
            params.putString("limit",""+iLimitTotal);
            bLoading = true;
            mAsyncRunner.request("me/photos",params, new MeRequestListener());
            
        }
    }
    
    /********************************************************************************/
    /**                                RUNNABLES                                   **/
    /********************************************************************************/
    private Handler handler = new Handler(); 
    /** 
     * Runnable that update GUI data (hides loading view and sets the empty view)
     * */
    Runnable hideLoadingTask = new Runnable() { 
        public void run() { 
            // Posted work waits for onResume while the fragment is not in front.
            if(bOnFront){
                ((BaseSinglePaneActivity) activity).getActionBarHelper().setRefreshActionItemState(false);
                ProgressBar loading = (ProgressBar)mRootView.findViewById(R.id.gallery_loading_progress);
                loading.setVisibility(View.GONE);
                // The empty view is set only once loading ends, so the empty text never shows
                // under the spinner.
                oMyListView.setEmptyView((TextView)mRootView.findViewById(R.id.empty_me));
            } else bUpdateOnResume = true;
        } 
    }; 
    
    /** 
     * Runnable that update GUI data (hides refresh indicator and prompts update)
     * */
    Runnable updateInfoTask = new Runnable() { 
        public void run() { 
            if(bOnFront){
                ((BaseSinglePaneActivity) activity).getActionBarHelper().setRefreshActionItemState(false);
                oItemAdapter.notifyDataSetChanged();
            } else bUpdateOnResume = true;
        } 
    }; 
    
    /**
     * hideLoading method. Updates GUI content using UI thread handler
     * */
    private void hideLoading(){
        // Request callbacks run off the UI thread. Posting to the handler moves view changes onto
        // the thread that created the fragment.
        handler.post(hideLoadingTask);
    }
    
    /**
     * updateInfo method. Updates GUI content using UI thread handler
     * */
    private void updateInfo(){
        handler.post(updateInfoTask);
    }
    
    @Override
    public void onDestroy() {
        // Drops pending UI tasks so they cannot touch views after destroy.
        handler.removeCallbacks(hideLoadingTask);
        handler.removeCallbacks(updateInfoTask);
        super.onDestroy();
    }
    
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
    
    
    public void refresh(){
        // Resets paging to the first page of 30 before the new adapter drops the old items.
        iOffSet = 0;
        previousTotal = 0;
        iLimitTotal = 30;
        ProgressBar loading = (ProgressBar)mRootView.findViewById(R.id.gallery_loading_progress);
        loading.setVisibility(View.VISIBLE);
        // Clears the empty view so its text does not show over the progress bar.
        oMyListView.setEmptyView(null);
        ((BaseSinglePaneActivity) activity).getActionBarHelper().setRefreshActionItemState(true);
        int iDisplayWidth = getResources().getDisplayMetrics().widthPixels - (int)(18* getResources().getDisplayMetrics().density); 
        // Create and set a new adapter for list
        oItemAdapter = new ItemAdapter(activity, "me", iDisplayWidth,null,myApp.getElreniaUser().getUserId());
        oMyListView.setAdapter(oItemAdapter);
        requestMe();
    }
    
    /********************************************************************************/
    /**                          CLASSES IMPLEMENTATION                            **/
    /********************************************************************************/    
    /**
     * 
     * RequestListener for self photos requests.
     * Adds the received photos to the adapter and requests which of them are liked
     * 
     * */
    private class MeRequestListener implements AsyncFacebookRunner.RequestListener {
        /**
         * The adapter shown when the request went out. A refresh replaces it, and the answer of
         * a request made before is then dropped.
         */
        private final ItemAdapter oRequestAdapter = oItemAdapter;
        
        @Override
        public void onComplete(final String response, final Object state) {
            // The page goes into the adapter on the UI thread, where the list reads it.
            handler.post(new Runnable() {
                public void run() {
                    if (oRequestAdapter != oItemAdapter) return;
                    try {
                        // Holds only this page. addItems appends it to the adapter's existing items.
                        oItems = new ArrayList<Item>();
                        JSONObject jsonRoot = Util.parseJson(response);
                        JSONArray responseArray = jsonRoot.getJSONArray("data");
                        // An empty page ends loading without a likes query.
                        if (responseArray.length() == 0){
                            hideLoading();
                        } else {
                            for (int i = 0; i < responseArray.length(); i++){
                                Item oItem = new Item();
                                // Entries that updateFromFacebook rejects are skipped.
                                if(oItem.updateFromFacebook((JSONObject)responseArray.get(i))) oItems.add(oItem);
                            }
                            oItemAdapter.addItems(oItems);
                            // A full page means more photos may follow.
                            if (responseArray.length() % 30 == 0) bMoreElements = true;
                     // Regular API call                             
                            AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mMeFacebook);
                            if (mMeFacebook.isSessionValid()) {
                                String          sObjects    = "";
                                Bundle          params      = new Bundle();
                                // Object IDs come from the whole adapter, so the likes query covers every
                                // loaded photo, not only this page. The result is placed inside IN (...).
                                sObjects                    = oItemAdapter.getAllObjectID();
                                if(sObjects.length() > 0){
                                    params.putString("method", "fql.query"); 
                                    params.putString("query", "SELECT object_id FROM like WHERE user_id=me() and object_id IN (" + sObjects + ")"); 
                                    mAsyncRunner.request(params, new LikedRequestListener());
                                }else hideLoading();
                            }          
                        }
                    }catch (Exception e) {
                        // A parse error, or a Graph error, ends loading like a failed request.
                        e.printStackTrace();
                        hideLoading();
                    }
                }
            });
        }
        
        @Override
        public void onFacebookError(FacebookError e, Object state) {
            // Every failure hides the progress bar, so the empty view can take its place.
            hideLoading();
        }
        public void onMalformedURLException(MalformedURLException e, Object state) {
            hideLoading();
        }
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
            hideLoading();
        }
        public void onIOException(IOException e, Object state) {
            hideLoading();
        }

    }
    
    /**
     * 
     * RequestListener for liked photos requests.
     * Marks the photos the user has liked in the adapter
     * 
     * */

    private class LikedRequestListener implements AsyncFacebookRunner.RequestListener {
        @Override
        public void onComplete(final String response, final Object state) {
            try {
                // The query returns a bare JSON array. Wrapping it as {"data": ...} lets it be
                // read like the photos response.
                JSONObject jsonRoot = Util.parseJson("{\"data\":"+response+"}");
                JSONArray responseArray = jsonRoot.getJSONArray("data");
                for (int i = 0; i < responseArray.length(); i++){
                    Object object   = responseArray.get(i);
                    oItemAdapter.sendLiked(((JSONObject)object).getString("object_id"));
                }
                bLoading = false;
                if(bOnFront) updateInfo();
            }catch (JSONException e) { }
            // Runs even when parsing failed, so the spinner always stops.
            hideLoading();
        }
        
        @Override
        public void onFacebookError(FacebookError e, Object state) { hideLoading(); }
        public void onMalformedURLException(MalformedURLException e, Object state) { hideLoading(); }
        public void onFileNotFoundException(FileNotFoundException e, Object state) { hideLoading(); }
        public void onIOException(IOException e, Object state) { hideLoading(); }
    }
}
