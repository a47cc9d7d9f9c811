/*
 * Callbacks that ImageDownloader makes for one download.
 */
package com.elrenia.photofeed.utils.imageloader;

/**
 * Told how a download started by ImageDownloader goes, on the main thread.
 */
public interface ImageLoadingListener {

	/**
	 * Sent before the cache lookup, so even a memory hit gets it.
	 */
	public void onLoadingStarted();

	public void onLoadingFailed();

	public void onLoadingComplete();

	/**
	 * The view asked for another URL before this one arrived.
	 */
	public void onLoadingCancelled();
}
