/*
 * Launches MainActivity from the package's launcher intent under Robolectric, using the shared
 * StubServer from AppTestBase. It waits until the tabs, the first page's rows and a fetched row
 * image are present. It then prints the tab labels and each visible headline with its time.
 * Finally it draws the window's decor view into a bitmap and saves it as target/screen.png.
 */
package com.belromex.newss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: runs the app the way a phone would, from its launcher intent, against the
 * stub server; prints the tabs and the news titles on screen and writes target/screen.png.
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		MainActivity main = launch().get();
		RadioGroup tabs = main.findViewById(R.id.mRadioGroup_content);
		ViewPager pager = main.findViewById(R.id.viewpager);
		waitFor(() -> tabs.getChildCount() > 0);
		ListView list = pager.getChildAt(0).findViewById(R.id.listview);
		// Child 1's image is awaited next, so the list must have laid out more than two children
		// first.
		waitFor(() -> list.getChildCount() > 2);
		waitForFetchedImage(list.getChildAt(1).findViewById(R.id.iv_item));
		StringBuilder names = new StringBuilder("Tabs:");
		for (int i = 0; i < tabs.getChildCount(); i++) {
			names.append(' ').append(((TextView) tabs.getChildAt(i)).getText());
		}
		System.out.println(names);
		System.out.println("News on screen:");
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.tv_item_topic);
			// Children without a topic TextView are skipped, so the time view is only looked up on
			// rows that have a title.
			if (title != null) {
				TextView time = list.getChildAt(i).findViewById(R.id.tv_item_time);
				System.out.println("  " + title.getText() + "  (" + time.getText() + ")");
			}
		}
		View root = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which the w360dp-h640dp qualifier on
		// the class sets.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
	}
}
