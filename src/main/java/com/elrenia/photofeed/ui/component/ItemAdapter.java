/*
 * Turns a stream's items into list rows and keeps their fav and like state. Items arrive either as
 * service JSON through addItemSet or as Item objects through addItems, and both append to one
 * list. getView binds each row, reusing its views through a ViewHolder, and loads images through
 * one ImageDownloader made for this stream. The fav button posts or deletes the favorite on the
 * server and flips the local flag at once, without waiting for the answer. sendFaved and sendLiked
 * mark items from outside, and getAllObjectID lists every item's id.
 */
package com.elrenia.photofeed.ui.component;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.models.Item;
import com.elrenia.photofeed.network.http.RequestParams;
import com.elrenia.photofeed.ui.BaseActivity;
import com.elrenia.photofeed.ui.ElreniaApplication;
import com.elrenia.photofeed.ui.GalleryFragment;
import com.elrenia.photofeed.ui.phone.CommentsActivity;
import com.elrenia.photofeed.ui.phone.CommentsInstagramActivity;
import com.elrenia.photofeed.ui.phone.CommentsTwitterActivity;
import com.elrenia.photofeed.ui.widgets.CustomTextViewTTF;
import com.elrenia.photofeed.utils.TimeAgo;
import com.elrenia.photofeed.utils.imageloader.ImageDownloader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Items of a stream, one photo per row: owner, service, time ago, the photo at the list's width,
 * caption, comments and the fav and like state. The fav button toggles the favorite on the server.
 */
