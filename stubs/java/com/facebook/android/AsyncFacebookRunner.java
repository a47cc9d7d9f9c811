// Stand-in for the Facebook Android SDK's AsyncFacebookRunner: runs a Facebook request on a new
// background thread and calls the listener on that thread.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	
	private Facebook fb;
	
	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}
	
	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), listener);
	}
	
	/**
	 * Old REST call named by params "method".
	 */
	public void request(Bundle parameters, RequestListener listener) {
		request(null, parameters, listener);
	}
	
	public void request(final String graphPath, final Bundle parameters, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					String response = graphPath != null ? fb.request(graphPath, parameters) : fb.request(parameters);
					listener.onComplete(response, null);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, null);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, null);
				} catch (IOException e) {
					listener.onIOException(e, null);
				}
			}
		}.start();
	}
	
	/**
	 * Result of a request, called on the request's thread. state is always null here.
	 */
	public static interface RequestListener {
		
		public void onComplete(String response, Object state);
		
		public void onIOException(IOException e, Object state);
		
		public void onFileNotFoundException(FileNotFoundException e, Object state);
		
		public void onMalformedURLException(MalformedURLException e, Object state);
		
		public void onFacebookError(FacebookError e, Object state);
	}
}
