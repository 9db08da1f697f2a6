/*
 * Robolectric tests of the drawer menu, settings, update and exit paths. Each test taps through
 * AppTestBase.click, takes the launched intent with started() and opens it with open(). It then
 * checks titles, WebView URLs, toasts, preferences and result codes. Update tests publish an
 * UpdateResponse to UmengUpdateAgent, and may set the server's lowestVersion, before launching,
 * because the update dialog is chosen at startup. Logged-in cases come from
 * AccountTest.startLoggedIn, with a different phone number per test. Server switches such as
 * endSessions and setGarbled drive the failure paths.
 */
package com.belromex.newss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.belromex.newss.util.HttpUtil;
import com.belromex.newss.util.SharedPreferencesUtil;
import com.belromex.newss.util.UsedUtil;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Tutorial and feedback, settings, update, menu, exit. */
public class MenuTest extends AppTestBase {

	/**
	 * Reads a TextView's text by id as a String so it can be compared with assertEquals.
	 */
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void tutorialAndFeedbackOpenTheirPagesWithTitles() {
		MainActivity main = launch().get();
		click(main, R.id.rl_menu_tutorial);
		// started() removes the intent from main's queue, so the later opinion click yields its
		// own intent rather than the tutorial one again.
		SetItemActivity tutorial = open(SetItemActivity.class, started(main));
		assertEquals(str(R.string.menu_tutorial), text(tutorial, R.id.title_layout_tv));
		assertEquals(HttpUtil.TutorialURL, shadowOf((WebView) tutorial.findViewById(R.id.webview)).getLastLoadedUrl());
		click(main, R.id.rl_menu_opinion);
		SetItemActivity opinion = open(SetItemActivity.class, started(main));
		assertEquals(str(R.string.menu_opinion), text(opinion, R.id.title_layout_tv));
		assertEquals(HttpUtil.OpinionURL, shadowOf((WebView) opinion.findViewById(R.id.webview)).getLastLoadedUrl());
		// The title bar's left control finishes the page.
		click(opinion, R.id.title_leftLayout);
		assertTrue(opinion.isFinishing());
	}

