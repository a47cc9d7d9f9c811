/*
 * Holds two user flags, Android push and publishing on the timeline, parsed from values where only
 * the text "1" means true. The constructor clears both flags before parsing, and afterwards the
 * setters change them in memory only.
 */
package com.elrenia.photofeed.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings implements Serializable
{
	private static final long serialVersionUID = -328609313666423L;
	public static final String PUSH_ANDROID = "push_android";
	public static final String PUBLISH_ON_TIMELINE = "publish_on_timeline";

	
	private boolean bPush_Android;
	private boolean bPublish_On_Timeline;

	/**
	 * @throws JSONException 
	 * 
	 */
	public Settings(JSONObject oAttributes) throws JSONException 
	{
		bPush_Android = false;
		bPublish_On_Timeline = false;
		updateAttributes(oAttributes);
	}
	
	/**
	 * @throws JSONException
	 *
	 */
	@SuppressWarnings("static-access")
	public void updateAttributes(JSONObject oAttributes) throws JSONException 
	{
		// getString turns a number into text, so a string "1" or the integer 1 gives true, while
		// "0", "true" or 1.0 give false.
		this.bPush_Android = oAttributes.getString(this.PUSH_ANDROID).equals("1");
		this.bPublish_On_Timeline = oAttributes.getString(this.PUBLISH_ON_TIMELINE).equals("1");
	}
	
	
	public boolean getPushAndroid()
	{
		return this.bPush_Android;
	}
	
	public boolean getPublisOnTimeline()
	{
		return this.bPublish_On_Timeline;
	}
	
	public void setPushAndroid(boolean bValue)
	{
		this.bPush_Android = bValue;
	}
	
	public void setPublish_On_Timeline(boolean bValue)
	{
		this.bPublish_On_Timeline = bValue;
	}
	
	
}
