package com.belromex.newss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belromex.newss.util.HttpUtil;
import com.belromex.newss.util.SharedPreferencesUtil;
import com.umeng.socialize.ShareAction;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Sign-in, tasks, points mall, shake, invitation. */
public class PointsTest extends AppTestBase {

	@Test
	public void signIconSignsInToastsAndHides() {
		MainActivity main = AccountTest.startLoggedIn(server, "13600000001", "sign_in1");
		idle();
		View sign = main.findViewById(R.id.iv_sign);
		assertEquals(View.VISIBLE, sign.getVisibility());
		tap(sign);
		waitForToast("签到成功，积分+" + StubServer.SIGN_POINTS);
		assertEquals(View.GONE, sign.getVisibility());
		assertEquals(StubServer.SIGN_POINTS, server.accounts.get("13600000001").points);
		assertEquals("2", SharedPreferencesUtil.getValue(main, "regis"));
	}

	@Test
	public void signingAgainTheSameDayToastsServerRefusalAndIconStaysHiddenAfter() {
		MainActivity main = AccountTest.startLoggedIn(server, "13600000002", "sign_in2");
		idle();
		StubServer.Account a = server.accounts.get("13600000002");
		a.signDay = LocalDate.now();
		tap(main.findViewById(R.id.iv_sign));
		waitForToast("今天已经签到过了");
		assertEquals(0, a.points);
		MainActivity again = launch().get();
		waitFor(() -> "2".equals(SharedPreferencesUtil.getValue(again, "regis")));
		idle();
		assertEquals(View.GONE, again.findViewById(R.id.iv_sign).getVisibility());
	}

	static View row(TaskActivity tasks, int position) {
		ListView list = tasks.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null);
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void tasksListArraysWithServerCountsAndSignRowSignsIn() {
		MainActivity main = AccountTest.startLoggedIn(server, "13600000003", "task_pass");
		StubServer.Account a = server.accounts.get("13600000003");
		a.shareDay = LocalDate.now();
		a.sharesToday = 2;
		click(main, R.id.rl_menu_task);
		Intent toTasks = started(main);
		TaskActivity tasks = open(TaskActivity.class, toTasks);
		String[] names = tasks.getResources().getStringArray(R.array.task_name);
		ListView list = tasks.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(names.length, list.getAdapter().getCount());
		assertEquals(names[1], text(row(tasks, 1), R.id.tv_task_title));
		View share = row(tasks, 3);
		assertEquals(names[3], text(share, R.id.tv_task_category));
		assertEquals("2", text(share, R.id.tv_task_sign_complete));
		assertEquals("/" + StubServer.SHARE_NEED, text(share, R.id.tv_task_sign_num));
		assertEquals(View.GONE, share.findViewById(R.id.iv_task_sign_complete).getVisibility());
		assertEquals(View.VISIBLE, row(tasks, 6).findViewById(R.id.tv_task_sign_num).getVisibility());
		assertEquals(View.VISIBLE, row(tasks, 5).findViewById(R.id.iv_task_sign_complete).getVisibility());

		View sign = row(tasks, 2);
		assertEquals(View.VISIBLE, sign.findViewById(R.id.tv_task_sign_num).getVisibility());
		tap(sign.findViewById(R.id.ll_item));
		waitFor(() -> a.points == StubServer.SIGN_POINTS);
		waitFor(() -> row(tasks, 2).findViewById(R.id.iv_task_sign_complete).getVisibility() == View.VISIBLE);
		assertEquals("签到成功，积分+" + StubServer.SIGN_POINTS, toast());
		assertEquals(1001, shadowOf(tasks).getResultCode());
		tap(row(tasks, 2).findViewById(R.id.ll_item));
		idle();
		assertEquals(StubServer.SIGN_POINTS, a.points);
		tasks.finish();
		returnTo(main, toTasks, tasks);
		assertEquals(View.GONE, main.findViewById(R.id.iv_sign).getVisibility());
	}

