/*
 * Shows one feed item (owner name, caption, time ago, service icon, profile picture and large
 * image) with its comments and its list of sharing users, and lets the user favorite it, share it
 * or open a reply screen. The fragment lifecycle runs these steps in order: onAttach keeps the
 * activity, onCreate reads the item and owner id from the arguments, and onCreateView fills the
 * header and calls refresh. refresh sends three GET requests to the item's like, share and comment
 * endpoints. Their handlers store the flag, counts and JSON arrays in fields, then attach a
 * likeAdapter to the gallery and a commentsAdapter to the list. offSpinner counts finished
 * requests so it can hide the loading bar.
 */
package com.elrenia.photofeed.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.elrenia.photofeed.R;
import com.elrenia.photofeed.models.Comment;
import com.elrenia.photofeed.models.Item;
import com.elrenia.photofeed.network.http.JsonHttpResponseHandler;
import com.elrenia.photofeed.network.http.RequestParams;
import com.elrenia.photofeed.ui.phone.CommentsTwitterActivity;
import com.elrenia.photofeed.ui.phone.TweetActivity;
import com.elrenia.photofeed.ui.widgets.CustomImageView;
import com.elrenia.photofeed.ui.widgets.CustomTextViewTTF;
import com.elrenia.photofeed.ui.widgets.ShowLastItemListView;
import com.elrenia.photofeed.utils.TimeAgo;
import com.elrenia.photofeed.utils.imageloader.ImageDownloader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsTwitterFragment extends Fragment  {



	
	/**
	 * Intent extra key for the initial reply text; the reply button sends an empty string under
	 * it.
	 */
	public final static String EXTRA_MESSAGE = "extra_message";
	
	
	/**
	 * Both adapters are rebuilt from fresh JSON on every successful refresh response, so any rows
	 * added locally are replaced by the server's list at that point.
	 */
	private commentsAdapter oCommentsAdapter;
	private likeAdapter oLikesAdapter;
	private Item oItem;
	private ElreniaApplication myApp;
	private Activity activity;
	private ShowLastItemListView oListView;
	private Gallery oGalleryView;
	private ViewGroup mRootView;
	/**
	 * Whether the current user has favorited the item. refresh sets it from the server, and
	 * favorite flips it locally before sending its request.
	 */
	private boolean bUserLike; 
	/**
	 * Comment count used to scroll the list. The commentsAdapter constructor and the comment
	 * response handler both set it, and mCommentAddedTask increments it after calling refresh.
	 */
	private int iLenghtComments = 0;
	/**
	 * Both counts are shown in parentheses, for example 5 becomes " (5)".
	 */
	private long countComments = 0;
	private long countLikes = 0;
	private JSONArray oComments;
	private JSONArray oLikes;
	private String sOwner;
	
	
	Runnable mCommentAddedTask = new Runnable() {

		@Override
		public void run() {
			refresh();
			iLenghtComments++;
		}
	};
	
	/**
	 * Posted through mHandler so the gallery adapter is notified on the thread that created the
	 * handler. The null check covers the time before any share response has built the adapter.
	 */
	Runnable mLikesChangedTask = new Runnable() {

		@Override
		public void run() {
			if (oLikesAdapter!=null)
				oLikesAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Number of offSpinner calls so far. It is never reset, so once it leaves 0 only the first
	 * refresh shows the progress bar.
	 */
	private int iCountSpinner = 0;
	private Handler mHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mRootView is reused later by updateCountLikes, updateCountComments, refresh and
		// offSpinner, so refresh needs this view to exist first.
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_comments_twitter, null);
		
		oGalleryView = (Gallery) mRootView.findViewById(R.id.likesGallery);
		oListView = (ShowLastItemListView) mRootView.findViewById(R.id.commentsListView);
		
		CustomTextViewTTF oTextName = (CustomTextViewTTF) mRootView.findViewById(R.id.comment_photo_profile_name);
		TextView oTextTweet= (TextView) mRootView.findViewById(R.id.comments_tweet_body_text);
		TextView oTextTimeago= (TextView) mRootView.findViewById(R.id.comment_photo_profile_timeago);
		CustomImageView oProfilePhoto = (CustomImageView) mRootView.findViewById(R.id.comment_photo_profile_imageview);
		ImageView  oServicePhoto = (ImageView) mRootView.findViewById(R.id.comment_photo_profile_service);
		ImageView  oPhoto = (ImageView) mRootView.findViewById(R.id.comment_photo);
		
		// oItem and activity must already be set by onCreate and onAttach, which the fragment
		// lifecycle runs before this method.
		final ImageDownloader imageDownloader = new ImageDownloader(activity.getBaseContext(), oItem.getStreamID());
		
		oTextName.setText(oItem.getOwnerName());
		oTextTimeago.setText(TimeAgo.timeAgo("", oItem  .getDate(), activity));
		oTextTweet.setText(Html.fromHtml(oItem.getCaption()));
		// A path with no "http" in it, such as a protocol-relative "//host/x.png", gets "http:" in
		// front of it. A null path is passed to the downloader unchanged.
		String sPathImageService = oItem.getServiceImage();
		if (sPathImageService != null)
			if (!sPathImageService.contains("http"))
				sPathImageService = "http:" + sPathImageService;
		imageDownloader.download(sPathImageService, oServicePhoto);		
		String sPathImageProfile = oItem.getProfilePicture();
		if (sPathImageProfile != null)
			if (!sPathImageProfile.contains("http"))
				sPathImageProfile = "http:" + sPathImageProfile;
		imageDownloader.download(sPathImageProfile, oProfilePhoto);
		
		imageDownloader.download(oItem.getImageLarge(), oPhoto);
		
		// The reply control is a Button, not a text field: clicking it opens TweetActivity with
		// the item and an empty message instead of typing here.
		Button edit = (Button) mRootView.findViewById(R.id.comment_edittext);
		edit.setHint(getString(R.string.comments_twitter) + " " + oItem.getOwnerName());
		
		// Without a valid twitter service state for the user, the whole comment bar is removed and
		// no click listener is attached.
		if(!myApp.getElreniaUser().getService ("twitter").isStateValid() ) {
			mRootView.findViewById(R.id.comment_bar).setVisibility(View.GONE);
		}
		else {
			edit.setOnClickListener(new View.OnClickListener()  
			{
						
				@Override
				public void onClick(View arg0) {
					
					Intent intent = new Intent(activity, TweetActivity.class);
			        intent.putExtra("object_send", oItem);
			        intent.putExtra(EXTRA_MESSAGE, "");
			        ((BaseActivity)activity).openActivityOrFragment(intent);
				}
											
			});
		}
		
		
		refresh();
		
		return mRootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (ElreniaApplication) activity.getApplication();
		// The fragment arguments are turned back into an Intent so the item (a Serializable) and
		// the owner id can be read as extras. sOwner is later sent as stream_owner_id in every
		// refresh request.
		Intent i = ActionActivity.fragmentArgumentsToIntent(getArguments()); 
		
		oItem = (Item)i.getExtras().getSerializable("object_send");
		sOwner = i.getExtras().getString("object_owner");
		myApp.getMixPanel().trackMixPanelEvent("twitter_reply", null);

	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Keeps the soft keyboard hidden whenever the screen comes back, since there is no text
		// input here.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	
	}

	
	
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		activity=a;
	}
	


	/**
	 * Each entry pairs a user id (name) with that user's profile picture URL (value). Only the URL
	 * is drawn, as one image per gallery cell.
	 */
	public class likeAdapter extends BaseAdapter {


		private LayoutInflater infla = null;
		private Activity activity;
		private ArrayList<BasicNameValuePair> oIdsSet = new ArrayList<BasicNameValuePair>();

		private final ImageDownloader imageDownloader;
		
		public likeAdapter(Activity a, JSONArray oJALikesSet) {
			activity = a;
			if (oJALikesSet!=null) {
				for (int i = 0; i < oJALikesSet.length(); i++) {
					try {

						// An entry missing user, user_id or profile_pic throws JSONException and
						// is skipped, so the gallery can hold fewer users than the share count
						// shows.
						oIdsSet.add(new BasicNameValuePair(((JSONObject) oJALikesSet.get(i)).getJSONObject("user").getString("user_id") , ((JSONObject) oJALikesSet.get(i)).getJSONObject("user").getString("profile_pic")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} 
			
			infla = activity.getLayoutInflater();
			
			imageDownloader = new ImageDownloader(activity.getBaseContext(), "ProfileTw");

		}

		public int getCount() {

			return oIdsSet.size() ;
		}

		public Object getItem(int position) {
			return oIdsSet.get(position);
		}
		
		/**
		 * Adds the current user to the gallery at most once. The twitter access token is parsed as
		 * JSON to get user_id and screen_name. If that id is already listed, nothing changes.
		 * Otherwise countLikes goes up, the label is redrawn and a picture URL built from
		 * screen_name is appended. Parse errors are printed and add nothing.
		 */
		public void addLike() {
			try {
				
				boolean bFindit=false;
				
				JSONObject j = Util.parseJson (myApp.getElreniaUser().getService ("twitter").getAccessToken());
				String id = j.getString("user_id");
				for (int i=0; i<oIdsSet.size(); i++) {
					if (oIdsSet.get(i).getName().equals(id)) {
						bFindit = true;
						break;
					}
				}
				
				if (!bFindit) {
					countLikes++;
					updateCountLikes();
					oIdsSet.add(new BasicNameValuePair(id, String.format("http://api.twitter.com/1/users/profile_image?screen_name=%1$s&size=bigger", j.getString("screen_name"))));
					// The adapter is notified through the handler's posted runnable mLikesChangedTask
					// rather than directly.
					mHandler.post(mLikesChangedTask);
				}
				
			} catch (FacebookError e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			View vi = convertView;

			// Recycled rows are reused as they are; only the image is set again, so every position
			// always gets its own URL.
			if (convertView == null)
				vi = infla.inflate(R.layout.item_like_photo, null);

			ImageView oLikeImage = (ImageView) vi.findViewById(R.id.like_image);

			
			imageDownloader.download(oIdsSet.get(position).getValue(), oLikeImage);

			return vi;
		}
	}
	
	/**
	 * Turns the comment JSON array into Comment rows and renders each as the author's avatar, a
	 * bold name followed by the message, and a time ago.
	 */
	public class commentsAdapter extends BaseAdapter  {
		
		private LayoutInflater infla = null;
		private Activity activity;
		private ArrayList<Comment> oCommentSet;

		private final ImageDownloader imageDownloader;
		
		public commentsAdapter(Activity a, JSONArray oJACommentsSet) {
			activity = a;
			oCommentSet = new ArrayList <Comment> ();
			if (oJACommentsSet!=null) {
				// Records the full array length before parsing, so entries later skipped by
				// JSONException are still counted.
				iLenghtComments = oJACommentsSet.length() ;
				for (int i = 0; i < oJACommentsSet.length(); i++) {
					try {
						JSONObject	jo = (JSONObject) oJACommentsSet.get(i);						
						String content = jo.getString("content");
						String fromname = jo.getJSONObject("user").getString("alias");
						// The user's profile_pic URL is stored in the Comment's from-id slot, and
						// getView downloads it from there as the avatar.
						String fromid = jo.getJSONObject("user").getString("profile_pic");
						String date = jo.getString("date");
						String id = jo.getString("id");
						oCommentSet.add(new Comment(id,fromid,fromname, content, date));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} 
			
			infla = a.getLayoutInflater();
			
			imageDownloader = new ImageDownloader(a.getBaseContext(), "comments");

		}
		
		/**
		 * Appends a comment by the current user, stamped with the local time in the pattern
		 * yyyy-MM-dd'T'HH:mm:ss. It does not notify the list, so the row appears only after
		 * notifyDataSetChanged or a new adapter.
		 */
		public void addComment(String id, String message) {
			Date now = new Date();
			SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Comment c = new Comment(id, myApp.getElreniaUser().getUserId(), myApp.getElreniaUser().getUsername(), message, form.format(now));
			oCommentSet.add(c);						
		}
		
				
		@Override
		public int getCount() {
			return oCommentSet.size();
		}

		@Override
		public Object getItem(int position) {
			return oCommentSet.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View vi = convertView;
			
			
			if (convertView == null)
				vi = infla.inflate(R.layout.item_listview_comment, null);
			
			
			CustomImageView oCommentImage = (CustomImageView)vi.findViewById(R.id.comment_profile_image); 
						
			imageDownloader.download(oCommentSet.get(position).getFromId(), oCommentImage);
			
			TextView oMessage = (TextView)vi.findViewById(R.id.comment_message);
			
			oMessage.setText(Html.fromHtml("<b>" + oCommentSet.get(position).getName() + "</b> " +oCommentSet.get(position).getMessage() ));
			
			
 			// The created time is read as epoch milliseconds. A value that is not a plain number
 			// makes parseLong throw, the catch prints it, and the time-ago text keeps whatever the
 			// view already held.
 			try {
				TextView oTimeago = (TextView)vi.findViewById(R.id.comment_timeago);
				oTimeago.setText(TimeAgo.timeAgo("", Long.parseLong(oCommentSet.get(position).getCreatedTime()), activity));
			} catch (Exception e) {
				e.printStackTrace();
			}

			
			return vi;
		}
		
	}
	
	/**
	 * Flips the favorite state and the icon first, then posts or deletes the like. No response
	 * handler is passed, so the request's outcome never changes the icon back.
	 */
	public void favorite() {
		RequestParams oParamsForComment = new RequestParams ();
		oParamsForComment.put("service_name",  oItem.getService());		
		String id = oItem.getServicePictureID();
		bUserLike=!bUserLike;
		updateIcon();
		if (bUserLike) {
			myApp.getElreniaRestClient().post(String.format("/items/%1$s/like", id), oParamsForComment, null);
		} else {
			myApp.getElreniaRestClient().delete(String.format("/items/%1$s/like", id), oParamsForComment, null);			
		}
	}
	
	
	/**
	 * On API 11 and up the icon lives in the action bar menu, which requires the host to be a
	 * CommentsTwitterActivity. Older versions use the compat action bar's ImageButton found in the
	 * activity layout.
	 */
	@SuppressLint("NewApi")
	private void updateIcon () {
		if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB) {
			if (bUserLike)
				((CommentsTwitterActivity)activity).getMenu().findItem(R.id.menu_favorite_twitter).setIcon(R.drawable.ic_action_twitter_favorite_on);			
			else	
				((CommentsTwitterActivity)activity).getMenu().findItem(R.id.menu_favorite_twitter).setIcon(R.drawable.ic_action_twitter_favorite);
		} else {
			ImageButton imageFavorite = (ImageButton) activity.findViewById(R.id.actionbar_compat_item_favorite_twitter);
			if (bUserLike)
				imageFavorite.setImageResource(R.drawable.ic_action_twitter_favorite_on);
			else	
				imageFavorite.setImageResource(R.drawable.ic_action_twitter_favorite);
		}
	}
	

	/**
	 * Does nothing until a share response has created the gallery adapter. Once it exists, the
	 * share post is sent even when addLike finds the user already listed.
	 */
	public void retweet() {
		RequestParams oParamsForComment = new RequestParams ();
		oParamsForComment.put("service_name",  oItem.getService());		
		String id = oItem.getServicePictureID();
		
		if (oLikesAdapter!=null) {
			oLikesAdapter.addLike();
			myApp.getElreniaRestClient().post(String.format("/items/%1$s/share", id), oParamsForComment, null);
		}
			
	}
	
	
	private void updateCountLikes() {
		CustomTextViewTTF oTextFavorites = (CustomTextViewTTF) mRootView.findViewById(R.id.comments_retweets_text);
		oTextFavorites.setText(" (" + countLikes + ")");			
	}
	
	private void updateCountComments() {
		CustomTextViewTTF oTextFavorites = (CustomTextViewTTF) mRootView.findViewById(R.id.comments_twitter_text);
		oTextFavorites.setText(" (" + countComments + ")");
	}
	
	
	/**
	 * All three requests use the same parameters (service, stream owner, stream id, item id) and
	 * the service picture id in the path. The like response only sets bUserLike and the icon, and
	 * reaches offSpinner only on failure. The share and comment handlers call offSpinner on both
	 * outcomes.
	 */
	public void refresh() {
		
		if (iCountSpinner==0) {
			ProgressBar mProgressBarLoading = (ProgressBar) mRootView.findViewById(R.id.gallery_loading_progress);
			mProgressBarLoading.setVisibility(View.VISIBLE);
		}		
		
		RequestParams oParamsForShare = new RequestParams ();
		oParamsForShare.put("service_name",  oItem.getService());
		oParamsForShare.put("stream_owner_id", sOwner);
		oParamsForShare.put("stream_id", oItem.getStreamID());
		oParamsForShare.put("service_item_id", oItem.getId());
	
		String id = oItem.getServicePictureID();
		
		myApp.getElreniaRestClient().get(String.format("/items/%1$s/like", id), oParamsForShare, new JsonHttpResponseHandler( ) {

			
			@Override
			public void onSuccess(JSONObject response) {
								
				try {
					JSONObject  d = response.getJSONObject("data");
					// Any missing key or type mismatch is swallowed, leaving bUserLike and the
					// icon as they were.
					bUserLike = d.getBoolean("userLikes");
					updateIcon();
				} catch (Exception e) {}
	
			}
		
			
			@Override
			public void onFailure(Throwable e) {
				offSpinner();
			}
		});

	
		myApp.getElreniaRestClient().get(String.format("/items/%1$s/share", id), oParamsForShare, new JsonHttpResponseHandler( ) {

			
			@Override
			public void onSuccess(JSONObject response) {
				
				try {
					JSONObject  d = response.getJSONObject("data");
					countLikes= d.getLong("count");
					updateCountLikes();
					// If parsing fails here, oLikes keeps the array from an earlier refresh, so
					// the gallery is rebuilt from old data, not hidden.
					oLikes = d.getJSONArray("entities");
				} catch (Exception e) {}
				
				if (oLikes!=null) {
					oLikesAdapter = new likeAdapter(activity, oLikes);
					oGalleryView.setAdapter(oLikesAdapter);
					alignGalleryToLeft(oGalleryView);
				} else {
					oGalleryView.setVisibility(View.GONE);
				}
				
				offSpinner();
			}
			

			
			@Override
			public void onFailure(Throwable e) {
				offSpinner();
			}

		});
		
		
		myApp.getElreniaRestClient().get(String.format("/items/%1$s/comment", id), oParamsForShare, new JsonHttpResponseHandler( ) {

			
			@Override
			public void onSuccess(JSONObject response) {
				
				try {
					JSONObject  d = response.getJSONObject("data");
					countComments= d.getLong("count");
					updateCountComments();
					oComments = d.getJSONArray("entities");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (oComments!=null) {
					oCommentsAdapter = new commentsAdapter(activity, oComments);
					// Scrolls to a position equal to the comment count, aiming at the end of the
					// list so the newest comments show. An empty array leaves the list at the top.
					if (oComments!=null)
						iLenghtComments = oComments.length();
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
	

	/**
	 * Shifts the gallery left with a negative left margin. With width 720, item 100 and spacing
	 * 10, offset = 720 − 100 − 20 = 600, giving a margin of −600. When the screen is no wider than
	 * one item (80 vs 100), offset = 40 − 50 − 10 = −20, giving a margin of +20.
	 */
	private void alignGalleryToLeft(Gallery gallery) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int galleryWidth = metrics.widthPixels;
		int itemWidth = activity.getResources().getDimensionPixelSize(R.dimen.gallery_item_width);
		int spacing = activity.getResources().getDimensionPixelSize(R.dimen.gallery_spacing);

		int offset;
		if (galleryWidth <= itemWidth) {
			offset = (galleryWidth / 2) - (itemWidth / 2) - spacing;
		} else {
			offset = galleryWidth - itemWidth - (spacing * 2);
		}

		final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
		mlp.setMargins(-offset, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
	}

	// Hides the loading spinner once two of the requests have finished
	private void offSpinner() {
		iCountSpinner++;
		// This only triggers on the exact count of 2. Calls after that keep counting but change
		// nothing.
		if (iCountSpinner==2) {
			ProgressBar mProgressBarLoading = (ProgressBar) mRootView.findViewById(R.id.gallery_loading_progress);
			mProgressBarLoading.setVisibility(View.GONE);
		}
	}
	

}
