/*
 * A TextView that reads a custom "ttf" attribute from its layout XML and, when it is present,
 * applies one of three typefaces from the shared Fonts instance.
 */
package com.elrenia.photofeed.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextViewTTF extends TextView{

	private static final String sScheme = "http://schemas.android.com/apk/res/com.elrenia.photofeed";
	private static final String sAttribute = "ttf";
	private String sTTFName;
	
	public CustomTextViewTTF(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		sTTFName = attrs.getAttributeValue(sScheme, sAttribute);
		
		// Without the attribute, the inherited typeface is left as is.
		if(sTTFName != null ){
			Fonts oFonts = Fonts.getInstance(context);
			
			try{
				// valueOf is case-sensitive, so the name is upper-cased first ("bold" becomes
				// BOLD). An unknown name throws IllegalArgumentException, which is caught below.
				TypeFonts oType = TypeFonts.valueOf(sTTFName.toUpperCase());				
				switch (oType) {
					case REGULAR: 
						setTypeface(oFonts.getFontRegular());
						break;	
					case SEMIBOLD: 	
						setTypeface(oFonts.getFontSemibold());
						break;	
						
					case BOLD: 
						setTypeface(oFonts.getFontBold());
						break;						
					default:
						break;
				}				
			}
			catch (Exception e) {
				// Any failure, including an unknown name, falls back to the semibold face.
				setTypeface(oFonts.getFontSemibold());
			}
		}
		
	}
	
	private enum TypeFonts{
		REGULAR, SEMIBOLD, BOLD
	}

	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
	}
	
}
