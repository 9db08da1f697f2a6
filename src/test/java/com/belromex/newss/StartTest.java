package com.belromex.newss;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;

/** Start and categories. */
public class StartTest extends AppTestBase {

	@Test
	public void launcherShowsHomeTabThenServerCategoriesOnePageEach() {
		MainActivity main = launch().get();
		RadioGroup tabs = main.findViewById(R.id.mRadioGroup_content);
		waitFor(() -> tabs.getChildCount() > 0);
		assertEquals(1 + server.categories.size(), tabs.getChildCount());
		assertEquals(str(R.string.home), ((RadioButton) tabs.getChildAt(0)).getText().toString());
		int i = 1;
		for (String name : server.categories.values()) {
			assertEquals(name, ((RadioButton) tabs.getChildAt(i++)).getText().toString());
		}
		assertEquals(tabs.getChildCount(), ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void failedLoadShowsRetryRowAndTapLoadsAgain() {
		server.setDown(true);
		MainActivity main = launch().get();
		View retry = main.findViewById(R.id.ll_retry);
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		RadioGroup tabs = main.findViewById(R.id.mRadioGroup_content);
		assertEquals(0, tabs.getChildCount());
		server.setDown(false);
		server.setGarbled(true);
		tap(retry);
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		server.setGarbled(false);
		tap(retry);
		assertEquals(View.GONE, retry.getVisibility());
		waitFor(() -> tabs.getChildCount() == 1 + server.categories.size());
	}
}
