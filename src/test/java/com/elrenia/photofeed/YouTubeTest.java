/*
 * Checks the YouTube id types. Format takes its numeric id from the first slash-separated field,
 * and two Formats are equal when those ids match, whatever follows. VideoId and PlaylistId return
 * the string they were given.
 */
package com.elrenia.photofeed;

import static org.junit.Assert.*;

import com.elrenia.photofeed.ui.youtube.Format;
import com.elrenia.photofeed.ui.youtube.PlaylistId;
import com.elrenia.photofeed.ui.youtube.VideoId;

import org.junit.Test;

public class YouTubeTest {

	@Test
	public void ids() {
		assertEquals(22, new Format("22/1280x720/9/0/115").getId());
		assertEquals(new Format(22), new Format("22/1280x720"));
		assertNotEquals(new Format(18), new Format("22/1280x720"));
		assertEquals("dQw4w9WgXcQ", new VideoId("dQw4w9WgXcQ").getId());
		assertEquals("PL590L5WQmH8", new PlaylistId("PL590L5WQmH8").getId());
	}
}
