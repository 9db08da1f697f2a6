/*
 * Shows a task list whose rows come from two parallel string arrays, with progress figures fetched
 * from a server. onCreate sends a GET to the task URL with request code 101, and its success
 * callback stores the counts and posts message 101 to the handler, which builds TaskItem rows and
 * installs a TaskAdapter. Clicking the row at index 2 while the stored "regis" value is "1" sends
 * request 102 to the sign URL. If that returns status 1, "regis" becomes "2", message 102 marks
 * the row complete and the result is set to 1001. Image and title rows open MallActivity.
 */
package com.belromex.newss;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belromex.newss.util.HttpUtil;
import com.belromex.newss.util.LoadDialog;
import com.belromex.newss.util.LogUtil;
import com.belromex.newss.util.SharedPreferencesUtil;
import com.belromex.newss.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.act_task)
public class TaskActivity extends BaseActivity {
	@ViewInject(R.id.title_layout_tv)
	private TextView titleView;
	@ViewInject(R.id.listview)
	private ListView listView;
	@ViewInject(R.id.progressBar)
	private ProgressBar progressBar;

	private TaskAdapter adapter = null;
	private Context appContext;
	/**
	 * Read in step with taskScores and itemIcons by index, so taskScores must have at least as
	 * many entries and itemIcons (seven) no fewer.
	 */
	private String[] taskNames;
	/**
	 * Score "0" makes an image row, "1" a title row, and any other value a content row that shows
	 * the score text.
	 */
	private String[] taskScores;
	/**
	 * Filled from the 101 response ("firstshare") and read both when rows are built and by the row
	 * click handler.
	 */
	private int firstShareCount;
	private int completeCount;
	private int needCount;
	/**
	 * Icon per row index; 0 means no icon, which ContentHolder.bind skips.
	 */
	private Integer[] itemIcons = new Integer[] { 0, 0,
			R.drawable.bg_task_sign, R.drawable.bg_task_share, 0,
			R.drawable.bg_task_register, R.drawable.bg_task_firstshare };
	/**
	 * dismissLoading() nulls it so the next showLoading() builds a fresh dialog.
	 */
	private LoadDialog loadDialog = null;

	/**
	 * The same list object is handed to each TaskAdapter, so case 102 can change a row in place
	 * and rebuild the adapter over it.
	 */
	List<TaskItem> items = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x.view().inject(this);
		appContext = this;

		titleView.setText(getResources().getString(R.string.menu_task));
		// Must run before the handler or click code read "regis".
		SharedPreferencesUtil.initSharedPreferencesUtil(appContext);
		taskNames = getResources().getStringArray(R.array.task_name);
		taskScores = getResources().getStringArray(R.array.task_score);
		// Stays visible until request 101 succeeds or any request fails.
		progressBar.setVisibility(View.VISIBLE);

