/*
 * Shared base for the app's screens. openActivityOrFragment lets a multi-pane subclass swap a
 * requested activity for a fragment in one of its containers. The two static helpers move extras
 * between an Intent and fragment arguments, so a screen's fragment reads the same data whichever
 * way it was opened.
 */
package com.elrenia.photofeed.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * A base activity that defers common functionality across app activities: opening a screen
 * either as an activity or, on multi-pane activities, as a fragment, and passing intent extras
 * to fragments as their arguments.
 */
public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Starts the intent's activity, unless this is a multi-pane activity that shows a fragment
	 * in its place.
	 */
	public void openActivityOrFragment(final Intent intent) {
		if (this instanceof BaseMultiPaneActivity) {
			BaseMultiPaneActivity.FragmentReplaceInfo oInfo = ((BaseMultiPaneActivity) this)
					.onSubstituteFragmentForActivityLaunch(intent.getComponent().getClassName());
			if (oInfo != null) {
				Fragment oFragment = Fragment.instantiate(this, oInfo.getFragmentClass().getName(), intentToFragmentArguments(intent));
				// replace removes any fragment already in that container. The commit runs
				// asynchronously, and the intent's extras become the new fragment's arguments.
				getSupportFragmentManager().beginTransaction()
						.replace(oInfo.getFragmentContainerId(), oFragment, oInfo.getFragmentTag())
						.commit();
				return;
			}
		}
		startActivity(intent);
	}

	/**
	 * Converts an intent into a {@link Bundle} suitable for use as fragment arguments.
	 */
	public static Bundle intentToFragmentArguments(Intent intent) {
		Bundle arguments = new Bundle();
		// An intent started without extras gives empty arguments.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			arguments.putAll(extras);
		}
		return arguments;
	}

	/**
	 * Converts fragment arguments into an intent; getExtras() of the result is never null, even
	 * for a fragment that has no arguments.
	 */
	public static Intent fragmentArgumentsToIntent(Bundle arguments) {
		Intent intent = new Intent();
		intent.putExtras(arguments != null ? arguments : new Bundle());
		return intent;
	}
}
