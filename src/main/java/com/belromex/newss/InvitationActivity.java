/*
 * Shows the invitation web page in a WebView and lets the page start a social share of a per-user
 * invitation link. onCreate sets up the WebView with JavaScript, the "android" bridge and the page
 * and chrome clients. It then queues two Handler messages: an immediate one that sets the title
 * and one 500 ms later that checks the stored profile. Each onStart copies the xUtils cookie store
 * into the WebView cookie manager and reloads the page, so returning from another screen shows the
 * page with the current cookies. The JavaScript bridge and the page client reach the views only by
 * posting message codes to the one Handler.
 */
package com.belromex.newss;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import java.net.HttpCookie;
import java.util.List;

import org.xutils.http.cookie.DbCookieStore;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.act_mall)
@SuppressLint("JavascriptInterface")
public class InvitationActivity extends BaseActivity {
	
	@ViewInject(R.id.webview)
	private WebView webView;
	@ViewInject(R.id.title_layout_tv)
	private TextView titleTv;


	private Context context;
	
	 /**
	  * Reports each share outcome as a long toast that names the platform; share() passes this
	  * same listener twice to setListenerList.
	  */
	 private UMShareListener shareListener = new UMShareListener() {
	        @Override
	        public void onResult(SHARE_MEDIA platform) {
	        	ToastUtils.showLongToast(context, platform + " 分享成功啦");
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
	 * Created with the activity, so its messages are handled on the main thread. Codes 0 and 1
	 * come from onCreate, 3 from the JavaScript bridge and 4 from the page client; any other code
	 * is ignored.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 0:
				titleTv.setText(
						InvitationActivity.this.getResources().getString(R.string.menu_invitation));	
				break;
			case 1:
				String nicename = SharedPreferencesUtil.getValue(context, "nicename");
				String userhead = SharedPreferencesUtil.getValue(context, "userhead");
				String defaultNickname=InvitationActivity.this.getResources().getString(R.string.default_nickname);	
				// Prompts the user to complete the profile when the nickname or avatar is empty,
				// or is still the default. A default nickname is what LoginActivity stores when
				// the server sends an empty name; a default avatar matches
				// HttpUtil.DefaultHeadURL.
				if(TextUtils.isEmpty(nicename)||TextUtils.isEmpty(userhead)
				||defaultNickname.equals(nicename)
				||HttpUtil.DefaultHeadURL.equals(userhead))
					showPromptDialog();		
				break;
			case 3:
				share();
				break;
			case 4:
				// A page with no title sends a null object, which keeps the current title instead
				// of clearing it.
				String pageTitle=msg.obj!=null?msg.obj.toString():null;
				if(pageTitle!=null)
					titleTv.setText(pageTitle);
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
		context=InvitationActivity.this;
		webView.getSettings().setJavaScriptEnabled(true);
		// Exposes JsBridge to page scripts under the name "android", so a page script can call
		// android.request() to open the share panel.
		webView.addJavascriptInterface(new JsBridge(this), "android");
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.setWebChromeClient(new ChromeClient());
		webView.setWebViewClient(new PageClient());
		handler.sendMessage(handler.obtainMessage(0));
		handler.sendMessageDelayed(handler.obtainMessage(1),500);
	}
	
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Cookies are copied before loadUrl so the page request already carries them. Because this
		// runs in onStart, it repeats each time the activity comes back into view, for example
		// after PersonalActivity closes.
		syncCookie(this, HttpUtil.InvitationURL);
		webView.loadUrl(HttpUtil.InvitationURL);
	}
	//同步webview和Xutils的Cookie
	private void syncCookie(Context ctx, String url) 
	{
		// Clears the WebView cookies, then sets each xUtils cookie for url in the form
		// name=value;domain=D;path=P;. For example, token=t1 with domain d and path / becomes
		// token=t1;domain=d;path=/;. Any exception is only logged, and the page then loads with
		// whatever cookies were set before the failure.
		List<HttpCookie>cookies=DbCookieStore.INSTANCE.getCookies();
		try
		{
			LogUtil.e("Nat: webView.syncCookie.url=" + url);
			// The manager must be created here so that CookieSyncManager.getInstance().sync() at
			// the end can flush the new cookies.
			CookieSyncManager.createInstance(ctx);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			// Removing first leaves the WebView with only the cookies copied below, not ones kept
			// from an earlier session.
			cookieManager.removeAllCookie();
			String oldCookie = cookieManager.getCookie(url);
			if (oldCookie != null) 
				LogUtil.e("Nat: webView.syncCookieOutter.oldCookie present");
			for(int i=0;i<cookies.size();i++)
			{
				StringBuilder sBuilder=new StringBuilder();
				HttpCookie cookie=cookies.get(i);
				sBuilder.append(cookie.getName()).append("=")
						 .append(cookie.getValue())
						 .append(String.format(";domain=%s", cookie.getDomain()))
						 .append(String.format(";path=%s", cookie.getPath()))
						 .append(";");				
				cookieManager.setCookie(url,sBuilder.toString());
			}
			CookieSyncManager.getInstance().sync();						
		}catch (Exception e) 
		{
			LogUtil.e("Nat: webView.syncCookie failed=" + e.toString());
		}
	}
	
