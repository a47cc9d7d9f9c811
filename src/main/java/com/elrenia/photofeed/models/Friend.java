/*
 * Holds one friend record parsed from a JSON object with capitalised keys: id, name, small
 * picture, a followed value as an int, an affinity as a double and an invited flag. Every key is
 * required, and updateAttributes, which the constructor calls, throws JSONException at the first
 * key that is missing or has the wrong type.
 */
package com.elrenia.photofeed.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend implements Serializable
{
	private static final long serialVersionUID = -328602393666423L;
	private static final String ID = "ID";
	private static final String NAME = "Name";
	private static final String PICSMALL = "PicSmall";
	private static final String FOLLOWED = "Followed";
	private static final String AFFINITY = "Affinity";
	private static final String ISPIXABLEUSER = "IsElreniaUser";

	
	private String sID;
	private String sName;
	private String sPicSmall;
	private int iFollowed;
	private double dAffinity;
	private boolean bInvited;
	

	/**
	 * @throws JSONException 
	 * 
	 */
	public Friend(JSONObject oAttributes) throws JSONException 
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
		this.sID = oAttributes.getString(this.ID);
		this.sName = oAttributes.getString(this.NAME);
		this.sPicSmall = oAttributes.getString(this.PICSMALL);
		// getInt accepts a JSON number or a numeric string, so "1" and 1 both give 1.
		this.iFollowed = oAttributes.getInt(this.FOLLOWED);
		// getDouble coerces in the same way, so "0.75" becomes 0.75.
		this.dAffinity = oAttributes.getDouble(this.AFFINITY);

		// The invited flag starts as the IsElreniaUser value and changes only through setInvited.
		this.bInvited = oAttributes.getBoolean(this.ISPIXABLEUSER);
	}
	
	public String getId()
	{
		return this.sID;
	}
	
	public String getName()
	{
		return this.sName;
	}

	public String getPicSmall()
	{
		return this.sPicSmall;
	}

	public int getFollowed()
	{
		return this.iFollowed;
	}
	
	public double getAffinity()
	{
		return this.dAffinity;
	}
	
	/**
	 * Changes only this object in memory.
	 */
	public void setInvited(boolean b)
	{
		this.bInvited = b;
	}
	
	public boolean getInvited()
	{
		return this.bInvited;
	}
}
