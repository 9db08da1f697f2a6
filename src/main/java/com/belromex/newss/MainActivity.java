/*
 * Main news screen: it loads category tabs and one news page per category, restores a saved login,
 * registers a push alias and runs an app-update flow. Each server call goes through requestJson
 * with a numeric type, and each result is posted to the handler as a message with the same code;
 * the handler then updates views on the main thread. Tabs and ViewPager are kept in step by two
 * listeners that treat the tab's view id, its child index and the page index as the same number.
 * The update flow has four steps: the Umeng update callback, a server check (type 106), a choice
 * of dialog, and download progress sent as message 107.
 */
package com.belromex.newss;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.belromex.newss.adapter.FragAdapter;
import com.belromex.newss.fragment.MenuFragment;
import com.belromex.newss.fragment.NewsFragment;
import com.belromex.newss.util.DeviceInfo;
import com.belromex.newss.util.FileSizeUtil;
import com.belromex.newss.util.HttpUtil;
import com.belromex.newss.util.LoadDialog;
import com.belromex.newss.util.LogUtil;
import com.belromex.newss.util.SharedPreferencesUtil;
import com.belromex.newss.util.ToastUtils;
import com.belromex.newss.view.CircleImageView;
import com.belromex.newss.view.MyDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.act_main)
public class MainActivity extends FragmentActivity {
	
	/**
	 * True only while the custom download dialog is showing. The download listener forwards
	 * progress messages only while this is set, so progress cannot reach views that were never
	 * created.
	 */
	private boolean updating = false;
	private ProgressBar updateProgressBar;
	private TextView updateProgressText;
	private MyDialog downloadDialog;
	
	/**
	 * Makes only the first "has update" callback of this activity start the server check. Each
	 * retry of loadCategories forces another Umeng check.
	 */
	private boolean updateChecked = false;
	
	private final String tag = "MainActivity";
	private LoadDialog loadDialog = null;														// 加载动画页

	private int tabWidth = 0;																	// 新闻类别选项卡宽度
	private LayoutInflater inflater;
	private FragAdapter pagerAdapter;

	/**
	 * Static and built lazily by getOptions, so every caller shares one instance.
	 */
	public static DisplayImageOptions options;
	/**
	 * Saved from the first update callback. Both update dialogs, the size shown, and the check for
	 * an already downloaded file read it.
	 */
	private UpdateResponse updateResponse = null;
	private Context appContext;

	@ViewInject(R.id.iv_head)
	private CircleImageView avatarView;															// 头像
	@ViewInject(R.id.mHorizontalScrollView)
	private HorizontalScrollView tabScrollView;													// 新闻类别选项卡
	@ViewInject(R.id.mRadioGroup_content)
	private RadioGroup tabGroup;
	@ViewInject(R.id.id_drawerlayout)
	private DrawerLayout drawerLayout;															// 侧滑抽屉页面
	@ViewInject(R.id.id_linearlayout2)
	private LinearLayout drawerContent;															// 侧滑抽屉布局
	@ViewInject(R.id.framelayout)
	private FrameLayout menuFrame;
	@ViewInject(R.id.viewpager)
	private ViewPager viewPager;
	@ViewInject(R.id.iv_sign)
	private ImageView signImage;																// 签到图片
	@ViewInject(R.id.ll_retry)
	private LinearLayout retryLayout;
	@ViewInject(R.id.progressBar)
	private ProgressBar progressBar;
	private MenuFragment menuFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x.view().inject(this);
		appContext = this;
		DeviceInfo.initDeviceInfo(this);														// 设备基本信息
		SharedPreferencesUtil.initSharedPreferencesUtil(this);
		// Login is reset on every create, so the screen starts logged out until the auto-login
		// response (type 104) sets it again.
		SharedPreferencesUtil.setLogin(false);
		
