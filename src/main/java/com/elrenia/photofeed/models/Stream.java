/*
 * Describes one stream, a named collection with a cover image and an item count, parsed from JSON
 * that splits its fields between a nested "attributes" object and the top level. Parse errors are
 * logged and swallowed, so a partly parsed stream keeps whatever fields were set before the
 * failing key. The id-only and empty constructors leave every other field null and the count 0.
 */
package com.elrenia.photofeed.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Stream implements Serializable
{
	private static final long serialVersionUID = -5332860230993666483L;

	private static final String ATTRIBUTES = "attributes";
	private static final String ID = "id";
	private static final String TYPE = "type";
	private static final String NAME = "name";
	private static final String OWNER_ID = "OwnerId";
	private static final String SHOW_IN_LIST = "showInList";
	private static final String SERVICE_INTERNAL_NAME = "serviceInternalName";
	private static final String COVER_IMAGE_FULL = "CoverImageFull";
	private static final String TOTAL_COUNT = "TotalCount";
	private static final String STATUS = "Status";
	private static final String COVER_MEDIA_TYPE = "CoverMediaType";
	
	private String id;
	private String sType;
	private String sName;
	private String sOwnerId;
	private String sShowInList;
	private String sServiceInternalName;
	private String sCoverImageFull;
	private String sStatus;
	private String sCoverMediaType;
	private int iTotalCount;
	
	public Stream(JSONObject oAttributes) 
	{
		updateAttributes(oAttributes);
	}

	/**
	 * Only the id is set; the other getters return null, and getTotalCount returns 0.
	 */
	public Stream(String _sId) 
	{
		id = _sId;
	}
	
	public Stream()
	{
	}

	public void updateAttributes(JSONObject oAttributes) 
	{
		try 
		{
			// identity fields sit in a nested object, cover and count fields at the top level
			JSONObject jAttributes = oAttributes.getJSONObject(ATTRIBUTES);
			
			this.id = jAttributes.getString(this.ID);
			this.sType = jAttributes.getString(this.TYPE);
			this.sName = jAttributes.getString(this.NAME);
			this.sOwnerId = jAttributes.getString(this.OWNER_ID);
			// The show-in-list value stays as text and is not converted to a boolean.
			this.sShowInList = jAttributes.getString(this.SHOW_IN_LIST);
			this.sServiceInternalName = jAttributes.getString(this.SERVICE_INTERNAL_NAME);
			this.sCoverImageFull = oAttributes.getString(this.COVER_IMAGE_FULL);
			// getInt accepts numeric strings and truncates decimals, so 12.7 gives 12.
			this.iTotalCount = oAttributes.getInt(this.TOTAL_COUNT);
			this.sStatus = oAttributes.getString(this.STATUS);
			this.sCoverMediaType = oAttributes.getString(this.COVER_MEDIA_TYPE);
		} catch (JSONException e) {
			// The error is only logged, so neither constructor nor update ever throws.
			e.printStackTrace();
		}
	}

	public String getId() 
	{
		return this.id;
	}	

	public String getName()
	{
		return this.sName;
	}

	public String getCoverImageFull()
	{
		return this.sCoverImageFull;
	}	

	public String getOwnerId()
	{
		return this.sOwnerId;
	}	

	public String getType()
	{
		return this.sType;
	}	
	
	public String getServiceInternalName()
	{
		return this.sServiceInternalName;
	}
	
	public String getShowInList()
	{
		return this.sShowInList;
	}

	public int getTotalCount()
	{
		return this.iTotalCount;
	}	
	
	public String getStatus()
	{
		return this.sStatus;
	}	
	
	public String getCoverMediaType()
	{
		return this.sCoverMediaType;
	}	
}
