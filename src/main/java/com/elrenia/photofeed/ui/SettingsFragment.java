/*
 * Shows the account screen: the username, the push and timeline toggles, and connection rows for
 * Twitter, Google Drive and Instagram. onAttach keeps the activity, which onCreateView then uses
 * to reach the app's User. onResume registers a settings listener that sets the toggles when
 * settings arrive, then calls refreshServices to redraw each service row. A valid service shows
 * its icon and account name; otherwise the icon is hidden and a connect prompt is shown.
 */
package com.elrenia.photofeed.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.android.Util;
import com.elrenia.photofeed.R;
import com.elrenia.photofeed.models.Service;
import com.elrenia.photofeed.models.Settings;
import com.elrenia.photofeed.models.User;

public class SettingsFragment extends Fragment {

	public static final String EXTRA_URL = "extra_url";
	public static final String EXTRA_TITLE_NAME = "extra_title";
	private ViewGroup mRootView;
	private Activity activity;
	private ElreniaApplication myApp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Depends on onAttach having stored the activity, which the fragment lifecycle does before
		// onCreateView.
		myApp = (ElreniaApplication)activity.getApplication();

		//inflate
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings, null);
		TextView myUser = ((TextView)mRootView.findViewById(R.id.setting_account_text)); 
		myUser.setText(myApp.getElreniaUser().getUsername());

        return mRootView;
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	
        myApp.getElreniaUser().setOnSettingsListener(new User.OnSettingsListener() {
			public void onSettingsAvailable(Settings mySettings) {
				
				// A null settings delivery leaves both toggles as they were.
				if (mySettings != null) {					
					//push setting
					ToggleButton myToggleButton = (ToggleButton)mRootView.findViewById(R.id.togglebutton_push);
					myToggleButton.setChecked(mySettings.getPushAndroid());
					
					//timeline setting
					ToggleButton myToggleButtonTimeline = (ToggleButton)mRootView.findViewById(R.id.togglebutton_timeline);
					myToggleButtonTimeline.setChecked(mySettings.getPublisOnTimeline());
				}					
			}
		});
        
        // Runs on every resume after the listener is registered, so the rows show connections made
        // while the screen was away.
        refreshServices();
    }
    
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
    }

	/**
	 * Reads its views from mRootView, so it works only after onCreateView has run.
	 */
	public void refreshServices() {
		//Twitter
		ImageView iTwitter = (ImageView)mRootView.findViewById(R.id.setting_account_image_twitter);
		TextView tTwitter = (TextView)mRootView.findViewById(R.id.setting_account_text_twitter);
		
		Service sTwitter = myApp.getElreniaUser().getService("twitter");
		// Twitter is judged valid by comparing getState to "valid", while the other two services
		// use isStateValid.
		if (sTwitter.getState().equals("valid")) {
			try {
				iTwitter.setVisibility(View.VISIBLE);
				// The stored token is JSON, and its screen_name becomes the label. On any parse
				// failure the icon is already visible but the label keeps its previous text.
				tTwitter.setText(Util.parseJson(sTwitter.getAccessToken()).getString("screen_name"));
			} catch (Exception e) {}
			
		} else {
			iTwitter.setVisibility(View.GONE);
			tTwitter.setText(activity.getString(R.string.settings_twitter_connect));
		}
		
		//GDrive
		ImageView iGDrive = (ImageView)mRootView.findViewById(R.id.setting_account_image_gdrive);
		TextView tGDrive = (TextView)mRootView.findViewById(R.id.setting_account_text_gdrive);
		
		Service sGDrive = myApp.getElreniaUser().getService("gdrive");
		if (sGDrive.isStateValid()) {
			iGDrive.setVisibility(View.VISIBLE);
			SharedPreferences settings = activity.getSharedPreferences("Elrenia", Context.MODE_PRIVATE);
			// gdrive_user comes from the shared "Elrenia" preferences; the default "none" means no
			// name is saved, which gives the generic connected text.
			if (!settings.getString("gdrive_user", "none").equals("none")) {
				tGDrive.setText(settings.getString("gdrive_user", activity.getString(R.string.settings_gdrive_connected)));
			} else {
				tGDrive.setText(activity.getString(R.string.settings_gdrive_connected));
			}
		} else {
			iGDrive.setVisibility(View.GONE);
			tGDrive.setText(activity.getString(R.string.settings_gdrive_connect));
		}
		
		//Instagram
		ImageView iInstagram = (ImageView)mRootView.findViewById(R.id.setting_account_image_instagram);
		TextView tInstagram = (TextView)mRootView.findViewById(R.id.setting_account_text_instagram);
		
		Service sInstagram = myApp.getElreniaUser().getService("instagram");
		if (sInstagram.isStateValid()) {
			try {
				iInstagram.setVisibility(View.VISIBLE);
				// The name comes from the token's nested user.username. Failures are swallowed as
				// Twitter's are, leaving the label unchanged.
				tInstagram.setText(Util.parseJson(sInstagram.getAccessToken()).getJSONObject("user").getString("username"));
			} catch (Exception e) {}
			
		} else {
			iInstagram.setVisibility(View.GONE);
			tInstagram.setText(activity.getString(R.string.settings_instagram_connect));
		}		
	}  
}
