/*
 * Hosts one fragment in R.id.root_container of a fixed layout. Subclasses supply the fragment
 * through onCreatePane, which runs only on first creation, and the activity's intent extras become
 * the fragment's arguments.
 */
package com.elrenia.photofeed.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.elrenia.photofeed.R;

/**
 * A {@link ActionActivity} that simply contains a single fragment. The intent used to invoke this
 * activity is forwarded to the fragment as arguments during fragment instantiation.
 */
public abstract class BaseSinglePaneActivity extends ActionActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlepane_empty);

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			Fragment oFragment = onCreatePane();
			// The arguments are set before the fragment is added, because setArguments cannot be
			// called once the fragment is active.
			oFragment.setArguments(intentToFragmentArguments(getIntent()));
			getSupportFragmentManager().beginTransaction()
					.add(R.id.root_container, oFragment)
					.commit();
		}
	}

	/**
	 * Called in the implementing class to return the fragment shown in the single pane.
	 */
	protected abstract Fragment onCreatePane();
}
