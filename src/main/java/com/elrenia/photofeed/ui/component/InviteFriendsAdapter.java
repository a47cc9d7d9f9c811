/*
 * Supplies rows for a list of friends who can be invited; each row shows the friend's name, a
 * profile picture fetched by the ImageDownloader, and an invite button. The full list is kept in
 * oOriginal and the visible one in oFriendsSet, which filter rebuilds before asking the list to
 * redraw. Pressing an enabled button marks the Friend as invited, checks the button and posts an
 * invite through the application's REST client, whose result goes to the shared
 * oInviteRestResponse handler.
 */
package com.elrenia.photofeed.ui.component;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.models.Friend;
import com.elrenia.photofeed.network.http.JsonHttpResponseHandler;
import com.elrenia.photofeed.network.http.RequestParams;
import com.elrenia.photofeed.ui.ElreniaApplication;
import com.elrenia.photofeed.ui.widgets.CustomTextViewTTF;
import com.elrenia.photofeed.utils.imageloader.ImageDownloader;

import java.util.ArrayList;

import org.json.JSONObject;

public class InviteFriendsAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<Friend> oFriendsSet;
	private ArrayList<Friend> oOriginal;
	private ImageDownloader mImageDownloader;
	private Activity myActivity;
	
	public InviteFriendsAdapter(Activity context, ArrayList<Friend> set) {
		// Both fields start as the same list object; only filter gives oFriendsSet a list of its
		// own, so oOriginal keeps the full set.
		oOriginal = set;
		oFriendsSet = set;
		myActivity = context;
		mInflater = LayoutInflater.from(context);
		
		mImageDownloader = new ImageDownloader(context, "Friends");
	}

	public int getCount() {
		return oFriendsSet.size();
	}

	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the Friend.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Keeps names that contain the constraint anywhere, ignoring case; "an" keeps both "Anna" and
	 * "Juan". An empty constraint keeps everyone.
	 */
	public void filter(String constraint) {
		oFriendsSet = new ArrayList<Friend>();
		
		for (int index = 0; index < oOriginal.size(); index++)
			if (oOriginal.get(index).getName().toUpperCase().contains(constraint.toUpperCase()))
				oFriendsSet.add(oOriginal.get(index));

		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_listview_invite_friend, null);
			holder = new ViewHolder();
			holder.name = (CustomTextViewTTF) convertView.findViewById(R.id.friend_name);
			holder.image = (ImageView) convertView.findViewById(R.id.friend_image);
			holder.button = (ImageButton) convertView.findViewById(R.id.item_invite_button);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Friend oFriend = oFriendsSet.get(position);
	
		if (oFriend != null) {
			
			holder.name.setText(oFriend.getName());
			
			mImageDownloader.download(String.format("http://graph.facebook.com/%1$s/picture?type=large", oFriend.getId()), holder.image);
			
			// The invited flag lives on the Friend, so a row bound again later still shows the
			// disabled checked button.
			if (oFriend.getInvited()) {
				holder.button.setImageResource(R.drawable.btn_invite_checked);
				holder.button.setEnabled(false);
			} else {
				holder.button.setImageResource(R.drawable.btn_invite);
				holder.button.setEnabled(true);
	
				holder.button.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			((ImageButton) v).setImageResource(R.drawable.btn_invite_checked);
		    			v.setEnabled(false);
		    			
		    			oFriend.setInvited(true);
		    			
		    			RequestParams oParamsForInvite = new RequestParams();
		    			oParamsForInvite.put("channel", "facebook");
		    			oParamsForInvite.put("destination", oFriend.getId());
		    			((ElreniaApplication) myActivity.getApplication()).getElreniaRestClient().post("/messages/invite", oParamsForInvite, oInviteRestResponse);    			
		    		}
			    });
			}
		}
  
		return convertView;
	}
	
	/**
	 * One handler serves every invite request; success is ignored and failures are only printed.
	 */
	JsonHttpResponseHandler oInviteRestResponse = new JsonHttpResponseHandler () {
		
		@Override
		public void onSuccess(JSONObject oResponse) {
		}
		
		@Override
		public void onFailure(Throwable e) {
			e.printStackTrace();
		}
		
	};
	
	static class ViewHolder {
		CustomTextViewTTF name;
		ImageView image;
		ImageButton button;
	}
}
