/*
 * Runs the settings screen by hosting a SettingsFragment and answering the click handlers bound to
 * its views. Toggle clicks log an analytics event and POST both toggle states to /settings.
 * oSettingRestResponse then either copies those states into the user's settings or restores the
 * toggles. Linking or unlinking twitter, instagram and gdrive either opens a login screen or,
 * after a confirming dialog, sends a DELETE. oServiceRestResponse handles its reply by refreshing
 * the user's services and the fragment and hiding the shared spinner. Full logout resets the user,
 * the Facebook session and the stored gdrive user, opens the splash screen and broadcasts
 * FINISH_APP.
 */
package com.elrenia.photofeed.ui.phone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.models.Settings;
import com.elrenia.photofeed.network.http.JsonHttpResponseHandler;
import com.elrenia.photofeed.network.http.RequestParams;
import com.elrenia.photofeed.ui.BaseSinglePaneActivity;
import com.elrenia.photofeed.ui.ElreniaApplication;
import com.elrenia.photofeed.ui.SettingsFragment;
import com.elrenia.photofeed.ui.SplashActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseSinglePaneActivity {

	/**
	 * Set in onCreatePane and onResume; the handlers below reach the analytics tracker, the rest
	 * client and the user through it.
	 */
	private ElreniaApplication myApp = null;
	/**
	 * Shown when a service DELETE is sent and dismissed in both branches of oServiceRestResponse,
	 * so it stays up until the server replies.
	 */
	private ProgressDialog mSpinner;
	private AlertDialog mLogoutDialog;
	private SettingsFragment settingsFragment;

	/**
	 * Request code passed with the GDriveActivity launch in onLoginGDriveClick.
	 */
	public static int RESQUEST_GDRIVE = 4321;

	JsonHttpResponseHandler  oServiceRestResponse  = new JsonHttpResponseHandler () {

		@Override
		public void onSuccess(JSONObject response) {
			// Hands the reply to updateService, which dismisses the spinner even when the data
			// array is missing.
			updateService(response);
		}

		@Override
		public void onFailure(Throwable e) {
			// Failure only hides the spinner; the user's services and the fragment are left as
			// they were.
			mSpinner.dismiss();
		}
	};

	/**
	 * Response to the settings POST. Success copies the toggle states into the local user. Failure
	 * leaves the local settings as they were, puts the toggles back to them and says so.
	 */
	JsonHttpResponseHandler  oSettingRestResponse  = new JsonHttpResponseHandler () {

		@Override
		public void onSuccess(JSONObject response) {
			// The toggles already show the new states, so updateSettings reads them back from the
			// views rather than from the response.
			updateSettings();
		}

		@Override
		public void onFailure(Throwable e) {
			Settings oSettings = myApp.getElreniaUser().getSettings();
			((ToggleButton)findViewById(R.id.togglebutton_push)).setChecked(oSettings.getPushAndroid());
			((ToggleButton)findViewById(R.id.togglebutton_timeline)).setChecked(oSettings.getPublisOnTimeline());
			Toast.makeText(SettingsActivity.this, getString(R.string.action_fail), Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected Fragment onCreatePane() {
		myApp = (ElreniaApplication) getApplication();
		// The spinner is built once here, with no title bar and the loading message, so the DELETE
		// handlers can show it later.
		mSpinner = new ProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getString(R.string.loading));
		// The fragment is kept so updateService can ask it to refresh its service list.
		settingsFragment = new SettingsFragment();
		return settingsFragment;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onSetActionBar(getString(R.string.settings_title), true);
	}

	@Override
	public void onResume() {
		myApp = (ElreniaApplication) getApplication();
		myApp.setLeftBarCurrent(R.id.leftbar_settings);
		// The left-bar entry is set before super.onResume, matching PublicFeedsActivity.
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onInviteFriends(View v) {
		Intent intent = new Intent(this, InviteFriendsActivity.class);
		myApp.getMixPanel().trackMixPanelEvent("invite_friends_section", null);
		openActivityOrFragment(intent);
	}

	public void onSendFeedBack(View v) {
		myApp.getMixPanel().trackMixPanelEvent("click_give_feedback", null);
		// Builds an ACTION_SEND mail intent with a fixed recipient and the localized subject, and
		// shows it in a chooser. The message/rfc822 type limits the list to apps that handle mail.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.settings_feedback_subject));
		startActivity(Intent.createChooser(emailIntent, "Email:"));
	}

	
	public void onWebView(View v) {

		Intent intent = new Intent(this, SettingsWebViewActivity.class);

		// Both values start empty, so a view whose id matches none of the three cases still opens
		// the web view with an empty title and URL.
		String sTitle = "", sURL ="";

		switch (v.getId()) {

		case R.id.settings_about:
			myApp.getMixPanel().trackMixPanelEvent("click_about", null);
			sTitle = getString(R.string.settings_about_elrenia);
			sURL = "http://www.app.example/help/aboutus.html";
			break;
		case R.id.settings_policy:
			myApp.getMixPanel().trackMixPanelEvent("privacy_policy", null);
			sTitle = getString(R.string.settings_privacy_policy);
			sURL = "http://www.app.example/help/privacy.html";
			break;
		case R.id.settings_terms:
			myApp.getMixPanel().trackMixPanelEvent("terms_and_condition", null);
			sTitle = getString(R.string.settings_terms_conditions);
			sURL = "http://www.app.example/help/terms.html";
			break;
		}

		// SettingsWebViewActivity reads extra_title for its action bar, so these keys must match
		// what that screen reads.
		intent.putExtra("extra_title", sTitle);
		intent.putExtra("extra_url", sURL);
		openActivityOrFragment(intent);
	}

	public void onLikedElrenia(View v) {
		Intent intent = new Intent(this, SettingsWebViewActivity.class);

		myApp.getMixPanel().trackMixPanelEvent("elrenia_fanpage", null);

		// Sets the same extras as onWebView, but with a fixed title and page.
		String sTitle = getString(R.string.settings_give_like_elrenia);
		String sURL = "http://www.facebook.com/examplepage";

		intent.putExtra("extra_title", sTitle);
		intent.putExtra("extra_url", sURL);
		openActivityOrFragment(intent);
	}

	public void onTimelineClicked(View v){

		JSONObject oProperties = new JSONObject();

		try {

			// The toggle has already flipped when the click arrives, so isChecked gives the new
			// state, which is logged as 1 or 0.
			oProperties.put("timeline_value", ((ToggleButton)v).isChecked()? 1:0);

			myApp.getMixPanel().trackMixPanelEvent("settings_facebook_timeline", oProperties);


			// Here the POST sits inside the try, so if adding the property or tracking throws, no
			// request is sent. onPushClicked sends its request after the try instead.
			onUpdateSettings();

		} catch (Exception e) {}
	}

	public void onPushClicked(View v){

		JSONObject oProperties = new JSONObject();

		try {

			oProperties.put("push_value", ((ToggleButton)v).isChecked()? 1:0);

			myApp.getMixPanel().trackMixPanelEvent("settings_push_notification", oProperties);


		} catch (Exception e) {}

		// Called outside the try, so the settings POST goes out even if logging the event throws.
		onUpdateSettings();
	}

	/**
	 * Sends both toggles on every change, each as the string 1 or 0. For example, push on and
	 * timeline off gives push_android=1 and publish_on_timeline=0. The local user is updated only
	 * once the server answers, in oSettingRestResponse.
	 */
	public void onUpdateSettings(){

		RequestParams oParams = new RequestParams();

		oParams.put("push_android", ((ToggleButton)findViewById(R.id.togglebutton_push)).isChecked()?"1":"0");
		oParams.put("publish_on_timeline", ((ToggleButton)findViewById(R.id.togglebutton_timeline)).isChecked()?"1":"0");

		myApp.getElreniaRestClient().post("/settings", oParams, oSettingRestResponse);
	}

	public void onLogout(View v) {
		// The dialog is kept in a field because logout dismisses it; the cancel listener does
		// nothing beyond the dialog closing.
		mLogoutDialog = new AlertDialog.Builder(this)
		.setMessage(R.string.alert_logout_text)
		.setPositiveButton(R.string.alert_logout, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				logout();
			}
		})
		.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.create();
		mLogoutDialog.show();
	}

	public void logout() {
		// This requires onLogout to have run first. Otherwise mLogoutDialog is null.
		mLogoutDialog.dismiss();

		myApp.getMixPanel().trackMixPanelEvent("logout", null);

		// The user is reset before the Facebook steps, so a failure in those steps, which is
		// swallowed, cannot stop the reset.
		myApp.getElreniaUser().init();

		// Each external cleanup sits in its own try, so one failure does not skip the next.
		// setUserId is skipped if the Facebook logout throws.
		try { myApp.getFacebook().logout(this); myApp.getElreniaUser().setUserId(""); } catch (Exception e) {} 
		try { myApp.clearSessionFacebook(); } catch (Exception e) {} 

		try { removePrefsGDrive(); } catch (Exception e) {}

		// The splash screen is started first, and then FINISH_APP is broadcast through the
		// application context.
		Intent intent = new Intent(this, SplashActivity.class);
		startActivity(intent);

		Intent finishAppIntent = new Intent(FINISH_APP);
		myApp.getApplicationContext().sendBroadcast(finishAppIntent);
	}

	public void onLoginGDriveClick(View v){

		// One button toggles the link: an invalid state opens GDriveActivity for a result, and a
		// valid one asks to unlink.
		if(!myApp.getElreniaUser().getService("gdrive").isStateValid()){


			myApp.getMixPanel().trackMixPanelEvent("gdrive_action_open", null);

			Intent i = new Intent(this, GDriveActivity.class);
			startActivityForResult(i, RESQUEST_GDRIVE);
		}
		else {
			onLogoutGDrive();
		}
	}

	public void onLoginTwitterClick(View v){


		if(!myApp.getElreniaUser().getService("twitter").isStateValid()){
			// Twitter and Instagram share GenericServiceActivity, which is told the service
			// through the service extra and opened through openActivityOrFragment rather than for
			// a result.
			Intent intent = new Intent(this, GenericServiceActivity.class);
			intent.putExtra("service", "twitter");

			openActivityOrFragment(intent);
		}
		else {
			onLogoutTwitter();
		}
	}

	public void onLoginInstagramClick(View v){

		if(!myApp.getElreniaUser().getService("instagram").isStateValid()){
			Intent intent = new Intent(this, GenericServiceActivity.class);
			intent.putExtra("service", "instagram");

			openActivityOrFragment(intent);
		}
		else {
			onLogoutInstagram();
		}
	}

	public void onLogoutTwitter() {
		new AlertDialog.Builder(this)
		.setMessage(R.string.alert_logout_twitter_text)
		.setPositiveButton(R.string.alert_logout, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				myApp.getMixPanel().trackMixPanelEvent("twitter_action_signout", null);

				// The spinner is shown after the DELETE is sent and stays up until
				// oServiceRestResponse answers.
				myApp.getElreniaRestClient().delete("/services/twitter", oServiceRestResponse);
				mSpinner.show();
			}
		})
		.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.create().show();
	}

	public void onLogoutInstagram() {
		new AlertDialog.Builder(this)
		.setMessage(R.string.alert_logout_instagram_text)
		.setPositiveButton(R.string.alert_logout, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				myApp.getMixPanel().trackMixPanelEvent("instagram_action_signout", null);

				myApp.getElreniaRestClient().delete("/services/instagram", oServiceRestResponse);
				mSpinner.show();
			}
		})
		.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.create().show();
	}

	public void onLogoutGDrive() {
		new AlertDialog.Builder(this)
		.setMessage(R.string.alert_logout_gdrive_text)
		.setPositiveButton(R.string.alert_logout, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				myApp.getMixPanel().trackMixPanelEvent("gdrive_action_signout", null);

				myApp.getElreniaRestClient().delete("/services/gdrive", oServiceRestResponse);
				// For gdrive the stored user is also reset locally right away, without waiting for
				// the server reply.
				removePrefsGDrive();
				mSpinner.show();
			}
		})
		.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.create().show();
	}

	public void removePrefsGDrive(){
		// Overwrites gdrive_user in the private Elrenia preferences with none rather than removing
		// the key; commit writes synchronously.
		SharedPreferences settings = getSharedPreferences("Elrenia", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
		editor.putString("gdrive_user","none" );
		editor.commit();
	}

	private void updateService(JSONObject response) {
		
		try {
			// The reply's data array goes to the user's addAllServiceFromSession. If the array is
			// missing, the JSONException skips the fragment refresh, but the spinner below still
			// closes.
			myApp.getElreniaUser().addAllServiceFromSession(response.getJSONArray("data"));
			settingsFragment.refreshServices();
		} catch (JSONException e) {
			
		}
		
		mSpinner.dismiss();
	}

	private void updateSettings() {
		// Stores the current toggle states, push first and then timeline, as the user's settings.
		myApp.getElreniaUser().setSettings(((ToggleButton)findViewById(R.id.togglebutton_push)).isChecked(), ((ToggleButton)findViewById(R.id.togglebutton_timeline)).isChecked() );
	}
}
