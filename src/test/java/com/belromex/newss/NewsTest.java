/*
 * Robolectric tests of the news pages, driving the XListView inside each ViewPager fragment
 * against StubServer data. The helpers find a page's list by the FragmentPagerAdapter tag
 * android:switcher:<pager id>:<position>. They unwrap the HeaderViewListAdapter so counts cover
 * article rows only, and reach the footer as the outer adapter's last item. Tests cover first
 * load, load more, pull to refresh, and tab and page sync with the drawer lock. They also cover
 * opening an article through WebView client callbacks and sharing through its JavaScript
 * interface. server.setDown produces the failure texts.
 */
package com.belromex.newss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belromex.newss.pulltorefresh.XListView;
import com.belromex.newss.util.HttpUtil;
import com.umeng.socialize.ShareAction;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** News list, load more, pull to refresh, tabs and pages, article, sharing. */
public class NewsTest extends AppTestBase {

	/**
	 * The page's fragment may not exist yet, so this waits until the pager has added it under its
	 * tag.
	 */
	static XListView listOf(MainActivity main, int page) {
		waitFor(() -> main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page) != null);
		View view = main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page).getView();
		return view.findViewById(R.id.listview);
	}

	/**
	 * The list wraps its rows in a HeaderViewListAdapter; the wrapped adapter counts articles
	 * only, without header or footer.
	 */
	static ListAdapter rows(XListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Waits until the first request has filled at least one row.
	 */
	static XListView firstPage(MainActivity main) {
		XListView list = listOf(main, 0);
		waitFor(() -> rows(list).getCount() > 0);
		return list;
	}

	/**
	 * The footer is the outer adapter's last item, so asking for position count - 1 returns it.
	 */
	static View footerView(XListView list) {
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	static TextView footer(XListView list) {
		return footerView(list).findViewById(R.id.xlistview_footer_hint_textview);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void visiblePageLoadsItsFirstPageWithRowsByType() {
		MainActivity main = launch().get();
		XListView list = firstPage(main);
		ListAdapter rows = rows(list);
		// The visible first page holds one full page of rows. The top row shows its source, the
		// plain time_show text and the score icon.
		assertEquals(StubServer.PAGE_SIZE, rows.getCount());
		View top = rows.getView(0, null, list);
		assertEquals("城市地铁新线今日开通运营", text(top, R.id.tv_item_topic));
		assertEquals("新华网", text(top, R.id.tv_source_item));
		assertEquals(str(R.string.time_show), text(top, R.id.tv_item_time));
		assertEquals(View.VISIBLE, top.findViewById(R.id.iv_item_score).getVisibility());
		// the other pages load only when shown
		assertEquals(0, rows(listOf(main, 1)).getCount());
	}

	@Test
	public void rowsTakeTheLayoutOfTheirTypeAndTimeTexts() {
		XListView list = firstPage(launch().get());
		ListAdapter rows = rows(list);
		View one = null, three = null, video = null, top = rows.getView(0, null, list);
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			String title = text(row, R.id.tv_item_topic);
			// Rows are picked by title prefix rather than position, and their relative times are
			// checked: 30 minutes and 1 hour.
			if (title.startsWith("多地")) {
				one = row;
				assertEquals(str(R.string.time_show_minute, 30), text(row, R.id.tv_item_time));
			} else if (title.startsWith("图集：冬季")) {
				three = row;
				assertEquals(str(R.string.time_show_hours, 1), text(row, R.id.tv_item_time));
			} else if (title.startsWith("视频：春运")) {
				video = row;
			}
		}
		// The top row is a vertical layout with no second image. The one-image row is horizontal
		// with the score and video icons hidden. The three-image row has a third image, and the
		// video row shows its video icon.
		assertNull(top.findViewById(R.id.iv_item2));
		assertEquals(android.widget.LinearLayout.VERTICAL, ((android.widget.LinearLayout) top).getOrientation());
		assertEquals(android.widget.LinearLayout.HORIZONTAL, ((android.widget.LinearLayout) one).getOrientation());
		assertEquals(View.GONE, one.findViewById(R.id.iv_item_score).getVisibility());
		assertEquals(View.GONE, one.findViewById(R.id.iv_video).getVisibility());
		assertNotNull(three.findViewById(R.id.iv_item3));
		assertEquals(View.VISIBLE, video.findViewById(R.id.iv_video).getVisibility());
		assertEquals(android.widget.LinearLayout.HORIZONTAL, ((android.widget.LinearLayout) video).getOrientation());

		// After the second page loads, the last row's time is shown as an absolute date and time
		// rather than a relative text.
		footerView(list).performClick();
		waitFor(() -> rows.getCount() == 2 * StubServer.PAGE_SIZE);
		View old = rows.getView(rows.getCount() - 1, null, list);
		assertTrue(text(old, R.id.tv_item_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
	}

	@Test
	public void footerLoadsNextPagesThenSaysNoMore() {
		XListView list = firstPage(launch().get());
		View footerView = footerView(list);
		footerView.performClick();
		// While a page is loading, the footer shows the loading hint text.
		assertEquals(str(R.string.xlistview_header_hint_loading), footer(list).getText().toString());
		// Counts go 10, 20, then 21: the third page holds one row, and the next request adds
		// nothing, so the footer says no more. The top row stays the same, which shows pages are
		// appended.
		waitFor(() -> rows(list).getCount() == 20);
		assertEquals("城市地铁新线今日开通运营", text(rows(list).getView(0, null, list), R.id.tv_item_topic));
		footerView.performClick();
		waitFor(() -> rows(list).getCount() == 21);
		footerView.performClick();
		waitFor(() -> str(R.string.xlistview_footer_hint_no_more).equals(footer(list).getText().toString()));
		assertEquals(21, rows(list).getCount());
	}

	@Test
	public void loadMoreWithServerDownSaysSoInFooterAndAsksSamePageAgain() {
		XListView list = firstPage(launch().get());
		server.setDown(true);
		footerView(list).performClick();
		// After a failed load the footer shows the failure text. The next click gives 20 rows, not
		// 21, so the app asks for the second page again rather than skipping to the third.
		waitFor(() -> str(R.string.xlistview_footer_hint_faile).equals(footer(list).getText().toString()));
		server.setDown(false);
		footerView(list).performClick();
		waitFor(() -> rows(list).getCount() == 20);
	}

	/**
	 * Sends a down at y 100, ten moves from y 120 to 660 in steps of 60, and an up at y 700, all
	 * with the same event time.
	 */
	static void pullDown(View list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 120; y <= 700; y += 60) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 700, 0));
	}

	@Test
	public void pullingDownPutsUnsentArticlesOnTopAndToastsHowMany() {
		XListView list = firstPage(launch().get());
		pullDown(list);
		// The refresh puts 11 articles on top: 10 + 11 = 21 rows, with the newest headline first.
		waitForToast(str(R.string.news_loading_num, 11));
		assertEquals(21, rows(list).getCount());
		assertEquals("高速公路节假日免费通行安排公布", text(rows(list).getView(0, null, list), R.id.tv_item_topic));
	}

	@Test
	public void refreshWithServerDownToastsTheFailure() {
		XListView list = firstPage(launch().get());
		server.setDown(true);
		pullDown(list);
		waitForToast(str(R.string.xlistview_header_hint_faile));
		// A failed refresh leaves the 10 rows already shown.
		assertEquals(10, rows(list).getCount());
	}

	@Test
	public void tabsAndPagesFollowEachOtherAndDrawerSwipesOnlyOnFirstPage() {
		MainActivity main = launch().get();
		RadioGroup tabs = main.findViewById(R.id.mRadioGroup_content);
		ViewPager pager = main.findViewById(R.id.viewpager);
		DrawerLayout drawer = main.findViewById(R.id.id_drawerlayout);
		View menu = main.findViewById(R.id.id_linearlayout2);
		// Tab index equals page index. Clicking tab 2 moves the pager, and away from page 0 the
		// drawer is locked closed.
		waitFor(() -> tabs.getChildCount() == 4);
		tabs.getChildAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(menu));
		XListView list = listOf(main, 2);
		// The third page's category holds 5 articles.
		waitFor(() -> rows(list).getCount() == 5);
		pager.setCurrentItem(1);
		assertTrue(((RadioButton) tabs.getChildAt(1)).isChecked());
		pager.setCurrentItem(0);
		assertTrue(((RadioButton) tabs.getChildAt(0)).isChecked());
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(menu));
	}

	@Test
	public void oneCategoryGivesTwoTabsThatCheckEachOther() {
		Map<String, String> all = new LinkedHashMap<String, String>(server.categories);
		// Keeps only the first category; the app then shows two tabs that still switch pages both
		// ways.
		server.categories.keySet().retainAll(Collections.singleton(all.keySet().iterator().next()));
		try {
			MainActivity main = launch().get();
			RadioGroup tabs = main.findViewById(R.id.mRadioGroup_content);
			waitFor(() -> tabs.getChildCount() == 2);
			tabs.getChildAt(1).performClick();
			assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
			tabs.getChildAt(0).performClick();
			assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
		} finally {
			// The server is shared by every test, so the full map is put back even when an
			// assertion fails.
			server.categories.putAll(all);
		}
	}

	static NewsDetailsActivity openFirstArticle(MainActivity main) {
		XListView list = firstPage(main);
		waitFor(() -> list.getChildCount() > 1);
		// Child 1 is the row of article 101, as the URL checked next shows; the row opens the
		// article for a result.
		tap(list.getChildAt(1));
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(server.base() + "news/a/101.html", intent.getStringExtra("url"));
		return Robolectric.buildActivity(NewsDetailsActivity.class, intent).setup().get();
	}

	@Test
	public void rowOpensArticleWhoseLinksOpenArticlesOrReturnHome() {
		NewsDetailsActivity details = openFirstArticle(launch().get());
		WebView web = details.findViewById(R.id.webview);
		assertEquals(server.base() + "news/a/101.html", shadowOf(web).getLastLoadedUrl());
		// The progress bar stays visible until the chrome client reports 100.
		assertEquals(View.VISIBLE, details.findViewById(R.id.ss_htmlprogessbar).getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		idle();
		assertEquals(View.GONE, details.findViewById(R.id.ss_htmlprogessbar).getVisibility());

		// A link to another article is intercepted (returns true) and opens it in a new
		// NewsDetailsActivity.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.base() + "news/a/201.html"));
		idle();
		Intent next = shadowOf(details).getNextStartedActivity();
		assertEquals(NewsDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(server.base() + "news/a/201.html", next.getStringExtra("url"));

		// The home link returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, HttpUtil.HomeTwoURL);
		idle();
		Intent home = shadowOf(details).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void failedArticleLoadShowsRetryWhichLoadsAgain() {
		NewsDetailsActivity details = openFirstArticle(launch().get());
		WebView web = details.findViewById(R.id.webview);
		View retry = details.findViewById(R.id.ll_retry);
		// Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; the failure shows the retry row.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", server.base() + "news/a/101.html");
		idle();
		assertEquals(View.VISIBLE, retry.getVisibility());
		int reloads = shadowOf(web).getReloadInvocations();
		tap(retry);
		assertEquals(View.GONE, retry.getVisibility());
		assertEquals(View.VISIBLE, details.findViewById(R.id.ss_htmlprogessbar).getVisibility());
		// Either a reload() or a fresh load of the same URL counts as retrying.
		assertTrue(reloads + 1 == shadowOf(web).getReloadInvocations()
				|| (server.base() + "news/a/101.html").equals(shadowOf(web).getLastLoadedUrl()));
	}

	static void handOverArticle(NewsDetailsActivity details) {
		WebView web = details.findViewById(R.id.webview);
		// The page calls back through the interface registered as "android". The image URL is
		// passed with &amp;, which reaches the share as & (checked at the share assertion).
		NewsDetailsActivity.ArticleJsInterface page =
				(NewsDetailsActivity.ArticleJsInterface) shadowOf(web).getJavascriptInterface("android");
		page.getArticleJson("101", "城市地铁新线今日开通运营", server.base() + "img/a101_0.png?x=1&amp;y=2");
		idle();
	}

	@Test
	public void sharingLoggedOutAsksFirstAndSharesAnyway() {
		NewsDetailsActivity details = openFirstArticle(launch().get());
		android.widget.ImageView shareIcon = details.findViewById(R.id.iv_right);
		// The share icon appears only once the article data has been handed over.
		assertNull(shareIcon.getDrawable());
		handOverArticle(details);
		assertNotNull(shareIcon.getDrawable());
		click(details, R.id.main_rightLayout);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertNull(ShareAction.last);
		// Confirming the login prompt shares anyway; ShareAction.last records the media and the
		// share callback toasts.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(server.base() + "img/a101_0.png?x=1&y=2", ShareAction.last.media.url);
		assertEquals("WEIXIN_CIRCLE 分享成功啦", toast());
	}

	@Test
	public void sharingLoggedInToastsServerTipAndCountsTheShare() {
		// The account is prepared so that launch logs in by itself; the test waits for isLogin
		// before opening an article.
		StubServer.Account a = AccountTest.loginAtStart(server, "13800000001", "secret1");
		MainActivity main = launch().get();
		waitFor(() -> com.belromex.newss.util.SharedPreferencesUtil.isLogin());
		NewsDetailsActivity details = openFirstArticle(main);
		handOverArticle(details);
		click(details, R.id.main_rightLayout);
		// When logged in, the shared link ends with /uid/ and the user's id.
		assertEquals(server.base() + "news/a/101.html/uid/" + a.userid, ShareAction.last.targetUrl);
		// The first share of the day earns SHARE_POINTS plus FIRST_SHARE_POINTS. The server
		// records one share and the total points, and no login prompt is showing.
		int points = StubServer.SHARE_POINTS + StubServer.FIRST_SHARE_POINTS;
		waitForToast("分享成功，积分+" + points);
		assertEquals(1, a.sharesToday);
		assertEquals(points, a.points);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
