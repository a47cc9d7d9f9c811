/*
 * Loads one page into a WebView that is the fragment's whole view. The URL comes from the fragment
 * arguments, turned back into an Intent so the extra is read the way an activity would read it.
 */
package com.elrenia.photofeed.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elrenia.photofeed.R;

/**
 * Shows the page of the "extra_url" extra that SettingsActivity puts in the intent.
 */
public class SettingsWebViewFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		WebView oWebView = (WebView) inflater.inflate(R.layout.fragment_settings_webview, container, false);

		Intent oIntent = ActionActivity.fragmentArgumentsToIntent(getArguments());
		// The extras are never null here, but getString returns null when "extra_url" is absent.
		oWebView.loadUrl(oIntent.getExtras().getString("extra_url"));

		return oWebView;
	}
}
