/*
 * Shows the signed-in user's profile from stored preferences and handles two edits: the nickname
 * row opens NickUpdateActivity, whose result 1001 refreshes the displayed name, and the avatar row
 * opens a bottom popup to pick a gallery image or take a photo. Either image source goes through
 * the system crop action with request code PHOTORESULT, and the cropped bitmap is written to
 * temp.jpg in the cache folder and uploaded. On a successful upload the returned head URL is saved
 * to preferences and the handler reloads the avatar. Both edit paths set result 1001 so the page
 * that opened this one can refresh in turn.
 */
package com.belromex.newss;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belromex.newss.util.HttpUtil;
import com.belromex.newss.util.LoadDialog;
import com.belromex.newss.util.LogUtil;
import com.belromex.newss.util.SharedPreferencesUtil;
import com.belromex.newss.util.ToastUtils;
import com.belromex.newss.util.UsedUtil;
import com.belromex.newss.view.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;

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
 * 个人信息页面
 */

 @ContentView(R.layout.act_personal)
 public class PersonalActivity extends BaseActivity {
	
	@ViewInject(R.id.title_layout_tv)
	private TextView titleView;
	
	@ViewInject(R.id.tv_userid)
	private TextView userIdView;
	@ViewInject(R.id.tv_nickname)
	private TextView nicknameView;
	@ViewInject(R.id.tv_phone)
	private TextView phoneView;
	@ViewInject(R.id.iv_user_avatar)
	private CircleImageView avatarView;
	
	//头像选择
	/** * 请求码 */ 
	public static final int PHOTOGRAPH = 1;// 拍照 
	public static final int PHOTOZOOM = 2;// 缩放 
	public static final int PHOTORESULT = 3;// 结果 
	public static final String IMAGE_UNSPECIFIED = "image/*"; 
	/**
	 * Static, so it outlives a single activity instance; it is reassigned to the temp.jpg file
	 * before each upload.
	 */
	private static File photoFile=null;

	/**
	 * Same value as Activity.RESULT_CANCELED, so backing out of the camera, gallery or crop screen
	 * ends result handling early.
	 */
	public static final int NONE = 0; 
	
	private Context context;
	/**
	 * Built once in onCreate by initAvatarPopup; the avatar row click relies on it already
	 * existing.
	 */
	private PopupWindow pickPopup;
	
	@ViewInject(R.id.main)
	private LinearLayout mainLayout;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x.view().inject(this);
		context = this;
		// Direct call rather than a posted message, so the profile views are filled synchronously
		// before the popup is built.
		handler.handleMessage(handler.obtainMessage(0));
		initAvatarPopup() ;
	}
	
	public static DisplayImageOptions options = null;
	/**
	 * Built lazily on first use and then shared by every avatar display in this class, with memory
	 * and disk caching enabled.
	 */
	public static DisplayImageOptions getOptions() {
		if(options == null){
			options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.bg_default) // 设置图片在下载期间显示的图片   
		    .showImageForEmptyUri(R.drawable.ic_menu_avatar)// 设置图片Uri为空或是错误的时候显示的图片   
		    .showImageOnFail(R.drawable.ic_menu_avatar) // 设置图片加载/解码过程中错误时候显示的图片   
		    .cacheInMemory(true)// 是否缓存都内存中   
		    .cacheOnDisk(true)// 是否缓存到sd卡上   
		    .build(); // 创建配置过的DisplayImageOption对象   
		}
		return options;
	}
	
	/**
	 * 进入昵称修改的页面
	 */
	@Event(value = R.id.ll_nickname, type = View.OnClickListener.class)
	private void ll_nicknameClick(View view){
		Intent intent = new Intent(PersonalActivity.this,NickUpdateActivity.class);
		// Request code 0 matches none of the photo codes, so the returned 1001 is handled only by
		// the first branch of onActivityResult.
		startActivityForResult(intent, 0);
	}
	
	/**
	 * 返回到主界面
	 */
	@Event(value = R.id.title_leftLayout, type = View.OnClickListener.class)
	private void title_leftLayoutClick(View view){
		finish();
	}
	
	/**
	 * 弹出选择头像的popview
	 */
	@Event(value = R.id.ll_clear, type = View.OnClickListener.class)
	private void ll_clearLayoutClick(View view){
		pickPopup.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);//底部显示
	}
	
	/**
	 * 上传头像的网络请求
	 * @param file
	 */
	private void uploadAvatar(File file){
		LogUtil.e("tag","上传图片 = "+file.getPath());
		showLoadDialog();
		RequestParams params = new RequestParams(HttpUtil.UpdateHead);
		// Sent as a multipart file field; the file is the JPEG written from the cropped bitmap.
		params.addBodyParameter("uploadFile", file, "image/jpeg");
		postUpdateRequest(params,101);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Views are filled only when a user id is stored; otherwise they keep their layout
				// defaults, title included.
				if(SharedPreferencesUtil.getValue(context, "userid") != null){
					titleView.setText(getResources().getString(R.string.personal));
					nicknameView.setText(SharedPreferencesUtil.getValue(context, "nicename"));
					String mobileString = SharedPreferencesUtil.getValue(context, "username");
					if(mobileString != null ){
						// Masks the middle digits using the first 11 characters: "13812345678"
						// becomes "138****5678"; numbers of 10 characters or fewer leave the view
						// unchanged.
						if(mobileString.length() > 10){
							String formatMobile = mobileString.substring(0, 3)+"****"+mobileString.substring(7,11);
							phoneView.setText(formatMobile);
						}
					}
			        userIdView.setText(SharedPreferencesUtil.getValue(context, "userid"));
					ImageLoader.getInstance().displayImage(SharedPreferencesUtil.getValue(context, "userhead"), avatarView, getOptions());
				}
				break;
			// Posted after a successful upload: the preference already holds the new URL, so the
			// reload shows the new avatar, and 1001 tells the caller to refresh.
			case 101:
				LogUtil.e("SharedPreferencesUtil.getValue(context, HttpUtil.Userhead)"+"="+SharedPreferencesUtil.getValue(context, "userhead"));
				PersonalActivity.this.setResult(1001);//会返回给页面进行刷新页面数据
				ImageLoader.getInstance().displayImage(SharedPreferencesUtil.getValue(context, "userhead"), avatarView, getOptions());
				break;
			// Posted by onActivityResult after the nickname screen returns 1001, re-reading the
			// name it saved.
			case 1:
				nicknameView.setText(SharedPreferencesUtil.getValue(context, "nicename"));
				break;
			}
		}
	};
	
	/**
	 * 初始化选择头像的popview
	 */
	private void initAvatarPopup() {
		pickPopup = new PopupWindow(this);
		View view = getLayoutInflater().inflate(R.layout.pop_per_getpic, null);// 给popupWindow配上布局
		pickPopup.setWidth(LayoutParams.MATCH_PARENT);// 设置弹出窗口的宽和高
		pickPopup.setHeight(LayoutParams.WRAP_CONTENT);
		pickPopup.setBackgroundDrawable(new BitmapDrawable());// 点击外边消失
		pickPopup.setFocusable(true);// 点击外边可隐藏
		pickPopup.setOutsideTouchable(true);// 点击外边可隐藏
		pickPopup.setContentView(view);
		pickPopup.setAnimationStyle(R.style.popwin_anim_style);// 进出场动画

		// The popup's root layout fills the area around the buttons, so tapping it dismisses the
		// popup like Cancel.
		RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
		Button pic_btn = (Button) view.findViewById(R.id.btn_pop_pic);
		Button camera_btn = (Button) view.findViewById(R.id.btn_pop_camera);
		Button cancel_btn = (Button) view.findViewById(R.id.btn_pop_quxiao);

		// 点击外部区域关闭
		parent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pickPopup.dismiss();// 关闭窗口
			}
		});
		// 相册获取
		pic_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pickPopup.dismiss();// 关闭窗口
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
				// The picked image's URI comes back under PHOTOZOOM, which forwards it to the crop
				// step.
				startActivityForResult(intent, PHOTOZOOM);
			}
		});
		// 相机获取
		camera_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pickPopup.dismiss();// 关闭窗口
				//将拍照的数据保存到文件中
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(UsedUtil.createCacheFolder()+"/temp.jpg")));
					// The result handler reads the photo back from this same temp.jpg path.
					startActivityForResult(intent, PHOTOGRAPH);
				} else {
					Toast.makeText(PersonalActivity.this, "没有SD卡", 1500).show();
				}
			}
		});
		// 取消按钮
		cancel_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pickPopup.dismiss();// 关闭窗口
			}
		});
	}
	
	/** 
	 * 数据接收后的处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the nickname screen returns 1001; the result is passed on so the caller also
		// refreshes.
		if(resultCode ==1001){
			handler.sendMessage(handler.obtainMessage(1));
			PersonalActivity.this.setResult(1001);//会返回给页面进行刷新页面数据
		}
		LogUtil.e("resultCode==" +resultCode);
		if (resultCode == NONE) {
            return;
        }
		// Placed before the null-data check so it still runs when the camera returns no intent;
		// the photo is read back from the temp.jpg given as output.
		if(requestCode==PHOTOGRAPH){  
		  //拍照保存的文件路径
			File picture = new File(UsedUtil.createCacheFolder()+ "/temp.jpg"); 
		  startPhotoZoom(Uri.fromFile(picture)); 
	    }
	    
		// Gallery and crop results both need the returned intent, so nothing further can be done
		// without it.
		if (data == null){
			return;
		}
		
		if (requestCode == PHOTOZOOM) { 
		    startPhotoZoom(data.getData()); 
		}
		  
		// The cropped bitmap overwrites the same temp.jpg used for camera output, and is uploaded
		// only when compress reports success.
		if (requestCode == PHOTORESULT) { 
		    Bundle extras = data.getExtras(); 
		if (extras != null) { 
		  Bitmap photo = extras.getParcelable("data"); 
		  FileOutputStream fos = null;
		  boolean saved = false;
		  try {
			  //裁剪后的图片保存路径
			  String target=UsedUtil.createCacheFolder()+ "/temp.jpg";
			  photoFile=  new File(target);
		      LogUtil.e("tag","targetPath = "+target);
		      LogUtil.e("tag","picture = "+photoFile);
			fos = new FileOutputStream(photoFile);
			// Quality 100 keeps JPEG loss to a minimum; compress returns false on failure, which
			// leads to the failure toast below.
			saved = photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		  } catch (Exception e) {
			e.printStackTrace();
		  } finally {
			try {
				// Any failure from close is swallowed, including when the stream was never opened.
				fos.close();
			} catch (Throwable t) {
				
			}
		  }
		  if (saved) {
			  uploadAvatar(photoFile);
		  } else {
			  ToastUtils.showLongToast(context, getResources().getString(R.string.update_faile));
		  }
		}
		}
		  super.onActivityResult(requestCode, resultCode, data); 
	}
	
	public void startPhotoZoom(Uri uri) { 
		// Sends the image to the implicit crop action; its result arrives under PHOTORESULT and is
		// saved and uploaded there.
		Intent intent = new Intent("com.android.camera.action.CROP"); 
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED); 
		intent.putExtra("crop", "true"); 
		intent.putExtra("aspectX", 1); 
		intent.putExtra("aspectY", 1); 
		intent.putExtra("outputX", 200); 
		intent.putExtra("outputY", 200); 
		// return-data makes the cropper put the bitmap in the "data" extra read under
		// PHOTORESULT; the 200x200, 1:1 size bounds that bitmap.
		intent.putExtra("return-data", true); 
		startActivityForResult(intent, PHOTORESULT); 
	}

	/**
	 * 修改的发送请求的代码
	 * @param params
	 * @param type
	 */
	private void postUpdateRequest(RequestParams params,final int type){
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
					// Dismissed only after status and prompt parse; on a missing key the
					// JSONException path dismisses instead.
					dismissLoadDialog();
					if(status == 1){
						if(type == 101){
							JSONObject dataJson = resultJson.getJSONObject("data");
							String userhead = dataJson.getString("userhead");
							// Saved before the handler message so case 101 reads the new URL from
							// preferences.
							SharedPreferencesUtil.saveKeyValue("userhead", userhead);
							// Queued rather than called directly, so the avatar reload runs on a
							// later pass of the main loop, after the success toast is shown.
							handler.sendMessage(handler.obtainMessage(101));
							ToastUtils.showLongToast(context, getResources().getString(R.string.update_success));
						}
					}else{
						ToastUtils.showLongToast(context, getResources().getString(R.string.update_faile));
					}
				} catch (JSONException e) {
					e.printStackTrace();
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
	
	/**
	 * Replaced by a new dialog on each upload and nulled on dismissal, so dismissLoadDialog does
	 * nothing when no dialog is showing.
	 */
	private LoadDialog loadDialog = null;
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
		// Guarded and nulled so that calls after the first, e.g. from the success path and then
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
