/*
 * A single test that walks the app from its launcher intent. Each screen is settled, printed and
 * drawn, and the intent it started becomes the next screen. The walk stops when a screen starts
 * nothing or starts an intent without a component. Screens are numbered from 1 in the order
 * reached, and the number prefixes each screenshot's file name.
 */
package com.wang.phonenumb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wang.phonenumb.ui.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches SplashActivity as the launcher does, against the back end's
 * stand-in, follows the activities that are started and prints each screen with its screenshot
 * under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(context, SplashActivity.class);
		// Built with the launcher's action and category, so the splash screen gets the same intent
		// it would on a device.
		Activity screen = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		for (int n = 1; screen != null; n++) {
			settle();
			show(n, screen);
			Intent next = shadowOf(screen).getNextStartedActivity();
			// An intent with no component names no class, so the walk stops there as well.
			screen = next == null || next.getComponent() == null ? null
					: Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
							.asSubclass(Activity.class), next).setup().get();
		}
	}

	private void show(int n, Activity a) throws Exception {
		View root = a.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		// Uses the layout's title view if it is a TextView, otherwise the activity title.
		View title = a.findViewById(R.id.title_text_2);
		System.out.println("== screen " + n + ": " + a.getClass().getSimpleName() + " title: "
				+ (title instanceof TextView ? ((TextView) title).getText() : a.getTitle()));
		System.out.println("   texts: " + texts);
		// A fixed 480 by 800 surface; the decor view is measured and laid out to exactly that size
		// before drawing, whatever the test's display is.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + n + "-" + a.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot: " + file);
	}

	private void collect(View v, List<String> texts) {
		// isShown covers the ancestors too, so hidden subtrees are skipped whole, and empty
		// TextViews add nothing.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}
}