	@Test
	public void settingsShowCacheSizeClearItAndVersion() throws IOException {
		// The cache folder is emptied first, so the shown size counts only the two files written
		// here. That is 2048 bytes in a subfolder plus 1024 at the top, 3072 bytes in all, shown
		// as 3.00KB, which also shows that nested files are counted.
		String cache = UsedUtil.createCacheFolder();
		UsedUtil.deleteFolderFile(cache, false);
		new File(cache, "sub").mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(cache, "sub/a.jpg"))) {
			out.write(new byte[2048]);
		}
		try (FileOutputStream out = new FileOutputStream(new File(cache, "b.jpg"))) {
			out.write(new byte[1024]);
		}
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("3.00KB", text(settings, R.id.tv_clear_num));
		assertEquals("v1.0.0", text(settings, R.id.tv_verison_num));
		// Logged out: the exit button reads as the login label and the password-change row is
		// hidden.
		assertEquals(str(R.string.login_name), text(settings, R.id.btn_exit_login));
		assertEquals(View.GONE, settings.findViewById(R.id.ll_updatepw).getVisibility());
		click(settings, R.id.ll_clear);
		// Clearing toasts the size that was removed. The label then drops to 0B, and the folder is
		// left with no entries, subfolder included.
		assertEquals(str(R.string.clear, "3.00KB"), toast());
		assertEquals("0B", text(settings, R.id.tv_clear_num));
		assertEquals(0, new File(cache).list().length);
		// When logged out, the same button opens LoginActivity instead of logging out.
		click(settings, R.id.btn_exit_login);
		assertEquals(LoginActivity.class.getName(), started(settings).getComponent().getClassName());
	}

	@Test
	public void logoutClearsUserAndAliasAndResetsMainAndMenu() {
		MainActivity main = AccountTest.startLoggedIn(server, "13500000001", "logout_1");
		// Lets main finish applying the login before the menu is used.
		idle();
		click(main, R.id.rl_menu_setting);
		Intent toSettings = started(main);
		SettingActivity settings = open(SettingActivity.class, toSettings);
		assertEquals(str(R.string.exit_login), text(settings, R.id.btn_exit_login));
		click(settings, R.id.btn_exit_login);
		// Logout goes through the server, so the test waits for the success toast before checking
		// local state.
		waitForToast(str(R.string.loginout_success));
		idle();
		assertFalse(SharedPreferencesUtil.isLogin());
		assertEquals(null, SharedPreferencesUtil.getValue(main, "userid"));
		// resetState sets the alias to null before each test, so the empty string here comes from
		// logout.
		assertEquals("", JPushInterface.alias);
		assertEquals(str(R.string.login_name), text(settings, R.id.btn_exit_login));
		// Settings reports logout with result code 1001, which MainActivity receives through
		// returnTo below.
		assertEquals(1001, shadowOf(settings).getResultCode());
		settings.finish();
		// Hands the finished settings' code and intent back to main, which then shows the
		// logged-out menu.
		returnTo(main, toSettings, settings);
		assertEquals(str(R.string.menu_login), text(main, R.id.text_usernick));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.text_userid).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.iv_sign).getVisibility());
		// With the user gone, the task entry is gated again and leads to login.
		click(main, R.id.rl_menu_task);
		assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
	}

	@Test
	public void logoutRefusedByServerToastsAndStaysLoggedIn() {
		AccountTest.startLoggedIn(server, "13500000002", "logout_2");
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// endSessions makes the server refuse the logout, so the app toasts the failure and keeps
		// the local login.
		server.endSessions();
		click(settings, R.id.btn_exit_login);
		waitForToast(str(R.string.loginout_faile));
		assertTrue(SharedPreferencesUtil.isLogin());
		// A garbled response yields the service-error toast, and the progress dialog is closed
		// instead of staying up.
		server.setGarbled(true);
		click(settings, R.id.btn_exit_login);
		waitForToast(str(R.string.service_error));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(SharedPreferencesUtil.isLogin());
		assertEquals(str(R.string.exit_login), text(settings, R.id.btn_exit_login));
	}

	/**
	 * Version 2.0.0 with a download path on StubServer. A size of 65536 bytes is shown in the
	 * dialog as 64.00KB (65536 / 1024).
	 */
	static UpdateResponse newVersion() {
		UpdateResponse response = new UpdateResponse();
		response.version = "2.0.0";
		response.updateLog = "修复已知问题";
		response.size = "65536";
		response.target_size = "65536";
		response.path = server.base() + "download/news-2.0.0.apk";
		return response;
	}

	static MainActivity forcedUpdate() {
		UmengUpdateAgent.publish(newVersion());
		// A lowest version above the installed v1.0.0 makes the update forced; the waitFor lets
		// startup reach the dialog.
		server.lowestVersion = "2.0.0";
		MainActivity main = launch().get();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		return main;
	}

	@Test
	public void forcedUpdateShowsOwnDialogWhoseCancelClosesTheApp() {
		MainActivity main = forcedUpdate();
		Dialog dialog = ShadowDialog.getLatestDialog();
		String content = ((TextView) dialog.findViewById(R.id.umeng_update_content)).getText().toString();
		// The forced dialog lists the version, the target size in KB and, after a blank line, the
		// update log.
		assertEquals(str(R.string.UMNewVersion) + "2.0.0\n" + str(R.string.UMTargetSize) + "64.00KB\n\n"
				+ str(R.string.UMUpdateContent) + "\n修复已知问题", content);
		dialog.findViewById(R.id.umeng_update_id_cancel).performClick();
		assertFalse(dialog.isShowing());
		// Cancelling a forced update closes the dialog and finishes the activity.
		assertTrue(main.isFinishing());
	}

	@Test
	public void forcedUpdateDownloadsWithProgressThenInstalls() {
		MainActivity main = forcedUpdate();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.umeng_update_id_ok).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// OK replaces the first dialog with a second, progress dialog whose own OK button is
		// hidden.
		assertTrue(progress != dialog && progress.isShowing());
		assertEquals(View.GONE, progress.findViewById(R.id.umeng_update_id_ok).getVisibility());
		waitForToast(str(R.string.download_success));
		assertFalse(progress.isShowing());
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the downloaded file, whose length equals the 65536 bytes
		// the server sent.
		assertEquals(64 * 1024, new File(install.getData().getPath()).length());
	}

	@Test
	public void updateWithFileAlreadyDownloadedInstallsIt() throws IOException {
		// With update_2.0.0.apk already in the cache dir, OK starts the install of that file
		// directly, even at 10 bytes; no progress dialog replaces the first one.
		File apk = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "update_2.0.0.apk");
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write(new byte[10]);
		}
		MainActivity main = forcedUpdate();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.umeng_update_id_ok).performClick();
		assertTrue(ShadowDialog.getLatestDialog() == dialog);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(apk.getPath(), install.getData().getPath());
	}

	@Test
	public void supportedVersionGetsTheServicesDialog() {
		// No lowestVersion is set here, so the update appears as a plain AlertDialog with the log
		// as message and the version as title.
		UmengUpdateAgent.publish(newVersion());
		launch();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("修复已知问题", shadowOf(dialog).getMessage().toString());
		assertEquals("2.0.0", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void menuEntriesAskLoginWhenLoggedOutAndOpenTheirScreensWhenLoggedIn() {
		MainActivity out = launch().get();
		// These four entries pair by index with the screens array used below.
		int[] gated = { R.id.layout_user, R.id.rl_menu_task, R.id.rl_menu_invitation, R.id.rl_menu_score };
		for (int id : gated) {
			click(out, id);
			assertEquals(LoginActivity.class.getName(), started(out).getComponent().getClassName());
		}
		// Settings opens whether or not a user is logged in.
		click(out, R.id.rl_menu_setting);
		assertEquals(SettingActivity.class.getName(), started(out).getComponent().getClassName());
		MainActivity in = AccountTest.startLoggedIn(server, "13500000003", "menu_pass");
		Class<?>[] screens = { PersonalActivity.class, TaskActivity.class, InvitationActivity.class, MallActivity.class };
		for (int i = 0; i < gated.length; i++) {
			click(in, gated[i]);
			assertEquals(screens[i].getName(), started(in).getComponent().getClassName());
		}
	}

	/**
	 * The drawer moves by animation that advances only as frames are drawn, so each poll draws one
	 * before checking.
	 */
	static void openDrawer(MainActivity main) {
		DrawerLayout layout = main.findViewById(R.id.id_drawerlayout);
		View drawer = main.findViewById(R.id.id_linearlayout2);
		click(main, R.id.main_leftLayout);
		waitFor(() -> {
			drawFrame(main);
			return layout.isDrawerOpen(drawer);
		});
	}

	@Test
	public void avatarOpensDrawerAndBackClosesIt() {
		MainActivity main = launch().get();
		openDrawer(main);
		main.onBackPressed();
		DrawerLayout layout = main.findViewById(R.id.id_drawerlayout);
		// Back closes the open drawer instead of leaving; the test waits until it is no longer
		// visible, not merely set closed.
		waitFor(() -> {
			drawFrame(main);
			return !layout.isDrawerVisible(main.findViewById(R.id.id_linearlayout2));
		});
		assertFalse(main.isFinishing());
	}

	@Test
	public void backToastsOnceAndSecondBackWithinTwoSecondsCloses() throws InterruptedException {
		MainActivity main = launch().get();
		main.onBackPressed();
		assertEquals(str(R.string.exits), toast());
		assertFalse(main.isFinishing());
		// The sleep passes the two-second window, so the next back toasts again; ShadowToast.reset
		// makes that second check see a fresh toast.
		Thread.sleep(2100);
		ShadowToast.reset();
		main.onBackPressed();
		assertEquals(str(R.string.exits), toast());
		assertFalse(main.isFinishing());
		// A second back within two seconds of the previous one finishes the activity.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void everyTitleBarBackControlClosesItsScreen() {
		AccountTest.startLoggedIn(server, "13500000004", "back_pass");
		Class<?>[] screens = { LoginActivity.class, RegisterActivity.class, SettingActivity.class, TaskActivity.class,
				ShakeActivity.class, MallActivity.class, InvitationActivity.class, NewsDetailsActivity.class,
				PersonalActivity.class, NickUpdateActivity.class, SetItemActivity.class };
		for (Class<?> screen : screens) {
			// Each screen gets a url extra, so the ones that load a page have one to load.
			Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen)
					.putExtra("url", HttpUtil.TutorialURL);
			@SuppressWarnings("unchecked")
			android.app.Activity activity = open((Class<android.app.Activity>) screen, intent);
			click(activity, R.id.title_leftLayout);
			assertTrue(screen.getSimpleName(), activity.isFinishing());
		}
	}
}
