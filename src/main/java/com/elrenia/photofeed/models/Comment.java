/*
 * Holds one comment as five strings, filled either from a JSON object or directly through the
 * second constructor. The JSON form reads the id, message and created_time at the top level and
 * the author's id and name from the nested "from" object.
 */
package com.elrenia.photofeed.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Serializable
{
	private static final long serialVersionUID = -328602393666423L;
	private static final String ID = "id";
	private static final String FROM = "from";
	private static final String FROM_NAME = "name";
	/**
	 * This is the same key text as ID, but it is read from the nested "from" object, not from the
	 * top level.
	 */
	private static final String FROM_ID = "id";
	private static final String MESSAGE = "message";
	private static final String CREATED_TIME = "created_time";
	
	private String sID;
	private String sFrom_ID;
	private String sFrom_Name;
	private String sMessage;
	private String sCreated_time;

	/**
	 * @throws JSONException 
	 * 
	 */
	public Comment(JSONObject oAttributes) throws JSONException 
	{
		updateAttributes(oAttributes);
	}
	
	/**
	 * Arguments run id, author id, author name, message, creation time; nothing is checked, so
	 * nulls are stored as given.
	 */
	public Comment(String sId,String sFromId,String sFromName,String sMessage,String sCreatedTime)  
	{
		this.sID = sId;
		this.sFrom_Name  = sFromName;
		this.sFrom_ID  = sFromId;
		this.sMessage = sMessage;
		this.sCreated_time = sCreatedTime;
	}
	
	
	
	/**
	 * @throws JSONException
	 *
	 */
	@SuppressWarnings("static-access")
	public void updateAttributes(JSONObject oAttributes) throws JSONException 
	{
		// A missing key makes getString throw JSONException, and fields assigned before that key
		// keep their new values.
		this.sID = oAttributes.getString(this.ID);
		this.sFrom_ID = oAttributes.getJSONObject(this.FROM).getString(this.FROM_ID);
		this.sFrom_Name = oAttributes.getJSONObject(this.FROM).getString(this.FROM_NAME);
		this.sMessage =oAttributes.getString(this.MESSAGE);
		this.sCreated_time =oAttributes.getString(this.CREATED_TIME);
		
	}
	
	public String getId()
	{
		return this.sID;
	}
	
	public String getFromId()
	{
		return this.sFrom_ID;
	}
	
	public String getName()
	{
		return this.sFrom_Name;
	}
	
	public String getMessage()
	{
		return this.sMessage;
	}
	
	public String getCreatedTime()
	{
		return this.sCreated_time;
	}
}
