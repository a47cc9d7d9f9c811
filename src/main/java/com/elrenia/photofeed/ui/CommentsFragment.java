/*
 * Shows one item's photo, owner header, a strip of likes and a list of comments, and lets the user
 * post comments and toggle a like. onAttach stores the activity, onCreate reads the item and owner
 * from the arguments, and onCreateView fills the header and calls refresh. refresh sends two GET
 * requests, one for likes and one for comments, and each success builds its adapter. Until an
 * adapter exists, posting or liking does nothing. Local changes update the adapters and counters
 * at once and then send a request with no response handler. The iCountSpinner field tracks when
 * both loads have finished.
 */
package com.elrenia.photofeed.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.models.Comment;
import com.elrenia.photofeed.models.Item;
import com.elrenia.photofeed.network.http.JsonHttpResponseHandler;
import com.elrenia.photofeed.network.http.RequestParams;
import com.elrenia.photofeed.ui.phone.CommentsActivity;
import com.elrenia.photofeed.ui.widgets.CustomImageView;
import com.elrenia.photofeed.ui.widgets.CustomTextViewTTF;
import com.elrenia.photofeed.ui.widgets.ShowLastItemListView;
import com.elrenia.photofeed.utils.TimeAgo;
import com.elrenia.photofeed.utils.imageloader.ImageDownloader;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsFragment  extends Fragment {
	private ViewGroup mRootView;
	private Activity	activity;
	private ElreniaApplication 	myApp;
	private ShowLastItemListView oListView;
	/**
	 * Comment entities from the last successful response. The field stays null if parsing fails
	 * before the array is read.
	 */
	private JSONArray oComments;
	/**
	 * Number of comments, used to scroll the list to the end. It is set when comments load and
	 * incremented by mCommentAddedTask after each local post.
	 */
	private int iLenghtComments=0;
	/**
	 * Both counters are first set from the server's "count" values and are then changed locally by
	 * addComment, addLike and removeLike.
	 */
	private long countLikes=0;
	private long countComments=0;
	
	/**
	 * Posted through mHandler after a local comment is added. It clears the input, refreshes the
	 * list, scrolls to the end and hides the keyboard.
	 */
	Runnable mCommentAddedTask = new Runnable() { 
	    public void run() {
			EditText oEditText= (EditText)mRootView.findViewById(R.id.comment_edittext);
			oEditText.setText("");
			iLenghtComments++;
	    	if (oCommentsAdapter!=null)
	    		oCommentsAdapter.notifyDataSetChanged();
	    	oListView.setSelection(iLenghtComments);
	    	InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(mRootView.findViewById(R.id.comment_edittext).getWindowToken(), 0);
	    }
	};
	
	/**
	 * Posted through mHandler by addLike and removeLike so that the strip redraws after its list
	 * changes.
	 */
	Runnable mLikesChangedTask = new Runnable() { 
	    public void run() {
	    	if (oLikesAdapter!=null)
	    		oLikesAdapter.notifyDataSetChanged();
	    }
	};	
	
	private commentsAdapter oCommentsAdapter;
	private Gallery			oGalleryView;
	private JSONArray	oLikes;
	private likeAdapter oLikesAdapter;
	/**
	 * Set from "userLikes" in the likes response and flipped by like().
	 */
	private boolean		bUserLike;
	
	private Item		oItem;
	/**
	 * Sent as stream_owner_id in both refresh requests.
	 */
	private String		sOwner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity field is set in onAttach, which runs before onCreate, so it is not null
		// here.
		myApp = (ElreniaApplication) activity.getApplication();
   		Intent intent = ActionActivity.fragmentArgumentsToIntent(getArguments());
		// The item and owner are read from the extras under the keys "object_send" and
		// "object_owner".
		oItem			= (Item) intent.getExtras().getSerializable("object_send");
		sOwner			= intent.getExtras().getString("object_owner");
		myApp.getMixPanel().trackMixPanelEvent("read_comments",null);
	}
	
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_comments, null);
		oGalleryView = (Gallery) mRootView.findViewById(R.id.likesGallery);
		oListView	 = (ShowLastItemListView) mRootView.findViewById(R.id.commentsListView);
		
		CustomTextViewTTF oTextName;
		CustomImageView	  oProfilePhoto;
		ImageView 		  oServicePhoto;
		TextView		  oTextTimeago;
		ImageView  		  oPhoto;
		
        oTextName		= (CustomTextViewTTF)mRootView.findViewById(R.id.comment_photo_profile_name);
        oTextTimeago	= (TextView)mRootView.findViewById(R.id.comment_photo_profile_timeago);
        oProfilePhoto	= (CustomImageView)mRootView.findViewById(R.id.comment_photo_profile_imageview);
        oServicePhoto	= (ImageView)mRootView.findViewById(R.id.comment_photo_profile_service);
		oPhoto			= (ImageView)mRootView.findViewById(R.id.comment_photo);
		
        // One downloader, keyed by the item's stream id, loads all three header images.
        ImageDownloader imageDownloader = new ImageDownloader(activity.getBaseContext(),oItem.getStreamID());
		
		oTextName.setText(oItem.getOwnerName());
		
		String sPathImage=null;
		
		//set the timeago
		oTextTimeago.setText(TimeAgo.timeAgo(oItem.getDate(), activity));
		//set image of the service
		sPathImage = oItem.getServiceImage();
		if (sPathImage!=null && !sPathImage.contains("http")){
			sPathImage = "http:" + sPathImage;
		}
		imageDownloader.download(sPathImage, oServicePhoto);
		//image of the profile
		sPathImage = oItem.getProfilePicture();
		if (sPathImage!=null && !sPathImage.contains("http")){
			sPathImage = "http:" + sPathImage;
		}		
		imageDownloader.download(sPathImage, oProfilePhoto);

		//image
		imageDownloader.download(oItem.getImageLarge(), oPhoto);
        
		mRootView.findViewById(R.id.comment_button_post).setOnClickListener(new View.OnClickListener() {
    		public void onClick(View arg0) {
				//Post the comment
				String sText= ((EditText)mRootView.findViewById(R.id.comment_edittext)).getText().toString();
				// Text that is empty or only whitespace is not posted, nor anything before the
				// comments have loaded; the text then stays in the field.
				if (sText.trim().length()>0 && oCommentsAdapter!=null){
					//Show the comment in the ui
					oCommentsAdapter.addComment("0",sText);
					//Send the comment
					RequestParams oParamsForComment = new RequestParams();
					oParamsForComment.put("service_name", oItem.getService());
					oParamsForComment.put("text", sText);
					// The request has no response handler, so the comment that was added locally
					// stays in the list whatever the server answers. Until the list reloads, it
					// carries the id "0".
					myApp.getElreniaRestClient().post(String.format("/items/%1$s/comment", oItem.getServicePictureID()),oParamsForComment,null);
				}
			}
    	});
		
		refresh();
		
		return mRootView;
	}

    /**
     * The same endpoint path serves both actions: POST adds a like and DELETE removes it.
     */
    public void like(){
		RequestParams oParamsForComment = new RequestParams();
		oParamsForComment.put("service_name", oItem.getService());
		String id=oItem.getServicePictureID(); 
		// Until the likes have loaded, whether the user likes the item is unknown, so the tap is
		// ignored.
		if (oLikesAdapter==null) return;
		// The flag is flipped and the icon redrawn before the request is sent, so the new state
		// shows at once.
		bUserLike =! bUserLike;
		updateIcon();
		if (oLikesAdapter!=null){
			if (bUserLike){
				oLikesAdapter.addLike(myApp.getElreniaUser().getUserId());
				myApp.getElreniaRestClient().post(String.format("/items/%1$s/like",id), oParamsForComment, null);
			} else {
				oLikesAdapter.removeLike(myApp.getElreniaUser().getUserId());
				myApp.getElreniaRestClient().delete(String.format("/items/%1$s/like",id), oParamsForComment, null);
			}
		}
    }

	private void updateIcon(){
    	// On Honeycomb and later the icon is an item in CommentsActivity's options menu, so the
    	// host must be that activity. On earlier versions it is an ImageButton in the compat
    	// action bar.
    	if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			if (bUserLike)
				((CommentsActivity)activity).getMenu().findItem(R.id.menu_like).setIcon(R.drawable.ic_action_facebook_like_on);
			else
				((CommentsActivity)activity).getMenu().findItem(R.id.menu_like).setIcon(R.drawable.ic_action_facebook_like);
    	} else {
    		ImageButton imageFavorite = (ImageButton)activity.findViewById(R.id.actionbar_compat_item_like);
    		if (bUserLike)
    			imageFavorite.setImageResource(R.drawable.ic_action_facebook_like_on);
    		else
    			imageFavorite.setImageResource(R.drawable.ic_action_facebook_like);
    	}
    }
    
    private void updateCountLikes(){
    	CustomTextViewTTF oTextFavorites;
		oTextFavorites= (CustomTextViewTTF)mRootView.findViewById(R.id.comments_favorite_text);
		// A count of 3 is shown as " (3)".
		oTextFavorites.setText(" ("+countLikes+")");
    }
    
    private void updateCountComments(){
    	CustomTextViewTTF oTextFavorites;
		oTextFavorites= (CustomTextViewTTF)mRootView.findViewById(R.id.comments_facebook_text);
		oTextFavorites.setText(" ("+countComments+")");
    }
    
    /**
     * Counts the refresh requests that have finished, whether they succeeded or failed. offSpinner
     * hides the spinner when the count reaches 2.
     */
    private int iCountSpinner=0;
    private Handler mHandler = new Handler();
    
    public void refresh(){
    	//put the progress
    	if (iCountSpinner==0){
			ProgressBar progSpin = (ProgressBar) mRootView.findViewById(R.id.gallery_loading_progress);
			progSpin.setVisibility(View.VISIBLE);
    	}
    	
    	RequestParams oParamsForShare = new RequestParams();
		oParamsForShare.put("service_name",		oItem.getService());
		oParamsForShare.put("stream_owner_id", 	sOwner);
		oParamsForShare.put("stream_id",		oItem.getStreamID() );
		oParamsForShare.put("service_item_id", 	oItem.getId());
    	
		String id=oItem.getServicePictureID(); 
		
		// The two requests run independently. Each success and failure path calls offSpinner, so
		// the counter reaches 2 whichever way they end.
		myApp.getElreniaRestClient().get(String.format("/items/%1$s/like",id), oParamsForShare, new JsonHttpResponseHandler() {
    		@Override
		    public void onSuccess(JSONObject response) {
		    	//in case of problem with the JSON response.
		    	try {
		    		JSONObject data = response.getJSONObject("data");
		    		// These steps run in order inside one try block, so an exception skips the
		    		// rest. For example, a missing "userLikes" leaves oLikes set but bUserLike and
		    		// the icon unchanged.
		    		countLikes = data.getLong("count");
		    		updateCountLikes();
		    		oLikes 		= data.getJSONArray("entities"); 
		    		bUserLike   =data.getBoolean("userLikes");
		    		updateIcon();
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
		    	// oLikes is null when no "entities" array has been read; in that case the strip is
		    	// hidden.
		    	if (oLikes!=null){
		    		oLikesAdapter = new likeAdapter(activity,oLikes);
					oGalleryView.setAdapter(oLikesAdapter);
					alignGalleryToLeft(oGalleryView);
				} else {
					//no likes, hide the strip
					oGalleryView.setVisibility(View.GONE);
				}
				offSpinner();
    		}
    		
    		@Override
    		public void onFailure(Throwable e) {
    			offSpinner();
    		}
		});
		
		myApp.getElreniaRestClient().get(String.format("/items/%1$s/comment",id), oParamsForShare, new JsonHttpResponseHandler() {
    		@Override
		    public void onSuccess(JSONObject response) {
		    	//in case of problem with the JSON response.
		    	try {
		    		JSONObject data = response.getJSONObject("data");
		    		countComments = data.getLong("count");
		    		updateCountComments();
		    		oComments = data.getJSONArray("entities"); 
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
		    	// The adapter is built even when oComments is null, which gives an empty adapter
		    	// that allows posting. It is attached to the list only when entities were read.
		    	oCommentsAdapter = new commentsAdapter(activity,oComments);
				if (oComments!=null){
					//get the lenght for automatic scrolling
					if (oComments!=null)
						iLenghtComments=oComments.length();
					oListView.setAdapter(oCommentsAdapter);
					if (iLenghtComments!=0)
						oListView.setSelection(iLenghtComments);
				}
				offSpinner();
    		}
    		
    		@Override
    		public void onFailure(Throwable e) {
    			offSpinner();
    		}
		});		
    }
    
    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // Stored for onCreate, the adapters and the other helpers, which all use this activity.
        this.activity = a;
    }
    
    /**
     * Turns the comment entities into Comment objects. An entry with a missing field throws inside
     * the loop and is skipped on its own, so the other entries still load.
     */
    public class commentsAdapter extends BaseAdapter{
        private Activity activity;
        private ArrayList<Comment> oCommentSet;
        private LayoutInflater infla = null;
        private final ImageDownloader imageDownloader;
       
        public commentsAdapter(Activity a, JSONArray oJACommentsSet) {
            activity = a;
            oCommentSet = new ArrayList<Comment>();
            String content; 
			String fromname; 
			String fromid;
			String date; 
			String id;
            
            // set JsonArray data inside de ViewArray
            if (oJACommentsSet!=null) {
            	// Updates the outer iLenghtComments field, which the scroll-to-end code uses.
            	iLenghtComments=oJACommentsSet.length();
				for (int i=0;i<oJACommentsSet.length();i++){
					try {
						JSONObject jo=(JSONObject)oJACommentsSet.get(i);
						content=jo.getString("content");
						fromname=jo.getJSONObject("user").getString("real_name");
						// The profile_pic URL is stored in the Comment's from-id slot, and getView
						// downloads it as the avatar.
						fromid=jo.getJSONObject("user").getString("profile_pic");
						date=jo.getString("date");
						id=jo.getString("id");
						oCommentSet.add(new Comment(id, fromid, fromname, content, date));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
            }
            infla = a.getLayoutInflater();
            imageDownloader = new ImageDownloader(a.getBaseContext(),"comments");
    	}
        
        public void addComment(String id, String message){
        	Date date = new Date();
        	// The created time is stored as whole seconds in a string; for example, getTime() of
        	// 12345678 ms gives "12345". The avatar URL is built from the current user's id.
        	Comment oComment = new Comment(id,String.format("http://graph.facebook.com/%1$s/picture?type=square",myApp.getElreniaUser().getUserId()),myApp.getElreniaUser().getUsername(),message,new StringBuilder().append(date.getTime()/1000).toString()); 
        	oCommentSet.add(oComment);
        	countComments++;
    		updateCountComments();
    		// The refresh runs later through mHandler, after the new Comment is already in
    		// oCommentSet.
    		mHandler.post(mCommentAddedTask);
        }
        
		public int getCount() {
			return oCommentSet.size();
		}
	
		public Object getItem(int position) {
			return oCommentSet.get(position);
		}
	
		public long getItemId(int position) {
			return position;
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			View vi=convertView;
			if(convertView==null){
				// Rows are recycled, so every field is set again on each call.
				vi = infla.inflate(R.layout.item_listview_comment, null);
			}
			
			CustomImageView 	oCommentImage = (CustomImageView) vi.findViewById(R.id.comment_profile_image);
			imageDownloader.download(oCommentSet.get(position).getFromId(),oCommentImage);
			
			TextView oMessage= (TextView) vi.findViewById(R.id.comment_message);
			// Names and comments are plain text, so their <, > and & are escaped for the markup.
			oMessage.setText(Html.fromHtml("<b>"+TextUtils.htmlEncode(oCommentSet.get(position).getName())+"</b> " + TextUtils.htmlEncode(oCommentSet.get(position).getMessage())));
			
			try {
				TextView oTimeago= (TextView) vi.findViewById(R.id.comment_timeago);
				// The created-time string must parse as a long. If it does not, the exception is
				// swallowed and the row's timeago text is left unchanged.
				oTimeago.setText(getString(R.string.commented)+" " + TimeAgo.timeAgo(Long.parseLong(oCommentSet.get(position).getCreatedTime()), activity));
			} catch (Exception e){
			}
			return vi;
	    }    	
    }
    
    /**
     * Holds one pair per like: the name is the user id and the value is the profile-picture URL.
     * addLike and removeLike match on the name.
     */
    public class likeAdapter extends BaseAdapter{
        private Activity activity;
        private ArrayList<BasicNameValuePair> oIdsSet =  new ArrayList<BasicNameValuePair>();
        private LayoutInflater infla = null;
        private final ImageDownloader imageDownloader;
       
        public likeAdapter(Activity a, JSONArray oJALikesSet) {
            activity = a;
        	// set JsonArray data inside de ViewArray
            if (oJALikesSet!=null) {
				for (int i=0;i<oJALikesSet.length();i++){
					try {
						oIdsSet.add(new BasicNameValuePair(((JSONObject)oJALikesSet.get(i)).getJSONObject("user").getString("user_id"),((JSONObject)oJALikesSet.get(i)).getJSONObject("user").getString("profile_pic")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
            } 
            infla = activity.getLayoutInflater();
			imageDownloader = new ImageDownloader(activity.getBaseContext(),"ProfileFB");
    	}
        
		public int getCount() {
			return oIdsSet.size();
		}
	
		public Object getItem(int position) {
			return oIdsSet.get(position);
		}
	
		public void addLike(String id){
			boolean bFindit=false;
			int i;
			//serch if i have the like..
			for (i=0;i<oIdsSet.size();i++){
				if (oIdsSet.get(i).getName().equals(id)){
					bFindit=true;
					break;
				}
			}
			//add only i dont have the like
			if (!bFindit){
				countLikes++;
				updateCountLikes();
				oIdsSet.add(new BasicNameValuePair(id,String.format("http://graph.facebook.com/%1$s/picture?type=square",id)));
				mHandler.post(mLikesChangedTask);		
			}
		}
	
		/**
		 * Removes only the first matching id. If no id matches, neither the list nor the count
		 * changes.
		 */
		public void removeLike(String id){
			for (int i=0;i<oIdsSet.size();i++){
				if (oIdsSet.get(i).getName().equals(id)){
					oIdsSet.remove(i);
					countLikes--;
					updateCountLikes();
					mHandler.post(mLikesChangedTask);		
					break;
				}
			}
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			
			View vi=convertView;
			if(convertView==null){
				vi = infla.inflate(R.layout.item_like_photo, null);
			}
			
			ImageView 	oLikeImage = (ImageView) vi.findViewById(R.id.like_image);
			imageDownloader.download(oIdsSet.get(position).getValue(),oLikeImage);

			return vi;
	    }
		
		public long getItemId(int position) {
			return position;
		}
    }
    
	//shift the gallery with a negative left margin so its items start at the left edge
	private void alignGalleryToLeft(Gallery gallery){
	  	// Example: with a screen width of 720, an item width of 100 and spacing of 10, the offset
	  	// is 720 - 100 - 20 = 600, so the left margin becomes -600. With a width of 80 and an item
	  	// width of 100, the offset is 40 - 50 - 10 = -20, so the left margin becomes +20.
	  	DisplayMetrics displaymetrics = new DisplayMetrics();
	  	activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    int iGalleryWidth = displaymetrics.widthPixels;
	    int iElementWidth = (int) activity.getResources().getDimensionPixelSize(R.dimen.gallery_item_width);
	    int iSpacing = (int) activity.getResources().getDimensionPixelSize(R.dimen.gallery_spacing);
	    int iOffset;
	    if (iGalleryWidth<=iElementWidth) iOffset=iGalleryWidth/2-iElementWidth/2-iSpacing;
	    else iOffset = iGalleryWidth-iElementWidth - iSpacing*2;
	    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
	    mlp.setMargins(-iOffset, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
	}
	
    /**
     * Called once for each finished request. The spinner is hidden exactly when the count hits 2,
     * and later calls leave it hidden.
     */
    private void offSpinner(){
    	iCountSpinner++;
		//take off the spinner after two fetches done, likes and comments
    	if (iCountSpinner==2){	
    		//take off the spinner
    		mRootView.findViewById(R.id.gallery_loading_progress).setVisibility(View.GONE);
    	}
    }
}
