/*
 * Shows the second tutorial page: the signed-in user's picture and name, a continue button that
 * moves the pager to its third page, and one row each for the twitter, instagram and gdrive
 * services. refreshServices rebuilds those rows from each Service's state. It runs on every
 * resume, and again whenever a GDrive or generic service dialog opened from here sends a message
 * to its dismiss handler, which calls the static pageFragment. The calls depend on lifecycle
 * order: onAttach stores the activity used by onCreateView, and onCreateView stores the mRootView
 * that refreshServices reads.
 */
package com.elrenia.photofeed.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.Util;
import com.elrenia.photofeed.R;
import com.elrenia.photofeed.models.Service;
import com.elrenia.photofeed.models.Settings;
import com.elrenia.photofeed.models.User;
import com.elrenia.photofeed.ui.widgets.CustomImageView;
import com.elrenia.photofeed.utils.imageloader.ImageDownloader;

import org.json.JSONObject;

public class TutorialPage2Fragment extends Fragment {
	
	/**
	 * A single instance is shared by every newInstance call, so refreshServices through the
	 * dismiss handler always reaches the fragment that is shown: a page that the system restores
	 * after rotation takes its place when attached, and it is let go when destroyed.
	 */
	static TutorialPage2Fragment pageFragment = null;
	/**
	 * Pager that the continue button drives; newInstance sets it, and onCreateView then overwrites
	 * it with the container cast.
	 */
	private ViewPager oVP = null;
	private ElreniaApplication myApp;
	private ImageDownloader imageDownloader;
	/**
	 * Set in onAttach and used for context, strings and preferences in onCreateView and
	 * refreshServices, so it is null until the fragment is attached.
	 */
	private Activity activity;
	private ViewGroup mRootView;
	
