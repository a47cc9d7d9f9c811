/*
 * Loads the app's three font faces from the assets "fonts/" folder on demand, behind one shared
 * instance that is created lazily. Callers get the instance through getInstance and then ask for a
 * face. The first request for a face builds it from its asset file, and later requests return that
 * same object.
 */
package com.elrenia.photofeed.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;

public class Fonts{
	
	private static final String FONT_FOLDER = "fonts/";
	private static final String FONT_REGULAR = "myriadpro_regular.otf";
	private static final String FONT_SEMIBOLD = "myriadpro_semibold.otf";
	private static final String FONT_BOLD = "myriadpro_bold.otf";
	
	private static Fonts instance = null;
	
	private Typeface oRegularTypeface = null;
	private Typeface oSemiboldTypeface = null;
	private Typeface oBoldTypeface = null;
	private Context oContext = null;
	
	protected Fonts(Context c) {
		oContext = c;
	}
	
	/**
	 * The application context of the first call is kept and used for all later font loads, so no
	 * activity is held.
	 */
	public static Fonts getInstance(Context c){
		if(instance ==null){
			instance = new Fonts(c.getApplicationContext());
		}
		return instance;
	}
	
	
	public Typeface getFontRegular(){
		// Each typeface is created at most once. The null check makes every later call reuse the
		// cached object.
		if(oRegularTypeface == null){
			oRegularTypeface = Typeface.createFromAsset(oContext.getAssets(), getPathFont(FONT_REGULAR));
		}
		return oRegularTypeface;
	}
	
	public Typeface getFontSemibold(){
		if(oSemiboldTypeface == null){
			oSemiboldTypeface = Typeface.createFromAsset(oContext.getAssets(), getPathFont(FONT_SEMIBOLD));
		}
		return oSemiboldTypeface;
	}
	
	
	public Typeface getFontBold(){
		if(oBoldTypeface == null){
			oBoldTypeface = Typeface.createFromAsset(oContext.getAssets(), getPathFont(FONT_BOLD));
		}
		return oBoldTypeface;
	}
	
	
	/**
	 * Joins the folder and the file name, so "myriadpro_bold.otf" becomes
	 * "fonts/myriadpro_bold.otf".
	 */
	private String getPathFont(String sFont){
		return FONT_FOLDER + sFont;
	}
	


}
