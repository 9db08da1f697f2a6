/*
 * Lets the user change their nickname: on creation the stored "nicename" preference is loaded into
 * the edit box through the handler, and the right title-bar click validates the trimmed text and
 * posts it to the server only when it differs from the loaded value, showing the loading dialog
 * meanwhile. The server callback dismisses the dialog, saves the returned name (or a localized
 * default when blank) back to preferences, and finishes with result code 1001 so the caller can
 * refresh. A failure status or an unparseable reply leaves the page open with a toast.
 */
package com.belromex.newss;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belromex.newss.util.HttpUtil;
import com.belromex.newss.util.LoadDialog;
import com.belromex.newss.util.LogUtil;
import com.belromex.newss.util.SharedPreferencesUtil;
import com.belromex.newss.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 修改昵称的页面
 */
@ContentView(R.layout.act_updatenick)
public class NickUpdateActivity extends BaseActivity {
	
	@ViewInject(R.id.title_layout_tv)
	private TextView titleView;
	
	@ViewInject(R.id.edit_nickname)
	private EditText nicknameEdit;
	
	@ViewInject(R.id.tv_phone)
	private TextView phoneView;
	
	private Context context;
	/**
	 * Loaded from preferences in onCreate and never null afterwards (empty string when unset);
	 * compared with the edited text to skip a request when nothing changed.
	 */
	private String originalNickname ;//昵称
	private String newNickname ;//昵称
	private LoadDialog loadDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x.view().inject(this);
		context = this;
		titleView.setText(getResources().getString(R.string.nick));
		// Calls handleMessage directly instead of posting it, so the edit box and originalNickname
		// are set synchronously before any click can read them.
		handler.handleMessage(handler.obtainMessage(0));
	}
	/**
	 * 返回的点击事件
	 */
	@Event(value = R.id.title_leftLayout, type = View.OnClickListener.class)
	private void title_leftLayoutClick(View view){
		finish();
	}
	/**
	 * 清空昵称输入框的事件
	 */
	@Event(value = R.id.iv_nickclear, type = View.OnClickListener.class)
	private void iv_nickclearClick(View view){
		nicknameEdit.setText("");
	}
	
	@Event(value = R.id.main_rightLayout, type = View.OnClickListener.class)
	private void main_rightLayoutClick(View view){
		// Trimmed, so input of only spaces counts as empty and is rejected below; e.g. "  Bob " is
		// sent as "Bob".
		newNickname = nicknameEdit.getText().toString().trim();
		LogUtil.e("newNiceName"+"==="+newNickname);
		if (TextUtils.isEmpty(newNickname)) {
			ToastUtils.showShortToast(context, getResources().getString(R.string.update_no_null));
		}else{
			// An unchanged name finishes without a request and without result 1001, so the caller
			// does not refresh.
			if(originalNickname.equals(newNickname)){
				ToastUtils.showShortToast(context, getResources().getString(R.string.update_success));
				finish();
			}else{
				showLoadDialog();
				RequestParams params = new RequestParams(HttpUtil.UpdateNiceName);
				params.addBodyParameter("nicename", newNickname);
				// Type 101 is the only value the callback acts on after a success status.
				postNicknameRequest(params, 101);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 修改的发送请求的代码
	 * @param params
	 * @param type
	 */
	private void postNicknameRequest(RequestParams params,final int type){
		x.http().post(params, new CommonCallback<String>() {
			
			@Override
			public void onSuccess(String result) {
				JSONObject resultJson = null;
				int status = 0 ;
				String prompt = null;
				try {
					LogUtil.e("tag",result);
					resultJson = new JSONObject(result);
					status = resultJson.getInt("status");
					prompt = resultJson.getString("prompt");
					// Reached only after status and prompt parse; if either key is missing the
					// JSONException path dismisses instead, and if the later data read fails the
					// second dismiss does nothing because the field was nulled.
					dismissLoadDialog();
					if(status == 1){
						if(type == 101){
							JSONObject dataJson = resultJson.getJSONObject("data");
							String returnNickName = dataJson.getString("nicename");
							// A blank name from the server is replaced by the localized default,
							// so this path does not store an empty nickname.
							if(!TextUtils.isEmpty(returnNickName)){
								SharedPreferencesUtil.saveKeyValue("nicename", returnNickName);
							}else{
								SharedPreferencesUtil.saveKeyValue("nicename", getResources().getString(R.string.default_nickname));
							}
							ToastUtils.showLongToast(context, getResources().getString(R.string.update_success));
							NickUpdateActivity.this.setResult(1001);//会返回给页面进行刷新页面数据
							NickUpdateActivity.this.finish();
						}
					}else{
						ToastUtils.showLongToast(context, getResources().getString(R.string.update_faile));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Parse failures go through the same handler as network errors, so the user
					// sees the service-error toast and the dialog is closed.
					onError(e, false);
				}
			}
			
			@Override
			public void onFinished() {
				
			}
			
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				dismissLoadDialog();
				ToastUtils.showLongToast(context, getResources().getString(R.string.service_error));
			}
			
			@Override
			public void onCancelled(CancelledException cex) {
				
			}
		});
	}

	private Handler handler = new Handler(){
		 public void handleMessage(Message msg) {
			 switch (msg.what) {
				case 0:
					// The lookup can yield null for a user with no stored nickname; it is
					// normalised to empty so the equals check in the click handler cannot throw.
					originalNickname = SharedPreferencesUtil.getValue(context, "nicename");
					if(originalNickname == null){
						originalNickname = "";
					}
					nicknameEdit.setText(originalNickname);
					break;
				default:
					break;
				}
		 };
	};
	
	/**
	 *  显示请求加载对话框
	 */
	private void showLoadDialog(){
		loadDialog = new LoadDialog(this,R.style.MyLoadingDialogStyle);
		loadDialog.show();
	}
	/**
	 * 销毁加载对话框
	 */
	private void dismissLoadDialog(){
		// Guarded and nulled so that calls after the first, e.g. from both the success path and
		// onError, do nothing.
		if(loadDialog != null && loadDialog.isShowing()){
			loadDialog.dismiss();
			loadDialog = null ;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
