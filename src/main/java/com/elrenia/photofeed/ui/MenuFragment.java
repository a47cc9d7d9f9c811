/*
 * Builds the sidebar view. onCreate reads an int "width" from the fragment arguments, turned into
 * an Intent by ActionActivity.fragmentArgumentsToIntent, and onCreateView gives the panel that
 * width at the parent's full height, then shows the current user's name. onCreate must run before
 * onCreateView, which reads lWidth.
 */
package com.elrenia.photofeed.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.ui.widgets.CustomTextViewTTF;

/**
 * Menu Fragment
 * This fragments draw the sidebar view
 * 
 * 
 * */
public class MenuFragment extends Fragment {
    private ElreniaApplication        myApp;
    private ViewGroup mRootView;
    private int lWidth;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        myApp = ((ElreniaApplication) getActivity().getApplication());
        
        Intent oIntent  = ActionActivity.fragmentArgumentsToIntent(this.getArguments());
        
        Bundle extras   = oIntent.getExtras();
        // Bundle.getInt returns 0 when there is no "width" key, and the panel then gets zero
        // width.
        lWidth          = extras.getInt("width");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {    
        mRootView               = (ViewGroup) inflater.inflate(R.layout.fragment_leftbar, null);
        RelativeLayout  oPanel  = (RelativeLayout) mRootView.findViewById(R.id.leftbar_panel);
        LinearLayout.LayoutParams params     = new LinearLayout.LayoutParams(lWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        oPanel.setLayoutParams(params);
        
        CustomTextViewTTF oTextUsername = (CustomTextViewTTF) mRootView.findViewById(R.id.leftbar_username);
        // The user object is read from the application each time the view is built, so a rebuilt
        // view shows the current name.
        oTextUsername.setText(myApp.getElreniaUser().getUsername());
        
        return mRootView;
    }
}
