/*
 * Base activity that hands its lifecycle, title and options-menu callbacks to an ActionBarHelper
 * created in the constructor. While an instance is between onCreate and onDestroy, it finishes
 * itself when it receives the FINISH_APP broadcast. Subclasses call onSetActionBar to set the
 * title and to choose what the home button does: root screens open MenuActivity beside a slide-out
 * view, and other screens finish.
 */
package com.elrenia.photofeed.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.ui.widgets.SlideoutActivity;
import com.elrenia.photofeed.utils.ActionBarHelper;

/**
 * A base class for activities containing our usual ActionBar and such.
 */
public abstract class ActionActivity extends BaseActivity {

    /**
     * Broadcast action that is matched in onCreate; one broadcast finishes every instance that is
     * registered at that moment.
     */
    public static final String FINISH_APP = "com.elrenia.photofeed.FINISH_APP";
    final ActionBarHelper mActionBarHelper;
    /**
     * Set by onSetActionBar and true until then, so by default the home button opens the menu
     * instead of finishing.
     */
    private boolean bRoot = true;

    protected ActionBarHelper getActionBarHelper() {
        return mActionBarHelper;
    }

    protected ActionActivity() {
        // The helper is made in the constructor, before onCreate, so it already exists for every
        // callback forwarded below.
        this.mActionBarHelper = ActionBarHelper.createInstance(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mActionBarHelper.onPostCreate(savedInstanceState);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        // for non-animation while navigating during the activities
        overridePendingTransition(0, 0);
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retValue = false;
        // The |= operator does not short-circuit, so both the helper and the superclass always
        // build their menu items, and the menu is shown if either returns true.
        retValue |= mActionBarHelper.onCreateOptionsMenu(menu);
        retValue |= super.onCreateOptionsMenu(menu);
        return retValue;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        mActionBarHelper.onTitleChanged(title);
        super.onTitleChanged(title, color);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return mActionBarHelper.getMenuInflater(super.getMenuInflater());
    }

    public void onSetActionBar(CharSequence title, boolean root) {
    	bRoot = root;
    	mActionBarHelper.setupActionBar(title, root);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registration must stay paired with the unregisterReceiver call in onDestroy.
        registerReceiver(mHandleMessageReceiver,
                new IntentFilter(ActionActivity.FINISH_APP));

        mActionBarHelper.onCreate(savedInstanceState);
    }

    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

	@Override
	protected void onDestroy() {
		unregisterReceiver(mHandleMessageReceiver);
        super.onDestroy();
	}    
    
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; root screens open the slide-out menu, others close
			if (bRoot) {
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Converts 56 dp to pixels, for example 112 px at density 2.0, and passes that
				// width to SlideoutActivity. On a 720 px wide screen, MenuActivity then gets 720 -
				// 112 = 608 as its "width" extra.
				int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, metrics);
				SlideoutActivity.prepare(ActionActivity.this, R.id.actionbar_compat, width);
				Intent i = new Intent(this, MenuActivity.class);
				i.putExtra("width", metrics.widthPixels - width);
				i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(i);
				overridePendingTransition(0, 0);
			} else {
				finish();
			}
			break;
		}
		// After the home button is handled, the call still goes to the superclass, and its result
		// is returned for every item.
		return super.onOptionsItemSelected(item);
	}    
    
}
