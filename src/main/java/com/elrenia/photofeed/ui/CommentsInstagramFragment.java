/*
 * Shows one photo item with its owner header, a horizontal gallery of the people who liked it and
 * a list of its comments, loaded by two GET requests through the app's REST client. onAttach
 * stores the activity before onCreate reads the application from it, and onCreate unpacks the item
 * and its owner from the arguments before onCreateView uses them. Posting a comment or toggling a
 * like changes the adapters and counters locally first, then sends a POST or DELETE with no
 * response handler. A shared counter hides the loading spinner once both GET requests have
 * finished, whether they succeeded or failed.
 */
package com.elrenia.photofeed.ui;

import android.app.Activity;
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

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.elrenia.photofeed.R;
import com.elrenia.photofeed.models.Comment;
import com.elrenia.photofeed.models.Item;
import com.elrenia.photofeed.network.http.JsonHttpResponseHandler;
import com.elrenia.photofeed.network.http.RequestParams;
import com.elrenia.photofeed.ui.phone.CommentsInstagramActivity;
import com.elrenia.photofeed.ui.widgets.CustomImageView;
import com.elrenia.photofeed.ui.widgets.CustomTextViewTTF;
import com.elrenia.photofeed.ui.widgets.ShowLastItemListView;
import com.elrenia.photofeed.utils.TimeAgo;
import com.elrenia.photofeed.utils.imageloader.ImageDownloader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsInstagramFragment extends Fragment {
    private ViewGroup mRootView;
    private Activity activity;
    private commentsAdapter oCommentsAdapter;
    private likeAdapter oLikesAdapter;
    private Item oItem;
    private Gallery oGalleryView;
    private ShowLastItemListView oListView;
    private JSONArray oLikes, oComments;
    /**
     * Comment count used as the list selection to move toward the end; set from the loaded JSON
     * array and raised by one for each posted comment.
     */
    private int iLenghtComments=0;
    private String sOwner;
    /**
     * Starts as the server's count and is then changed locally by addLike and removeLike.
     */
    private long countLikes=0;
    private long countComments=0;
    private ElreniaApplication myApp;
    /**
     * Set from the "userLikes" field of the likes response and flipped by each accepted favorite()
     * call.
     */
    private boolean bUserLike;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity is set in onAttach, which the fragment lifecycle runs before onCreate, so it is
        // already non-null here.
        myApp = (ElreniaApplication) activity.getApplication();

        // The arguments must carry a serializable Item under "object_send" and the owner string
        // under "object_owner".
        Intent oIntent = ActionActivity.fragmentArgumentsToIntent(getArguments());
        oItem = (Item) oIntent.getExtras().getSerializable("object_send");
        sOwner = oIntent.getExtras().getString("object_owner");

        myApp.getMixPanel().trackMixPanelEvent("read_comments_instagram", null);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_comments_instagram, null);

        oGalleryView = (Gallery) mRootView.findViewById(R.id.likesGallery);
        oListView = (ShowLastItemListView) mRootView.findViewById(R.id.commentsListView);

        CustomTextViewTTF oTextName = (CustomTextViewTTF) mRootView.findViewById(R.id.comment_photo_profile_name);
        TextView oTextTimeago = (TextView) mRootView.findViewById(R.id.comment_photo_profile_timeago);

        CustomImageView oProfilePhoto = (CustomImageView) mRootView.findViewById(R.id.comment_photo_profile_imageview);
        ImageView oServicePhoto = (ImageView) mRootView.findViewById(R.id.comment_photo_profile_service);
        ImageView oPhoto = (ImageView) mRootView.findViewById(R.id.comment_photo);
        // One downloader, keyed by the item's stream ID, serves all three header images.
        ImageDownloader imageDownloader = new ImageDownloader(activity.getBaseContext(), oItem.getStreamID());

        oTextName.setText(oItem.getOwnerName());
        oTextTimeago.setText(TimeAgo.timeAgo("",oItem.getDate(), activity));

        String sPathImageService = oItem.getServiceImage();
        if (sPathImageService != null && !sPathImageService.contains("http")) {
            sPathImageService = "http:" + sPathImageService;
        }
        imageDownloader.download(sPathImageService,oServicePhoto);

        String sPathImageProfile = oItem.getProfilePicture();
        if (sPathImageProfile != null && !sPathImageProfile.contains("http")) {
            sPathImageProfile = "http:" + sPathImageProfile;
        }
        imageDownloader.download(sPathImageProfile,oProfilePhoto);

        imageDownloader.download(oItem.getImageLarge(), oPhoto);

        // Only a valid Instagram service state allows commenting. Otherwise the whole comment bar
        // is hidden and no click listener is set.
        if (myApp.getElreniaUser().getService("instagram").isStateValid()) {
            mRootView.findViewById(R.id.comment_button_post).setOnClickListener(new View.OnClickListener() { public void onClick(View arg0) {
                String sText = ((EditText) mRootView.findViewById(R.id.comment_edittext)).getText().toString();

                // Whitespace-only input is ignored, but non-blank text is sent untrimmed. Nothing
                // is sent before the comments have loaded; the text then stays in the field.
                if (sText.trim().length() > 0 && oCommentsAdapter != null) {
                    // The comment is shown locally before the POST is sent. The POST passes no
                    // handler, so its answer never changes the list. If addComment fails to read
                    // the user from the token, the POST is still sent.
                    oCommentsAdapter.addComment(sText);

                    RequestParams oParamsForComment = new RequestParams();
                    oParamsForComment.put("service_name", oItem.getService());
                    oParamsForComment.put("text", sText);

                    myApp.getElreniaRestClient().post(String.format("/items/%1$s/comment", oItem.getServicePictureID()), oParamsForComment, null);
                }
            }});
        } else {
            mRootView.findViewById(R.id.comment_bar).setVisibility(View.GONE);
        }


        refresh();

        return mRootView;
    }



    /**
     * Toggles the current user's like on the item: flips bUserLike, repaints the icon, then adds
     * or removes the local like and sends a POST or DELETE to "/items/{id}/like".
     */
    public void favorite() {

        RequestParams oParamsForComment = new RequestParams();
        oParamsForComment.put("service_name", oItem.getService());


        String id = oItem.getServicePictureID();
        // Until the likes response has created oLikesAdapter, whether the user likes the item is
        // unknown, so the tap is ignored.
        if (oLikesAdapter == null) return;
        // The flag is flipped before the icon update and the branch below, so both reflect the new
        // state.
        bUserLike = !bUserLike;
        updateIcon();
        if(oLikesAdapter != null){
        if (bUserLike) {
        	oLikesAdapter.addLike();
            myApp.getElreniaRestClient().post(String.format("/items/%1$s/like", id), oParamsForComment, null);
        } else {
        	oLikesAdapter.removeLike();
            myApp.getElreniaRestClient().delete(String.format("/items/%1$s/like", id), oParamsForComment, null);
        }
        }
    }
    
    /**
     * On Honeycomb and later the icon lives in the options menu of the host activity, which must
     * then be a CommentsInstagramActivity for the cast to hold. On older versions it is an
     * ImageButton in the compatibility action bar, looked up in the activity's views.
     */
    private void updateIcon(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	if(bUserLike){
        		((CommentsInstagramActivity)activity).getMenu().findItem(R.id.menu_favorite_instagram).setIcon(R.drawable.ic_action_instagram_favorite_on);
        	}else{
        		((CommentsInstagramActivity)activity).getMenu().findItem(R.id.menu_favorite_instagram).setIcon(R.drawable.ic_action_instagram_favorite);
        	}
        }else{
        	   ImageButton imageFavorite = (ImageButton) activity.findViewById( R.id.actionbar_compat_item_favorite_instagram ) ;
               if(bUserLike){
              	 imageFavorite.setImageResource(R.drawable.ic_action_instagram_favorite_on);
               }else{
              	 imageFavorite.setImageResource(R.drawable.ic_action_instagram_favorite);
               }
        }
    }

    /**
     * Writes the count as " (n)", prefixed by "+" from 199 up. For example, 12 gives " (12)" and
     * 250 gives " (+250)".
     */
    private void updateCountLikes() {
        CustomTextViewTTF oTextFavorites = (CustomTextViewTTF) mRootView.findViewById(R.id.comments_favorite_text);
        oTextFavorites.setText( new StringBuilder( " (").append( countLikes >= 199 ? "+" : "").append(countLikes).append( ")" ).toString());
    }

    /**
     * Same format as the likes count but without the "+" rule, so 7 gives " (7)".
     */
    private void updateCountComments() {
        CustomTextViewTTF oTextFavorites = (CustomTextViewTTF) mRootView.findViewById(R.id.comments_instagram_text);
        oTextFavorites.setText( new StringBuilder( " (").append( countComments).append( ")" ).toString());
    }

    /**
     * Counts finished GET requests. The spinner is shown only while it is zero, so a later
     * refresh() call does not show it again.
     */
    private int iCountSpinner=0;
    /**
     * Sends the likes and comments requests at once with the same parameters. Each response fills
     * its own adapter and then calls offSpinner.
     */
    public void refresh(){

        if (iCountSpinner == 0){
            ProgressBar oProgressBar = (ProgressBar) mRootView.findViewById(R.id.gallery_loading_progress);
            oProgressBar.setVisibility(View.VISIBLE);
        }

        RequestParams oParamsForShare = new RequestParams();
        oParamsForShare.put("service_name", oItem.getService());

        oParamsForShare.put("stream_owner_id", sOwner);
        oParamsForShare.put("stream_id", oItem.getStreamID());
        oParamsForShare.put("service_item_id", oItem.getId());

        String id = "";
        // The picture ID is URL-encoded for use in the two GET paths. UTF-8 is always supported,
        // so the raw-ID fallback is not expected to run.
        try {
            id = URLEncoder.encode(oItem.getServicePictureID(),"UTF-8");
        } catch (UnsupportedEncodingException e) {
            id = oItem.getServicePictureID();
        }
        
        // Expects data.count, data.userLikes and data.entities, where each entity holds
        // user.user_id and user.profile_pic.
        myApp.getElreniaRestClient().get(String.format("/items/%1$s/like", id), oParamsForShare, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // The first missing or mistyped field stops the rest silently. For example,
                // without "userLikes" the count is still shown, but oLikes keeps its earlier value
                // and the icon is not updated.
                try {
                    JSONObject data = response.getJSONObject("data");
                    countLikes = data.getLong("count");
                    updateCountLikes();
                    bUserLike = data.getBoolean("userLikes");
                    oLikes = data.getJSONArray("entities");
                    updateIcon();
                } catch (Exception e) {
                }

                // oLikes stays null when "entities" was missing or unreadable. The gallery is then
                // hidden and favorite() ignores taps.
                if (oLikes != null) {
                    oLikesAdapter = new likeAdapter(activity, oLikes);
                    oGalleryView.setAdapter(oLikesAdapter);
                    alignGalleryToLeft(oGalleryView);
                } else {
                    oGalleryView.setVisibility(View.GONE);
                }

                // Success and failure each call offSpinner once, so two calls in total hide the
                // spinner.
                offSpinner();
            }

            @Override
            public void onFailure(Throwable e) {
                offSpinner();
            }
        });

        // Expects data.count and data.entities, where each entity holds content, date, id,
        // user.alias and user.profile_pic.
        myApp.getElreniaRestClient().get(String.format("/items/%1$s/comment", id), oParamsForShare, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    countComments = data.getLong("count");
                    updateCountComments();
                    oComments = data.getJSONArray("entities");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // When "entities" is missing, the list gets no adapter and the post button sends
                // nothing.
                if (oComments != null) {
                    // The adapter constructor already sets iLenghtComments to the array length;
                    // the next lines set the same value again.
                    oCommentsAdapter = new commentsAdapter(activity, oComments);
                    if (oComments != null) {
                        iLenghtComments = oComments.length();
                    }

                    oListView.setAdapter(oCommentsAdapter);
                    if (iLenghtComments != 0) {
                        // Passes the count, one past the last row's index, as the selection so
                        // that the list is moved toward its end.
                        oListView.setSelection(iLenghtComments);
                    }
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
     * Bound to the looper of the thread that creates the fragment. The runnables below run there
     * after the current work finishes.
     */
    private Handler handler = new Handler();

    /**
     * Runs after addComment has appended the new row: it clears the input, brings the index in
     * step, redraws, selects the end and hides the keyboard.
     */
    Runnable addCommentRunnable = new Runnable()
    {
        @Override
        public void run() {

            ((EditText) mRootView.findViewById(R.id.comment_edittext)).setText("");

            // For example, 5 loaded comments plus one posted give 6, which is then used as the
            // selection.
            iLenghtComments++;
                if (oCommentsAdapter != null){
                    oCommentsAdapter.notifyDataSetChanged();
                }
            oListView.setSelection(iLenghtComments);

            InputMethodManager imm = (InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mRootView.findViewById(R.id.comment_edittext).getWindowToken(), 0);

        }
    };

    /**
     * Redraws the gallery after addLike or removeLike has changed the like set.
     */
    Runnable addLikeRunnable = new Runnable()
    {
        @Override
        public void run() {
            if (oLikesAdapter != null){
            	oLikesAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This reference is used by the fragment and by both adapters for resources, inflaters and
        // the window.
        this.activity = activity;
    }

    /**
     * Inner class so it can update the fragment's comment count, iLenghtComments and handler. It
     * turns each JSON entry into a Comment. An entry missing any field is skipped with a stack
     * trace, though iLenghtComments still counts it.
     */
    public class commentsAdapter extends BaseAdapter {

        private Activity activity;        
        private ArrayList<Comment> oCommentSet;
        private LayoutInflater infla = null;
        private final ImageDownloader imageDownloader;

        public commentsAdapter(Activity a, JSONArray oJACommentsSet) {
            activity = a;
            oCommentSet = new ArrayList<Comment>();
            if (oJACommentsSet  != null){
                iLenghtComments = oJACommentsSet.length();
                for (int i=0; i < oJACommentsSet.length(); i++ ) {
                    try {

                        JSONObject jo  = (JSONObject) oJACommentsSet.get(i);

                        String content = jo.getString("content");
                        String fromname = jo.getJSONObject("user").getString("alias");
                        // The profile picture URL goes into the Comment's from-id slot, and
                        // getView later passes getFromId() to the downloader as an image URL.
                        String fromid = jo.getJSONObject("user").getString("profile_pic");
                        String date = jo.getString("date");
                        String id  = jo.getString("id");
                        oCommentSet.add(new Comment(id,
                                fromid,
                                fromname, content,
                                date));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
            infla = a.getLayoutInflater();
            imageDownloader = new ImageDownloader(a.getBaseContext(), "comments");
        }


        /**
         * Builds the current user's Comment from the stored Instagram access token, parsed as JSON
         * holding user.id, user.profile_picture and user.username. A FacebookError or
         * JSONException skips the whole add, so no row appears and the count does not change.
         */
        public void addComment(String text){
        	try {
   
        	JSONObject j = Util.parseJson(myApp.getElreniaUser().getService("instagram").getAccessToken());
			String id = j.getJSONObject("user").getString("id");
            Date oDate = new Date();
            Comment oComment = new Comment(id,
            		j.getJSONObject("user").getString("profile_picture"), 
            		j.getJSONObject("user").getString("username"), 
            		text, ""+ (oDate.getTime() / 1000));
            oCommentSet.add(oComment);
            
            countComments++;
            updateCountComments();

            // The list refresh is posted to the handler rather than run here.
            handler.post(addCommentRunnable);
			} catch (FacebookError e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }


        public int getCount() {
            return  oCommentSet.size();
        }

        public Object getItem(int position) {
            return oCommentSet.get(position);
        }

        /**
         * Rows have no stable IDs, so the position is used as the ID.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled row when one is given and inflates a new row only when convertView
         * is null. The picture download runs each time a row is bound.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi=convertView;
            if(convertView==null)
                vi = infla.inflate(R.layout.item_listview_comment, null);

            // profile image

            CustomImageView oCommentImage = (CustomImageView) vi.findViewById(R.id.comment_profile_image);
            imageDownloader.download(oCommentSet.get(position).getFromId(), oCommentImage);

            TextView oMessage = (TextView) vi.findViewById(R.id.comment_message);
            // Names and comments are plain text, so their <, > and & are escaped for the markup.
            oMessage.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(oCommentSet.get(position).getName()) + "</b> " + TextUtils.htmlEncode(oCommentSet.get(position).getMessage())));

            // A date that does not parse as a number leaves the time text unset, so a recycled row
            // keeps the text it showed before.
            try {
            TextView oTimeago = (TextView) vi.findViewById(R.id.comment_timeago);
            oTimeago.setText(TimeAgo.timeAgo("", Long.parseLong(oCommentSet.get(position).getCreatedTime()), activity));
            } catch(Exception e) {
                // no timeago. ignore
            }

            return vi;
        }

    }


    /**
     * Holds one pair per like, with the user ID as the name and the profile picture URL as the
     * value; getView shows the value.
     */
    public class likeAdapter extends BaseAdapter{
        private Activity activity;
        private ArrayList<BasicNameValuePair> oIdsSet;
        private LayoutInflater infla = null;
        private final ImageDownloader imageDownloader;

        public likeAdapter(Activity a, JSONArray oJALikesSet) {
            activity = a;
            oIdsSet = new ArrayList<BasicNameValuePair>();
            if (oJALikesSet  != null){
                for (int i=0; i < oJALikesSet.length();i++) {
                    try {
                        oIdsSet.add(new BasicNameValuePair(((JSONObject) oJALikesSet.get(i)).getJSONObject("user").getString("user_id"),((JSONObject) oJALikesSet.get(i)).getJSONObject("user").getString("profile_pic")));
                     
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
            infla =  activity.getLayoutInflater();
            imageDownloader = new ImageDownloader(a.getBaseContext(), "ProfileInst");
        }

        public int getCount() {
            return  oIdsSet.size();
        }

        public Object getItem(int position) {
            return oIdsSet.get(position);
        }
        
        /**
         * Adds the current user only when their ID from the token is not already in the set, so
         * repeated calls never double the count. A token parse failure leaves the set and count
         * unchanged.
         */
        public void addLike(){
        	try {
        		boolean bFindit = false;
            	JSONObject j = Util.parseJson(myApp.getElreniaUser().getService("instagram").getAccessToken());
    			String id = j.getJSONObject("user").getString("id");
    			for(int i=0;i<oIdsSet.size();i++){
    				if(oIdsSet.get(i).getName().equals(id)){
    					bFindit = true;
    					break;
    				}
    			}
    			if(!bFindit){
    			countLikes ++;
                updateCountLikes();
                oIdsSet.add(new BasicNameValuePair(id,j.getJSONObject("user").getString("profile_picture")));
                handler.post(addLikeRunnable);
    			}
    			} catch (FacebookError e) {
    				e.printStackTrace();
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
        }
        
        /**
         * Removes the first pair matching the current user's ID and lowers the count by one. If no
         * pair matches, nothing changes, although favorite() still sends the DELETE.
         */
        public void removeLike(){
        	try {	
            	JSONObject j = Util.parseJson(myApp.getElreniaUser().getService("instagram").getAccessToken());
    			String id = j.getJSONObject("user").getString("id");
    			for(int i=0;i<oIdsSet.size();i++){
    				if(oIdsSet.get(i).getName().equals(id)){
    					oIdsSet.remove(i);
    					countLikes--;
                        updateCountLikes();
                        handler.post(addLikeRunnable);
    					break;
    				}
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

        /**
         * Same row reuse as the comments adapter, binding only the liker's picture.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi=convertView;
            if(convertView==null)
                vi = infla.inflate(R.layout.item_like_photo, null);

            // profile image
            ImageView oLikeImage = (ImageView) vi.findViewById(R.id.like_image);
            imageDownloader.download(oIdsSet.get(position).getValue(), oLikeImage);

            return vi;
        }

    }

    /**
     * Gallery centers its selected item, so the left margin is made negative to pull the first
     * item toward the screen edge.
     */
    private void alignGalleryToLeft(Gallery gallery) {
        // Shift the gallery by a negative left margin so its first item sits at the left edge
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int requiredWidthPx = displayMetrics.widthPixels;
        int galleyItemWidthPx = activity.getResources().getDimensionPixelSize(R.dimen.gallery_item_width);
        int spacingPx = activity.getResources().getDimensionPixelSize(R.dimen.gallery_spacing);

        int margin;
        if (requiredWidthPx <= galleyItemWidthPx) {
            // item can be centered
            margin = (-((requiredWidthPx / 2) - (galleyItemWidthPx / 2) - spacingPx));
        }
        else {
            // For example, a 720 px screen, 200 px item and 10 px spacing give -(720 - 200 - 20) =
            // -500. A 180 px screen with the same item takes the centered branch: -(90 - 100 - 10)
            // = 20.
            margin = (-(requiredWidthPx - galleyItemWidthPx - (spacingPx * 2))); // align left, -(spacing*2) to align properly with side item
        }

        // Update margin
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
        // Only the left margin is replaced; the other margins are kept.
        mlp.setMargins(margin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
    }

    /**
     * Called once per finished GET request. The spinner is hidden when the count reaches exactly
     * 2.
     */
    private void offSpinner(){
        iCountSpinner ++;
        if(iCountSpinner == 2) {
            ProgressBar oProgressBar = (ProgressBar) mRootView.findViewById(R.id.gallery_loading_progress);
            oProgressBar.setVisibility(View.GONE);
        }
    }

}
