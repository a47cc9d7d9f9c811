/*
 * Runs the three-page tutorial shown to a first-time Android user and handles the actions offered
 * on its pages. A ViewPager fed by MyFragmentPagerAdapter shows the pages, and a
 * CirclePageIndicator follows its position. Twitter, Instagram and Google Drive buttons either
 * open that service's login through the page-2 fragment or, when the service is already valid,
 * confirm a logout that sends a DELETE to the server. The timeline choice posts to /settings. One
 * ProgressDialog shows while a request runs, and the response handlers dismiss it, refreshing page
 * 2 on success.
 */
package com.elrenia.photofeed.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.network.http.JsonHttpResponseHandler;
import com.elrenia.photofeed.network.http.RequestParams;
import com.elrenia.photofeed.ui.widgets.CirclePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class TutorialActivity extends BaseActivity
{
	/**
	 * Handed to the page fragments by the adapter.
	 */
	private ViewPager mViewPager;
	/**
	 * Must match the positions handled in getItem: 0, 1 and 2.
	 */
	private static final int NUMBER_OF_PAGES = 3;
	private ElreniaApplication myApp;
	
	private MyFragmentPagerAdapter mMyFragmentPagerAdapter; 
	
	/**
	 * One spinner shared by the settings and logout requests; shown when a request is sent and
	 * dismissed by refreshTitles, updateService or the onFailure handlers.
	 */
	private ProgressDialog mSpinner;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_tutorial);
        
        mSpinner = new ProgressDialog(this);
		// A window feature must be requested before the dialog is first shown.
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getString(R.string.loading));
        
        myApp= (ElreniaApplication)getApplication();
      
        mViewPager = (ViewPager) findViewById(R.id.tutorial_pager);
        
     // Create an adapter with the fragments we show on the ViewPager
        mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        
        mViewPager.setAdapter(mMyFragmentPagerAdapter);
        
        CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.tutorial_indicator);
        // Binds the dot indicator to the pager so it follows page changes.
        titleIndicator.setViewPager(mViewPager);
    }
	
	private class MyFragmentPagerAdapter extends FragmentPagerAdapter 
    {      
		public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }
		
        //Return the Fragment associated with a specified position
        @Override
        public Fragment getItem(int pos) {
        	// Position 1 is the services page and 2 the last page; 0 and any other value give page
        	// 1. The pager is passed to the pages that move it.
        	switch (pos) {
        		case 1:  
        			return TutorialPage2Fragment.newInstance(mViewPager);
        		case 2:  
        			return TutorialPage3Fragment.newInstance();
        		
        		default: 
        			return TutorialPage1Fragment.newInstance(mViewPager);
        	}
        }

       // Return the number of views available
       @Override
       public int getCount() {
    	   return NUMBER_OF_PAGES; 
       }
       
   }
	
	/**
	 * Runs after the timeline setting is saved, and hides the spinner once page 2 is refreshed.
	 */
	public void refreshTitles()
    {		
		// Calls refreshServices on the page-2 instance that the pager shows.
		TutorialPage2Fragment.newInstance(mViewPager).refreshServices();
  	  
		mSpinner.dismiss();
    }
	
	private void updateService(JSONObject response)
	{
	  	try {
			// Posts /session with no handler, so its reply is ignored, before the local service
			// list is updated.
			myApp.getElreniaRestClient().post("/session", null, null);
			//Add service in user model
			myApp.getElreniaUser().addAllServiceFromSession(response.getJSONArray("data"));
	   	  
			TutorialPage2Fragment.newInstance(mViewPager).refreshServices();
			
		} catch (JSONException e) {}
		  
	  	// Outside the try, so the spinner is dismissed even when "data" is missing and the
	  	// JSONException is swallowed.
	  	mSpinner.dismiss();
	}
	
	/*********************************************************************
	 * TIMELINE STUFF
	 * 
	 */
	
	public void onFacebookTimelineClick(View v)
	{
		// To enable/disable posting
		new AlertDialog.Builder(this)
		.setTitle(R.string.alert_tutorial_accounts_timeline).setMessage(R.string.alert_tutorial_accounts_timeline_text).setPositiveButton(R.string.alert_tutorial_accounts_timeline_enable, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The choice reaches the server as the string "1" or "0".
				onUpdateSettings("1");
			}
		}).setNegativeButton(R.string.alert_tutorial_accounts_timeline_disable, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onUpdateSettings("0");
			}
		}).create().show();	
	}
	
	public void onUpdateSettings(String value)
	{
		// The local user setting changes before the request is sent; any value other than "1"
		// counts as off.
		myApp.getElreniaUser().getSettings().setPublish_On_Timeline(value.equals("1") ? true : false);
		
		//Save setting on the server
		RequestParams oParams = new RequestParams();
		oParams .put("publish_on_timeline", value);
		
		// The reply goes to oSettingRestResponse.
		myApp.getElreniaRestClient().post("/settings", oParams, oSettingRestResponse);
		mSpinner.show();
	}
	
	JsonHttpResponseHandler oSettingRestResponse = new JsonHttpResponseHandler() {
   	 @Override
        public void onSuccess(JSONObject response) {
   		 
   		refreshTitles();
        }
   	 
   	 public void onFailure(Throwable e){
   		mSpinner.dismiss();
       }
   };
	
	/*********************************************************************
	 * LOGIN / LOGOUT ON SERVICES
	 * 
	 */
	public void onLoginTwitterClick(View v)
	{
		// An invalid Twitter state opens its login on page 2; a valid one asks to log out instead.
		if(!myApp.getElreniaUser().getService("twitter").isStateValid())
		{
			TutorialPage2Fragment.newInstance(mViewPager).showGenericServiceFragment(this, "twitter");
		}
		else
			onLogoutTwitter();	
	}
	
	public void onLoginInstagramClick(View v)
	{
		if(!myApp.getElreniaUser().getService("instagram").isStateValid())
		{
			TutorialPage2Fragment.newInstance(mViewPager).showGenericServiceFragment(this, "instagram");
		}	
		else
			onLogoutInstagram();
	}
	
	public void onLoginGDriveClick(View v)
	{
		if(!myApp.getElreniaUser().getService("gdrive").isStateValid())
		{
			//Call GDrive activity******************************
			TutorialPage2Fragment.newInstance(mViewPager).showGDriveFragment(this);
			
		}
		else
			onLogoutGDrive();
	}
	
	//LOGOUT GDRIVE**************************************************
	public void onLogoutGDrive()
	{
		 new AlertDialog.Builder(this)
		 .setMessage(R.string.alert_logout_gdrive_text).setPositiveButton(R.string.alert_logout, new DialogInterface.OnClickListener() 
		 {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 // Sends the DELETE and clears the stored Drive user at once, without waiting for
				 // the server's reply.
				 myApp.getElreniaRestClient().delete("/services/gdrive", oServiceRestResponse);
				 mSpinner.show();
				 
				 cleanUserGDrive();
			 }
		 }).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() 
		 {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 
			 }
		 }).create().show();
	}
	
	//LOGOUT TWITTER**************************************************
	public void onLogoutTwitter()
	{
		 new AlertDialog.Builder(this)
		 .setMessage(R.string.alert_logout_twitter_text).setPositiveButton(R.string.alert_logout, new DialogInterface.OnClickListener() 
		 {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 myApp.getElreniaRestClient().delete("/services/twitter", oServiceRestResponse);
				 mSpinner.show();
			 }
		 }).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() 
		 {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 
			 }
		 }).create().show();
	}
	
	//LOGOUT INSTAGRAM**************************************
	public void onLogoutInstagram()
	{
		 new AlertDialog.Builder(this)
		 .setMessage(R.string.alert_logout_instagram_text).setPositiveButton(R.string.alert_logout, new DialogInterface.OnClickListener() 
		 {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 myApp.getElreniaRestClient().delete("/services/instagram", oServiceRestResponse);
				 mSpinner.show();
			 }
		 }).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() 
		 {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 
			 }
		 }).create().show();
	}
	
	 /**
	  * Shared by all three logout requests; on success the server's reply goes to updateService.
	  */
	 JsonHttpResponseHandler oServiceRestResponse = new JsonHttpResponseHandler() 
	 {
    	 @Override
         public void onSuccess(JSONObject response) {
    		 updateService(response);
    	 }
    	 	 
    	 public void onFailure(Throwable e){
    		 mSpinner.dismiss();
         }
    };
	
	private void cleanUserGDrive()
	{
        // Called only from the Google Drive logout confirmation.
        SharedPreferences settings = getSharedPreferences("Elrenia", Context.MODE_PRIVATE);

	    SharedPreferences.Editor edit = settings.edit();
	    // Writes "none" under "gdrive_user" in the shared "Elrenia" preferences.
	    edit.putString("gdrive_user", "none");
	    edit.commit();
	}
}