	@Test
	public void signRowRefusedByServerToastsAndStaysOpen() {
		MainActivity main = AccountTest.startLoggedIn(server, "13600000010", "task_pass");
		click(main, R.id.rl_menu_task);
		TaskActivity tasks = open(TaskActivity.class, started(main));
		server.endSessions();
		tap(row(tasks, 2).findViewById(R.id.ll_item));
		waitForToast("请先登录");
		idle();
		assertEquals("1", SharedPreferencesUtil.getValue(tasks, "regis"));
		assertEquals(View.GONE, row(tasks, 2).findViewById(R.id.iv_task_sign_complete).getVisibility());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(tasks).getResultCode());
	}

	@Test
	public void taskCountsReachingNeedShowDoneAndRowsLeadOnOrClose() {
		MainActivity main = AccountTest.startLoggedIn(server, "13600000004", "task_pass");
		StubServer.Account a = server.accounts.get("13600000004");
		a.shareDay = LocalDate.now();
		a.sharesToday = StubServer.SHARE_NEED;
		a.firstShareDone = true;
		click(main, R.id.main_leftLayout);
		click(main, R.id.rl_menu_task);
		Intent toTasks = started(main);
		TaskActivity tasks = open(TaskActivity.class, toTasks);
		assertEquals(View.VISIBLE, row(tasks, 3).findViewById(R.id.iv_task_sign_complete).getVisibility());
		assertEquals(View.VISIBLE, row(tasks, 6).findViewById(R.id.iv_task_sign_complete).getVisibility());
		tap(row(tasks, 0).findViewById(R.id.ll_item));
		assertEquals(MallActivity.class.getName(), started(tasks).getComponent().getClassName());
		tap(row(tasks, 6).findViewById(R.id.ll_item));
		assertFalse(tasks.isFinishing());
		tap(row(tasks, 3).findViewById(R.id.ll_item));
		assertTrue(tasks.isFinishing());
		assertEquals(1005, shadowOf(tasks).getResultCode());
		View drawer = main.findViewById(R.id.id_linearlayout2);
		android.support.v4.widget.DrawerLayout layout = main.findViewById(R.id.id_drawerlayout);
		waitFor(() -> {
			drawFrame(main);
			return layout.isDrawerOpen(drawer);
		});
		returnTo(main, toTasks, tasks);
		waitFor(() -> {
			drawFrame(main);
			return !layout.isDrawerVisible(drawer);
		});
	}

	@Test
	public void mallAsksLoginWhenLoggedOutAndClosesWhenItIsGivenUp() {
		MallActivity mall = Robolectric.buildActivity(MallActivity.class).setup().get();
		Intent toLogin = started(mall);
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		shadowOf(mall).receiveResult(toLogin, Activity.RESULT_CANCELED, null);
		assertTrue(mall.isFinishing());
	}

	static MallActivity openMall(MainActivity main) {
		click(main, R.id.rl_menu_score);
		return open(MallActivity.class, started(main));
	}

	@Test
	public void mallOpensWithSessionCookieAndBackReturnsHomeThenCloses() {
		MallActivity mall = openMall(AccountTest.startLoggedIn(server, "13600000005", "mall_pass"));
		WebView web = mall.findViewById(R.id.webview);
		assertEquals(HttpUtil.MallURL, shadowOf(web).getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie(HttpUtil.MallURL).contains("SESSIONID="));
		shadowOf(web).getWebViewClient().onPageFinished(new WebView(mall), "about:blank");
		idle();
		assertEquals(str(R.string.menu_score), ((TextView) mall.findViewById(R.id.title_layout_tv)).getText().toString());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, HttpUtil.Mall_ProductSuccessURL);
		mall.onBackPressed();
		assertEquals(HttpUtil.MallURL, shadowOf(web).getLastLoadedUrl());
		assertFalse(mall.isFinishing());
		mall.onBackPressed();
		assertTrue(mall.isFinishing());
	}

	static final float[] STILL = { 0f, 0f, 9.8f };

	static void feel(ShakeActivity shake, float[] values) {
		SensorManager sensors = (SensorManager) shake.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(values.clone()).build());
		idle();
	}

	static ShakeActivity shakeScreen(Intent intent) {
		SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ShakeActivity shake = open(ShakeActivity.class, intent);
		feel(shake, STILL);
		return shake;
	}

	@Test
	public void shakeFromMallAsksServerOnceShowsAwardAndMallReloads() {
		MallActivity mall = openMall(AccountTest.startLoggedIn(server, "13600000006", "shake_pass"));
		WebView web = mall.findViewById(R.id.webview);
		((MallActivity.ShakeInterface) shadowOf(web).getJavascriptInterface("android")).shakeshake();
		idle();
		Intent toShake = started(mall);
		ShakeActivity shake = shakeScreen(toShake);
		feel(shake, new float[] { 1f, 1f, 10.5f });
		assertEquals(0, server.accounts.get("13600000006").shakesToday);
		feel(shake, new float[] { 300f, 300f, 300f });
		assertEquals(View.VISIBLE, shake.findViewById(R.id.iv_shake_gif).getVisibility());
		assertEquals(View.GONE, shake.findViewById(R.id.iv_shake_j).getVisibility());
		feel(shake, STILL);
		View prompt = shake.findViewById(R.id.ll_shake_prompt);
		waitFor(() -> prompt.getVisibility() == View.VISIBLE);
		assertEquals(1, server.accounts.get("13600000006").shakesToday);
		String award = ((TextView) shake.findViewById(R.id.tv_prompt)).getText().toString();
		assertTrue(award, award.startsWith("恭喜获得") || award.equals("谢谢参与"));
		assertEquals(View.VISIBLE, shake.findViewById(R.id.iv_shake_j).getVisibility());
		int reloads = shadowOf(web).getReloadInvocations();
		shake.finish();
		returnTo(mall, toShake, shake);
		assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void shakeWithServerDownRestoresStillPictureAndToasts() {
		AccountTest.startLoggedIn(server, "13600000007", "shake_pass");
		ShakeActivity shake = shakeScreen(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ShakeActivity.class));
		server.setDown(true);
		feel(shake, new float[] { 300f, 300f, 300f });
		waitForToast(str(R.string.service_error));
		idle();
		assertEquals(View.VISIBLE, shake.findViewById(R.id.iv_shake_j).getVisibility());
		assertEquals(View.GONE, shake.findViewById(R.id.iv_shake_gif).getVisibility());
		server.setDown(false);
		server.setGarbled(true);
		ShadowToast.reset();
		feel(shake, STILL);
		waitForToast(str(R.string.service_error));
		idle();
		assertEquals(View.VISIBLE, shake.findViewById(R.id.iv_shake_j).getVisibility());
	}

	static InvitationActivity openInvitation(MainActivity main) {
		click(main, R.id.rl_menu_invitation);
		InvitationActivity invitation = open(InvitationActivity.class, started(main));
		idleFor(600);
		return invitation;
	}

	@Test
	public void invitationOffersProfileWithDefaultsThenSharesLinkWithUserId() {
		MainActivity main = AccountTest.startLoggedIn(server, "13600000008", "invite_1");
		InvitationActivity invitation = openInvitation(main);
		WebView web = invitation.findViewById(R.id.webview);
		assertEquals(HttpUtil.InvitationURL, shadowOf(web).getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie(HttpUtil.InvitationURL).contains("SESSIONID="));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(PersonalActivity.class.getName(), started(invitation).getComponent().getClassName());

		((InvitationActivity.JsBridge) shadowOf(web).getJavascriptInterface("android")).request();
		idle();
		String userid = SharedPreferencesUtil.getValue(main, "userid");
		assertEquals(HttpUtil.InvitationShareURL + userid, ShareAction.last.targetUrl);
		assertEquals("WEIXIN_CIRCLE 分享成功啦", toast());
	}

	@Test
	public void invitationDoesNotPromptWhenNicknameAndAvatarAreSet() {
		StubServer.Account a = AccountTest.loginAtStart(server, "13600000009", "invite_2");
		a.nickname = "老王";
		a.userhead = server.base() + "img/own.png";
		MainActivity main = launch().get();
		waitFor(SharedPreferencesUtil::isLogin);
		openInvitation(main);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
