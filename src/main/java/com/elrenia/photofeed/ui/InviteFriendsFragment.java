/*
 * Shows two invite lists in a ViewFlipper: the user's Facebook friends, delivered through a
 * listener on the app's User, and device contacts that have a phone number, read from the contacts
 * provider. A search field filters both lists at once. The invite-all button collects up to 50
 * uninvited friend ids into sConcatFriends, and a posted runnable then opens the Facebook
 * "apprequests" dialog for them. A contact row's invite button asks the server to send an
 * invitation by email, or by SMS when the contact has no email. The field cr is set by getContacts
 * and then read by getPhoto and the row click queries, so a contacts query must run before any row
 * is bound.
 */
package com.elrenia.photofeed.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.elrenia.photofeed.R;
import com.elrenia.photofeed.models.Friend;
import com.elrenia.photofeed.models.User;
import com.elrenia.photofeed.network.http.JsonHttpResponseHandler;
import com.elrenia.photofeed.network.http.RequestParams;
import com.elrenia.photofeed.ui.component.InviteFriendsAdapter;
import com.elrenia.photofeed.ui.widgets.CustomTextViewTTF;
import com.elrenia.photofeed.utils.MixPanelUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display a list with the facebook friends
 *
 */
public class InviteFriendsFragment extends Fragment {
	
	/**
	 * Created in onCreate and shown when the view is built. It is dismissed only when a non-null
	 * friends list arrives.
	 */
	private ProgressDialog mSpinner;
	private ViewGroup mRootView;
		
	private ListView oInviteFriendList;
	private InviteFriendsAdapter adapterFacebook;
	
	private ListView oInviteContactsList;
	private ContactsAdapter adapterContacts;
	
	/**
	 * 0 means the Facebook tab and 1 the contacts tab. It tracks which flipper child is showing,
	 * so each tab click flips only when it leaves the other tab.
	 */
	private int iTabSelected = 0;
	
	private ElreniaApplication myApp;
	
	/**
	 * Comma-separated ids with a trailing comma, for example "12,34,". It is built by the friends
	 * callback and read by lSendInvitation when that runs.
	 */
	private String  sConcatFriends	= "";
	/**
	 * Created during field initialisation, so posted runnables run on the looper of the thread
	 * that constructs the fragment.
	 */
	Handler mHandler					= new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
        
		// The application object must be an ElreniaApplication, or this cast throws.
		myApp = (ElreniaApplication) getActivity().getApplication();
		
		mSpinner = new ProgressDialog(this.getActivity());
    	mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	mSpinner.setMessage(getString(R.string.loading));
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mSpinner.show();
    	
