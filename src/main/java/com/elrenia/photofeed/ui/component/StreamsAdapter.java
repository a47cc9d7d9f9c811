/*
 * Renders feed rows, each with a stream's name, a progress bar while the stream is crawling or
 * queued, and a cover image that an image proxy crops to the row size. Video covers use a second
 * proxy URL form that overlays a play icon. The ImageLoadingListener callbacks show or hide a
 * loading logo and text. They post their view changes through runOnUiThread, so the changes happen
 * on the UI thread whichever thread the downloader calls from.
 */
package com.elrenia.photofeed.ui.component;

import android.app.Activity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.models.Stream;
import com.elrenia.photofeed.ui.widgets.CustomTextViewTTF;
import com.elrenia.photofeed.utils.imageloader.ImageDownloader;
import com.elrenia.photofeed.utils.imageloader.ImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class StreamsAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	
	private ImageDownloader mImageDownloader;
	private ArrayList<Stream> aStreamsSet;
	private int iWidthDefaultImage;
	private int iHeightDefaultImage;
	private String urlIconVideo = "";
	private Activity ctx;
	
	// The image proxy's address; the system property wins, e.g. for a local replacement server.
	private String sImageProxy = System.getProperty("elrenia.imageproxy.url", "http://imageproxy.example");
	/**
	 * Format arguments are 1 width, 2 height, 3 the Base64 icon URL, 4 the Base64 cover URL and 5
	 * the proxy base. With base P, 300 and 200 it gives
	 * P/image/mode/crop/w/300/h/200/overlay/<icon>/url/64/<cover>.
	 */
	public final static String SERVER_URL_PIXUI_VIDEO = "%5$s/image/mode/crop/w/%1$s/h/%2$s/overlay/%3$s/url/64/%4$s";
	/**
	 * Arguments are 1 width, 2 height, 3 the cover URL as it is, and 4 the proxy base.
	 */
	public final static String SERVER_URL_CROP_IMAGE = "%4$s/image/mode/crop/w/%1$s/h/%2$s/url/%3$s";
	
	public StreamsAdapter(Activity context, ArrayList<Stream> set) {
		mInflater = LayoutInflater.from(context);
		mImageDownloader = new ImageDownloader(context, "Stream");
		
		try {
			// Base64.DEFAULT wraps its output with line breaks, which are stripped so the value
			// fits in one URL path segment; if encoding fails the icon value stays empty.
			urlIconVideo = Base64.encodeToString("http://static.example/style/images/play_android.png".getBytes("UTF-8"), Base64.DEFAULT).replace("\n", "");
		} catch (UnsupportedEncodingException e) {}
		
		// The row width is the screen width minus 18 dp: at 1080 px and density 3.0 that is 1080 -
		// 54 = 1026 px, and the 100 dp height is 300 px.
		iWidthDefaultImage = context.getResources().getDisplayMetrics().widthPixels - (int) (18 * context.getResources().getDisplayMetrics().density);
		iHeightDefaultImage = (int) (100 * context.getResources().getDisplayMetrics().density);
		
		aStreamsSet = set;
		ctx = context;
	}

	public int getCount() {
		return aStreamsSet.size();
	}

	/**
	 * A position at or past the end is ignored rather than appended, and a negative one throws; no
	 * redraw is requested here.
	 */
	public void setItem(Stream item, int position) {
		
		if (position < aStreamsSet.size())
			aStreamsSet.set(position, item);
		
	}
	
	public Object getItem(int position) {
		return aStreamsSet.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_feed, null);
			holder = new ViewHolder();
			holder.text = (CustomTextViewTTF) convertView.findViewById(R.id.stream_text);
			holder.image = (ImageView) convertView.findViewById(R.id.stream_image);
			holder.load = (ImageView) convertView.findViewById(R.id.stream_logo_load);
			holder.loadtext = (CustomTextViewTTF) convertView.findViewById(R.id.stream_logo_load_text);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.feed_progressbar); 
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
        }
     
		final Stream oStream = aStreamsSet.get(position);	
			
		if (oStream != null) {
			
			holder.text.setText(oStream.getName());
			
			// Any other status hides the bar, and INVISIBLE keeps its space in the layout.
			if (!oStream.getStatus().equals("crawling") && !oStream.getStatus().equals("queued"))
				holder.progress.setVisibility(View.INVISIBLE);
			else 
				holder.progress.setVisibility(View.VISIBLE);
			
			// The plain crop URL is the default, and only video covers replace it.
			String sUrl = String.format(SERVER_URL_CROP_IMAGE, iWidthDefaultImage, iHeightDefaultImage, oStream.getCoverImageFull(), sImageProxy);
			
			// Video covers get a play-icon overlay; both image URLs are passed Base64-encoded
			if (oStream.getCoverMediaType().equals("video")) {
				try {
					sUrl = String.format(SERVER_URL_PIXUI_VIDEO, iWidthDefaultImage, iHeightDefaultImage, urlIconVideo, Base64.encodeToString(oStream.getCoverImageFull().getBytes("UTF-8"), Base64.DEFAULT).replace("\n", ""), sImageProxy);
				} catch (UnsupportedEncodingException e) {}
			}
			
			// A final copy lets the anonymous listener reach this row's views.
			final ViewHolder finalHolder = holder;
			
			mImageDownloader.download(sUrl, holder.image, new ImageLoadingListener() {
				
				public void onLoadingStarted() {	
					ctx.runOnUiThread(new Runnable() {
						 public void run() { 
							    finalHolder.load.setVisibility(View.VISIBLE);
							    finalHolder.loadtext.setVisibility(View.VISIBLE);
							    // Text is cleared in case a recycled row still shows an earlier
							    // failure message.
							    finalHolder.loadtext.setText("");
							}
					});		
				}
				
				public void onLoadingFailed() {
					ctx.runOnUiThread(new Runnable() {
						 public void run() { 
							    finalHolder.load.setVisibility(View.VISIBLE);
							    
							    finalHolder.loadtext.setVisibility(View.VISIBLE);
							    // On failure the logo stays and the text says the photo failed to
							    // load.
							    finalHolder.loadtext.setText(ctx.getString(R.string.photo_fail_load));
							}
					});	
				}
				
				public void onLoadingComplete() {
					ctx.runOnUiThread(new Runnable() {
						 public void run() { 
							 // Completion and cancellation both hide the logo and its text.
							 finalHolder.load.setVisibility(View.INVISIBLE);
							 finalHolder.loadtext.setVisibility(View.INVISIBLE);
						}
					});	
					
					
				}
				
				public void onLoadingCancelled() {
					ctx.runOnUiThread(new Runnable() {
						 public void run() { 
							 finalHolder.load.setVisibility(View.INVISIBLE);
							 finalHolder.loadtext.setVisibility(View.INVISIBLE);
						}
					});	
				}
			});
		}
  
		return convertView;
	}
	
	static class ViewHolder {
		CustomTextViewTTF text;
		ImageView image;
		ImageView load;
		CustomTextViewTTF loadtext;
		ProgressBar progress;
	}
}
