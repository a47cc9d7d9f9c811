/*
 * Lets the user pick one of the device's Google accounts, gets an OAuth2 token for it, registers
 * that token with the app's server and then finishes the host activity. onResume fills a list from
 * AccountManager, and a click saves the account name in preferences and calls updateAccount, whose
 * callback reaches onGetAuthToken. The first token received is invalidated and requested again,
 * and the second one is posted by GetCodeTask to "/services/gdrive". The reply handler records the
 * returned services on the app user, hides the spinner shown at click time and finishes the
 * activity.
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
import android.support.v4.app.Fragment;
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

public class GDriveFragment extends Fragment {
	private ProgressDialog mSpinner;
	private ElreniaApplication myApp;
	AccountManager mAccountManager;
	/**
	 * Rebuilt on each onResume in the same order as the names shown, so a list position indexes it
	 * directly.
	 */
	Account[] mAccounts;
	/**
	 * Set by the latest click; updateAccount reads it on both token requests.
	 */
	Account account;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myApp = (ElreniaApplication) getActivity().getApplication();
		
		mSpinner = new ProgressDialog(getActivity());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getActivity().getString(R.string.loading));
		
		// Kept so onResume can find the list, which relies on onCreateView having run first.
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_gdrive, null);
		return mRootView;
	}
	private ViewGroup mRootView ;

	
	@Override
	public void onResume() {
		super.onResume();
		mAccountManager = AccountManager.get(getActivity());
	
		// With no accounts of this type, both arrays are empty and the list shows no rows.
		mAccounts = mAccountManager.getAccountsByType("com.google");
		String[] mAccountNames = new String[mAccounts.length];
		for(int i=0; i < mAccounts.length; i++){
			mAccountNames[i] = mAccounts[i].name;
		}
		ListView oAccountList = (ListView) mRootView.findViewById(R.id.listview_accounts);
		// A new adapter on each resume, so accounts added while the screen was paused appear.
		oAccountList.setAdapter(new AccountsAdapter(getActivity(),mAccountNames));
		oAccountList.setOnItemClickListener(mOnAccountClick);
	}
	
	/**
	 * One row per account name; a recycled convertView is reused and a row is inflated only when
	 * none is supplied.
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
			View vi=convertView;
	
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
        	// Rows come from mAccounts in the same order, so accounts [a, b] and a tap on the
        	// second row select b.
        	account = mAccounts[position];
			mSpinner.show();
			
	        // The token request is asynchronous, so the preference below is written before any
	        // token arrives and stays written even if the request fails.
	        updateAccount();
	        SharedPreferences settings = getActivity().getSharedPreferences("Elrenia", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString("gdrive_user", account.name);
	        editor.commit();
	    }
    };
	
	private void updateAccount() {
		Bundle options = new Bundle();
		// Passing the activity lets AccountManager show its own consent screen when needed; the
		// result arrives in GetAuthTokenCallback.
		mAccountManager.getAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/drive.file https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile https://docs.googleusercontent.com/", options, getActivity(), new GetAuthTokenCallback(), null);
	}
	
	 private class GetAuthTokenCallback implements AccountManagerCallback<Bundle> {
		public void run(AccountManagerFuture<Bundle> result) {
			try {
				// getResult throws when the request is cancelled or fails; the catch only hides
				// the spinner and leaves this screen open.
				Bundle bundle = result.getResult();
				onGetAuthToken(bundle);
			} catch (Exception e) {
				mSpinner.dismiss();
				// don't show a message for auth failure
			}
		}
	}
	
	
	/**
	 * False until the first token arrives and never reset, so only the first click in this
	 * fragment instance goes through the invalidate-and-retry step.
	 */
	private boolean refreshToken = false;
	/**
	 * Written by GetCodeTask before posting and read by the success handler.
	 */
	private String globalToken = "";
	protected void onGetAuthToken(Bundle bundle) {

		String auth_token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
		
		if(refreshToken){
			new GetCodeTask().execute(auth_token);
		}
		else {
			refreshToken = true;
			// Dropping the cached token makes the repeated request below fetch a fresh one rather
			// than return the same cached value.
			mAccountManager.invalidateAuthToken("com.google", auth_token);
			updateAccount();
		}
	}
	
	private class GetCodeTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... tokens) {
			try {
				RequestParams oParamsForGDrive = new RequestParams();
				// The token is wrapped in JSON text, parsed and serialized again, so the server
				// receives a JSON object string; if parsing throws, the catch hides the spinner
				// and nothing is posted.
				oParamsForGDrive.put("access_token", Util.parseJson("{\"access_token\":\"" + tokens[0] + "\",\"token_type\":\"Bearer\", \"is_device_token\": \"true\"}").toString());
				oParamsForGDrive.put("service_user_id", "1");
				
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
				
				// A reply without a "data" array throws here; the error is only printed, and the
				// spinner is still hidden and the activity finished below.
				myApp.getElreniaUser().addAllServiceFromSession(response.getJSONArray("data"));
			} catch (Exception e) {
				e.printStackTrace();
			}
        	mSpinner.dismiss();
            // The fragment may be detached by the time the reply arrives, and then getActivity
            // returns null.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        @Override
        public void onFailure(Throwable e) {
            mSpinner.dismiss();
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
	};

	/**
	 * Hides the spinner and finishes the activity on either outcome.
	 */
	JsonHttpResponseHandler oFinishRestResponse = new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(JSONObject response) {
            mSpinner.dismiss();
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        @Override
        public void onFailure(Throwable e) {
            mSpinner.dismiss();
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

	};
}
