/*
 * Keeps the signed-in user's state as a single shared instance and loads the user's streams,
 * friends, marked items and settings from the app's REST client, caching each result in a field.
 * Each kind of data has a listener setter that either answers from the cache or sends a request;
 * the response handler parses the "data" object, stores the result and calls the listener, and a
 * missing-session reply sends the request again. callSession posts the device, Facebook and push
 * registration details, and adds a Google Drive service entry once a Drive token is held. The
 * Drive token comes from AccountManager in two rounds: the first token is invalidated, and a fresh
 * one is requested and kept.
 */
package com.elrenia.photofeed.models;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.Util;
import com.google.android.gcm.GCMRegistrar;
import com.elrenia.photofeed.network.http.JsonHttpResponseHandler;
import com.elrenia.photofeed.network.http.RequestParams;
import com.elrenia.photofeed.ui.ElreniaApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This Class "User" contains :
 * 	- Streams 
 * */

public class User {
	
	// FIELDS
	private String sUser_ID;
	private String sSession_ID;
	private String sUsername;
	/**
	 * Google account name chosen for Drive; getGDriveUser fills it lazily from shared preferences.
	 */
	private String sGDriveUser = null;
	
	/**
	 * The cache fields on these lines are null until their first successful fetch, and some are
	 * set back to null when a fetch fails; init also resets them.
	 */
	private ArrayList<Friend> agFriends = null;
	private ArrayList<Stream> agStreams = null;
	private HashMap<String, Service> agServices;
	private MarkedItems agMarkedItems = null;
	private Settings agSettings = null;
	
	/**
	 * Activity handed to getAuthToken so AccountManager can prompt the user; the token is
	 * requested only while this is non-null.
	 */
	private Activity aActivityForGDrive;
	/**
	 * Set only on the second token round in onGetAuthToken; callSession adds the Drive service
	 * entry only when this is non-null.
	 */
	private String globalAuthTokenGDrive = null;
	
	/**
	 * Assigned only by the first getInstance call; every method that talks to the server or
	 * preferences depends on it.
	 */
	private static ElreniaApplication myApp;
	private static User instance = null;
	
	// Statics for Google Drive
	public final static String SCOPE = 
			"oauth2:https://www.googleapis.com/auth/drive "
			+"https://www.googleapis.com/auth/drive.file "
			+"https://www.googleapis.com/auth/userinfo.email "
			+"https://www.googleapis.com/auth/userinfo.profile "
			+"https://docs.googleusercontent.com/";
	
	/**
	 * JSON keys giving the nesting paths that the friends and streams handlers walk down to reach
	 * their arrays.
	 */
	private static final String JSON_FRIEND_SET = "friends";
	private static final String JSON_FRIENDS	= "Friends";
	private static final String JSON_FRIEND	= "Friend";
	private static final String JSON_STREAM_SET = "StreamSet";
	private static final String JSON_STREAM = "Stream";
	private static final String PARAM_TYPES = "types";
	
	// CONSTRUCTOR
	protected User() {
	}
	/**
	 * Clears the caches so the next listener registration fetches again; ids, session, username
	 * and Drive fields are kept.
	 */
	public void init()
	{
		agFriends = null;
		agStreams = null;
		agServices = null;
		agMarkedItems = null;
		agSettings = null;
	}
	
	// DAO
	public static User getInstance(ElreniaApplication _app){
		// The application passed on later calls is ignored, because the instance and myApp are set
		// only once.
		if (instance == null) {
	         instance = new User();
	         myApp= _app;
	      }
	      return instance;
	}
	
	public String getUserId(){
		return sUser_ID;
	}
	public void setUserId(String userid){
		sUser_ID= userid;
	}
	public void setSessionId(String sessionid){
		sSession_ID= sessionid;
	}
	public String getSessionId() {
		return sSession_ID;
	}
	public void setUsername(String username){
		sUsername = username;
	}
	public String getUsername() {
		return sUsername;
	}
		
	
	
	// GDrive
	public String getGDriveUser() {
		if (this.sGDriveUser == null) {
			SharedPreferences settings = myApp.getSharedPreferences("Elrenia", android.content.Context.MODE_PRIVATE);
			// "none" is the default for a missing key, so the field stays null and the method
			// returns null when no account was ever stored.
			if (!settings.getString("gdrive_user", "none").equals("none")) {
				this.sGDriveUser = settings.getString("gdrive_user", "none");
			}
		}
		return sGDriveUser;
	}
	
