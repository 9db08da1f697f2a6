/*
 * Shows a URL passed in the intent inside a WebView that has JavaScript enabled, with the intent's
 * "title" shown in the title bar. Before loading, the WebView cookie jar is cleared and refilled
 * from xUtils' DbCookieStore, so the page receives the cookies gathered by the app's HTTP calls.
 * When each page finishes loading, its own title replaces the intent title. Back navigation walks
 * the WebView history and closes the screen only when the history is empty.
 */
package com.belromex.newss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.belromex.newss.util.LogUtil;

import java.net.HttpCookie;
import java.util.List;

import org.xutils.http.cookie.DbCookieStore;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.act_mall)
@SuppressLint("JavascriptInterface")
public class SetItemActivity extends BaseActivity{
	@ViewInject(R.id.webview)
	private WebView webView;
	@ViewInject(R.id.title_layout_tv)
	private TextView titleView;
	
	private Context context;
	private String message;
	private String url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x.view().inject(this);
		context=this;
		webView.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// The bridge is exposed to page scripts as "android", but only on API level 17 and
			// above.
			webView.addJavascriptInterface(new JsInterface(this), "android");
		}
		webView.getSettings().setDefaultTextEncodingName("UTF-8");	
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.setWebViewClient(new MyWebViewClient());
		
		Intent intent=getIntent();
		url=intent.getStringExtra("url");
		String title = intent.getStringExtra("title");
		syncCookies(this, url);
		webView.loadUrl(url);
		
		// Posted rather than set directly. The handler skips a null title, so a missing extra
		// leaves the layout's default text.
		handler.sendMessage(handler.obtainMessage(0, title));
	}
	
	class JsInterface {
		private Context context;

		public JsInterface(Context context) {
			this.context = context;
		}
	}
	
	/**
	 * Case 0 sets a non-null title from msg.obj. Case 2 toasts msg.obj, so it needs a non-null
	 * object. Case 3 opens ShakeActivity with request code 1004.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				String title=msg.obj != null ? msg.obj.toString() : null;
				if(title!=null){
					titleView.setText(title);
				}
				break;
			case 2:
				message = msg.obj.toString();
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				startActivityForResult(new Intent(context,ShakeActivity.class), 1004);
				break;
			}
		}
	};
	private class MyWebChromeClient extends WebChromeClient {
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
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation link is loaded in this same WebView, and returning true stops the
			// system from handling the URL.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The page title overwrites the intent title after each load. A null page title leaves
			// the current text.
			handler.sendMessage(handler.obtainMessage(0,view.getTitle()));
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
	}
	
	
	/**
	 * Clears all WebView cookies, then copies each stored cookie under url as
	 * "name=value;domain=D;path=P;". For example, a cookie sid=abc with domain .host and path /
	 * becomes "sid=abc;domain=.host;path=/;". Any exception is only logged, and the page still
	 * loads.
	 */
	private void syncCookies(Context context, String url) {
		String cookieStr = null;
		List<HttpCookie> cookies = DbCookieStore.INSTANCE.getCookies();
		try {
			LogUtil.e("Nat: webView.syncCookie.url=" + url);
			CookieSyncManager.createInstance(context);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.removeAllCookie();
			// Read after removeAllCookie, so it shows only what survived the clear.
			cookieStr = cookieManager.getCookie(url);
			if (cookieStr != null) {
				LogUtil.e("Nat: webView.syncCookieOutter.oldCookie="+ cookieStr);
			}
			LogUtil.e("cookies.size()=" + cookies.size());
			for(int i =0;i < cookies.size();i++){
				StringBuilder sbCookie = new StringBuilder();
				HttpCookie cookie =cookies.get(i);
				sbCookie.append(cookie.getName()).append("=").append(cookie.getValue())
						.append(String.format(";domain=%s", cookie.getDomain()))
						.append(String.format(";path=%s", cookie.getPath()))
						.append(";");
				cookieManager.setCookie(url, sbCookie.toString());
			}
			// Flushes the copied cookies before onCreate calls loadUrl.
			CookieSyncManager.getInstance().sync();

			String newCookie = cookieManager.getCookie(url);
			if (newCookie != null) {
				LogUtil.e("Nat: webView.syncCookie.newCookie=" + newCookie);
			}
		} catch (Exception e) {
			LogUtil.e("Nat: webView.syncCookie failed=" + e.toString());
		}
	}
	
	
	@Event(value=R.id.title_leftLayout)
	private void backOnclick(View v){
		if( webView.canGoBack()){
            webView.goBack(); 
        }else{
        	this.finish();
        }
	}
	
	/**
	 * Parses the legacy SDK string and returns 0 if it is not a number.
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
		LogUtil.e("webview.canGoBack()="+webView.canGoBack());
		if( webView.canGoBack()){
            webView.goBack(); 
        }else{
        	this.finish();
        }
	}
	
	@Override
	protected void onDestroy() {
		// The WebView is destroyed before super.onDestroy() so its resources are released while
		// the activity still exists.
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}
	 
	
}
