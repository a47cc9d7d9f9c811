/*
 * Represents one feed item, a photo or video, filled from one of two JSON shapes. The app's own
 * feed format goes through updateAttributes, called by the JSON constructor. A Facebook Graph
 * photo goes through updateFromFacebook on an instance made with the empty constructor. Both log
 * parse errors and swallow them; only updateFromFacebook reports failure, through its return
 * value. Width and height are kept as strings and parsed when read. The object id is offered
 * either URL-encoded or raw. Parsing never sets the faved flag, so it changes only through
 * setFaved.
 */
package com.elrenia.photofeed.models;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Item implements Serializable {

	private static final long serialVersionUID = -5332860230993666423L;

	private static final String CAPTION = "Caption";
	private static final String COMMENT_COUNT = "CommentCount";
	private static final String DATE = "Date";
	private static final String IMAGE_LARGE_HEIGHT = "ImageLargeHeight";
	private static final String IMAGE_LARGE_WIDTH = "ImageLargeWidth";
	private static final String IMAGE_URL_LARGE = "ImageURL_Large";
	private static final String MEDIATYPE = "MediaType";
	private static final String ELRENIA_ID = "ElreniaID";
	private static final String OWNER_NAME = "OwnerName";
	private static final String OWNER_PROFILE_PICTURE = "OwnerProfilePicture";
	private static final String SERVICE = "Service";
	private static final String SERVICE_PICTURE_ID = "ServicePictureID";
	private static final String SERVICE_VIDEO_ID = "ServiceVideoID";
	private static final String SERVICE_IMAGE = "ServiceImage";
	private static final String VIDEO_URL = "Video_Url";
	private static final String SOURCE = "Source";
	private static final String OBJECT_ID = "ObjectID";
	private static final String STREAM_ID = "StreamID";
	

	private String sElreniaID;
	private String sOwnerName;
	private String sServiceImage;
	private String sOwnerProfilePicture;
	private String sSource;
	private String sCaption;
	private long lDate;
	private boolean bLiked; // like relationship
	private boolean bFaved; // fav relationship
	private String sImageLargeWidth;
	private String sImageLargeHeight;
	private long lCommentCount;
	private String sImageURLLarge;
	private String sService;
	private String sServicePictureID;
	private String sServiceVideoID;
	private String sMediaType;
	private String sVideoURL;
	private String sObjectID;
	private String sStreamID;


	/**
	 * Returns false if any required Graph field (id, from.name, from.id, icon, width, height,
	 * source, created_time) is missing or the date fails to parse; fields assigned before the
	 * failure stay set.
	 */
	public boolean updateFromFacebook(JSONObject _jItem) {
		
		boolean bRet = true;

		try {
			// One Graph id fills the service picture id, the object id and the item id.
			sServicePictureID = _jItem.getString("id");
			sObjectID = _jItem.getString("id");
			sElreniaID = _jItem.getString("id"); // ID is the same on facebook
			sMediaType = "photo";
			sService = "facebook";
			// A Graph photo carries no media type, service or stream, so fixed values are used.
			sStreamID = "0";
			bLiked = false;
			sCaption = "";
			// The caption is optional: a missing "name" logs a stack trace and leaves the caption
			// empty.
			try {
				sCaption = _jItem.getString("name");
			} catch (Exception e) {
				e.printStackTrace();
			}
			sOwnerName = _jItem.getJSONObject("from").getString("name");
			sServiceImage = _jItem.getString("icon");
			sOwnerProfilePicture = String.format("http://graph.facebook.com/%1$s/picture?type=large",_jItem.getJSONObject("from").getString("id"));
			sImageLargeWidth = _jItem.getString("width");
			sImageLargeHeight = _jItem.getString("height");
			lCommentCount = 0;
			try {
				// Counts only the entries present in this payload's comments.data array, and stays
				// 0 when that array is absent.
				lCommentCount = _jItem.getJSONObject("comments").getJSONArray("data").length();
			} catch (Exception e) {
				// do nothing
			}
			sImageURLLarge = _jItem.getString("source");
			try
			{
				// The pattern has no zone field, so the time is read in the device's default time
				// zone, and text after the seconds, such as an offset, is not used.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date d = sdf.parse(_jItem.getString("created_time"));		
				// For example, 1367402400123 ms becomes 1367402400 s, because integer division
				// drops the milliseconds.
				lDate = d.getTime() / 1000; // millis to seconds
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A bad date marks the whole update as failed, even though every other field has
				// already been filled.
				bRet = false;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			bRet = false;
		}
		
		return bRet;
	}
	

	/**
	 * Parse errors are swallowed inside updateAttributes, so this constructor never throws.
	 */
	public Item(JSONObject oAttributes) {
		this();
		updateAttributes(oAttributes);
	}

	public Item() {

	}


	public void updateAttributes(JSONObject oAttributes) {
		// Keys are read in order, and the first missing or mistyped key skips all the later ones;
		// the liked and faved flags are not touched here.
		try {
			this.sElreniaID = oAttributes.getString(this.ELRENIA_ID);
			this.sCaption = oAttributes.getString(this.CAPTION);
			this.sService = oAttributes.getString(this.SERVICE);
			this.sMediaType = oAttributes.getString(this.MEDIATYPE);
			this.sServiceVideoID = oAttributes.getString(this.SERVICE_VIDEO_ID);
			this.sServiceImage = oAttributes.getString(this.SERVICE_IMAGE);
			this.sStreamID = oAttributes.getString(this.STREAM_ID);
			this.sImageURLLarge = oAttributes.getString(this.IMAGE_URL_LARGE);
			// The date is stored as given, in seconds, matching what updateFromFacebook produces.
			this.lDate = oAttributes.getLong(this.DATE);
			this.lCommentCount = oAttributes.getLong(this.COMMENT_COUNT);
			this.sServicePictureID = oAttributes.getString(this.SERVICE_PICTURE_ID);
			this.sOwnerName = oAttributes.getString(this.OWNER_NAME);
			this.sImageLargeHeight = oAttributes.getString(this.IMAGE_LARGE_HEIGHT);
			this.sVideoURL = oAttributes.getString(this.VIDEO_URL);
			this.sSource = oAttributes.getString(this.SOURCE);
			this.sObjectID = oAttributes.getString(this.OBJECT_ID);
			this.sImageLargeWidth = oAttributes.getString(this.IMAGE_LARGE_WIDTH);
			this.sOwnerProfilePicture = oAttributes.getString(this.OWNER_PROFILE_PICTURE);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public String getId() {
		return this.sElreniaID;
	}

	public String getOwnerName() {
		return this.sOwnerName;
	}

	public String getProfilePicture() {
		return this.sOwnerProfilePicture;
	}

	public String getServiceImage() {
		return this.sServiceImage;
	}

	public String getSource() {
		return sSource;
	}

	public String getCaption() {
		return this.sCaption;
	}

	/**
	 * The item's date, in seconds.
	 */
	public long getDate() {
		return this.lDate;
	}

	public String getImageLarge() {
		return this.sImageURLLarge;
	}

	/**
	 * Returns 0 when the width is null or not an integer: "640" gives 640, while "640.0" gives 0.
	 */
	public int getImageWidth() {
		int iWidth = 0;
		try {
			iWidth = Integer.parseInt(this.sImageLargeWidth);
		} catch (Exception e) {
		}
		return iWidth;
	}

	public int getImageHeight() {
		int iHeight = 0;
		try {
			iHeight = Integer.parseInt(this.sImageLargeHeight);
		} catch (Exception e) {
		}
		return iHeight;
	}

	public String getService() {
		return this.sService;
	}

	public long getCountComment() {
		return this.lCommentCount;
	}

	public String getStreamID() {
		return sStreamID;
	}



	public String getMediaType() {
		return this.sMediaType;
	}

	public String getVideoURL() {
		return this.sVideoURL;
	}

	public String getServiceVideoID() {
		return this.sServiceVideoID;
	}

	public String getObjectID() { // URL-encoded
		String sEncodedObjectID;
		try {

			// Form encoding turns a space into '+' and '/' into "%2F"; the raw id is returned only
			// if the charset is rejected.
			sEncodedObjectID = URLEncoder.encode(this.sObjectID, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			sEncodedObjectID = this.sObjectID;
		}
		return sEncodedObjectID;
	}

	public String getObjectIDNormal() { // no encoding
		return this.sObjectID;
	}
	
	/**
	 * Returns the same raw id as getObjectIDNormal.
	 */
	public String getNEObjectID()
	{
		return this.sObjectID;
	}

	public String getServicePictureID() {
		return this.sServicePictureID;
	}

	public boolean getLiked() {
		return this.bLiked;
	}

	public boolean getFaved() {
		return this.bFaved;
	}

	public void setFaved(boolean _bValue) {
		this.bFaved = _bValue;
	}

	public void setLiked(boolean _bValue) {
		this.bLiked = _bValue;
	}
}
