/*
 * Settings screen that shows the cache size and app version, clears the cache, and serves as
 * either a login or a logout entry depending on the stored login state. onCreate and the
 * clear-cache click run the Handler's cases 0, 1 and 2 by calling handleMessage directly, so they
 * run at once on the calling thread; only the push alias/tag update goes through the message
 * queue. Logout is a GET request through xUtils. Its callback clears the stored preferences,
 * returns result 1001 to the caller, refreshes the button and queues the push update. The button
 * label and the password row are recomputed in onResume, so coming back from the login screen
 * updates them.
 */
package com.belromex.newss;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.belromex.newss.util.DeviceInfo;
import com.belromex.newss.util.FileSizeUtil;
import com.belromex.newss.util.HttpUtil;
import com.belromex.newss.util.LoadDialog;
import com.belromex.newss.util.LogUtil;
import com.belromex.newss.util.SharedPreferencesUtil;
import com.belromex.newss.util.ToastUtils;
import com.belromex.newss.util.UsedUtil;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 设置页面
 */
@ContentView(R.layout.act_setting)
public class SettingActivity extends BaseActivity {
    private Context context;
    @ViewInject(R.id.ll_updatepw)
    private RelativeLayout updatePwLayout;// 修改密码 layout
    @ViewInject(R.id.title_layout_tv)
    private TextView titleText;
    @ViewInject(R.id.btn_exit_login)
    private Button exitLoginButton;
    @ViewInject(R.id.tv_clear_num)
    private TextView clearNumText;
    @ViewInject(R.id.tv_verison_num)
    private TextView versionNumText;
    /**
     * Last size text measured for the cache folder; the clear action reads it before measuring
     * again, so its toast reports the size that was removed.
     */
    private String cacheSize;
    /**
     * Built fresh on each logout attempt and set back to null by dismissLoadDialog.
     */
    private LoadDialog loadDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        context = this;
        titleText.setText(getResources().getString(R.string.menu_setting));
        // handleMessage is called directly rather than through sendMessage, so the size and
        // version text are filled in before onCreate returns.
        handler.handleMessage(handler.obtainMessage(0));
        handler.handleMessage(handler.obtainMessage(2));
    }

    private void showLoadDialog() {
        loadDialog = new LoadDialog(context, R.style.MyLoadingDialogStyle);
        loadDialog.show();
    }

    /**
     * 退出当前账号
     */
    @Event(value = R.id.btn_exit_login, type = View.OnClickListener.class)
    private void btn_exit_loginClick(View v) {
        // When logged in, posts a logout request with the stored user id and shows a loading
        // dialog until the callback dismisses it. Otherwise it opens the login screen with request
        // code 0, whose result is handled in onActivityResult.
        if (SharedPreferencesUtil.isLogin()) {
            // 退出登录
            showLoadDialog();
            RequestParams params = new RequestParams(HttpUtil.LoginOutURL);
            params.addBodyParameter("userid", SharedPreferencesUtil.getValue(context, "userid"));
            sendLogoutRequest(params, 101);
        } else {
            // 跳转到登录
            Intent intentLogin = new Intent(this, LoginActivity.class);
            startActivityForResult(intentLogin, 0);
        }

    }

    /**
     * 修改密码
     */
    @Event(value = R.id.ll_updatepw, type = View.OnClickListener.class)
    private void ll_updatepwClick(View v) {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("flag", "2");
        startActivity(intent);
    }

    @Event(value = R.id.title_leftLayout, type = View.OnClickListener.class)
    private void title_leftLayoutClick(View v) {
        finish();
    }

    @Event(value = R.id.ll_clear, type = View.OnClickListener.class)
    private void ll_clearLayoutClick(View v) {
        // Runs the clear case at once on the click's thread, so the folder is deleted before the
        // click handler returns.
        handler.handleMessage(handler.obtainMessage(1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshLoginState();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void refreshLoginState() {
        // Skips view updates when the activity is finishing, for example when the logout callback
        // arrives after the screen was closed.
        if (isFinishing()) {
            LogUtil.e("isFinishing=========" + isFinishing());
        } else {
            if (SharedPreferencesUtil.isLogin()) {
                // 有上次登录信息
                exitLoginButton.setText(getResources().getString(R.string.exit_login));
                updatePwLayout.setVisibility(View.VISIBLE);
            } else {
                exitLoginButton.setText(getResources().getString(R.string.login_name));
                updatePwLayout.setVisibility(View.GONE);
            }
        }
    }

    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    break;

                case 6002:
                    // 超时，有网络时 60 秒后重试
                    if (DeviceInfo.isConnected(getApplicationContext())) {
                        // The retry goes back through the same Handler after 1000 * 60 = 60000 ms
                        // and repeats the setAliasAndTags call, which reports to this callback
                        // again. Retries therefore continue for as long as timeouts persist and
                        // the device is online.
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    }
                    break;
            }
        }

    };
    /**
     * Distinct from the screen-update cases 0 to 2 handled by the same Handler.
     */
    private static final int MSG_SET_ALIAS = 1001;

    private void clearCache() {
        try {
            // An IOException from the delete is only printed; the caller still shows the cleared
            // toast and measures the size again.
            UsedUtil.deleteFolderFile(UsedUtil.createCacheFolder(), false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:// 显示缓存文件大小
                    // A null size leaves the previous text in the view unchanged.
                    cacheSize = FileSizeUtil.getAutoFileOrFilesSize(UsedUtil.createCacheFolder());
                    LogUtil.e("folderSize==" + cacheSize);
                    if (cacheSize != null) {
                        clearNumText.setText(cacheSize);
                    }
                    break;
                case 1:
                    clearCache();
                    // The toast formats the size measured before deletion into the clear string.
                    // The size is then measured again, so the row shows what remains.
                    ToastUtils.showLongToast(context, String.format(getResources().getString(R.string.clear), cacheSize));
                    cacheSize = FileSizeUtil.getAutoFileOrFilesSize(UsedUtil.createCacheFolder());
                    if (cacheSize != null) {
                        clearNumText.setText(cacheSize);
                    }
                    break;
                case 2:
                    versionNumText.setText(getVersion());
                    break;
                case MSG_SET_ALIAS:
                    JPushInterface.setAliasAndTags(getApplicationContext(), "", null, mAliasCallback);

                    break;
            }
        }
    };

    // 获取版本号
    public String getVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Prefixes the manifest version name, so "1.2.0" becomes "v1.2.0". Any lookup failure
            // falls back to a localized placeholder string.
            return "v" + packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return getString(R.string.can_not_find_version_name);
        }
    }

    /**
     * code selects the action to take on success; only 101 (logout) has one. The reply must be
     * JSON with an integer status and a string prompt, and status 1 means success.
     */
    private void sendLogoutRequest(RequestParams params, final int code) {
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    LogUtil.e("tag", result);
                    JSONObject objectResult = new JSONObject(result);
                    // A missing status or prompt key throws JSONException. The catch passes it to
                    // onError, which dismisses the dialog and shows the service-error toast.
                    int status = objectResult.getInt("status");
                    String prompt = objectResult.getString("prompt");

                    if (status == 1) {
                        if (code == 101) {
                            // 退出登录
                            SharedPreferencesUtil.clear();
                            dismissLoadDialog();
                            ToastUtils.showLongToast(context, getResources().getString(R.string.loginout_success));
                            setResult(1001);
                            refreshLoginState();
                            // 清除极光推送绑定的 tag 和 alias
                            handler.sendMessage(handler.obtainMessage(MSG_SET_ALIAS));
                        }

                    } else {
                        // 失败提示
                        dismissLoadDialog();
                        ToastUtils.showLongToast(context, getResources().getString(R.string.loginout_faile));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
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

            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void dismissLoadDialog() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.dismiss();
        }
        // Nulling the field makes the next showLoadDialog build a new dialog instead of reusing a
        // dismissed one.
        loadDialog = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e("setting--resultCode===" + resultCode);

        // Result 1001 from the login screen is passed on only if the stored state confirms a
        // login; onResume then refreshes the button.
        if (resultCode == 1001 && SharedPreferencesUtil.isLogin()) {
            setResult(1001);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
