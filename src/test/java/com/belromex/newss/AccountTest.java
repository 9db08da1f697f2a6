/*
 * Robolectric tests of the account flows, each driving real activities against a StubServer that
 * keeps accounts, issued codes and a list of request paths. They check that the app stores the MD5
 * of the password locally while that hash never appears in any recorded request. They also check
 * that login sets the push alias to the user id, and that result codes and saved preferences flow
 * back to the calling screens. The helpers here seed saved credentials, fill fields and tap
 * buttons so the tests can chain screens.
 */
package com.belromex.newss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.belromex.newss.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.common.util.MD5;

import stubserver.StubServer;

/** Login, auto-login, register, password reset and change, profile, nickname, avatar, alias. */
public class AccountTest extends AppTestBase {

	/** Saves the credentials that a former login left, so that the next start logs in again. */
	static StubServer.Account loginAtStart(StubServer server, String number, String password) {
		// The account must exist on the stub server, or the saved credentials would be refused.
		StubServer.Account a = server.addAccount(number, password);
		SharedPreferencesUtil.saveKeyValue("username", number);
		// The hash is saved, which matches what the login test expects the app itself to store.
		SharedPreferencesUtil.saveKeyValue("password", MD5.md5(password));
		SharedPreferencesUtil.saveKeyValue("userid", a.userid);
		return a;
	}

	/** Starts with saved credentials and waits for the auto-login. */
	static MainActivity startLoggedIn(StubServer server, String number, String password) {
		loginAtStart(server, number, password);
		MainActivity main = launch().get();
		// Waiting on the preference flag, because the auto-login reply comes in after launch
		// returns.
		waitFor(SharedPreferencesUtil::isLogin);
		return main;
	}

	static String text(Activity a, int id) {
		// The cast throws if the id does not belong to a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static LoginActivity login(Activity login, String number, String password) {
		// The cast in the return assumes the caller passed a LoginActivity.
		type(login, R.id.edit_accountname, number);
		type(login, R.id.edit_passwordname, password);
		click(login, R.id.btn_login);
		return (LoginActivity) login;
	}

