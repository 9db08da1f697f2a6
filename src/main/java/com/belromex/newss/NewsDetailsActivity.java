/*
 * Shows one news article, taken from the "url" extra, in a WebView with a progress bar, a retry
 * layout and sharing. Links the page follows are not loaded here but posted to the handler, which
 * opens them in a new details screen or, for the two home URLs, returns to MainActivity. After
 * each page load, the page's getArticleJson script is invoked, and the bridge method of the same
 * name passes the content id, title and image URL to the handler, which shows the share icon once
 * all three exist. Sharing, from the icon or from the page, opens the share panel for a logged-in
 * user or a login prompt otherwise. A successful share by a logged-in user with a known content id
 * requests a reward, and its tip is shown as a toast.
 */
package com.belromex.newss;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.belromex.newss.util.HttpUtil;
import com.belromex.newss.util.LogUtil;
import com.belromex.newss.util.SharedPreferencesUtil;
import com.belromex.newss.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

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
 * 新闻详情页
 */
@ContentView(R.layout.act_details_news)
@SuppressLint("JavascriptInterface")
public class NewsDetailsActivity extends BackActivity {

    @ViewInject(R.id.webview)
    private WebView webView;

    /**
     * 进度条
     */
    @ViewInject(R.id.ss_htmlprogessbar)
    private ProgressBar progressBar;

    @ViewInject(R.id.title_layout_tv)
    private TextView titleView;

    /**
     * 重试布局
     */
    @ViewInject(R.id.ll_retry)
    private LinearLayout retryLayout;

    /**
     * 右侧分享布局
     */
    @ViewInject(R.id.main_rightLayout)
    private LinearLayout rightLayout;

    @ViewInject(R.id.iv_right)
    private ImageView shareIcon;

    private Context context;

    /**
     * 上个页面传递过来的文章url
     */
    private String articleUrl;

    /**
     * 文章的content_id，用于请求分享奖励
     */
    private String contentId;

    private String imageUrl;

    private String shareTitle;

    /**
     * A reward is requested only for a logged-in user on an article whose content id is known; any
     * other success, and every error or cancel, just toasts the platform name.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            if (!SharedPreferencesUtil.isLogin() || contentId == null) {
                ToastUtils.showLongToast(context, platform + " 分享成功啦");
            } else {
                // The content id is appended straight to ShareURL; for example, id 55 gives
                // ShareURL followed by 55.
                RequestParams shareParams = new RequestParams(HttpUtil.ShareURL + contentId);
                sendShareReward(shareParams, 0);
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            ToastUtils.showLongToast(context, platform + " 分享失败啦");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            ToastUtils.showLongToast(context, platform + " 分享取消啦");
        }
    };

    /**
     * WebView and bridge callbacks are routed here so views change only on the main thread. Codes:
     * 0 progress, 1 open a clicked link, 2 article data, 3 show retry, 4 share request from the
     * page.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The progress value travels in arg2, because the chrome client posts it with
                    // arg1 set to 0; the bar hides at 100.
                    progressBar.setProgress(msg.arg2);
                    if (msg.arg2 == 100) {
                        LogUtil.e("msg.arg2=" + msg.arg2);
                        progressBar.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    Intent intent = new Intent();
                    String url = msg.obj.toString();
                    if (!TextUtils.isEmpty(url)) {
                        // Both home URLs return to MainActivity: CLEAR_TOP removes the screens
                        // above it and SINGLE_TOP reuses that instance; any other URL stacks a new
                        // details screen.
                        if (!HttpUtil.HomeURL.equals(url) && !HttpUtil.HomeTwoURL.equals(url)) {
                            intent.setClass(context, NewsDetailsActivity.class);
                            intent.putExtra("url", url);
                        } else {
                            intent.setClass(context, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                        startActivity(intent);
                    }
                    break;
                case 2:
                    Map<String, String> map = (Map<String, String>) msg.obj;
                    // The fields are overwritten whenever a map arrives, even with nulls, but the
                    // icon is set only when all three are non-null.
                    if (map != null) {
                        contentId = map.get("content_id");
                        shareTitle = map.get("title");
                        imageUrl = map.get("imageurl");
                    }
                    if (contentId != null && shareTitle != null && imageUrl != null) {
                        // The image URL may arrive HTML-escaped, so a.jpg?w=1&amp;h=2 becomes
                        // a.jpg?w=1&h=2.
                        imageUrl = imageUrl.replace("&amp;", "&");
                        LogUtil.e("imageurl=" + imageUrl);
                        shareIcon.setImageResource(R.drawable.bg_share);
                        rightLayout.setVisibility(View.VISIBLE);
                    }
                    LogUtil.e("Content_id=" + contentId + "\n,Imageurl=" + imageUrl + ",title=" + shareTitle);
                    break;

                case 3:
                    retryLayout.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    // Logged-in users share at once; otherwise the login dialog appears only once
                    // an image URL has arrived, since share() does nothing without one.
                    if (SharedPreferencesUtil.isLogin())
                        share();
                    else // 添加登陆弹出框对话！
                        if (imageUrl != null)
                            showLoginDialog();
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

        // Initialised before any login check made by the handler, the listener or the click
        // handlers.
        SharedPreferencesUtil.initSharedPreferencesUtil(context);

        articleUrl = getIntent().getStringExtra("url");//网页传过来的详情页面。

        titleView.setVisibility(View.INVISIBLE);
        // The share area is visible from the start, but its share image is set only when article
        // data arrives.
        rightLayout.setVisibility(View.VISIBLE);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.addJavascriptInterface(new ArticleJsInterface(NewsDetailsActivity.this), "android");
        String userAgent = webView.getSettings().getUserAgentString();
        // Appends a fixed suffix to the default user agent, which this WebView then sends with its
        // requests.
        userAgent += "; HFWSH /" + "yidianquwen";

        webView.getSettings().setUserAgentString(userAgent);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setWebChromeClient(new DetailsChromeClient());
        webView.setWebViewClient(new DetailsWebViewClient());

        webView.loadUrl(articleUrl);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
    }

    /**
     * 分享
     */
    private void share() {
        String shareContent = articleUrl;
        if (imageUrl != null) {
            UMImage image = new UMImage(this, imageUrl);
            if (SharedPreferencesUtil.isLogin()) {
                if (null != SharedPreferencesUtil.getValue(context, "userid"))
                    shareContent += ("/uid/" + SharedPreferencesUtil.getValue(context, "userid"));
            }

            LogUtil.e("shareUrl=" + shareContent);
            // Offers four platforms; each outcome comes back through shareListener.
            new ShareAction(this)
                    .setDisplayList(SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QZONE,
                            SHARE_MEDIA.QQ).withTargetUrl(shareContent).withTitle(shareTitle)
                    .withText(getResources().getString(R.string.share_text)).withMedia(image)
                    .setListenerList(shareListener, shareListener).open();
        }
    }

