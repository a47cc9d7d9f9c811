/*
 * Drives one run through the app's real entry point and records each screen it reaches. The
 * launcher intent is resolved through the package manager, and each next activity is followed from
 * the one that started it. show prints a screen's visible text and draws its decor view into a
 * PNG. NATIVE graphics mode is what makes that drawing produce real pixels.
 */
package com.elrenia.photofeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import com.elrenia.photofeed.ui.SplashActivity;
import com.elrenia.photofeed.ui.widgets.PullToRefreshGridView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android's launcher would, against the stub server: the splash screen, a first
 * sign-in (the tutorial), then a second start whose stored session goes on to My Feeds. Each screen's
 * texts are printed and its picture saved under target/screens/. Run: see README.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends Harness {

	@Test
	public void start() throws Exception {
		System.out.println("stub server: " + server.url());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		// Takes the first activity in this package that answers MAIN with the LAUNCHER category,
		// so the run starts wherever the manifest points rather than at a named class.
		launcher.setComponent(app().getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.getComponentName());
		Activity splash = start(launcher);
		show(splash, "splash");

		splash.findViewById(R.id.splash_imagebutton_signin_facebook).performClick();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Activity tutorial = follow(splash);
		waitFor(() -> true);
		show(tutorial, "tutorial");

		// A second splash sees the session stored by the first sign-in and moves on with no click.
		Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		Activity feeds = follow(again);
		waitFor(() -> feeds.findViewById(R.id.gridview_feeds).getVisibility() == View.VISIBLE);
		// The covers come from the image proxy; the loading logo goes once each is in.
		GridView grid = ((PullToRefreshGridView) feeds.findViewById(R.id.gridview_feeds)).getRefreshableView();
		// Passes only when no tile still shows its loading logo. With no tiles at all, it passes
		// at once.
		waitFor(() -> {
			for (int i = 0; i < grid.getChildCount(); i++)
				if (grid.getChildAt(i).findViewById(R.id.stream_logo_load).getVisibility() == View.VISIBLE) return false;
			return true;
		});
		show(feeds, "myfeeds");
	}

	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + texts(root));
		// The decor view must already be laid out, since a zero width or height makes createBitmap
		// throw.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   picture: " + file.getPath());
	}
}
