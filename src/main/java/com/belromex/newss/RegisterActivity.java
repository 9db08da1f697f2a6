/*
 * Runs one phone-number form in three modes chosen by the "flag" extra: registration by default,
 * and two password-submit modes. A verification code is requested with a GET that sends the phone
 * and a type. The account, code and MD5-hashed password are then sent in a POST. The network
 * callback and the handler share the flag, codeType, phone and state fields. On a successful POST
 * the profile fields are saved to shared preferences, login is set, result 1002 is returned, and
 * the activity finishes after one second before registering the user id as a JPush alias.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.belromex.newss.util.DeviceInfo;
import com.belromex.newss.util.HttpUtil;
import com.belromex.newss.util.LoadDialog;
import com.belromex.newss.util.LogUtil;
import com.belromex.newss.util.SharedPreferencesUtil;
import com.belromex.newss.util.ToastUtils;
import com.belromex.newss.view.TimeButton;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.MD5;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.act_register)
public class RegisterActivity extends BaseActivity{
	@ViewInject(R.id.edit_accountname)
	private EditText accountInput;
	@ViewInject(R.id.edit_passwordname)
	private EditText passwordInput;
	@ViewInject(R.id.edit_identifyCode)
	private EditText codeInput;
	@ViewInject(R.id.btn_register)
	private Button registerButton;
	@ViewInject(R.id.title_layout_tv)
	private TextView titleView;
	@ViewInject(R.id.btn_getIdentifyCode)
    private TimeButton codeButton;
	
	
	/**
	 * Mode marker: "0" is the default, and the intent extra may replace it with "1" or "2". Both
	 * the code type and the toast texts depend on it.
	 */
	private Context context;
	private LoadDialog loadDialog= null;
	private String flag="0";
	/**
	 * Overwritten from the "state" value of a code-request reply whose status is 2.
	 */
	private int state=1;
	/**
	 * Sent as the code "type": 1 in mode "0", 2 in any other mode.
	 */
	private int codeType=1;
	/**
	 * The number a code was last requested for. Once it is set, doRegister refuses any other
	 * account number.
	 */
	private String phone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x.view().inject(this);
		context=this;
		SharedPreferencesUtil.initSharedPreferencesUtil(context);
		// flag still holds its default "0" here, so the registration title is always set first and
		// the extras below may replace it.
		if(flag.equals("0")){
			titleView.setText(getResources().getString(R.string.register_name));
		}
		
		Intent intent=getIntent();
		if(intent.hasExtra("flag")){
			flag=intent.getStringExtra("flag");
			if(flag.equals("1")){
				titleView.setText(getResources().getString(R.string.register_forgetpassword));
				registerButton.setText(getResources().getString(R.string.register_submit));
			}else if(flag.equals("2")){
				titleView.setText(getResources().getString(R.string.register_updatepassword));
				registerButton.setText(getResources().getString(R.string.register_submit));
				// In mode "2" the saved username is filled in and the field is locked, so the
				// reset applies to the logged-in account.
				fillSavedUsername();
			}
		}
		codeButton.setTextBefore(getResources().getString(R.string.register_code));
        codeButton.setTextAfter(getResources().getString(R.string.register_code_loading));
	}

	/**
	 * 加载用户名
	 */
	private void fillSavedUsername() {
		String accountName = SharedPreferencesUtil.getValue(context, "username");
		if (!TextUtils.isEmpty(accountName)) {
			accountInput.setText(accountName);
			accountInput.setEnabled(false);
		}
	}
	
	
	private void showLoadDialog(){
		loadDialog = new LoadDialog(context,R.style.MyLoadingDialogStyle);
		loadDialog.show();
	}
	
	/**
	 * 注册
	 */
	private void doRegister(){
		hideKeyboard();
		String account = accountInput.getText().toString().trim();
		// Accepts only 11-character strings starting with "1". For example, "13800000000" passes,
		// while "2380000000" fails on both length and prefix.
		if (TextUtils.isEmpty(account) || account.length()!=11 || (!account.startsWith("1"))){
			ToastUtils.showLongToast(RegisterActivity.this, getResources().getString(R.string.register_user_error));
			return;
		}
		
		// Skipped when no code has been requested yet (phone is null). Otherwise the submitted
		// account must equal the number the code was sent to.
		if (!TextUtils.isEmpty(phone) && !phone.equals(account)){
			ToastUtils.showLongToast(RegisterActivity.this, getResources().getString(R.string.register_user_error));
			return;
		}
		
		String code=codeInput.getText().toString().trim();
		if (TextUtils.isEmpty(code)){
			ToastUtils.showLongToast(RegisterActivity.this, getResources().getString(R.string.register_code_error));
			return;
		}
		String password = passwordInput.getText().toString().trim();
		if (isInvalidPassword(password)) {
			ToastUtils.showLongToast(RegisterActivity.this, getResources().getString(R.string.login_password_hint));
			return;
		}
		// The dialog opened here is closed by dismissLoadDialog on a non-success status, on
		// success, or in onError.
		showLoadDialog();
		RequestParams registerParams = new RequestParams(HttpUtil.RegisterURL);
		// Only the MD5 hex digest is sent, and that same digest is later saved as "password".
		String pwd=MD5.md5(password);
		registerParams.addBodyParameter("code", code);
		registerParams.addBodyParameter("password", pwd);
		registerParams.addBodyParameter("usernumber", account);
		sendRequest(registerParams,102);
	}

	private boolean isInvalidPassword(String password) {
		// Requires 6 to 18 characters, all letters, digits or underscore, over the whole string.
		// "abc12" fails at 5 characters, while "abc_123" passes.
		Pattern pattern = Pattern.compile("[a-z_A-Z0-9]{6,18}");
		Matcher matcher = pattern.matcher(password);
		return !matcher.matches();
	}
	
	@Event(type = View.OnClickListener.class, value = R.id.edit_accountname)
	private void edit_accountnameClick(View v) {
		
	}
	
	@Event(type = View.OnClickListener.class, value = R.id.edit_identifyCode)
	private void edit_identifyCodeClick(View v) {
		
	}
	
	
	@Event(value=R.id.btn_getIdentifyCode)
	private void btn_getIdentifyCodeClick(View v){
		phone = accountInput.getText().toString().trim();
		// The same number check as in doRegister, applied before the countdown starts, so an
		// invalid number never starts the timer or a request.
		if(phone.length() !=11 || (!phone.startsWith("1"))){
			ToastUtils.showLongToast(RegisterActivity.this, getResources().getString(R.string.register_user_error));
			return;
		}
		codeButton.startTime();
		RequestParams codeParams = new RequestParams(HttpUtil.Register_code);
    	codeParams.addBodyParameter("phone", phone);
    	if(flag.equals("0")){
    		codeType=1;
    	}else{
    		codeType=2;
    	}
    	codeParams.addBodyParameter("type", String.valueOf(codeType));
    	sendRequest(codeParams,101);
	}
	
	@Event(value=R.id.btn_register)
	private void btn_registerClick(View v){
		LogUtil.e("btn_nextClick");
		doRegister();
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Event(value=R.id.title_leftLayout)
	private void title_leftLayoutClick(View v){
		this.finish();
	}

	
	private void sendRequest(final RequestParams requestParams, final int requestCode) {
		// Request code 102 (submit) is sent as POST and every other code (101, code request) as
		// GET. The code is also used in the callback to choose the handling.
		x.http().request(requestCode == 102 ? HttpMethod.POST : HttpMethod.GET, requestParams, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				JSONObject jsonObject;
				int status;
				try {
					LogUtil.e("tag",result);
					jsonObject = new JSONObject(result);
					status = jsonObject.getInt("status");
					// The value is discarded, but getString throws JSONException when "prompt" is
					// missing, which routes the reply to onError.
					jsonObject.getString("prompt");
					// For a code request with status 2, the pairs (state 2, codeType 1) and (state
					// 1, codeType 2) both post message 1. That message stops the countdown and
					// shows a mode-specific toast.
					if(requestCode==101 && status==2){
						state=1;
						state = jsonObject.getInt("state");
						if(state==2 && codeType==1){
							handler.sendMessage(handler.obtainMessage(1));
						}else if(state==1 && codeType==2){
							handler.sendMessage(handler.obtainMessage(1));
						}
					}
					
					
					// Only submit replies (102) act on status 1. A code request with status 1
					// needs no further handling.
					if (status == 1) {
						if (requestCode==102) {
							JSONObject resultJson = jsonObject.getJSONObject("data");
							String userHeaderUrl = resultJson.getString("userhead");
							LogUtil.e("urlhead=" + userHeaderUrl);
							if (userHeaderUrl.startsWith("http")) {
							}
							SharedPreferencesUtil.saveKeyValue("userhead", userHeaderUrl);
							SharedPreferencesUtil.saveKeyValue("userid", resultJson.getString("userid"));
							SharedPreferencesUtil.saveKeyValue("username", resultJson.getString("username"));
							SharedPreferencesUtil.saveKeyValue("regis", resultJson.getString("regis"));
							String nickName=resultJson.getString("nicename");
							SharedPreferencesUtil.saveKeyValue("nicename",
									TextUtils.isEmpty(nickName)?getResources().getString(R.string.default_nickname):nickName);
							// Reads back the body parameter added in doRegister, so the stored
							// value is the MD5 digest, not the typed password.
							SharedPreferencesUtil.saveKeyValue("password", requestParams.getStringParameter("password"));
							SharedPreferencesUtil.setLogin(true);
							dismissLoadDialog();
							// Result 1002 reaches the calling activity only on this success path.
							setResult(1002);
							showResultToast(true);
                            // Delays finishing by one second, which leaves time for the success
                            // toast to be shown first.
                            handler.sendMessageDelayed(handler.obtainMessage(0), 1000);
						}
					}else{
						//状态非正常返回
						if (requestCode==102) {
							showResultToast(false);
							dismissLoadDialog();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply is handled like a network failure: the dialog is dismissed
					// and the service-error toast is shown.
					onError(e, false);
				}

			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				dismissLoadDialog();
				ToastUtils.showLongToast(context, getResources().getString(R.string.service_error));
			}

			@Override
			public void onCancelled(CancelledException cex) {
				Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFinished() {
			}
		});
	}

	/**
	 * Message 0 finishes the activity and then queues 1001. Message 1001 reads "userid" from
	 * preferences each time and sets it as the JPush alias. Message 1 handles the code-request
	 * reply.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
                finish();
                handler.sendEmptyMessage(1001);
                break;
            case 1001:
                String alias = SharedPreferencesUtil.getValue(RegisterActivity.this, "userid");
                if(alias!=null){
                	JPushInterface.setAliasAndTags(getApplicationContext(), alias, null, aliasCallback);
                }
                break;
			case 1:
				hideKeyboard();
				codeButton.stopTimer(1000);
				if(flag.equals("0")){
					ToastUtils.showLongToast(RegisterActivity.this, getResources().getString(R.string.register_already));
				}else{
					ToastUtils.showLongToast(RegisterActivity.this, getResources().getString(R.string.login_name_error));
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Result code 6002 schedules another 1001 message after 60 seconds, but only while DeviceInfo
	 * reports a connection. Any other code ends the attempt.
	 */
	private final TagAliasCallback aliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
			case 0:

				break;    
			case 6002:
			    if(DeviceInfo.isConnected(getApplicationContext())){
			    	Message msg = handler.obtainMessage(1001, alias);  
				    handler.sendMessageDelayed(msg, 60000L);  
			    }
				break;
			default:
                break;
            }
        }
    };
	
	
	/**
	 * 隐藏软件盘
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both the focused view and its window token must exist before hiding. Without a focused
		// view, getCurrentFocus() would be null.
		if (imm.isActive() && getCurrentFocus() != null){
			if (getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * 显示注册信息
	 * 
	 * @param registerResult 注册结果
	 */
	private void showResultToast(boolean registerResult) {
		String registerSucessfulPrompt;
		String registerFailedPrompt;
		if(flag.equals("0")){
			registerSucessfulPrompt=getResources().getString(R.string.register_success);
			registerFailedPrompt=getResources().getString(R.string.register_faile);
		}else if(flag.equals("1")){
			registerSucessfulPrompt=getResources().getString(R.string.register_submit_success);
			registerFailedPrompt=getResources().getString(R.string.register_submit_faile);
		}else{
			registerSucessfulPrompt=getResources().getString(R.string.register_submit_success);
			registerFailedPrompt=getResources().getString(R.string.register_submit_faile);
		}
		
		if (registerResult) {
			ToastUtils.showLongToast(context, registerSucessfulPrompt);
		} else {
			ToastUtils.showLongToast(context, registerFailedPrompt);
		}
	}
	
	private void dismissLoadDialog(){
		if(loadDialog!= null && loadDialog.isShowing()){
			loadDialog.dismiss();
		}
		// The reference is cleared even when the dialog was not showing, so repeated calls do
		// nothing.
		loadDialog=null;
	}
  
}