	public void setGDriveUser(String sGDriveUser) {
		this.sGDriveUser = sGDriveUser;
		
		SharedPreferences settings = myApp.getSharedPreferences("Elrenia", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("gdrive_user", sGDriveUser);
        // commit writes the preference synchronously, so a later getGDriveUser from a fresh
        // instance sees the value.
        editor.commit();  
	}
	
	public void refreshGDriveToken(Activity activity) {
		// Does nothing unless a Drive account name is stored and a Google account with that exact
		// name exists on the device.
		if (getGDriveUser()!=null) {
			AccountManager accountManager = AccountManager.get(myApp);
			Account[] mAccounts = accountManager.getAccountsByType("com.google");
			
			Account myAccountGDrive = null;
			for (Account acc: mAccounts) {
				if (acc.name.equals(getGDriveUser())) {
					myAccountGDrive = acc;
					break;
				}
			}
			
			if (myAccountGDrive != null) {
				updateAccount(activity, myAccountGDrive);
			}
		}
	}
	
	// SESSION + SETTINGS
	public void callSession(JsonHttpResponseHandler jsonResponseHandler) {
		// Session request parameters; the user id, Facebook access token and push registration id
		// are read at call time.
		RequestParams oParamsForStreams = new RequestParams();
		oParamsForStreams.put("device", "android");
		oParamsForStreams.put("api_version", "1.0");
		oParamsForStreams.put("device_version", myApp.getElreniaVersion());
		oParamsForStreams.put("user_id", sUser_ID);
		oParamsForStreams.put("access_token", myApp.getFacebook().getAccessToken());
		oParamsForStreams.put("device_token",  GCMRegistrar.getRegistrationId(myApp));
		
		if (globalAuthTokenGDrive != null) {
			try {
				oParamsForStreams.put("services[0][service_user_id]", "1");
				oParamsForStreams.put("services[0][service_name]", "gdrive");
				// The token is wrapped in a JSON object with Bearer type and a device-token flag,
				// then sent as its string form; if parsing throws, the two service fields above
				// are still sent but the token is left out.
				oParamsForStreams.put("services[0][access_token]", Util.parseJson("{\"access_token\":\""+globalAuthTokenGDrive+"\",\"token_type\":\"Bearer\", \"is_device_token\": \"true\"}").toString());
			} catch (JSONException e) {
			}
	        
		}
		
		myApp.getElreniaRestClient().post("/session", oParamsForStreams, jsonResponseHandler);
	}
	
	public void addAllServiceFromSession(JSONArray jServices) {
		// Replaces the whole map on each session; entries that fail to parse are skipped, and with
		// a duplicate service name the later entry wins.
		agServices = new HashMap<String, Service>();
		for (int i = 0; i < jServices.length(); i++) {
            try {
                Service s = new Service((JSONObject) jServices.get(i));
                agServices.put(s.getServiceName(), s);
            } catch (Exception e) {
            }
        }	
	}
	
	public Service getService(String name) {
		if ((agServices == null) || !agServices.containsKey(name)) {
			return null;
		}
		return agServices.get(name);
	}
	
	/**
	 * Counts services whose state is valid, for example two of three; it is zero before any
	 * session data has arrived.
	 */
	public int getServiceValidCount() {
		int iReturn = 0;
		if (agServices != null) {
            Iterator<?> it = agServices.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry)it.next();
                Service s = (Service) e.getValue();
                if (s.isStateValid()) {
                	iReturn++;
                }
            }
            return iReturn;
        }
		return iReturn;
	}
	
	/* ******************
	 * *** ALBUM PPL ***
	 * *****************/
	OnMarkedItemsListener onMarkedItemsListener = null;
   
    public static interface OnMarkedItemsListener {
        public void onMarkedItems(MarkedItems markedItems);     
    }
    public void setOnMarkedItemsListener(OnMarkedItemsListener listener) {
    	onMarkedItemsListener = listener;
    	// Unlike the other setters, this fetches every time and never answers from the cached
    	// marked items.
    	requestMarkedItems();
    }
	
    private void requestMarkedItems() {
    	RequestParams oParamsForMarkedItems = new RequestParams();
		oParamsForMarkedItems.put(PARAM_TYPES, MarkedItems.getListAllTypes());
		myApp.getElreniaRestClient().get(String.format("/users/%1$s/markedItems", sUser_ID), oParamsForMarkedItems, oMarkedItemsRestResponse);
	}
	public MarkedItems getMarkedItems() {
		return agMarkedItems;
	}
	/**
	 * The listener is assigned before the request is sent, so it is set when onSuccess runs;
	 * failures only print and do not call it.
	 */
	JsonHttpResponseHandler oMarkedItemsRestResponse = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			try {
				agMarkedItems = new MarkedItems(response.getJSONObject("data"));
				
				onMarkedItemsListener.onMarkedItems(agMarkedItems);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onMissingSession() {
			requestMarkedItems();
		}
        @Override
		public void onFailure(Throwable e) {			
			e.printStackTrace();
		}
	};
	
	/* ******************
	 * *** S T R E A M ***
	 * ******************/
	OnStreamsListener onStreamsListener = null;
   
    public static interface OnStreamsListener {
        public void onStreams(ArrayList<Stream> streams, boolean fromServer);
    }
    /**
     * force skips the cache; cached answers are reported with fromServer false.
     */
    public void setStreamsListener(OnStreamsListener listener, boolean force, boolean doCrawlIfIsPossible) {
    	onStreamsListener = listener;
    	if ((agStreams != null)  && !force) {
    		onStreamsListener.onStreams(agStreams, false);
    	} else {
    		requestStreams(doCrawlIfIsPossible);
    	}
    }
    
    private void requestStreams(boolean doCrawlIfIsPossible) {
    	RequestParams oParamsForStreams = new RequestParams();
		oParamsForStreams.put("device", "android");
		oParamsForStreams.put("api_version", "1.0");
		oParamsForStreams.put("session_id", sSession_ID);
		oParamsForStreams.put("stream_types", "favorites,category,public");
		
		// The crawl POST is used only when the caller asks for it and the application allows it;
		// otherwise the plain stream list is fetched.
		if (doCrawlIfIsPossible && myApp.isPossibleCrawl()) {
			myApp.getElreniaRestClient().post("/streams/crawl", oParamsForStreams, oStreamCrawlRestResponse );	
		} else {
			myApp.getElreniaRestClient().get("/streams", oParamsForStreams, oStreamsRestResponse);	
		}
    }
	
	/**
	 * After every crawl outcome this handler calls requestStreams(true) again, which reaches GET
	 * /streams only once myApp.isPossibleCrawl() returns false.
	 */
	JsonHttpResponseHandler oStreamCrawlRestResponse = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			//TODO: - revoir le crawl callback pour gérer les erreurs. 
			//- Afficher un Toast pour l'autorisation de crawler?
			requestStreams(true);
		}
		
		@Override
		public void onMissingSession() {
			requestStreams(true);
		}
        @Override
		public void onFailure(Throwable e) {			
			requestStreams(true);
		}
	};
	
	JsonHttpResponseHandler oStreamsRestResponse = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			try {
				JSONArray oStreamSet = response.getJSONObject("data").getJSONObject(JSON_STREAM_SET).getJSONArray(JSON_STREAM);
                // Streams with a total count of zero are dropped and entries that fail to parse
                // are skipped, so counts 5, 0 and 2 leave a list of two.
                agStreams = new ArrayList<Stream>();
                for (int i = 0; i < oStreamSet.length(); i++) {
                    try {
                        Stream stream = new Stream((JSONObject) oStreamSet.get(i));
                        if (stream.getTotalCount() > 0) {
                        	agStreams.add(stream);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
				// On an outer parse error the listener still gets agStreams, which holds the
				// previous list or null.
				onStreamsListener.onStreams(agStreams, true);
				
			} catch (JSONException e) {
				//TODO: ERROR, We don't have streams?????
				onStreamsListener.onStreams(agStreams, true);
			}
		}
		@Override
		public void onMissingSession() {
			requestStreams(true);
		}
        @Override
		public void onFailure(Throwable e) {			
			// Network failure also reports the previous cached list, flagged as coming from the
			// server.
			onStreamsListener.onStreams(agStreams, true);
		}
	};
	
	/**
	 * Returns the first stream whose type is exactly "Favorites", or null; agStreams must already
	 * be loaded.
	 */
	public Stream getStreamMyFaves(){
		Stream oReturn = null;
		for (int i=0; i<agStreams.size(); i++)
		{
			if(agStreams.get(i).getType().equals("Favorites"))
			{
				oReturn = agStreams.get(i);
				break;
			}
		}
		return oReturn;
	}
	
	/* ******************
	 * *** INVITE PPL ***
	 * *****************/
	OnFriendsAvailableListener onFriendsAvailableListener = null;
   
    public static interface OnFriendsAvailableListener {
        public void onFriendsAvailable(ArrayList<Friend> friends);     
    }
    public void setOnFriendsAvailableListener(OnFriendsAvailableListener listener) {
    	onFriendsAvailableListener = listener;
    	// Friends are served from the cache when present; otherwise they are fetched.
    	if (agFriends != null) {
    		onFriendsAvailableListener.onFriendsAvailable(agFriends);
    	} else {
    		requestFriends();
    	}
    }
	
    private void requestFriends() {
    	RequestParams oParamsForStreams = new RequestParams();
		oParamsForStreams.put("user_id", sUser_ID);
		myApp.getElreniaRestClient().get("/friends", oParamsForStreams, oInviteFriendsRestResponse);
	}
   
	/**
	 * When the response shape is wrong or the request fails, the cache is cleared and the listener
	 * is not called.
	 */
	JsonHttpResponseHandler oInviteFriendsRestResponse = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			try {
				JSONArray oFriendSet = response.getJSONObject("data").getJSONObject(JSON_FRIEND_SET).getJSONObject(JSON_FRIENDS).getJSONArray(JSON_FRIEND);
				ArrayList<Friend> aFriends = new ArrayList<Friend>();
		        for (int i = 0; i < oFriendSet.length(); i++) {
		            try {
		            	aFriends.add(new Friend((JSONObject) oFriendSet.get(i)));
		            } catch (JSONException e) {
		                e.printStackTrace();
		            }
		        }
		        agFriends = aFriends;
		        
		        onFriendsAvailableListener.onFriendsAvailable(agFriends);
			} catch (JSONException e) {
				agFriends = null;
			}			
		}
		@Override
		public void onMissingSession() {
			requestFriends();
		}
        @Override
		public void onFailure(Throwable e) {			
        	agFriends = null;
		}
	};
	
	/* ******************
	 * ** S E T T I N G S ***
	 * ******************/
	OnSettingsListener onSettingsListener = null;
	
	public Settings getSettings() {
		return agSettings;
	}
	/**
	 * Needs settings already loaded; this changes only the local object and sends nothing to the
	 * server.
	 */
	public void setSettings(boolean bPush, boolean bTimeline){
		agSettings.setPushAndroid(bPush);
		agSettings.setPublish_On_Timeline(bTimeline);
	}
    public static interface OnSettingsListener {
        public void onSettingsAvailable(Settings settings);
    }
    public void setOnSettingsListener(OnSettingsListener listener) {
    	onSettingsListener = listener;
    	if (agSettings != null) {
    		onSettingsListener.onSettingsAvailable(agSettings);
    	} else {
    		requestSettings();
    	}
    }
    
    private void requestSettings() {
		// The settings request sends no parameters; the client must identify the user by other
		// means.
		myApp.getElreniaRestClient().get("/settings", null, oSettingsRestResponse);
	}
    
    JsonHttpResponseHandler oSettingsRestResponse = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			try {
				agSettings = new Settings(response.getJSONObject("data"));
		        onSettingsListener.onSettingsAvailable(agSettings);
				
			} catch (JSONException e) {
				agSettings = null;
			}			
		}
		@Override
		public void onMissingSession() {
			requestSettings();
		}
        @Override
		public void onFailure(Throwable e) {			
        	agSettings = null;
		}
	};
	
	// ALL INITIALIZATION for GDrive
	private boolean refreshToken = false;
	/**
	 * Account remembered so the second token round in onGetAuthToken can request again for the
	 * same account.
	 */
	private Account accountGDrive = null;
	
	private void updateAccount(Activity activity, Account account) {
		// A null activity keeps the one stored earlier, so later refreshes can reuse it.
		if (activity != null) {
			aActivityForGDrive = activity;
		}
		this.updateAccount(account);
	}
	
	private void updateAccount(Account account) {
		accountGDrive = account;

		Bundle b = new Bundle();

		AccountManager mAccountManager = AccountManager.get(myApp);
		if (aActivityForGDrive != null) {
			mAccountManager.getAuthToken(
					account, SCOPE, b, aActivityForGDrive,
					new GetAuthTokenCallback(), null);
		}
	}	
	
	/**
	 * First round: refreshToken is false, so the returned token, which may be a stale cached one,
	 * is invalidated and a new one requested; second round stores it. The flag is never reset, so
	 * later refreshes store their first token without invalidating it.
	 */
	protected void onGetAuthToken(Bundle bundle) {
		String auth_token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
		if (refreshToken) {
			globalAuthTokenGDrive = auth_token;
		} else {
			// Invalidation du token
			refreshToken = true;
			AccountManager.get(myApp).invalidateAuthToken("com.google", auth_token);
			updateAccount(accountGDrive);
		}
	}

	/**
	 * With a null handler AccountManager runs this callback on the main thread; getResult throws
	 * when the user cancels or authentication fails, and then no token is stored.
	 */
	private class GetAuthTokenCallback implements
			AccountManagerCallback<Bundle> {
		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			Bundle bundle;
			try {
				bundle = result.getResult();
				onGetAuthToken(bundle);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
	
}
