/*
 * Dialog form of the Google account picker: it lists the device's Google accounts, gets an OAuth2
 * token for the chosen one and registers it with the app's server. A click saves the account name
 * and calls updateAccount; onGetAuthToken invalidates the first token and asks again, and
 * GetCodeTask posts the second token to "/services/gdrive". The reply handler adds the returned
 * services to the app user, asks the host activity to refresh its titles, then closes the dialog
 * and signals the handler passed to newInstance. newInstance must be called before showing, or no
 * message is sent on close.
 */
package com.elrenia.photofeed.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Util;
import com.elrenia.photofeed.R;
import com.elrenia.photofeed.network.http.JsonHttpResponseHandler;
import com.elrenia.photofeed.network.http.RequestParams;

import org.json.JSONObject;

public class GDriveTutorialFragment extends DialogFragment {
	/**
	 * Static, so it is shared by every instance of this class and each newInstance call replaces
	 * it.
	 */
	private static Handler mHandler;
	private ProgressDialog mSpinner;
	private ElreniaApplication myApp;
	private AccountManager mAccountManager;
	Account[] mAccounts;
	Account account;
	
	
	
	/**
	 * The handler is stored statically rather than in the fragment's arguments; finishFragment
	 * sends it message 0.
	 */
	public static GDriveTutorialFragment newInstance(Handler handler) {
		GDriveTutorialFragment frag = new GDriveTutorialFragment();
		mHandler = handler;
        return frag;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No title bar on the dialog; theme 0 keeps the default theme.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myApp = (ElreniaApplication) getActivity().getApplication();
		
		mSpinner = new ProgressDialog(getActivity());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getString(R.string.loading));
		
