/*
 * Shows a service's auth page in a WebView and watches for the redirect to CALLBACK_URI. When a
 * page starting with that prefix begins loading, the fragment fetches the user's services once and
 * swaps the WebView for a wait screen. The response stores the services and finishes the activity,
 * on failure as well as success. Cookie syncing starts when the view is built and stops on pause.
 */
package com.elrenia.photofeed.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.network.ElreniaRestClient;
import com.elrenia.photofeed.network.http.JsonHttpResponseHandler;

import org.json.JSONObject;

public class GenericServiceFragment extends Fragment {
	
	/**
	 * The auth flow's redirect target, matched by prefix; a page at this address is never shown.
	 */
	private static final String CALLBACK_URI = "http://localhost";
	
	private ElreniaApplication myApp;
	
	private WebView mWebview;
	
	private String sService;
	
	private ViewGroup mRootView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		myApp = (ElreniaApplication)getActivity().getApplication();
		
		// The sync manager has to be created before getInstance is used in onCreateView and
		// onPause.
		CookieSyncManager.createInstance(getActivity());
		
		Intent intent = ActionActivity.fragmentArgumentsToIntent(getArguments());
		
		if( intent.getExtras().getString("service")!=null){
			sService = intent.getExtras().getString("service");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_generic_service, null);
		
		CookieSyncManager.getInstance().startSync();

		mWebview = (WebView) mRootView.findViewById(R.id.webview_service);
		// Each view starts with no history or cache and no saved passwords.
		mWebview.clearHistory();
		mWebview.clearCache(true);
		mWebview.getSettings().setSavePassword(false);
		mWebview.getSettings().setJavaScriptEnabled(false);
		
		mWebview.requestFocus(View.FOCUS_DOWN);

		// Gives the WebView focus on press or release if it lacks it; returning false leaves the
		// event to the WebView.
		mWebview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView webview, String url, Bitmap favicon) {
				if(url.startsWith(CALLBACK_URI)){
					// The WebView is hidden right after the first callback, so a repeated callback
					// start sends no second request.
					if (mRootView.findViewById(R.id.webview_service).getVisibility() != View.GONE) {
						myApp.getElreniaRestClient().get( "/services/", null, oServicesRestResponse);
					}
					
					mRootView.findViewById(R.id.settings_service_wait_screen).setVisibility(View.VISIBLE);
					mRootView.findViewById(R.id.webview_service).setVisibility(View.GONE);
				}
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Other pages replace the wait screen with the WebView once they finish loading.
				if(!url.startsWith(CALLBACK_URI)){
					mRootView.findViewById(R.id.settings_service_wait_screen).setVisibility(View.GONE);
					mRootView.findViewById(R.id.webview_service).setVisibility(View.VISIBLE);
				}
			}
		});
		
		// For the service "x" the tracked event is "x_action_open".
		myApp.getMixPanel().trackMixPanelEvent(String.format("%1$s_action_open", sService), null);
		
		mWebview.loadUrl(ElreniaRestClient.getBaseUrl()+String.format("/services/auth?service_name=%1$s&elrenia_user_id=%2$s&redirect_uri=%3$s", sService, myApp.getElreniaUser().getUserId(), CALLBACK_URI));
		
		return mRootView;
	}
	
	JsonHttpResponseHandler oServicesRestResponse = new JsonHttpResponseHandler() {
		
		@Override
		public void onSuccess(JSONObject response) {
			try{
			    // Parse or store errors are ignored so that the activity still closes.
			    myApp.getElreniaUser().addAllServiceFromSession(response.getJSONArray("data"));
				} catch (Exception e) {}
			
				if(getActivity()!=null) {
					getActivity().finish();
				}
		}
		
		@Override
		public void onFailure(Throwable e) {
			if(getActivity()!=null) {
				getActivity().finish();
			}
		}
	};
	
	@Override
	public void onPause() {
		// Paired with startSync in onCreateView.
		CookieSyncManager.getInstance().stopSync();
		
		super.onPause();
	}
}
