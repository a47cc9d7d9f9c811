package com.elrenia.photofeed.ui.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.ui.BaseMultiPaneActivity;
import com.elrenia.photofeed.ui.MyFeedsFragment;
import com.elrenia.photofeed.ui.phone.SettingsActivity;

/**
 * Tablet home screen; it adds the feeds list into the services container and leaves the detail
 * pane to the layout.
 */
public class MainMultiPaneActivity extends BaseMultiPaneActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        FragmentManager fm = getSupportFragmentManager();

        // Set up fragments
        MyFeedsFragment sessionsFragment = (MyFeedsFragment) fm.findFragmentByTag( "streams" );

        // Only create fragments if they haven't been instantiated already
        if ( sessionsFragment == null ) {

            MyFeedsFragment newFragment = new MyFeedsFragment();

            // Create transaction to add the fragment
            FragmentTransaction ft = fm.beginTransaction();

            // The tag must match the lookup above, or each recreation would stack another copy of
            // the fragment.
            ft.add(R.id.fragment_container_services, newFragment, "streams");


            ft.commit();
        }
        
       
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {
        super.onPostCreate(savedInstanceState);

        getActionBarHelper().setupSubActivity();


        // The detail container may be absent from the layout, so it is null-checked before use.
        ViewGroup mFgContainerSessDetail = (ViewGroup) findViewById(R.id.fragment_container_services_detail);

        // Give the detail pane a white background once it holds content
        if( mFgContainerSessDetail != null && mFgContainerSessDetail.getChildCount() > 0 ) {
        	findViewById(R.id.fragment_container_services_detail).setBackgroundColor(0xFFFFFFFF);
        }
        
    }

    @Override
    public FragmentReplaceInfo onSubstituteFragmentForActivityLaunch(String activityClassName) {
        // No activity class name gets fragment replacement info here.
        return null;
    }

    // The add-account bar of the feeds fragment calls this, as it does on MyFeedsActivity.
    public void onSettings(View v) {
        openActivityOrFragment(new Intent(this, SettingsActivity.class));
    }
}
