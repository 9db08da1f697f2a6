/*
 * Side menu fragment that shows the signed-in user's avatar, id and nickname and opens other
 * screens when menu rows are tapped. xUtils injects the three header views and binds the @Event
 * click handlers during onCreateView. Rows that need an account check
 * SharedPreferencesUtil.isLogin() and open LoginActivity when it is false. When a launched screen
 * returns result code 1001, onActivityResult posts message 0 or 1 to messageHandler, which either
 * fills the header from stored preferences or resets it. initMenuLogin posts message 0 only when
 * already logged in.
 */
package com.belromex.newss.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belromex.newss.InvitationActivity;
import com.belromex.newss.LoginActivity;
import com.belromex.newss.MainActivity;
import com.belromex.newss.MallActivity;
import com.belromex.newss.PersonalActivity;
import com.belromex.newss.R;
import com.belromex.newss.SetItemActivity;
import com.belromex.newss.SettingActivity;
import com.belromex.newss.TaskActivity;
import com.belromex.newss.util.HttpUtil;
import com.belromex.newss.util.LogUtil;
import com.belromex.newss.util.SharedPreferencesUtil;
import com.belromex.newss.view.CircleImageView;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MenuFragment extends Fragment{
	
	@ViewInject(R.id.iv_user_avatar)
	private CircleImageView avatarView;
	@ViewInject(R.id.text_usernick)
	private TextView userNickView;
	@ViewInject(R.id.text_userid)
	private TextView userIdView;
	
	private MainActivity mainActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so layout params on the XML root are not applied; the
		// fragment manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.frg_menu, null);
		// Until this runs the injected views are null and no click handler is bound, so nothing
		// may touch them earlier.
		x.view().inject(this, view);
		// The cast fails with ClassCastException if the host is not MainActivity. Every handler
		// uses mainActivity as Intent context and preference source, so it stays null before
		// onCreateView.
		mainActivity = (MainActivity) getActivity();
		LogUtil.e("tag","MenuFragment-onCreateView");
		return view;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Request code 0 is not checked later; onActivityResult reacts only to resultCode 1001,
	 * whatever screen sent it.
	 */
	@Event(value = R.id.layout_user,type = OnClickListener.class)
	private void layout_userClick(View v){
		LogUtil.e("tag","mregister_btnClick");
		if(SharedPreferencesUtil.isLogin()){
			startActivityForResult(new Intent(mainActivity,PersonalActivity.class),0);
		}else{
			startActivityForResult(new Intent(mainActivity, LoginActivity.class),0);
			
		}
	}
	@Event(value = R.id.rl_menu_invitation,type = OnClickListener.class)
	private void rl_menu_invitationClick(View v){
		if(SharedPreferencesUtil.isLogin()){
			startActivityForResult(new Intent(mainActivity, InvitationActivity.class),0);
		}else{
			startActivityForResult(new Intent(mainActivity, LoginActivity.class),0);
			
		}
	}
	@Event(value = R.id.rl_menu_task,type = OnClickListener.class)
	private void rl_menu_taskClick(View v){
		if(SharedPreferencesUtil.isLogin()){
			startActivityForResult(new Intent(mainActivity, TaskActivity.class),0);
		}else{
			startActivityForResult(new Intent(mainActivity, LoginActivity.class),0);
			
		}
	}
	@Event(value = R.id.rl_menu_score,type = OnClickListener.class)
	private void rl_menu_scoreClick(View v){
		/**
		 * 跳转到积分商城
		 */
		if(SharedPreferencesUtil.isLogin()){
			// Plain startActivity here, so whatever the mall returns never reaches
			// onActivityResult.
			startActivity(new Intent(mainActivity, MallActivity.class));
		}else{
			startActivityForResult(new Intent(mainActivity, LoginActivity.class),0);
		}
	}
	@Event(value = R.id.rl_menu_tutorial,type = OnClickListener.class)
	private void rl_menu_tutorialClick(View v){
		// Tutorial and opinion need no login; both reuse SetItemActivity, differing only in the
		// title and url extras.
		Intent intent = new Intent(mainActivity, SetItemActivity.class);
		intent.putExtra("title", getResources().getString(R.string.menu_tutorial));
		intent.putExtra("url", HttpUtil.TutorialURL);
		startActivity(intent);
	
	}
	@Event(value = R.id.rl_menu_opinion,type = OnClickListener.class)
	private void rl_menu_opinionClick(View v){
		Intent intent = new Intent(mainActivity, SetItemActivity.class);
		intent.putExtra("title", getResources().getString(R.string.menu_opinion));
		intent.putExtra("url", HttpUtil.OpinionURL);
		startActivity(intent);
	}
	@Event(value = R.id.rl_menu_setting,type = OnClickListener.class)
	private void rl_menu_settingClick(View v){
		// Request code 1 is not distinguished either; only the returned resultCode matters.
		startActivityForResult(new Intent(mainActivity, SettingActivity.class),1);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.e("resultCode======" + resultCode);
		// The current isLogin() state, not the returning screen, picks the message, so the header
		// follows what is stored.
		if (resultCode == 1001) {
			if(SharedPreferencesUtil.isLogin()){
				messageHandler.sendMessage(messageHandler.obtainMessage(0));
			}else{
				messageHandler.sendMessage(messageHandler.obtainMessage(1));
			}
		}
	}
	
	// 0: show the stored user info, 1: reset the menu to the logged-out state
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Preferences are read when the message is handled, not when it was posted.
				String userhead = SharedPreferencesUtil.getValue(mainActivity, "userhead");
				String userid = SharedPreferencesUtil.getValue(mainActivity, "userid");
				String usernick = SharedPreferencesUtil.getValue(mainActivity, "nicename");
				LogUtil.e("userhead==" + userhead + ",usernick=" + usernick + ",userid=" + userid+",activity.isFinishing="+mainActivity.isFinishing());
				// Each field is updated only when non-empty, so a missing nickname leaves the
				// existing text in place.
				if (!mainActivity.isFinishing()) {
					if(!TextUtils.isEmpty(userhead)){
						ImageLoader.getInstance().displayImage(userhead, avatarView, MainActivity.getOptions());
					}
					if(!TextUtils.isEmpty(userid)){
						userIdView.setVisibility(View.VISIBLE);
						// The stored id is substituted into the menu_username format string.
						userIdView.setText(String.format(MenuFragment.this.getResources().getString(R.string.menu_username),
								userid));
					}
					if(!TextUtils.isEmpty(usernick)){
						userNickView.setText(usernick);
					}
				}
				break;
			case 1:
				// Restores the login prompt and default avatar; INVISIBLE keeps the id row's space
				// in the layout.
				userNickView.setText(MenuFragment.this.getResources().getString(R.string.menu_login));
				userIdView.setVisibility(View.INVISIBLE);
				avatarView.setImageResource(R.drawable.ic_menu_avatar);
				break;
			}
		}
	};
	
	/**
	 * Never resets the header when logged out; only the message-1 path of onActivityResult does
	 * that.
	 */
	public void initMenuLogin(){
		if(SharedPreferencesUtil.isLogin()){
			messageHandler.sendMessage(messageHandler.obtainMessage(0));
		}
	}
	
	
	
	
	
}
