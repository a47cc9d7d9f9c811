/*
 * Composes a tweet about an Item and sends it as a twitter comment on that item. onCreateView
 * prefills the text from EXTRA_MESSAGE, or, when that is empty, from @mentions found in the item's
 * owner name and caption. It also shows a remaining-characters counter counted down from 140 and
 * opens the keyboard. sendTweet does nothing unless the user's twitter service state is valid;
 * otherwise it shows a spinner, posts the text to the REST client, and on success or failure
 * dismisses the spinner, shows a toast and finishes the activity.
 */
package com.elrenia.photofeed.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.models.Item;
import com.elrenia.photofeed.network.http.JsonHttpResponseHandler;
import com.elrenia.photofeed.network.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TweetFragment extends Fragment {

	/**
	 * Key for the prefilled tweet text in the fragment arguments.
	 */
	public static final String EXTRA_MESSAGE = "extra_message";
	/**
	 * Base for the counter; nothing here truncates the text, so the count can go below zero.
	 */
	private static int iLenghtTweet = 140;
	private ElreniaApplication myApp;
	private EditText myTweet;
	private ProgressDialog mSpinner;
	private ViewGroup mRootView;
	private Item oItem;
	private TextView myCounter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_tweet, null);
		myTweet = (EditText) mRootView.findViewById(R.id.tweet_edittext);
		myApp = (ElreniaApplication) getActivity().getApplication();

		mSpinner = new ProgressDialog(getActivity());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getString(R.string.loading));

		myCounter = (TextView) mRootView.findViewById(R.id.tweet_counter);

		// The arguments are turned into an Intent only to read its extras; both object_send and
		// EXTRA_MESSAGE are expected, since sTweet.length() below needs a non-null message.
		Intent oIntent = ActionActivity.fragmentArgumentsToIntent(getArguments());

		// Se agrega un Listener para ldetectar el cambioo de texto y asi poder recalcular cuantos caracteres quedan
		myTweet.addTextChangedListener(mTextEditorWatcher);
		
		// Recogemos el item
		oItem = (Item) oIntent.getExtras().getSerializable("object_send");
		String sTweet = oIntent.getExtras().getString(EXTRA_MESSAGE);

		// Si no habiamos metido ya datos en el Tweet se extraen los usuarios de Twitter a los que se debe enviar un mensaje
		if (sTweet.length() == 0) {
			
			// Matches @, optional whitespace, then word characters, and keeps only the name. For
			// example, "ana hi @ bob and @carl!" gives "@bob @carl ".
			Pattern oPattern = Pattern.compile("@\\s*(\\w+)");
			Matcher oMatcher = oPattern.matcher(oItem.getOwnerName() + " " + oItem.getCaption());
			while (oMatcher.find()) {
				sTweet = sTweet + "@" + oMatcher.group(1) + " ";
			}
		}
		

		myTweet.setText(sTweet);
		int pos = myTweet.getText().length();
		// Puts the caret after the prefilled text so typing continues at the end.
		myTweet.setSelection(pos);
		myTweet.requestFocus();

		// The keyboard is requested 200 ms later, after the view is in place; the runnable calls
		// getActivity(), so the fragment must still be attached then.
		myTweet.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(myTweet, 0);
			}
		}, 200);

		return mRootView;
	}

	private final TextWatcher mTextEditorWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// Recomputed on each change from the full text length; for example, 12 characters
			// shows 128, and 150 shows -10.
			myCounter.setText(String.valueOf(iLenghtTweet - s.length()));
		}

		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	public void sendTweet() {
		// With no valid twitter service, nothing happens: no spinner, no request and no message.
		if (myApp.getElreniaUser().getService("twitter").isStateValid()) {

			mSpinner.show();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden while the request is in flight.
			imm.hideSoftInputFromWindow(myTweet.getWindowToken(), 0);

			RequestParams oParamsForComment = new RequestParams();
			oParamsForComment.put("service_name", "twitter");
			oParamsForComment.put("text", myTweet.getText().toString());
			String sServicePictureId;
			try {
				// The picture id is placed in the URL path, so it is form-encoded (for example,
				// "a/b" becomes "a%2Fb"); Java always supports UTF-8, so the fallback to the raw
				// id is not reached in practice.
				sServicePictureId = URLEncoder.encode(oItem.getServicePictureID(), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				sServicePictureId=oItem.getServicePictureID();
			}
			
			// Post the tweet as a comment on the item
			myApp.getElreniaRestClient().post(String.format("/items/%1$s/comment", sServicePictureId), oParamsForComment, new JsonHttpResponseHandler() {

				public void onSuccess(JSONObject response) {

					mSpinner.dismiss();
					Toast.makeText(getActivity(), getActivity().getString(R.string.tweet_sent), Toast.LENGTH_SHORT).show();
					getActivity().finish();

				}

				// Failure ends the same way as success, with the spinner dismissed and the
				// activity finished, but it shows the failure toast through the application
				// context.
				public void onFailure(Throwable error) {

					mSpinner.dismiss();
					Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.tweet_sent_fail), Toast.LENGTH_SHORT).show();
					getActivity().finish();

				}
			});

		}
	}

}
