/*
 * Signs a user in with an 11-character account starting with "1" and a password, and opens the
 * registration and password-reset screens. login() checks both fields locally, hashes the password
 * with MD5 and posts it, and requestLogin parses the JSON reply. On status 1 it stores the profile
 * in SharedPreferences, marks the session as logged in and sets result 1001. One second later the
 * Handler finishes the activity and then registers the stored userid as the JPush alias, retrying
 * after 60 seconds on code 6002 while connected.
 */
package com.belromex.newss;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.belromex.newss.util.DeviceInfo;
import com.belromex.newss.util.HttpUtil;
import com.belromex.newss.util.LoadDialog;
import com.belromex.newss.util.LogUtil;
import com.belromex.newss.util.SharedPreferencesUtil;
import com.belromex.newss.util.ToastUtils;

import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.MD5;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.act_login)
public class LoginActivity extends BaseActivity {

	@ViewInject(R.id.title_layout_tv)
	private TextView titleTv;
	@ViewInject(R.id.edit_accountname)
	private EditText accountEdit;
	@ViewInject(R.id.edit_passwordname)
	private EditText passwordEdit;	
	private Context context;
	private LoadDialog loadDialog=null;

	/**
	 * Code 0 finishes the activity and then queues 1001; the Handler still processes messages
	 * after finish(), so the alias step runs. aliasCallback reposts 1001 to retry, and each run
	 * reads the userid again from SharedPreferences.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) 
			{
			case 0:
				finish();
				sendEmptyMessage(1001);
				break;
			case 1001:
				String userId=SharedPreferencesUtil.getValue(context, "userid");
				// Nothing is registered when no userid is stored.
				if(userId!=null)
					JPushInterface.setAliasAndTags(getApplicationContext(), userId, null, aliasCallback);
				break;
			default:
				break;
			}
		}
	};

	private final TagAliasCallback aliasCallback=new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			// Code 0 needs no further action. Code 6002 reschedules registration 60 s (60*1000 ms)
			// later, but only when DeviceInfo reports a connection; any other code is dropped
			// without a retry.
			switch (code) 
			{
			case 0:
				break;
			case 6002:
				if(DeviceInfo.isConnected(getApplicationContext()))
				{
					handler.sendMessageDelayed(handler.obtainMessage(1001, alias), 60*1000);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		x.view().inject(this);
		context=LoginActivity.this;
		// Must run before the getValue call below, which reads from the store set up here; a
		// username saved by an earlier login prefills the account field.
		SharedPreferencesUtil.initSharedPreferencesUtil(context);
		titleTv.setText(getResources().getString(R.string.login_name));	
		String accountName=SharedPreferencesUtil.getValue(context, "username");	
		if(!TextUtils.isEmpty(accountName))accountEdit.setText(accountName);
	}

	private void showLoadDialog()
	{
		// A new dialog is built on every call; dismissLoadDialog drops the reference again.
		loadDialog = new LoadDialog(context, R.style.MyLoadingDialogStyle);
		loadDialog.show();
	}

	@Event(type=View.OnClickListener.class,value=R.id.btn_login)
	private void btn_loginClick(View v)
	{
		login();
	}

	@Event(type=View.OnClickListener.class,value=R.id.btn_register)
	private void btn_registerClick(View v)
	{
		Intent intent=new Intent(this,RegisterActivity.class);
		startActivityForResult(intent, 0);
	}

	@Event(type=View.OnClickListener.class,value=R.id.btn_forgetpassword)
	private void btn_forgetpasswordClick(View v)
	{
		Intent intent=new Intent(this,RegisterActivity.class);
		// Opens the same screen as registration, told apart only by the extra flag "1"; both
		// screens report back through onActivityResult with request code 0.
		intent.putExtra("flag", "1");
		startActivityForResult(intent, 0);
	}


	@Event(type=View.OnClickListener.class,value=R.id.title_leftLayout)
	private void title_leftLayoutClick(View v)
	{
		finish();
	}

	private void login()
	{
		String name=accountEdit.getText().toString().trim();
		hideKeyboard();
		// Accepts only a trimmed 11-character account that starts with "1". "13800000000" passes,
		// while "23800000000" or a 10-character entry shows the account error; the characters are
		// not checked to be digits.
		if (TextUtils.isEmpty(name) ||name.length() != 11||!name.startsWith("1")) 
		{
			ToastUtils.showLongToast(this, getResources().getString(R.string.login_account_error));
			return;
		}
		String password=passwordEdit.getText().toString().trim();
		if(isPasswordInvalid(password))
		{
			ToastUtils.showLongToast(this, getResources().getString(R.string.login_password_hint));
			return;
		}

		showLoadDialog();
		// Only the MD5 digest is sent, in the password body field. Request code 102 marks the
		// reply as a login reply in onSuccess.
		password=MD5.md5(password);
		RequestParams params=new RequestParams(HttpUtil.LoginURL);
		params.addBodyParameter("password", password);
		params.addBodyParameter("usernumber", name);
		requestLogin(params, 102);
	}

	private boolean isPasswordInvalid(String password)
	{
		// The whole string must be 6 to 18 letters, digits or underscores. "abc_123" passes, while
		// "abc12" (5 characters) and "abc-123" fail.
		Pattern pattern=Pattern.compile("[a-z_A-Z0-9]{6,18}");
		return !pattern.matcher(password).matches();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.e("Login-------resultCode="+resultCode+",requestCode="+requestCode+",SharedPreferencesUtil.isLogin()="+SharedPreferencesUtil.isLogin());			
		// A registration or reset that returns 1002 with the session logged in closes this screen
		// with the same 1001 result that a direct login gives.
		if(resultCode==1002&&SharedPreferencesUtil.isLogin())
		{
			setResult(1001);
			finish();
		}
	}

	private void requestLogin(final RequestParams params,final int requestCode)
	{
		// Network errors, and JSON failures rerouted from onSuccess, dismiss the dialog and show
		// service_error; cancellation and completion do nothing.
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onError(Throwable ex, boolean isOnCallback) 
			{
				dismissLoadDialog();
				ToastUtils.showLongToast(context,getResources().getString(R.string.service_error));
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) 
			{			
			}

			@Override
			public void onFinished() 
			{
			}

			@Override
			public void onSuccess(String result) 
			{
				try 
				{
					LogUtil.e("tag", result);
					JSONObject jObject=new JSONObject(result);
					int status=jObject.getInt("status");
					String prompt=jObject.getString("prompt");
					// Status 1 means success, and only request code 102 is acted on. Any other
					// status shows login_name_error for 2 and login_password_error for everything
					// else.
					if(status==1)
					{
						if(requestCode==102)
						{
							JSONObject object = jObject.getJSONObject("data");
							SharedPreferencesUtil.saveKeyValue("userhead", object.getString("userhead"));
							SharedPreferencesUtil.saveKeyValue("userid", object.getString("userid"));
							SharedPreferencesUtil.saveKeyValue("username", object.getString("username"));
							String nickName=object.getString("nicename");
							// An empty nickname is stored as default_nickname, which
							// InvitationActivity treats as an incomplete profile.
							if(TextUtils.isEmpty(nickName))
								nickName=getResources().getString(R.string.default_nickname);							
							SharedPreferencesUtil.saveKeyValue("nicename",nickName);
							SharedPreferencesUtil.saveKeyValue("regis", object.getString("regis"));
							// The stored password is the MD5 digest read back from the request
							// parameters, not the typed text.
							SharedPreferencesUtil.saveKeyValue("password",params.getStringParameter("password"));
							SharedPreferencesUtil.setLogin(true);
							dismissLoadDialog();
							setResult(1001);
							ToastUtils.showLongToast(context,getResources().getString(R.string.login_success));
							// The success toast shows first; the delayed code 0 finishes the
							// activity one second later.
							handler.sendMessageDelayed(handler.obtainMessage(0), 1*1000);
						}
					}
					else//账号或密码错误
					{
						if(status==2)
							ToastUtils.showLongToast(context,getResources().getString(R.string.login_name_error));			
						else
							ToastUtils.showLongToast(context,getResources().getString(R.string.login_password_error));	
						dismissLoadDialog();
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
					// A missing field or malformed reply goes through onError, so the dialog is
					// dismissed and the service error is shown.
					onError(e, false);
				}
			}

		});
	}

	private void dismissLoadDialog()
	{
		// Handles a null or hidden dialog without error; clearing the field lets showLoadDialog
		// build a fresh one next time.
		if(loadDialog!=null&&loadDialog.isShowing())
			loadDialog.dismiss();
		loadDialog=null;
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}


	// 隐藏软键盘
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard only when the input method is active and a focused view with a window
		// token exists.
		if (imm.isActive() && getCurrentFocus() != null) {
			if (getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
}