    	mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_invite_friends, null);
	    	   
    	oInviteFriendList = (ListView) mRootView.findViewById(R.id.invite_listview);
    	
    	oInviteContactsList = (ListView) mRootView.findViewById(R.id.invite_listview_contacts);
    	
    	// The contacts list is filled right away with the unfiltered query. That call also assigns
    	// cr, which getPhoto and the row click handlers need.
    	oInviteContactsList.setAdapter(adapterContacts = new ContactsAdapter(getActivity(), getContacts("")));
    	View emptyView = (TextView) mRootView.findViewById(R.id.empty_contacts);
    	oInviteContactsList.setEmptyView(emptyView);
		
		// With a null list nothing is set, so the spinner stays up and the Facebook list has no
		// adapter.
		myApp.getElreniaUser().setOnFriendsAvailableListener(new User.OnFriendsAvailableListener() {
			@Override
			public void onFriendsAvailable(ArrayList<Friend> mFriends) {
				if (mFriends!=null) {
					adapterFacebook = new InviteFriendsAdapter(getActivity(),
															 	mFriends);
					oInviteFriendList.setAdapter(adapterFacebook);
					View emptyView = (TextView) mRootView.findViewById(R.id.empty);
					oInviteFriendList.setEmptyView(emptyView);

					mSpinner.dismiss();
				}
			}

		});
		
		// Declared final so both tab listeners can use it. Going from tab 0 with showNext reaches
		// contacts, and showPrevious from tab 1 returns to Facebook.
		final ViewFlipper oFlipper 		= (ViewFlipper) mRootView.findViewById(R.id.details);
		CustomTextViewTTF oFacebookView = (CustomTextViewTTF) mRootView.findViewById(R.id.friend_invite_select_facebook);
		oFacebookView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Without this check, tapping the active tab would still flip the two-child
				// flipper to the other list.
				if (iTabSelected == 1) {
					oFlipper.showPrevious();
					iTabSelected = 0;
					onUpdateTab(iTabSelected);
        		}
			}
        });
		
		CustomTextViewTTF oContactsView = (CustomTextViewTTF) mRootView.findViewById(R.id.friend_invite_select_contact);
		oContactsView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (iTabSelected == 0) {
					oFlipper.showNext();
					iTabSelected = 1;
					onUpdateTab(iTabSelected);
				}
			}
        });
		
		ImageButton oAllInviteView = (ImageButton) mRootView.findViewById(R.id.item_invite_all_button);
		oAllInviteView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
               	// Stays disabled until lSendInvitation re-enables it just before the Facebook
               	// dialog opens, or the friends turn out to hold no one to invite, so repeated
               	// taps do not queue several request dialogs.
               	v.setEnabled(false);
               	showInviteFriends();
            }
        });
	    
		return mRootView;
	  }
	
	/**
	 * Restyles the two tab labels: the active one gets the active background and negative text
	 * colour, the other gets title text on a negative-colour background. Any value other than 0
	 * highlights contacts, so onUpdateTab(1) marks the contacts tab.
	 */
	public void onUpdateTab(int iActive) {
		CustomTextViewTTF oFacebookView_I = (CustomTextViewTTF) mRootView.findViewById(R.id.friend_invite_select_facebook);
		CustomTextViewTTF oContactsView_I = (CustomTextViewTTF) mRootView.findViewById(R.id.friend_invite_select_contact);
		
		if (iActive == 0)
		{
			oFacebookView_I.setTextColor(getResources().getColor(R.color.body_text_negative));
			oFacebookView_I.setBackgroundResource(R.drawable.invite_active_background);
			
			oContactsView_I.setTextColor(getResources().getColor(R.color.body_text_title));
			oContactsView_I.setBackgroundColor(getResources().getColor(R.color.body_text_negative));
			
		} else {
			oContactsView_I.setTextColor(getResources().getColor(R.color.body_text_negative));
			oContactsView_I.setBackgroundResource(R.drawable.invite_active_background);
			
			oFacebookView_I.setTextColor(getResources().getColor(R.color.body_text_title));
			oFacebookView_I.setBackgroundColor(getResources().getColor(R.color.body_text_negative));
		}
	}
	
	
	
 	/**
 	 * Does no work directly but registers a friends listener, and the selection happens whenever
 	 * the User delivers a list. A null or empty list only re-enables the invite-all button.
 	 */
 	private void showInviteFriends(){
 		
		myApp.getElreniaUser().setOnFriendsAvailableListener(new User.OnFriendsAvailableListener() {
			@Override
			public void onFriendsAvailable(ArrayList<Friend> mFriends) {
				if (mFriends != null && mFriends.size() > 0) {
					
					// Cleared on every delivery so ids from an earlier tap are not sent again.
					sConcatFriends = "";
									    		
		    		// At most the first 50 friends are considered
		    		for (int i=0; i<mFriends.size() && i != 50; i++){
		    			// Friends already marked invited are skipped. With 80 friends, only
		    			// indices 0 to 49 are checked, and if all of them are invited the string
		    			// stays empty.
		    			if (!mFriends.get(i).getInvited())
		    				sConcatFriends += mFriends.get(i).getId()+",";
		    		}
		    		
		    		// An empty string means nobody is left to invite, so the alert below is shown
		    		// instead of the dialog.
		    		if (!sConcatFriends.equals("")) {		    			
		    			showInvitation(sConcatFriends);
		    		} else {
		    			// No dialog opens, so the invite-all button is enabled again here, as it is
		    			// with no friends at all.
		    			mRootView.findViewById(R.id.item_invite_all_button).setEnabled(true);
		    			// Guide user on what is going on here
		    			new AlertDialog.Builder(getActivity())
		    			.setTitle(R.string.alert_no_friends_title)
		    			.setMessage(R.string.alert_no_friends_text)
		    			.setNeutralButton(R.string.alert_ok,null)
		    			.create()
		    			.show();
		    		}
				} else {
					mRootView.findViewById(R.id.item_invite_all_button).setEnabled(true);
				}
			}
		});		    		        		
    }
 	
 	/**
 	 * Toggles the search field. Showing it clears its text and attaches filterTextWatcher; hiding
 	 * it resets both lists.
 	 */
 	public void search() {
 		EditText oEditFindFriends = (EditText) mRootView.findViewById(R.id.edittext_find_friends);
 		
		if (oEditFindFriends.getVisibility() == View.GONE) {	
			oEditFindFriends.setText("");
			oEditFindFriends.setVisibility(View.VISIBLE);
			oEditFindFriends.addTextChangedListener(filterTextWatcher);
		} else {
			// Hiding the field restores the unfiltered Facebook list and a fresh unfiltered
			// contacts cursor; changeCursor closes the old one.
			oEditFindFriends.setVisibility(View.GONE);
			adapterFacebook.filter("");
			
			adapterContacts.changeCursor(getContacts(""));
		}
	}
   
	/**
	 * Keeps both lists in step with the search text on every keystroke.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// adapterFacebook is assigned only once friends have arrived, so it must exist before
			// typing starts.
			adapterFacebook.filter(s.toString());
			
			// Each text change runs a new contacts query with the current text as the name filter,
			// and the old cursor is closed.
			adapterContacts.changeCursor(getContacts(s.toString()));
		}
		public void afterTextChanged(Editable s){}
	};
    
    
    /**
     * Runs through mHandler and reads sConcatFriends at run time, not when it was posted.
     */
    Runnable lSendInvitation = new Runnable() {
		@Override
		public void run() {
    		
    		Bundle params = new Bundle();
            params.putString("message", getString(R.string.alert_invite_message));
            params.putString("to", sConcatFriends);
            // Sent as "0" so each request goes through the dialog.
            params.putString("frictionless", "0");
            
            // Reaches the shared Facebook session held by the application object.
            ElreniaApplication ap = (ElreniaApplication) getActivity().getApplicationContext();
            Facebook mFacebook = ap.getFacebook();
            
            ImageButton oAllInviteView = (ImageButton) mRootView.findViewById(R.id.item_invite_all_button);
            // Re-enabled before the dialog opens, so the button is usable again while it is up.
            oAllInviteView.setEnabled(true);
            
            mFacebook.dialog(getActivity(), "apprequests", params, new Facebook.DialogListener() {
            	
            	@Override
                public void onComplete(Bundle values) {
                	// Only send and cancel are tracked; both error callbacks do nothing.
                	MixPanelUtils.getInstance(getActivity()).trackMixPanelEvent("invite_app_request_send",null);
                }

                @Override
                public void onFacebookError(FacebookError e) {}

                @Override
                public void onError(DialogError e) {}

                @Override
                public void onCancel() {
                	MixPanelUtils.getInstance(getActivity()).trackMixPanelEvent("invite_app_request_cancel",null);
                }
                
            });
		}    
    };

	
	/**
	 * The parameter has the same name as the field, but lSendInvitation reads the field, which
	 * holds the same value at this point.
	 */
	private void showInvitation(String sConcatFriends) {
				
		JSONObject oProperties = new JSONObject();
		try {
			// If building the properties throws, the runnable is never posted and the invite-all
			// button stays disabled.
			oProperties.put("forced", 0);
			
			MixPanelUtils.getInstance(getActivity()).trackMixPanelEvent("invite_app_request",oProperties);
			mHandler.post(lSendInvitation);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	

	/**
	 * Binds contact cursor rows with photo, name and a per-row invite button. A tap looks up that
	 * contact's addresses and offers them in a dialog.
	 */
	public class ContactsAdapter extends CursorAdapter {

	    private final LayoutInflater mInflater;
	    
	    public ContactsAdapter(Context context, Cursor c) {
	        super(context, c);
	        mInflater = LayoutInflater.from(context);
	    }
	    
	
	    /**
	     * The bindView method is used to bind all data to a given view
	     * such as setting the text on a TextView.
	     */
	    @Override
	    public void bindView(View view, Context context, Cursor cursor) {
	    	
	    	TextView oTextName 	= (TextView) view.findViewById(R.id.friend_name);
        	ImageView oProfile	= (ImageView) view.findViewById(R.id.friend_image);
        	
        	// _ID is read as a string and parsed to a long for the photo lookup. When there is no
        	// photo stream or it does not decode, the default contact image is used.
        	Bitmap u = getPhoto(Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))));
        	if (u != null) {
        		oProfile.setImageBitmap(u);
        	} else {
        		oProfile.setImageResource(R.drawable.default_contact);
        	}
        	oTextName.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
            
            ImageButton oInviteView = (ImageButton) view.findViewById(R.id.item_invite_button);
            // The tag keeps the contact id on the button, because the click comes later, when the
            // cursor no longer points at this row.
            oInviteView.setTag(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
            
            oInviteView.setOnClickListener(new View.OnClickListener() {  
    			@Override  
                public void onClick(View v) {
    				
    				
    				String c = (String) v.getTag();
    				
                	// Queries the email rows whose CONTACT_ID equals the tagged id.
                	Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                	ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + c, null, null);
    				         
    				ArrayList<String> menuEmail = new ArrayList<String>();
    				while (emailCur.moveToNext()) {
    					String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
    					menuEmail.add(email);
                    }
    				// Closed once the addresses are copied out, so the dialog does not depend on
    				// the cursor.
    				emailCur.close();
                                                    
    				AlertDialog.Builder ad = new AlertDialog.Builder(getActivity()).setCancelable(true);
    				
    				// Prefer inviting by email; fall back to SMS when the contact has no email
    				if (menuEmail.size() > 0) {
						// Final so the item listener can turn the tapped position i into an
						// address.
						final CharSequence[] cs = menuEmail.toArray(new CharSequence[menuEmail.size()]);
        				ad.setItems(cs, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialoginterface, int i) {
								RequestParams oParamsForInvite = new RequestParams();
				        		oParamsForInvite.put("channel", "email");
				        		oParamsForInvite.put("destination", cs[i].toString());
				        		// Asks the server to send the invitation by email.
				        		// oInviteEmailRestResponse only shows a toast.
				        		myApp.getElreniaRestClient().post("/messages/invite", oParamsForInvite, oInviteEmailRestResponse);                     
							}
						});
					} else {
						// getContacts lists only contacts with has_phone_number > 0, so this
						// lookup normally returns at least one number.
						Cursor phone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + c, null, null);
	
                        ArrayList<String> menuPhone = new ArrayList<String>();
                        // If no phone row is found, no items are set and the dialog shows empty.
                        if (phone.moveToFirst()) {
                            while (phone.isAfterLast() == false) {
                                menuPhone.add(phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))+"");
                                phone.moveToNext();
                            }
                            final CharSequence[] cs = menuPhone.toArray(new CharSequence[menuPhone.size()]);
                            ad.setItems(cs, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialoginterface, int i) {
									RequestParams oParamsForInvite = new RequestParams();
					        		oParamsForInvite.put("channel", "sms");
					        		oParamsForInvite.put("destination", cs[i].toString());
					        		// For SMS, the server reply is used by oInviteSMSRestResponse
					        		// to open the device's messaging app.
					        		myApp.getElreniaRestClient().post("/messages/invite", oParamsForInvite, oInviteSMSRestResponse);
								}
							});
                        }
                        phone.close();
					}
    				ad.show();
                    		
    			}
    			
            });
	    }
	    
	
	    /**
	     * The newView method is used to inflate a new view and return it,
	     * you don't bind any data to the view at this point.
	     */
	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        // The row is inflated against the parent without attaching, as ListView requires, and
	        // bound at once.
	        final View view = mInflater.inflate(R.layout.item_listview_invite_friend, parent, false);
	        bindView(view, context, cursor);
	        return view;
	    }

	}

	/**
	 * Builds the contacts query. An empty filter adds no LIKE clause; filter "an" adds
	 * "display_name LIKE ?" with the argument "%an%", passed as a bound argument. Rows sort by
	 * display name with localized collation, and each call reassigns cr.
	 */
	private Cursor getContacts(String filter) {
		String select = "in_visible_group = '1' AND has_phone_number> 0 ";
		String[] args = null;
		if (filter.length() > 0) {
			select += " AND display_name LIKE ?";
			args = new String[] { "%" + filter + "%" };
		}
		
        String sort = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        cr = getActivity().getContentResolver();
        return cr.query(ContactsContract.Contacts.CONTENT_URI, null, select, args, sort);
	}
	
	
	
	  /**
	   * Reads the contact's photo stream through cr, so getContacts must have run first. It
	   * returns null when the contact has no photo.
	   */
	  public Bitmap getPhoto(long contactId) {
		 
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);        
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
		
		if (input == null) {
			return null;
		}                
		
		try {
			return BitmapFactory.decodeStream(input);
		} finally {
			// The stream is closed whether or not decoding succeeds, and a failure to close is
			// ignored.
			try { input.close(); } catch (IOException e) {}
		}
	}
	  
	  /**
	   * Assigned in getContacts and shared by getPhoto and the email and phone queries in the row
	   * click handler.
	   */
	  ContentResolver cr;

	
	/**
	 * Only tells the user the outcome of an email invitation with a short toast.
	 */
	JsonHttpResponseHandler oInviteEmailRestResponse =
		    new JsonHttpResponseHandler() {
		        public void onSuccess(JSONObject response) {
		        	
		        	Toast.makeText(myApp.getApplicationContext(), myApp.getApplicationContext().getString(R.string.invitation_sent), Toast.LENGTH_SHORT).show();
		        	
		        	
		        }
		        
		        public void onFailure(Throwable e) {
		        	Toast.makeText(myApp.getApplicationContext(), myApp.getApplicationContext().getString(R.string.action_fail), Toast.LENGTH_SHORT).show();
		        	
		        }
		    
		    };
		    
	/**
	 * On success the reply must hold a "data" object with "message" and "destination". These fill
	 * an SMS intent with the body and address, which the current activity then starts.
	 */
	JsonHttpResponseHandler oInviteSMSRestResponse =
		    new JsonHttpResponseHandler() {
		        public void onSuccess(JSONObject response) {
		        	try {
		        		JSONObject jsonObject = response.getJSONObject("data");
		        		String smsBody = jsonObject.getString("message"); 
		        		Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
		        		           "sms:" + jsonObject.getString("destination")));
		        		smsIntent.putExtra("sms_body", smsBody);
		        		smsIntent.putExtra("address", jsonObject.getString("destination"));
		        		smsIntent.setType("vnd.android-dir/mms-sms");
		        		getActivity().startActivity(smsIntent);
		        		
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply missing those keys is passed to onFailure, so the user sees the
						// same failure toast as for a failed request.
						onFailure(e);
					}
		        }
		        
		        // Like the email invitation, a failure is told with a toast.
		        public void onFailure(Throwable e) {
		        	e.printStackTrace();
		        	Toast.makeText(myApp.getApplicationContext(), myApp.getApplicationContext().getString(R.string.action_fail), Toast.LENGTH_SHORT).show();
		        }
		    
		    };
}