		RequestParams params = new RequestParams(HttpUtil.TaskURL);
		loadData(params, 101);
	
	}

	private void showLoading() {
		loadDialog = new LoadDialog(appContext, R.style.MyLoadingDialogStyle);
		loadDialog.show();
	}
	private void hideProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	@Event(value = R.id.title_leftLayout, type = OnClickListener.class)
	private void title_leftLayoutClick(View view) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * requestCode picks how a successful body is read: 101 expects "complete", "firstshare" and
	 * "need"; 102 expects "status" and "prompt".
	 */
	private void loadData(RequestParams params, final int requestCode) {

		x.http().get(params, new CommonCallback<String>() {
			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// Clears both the dialog and the progress bar, since either request can be the one
				// that failed.
				dismissLoading();
				hideProgress();
				ToastUtils.showLongToast(appContext,
						getResources().getString(R.string.service_error));
			}

			@Override
			public void onFinished() {
			}
			@Override
			public void onSuccess(String result) {
				try {
					LogUtil.e("tag", result);
					JSONObject object = new JSONObject(result);
					if (requestCode == 101) {
						hideProgress();
						completeCount = object.getInt("complete");
						firstShareCount = object.getInt("firstshare");
						needCount = object.getInt("need");
						// Rows are built in the handler rather than here; they need the three
						// counts just stored.
						handler.sendMessage(handler.obtainMessage(101));
					} else if (requestCode == 102) {
						dismissLoading();
						int status = object.getInt("status");
						String prompt = object.getString("prompt");
						ToastUtils.showShortToast(TaskActivity.this, prompt);
						if (status == 1) {
							// "2" is the value that both the row builder and case 102 treat as a
							// finished sign-in, and it stops further sign-in requests.
							SharedPreferencesUtil.saveKeyValue("regis", "2");
							handler.sendMessage(handler.obtainMessage(102));
							// Marks the result so the launching activity can learn that sign-in
							// succeeded.
							setResult(1001);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Invalid JSON takes the error path: the same service-error toast, with both
					// indicators hidden.
					onError(e, false);
				} 
			}
		});

	}
	//取消加载框
	private void dismissLoading() {
		if (loadDialog != null && loadDialog.isShowing()) {
			loadDialog.dismiss();
		}
		loadDialog = null;
	}
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 101:
				// Example: scores "0", "1", "20" give typeImage (1), typeTitle (2) and typeContent
				// (0). Content rows at other indexes keep need 0 and complete 0, so bind shows
				// them as already completed.
				items = new ArrayList<TaskActivity.TaskItem>();
				for (int i = 0; i < taskNames.length; i++) {
					TaskItem item = new TaskItem();
					item.name = taskNames[i];
					item.score = taskScores[i];
					item.iconRes = itemIcons[i];
					if (item.score.equals("0")) {
						item.status = TaskAdapter.typeImage;
					} else if (item.score.equals("1")) {
						item.status = TaskAdapter.typeTitle;
					} else {
						item.status = TaskAdapter.typeContent;
						if (i == 2) {// 签到
							item.need = 1;
							if (SharedPreferencesUtil.getValue(appContext,
									"regis") != null
									&& SharedPreferencesUtil.getValue(
											appContext, "regis").equals("2")) {
								item.complete = 1;
							} else {
								item.complete = 0;
							}
						} else if (i == 3) {// 分享给朋友
							// Both figures come from the server, e.g. complete 2 and need 3 show
							// "2" and "/3".
							item.need = needCount;
							item.complete = completeCount;
						} else if (i == 6) {// 首次分享
							item.complete = firstShareCount;
							item.need = 1;
						}

					}
					items.add(item);
				}
				adapter = new TaskAdapter(appContext, items);
				listView.setAdapter(adapter);
				break;
			// Sets row 2 complete and installs a new adapter over the same list so the row redraws
			// with the check icon.
			case 102:// 签到
				LogUtil.e("holderList=" + items.size());
				if (adapter != null && items != null) {
					if (SharedPreferencesUtil.getValue(appContext, "regis")
							.equals("2")) {
						items.get(2).complete = 1;
						adapter = new TaskAdapter(appContext, items);
						listView.setAdapter(adapter);
					}
				}
				adapter.notifyDataSetChanged();
				break;

			default:
				break;
			}

		};
	};

	/**
	 * getViewTypeCount returns 3 so ListView recycles convertViews only within one type, which
	 * keeps the holder casts in the else branch of getView matching the tag.
	 */
	class TaskAdapter extends BaseAdapter {
		static final int typeCount = 3;
		static final int typeContent = 0;// 任务行，含有所需要完成内容
		static final int typeImage = 1;// 含有一个icon
		static final int typeTitle = 2;// 含有标题

		Context context;
		List<TaskItem> items = new ArrayList<TaskItem>();
		LayoutInflater inflater;
		TextView titleView;

		public TaskAdapter(Context ctx, List<TaskItem> objects) {
			items = objects;
			context = ctx;
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row has id 0.
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			// Maps a row's status back to its view type; any status other than content or image
			// counts as a title row.
			TaskItem item = items.get(position);
			if (item.status == TaskAdapter.typeContent) {
				return typeContent;
			} else if (item.status == TaskAdapter.typeImage) {
				return typeImage;
			} else {
				return typeTitle;
			}

		}

		@Override
		public int getViewTypeCount() {
			return typeCount;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);

			LogUtil.e("tag", "type=" + type + ",convertView=" + convertView);
			ContentHolder contentHolder = null;
			ImageHolder imageHolder = null;
			// A fresh view gets its holder injected and stored as its tag. Title and image layouts
			// both use ImageHolder.
			if (convertView == null) {
				switch (type) {
				case typeContent:
					convertView = inflater.inflate(R.layout.item_task_content,
							null);
					contentHolder = new ContentHolder();
					x.view().inject(contentHolder, convertView);
					convertView.setTag(contentHolder);
					break;
				case typeImage:
					convertView = inflater.inflate(R.layout.item_task_image,
							null);
					imageHolder = new ImageHolder();
					x.view().inject(imageHolder, convertView);
					convertView.setTag(imageHolder);
					break;
				case typeTitle:
					convertView = inflater.inflate(R.layout.item_task_title,
							null);
					imageHolder = new ImageHolder();
					x.view().inject(imageHolder, convertView);
					convertView.setTag(imageHolder);
					break;
				}
			} else {
				switch (type) {
				case typeContent:
					contentHolder = (ContentHolder) convertView.getTag();
					break;
				case typeImage:
					imageHolder = (ImageHolder) convertView.getTag();
					break;
				case typeTitle:
					imageHolder = (ImageHolder) convertView.getTag();
					break;
				}
			}
			TaskItem item = (TaskItem) getItem(position);
			// Image rows are not bound, so they keep their inflated layout content.
			switch (type) {
			case typeContent:
				contentHolder.bind(item);
				break;
			case typeTitle:
				imageHolder.bind(item);
				break;
			}
			return convertView;
		}

	}

	// holder of the ContentView
	private class ContentHolder {
		@ViewInject(R.id.tv_task_category)
		TextView categoryView;
		@ViewInject(R.id.tv_task_score)
		TextView scoreView;
		@ViewInject(R.id.tv_task_sign_num)
		TextView signNumView;
		@ViewInject(R.id.tv_task_sign_complete)
		TextView signCompleteText;
		@ViewInject(R.id.iv_task_sign_complete)
		ImageView signCompleteIcon;
		@ViewInject(R.id.iv_task_icon)
		ImageView iconView;

		String taskName;

		public void bind(TaskItem item) {
			taskName = item.name;
			if (item.name != null) {
				categoryView.setText(item.name);
			}

			if (item.score != null) {
				scoreView.setText(item.score);
			}
			// Complete at or above need shows only the check icon. Below need, the count and
			// "/need" texts are shown instead.
			if (item.complete > item.need || item.complete == item.need) {
				setCompleted(true);
			} else {
				setCompleted(false);
				signCompleteText.setText(String.valueOf(item.complete));
				signNumView.setText("/" + String.valueOf(item.need));
			}
			if (item.iconRes != 0) {
				iconView.setImageResource(item.iconRes);
			}

		}

		@Event(value = R.id.ll_item, type = OnClickListener.class)
		private void ll_itemClick(View view) {
			// Tasks are matched by name against the arrays, so those entries must be distinct.
			if (taskName.equals(taskNames[2])) {// 签到
				// Only a stored "1" sends the request; a missing value or "2" ignores the click.
				if (SharedPreferencesUtil.getValue(appContext, "regis") != null
						&& SharedPreferencesUtil.getValue(appContext, "regis")
								.equals("1")) {
					showLoading();
					RequestParams params = new RequestParams(HttpUtil.SignURL);
					loadData(params, 102);
				}
			} else if (taskName.equals(taskNames[5])
					|| (taskName.equals(taskNames[6]) && firstShareCount == 1)) {// 注册
																					// 分享
																					// 不需要页面跳转

			} else {
				// Any other content row returns result 1005 and closes the screen.
				setResult(1005);
				finish();
			}
		}

		private void setCompleted(boolean completed) {
			if (completed) {
				signNumView.setVisibility(View.GONE);
				signCompleteText.setVisibility(View.GONE);
				signCompleteIcon.setVisibility(View.VISIBLE);
			} else {
				signNumView.setVisibility(View.VISIBLE);
				signCompleteText.setVisibility(View.VISIBLE);
				signCompleteIcon.setVisibility(View.GONE);
			}
		}
	}

	// holder of the image and title rows
	private class ImageHolder {
		@ViewInject(R.id.tv_task_title)
		TextView titleView;
		@ViewInject(R.id.iv_item)
		ImageView iconView;

		public void bind(TaskItem item) {
			if (item.name != null) {
				titleView.setText(item.name);
			}

		}

		@Event(value = R.id.ll_item, type = OnClickListener.class)
		private void iv_itemClick(View view) {
			// Both image and title rows use this handler, since they share the ImageHolder class.
			Intent intent = new Intent(appContext, MallActivity.class);
			appContext.startActivity(intent);
		}

	}

	/**
	 * Row model built by the handler and shared with the adapter; need and complete matter only
	 * for content rows.
	 */
	private static final class TaskItem {
		String name;
		String score;
		int iconRes; // drawable resource, 0 if none
		int status; // view type of the row
		int need;
		int complete;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