	/**
	 * The title bar back button walks back through the WebView history first and closes the
	 * activity only when there is no page to go back to; onBackPressed does the same for the
	 * system back key.
	 */
	@Event(type = View.OnClickListener.class, value = R.id.title_leftLayout)
	private void backOnclick(View view) {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	//自定义的打开UI界面
	private void share()
	{
 
		// The share panel opens only when the user is logged in and a userid is stored; otherwise
		// the call does nothing. The link is InvitationShareURL with the userid appended, so
		// userid 42 gives InvitationShareURL + "42".
		UMImage image = new UMImage(this, R.drawable.ic_wmwy);
		String shareUrl=null;
		if(SharedPreferencesUtil.isLogin())
		{
			String userId=SharedPreferencesUtil.getValue(context, "userid");
			if(userId!=null)shareUrl=HttpUtil.InvitationShareURL+userId;
		}
		if(shareUrl!=null)
		{
			LogUtil.e("shareUrl="+shareUrl);
			new ShareAction(this)
			.setDisplayList( SHARE_MEDIA.WEIXIN_CIRCLE,
                             SHARE_MEDIA.WEIXIN,
                             SHARE_MEDIA.QZONE,
                             SHARE_MEDIA.QQ)
            .withTargetUrl(shareUrl)
            .withTitle(getResources().getString(R.string.invitation_title))
            .withText(getResources().getString(R.string.invitation_text))
            .withMedia(image)
            .setListenerList(shareListener, shareListener)
            .open();
		}
	}
	
	/**
	 * The positive button, labeled invitation_btn_cancle, only closes the dialog. The negative
	 * button, labeled invitation_btn_sure, opens PersonalActivity with request code 0, and its
	 * result comes back through onActivityResult.
	 */
	private void showPromptDialog()
	{
		new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.invitation_prompt))
				 .setPositiveButton(getResources().getString(R.string.invitation_btn_cancle), new DialogInterface.OnClickListener() 
				 {
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
					}
				})
				.setNegativeButton(getResources().getString(R.string.invitation_btn_sure), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent=new Intent(InvitationActivity.this,PersonalActivity.class);
						startActivityForResult(intent,0);
					}
				})
				.show();
	}
	
	class JsBridge {

		@SuppressWarnings("unused")
		private Context context;

		public JsBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface// sdk17版本以上加上注解
		public void request()
		{
			handler.sendMessage(handler.obtainMessage(3));
		}
		
	}

	@Override
	public void onBackPressed() {
		LogUtil.e("webview.canGoBack()="+webView.canGoBack());
		if (webView.canGoBack()) 
			webView.goBack();
		else
			finish();
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result lets the share SDK complete platform callbacks that return through
		// this activity. A 1001 result from PersonalActivity while logged in is passed on to this
		// activity's own caller.
		UMShareAPI.get( this ).onActivityResult( requestCode, resultCode, data);
		if(resultCode==1001&&SharedPreferencesUtil.isLogin())
		{
			setResult(1001);
		}
	}
	
	
	private class ChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			LogUtil.e("newProgress=" + newProgress);
		}

		// alert对话框
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}
	};

	@SuppressLint("NewApi")
	private class PageClient extends WebViewClient {

		// 网页内打开的url
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtil.e("url2=" + url);
			// Loading the link here and returning true keeps every navigation inside this WebView,
			// so both back handlers can walk its history.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Passes the finished page's title as the message object; code 4 shows it in the title
			// bar.
			handler.sendMessage(handler.obtainMessage(4,view.getTitle()));

		}

		// http请求出错处理
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}


	@Override
	protected void onDestroy() {
		if(webView!=null)webView.destroy();
		super.onDestroy();
	}


}
