package com.belromex.newss;

import com.belromex.newss.util.SharedPreferencesUtil;

import org.xutils.common.util.MD5;

import stubserver.StubServer;

/** Jobs 8 to 14 and 25: accounts. */
public class AccountTest extends AppTestBase {

	/** Saves the credentials that a former login left, so that the next start logs in again. */
	static StubServer.Account loginAtStart(StubServer server, String number, String password) {
		StubServer.Account a = server.addAccount(number, password);
		SharedPreferencesUtil.saveKeyValue("username", number);
		SharedPreferencesUtil.saveKeyValue("password", MD5.md5(password));
		SharedPreferencesUtil.saveKeyValue("userid", a.userid);
		return a;
	}
}
