/*
 * Signs the user in with Facebook, opens a server session and then sends them to the tutorial or
 * the main feed. onCreate registers for push when needed, sends a launch analytics event and warns
 * when there is no network. It skips the sign-in button if a stored Facebook session can still be
 * used. Each way of logging in (stored session, authorize dialog, auth listener) ends in a "me"
 * request. IDRequestListener stores the user id and name, saves the Facebook session and asks the
 * server for a session, and oSessionsRestResponse then opens the tutorial for an account with no
 * Android device yet, otherwise startHomeActivity, which may first show a one-time store review
 * prompt. Every failure goes through showError, which clears the saved session and brings the
 * button back.
 */
package com.elrenia.photofeed.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.android.gcm.GCMRegistrar;
import com.elrenia.photofeed.R;
import com.elrenia.photofeed.network.http.JsonHttpResponseHandler;
import com.elrenia.photofeed.ui.facebook.SessionEvents;
import com.elrenia.photofeed.ui.facebook.SessionStore;
import com.elrenia.photofeed.ui.phone.MyFeedsActivity;
import com.elrenia.photofeed.ui.tablet.MainMultiPaneActivity;
import com.elrenia.photofeed.utils.UIUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
	
	//Constants****************************************************
	private final static int CODE_REVIEW = 4321;
	/**
	 * Keys read from the "data" object of the session response in oSessionsRestResponse.
	 */
	private final static String JSON_SERVICES	= "services";
	private final static String JSON_DEVICES = "devices";
	private final static String JSON_NEW_USER = "new_user";
	private final static String JSON_ID = "id";
	private final static String JSON_NAME = "name";
	
	//Objects******************************************************
	private ElreniaApplication myApp;
	/**
	 * Set to this in onCreate, so the inner listeners can build Intents from it.
	 */
	private Activity activity;
	/**
	 * Runs Graph requests on a background thread, so its listeners are called off the UI thread;
	 * built in onCreate from the application's shared Facebook instance.
	 */
	private AsyncFacebookRunner mAsyncRunner;
	private Facebook mFacebook;

    //Methods******************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        myApp = (ElreniaApplication)getApplication();

        //refresh the token for Google Drive
        myApp.getElreniaUser().refreshGDriveToken(this);
        
        myApp.getElreniaUser().init();
		
        //Now, check if we are registered for push.
        if (!GCMRegistrar.isRegistered(myApp)) {
			// Registration runs only when the device has no push registration yet, so later
			// launches skip it.
			GCMRegistrar.register(myApp, "YOUR_GCM_SENDER_ID");
		} 
        
        activity = this;
        
        // Sent on every launch, before the connectivity check.
        myApp.getMixPanel().trackMixPanelEvent("app_launched", null);
       		
        //Check connection
        ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();

		// A null NetworkInfo means there is no active network at all; both cases only show a
		// warning, and startup goes on anyway.
		if (networkInfo==null || (networkInfo != null && !networkInfo.isConnected()))
		{
			new AlertDialog.Builder(this)
				.setTitle(R.string.alert_no_connection_title).setMessage(R.string.alert_no_connection_text).setNeutralButton(R.string.alert_ok, null).create().show();
	        
	        myApp.getMixPanel().trackMixPanelEvent("no_network_connection", null);
		}
		
		//Facebook login***************************************************
		final ImageButton oSignInFB = (ImageButton) findViewById(R.id.splash_imagebutton_signin_facebook);
		// Swaps in the pressed image while a finger is down and restores it on touch up.
		oSignInFB.setOnTouchListener(new ImageButton.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					oSignInFB.setImageResource(R.drawable.splash_fb_btn_hover);
				}
				else if(event.getAction()==MotionEvent.ACTION_UP)
				{
					oSignInFB.setImageResource(R.drawable.splash_fb_btn);
				}
				
				// Returning false leaves the event unconsumed, so the view's normal click handling
				// still runs.
				return false;
			}
		});
	    mFacebook = myApp.getFacebook();
	        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
	        
	        // A stored session that is still valid, or one the SDK wants to extend, skips the
	        // button: the progress bar shows and the "me" request goes straight to
	        // IDRequestListener.
	        if(mFacebook.shouldExtendAccessToken() || mFacebook.isSessionValid())
	        {
	        	showButton(false);
	    
	        	mAsyncRunner.request("me", new IDRequestListener());
	        }
    }

   
    /* FACEBOOK LOGIN **************************************************************/
    public void onSignInWithFacebook(View v)
    {
    	// Hides the button so it can't be tapped again while authorization runs; each failure path
    	// shows it again.
    	showButton(false);
    	
        SharedPreferences settings = getSharedPreferences("Elrenia", Context.MODE_PRIVATE);
        // A list stored under FB_permissions is used if present, otherwise the built-in default;
        // split gives one permission per comma-separated name.
        String permList = settings.getString("FB_permissions", 
        		"user_photos,email,read_stream,friends_photos,friends_videos,offline_access,publish_stream,publish_actions,user_education_history,friends_education_history,user_hometown,friends_hometown,user_location,friends_location,user_work_history,friends_work_history");
        String[] permissions = permList.split(",");
    	
    	//Call permissions request
    	mFacebook.authorize(this, permissions, new LoginDialogListener());
    }
    
    /**
     * Handles the Graph "me" reply for all three login paths; every error callback ends in
     * showError.
     */
    private class IDRequestListener implements AsyncFacebookRunner.RequestListener 
    {
		@Override
		public void onComplete(String response, Object state) {
			JSONObject json;
			try {
				json = Util.parseJson(response);

				// getString throws JSONException if either field is missing, which lands in
				// showError below.
				String sId = json.getString("id");
				String sName = json.getString("name");
				
				myApp.getElreniaUser().setUserId(sId);
				myApp.getElreniaUser().setUsername(sName);
				
				// These analytics super properties tag later events with the Facebook id and name.
				JSONObject oSuperProperties = new JSONObject();
				oSuperProperties.put("distinct_id", sId);
				oSuperProperties.put("mp_name_tag", sName);
				
				myApp.getMixPanel().addSuperProperties(oSuperProperties);
				
				//Save the Facebook session and request a server session
				saveSessionFacebookAndGetSession();
			} catch (JSONException e) {
				showError();
			} catch (FacebookError e) {
				showError();
			}
		}

		@Override
		public void onIOException(IOException e, Object state) {
			showError();
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			showError();
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			showError();
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			showError();
		}
    }

    /**
     * Receives the result of mFacebook.authorize, after onActivityResult has passed the data to
     * authorizeCallback.
     */
    private final class LoginDialogListener implements Facebook.DialogListener {
    	
        public void onComplete(Bundle values) {
            SessionEvents.onLoginSuccess();
            
            mAsyncRunner.request("me", new IDRequestListener());
        }

        public void onFacebookError(FacebookError error) {
            SessionEvents.onLoginError(error.getMessage());
            // Failure or cancel shows the sign-in button again so the user can retry.
            showButton(true);
        }
        
        public void onError(DialogError error) {
            SessionEvents.onLoginError(error.getMessage());
            showButton(true);
        }

        public void onCancel() {
        	showButton(true);
            SessionEvents.onLoginError(" Action Canceled");
        }
    }
    
    /**
     * On auth success it repeats the "me" request; on failure it only shows the button again.
     */
    public class myAuthListener implements SessionEvents.AuthListener
    {
		@Override
		public void onAuthSucceed() {
			mAsyncRunner.request("me", new IDRequestListener());
		}

		@Override
		public void onAuthFail(String error) {
			showButton(true);
		}
    }
    
    //Launch main activity*****************************************
    private void startHomeActivity()
    {
    	// Decides whether the one-time review prompt comes before the main screen.
    	boolean bShowReview = false;
        SharedPreferences settings = getSharedPreferences("Elrenia", Context.MODE_PRIVATE);
        if(settings.getBoolean("review_time_done", false)==false)
        {
        	Date myDate = new Date();
    	
        	long myTime = myDate.getTime();
	       
        	// With no stored review_time the default 0 makes difference equal the current epoch
        	// time, far above the limit.
        	long difference = myTime - settings.getLong("review_time", 0);  	
    	    
        	// 518400000 ms is 6 × 24 × 3600 × 1000, six days; a review_time stored seven days ago
        	// gives about 604800000 and shows the prompt.
        	if(difference>518400000L) //6 days
        	{
        		bShowReview = true;
        		
        		SharedPreferences.Editor editor = settings.edit();
    	        // The done flag is committed before the prompt appears, so the prompt shows at
    	        // most once and the call made when it closes goes straight home.
    	        editor.putBoolean("review_time_done", true);
    	        editor.commit();
        	}
        }

    	if(bShowReview)
    		showReview();
    	else
    	{
	    	// Tablets get the multi-pane screen, phones the feed list; finish removes the splash
	    	// so Back does not return to it.
	    	startActivity(new Intent(activity, UIUtils.isTablet(activity) ? MainMultiPaneActivity.class : MyFeedsActivity.class));
	        finish();
    	}
    }
    
    //TUTORIAL***********************************************
    private void showTutorial()
    {
        startActivity(new Intent(activity, TutorialActivity.class));
        // Closes the splash, as startHomeActivity does.
        finish();
    }
    
    //FACEBOOK ******************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the store page opened by goReview; review_time_done is already set, so this
        // goes straight to the main screen.
        if(requestCode == CODE_REVIEW)
        {
        	startHomeActivity();
        }
        else if (mFacebook != null)
        {
            // Any other request code is handed to the Facebook SDK to complete authorize.
            mFacebook.authorizeCallback(requestCode, resultCode, data);
        }
    }
    
    //Save and make a session of this info
    private void saveSessionFacebookAndGetSession()
    {
        // The Facebook session is stored before the server session is requested, so a later launch
        // can reuse it in onCreate.
        SessionStore.save(mFacebook, this);

        // The reply arrives in oSessionsRestResponse.
        myApp.getElreniaUser().callSession(oSessionsRestResponse);
    }
    
    //Clear the stored Facebook session
    private void clearSessionFacebook()
    {
        SessionStore.clear(this);
    }
    
    //FACEBOOK ******************************************************
    
    //*********************************************************
    //JSON LISTENERS
    //Handles the response of the session request
    //*********************************************************
    JsonHttpResponseHandler oSessionsRestResponse = new JsonHttpResponseHandler() {
    	 @Override
         public void onSuccess(JSONObject response) {
    		 // Starts as 1 (no Android device on the account) and drops to 0 once any entry of
    		 // "devices" equals "android"; e.g. ["ios","android"] gives 0, an empty array keeps 1.
    		 int iNewUserDevice = 1;
    		 
    		 try {
    			 JSONObject myData = response.getJSONObject("data");
    			 JSONArray jsonArray = myData.getJSONArray(JSON_DEVICES);
    			 
    			 // Services and session id are stored before new_user is read, so they stay set
    			 // even if a later key is missing and showError runs.
    			 myApp.getElreniaUser().addAllServiceFromSession(myData.getJSONArray(JSON_SERVICES));
    			 myApp.getElreniaUser().setSessionId(myData.getString("session_id"));
		         boolean bNewUser = myData.getBoolean(JSON_NEW_USER);

		         for(int i=0;i<jsonArray.length();i++)
		         {
		        	 if (jsonArray.getString(i).contentEquals("android"))
		        	 {
		        		 iNewUserDevice = 0; 
		        		 break;
		        	 }
		         }
		         
		         JSONObject oSuperProperties = new JSONObject();
				 oSuperProperties.put("new_user", bNewUser?1:0);
				 oSuperProperties.put("new_android_user", iNewUserDevice);     
				
				 myApp.getMixPanel().addSuperProperties(oSuperProperties);
				 
				 // A first Android sign-in also sends the "$born" event before "login".
				 if(iNewUserDevice==1)
					 myApp.getMixPanel().trackMixPanelEvent("$born", null);
				 
				 myApp.getMixPanel().trackMixPanelEvent("login", null);
		         
		         // The same flag opens the tutorial for a first Android sign-in, otherwise the
		         // home path with its possible review prompt.
		         if(iNewUserDevice==1)
		         {		    	 
		        	 //First time that an android user enters in the app
		        	 //Launch the Tutorial Activity
		        	 showTutorial();
		         }
		         else
		        	 startHomeActivity();
    		 } catch (Exception e) {
    			 // Any missing or wrong-typed key, or any exception from the calls above, ends
    			 // here.
    			 showError();
    		 }
    	 }
    	 
    	 public void onFailure(Throwable e){
    		 showError();
        }
    };
    
    /**
     * false hides the button and its text image and shows the progress bar; true does the reverse.
     * INVISIBLE keeps their layout space, so the screen does not shift.
     */
    private void showButton(boolean bVisible)
    {
    	ImageButton oSignInFB = (ImageButton) findViewById(R.id.splash_imagebutton_signin_facebook);
    	ProgressBar oProgress = (ProgressBar)findViewById(R.id.splash_progressbar);
    	ImageView oText = (ImageView)findViewById(R.id.splash_text);
    	
    	if(bVisible)
    	{
    		oSignInFB.setVisibility(View.VISIBLE);
    		oText.setVisibility(View.VISIBLE);
    		oProgress.setVisibility(View.INVISIBLE);
    	}
    	else
    	{
    		oSignInFB.setVisibility(View.INVISIBLE);
    		oText.setVisibility(View.INVISIBLE);
    		oProgress.setVisibility(View.VISIBLE);
    	}
    }
    
    private void showError()
    {
    	// Clears the stored Facebook session, so the next launch does not try it again on its own.
    	clearSessionFacebook();
		
		//Show button again***********
    	runOnUiThread(new Runnable() {
			// Views may only be touched on the UI thread, and the Graph listener callbacks arrive
			// on AsyncFacebookRunner's worker thread.
			public void run() {
				showButton(true);
			}
		});
    }

    /*REVIEW TOOL ****************************************************************/
    private void showReview()
    {	
    	// Every outcome leads to startHomeActivity: accepting goes through the store page and
    	// onActivityResult, closing or Back through cancelReview.
    	new AlertDialog.Builder(this)
		.setTitle(R.string.alert_review).setMessage(R.string.alert_review_text).setPositiveButton(R.string.alert_review, new DialogInterface.OnClickListener() 
    	{
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			goReview();
    			dialog.dismiss();
    		}
    	}).setNegativeButton(R.string.alert_close, new DialogInterface.OnClickListener() 
        {
	  		@Override
	  		public void onClick(DialogInterface dialog, int which) {
	  			cancelReview();
	  			dialog.dismiss();
	  		}
  	  	}).setOnCancelListener(new DialogInterface.OnCancelListener() 
  	  	{
  	  		// Back, or a tap outside the dialog, declines like the close button.
  	  		@Override
  	  		public void onCancel(DialogInterface dialog) {
  	  			cancelReview();
  	  		}
  	  	}).create().show();
    }
    
    private void goReview()
    {
    	Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getPackageName()));
    	 startActivityForResult(intent, CODE_REVIEW);
    	 myApp.getMixPanel().trackMixPanelEvent("user_accepted_review", null);
    }
    
    private void cancelReview()
    {
    	// Declining is tracked, then the user goes on to the main screen.
    	myApp.getMixPanel().trackMixPanelEvent("user_cancelled_review", null);
    	
    	startHomeActivity();
    }
    
    /* END REVIEW TOOL ***************************************************************/
    
}