		// The same layout the full-screen picker uses, given 20 pixels of padding on each side for
		// the dialog.
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_gdrive, null);
		mRootView.setPadding(20, 20, 20, 20);
		return mRootView;
	}
	private ViewGroup mRootView ;

	
	@Override
	public void onResume() {
		super.onResume();
		mAccountManager = AccountManager.get(getActivity());
	
		// With no Google accounts the list is empty and nothing can be clicked.
		mAccounts = mAccountManager.getAccountsByType("com.google");
		String[] mAccountNames = new String[mAccounts.length];
		for(int i=0; i<mAccounts.length; i++){
			mAccountNames[i] = mAccounts[i].name;
		}
		ListView oAccountList = (ListView) mRootView.findViewById(R.id.listview_accounts);
		// A new adapter on each resume picks up accounts added while the dialog was paused.
		oAccountList.setAdapter(new AccountsAdapter(getActivity(), mAccountNames));
		oAccountList.setOnItemClickListener(mOnAccountClick);
	}
	
	/**
	 * One row per account name, reusing convertView when the list supplies one.
	 */
	public class AccountsAdapter extends BaseAdapter {
		private String[] mAccountNames;
		
		LayoutInflater inflater;
		
		public AccountsAdapter(Activity activity, String[] accountNames) {
			mAccountNames = accountNames;
			inflater =  (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	
		@Override
		public int getCount() {
			return mAccountNames.length;
		}
	
		@Override
		public Object getItem(int position) {
			return position;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
	
			if(convertView==null){
				vi = inflater.inflate(R.layout.item_listview_accounts, null);
			}
			
			TextView oTextName = (TextView) vi.findViewById(R.id.account_name);
			oTextName.setText(mAccountNames[position]);
			
			return vi;
		}
	}
	
	private AdapterView.OnItemClickListener mOnAccountClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	// The adapter was built from mAccounts in the same order, so a tap on the second of
        	// accounts [a, b] selects b.
        	account = mAccounts[position];
			mSpinner.show();
			
	        // The token arrives later, so the preference below is saved even if the token request
	        // fails.
	        updateAccount();
	        SharedPreferences settings = getActivity().getSharedPreferences("Elrenia", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString("gdrive_user", account.name);
	        editor.commit();
	    }
    };
	
	private void updateAccount() {
		Bundle options = new Bundle();
		// The activity lets AccountManager show a consent screen if needed; the outcome goes to
		// GetAuthTokenCallback.
		mAccountManager.getAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/drive.file https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile https://docs.googleusercontent.com/", options, getActivity(), new GetAuthTokenCallback(), null);
	}
	
	 private class GetAuthTokenCallback implements AccountManagerCallback<Bundle> {
		public void run(AccountManagerFuture<Bundle> result) {
			try {
				// getResult throws on cancellation or failure; the catch hides the spinner and the
				// dialog stays open with no message.
				Bundle bundle = result.getResult();
				onGetAuthToken(bundle);
			} catch (Exception e) {
				mSpinner.dismiss();
				// don't show a message for auth failure
			}
		}
	}
	
	/**
	 * Becomes true after the first token and is never reset, so only the first click in this
	 * instance invalidates and retries.
	 */
	private boolean refreshToken = false;
	private String globalToken = "";
	protected void onGetAuthToken(Bundle bundle) {

		String auth_token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
		
		if(refreshToken){
			new GetCodeTask().execute(auth_token);
		}
		else {
			refreshToken = true;
			// Discarding the cached token makes the repeated request return a fresh token instead
			// of the same one.
			mAccountManager.invalidateAuthToken("com.google", auth_token);
			updateAccount();
		}
	}
	
	private class GetCodeTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... tokens) {
			try {
				RequestParams oParamsForGDrive = new RequestParams();
				// Wrapping the token in JSON text and parsing it yields a JSON object string for
				// the server; a parse error lands in the catch, which hides the spinner and sends
				// nothing.
				oParamsForGDrive.put("access_token", Util.parseJson("{\"access_token\":\"" + tokens[0] + "\",\"token_type\":\"Bearer\", \"is_device_token\": \"true\"}").toString());
				oParamsForGDrive.put("service_user_id", "1");
				
				// Saved for the success handler, which runs later on the reply.
				globalToken = tokens[0];
				
				myApp.getElreniaRestClient().post("/services/gdrive", oParamsForGDrive, oServiceRestResponse);
			}
			catch(Exception e) {
				mSpinner.dismiss();
			}
			
			return null;
		}
	}
	
	JsonHttpResponseHandler oServiceRestResponse = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
			try {
				RequestParams oParamsForStreams = new RequestParams();
				if(globalToken != null) {
					try {
						oParamsForStreams.put("services[0][service_user_id]", "1");
						oParamsForStreams.put("services[0][service_name]", "gdrive");
						oParamsForStreams.put("services[0][access_token]", Util.parseJson("{\"access_token\":\"" + globalToken + "\",\"token_type\":\"Bearer\", \"is_device_token\": \"true\"}").toString());
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
				
				// A reply without a "data" array throws here; so does the refreshTitles call below
				// if the host is not a TutorialActivity or is null. Both are only printed, and the
				// dialog still closes afterwards.
				myApp.getElreniaUser().addAllServiceFromSession(response.getJSONArray("data"));
				((TutorialActivity)getActivity()).refreshTitles();
			} catch (Exception e) {
				e.printStackTrace();
			}
        	mSpinner.dismiss();
            // The dialog may already be detached when the reply arrives, and then there is nothing
            // to close.
            if (getActivity() != null) {
                finishFragment();
            }
        }

        @Override
        public void onFailure(Throwable e) {
            mSpinner.dismiss();
            if (getActivity() != null) {
            	finishFragment();
            }
        }
	};

	/**
	 * Closes the dialog and signals the handler on either outcome.
	 */
	JsonHttpResponseHandler oFinishRestResponse = new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(JSONObject response) {
            mSpinner.dismiss();
            if (getActivity() != null) {
            	finishFragment();
            }
        }

        @Override
        public void onFailure(Throwable e) {
            mSpinner.dismiss();
            if (getActivity() != null) {
            	finishFragment();
            }
        }

	};
	
	/**
	 * Dismisses the dialog first, then sends message 0 to the static handler set by newInstance,
	 * which a dialog re-created after process death lacks.
	 */
	private void finishFragment() {
		this.dismiss();
		if (mHandler != null) mHandler.sendEmptyMessage(0);
	}
}