		// The listeners are registered before loadCategories calls forceUpdate, so they are
		// already in place when that check reports back.
		initUmengUpdate();
		setupDrawer();																			// 初始化侧滑抽屉
		// Stays visible until message 101 hides it or a failed category load swaps it for the
		// retry layout.
		progressBar.setVisibility(View.VISIBLE);
		loadCategories();																		// 加载新闻类别
		autoLogin();																			// 自动登录
	}
	
	/** 初始化友盟更新*/
	private void initUmengUpdate(){
		UmengUpdateAgent.setDeltaUpdate(false);
		UmengUpdateAgent.setUpdateCheckConfig(false);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		// Auto popup is off, so Umeng never shows its own dialog unasked; message 106 decides
		// which dialog to show.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateinfo) {
				switch (updateStatus) {
					case 0: // has update
						if(!updateChecked){
							updateChecked = true;
							LogUtil.e("isUpdate======"+updateChecked);
							
							updateResponse = updateinfo;
							// The reply comes back as type 106; only its "ret" field is read, to
							// choose the dialog.
							RequestParams params = new RequestParams(HttpUtil.CheckUpdateURL);
							params.addQueryStringParameter("channel", getResources().getString(R.string.channel_id));
							params.addQueryStringParameter("version", getVersion());
							params.addQueryStringParameter("device", "android");
							requestJson(params, 106);
							
						}
						
						break;
		
					default:
						break;
				}
			}
		});
		UmengUpdateAgent.setDownloadListener(new UmengDownloadListener() {
	
			@Override
			public void OnDownloadStart() {
				LogUtil.e("download start");
			}
	
			@Override
			public void OnDownloadUpdate(int progress) {
				
				if(updating){
					// Progress travels in arg2 and arg1 is unused. Message 107 writes it to the
					// progress views created by startSilentDownload.
					handler.sendMessage(handler.obtainMessage(107, 0, progress));
				}
				
			}
	
			@Override
			public void OnDownloadEnd(int result, String file) {
				dismissDownloadDialog();
				
				// Result 1 installs the file at once. Result 0 shows the failure toast. Other
				// codes only close the dialog.
				if (result == 1) {
					installDownloadedUpdate();
					ToastUtils.showShortToast(appContext, getResources().getString(R.string.download_success));
				} else if (result == 0) {
					ToastUtils.showShortToast(appContext, getResources().getString(R.string.download_faile));
				}
			}
		});
	}

	/** 加载新闻类别 */
	private void loadCategories() {
		// Runs again on each retry, but updateChecked stops repeat server checks.
		UmengUpdateAgent.forceUpdate(this);
		
		RequestParams params = new RequestParams(HttpUtil.News_Category);
		requestJson(params, 101);
	}
	
	/** 慢速Loading进度条 */
	private void showLoadDialog() {
		loadDialog = new LoadDialog(this, R.style.MyLoadingDialogStyle);
		loadDialog.show();
	}

	public static DisplayImageOptions getOptions() {
		if (options == null) {
			// The avatar placeholder is shown while loading, for an empty URI and on failure, and
			// images are cached both in memory and on disk.
			options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_menu_avatar)
					.showImageForEmptyUri(R.drawable.ic_menu_avatar).showImageOnFail(R.drawable.ic_menu_avatar)
					.cacheInMemory(true).cacheOnDisk(true).build();
		}
		return options;
	}

	/** 自动登录 */
	private void autoLogin() {
		// Needs a stored user id plus a stored password and username. If either is missing,
		// nothing is sent and the screen stays logged out.
		if (SharedPreferencesUtil.isUserId()) {
			RequestParams params = new RequestParams(HttpUtil.LoginURL);
			final String password = SharedPreferencesUtil.getValue(this, "password");
			final String usernumber = SharedPreferencesUtil.getValue(this, "username");
			if (password != null && usernumber != null) {
				params.addBodyParameter("password", password);
				// Type 104 is the only request sent as POST: the password goes in the body and the
				// number in the query string.
				params.addQueryStringParameter("usernumber", usernumber);
				requestJson(params, 104);
			}
		}
	}

	/** 更新登录状态 */
	private void refreshLoginState() {
		// Does nothing when logged out. Message 103 handles the logged-out avatar instead.
		if (SharedPreferencesUtil.isLogin()) {
			ImageLoader.getInstance().displayImage(SharedPreferencesUtil.getValue(this,"userhead"),
					avatarView, getOptions());
			String reg = SharedPreferencesUtil.getValue(appContext, "regis");
			// A "regis" value of "1" shows the sign-in icon. Any other value, or none, hides it; a
			// successful sign-in stores "2".
			if (reg != null && reg.equals("1")) {
				signImage.setVisibility(View.VISIBLE);
			}else {
				signImage.setVisibility(View.GONE);
			}
			menuFragment.initMenuLogin();
		}
	}

	/** 签到 */
	@Event(value = R.id.iv_sign, type = View.OnClickListener.class)
	private void signClick(View v) {
		// The loading dialog is closed on every outcome of type 105: success, failure status, or
		// onError.
		showLoadDialog();
		RequestParams params = new RequestParams(HttpUtil.SignURL);
		requestJson(params, 105);
	}

	/** 初始化ViewPager和FragmentAdapter */
	private void setupFragments(ArrayList<CategoryItem> categories) {
		final List<Fragment> fragments = new ArrayList<Fragment>();
		
		for (int i = 0; i < categories.size(); i++) {
			Fragment fragment = new NewsFragment();
			Bundle args = new Bundle();
			// Each page receives its category id. The prepended home item has id "0".
			args.putString("class_id", categories.get(i).classId);
			fragment.setArguments(args);
			fragments.add(fragment);
		}
		pagerAdapter = new FragAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		// The limit equals the page count, so every page stays loaded. For example, 5 server
		// categories plus home give 6 pages and a limit of 6.
		viewPager.setOffscreenPageLimit(categories.size());
		// Called after buildTabButtons, so checking the first tab there does not fire the pager
		// listener.
		setupPagerListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		MobclickAgent.onPause(this);
	}

	// =================================新闻类别选项卡相关操作====================================
	/** 新闻类别选项卡 */
	private void buildTabButtons(ArrayList<CategoryItem> categories) {
		// Example: a 1080-pixel-wide screen gives 154.
		tabWidth = DeviceInfo.screenWidth / 7;
		// Clearing first lets a retried load rebuild the tabs without duplicates.
		tabGroup.removeAllViews();
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < categories.size(); ++i) {
			RadioButton tab = (RadioButton) inflater.inflate(R.layout.layout_radiobtn, null);
			// The id is the index. The checked-change listener uses the checked id both as a child
			// index and as a page index, so the two must match.
			tab.setId(i);
			tab.setText(categories.get(i).name);
			LinearLayout.LayoutParams rllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			tab.setLayoutParams(rllp);
			if (i == 0)
				tab.setChecked(true);
			tabGroup.addView(tab);
		}

	}

	/** ViewPager监听事件 */
	private void setupPagerListeners() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				LogUtil.e("num=" + tabGroup.getChildCount() + ",position=" + position);
				if (tabGroup != null && tabGroup.getChildCount() > position) {
					// The click checks the matching tab. Its listener then moves the pager to the
					// page it is already on, so the two stay in step.
					tabGroup.getChildAt(position).performClick();
				}
				// setDrawerLocked(true) unlocks the drawer, so swiping opens it only on the first
				// page. On other pages it stays locked closed and horizontal swipes go to the
				// pager.
				if(position==0){
					setDrawerLocked(true);
				}else{
					setDrawerLocked(false);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				RadioButton r = (RadioButton) tabGroup.getChildAt(i);
				if (r != null) {
					viewPager.setCurrentItem(i, false);
					int scrollX = 0;
					// The checked tab scrolls to where the third tab sits. Example: with 100-pixel
					// tabs and i = 5, scrollX = 500 − 200 = 300. Tabs 0 and 1 scroll back to 0.
					if (i > 1) {
						scrollX = tabGroup.getChildAt(i).getLeft()
								- tabGroup.getChildAt(2).getLeft();
					}
					tabScrollView.smoothScrollTo(scrollX, 0);
				}
			}
		});
	}

	// =============================侧滑抽屉操作==============================

	/** 初始化侧滑抽屉 */
	private void setupDrawer() {
		menuFragment = new MenuFragment();
		// The menu takes four fifths of the screen width. Example: 1080 × 4 / 5 = 864 pixels.
		menuFrame.setLayoutParams(new LinearLayout.LayoutParams(DeviceInfo.screenWidth * 4 / 5,
				LinearLayout.LayoutParams.MATCH_PARENT));
		getSupportFragmentManager().beginTransaction().replace(R.id.framelayout, menuFragment).commit();

		drawerLayout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 监听返回键
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (drawerLayout.isDrawerOpen(drawerContent)) {
							drawerLayout.closeDrawers();
						}
					}
				}
				// Returning false leaves the back key unconsumed, so other handlers still see it.
				return false;
			}
		});

	}
	
	/**
	 * Passing true sets the drawer unlocked; passing false locks it closed.
	 */
	private void setDrawerLocked(boolean isLocked){
		if(isLocked){
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	@Event(value = R.id.main_leftLayout, type = View.OnClickListener.class)
	private void main_leftLayoutClick(View v) {
		drawerLayout.openDrawer(Gravity.START);
	}

	@Event(value=R.id.ll_retry,type=View.OnClickListener.class)
	private void ll_retryLayoutClick(View v){
		// Hides the retry layout and shows the spinner again before the request starts.
		setLoadingState(true);
		loadCategories();
	}

	/** 设置加载状态 */
	private void setLoadingState(boolean isLoad) {
		if (!isLoad) {
			progressBar.setVisibility(View.GONE);
			retryLayout.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			retryLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.e("MainActivty--resultCode===" + resultCode);
		// Result 1001 redraws the avatar for the current login state, and result 1005 closes the
		// menu.
		if (resultCode == 1001) {
			if (SharedPreferencesUtil.isLogin()) {
				handler.sendMessage(handler.obtainMessage(102));
			} else {
				handler.sendMessage(handler.obtainMessage(103));
			}
		} else if (resultCode == 1005) {
			closeMenu();
		}
		// Runs once per flag: "1" becomes "2" before message 104 replays the login-success steps.
		if (requestCode == 1006 && SharedPreferencesUtil.getValue(appContext, "details_login") != null
				&& SharedPreferencesUtil.getValue(appContext, "details_login").equals("1")) {
			SharedPreferencesUtil.saveKeyValue("details_login", "2");
			handler.sendMessage(handler.obtainMessage(104));
		}
	}

	/** 请求服务器 */
	private void requestJson(RequestParams params, final int type) {
		// Type 104 is POST and every other type is GET.
		x.http().request(type == 104 ? HttpMethod.POST : HttpMethod.GET, params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try {
					LogUtil.e(result);
					JSONObject jsonObject = new JSONObject(result);
					// Type 106 reads only "ret" and skips the status and prompt handling below.
					if (type == 106) {
						handler.sendMessage(handler.obtainMessage(106, jsonObject.getString("ret")));
						
						return;
					} 
					
					int status = jsonObject.getInt("status");
					String prompt = jsonObject.getString("prompt");
					if (prompt == null) {
						prompt = "";
					}
					if (status == 1) {
						if (type == 101) {
							ArrayList<CategoryItem> categories = new ArrayList<>();
							JSONArray array = jsonObject.getJSONArray("data");
							// The home tab is always first, so tab and page 0 exist even when the
							// server sends no categories.
							CategoryItem item0 = new CategoryItem();
							item0.classId = "0";
							item0.name = getResources().getString(R.string.home);
							categories.add(item0);
							for (int i = 0; i < array.length(); ++i) {
								CategoryItem item = new CategoryItem();
								item.classId = array.getJSONObject(i).getString("class_id");
								item.name = array.getJSONObject(i).getString("name");
								categories.add(item);
							}
							handler.sendMessage(handler.obtainMessage(101, categories));
						} else if (type == 104) {
							JSONObject data=jsonObject.getJSONObject("data");
							SharedPreferencesUtil.saveKeyValue("userhead", data.getString("userhead"));
							SharedPreferencesUtil.saveKeyValue("userid", data.getString("userid"));
							SharedPreferencesUtil.saveKeyValue("username", data.getString("username"));
							SharedPreferencesUtil.saveKeyValue("regis", data.getString("regis"));
							String nickname = data.getString("nicename");
							SharedPreferencesUtil.saveKeyValue("nicename", TextUtils.isEmpty(nickname)?getResources().getString(R.string.default_nickname):nickname);
							SharedPreferencesUtil.setLogin(true);
							handler.sendMessage(handler.obtainMessage(104));
						} else if (type == 105) {
							dismissLoadDialog();
							SharedPreferencesUtil.saveKeyValue("regis", "2");
							ToastUtils.showShortToast(MainActivity.this, prompt);
							handler.sendMessage(handler.obtainMessage(105));
						}
					} else {

						if (type == 105) {
							dismissLoadDialog();
							ToastUtils.showShortToast(MainActivity.this, prompt);
						} else if (type == 104) {
							// A failed auto-login still sets the push alias. Because login stays
							// false, an empty alias is sent.
							handler.sendMessage(handler.obtainMessage(1001));
						} else if (type == 101) {
							setLoadingState(false);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Parse failures go through the same path as network errors: the category
					// retry layout, closing the loading dialog, and an error toast.
					onError(e, false);
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				if (type == 101) {
					setLoadingState(false);
				}
				dismissLoadDialog();
				ToastUtils.showShortToast(MainActivity.this, getResources().getString(R.string.service_error));
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
				Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFinished() {
			}
		});
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.base_slide_right_in,
				R.anim.base_slide_remain);
		LogUtil.e("start-------ActivityForResul");
	}

	@Override
	public void onBackPressed() {
		LogUtil.e("mDrawerLayout.isDrawerOpen(id_linearlayout2)=" + drawerLayout.isDrawerOpen(drawerContent));
		if (drawerLayout.isDrawerOpen(drawerContent)) {
			drawerLayout.closeDrawers();
		} else {
			// Two presses within 2000 ms exit. Example: a press at t shows the toast, a press at
			// t+1500 finishes the activity, and a press at t+2500 shows the toast again and
			// restarts the window. The field starts at 0, so the first press always shows the
			// toast.
			if((System.currentTimeMillis()-lastBackPressTime)>2000){
				lastBackPressTime = System.currentTimeMillis();
				ToastUtils.showLongToast(MainActivity.this, getResources().getString(R.string.exits));
			}else{
				finish();
			}
		}
	}
	
	public void closeMenu() {
		if (drawerLayout.isDrawerOpen(drawerContent)) {
			drawerLayout.closeDrawers();
		}
	}

	private long lastBackPressTime;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 101:// 新闻类别加载完成
				// Tabs are built before fragments so the listeners attached in setupFragments see
				// the final tabs.
				hideProgressBar();
				@SuppressWarnings("unchecked")
				ArrayList<CategoryItem> categories = (ArrayList<CategoryItem>) msg.obj;
				buildTabButtons(categories);
				setupFragments(categories);
				break;
			case 102:// 刷新头像
				ImageLoader.getInstance().displayImage(SharedPreferencesUtil.getValue(appContext, "userhead"),
						avatarView, getOptions());
				String reg = SharedPreferencesUtil.getValue(appContext, "regis");
				if (reg != null && reg.equals("1")) {
					signImage.setVisibility(View.VISIBLE);
				}else {
					signImage.setVisibility(View.GONE);
				}
				break;
			case 103:// 未登录，恢复默认头像
				avatarView.setImageResource(R.drawable.ic_menu_avatar);
				signImage.setVisibility(View.GONE);
				break;
			case 104:// 登录成功
				// The alias message is queued first, but refreshLoginState runs now, before that
				// message is handled.
				handler.sendEmptyMessage(1001);
				refreshLoginState();
				break;
			case 105:// 签到成功返回
				signImage.setVisibility(View.GONE);
				break;
			case 106:// 自动更新
				
				String ret = msg.obj.toString();
				updating = false;
				
				// "0" picks the app's own dialog, which cannot be cancelled. Any other value shows
				// Umeng's dialog for the saved response.
				if (ret != null && "0".equals(ret)) {
					showUpdateDialog();
				} else {
					UmengUpdateAgent.showUpdateDialog(appContext, updateResponse);
				}
				break;
			case 1001:// 设置推送别名
				String alias = "";
				if (SharedPreferencesUtil.isLogin()) {
					// Uses the stored user id when logged in. If the stored id is null, no call is
					// made at all.
					alias = SharedPreferencesUtil.getValue(appContext, "userid");
				}
				if (alias != null) {
					JPushInterface.setAliasAndTags(getApplicationContext(), alias, null, aliasCallback);
				}
				break;
			case 107:// 系统升级

				updateProgressBar.setProgress(msg.arg2);
				updateProgressText.setText(msg.arg2+"%");
				// At 100% the dialog closes, which also clears updating and stops further progress
				// messages.
				if(msg.arg2 == 100){
					dismissDownloadDialog();
				}
			
			default:
				break;
			}

		}
	};
	
	
	private void hideProgressBar() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/** 隐藏加载Dialog */
	private void dismissLoadDialog() {
		if (loadDialog != null && loadDialog.isShowing()) {
			loadDialog.dismiss();
		}
		loadDialog = null;
	}

	@Override
	protected void onDestroy() {
		// The Umeng listeners are static registrations, so they are cleared here. Removing queued
		// messages also drops any pending alias retry or progress update aimed at this activity.
		UmengUpdateAgent.setUpdateListener(null);
		UmengUpdateAgent.setDownloadListener(null);
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * One tab and page: the server's class_id and its display name.
	 */
	static final class CategoryItem {
		String classId;
		String name;
	}
	
	private void showUpdateDialog() {
		LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View dialogView = inflater.inflate(R.layout.umeng_update_dialog_sure, null);

		final MyDialog updateDialog = new MyDialog(appContext, dialogView, R.style.MyDialogStyle);
		updateDialog.setCancelable(false);
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.show();
		
		// parseInt throws if target_size is not a plain integer.
		long targetSize = Integer.parseInt(updateResponse.target_size);
		String sizeText = getResources().getString(R.string.UMTargetSize) + FileSizeUtil.formatFileSize(targetSize);
		String version = getResources().getString(R.string.UMNewVersion) + updateResponse.version;
		String updateLog = updateResponse.updateLog;

		// The text shows the version line, the size line, a blank line, then the update heading
		// and log.
		String content = version + "\n" + sizeText + "\n\n" + getResources().getString(R.string.UMUpdateContent) + "\n" + updateLog;

		Button okButton = (Button) dialogView.findViewById(R.id.umeng_update_id_ok);
		Button cancelButton = (Button) dialogView.findViewById(R.id.umeng_update_id_cancel);
		TextView contentView = (TextView) dialogView.findViewById(R.id.umeng_update_content);
		contentView.setText(content);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An already downloaded package installs straight away. Otherwise the download
				// starts with a progress dialog.
				if (!installDownloadedUpdate()) {
					startSilentDownload();
				}
				
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDialog.dismiss();
				// Declining the update closes this activity.
				finish();
			}
		});
	}
	
	/**
	 * Returns true only when Umeng reports a downloaded file for the saved response and
	 * installation has been started.
	 */
	private boolean installDownloadedUpdate() {
		boolean installed = false;
		if (updateResponse != null) {
			File apkFile = UmengUpdateAgent.downloadedFile(appContext, updateResponse);
			if (apkFile != null) {
				UmengUpdateAgent.startInstall(appContext, apkFile);
				installed = true;
			}
		}
		return installed;
	}
	
	private void startSilentDownload() {
		LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.umeng_update_dialog_progress, null);

		downloadDialog = new MyDialog(appContext, dialogView, R.style.MyDialogStyle);
		downloadDialog.setCancelable(false);
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.show();
		
		// The flag and both progress views are set before the download starts, so message 107
		// always finds them.
		updating = true;
		updateProgressBar = (ProgressBar)dialogView.findViewById(R.id.pb_progressbar);
		updateProgressText = (TextView)dialogView.findViewById(R.id.tv_progress);
		
		UmengUpdateAgent.silentUpdate(appContext);
		UmengUpdateAgent.showUpdateDialog(appContext, updateResponse);
		
		Button okButton = (Button) dialogView.findViewById(R.id.umeng_update_id_ok);
		// Only the progress and cancel controls stay visible during the download.
		okButton.setVisibility(View.GONE);
	}
	
	// 隐藏提示框
	private void dismissDownloadDialog(){
		// The flag and field are reset only if the dialog was showing, so calling this at 100% and
		// again at download end is harmless.
		if(downloadDialog != null && downloadDialog.isShowing()){
			downloadDialog.dismiss();
			updating = false;
			downloadDialog = null;
		}
	}
	
	/**
	 * Sent as the "version" query parameter of the update check. If the package lookup fails, a
	 * fallback string is used instead.
	 */
	public String getVersion() {
		String version = "";
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {

			e.printStackTrace();
			version = getString(R.string.can_not_find_version_name);
		}
		return version;
	}

	
	/** 推送相关操作 */
	private final TagAliasCallback aliasCallback = new TagAliasCallback() {
		
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {

			switch (code) {
				case 0:
					break;
				// Code 6002 triggers a retry after 60 000 ms, but only while connected. The retry
				// recomputes the alias from preferences, so the alias carried in the message is
				// not used.
				case 6002:
					// 有网络时一分钟后重试
					if (DeviceInfo.isConnected(getApplicationContext())) {
						handler.sendMessageDelayed(handler.obtainMessage(1001, alias), 1000 * 60);
					}

					break;
			}
		}
	};
	
}