public class ItemAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ImageDownloader mImageDownloader;
	/**
	 * Only ever appended to, so positions stay stable and getItemId can return the position.
	 */
	private ArrayList<Item> oItemsSet = new ArrayList<Item>();
	private Activity myActivity;
	private String sStreamId;
	private String sOwnerId;
	private int iWidth;
	/**
	 * Gets one message per bound row, so the same item can be sent many times as rows scroll back
	 * into view.
	 */
	private Handler mWatchHandler;

	/**
	 * watchHandler may be null; otherwise each bound row's item is sent to it as
	 * GalleryFragment.HANDLER_START.
	 */
	public ItemAdapter(Activity context, String streamId, int width, Handler watchHandler, String ownerId) {
		mInflater = LayoutInflater.from(context);
		mImageDownloader = new ImageDownloader(context, streamId);
		myActivity = context;
		sStreamId = streamId;
		iWidth = width;
		mWatchHandler = watchHandler;
		sOwnerId = ownerId;
	}

	/**
	 * Appends one item per entry of the service's JSON. True when any was added.
	 */
	public boolean addItemSet(JSONArray jItems) {
		boolean bAdded = false;
		// A bad entry is logged and skipped, and later entries are still added;
		// notifyDataSetChanged runs even when nothing was added.
		for (int i = 0; i < jItems.length(); i++) {
			try {
				oItemsSet.add(new Item(jItems.getJSONObject(i)));
				bAdded = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		notifyDataSetChanged();
		return bAdded;
	}

	/**
	 * Appends the items and tells the list; called on the main thread, where the list reads them.
	 */
	public void addItems(ArrayList<Item> items) {
		oItemsSet.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Marks the items with this object id, the id that the fav button sends, as faved. The caller
	 * redraws.
	 */
	public void sendFaved(String id) {
		for (Item oItem : oItemsSet) {
			// Marks every matching item, not only the first; id must be non-null because equals is
			// called on it.
			if (id.equals(oItem.getObjectIDNormal())) oItem.setFaved(true);
		}
	}

	/**
	 * Marks the items with this object id as liked. The caller redraws.
	 */
	public void sendLiked(String objectId) {
		for (Item oItem : oItemsSet) {
			if (objectId.equals(oItem.getObjectIDNormal())) oItem.setLiked(true);
		}
	}

	/**
	 * Object ids of every item, comma-joined, e.g. "1,2,3".
	 */
	public String getAllObjectID() {
		StringBuilder sb = new StringBuilder();
		for (Item oItem : oItemsSet) {
			// The separator goes before every id but the first, so there is no trailing comma; an
			// empty adapter gives "".
			if (sb.length() > 0) sb.append(",");
			sb.append(oItem.getObjectIDNormal());
		}
		return sb.toString();
	}

	public int getCount() {
		return oItemsSet.size();
	}

	public Object getItem(int position) {
		return oItemsSet.get(position);
	}

	public long getItemId(int position) {
		// The position works as an id because items are never removed or reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			// Inflated without a parent, so the layout root's layout_ attributes are not applied;
			// a recycled row keeps its ViewHolder in its tag.
			convertView = mInflater.inflate(R.layout.item_photo, null);
			holder = new ViewHolder();
			holder.profile = (ImageView) convertView.findViewById(R.id.item_photo_profile_imageview);
			holder.name = (CustomTextViewTTF) convertView.findViewById(R.id.item_photo_profile_name);
			holder.service = (ImageView) convertView.findViewById(R.id.item_photo_profile_service);
			holder.timeago = (TextView) convertView.findViewById(R.id.item_photo_profile_timeago);
			holder.image = (ImageView) convertView.findViewById(R.id.item_photo_imageview);
			holder.video = (ImageView) convertView.findViewById(R.id.item_photo_video_overlay);
			holder.caption = (TextView) convertView.findViewById(R.id.item_photo_caption);
			holder.fav = (ImageButton) convertView.findViewById(R.id.item_photo_button_fav);
			holder.like = (ImageView) convertView.findViewById(R.id.item_photo_button_like);
			holder.comments = (ImageButton) convertView.findViewById(R.id.item_photo_button_comments);
			holder.commentsText = (TextView) convertView.findViewById(R.id.item_photo_button_comments_text);
			convertView.setTag(holder);
		} else {
			// Every view below is set on each bind, because a recycled row still shows the last
			// item it held.
			holder = (ViewHolder) convertView.getTag();
		}

		final Item oItem = oItemsSet.get(position);

		holder.name.setText(oItem.getOwnerName());
		holder.timeago.setText(TimeAgo.timeAgo(oItem.getDate(), myActivity));

		// Profile and service pictures get a scheme when it is missing; the large photo URL below
		// is used as given.
		mImageDownloader.download(withScheme(oItem.getProfilePicture()), holder.profile);
		mImageDownloader.download(withScheme(oItem.getServiceImage()), holder.service);

		// The photo fills the width, its height kept in the item's proportion when known
		ViewGroup.LayoutParams params = holder.image.getLayoutParams();
		params.width = iWidth;
		if (oItem.getImageWidth() > 0 && oItem.getImageHeight() > 0) {
			// Integer arithmetic, multiplying first: with iWidth 720 and a 1080×1350 photo,
			// 720*1350/1080 = 900 px. An unknown size gives a square.
			params.height = iWidth * oItem.getImageHeight() / oItem.getImageWidth();
		} else {
			params.height = iWidth;
		}
		holder.image.setLayoutParams(params);
		mImageDownloader.download(oItem.getImageLarge(), holder.image);

		if ("video".equals(oItem.getMediaType())) {
			holder.video.setVisibility(View.VISIBLE);
			holder.image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					myActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(oItem.getVideoURL())));
				}
			});
		} else {
			holder.video.setVisibility(View.GONE);
			// A recycled row may still carry a video row's click listener, so the listener is
			// cleared and the view made non-clickable.
			holder.image.setOnClickListener(null);
			holder.image.setClickable(false);
		}

		// Hidden when the caption is null or empty, so no blank line is left.
		if (oItem.getCaption() != null && oItem.getCaption().length() > 0) {
			holder.caption.setText(oItem.getCaption());
			holder.caption.setVisibility(View.VISIBLE);
		} else {
			holder.caption.setVisibility(View.GONE);
		}

		holder.commentsText.setText(String.valueOf(oItem.getCountComment()));
		holder.comments.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each service has its own comments screen; Facebook's is the default
				Intent intent;
				if ("twitter".equals(oItem.getService())) {
					intent = new Intent(myActivity, CommentsTwitterActivity.class);
				} else if ("instagram".equals(oItem.getService())) {
					intent = new Intent(myActivity, CommentsInstagramActivity.class);
				} else {
					intent = new Intent(myActivity, CommentsActivity.class);
				}
				// The Item itself travels as an extra, so Item has to be Parcelable or
				// Serializable.
				intent.putExtra(GalleryFragment.EXTRA_OBJECT, oItem);
				intent.putExtra(GalleryFragment.EXTRA_OWNER_STREAM, sOwnerId);
				((BaseActivity) myActivity).openActivityOrFragment(intent);
			}
		});

		holder.fav.setImageResource(oItem.getFaved() ? R.drawable.btn_faved : R.drawable.btn_fav);
		holder.fav.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RequestParams oParamsForFav = new RequestParams();
				oParamsForFav.put("service_name", oItem.getService());
				oParamsForFav.put("stream_id", sStreamId);
				oParamsForFav.put("stream_owner_id", sOwnerId);

				// %1$s takes the item's object id. POST adds the favorite and DELETE removes it,
				// both with the same parameters.
				String sPath = String.format("/items/%1$s/favorite", oItem.getObjectID());
				// With a null handler the server's answer is not checked; the flag below changes
				// whatever the server replies.
				if (oItem.getFaved()) {
					((ElreniaApplication) myActivity.getApplication()).getElreniaRestClient().delete(sPath, oParamsForFav, null);
				} else {
					((ElreniaApplication) myActivity.getApplication()).getElreniaRestClient().post(sPath, oParamsForFav, null);
				}

				// Flipped at once; notifyDataSetChanged redraws the button with the matching
				// drawable.
				oItem.setFaved(!oItem.getFaved());
				notifyDataSetChanged();
			}
		});

		// Only Facebook photos have likes
		if ("facebook".equals(oItem.getService())) {
			holder.like.setImageResource(oItem.getLiked() ? R.drawable.btn_liked : R.drawable.btn_like);
			holder.like.setVisibility(View.VISIBLE);
		} else {
			holder.like.setVisibility(View.GONE);
		}

		if (mWatchHandler != null) {
			// obtainMessage puts the item in the message's obj, with HANDLER_START as its what.
			mWatchHandler.sendMessage(mWatchHandler.obtainMessage(GalleryFragment.HANDLER_START, oItem));
		}

		return convertView;
	}

	/**
	 * As on the comments screens, a picture URL without "http" gets "http:" in front.
	 */
	private static String withScheme(String sUrl) {
		if (sUrl != null && !sUrl.contains("http")) {
			sUrl = "http:" + sUrl;
		}
		return sUrl;
	}

	/**
	 * Static, so a holder keeps no reference to the adapter.
	 */
	static class ViewHolder {
		ImageView profile;
		CustomTextViewTTF name;
		ImageView service;
		TextView timeago;
		ImageView image;
		ImageView video;
		TextView caption;
		ImageButton fav;
		ImageView like;
		ImageButton comments;
		TextView commentsText;
	}
}
