/*
 * Final tutorial page, which lets the user invite Facebook friends or skip. Invite registers a
 * friends listener on the user; when friends arrive, the ids of uninvited friends among the first
 * 50 are joined into sConcatFriends, an analytics event is tracked, and a posted Runnable opens
 * the Facebook apprequests dialog addressed to them. Skipping, getting no friends, or completing
 * the dialog starts the phone or tablet home activity and finishes the tutorial activity.
 */
package com.elrenia.photofeed.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.elrenia.photofeed.R;
import com.elrenia.photofeed.models.Friend;
import com.elrenia.photofeed.models.User;
import com.elrenia.photofeed.ui.phone.MyFeedsActivity;
import com.elrenia.photofeed.ui.tablet.MainMultiPaneActivity;
import com.elrenia.photofeed.utils.MixPanelUtils;
import com.elrenia.photofeed.utils.UIUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TutorialPage3Fragment extends Fragment {

	private ElreniaApplication myApp;
	/**
	 * Written by the friends listener and read by inviteRunnable as the "to" list; each id is
	 * followed by a comma, so ids 7 and 9 give "7,9,".
	 */
	private String sConcatFriends = "";
	private ViewGroup mRootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is already attached when onCreate runs, so the application can be read
		// here.
		myApp = (ElreniaApplication) this.getActivity().getApplication();
	}

	public static TutorialPage3Fragment newInstance() {
		return new TutorialPage3Fragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_tutorial_page3, null);
		ImageButton oGetStartedButton = (ImageButton) mRootView.findViewById(R.id.button_invite);
		oGetStartedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showInviteFriends();
			}
		});

		ImageButton oGetNoThanksButton = (ImageButton) mRootView.findViewById(R.id.button_thanks);
		oGetNoThanksButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startHomeActivity();
			}
		});
		return mRootView;
	}

	private void showInviteFriends() {

		// This only sets the listener; the invite flow continues when the user object reports its
		// friends.
		myApp.getElreniaUser().setOnFriendsAvailableListener(new User.OnFriendsAvailableListener() {
			@Override
			public void onFriendsAvailable(ArrayList<Friend> arFriends) {
				if (arFriends != null && arFriends.size() > 0) {

					sConcatFriends = "";
					// At most the first 50 friends are considered
					for (int i = 0; i < arFriends.size(); i++) {
						// The loop stops at index 50, so only indices 0 to 49 are checked, and
						// already-invited friends still count toward that limit.
						if (i == 50)
							break;
						if (!arFriends.get(i).getInvited()) {
							sConcatFriends = sConcatFriends + arFriends.get(i).getId() + ",";
						}
					}
					// If every considered friend was already invited, an alert is shown instead of
					// the dialog and the user stays on the page.
					if (!sConcatFriends.equals(""))
						showInvitation(sConcatFriends);
					else {
						AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.alert_no_friends_title).setMessage(R.string.alert_no_friends_text)
								.setNeutralButton(R.string.alert_ok, null).create();
						alertDialog.show();
					}

				} else
					startHomeActivity();
			}
		});
	}

	/**
	 * The dialog takes its recipients from the sConcatFriends field when inviteRunnable runs.
	 */
	private void showInvitation(String concatFriends) {
		JSONObject oProperties = new JSONObject();
		try {
			oProperties.put("forced", 1);
			MixPanelUtils.getInstance(this.getActivity()).trackMixPanelEvent("invite_app_request", oProperties);
			// Posting through the handler opens the dialog after the current callback has
			// returned, not inside it.
			handler.post(inviteRunnable);
		} catch (JSONException oException) {
			oException.printStackTrace();
		}
	}

	Runnable inviteRunnable = new Runnable() {

		@Override
		public void run() {
			Bundle oParams = new Bundle();
			oParams.putString("message", getString(R.string.alert_invite_message));
			oParams.putString("to", sConcatFriends);
			oParams.putString("frictionless", "0");

			Facebook mFacebook = myApp.getFacebook();

			mFacebook.dialog(getActivity(), "apprequests", oParams, new Facebook.DialogListener() {

				// Only completion moves on to the home screen; an error does nothing, and
				// cancelling only tracks an event, leaving the user on this page.
				@Override
				public void onComplete(Bundle values) {
					myApp.getMixPanel().trackMixPanelEvent("invite_app_request_send", null);
					startHomeActivity();
				}

				@Override
				public void onFacebookError(FacebookError e) {
				}

				@Override
				public void onError(DialogError e) {

				}

				@Override
				public void onCancel() {
					myApp.getMixPanel().trackMixPanelEvent("invite_app_request_cancel", null);
				}

			});
		}
	};

	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the fragment.
	 */
	private Handler handler = new Handler();

	private void startHomeActivity() {
		// Chooses the multi-pane activity on tablets and the feeds activity otherwise, and
		// finishing removes the tutorial from the back stack.
		startActivity(new Intent(getActivity(), UIUtils.isTablet(getActivity()) ? MainMultiPaneActivity.class : MyFeedsActivity.class));
		getActivity().finish();
	}

}
