/*
 * Shows the points mall in a WebView and requires a login to use it. onCreate sets up the WebView
 * and posts message 0, which sets the help icon and the title and opens the login screen when no
 * one is logged in. Each time the activity becomes visible, onStart copies the app's stored HTTP
 * cookies into the WebView and loads the mall home page. WebView callbacks and JavaScript calls
 * reach the views only through the main-thread handler. Login and shake results either reload the
 * page or close the activity, and back presses move through the mall by URL rules.
 */
package com.belromex.newss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belromex.newss.util.HttpUtil;
import com.belromex.newss.util.LogUtil;
import com.belromex.newss.util.SharedPreferencesUtil;

import java.net.HttpCookie;
import java.util.List;

import org.xutils.http.cookie.DbCookieStore;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.act_mall)
@SuppressLint("JavascriptInterface")
public class MallActivity extends BaseActivity {

    @ViewInject(R.id.webview)
    private WebView webView;

    @ViewInject(R.id.title_layout_tv)
    private TextView titleView;
    @ViewInject(R.id.iv_right)
    private ImageView rightIcon;

    private Context context;

    private String toastText;

    /**
     * 定义一次登录回调的识别码
     */
    private final int logincode = 1001;

    /**
     * Created on the main thread, so every message is handled there; the JavaScript bridge and
     * WebView callbacks post here instead of touching views. Codes: 0 initial setup, 1 open a URL
     * in a new mall screen, 2 toast text, 3 open the shake screen, 4 set the page title.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    rightIcon.setImageResource(R.drawable.ic_help);
                    titleView.setText(getResources().getString(R.string.menu_score));
                    // 进出商城界面需要登陆验证
                    if (!SharedPreferencesUtil.isLogin())
                        startActivityForResult(new Intent(context, LoginActivity.class), logincode);
                    break;
                case 1:
                    Intent intent = new Intent(context, MallActivity.class);
                    intent.putExtra("url", msg.obj.toString());
                    startActivity(intent);
                    break;
                case 2:
                    toastText = msg.obj.toString();
                    Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    // Request code 1004 marks the shake screen; onActivityResult reacts to a
                    // result code of 1004.
                    startActivityForResult(new Intent(context, ShakeActivity.class), 1004);
                    break;

                case 4:
                    // The title comes from onPageFinished and may be null if the page has none, so
                    // it is only applied when present.
                    String jsTitle = (String) msg.obj;
                    if (jsTitle != null)
                        titleView.setText(jsTitle);
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        x.view().inject(this);

        context = this;

        // JavaScript must be enabled for page scripts to reach the "android" bridge registered on
        // the next line.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new ShakeInterface(MallActivity.this), "android");
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setWebChromeClient(new MallChromeClient());
        webView.setWebViewClient(new MallWebViewClient());
        // Handled on a later looper pass, after onCreate has returned.
        handler.sendMessage(handler.obtainMessage(0));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Cookies are synced before the load so the first mall request already carries them;
        // because this runs on every onStart, coming back from another screen reloads the home
        // page.
        syncCookies(this, HttpUtil.MallURL);
        webView.loadUrl(HttpUtil.MallURL);
    }

    /**
     * Sync cookies. </br>
     * 同步WebKit 和 自己 的 Cookies
     *
     * @param context
     * @param url
     */
    private void syncCookies(Context context, String url) {
        // All WebView cookies are cleared first, then each cookie from the xUtils store is written
        // under the given url as name=value;domain=...;path=...; for example, a cookie sid with
        // value 42, domain host and path / becomes sid=42;domain=host;path=/;.
        List<HttpCookie> cookies = DbCookieStore.INSTANCE.getCookies();
        try {
            LogUtil.e("Nat: webView.syncCookie.url=" + url);
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeAllCookie();
            for (int i = 0; i < cookies.size(); i++) {
                StringBuffer sb = new StringBuffer();
                HttpCookie cookie = cookies.get(i);
                String cookieString = sb.append(cookie.getName()).append("=").append(cookie.getValue())
                        .append(String.format(";domain=%s", cookie.getDomain()))
                        .append(String.format(";path=%s", cookie.getPath())).append(";").toString();
                cookieManager.setCookie(url, cookieString);
            }
            // Pushes the written cookies through the legacy sync manager; any exception above is
            // only logged, and the page still loads, without the copied cookies.
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            LogUtil.e("Nat: webView.syncCookie failed=" + e.toString());
        }
    }

    @Event(value = R.id.title_leftLayout, type = View.OnClickListener.class)
    private void backOnclick(View view) {
        handleBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.e("onresume");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 1004 reloads the current page if the user is logged in and otherwise
        // closes the mall.
        if (resultCode == 1004) {
            if (SharedPreferencesUtil.isLogin()) {
                webView.reload();
            } else {
                finish();
            }
        } else if (requestCode == logincode) {
            if (resultCode == logincode) {
                if (SharedPreferencesUtil.isLogin())
                    onStart();
                else
                    finish();
            } else {
                if (SharedPreferencesUtil.isLogin())
                    onStart();
                else
                    finish();
            }
        }
    }

    /**
     * Parses the string form of the SDK level and returns 0 when it is not a number.
     */
    public static int getAndroidSDKVersion() {
        int version = 0;
        try {
            version = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }
        return version;
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Back handling shared by the title-bar button and the hardware back key.
     */
    private void handleBack() {
        LogUtil.e("webview.canGoBack()=" + webView.canGoBack() + ",webview。geturl=" + webView.getUrl());

        String url = webView.getUrl();
        if (!TextUtils.isEmpty(url)) {
            // Exact URL matches are checked before WebView history, so back from the
            // exchange-success page reloads home instead of stepping through history, and back
            // from home exits even when history exists.
            if (HttpUtil.Mall_ProductSuccessURL.equals(url)) {
                // 如果是商城兑换成功的URL 则返回商城首页
                webView.loadUrl(HttpUtil.MallURL);
                return;
            } else if (HttpUtil.MallURL.equals(url)) {
                // 如果是商城首页 则直接返回上一个Activity
                finish();
                return;
            }
        }

        // For any other page, step back in history, or close when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * Exposed to page scripts as "android"; bridge methods are called off the main thread, so
     * shakeshake only posts message 3.
     */
    class ShakeInterface {
        private Context context;

        public ShakeInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void shakeshake() {
            handler.sendMessage(handler.obtainMessage(3));
        }
    }

    /**
     * 用于监听WebView加载进度
     */
    private class MallChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            LogUtil.e("newProgress=" + newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
    }

    @SuppressLint("NewApi")
    private class MallWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            LogUtil.e("url2=" + url);
            // Every link is loaded in this same WebView; returning true tells the WebView the
            // navigation was already handled.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The loaded page's title goes to message 4 so the title bar follows each page.
            handler.sendMessage(handler.obtainMessage(4, view.getTitle()));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }
}
