/*
 * Holds one connected service account read from a JSON object with snake_case keys: state, default
 * icon, service user id, service name and access token. All five keys are required, and
 * updateAttributes throws JSONException at the first missing one, leaving the fields read before
 * it already set. isStateValid checks whether the state text equals "valid", ignoring case.
 */
package com.elrenia.photofeed.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Service implements Serializable
{
	private static final long serialVersionUID = -328401393666423L;
	private static final String STATE = "state";
	private static final String DEFAULT_SERVICE_ICON = "default_service_icon";
	private static final String SERVICE_USER_ID = "service_user_id";
	private static final String SERVICE_NAME = "service_name";
	private static final String ACCESS_TOKEN = "access_token";
	
	private String sState;	
	private String sDefault_Service_Icon;	
	private String sService_User_Id;	
	private String sService_Name;	
	private String sAccess_token;	
	
	/**
	 * @throws JSONException 
	 * 
	 */
	public Service(JSONObject oAttributes) throws JSONException 
	{
		updateAttributes(oAttributes);
	}
	
	/**
	 * @throws JSONException
	 *
	 */
	@SuppressWarnings("static-access")
	public void updateAttributes(JSONObject oAttributes) throws JSONException 
	{
		// The state is kept as raw text, and only isStateValid interprets it.
		this.sState = oAttributes.getString(this.STATE);
		this.sDefault_Service_Icon = oAttributes.getString(this.DEFAULT_SERVICE_ICON);
		this.sService_User_Id = oAttributes.getString(this.SERVICE_USER_ID);
		this.sService_Name = oAttributes.getString(this.SERVICE_NAME);
		this.sAccess_token = oAttributes.getString(this.ACCESS_TOKEN);
	}
	
	public String getState()
	{
		return this.sState;
	}
	

	public boolean isStateValid()
	{
		// "VALID" and "Valid" count as valid; any other text, including "invalid", does not.
		return this.sState.equalsIgnoreCase("valid");	
	}
	
	public String getDefaultServiceIcon()
	{
		return this.sDefault_Service_Icon;
	}
	
	public String getServiceUserId()
	{
		return this.sService_User_Id;
	}

	public String getServiceName()
	{
		return this.sService_Name;
	}
	
	public String getAccessToken()
	{
		return this.sAccess_token;
	}
	
}