	/**
	 * Returns the existing shared fragment when there is one, so repeated calls give back the same
	 * object instead of a new page.
	 */
	public static TutorialPage2Fragment newInstance(ViewPager oViewPager) {
		if (pageFragment == null) {			
			pageFragment = new TutorialPage2Fragment();
		} 
		// The pager is replaced on every call, even when the instance is reused, and again by
		// onCreateView, so the continue button drives the pager that shows this page.
		pageFragment.oVP = oViewPager;
		return pageFragment;
	}
	    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Relies on onAttach having already run, since the framework attaches a fragment before it
		// creates its view.
		imageDownloader = new ImageDownloader(activity.getBaseContext(),"Friends");
		myApp = (ElreniaApplication) activity.getApplication();
    	// Inflating with a null parent means the root's layout_ attributes are not resolved
    	// against the container; the framework adds the returned view to its parent.
    	mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_tutorial_page2, null);
    	// Assumes the page is hosted directly in a ViewPager; any other container type throws
    	// ClassCastException here.
    	oVP = (ViewPager) container;
    	CustomImageView oProfile = (CustomImageView) mRootView.findViewById(R.id.facebook_owner_image);
		imageDownloader.download(String.format("http://graph.facebook.com/%1$s/picture?type=large", myApp.getElreniaUser().getUserId()), oProfile);

		TextView oAccount_name = (TextView)mRootView.findViewById(R.id.tutorial_account_text);
		oAccount_name.setText(myApp.getElreniaUser().getUsername());

		
        ImageButton oContinueButton = (ImageButton) mRootView.findViewById(R.id.button_next);
        oContinueButton.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
            	 	// Pager items are zero-based, so item 2 is the third tutorial page.
            	 	oVP.setCurrentItem(2);
             }
		});
        return mRootView;      
    }

	@Override
	public void onResume() {
		super.onResume();
		// The service rows are rebuilt each time the page returns to the foreground, not only when
		// its view is created.
		refreshServices();
	}
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        pageFragment = this;
    }
    
    @Override
    public void onDestroy() {
        // The static reference is cleared only while it still points at this fragment, so
        // destroying an older instance leaves a newer attached one reachable.
        if (pageFragment == this) pageFragment = null;
        super.onDestroy();
    }
    
    /**
     * Given to the service dialogs; any message it receives refreshes the current shared page
     * rather than the fragment that created the handler, and it runs on the Looper of the thread
     * that created it.
     */
    private class RefreshServicesDialogFragmentDismissHandler extends Handler {
    	
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            pageFragment.refreshServices();
        }
    }
    
    /**
     * The same transaction removes any fragment tagged "dialog" and adds itself to the back stack,
     * so the new dialog replaces a previous one and back navigation undoes the change.
     */
    public void showGDriveFragment(FragmentActivity activity) {
    	FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

        Fragment prev =  activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        
        GDriveTutorialFragment.newInstance(new RefreshServicesDialogFragmentDismissHandler()).show(ft, "dialog");
    }
    
    /**
     * Follows the same steps as showGDriveFragment, but opens the dialog for the named service.
     */
    public void showGenericServiceFragment(FragmentActivity activity,String serviceName) {
    	FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

        Fragment prev =  activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        
        GenericServiceTutorialFragment.newInstance(serviceName,new RefreshServicesDialogFragmentDismissHandler()).show(ft, "dialog");
    }
      
    public void refreshServices() {
		ImageView i = (ImageView) mRootView.findViewById(R.id.tutorial_account_image_twitter);
		TextView t= (TextView)mRootView.findViewById(R.id.tutorial_account_text_twitter);
		CustomImageView oProfile = (CustomImageView ) mRootView.findViewById(R.id.twitter_owner_image);
		Service s = myApp.getElreniaUser().getService("twitter");
	    // When connected, the stored access token is read as JSON and its screen_name fills both
	    // the label and the picture URL; any parse or key error is swallowed after the check image
	    // has already been made visible.
	    if (s.isStateValid()) {
	    	try {
				i.setVisibility(View.VISIBLE);
				JSONObject j = Util.parseJson(s.getAccessToken());
				t.setText(j.getString("screen_name"));
				// For example, screen_name abc gives
				// .../profile_image?screen_name=abc&size=bigger.
				imageDownloader.download(String.format("http://api.twitter.com/1/users/profile_image?screen_name=%1$s&size=bigger", j.getString("screen_name")), oProfile);
			} catch (Exception e) {}
		} else {
			i.setVisibility(View.GONE);
			t.setText(activity.getString(R.string.settings_twitter_connect));
			oProfile.setImageResource(R.drawable.twitter_logo);
		}
		
		ImageView iInstagram = (ImageView)  mRootView.findViewById(R.id.tutorial_account_image_instagram);
		TextView tInstagram = (TextView)mRootView.findViewById(R.id.tutorial_account_text_instagram);
		CustomImageView oProfileInstagram = (CustomImageView ) mRootView.findViewById(R.id.instagram_owner_image);
		Service sInstagram = myApp.getElreniaUser().getService("instagram");		
		if (sInstagram.isStateValid()) {
			try {
				iInstagram.setVisibility(View.VISIBLE);
				// The Instagram token JSON is expected to hold a user object with username and
				// profile_picture, and that picture URL is downloaded as it is.
				JSONObject j = Util.parseJson(sInstagram.getAccessToken());
				tInstagram.setText(j.getJSONObject("user").getString("username"));
				imageDownloader.download(j.getJSONObject("user").getString("profile_picture"), oProfileInstagram);
			} catch (Exception e) {}
		}
		else {
			iInstagram.setVisibility(View.GONE);
			tInstagram.setText(activity.getString(R.string.settings_instagram_connect));
			oProfileInstagram.setImageResource(R.drawable.instagram_logo);
		} 
		
		ImageView iGDrive = (ImageView)  mRootView.findViewById(R.id.tutorial_account_image_gdrive);
		TextView tGDrive = (TextView)mRootView.findViewById(R.id.tutorial_account_text_gdrive);
		Service sGDrive = myApp.getElreniaUser().getService("gdrive");		
		// GDrive is checked by comparing getState() with the literal "valid", unlike the
		// isStateValid() calls used for the other two services.
		if (sGDrive.getState().equals("valid")) {
			try {
				iGDrive.setVisibility(View.VISIBLE);
				SharedPreferences settings = activity.getSharedPreferences("Elrenia", Context.MODE_PRIVATE);
				// "none" stands for a missing gdrive_user; when a name is stored it becomes the
				// label, otherwise the generic connected text is shown.
				if (!settings.getString("gdrive_user", "none").equals("none"))
					tGDrive.setText(settings.getString("gdrive_user", activity.getString(R.string.settings_gdrive_connected)));
				else
					tGDrive.setText(activity.getString(R.string.settings_gdrive_connected));
			} catch (Exception e) {}
		}
		else {
			iGDrive.setVisibility(View.GONE);
			tGDrive.setText(activity.getString(R.string.settings_gdrive_connect));
		} 
		
		 // Each refresh installs a new listener on the user. Null settings leave the timeline icon
		 // unchanged; otherwise it is VISIBLE when publishing on the timeline and INVISIBLE, which
		 // keeps its space, when not.
		 myApp.getElreniaUser().setOnSettingsListener(new User.OnSettingsListener() {
				
				@Override
				public void onSettingsAvailable(Settings settings) {
					if (settings !=null) {
						LinearLayout gV = (LinearLayout) mRootView.findViewById(R.id.tutorial_account_timeline_icon);
						if (settings.getPublisOnTimeline())
							gV.setVisibility(View.VISIBLE );
						else
							gV.setVisibility(View.INVISIBLE);
					}
					
				}
			});
		
		
	}

}
