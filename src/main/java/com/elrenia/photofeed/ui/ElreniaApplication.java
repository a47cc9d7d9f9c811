/*
 * Holds the objects that screens share through the Application: the Facebook session, the User
 * singleton, the REST client and the Mixpanel helper. onCreate runs setup in order: it stores the
 * static context, registers the session-recall receiver, sets the thread policy, hands the app
 * version to Mixpanel as a super property, fetches needed Facebook permissions while none are
 * saved, stamps the first-launch review time, then restores the Facebook session and extends its
 * token. ExtendTokenListener receives token results, saving the session on success and clearing it
 * on either error.
 */
package com.elrenia.photofeed.ui;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.gcm.GCMRegistrar;
import com.elrenia.photofeed.R;
import com.elrenia.photofeed.models.User;
import com.elrenia.photofeed.network.ElreniaRestClient;
import com.elrenia.photofeed.network.http.JsonHttpResponseHandler;
import com.elrenia.photofeed.ui.facebook.SessionStore;
import com.elrenia.photofeed.utils.MixPanelUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElreniaApplication extends Application {
	
	private final Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	private final User mUser = User.getInstance(this);
	private final ElreniaRestClient mElreniaRestClient = ElreniaRestClient.getInstance();
	/**
	 * Static copy of the application context, set in onCreate; getAppContext returns null before
	 * then.
	 */
	private static Context context;
	
	public final static String RECALL_SESSION = "com.elrenia.photofeed.RECALL_SESSION";
	
	private int iLeftBarCurrent;
	private MixPanelUtils mMP;
	private String sElreniaVersion;
	/**
	 * Time in ms of the last crawl allowed by isPossibleCrawl; starting at zero lets the first
	 * call succeed.
	 */
	private long lLastCrawl;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		//set context
		context = getApplicationContext();
		
		//register receivers
		registerReceiver(mHandleMessageReceiver, new IntentFilter(RECALL_SESSION));
		
		//strict mode
		setStrictMode();
		
		//mixpanel
		mMP = MixPanelUtils.getInstance(getApplicationContext());
		
		//elrenia version
		sElreniaVersion = "1.41";
		// The fixed version string stays in place when the package lookup fails.
		try {
			sElreniaVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		
		//elrenia version super properties
		JSONObject oSuperProperties = new JSONObject();
		try {
			oSuperProperties.put("elrenia_version", sElreniaVersion);
			mMP.addSuperProperties(oSuperProperties);
		} catch (JSONException e) {}
		
		//lLastCrawl
		lLastCrawl = 0;
		
		// The "Elrenia" preferences file is also read and written by the permissions handler below
		// and by SettingsFragment.
		SharedPreferences settings = getSharedPreferences("Elrenia", Context.MODE_PRIVATE);
		
		//permissions
		if (settings.getString("FB_permissions", NEVER_UPDATE_PERMISSIONS).equals(NEVER_UPDATE_PERMISSIONS))
			mElreniaRestClient.get("/services/facebook/permissions/", null, oFacebookPermissionsRestResponse);
		// Written only when absent, so it records the first launch and later launches leave it
		// unchanged.
		if (settings.getLong("review_time", 0) == 0 ) {
			Date myDate = new Date();
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("review_time", myDate.getTime());
			editor.commit();
		}

		//init facebook
		SessionStore.restore(mFacebook, this);
		// Restore runs first so that the token being extended is the one SessionStore saved.
		mFacebook.extendAccessTokenIfNeeded(this, new ExtendTokenListener());
	}

	@TargetApi(11)
	private void setStrictMode() {
		//turn on strict mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder() 
                .permitDiskReads()
                .permitDiskWrites()
                .permitNetwork()
                .build());
        }
	}
	
	public Facebook getFacebook() {
		// Every caller triggers a token extension check before using the session, and the listener
		// then saves or clears the stored session.
		mFacebook.extendAccessTokenIfNeeded(this, new ExtendTokenListener());
		return mFacebook;
	}

	public User getElreniaUser() {
		return mUser;
	}
	
	public ElreniaRestClient getElreniaRestClient() {
		return mElreniaRestClient;
	}

	public MixPanelUtils getMixPanel() {
		return mMP;
	}

	public String getElreniaVersion() {
		return sElreniaVersion;
	}

	public int getLeftBarCurrent() {
		return iLeftBarCurrent;
	}
	
	public void setLeftBarCurrent(int barId) {
		String sMp = null;
		// Ids other than these four still become current but send no Mixpanel event.
		switch (barId) {
			case R.id.leftbar_myfeeds: sMp = "my_feeds_tab"; break;
			case R.id.leftbar_public_feeds: sMp = "public_tab"; break;
			case R.id.leftbar_me: sMp = "me_tab"; break;
			case R.id.leftbar_settings: sMp = "settings_tab"; break;
		}
		
		if (sMp != null) mMP.trackMixPanelEvent(sMp, null);
		iLeftBarCurrent = barId;
	}
	
	//Method to clear session Facebook
	public void clearSessionFacebook(){		
		new AsyncTask<Void, Void, Void>() {
        	@Override
			protected Void doInBackground(Void ... params) {  
        		SessionStore.clear(context);
        		// Sets the in-memory expiry to a time already past, matching the stored session
        		// that was just cleared.
        		mFacebook.setAccessExpires(1);
        		return null;
			}
        }.execute();
	}
	
	//Method to save session Facebook
	private void saveSessionFacebook(){
		SessionStore.save(mFacebook, this);
	}
	
    private final class ExtendTokenListener implements Facebook.ServiceListener {
		public void onComplete(Bundle values) {
			//save session with the new token
            saveSessionFacebook();
		}
		
		public void onFacebookError(FacebookError e) {
			clearSessionFacebook();
		}

		public void onError(Error e) {
			clearSessionFacebook();
		}
    }

	//Broadcast handlers
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Runs on a RECALL_SESSION broadcast: it refreshes the Drive token, then repeats the
        	// session call, both without a result listener.
        	mUser.refreshGDriveToken(null);
        	mUser.callSession(null);
        }
    };    

    public static Context getAppContext() {
        return context ;
    }

	public void unRegisterGCM() {    	
    	GCMRegistrar.unregister(this);
    }
    
    public boolean isPossibleCrawl() {
    	boolean bPossibleCrawl = false;
    	
    	// Example: with lLastCrawl at 0 the first call returns true and stamps now; a call 30 s
    	// later returns false; a call 61 s after the stamp returns true and stamps again.
    	if ((System.currentTimeMillis() - lLastCrawl) > 60000) {
    		bPossibleCrawl = true;
    		lLastCrawl = System.currentTimeMillis();
    	}
    	
    	return bPossibleCrawl;
    }
    
    /*
     * Asynchronous http callbacks
     */
    
    //Rest
    private static final String NEVER_UPDATE_PERMISSIONS = "";
    private static final String JSON_NEEDED = "needed";
    /**
     * onCreate sends this request only while FB_permissions still holds its default, meaning
     * nothing has been saved yet. A response with an empty needed list writes nothing, so the
     * request repeats on the next launch.
     */
    JsonHttpResponseHandler oFacebookPermissionsRestResponse = new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(JSONObject response) {
        	try {
        		String permissions = "";
        		// Expects {"data":{"needed":[...]}}; a missing key throws JSONException, which is
        		// logged, and nothing is saved.
        		JSONArray jsonArray = response.getJSONObject("data").getJSONArray(JSON_NEEDED);
        		
        		//update Permissions        		
        		for (int i = 0; i < jsonArray.length(); i++) 
        			permissions += "," + jsonArray.getString(i);
        		
        		if (permissions.length() > 0) {
        			SharedPreferences settings = getSharedPreferences("Elrenia", Context.MODE_PRIVATE);
        			SharedPreferences.Editor editor = settings.edit();
        			// Each name gets a leading comma, so substring(1) drops the first one:
        			// ["email","photos"] builds ",email,photos" and stores "email,photos".
        			editor.putString("FB_permissions", permissions.substring(1, permissions.length()));
        			editor.commit();
        		}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

        @Override
        public void onFailure(Throwable e) {
        	e.printStackTrace();
        }        
    };

}