    @Event(value = R.id.main_rightLayout, type = View.OnClickListener.class)
    private void main_rightLayoutClick(View view) {
        if (SharedPreferencesUtil.isLogin())
            share();
        else {// 添加登陆弹出框对话！
            if (imageUrl != null)
                showLoginDialog();
        }
    }

    @Event(value = R.id.title_leftLayout, type = View.OnClickListener.class)
    private void backOnclick(View view) {
        finish();
    }

    @Event(value = R.id.ll_retry, type = View.OnClickListener.class)
    private void ll_retryOnclick(View view) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        String webUrl = webView.getUrl();
        LogUtil.e("webviewurl==" + webUrl + "/n url=" + articleUrl);
        // A page that reached an http URL is reloaded; otherwise, for example when getUrl returns
        // null, the original article URL is loaded again.
        if (webUrl != null && webUrl.startsWith("http"))
            webView.reload();
        else if (articleUrl != null)
            webView.loadUrl(articleUrl);
        retryLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share SDK needs this activity result forwarded to deliver its platform callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // A 1001 result with the user now logged in stores details_login as 1.
        if (resultCode == 1001) {
            if (SharedPreferencesUtil.isLogin()) {// 分享的要求是先去登陆；
                SharedPreferencesUtil.saveKeyValue("details_login", "1");
            }
        }
    }

    /**
     * 发送请求分享奖励
     *
     * @param params ：分享的时候的请求链接
     */
    private void sendShareReward(RequestParams params, final int resultCode) {
        x.http().get(params, new CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    LogUtil.e("tag", result);
                    // A reply without a tips string throws JSONException, which is passed to
                    // onError, so the user sees the generic service-error toast.
                    JSONObject object = new JSONObject(result);
                    String tip = object.getString("tips");
                    ToastUtils.showLongToast(context, tip);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError(e, false);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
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

    /**
     * 弹出登陆选项框；
     */
    private void showLoginDialog() {
        // The positive button shares without logging in; the negative button opens LoginActivity
        // with request code 0.
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.share_dialog_title))
                .setMessage(getResources().getString(R.string.share_dialog_Message))
                .setPositiveButton(getResources().getString(R.string.share_dialog_cancel),
                        new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                share();
                            }
                        }).setNegativeButton(getResources().getString(R.string.share_dialog_sure), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivityForResult(new Intent(context, LoginActivity.class), 0);
                LogUtil.e("alertdialog", " 请保存数据！");
            }
        }).show();
    }

    /**
     * Exposed to page scripts as "android"; its methods are called off the main thread, so each
     * one only posts to the handler.
     */
    class ArticleJsInterface {
        private Context context;

        public ArticleJsInterface(Context context) {
            this.context = context;
        }

        /**
         * 网页回传文章的id、标题和图片地址
         */
        @JavascriptInterface
        public void getArticleJson(String content_id_next, String title_next, String imageurl_next) {
            // These keys must match the ones read in handler case 2.
            Map<String, String> map = new HashMap<String, String>();
            map.put("content_id", content_id_next);
            map.put("imageurl", imageurl_next);
            map.put("title", title_next);
            handler.sendMessage(handler.obtainMessage(2, map));
        }

        /**
         * 分享文章
         */
        @JavascriptInterface
        public void shareArticle() {
            handler.sendMessage(handler.obtainMessage(4));
        }
    }

    private class DetailsChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            LogUtil.e("newProgress=" + newProgress);
            // Progress runs from 0 to 100 and is passed in arg2 for handler case 0.
            handler.sendMessage(handler.obtainMessage(0, 0, newProgress));
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
    }

    @SuppressLint("NewApi")
    private class DetailsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.e("url2=" + url);
            // Every link goes to message 1 and true is returned, so this WebView stays on the
            // article.
            handler.sendMessage(handler.obtainMessage(1, url));
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtil.e("webview加载完成");
            // Runs the page's own getArticleJson function; the article data comes back through the
            // bridge method of the same name.
            webView.loadUrl("javascript:getArticleJson()");// 调用网页中的js方法获得相关属性

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The body is blanked so the browser's error content is hidden behind the retry layout
            // that message 3 shows.
            view.loadUrl("javascript:document.body.innerHTML=\" \"");
            LogUtil.e("webview加载失败   viewurl=" + view.getUrl());
            handler.sendMessage(handler.obtainMessage(3));
        }
    }

    @Override
    protected void onResume() {
        // The WebView is resumed, and in onPause paused, alongside the activity.
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