	@Test
	public void loginFromMenuSavesProfileAndShowsUserOnMainAndMenu() {
		StubServer.Account a = server.addAccount("13800000002", "pass_word1");
		MainActivity main = launch().get();
		click(main, R.id.layout_user);
		// The intent main fired for the user row is used to build the login screen.
		Intent request = started(main);
		LoginActivity login = login(open(LoginActivity.class, request), "13800000002", "pass_word1");
		waitFor(login::isFinishing);
		// 1001 is the success result code; the avatar test expects the same value from the profile
		// screen.
		assertEquals(1001, shadowOf(login).getResultCode());
		assertEquals(str(R.string.login_success), toast());
		// The stored value is the hash, and the hash is absent from every recorded request.
		assertEquals(MD5.md5("pass_word1"), SharedPreferencesUtil.getValue(main, "password"));
		assertFalse(server.requests.toString().contains(MD5.md5("pass_word1")));
		assertEquals(a.userid, SharedPreferencesUtil.getValue(main, "userid"));
		assertEquals(a.userid, JPushInterface.alias);
		// Delivers the login result back to main, whose menu must then show the user.
		returnTo(main, request, login);
		// A fresh account has no nickname, so the default string is shown.
		assertEquals(str(R.string.default_nickname), text(main, R.id.text_usernick));
		assertEquals(str(R.string.menu_username, a.userid), text(main, R.id.text_userid));
		assertEquals(View.VISIBLE, main.findViewById(R.id.text_userid).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_sign).getVisibility());
		waitForFetchedImage(main.findViewById(R.id.iv_head));
		waitForFetchedImage(main.findViewById(R.id.iv_user_avatar));
	}

	@Test
	public void loginChecksNumberAndPasswordAndToastsServerRefusals() {
		server.addAccount("13800000003", "right_1");
		LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A 10-digit number starting with 2 and a 12-digit number are both refused at once, since
		// toast() is read right after the click without any wait.
		login(login, "2380000000", "right_1");
		assertEquals(str(R.string.login_account_error), toast());
		login(login, "138000000031", "right_1");
		assertEquals(str(R.string.login_account_error), toast());
		// A five-character password and one containing - and ! both get the password format hint.
		login(login, "13800000003", "short");
		assertEquals(str(R.string.login_password_hint), toast());
		login(login, "13800000003", "bad-chars!");
		assertEquals(str(R.string.login_password_hint), toast());
		// An unknown number and a wrong password are refused by the server, so their toasts have
		// to be awaited.
		login(login, "13900000000", "right_1");
		waitForToast(str(R.string.login_name_error));
		login(login, "13800000003", "wrong_1");
		waitForToast(str(R.string.login_password_error));
		// After all these refusals nothing is marked as logged in, and the screen stays open.
		assertFalse(SharedPreferencesUtil.isLogin());
		assertFalse(login.isFinishing());
	}

	@Test
	public void savedCredentialsLogInAgainAtStartAndBindAlias() {
		StubServer.Account a = server.addAccount("13800000004", "again_1");
		a.nickname = "小明";
		// Another account's userid is left saved while the number and hash are switched to
		// 13800000004, so the userid checked below must come from the login reply and not from the
		// stale value.
		loginAtStart(server, "13800000005", "other_1");
		SharedPreferencesUtil.saveKeyValue("username", "13800000004");
		SharedPreferencesUtil.saveKeyValue("password", MD5.md5("again_1"));
		MainActivity main = launch().get();
		waitFor(SharedPreferencesUtil::isLogin);
		// Lets the remaining UI work, such as the nickname display, finish after the flag changes.
		idle();
		assertEquals(a.userid, SharedPreferencesUtil.getValue(main, "userid"));
		assertEquals(a.userid, JPushInterface.alias);
		assertEquals("小明", text(main, R.id.text_usernick));
		assertFalse(server.requests.toString().contains(MD5.md5("again_1")));
	}

	@Test
	public void wrongSavedPasswordLeavesTheAppLoggedOut() {
		loginAtStart(server, "13800000006", "first_1");
		// The saved hash no longer matches the account's password.
		SharedPreferencesUtil.saveKeyValue("password", MD5.md5("changed_1"));
		MainActivity main = launch().get();
		// An empty alias shows that the failed auto-login has finished; isLogin would read false
		// either way.
		waitFor(() -> "".equals(JPushInterface.alias));
		assertFalse(SharedPreferencesUtil.isLogin());
		assertEquals(str(R.string.menu_login), text(main, R.id.text_usernick));
	}

	static RegisterActivity getCode(RegisterActivity register, String number) {
		// Returns the same activity so the call can be chained.
		type(register, R.id.edit_accountname, number);
		click(register, R.id.btn_getIdentifyCode);
		return register;
	}

	static void submit(RegisterActivity register, String code, String password) {
		// Shared by registration, password reset and password change, which all use this screen.
		type(register, R.id.edit_identifyCode, code);
		type(register, R.id.edit_passwordname, password);
		click(register, R.id.btn_register);
	}

	@Test
	public void registerWithCodeLogsNewUserInAndReturnsThroughLogin() {
		MainActivity main = launch().get();
		click(main, R.id.layout_user);
		Intent toLogin = started(main);
		LoginActivity login = open(LoginActivity.class, toLogin);
		click(login, R.id.btn_register);
		Intent toRegister = started(login);
		RegisterActivity register = getCode(open(RegisterActivity.class, toRegister), "13700000001");
		TextView codeButton = register.findViewById(R.id.btn_getIdentifyCode);
		// The button disables and shows 60 straight after the tap, before the server answers.
		assertFalse(codeButton.isEnabled());
		assertEquals("60" + str(R.string.register_code_loading), codeButton.getText().toString());
		// The code issued by the stub server is the one submitted.
		waitFor(() -> server.lastCode("13700000001") != null);
		submit(register, server.lastCode("13700000001"), "newpass_1");
		waitFor(register::isFinishing);
		assertEquals(str(R.string.register_success), toast());
		StubServer.Account a = server.accounts.get("13700000001");
		// The server keeps the MD5 of the new password.
		assertEquals(MD5.md5("newpass_1"), a.password);
		assertFalse(server.requests.toString().contains(MD5.md5("newpass_1")));
		assertEquals(a.userid, JPushInterface.alias);
		// Register's result closes the login screen too, and then login's result reaches main.
		returnTo(login, toRegister, register);
		assertTrue(login.isFinishing());
		returnTo(main, toLogin, login);
		assertEquals(str(R.string.menu_username, a.userid), text(main, R.id.text_userid));
	}

	@Test
	public void registerStopsOnBadNumberRegisteredNumberAndWrongCode() {
		server.addAccount("13700000002", "taken_1");
		RegisterActivity register = org.robolectric.Robolectric.buildActivity(RegisterActivity.class).setup().get();
		TextView codeButton = register.findViewById(R.id.btn_getIdentifyCode);
		// A seven-digit number is refused locally, and the button stays usable.
		getCode(register, "1370000");
		assertEquals(str(R.string.register_user_error), toast());
		assertTrue(codeButton.isEnabled());
		// A registered number is refused by the server; the button returns to its label and no
		// code is issued.
		getCode(register, "13700000002");
		waitForToast(str(R.string.register_already));
		assertTrue(codeButton.isEnabled());
		assertEquals(str(R.string.register_code), codeButton.getText().toString());
		assertNull(server.lastCode("13700000002"));
		getCode(register, "13700000003");
		waitFor(() -> server.lastCode("13700000003") != null);
		// Chooses whichever of two fixed codes differs from the issued one, so the submitted code
		// is wrong in every case.
		String wrong = server.lastCode("13700000003").equals("000000") ? "111111" : "000000";
		submit(register, wrong, "newpass_1");
		waitForToast(str(R.string.register_faile));
		// A wrong code creates no account and leaves the screen open.
		assertNull(server.accounts.get("13700000003"));
		assertFalse(register.isFinishing());
	}

	@Test
	public void garbledRepliesEndLoginAndRegisterWithErrorToast() {
		server.addAccount("13800000007", "right_1");
		LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With garbled replies, login must end with the service error toast and a closed loading
		// dialog.
		server.setGarbled(true);
		login(login, "13800000007", "right_1");
		waitForToast(str(R.string.service_error));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(SharedPreferencesUtil.isLogin());

		server.setGarbled(false);
		// The code request runs with normal replies so that a code exists; only the submit reply
		// is garbled.
		RegisterActivity register = getCode(org.robolectric.Robolectric.buildActivity(RegisterActivity.class).setup().get(), "13700000009");
		waitFor(() -> server.lastCode("13700000009") != null);
		server.setGarbled(true);
		// Clears earlier toasts so that the login's service error toast cannot satisfy the next
		// wait.
		ShadowToast.reset();
		submit(register, server.lastCode("13700000009"), "newpass_1");
		waitForToast(str(R.string.service_error));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(register.isFinishing());
	}

	@Test
	public void forgotPasswordFromLoginResetsItWithCode() {
		StubServer.Account a = server.addAccount("13700000004", "old_pass");
		LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.btn_forgetpassword);
		RegisterActivity reset = getCode(open(RegisterActivity.class, started(login)), "13700000004");
		// The same screen is titled for password reset.
		assertEquals(str(R.string.register_forgetpassword), text(reset, R.id.title_layout_tv));
		waitFor(() -> server.lastCode("13700000004") != null);
		submit(reset, server.lastCode("13700000004"), "new_pass");
		waitForToast(str(R.string.register_submit_success));
		assertEquals(MD5.md5("new_pass"), a.password);
		// The reset also replaces the hash saved on the device.
		assertEquals(MD5.md5("new_pass"), SharedPreferencesUtil.getValue(login, "password"));
	}

	@Test
	public void forgotPasswordForUnknownNumberSaysItIsNotRegistered() {
		LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.btn_forgetpassword);
		RegisterActivity reset = getCode(open(RegisterActivity.class, started(login)), "13700000005");
		// Reset requires a registered number, the reverse of registration, and issues no code for
		// an unknown one.
		waitForToast(str(R.string.login_name_error));
		assertTrue(((TextView) reset.findViewById(R.id.btn_getIdentifyCode)).isEnabled());
		assertNull(server.lastCode("13700000005"));
	}

	@Test
	public void changePasswordFromSettingsLocksTheNumberAndResets() {
		MainActivity main = startLoggedIn(server, "13700000006", "before_1");
		click(main, R.id.rl_menu_setting);
		SettingActivity settings = open(SettingActivity.class, started(main));
		click(settings, R.id.ll_updatepw);
		RegisterActivity change = open(RegisterActivity.class, started(settings));
		EditText number = change.findViewById(R.id.edit_accountname);
		// In change mode the number is prefilled from the logged-in account and cannot be edited.
		assertEquals("13700000006", number.getText().toString());
		assertFalse(number.isEnabled());
		assertEquals(str(R.string.register_updatepassword), text(change, R.id.title_layout_tv));
		// The code is requested straight away, because the number is already filled in.
		click(change, R.id.btn_getIdentifyCode);
		waitFor(() -> server.lastCode("13700000006") != null);
		submit(change, server.lastCode("13700000006"), "after_1");
		waitFor(change::isFinishing);
		assertEquals(MD5.md5("after_1"), server.accounts.get("13700000006").password);
	}

	@Test
	public void profileShowsNicknameMaskedNumberIdAndAvatar() {
		StubServer.Account a = loginAtStart(server, "12345678901", "profile_1");
		a.nickname = "阿强";
		MainActivity main = launch().get();
		waitFor(SharedPreferencesUtil::isLogin);
		click(main, R.id.layout_user);
		PersonalActivity personal = open(PersonalActivity.class, started(main));
		assertEquals(str(R.string.personal), text(personal, R.id.title_layout_tv));
		// The middle four digits are masked: 12345678901 is shown as 123****8901.
		assertEquals("123****8901", text(personal, R.id.tv_phone));
		assertEquals(a.userid, text(personal, R.id.tv_userid));
		assertEquals("阿强", text(personal, R.id.tv_nickname));
		waitForFetchedImage(personal.findViewById(R.id.iv_user_avatar));
	}

	@Test
	public void nicknameEmptyToastsUnchangedClosesChangedIsSentAndShown() {
		MainActivity main = startLoggedIn(server, "13700000007", "nick_pass");
		click(main, R.id.layout_user);
		Intent toPersonal = started(main);
		PersonalActivity personal = open(PersonalActivity.class, toPersonal);
		click(personal, R.id.ll_nickname);
		Intent toNick = started(personal);
		NickUpdateActivity nick = open(NickUpdateActivity.class, toNick);
		assertEquals(str(R.string.default_nickname), text(nick, R.id.edit_nickname));
		// Saving an empty nickname is refused with a toast, and the screen stays open.
		click(nick, R.id.iv_nickclear);
		click(nick, R.id.main_rightLayout);
		assertEquals(str(R.string.update_no_null), toast());
		assertFalse(nick.isFinishing());
		// Saving the unchanged name closes the screen with result code 0.
		type(nick, R.id.edit_nickname, str(R.string.default_nickname));
		click(nick, R.id.main_rightLayout);
		assertTrue(nick.isFinishing());
		assertEquals(0, shadowOf(nick).getResultCode());

		// Reopened from the same intent to make a real change.
		nick = open(NickUpdateActivity.class, toNick);
		type(nick, R.id.edit_nickname, "新闻迷");
		click(nick, R.id.main_rightLayout);
		waitFor(nick::isFinishing);
		// The new name is kept on the server and saved under the preference key nicename.
		assertEquals("新闻迷", server.accounts.get("13700000007").nickname);
		assertEquals("新闻迷", SharedPreferencesUtil.getValue(main, "nicename"));
		// The result goes back through the profile screen to main's menu.
		returnTo(personal, toNick, nick);
		assertEquals("新闻迷", text(personal, R.id.tv_nickname));
		personal.finish();
		returnTo(main, toPersonal, personal);
		assertEquals("新闻迷", text(main, R.id.text_usernick));
	}

	@Test
	public void avatarPickedFromAlbumIsCroppedUploadedAndShown() {
		MainActivity main = startLoggedIn(server, "13700000008", "head_pass");
		click(main, R.id.layout_user);
		Intent toPersonal = started(main);
		PersonalActivity personal = open(PersonalActivity.class, toPersonal);
		// Tapping this row opens a popup; choosing the album closes the popup and fires
		// ACTION_PICK.
		click(personal, R.id.ll_clear);
		PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.btn_pop_pic).performClick();
		assertFalse(popup.isShowing());
		Intent pick = started(personal);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(personal).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// The picked image is passed to the system crop action.
		Intent crop = started(personal);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		// A crop result without a bitmap under data ends with the update failed toast.
		shadowOf(personal).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("other", 1));
		assertEquals(str(R.string.update_faile), toast());
		// A 200x200 bitmap under data is what gets uploaded.
		Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		shadowOf(personal).receiveResult(crop, Activity.RESULT_OK, cropped);
		StubServer.Account a = server.accounts.get("13700000008");
		// The stub server stores the upload under an /img/u path, and that same value must then be
		// saved in preferences.
		waitFor(() -> a.userhead.contains("/img/u"));
		waitFor(() -> a.userhead.equals(SharedPreferencesUtil.getValue(main, "userhead")));
		idle();
		assertEquals(1001, shadowOf(personal).getResultCode());
		personal.finish();
		returnTo(main, toPersonal, personal);
		ImageView menuAvatar = main.findViewById(R.id.iv_user_avatar);
		waitForFetchedImage(menuAvatar);
		waitForFetchedImage(personal.findViewById(R.id.iv_user_avatar));
		// Exactly one upload request was made, so the failed crop result sent nothing.
		assertEquals(1, server.requests.stream().filter(r -> r.startsWith("/user/head")).count());
	}
}
