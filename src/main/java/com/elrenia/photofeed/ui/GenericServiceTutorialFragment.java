package com.elrenia.photofeed.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.network.ElreniaRestClient;
import com.elrenia.photofeed.network.http.JsonHttpResponseHandler;
import com.elrenia.photofeed.utils.UIUtils;

import org.json.JSONObject;

/**
 * Dialogo con un webview para conectar un servicio
 */
public class GenericServiceTutorialFragment extends DialogFragment {

	private static final String CALLBACK_URI = "http://localhost";

	/**
	 * Variable myapp que contiene el objeto core
	 */
	private ElreniaApplication myApp;

	/**
	 * WebView donde se va a pintar todo
	 */
	private WebView mWebview;

	/**
	 * Servicio que se va a mostrar
	 */
	private String sService;

	/**
	 * ViewGroup base
	 */
	private ViewGroup mRootView;
	
	/**
	 * Static, so each newInstance call replaces the handler for every instance. It is set only by
	 * newInstance; the handlers given all redraw the page-2 fragment that is shown.
	 */
	private static Handler mHandler;

	/**
	 * Control para crear el objeto con los argumentos de entrada
	 * 
	 * @param service
	 *            nombre del Servicio
	 * @param handler
	 *            handler al que se avisa al cerrar el dialogo
	 * @return GenericServiceTutorialFragment
	 */
	public static GenericServiceTutorialFragment newInstance(String service, Handler handler) {
		GenericServiceTutorialFragment f = new GenericServiceTutorialFragment();
		Bundle args = new Bundle();
		args.putString("service", service);
		
		f.setArguments(args);
		
		// Showing an instance not built through newInstance leaves this handler as whatever was
		// set last, or null after process death.
		mHandler = handler;
		
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The style has to be set before the dialog is created, hence here in onCreate.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);

		myApp = (ElreniaApplication) getActivity().getApplication();

		Intent intent = ActionActivity.fragmentArgumentsToIntent(getArguments());

		if (intent.getExtras().getString("service") != null) {
			sService = intent.getExtras().getString("service");
		}
	}

	/**
	 * Creamos el webview para poder hacer el tutorial directamente desde la app
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(UIUtils.asUpperCaseFirstChar(sService));

		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_generic_service, null);

		mWebview = (WebView) mRootView.findViewById(R.id.webview_service);
		mWebview.clearHistory();
		mWebview.clearCache(true);
		// No cache together with clearCache means the service login page is always fetched fresh.
		mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebview.getSettings().setSavePassword(false);
		mWebview.getSettings().setJavaScriptEnabled(false);

		mWebview.requestFocus(View.FOCUS_DOWN);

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
				if (url.startsWith(CALLBACK_URI)) {
					// After the first callback the web view is GONE, so repeated callbacks send
					// only one services request.
					if (mRootView.findViewById(R.id.webview_service).getVisibility() != View.GONE) {
						myApp.getElreniaRestClient().get("/services/", null, oServicesRestResponse);
					}

					mRootView.findViewById(R.id.settings_service_wait_screen).setVisibility(View.VISIBLE);
					mRootView.findViewById(R.id.webview_service).setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (!url.startsWith(CALLBACK_URI)) {
					mRootView.findViewById(R.id.settings_service_wait_screen).setVisibility(View.GONE);
					mRootView.findViewById(R.id.webview_service).setVisibility(View.VISIBLE);
				}
			}
		});

		myApp.getMixPanel().trackMixPanelEvent(String.format("%1$s_action_open", sService), null);

		mWebview.loadUrl(ElreniaRestClient.getBaseUrl() + String.format("/services/auth?service_name=%1$s&elrenia_user_id=%2$s&redirect_uri=%3$s", sService,
				myApp.getElreniaUser().getUserId(), CALLBACK_URI));

		return mRootView;
	}

	/**
	 * Respuesta para refrescar los servicios del usuario cuando se conecta uno
	 */
	JsonHttpResponseHandler oServicesRestResponse = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONObject response) {
			try {
				myApp.getElreniaUser().addAllServiceFromSession(response.getJSONArray("data"));
			} catch (Exception e) {
			}

			// The dialog is closed only while attached to an activity.
			if (getActivity() != null) {
				finishFragment();
			}
		}

		@Override
		public void onFailure(Throwable e) {
			if (getActivity() != null) {
				finishFragment();
			}
		}
	};
	
	/**
	 * Closes the dialog, then tells the handler given to newInstance with an empty message whose
	 * what is 0. A dialog that the system re-created after process death has no handler, so it
	 * tells the tutorial that shows it directly.
	 */
	private void finishFragment() {
		dismiss();
		if (mHandler != null) mHandler.sendEmptyMessage(0);
		else ((TutorialActivity) getActivity()).refreshTitles();
	}
}
